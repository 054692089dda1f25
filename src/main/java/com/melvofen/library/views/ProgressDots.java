/*
 * Draws a horizontally centred row of circles with the one at the selected index filled dark and
 * the rest outlined grey. onSizeChanged stores the view size that onDraw uses for placement, and
 * the setters change the count and selection.
 */
package com.melvofen.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ProgressDots extends View {
	
	/**
	 * Static, so all instances share one Paint and each new constructor replaces it.
	 */
	private static Paint paint;
	
	private static final String TAG = "ProgressDots";
	private static final int fullPointColor = Color.DKGRAY;
	private static final int emptyPointColor = Color.GRAY;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int pointIndex = 0;
	private int numPoints = 0;
	private int circleRadius = 0;
	
	public ProgressDots(Context context, AttributeSet attrs) {
		super(context, attrs);
		ProgressDots.paint = new Paint();
		ProgressDots.paint.setStrokeWidth(4.0f);
		ProgressDots.paint.setColor(emptyPointColor);
		ProgressDots.paint.setStyle(Paint.Style.STROKE);
		this.circleRadius = 12;
	}
	
	@Override
	protected synchronized void onMeasure(int width, int height) {
		super.onMeasure(width, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A zero size is ignored, keeping the last non-zero dimensions.
		if (w == 0 || h == 0)
           return;
		this.viewWidth = w;
		this.viewHeight = h;
		Log.w(TAG, "Width = " + w + " , Height = " + h);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The row spans numPoints*3r - r pixels, so this is the left margin; with width 300, 4
		// points and r 12 it is (300 - 132)/2 = 84, giving circle centres at 84, 120, 156 and 192.
		int centering = (this.viewWidth - ((this.numPoints * this.circleRadius * 3) - this.circleRadius))/2;
		for(int i = 0; i < this.numPoints; i++) {
			if(i == this.pointIndex) {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(fullPointColor);
			}
			canvas.drawCircle((this.circleRadius * 3 * i) 
								+ centering, 
							this.viewHeight/2 - this.circleRadius, 
							this.circleRadius, paint);
			// Resetting after every circle keeps only the selected one filled.
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(emptyPointColor);
		}
		
	}
	
	public void setPointSelected(int index) {
		this.pointIndex = index;
		invalidate();
	}
	
	public void setNumPages(int num) {
		// One more dot than the given number, so 3 gives 4 dots.
		this.numPoints = num+1;
	}

}
