package com.melvofen.globehydrology.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.melvofen.globehydrology.R;

/**
 * Plays the splash video once, then closes.
 */
public class SplashScreen extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        VideoView video = (VideoView) findViewById(R.id.VideoView);
        video.setOnCompletionListener(this);
        video.setOnErrorListener(this);
        video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splashlogo3));
        video.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        finish();
        return true;
    }
}
