/*
 * Checks the artists screen: its list shows two artists by name, and the sort button reverses
 * them. A tap opens the chosen artist's songs, and the long-press menu either plays or queues all
 * of that artist's songs. Lists are filled through Screens.filled and Robolectric's shadow
 * ListView, and the queue is read back as one string.
 */
package com.pelrabex.apps.proplayer.activities;

import static com.pelrabex.apps.proplayer.Screens.filled;
import static com.pelrabex.apps.proplayer.Screens.queue;
import static com.pelrabex.apps.proplayer.Screens.songs;
import static com.pelrabex.apps.proplayer.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Screens;
import com.pelrabex.apps.proplayer.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ArtistActivityTest {

    @Test
    public void theHomeTileListsArtistsTheSortButtonReversesThemAndATapOpensTheirSongs() throws Exception {
        TestMedia.setUp();
        ArtistActivity screen = Screens.fromHome(R.id.artistsRelativeLayout, ArtistActivity.class);
        ListView list = filled((ListView) screen.findViewById(R.id.artistListView));
        assertEquals("Ann Arbor\nBen Blue", texts(list, android.R.id.text1));
        screen.findViewById(R.id.sortOrderButton).performClick();
        // The rows are rebuilt from the adapter, so the texts read next show the order the sort
        // button set.
        shadowOf(list).populateItems();
        assertEquals("Ben Blue\nAnn Arbor", texts(list, android.R.id.text1));

        // After the reverse, position 0 is the artist that was listed second; its only song is the
        // third title, so the opened list has one row.
        shadowOf(list).performItemClick(0);
        assertEquals("three", texts(songs(Screens.open(SongsOfArtistActivity.class), R.id.songsOfGenresListView, 1),
                R.id.titleView));
    }

    @Test
    public void theLongPressMenuPlaysOrQueuesEverySongOfTheArtist() throws Exception {
        TestMedia.setUp();
        ListView list = filled((ListView) Robolectric.setupActivity(ArtistActivity.class).findViewById(R.id.artistListView));
        list.getChildAt(0).performLongClick();
        // Item 0 plays: the first artist's two songs replace the queue and the first of them
        // starts.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("First Song, Second Song, playing First Song", queue());
        list.getChildAt(1).performLongClick();
        // Item 1 queues: the second artist's song is appended, and the song already playing stays
        // as it was.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("First Song, Second Song, three, playing First Song", queue());
    }
}
