package com.quaderex.alevelsmath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // prepareDatabase writes here, on the machine itself.
    static final File DB = new File("/data/data/com.quaderex.alevelsmath/databases/");

    @Before
    public void clean() {
        File[] old = DB.listFiles();
        if (old != null)
            for (File f : old)
                f.delete();
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchLoadsTheStartPage() {
        MainActivity activity = start();
        assertEquals("com.quaderex.alevelsmath", MainActivity.packageName);
        WebView view = activity.findViewById(100);
        assertEquals("https://localhost/index.html", shadowOf(view).getLastLoadedUrl());
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/index.html"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        Scanner page = new Scanner(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request).getData());
        assertTrue(page.useDelimiter("\\A").next().contains("<h1>A Levels Math</h1>"));
    }
}
