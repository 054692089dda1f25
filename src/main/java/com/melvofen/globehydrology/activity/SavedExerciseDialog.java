/*
 * A DialogFragment that lists the saved exercises of one procedure. showDialog stores the context,
 * title and description in static fields, removes any fragment tagged "savedExercise", and shows a
 * new instance in a transaction added to the back stack. The new instance's arguments carry the
 * procedure id. onCreate starts a CursorLoader with those arguments, and onLoadFinished turns each
 * row into a SavedExercise and sets a SavedExerciseAdapter on the list view. An empty result
 * dismisses the dialog through a Handler.
 */
package com.melvofen.globehydrology.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvofen.globehydrology.R;
import com.melvofen.globehydrology.db.MocaDB;
import com.melvofen.globehydrology.service.BackgroundUploader;

public class SavedExerciseDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG = "SavedExerciseDialog";

    /**
     * Identifies the loader within this fragment's LoaderManager.
     */
    private static final int SAVED_EXERCISE_LOADER_ID = 0;

    SavedExerciseAdapter adapter;
    BackgroundUploader mUploader = null;

    /**
     * EXERCISE_ID_TAG is the argument key. The title and description are set only by showDialog,
     * before the dialog is shown, and are read in onCreateView because they are not in the
     * arguments.
     */
    private static String EXERCISE_ID_TAG = "exerciseID", exerciseTitle, exerciseDescription;

    private static Context context;
    /**
     * The most recently created instance, so the one shown again after the screen turns. closeDialog
     * and the handler dismiss this one.
     */
    private static DialogFragment dialog;
    /**
     * Created when the class loads and tied to that thread's looper. sendEmptyMessage defers the
     * dismiss out of the loader callback to a later message.
     */
    private static Handler closeDialogHandler = new Handler(){
        public void handleMessage(Message msg) {
            dialog.dismiss();
        }
    };

    /** Invocation **/
    protected static SavedExerciseDialog newInstance(int procedureID){
        // This local variable shadows the static dialog field.
        SavedExerciseDialog dialog = new SavedExerciseDialog();
        Bundle args = new Bundle();
        args.putInt(EXERCISE_ID_TAG, procedureID);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Set again on every creation, including the recreation after a screen turn.
        dialog = this;
        // The argument bundle becomes the loader's args, which is where onCreateLoader reads the
        // procedure id.
        getLoaderManager().initLoader(SAVED_EXERCISE_LOADER_ID, getArguments(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(R.layout.saved_exercise_dialog, container, false);

        //building dialog title
        getDialog().setTitle(exerciseTitle + " - " + exerciseDescription);

        //Following Code lets title of dialog scroll.
        TextView title = (TextView)getDialog().findViewById(android.R.id.title);
        // The marquee repeats forever (-1), and the focus settings are what let the title actually
        // scroll.
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setHorizontallyScrolling(true);
        title.setMarqueeRepeatLimit(-1);
        title.setFocusable(true);
        title.setFocusableInTouchMode(true);

        getDialog().setCanceledOnTouchOutside(true);

        return dialog;
    }

    protected static void showDialog(Context context, final int exerciseID, String exerciseTitle, String exerciseDescription){

        SavedExerciseDialog.context = context;
        SavedExerciseDialog.exerciseTitle = exerciseTitle;
        SavedExerciseDialog.exerciseDescription = exerciseDescription;

        FragmentTransaction ft = Melvofen.getMainFragmentManager().beginTransaction();

        // Removes the previous dialog so that only one tagged "savedExercise" exists.
        Fragment prev = Melvofen.getMainFragmentManager().findFragmentByTag("savedExercise");
        if(prev != null){
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        SavedExerciseDialog myDialog = newInstance(exerciseID);
        // Stored before show(), so closeDialog can reach the new instance even before its onCreate
        // runs.
        dialog = myDialog;
        myDialog.show(ft, "savedExercise");

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] savedExerciseColumns = new String[] {
                "_id",
                "upload_queue_status",
                "procedure" };

        int exerciseID = args.getInt(EXERCISE_ID_TAG);

        // For id 7 this is "procedure_id = 7 AND upload_queue_status <> 2", so status 2 rows never
        // reach SavedExercise.
        String selection = "procedure_id" +
                " = " + exerciseID + " AND " + "upload_queue_status" +
                " <> 2";

        Uri mSavedExerciseUri = MocaDB.SavedProcedureSQLFormat.CONTENT_URI;

        Log.i(TAG, "Loader working in Dialog");

        // Uses the static context that showDialog stored.
        return new CursorLoader(context, mSavedExerciseUri, savedExerciseColumns, selection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // With zero rows the array is empty, and the while loop below does not run because an
        // empty cursor reports isAfterLast.
        SavedExercise[] savedExercises = new SavedExercise[cursor.getCount()];

        if(cursor.getCount() == 0){
            closeDialogHandler.sendEmptyMessage(0);
        }

        int i = 0; //row iterator
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){

            // The column indexes are looked up again on every row, by name.
            int savedExerciseIDCol = cursor.getColumnIndex("_id");
            int uploadStatusCol = cursor.getColumnIndex("upload_queue_status");
            int savedExerciseInfoCol = cursor.getColumnIndex("procedure");

            int exerciseID = cursor.getInt(savedExerciseIDCol);
            int uploadStatus = cursor.getInt(uploadStatusCol);
            String savedExerciseInfo = cursor.getString(savedExerciseInfoCol);

            savedExercises[i] = new SavedExercise(exerciseID, uploadStatus, savedExerciseInfo);

            cursor.moveToNext();
            i++;
        }

        // Each load builds a new adapter, which also resets the shared confirmDeletePosition to
        // -1.
        adapter = new SavedExerciseAdapter(context, R.layout.saved_exercise_row, savedExercises);
        // Needs the view from onCreateView to exist already.
        ListView savedExerciseListView = (ListView)getView().findViewById(R.id.saved_exercise_list_view);
        savedExerciseListView.setAdapter(adapter);

    }

    /**
     * The data was copied into SavedExercise objects, so no cursor reference is held to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    protected static void closeDialog(){
        dialog.dismiss();
    }
}
