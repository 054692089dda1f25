/*
 * Builds one list row per SavedExercise, showing user, last-edited and status text. A right swipe
 * on a row stores that position in confirmDeletePosition and refreshes the list, so only that row
 * shows a confirm button that deletes the record through the content resolver. Rows whose status
 * is not "Incomplete Exercise" get a button that queues the record on Melvofen.mUploadService
 * again. Incomplete rows instead open the saved procedure with ACTION_VIEW and close
 * SavedExerciseDialog.
 */
package com.melvofen.globehydrology.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.melvofen.globehydrology.R;
import com.melvofen.globehydrology.db.MocaDB;

import java.util.ArrayList;

class SavedExerciseAdapter extends ArrayAdapter<SavedExercise>{

    private static final String TAG = "SavedExerciseAdapter";

    private Context context;

    private SavedExercise[] savedExerciseData;

    private int layoutID;

    /**
     * Static, so every adapter instance shares it; -1 means no row is awaiting confirmation. Each
     * new adapter resets it, and so does each delete.
     */
    private static int confirmDeletePosition;

    GestureLibrary gestureLib;

    public SavedExerciseAdapter(Context context, int layoutID, SavedExercise[] savedExerciseData) {
        super(context, layoutID, savedExerciseData);
        this.context = context;
        this.layoutID = layoutID;
        this.savedExerciseData = savedExerciseData;

        // Loads the gesture set once per adapter; every row's overlay matches gestures against it.
        gestureLib = GestureLibraries.fromRawResource(context, R.raw.gestures);
        gestureLib.load();

        confirmDeletePosition = -1;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The context must be an Activity or this cast fails. A new row is inflated on every call
        // and convertView is not reused.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View row = inflater.inflate(layoutID, parent, false);

        SavedExerciseHolder holder = new SavedExerciseHolder();
        holder.userInfo = (TextView)row.findViewById(R.id.saved_exercise_row_user);
        holder.lastEdited = (TextView)row.findViewById(R.id.saved_exercise_row_last_updated);
        holder.uploadStatus = (TextView)row.findViewById(R.id.saved_exercise_row_status);
        holder.gestureOverlay = (GestureOverlayView)row.findViewById(R.id.saved_exercise_row_gesture_overlay);
        holder.confirmDelete = (Button)row.findViewById(R.id.saved_exercise_row_confirm_delete);
        holder.upload = (Button)row.findViewById(R.id.saved_exercise_row_reupload);

        row.setTag(holder);

        final SavedExercise savedExercise = savedExerciseData[position];
        holder.userInfo.setText("User: " + savedExercise.userID);
        holder.lastEdited.setText("Last edited: " + savedExercise.lastEdited);
        holder.uploadStatus.setText("Upload status : " + savedExercise.uploadStatus);

        // Only the one marked row shows the confirm button; all others hide it.
        if(SavedExerciseAdapter.confirmDeletePosition == position){
            holder.confirmDelete.setVisibility(View.VISIBLE);
            holder.confirmDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletes by database id, not by list position.
                    delete(savedExercise.savedExerciseID);
                }
            });
        }else{
            holder.confirmDelete.setVisibility(View.GONE);
        }

        holder.gestureOverlay.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
            public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                ArrayList<Prediction> predictions = gestureLib.recognize(gesture);
                if (predictions.size() > 0) {
                    Prediction prediction = predictions.get(0);

                    // Only the first prediction counts, and only a "swipe_right" scoring above 5.0
                    // marks the row.
                    if (prediction.score > 5.0) {
                        if (prediction.name.equals("swipe_right")) {
                            confirmDelete(position);
                        }
                    }
                }

            }
        });


        // Relies on the exact text that SavedExercise produces for status 0.
        if(!savedExercise.uploadStatus.equals("Incomplete Exercise")){

            holder.upload.setVisibility(View.VISIBLE);

            holder.upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Appends the record id to the saved-procedure URI, so id 12 gives
                    // CONTENT_URI/12.
                    Uri exerciseURI = ContentUris.withAppendedId(MocaDB.SavedProcedureSQLFormat.CONTENT_URI,
                            savedExercise.savedExerciseID);

                    // When no upload service is bound, the click does nothing.
                    if(Melvofen.mUploadService != null){
                        Melvofen.mUploadService.addProcedureToQueue(exerciseURI);
                    }

                }
            });
        }else{
            holder.upload.setVisibility(View.GONE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Uri savedProcedureUri = ContentUris.withAppendedId(MocaDB.SavedProcedureSQLFormat.CONTENT_URI, savedExercise.savedExerciseID);

                    Intent intent = new Intent(Intent.ACTION_VIEW, savedProcedureUri);

                    // The URI goes out both as the intent data and as a string extra.
                    intent.putExtra("savedProcedureUri", savedProcedureUri.toString());

                    context.startActivity(intent);
                    // Dismisses whichever dialog SavedExerciseDialog currently holds statically.
                    SavedExerciseDialog.closeDialog();
                }
            });
        }

        return row;
    }

    static class SavedExerciseHolder{
        TextView userInfo, lastEdited, uploadStatus;
        GestureOverlayView gestureOverlay;
        Button confirmDelete, upload;
    }

    private void confirmDelete(int position){
        SavedExerciseAdapter.confirmDeletePosition = position;
        // Triggers getView for the visible rows, which shows the confirm button on the marked row.
        this.notifyDataSetChanged();
    }

    private void delete(int savedExerciseID){

        // The delete selection is built by concatenating the integer id into "_id = N".
        context.getContentResolver().delete(MocaDB.SavedProcedureSQLFormat.CONTENT_URI, "_id = " + savedExerciseID, null);

        SavedExerciseAdapter.confirmDeletePosition = -1;
    }

}
