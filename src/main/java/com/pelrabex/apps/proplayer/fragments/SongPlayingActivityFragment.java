/*
 * Drives a landscape now-playing screen. The buttons and the seek bar send commands to
 * MusicService as startService intents with a "command" extra. A receiver for
 * "com.pelrabex.STATUS" broadcasts feeds back the playing Song and its position in milliseconds,
 * and it updates the seek bar in whole seconds, the time labels and, on a track change, the title,
 * artist and art. The queue list is read from a serialized playlist file before the adapter is
 * built.
 */
package com.pelrabex.apps.proplayer.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.NewSongAdapter;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class SongPlayingActivityFragment extends Fragment {

    ImageView albumArtiew;
    ImageView preButtonView;
    ImageView playPauseButtonView;
    ImageView nextButtonView;
    TextView timeElaspedView;
    SeekBar musicSeekBar;
    TextView totalTimeView;
    TextView titleView;
    TextView artistView;
    ListView nowPlayingView;
    NewSongAdapter adapter;
    /**
     * Local guess of the service state, starting as playing; only the play/pause button flips it,
     * and status broadcasts never change it.
     */
    boolean isPaused = false;
    /**
     * True only between the start and end of a touch on the seek bar, so the receiver's own
     * setProgress calls outside a drag send no seek command.
     */
    boolean isUserInput = false;
    /**
     * Last reported position in seconds, not milliseconds, so it is multiplied by 1000 before it
     * is passed to getLength.
     */
    int lastPos = 0;
    IntentFilter statusFilter;
    BroadcastReceiver statusReceiver;
    Song currentSong;
    ArrayList<Song> nowPlaying;
    /**
     * Stays 0 until the first status broadcast is handled, then becomes 10; it acts only as a
     * first-time flag.
     */
    int temp = 0;
    /**
     * Song from the previous broadcast; its id is compared with each new song's id to detect a
     * track change.
     */
    Song prevSong = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.song_playing_layout_landscape, container, false);
        albumArtiew = (ImageView) v.findViewById(R.id.albumArtViewLandscape);
        preButtonView = (ImageView) v.findViewById(R.id.preButtonLandscape);
        playPauseButtonView = (ImageView) v.findViewById(R.id.playPauseButtonLandscape);
        nextButtonView = (ImageView) v.findViewById(R.id.nextButtonLandscape);
        titleView = (TextView) v.findViewById(R.id.titleViewLandscape);
        artistView = (TextView) v.findViewById(R.id.artistViewLandscape);
        timeElaspedView = (TextView) v.findViewById(R.id.timeElaspedViewLandscape);
        totalTimeView = (TextView) v.findViewById(R.id.totalTimeViewLandscape);
        nowPlayingView = (ListView) v.findViewById(R.id.nowPlayingListviewLandscape);
        musicSeekBar = (SeekBar) v.findViewById(R.id.musicSeekbarLandscape);

        // Starts as an empty list so the adapter gets a list even when the playlist file is
        // missing or unreadable.
        nowPlaying = new ArrayList<>();

        // Must run before the adapter is built, because it swaps in a new list object and the
        // adapter keeps the reference it was given.
        syncNowPlaying();

        adapter = new NewSongAdapter(getActivity(), nowPlaying);
        adapter.setActivity(getActivity());
        nowPlayingView.setAdapter(adapter);

        //***********************Listeners****************************//

        //play/pause listener
        playPauseButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MusicService.class);
                // The icon shows the action the next tap will perform: after a pause it shows the
                // play symbol.
                if (!isPaused) {
                    intent.putExtra("command", "pause");
                    isPaused = true;
                    playPauseButtonView.setImageResource(android.R.drawable.ic_media_play);
                } else {
                    intent.putExtra("command", "play");
                    isPaused = false;
                    playPauseButtonView.setImageResource(android.R.drawable.ic_media_pause);
                }
                getActivity().startService(intent);
            }
        });

        nextButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.putExtra("command", "play_next_song");
                getActivity().startService(intent);
            }
        });

        preButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.putExtra("command", "play_pre_song");
                getActivity().startService(intent);
            }
        });

        // Seekbar listener
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only forwards changes while the user drags. Progress is in seconds because the
                // receiver sets the max to the duration divided by 1000.
                if (isUserInput) {
                    Intent intent = new Intent(getActivity(), MusicService.class);
                    intent.putExtra("command", "seek");
                    intent.putExtra("progress", seekBar.getProgress());
                    getActivity().startService(intent);
                    // Shows the last reported position, not the dragged one: with lastPos 75 this
                    // passes 75000 to getLength and prints "1:15".
                    timeElaspedView.setText("" + getLength(lastPos * 1000));
                    System.out.println("<>==onChanged==>" + seekBar.getProgress() / 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                timeElaspedView.setText("" + getLength(lastPos * 1000));
                System.out.println("<>==onStart==>" + lastPos);
                isUserInput = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isUserInput = false;
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.putExtra("command", "seek");
                // Sends the final thumb position once more when the drag ends, in the same seconds
                // unit.
                intent.putExtra("progress", seekBar.getProgress());
                getActivity().startService(intent);
            }
        });


        //playback status receiver
        statusFilter = new IntentFilter("com.pelrabex.STATUS");
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The position arrives in milliseconds; when the extra is absent, lastPos is used
                // instead.
                int pos = intent.getIntExtra("current_position", lastPos);
                currentSong = (Song) intent.getSerializableExtra("song_object");

                // The duration is a string of milliseconds. For example, "215000" gives a max of
                // 215 and a total of "3:35", and a position of 62000 then sets the progress to 62
                // and the elapsed label to "1:02".
                musicSeekBar.setMax(Integer.parseInt(currentSong.getDuration()) / 1000);
                totalTimeView.setText("" + getLength(Integer.parseInt(currentSong.getDuration())));
                timeElaspedView.setText("" + getLength(pos));
                System.out.println("<>==fromBR==>" + pos / 1000);
                musicSeekBar.setProgress(pos / 1000);

                lastPos = pos / 1000;

                // On the first broadcast, this stores the song and fills in its details. prevSong
                // then equals currentSong, so the change check below is skipped this time.
                if (temp == 0){
                    prevSong = currentSong;
                    temp = 10;
                    titleView.setText(currentSong.getTitle());
                    artistView.setText(currentSong.getArtist());
                    setAlbumArtFromId(currentSong.getAlbumId());
                    System.out.println("Temp=============>");
                    getAllSongs();
                }

                // A different id means the track changed, so the labels and the art are refreshed
                // once for the new song.
                if (prevSong.getId() != currentSong.getId()) {
                    prevSong = currentSong;
                    titleView.setText(currentSong.getTitle());
                    artistView.setText(currentSong.getArtist());
                    totalTimeView.setText(getLength(Integer.parseInt(currentSong.getDuration())));
                    setAlbumArtFromId(currentSong.getAlbumId());
                    System.out.println("Swap============>");
                    getAllSongs();
                }

                System.out.println("Details============>>"+currentSong.getTitle() + "::" + currentSong.getArtist() + "::" + currentSong.getAlbum() + "::" + currentSong.getId() + "::" + currentSong.getAlbumId());
                System.out.println("Progres=====>" + pos / 1000);
            }
        };
        // Registered with the activity, not the fragment, so onDestroyView must unregister it.
        getActivity().registerReceiver(statusReceiver, statusFilter);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView; each view creation builds a fresh receiver.
        getActivity().unregisterReceiver(statusReceiver);
    }

    /**
     * Reads the list only when the file exists. On an I/O or class error, the stack trace is
     * printed and nowPlaying keeps its previous list.
     */
    public void syncNowPlaying() {
        File f = new File(Constants.PLAYLIST_FILE_PATH);
        if (f.exists()) {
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

    //format milliseconds as a time string
    public String getLength(int millis) {
        // Integer division drops partial seconds and minutes. For example, 3725000 ms gives 3725 s
        // and 62 min, so sec is 5, hrs is 1 and min is 2, and the result is "1:02:05".
        int secondsTotal = millis / 1000;
        int minutesTotal = secondsTotal / 60;

        String toRet = "";

        int sec = secondsTotal % 60;
        int min;
        int hrs = 0;

        if (minutesTotal >= 60) {
            hrs = minutesTotal / 60;
        }

        min = minutesTotal % 60;

        if (hrs == 0) {
            if (sec < 10) {
                toRet = min + ":" + "0" + sec;
            } else {
                toRet = min + ":" + sec;
            }
        }

        if (hrs != 0) {
            toRet = hrs + (min < 10 ? ":0" : ":") + min + (sec < 10 ? ":0" : ":") + sec;
        }

        // Under one minute only the seconds are shown, so 45000 ms returns "45", while 65000 ms
        // keeps "1:05" from the branch above.
        if (min == 0 && hrs == 0) {
            toRet = "" + sec;
        }

        // Zero time returns an empty string rather than "0".
        if (hrs == 0 && min == 0 && sec == 0) {
            toRet = "";
        }

        return toRet;
    }


    /**
     * Scans every audio row on external storage until one has currentSong's id and a non-null
     * album, then loads art from that row's album id and stops. currentSong must already be set,
     * which the receiver does before calling this.
     */
    public void getAllSongs() {
        ContentResolver songResolver = getActivity().getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(uri, null, null, null, null);
        try {
            if (musicCursor != null && musicCursor.moveToFirst()) {
                int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int titleColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int ArtistColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int albumColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                // Unlike the other lookups, this throws IllegalArgumentException if the album id
                // column is absent.
                int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                int durationColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

                do {

                    String album = musicCursor.getString(albumColoumn);
                    long currSongId = musicCursor.getLong(idColoumn);
                    long albumArt = musicCursor.getLong(albumArtColoumn);
                    if (album != null && currSongId == currentSong.getId()) {
                        setAlbumArtFromId(albumArt);
                        System.out.println("DDDD" + currSongId);
                        return;
                    }
                } while (musicCursor.moveToNext());

            }
        } finally {
            // Also runs on the early return, so the cursor is closed whether or not a match was
            // found.
            if (musicCursor != null) {
                musicCursor.close();
            }
        }
    }

    /**
     * Any exception from the load is swallowed, and the null check below then shows the default
     * art whenever no bitmap was obtained.
     */
    public void setAlbumArtFromId(long artFromId) {
        Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);
        Bitmap bitmap = null;
        try {
            bitmap = android.provider.MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), albumArtUri);
            albumArtiew.setImageBitmap(bitmap);

        } catch (Exception e) {

        }
        if (bitmap == null) {
            albumArtiew.setImageResource(R.drawable.default_art);
        }

    }

}
