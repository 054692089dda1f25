/*
 * Displays one EducationResource passed as a parcelable extra, building a view for it from its
 * mediatype and adding it to the media container. Web addresses and HTML go into
 * JavaScript-enabled WebViews, video plays in a VideoView, audio gets an AudioResourcePlayer view,
 * images go into a zoomable TouchImageView with a reset button, and plain text goes into a
 * TextView. Any exception while building the view shows a short toast and leaves the screen with
 * whatever was added so far.
 */
package com.melvofen.globehydrology.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.melvofen.globehydrology.R;
import com.melvofen.globehydrology.media.AudioResourcePlayer;
import com.melvofen.globehydrology.media.EducationResource;
import com.melvofen.globehydrology.util.HelloWebViewClient;
import com.melvofen.library.views.TouchImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class EducationResourceViewer extends Activity{
	Context context = null;
	VideoView videoPlayer= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.resource_viewer);

		TextView title;
		
		// Determine what resource it is and display appropriately. 
	
		Intent intent = getIntent();
		// The caller must supply this extra; the lookups on it run before the try block.
		EducationResource edR = intent.getParcelableExtra("EducationResource");
		Uri uri = edR.sourceUri();
		
		title = (TextView) findViewById(R.id.tittlet);
		title.setText(edR.name);
		
		Button back = (Button) findViewById(R.id.done_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		LinearLayout container = (LinearLayout) findViewById(R.id.media_container);
		
		try{
			// The checks run in order: the first two need the exact type, the rest match by
			// prefix, so "text/plain; charset=UTF-8" still counts as plain text, and an unmatched
			// type leaves the container empty.
			if(edR.mediatype.equals("application/url")){
				WebView webView = new WebView(context);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.loadUrl(edR.src);
				webView.setWebViewClient(new HelloWebViewClient(context));

				container.addView(webView, new ViewGroup.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			}else if(edR.mediatype.equals("text/html")){
					//Without a source URI read the page from the assets, otherwise load the URI
					WebView webView = new WebView(context);
					webView.getSettings().setJavaScriptEnabled(true);
					// This is an identity comparison, so assets are used only when sourceUri()
					// returns the Uri.EMPTY constant itself.
					if(uri == Uri.EMPTY){
						
						// Here src is an asset path; the file is decoded as UTF-8 in
						// 2048-character chunks and collected into one string.
						InputStream in = getResources().getAssets().open(edR.src);
				        Writer writer = new StringWriter();
				        char[] buffer = new char[2048];
				        Reader reader = new BufferedReader(
				                new InputStreamReader(in, "UTF-8"));
				        int n;
				        while ((n = reader.read(buffer)) != -1) {
				            writer.write(buffer, 0, n);
				        }
				        String data = writer.toString();
				        in.close();
						
						// The page loads from the string itself, so it is not tied to an address.
						webView.loadData(data,"text/html",null);
						
					}else{
							webView.loadUrl(uri.toString());
					}
					webView.setWebViewClient(new HelloWebViewClient(context));

					container.addView(webView, new ViewGroup.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}else if(edR.mediatype.startsWith("video/")){
				videoPlayer = new VideoView(context);
				// Playback starts right away with no media controls attached.
				videoPlayer.setVideoURI(uri);
				container.addView(videoPlayer, new ViewGroup.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				videoPlayer.start();
			}else if(edR.mediatype.startsWith("audio/")){
				container.setGravity(Gravity.CENTER);
				AudioResourcePlayer audioPlayer = new AudioResourcePlayer(uri);
				View playerView = audioPlayer.createView(context);
				playerView.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				container.addView(playerView,new ViewGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}else if(edR.mediatype.startsWith("image/")){	
				
				// The stream is closed as soon as the drawable has been decoded from it.
				InputStream in = getContentResolver().openInputStream(uri);
				Drawable d= Drawable.createFromStream(in, null);
				in.close();
				final TouchImageView image = new TouchImageView(context);
				image.setDrawable(d);
				
				// The button goes into the outer RelativeLayout at its bottom-right corner, not
				// into the media container, so it floats over the image.
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.resource_viewer_layout);
				Button fullSizeButton = new Button(context);
				fullSizeButton.setText("Snap to original size");
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				fullSizeButton.setLayoutParams(params);
				fullSizeButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						image.snapToOriginalSize();
						
					}
				});
				rl.addView(fullSizeButton);
				
				
				container.addView(image, new ViewGroup.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				
				
			}else if(edR.mediatype.startsWith("text/plain")){
				
				
				
				TextView tv = new TextView(context);
				// Plain text shows the resource's value field, not its src.
				tv.setText(edR.value);
				container.addView(tv, new ViewGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		}catch(Exception e) {
			Toast.makeText(this, "Oops! Something went terribly wrong.", Toast.LENGTH_SHORT).show();
		}

	}
}
