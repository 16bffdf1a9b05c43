/*
 * Lists each distinct artist in the device's external audio library, lets the user open one
 * artist's songs or send all of that artist's songs to the music service, and shows banner and
 * interstitial ads. onCreate applies the saved background theme, then loads artists on a worker
 * thread through getAllSongs, sorts them and posts the adapter back to the UI thread through the
 * shared handler. A long press stores selectedArtist before the context menu opens, and
 * onContextItemSelected reads it to build the song list with getArtistSongs. onBackPressed
 * measures the time since startTime, logs it, and first tries the rate-limited interstitial that
 * initInterstitial began loading.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class ArtistActivity extends AppCompatActivity {
    InterstitialAd interstitialAd;
    ListView artistListView;
    ArrayList<String> artists;
    ArrayAdapter adapter;
    ImageView backView, sortView;
    RelativeLayout background;
    /**
     * Created during construction of the activity, so it is bound to the main thread's looper and
     * lets the loader thread hand work back to the UI.
     */
    Handler handler = new Handler();
    /**
     * Starts true because the first load sorts ascending; the sort button reads it to pick the
     * next order and then flips it.
     */
    boolean isAscending = true;
    /**
     * Set by the long-click listener and read later by onContextItemSelected, so it always holds
     * the last artist that was long-pressed.
     */
    String selectedArtist = "";

    private FirebaseAnalytics analytics;
    Bundle logs;
    /**
     * Both are wall-clock milliseconds: startTime is taken in onCreate and stopTime in
     * onBackPressed.
     */
    long startTime, stopTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.artist_activity);

        analytics = FirebaseAnalytics.getInstance(this);

        startTime = System.currentTimeMillis();

        sortView = (ImageView) findViewById(R.id.sortOrderButton);
        backView = (ImageView) findViewById(R.id.backButton);
        background = (RelativeLayout) findViewById(R.id.artist_activity_base);

        final SharedPreferences prefs = getSharedPreferences("pro_prefs", MODE_PRIVATE);

        int bg = prefs.getInt("theme_drawables", R.drawable.abstract_colors);

        // Fall back to the first theme if the stored one is unknown
        for(int i=0;i< Constants.drawables.length;i++){
            // The stored id is applied as soon as it matches an entry; only when the last entry
            // also fails to match does the fallback run. For example, with three themes and an
            // unknown id, i=0 and i=1 do nothing and i=2 applies and saves drawables[0]. With an
            // empty array the loop never runs and the layout keeps its own background.
            if(bg== Constants.drawables[i]){
                background.setBackgroundResource(bg);
                break;
            } else if(i== Constants.drawables.length-1){
                background.setBackgroundResource(Constants.drawables[0]);
                prefs.edit().putInt("theme_drawables",Constants.drawables[0]).apply();
            }
        }

        artists = new ArrayList<String>();
        artistListView = (ListView) findViewById(R.id.artistListView);

        // The media query runs off the UI thread; until the posted runnable sets the adapter, the
        // list stays empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getAllSongs replaces the artists field with a new list, so the sort and the
                // adapter below must read the field after this call.
                getAllSongs();
                Collections.sort(artists, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        // Any comparison that involves a null artist reports equality, so the sort
                        // never calls compareTo on null.
                        if(lhs != null && rhs!= null){
                            return lhs.compareTo(rhs);
                        } else {
                            return 0;
                        }
                    }
                });

                // The adapter wraps the same list object that the sort button later reorders in
                // place, which is why notifyDataSetChanged is enough to show the new order.
                adapter = new ArrayAdapter(getApplicationContext(),android.R.layout.simple_list_item_1,artists);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        artistListView.setAdapter(adapter);
                    }
                });
            }
        }).start();

        artistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ArtistActivity.this,SongsOfArtistActivity.class);
                // position indexes artists, the adapter's own backing list, so it names the row
                // that was tapped.
                intent.putExtra("artist_name",artists.get(position).toString());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        artistListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedArtist = artists.get(position);
                // Returning false leaves the long click unconsumed, so the context menu registered
                // below still opens after selectedArtist is set.
                return false;
            }
        });
        registerForContextMenu(artistListView);

        final AdView adView = (AdView) findViewById(R.id.bannerHome);
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice("FF0703B2696AB3B2BDA61DA6D00B44EA").build();
        adView.loadAd(adRequest);
        // The banner stays hidden until it has loaded; the listener then shows it only when
        // "ad_free" is false.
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
                ArtistActivity.this.onBackPressed();
            }
        });

        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches sort the adapter's list in place. Descending order negates
                // compareTo, so ["A","B"] becomes ["B","A"], and pressing again restores
                // ["A","B"].
                if (isAscending) {
                    Collections.sort(artists, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            if(lhs != null && rhs!= null){
                                return -(lhs.compareTo(rhs));
                            } else {
                                return 0;
                            }
                        }
                    });
                    isAscending = false;
                } else {
                    Collections.sort(artists, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            if(lhs != null && rhs!= null){
                                return lhs.compareTo(rhs);
                            } else {
                                return 0;
                            }
                        }
                    });
                    isAscending = true;
                }
                // The adapter is null until the loader thread assigns it, so a press before
                // loading finishes reorders the list without refreshing the view.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        initInterstitial();
    }

    /**
     * Walks every row of the external audio table and collects its ARTIST value, then removes
     * duplicates through a HashSet and stores the result as a new list. The HashSet loses any
     * order, so callers must sort afterwards; a null artist survives as a single null entry.
     */
    public void getAllSongs() {
        ContentResolver songResolver = getContentResolver();
        Uri songUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(songUri, null, null, null, null);
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            // Unlike getColumnIndex, which returns -1 for a missing column, this call throws
            // IllegalArgumentException.
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            do {
                String title = musicCursor.getString(titleColoumn);
                String artist = musicCursor.getString(artistColoumn);
                String album = musicCursor.getString(albumColoumn);
                long id = musicCursor.getLong(idColoumn);
                long albumId = musicCursor.getLong(albumArtColoumn);
                if(album!=null){
                    artists.add(artist);
                }else{
                    artists.add(artist);
                }
            }
            while (musicCursor.moveToNext());
        }
        // The cursor is closed whether or not it returned any rows.
        if (musicCursor != null) {
            musicCursor.close();
        }
        // Remove duplicate artists
        Set<String> artSet = new HashSet<String>(artists);
        artists = new ArrayList<String>(artSet);
    }

    /**
     * Runs the same full query again and keeps only rows whose ARTIST equals artistName exactly
     * (case-sensitive); rows with a null artist never match. A row that has an album uses the Song
     * constructor that takes the album; the other rows use the constructor without it.
     */
    public ArrayList<Song> getArtistSongs(String artistName) {
        ArrayList<Song> temp = new ArrayList<Song>();
        ContentResolver songResolver = getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(songUri, null, null, null, null);
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int durationColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int pathColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);

            do {
                String title = musicCursor.getString(titleColoumn);
                String artist = musicCursor.getString(artistColoumn);
                String album = musicCursor.getString(albumColoumn);
                long id = musicCursor.getLong(idColoumn);
                long albumId = musicCursor.getLong(albumArtColoumn);
                // Duration is read as a string and passed to Song in that form.
                String duration = musicCursor.getString(durationColoumn);
                String path = musicCursor.getString(pathColoumn);

                if(album!=null){
                    if(artistName.equals(artist)){
                        temp.add(new Song(id,title,artist,album,albumId,duration,path));
                    }
                } else {
                    if(artistName.equals(artist)) {
                        temp.add(new Song(id, title, artist, albumId, duration, path));
                    }
                }
            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null) {
            musicCursor.close();
        }
        return temp;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.artist_activity_context, menu);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Each branch sends MusicService a command string and this artist's songs as an ArrayList
        // extra, which travels as a Serializable. Playing an artist reuses the "play_whole_album"
        // command.
        if(item.getItemId()==R.id.play_whole_artist){
            Intent service = new Intent(getApplicationContext(), MusicService.class);
            service.putExtra("command","play_whole_album");
            service.putExtra("play_list",getArtistSongs(selectedArtist));
            startService(service);
        } else if(item.getItemId()==R.id.add_artist_to_queue){
            Intent service = new Intent(getApplicationContext(), MusicService.class);
            service.putExtra("command","add_to_queue_multiple");
            service.putExtra("multiple_songs",getArtistSongs(selectedArtist));
            startService(service);
        }
        // The superclass result is returned even when one of the two items above was handled.
        return super.onContextItemSelected(item);
    }

    /**
     * The theme is applied again here, so a background changed in another screen takes effect when
     * the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final SharedPreferences prefs = getSharedPreferences("pro_prefs", MODE_PRIVATE);

        int bg = prefs.getInt("theme_drawables", R.drawable.abstract_colors);

        for(int i=0;i< Constants.drawables.length;i++){
            if(bg== Constants.drawables[i]){
                background.setBackgroundResource(bg);
                break;
            } else if(i== Constants.drawables.length-1){
                background.setBackgroundResource(Constants.drawables[0]);
                prefs.edit().putInt("theme_drawables",Constants.drawables[0]).apply();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The activity is already finishing when the transition, the ad and the analytics below
        // run.
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

        stopTime = System.currentTimeMillis();
        showInterstitialAd();

        if(analytics!=null){
            logs = new Bundle();
            logs.putString(FirebaseAnalytics.Param.ITEM_NAME, getClass().getName());
            // The division is on longs, so the seconds are truncated before they become a float:
            // 5999 ms logs 5.0.
            logs.putFloat("activity_time",(stopTime-startTime)/1000L);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logs);
        } else {
            // If analytics is null it is created here, and then the same event is logged as in the
            // branch above.
            analytics = FirebaseAnalytics.getInstance(this);
            logs = new Bundle();
            logs.putString(FirebaseAnalytics.Param.ITEM_NAME, getClass().getName());
            logs.putFloat("activity_time",(stopTime-startTime)/1000L);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logs);
        }
    }

    /**
     * Called at the end of onCreate so the ad can load while the user browses; showInterstitialAd
     * only shows it once isLoaded reports true.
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
            // 240000 ms is four minutes. When no time has been saved yet the default of 0 makes
            // the gap large enough to pass. Any screen that writes "prev_interstitial_time" to
            // "pro_prefs" shares this limit.
            if(!prefs.getBoolean("ad_free",false)) {
                if(interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        // The time is recorded only after an ad is actually shown, and commit
                        // writes it synchronously.
                        prefs.edit().putLong("prev_interstitial_time",System.currentTimeMillis()).commit();
                    }
                }
            }
        }
    }
}
