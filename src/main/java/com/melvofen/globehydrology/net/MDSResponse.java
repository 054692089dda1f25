/*
 * Holds a response's status, code and typed data; succeeded and failed each test status for one
 * exact string, so any other status, including the default "none", makes both false.
 */
package com.melvofen.globehydrology.net;

public class MDSResponse<T> {
   
   private static final String SUCCESS_STRING = "SUCCESS";
   private static final String FAILURE_STRING = "FAILURE";

   private String status = "none";
   private String code = "";
   private T data = null;

   MDSResponse() {

   }

   public boolean succeeded() {
      return SUCCESS_STRING.equals(status);
   }

   public boolean failed() {
      return FAILURE_STRING.equals(status);
   }

   public T getData() {
      return data;
   }

   public String getCode() {
      return code;
   }

}
