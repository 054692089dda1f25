package com.melvofen.globehydrology.db;

/**
 * The patient a PatientLookupListener is handed on success. No lookup in this app reads any of
 * its details yet.
 */
public class PatientInfo {
}
