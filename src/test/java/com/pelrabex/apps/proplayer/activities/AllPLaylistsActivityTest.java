/*
 * Tests a saved playlist end to end: listed with its track count, length and art, then opened into
 * its own screen where a tap plays it, a long-press drag reorders rows and a sideways swipe
 * removes one, with the new order in the file once the screen is destroyed. A second test checks
 * that a half-cut file is left byte for byte as it was.
 */
package com.pelrabex.apps.proplayer.activities;

import static com.pelrabex.apps.proplayer.Screens.art;
import static com.pelrabex.apps.proplayer.Screens.queue;
import static com.pelrabex.apps.proplayer.Screens.songs;
import static com.pelrabex.apps.proplayer.Screens.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Screens;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AllPLaylistsActivityTest {

    /**
     * Both tests read and write this one file in the custom playlists folder that TestMedia.index
     * creates before each test.
     */
    private static final String ROAD = Constants.CUSTOM_PLAYLISTS_PATH + "Road.pplist";

    @Test
    public void aListedPlaylistOpensPlaysOnTapIsReorderedByDragAndSwipeAndKeepsThatOnLeaving() throws Exception {
        TestMedia.setUp();
        writeEverySong();
        ListView playlists = (ListView) Screens.rows((ViewGroup) Screens.fromHome(R.id.playlistsRelativeLayout,
                AllPLaylistsActivity.class).findViewById(R.id.playlistsListView), 1, R.id.playlistArt);
        assertEquals("Road", texts(playlists, R.id.playlistNameView));
        // The sample files hold 40, 80 and 120 silent frames of 1152 samples at 44.1 kHz: about
        // 1.04 + 2.09 + 3.13 = 6.27 s, shown as 0:06.
        assertEquals("3 tracks, 0:06", texts(playlists, R.id.playlistDetailsView));
        assertEquals("ffe0a030", art(playlists.getChildAt(0), R.id.playlistArt));
        // Listing the playlists leaves the file at PLAYLIST_FILE_PATH unwritten.
        assertFalse(new File(Constants.PLAYLIST_FILE_PATH).exists());

        shadowOf(playlists).performItemClick(0);
        // start takes the intent the tap sent and checks it names CustomPLaylistActivity before
        // building the screen from it.
        ActivityController<CustomPLaylistActivity> playlist = Screens.start(CustomPLaylistActivity.class);
        ViewGroup list = songs(playlist.get(), R.id.customPlaylistListView, 3);
        list.getChildAt(2).performClick();
        assertEquals("First Song, Second Song, three, playing three", queue());
        int height = list.getChildAt(0).getHeight();
        // Presses the middle of the first row, holds 600 ms so the press counts as long, then
        // drags it down 1.6 row heights, past Second Song.
        touch(list, 100, height / 2, 600, 0, height * 1.6f);
        // A 20 ms press on the third row, three after the drag, swiped right by 80% of the list's
        // width, removes it.
        touch(list, 20, height * 2.5f, 0, list.getWidth() * 0.8f, 0);
        assertEquals("Second Song\nFirst Song", texts(songs(playlist.get(), R.id.customPlaylistListView, 2), R.id.titleView));
        playlist.get().findViewById(R.id.searchViewPlaylistSongs).performClick();
        Screens.open(SongSearchActivity.class);
        // Going to the song search and back comes before the destroy, and the saved order must
        // survive it.
        playlist.get().onBackPressed();
        playlist.pause().stop().destroy();
        assertEquals("Second Song, First Song", Screens.saved(ROAD));
    }

    @Test
    public void aPlaylistThatCannotBeReadIsNotWrittenOverOnLeaving() throws Exception {
        TestMedia.setUp();
        writeEverySong();
        Path road = Paths.get(ROAD);
        // Keeps only the first half of the serialized list, so it cannot be read back as a whole
        // list.
        byte[] cut = Arrays.copyOf(Files.readAllBytes(road), (int) Files.size(road) / 2);
        Files.write(road, cut);

        Robolectric.buildActivity(CustomPLaylistActivity.class, new Intent().putExtra("playlist_name", "Road"))
                .setup().pause().stop().destroy();
        // The destroyed screen must leave those cut bytes as they were rather than write a list
        // over them.
        assertArrayEquals(cut, Files.readAllBytes(road));
    }

    /** Writes the playlist "Road" of every song by title, as AddToPlaylistDialog writes one. */
    private static void writeEverySong() throws Exception {
        ArrayList<Song> songs = new ArrayList<>();
        // Sorted by title, so the file holds First Song, Second Song, three, the order the first
        // test expects.
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title", "artist", "album", "album_id", "duration", "_data"}, null, null, "title");
        while (row.moveToNext()) {
            songs.add(new Song(row.getLong(0), row.getString(1), row.getString(2), row.getString(3), row.getLong(4),
                    row.getString(5), row.getString(6)));
        }
        row.close();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(ROAD));
        out.writeObject(songs);
        out.close();
    }

    /** A finger put on list at (x, y), held for hold ms, then moved by (dx, dy) and lifted. */
    private static void touch(ViewGroup list, float x, float y, long hold, float dx, float dy) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long down = SystemClock.uptimeMillis();
        // Every event keeps the down time; each move's time comes from the clock that idleFor
        // advances, 20 ms per step over ten evenly spaced steps.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        looper.idleFor(Duration.ofMillis(hold));
        for (int i = 1; i <= 10; i++) {
            looper.idleFor(Duration.ofMillis(20));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // One more second lets what the gesture posted run before the rows are read.
        looper.idleFor(Duration.ofSeconds(1));
    }
}
