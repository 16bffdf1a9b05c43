/*
 * Lists each distinct artist name found in the device's audio media table, sorted, and lets the
 * user open one artist's songs or, through a long-press context menu, play or queue all of that
 * artist's songs via MusicService. onCreateView applies the saved background theme, then starts a
 * worker thread that fills `artists` through getAllSongs, sorts it and posts the adapter to the
 * main thread through `handler`. A long click records `selectedArtist`, which
 * onContextItemSelected later hands to getArtistSongs to rebuild that artist's song list from a
 * fresh media query.
 */
package com.pelrabex.apps.proplayer.activityfragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.activities.SongsOfArtistActivity;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class ArtistsActivityFragment extends Fragment {

    ListView artistListView;
    ArrayList<String> artists;
    ArrayAdapter adapter;
    RelativeLayout background;
    /**
     * Created with the fragment on the main thread, so runnables posted to it run there; the
     * worker thread uses it to attach the adapter.
     */
    Handler handler = new Handler();
    long startTime;
    long stopTime;
    boolean isAscending = true;
    Bundle logs;
    private FirebaseAnalytics analytics;
    /**
     * Written by the long-click listener and read by onContextItemSelected, so it must be set
     * before the context menu item is handled.
     */
    String selectedArtist = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.artist_activity, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        startTime = System.currentTimeMillis();
        background = (RelativeLayout) layout.findViewById(R.id.artist_activity_base);
        final SharedPreferences prefs = getActivity().getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        // Falls back to R.drawable.abstract_colors when nothing has been stored yet.
        final int bg = prefs.getInt("theme_drawables", R.drawable.abstract_colors);
        // Accepts the stored drawable only if it appears in Constants.drawables; if the loop
        // reaches the last index without a match, it shows Constants.drawables[0] and saves it, so
        // a stale id is replaced once and then matches on later runs. An empty array sets no
        // background at all.
        for (int i = 0; i < Constants.drawables.length; i++) {
            if (bg == Constants.drawables[i]) {
                background.setBackgroundResource(bg);
                break;
            } else {
                if (i == Constants.drawables.length-1) {
                    background.setBackgroundResource(Constants.drawables[0]);
                    prefs.edit().putInt("theme_drawables", Constants.drawables[0]).apply();
                }
            }
        }
        artists = new ArrayList<String>();
        artistListView = (ListView) layout.findViewById(R.id.artistListView);


        // The media query runs off the main thread; only the final setAdapter is posted back,
        // because views may only be touched on the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                getAllSongs();
                // Plain String.compareTo, so ordering is by character code and case-sensitive:
                // "Zed" sorts before "abba".
                Collections.sort(artists, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareTo(rhs);
                    }
                });
                // The adapter wraps the same list that was just sorted, so a list position maps
                // directly to an index in `artists`.
                adapter = new ArrayAdapter(layout.getContext(), R.layout.my_simple_list_item_textview, artists);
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

                Intent intent = new Intent(getActivity(), SongsOfArtistActivity.class);
                // Passes the exact artist string, which SongsOfArtistActivity receives under the
                // "artist_name" key.
                intent.putExtra("artist_name", artists.get(position).toString());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right_activity, R.anim.slide_out_left_activity);

            }

        });

        artistListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the event unconsumed, so the context menu registered
                // below still opens; the artist is captured first so the menu action knows which
                // row was pressed.
                selectedArtist = artists.get(position);
                return false;
            }
        });

        registerForContextMenu(artistListView);

        // The banner lives in the host activity's layout rather than this fragment's, so the
        // activity must already contain bannerHome when this view is created.
        AdView adView = (AdView) getActivity().findViewById(R.id.bannerHome);
        // The request marks one device as a test device.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("FF0703B2696AB3B2BDA61DA6D00B44EA").build();

        adView.loadAd(adRequest);
        return layout;
    }

    /**
     * Reads every row of the external audio table with all columns and no selection, collecting
     * the ARTIST value of each row; the album check does not change the outcome, since both
     * branches add the artist. A null cursor or an empty table leaves the list empty.
     */
    public void getAllSongs() {

        ContentResolver songResolver = getActivity().getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(uri, null, null, null, null);

        if (musicCursor != null && musicCursor.moveToFirst()) {

            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            // Unlike the other lookups, which return -1 for a missing column, this one throws if
            // ALBUM_ID is absent.
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);

            do {
                String title = musicCursor.getString(titleColoumn);
                String artist = musicCursor.getString(artistColoumn);
                String album = musicCursor.getString(albumColoumn);
                long id = musicCursor.getLong(idColoumn);
                long albumId = musicCursor.getLong(albumArtColoumn);

                if (album != null) {

                    artists.add(artist);
                } else {

                    artists.add(artist);
                }
            } while (musicCursor.moveToNext());
        }
        if (musicCursor != null) {
            musicCursor.close();
        }

        // drop duplicate artist names
        Set<String> artSet = new HashSet<String>(artists);
        // Replaces the field with a new list in HashSet order, so ["A", "B", "A"] becomes two
        // entries in no fixed order; callers must sort afterwards and must build the adapter from
        // this new list, as onCreateView does.
        artists = new ArrayList<String>(artSet);
    }


    /**
     * Rescans the whole audio table and keeps rows whose ARTIST equals artistName exactly
     * (case-sensitive, so "abba" does not match "ABBA"); rows with a null artist never match. Rows
     * without an album use the Song constructor that omits it. Returns an empty list when the
     * cursor is null or nothing matches. It runs on the calling thread, which is the main thread
     * when invoked from the context menu.
     */
    public ArrayList<Song> getArtistSongs(String artistName) {

        ArrayList<Song> temp = new ArrayList<>();
        ContentResolver songResolver = getActivity().getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(uri, null, null, null, null);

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
                String duration = musicCursor.getString(durationColoumn);
                String path = musicCursor.getString(pathColoumn);

                if (album != null) {
                    if (artistName.equals(artist))
                        temp.add(new Song(id, title, artist, album, albumId, duration, path));
                } else {
                    if (artistName.equals(artist))
                        temp.add(new Song(id, title, artist, albumId, duration, path));
                }
            } while (musicCursor.moveToNext());
        }
        if (musicCursor != null) {
            musicCursor.close();
        }
        return temp;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.artist_activity_context, menu);
    }

    /**
     * Both actions send the selected artist's songs to MusicService as an ArrayList extra; because
     * ArrayList resolves to the Serializable overload of putExtra, every Song in it must be
     * serializable when the intent is marshalled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.play_whole_artist){

            Intent intent = new Intent(getActivity(),MusicService.class);
            // Playing a whole artist reuses the service's "play_whole_album" command, with the
            // songs under the "play_list" key.
            intent.putExtra("command", "play_whole_album");
            intent.putExtra("play_list", getArtistSongs(selectedArtist));
            getActivity().startService(intent);
        }else if(item.getItemId() == R.id.add_artist_to_queue){

            Intent intent = new Intent(getActivity(),MusicService.class);
            // Queueing uses a different command and puts the songs under "multiple_songs" rather
            // than "play_list".
            intent.putExtra("command", "add_to_queue_multiple");
            intent.putExtra("multiple_songs", getArtistSongs(selectedArtist));
            getActivity().startService(intent);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences prefs = getActivity().getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        final int bg = prefs.getInt("theme_drawables", R.drawable.abstract_colors);
        for (int i = 0; i < Constants.drawables.length; i++) {
            if (bg == Constants.drawables[i]) {
                background.setBackgroundResource(bg);
                break;
            } else {
                if (i == Constants.drawables.length-1) {
                    background.setBackgroundResource(Constants.drawables[0]);
                    prefs.edit().putInt("theme_drawables", Constants.drawables[0]).apply();
                }
            }
        }
    }
}
