/*
 * Shows a video fullscreen in a VideoView built in code, with an optional text label added over it
 * from the intent's extras. The activity talks to its starter only through local broadcasts. It
 * sends one when playback completes and one on each touch down, and it listens for a stop
 * broadcast that ends playback and finishes it. The stop receiver is registered in onCreate and
 * unregistered in onDestroy, so it is registered for as long as the activity exists.
 */
package com.dlabs.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bibi.pet.games.explorer.world.R;

/**
 * Plays the video given in the logoSplashUri extra fullscreen, with the label of the labelText
 * extras over it when given. Tells MainActivity of the end and of a touch, and stops on its request,
 * through local broadcasts.
 */
public class VideoViewActivity extends Activity {
    private VideoView videoView;
    private BroadcastReceiver stopReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The VideoView becomes the content view, so a label added later with addContentView
        // stacks above it in the same window.
        videoView = new VideoView(this);
        setContentView(videoView);

        String labelText = intent.getStringExtra("labelText");
        if (labelText != null) {
            TextView label = new TextView(this);
            label.setText(labelText);
            // labelFontId is 0 when the game's font has no font resource: the default font stays
            int labelFontId = intent.getIntExtra("labelFontId", 0);
            if (labelFontId != 0)
                label.setTypeface(getResources().getFont(labelFontId));
            // size and position are in pixels, like the overlay images of MainActivity
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, intent.getFloatExtra("labelFontSize", 0));
            // Each colour channel defaults to 0 when its extra is missing, so an absent colour
            // gives black text; each channel should be in 0..255.
            label.setTextColor(Color.rgb(intent.getIntExtra("labelColor_R", 0),
                    intent.getIntExtra("labelColor_G", 0), intent.getIntExtra("labelColor_B", 0)));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // The cast truncates the float position toward zero, e.g. a position of 12.7 becomes a
            // 12 pixel margin.
            params.leftMargin = (int) intent.getFloatExtra("labelPosX", 0);
            params.topMargin = (int) intent.getFloatExtra("labelPosY", 0);
            addContentView(label, params);
        }

        // The listener broadcasts first and then finishes, so the completion intent goes out while
        // the activity still exists.
        videoView.setOnCompletionListener(mediaPlayer -> {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getString(R.string.videosplash_complete)));
            finish();
        });

        // The receiver stops playback before finishing, so the player is released at once rather
        // than when the activity is destroyed.
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                videoView.stopPlayback();
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).
                registerReceiver(stopReceiver, new IntentFilter(getString(R.string.videosplash_stop)));

        // Both listeners and the stop receiver are in place before playback starts, so neither an
        // early completion nor an early stop request is missed.
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("logoSplashUri")));
        videoView.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN broadcasts, so one touch gives one broadcast and not one per move or up
        // event; returning true consumes every touch event.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getString(R.string.videosplash_touched)));
        return true;
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate; without it the LocalBroadcastManager would
        // keep the receiver, and this activity through it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        super.onDestroy();
    }
}
