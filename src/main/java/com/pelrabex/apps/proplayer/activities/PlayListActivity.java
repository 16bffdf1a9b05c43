/*
 * The queue: the now-playing list read from Constants.PLAYLIST_FILE_PATH. A tap plays that entry,
 * a long-press drag reorders the queue and a swipe removes an entry; each change goes to
 * MusicService, which rewrites the file.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.gaurav.cdsrecyclerview.CdsItemTouchCallback;
import com.gaurav.cdsrecyclerview.CdsRecyclerView;
import com.pelrabex.apps.proplayer.CommonFunctions;
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.adapters.PlaylistSwipDragAdapter;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class PlayListActivity extends AppCompatActivity {
    CdsRecyclerView playlistView;
    /**
     * Replaced by syncNowPlaying with the list read from the file. The adapter and every listener
     * below share that same list object.
     */
    ArrayList<Song> nowPlaying;
    RelativeLayout background;
    SharedPreferences prefs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.playlist_activity);

        background = (RelativeLayout) findViewById(R.id.playlistActivityBase);
        prefs = getSharedPreferences("pro_prefs", MODE_PRIVATE);
        CommonFunctions.setThemeBackground(this, background);

        nowPlaying = new ArrayList<>();
        // Must run before the adapter is made, as it swaps the field for a new list; an adapter
        // built first would keep the empty one.
        syncNowPlaying();
        playlistView = (CdsRecyclerView) findViewById(R.id.playlistRecyclerView);
        playlistView.setLayoutManager(new LinearLayoutManager(this));
        playlistView.setAdapter(new PlaylistSwipDragAdapter(this, nowPlaying));
        playlistView.enableItemDrag();
        playlistView.enableItemSwipe();
        // The whole queue and the tapped index go to the service, so it can play from that entry
        // on.
        playlistView.setItemClickListener(new CdsRecyclerView.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The tapped entry is the playing one now, for a later drag's position.
                for (Song s : nowPlaying)
                    s.isPLaying = false;
                nowPlaying.get(position).isPLaying = true;
                Intent intent = new Intent(PlayListActivity.this, MusicService.class);
                intent.putExtra("command", "play_from_playlist");
                intent.putExtra("play_list", nowPlaying);
                intent.putExtra("position", position);
                startService(intent);
            }
        });
        playlistView.setItemDragCompleteListener(new CdsItemTouchCallback.ItemDragCompleteListener() {
            @Override
            public void onItemDragComplete(int firstPosition, int secondPosition) {
                // The reordered list is sent whole, with the playing song's new index, so the
                // service can save both and keep the current track in place.
                Intent intent = new Intent(PlayListActivity.this, MusicService.class);
                intent.putExtra("command", "changed_playlist");
                intent.putExtra("playlist", nowPlaying);
                intent.putExtra("position", getPlayingPosition());
                startService(intent);
            }
        });
        playlistView.setItemSwipeCompleteListener(new CdsItemTouchCallback.ItemSwipeCompleteListener() {
            @Override
            public void onItemSwipeComplete(int position) {
                // Only the index is sent. The service takes the entry out of its own copy of the
                // queue.
                Intent intent = new Intent(PlayListActivity.this, MusicService.class);
                intent.putExtra("command", "remove_from_position");
                intent.putExtra("position", position);
                startService(intent);
            }
        });
    }

    /**
     * Where the playing song stands in the reordered queue: the entry that the service marked as
     * playing, else the position it last saved.
     */
    private int getPlayingPosition() {
        // The first flagged entry wins. A list read from the file may carry no flag, and then the
        // saved position is used.
        for (int i = 0; i < nowPlaying.size(); i++) {
            if (nowPlaying.get(i).isPLaying) {
                return i;
            }
        }
        // With no flag and nothing saved this is 0, the top of the queue.
        return prefs.getInt("playlist_position", 0);
    }

    /**
     * If the file is missing, or reading or casting it fails, nowPlaying stays as the list it held
     * before, which is empty when called from onCreate.
     */
    public void syncNowPlaying() {
        if (new File(Constants.PLAYLIST_FILE_PATH).exists()) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(Constants.PLAYLIST_FILE_PATH));
                nowPlaying = (ArrayList<Song>) ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
