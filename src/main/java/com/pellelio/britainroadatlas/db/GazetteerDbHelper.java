/*
 * Opens the gazetteer database file named by databaseName at schema version 1, and maps feature
 * class codes to readable labels. Its onCreate and onUpgrade are empty, so the helper never
 * creates or alters tables, and any table read through it has to be in the file already.
 */
package com.pellelio.britainroadatlas.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * A minimal helper to open the SQLite Gazetteer database.
 */
public final class GazetteerDbHelper extends SQLiteOpenHelper{
    
    
    /**
     * Read by the constructor, so a change only affects helpers built afterwards.
     */
    public static String databaseName = "GAZ50K.db";
    
    private final Context context;
    
    private String dataPath = "";

    public GazetteerDbHelper(final Context context) {
        super(context, databaseName, null, 1);
        this.context = context;
        // determine the location of the database files on the system
        final String parentPath = context.getFilesDir().getPath();
        // Replaces the files directory's last segment with "databases", as in ".../files" to
        // ".../databases/".
        dataPath = parentPath.substring(0, parentPath.lastIndexOf("/")) + "/databases/";
        Log.e("DATA PATH", dataPath);
    }
    
    /**
     * Compares exactly and case-sensitively, so "FM" gives "Farm" but "fm" gives "". "O", "X" and
     * unlisted codes also give "", and a null code throws NullPointerException.
     */
    public static String describeCode(final String fclCode) {
        if (fclCode.contentEquals("A")) return "Antiquity (non-Roman)";
        else if (fclCode.contentEquals("F")) return "Forest or wood";
        else if (fclCode.contentEquals("FM")) return "Farm";
        else if (fclCode.contentEquals("H")) return "Hill or mountain";
        else if (fclCode.contentEquals("R")) return "Antiquity (Roman)";
        else if (fclCode.contentEquals("C")) return "City";
        else if (fclCode.contentEquals("T")) return "Town or Settlement";
        else if (fclCode.contentEquals("O")) return "";
        else if (fclCode.contentEquals("W")) return "Water feature";
        else if (fclCode.contentEquals("X")) return "";
        else return "";
    }
    
    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public final void onCreate(final SQLiteDatabase sqLiteDatabase) {
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public final void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
    }
    
}
