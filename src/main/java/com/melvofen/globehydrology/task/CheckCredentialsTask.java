/*
 * Sends an email and password to a remote auth endpoint over asynchronous HTTP and turns the reply
 * into one of the status codes below. Both the success and failure handlers feed
 * onAuthenticationResponse, which records a login flag in default shared preferences, updates the
 * static credentials field and notifies the listener. Set the listener before calling
 * authenticateUser, since the reply arrives later on a callback.
 */
package com.melvofen.globehydrology.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Asynchronously checks user credentials against the remote server.
 * 
 */
public class CheckCredentialsTask {
	
    // Validation constants
    public static final int NO_RESPONSE = 0;
    public static final int VALID = 1;
    public static final int INVALID = 2;
    public static final int USER_NOT_FOUND = 3;
	
    // Validation states
    public static int credentials = NO_RESPONSE;
    
    // Validation complete callback
    private ValidationListener listener = null;
    
    Context cxt;

    public CheckCredentialsTask(Context cxt) {
        this.cxt = cxt;
    }
	
    public void onAuthenticationResponse(int authenticationStatus) {
	    SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(cxt);
	    SharedPreferences.Editor prefEditor = mainPreferences.edit();
        // Only VALID and INVALID change state; USER_NOT_FOUND and NO_RESPONSE leave credentials as
        // it was and only reach the listener.
        if(authenticationStatus == VALID) {
        	prefEditor.putBoolean("isLoggedIn", true);
		    prefEditor.commit();
		    credentials = VALID;
        } else if (authenticationStatus == INVALID) {
        	credentials = INVALID;
        }
        if(this.listener != null) {
        	this.listener.onValidationComplete(authenticationStatus);
        	// Clearing the listener makes it one-shot, so a listener must be set again before each
        	// later authentication.
        	this.listener = null;
        }
    }
    
    public void setValidationListener(ValidationListener listener) {
    	this.listener = listener;
    }

    public void authenticateUser(String username, String password) {
        AsyncHttpClient client = new AsyncHttpClient();
        
        RequestParams params = new RequestParams();
        params.put("requestType", "authUser");
        params.put("email", username);
        params.put("password", password);
        client.post("https://www.auth-server.example/ftp/auth.php", params, new JsonHttpResponseHandler() {
      	  @Override   		   
    	    public void onSuccess(JSONObject jObject) {
    		   // optInt returns 0 when "authUser" is missing or not numeric, which reads as
    		   // NO_RESPONSE.
    		   onAuthenticationResponse(jObject.optInt("authUser"));
    	  }
    	  
    	  @Override
    	  public void onFailure(Throwable e, String response){
        	onAuthenticationResponse(NO_RESPONSE);
    	  }

    	  // loopj 1.4.4 reports a failure with no body, such as no connection, here.
    	  @Override
    	  public void onFailure(Throwable e, JSONObject response){
        	// Routes the JSON-body failure through the string overload so both failure paths
        	// report NO_RESPONSE.
        	onFailure(e, String.valueOf(response));
    	  }
        });
    }
    
}
