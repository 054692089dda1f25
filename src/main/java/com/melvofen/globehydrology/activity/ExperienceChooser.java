/*
 * Shows a dialog that walks the user down a three-level JSON hierarchy read from a raw resource,
 * where each area holds subjects and each subject holds names. Each level shows one button per
 * entry, and a click clears the buttons and builds the next level. The choices are kept in the
 * static fields area, subject and name. The final choice calls save(), which writes all three to
 * the default shared preferences, asks Melvofen.melvofen to reload its database and personalize
 * the view, and then dismisses. onCreate parses the map and passes it to skipTo, which uses the
 * "chooserStartNode" preference to begin at a deeper level.
 */
package com.melvofen.globehydrology.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melvofen.globehydrology.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceChooser extends Dialog {
	private static final String TAG = "ExperienceChooser";

	/**
	 * Key that holds each node's text in the JSON map; the same value labels the button and is
	 * matched against the stored area and subject preferences.
	 */
	private static final String ID_OBJECT = "@id";
	/**
	 * Static, so each new instance overwrites it; show(), save() and the button builders all read
	 * it.
	 */
	private static Context context;
	/**
	 * Shared by every button: full width, height wrapped to content.
	 */
	private final static ViewGroup.LayoutParams params =
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	private LinearLayout experienceChooserView;

	/**
	 * Reparsed on every onCreate and held statically.
	 */
	private static JSONObject encounterMap;

	// these form the base for the specific encounter
	// that we will eventually choose.
	private static String area;
	private static String subject;
	private static String name;

	/**
	 * The value of `type` is the JSON key of the array at that level, such as "Area", while name()
	 * is the text stored under "chooserStartNode"; Node.valueOf throws IllegalArgumentException
	 * for any other stored text.
	 */
	enum Node {
		AREA("Area"), SUBJECT("Subject"), NAME("Name"), ENCOUNTER("Encounter");
		String type;

		Node(String typeString) {
			type = typeString;
		}
	}

	public ExperienceChooser(Context context) {
		super(context);
		ExperienceChooser.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experience_chooser);
		// Must be looked up before skipTo, because every chooser method clears and refills this
		// layout.
		experienceChooserView = (LinearLayout) this.findViewById(R.id.experience_chooser);
		try {
			// Reads the whole resource into one buffer, decodes it with the platform default
			// charset and parses one object shaped like
			// {"Area":[{"@id":..,"Subject":[{"@id":..,"Name":[{"@id":..}]}]}]}.
			InputStream is = context.getResources().openRawResource(R.raw.encounter_map);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			encounterMap = new JSONObject(new String(buffer));

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			skipTo(prefs, encounterMap);
		} catch(IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With a stored start node of ENCOUNTER the dialog is never displayed. The database is
	 * reloaded for the stored name instead, falling back to "Learn With Melvofen".
	 */
	public void show() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (Node.valueOf(prefs.getString("chooserStartNode", Node.AREA.name())) == Node.ENCOUNTER) {
			Log.w(TAG, "show reload db");
			// Does the same reload and personalize as save(), but it neither writes preferences
			// nor shows anything.
			Melvofen.melvofen.doReloadDatabase();
			Melvofen.melvofen.personalizeView(prefs.getString("name", "Learn With Melvofen"));
		} else {
			super.show();
		}
	}

	/**
	 * If the user has partially completed a ExperienceChooser before,
	 * "fast-forward" to the last node in the hierarchy which they've completed
	 * @param prefs the shared preferences
	 * @param encounterMap the map of all encounters available to the user
	 * @throws JSONException
	 */
	private void skipTo(SharedPreferences prefs, JSONObject encounterMap) throws JSONException {
		String startNode = prefs.getString("chooserStartNode", Node.AREA.name());

		switch (Node.valueOf(startNode)) {
		case AREA:
			createAreaChooser(encounterMap.getJSONArray(Node.AREA.type));
			break;
		case SUBJECT:
			// Matches the stored area by @id. If nothing matches, no chooser is built and the
			// dialog stays empty. If several entries match, each one rebuilds the layout and the
			// last one wins.
			area = prefs.getString("area", "");
			JSONArray areaArray = encounterMap.getJSONArray(Node.AREA.type);
			for(int i = 0; i < areaArray.length(); i++) {
				if(((JSONObject)areaArray.get(i)).getString(ID_OBJECT).equals(area)) {
					JSONArray subjectArray = ((JSONObject)areaArray.get(i)).getJSONArray(Node.SUBJECT.type);
					createSubjectChooser(subjectArray);	
				}
			}
			break;
		case NAME:
			subject = prefs.getString("subject", "");
			area = prefs.getString("area", "");
			// Restores both stored keys and then scans the areas and their subjects the same way,
			// building the name buttons for the subject that matches.
			areaArray = encounterMap.getJSONArray(Node.AREA.type);

			for(int i = 0; i < areaArray.length(); i++) {
				if(((JSONObject)areaArray.get(i)).getString(ID_OBJECT).equals(area)) {
					JSONArray subjectArray = ((JSONObject)areaArray.get(i)).getJSONArray(Node.SUBJECT.type);
					for(int j = 0; j < subjectArray.length(); j++) {
						if(((JSONObject)subjectArray.get(j)).getString(ID_OBJECT).equals(subject)) {
							JSONArray nameArray = ((JSONObject)subjectArray.get(j)).getJSONArray(Node.NAME.type);
							createNameChooser(nameArray);
						}
					}
				}
			}
			break;
		case ENCOUNTER:
			name = prefs.getString("name", "");
			subject = prefs.getString("subject", "");
			area = prefs.getString("area", "");
			// Every choice is already stored, so save() rewrites the same three values, reloads
			// and dismisses.
			save();
			break;
		default:
			break;
		}

	}

	private void createAreaChooser(final JSONArray areaArray) throws JSONException {
		setTitle("Please choose an area.");
		experienceChooserView.removeAllViews();
		for(int i = 0; i < areaArray.length(); i++) {
			// A final copy of the loop index, because the anonymous listener can only capture
			// final locals.
			final int id = i;
			Button button = new Button(context);
			final String areaText = areaArray.getJSONObject(i).getString(ID_OBJECT);
			button.setText(areaText);
			experienceChooserView.addView(button, params);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						JSONObject selectedObj = areaArray.getJSONObject(id);
						area = selectedObj.getString(ID_OBJECT);
						JSONArray subjectArray = selectedObj.getJSONArray(Node.SUBJECT.type);
						createSubjectChooser(subjectArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
		}
	}
	/**
	 * Same pattern one level down: a click records subject and builds the name buttons from that
	 * subject's "Name" array.
	 */
	private void createSubjectChooser(final JSONArray subjectArray) throws JSONException {
		setTitle("Please choose a subject.");
		experienceChooserView.removeAllViews();
		for(int i = 0; i < subjectArray.length(); i++) {
			final int id = i;
			Button button = new Button(context);

			final String subjectText = subjectArray.getJSONObject(i).getString(ID_OBJECT);
			button.setText(subjectText);
			experienceChooserView.addView(button, params);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						JSONObject selectedObj = subjectArray.getJSONObject(id);
						subject = selectedObj.getString(ID_OBJECT);
						JSONArray nameArray = selectedObj.getJSONArray(Node.NAME.type);
						createNameChooser(nameArray);
					} catch (JSONException e) {
						e.printStackTrace();

					}
				}
			});
		}
	}

	/**
	 * Last level: a click stores name and finishes through save(), so no further chooser is built.
	 */
	private void createNameChooser(final JSONArray nameArray) throws JSONException {
		setTitle("Please choose an experience.");
		experienceChooserView.removeAllViews();
		for(int i = 0; i < nameArray.length(); i++) {
			final int id = i;
			Button button = new Button(context);
			final String subjectText = nameArray.getJSONObject(i).getString(ID_OBJECT);
			button.setText(subjectText);
			experienceChooserView.addView(button, params);
			button.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						name = nameArray.getJSONObject(id).getString(ID_OBJECT);
						save();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

	/**
	 * Saves first, then reloads, personalizes and dismisses. commit() writes synchronously, so the
	 * three keys are already stored before the reload runs.
	 */
	private void save() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("area", area);
		editor.putString("subject", subject);
		editor.putString("name", name);
		editor.commit();

		//reload db
		Log.w(TAG, "save() reload db");
		Melvofen.melvofen.doReloadDatabase();
		Melvofen.melvofen.personalizeView(name);
		dismiss();
	}
}
