/*
 * Opens the app database file named by databaseName at schema version 1 and, when SQLiteOpenHelper
 * first creates that file, builds the Bookmarks table. createDatabase and isAvailable both force
 * this open. The constructor computes a databases directory path, but the path is only stored and
 * logged.
 */
package com.pellelio.britainroadatlas.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BookmarksDbHelper extends SQLiteOpenHelper {

    /**
     * Not final, so the value read when the constructor runs decides which file is opened.
     */
    public static String databaseName = "APP.db";

    private final Context context;

    private String dataPath = "";
    
    public BookmarksDbHelper(Context context) {
        super(context, databaseName, null, 1);
        this.context = context;
        final String parentPath = context.getFilesDir().getPath();
        // Swaps the last path segment of the files directory, so "/data/user/0/app/files" becomes
        // "/data/user/0/app/databases/".
        dataPath = parentPath.substring(0, parentPath.lastIndexOf("/")) + "/databases/";
        Log.e("DATA PATH", dataPath);
    }
    
    public final boolean isAvailable() {
        boolean available = false;
        // Any exception during the open is swallowed and leaves the result false.
        try {
            if (this.getWritableDatabase() != null) available = true;
        } catch (Exception ex) {}       
        return available;
    }
    
    /**
     * Creates the database file and its Bookmarks table if they do not exist yet.
     */
    public final void createDatabase() {
        // Opening triggers onCreate on a new file, and closing right after releases the
        // connection.
        getWritableDatabase().close();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        
        // IF NOT EXISTS keeps the statement harmless on an existing table.
        final String createTableStmt = "CREATE TABLE IF NOT EXISTS Bookmarks "
                + "(_id INTEGER PRIMARY KEY,name TEXT,bookmark TEXT)";
        database.execSQL(createTableStmt);
        
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only logs, so no schema change runs on a version bump.
        Log.w(BookmarksDbHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
    }

}
