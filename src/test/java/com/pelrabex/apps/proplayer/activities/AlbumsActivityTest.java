/*
 * Checks the albums grid reached from the home tile: each row's name and art, the play button
 * queuing the album's songs in MusicService, and the art opening a screen of that album's songs. A
 * second test rebinds one row view from one album to another through the adapter.
 */
package com.pelrabex.apps.proplayer.activities;

import static com.pelrabex.apps.proplayer.Screens.art;
import static com.pelrabex.apps.proplayer.Screens.queue;
import static com.pelrabex.apps.proplayer.Screens.songs;
import static com.pelrabex.apps.proplayer.Screens.text;
import static com.pelrabex.apps.proplayer.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.pelrabex.apps.proplayer.AlbumAdapter;
import com.pelrabex.apps.proplayer.AlbumData;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Screens;
import com.pelrabex.apps.proplayer.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AlbumsActivityTest {

    @Test
    public void theHomeTileShowsEveryAlbumItsPlayButtonPlaysItAndItsArtOpensItsSongs() throws Exception {
        TestMedia.setUp();
        ViewGroup albums = Screens.rows((ViewGroup) Screens.fromHome(R.id.albumsRelativeLayout, AlbumsActivity.class)
                .findViewById(R.id.allAlbumsLayout), 2, R.id.albumArtView);
        assertEquals("Night\nStones", texts(albums, R.id.albumNameView));
        // Night's folder has no cover image, so its art is the default drawable resource.
        assertEquals(R.drawable.default_art, art(albums.getChildAt(0), R.id.albumArtView));
        // The Stones' folder holds cover.png filled with E0A030; its middle pixel reads back as
        // ARGB with full alpha, ffe0a030.
        assertEquals("ffe0a030", art(albums.getChildAt(1), R.id.albumArtView));

        albums.getChildAt(1).findViewById(R.id.albumPlayButton).performClick();
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeks without taking the started service, so queue() below still delivers that
                // intent to MusicService.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
            }
        });
        assertEquals("First Song, Second Song, playing First Song", queue());
        albums.getChildAt(1).findViewById(R.id.albumArtView).performClick();
        assertEquals("First Song\nSecond Song", texts(songs(Screens.open(SongsOfAlbumActivity.class),
                R.id.songsOfGenresListView, 2), R.id.titleView));
    }

    @Test
    public void anAlbumGridRowReusedForAnotherAlbumShowsAndOpensThatAlbum() throws Exception {
        TestMedia.setUp();
        ArrayList<AlbumData> albums = new ArrayList<>();
        albums.add(new AlbumData(1, 1, "Night"));
        albums.add(new AlbumData(2, 2, "Stones"));
        AlbumAdapter adapter = new AlbumAdapter(RuntimeEnvironment.getApplication(), albums);
        // The view made for position 0 goes back in as the convert view for position 1, as a
        // scrolling grid reuses rows; the name and the click's album_name extra must follow the
        // new album.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("Stones", text(row, R.id.albumNameView));
        row.findViewById(R.id.albumArtView).performClick();
        assertEquals("Stones", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getStringExtra("album_name"));
    }
}
