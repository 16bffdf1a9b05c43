/*
 * The "All songs" screen. Its content is AllSongsActivityFragment, which lists every song and holds
 * the sort, play-all, queue, favourite and share controls; this activity only hosts it full screen.
 */
package com.pelrabex.apps.proplayer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.activityfragments.AllSongsActivityFragment;

public class AllSongsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.all_songs_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.allSongsFragmentContainer, new AllSongsActivityFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
