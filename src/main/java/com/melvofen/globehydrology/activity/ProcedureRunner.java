/*
 * Opens the exercise or saved-exercise URI from the intent, builds one scrolled page per exercise
 * page inside a ViewAnimator, and moves through the pages with Previous and Next buttons. onCreate
 * picks the row: a saved-exercise item URI is read back together with its answers, and any other
 * URI is parsed as an exercise id, with a new saved row inserted first. Every page change and
 * every onPause rewrite that row's JSON from all elements through save. onPause also queues the
 * row once finished is set. The static avatar fields are shared by all runners, so the static
 * setAvatar can reach whichever runner is showing.
 */
package com.melvofen.globehydrology.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.melvofen.globehydrology.R;
import com.melvofen.globehydrology.db.MocaDB;
import com.melvofen.globehydrology.procedure.Procedure;
import com.melvofen.globehydrology.procedure.ProcedureElement;
import com.melvofen.library.views.ProgressDots;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an exercise one page at a time. Viewing an exercise's URI starts a new saved exercise;
 * viewing a saved exercise's URI resumes it with its answers. The answers are saved as JSON by
 * element id whenever the page changes and when the runner is left; "Done" on the last page marks
 * the saved exercise finished and hands it to the uploader's queue.
 */
public class ProcedureRunner extends Activity implements View.OnClickListener {

    private static final String TAG = "ProcedureRunner";

    /**
     * Static so setAvatar can update the runner on screen; each onCreate points it at the newest
     * runner's view, and onDestroy clears it only if it is still this runner's.
     */
    private static ImageView avatarView;
    private static Drawable avatar;

    /**
     * The saved-exercise row this runner writes to, either taken from the intent or returned by
     * the insert in onCreate.
     */
    private Uri savedProcedureUri;
    private Procedure procedure;
    /**
     * Set only by Done on the last page; save writes it into the finished column, and onPause uses
     * it to decide whether to queue the upload.
     */
    private boolean finished = false;
    /**
     * 0-based index of the shown page, kept in step with the animator by showPage.
     */
    private int page = 0;

    private ViewAnimator pageAnimator;
    private ProgressDots progress;
    private Button previous, next;

    /** Shows the avatar in the running exercise, and in the next one started. */
    public static void setAvatar(Drawable drawable) {
        avatar = drawable;
        if (avatarView != null) {
            avatarView.setImageDrawable(drawable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.procedure_runner);
        avatarView = (ImageView) findViewById(R.id.iv_avatar);
        if (avatar != null) {
            avatarView.setImageDrawable(avatar);
        }

        JSONObject answers = new JSONObject();
        try {
            long procedureId;
            Uri uri = getIntent().getData();
            // getType returns the saved item type only for savedprocedures/<id>, so an exercise
            // item URI takes the else branch and is read as an exercise id.
            if (MocaDB.SavedProcedureSQLFormat.CONTENT_ITEM_TYPE.equals(getContentResolver().getType(uri))) {
                savedProcedureUri = uri;
                Cursor saved = getContentResolver().query(uri, new String[] { "procedure_id", "procedure" }, null, null, null);
                // With no matching row, moveToFirst is false and the reads below throw, which ends
                // in the catch that closes the runner.
                saved.moveToFirst();
                procedureId = saved.getLong(0);
                answers = new JSONObject(saved.getString(1));
                saved.close();
            } else {
                // For a new run, the row is inserted up front with empty answers and status 0 so
                // that later saves can update it by URI; for example, procedures/7 gives id 7 and
                // a new savedprocedures row pointing at 7.
                procedureId = ContentUris.parseId(uri);
                ContentValues values = new ContentValues();
                values.put("procedure_id", procedureId);
                values.put("procedure", answers.toString());
                values.put("finished", 0);
                values.put("upload_queue_status", 0);
                savedProcedureUri = getContentResolver().insert(MocaDB.SavedProcedureSQLFormat.CONTENT_URI, values);
            }
            // Both branches end here: the exercise XML is always read from the procedures table,
            // whichever URI was viewed.
            Cursor c = getContentResolver().query(ContentUris.withAppendedId(MocaDB.ProcedureSQLFormat.CONTENT_URI, procedureId),
                    new String[] { "procedure" }, null, null, null);
            c.moveToFirst();
            procedure = Procedure.fromXMLString(c.getString(0));
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "Could not open " + getIntent().getData() + ": " + e);
            Toast.makeText(this, "Could not open this exercise.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ((TextView) findViewById(R.id.tv_encounter_title)).setText(procedure.getTitle());
        findViewById(R.id.b_leave_encounter).setOnClickListener(this);

        pageAnimator = (ViewAnimator) findViewById(R.id.pro_animator_page);
        for (List<ProcedureElement> elements : procedure.getPages()) {
            LinearLayout pageView = new LinearLayout(this);
            pageView.setOrientation(LinearLayout.VERTICAL);
            for (ProcedureElement element : elements) {
                // A saved answer is restored before getView is first called for the element; ids
                // missing from the JSON keep the answer from the XML.
                if (answers.has(element.getId())) {
                    element.setAnswer(answers.optString(element.getId()));
                }
                pageView.addView(element.getView(this));
            }
            ScrollView scroll = new ScrollView(this);
            scroll.addView(pageView);
            // Child i of the animator is page i, which lets showPage pass its page index straight
            // to setDisplayedChild.
            pageAnimator.addView(scroll);
        }

        progress = (ProgressDots) findViewById(R.id.proc_runner_progress);
        progress.setNumPages(procedure.getPages().size());

        LinearLayout navBar = (LinearLayout) findViewById(R.id.nav_bar);
        // Width 0 with weight 1 splits the nav bar evenly between the two buttons.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        previous = new Button(this);
        previous.setText("Previous");
        previous.setOnClickListener(this);
        navBar.addView(previous, half);
        next = new Button(this);
        next.setOnClickListener(this);
        navBar.addView(next, half);
        // The next button is created without text; this call gives it its Next or Done label and
        // disables Previous.
        showPage(0);
    }

    /**
     * Keeps page, the animator, the dots and both buttons in step; with three pages, index 2
     * labels the button Done and index 0 disables Previous, and with one page, page 0 is both
     * first and last.
     */
    private void showPage(int index) {
        page = index;
        pageAnimator.setDisplayedChild(index);
        progress.setPointSelected(index);
        previous.setEnabled(index > 0);
        next.setText(index == procedure.getPages().size() - 1 ? "Done" : "Next");
    }

    @Override
    public void onClick(View v) {
        // Previous is disabled on page 0, so page - 1 never drops below 0 here.
        if (v == previous) {
            save();
            showPage(page - 1);
        } else if (v == next && page < procedure.getPages().size() - 1) {
            save();
            showPage(page + 1);
        } else if (v == next) {
            finished = true;
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null when onCreate failed before the exercise was parsed, in which case there is nothing
        // to save.
        if (procedure != null) {
            save();
            // Saved as finished first, so the uploader's thread finds it finished. Without the
            // uploader it waits for "Upload all".
            if (finished && Melvofen.mUploadService != null) {
                Melvofen.mUploadService.addProcedureToQueue(savedProcedureUri);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer runner may already have replaced the static view; clearing it only when it is
        // this runner's keeps setAvatar pointed at the runner on screen.
        if (avatarView == findViewById(R.id.iv_avatar)) {
            avatarView = null;
        }
    }

    /** Writes the answers, the time and, when logged in, the user's email into the saved exercise. */
    private void save() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        JSONObject answers = new JSONObject();
        try {
            // Collects the answers of every element on every page, not only the page being shown.
            for (List<ProcedureElement> elements : procedure.getPages()) {
                for (ProcedureElement element : elements) {
                    answers.put(element.getId(), element.getAnswer());
                }
            }
            // Stored as a string of epoch milliseconds.
            answers.put("timeLastUpdated", String.valueOf(System.currentTimeMillis()));
            if (prefs.getBoolean("isLoggedIn", false)) {
                answers.put("email", prefs.getString("email", ""));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not save the answers: " + e);
        }
        ContentValues values = new ContentValues();
        values.put("procedure", answers.toString());
        // Written on every save, so the finished flag reaches the row in the same update as the
        // final answers, before onPause queues it.
        values.put("finished", finished ? 1 : 0);
        getContentResolver().update(savedProcedureUri, values, null, null);
    }
}
