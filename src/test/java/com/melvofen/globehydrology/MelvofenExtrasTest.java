/*
 * Robolectric tests of two extras on the main Melvofen screen. A tap on the logo in the exercise
 * list opens a privacy policy dialog, and its positive button dismisses it. A run of menu key
 * presses starts the EasterEggs activity. The press count carries over from one press to the next
 * but is reset when the activity pauses and resumes, so only an unbroken run opens the egg.
 */
package com.melvofen.globehydrology;

import static com.melvofen.globehydrology.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvofen.globehydrology.activity.EasterEggs;
import com.melvofen.globehydrology.activity.Melvofen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MelvofenExtrasTest {

    @Test
    public void theLogoShowsThePrivacyPolicy() {
        Melvofen activity = startMelvofen().get();
        ListView list = (ListView) activity.findViewById(R.id.exercise_list_view);
        // The logo is searched for among the list view's own descendants.
        list.findViewById(R.id.melvofen_logo).performClick();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Privacy Policy", shadowOf(policy).getTitle().toString());
        String message = shadowOf(policy).getMessage().toString();
        assertTrue(message, message.startsWith("Privacy Policy\n\nThis app stores your exercises"));
        assertTrue(message.endsWith("Nothing is shared with anyone else.\n"));
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dismissal goes through the main looper, so the looper must be idled before isShowing
        // turns false.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(policy.isShowing());
    }

    @Test
    public void theEleventhMenuPressInARowOpensTheEasterEgg() {
        ActivityController<Melvofen> controller = startMelvofen();
        Melvofen activity = controller.get();
        KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        // Leaving the list breaks the row.
        for (int i = 0; i < 10; i++) {
            activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        }
        // The pause and resume between press 10 and press 11 must reset the count, so the eleventh
        // press starts nothing and counts as the first of a new run.
        controller.pause().resume();
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // These are presses 2 through 10 of the new run, which makes ten with the one above and
        // still falls short of the eleventh that opens the egg.
        for (int i = 1; i < 10; i++) {
            activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        Intent egg = shadowOf(activity).getNextStartedActivity();
        assertEquals(EasterEggs.class.getName(), egg.getComponent().getClassName());

        // The captured intent builds and sets up the egg activity, whose content root's first
        // child must carry the image as its background.
        EasterEggs eggs = Robolectric.buildActivity(EasterEggs.class, egg).setup().get();
        View picture = ((ViewGroup) eggs.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.neil_meme, shadowOf(picture.getBackground()).getCreatedFromResId());
        assertFalse(eggs.isFinishing());
    }
}
