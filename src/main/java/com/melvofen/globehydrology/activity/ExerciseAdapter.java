/*
 * Builds one list row per Exercise in the array, showing its title and a button whose background
 * reflects the saved status. Tapping the row calls Melvofen.startExercise with the exercise id.
 * The button opens SavedExerciseDialog when any saved work exists, and otherwise shows the
 * description in a toast. Because the listeners read exerciseData[position] when tapped, they see
 * any status change made to that array entry afterwards.
 */
package com.melvofen.globehydrology.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melvofen.globehydrology.R;

public class ExerciseAdapter extends ArrayAdapter<Exercise>
{
	private Context context;
	private int layoutID;
	private Exercise[] exerciseData;
	
	private static final String TAG = "ExerciseAdapter";
	
	public ExerciseAdapter(Context context, int layoutID, Exercise[] exerciseData)
	{		
		super(context, layoutID, exerciseData);
		this.context = context;
		this.layoutID = layoutID;
		this.exerciseData = exerciseData;
		
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{	
		// Every call inflates a fresh row and ignores convertView.
		ExerciseHolder holder = new ExerciseHolder();
		// The context given to the constructor must be an Activity, or this cast throws.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();	

		View row = inflater.inflate(layoutID, parent, false);
		
		holder.exerciseTitleView = (TextView) row.findViewById(R.id.exercise_title_view);
		holder.viewSavedExerciseButton = (ImageButton) row.findViewById(R.id.saved_exercise_view_button);
		
		row.setTag(holder);

		Exercise exercise = exerciseData[position];
		
		holder.exerciseTitleView.setText(exercise.exerciseTitle);
		holder.exerciseTitleView.setSelected(true);
		
		holder.viewSavedExerciseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any status from 1 to 3 counts as saved work.
				if(exerciseData[position].savedExerciseStatus > 0){
					SavedExerciseDialog.showDialog(context, exerciseData[position].exerciseID,
							exerciseData[position].exerciseTitle,
							exerciseData[position].exerciseDescription);
				}else{
					Toast.makeText(getContext(), exerciseData[position].exerciseDescription, Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		row.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Melvofen.startExercise(exerciseData[position].exerciseID);
				
			}
		});
		
		// Only PENDING_UPLOAD also gets the rotation animation; a status outside 0 to 3 keeps the
		// layout's own background.
		switch(exerciseData[position].savedExerciseStatus){
		
			case(Exercise.NO_SAVED_EXERCISES):
				holder.viewSavedExerciseButton.setBackgroundResource(R.drawable.acorn_empty_background);
			break;
			case(Exercise.PENDING_UPLOAD):
				holder.viewSavedExerciseButton.setBackgroundResource(R.drawable.acorn_pending_background);

				Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_pending);
				holder.viewSavedExerciseButton.setAnimation(rotate);
			break;
			case(Exercise.FAILED_UPLOADED):
				holder.viewSavedExerciseButton.setBackgroundResource(R.drawable.acorn_failed_background);
			break;
			case(Exercise.INCOMPLETE_EXERCISE):
				holder.viewSavedExerciseButton.setBackgroundResource(R.drawable.acorn_incomplete_background);
			break;
				
		}
		
		return row;
		
	}
	
	static class ExerciseHolder{
		
		int buttonID;
		TextView exerciseTitleView;
		ImageButton viewSavedExerciseButton;
		
	}
}
