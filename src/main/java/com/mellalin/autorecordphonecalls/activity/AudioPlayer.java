/*
 * Plays one recording file, whose path comes through the intent. Playback starts as soon as the
 * screen opens, and one button toggles pause and resume. The MediaPlayer lives as long as the
 * activity and is released in onDestroy.
 */
package com.mellalin.autorecordphonecalls.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mellalin.autorecordphonecalls.R;
import com.mellalin.autorecordphonecalls.model.Record;

import java.io.IOException;

/**
 * Plays one recording, with a single play and pause button and the number as title.
 */
public class AudioPlayer extends AppCompatActivity {
    public MediaPlayer player;

    /**
     * Started for result with request code 15, so the caller learns when the player closes.
     */
    public static void start(Activity activity, Record record) {
        activity.startActivityForResult(new Intent(activity, AudioPlayer.class)
                .putExtra("path", record.getFile().getPath())
                .putExtra("number", record.getNumber()), 15);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("number"));
        Button playButton = new Button(this);
        setContentView(playButton);

        player = new MediaPlayer();
        try {
            // Both extras come from start(). A missing or unreadable file makes setDataSource or
            // prepare throw, which ends the screen with a toast before any listener is set.
            player.setDataSource(getIntent().getStringExtra("path"));
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, R.string.can_not_play, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        playButton.setText(player.isPlaying() ? R.string.pause : R.string.play);
        // After the end, MediaPlayer.start plays the file again from the beginning, so resetting
        // the label to play lets the next tap replay it.
        player.setOnCompletionListener(mediaPlayer -> playButton.setText(R.string.play));
        playButton.setOnClickListener(view -> {
            if (player.isPlaying()) {
                player.pause();
                playButton.setText(R.string.play);
            } else {
                player.start();
                playButton.setText(R.string.pause);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This also runs after finish() on the failure path, so the player created in onCreate is
        // freed there too.
        player.release();
        super.onDestroy();
    }
}
