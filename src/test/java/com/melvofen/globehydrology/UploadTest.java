/*
 * Robolectric tests of sending finished exercises to the MDS stub server. They reuse
 * ProcedureRunnerTest's helpers to run exercises, then check three things: each saved row's upload
 * status from column 4 of the saved table, the acorn drawable on its list row, and the saved
 * exercise dialog with its reupload and delete controls. stored names the file where the stub
 * writes an upload, by phone name and saved id. It clears that file first, so the file's presence
 * later shows an upload from this run.
 */
package com.melvofen.globehydrology;

import static com.melvofen.globehydrology.AppTestSupport.*;
import static com.melvofen.globehydrology.ProcedureRunnerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.melvofen.globehydrology.activity.Melvofen;
import com.melvofen.globehydrology.activity.ProcedureRunner;
import com.melvofen.globehydrology.service.BackgroundUploader;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Needs the stub servers (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** The first row of the saved exercise dialog, as it shows on screen. */
    static View savedRow() {
        // Takes the row the list has actually laid out, unlike an adapter getView call, so touch
        // and click handling is the one on screen. It waits until layout has given the list a
        // child.
        waitFor("the saved exercise row", () -> savedRows().getChildCount() > 0);
        return savedRows().getChildAt(0);
    }

    static View openSavedDialog(Melvofen activity, int position) {
        row(activity, position).findViewById(R.id.saved_exercise_view_button).performClick();
        // Waits until the dialog's adapter holds exactly one saved exercise, then returns its
        // laid-out row.
        waitFor("the saved exercise dialog", () -> savedRows() != null && savedRows().getAdapter() != null
                && savedRows().getAdapter().getCount() == 1);
        return savedRow();
    }

    static String phone(Melvofen activity) {
        // Returns an empty string when no phone name is set.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("s_phone_name", "");
    }

    static int savedId(Melvofen activity) {
        Cursor c = saved(activity);
        // Column 0 is the _id of the first saved row in _id order.
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /** Where the MDS stub keeps the exercise the open runner saves into, cleared beforehand. */
    static File stored(Melvofen activity) {
        // It reads the first saved row's id, so that row must already exist when this is called,
        // as it does right after openFirstExercise here.
        File stored = new File("stubs/run/mds/" + phone(activity) + "-" + savedId(activity) + ".json");
        stored.delete();
        return stored;
    }

    /** The saved exercises' upload statuses in the order they were saved, such as "25". */
    static String statuses(Melvofen activity) {
        // Appends column 4 of each row in _id order, so one row at status 2 followed by one at 5
        // reads "25". An empty table gives an empty string, because isAfterLast is true at once.
        Cursor c = saved(activity);
        String statuses = "";
        for (; !c.isAfterLast(); c.moveToNext()) {
            statuses += c.getInt(4);
        }
        c.close();
        return statuses;
    }

    @Test
    public void doneSendsTheExerciseToTheMds() throws Exception {
        Melvofen activity = startMelvofen().get();
        ActivityController<ProcedureRunner> runner = openFirstExercise(activity);
        File stored = stored(activity);
        finish(runner);

        // The tests expect status 2 once the stub has accepted an upload.
        waitFor("the upload", () -> statuses(activity).equals("2"));
        waitFor("the uploaded acorn", () -> acorn(activity, 0) == R.drawable.acorn_empty_background);
        assertEquals(View.GONE, activity.findViewById(R.id.b_upload_all).getVisibility());
        // The stub wrote the uploaded answers to the file that stored named, and they include the
        // avatar field.
        assertTrue(new JSONObject(new String(Files.readAllBytes(stored.toPath()), "UTF-8")).has("avatar"));

        // Uploaded, it has no saved work to show: the acorn tells the description instead.
        row(activity, 0).findViewById(R.id.saved_exercise_view_button).performClick();
        assertEquals("Measure how acidic the river water is.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedUploadsAreSentAgainByReuploadAndUploadAll() {
        Melvofen activity = startMelvofen().get();
        // With a wrong password the stub refuses both uploads, so both rows sit at status 5 and
        // Upload all is shown.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("s_password", "wrong").commit();
        ActivityController<ProcedureRunner> runner = openFirstExercise(activity);
        File first = stored(activity);
        finish(runner);
        // Row 1 opens the second exercise, which becomes the second saved row.
        row(activity, 1).performClick();
        finish(launchNext(activity));
        waitFor("the failed uploads", () -> statuses(activity).equals("55"));
        waitFor("the failed acorn", () -> acorn(activity, 0) == R.drawable.acorn_failed_background);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.b_upload_all).getVisibility());

        View row = openSavedDialog(activity, 0);
        assertEquals("User: Guest", text(row.findViewById(R.id.saved_exercise_row_user)));
        // The timestamp must read as a word, a day, a four-digit year, an @ and then two digits, a
        // colon and two digits.
        assertTrue(text(row.findViewById(R.id.saved_exercise_row_last_updated)).matches("Last edited: \\w+ \\d+, \\d{4} @ \\d\\d:\\d\\d"));
        assertEquals("Upload status : Upload failed", text(row.findViewById(R.id.saved_exercise_row_status)));
        View reupload = row.findViewById(R.id.saved_exercise_row_reupload);
        assertEquals(View.VISIBLE, reupload.getVisibility());

        // After the password from the app's resources is restored, reupload sends only the first
        // row, so the statuses become "25" and the first stored file appears.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("s_password", activity.getString(R.string.app_password)).commit();
        reupload.performClick();
        waitFor("the re-upload", () -> statuses(activity).equals("25"));
        assertTrue(first.exists());
        // Upload all then sends the row that is still refused.
        activity.findViewById(R.id.b_upload_all).performClick();
        waitFor("the upload of all", () -> statuses(activity).equals("22"));
        waitFor("the uploaded acorns", () -> acorn(activity, 1) == R.drawable.acorn_empty_background);
        assertEquals(View.GONE, activity.findViewById(R.id.b_upload_all).getVisibility());
    }

    @Test
    public void withTheUploaderGoneAFinishedExerciseWaitsToBeSent() {
        Melvofen activity = startMelvofen().get();
        // The uploader goes away, as when the system stops it.
        Application app = RuntimeEnvironment.getApplication();
        // Every bound connection is told that BackgroundUploader disconnected, so the activity is
        // left without an uploader.
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            c.onServiceDisconnected(new ComponentName(app, BackgroundUploader.class));
        }
        finish(openFirstExercise(activity));
        waitFor("the acorn of an exercise to send", () -> acorn(activity, 0) == R.drawable.acorn_failed_background);
        activity.findViewById(R.id.b_upload_all).performClick();
        // With no uploader, Upload all sends nothing, and the row stays at status 0 even though
        // its acorn shows the failed image.
        assertEquals("0", statuses(activity));
    }

    @Test
    public void aRightSwipeShowsDeleteWhichDeletes() {
        Melvofen activity = startMelvofen().get();
        ActivityController<ProcedureRunner> runner = openFirstExercise(activity);
        runner.get().findViewById(R.id.b_leave_encounter).performClick();
        close(runner);
        waitFor("the incomplete acorn", () -> acorn(activity, 0) == R.drawable.acorn_incomplete_background);

        View row = openSavedDialog(activity, 0);
        assertEquals(View.GONE, row.findViewById(R.id.saved_exercise_row_confirm_delete).getVisibility());
        // A leftward swipe from x 300 to 10 must leave delete hidden, and only the rightward swipe
        // below reveals it.
        swipe(row.findViewById(R.id.saved_exercise_row_gesture_overlay), 300, 10);
        // The row is fetched again after each gesture because the list may have rebuilt its
        // laid-out row.
        assertEquals(View.GONE, savedRow().findViewById(R.id.saved_exercise_row_confirm_delete).getVisibility());
        swipe(savedRow().findViewById(R.id.saved_exercise_row_gesture_overlay), 10, 300);
        View delete = savedRow().findViewById(R.id.saved_exercise_row_confirm_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        // Deleting removes the saved row, so the acorn returns to empty and the table has no rows.
        waitFor("the empty acorn", () -> acorn(activity, 0) == R.drawable.acorn_empty_background);
        Cursor c = saved(activity);
        assertEquals(0, c.getCount());
        c.close();
    }

    /** A horizontal swipe across the view, as a finger makes it. */
    static void swipe(View v, float fromX, float toX) {
        // Twenty moves 10 ms apart carry the finger evenly from fromX to toX at y 40, shifting y
        // by one pixel on odd steps, and the finger lifts at 220 ms.
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 40, 0));
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 20, 40 + (i % 2), 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, toX, 40, 0));
        // The overlay names the gesture once its stroke has faded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
