/*
 * Robolectric tests of choosing an experience and loading its exercises. Each test starts
 * Melvofen, walks the chooser dialogs or sets the stored choice, and then reads the exercise list,
 * the preferences or the content provider. Loading runs as AsyncTask work, so most tests wait on
 * the list with waitFor. Where timing matters, a test swaps in a PausedExecutorService and
 * releases the queued work with runAll at chosen points in the activity's lifecycle. Preferences
 * and folders written at start-up are checked as well.
 */
package com.melvofen.globehydrology;

import static com.melvofen.globehydrology.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvofen.globehydrology.activity.ExperienceChooser;
import com.melvofen.globehydrology.activity.Melvofen;
import com.melvofen.globehydrology.db.MocaDB;
import com.melvofen.globehydrology.task.ResetDatabaseTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExperienceTest {

    @After
    public void resetExecutor() {
        // Puts back the default AsyncTask executor so that a paused one set by a test doesn't hold
        // the work of later tests.
        ShadowPausedAsyncTask.reset();
    }

    static List<String> titles(Melvofen activity) {
        ListView list = (ListView) activity.findViewById(R.id.exercise_list_view);
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Footer rows are left out of the count, and a list with no adapter yet yields no titles,
        // so a wait simply keeps polling.
        for (int i = 0; adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            // Building each row afresh reads its title without the list having to lay out.
            View row = adapter.getView(i, null, list);
            titles.add(text(row.findViewById(R.id.exercise_title_view)));
        }
        return titles;
    }

    /** Waits until the list shows exactly these titles. */
    static void waitForTitles(Melvofen activity, String... expected) {
        // The match is exact and in order, so a leftover or duplicate exercise keeps it waiting
        // until the timeout.
        waitFor("the exercises " + Arrays.toString(expected), () -> titles(activity).equals(Arrays.asList(expected)));
    }

    @Test
    public void firstStartWalksTheChooserAndListsTheExercisesWithEmptyAcorns() {
        Melvofen activity = startMelvofen().get();
        // Each level's buttons appear in this order, and each click replaces the dialog with the
        // next level.
        assertEquals(Arrays.asList("Freshwater", "Seawater"), buttonTexts(ShadowDialog.getLatestDialog()));
        clickInDialog("Freshwater");
        assertEquals(Arrays.asList("Chemistry", "Physics"), buttonTexts(ShadowDialog.getLatestDialog()));
        clickInDialog("Physics");
        assertEquals(Arrays.asList("River Physics"), buttonTexts(ShadowDialog.getLatestDialog()));
        clickInDialog("River Physics");

        // Choosing a name closes the chooser.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitForTitles(activity, "Water Temperature", "Water Transparency");
        assertEquals("River Physics", text(activity.findViewById(R.id.main_title_text)));
        ListView list = (ListView) activity.findViewById(R.id.exercise_list_view);
        for (int i = 0; i < 2; i++) {
            View acorn = list.getAdapter().getView(i, null, list).findViewById(R.id.saved_exercise_view_button);
            // Both rows show the empty acorn because nothing has been saved for them.
            assertEquals(R.drawable.acorn_empty_background, shadowOf(acorn.getBackground()).getCreatedFromResId());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Freshwater/Physics/River Physics",
                prefs.getString("area", "") + "/" + prefs.getString("subject", "") + "/" + prefs.getString("name", ""));

        // A second start goes straight to the list.
        Melvofen again = startMelvofen().get();
        assertNotSame(activity, again);
        // Checked without waiting: with a stored choice the title is set during start-up and no
        // chooser is walked.
        assertEquals("River Physics", text(again.findViewById(R.id.main_title_text)));
        waitForTitles(again, "Water Temperature", "Water Transparency");
    }

    @Test
    public void reloadingTheExperienceAsksThenReplacesTheExercises() {
        Melvofen activity = startMelvofen().get();
        chooseExperience("Freshwater", "Chemistry", "River Chemistry");
        waitForTitles(activity, "Water pH", "Alkalinity");

        // Item 2 opens a warning before a reload.
        shadowOf(activity).clickMenuItem(2);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(warning).getMessage().toString().contains("delete all saved data"));
        // Declining only closes the warning.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(warning.isShowing());
        shadowOf(activity).clickMenuItem(2);
        // Accepting opens the chooser again, starting at the areas.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooseExperience("Seawater", "Chemistry", "Ocean Chemistry");

        // Only the new experience's exercises remain.
        waitForTitles(activity, "Salinity", "Conductivity");
        assertEquals("Ocean Chemistry", text(activity.findViewById(R.id.main_title_text)));
    }

    @Test
    public void aResetRunningWhenTheStateIsSavedIsStartedAgain() {
        PausedExecutorService executor = new PausedExecutorService();
        // With the paused executor, the reset's background work stays queued until runAll, so it
        // is still pending when the activity is re-created.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ActivityController<Melvofen> controller = startMelvofen();
        chooseExperience("Freshwater", "Chemistry", "River Chemistry");
        // recreate saves the state, destroys this instance and builds a new one from that state.
        controller.recreate();
        // The task that was running is cancelled; only the one started again loads the exercises.
        executor.runAll();
        Cursor c = controller.get().getContentResolver().query(MocaDB.ProcedureSQLFormat.CONTENT_URI,
                new String[] { "title" }, null, null, null);
        // Exactly two rows means the exercises were loaded once, not once per task.
        assertEquals(2, c.getCount());
        c.close();
        // And the re-created list shows them.
        waitForTitles(controller.get(), "Water pH", "Alkalinity");
    }

    @Test
    public void aResetStartedAgainOnResumeIsNotStartedOnTheNextResume() {
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ActivityController<Melvofen> controller = startMelvofen();
        chooseExperience("Freshwater", "Chemistry", "River Chemistry");
        // The same instance goes through save and stop and back to resume without being
        // re-created, and the reset starts again on this resume.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        executor.runAll();
        waitForTitles(controller.get(), "Water pH", "Alkalinity");

        // Work saved since then outlives the next pause and resume.
        ContentValues values = new ContentValues();
        values.put("procedure_id", 1);
        values.put("procedure", "{}");
        // A saved row inserted after the reset ran stands for the user's work.
        controller.get().getContentResolver().insert(MocaDB.SavedProcedureSQLFormat.CONTENT_URI, values);
        controller.pause().resume();
        // Any reset started on this second resume would run here and remove the saved row.
        executor.runAll();
        Cursor c = controller.get().getContentResolver().query(MocaDB.SavedProcedureSQLFormat.CONTENT_URI,
                new String[] { "_id" }, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void withNoStartNodeStoredTheChooserStartsAtTheAreas() {
        Melvofen activity = startMelvofen().get();
        ShadowDialog.getLatestDialog().dismiss();
        // Removing the key leaves the new chooser no stored place to start from.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("chooserStartNode").commit();
        new ExperienceChooser(activity).show();
        assertEquals(Arrays.asList("Freshwater", "Seawater"), buttonTexts(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void anExperienceMissingFromTheMapLoadsNothingAndSaysSo() {
        Melvofen activity = startMelvofen().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("name", "No Such Name").commit();
        // The reset is run directly, with the activity as its argument, so it reads the changed
        // name.
        new ResetDatabaseTask(activity).execute(activity);
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Could not load"));
        // Nothing was loaded, so the list stays empty.
        assertEquals(0, titles(activity).size());
    }

    @Test
    public void startUpStoresTheServerDefaultsAPhoneNameAndTheDeviceFolders() {
        Melvofen activity = startMelvofen().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(activity.getString(R.string.app_server), prefs.getString("s_mds_url", null));
        assertEquals(activity.getString(R.string.app_mds_path), prefs.getString("s_mds_path", null));
        assertEquals(activity.getString(R.string.app_username), prefs.getString("s_username", null));
        assertEquals(activity.getString(R.string.app_password), prefs.getString("s_password", null));
        String phone = prefs.getString("s_phone_name", "");
        // The phone name is 000 followed by seven digits, for example 0001234567.
        assertTrue(phone, phone.matches("000[0-9]{7}"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "hydrology/procedures").isDirectory());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "hydrology/media").isDirectory());

        // Kept from then on.
        startMelvofen();
        assertEquals(phone, prefs.getString("s_phone_name", ""));
    }
}
