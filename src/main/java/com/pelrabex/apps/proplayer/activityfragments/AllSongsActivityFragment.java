/*
 * Shows the device's audio library in a grid. A background thread loads and sorts the list from
 * the media store, then hands the adapter to the main thread through a shared Handler. A long
 * press copies the tapped song into selectedSong and selectedPos, which every context-menu action
 * reads later, so the long-click handler must run before onContextItemSelected. The toolbar
 * buttons work on the adapter's multiSelectList: play, queue, share, or merge the songs into a
 * serialized favorites file. A polling thread reports the total size of the multi-selection, and
 * onDestroy stops it and logs how long the fragment was alive.
 */
package com.pelrabex.apps.proplayer.activityfragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrabex.apps.proplayer.CommonFunctions;
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.NewSongAdapter;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.activities.SongPlayingActivity;
import com.pelrabex.apps.proplayer.activities.SongsOfAlbumActivity;
import com.pelrabex.apps.proplayer.activities.SongsOfArtistActivity;
import com.pelrabex.apps.proplayer.dialogs.AddToPlaylistDialog;
import com.pelrabex.apps.proplayer.dialogs.EditSongDataDialog;
import com.pelrabex.apps.proplayer.dialogs.SongDetailsDialog;
import com.pelrabex.apps.proplayer.dialogs.SortOptionsDialog;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Fields here are shared between the UI thread, the loader thread started in onCreateView and the
 * size-polling thread. adapter stays null until the loader thread finishes, which is why each
 * toolbar handler and the poller check it before use.
 */
public class AllSongsActivityFragment extends Fragment {
    RelativeLayout background;
    GridView songListView;
    ArrayList<Song> favList;
    View include;
    ImageView playAllView;
    ImageView sortView;
    Song selectedSong;
    /**
     * Built when the fragment object is constructed, so it is bound to that thread's Looper.
     * Worker threads post their view updates through it.
     */
    Handler handler=new Handler();
    NewSongAdapter adapter;
    ImageView addAllToQueueView;
    ArrayList<Song> songList;
    ImageView addToFavs;
    Set<String> deletedSongs;
    private FirebaseAnalytics analytics;
    Bundle logs;
    long startTime;
    long stopTime;
    ImageView shareMultipleView;
    /**
     * sortCode 0 sorts by title, 1 by artist, 2 by album, and 3 keeps the media store order.
     * sortOrderCode 0 means ascending and any other value means descending.
     */
    int sortCode=0;
    int sortOrderCode=0;
    TextView detailsView;
    boolean temp=true;

    Thread detailsThread;
    int selectedPos=0;
    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.all_songs_fragment, container, false);
        analytics=FirebaseAnalytics.getInstance(getActivity());
        startTime=System.currentTimeMillis();


        background = (RelativeLayout) layout.findViewById(R.id.all_songs_activity_base);
        include=layout.findViewById(R.id.customMenuInclude);

        addAllToQueueView = (ImageView) layout.findViewById(R.id.addAllToQueueView);
        playAllView = (ImageView) layout.findViewById(R.id.playAllView);
        shareMultipleView=(ImageView) layout.findViewById(R.id.shareMultiple);
        addToFavs=(ImageView)layout.findViewById(R.id.addToFav);
        sortView=(ImageView)layout.findViewById(R.id.sortView);

        // The theme and sort choices come from the same "pro_prefs" file that getAllSongs reads
        // for removed song ids. The background defaults to abstract_colors when no value was
        // saved.
        SharedPreferences prefs=getActivity().getSharedPreferences("pro_prefs",Context.MODE_PRIVATE);
        int bg=prefs.getInt("theme_drawables",R.drawable.abstract_colors);
        sortCode=prefs.getInt("sort_code",0);
        sortOrderCode=prefs.getInt("sort_order_code", 0);

        // getStringSet returns the null default when the key is absent, so deletedSongs may be
        // null.
        deletedSongs=prefs.getStringSet("deleted_ids",null);

        // The saved background is applied only if it matches an entry in Constants.drawables. If
        // the loop reaches the last index without a match, it applies the first entry and saves it
        // back. For a three-entry table and an unknown stored value, that happens at i=2. If the
        // table is empty, the loop body never runs and no background is set.
        for(int i=0;i<Constants.drawables.length;i++)
        {
            if(bg==Constants.drawables[i])
            {
                background.setBackgroundResource(bg);
                break;
            }
            else
            {
                if(i==Constants.drawables.length-1)
                {
                    background.setBackgroundResource(Constants.drawables[0]);
                    prefs.edit().putInt("theme_drawables", Constants.drawables[0]).apply();
                }
            }
        }

        songListView = (GridView) layout.findViewById(R.id.songListView);

        favList=new ArrayList<>();
        detailsView=(TextView)layout.findViewById(R.id.detailsView);
        detailsView.setVisibility(View.GONE);
        // detailsThread is an instance field, so when this fragment builds its view again the
        // earlier poller is interrupted before a new one starts.
        if(detailsThread!=null){
            detailsThread.interrupt();
        }
        detailsThread=new Thread(new Runnable() {
            @Override
            public void run() {
                while (true){
                    // Each pass does nothing until the adapter exists and at least one song is
                    // multi-selected. Nothing in this loop hides detailsView once it has been
                    // shown.
                    if(adapter!=null&&adapter.multiSelectList!=null&&adapter.multiSelectList.size()>0){
                        long size=0;
                        ArrayList<Song> selected=adapter.multiSelectList;
                        // Sizes come from File.length on each song path, which gives 0 for a file
                        // that does not exist. The sum is taken while holding the selection list's
                        // monitor.
                        synchronized (selected){
                            for(int t=0;t<selected.size();t++){
                                size+=new File(selected.get(t).getPath()).length();
                            }
                        }
                        final long finalSize = size;
                        // The label changes only when the total is positive. Megabytes come from
                        // integer division, so 3 files totalling 5,500,000 bytes read "3 files
                        // selected, 5 MB". The count is read again when the posted runnable runs.
                        if(size>0){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    detailsView.setVisibility(View.VISIBLE);
                                    detailsView.setText(adapter.multiSelectList.size()+" files selected, "+ finalSize/(1024*1024)+" MB");
                                }
                            });

                        }
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // interrupted from onDestroy, or when a new view starts its own thread: stop polling
                        return;
                    }

                }
            }
        });
        detailsThread.start();
        // Only opens the dialog. This view reads sort_code and sort_order_code only in
        // onCreateView.
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SortOptionsDialog dialog=new SortOptionsDialog(getActivity());
                dialog.show();
            }
        });

        addToFavs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(adapter!=null&&adapter.multiSelectList!=null){
                    if(adapter.multiSelectList.size()>0){
                        // If the favorites file cannot be read, the handler returns with no change
                        // and no toast, so the file is not rewritten from a partial list.
                        if(!syncFavList()){
                            return;
                        }
                        // First drops favorites whose id matches a selected song. The second loop
                        // then appends each selected song after clearing isSelected, so the stored
                        // copies are not marked as selected.
                        for(Song s:adapter.multiSelectList){
                            for(int i=0;i<favList.size();i++){
                                if(s.getId()==favList.get(i).getId()){
                                    favList.remove(i);
                                }
                            }
                        }
                        for(Song s:adapter.multiSelectList)
                        {
                            s.isSelected=false;
                            favList.add(s);
                        }
                        // Replaces the whole favorites file with the merged list. A write failure
                        // is only logged, so the success toast still appears.
                        writeFavList();

                        Toast.makeText(getActivity(),adapter.multiSelectList.size()+" songs added to favorites.",Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getActivity(),"No music selected. Press and hold the music to do multiselect.",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        shareMultipleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(adapter!=null&&adapter.multiSelectList!=null){
                    if(adapter.multiSelectList.size()>0){
                        ArrayList<String> filesToSend=new ArrayList<>();

                        // Songs are shared by raw file path, turned into file-scheme URIs for
                        // ACTION_SEND_MULTIPLE with an audio MIME type.
                        for(Song s:adapter.multiSelectList){
                            filesToSend.add(s.getPath());
                            System.out.println("==path==>"+s.getPath());
                        }
                        Intent intent=new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putExtra(Intent.EXTRA_SUBJECT,"Share multiple music:");
                        intent.setType("audio/*");
                        ArrayList<Uri> files=new ArrayList<>();
                        for(String path: filesToSend){
                            File file=new File(path);
                            Uri uri= Uri.fromFile(file);
                            files.add(uri);
                            System.out.println("==uri==>"+uri);
                        }
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,files);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(getActivity(),"No music selected. Press and hold the music to do multiselect.",Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });

        playAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null selection list plays the whole library. An empty selection list only
                // shows the multiselect hint. Both cases send the "play_whole_album" command with
                // the list under "play_list".
                if(adapter!=null) {
                    if(adapter.multiSelectList!=null){
                        if(adapter.multiSelectList.size()>0){
                            Intent intent=new Intent(getActivity(), MusicService.class);
                            intent.putExtra("command","play_whole_album");
                            intent.putExtra("play_list",adapter.multiSelectList);
                            getActivity().startService(intent);
                        }
                        else {
                            Toast.makeText(getActivity(),"No music selected. Press and hold the music to do multiselect.",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Intent intent=new Intent(getActivity(), MusicService.class);
                        intent.putExtra("command","play_whole_album");
                        intent.putExtra("play_list",songList);
                        getActivity().startService(intent);
                    }
                }
            }
        });
        addAllToQueueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(adapter!=null) {
                    // Acts only when at least one song is multi-selected. The toast says "song"
                    // for exactly one and "songs" for more.
                    if (adapter.multiSelectList != null && adapter.multiSelectList.size() > 0){
                        Intent intent=new Intent(getActivity(), MusicService.class);
                        intent.putExtra("command","add_to_queue_multiple");
                        intent.putExtra("multiple_songs",adapter.multiSelectList);
                        getActivity().startService(intent);
                        if(adapter.multiSelectList.size()==1){
                            Toast.makeText(getActivity(), adapter.multiSelectList.size() +" song added to queue.", Toast.LENGTH_SHORT).show();
                        }
                        else if(adapter.multiSelectList.size()>1){
                            Toast.makeText(getActivity(), adapter.multiSelectList.size() +" songs added to queue.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        // A fresh list is created before the loader thread fills it. The adapter and the click
        // handlers below both index into this same list.
        songList = new ArrayList<Song>();
        // The activity is captured on the UI thread so the loader can start the service and build
        // the adapter without calling getActivity from its own thread.
        final Activity activity=getActivity();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Fills songList with no synchronization. getAllSongs still calls getActivity
                // itself rather than using the captured activity.
                getAllSongs();

                // Each comparator uses String.compareTo, so ordering is case-sensitive, and "Zed"
                // sorts before "abba". Descending order negates the comparison result.
                if(sortCode==0){
                    if(sortOrderCode==0){
                        Collections.sort(songList, new Comparator<Song>() {
                            @Override
                            public int compare(Song lhs, Song rhs) {
                                return lhs.getTitle().compareTo(rhs.getTitle());
                            }
                        });
                    }
                    else {
                        Collections.sort(songList, new Comparator<Song>() {
                            @Override
                            public int compare(Song lhs, Song rhs) {
                                return -(lhs.getTitle().compareTo(rhs.getTitle()));
                            }
                        });
                    }
                    }
                    else if(sortCode==1){
                    if(sortOrderCode==0){
                        Collections.sort(songList, new Comparator<Song>() {
                            @Override
                            public int compare(Song lhs, Song rhs) {
                                return lhs.getArtist().compareTo(rhs.getArtist());
                            }
                        });
                    }
                    else {
                        Collections.sort(songList, new Comparator<Song>() {
                            @Override
                            public int compare(Song lhs, Song rhs) {
                                return -(lhs.getArtist().compareTo(rhs.getArtist()));
                            }
                        });
                    }


                }
                else if(sortCode==2){
                    if(sortOrderCode==0){
                        Collections.sort(songList, new Comparator<Song>() {
                            @Override
                            public int compare(Song lhs, Song rhs) {
                                return lhs.getAlbum().compareTo(rhs.getAlbum());
                            }
                        });
                    }
                    else {
                        Collections.sort(songList, new Comparator<Song>() {
                            @Override
                            public int compare(Song lhs, Song rhs) {
                                return -(lhs.getAlbum().compareTo(rhs.getAlbum()));
                            }
                        });
                    }

                }
                else if(sortCode==3&&sortOrderCode==1){
                    ArrayList<Song> temp=new ArrayList<Song>(songList);
                    songList.clear();
                    for(int i=temp.size()-1;i>=0;i--){
                        songList.add(temp.get(i));
                    }
                }


                // Starts the music service with no command extra once loading is done. The adapter
                // is built on this worker thread, and only setAdapter and the fast-scroll switch
                // are posted to the UI thread.
                Intent intent = new Intent(activity, MusicService.class);
                activity.startService(intent);
                adapter = new NewSongAdapter(activity, songList);
                adapter.setActivity(activity);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        songListView.setAdapter(adapter);
                        // Fast scroll is turned on only when the adapter's animCode is 0.
                        if(adapter.animCode==0){
                            songListView.setFastScrollEnabled(true);
                        }
                        else{
                            songListView.setFastScrollEnabled(false);
                        }
                    }
                });
               songListView.setTextFilterEnabled(true);
            }
        }).start();


        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap plays a song only while the grid has no choice mode. The service gets
                // "play_it" and the playing screen gets the same Song, both under "song_object".
                if(songListView.getChoiceMode()==AbsListView.CHOICE_MODE_NONE) {
                    Intent intent = new Intent(getActivity(), MusicService.class);
                    intent.putExtra("command", "play_it");
                    intent.putExtra("song_object", songList.get(position));
                    getActivity().startService(intent);
                    Intent playingIntent = new Intent(getActivity(), SongPlayingActivity.class);
                    playingIntent.putExtra("song_object", songList.get(position));
                    startActivity(playingIntent);
                }
            }
        });

        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long id) {

                // Copies the tapped song through the seven-argument constructor instead of keeping
                // the list's own object.
                selectedSong = new Song(songList.get(i).getId(), songList.get(i).getTitle(), songList.get(i).getArtist(), songList.get(i).getAlbum(), songList.get(i).getAlbumId(), songList.get(i).getDuration(), songList.get(i).getPath());
                System.out.println("===>" + selectedSong.getPath());
                System.out.println(selectedSong.getTitle());

                selectedPos=i;
                // Returning false leaves the long press unconsumed, so the framework's own
                // long-press handling, such as opening a context menu, can still follow. The menu
                // actions then use the song stored above.
                return false;
            }
        });
        songListView.setSelected(true);

        return layout;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.music_context_menu, menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Actions are chosen by the visible menu title. These strings must match the titles in
        // music_context_menu exactly, and any other title does nothing before the super call.
        switch (item.getTitle().toString())
        {
            case "Play next":
                playNext(selectedSong);
                break;
            case "Add to queue":
                addToQueue();
                break;
            case "Add to playlist":
                addToPlaylist();
                break;
            case "Share":
                shareSong(selectedSong.getPath());
                break;
            case "Delete":
                deleteSelectedSong(selectedSong);
                break;
            case "Set as ringtone":
                setAsRingtone();
                break;
            case "Goto artist":
                gotoArtist();
                break;
            case "Goto album":
                gotoAlbum();
                break;
            case "Details":
                showDetailsDialog();
                break;
            case "Edit music metadata":
                editAlbumArt();
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Opens the metadata editor dialog for the long-pressed song.
     */
    private void editAlbumArt() {
        EditSongDataDialog d=new EditSongDataDialog(getActivity());
        d.setSong(selectedSong);
        d.show();
    }

    /**
     * Shows the details dialog for the song chosen by the last long press.
     */
    private void showDetailsDialog() {
        SongDetailsDialog dialog=new SongDetailsDialog(getActivity());
        dialog.setSong(selectedSong);
        dialog.show();
    }

    /**
     * Opens the album screen, passing only the album name as "album_name".
     */
    private void gotoAlbum() {
        Intent intent=new Intent(getActivity(),SongsOfAlbumActivity.class);
        intent.putExtra("album_name",selectedSong.getAlbum());
        startActivity(intent);
    }

    /**
     * Opens the artist screen, passing only the artist name as "artist_name".
     */
    private void gotoArtist() {
        Intent intent=new Intent(getActivity(),SongsOfArtistActivity.class);
        intent.putExtra("artist_name",selectedSong.getArtist());
        startActivity(intent);
    }

    /**
     * Inserts a new media store row for the song file, flagged as ringtone and alarm but not music
     * or notification. The row's content URI is then set as the default ringtone. The MIME type is
     * written as audio/mp3 whatever the file actually holds.
     */
    private void setAsRingtone() {
        File songFile = new File(selectedSong.getPath());
        if(selectedSong.getPath()!=null){
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, songFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, selectedSong.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.MediaColumns.SIZE, songFile.length());
            values.put(MediaStore.Audio.Media.DURATION,selectedSong.getDuration());
            values.put(MediaStore.Audio.Media.ARTIST,selectedSong.getArtist());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

//Insert it into the database
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(songFile.getAbsolutePath());
            // The row is inserted into the audio table that getContentUriForPath picks for this
            // file's storage volume, and the returned URI is the one made the default ringtone.
            Uri newUri = getActivity().getContentResolver().insert(uri, values);

            RingtoneManager.setActualDefaultRingtoneUri(getActivity(),RingtoneManager.TYPE_RINGTONE,newUri);

        }
    }

    /**
     * Deletes the media store row whose DATA column equals the file's absolute path. The song
     * stays in songList and on the grid until the list is loaded again.
     */
    private void deleteSelectedSong(Song song) {
        File f=new File(song.getPath());
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());
        String toDelete=MediaStore.MediaColumns.DATA + "=?";
        getActivity().getContentResolver().delete(uri, toDelete, new String[]{f.getAbsolutePath()});
    }

    /**
     * Shares one file through a chooser, using a file-scheme URI and an audio MIME type.
     */
    private void shareSong(String sharePath) {
        File f=new File(sharePath);
        Uri uri= Uri.fromFile(f);
        Intent share=new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM,uri);
        startActivity(Intent.createChooser(share, "Share Sound File"));
    }

    /**
     * The dialog takes a list, so the single long-pressed song is wrapped in a new one-element
     * list.
     */
    private void addToPlaylist() {

        AddToPlaylistDialog addToPlaylistDialog = new AddToPlaylistDialog(getActivity());
        ArrayList<Song> temp = new ArrayList<>();
        temp.add(selectedSong);
        addToPlaylistDialog.setList(temp);
        addToPlaylistDialog.show();

    }

    /**
     * Takes the song as a parameter, while addToQueue below always sends selectedSong.
     */
    public void playNext(Song song){
        Intent intent=new Intent(getActivity(), MusicService.class);
        intent.putExtra("command","play_next");
        intent.putExtra("song_object",song);
        getActivity().startService(intent);

    }
    public void addToQueue(){
        Intent intent=new Intent(getActivity(), MusicService.class);
        intent.putExtra("command","add_to_queue");
        intent.putExtra("song_object",selectedSong);
        getActivity().startService(intent);
    }

    /**
     * Queries every row and column of the external audio table and appends the songs to songList
     * without clearing it first. A row is kept only if its duration text parses to more than 1000,
     * so "850" is dropped and "215000" is kept. Durations that fail to parse are skipped silently.
     * Rows with an album use the seven-argument Song constructor, and rows without one use the
     * six-argument form. Ids listed under removed_songs are filtered out afterwards.
     */
    public void getAllSongs()
    {
        ContentResolver songResolver = getActivity().getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        Set<String> ids=new HashSet<>();
        SharedPreferences prefs=getActivity().getSharedPreferences("pro_prefs",Context.MODE_PRIVATE);
        Set<String> removedSongs=prefs.getStringSet("removed_songs",null);
        Cursor musicCursor = songResolver.query(uri, null, null, null, null);

        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            // The album id column is looked up with getColumnIndexOrThrow, so a missing column
            // throws here. The other lookups return -1 instead.
            int albumArtColoumn=musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int durationColoumn=musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int pathColoumn=musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            do {
                String title = musicCursor.getString(titleColoumn);
                String artist = musicCursor.getString(artistColoumn);
                String album=musicCursor.getString(albumColoumn);
                long id = musicCursor.getLong(idColoumn);
                long albumId=musicCursor.getLong(albumArtColoumn);
                String duration=musicCursor.getString(durationColoumn);
                String path=musicCursor.getString(pathColoumn);
                if(album!=null&&duration!=null){
                    try {
                        if(Long.parseLong(duration.trim())>1000){
                            songList.add(new Song(id, title, artist, album, albumId,duration,path));
                            System.out.print(title);
                        }
                    }
                    catch (NumberFormatException e){}
                }
                else{
                    try {
                        // Without an album, a null duration is checked here before parsing,
                        // because this branch is also reached when only the duration is null.
                        if(duration!=null&&Long.parseLong(duration.trim())>1000){
                            songList.add(new Song(id,title,artist,albumId,duration,path));
                        }
                    }
                    catch (NumberFormatException e){}
                }
            }
            while (musicCursor.moveToNext());
            // For each stored id string, removes the first song whose id, written as text, equals
            // it. For example, "42" removes the song with id 42. A second song with the same id
            // would stay.
            if(removedSongs!=null){
                for(String strId: removedSongs){
                    for(int j=0;j<songList.size();j++){
                        if((songList.get(j).getId()+"").trim().equals(strId)){
                            songList.remove(j);
                            break;
                        }
                    }
                }
            }
        }
        // The cursor is closed whether or not it had rows.
        if (musicCursor != null) {
            musicCursor.close();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a successful result for request code 1, the chosen image is decoded and re-encoded as
        // PNG, where the quality value 100 has no effect. The bytes are then passed with
        // selectedSong to CommonFunctions.putMetaData.
        if(resultCode==Activity.RESULT_OK&&requestCode==1){
            Uri uri=data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                ByteArrayOutputStream bout=new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG,100,bout);
                byte[] bytes=bout.toByteArray();
                CommonFunctions.putMetaData(getActivity(),selectedSong,bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Reloads favList from the serialized favorites file. A missing file gives an empty list and
     * returns true. Any read, format or class error is logged, leaves favList as it was, and
     * returns false. The cast is unchecked, so the file must hold an ArrayList of Song.
     */
    public boolean syncFavList(){
        try {
            if(new File(Constants.FAVORITES_PATH).exists()){
                ObjectInputStream ois=new ObjectInputStream(new FileInputStream(Constants.FAVORITES_PATH));
                favList =(ArrayList<Song>) ois.readObject();
                ois.close();
            }
            else {
                favList =new ArrayList<>();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (OptionalDataException e){
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Serializes the current favList over the favorites file. Song therefore has to be
     * Serializable. Write errors are only printed.
     */
    public void writeFavList(){
        try {
            ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(Constants.FAVORITES_PATH));
            oos.writeObject(favList);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt wakes the poller in its sleep, and its catch block returns, ending the
        // thread.
        if(detailsThread!=null&&detailsThread.isAlive()) {
            detailsThread.interrupt();
        }
        // Elapsed time is divided as longs before conversion to float, so 12,900 ms is logged as
        // 12.0 seconds.
        stopTime=System.currentTimeMillis();
        if(analytics!=null){
            logs=new Bundle();
            logs.putString(FirebaseAnalytics.Param.ITEM_NAME,this.getClass().getName());
            logs.putFloat("activity_time",(stopTime-startTime)/1000);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,logs);
            System.out.println("???Sent.");
        }
        else {
            analytics=FirebaseAnalytics.getInstance(getActivity());
            logs=new Bundle();
            logs.putString(FirebaseAnalytics.Param.ITEM_NAME,this.getClass().getName());
            logs.putFloat("activity_time",(stopTime-startTime)/1000);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,logs);
            System.out.println("???Sent.");
        }
    }
}
