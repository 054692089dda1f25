/*
 * Holds just two outcomes, SUCCESS and FAILURE, with no finer reason for a failure.
 */
package com.melvofen.globehydrology.net;

/**
 * Why an API call failed, as carried by an APIException.
 */
public enum APIResultCode {
    SUCCESS, FAILURE
}
