/*
 * Hosts a ShuffleView in a transparent window and, once the dialog stops, starts random playback
 * and opens the now-playing screen. The view is handed this dialog through setDialog and can
 * record a song with setSong. onStop acts only when a song was recorded.
 */
package com.pelrabex.apps.proplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.pelrabex.apps.proplayer.CustomViews.ShuffleView;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.activities.SongPlayingActivity;
import com.pelrabex.apps.proplayer.services.MusicService;

public class MyShuffleDialog extends Dialog {

    Song song;
    Activity activity;

    public MyShuffleDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent background lets the custom view draw its own shape without the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ShuffleView sv = new ShuffleView(activity);
        sv.setDialog(this);
        setContentView(sv);
    }

    /**
     * Only the "play_random" command extra is sent to MusicService; the song argument is not put
     * into the intent.
     */
    public void playSongUsingService(Song song) {
        Intent intent = new Intent(activity, MusicService.class);
        intent.putExtra("command", "play_random");
        activity.startService(intent);

        Intent playingIntent = new Intent(activity, SongPlayingActivity.class);
        playingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(playingIntent);
        activity.overridePendingTransition(R.anim.zoom_in_new, R.anim.zoom_out);
    }

    public void setSong(Song song) {
        this.song = song;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stop with no stored song, such as closing the dialog before any song was set, launches
        // nothing.
        if (song != null) {
            playSongUsingService(song);
        }
    }
}
