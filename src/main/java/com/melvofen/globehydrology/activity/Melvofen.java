/*
 * Main screen activity that lists exercises from the content provider, marks each one with its
 * saved status, and lets the user upload finished results, change login state or reload the
 * experience. On resume it starts a loader for the exercise table. When that finishes, it builds
 * the adapter and only then starts a second loader for saved procedures, whose results update each
 * row's status and the upload-all button. Preferences hold the chosen experience, the login flag
 * and the server settings, and init fills in missing values on every resume. Running sync or reset
 * tasks are cancelled when state is saved and restarted after restore or on the next resume.
 */
package com.melvofen.globehydrology.activity;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvofen.globehydrology.R;
import com.melvofen.globehydrology.db.MocaDB;
import com.melvofen.globehydrology.media.EducationResource;
import com.melvofen.globehydrology.procedure.Procedure;
import com.melvofen.globehydrology.service.BackgroundUploader;
import com.melvofen.globehydrology.service.ServiceConnector;
import com.melvofen.globehydrology.service.ServiceListener;
import com.melvofen.globehydrology.task.CheckCredentialsTask;
import com.melvofen.globehydrology.task.MDSSyncTask;
import com.melvofen.globehydrology.task.ResetDatabaseTask;
import com.melvofen.globehydrology.util.MocaUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class Melvofen extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Counts menu key presses since the last onResume; it is static, so all instances share it.
     */
    private static int numBadAssClicks;
    private static boolean isLoggedIn = false;
    /**
     * The two loader ids are distinct so that onCreateLoader and onLoadFinished can switch on
     * them.
     */
    private static final int SAVED_EXERCISE_STATUS_LOADER_ID = 0;
    private static final int EXERCISE_LOADER_ID = 1;
    private static final int MENU_LOGOUT = 0;
    private static final int MENU_LOGIN = 1;
    private static final int MENU_CHANGE_EXPERIENCE = 2;
    private static final String TAG = "Melvofen";

    /**
     * Built from the exercise cursor in onLoadFinished, and set to null on pause and before a
     * database reset.
     */
    private Exercise[] exercises;
    /**
     * Created only after the exercise loader finishes; the saved-status loader callback and
     * onLoaderReset read it, so they rely on that order.
     */
    ExerciseAdapter adapter;

    private Bundle mSavedState = null;
    private CheckCredentialsTask mCredentialsTask;
    private MDSSyncTask mSyncTask;
    private ResetDatabaseTask mResetDatabaseTask;
    /**
     * Static so that getMainFragmentManager can return it without an instance; it holds the
     * manager of the most recently created activity.
     */
    private static FragmentManager fragmentManager;

    /**
     * Bundle keys that mark tasks which were running when state was saved; restoreLocalTaskState
     * reads the sync and reset keys.
     */
    static final String STATE_CHECK_CREDENTIALS = "_credentials";
    static final String STATE_MDS_SYNC = "_mdssync";
    static final String STATE_RESET_DB = "_resetdb";

    protected static BackgroundUploader mUploadService = null;
    private ServiceConnector mConnector = new ServiceConnector();

    /**
     * Static reference to the last created instance, used by startExercise; it is null until
     * onCreate has run.
     */
    public static Melvofen melvofen;
    ListView exerciseListView;
    Button bUploadAll;
    LinearLayout titleBar;

    /* Opens the dialog to choose an experience */
    private void chooseExperience()
    {
        /* Reset the preferences from the chooser screen */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Melvofen.this);
        // Overwrites the experience keys with resource defaults so the chooser starts from a known
        // node; commit writes them synchronously before the dialog opens.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("area", getString(R.string.default_area));
        editor.putString("subject", getString(R.string.default_subject));
        editor.putString("name", getString(R.string.default_name));
        editor.putString("chooserStartNode", getString(R.string.chooser_start_node));
        editor.commit();

        /* Start the dialog */
        new ExperienceChooser(this).show();
    }

    /**
     * Handles the three ids added in onPrepareOptionsMenu; all branches share one editor that is
     * committed after the switch, so the logout flag is saved even though the login screen is
     * started before the commit.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Melvofen.this);
        SharedPreferences.Editor editor = preferences.edit();
        Intent loginActivity = new Intent(Melvofen.this, Authenticator.class);

        switch (item.getItemId())
        {
        case (MENU_LOGOUT):
            // No break here: logout clears the flag and then falls through to open the
            // Authenticator screen, the same as login.
            editor.putBoolean("isLoggedIn", false);

        case (MENU_LOGIN):
            startActivity(loginActivity);
            break;

        // Asks for confirmation first, because chooseExperience resets the stored experience
        // preferences.
        case (MENU_CHANGE_EXPERIENCE):
            /* Ask for confirmation */
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("Warning").setMessage("Reloading your experience will delete all saved data. " + "Continue?")
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            chooseExperience();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            break;
        }

        // End of login, commit all changes performed.
        editor.commit();

        closeOptionsMenu();
        return true;
    }

    /**
     * Rebuilds the menu each time it opens: clear drops the earlier items, then either Logout or
     * Login is added from the isLoggedIn preference, followed by Reload Experience with order 1 so
     * that it sorts after them.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isLoggedIn", false)) {
            menu.add(0, MENU_LOGOUT, 0, "Logout");
        } else {
            menu.add(0, MENU_LOGIN, 0, "Login");
        }
        menu.add(0, MENU_CHANGE_EXPERIENCE, 1, "Reload Experience");

        return true;
    }

    /**
     * Sets the static instance, prompts for an experience if none is stored, adds the list footer
     * and binds the upload service; the loaders are started in onResume, not here.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up the main view of the application
        setContentView(R.layout.main);
        melvofen = this;

        // Check if there's an experience defined in the preferences. If not, start the chooser.
        if (checkGradeAndSubject() == false) {
            // checkGradeAndSubject also sets the title text, so it has to run after
            // setContentView.
            chooseExperience();
        }

        fragmentManager = getSupportFragmentManager();

        // This might not be the ideal way to save the reference object here.
        exerciseListView = (ListView) findViewById(R.id.exercise_list_view);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        RelativeLayout listViewFooter = (RelativeLayout) layoutInflater.inflate(R.layout.exercise_list_view_footer, null);

        // Setup button for Melvofen logo click
        ImageView melvofen_logo = (ImageView) listViewFooter.findViewById(R.id.melvofen_logo);
        melvofen_logo.setOnClickListener(this);
        // Button for upload of all files
        bUploadAll = (Button) listViewFooter.findViewById(R.id.b_upload_all);
        // Both footer views use this activity's onClick, which switches on their ids; the footer
        // is added to the list here, before onLoadFinished sets an adapter.
        bUploadAll.setOnClickListener(this);

        // Add to listview
        exerciseListView.addFooterView(listViewFooter);

        // Initialize the main title bar
        titleBar = (LinearLayout) findViewById(R.id.main_title_bar);

        // A connection failure is only logged; mUploadService then stays null and the upload-all
        // button does nothing.
        try {
            mConnector.setServiceListener(new BackgroundUploaderConnectionListener());
            mConnector.connect(this);
        } catch (Exception e) {
            Log.e(TAG, "onCreate(): exception: BackgroundUploadService connect: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
        case (R.id.melvofen_logo):
            // Show the privacy policy upon logo click
            AlertDialog.Builder builder = new AlertDialog.Builder(Melvofen.this);
            builder.setTitle("Privacy Policy");
            // The raw resource is read line by line as ISO-8859-1 into one string; if reading
            // fails, the dialog shows whatever text was read up to that point.
            InputStream is = getResources().openRawResource(R.raw.privacy_policy);
            StringBuilder sb = new StringBuilder();

            try {
                // The 8 is the reader's buffer size in characters.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                for (String line = null; (line = reader.readLine()) != null;) {
                    // readLine strips line endings, so a newline is added back to keep the
                    // policy's line breaks.
                    sb.append(line + "\n");
                }
                is.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            builder.setMessage(sb.toString());
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

            break;
        case (R.id.b_upload_all):
            // Null while the service is not connected, in which case the tap is ignored.
            if (mUploadService != null) {
                mUploadService.processUploadQueue();
            }
            break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Each loader id selects a provider URI and a projection; both queries pass no selection
        // and no sort order.
        String[] cols = null;
        Uri uri = null;
        switch (id) {
            // Only thing left to do is check what condition (finished or not?).
            case (SAVED_EXERCISE_STATUS_LOADER_ID):
                String[] saved_procedure_cols = { "procedure_id", "finished", "upload_queue_status" };
                cols = saved_procedure_cols;
                uri = MocaDB.SavedProcedureSQLFormat.CONTENT_URI;
                break;
            case (EXERCISE_LOADER_ID):
                String[] procedure_cols = { "_id", "title", "author" };
                cols = procedure_cols;
                uri = MocaDB.ProcedureSQLFormat.CONTENT_URI;
                break;
        }
        return new CursorLoader(this, uri, cols, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        switch (loader.getId()) {
            case (SAVED_EXERCISE_STATUS_LOADER_ID):
                // Get columns composing this thing.
                Log.e(TAG, "Start of Finished saved exercise loader");
                // Column indexes are looked up by name, so they stay correct whatever order the
                // provider returns.
                int exerciseIDCol = data.getColumnIndex("procedure_id");
                int finishedCol = data.getColumnIndex("finished");
                int uploadStatusCol = data.getColumnIndex("upload_queue_status");

                // Every time we load data, we have to refresh everything in the list.
                Exercise[] exerciseRow = new Exercise[adapter.getCount()];
                // Every row is first reset to NO_SAVED_EXERCISES and the button is hidden, so
                // statuses left over from an earlier load are cleared before the cursor is
                // applied.
                int numExerciseRows = exerciseRow.length;
                for (int j = 0; j < numExerciseRows; j++) {
                    exerciseRow[j] = adapter.getItem(j);
                    exerciseRow[j].savedExerciseStatus = Exercise.NO_SAVED_EXERCISES;
                }
                bUploadAll.setVisibility(View.GONE);

                // Now set the list according to status values.
                if (numExerciseRows > 0) {
                    // The numExerciseRows > 0 guard lets the do-while below read exerciseRow[0]
                    // before it checks any bound.
                    data.moveToFirst();
                    // TODO marginal overhead associated with copying array every time - use
                    // ArrayList
                    while (!data.isAfterLast()) {
                        // Compare the id in each row in the cursor with the ids in the adapter.
                        boolean exerciseFound = false;
                        // Linear search over the adapter rows for the saved procedure_id; if no
                        // row matches, rowIndex ends at numExerciseRows and exerciseFound stays
                        // false. Example: with row ids 4, 7 and 9, a saved id of 7 stops the
                        // search at rowIndex 1.
                        int rowIndex = 0;
                        do {
                            if (exerciseRow[rowIndex].exerciseID == data.getInt(exerciseIDCol)) {
                                exerciseFound = true;
                            } else {
                                rowIndex++;
                            }
                        } while (exerciseFound == false && (rowIndex < numExerciseRows));

                        // If the exercise was found, set the actual saved exercise status.
                        if (exerciseFound == true) {
                            // Set status of value if exercise found.
                            if (data.getInt(finishedCol) < 1) {
                                // Exercise not finished yet
                                exerciseRow[rowIndex].setSavedExerciseStatus(Exercise.INCOMPLETE_EXERCISE);
                            } else {
                                // Exercise finished, is it uploaded yet?
                                if (data.getInt(uploadStatusCol) == 3 || data.getInt(uploadStatusCol) == 1) {
                                    // Upload was finished or uploading.
                                    // TODO implement something to indicate that this is currently being uploaded.
                                    bUploadAll.setVisibility(View.VISIBLE);
                                    // Reached for finished rows whose upload_queue_status is 1 or
                                    // 3; the button is made visible just above.
                                    exerciseRow[rowIndex].setSavedExerciseStatus(Exercise.PENDING_UPLOAD);
                                } else if (data.getInt(uploadStatusCol) != 2) {
                                    // Completed and hasn't been marked to be uploaded yet.
                                    bUploadAll.setVisibility(View.VISIBLE);
                                    // Reached for finished rows whose status is anything other
                                    // than 1, 2 or 3; status 2 sets nothing, so that row keeps
                                    // NO_SAVED_EXERCISES from the reset loop.
                                    exerciseRow[rowIndex].setSavedExerciseStatus(Exercise.FAILED_UPLOADED);
                                }
                            }
                        }
                        // Moves to the next saved procedure; a later saved row with the same id
                        // can overwrite the status set by an earlier one.
                        data.moveToNext();
                    } // End of while at end of cursor loop
                    // The statuses were set on the objects returned by adapter.getItem, and
                    // notifying redraws the list from them.
                    adapter.notifyDataSetChanged();
                }
                break;
            case (EXERCISE_LOADER_ID):
                // Get columns of interest
                exerciseIDCol = data.getColumnIndex("_id");
                int exerciseTitleCol = data.getColumnIndex("title");
                int exerciseDescCol = data.getColumnIndex("author");

                // Initialize Exercise array and get row...
                int numExercises = data.getCount();
                // Sized from getCount so that each cursor row fills one slot in order.
                exercises = new Exercise[numExercises];

                int i = 0;
                data.moveToFirst();
                while (!data.isAfterLast()) {
                    // Add values retrieved from cursor
                    int exerciseID = data.getInt(exerciseIDCol);
                    String exerciseTitle = data.getString(exerciseTitleCol);
                    String exerciseDesc = data.getString(exerciseDescCol);
                    exercises[i] = new Exercise(exerciseID, exerciseTitle, exerciseDesc);
                    data.moveToNext();
                    i++;
                }
                // Finished loading data, now attach it to ExerciseAdapter
                adapter = new ExerciseAdapter(this, R.layout.procedure_row, exercises);
                // Each delivery of the exercise cursor replaces the adapter. The saved-status
                // loader is started only after this point because its callback reads adapter, and
                // initLoader reuses any existing loader with that id instead of creating a second
                // one.
                exerciseListView.setAdapter(adapter);

                // Initialize Saved Exercise Loader
                getSupportLoaderManager().initLoader(SAVED_EXERCISE_STATUS_LOADER_ID, null, this);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        Log.i(TAG, "Loader is being reset!");
        // Only asks the list to redraw; the adapter and its rows are kept.
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the exercise array only when no reset task is running, then starts a new
     * ResetDatabaseTask in every case. The task is kept in mResetDatabaseTask so that saving state
     * can cancel it and flag it for restart.
     */
    void doReloadDatabase()
    {
        if ((mResetDatabaseTask == null) || (mResetDatabaseTask.getStatus() == AsyncTask.Status.FINISHED)) {
            exercises = null;
        }
        mResetDatabaseTask = (ResetDatabaseTask) new ResetDatabaseTask(this).execute(this);
    }

    private boolean checkGradeAndSubject()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Melvofen.this);
        Resources resources = Melvofen.this.getResources();
        String defaultExperience = resources.getString(R.string.title_splash);
        String experience = preferences.getString("name", defaultExperience);

        // Change title to reflect area,subject, and grade
        personalizeView(experience);

        // Returns whether a name has ever been stored, not whether it differs from the default;
        // when it is absent, the title falls back to the splash title. chooseExperience writes a
        // name, so this returns true once it has run.
        return preferences.contains("name");
    }

    void personalizeView(String experience)
    {
        TextView t = (TextView) findViewById(R.id.main_title_text);
        t.setText(experience);
    }

    /**
     * Requires onCreate to have run at least once so that melvofen is set.
     */
    public static void startExercise(int id)
    {
        // Appends the id to the procedure CONTENT_URI and opens it with ACTION_VIEW, so the
        // activity registered for that URI handles it. Example: id 5 yields the procedure URI
        // ending in /5.
        Uri procedureURI = ContentUris.withAppendedId(MocaDB.ProcedureSQLFormat.CONTENT_URI, id);
        melvofen.startActivity(new Intent(Intent.ACTION_VIEW, procedureURI));
    }

    public void onDestroy()
    {
        super.onDestroy();
        /* disconnect from the upload service */
        try {
            // If disconnect throws IllegalArgumentException, the exception is logged and
            // mUploadService is left as it was; it is cleared only when disconnect returns
            // normally.
            mConnector.disconnect(this);
            mUploadService = null;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "While disconnecting service got exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static FragmentManager getMainFragmentManager()
    {
        // Returns the manager stored by the most recent onCreate, or null before any has run.
        return fragmentManager;
    }

    /*
     * Initialized the experience
     */
    void init()
    {
        /* Initialize the database and check for changes. */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Melvofen.this);

        // Device initialization runs on every resume for as long as the _db_init preference is
        // false or missing.
        if (preferences.getBoolean("_db_init", false) == false) {
            // Initialization
            EducationResource.intializeDevice();
            Procedure.intializeDevice();
        }

        // Write the MDS app server info needed, if not already present
        if (!preferences.contains("s_mds_url")) {
            // Each server setting is written only when it is missing, so values changed elsewhere
            // survive later resumes.
            preferences.edit().putString("s_mds_url", getString(R.string.app_server)).commit();
        }
        if (!preferences.contains("s_mds_path")) {
            preferences.edit().putString("s_mds_path", getString(R.string.app_mds_path)).commit();
        }
        if (!preferences.contains("s_username")) {
            preferences.edit().putString("s_username", getString(R.string.app_username)).commit();
        }
        if (!preferences.contains("s_password")) {
            preferences.edit().putString("s_password", getString(R.string.app_password)).commit();
        }

        if (!preferences.contains("s_phone_name")) {
            // Generated once with MocaUtil.randomString and stored, so the device keeps the same
            // phone name across launches.
            String phone_name = MocaUtil.randomString("000", 7, "0123456789");
            preferences.edit().putString("s_phone_name", phone_name).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        saveLocalTaskState(outState);
        // Kept so onResume can restart the cancelled tasks if onRestoreInstanceState is not
        // called. When it is called, it clears this reference so the tasks are not restarted
        // twice; onResume clears it once it has restarted them.
        mSavedState = outState;
    }

    /**
     * Cancels the sync and reset tasks that are still running and flags each one in the bundle so
     * that fresh instances can be started later; a task that has finished or was never started
     * leaves no flag.
     */
    private void saveLocalTaskState(Bundle outState)
    {
        MDSSyncTask mTask = mSyncTask;
        if ((mTask != null) && (mTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mTask.cancel(true);
            outState.putBoolean(STATE_MDS_SYNC, true);
        }

        ResetDatabaseTask rTask = mResetDatabaseTask;
        if ((rTask != null) && (rTask.getStatus() != AsyncTask.Status.FINISHED)) {
            rTask.cancel(true);
            outState.putBoolean(STATE_RESET_DB, true);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Dropped on pause; onLoadFinished rebuilds it the next time the exercise cursor is
        // delivered.
        this.exercises = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        restoreLocalTaskState(savedInstanceState);
        mSavedState = null;
    }

    private void restoreLocalTaskState(Bundle savedInstanceState)
    {
        // A missing key reads as false, so only the flagged tasks are restarted, each as a new
        // instance.
        if (savedInstanceState.getBoolean(STATE_MDS_SYNC)) {
            mSyncTask = (MDSSyncTask) new MDSSyncTask(Melvofen.this).execute(Melvofen.this);
        }
        if (savedInstanceState.getBoolean(STATE_RESET_DB)) {
            mResetDatabaseTask = (ResetDatabaseTask) new ResetDatabaseTask(Melvofen.this).execute(Melvofen.this);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Post-increment compares the count before adding one, so the easter egg opens on the
            // eleventh menu press and on every press after it until onResume resets the count.
            if (numBadAssClicks++ >= 10) {
                /* Load the fullscreen easter egg */
                Intent easterEgg = new Intent(Melvofen.this, EasterEggs.class);
                easterEgg.putExtra("easterEggType", EasterEggs.NEIL_TYSON);
                startActivity(easterEgg);
            }
            // The menu key is still passed on, so the options menu opens as usual.
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // In onResume, to allow easy toggling of experiences.
        // TODO Right now regarded as good method since onResume gets called when resuming after opening different exercises.
        getSupportLoaderManager().initLoader(EXERCISE_LOADER_ID, null, this);
        // init runs on every resume, after the exercise loader has been requested, and fills in
        // any missing preferences.
        init();

        // Resetting here means the menu presses must all happen within one resume.
        numBadAssClicks = 0;

        if (mSavedState != null) {
            restoreLocalTaskState(mSavedState);
            mSavedState = null;
        }
    }

    /**
     * Receives ServiceConnector callbacks and copies the bound service into the static
     * mUploadService.
     */
    private class BackgroundUploaderConnectionListener implements ServiceListener<BackgroundUploader> {

        @Override
        public void onConnect(BackgroundUploader uploadService)
        {
            Log.d(TAG, "onServiceConnected");
            // mUploadService is set only between connect and disconnect. The upload-all button
            // uses it only while it is set.
            mUploadService = uploadService;
        }

        @Override
        public void onDisconnect(BackgroundUploader uploadService)
        {
            Log.d(TAG, "onServiceDisconnected");
            mUploadService = null;
        }
    }

}
