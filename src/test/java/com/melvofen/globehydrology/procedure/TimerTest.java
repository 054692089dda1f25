/*
 * Drives a Timer through its own widgets under Robolectric. Clicks on bStart switch between
 * counting down and resetting, and touch events on the arrow buttons change time while an arrow is
 * held. The helper shown reads the label, hold presses an arrow until time has moved far enough,
 * and sleep waits in real time and then runs what is queued on the main looper, so the timer's
 * posted updates are applied before the checks.
 */
package com.melvofen.globehydrology.procedure;

import static com.melvofen.globehydrology.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    static String shown(Timer timer) {
        return timer.timerView.getText().toString();
    }

    /** Holds the arrow down until the time has moved the given number of steps past where it was. */
    static void hold(Timer timer, Button arrow, int steps) {
        // The down and up events share the down time t, and the up event is stamped 100 ms after
        // it.
        long t = SystemClock.uptimeMillis();
        int from = timer.time;
        arrow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Math.abs lets the same helper serve an arrow that raises the time and one that lowers
        // it.
        waitFor("the time to change", () -> Math.abs(timer.time - from) >= steps);
        arrow.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void startCountsDownAndResetRestoresTheTime() {
        Timer timer = new Timer(RuntimeEnvironment.getApplication(), 65);
        // 65 seconds shows as minutes and two-digit seconds: 1:05.
        assertEquals("1:05", shown(timer));
        timer.bStart.performClick();
        assertEquals("Reset", timer.bStart.getText().toString());
        waitFor("the countdown", () -> shown(timer).equals("1:03"));
        timer.bStart.performClick();
        assertEquals("Start", timer.bStart.getText().toString());
        waitFor("the reset", () -> shown(timer).equals("1:05"));
    }

    @Test
    public void holdingAnArrowChangesTheTimeAndNeverShowsBelowZero() {
        Timer timer = new Timer(RuntimeEnvironment.getApplication(), 2);
        hold(timer, timer.bIncreaseTime, 5);
        int raised = timer.time;
        // hold returns after at least 5 steps up from 2, and more steps can land before the
        // release, so the time is 7 or more rather than exactly 7.
        assertTrue(raised >= 7);
        timer.bStart.performClick();
        // The countdown shows one second less as soon as it starts, so with a raised time of 7 the
        // expected label is "0:06".
        waitFor("the countdown from the new time", () -> shown(timer).equals(String.format("0:%02d", raised - 1)));

        Timer low = new Timer(RuntimeEnvironment.getApplication(), 2);
        long t = SystemClock.uptimeMillis();
        low.bDecreaseTime.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Held for 500 ms, the arrow may step past the 2 seconds there are to take away, yet both
        // the label and time must stop at zero.
        sleep(500);
        low.bDecreaseTime.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 5, 5, 0));
        sleep(100);
        assertEquals("0:00", shown(low));
        assertEquals(0, low.time);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Without this idle, work posted to the main looper during the sleep would stay queued and
        // the asserts would see the old label.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStartRightAfterAResetCountsDownOnce() {
        Timer timer = new Timer(RuntimeEnvironment.getApplication(), 65);
        timer.bStart.performClick();
        timer.bStart.performClick();
        // The three clicks are start, reset and start again, with no wait between them.
        timer.bStart.performClick();
        // 1:04 at once, then a second a second: 1:02 from two seconds on, until three.
        sleep(2500);
        // The label reads 1:02 only if one countdown runs; ticks still coming from the first start
        // would take it lower.
        assertEquals("1:02", shown(timer));
    }
}
