/*
 * Maps each URI to a table with one UriMatcher, then runs the SQLite call on that table through a
 * single open helper. Collection URIs and item URIs share the same code paths: for an item URI,
 * selection and selectionArgs rewrite the caller's filter to target that row. Every write notifies
 * observers of the URI it was given, and query cursors are tied to their URI so those
 * notifications reach them.
 */
package com.melvofen.globehydrology.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * SQLite behind MocaDB's two URIs. A URI ending in an id narrows the given selection to that row;
 * every change is told to the URI's observers, so the loaders on the lists reload.
 */
public class MocaProvider extends ContentProvider {

    /**
     * Even codes name a whole table and odd codes a single row by id; table and isItem both decide
     * by these codes.
     */
    private static final int PROCEDURES = 0, PROCEDURE_ID = 1, SAVED = 2, SAVED_ID = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(MocaDB.AUTHORITY, MocaDB.ProcedureSQLFormat.TABLE, PROCEDURES);
        MATCHER.addURI(MocaDB.AUTHORITY, MocaDB.ProcedureSQLFormat.TABLE + "/#", PROCEDURE_ID);
        MATCHER.addURI(MocaDB.AUTHORITY, MocaDB.SavedProcedureSQLFormat.TABLE, SAVED);
        // # matches only digits, so savedprocedures/abc is no match and table throws.
        MATCHER.addURI(MocaDB.AUTHORITY, MocaDB.SavedProcedureSQLFormat.TABLE + "/#", SAVED_ID);
    }

    private SQLiteOpenHelper helper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "moca.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables are created together on the first open of moca.db.
            db.execSQL("CREATE TABLE " + MocaDB.ProcedureSQLFormat.TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, author TEXT, procedure TEXT)");
            db.execSQL("CREATE TABLE " + MocaDB.SavedProcedureSQLFormat.TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, procedure_id INTEGER, procedure TEXT,"
                    + " finished INTEGER DEFAULT 0, upload_queue_status INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on the first query or write.
        helper = new Helper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
        case PROCEDURES:
        case PROCEDURE_ID:
            return MocaDB.ProcedureSQLFormat.TABLE;
        case SAVED:
        case SAVED_ID:
            return MocaDB.SavedProcedureSQLFormat.TABLE;
        default:
            // Every operation except getType goes through this, so an unknown URI throws before
            // the database is touched.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean isItem(Uri uri) {
        int match = MATCHER.match(uri);
        return match == PROCEDURE_ID || match == SAVED_ID;
    }

    /** Adds "_id = ?" for an item URI to the selection; its value goes in front of the arguments. */
    private static String selection(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        // The parentheses keep an OR in the caller's selection from widening past the id; for
        // example, savedprocedures/5 with finished = 1 gives _id = ? AND (finished = 1).
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        // The id from the path becomes the first argument and binds the leading _id = ?, and the
        // caller's arguments shift up by one; for example, savedprocedures/5 with {"1"} gives
        // {"5","1"}.
        args[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
        // A later notifyChange on this URI marks the cursor for reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
        case PROCEDURE_ID:
            return MocaDB.ProcedureSQLFormat.CONTENT_ITEM_TYPE;
        case SAVED_ID:
            return MocaDB.SavedProcedureSQLFormat.CONTENT_ITEM_TYPE;
        default:
            // Collection and unknown URIs return null rather than throw.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Throws on failure instead of returning -1, so a returned URI always names an inserted
        // row.
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        notifyChange(uri);
        // With a collection URI, the new id is appended, so savedprocedures becomes, for example,
        // savedprocedures/12.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection on a collection URI deletes every row, which ResetDatabaseTask relies
        // on.
        int count = helper.getWritableDatabase().delete(table(uri), selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        // Observers are notified even when no row matched.
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }
}
