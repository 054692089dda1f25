/*
 * Robolectric tests of EducationResourceViewer. The viewer takes an EducationResource (name, media
 * type, source, value) from its intent extra and puts one view for it into the media container.
 * Plain text gets a text view, an image file a zoomable TouchImageView, audio a play and pause
 * button, HTML and URLs a WebView, and video a VideoView. view builds and sets up the activity for
 * one resource, and shown checks that exactly one view was added and returns it. A source that
 * cannot be read gives a toast instead.
 */
package com.melvofen.globehydrology;

import static com.melvofen.globehydrology.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.melvofen.globehydrology.activity.EducationResourceViewer;
import com.melvofen.globehydrology.media.EducationResource;
import com.melvofen.library.views.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ResourceViewerTest {

    /**
     * setup runs the whole launch up to resume, so the media view is in place when this returns.
     */
    static EducationResourceViewer view(String name, String mediatype, String src, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EducationResourceViewer.class);
        intent.putExtra("EducationResource", new EducationResource(name, mediatype, src, value));
        return Robolectric.buildActivity(EducationResourceViewer.class, intent).setup().get();
    }

    static View shown(EducationResourceViewer viewer) {
        LinearLayout container = (LinearLayout) viewer.findViewById(R.id.media_container);
        // Exactly one child is expected in the container, whatever the media type.
        assertEquals(1, container.getChildCount());
        return container.getChildAt(0);
    }

    @Test
    public void plainTextShowsItsNameAndTextAndDoneCloses() {
        EducationResourceViewer viewer = view("Secchi disk", "text/plain", null, "Lower the disk until it vanishes.");
        assertEquals("Secchi disk", text(viewer.findViewById(R.id.tittlet)));
        assertEquals("Lower the disk until it vanishes.", text(shown(viewer)));
        viewer.findViewById(R.id.done_back).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void anImageFromAFileZoomsMovesAndSnapsBack() throws Exception {
        // A real 40 by 30 PNG file on disk, so the viewer decodes it through its file URI and its
        // intrinsic width of 40 can be checked.
        File file = File.createTempFile("site", ".png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        EducationResourceViewer viewer = view("Site", "image/png", Uri.fromFile(file).toString(), null);
        TouchImageView image = (TouchImageView) shown(viewer);
        assertEquals(40, image.getDrawable().getIntrinsicWidth());

        // A pinch: one finger goes down at (100, 100), a second joins, and over ten moves the pair
        // spreads from 50 to 250 pixels apart about x = 100. The spread grows five times over, so
        // the scale must end above the 1.2 checked.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        // The two pointers need different ids, so the second gets 1.
        props[1].id = 1;
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Shifting pointer index 1 into the action marks the second finger as the one going down,
        // and the pointer-up below does the same for it going up.
        image.dispatchTouchEvent(pinch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, 50));
        for (int i = 1; i <= 10; i++) {
            image.dispatchTouchEvent(pinch(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, props, 50 + i * 20));
        }
        image.dispatchTouchEvent(pinch(t, t + 250, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, 250));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 260, MotionEvent.ACTION_UP, 100, 100, 0));
        float[] zoomed = values(image.getImageMatrix());
        assertTrue("zoomed in: " + zoomed[Matrix.MSCALE_X], zoomed[Matrix.MSCALE_X] > 1.2f);

        // Then a one-finger drag 30 right and 10 down, which must move the translation by exactly
        // that amount, unscaled by the zoom.
        image.dispatchTouchEvent(MotionEvent.obtain(t + 300, t + 300, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 300, t + 320, MotionEvent.ACTION_MOVE, 130, 110, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 300, t + 340, MotionEvent.ACTION_UP, 130, 110, 0));
        float[] moved = values(image.getImageMatrix());
        assertEquals(zoomed[Matrix.MTRANS_X] + 30, moved[Matrix.MTRANS_X], 0.01f);
        assertEquals(zoomed[Matrix.MTRANS_Y] + 10, moved[Matrix.MTRANS_Y], 0.01f);

        // The button is found by its label among all buttons in the layout, and if several
        // matched, the last one would be kept.
        Button snap = null;
        for (Button b : buttons(viewer.findViewById(R.id.resource_viewer_layout))) {
            if (b.getText().toString().equals("Snap to original size")) {
                snap = b;
            }
        }
        snap.performClick();
        // Snapping resets the matrix to identity, which undoes both the zoom and the pan.
        assertTrue(image.getImageMatrix().isIdentity());
    }

    /**
     * Places two pointers on the line y = 100, each spread/2 from x = 100, so a spread of 50 puts
     * them at 75 and 125. The trailing arguments are meta state 0, button state 0, x and y
     * precision 1, device 0, edge flags 0, source 0 and flags 0.
     */
    static MotionEvent pinch(long down, long time, int action, MotionEvent.PointerProperties[] props, float spread) {
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
        a.x = 100 - spread / 2;
        a.y = 100;
        b.x = 100 + spread / 2;
        b.y = 100;
        return MotionEvent.obtain(down, time, action, 2, props, new MotionEvent.PointerCoords[] { a, b }, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Copies the nine matrix values so entries can be read by index, such as Matrix.MSCALE_X.
     */
    static float[] values(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }

    @Test
    public void audioPlaysAndPauses() {
        Uri uri = Uri.parse("file:///sdcard/hydrology/media/stream.mp3");
        // Robolectric's media player knows only registered sources. This registers the URI with a
        // duration of 60000 ms and no preparation delay, so the viewer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        EducationResourceViewer viewer = view("Stream sounds", "audio/mpeg", uri.toString(), null);
        // For audio the single view is the button itself, and each click flips its label between
        // Play and Pause.
        Button play = (Button) shown(viewer);
        assertEquals("Play", play.getText().toString());
        play.performClick();
        assertEquals("Pause", play.getText().toString());
        play.performClick();
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void htmlWithoutASourceUriIsReadFromTheAssets() {
        // A source that is not a full URI is read from the app's assets and handed to the WebView
        // as data, not loaded as a URL.
        EducationResourceViewer viewer = view("The water cycle", "text/html", "resources/water_cycle.html", null);
        WebView web = (WebView) shown(viewer);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Water evaporates"));
    }

    @Test
    public void aUrlLoadsAndItsLinksStayInTheViewer() {
        EducationResourceViewer viewer = view("Data", "application/url", "http://www.hydrology-app.example/data", null);
        WebView web = (WebView) shown(viewer);
        assertEquals("http://www.hydrology-app.example/data", shadowOf(web).getLastLoadedUrl());
        // The client returns true for a link and loads it into the same WebView, so the link stays
        // in the viewer.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.hydrology-app.example/more"));
        assertEquals("http://www.hydrology-app.example/more", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aVideoPlaysInTheViewer() {
        Uri uri = Uri.parse("file:///sdcard/hydrology/media/film.mp4");
        EducationResourceViewer viewer = view("Film", "video/mp4", uri.toString(), null);
        VideoView video = (VideoView) shown(viewer);
        assertEquals(uri.toString(), shadowOf(video).getVideoURIString());
        // The video plays in place on opening, and no other activity is started for it.
        assertTrue(video.isPlaying());
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void aMissingFileGivesTheOopsMessage() {
        // No file exists at this source, and the viewer reports the failure with a toast.
        view("Gone", "image/jpeg", "file:///sdcard/hydrology/media/missing.jpg", null);
        assertEquals("Oops! Something went terribly wrong.", ShadowToast.getTextOfLatestToast());
    }
}
