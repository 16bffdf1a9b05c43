/*
 * Shows the songs of the album named by the "album_name" extra, read from the media store and
 * sorted by title, over the user's saved background, with a banner and an interstitial ad like
 * SongsOfGenresActivity. SongsOfArtistActivity is this screen matched on the artist instead.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pelrabex.apps.proplayer.CommonFunctions;
import com.pelrabex.apps.proplayer.NewSongAdapter;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;

import java.util.ArrayList;

public class SongsOfAlbumActivity extends AppCompatActivity {

    TextView nameView;
    ListView songsView;
    ArrayList<Song> songs;
    NewSongAdapter adapter;
    RelativeLayout background;
    InterstitialAd interstitialAd;

    /**
     * The audio column matched against the value of the extra named here.
     */
    String column = MediaStore.Audio.Media.ALBUM;
    String extra = "album_name";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Reuses the genre songs layout, which is why the view ids below carry genre names.
        setContentView(R.layout.songs_of_genres);

        background = (RelativeLayout) findViewById(R.id.songsOfGenresBase);
        final SharedPreferences prefs = getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        CommonFunctions.setThemeBackground(this, background);

        // With no extra, the layout's own title stays and getSongs returns at once, leaving the
        // list empty.
        String name = getIntent().getStringExtra(extra);
        nameView = (TextView) findViewById(R.id.genreNameView);
        if (name != null) {
            nameView.setText(name);
        }
        songsView = (ListView) findViewById(R.id.songsOfGenresListView);
        songs = new ArrayList<>();
        // Fills the list before the adapter is built over it.
        getSongs(name);

        adapter = new NewSongAdapter(this, songs);
        adapter.setActivity(this);
        songsView.setAdapter(adapter);

        // The banner is requested at once but kept hidden. It only shows once loaded, and then
        // only if ad_free is not set.
        final AdView adView = (AdView) findViewById(R.id.bannerHome);
        adView.loadAd(new AdRequest.Builder().addTestDevice("FF0703B2696AB3B2BDA61DA6D00B44EA").build());
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (!prefs.getBoolean("ad_free", false)) adView.setVisibility(View.VISIBLE);
            }
        });
        // Loaded ahead of time so it can be ready when the user goes back.
        initInterstitial();
    }

    private void getSongs(String name) {
        if (name == null) {
            return;
        }
        // The name is bound to the ? placeholder rather than pasted into the selection, so quotes
        // in an album name cannot break the query. Rows come back in title order.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                column + " = ?", new String[]{name}, MediaStore.Audio.Media.TITLE);
        if (cursor != null && cursor.moveToFirst()) {
            int idColoumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColoumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColoumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColoumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            // Unlike the other lookups, this one throws if the album id column is missing.
            int albumArtColoumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int durationColoumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int pathColoumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            do {
                // The album name decides which Song constructor is used: rows without one use the
                // form that takes no album.
                String album = cursor.getString(albumColoumn);
                if (album != null) {
                    songs.add(new Song(cursor.getLong(idColoumn), cursor.getString(titleColoumn),
                            cursor.getString(artistColoumn), album, cursor.getLong(albumArtColoumn),
                            cursor.getString(durationColoumn), cursor.getString(pathColoumn)));
                } else {
                    songs.add(new Song(cursor.getLong(idColoumn), cursor.getString(titleColoumn),
                            cursor.getString(artistColoumn), cursor.getLong(albumArtColoumn),
                            cursor.getString(durationColoumn), cursor.getString(pathColoumn)));
                }
            } while (cursor.moveToNext());
        }
        // Closed even when the query returned no rows.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        // Runs as the screen is closing, and shows an ad only if the checks in showInterstitialAd
        // pass.
        showInterstitialAd();
    }

    public void initInterstitial() {
        interstitialAd = new InterstitialAd(this);
        // Takes the ad unit id from the app's string resources.
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_id) + "");
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * A call 100 s after the last show stops at the time check, since 100000 < 240000. ad_free
     * stops it too, and so does an ad that has not finished loading.
     */
    private void showInterstitialAd() {
        SharedPreferences prefs = getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        // at most one interstitial every four minutes
        if (System.currentTimeMillis() - prefs.getLong("prev_interstitial_time", 0) < 240000L) return;
        if (prefs.getBoolean("ad_free", false)) return;
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            // The time is stored only when an ad really shows, so an ad that was not ready does
            // not start a new wait. commit() writes it at once, before the screen goes away.
            prefs.edit().putLong("prev_interstitial_time", System.currentTimeMillis()).commit();
        }
    }
}
