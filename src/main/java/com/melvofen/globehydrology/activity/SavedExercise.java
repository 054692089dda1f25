/*
 * Turns one saved-exercise database row into display text. It maps the numeric upload-queue status
 * to a message, and it reads a user label and a formatted edit time from the stored JSON. The
 * adapter reads these package-private fields directly.
 */
package com.melvofen.globehydrology.activity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class SavedExercise {

    int savedExerciseID;

    String uploadStatus, userID, lastEdited;

    /**
     * Selectors passed to parseExerciseInfo, which parses the JSON once for each field.
     */
    private static final int USER_ID = 0, LAST_EDITED = 1;

    public SavedExercise(int savedExerciseID, int uploadStatus, String exerciseInfo){

        this.savedExerciseID = savedExerciseID;

        this.uploadStatus = parseUploadStatus(uploadStatus);

        userID = parseExerciseInfo(exerciseInfo, USER_ID);

        lastEdited = parseExerciseInfo(exerciseInfo, LAST_EDITED);

    }

    private String parseUploadStatus(int uploadStatus){

        String s;

        // Codes that are not listed become "Error code N", so 7 becomes "Error code 7". Code 0
        // yields the exact text the adapter compares against.
        switch(uploadStatus){
            case 3:
                s = "Uploading...";
                break;

            case 1:
                s = "Waiting for other exercises to finish uploading...";
                break;

            case 4:
                s = "Waiting for wireless connection";
                break;

            case 5:
                s = "Upload failed";
                break;

            case 0:
                s = "Incomplete Exercise";
                break;

            default:
                s = "Error code " + uploadStatus;
                break;
        }

        return s;
    }

    private String parseExerciseInfo(String exerciseInfo, int findThis){
        try {
            JSONTokener tokener = new JSONTokener(exerciseInfo);

            JSONObject answers = new JSONObject(tokener);

            switch(findThis){

                case USER_ID:
                    String userEmail = "email";
                    // A missing "email" key gives "Guest".
                    if(answers.has(userEmail)) {
                        return (String) answers.get(userEmail);
                    } else {
                        return "Guest";
                    }

                case LAST_EDITED:
                    String timeLastEdited = "timeLastUpdated";
                    if(answers.has(timeLastEdited)){
                        // The value is a string of epoch milliseconds. Only JSONException is
                        // caught, so a non-numeric value throws NumberFormatException out of the
                        // constructor.
                        long time = Long.parseLong(answers.getString(timeLastEdited).toString());

                        // Nine M letters produce the full month name, and HH gives 24-hour time,
                        // both in the default locale and time zone.
                        SimpleDateFormat formatter = new SimpleDateFormat("MMMMMMMMM d, yyyy @ HH:mm");
                        return formatter.format(new Date(time));

                    } else {
                        return "";
                    }

                default:
                    break;
            }

        } catch (JSONException e) {

        }

        // Reached when the JSON is malformed or the selector is unknown, leaving the field null.
        return null;
    }

}
