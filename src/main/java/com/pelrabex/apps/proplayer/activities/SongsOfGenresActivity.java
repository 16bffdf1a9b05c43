/*
 * Shows the songs that belong to one genre over the user's saved background image, with a banner
 * ad and an interstitial ad. The genre's id and name arrive as intent extras. onCreate checks the
 * stored background, reads the extras and fills genresSongs from the media store through getGenreSongs,
 * and only then hands that same list to NewSongAdapter. The "pro_prefs" preferences are shared
 * state: they hold the background choice, the ad_free flag and the time the last interstitial was
 * shown. showInterstitialAd reads them on back press to limit how often ads appear.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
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
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.NewSongAdapter;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SongsOfGenresActivity extends AppCompatActivity {

    TextView genreNameView;
    ListView genresSongsView;
    long genreId;
    /**
     * Filled once by getGenreSongs before the adapter is built, and the adapter is given this same list
     * instance, so nothing needs to notify it afterwards.
     */
    ArrayList<Song> genresSongs;
    NewSongAdapter adapter;
    RelativeLayout background;
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window requests come before setContentView, since a window feature cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.songs_of_genres);

        background = (RelativeLayout) findViewById(R.id.songsOfGenresBase);
        final SharedPreferences prefs = getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        int bg = prefs.getInt("theme_drawables", R.drawable.abstract_colors);

        // Accepts the stored drawable only if it is one of Constants.drawables. When no entry
        // matches, the last iteration falls back to the first entry and saves it. For a
        // three-entry array and a stored id matching none, i runs 0, 1, 2 and the reset happens at
        // i == 2. With an empty array the body never runs and the layout keeps its layout-file
        // background.
        for (int i = 0; i < Constants.drawables.length; i++) {
            if (bg == Constants.drawables[i]) {
                background.setBackgroundResource(bg);
                break;
            } else if (i == Constants.drawables.length - 1) {
                background.setBackgroundResource(Constants.drawables[0]);
                prefs.edit().putInt("theme_drawables", Constants.drawables[0]).apply();
            }
        }

        genreNameView = (TextView) findViewById(R.id.genreNameView);
        String genreName = getIntent().getStringExtra("genre_name");
        if (genreName != null) {
            genreNameView.setText(genreName);
        }
        // Without this extra the id defaults to 0, and getGenreSongs queries the members of genre 0.
        genreId = getIntent().getLongExtra("genre_id", 0);
        genresSongsView = (ListView) findViewById(R.id.songsOfGenresListView);
        genresSongs = new ArrayList<>();
        // Runs synchronously on the UI thread, so the list is complete before the adapter below is
        // created.
        getGenreSongs(genreId);

        adapter = new NewSongAdapter(this, genresSongs);
        adapter.setActivity(this);
        genresSongsView.setAdapter(adapter);

        final AdView adView = (AdView) findViewById(R.id.bannerHome);
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice("FFF07D16CBA2B1D280813A9D3A0EDAAD").build();
        adView.loadAd(adRequest);
        // The banner stays hidden until a load succeeds. The listener then shows it only when
        // ad_free is false, reading the flag at load time rather than at creation.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (!prefs.getBoolean("ad_free", false)) adView.setVisibility(View.VISIBLE);
            }
        });
        initInterstitial();
    }

    /**
     * Queries the members of the given genre on the external volume, turns each row into a Song
     * and sorts the result by title. When the cursor is null or has no rows, nothing is added and
     * the list stays empty.
     */
    private void getGenreSongs(long genreId) {
        final String[] projection = new String[]{MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.Genres.Members.ARTIST,
                MediaStore.Audio.Genres.Members._ID,
                MediaStore.Audio.Genres.Members.ALBUM,
                MediaStore.Audio.Genres.Members.ALBUM_ID,
                MediaStore.Audio.Genres.Members.DURATION,
                MediaStore.Audio.Genres.Members.DATA};

        String title;
        String artist;
        String album;
        long id;
        long albumArtId;


        final ContentResolver cr = getContentResolver();

        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        Cursor membersCursor = cr.query(uri, projection, null, null, null);

        if (membersCursor != null && membersCursor.moveToFirst()) {
            //get columns
            int idColoumn = membersCursor.getColumnIndex(MediaStore.Audio.Genres.Members._ID);
            int titleColoumn = membersCursor.getColumnIndex(MediaStore.Audio.Genres.Members.TITLE);
            int artistColoumn = membersCursor.getColumnIndex(MediaStore.Audio.Genres.Members.ARTIST);
            int albumColoumn = membersCursor.getColumnIndex(MediaStore.Audio.Genres.Members.ALBUM);
            // Unlike the other lookups, which yield -1 for a missing column, a missing ALBUM_ID
            // column throws here.
            int albumArtColoumn = membersCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.ALBUM_ID);
            int durationColoumn = membersCursor.getColumnIndex(MediaStore.Audio.Genres.Members.DURATION);
            int pathColoumn = membersCursor.getColumnIndex(MediaStore.Audio.Genres.Members.DATA);
            do {
                title = membersCursor.getString(titleColoumn);
                artist = membersCursor.getString(artistColoumn);
                album = membersCursor.getString(albumColoumn);
                id = membersCursor.getLong(idColoumn);
                albumArtId = membersCursor.getLong(albumArtColoumn);
                String duration = membersCursor.getString(durationColoumn);
                String path = membersCursor.getString(pathColoumn);

                // Rows with no album use the Song constructor that takes no album argument.
                if (album != null) {
                    genresSongs.add(new Song(id, title, artist, album, albumArtId, duration, path));
                    System.out.println(id);
                    System.out.println(title);
                    System.out.println(artist);
                    System.out.println(album);
                } else {
                    genresSongs.add(new Song(id, title, artist, albumArtId, duration, path));
                    System.out.println(id);
                    System.out.println(title);
                    System.out.println(artist);
                }
            } while (membersCursor.moveToNext());

            // String.compareTo is case-sensitive, so titles starting with an uppercase letter sort
            // before lowercase ones, e.g. "Zebra" before "apple".
            Collections.sort(genresSongs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().compareTo(b.getTitle());
                }
            });
        }
        if (membersCursor != null) {
            membersCursor.close();
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first; the slide transition and the
        // interstitial are then applied on the way out.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        showInterstitialAd();
    }

    public void initInterstitial() {
        interstitialAd = new InterstitialAd(this);
        // The interstitial is requested here during onCreate because showInterstitialAd only shows
        // an ad that has already finished loading.
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_id) + "");
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    private void showInterstitialAd() {
        SharedPreferences prefs = getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        // at most one interstitial every four minutes
        if (System.currentTimeMillis() - prefs.getLong("prev_interstitial_time", 0) < 240000L) return;
        if (prefs.getBoolean("ad_free", false)) return;

        if (interstitialAd != null) {
            // If the ad has not loaded yet, nothing is shown and the timestamp stays unchanged, so
            // a later back press can still show one.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                prefs.edit().putLong("prev_interstitial_time", System.currentTimeMillis()).commit();
            }
        }
    }
}
