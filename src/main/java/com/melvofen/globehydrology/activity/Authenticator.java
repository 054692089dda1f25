/*
 * Runs a login screen and a registration screen as the two children of one ViewAnimator (login is
 * child 0, registration child 1), with every button routed through onClick. Login checks the email
 * format, then posts the credentials through AsyncHttpClient; a reply code of 1 stores the email
 * and an isLoggedIn flag in the default shared preferences and closes the activity. Registration
 * runs its field checks in order and then posts. On success it copies the new credentials into the
 * login fields and logs in through the login button. The overridden finish() is the single exit,
 * and it opens Melvofen first when the starting intent asked for it.
 */
package com.melvofen.globehydrology.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.melvofen.globehydrology.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class Authenticator extends Activity implements View.OnClickListener
{
	protected final static String TAG = Authenticator.class.getSimpleName();
	private static final String AUTH_URL = "https://www.hydrology-app.example/request/android_auth.php";
	/**
	 * The animations are loaded once in onCreate and used by swapViews in pairs: in from left with
	 * out to the right, or in from right with out to the left.
	 */
	private Animation fromLeft;
	private Animation fromRight;
	private Animation toLeft;
	private Animation toRight;
	private ViewAnimator viewAnimator;
	/**
	 * Static, and assigned again both in onResume and in the login success handler before it is
	 * read.
	 */
	private static SharedPreferences preferences;
	public static boolean isLoggedIn;
	/**
	 * A single toast created in onCreate; the server-response handlers change its text and show it
	 * again rather than building new toasts.
	 */
	Toast toast;
	/**
	 * Set in onResume when the extra is present and never set back to false, so every later
	 * finish() opens Melvofen.
	 */
	private boolean launchEncounterViewOnClose;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
				
		viewAnimator = (ViewAnimator) findViewById(R.id.view_animator);
		// This must run before any swapViews call, because swapViews hands these fields straight
		// to the animator.
		loadAnimations();	
		
		Button authUser = (Button) findViewById(R.id.b_login);
		authUser.setOnClickListener(this);
		
		Button launchRegister = (Button) findViewById(R.id.b_launch_register);
		launchRegister.setOnClickListener(this);
		
		Button returnToLogin = (Button) findViewById(R.id.b_return);
		returnToLogin.setOnClickListener(this);
		
		Button register = (Button) findViewById(R.id.b_register);
		register.setOnClickListener(this);
		
		Button skip = (Button) findViewById(R.id.b_skip_login);
		skip.setOnClickListener(this);
		
		// The toast is built with empty text and pinned 75 pixels below the top; the response
		// handlers supply the text later.
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 75);	

	}	
	
	@Override
	public void onResume()
	{
		super.onResume();
		Intent i = getIntent();
		Bundle b = i.getExtras();
		if(b != null)
		{
			// Only the presence of the key matters; its value is never read.
			if(b.containsKey("launchEncounterViewOnClose"))
			{
				launchEncounterViewOnClose = true;
			}	
			
		}
		// The flag is read before this check, so an already logged-in user who arrives with the
		// extra goes straight on to Melvofen through finish().
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if(preferences.getBoolean("isLoggedIn", false))
			finish();
		
	}
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case (R.id.b_login):
			String email = ((EditText) findViewById(R.id.email)).getText().toString();
			String password = ((EditText) findViewById(R.id.password)).getText().toString();
			// An empty or malformed address fails here, and the break returns to the form without
			// sending a request.
			if(!Patterns.EMAIL_ADDRESS.matcher(email).matches())
	        {
	        	Toast.makeText(this, "Please enter a valid email.", Toast.LENGTH_LONG).show();
	            break;
	        }
			attemptLogin(email, password);
			break;
			
		case (R.id.b_skip_login):
			
			// Skipping goes through the overridden finish(), so the Melvofen redirect still
			// applies.
			finish();		
			break;
			
		case(R.id.b_launch_register):
			
			((EditText) findViewById(R.id.et_email)).requestFocus();
			// swapViews toggles, so from the login panel this always shows the registration panel.
			swapViews();
			break;
			
		case(R.id.b_return):
			
			swapViews();
			break;
			
		case(R.id.b_register):
			String registerEmail = ((EditText) findViewById(R.id.et_email)).getText().toString();
			String registerPassword = ((EditText) findViewById(R.id.et_password)).getText().toString();
			String registerPasswordConfirm = ((EditText) findViewById(R.id.et_password_confirm)).getText().toString();
	               
	        if(!Patterns.EMAIL_ADDRESS.matcher(registerEmail).matches())
	        {
	        	Toast.makeText(this, "Please enter a valid email.", Toast.LENGTH_LONG).show();
	            break;
	        }
	        else if(!registerPassword.matches(".*[0-9].*"))
	        {
	        	Toast.makeText(this, "Password must contain one number", Toast.LENGTH_LONG).show();
	            break;
	        }
	        // If lowercasing leaves the password unchanged, it has no upper-case letter: "abc1" is
	        // rejected, "Abc1" passes.
	        if(registerPassword.equals(registerPassword.toLowerCase()))
	        {
	        	Toast.makeText(this, "Password must contain one upper case letter", Toast.LENGTH_LONG).show();
	            break;
	        }
        	if(!registerPassword.equals(registerPasswordConfirm))
        	{
        		Toast.makeText(this, "Passwords do not match.", Toast.LENGTH_LONG).show();
	            break;
        	}
        	if(!((CheckBox) findViewById(R.id.cb_terms_and_conditions)).isChecked())
        	{
        		Toast.makeText(this, "You must accept the terms and conditions before registering.", Toast.LENGTH_LONG).show();
	            break;
        	}
        	// Reached only when every check above passed; each failed check shows its own message
        	// and stops at the first failure.
        	attemptRegister(registerEmail, registerPassword);
        	break;       	
			
		}
		
	}
	
	@Override
	public void finish()
	{
		// Starting Melvofen before super.finish() puts it up as this activity closes; the same
		// path serves login success, skip and the back key.
		if(launchEncounterViewOnClose == true)
		{
			Intent startEncounterListActivity = new Intent(this, Melvofen.class);
			startActivity(startEncounterListActivity);
		}		
		super.finish();
	}

	private void attemptLogin(final String email, final String password)
	{
		// A new client is made per request, and the handler below updates this activity's views
		// when the reply arrives.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("requestType", "authUser");
		params.put("email", email);
		params.put("password", password);
		
		client.post(AUTH_URL, params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(JSONObject jObject)
				{
					// A missing authCode reads as 0 and so falls through to the generic "Invalid
					// login" message.
					int responseCode = jObject.optInt("authCode");
					String responseMessage = jObject.optString("authMessage","");
					Log.w(TAG, jObject.toString());
					
					if(responseCode == 1)
					{
						// The stored email and isLoggedIn flag are what onResume checks next time;
						// commit() writes them before finish() runs, and any stored password key
						// is removed.
						preferences = PreferenceManager.getDefaultSharedPreferences(Authenticator.this);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("email", email);
						editor.remove("password");
						editor.putBoolean("isLoggedIn", true);	
						editor.commit();	
						Authenticator.this.finish();
					}	
					else if(responseCode == 2)
					{
						// Code 2 is the only failure the server reply separates from the generic
						// one.
						toast.setText("Invalid login - User not found.");
						toast.show();
					}
					else
					{
						toast.setText("Invalid login");
						toast.show();
					}	
					
				}
				
				@Override
				public void onFailure(Throwable e, String response)
				{
					Toast.makeText(Authenticator.this, "Unable to connect to the server.", Toast.LENGTH_LONG).show();
				}

				// loopj 1.4.4 reports a failure with no body, such as no connection, here.
				@Override
				public void onFailure(Throwable e, JSONObject response)
				{
					// Passing a null body through String.valueOf turns it into "null", so both
					// failure overloads end in the same toast.
					onFailure(e, String.valueOf(response));
				}

		});
	}
	
private void attemptRegister(final String email, final String password)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("requestType", "registerUser");
		
		params.put("email", email);
		params.put("password", password);
		
		client.post(AUTH_URL, params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(JSONObject jObject)
				{
					// Defaulting to 0 means a reply without registerCode is shown as "User already
					// exists."
					int responseCode = jObject.optInt("registerCode", 0);
					String responseMessage = jObject.optString("registerMessage", "Error on response");
					Log.w(TAG, "Register code = " + responseCode + " : " + "Register Message = " + responseMessage);
					
				
					switch(responseCode){

						case(0):
							toast.setText("User already exists.");
							toast.show();
							break;
						// The new credentials go into the login fields so that Continue can press
						// the login button and repeat the normal email check and attemptLogin.
						case(1):
							((EditText) findViewById(R.id.email)).setText(email);
							((EditText) findViewById(R.id.password)).setText(password);
							
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Authenticator.this);
							dialogBuilder.setTitle("Email sent")
										.setMessage("A link to validate your account has been sent to your email address. You can continue using the app " +
												"but you must click on the link before you access your discoveries and start your learning experiences online " +
												"at www.hydrology-app.example")
										.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												((Button) findViewById(R.id.b_login)).performClick();
											}

									});
							AlertDialog alertDialog = dialogBuilder.create();
							
							alertDialog.show();
							
							break;
						// Any code other than 0 or 1 gets the generic registration error.
						default:
							toast.setText("Error when trying to register. Sorry :(");
							toast.show();
							break;		
					}
					
				}
				
				@Override
				public void onFailure(Throwable e, String response)
				{
					Toast.makeText(Authenticator.this, "Unable to connect to the server.", Toast.LENGTH_LONG).show();
				}

				// loopj 1.4.4 reports a failure with no body, such as no connection, here.
				@Override
				public void onFailure(Throwable e, JSONObject response)
				{
					onFailure(e, String.valueOf(response));
				}

		});
	}
	
	private void loadAnimations()
	{
		fromLeft = AnimationUtils.loadAnimation(this, R.anim.slide_from_left);
		toRight = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);
		fromRight = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
		toLeft = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
	}
	
	/**
	 * Any displayed child other than 1 is treated as the login panel and moves to child 1, so two
	 * calls return to where they started; the result is always true.
	 */
	boolean swapViews()	
	{
		int child = viewAnimator.getDisplayedChild();
		if (child == 1)
		{	
			viewAnimator.setInAnimation(fromLeft);
			viewAnimator.setOutAnimation(toRight);
			viewAnimator.setDisplayedChild(0);
			
			
		}
		else
		{
			viewAnimator.setInAnimation(fromRight);
			viewAnimator.setOutAnimation(toLeft);
			viewAnimator.setDisplayedChild(1);
			
		}
		return true;
	}
	
	/**
	 * Back on the registration panel returns to login and consumes the key; on the login panel the
	 * default handling runs, which closes through the overridden finish(); other keys go straight
	 * to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(viewAnimator.getDisplayedChild() == 1)
			{
				swapViews();
			}	
			else
			{
				 super.onKeyDown(keyCode, event);
			}	
		}	
		else
			return super.onKeyDown(keyCode, event);
		
		return true;
	}
	
	private void clearRegistration()
	{
		((EditText) findViewById(R.id.et_email)).setText("");
		((EditText) findViewById(R.id.et_password)).setText("");
		((EditText) findViewById(R.id.et_password_confirm)).setText("");
		((CheckBox) findViewById(R.id.cb_terms_and_conditions)).setChecked(false);
	}
}
