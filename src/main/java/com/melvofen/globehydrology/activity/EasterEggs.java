/*
 * Shows one full-screen drawable chosen by the integer extra "easterEggType"; a missing extra
 * reads as -1, and that or any unknown value closes the activity.
 */
package com.melvofen.globehydrology.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.melvofen.globehydrology.R;

public class EasterEggs extends Activity {
	public static final int NEIL_TYSON = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout linearLayout = new LinearLayout(this);
		Intent i = getIntent();
		int eggType = i.getIntExtra("easterEggType", -1);
		
		switch(eggType)
		{
		case(NEIL_TYSON):
			linearLayout.setBackgroundResource(R.drawable.neil_meme);
			break;
		default:
			// finish() does not end onCreate, so the empty layout is still set before the activity
			// closes.
			this.finish();
		}	
		
		setContentView(linearLayout);
	}
}
