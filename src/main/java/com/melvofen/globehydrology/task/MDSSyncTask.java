/*
 * Runs BackgroundUploader.uploadAll on the AsyncTask's background thread, using the Context passed
 * to execute; the constructor's Context is not kept.
 */
package com.melvofen.globehydrology.task;

import android.content.Context;
import android.os.AsyncTask;

import com.melvofen.globehydrology.service.BackgroundUploader;

/**
 * Sends the upload queue to the MDS, as "Upload all" does.
 */
public class MDSSyncTask extends AsyncTask<Context, Void, Void> {

    public MDSSyncTask(Context context) {
    }

    @Override
    protected Void doInBackground(Context... params) {
        // Expects at least one Context to be passed to execute.
        BackgroundUploader.uploadAll(params[0]);
        return null;
    }
}
