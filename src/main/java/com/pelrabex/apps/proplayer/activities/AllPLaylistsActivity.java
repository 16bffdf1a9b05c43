/*
 * Lists the custom playlists, the *.pplist files that MainActivity counts, with their track counts
 * and lengths, and opens CustomPLaylistActivity with the tapped playlist's name. The list is read
 * again on every resume, so playlists made or changed elsewhere show up.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelrabex.apps.proplayer.AllPlaylistsAdapter;
import com.pelrabex.apps.proplayer.CommonFunctions;
import com.pelrabex.apps.proplayer.PlaylistData;
import com.pelrabex.apps.proplayer.R;

import java.util.ArrayList;

public class AllPLaylistsActivity extends AppCompatActivity {
    ListView playlistsListView;
    /**
     * Replaced on every resume. The click listener reads this field at click time, so a position
     * always indexes the list behind the adapter that is shown.
     */
    ArrayList<PlaylistData> playlists;
    RelativeLayout background;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.all_playlists_activity);

        background = (RelativeLayout) findViewById(R.id.allPlaylistsActivityBase);
        CommonFunctions.setThemeBackground(this, background);

        playlistsListView = (ListView) findViewById(R.id.playlistsListView);
        // Set once here, but clicks only arrive after onResume has filled playlists and set an
        // adapter.
        playlistsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AllPLaylistsActivity.this, CustomPLaylistActivity.class);
                // Only the name is passed, and the next screen finds the playlist by that name.
                intent.putExtra("playlist_name", playlists.get(position).getName());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt from the files each time, so a playlist made, renamed or deleted on another
        // screen shows up on return. Names arrive sorted, so rows are in name order.
        playlists = new ArrayList<>();
        for (String name : CommonFunctions.getPlaylistNames()) {
            playlists.add(new PlaylistData(name));
        }
        // A fresh adapter over the new list, rather than changing the old adapter's data.
        playlistsListView.setAdapter(new AllPlaylistsAdapter(this, playlists));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse of the slide used on the way in.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
