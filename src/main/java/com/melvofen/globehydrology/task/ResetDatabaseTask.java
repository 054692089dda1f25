/*
 * Works on an AsyncTask thread. It empties both tables through the provider, walks the raw
 * encounter_map JSON down by the area, subject and name preferences, and inserts one exercise row
 * for each raw resource the chosen entry names. Each XML is parsed before it is inserted, so a bad
 * file stops the loading and the task returns false. The Context kept from the constructor is used
 * only for the toast on the main thread; the work itself uses the Context passed to execute.
 */
package com.melvofen.globehydrology.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.melvofen.globehydrology.R;
import com.melvofen.globehydrology.db.MocaDB;
import com.melvofen.globehydrology.procedure.Procedure;
import com.melvofen.globehydrology.util.MocaUtil;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes every exercise and saved exercise, then loads the exercises that the stored experience
 * (area, subject, name) lists in the encounter map.
 */
public class ResetDatabaseTask extends AsyncTask<Context, Void, Boolean> {

    private static final String TAG = "ResetDatabaseTask";
    private final Context context;

    public ResetDatabaseTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        Context c = params[0];
        ContentResolver resolver = c.getContentResolver();
        // The deletes run before the map is read, so after a failed load the tables hold only the
        // exercises inserted before the failure.
        resolver.delete(MocaDB.SavedProcedureSQLFormat.CONTENT_URI, null, null);
        resolver.delete(MocaDB.ProcedureSQLFormat.CONTENT_URI, null, null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        try {
            JSONArray encounters = findEncounters(new JSONObject(readRaw(c, R.raw.encounter_map)),
                    prefs.getString("area", ""), prefs.getString("subject", ""), prefs.getString("name", ""));
            // Cancelling stops between files, and the rows already inserted stay.
            for (int i = 0; i < encounters.length() && !isCancelled(); i++) {
                // The Encounter entries are raw resource names; getIdentifier returns 0 for a name
                // with no resource, and openRawResource then throws.
                int id = c.getResources().getIdentifier(encounters.getString(i), "raw", c.getPackageName());
                String xml = readRaw(c, id);
                // Parsed only to check the XML and read its title and author; the raw XML is what
                // gets stored.
                Procedure procedure = Procedure.fromXMLString(xml);
                ContentValues values = new ContentValues();
                values.put("title", procedure.getTitle());
                values.put("author", procedure.getAuthor());
                values.put("procedure", xml);
                resolver.insert(MocaDB.ProcedureSQLFormat.CONTENT_URI, values);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not load the exercises: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        // Nothing is shown on success.
        if (!loaded) {
            Toast.makeText(context, "Could not load the exercises of this experience.", Toast.LENGTH_LONG).show();
        }
    }

    /** The Encounter list of the map's entry for area, subject and name. */
    static JSONArray findEncounters(JSONObject map, String area, String subject, String name) throws JSONException {
        JSONObject node = find(map.getJSONArray("Area"), area);
        node = find(node.getJSONArray("Subject"), subject);
        node = find(node.getJSONArray("Name"), name);
        return node.getJSONArray("Encounter");
    }

    /**
     * Returns the first match; a preference with no matching entry throws, so the whole load
     * fails.
     */
    private static JSONObject find(JSONArray entries, String id) throws JSONException {
        for (int i = 0; i < entries.length(); i++) {
            // getString throws for an entry without @id, which also ends the load.
            if (entries.getJSONObject(i).getString("@id").equals(id)) {
                return entries.getJSONObject(i);
            }
        }
        throw new JSONException("No entry \"" + id + "\" in the encounter map");
    }

    private static String readRaw(Context c, int id) throws IOException {
        return MocaUtil.readString(c.getResources().openRawResource(id));
    }
}
