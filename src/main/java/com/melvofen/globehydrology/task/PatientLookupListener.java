/*
 * Callbacks reporting a patient lookup: the found PatientInfo, or a failure reason.
 */
package com.melvofen.globehydrology.task;

import com.melvofen.globehydrology.db.PatientInfo;

public interface PatientLookupListener {
	
	void onPatientLookupSuccess(PatientInfo patient);
	
	void onPatientLookupFailure(String reason);
	
}
