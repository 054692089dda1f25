/*
 * A bound service that runs uploads on one background thread, so two sends never overlap. Both
 * entry points put a task on that executor: processUploadQueue re-marks every finished row that
 * isn't uploaded as waiting, and addProcedureToQueue marks a single row. Either task then calls
 * sendQueue, which reads every finished waiting row and posts each in turn through send. The row's
 * status is written before and after each send.
 */
package com.melvofen.globehydrology.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.melvofen.globehydrology.db.MocaDB;
import com.melvofen.globehydrology.net.MDSResponse;
import com.melvofen.globehydrology.util.MocaUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends finished saved exercises to the MDS, one at a time off the main thread, moving each row's
 * upload_queue_status from waiting (1) through uploading (3) to uploaded (2) or failed (5).
 */
public class BackgroundUploader extends Service {

    private static final String TAG = "BackgroundUploader";
    /**
     * The values of upload_queue_status written here; 0 is the column's default for a row not yet
     * queued.
     */
    static final int WAITING = 1, UPLOADED = 2, UPLOADING = 3, FAILED = 5;

    private final IBinder binder = new LocalBinder();
    /**
     * A single thread, so queued tasks run strictly in the order they were submitted.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    public class LocalBinder extends Binder {
        public BackgroundUploader getService() {
            return BackgroundUploader.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Tasks already queued still run; no new tasks are accepted after this.
        queue.shutdown();
        super.onDestroy();
    }

    /** Queues and sends every finished exercise that is not uploaded. */
    public void processUploadQueue() {
        queue.execute(new Runnable() {
            public void run() {
                uploadAll(BackgroundUploader.this);
            }
        });
    }

    /** Queues one saved exercise, then sends the queue. */
    public void addProcedureToQueue(final Uri savedProcedureUri) {
        queue.execute(new Runnable() {
            public void run() {
                // The row must already be saved with finished = 1, or sendQueue's query skips it
                // and it stays waiting.
                setStatus(BackgroundUploader.this, savedProcedureUri, WAITING);
                sendQueue(BackgroundUploader.this);
            }
        });
    }

    /** Queues and sends every finished exercise that is not uploaded, on the calling thread. */
    public static void uploadAll(Context context) {
        ContentValues values = new ContentValues();
        values.put("upload_queue_status", WAITING);
        // Rows that failed (5) or were left uploading (3) are put back to waiting as well, and
        // only uploaded rows are kept out; unfinished rows are never touched.
        context.getContentResolver().update(MocaDB.SavedProcedureSQLFormat.CONTENT_URI, values,
                "finished = 1 AND upload_queue_status <> ?", new String[] { String.valueOf(UPLOADED) });
        sendQueue(context);
    }

    private static void sendQueue(Context context) {
        // The answers are read in the same query, so what gets sent is what the row held when it
        // was queried.
        Cursor c = context.getContentResolver().query(MocaDB.SavedProcedureSQLFormat.CONTENT_URI,
                new String[] { "_id", "procedure" }, "finished = 1 AND upload_queue_status = ?",
                new String[] { String.valueOf(WAITING) }, null);
        try {
            while (c.moveToNext()) {
                // Rebuilds the item URI from _id so the status updates reach only this row.
                Uri uri = Uri.withAppendedPath(MocaDB.SavedProcedureSQLFormat.CONTENT_URI, c.getString(0));
                // Marked uploading before the network call, then set to uploaded or failed from
                // send's result.
                setStatus(context, uri, UPLOADING);
                setStatus(context, uri, send(context, c.getLong(0), c.getString(1)) ? UPLOADED : FAILED);
            }
        } finally {
            c.close();
        }
    }

    private static void setStatus(Context context, Uri savedProcedureUri, int status) {
        ContentValues values = new ContentValues();
        values.put("upload_queue_status", status);
        context.getContentResolver().update(savedProcedureUri, values, null, null);
    }

    /** Posts one exercise's answers with the MDS account and phone name; true when the MDS says SUCCESS. */
    private static boolean send(Context context, long savedId, String answers) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Every value is form-encoded, so & or = in a value can't break the body; for example,
            // answers {"a":"1"} are sent as procedure=%7B%22a%22%3A%221%22%7D.
            String body = "username=" + URLEncoder.encode(prefs.getString("s_username", ""), "UTF-8")
                    + "&password=" + URLEncoder.encode(prefs.getString("s_password", ""), "UTF-8")
                    + "&phone=" + URLEncoder.encode(prefs.getString("s_phone_name", ""), "UTF-8")
                    + "&savedproc_id=" + savedId
                    + "&procedure=" + URLEncoder.encode(answers, "UTF-8");
            // s_mds_url and s_mds_path are joined with nothing between them, so the path must
            // start with /.
            URL url = new URL("http://" + prefs.getString("s_mds_url", "") + prefs.getString("s_mds_path", ""));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // For codes of 400 and above, the reply is read from the error stream so that an error
            // reply from the MDS is still parsed below.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can return null, which becomes an empty reply here.
            String reply = in == null ? "" : MocaUtil.readString(in);
            connection.disconnect();
            MDSResponse<?> response = new Gson().fromJson(reply, MDSResponse.class);
            // Gson parses an empty reply to null, which counts as a failure and is logged as "no
            // reply".
            if (response == null || !response.succeeded()) {
                Log.w(TAG, "Upload of " + savedId + " failed: " + (response == null ? "no reply" : response.getData()));
                return false;
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Upload of " + savedId + " failed: " + e);
        } catch (JsonParseException e) {
            Log.w(TAG, "Upload of " + savedId + " got no MDS reply: " + e);
        }
        // Network and parse errors fall through to false, which sendQueue stores as failed.
        return false;
    }
}
