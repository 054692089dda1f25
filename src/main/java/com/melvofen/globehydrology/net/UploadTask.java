/*
 * Uploads one picture in the background as a multipart HTTP POST. The constructor fixes the file
 * name and orientation. doInBackground sends the first byte array together with those values,
 * reads the whole reply and logs it. Network and encoding failures are swallowed, so the caller
 * gets no signal of success or failure. The client's connections are always shut down when the
 * call ends. onProgressUpdate runs on the UI thread and shows its first message as a toast.
 */
package com.melvofen.globehydrology.net;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.melvofen.globehydrology.activity.Melvofen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

class UploadTask extends AsyncTask<byte[], String, Void> {
   private static final String TAG = "UploadTask";
   /**
    * Built once in the constructor and sent twice: as the "name" part and as the file name of the
    * picture part.
    */
   private String filename;
   private int orientation;

   /**
    * @param savedProcedureId
    *           Procedure string ID
    * @param elementId
    *           Element string ID
    * @param binaryGuid
    *           GUID as a string representation
    * @param orientation
    *           picture orientation sent along with the upload
    */
   public UploadTask(String savedProcedureId, String elementId, String binaryGuid, int orientation) {
      // For example, the IDs "p1", "e2" and "g3" give "p1-e2-g3.jpg"; the parts are joined with no
      // escaping.
      filename = savedProcedureId + "-" + elementId + "-" + binaryGuid + ".jpg";
      this.orientation = orientation;
   }

   /**
    * Only pictures[0] is sent and any further arrays are ignored. With no arguments, the size log
    * before the try throws ArrayIndexOutOfBoundsException.
    */
   @Override
   protected Void doInBackground(byte[]... pictures) {
      String url = "https://www.upload-host.example/ftp/upload.php";
      HttpClient httpClient = new DefaultHttpClient();
      HttpPost httpPost = new HttpPost(url);

      /*
      * Upload the picture bytes as a multipart post and log the server reply.
      */
      Log.e(TAG, "Size of picture is: " + pictures[0].length);
      try {
         MultipartEntity mpe = new MultipartEntity();

         // The three parts must go on the same entity, because execute sends them together as one
         // request body.
         ContentBody cbFilename = new StringBody(filename);
         ContentBody cbPicture = new ByteArrayBody(pictures[0], filename);
         // Appending "" turns the int into its decimal text, so 90 is sent as "90".
         ContentBody cbOrientation = new StringBody(orientation + "");

         // These part names are what the receiving endpoint sees, so renaming one changes the
         // request that the endpoint gets.
         mpe.addPart("name", cbFilename);
         mpe.addPart("pic", cbPicture);
         mpe.addPart("orientation", cbOrientation);

         httpPost.setEntity(mpe);
         HttpResponse res = httpClient.execute(httpPost);
         HttpEntity resEntity = res.getEntity();
         InputStream inputStream = resEntity.getContent();
         // The reply is decoded as ISO-8859-1 through an 8-character buffer. Each line gets a
         // newline appended, so the logged text ends with one whenever the reply is not empty.
         BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
         StringBuilder sb = new StringBuilder();
         String line = null;
         while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
         }

         inputStream.close();
         Log.e(TAG, sb.toString());
      }
      catch (UnsupportedEncodingException e) {
         // upload failures are ignored
      }
      catch (IOException e) {
         // upload failures are ignored
      }
      finally {
         // Runs after success and after failure. The client is created anew on each call, so each
         // execution owns the client it shuts down here.
         httpClient.getConnectionManager().shutdown();
      }

      // The result type is Void, so null is the only possible value.
      return null;
   }

   /**
    * Uses the static Melvofen.melvofen as the toast's context, so that field must be set before
    * progress is published.
    */
   @Override
   protected void onProgressUpdate(String... message) {
      Toast.makeText(Melvofen.melvofen, message[0] + "\n\n\nTHIS IS FOR TESTING ONLY!!", Toast.LENGTH_LONG).show();

   }
}
