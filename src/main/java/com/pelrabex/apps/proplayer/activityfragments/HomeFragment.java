/*
 * Builds the home screen: it requests storage and audio permissions, creates the playlist folders,
 * asks the system to rescan external storage, and shows counts of songs, artists, albums, genres
 * and custom playlists plus a horizontal strip of up to 20 recent songs. onCreate must run before
 * onCreateView because it stores `activity` and `prefs`, which every later method dereferences.
 * onCreateView creates the lists that getAllSongs fills on a worker thread; that method posts its
 * results back through `handler`. The category tiles only launch their activities.
 */
package com.pelrabex.apps.proplayer.activityfragments;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.activities.AlbumsActivity;
import com.pelrabex.apps.proplayer.activities.AllPLaylistsActivity;
import com.pelrabex.apps.proplayer.activities.AllSongsActivity;
import com.pelrabex.apps.proplayer.activities.ArtistActivity;
import com.pelrabex.apps.proplayer.activities.GenresActivity;
import com.pelrabex.apps.proplayer.adapters.LatestAddedAdapter;
import com.pelrabex.apps.proplayer.dialogs.MyShuffleDialog;
import com.pelrabex.apps.proplayer.fragments.SongPlayingFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class HomeFragment extends Fragment {

    TextView countView;
    TextView artistCountView;
    TextView albumCountView;
    TextView playlistCountView;
    TextView genresCountView;
    TextView latestAddedTextView;
    RelativeLayout allSongsLayoutHome;
    RelativeLayout artistsRelativeLayout;
    RelativeLayout albumsRelativeLayout;
    RelativeLayout foldersReletiveLayout;
    RelativeLayout playlistsRelativeLayout;
    SharedPreferences prefs;
    RecyclerView latestAddedRecycler;
    LatestAddedAdapter latestAddedAdapter;
    IntentFilter headsetFilter;
    BroadcastReceiver receiver;
    ArrayList<Song> latestAdded;
    /**
     * Captured in onCreate and replaceable through setActivity; every query, folder scan and
     * intent in this class goes through it.
     */
    Activity activity;
    private AdView adView;
    Animation slideInRight;
    ImageView shuffleView;
    /**
     * Incremented once per media row by getAllSongs and shown as the song total.
     */
    int songCount = 0;
    int playlistCount = 0;
    Handler handler = new Handler();
    ArrayList<String> albums;
    ArrayList<String> artists;
    ArrayList<Song> allSongs;
    ArrayList<Song> favs;
    boolean isRegistered = false;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // The request is asynchronous and its result is not handled here, so the
        // READ_EXTERNAL_STORAGE check in onCreateView sees only what was already granted; on a
        // first launch the song scan is skipped until the view is created again after the user
        // grants access.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_SETTINGS,
                        Manifest.permission.RECORD_AUDIO}, 0);

        prefs = activity.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);

        chechCustomPlaylistFolder();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_home, container, false);

        latestAddedRecycler = (RecyclerView) layout.findViewById(R.id.latestAddedRecycler);
        LinearLayoutManager llm = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        latestAddedRecycler.setLayoutManager(llm);
        latestAdded = new ArrayList<>();

        allSongs = new ArrayList<>();

        latestAddedTextView = (TextView) layout.findViewById(R.id.latestAddedTextView);
        // Toggles the recent-songs strip between VISIBLE (slide in) and INVISIBLE (fade out);
        // INVISIBLE keeps its layout space, and a GONE strip matches neither branch, so a click
        // then does nothing.
        latestAddedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (latestAddedRecycler.getVisibility() == View.VISIBLE) {
                    latestAddedRecycler.setVisibility(View.INVISIBLE);
                    Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out_delayed);
                    latestAddedRecycler.setAnimation(fadeOut);
                } else if (latestAddedRecycler.getVisibility() == View.INVISIBLE) {
                    latestAddedRecycler.setVisibility(View.VISIBLE);
                    slideInRight = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right_delayed);
                    latestAddedRecycler.setAnimation(slideInRight);

                }
            }
        });

        // File.mkdir creates only the last path component and returns false if the parent is
        // missing, so both folders depend on their parent directories already existing.
        File f = new File(Constants.PLAYLISTS_PATH);

        if (!f.exists()) {

            f.mkdir();
        }
        File f1 = new File(Constants.CUSTOM_PLAYLISTS_PATH);

        if (!f1.exists()) {
            f1.mkdir();
        }

        countView = (TextView) layout.findViewById(R.id.countView);
        artistCountView = (TextView) layout.findViewById(R.id.artistsCountView);
        albumCountView = (TextView) layout.findViewById(R.id.albumsCountView);
        genresCountView = (TextView) layout.findViewById(R.id.genresCountView);

        albums = new ArrayList<>();
        artists = new ArrayList<>();
        allSongsLayoutHome = (RelativeLayout) layout.findViewById(R.id.allSongsLayoutHome);
        playlistCountView = (TextView) layout.findViewById(R.id.playlistsCountView);
        artistsRelativeLayout = (RelativeLayout) layout.findViewById(R.id.artistsRelativeLayout);
        albumsRelativeLayout = (RelativeLayout) layout.findViewById(R.id.albumsRelativeLayout);
        foldersReletiveLayout = (RelativeLayout) layout.findViewById(R.id.foldersRelativeLayout);
        playlistsRelativeLayout = (RelativeLayout) layout.findViewById(R.id.playlistsRelativeLayout);


        shuffleView = (ImageView) layout.findViewById(R.id.shuffleView);
        shuffleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyShuffleDialog d = new MyShuffleDialog(activity);
                d.show();
            }
        });

        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (isKitKat) {
            // on API level 19 and higher the media scan is requested directly
            MediaScannerConnection.scanFile(activity,
                    new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()}, new String[]{"mp3/*"}, null);
        } else {
            // Older releases request the rescan by broadcasting media-mounted for the external
            // storage root.
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }

        allSongsLayoutHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, AllSongsActivity.class);
                startActivity(intent);

            }
        });


        artistsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(activity, ArtistActivity.class);
                startActivity(intent);

            }
        });

        albumsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, AlbumsActivity.class);
                startActivity(intent);

            }
        });

        foldersReletiveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, GenresActivity.class);
                startActivity(intent);

            }
        });

        playlistsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, AllPLaylistsActivity.class);
                startActivity(intent);
            }
        });


        // Must come after playlistCountView is looked up above, since it writes the count straight
        // into that view.
        getCustomLists();

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The full media scan runs off the main thread; the lists it fills (latestAdded,
            // allSongs, albums, artists) were all created earlier in this method, so they are
            // non-null when it starts.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    getAllSongs();
                }
            }).start();

            // Unlike the song scan, genres are counted synchronously on the main thread while the
            // worker thread is still running.
            genresCountView.setText(getGenresCount() + " " + "genres");
        }


        return layout;
    }

    /**
     * Counts regular files directly inside the custom playlists folder whose names end in
     * ".pplist"; subfolders are not searched. listFiles returns null when the path is missing or
     * is not a directory, which yields 0. The label is singular only for exactly one: 1 gives "1
     * playlist", 0 gives "0 playlists".
     */
    public void getCustomLists() {
        playlistCount = 0;

        File[] files = new File(Constants.CUSTOM_PLAYLISTS_PATH).listFiles();

        if (files != null) {
            for (File f : files) {

                if (f.isFile() && f.getName().endsWith(".pplist")) {
                    playlistCount++;
                }
            }
        }

        if (playlistCount == 1) {
            playlistCountView.setText(playlistCount + " playlist");
        } else {
            playlistCountView.setText(playlistCount + " playlists");
        }
    }

    /**
     * Opens and commits a framework fragment transaction either when the stored
     * "is_service_running" flag is true (false by default) or, failing that, when at least one
     * custom playlist was counted by getCustomLists.
     */
    private void initSongPlayingFragment() {
        if (prefs.getBoolean("is_service_running", false)) {
            SongPlayingFragment fragment = new SongPlayingFragment();
            FragmentManager fm = activity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();


            ft.commit();
        } else {
            if (playlistCount > 0) {
                SongPlayingFragment fragment = new SongPlayingFragment();
                FragmentManager fm = activity.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ft.commit();
            }
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;

    }


    /**
     * Also called from onCreate, which runs before onCreateView performs the same mkdir for this
     * path.
     */
    public void chechCustomPlaylistFolder() {
        File f = new File(Constants.CUSTOM_PLAYLISTS_PATH);

        if (!f.exists()) {
            f.mkdir();
        }

    }


    /**
     * Walks every row of the external audio table, counting each row and recording its artist; the
     * album is recorded only when it is non-null. For each row it builds a Song, using the
     * album-less constructor when the album is null. It then copies every song into allSongs,
     * trims latestAdded to the recent strip and posts the text and adapter updates to the main
     * thread. Because the query passes no sort order, "recent" here means the last rows of the
     * cursor's own order.
     */
    public void getAllSongs() {
        ContentResolver songResolver = activity.getContentResolver();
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
                    songCount++;
                    albums.add(album);
                    artists.add(artist);
                    latestAdded.add(new Song(id, title, artist, album, albumId, duration, path));
                } else {
                    songCount++;
                    artists.add(artist);
                    latestAdded.add(new Song(id, title, artist, albumId, duration, path));
                }
            } while (musicCursor.moveToNext());
        }
        if (musicCursor != null) {
            musicCursor.close();
        }

        // allSongs receives the complete list before latestAdded is cut down below.
        if (allSongs != null) {
            allSongs.addAll(latestAdded);
        }

        // keep the last 20 songs, newest first
        ArrayList<Song> temp = new ArrayList<>();

        // Walks backwards from the end: with 25 songs p runs 24 down to 5, keeping 20 songs in
        // reverse order; with 3 songs p is 2, 1, 0 and the negative values are skipped.
        for (int i = 0; i < 20; i++) {
            int p = latestAdded.size() - 1 - i;
            if (p >= 0) {
                temp.add(latestAdded.get(p));
            }
        }

        latestAdded.clear();
        latestAdded.addAll(temp);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter is created here rather than in onCreateView because latestAdded is
                // only final after the trim above.
                latestAddedAdapter = new LatestAddedAdapter(activity, latestAdded);
                latestAddedRecycler.setAdapter(latestAddedAdapter);
            }
        });


        handler.post(new Runnable() {
            @Override
            public void run() {
                countView.setText(songCount + " songs");
            }
        });

        // The distinct counts come from these sets, so album rows "X", "X", "Y" show "2 albums"; a
        // null artist counts as one distinct entry. The sets are final so the posted runnable can
        // capture them.
        final Set<String> artSet = new HashSet<String>(artists);
        final Set<String> albumSet = new HashSet<String>(albums);

        handler.post(new Runnable() {
            @Override
            public void run() {
                albumCountView.setText(albumSet.size() + " albums");
                artistCountView.setText(artSet.size() + " artists");
            }
        });
    }

    /**
     * Counts the rows of the external genres table by stepping the cursor once per row, so the
     * result equals the number of genre entries; it is 0 when the cursor is null or empty. It runs
     * on the calling thread.
     */
    public int getGenresCount() {

        int n = 0;
        ContentResolver songResolver = activity.getContentResolver();
        Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(uri, null, null, null, null);
        if (musicCursor != null && musicCursor.moveToFirst()) {

            int labelColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Genres._ID);

            do {
                n++;
            } while (musicCursor.moveToNext());

        }
        if (musicCursor != null) {
            musicCursor.close();
        }
        return n;
    }

}
