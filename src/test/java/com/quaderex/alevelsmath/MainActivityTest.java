/*
 * Robolectric tests that launch MainActivity and check its WebView start page, how it puts bundled
 * data files into the database directory, which old database files it removes, and asset copying.
 */
package com.quaderex.alevelsmath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runs the activity through setup, so its create, start and resume steps have run before any
     * assertion.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Resolves a name inside the application's database directory, where the tests plant and
     * inspect files.
     */
    static File db(String name) {
        return RuntimeEnvironment.getApplication().getDatabasePath(name);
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
        // Serves the request through the activity's own WebViewClient, so the page text comes from
        // the app rather than from a network.
        Scanner page = new Scanner(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request).getData());
        // The start-of-input delimiter makes next() return the whole stream as one token.
        assertTrue(page.useDelimiter("\\A").next().contains("<h1>A Levels Math</h1>"));
    }

    @Test
    public void installCopiesEachBundledFileButNeverOverAName() throws Exception {
        // Written before launch so the check below can show that an existing file keeps its bytes.
        Files.write(db("userdata.sqlite").toPath(), "mine".getBytes());
        for (String name : start().getAssets().list("www/data"))
            assertTrue(name, db(name).exists());
        assertEquals("mine", new String(Files.readAllBytes(db("userdata.sqlite").toPath())));
    }

    @Test
    public void removalKeepsCurrentAndUserDatabases() throws Exception {
        for (String name : new String[] {"content_1.0.0.sqlite", "content_1.0.0.db", "notes.txt"})
            db(name).createNewFile();
        start();
        String[] left = db("1.0.1").getParentFile().list();
        // File.list gives no fixed order, so sorting makes the array comparison stable.
        Arrays.sort(left);
        assertArrayEquals(new String[] {"1.0.1", "content_1.0.1.sqlite", "notes.txt", "userdata.sqlite", "userinfo.sqlite"}, left);
    }

    @Test
    public void imagesAreCopiedOnAnUpgradeOnly() {
        File image = new File(start().getFilesDir() + "/files/cache/multimedia/images/placeholder.png");
        // The first launch must have created the image; deleting it and launching again shows a
        // second launch does not copy it back.
        assertTrue(image.delete());
        start();
        assertFalse(image.exists());
    }

    @Test
    public void missingAssetFolderCopiesNothing() {
        MainActivity activity = start();
        File dir = new File(activity.getCacheDir(), "none");
        // The trailing slash marks the destination as a directory path.
        activity.copyFileOrDir("www/none", dir + "/", false);
        assertFalse(dir.exists());
    }
}
