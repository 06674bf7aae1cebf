/*
 * Serves the bookmarks database to other components as a ContentProvider, through a
 * BookmarksDbHelper created in onCreate. For each call, the Uri path minus its first character
 * names the table. Inserts, updates and deletes then tell the ContentResolver that the Uri
 * changed. Cursors from query watch that Uri, so lists built from them can refresh after edits.
 */
package com.pellelio.britainroadatlas.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * This is a ContentProvider for the App database, which holds the bookmarks.
 * The table name is taken from the path of the given Uri.
 */
public class DbProviderApp extends ContentProvider {

    /** Content Uri of the bookmarks table. */
    public static final Uri CONTENT_URI = Uri.parse("content://com.pellelio.britainroadatlas.db.DbProviderApp/Bookmarks");
    /** Matcher for incoming Uris. */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /** The helper that opens the app database. */
    private BookmarksDbHelper dbHelper;

    /** {@inheritDoc} */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // For the content Uri the path is "/Bookmarks", so substring(1) yields the table
        // "Bookmarks".
        String tableName = uri.getPath().substring(1, uri.getPath().length());
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int count = sqlDB.delete(tableName, selection, selectionArgs);
        // Sent even when the count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** {@inheritDoc} */
    @Override
    public String getType(final Uri uri) {
        // The UriMatcher code is turned into a string, for example "-1" for NO_MATCH.
        return Integer.toString(uriMatcher.match(uri));
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        long rowId = 0;
        String tableName = uri.getPath().substring(1, uri.getPath().length());
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        try {
            // The first get call on a fresh install runs BookmarksDbHelper.onCreate, so the
            // Bookmarks table exists before the insert.
            rowId = sqlDB.insertOrThrow(tableName, null, values);
            if (rowId > 0) {
                // With row id 5 this returns ".../Bookmarks/5".
                Uri _uri = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(uri, null);
                return _uri;
            }
            throw new SQLException("Failed to insert row into " + uri);
        } catch (SQLiteConstraintException e) {
            // Closing ends the shared connection, and the helper opens a new one on its next get
            // call. Callers must handle the null result.
            sqlDB.close();
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreate() {
        // Returning true reports a successful start.
        dbHelper = new BookmarksDbHelper(getContext());
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        String tableName = uri.getPath().substring(1, uri.getPath().length());
        SQLiteQueryBuilder db = new SQLiteQueryBuilder();
        db.setTables(tableName);
        // The table comes from the builder. Group and having are null.
        Cursor cursor = db.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }
    
    /** {@inheritDoc} */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        String tableName = uri.getPath().substring(1, uri.getPath().length());
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        // A null selection updates every row of the table.
        int count = sqlDB.update(tableName, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
