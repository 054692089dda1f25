/*
 * Starts the Melvofen activity through AppTestSupport and draws its decor view into a bitmap of
 * the same size. It saves that bitmap as a PNG and writes a text outline of the visible views. If
 * a dialog is showing, it is drawn centred over the dimmed screen and its views are listed after
 * the activity's. Native graphics and the fixed qualifiers give real pixels at a set size: 411 dp
 * at xhdpi's factor of 2 is 822 pixels wide.
 */
package com.melvofen.globehydrology.start;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvofen.globehydrology.AppTestSupport;
import com.melvofen.globehydrology.activity.Melvofen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: launches Melvofen under Robolectric as a new user would (bash start.sh
 * runs it), then saves what is on screen as target/start/screen.png and target/start/screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = AppTestSupport.startMelvofen().get();
        // The dialog is looked up straight after start and is null if none was shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        File dir = new File("target/start");
        dir.mkdirs();
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a width or height of 0, so this relies on the decor view having
        // been laid out by the start.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        PrintWriter text = new PrintWriter(new File(dir, "screen.txt"), "UTF-8");
        text.println("Activity " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
        dump(screen, "", text);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // The dialog floats in the middle of the screen, over a dimmed activity.
            canvas.drawARGB(150, 0, 0, 0);
            // save and restore keep the translation from reaching anything drawn on the canvas
            // later.
            canvas.save();
            // The offsets centre the dialog: a 600-pixel-wide dialog on an 822-pixel screen starts
            // 111 pixels in, and the division by 2f keeps a half pixel rather than truncating it.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
            text.println("Dialog over it:");
            dump(window, "", text);
        }
        text.close();
        FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"));
        // PNG is lossless, so the quality value of 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        System.out.println("Screenshot: " + new File(dir, "screen.png").getAbsolutePath());
        System.out.println("Text dump:  " + new File(dir, "screen.txt").getAbsolutePath());
    }

    /**
     * A view that is INVISIBLE or GONE is skipped together with all of its children. Buttons and
     * other TextView subclasses print their text after the class name, and each level of nesting
     * adds two spaces of indent.
     */
    private static void dump(View v, String indent, PrintWriter out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
