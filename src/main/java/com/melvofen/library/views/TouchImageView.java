/*
 * Zooms and pans an image by folding every gesture into one Matrix that the view draws with. Each
 * touch event goes first to the scale detector, which scales about the fingers' focus, and then to
 * single-finger drag tracking, which keeps lastX, lastY and dragPointer between events.
 */
package com.melvofen.library.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that pinching zooms and dragging moves; snapToOriginalSize puts it back at 1:1.
 */
public class TouchImageView extends ImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    /**
     * -1 means no finger may drag; only ACTION_DOWN sets a pointer id here.
     */
    private int dragPointer = -1;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the focus keeps that point fixed on screen: factor 2 at focus
                // (100,100) moves (150,100) to (200,100).
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(),
                        detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
        snapToOriginalSize();
    }

    public void snapToOriginalSize() {
        matrix.reset();
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            dragPointer = event.getPointerId(0);
            lastX = event.getX();
            lastY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Only a single finger drags; two are a pinch.
            if (event.getPointerCount() == 1 && event.getPointerId(0) == dragPointer) {
                // The offset is applied after any earlier scaling, so a move from (10,10) to
                // (15,12) pans by (5,2) screen pixels at any zoom.
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                setImageMatrix(matrix);
                lastX = event.getX();
                lastY = event.getY();
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // After a pinch, the finger left on screen doesn't drag until a fresh ACTION_DOWN, so
            // the image doesn't jump when the pinch ends.
            dragPointer = -1;
            break;
        }
        return true;
    }
}
