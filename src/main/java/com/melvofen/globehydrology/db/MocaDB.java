/*
 * Holds the constants shared by the provider's URI matcher and the activities: one authority, plus
 * a table name, a collection URI and an item MIME type for each table.
 */
package com.melvofen.globehydrology.db;

import android.net.Uri;

/**
 * The content URIs and tables of the exercises and the saved exercises, served by MocaProvider.
 */
public final class MocaDB {

    /**
     * MocaProvider's matcher recognizes only URIs with this authority; any other URI gives Unknown
     * URI.
     */
    public static final String AUTHORITY = "com.melvofen.globehydrology.mocadb";

    private MocaDB() {
    }

    /** Exercises: _id, title, author, and the exercise's XML in procedure. */
    public static final class ProcedureSQLFormat {
        public static final String TABLE = "procedures";
        /**
         * Appending /<id> to this addresses a single row of the table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        /**
         * What MocaProvider.getType returns for procedures/<id>.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.melvofen.procedure";
    }

    /**
     * Saved exercises: _id, procedure_id, the answers as JSON in procedure, finished (0 or 1) and
     * upload_queue_status (0 incomplete, 1 waiting, 3 uploading, 2 uploaded, 4 waiting for a
     * connection, 5 failed).
     */
    public static final class SavedProcedureSQLFormat {
        public static final String TABLE = "savedprocedures";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        /**
         * ProcedureRunner compares getType's result against this to tell a resumed exercise from a
         * new one.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.melvofen.savedprocedure";
    }
}
