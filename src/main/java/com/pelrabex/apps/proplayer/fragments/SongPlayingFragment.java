/*
 * Shows a compact now-playing panel: it restores the saved playlist and position, fills title,
 * artist, album art and a progress bar for that song, and sends play or pause commands to
 * MusicService from one button. A receiver for the status broadcast keeps the panel in step with
 * the service, redrawing when the playing song's id changes. Tapping the panel opens
 * SongPlayingActivity. The receiver is registered in onCreateView or onResume and unregistered in
 * onDestroyView, with a flag tracking which state it is in. The playlist and custom album-art
 * lists are read from serialized files through a stream that only resolves a fixed set of classes.
 */
package com.pelrabex.apps.proplayer.fragments;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.CustomAlbumArt;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.activities.SongPlayingActivity;
import com.pelrabex.apps.proplayer.services.MusicService;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SongPlayingFragment extends Fragment {
    Song song = null;
    ImageView albumArtView;
    TextView songTitleView, artistView;
    ImageButton playPauseButton;
    Thread eqThread;
    ProgressBar fragmentProgressBar;
    EqualizerView fragmentEqualizerView;
    Song currentSong;
    IntentFilter statusFilter;
    BroadcastReceiver statusReceiver;
    /**
     * Local view of playback state, flipped by the button and overwritten from each status
     * broadcast.
     */
    boolean isPaused = false;
    /**
     * Last song drawn by the receiver, compared by id to spot a track change.
     */
    Song prevSong = null;
    /**
     * Acts as a first-broadcast flag: 0 until the receiver has drawn once, then 10 for the life of
     * this instance.
     */
    int temp = 0;
    int playlist_position = 0;
    ArrayList<Song> nowPlaying;
    /**
     * False means the service has not been started, so the next button tap must send the whole
     * playlist instead of a play or pause command.
     */
    boolean isUsed = true;
    float x1 = 0.0f, x2 = 0.0f;
    IntentFilter musicServiceFilter;
    SharedPreferences prefs;
    /**
     * Stays null when the art file is missing or unreadable, and then no album has an override.
     */
    ArrayList<CustomAlbumArt> customAlbumList;
    /**
     * Keeps onCreateView and onResume from registering the same receiver twice.
     */
    boolean isStatusReceiverRegistered = false;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.song_playing_fragment, container, false);
        albumArtView = v.findViewById(R.id.albumArtViewFrag);
        songTitleView = v.findViewById(R.id.songTitleViewFrag);
        artistView = v.findViewById(R.id.artistViewFrag);
        playPauseButton = v.findViewById(R.id.playPauseButtonFrag);
        fragmentProgressBar = v.findViewById(R.id.fragmentProgressBar);
        fragmentEqualizerView = v.findViewById(R.id.fragEqualizerView);
        prefs = getActivity().getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        isUsed = prefs.getBoolean("is_service_running", false);
        songTitleView.setSelected(true);
        artistView.setSelected(true);
        playlist_position = prefs.getInt("playlist_position", 0);
        nowPlaying = new ArrayList<>();
        // The playlist has to be loaded and pruned before the saved position is used to index into
        // it.
        syncNowPlaying();
        // Custom art must be loaded before setAlbumArtFromId runs below, or overrides are ignored
        // on first draw.
        getCustomAlbumArt();
        if (fragmentEqualizerView.isAnimating()) {
            fragmentEqualizerView.stopBars();
        }
        // A stale position is dropped: if pruning left 3 songs and the saved position is 5,
        // currentSong stays null.
        if(playlist_position < nowPlaying.size() && playlist_position >=0){
            currentSong = nowPlaying.get(playlist_position);
        }
        if(currentSong == null){
            // With no song, the default Fragment view is returned and none of the listeners or the
            // status receiver below are set up.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        else if (currentSong != null) {
            songTitleView.setText(currentSong.getTitle());
            artistView.setText(currentSong.getArtist());
            setAlbumArtFromId(currentSong.getAlbumId(), albumArtView);
            try {
                // Durations are millisecond strings and the bar counts seconds, so "215000" gives
                // a max of 215; a non-numeric value leaves the old max.
                fragmentProgressBar.setMax(Integer.parseInt(currentSong.getDuration())/1000);
            }catch (NumberFormatException ignored){}
        }
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MusicService.class);
                // The first tap hands the service the whole list and start index; later taps only
                // toggle.
                if (!isUsed) {
                    intent.putExtra("command", "play_from_playlist");
                    intent.putExtra("play_list", nowPlaying);
                    intent.putExtra("position", playlist_position);
                    isUsed = true;
                } else {
                    // The icon and equalizer change at once from the local flag rather than
                    // waiting for the next status broadcast.
                    if (!isPaused) {
                        intent.putExtra("command", "pause");
                        isPaused = true;
                        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                        if (fragmentEqualizerView.isAnimating()) {
                            fragmentEqualizerView.stopBars();
                        }

                    } else {
                        intent.putExtra("command", "play");
                        isPaused = false;
                        playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
                        if (!fragmentEqualizerView.isAnimating()) {
                            fragmentEqualizerView.animateBars();
                        }
                    }
                }
                getActivity().startService(intent);
            }
        });
        statusFilter = new IntentFilter("com.pelrabex.STATUS");
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a song object are ignored entirely.
                currentSong = (Song) intent.getSerializableExtra("song_object");
                if (currentSong != null) {
                    int pos = intent.getIntExtra("current_position", 0);
                    // current_position is in milliseconds, so 65300 sets the bar to 65; -1 means
                    // no position and only shows the play icon.
                    if (pos != -1) {
                        fragmentProgressBar.setProgress((pos / 1000));
                    } else {
                        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                    }
                    // The is_playing extra decides the final icon, overriding the one set just
                    // above.
                    if (intent.getBooleanExtra("is_playing", false)) {
                        playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
                        if (!fragmentEqualizerView.isAnimating()) {
                            fragmentEqualizerView.animateBars();
                        }
                    } else {
                        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                        if (fragmentEqualizerView.isAnimating()) {
                            fragmentEqualizerView.stopBars();
                        }
                    }
                    // Runs on the first broadcast only, so prevSong is non-null before the id
                    // comparison below; on that same broadcast the ids then match and the second
                    // block is skipped.
                    if (temp == 0) {
                        prevSong = currentSong;
                        temp = 10;
                        songTitleView.setText(currentSong.getTitle());
                        artistView.setText(currentSong.getArtist());
                        setAlbumArtFromId(currentSong.getAlbumId(), albumArtView);
                        isPaused = !intent.getBooleanExtra("is_playing", false);
                        if (isPaused) {
                            playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                        } else {
                            playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
                        }
                        getAllSongs();

                    }
                    // A new song id means a track change, so the bar max is reset from the new
                    // duration and the text, art and icon are redrawn.
                    if (prevSong.getId() != currentSong.getId()) {
                        prevSong = currentSong;
                        try {
                            fragmentProgressBar.setMax(Integer.parseInt(currentSong.getDuration()) / 1000);
                        }catch (NumberFormatException ignored){}
                        songTitleView.setText(currentSong.getTitle());
                        artistView.setText(currentSong.getArtist());
                        setAlbumArtFromId(currentSong.getAlbumId(), albumArtView);
                        isPaused = !intent.getBooleanExtra("is_playing", false);
                        if (isPaused) {
                            playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                        } else {
                            playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
                        }
                        // Looks the song up in MediaStore again so its art comes from the album id
                        // stored there.
                        getAllSongs();
                    }
                }
            }
        };
        if(!isStatusReceiverRegistered) {
            getActivity().registerReceiver(statusReceiver, statusFilter);
            isStatusReceiverRegistered = true;
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the service runs, the album art is shared into the new activity on
                // Lollipop and later; otherwise the activity opens only if a playlist exists.
                if(prefs.getBoolean("is_service_running",false)){
                    Intent intent = new Intent(getActivity(),SongPlayingActivity.class);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), albumArtView, albumArtView.getTransitionName());
                        startActivity(intent,options.toBundle());
                    }else{
                        startActivity(intent);
                    }
                }
                else if(nowPlaying.size() > 0){
                    Intent intent = new Intent(getActivity(),SongPlayingActivity.class);
                    startActivity(intent);
                }
            }
        });
        return v;
    }
    public void setSong(Song song) {
        this.currentSong = song;
    }
    /**
     * Picks art in order: the first custom entry for the album, then MediaStore's album-art URI,
     * then the default drawable.
     */
    public void setAlbumArtFromId(long albumId, ImageView albumView){
        final Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        Uri imageUri = ContentUris.withAppendedId(ART_CONTENT_URI, albumId);
        if (customAlbumList != null) {
            // Only the first custom entry for this album is considered
            for (CustomAlbumArt csa : customAlbumList) {
                if (csa.albumId == albumId) {
                    // A custom entry whose file is missing breaks out of the loop and falls
                    // through to MediaStore art.
                    if (new File(csa.artPath).exists()) {
                        try {
                            Bitmap albumArt_Bmp = BitmapFactory.decodeFile(csa.artPath);
                            // Custom art is scaled to 80 by 80, MediaStore art below to 120 by
                            // 120; a decode failure returns and leaves the previous image.
                            Bitmap newAlbumArt_Bmp = Bitmap.createScaledBitmap(albumArt_Bmp, 80, 80, false);
                            albumArtView.setImageBitmap(newAlbumArt_Bmp);
                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    }
                    break;
                }
            }
        }

        Bitmap albumArt = null;
        try {
            // getBitmap throws when the album has no art, which leads to the default drawable.
            albumArt = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
            Bitmap scaledArt = Bitmap.createScaledBitmap(albumArt, 120, 120, false);
            albumView.setImageBitmap(scaledArt);
        } catch (Exception e) {
            // If the bitmap loaded but scaling failed, the view keeps whatever it showed before.
            if (albumArt == null)
                albumView.setImageResource(R.drawable.default_art);
        }
    }
    /**
     * Walks every external audio row until its _ID matches the current song, then redraws art from
     * that row's album id; it relies on currentSong being non-null, which the receiver checks
     * before calling.
     */
    public void getAllSongs(){
        ContentResolver songResolver = getActivity().getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(musicUri,null, null, null, null);
        if (musicCursor != null && musicCursor.moveToFirst()) {

            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            // The album id column is required; the others are looked up without throwing.
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int durationColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);


            do {
                String albumName = musicCursor.getString(albumColoumn);
                long thisId = musicCursor.getLong(idColoumn);
                long thisAlbumID = musicCursor.getLong(albumArtColoumn);
                // Rows with a null album name are skipped even if their id matches.
                if (albumName != null) {

                    if (thisId == currentSong.getId()) {
                        setAlbumArtFromId(thisAlbumID, albumArtView);
                        break;
                    }
                }
          }while (musicCursor.moveToNext());
        }

        // The cursor is closed whether or not a match was found.
        if (musicCursor != null) {
            musicCursor.close();
        }
    }
    /**
     * Reads the saved playlist, drops songs whose files no longer exist and writes the result
     * back; on a read failure nowPlaying keeps its earlier contents.
     */
    public void syncNowPlaying(){
        File f = new File(Constants.PLAYLIST_FILE_PATH);
        if(f.exists()){
            try{
                ObjectInputStream ois = openListStream(new File(Constants.PLAYLIST_FILE_PATH));
                nowPlaying = (ArrayList<Song>) ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return;
            }
            for(int i = 0;i < nowPlaying.size(); i++){
                // Null entries are kept; only songs with a missing file are removed.
                if (nowPlaying != null && nowPlaying.get(i) != null && !new File(nowPlaying.get(i).getPath()).exists()) {
                    nowPlaying.remove(i);
                    // Removing shifts the next song into index i, so i steps back to check it: for
                    // [a, b, c] with b missing, b goes at i=1, i returns to 0, then c is checked
                    // at 1.
                    i--;
                }
            }
            // The file is rewritten even when nothing was removed.
            writeNowPlaying();
        }
    }
    /**
     * Creates the playlists directory with a single-level mkdir, then overwrites the playlist
     * file; failures are only printed.
     */
    public void writeNowPlaying(){
        File f = new File(Constants.PLAYLISTS_PATH);
        if(!f.exists()){
            boolean sucess = f.mkdir();
        }
        try{
            ObjectOutputStream ous = new ObjectOutputStream(new FileOutputStream(Constants.PLAYLIST_FILE_PATH));
            ous.writeObject(nowPlaying);
            ous.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters only when registered and clears the flag so onResume can register again.
        if(isStatusReceiverRegistered)
        if(statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
            isStatusReceiverRegistered = false;
        }
    }

    /**
     * A missing file is created empty and the list stays null; reading an empty file later fails
     * on the stream header, is printed, and also leaves the list null.
     */
    public void getCustomAlbumArt(){
        File f = new File(Constants.CUSTOM_ALBUM_ART_PATH);
        if(!f.exists()){
            try {
                boolean success = f.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                ObjectInputStream ois = openListStream(f);
                customAlbumList = (ArrayList<CustomAlbumArt>) ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Deserializes only ArrayList, java.lang classes and classes under the app package; any other
     * class stops the read.
     */
    private ObjectInputStream openListStream(File f) throws IOException {
        return new ObjectInputStream(new FileInputStream(f)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Array names carry leading brackets, so "[Ljava.lang.String;" becomes
                // "Ljava.lang.String;" and then "java.lang.String".
                while (name.startsWith("[")) {
                    name = name.substring(1);
                }
                if (name.startsWith("L") && name.endsWith(";")) {
                    name = name.substring(1, name.length() - 1);
                } else if (name.length() == 1) {
                    return super.resolveClass(desc);
                }
                if (name.equals(ArrayList.class.getName())
                        || name.startsWith("java.lang.")
                        || name.startsWith("com.pelrabex.apps.proplayer.")) {
                    return super.resolveClass(desc);
                }
                // InvalidClassException is an IOException, so both callers' IOException handlers
                // catch it.
                throw new InvalidClassException(desc.getName(), "Unexpected class in list file");
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers after onDestroyView; statusReceiver stays null when onCreateView returned
        // early, so nothing is registered then.
        if(!isStatusReceiverRegistered && statusReceiver != null && statusFilter != null) {
            getActivity().registerReceiver(statusReceiver, statusFilter);
            isStatusReceiverRegistered = true;
        }
    }
}
