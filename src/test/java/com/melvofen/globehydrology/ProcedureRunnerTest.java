/*
 * Robolectric tests of running an exercise, from a tap on a River Chemistry row in the Melvofen
 * list, through a ProcedureRunner with paged views, an avatar picker and Next, Previous, Done and
 * leave controls, to the row it saves through the content provider behind
 * MocaDB.SavedProcedureSQLFormat. The static helpers are shared with UploadTest. They build list
 * rows through the adapter, read a row's saved state from the drawable behind its acorn button,
 * query the saved table, and drive one runner from tap to destroy. The last tests parse procedure
 * XML and both forms of choice lists directly.
 */
package com.melvofen.globehydrology;

import static com.melvofen.globehydrology.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.melvofen.globehydrology.activity.Melvofen;
import com.melvofen.globehydrology.activity.ProcedureRunner;
import com.melvofen.globehydrology.db.MocaDB;
import com.melvofen.globehydrology.procedure.ChoiceElement;
import com.melvofen.globehydrology.procedure.Procedure;
import com.melvofen.globehydrology.procedure.ProcedureElement;
import com.melvofen.globehydrology.procedure.ProcedureParseException;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class ProcedureRunnerTest {

    /**
     * The row is built fresh from the adapter with no recycled view, so it reflects the adapter's
     * data now even if the list has not laid out again. Clicks on it work because the tests rely
     * on the adapter setting listeners on the views it returns.
     */
    static View row(Melvofen activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.exercise_list_view);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns the resource id that the row's saved exercise button background was created from,
     * which the tests compare with the acorn drawables to read a row's saved state.
     */
    static int acorn(Melvofen activity, int position) {
        return shadowOf(row(activity, position).findViewById(R.id.saved_exercise_view_button).getBackground())
                .getCreatedFromResId();
    }

    /**
     * Columns come in a fixed order and callers read them by index: 0 _id, 1 procedure_id, 2
     * procedure as JSON text, 3 finished, 4 upload_queue_status. Rows are sorted by _id, and the
     * cursor is left on its first row. Callers must close the cursor, and on an empty table
     * getCount is 0.
     */
    static Cursor saved(Melvofen activity) {
        Cursor c = activity.getContentResolver().query(MocaDB.SavedProcedureSQLFormat.CONTENT_URI,
                new String[] { "_id", "procedure_id", "procedure", "finished", "upload_queue_status" }, null, null, "_id");
        c.moveToFirst();
        return c;
    }

    /**
     * Matches on the exact text and returns the first such button. If no button matches, the test
     * fails with an AssertionError that names the missing one.
     */
    static Button button(View root, String text) {
        for (Button b : buttons(root)) {
            if (b.getText().toString().equals(text)) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Starts the app on River Chemistry and opens its first exercise, as a tap on its row does. */
    static ActivityController<ProcedureRunner> openFirstExercise(Melvofen activity) {
        chooseExperience("Freshwater", "Chemistry", "River Chemistry");
        ExperienceTest.waitForTitles(activity, "Water pH", "Alkalinity");
        // After the click, launchNext is handed the activity to take the runner that the tap
        // started.
        row(activity, 0).performClick();
        return launchNext(activity);
    }

    /** Takes a runner that finished itself through the rest of its life, as the system does. */
    static void close(ActivityController<ProcedureRunner> runner) {
        // The runner must already have finished itself. Pause, stop and destroy then run in the
        // system's order, and the tests read the saved table only after this returns.
        assertTrue(runner.get().isFinishing());
        runner.pause().stop().destroy();
    }

    /** Runs the open exercise to its end. */
    static void finish(ActivityController<ProcedureRunner> runner) {
        // Assumes the open exercise is on the first of its two pages, so Next reaches the last
        // page and Done is looked up only after that turn.
        View nav = runner.get().findViewById(R.id.nav_bar);
        button(nav, "Next").performClick();
        button(nav, "Done").performClick();
        close(runner);
    }

    @Test
    public void anExerciseCanBeLeftResumedAndFinished() throws Exception {
        Melvofen activity = startMelvofen().get();
        ActivityController<ProcedureRunner> controller = openFirstExercise(activity);
        ProcedureRunner runner = controller.get();
        assertEquals("Water pH", text(runner.findViewById(R.id.tv_encounter_title)));
        ViewAnimator pages = (ViewAnimator) runner.findViewById(R.id.pro_animator_page);
        // Water pH has two pages and opens on the first, so Previous starts disabled.
        assertEquals(2, pages.getChildCount());
        assertEquals(0, pages.getDisplayedChild());
        assertTrue(button(runner.getWindow().getDecorView(), "Next").isEnabled());
        assertFalse(button(runner.getWindow().getDecorView(), "Previous").isEnabled());
        // Turning the page redraws the dots, to fill the next one.
        View dots = runner.findViewById(R.id.proc_runner_progress);
        // Drawing once leaves the view clean, so isDirty after Next shows that the page turn
        // invalidated it.
        dots.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        button(runner.getWindow().getDecorView(), "Next").performClick();
        assertTrue(dots.isDirty());
        // The test goes back to the first page, where the avatar button is searched for.
        button(runner.getWindow().getDecorView(), "Previous").performClick();

        // The avatar button opens the picker; the choice shows in the runner and is kept.
        ImageButton avatarButton = findAvatarButton(pages.getCurrentView());
        avatarButton.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Index 2 is the third image button found in the picker's window, in layout order, and it
        // must be the fish avatar.
        ImageButton fish = avatarChoices(picker).get(2);
        fish.performClick();
        // The picker's dismissal is processed only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        ImageView avatar = (ImageView) runner.findViewById(R.id.iv_avatar);
        assertEquals(R.drawable.avatar_fish, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        // The choice is kept under avatarId in the default shared preferences as the drawable's
        // name.
        assertEquals("avatar_fish", PreferenceManager.getDefaultSharedPreferences(runner).getString("avatarId", ""));

        // Leaving on page 1 keeps it incomplete.
        runner.findViewById(R.id.b_leave_encounter).performClick();
        close(controller);
        Cursor c = saved(activity);
        assertEquals(1, c.getCount());
        // Column 3 is finished, which is 0 for an exercise left on its first page.
        assertEquals(0, c.getInt(3));
        JSONObject answers = new JSONObject(c.getString(2));
        assertTrue(answers.has("avatar"));
        // timeLastUpdated is held as a string of epoch milliseconds and must lie within 60000 ms
        // of now.
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(answers.getString("timeLastUpdated"))) < 60000);
        // With no login in preferences, the answers carry no email field.
        assertFalse(answers.has("email"));
        c.close();
        waitFor("the incomplete acorn", () -> acorn(activity, 0) == R.drawable.acorn_incomplete_background);

        // The acorn opens the saved exercise; tapping it resumes the same saved exercise.
        row(activity, 0).findViewById(R.id.saved_exercise_view_button).performClick();
        // The dialog's list can get its adapter later than the dialog appears, so the wait checks
        // both the list and its adapter.
        waitFor("the saved exercise dialog", () -> savedRows() != null && savedRows().getAdapter() != null);
        ListView savedList = savedRows();
        View savedRow = savedList.getAdapter().getView(0, null, savedList);
        assertEquals("Upload status : Incomplete Exercise", text(savedRow.findViewById(R.id.saved_exercise_row_status)));
        savedRow.performClick();
        // Tapping the saved row starts a new runner, and the avatar check below shows it loaded
        // the saved answers instead of starting afresh.
        ActivityController<ProcedureRunner> resumed = launchNext(activity);
        assertEquals("Water pH", text(resumed.get().findViewById(R.id.tv_encounter_title)));
        // The avatar chosen before shows from the start.
        assertEquals(R.drawable.avatar_fish,
                shadowOf(((ImageView) resumed.get().findViewById(R.id.iv_avatar)).getDrawable()).getCreatedFromResId());

        finish(resumed);
        c = saved(activity);
        assertEquals(1, c.getCount());
        // There is still a single saved row, now with finished set to 1, so resuming updated that
        // row instead of adding another.
        assertEquals(1, c.getInt(3));
        c.close();
    }

    @Test
    public void theSavedExerciseDialogStillResumesAfterTheScreenTurns() {
        ActivityController<Melvofen> controller = startMelvofen();
        ActivityController<ProcedureRunner> runner = openFirstExercise(controller.get());
        runner.get().findViewById(R.id.b_leave_encounter).performClick();
        close(runner);
        waitFor("the incomplete acorn", () -> acorn(controller.get(), 0) == R.drawable.acorn_incomplete_background);
        row(controller.get(), 0).findViewById(R.id.saved_exercise_view_button).performClick();
        waitFor("the saved exercise dialog", () -> savedRows() != null && savedRows().getAdapter() != null);
        Dialog before = ShadowDialog.getLatestDialog();

        // recreate destroys and rebuilds the activity as a configuration change does. The wait
        // asks for a different latest dialog object with its own loaded list, so the dialog must
        // be shown anew.
        controller.recreate();
        waitFor("the dialog shown again", () -> ShadowDialog.getLatestDialog() != before
                && savedRows() != null && savedRows().getAdapter() != null);
        Dialog turned = ShadowDialog.getLatestDialog();
        ListView savedList = savedRows();
        savedList.getAdapter().getView(0, null, savedList).performClick();
        // Tapping a row in the reshown dialog must both dismiss it and start a runner for the same
        // saved exercise.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(turned.isShowing());
        assertEquals("Water pH", text(launchNext(controller.get()).get().findViewById(R.id.tv_encounter_title)));
    }

    @Test
    public void answersCarryTheEmailWhenLoggedIn() throws Exception {
        Melvofen activity = startMelvofen().get();
        // commit writes synchronously, so the login is in place before the exercise is opened.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isLoggedIn", true)
                .putString("email", "ann@example.org").commit();
        finish(openFirstExercise(activity));
        Cursor c = saved(activity);
        assertEquals("ann@example.org", new JSONObject(c.getString(2)).getString("email"));
        c.close();
    }

    /**
     * Returns null when no dialog has been shown, and also when the latest dialog holds no saved
     * exercise list.
     */
    static ListView savedRows() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : (ListView) d.findViewById(R.id.saved_exercise_list_view);
    }

    /**
     * A depth-first search that returns the first ImageButton at or under page, or null if there
     * is none.
     */
    static ImageButton findAvatarButton(View page) {
        if (page instanceof ImageButton) {
            return (ImageButton) page;
        }
        if (page instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) page).getChildCount(); i++) {
                ImageButton b = findAvatarButton(((ViewGroup) page).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    static List<ImageButton> avatarChoices(Dialog picker) {
        List<ImageButton> found = new java.util.ArrayList<ImageButton>();
        // Searching from the window's decor view covers everything the picker shows, and the
        // depth-first order makes the list indices follow the layout order.
        collectImageButtons(picker.getWindow().getDecorView(), found);
        return found;
    }

    private static void collectImageButtons(View v, List<ImageButton> found) {
        if (v instanceof ImageButton) {
            found.add((ImageButton) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectImageButtons(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }

    @Test
    public void anExercisesXmlIsReadIntoPagesOfAvatarElements() throws Exception {
        // Each Page becomes one list of elements. An empty Page gives an empty list but still
        // counts, so this procedure has two pages.
        Procedure p = Procedure.fromXMLString("<Procedure title='T' author='A'><Page>"
                + "<Element type='AVATAR' id='a' question='Q?' choices='avatar_cat,avatar_dog'/></Page>"
                + "<Page/></Procedure>");
        assertEquals("T", p.getTitle());
        assertEquals("A", p.getAuthor());
        assertEquals(2, p.getPages().size());
        ProcedureElement e = p.getPages().get(0).get(0);
        assertEquals(ProcedureElement.ElementType.AVATAR, e.getType());
        assertEquals("a", e.getId());
        // For AVATAR elements, the choices attribute is split on commas into drawable names.
        assertArrayEquals(new String[] { "avatar_cat", "avatar_dog" }, ((ChoiceElement) e).getChoices());
        assertTrue(p.getPages().get(1).isEmpty());

        // Each input must raise ProcedureParseException: a RADIO element with only an id, a root
        // other than Procedure, and text that is not XML at all.
        for (String bad : new String[] { "<Procedure><Page><Element type='RADIO' id='r'/></Page></Procedure>",
                "<Exercise/>", "not xml" }) {
            try {
                Procedure.fromXMLString(bad);
                fail("read " + bad);
            } catch (ProcedureParseException expected) {
            }
        }
    }

    @Test
    public void choicesAreParsedFromTheStringForm() {
        // Commas separate choices and semicolons separate key=value pairs within one choice.
        // output and mediatype fill the choice's output. A bare token such as dog becomes the
        // value and leaves label null.
        List<ChoiceElement.Choice> choices = ChoiceElement.parseChoices("label=Cat;value=cat;output=meow;mediatype=text/plain,dog");
        assertEquals(2, choices.size());
        assertEquals("Cat", choices.get(0).label);
        assertEquals("cat", choices.get(0).value);
        assertEquals("meow", choices.get(0).output.value);
        assertEquals("text/plain", choices.get(0).output.mediatype);
        assertEquals("dog", choices.get(1).value);
        assertNull(choices.get(1).label);
    }

    @Test
    public void choicesAreParsedFromTheXmlForm() throws Exception {
        Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<Element><choices><item>cat</item><item>dog</item></choices></Element>".getBytes("UTF-8")))
                .getDocumentElement();
        // The XML form takes each item under choices as one value.
        List<ChoiceElement.Choice> choices = ChoiceElement.parseChoices(e);
        assertEquals(2, choices.size());
        assertEquals("cat", choices.get(0).value);
        assertEquals("dog", choices.get(1).value);

        Element none = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<Element><choices/></Element>".getBytes("UTF-8"))).getDocumentElement();
        // An empty choices element gives null, not an empty list.
        assertNull(ChoiceElement.parseChoices(none));
    }
}
