/*
 * Holds one exercise entry's id, title and description, plus a saved-exercise status from 0 to 3
 * that the exercise list uses to choose its button icon.
 */
package com.melvofen.globehydrology.activity;

class Exercise{
	String exerciseTitle;
	int exerciseID;
	String exerciseDescription;
	
	//For Saved Exercises
	int savedExerciseStatus;
	
	//savedExerciseStatus values
	protected static final int NO_SAVED_EXERCISES = 0;
	protected static final int INCOMPLETE_EXERCISE = 1;
	protected static final int FAILED_UPLOADED = 2;
	protected static final int PENDING_UPLOAD = 3;

	public Exercise(int exerciseID, String exerciseTitle, String exerciseDescription) {
		this.exerciseID = exerciseID;
		this.exerciseTitle = exerciseTitle;
		this.exerciseDescription = exerciseDescription;
		this.savedExerciseStatus = NO_SAVED_EXERCISES;
	}
	
	/**
	 * Status only rises, except for a reset to 0: with 3 stored, setting 1 keeps 3, and setting 0
	 * clears it.
	 */
	public void setSavedExerciseStatus(int status){
		if(status == NO_SAVED_EXERCISES){ //Resetting is always allowed.
			this.savedExerciseStatus = status;
		}else if(this.savedExerciseStatus < status){ //Keep the highest status.
			this.savedExerciseStatus = status;
		}
	}
	
	
}
