/*
 * Collects each distinct album in the device's external audio library and builds one view per
 * album. A background thread runs getAllAlbums and wraps the resulting list in a SimpleAdapter. It
 * then posts one Runnable per album to a Handler, so that each adapter view is added to
 * allAlbumsLayout, the scrolling column of the screen's layout, on the main thread.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.pelrabex.apps.proplayer.AlbumData;
import com.pelrabex.apps.proplayer.CommonFunctions;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class AlbumsActivity extends AppCompatActivity {

    ArrayList<AlbumData> albumsData;
    SimpleAdapter adapter;
    LinearLayout allAlbumsLayout;

    /**
     * Created during field initialisation, which happens on the main thread, so it is bound to the
     * main looper and the Runnables posted to it run there.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_unique_albums);

        View background = findViewById(R.id.albumsActivityBase);
        CommonFunctions.setThemeBackground(this, background);

        allAlbumsLayout = (LinearLayout) findViewById(R.id.allAlbumsLayout);
        albumsData = new ArrayList<>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                getAllAlbums();
                // The adapter must be created after getAllAlbums returns, because that method
                // replaces albumsData with a new deduplicated list. An adapter built earlier would
                // keep the old list.
                adapter = new SimpleAdapter(getApplicationContext(), albumsData);
                LinearLayout ll = getNewRowLayout();
                int noOfRowsPerCol = adapter.getCount() / 4;
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Copied into a final local because the anonymous Runnable can only capture
                    // effectively final variables, and the loop counter keeps changing.
                    final int finalI = i;
                    // views must be added on the UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            allAlbumsLayout.addView(adapter.getView(finalI, null, null));
                        }
                    });
                }
            }
        }).start();

    }

    private LinearLayout getNewRowLayout() {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        return ll;
    }

    public void getAllAlbums() {
        ContentResolver songResolver = getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A null projection returns every column of the audio table.
        Cursor musicCursor = songResolver.query(uri, null, null, null, null);

        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int durationColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            do {
                String album = musicCursor.getString(albumColoumn);
                long id = musicCursor.getLong(idColoumn);
                long albumArtId = musicCursor.getLong(albumArtColoumn);
                // Songs with no album name are skipped, so they never appear as albums.
                if (album != null) {
                    albumsData.add(new AlbumData(id, albumArtId, album));
                }
            } while (musicCursor.moveToNext());
            // drop duplicate albums
            Set<AlbumData> set = new HashSet<>(albumsData);
            albumsData = new ArrayList<>(set);
            Collections.sort(albumsData, new Comparator<AlbumData>() {
                public int compare(AlbumData a, AlbumData b) {
                    return a.albumName.compareTo(b.albumName);
                }
            });
        }
        // The cursor is closed whether or not it had any rows.
        if (musicCursor != null) {
            musicCursor.close();
        }
        System.gc();
    }
}
