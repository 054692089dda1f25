/*
 * Checked exception that carries only a message describing a failed validation.
 */
package com.melvofen.globehydrology.procedure;

public class ValidationError extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationError(String msg){
		super(msg);
	}
}
