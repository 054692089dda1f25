/*
 * Wraps one MediaPlayer and the button that drives it. createView prepares the player and returns
 * the button, a click toggles between start and pause, and the completion callback resets the
 * label. The player and button exist only after createView.
 */
package com.melvofen.globehydrology.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

/**
 * Plays an audio resource: its view is one button that plays and pauses it.
 */
public class AudioResourcePlayer implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    private static final String PLAY = "Play";
    private static final String PAUSE = "Pause";

    private final Uri uri;
    private MediaPlayer player;
    private Button button;

    public AudioResourcePlayer(Uri uri) {
        this.uri = uri;
    }

    /** Prepares the player, so a source that can't be played fails here. */
    public View createView(Context context) throws IOException {
        player = new MediaPlayer();
        player.setDataSource(context, uri);
        // prepare is synchronous, so a network source makes this call wait for data on the
        // caller's thread.
        player.prepare();
        // After completion, the next start plays again from the beginning.
        player.setOnCompletionListener(this);
        button = new Button(context);
        button.setText(PLAY);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        // Decides by the player's state rather than the label, so the label can't lead the toggle
        // astray.
        if (player.isPlaying()) {
            player.pause();
            button.setText(PLAY);
        } else {
            player.start();
            button.setText(PAUSE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        button.setText(PLAY);
    }
}
