/*
 * Shows a horizontal row of four widgets: a decrease arrow, the time display, an increase arrow
 * and a start/reset button. Holding an arrow starts a background thread that changes the shared
 * `time` field every 50 ms. Each new value is posted to a Handler, which updates the display on
 * the thread that created it. The start button copies `time` and counts down once per second
 * through the same Handler. Touching either arrow resets a running countdown first.
 */
package com.melvofen.globehydrology.procedure;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvofen.globehydrology.R;

class Timer extends LinearLayout implements View.OnTouchListener{

    Context context;
    int time;

    Button bDecreaseTime;
    Button bIncreaseTime;
    Button bStart;
    TimerView timerView;
    
    
    /**
     * With weights 2, 1, 2, 1 (total 6), the display and the start button each get a third of the
     * width, and each arrow gets a sixth.
     */
    LayoutParams params = new LayoutParams(
 			0, LayoutParams.WRAP_CONTENT, 2);
    
    LayoutParams paramsHalfWeight = new LayoutParams(
 			0, LayoutParams.WRAP_CONTENT, 1);
 		
	private Thread changeTimeThread;
	private boolean isTimeBeingChanged = false;
	
	/**
	 * Each message carries the seconds to show in `what`, so background threads never touch the
	 * view directly.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			timerView.setTime(msg.what);
			timerView.invalidate();
		}
	};

	class TimerButton extends Button implements android.view.View.OnClickListener{
		private static final String START_TEXT = "Start";
		private static final String STOP_TEXT = "Reset";
		
		private Thread timerThread;
		boolean isTimerRunning = false;
		int currentTime;
		
		public TimerButton(Context context) {
			super(context);
			setText(START_TEXT);
			setOnClickListener(this);
		}

		public void onClick(View v) {
			if(isTimerRunning){
				stopTimer();
			}else{
				// The countdown starts from whatever value the arrows last set.
				currentTime = time;
				startTimer();
			}
			invalidate();
		}

		private void startTimer(){
			isTimerRunning = true;
			setText(STOP_TEXT);
			timerThread = new Thread(new Runnable() {
				public void run() {
					// Decrements before sending, so a time of 3 shows 2, 1, 0 one second apart.
					// Clearing isTimerRunning, or a newer start, ends the loop.
					while(currentTime > 0 && isTimerRunning && timerThread == Thread.currentThread()){
						try {
							currentTime --;
							handler.sendEmptyMessage(currentTime);
							Thread.sleep(1000);
						} catch (InterruptedException e) {}
					}
				}
			});
			timerThread.start();
		}

		
		/**
		 * Nulling timerThread makes a running loop fail its identity check, so the loop ends after
		 * its current sleep.
		 */
		private void stopTimer() {
			setText(START_TEXT);
			isTimerRunning = false;
			currentTime = time;
			setTime(time);
			timerThread = null;
		}
		
	}
	
	public Timer(Context context, int time) {
		super(context);
		this.context = context;
		this.time = time;
		
		setOrientation(HORIZONTAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		bDecreaseTime = new Button(context);
		timerView = new TimerView(context);
		bIncreaseTime = new Button(context);
		bStart = new TimerButton(context);
		
		bDecreaseTime.setBackgroundResource(R.drawable.navigation_previous_item_glow);
		bDecreaseTime.setOnTouchListener(this);
    	bIncreaseTime.setBackgroundResource(R.drawable.navigation_next_item_glow);
    	bIncreaseTime.setOnTouchListener(this);
		
		addView(bDecreaseTime, paramsHalfWeight);
		addView(timerView, params);
		addView(bIncreaseTime, paramsHalfWeight);
		addView(bStart, params);
		
		setTime(time);
	}
	
	class TimerView extends TextView{

		public TimerView(Context context) {
			super(context);
			setTextSize(30);
			setGravity(Gravity.CENTER_HORIZONTAL);
		}
		
		void setTime(int time){
			// For example, 125 seconds gives 2 minutes and 5 seconds, shown as "2:05".
			int min = time / 60;
			int sec = time % 60;
			
			String sTime = min + ":" + String.format("%02d", sec);
			setText(sTime);
			invalidate();
		}
	}
	
	/**
	 * Returning false lets the arrow buttons still handle the touch themselves.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		((TimerButton) bStart).stopTimer();
		switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    		isTimeBeingChanged = true;
				changeTimeThread = new Thread(new Runnable() {
					
					public void run() {
						while(isTimeBeingChanged){
							try {
								if(v == bIncreaseTime){
									// Post-increment sends the old value, so the display trails
									// the field by one step.
									handler.sendEmptyMessage(time++);
								}else{
									// Held past zero, it stays at zero.
									handler.sendEmptyMessage(time > 0 ? time-- : time);
								}
								Thread.sleep(50);
							} catch (InterruptedException e) {}
						}
					}
				});
				changeTimeThread.start();
	        	break;
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL:
	    	// The loop sees the cleared flag and stops within one 50 ms sleep.
	    	isTimeBeingChanged = false;
	    	changeTimeThread = null;
	        break;
		}
		
		return false;
	}
	

	/**
	 * Negative values display as 0:00, and the `time` field is left unchanged.
	 */
	private void setTime(int sTime) {
		int time = sTime;
		if(time < 0){
			time = 0;
		}
		
		timerView.setTime(time);
	}
}
