/*
 * Drives the all-songs screen over the sample library that TestMedia.setUp lays out before each
 * test. It checks that the list shows three titles, that a tap or Play All fills the playing queue
 * and opens the player, and that a chosen sort order is still used when the screen is opened
 * again. It also checks that the favourites action adds the selected rows and leaves a favourites
 * file it cannot read untouched. Screens helpers fill the list, read the row texts and render the
 * queue as one string.
 */
package com.pelrabex.apps.proplayer.activities;

import static com.pelrabex.apps.proplayer.Screens.queue;
import static com.pelrabex.apps.proplayer.Screens.songs;
import static com.pelrabex.apps.proplayer.Screens.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AllSongsActivityTest {

    @Test
    public void theHomeTileListsEverySongByTitleAndATapPlaysFromThatRowAndOpensThePlayer() throws Exception {
        TestMedia.setUp();
        ViewGroup list = songs(Screens.fromHome(R.id.allSongsLayoutHome, AllSongsActivity.class), R.id.songListView, 3);
        assertEquals("First Song\nSecond Song\nthree", texts(list, R.id.titleView));

        // Row 1 is the second title in the default order, and the queue asserted below holds the
        // whole library with that row playing, not a one-song queue.
        list.getChildAt(1).performClick();
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SongPlayingActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Second Song", ((Song) player.getSerializableExtra("song_object")).getTitle());
        assertEquals("First Song, Second Song, three, playing Second Song", queue());
    }

    @Test
    public void sortOptionsAreStoredAndTheScreenReopensInThatOrder() throws Exception {
        TestMedia.setUp();
        AllSongsActivity screen = Robolectric.setupActivity(AllSongsActivity.class);
        songs(screen, R.id.songListView, 3);
        screen.findViewById(R.id.sortView).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        sort.findViewById(R.id.artistRButton).performClick();
        sort.findViewById(R.id.descendingCheckBox).performClick();
        sort.findViewById(R.id.okButtonSort).performClick();
        // The OK button's work is posted to the main looper, so idling it lets the screen finish
        // and store its choice before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        // Artist order, descending: the title that came last by default now comes first, so the
        // newly built screen must read the stored choice rather than fall back to the default.
        assertEquals("three\nFirst Song\nSecond Song",
                texts(songs(Screens.open(AllSongsActivity.class), R.id.songListView, 3), R.id.titleView));
    }

    @Test
    public void playAllPlaysEverySongAndLongPressedRowsArePlayedQueuedSharedAndMadeFavourites() throws Exception {
        TestMedia.setUp();
        AllSongsActivity screen = Robolectric.setupActivity(AllSongsActivity.class);
        ViewGroup list = songs(screen, R.id.songListView, 3);
        screen.findViewById(R.id.playAllView).performClick();
        assertEquals("First Song, Second Song, three, playing First Song", queue());
        // The favourites step below reports two songs, the first and third titles, so the
        // selection this helper leaves behind must hold exactly those two rows.
        Screens.playQueueAndShareSelection(screen, list);
        screen.findViewById(R.id.addToFav).performClick();
        assertEquals("2 songs added to favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals("First Song, three", Screens.saved(Constants.FAVORITES_PATH));
    }

    @Test
    public void favouritesThatCannotBeReadAreNotWrittenOver() throws Exception {
        TestMedia.setUp();
        AllSongsActivity screen = Robolectric.setupActivity(AllSongsActivity.class);
        ViewGroup list = songs(screen, R.id.songListView, 3);
        // a favourites file cut short after its stream header
        byte[] cut = {(byte) 0xAC, (byte) 0xED, 0, 5};
        Path favourites = Paths.get(Constants.FAVORITES_PATH);
        Files.write(favourites, cut);
        // A long press and then a click on the first row set up a selection before the favourites
        // action runs against the unreadable file.
        list.getChildAt(0).performLongClick();
        list.getChildAt(0).performClick();
        screen.findViewById(R.id.addToFav).performClick();

        assertArrayEquals(cut, Files.readAllBytes(favourites));
    }
}
