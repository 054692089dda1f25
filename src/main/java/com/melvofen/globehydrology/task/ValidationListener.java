package com.melvofen.globehydrology.task;

/**
 * Receives the status passed to CheckCredentialsTask.onAuthenticationResponse.
 */
public interface ValidationListener {
	
	 /**
     * Validation complete callback
     *
     * @param credentials result of check
     */
    public void onValidationComplete(int credentials);
	
}
