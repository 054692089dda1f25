/*
 * Robolectric helpers that start the main activity with its upload service bound, follow an
 * activity's next started intent to the activity that would handle it, and find and click buttons
 * in the current dialog. waitFor pumps the main looper while real time passes, so that results
 * from background threads get delivered. The click helpers idle the looper after each click, so
 * the next dialog is already showing when the following call looks for it.
 */
package com.melvofen.globehydrology;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.melvofen.globehydrology.activity.Melvofen;
import com.melvofen.globehydrology.service.BackgroundUploader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the host's part of starting the app, and waiting for its threads. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Lets the main looper run until the condition holds; loaders, uploads and requests run on other threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds of real time because the awaited work runs on real threads.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The app's clock moves on with the real one, for what sleeps or waits on it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which is what ends the loop on timeout.
                fail("timed out waiting for " + what);
            }
            try {
                // The real sleep gives background threads time to progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts Melvofen as the launcher does, with the uploader's binder registered for bindService. */
    public static ActivityController<Melvofen> startMelvofen() {
        Application app = RuntimeEnvironment.getApplication();
        BackgroundUploader uploader = Robolectric.setupService(BackgroundUploader.class);
        // Registering first means any bindService for that component made during setup receives
        // this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundUploader.class),
                uploader.onBind(null));
        ActivityController<Melvofen> controller = Robolectric.buildActivity(Melvofen.class).setup();
        // Flushes work posted during start-up, such as the first chooser dialog, before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Starts the activity that the system would pick for the latest intent the given activity
     * sent, as it picks it: by the type the provider gives the intent's data.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launchNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        Intent resolved = new Intent(intent);
        if (intent.getComponent() == null) {
            // setDataAndType sets both at once, since setData alone clears the type; resolveType
            // asks the data's provider for the type.
            resolved.setDataAndType(intent.getData(), intent.resolveType(from));
            // MATCH_DEFAULT_ONLY matches only filters with the default category, as startActivity
            // does.
            ResolveInfo info = from.getPackageManager().resolveActivity(resolved, PackageManager.MATCH_DEFAULT_ONLY);
            assertNotNull("nothing handles " + resolved, info);
            resolved.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            // The new activity gets the original intent, not the copy with the filled-in type and
            // class.
            return Robolectric.buildActivity((Class<T>) Class.forName(resolved.getComponent().getClassName()), intent)
                    .setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the buttons in a dialog. */
    public static List<String> buttonTexts(Dialog dialog) {
        List<String> texts = new ArrayList<String>();
        for (Button b : buttons(dialog.getWindow().getDecorView())) {
            texts.add(b.getText().toString());
        }
        return texts;
    }

    public static List<Button> buttons(View root) {
        List<Button> found = new ArrayList<Button>();
        collect(root, found);
        return found;
    }

    private static void collect(View v, List<Button> found) {
        // Buttons that are gone or invisible, such as unused dialog buttons, are left out, and the
        // depth-first walk keeps layout order.
        if (v instanceof Button && v.getVisibility() == View.VISIBLE) {
            found.add((Button) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }

    /** Clicks the button with this text in the latest dialog. */
    public static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (Button b : buttons(dialog.getWindow().getDecorView())) {
            if (b.getText().toString().equals(text)) {
                b.performClick();
                // Idling lets the click's dialog changes finish, so a following clickInDialog
                // finds the next dialog.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The failure message lists the button texts that were there.
        fail("no button " + text + " in " + buttonTexts(dialog));
    }

    /** Walks the experience chooser from its areas to the name, as a user taps. */
    public static void chooseExperience(String area, String subject, String name) {
        // Each click must show the next level's dialog before the following call.
        clickInDialog(area);
        clickInDialog(subject);
        clickInDialog(name);
    }

    public static String text(View v) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) v).getText().toString();
    }
}
