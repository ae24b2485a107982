/*
 * Prepares local files before the Cordova web content loads. On each start it copies the SQLite
 * files bundled under the assets folder www/data into the app's database directory, skipping any
 * file name that already exists there. It then deletes outdated .sqlite and .db files. When no
 * file named after DB_VERSION exists, it also copies the bundled images into a cache folder. Only
 * then does loadUrl run.
 */
package com.quaderex.alevelsmath;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaActivity;

@SuppressLint("SdCardPath")
public class MainActivity extends CordovaActivity
{	
   	
	public static String packageName = "";
	public static final String user_data = "userdata.sqlite";
	public static final String userinfo_data = "userinfo.sqlite";
	public static final String DB_VERSION = "1.0.1";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);    
       
        // Set before prepareDatabase because the sdcard branch of the cache path embeds it.
        packageName = getPackageName();
        prepareDatabase();
        loadUrl(launchUrl);
    }
    

	public void prepareDatabase() {
	    Log.w("tag", "prepareDatabase");
	    boolean isUpgrade = false;
	    // The trailing slash matters because copyFile joins dbPath and the file name with no
	    // separator, as in ".../databases/" + "a.sqlite".
	    String databasesPath = getDatabasePath(DB_VERSION).getParent() + "/";
	    
	    // A missing file named after the current database version marks an upgrade.
	    File dbFile = new File(databasesPath + DB_VERSION);
	    
	     // Decided before copyFileOrDir runs, so files copied during this call cannot change the
	     // result.
	     if (!dbFile.exists()) {
	    	 isUpgrade = true;
	    }

	    // Copy the bundled databases and remove outdated ones.
	    copyFileOrDir("www/data", databasesPath, true);
	    
	    // Images are copied into a cache folder below the app's files directory.
	    String cachePath = getFilesDir().getPath(); 
		// For example, "/data/user/0/pkg/files" becomes
		// "/data/user/0/pkg/files/files/cache/multimedia/images/".
		if (cachePath.contains("sdcard")){
	 	    cachePath = cachePath + "/Android/data/" + packageName  +"/cache/";
		} else {
			cachePath = cachePath + "/files/cache/";
		}
		cachePath = cachePath + "multimedia/images/";
	    if (isUpgrade) {
	    	
	    	// Passing false keeps the pruning step away from the image folder.
	    	this.copyFileOrDir("www/multimedia/images", cachePath, false);
	    }
	    
	    
	    
	}	
	public void copyFileOrDir(String path, String dbPath, boolean isRemoveOldDb) {
	    AssetManager assetManager = this.getAssets();
	    String assets[] = null;
	    try {
	        // An empty array, such as for a plain file or a missing path, skips all work. Entries
	        // are copied as files, not walked recursively.
	        assets = assetManager.list(path);
	        Log.w("tag", "assets.length: " + assets.length);
	        if (assets.length > 0) {
	            File dir = new File(dbPath);
	            
	            if(!dir.exists()){
	            	dir.mkdirs();
	            }
	            
	            for (int i = 0; i < assets.length; ++i) {
	            	
	            	// The existence test always looks in the database directory, whatever dbPath
	            	// is, so existing files there are never overwritten.
	            	File dbFile = getDatabasePath(assets[i]);
	        	    if (!dbFile.exists())
	        	    	copyFile(path + "/" + assets[i], dbPath);
	        	    else
	        	    	Log.w("tag", "dbFile.exists()");
	            	
	            }
	            if (isRemoveOldDb)
	            	removeOldFiles(dir);
	        }
	    } catch (IOException ex) {
	        Log.e("tag", "I/O Exception", ex);
	    }
	
	}
	
	// Deletes database files of other versions, keeping the user databases.
	private void removeOldFiles(File databasesFolder) {
		 if (databasesFolder.isDirectory()) {
		        for (File database : databasesFolder.listFiles()) {
		        	// For example, "c_1.0.0.sqlite" is deleted, while "c_1.0.1.sqlite",
		        	// "userdata.sqlite" and "notes.txt" are kept.
		        	if (!database.getName().contains(DB_VERSION) && !database.getName().equals(user_data) && !database.getName().equals(userinfo_data) &&  (database.getName().endsWith(".sqlite") || database.getName().endsWith(".db")))
		        		database.delete();
		        }
		 }
		
	}
	
	private void copyFile(String filename, String dbPath) {
	    Log.w("tag", "copyFile: " + filename + " to: " + dbPath);
	    AssetManager assetManager = this.getAssets();
	
	    InputStream in = null;
	    OutputStream out = null;
	    String newName = null;
	    try {
	      in = assetManager.open(filename);
	      // For example, "www/data/a.sqlite" is written to dbPath + "a.sqlite".
	      newName = dbPath + (filename.contains("/") ? filename.substring(filename.lastIndexOf("/") + 1) : filename);
	      out = new FileOutputStream(newName);
	
	      byte[] buffer = new byte[1024];
	      int read;
	      // Only the bytes actually read are written, so the last short chunk is not padded.
	      while ((read = in.read(buffer)) != -1) {
	        out.write(buffer, 0, read);
	      }
	      // Nulling each stream after closing keeps the catch block from closing it twice or
	      // deleting a finished copy.
	      in.close();
	      in = null;
	      out.flush();
	      out.close();
	      out = null;
	    } catch (Exception e) {
	        Log.e("tag", e.getMessage());
	        // Closes both streams and removes a partial copy, so that a later start copies it again.
	        try {
	          if (in != null) in.close();
	          if (out != null) out.close();
	        } catch (IOException ignored) {
	        }
	        if (out != null)
	          new File(newName).delete();
	    }
	
	}
}
