/*
 * Lists every audio file from the device media store and lets the user filter, play, queue, share
 * or web-search them. A worker thread fills songList from a MediaStore cursor, then builds a
 * NewSongAdapter over that same list and posts it to the ListView on the main thread. Typed text
 * goes to the adapter's filter, and row clicks index back into songList. Multi-selection lives in
 * the adapter's multiSelectList, which the play-all, queue-all and share buttons read and which a
 * second polling thread summarises in detailsView. Every playback action is an Intent to
 * MusicService carrying a "command" string extra.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.NewSongAdapter;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SongSearchActivity extends AppCompatActivity {
    ArrayList<Song> songList;
    ListView songListView;
    NewSongAdapter songAdapter;
    EditText searchText;
    ImageView cancelSearch,sortView, addAllToQueueView, playAllView, shareMultipleView;
    LinearLayout background;
    SharedPreferences prefs;
    /**
     * Copy of the long-pressed row, set in the long-click listener and read later by the Play next
     * and Add to queue menu actions.
     */
    Song selectedSong;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the worker threads run where views may be touched.
     */
    Handler handler = new Handler();
    TextView detailsView,webSearchTextView;
    /**
     * Runs until onDestroy interrupts it; the interrupt ends its loop through the
     * InterruptedException thrown from sleep.
     */
    Thread detailsThread;
    /**
     * Query for the web search link. It starts as "songs" to match the link's default text and
     * takes the typed text on every edit.
     */
    String searchItem = "songs";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.search_activity);
        songListView = (ListView) findViewById(R.id.searchResultListView);
        searchText = (EditText) findViewById(R.id.songSearchText);
        cancelSearch = (ImageView) findViewById(R.id.cancelSearch);
        background = (LinearLayout) findViewById(R.id.search_activity_base);
        sortView = (ImageView) findViewById(R.id.sortView);
        webSearchTextView = (TextView) findViewById(R.id.webSearchTextView);
        webSearchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a search URL from the current query, URL-encoded so spaces and symbols
                // survive, asks for 10 results, and hands it to whichever app handles ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.google.com/search?q="
                                +Uri.encode(searchItem)+"&num=10"));
                startActivity(i);
            }
        });
        sortView.setVisibility(View.GONE);
        prefs = getSharedPreferences("pro_prefs", MODE_PRIVATE);
        // The stored background may be a resource id that is not in Constants.drawables, so the
        // loop checks it against every entry before using it.
        int bg = prefs.getInt("theme_drawables", R.drawable.abstract_colors);
        for (int i = 0; i < Constants.drawables.length; i++) {
            if (bg == Constants.drawables[i]) {
                background.setBackgroundResource(bg);
                break;
            }
            else {
                // Falls back only after the last entry has also failed to match, then saves the
                // first drawable so the next start matches at once. With three drawables and an
                // unknown id, i=0 and i=1 do nothing and i=2 applies and stores drawables[0].
                if (i == Constants.drawables.length - 1) {
                    background.setBackgroundResource(Constants.drawables[0]);
                    prefs.edit().putInt("theme_drawables", Constants.drawables[0]).apply();
                }
            }
        }
        addAllToQueueView = (ImageView) findViewById(R.id.addAllToQueueView);
        playAllView = (ImageView) findViewById(R.id.playAllView);
        shareMultipleView = (ImageView) findViewById(R.id.shareMultiple);
        detailsView = (TextView) findViewById(R.id.detailsView);
        // Polls the multi-selection and shows its count and total size.
        detailsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checks twice a second. The panel is only posted to when the summed size is above
                // zero, so with no selection it keeps whatever it last showed.
                while (true) {
                    if (songAdapter != null && songAdapter.multiSelectList != null &&
                    songAdapter.multiSelectList.size() > 0) {
                        long size = 0;
                        ArrayList<Song> selected = songAdapter.multiSelectList;
                        synchronized (selected) {
                            for (int t = 0; t < selected.size(); t++) {
                                // File.length() returns 0 for a path that does not exist, so
                                // such files add nothing to the total.
                                size += new File(selected.get(t).getPath()).length();
                            }
                        }
                        if (size > 0) {
                            final long finalSize = size;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    detailsView.setVisibility(View.VISIBLE);
                                    // Shows whole megabytes by integer division: 5,000,000 bytes
                                    // divided by 1,048,576 shows 4 MB, and any total under 1 MB
                                    // shows 0 MB.
                                    detailsView.setText(songAdapter.multiSelectList.size()+
                                            " files selected, " +
                                            finalSize / (1024*1024) + " MB");
                                }
                            });
                        }
                    }
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        detailsThread.start();
        shareMultipleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songAdapter != null && songAdapter.multiSelectList != null
                        && songAdapter.multiSelectList.size() > 0) {
                    ArrayList<String> filesToSend = new ArrayList<>();
                    for (Song s : songAdapter.multiSelectList) {
                        filesToSend.add(s.getPath());
                        System.out.println("==path==>"+s.getPath());
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putExtra(Intent.EXTRA_SUBJECT,"Share multiple music:");
                    intent.setType("audio/*");
                    ArrayList<Uri> files = new ArrayList<Uri>();
                    for(String path : filesToSend ) {
                        File file = new File(path);
                        Uri uri = Uri.fromFile(file);
                        files.add(uri);
                        System.out.println("==uri==>"+uri);
                    }
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    startActivity(intent);
                }
            }
        });
        playAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens while the loader thread has not yet assigned songAdapter; once
                // it exists, an empty selection gives a toast instead of a service call.
                if (songAdapter != null && songAdapter.multiSelectList != null) {
                    if (songAdapter.multiSelectList.size() > 0) {
                        Intent intent = new Intent(SongSearchActivity.this,MusicService.class);
                        // The whole selection goes to MusicService as one play list under the
                        // "play_whole_album" command.
                        intent.putExtra("command","play_whole_album");
                        intent.putExtra("play_list",songAdapter.multiSelectList);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(SongSearchActivity.this,"No song selected.",Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });
        addAllToQueueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songAdapter != null && songAdapter.multiSelectList != null) {
                    if (songAdapter.multiSelectList.size() > 0) {
                        Intent intent = new Intent(SongSearchActivity.this,MusicService.class);
                        intent.putExtra("command","add_to_queue_multiple");
                        intent.putExtra("multiple_songs",songAdapter.multiSelectList);
                        startService(intent);
                        // The toast wording is singular for exactly one song and plural for more.
                        if (songAdapter.multiSelectList.size() == 1) {
                            Toast.makeText(SongSearchActivity.this,songAdapter.multiSelectList.size()+
                                    " song added to queue.",Toast.LENGTH_SHORT)
                                    .show();
                        }
                        else {
                            if (songAdapter.multiSelectList.size() > 1) {
                                Toast.makeText(SongSearchActivity.this,songAdapter.multiSelectList.size()+
                                        " songs added to queue.",Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }
                    else {
                        Toast.makeText(SongSearchActivity.this,"No song selected.",Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The link text shows the typed query, or the default "songs" when the box is
                // empty.
                if (s.length() > 0) {
                    webSearchTextView.setText("Search for \""+s+"\" on the web");
                }
                else {
                    webSearchTextView.setText("Search for \"songs\" on the web");
                }
                searchItem = s.toString();
                // Filtering works on the text lower-cased with the default locale.
                if (songAdapter != null) {
                    songAdapter.filter(searchText.getText().toString().
                            toLowerCase(Locale.getDefault()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        songList = new ArrayList<Song>();
        // Loads the library off the main thread because the MediaStore query walks every audio
        // row.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // All three permissions must already be granted. Otherwise the activity closes,
                // opens MainActivity and shows a toast through the main-thread handler.
                if (checkReadExternalPermission() && checkWriteExternalPermission()
                        && checkMicrophonePermission()) {
                    getAllSongs();
                }
                else {
                    finish();
                    startActivity(new Intent(SongSearchActivity.this,
                            MainActivity.class));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SongSearchActivity.this,
                                    "Please grant the permissions to start using the app.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // The adapter wraps songList itself, so the rows loaded above are what it shows
                // and filters.
                songAdapter = new NewSongAdapter(getApplicationContext(),songList);
                songAdapter.setAnimCode(0);
                songAdapter.setActivity(SongSearchActivity.this);
                // setAdapter touches the ListView, so it is posted to the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        songListView.setAdapter(songAdapter);
                    }
                });
                songAdapter.setDetailsView(detailsView);
            }
        }).start();
        detailsView.setVisibility(View.GONE);
        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The song at the clicked position is sent to MusicService to play and also passed
                // to SongPlayingActivity.
                Intent intent = new Intent(getApplicationContext(), MusicService.class);
                intent.putExtra("command","play_it");
                intent.putExtra("song_object",songList.get(position));
                startService(intent);
                Intent playingIntent = new Intent(SongSearchActivity.this,SongPlayingActivity.class);
                playingIntent.putExtra("song_object",songList.get(position));
                startActivity(playingIntent);
            }
        });
        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap clears the query. A tap on an empty box leaves the screen with the
                // same slide animation as the back key.
                if (searchText.getText().toString().length() > 0) {
                    searchText.setText("");
                }
                else {
                    SongSearchActivity.super.onBackPressed();
                    overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
                }
            }
        });
        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long id) {
                // Builds a new Song from the row's fields. Returning false leaves the long press
                // unconsumed, so other long-press handling still runs.
                selectedSong = new Song(songList.get(i).getId(),songList.get(i).getTitle(),
                        songList.get(i).getArtist(),songList.get(i).getAlbum(),
                        songList.get(i).getAlbumId(),songList.get(i).getDuration(),
                        songList.get(i).getPath());
                System.out.println(selectedSong.getTitle());
                return false;
            }
        });
        songListView.setSelected(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.music_context_menu,menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are matched by their displayed title, so these strings must equal the titles in
        // music_context_menu. Any other item falls through to the superclass.
        switch (item.getTitle().toString()) {
            case "Play next":
                playNext(selectedSong);
                break;
            case "Add to queue":
                addToQueue();
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks MusicService to play the given song after the current one, using the "play_next"
     * command.
     */
    public void playNext(Song song) {
        Intent intent = new Intent(getApplicationContext(), MusicService.class);
        intent.putExtra("command","play_next");
        intent.putExtra("song_object",song);
        startService(intent);
    }

    /**
     * Appends selectedSong, the last long-pressed row, to the MusicService queue.
     */
    public void addToQueue() {
        Intent intent = new Intent(getApplicationContext(), MusicService.class);
        intent.putExtra("command","add_to_queue");
        intent.putExtra("song_object",selectedSong);
        startService(intent);
    }

    /**
     * Reads every audio row on external storage into songList with all columns. Column indexes are
     * looked up once before the loop, and a null or empty cursor leaves the list unchanged.
     */
    public void getAllSongs() {
        ContentResolver songResolver = getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(songUri,null,null,
                null,null);
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            // ALBUM_ID alone uses the throwing lookup, so a missing album id column fails here
            // instead of giving -1.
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
                // Rows with a null album use the Song constructor that takes no album argument.
                if (album != null) {
                    songList.add(new Song(id,title,artist,album,albumId,duration,path));
                    System.out.println(id);
                    System.out.println(title);
                    System.out.println(artist);
                    System.out.println(album);
                }
                else {
                    songList.add(new Song(id,title,artist,albumId,duration,path));
                    System.out.println(id);
                    System.out.println(title);
                    System.out.println(artist);
                }
            }while(musicCursor.moveToNext());
        }
        if (musicCursor != null) {
            musicCursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting stops the polling thread, which otherwise loops forever.
        if (detailsThread != null && detailsThread.isAlive()) {
            detailsThread.interrupt();
        }
    }

    /**
     * The permission checks report whether this app's own process holds each permission. The
     * loader thread needs all three before it reads the media store.
     */
    private boolean checkReadExternalPermission()
    {
        String permission = "android.permission.READ_EXTERNAL_STORAGE";
        int res = checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }
    private boolean checkWriteExternalPermission()
    {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int res = checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }
    private boolean checkMicrophonePermission()
    {
        String permission = "android.permission.RECORD_AUDIO";
        int res = checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }
}
