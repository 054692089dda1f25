/*
 * Checked exception that pairs an APIResultCode with its message, so callers can branch on the
 * code.
 */
package com.melvofen.globehydrology.net;

public class APIException extends Exception {

   private APIResultCode code;

   public APIException(APIResultCode errorCode, String message) {
      super(message);
      code = errorCode;
   }

   public APIResultCode getCode() {
      return code;
   }
}
