/*
 * Lets the user search the device's audio library and start a song from the results. onCreate
 * loads every track from MediaStore into songList through getAllSongs, sorts it by title, wraps it
 * in a SongAdapter and re-filters that adapter on every keystroke. A tap sends the chosen Song to
 * MusicService with "play_it" and opens SongPlayingActivity with the same object. A long press
 * only copies the song into selectedSong. getAllSongs appends to songList, so it relies on
 * onCreate creating a fresh list first.
 */
package com.pelrabex.apps.proplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.SongAdapter;
import com.pelrabex.apps.proplayer.activities.SongPlayingActivity;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SearchDialog extends Dialog {

    ArrayList<Song> songList;
    SongAdapter adapter;
    Song selectedSong;

    Handler handler = new Handler();
    Context context;
    Activity activity;

    EditText searchText;
    ListView searchResultListView;

    public SearchDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // This is the application context, not an activity context, so activities started through
        // it need FLAG_ACTIVITY_NEW_TASK.
        context = activity.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_search_dialog);

        searchText = (EditText) findViewById(R.id.searchText);
        searchResultListView = (ListView) findViewById(R.id.searchResultListView);

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is lower-cased in the default locale and passed with the "all" mode.
                // adapter is only assigned further down in onCreate, and this watcher fires only
                // when the user types, after onCreate has finished.
                String query = searchText.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filter(query, "all");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        songList = new ArrayList<>();
        getAllSongs();
        // String.compareTo is case-sensitive, so "Zoo" sorts before "apple" because uppercase code
        // points come first. A song with a null title would throw here.
        Collections.sort(songList, new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });
        adapter = new SongAdapter(getContext(), songList);
        searchResultListView.setAdapter(adapter);

        searchResultListView.setTextFilterEnabled(true);
        searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(context, MusicService.class);
                intent.putExtra("command", "play_it");
                // The song is looked up by its click position in songList.
                intent.putExtra("song_object", songList.get(position));
                context.startService(intent);

                Intent playingIntent = new Intent(activity, SongPlayingActivity.class);
                playingIntent.putExtra("song_object", songList.get(position));
                // setFlags replaces any existing flags. NEW_TASK is needed because the activity is
                // started from the application context.
                playingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(playingIntent);
            }
        });

        searchResultListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long id) {

                // A new Song is built field by field from the pressed entry. Returning false
                // leaves the long press unconsumed.
                selectedSong = new Song(songList.get(i).getId(), songList.get(i).getTitle(), songList.get(i).getArtist(),
                        songList.get(i).getAlbum(), songList.get(i).getAlbumId(), songList.get(i).getDuration(), songList.get(i).getPath());
                System.out.println(selectedSong.getTitle());
                return false;
            }
        });
    }

    public void getAllSongs() {

        ContentResolver songResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A null projection and null selection fetch every column of every audio row.
        Cursor musicCursor = songResolver.query(uri, null, null, null, null);

        // A null cursor or an empty library leaves songList empty.
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            // Unlike the other columns, a missing album id column throws IllegalArgumentException
            // instead of giving -1.
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int durationColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int pathColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);

            do {
                String title = musicCursor.getString(titleColoumn);
                String artist = musicCursor.getString(artistColoumn);
                String album = musicCursor.getString(albumColoumn);
                long id = musicCursor.getLong(idColoumn);
                String duration = musicCursor.getString(durationColoumn);
                long albumId = musicCursor.getLong(albumArtColoumn);
                String path = musicCursor.getString(pathColoumn);

                // Rows with no album use the Song constructor that takes no album value.
                if (album != null) {
                    songList.add(new Song(id, title, artist, album, albumId, duration, path));
                    System.out.print(title + ":" + duration);

                } else {
                    songList.add(new Song(id, title, artist, albumId, duration, path));
                    System.out.print(title + ":" + duration);
                    System.out.println(id);
                    System.out.println(title);
                    System.out.println(artist);
                }

            } while (musicCursor.moveToNext());
        }
    }
}
