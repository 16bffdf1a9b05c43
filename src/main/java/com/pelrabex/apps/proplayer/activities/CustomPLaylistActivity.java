/*
 * Shows one saved custom playlist, named by the "playlist_name" intent extra, in a list that
 * supports dragging and swiping, plays a tapped song through the music service, and shows banner
 * and interstitial ads. syncPlayList reads the serialized ".pplist" file into songs at creation.
 * The same songs object is given to the adapter and is written back by writePlaylist in onDestroy.
 * playlistFile links those steps: a failed read sets it to null, and then nothing is saved. Back
 * navigation logs how long the screen was open and may show the rate-limited interstitial.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gaurav.cdsrecyclerview.CdsItemTouchCallback;
import com.gaurav.cdsrecyclerview.CdsRecyclerView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.adapters.SongSwipeDragAdapter;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class CustomPLaylistActivity extends AppCompatActivity{
    InterstitialAd interstitialAd;
    TextView playListNameView;
    ImageView backView, searchView;
    CdsRecyclerView customPlaylistListView;
    ArrayList<Song> songs;
    ArrayList<String> titles;
    String playlistName = "";
    SongSwipeDragAdapter adapter;
    /**
     * Only its getName() is used to build the ".pplist" path; it is null after a failed read,
     * which stops the save in onDestroy.
     */
    File playlistFile;
    RelativeLayout background;

    private FirebaseAnalytics analytics;
    Bundle logs;
    long startTime, stopTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.custom_playlist_layout);

        analytics = FirebaseAnalytics.getInstance(this);

        startTime = System.currentTimeMillis();

        background = (RelativeLayout) findViewById(R.id.customPlaylistsLayoutBase);
        final SharedPreferences prefs = getSharedPreferences("pro_prefs", MODE_PRIVATE);

        int bg = prefs.getInt("theme_drawables", R.drawable.abstract_colors);

        // Fall back to the first theme if the stored one is unknown
        for(int i=0;i< Constants.drawables.length;i++){
            if(bg== Constants.drawables[i]){
                background.setBackgroundResource(bg);
                break;
            } else if(i== Constants.drawables.length-1){
                background.setBackgroundResource(Constants.drawables[0]);
                prefs.edit().putInt("theme_drawables",Constants.drawables[0]).apply();
            }
        }

        playListNameView = (TextView) findViewById(R.id.playlistNameView);
        backView = (ImageView) findViewById(R.id.backView);
        searchView = (ImageView) findViewById(R.id.searchViewPlaylistSongs);
        customPlaylistListView = (CdsRecyclerView) findViewById(R.id.customPlaylistListView);
        songs = new ArrayList<Song>();

        titles = new ArrayList<String>();

        playlistName = getIntent().getStringExtra("playlist_name");
        playListNameView.setText(playlistName);

        // Later code uses only the last path segment of this file, adding "/" and ".pplist" under
        // CUSTOM_PLAYLISTS_PATH.
        playlistFile = new File(Constants.CUSTOM_PLAYLISTS_PATH + getIntent().getStringExtra("playlist_name"));
        // This must run before the adapter is built, because a successful read points songs at a
        // new list; if the file does not exist, songs stays the empty list created above.
        syncPlayList(playlistFile);

        for(Song s:songs){
            titles.add(s.getTitle());
            System.out.println(":::>"+s.getTitle());
        }

        customPlaylistListView.setHasFixedSize(true);
        customPlaylistListView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter and onDestroy share this same list object, so the list that onDestroy saves
        // is the one the adapter was given.
        adapter = new SongSwipeDragAdapter(this, songs);
        customPlaylistListView.setAdapter(adapter);
        customPlaylistListView.enableItemDrag();
        customPlaylistListView.enableItemSwipe();
        customPlaylistListView.setItemDragCompleteListener(new CdsItemTouchCallback.ItemDragCompleteListener() {
            @Override
            public void onItemDragComplete(int firstPosition, int secondPosition) {
                Song s1 = songs.get(firstPosition);
                Song s2 = songs.get(secondPosition);
            }
        });

        customPlaylistListView.setItemSwipeCompleteListener(new CdsItemTouchCallback.ItemSwipeCompleteListener() {
            @Override
            public void onItemSwipeComplete(int position) {
                System.out.println(">><<"+position);
                for(Song s:songs){
                    System.out.println(">><<"+s.getTitle());
                }
            }
        });

        // The service receives the whole list and the tapped index, so tapping the third row sends
        // position 2 with every song.
        customPlaylistListView.setItemClickListener(new CdsRecyclerView.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent service = new Intent(CustomPLaylistActivity.this, MusicService.class);
                service.putExtra("command","play_from_playlist");
                service.putExtra("play_list",songs);
                service.putExtra("position",position);
                startService(service);
            }
        });


        final AdView adView = (AdView) findViewById(R.id.bannerHome);
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice("FF0703B2696AB3B2BDA61DA6D00B44EA").build();
        adView.loadAd(adRequest);
        // Hidden until loaded; the listener reveals it only when "ad_free" is false.
        adView.setVisibility(View.GONE);

        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if(!prefs.getBoolean("ad_free",false)){
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomPLaylistActivity.this.onBackPressed();
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomPLaylistActivity.this,SongSearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });


        initInterstitial();
    }

    /**
     * Makes sure the PLAYLISTS_PATH directory exists, then serializes the object into
     * CUSTOM_PLAYLISTS_PATH/<name>.pplist, replacing any earlier content; an IOException is
     * printed and then ignored.
     */
    public void writePlaylist(Object playlist,File file) {
        File pool = new File(Constants.PLAYLISTS_PATH);
        if(!pool.exists()){
            // mkdir creates only the final directory and its result is not checked.
            pool.mkdir();
        }
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(Constants.CUSTOM_PLAYLISTS_PATH+"/"+file.getName()+".pplist"));
            oos.writeObject(playlist);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the playlist only when its file exists. On success songs is replaced by the stored
     * list. A missing file changes nothing, so playlistFile stays set and onDestroy creates the
     * file. A read error clears playlistFile.
     */
    public void syncPlayList(File file) {
        File f = new File(Constants.CUSTOM_PLAYLISTS_PATH+"/"+file.getName()+".pplist");
        if(f.exists()){
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(f));
                // Unchecked cast: the file must hold the ArrayList<Song> that writePlaylist
                // stored.
                songs = (ArrayList<Song>) ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
                // an unreadable list is not written over at destroy
                playlistFile = null;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                playlistFile = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This relies on syncPlayList setting playlistFile to null after a failed read, so an
        // unreadable playlist is left as it is.
        if (playlistFile != null) {
            writePlaylist(songs, playlistFile);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The slide runs left-in and right-out, the reverse of the slide used when this screen
        // opens SongSearchActivity.
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);

        stopTime = System.currentTimeMillis();
        showInterstitialAd();

        if(analytics!=null){
            logs = new Bundle();
            logs.putString(FirebaseAnalytics.Param.ITEM_NAME, getClass().getName());
            // Long division truncates to whole seconds before the float is stored: 5999 ms logs
            // 5.0.
            logs.putFloat("activity_time",(stopTime-startTime)/1000L);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logs);
            System.out.println("???Sent.");
        } else {
            // If analytics is null it is created here, and then the same event is logged as in the
            // branch above.
            analytics = FirebaseAnalytics.getInstance(this);
            logs = new Bundle();
            logs.putString(FirebaseAnalytics.Param.ITEM_NAME, getClass().getName());
            logs.putFloat("activity_time",(stopTime-startTime)/1000L);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logs);
            System.out.println("???Sent.");
        }
    }

    /**
     * Started in onCreate so an ad can finish loading before back navigation asks for it.
     */
    public void initInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(""+getString(R.string.interstitial_ad_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private void showInterstitialAd() {
        final SharedPreferences prefs = getSharedPreferences("pro_prefs", MODE_PRIVATE);

        // Show at most one interstitial every four minutes
        if((System.currentTimeMillis() - prefs.getLong("prev_interstitial_time",0))>=240000) {
            // The four-minute gap is 240000 ms, measured from "prev_interstitial_time" in
            // "pro_prefs". That key is shared with ArtistActivity, so one limit covers both
            // screens.
            if(!prefs.getBoolean("ad_free",false)) {
                if(interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        prefs.edit().putLong("prev_interstitial_time",System.currentTimeMillis()).commit();
                    }
                }
            }
        }
    }
}
