/*
 * Checks that the two animation switches on the settings screen decide whether rows get an
 * animation, separately for an album's song list and for the Albums screen. Each helper builds a
 * fresh screen after the switches are clicked, so the row reflects whatever the settings were when
 * that screen was created. A row counts as animated when it has an Animation attached.
 */
package com.pelrabex.apps.proplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theSwitchesTurnTheSongAndAlbumListAnimationsOnAndOff() throws Exception {
        TestMedia.setUp();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // Starting from both switches off, one click turns on only the song-list animation.
        settings.findViewById(R.id.songAnimSwitch).performClick();
        assertTrue(animated(songRow()));
        assertEquals(false, animated(albumRow()));

        // A second click turns the song animation back off, and the album switch is turned on.
        settings.findViewById(R.id.songAnimSwitch).performClick();
        settings.findViewById(R.id.albumAnimSwitch).performClick();
        assertEquals(false, animated(songRow()));
        assertTrue(animated(albumRow()));
    }

    private static boolean animated(View row) {
        return row.getAnimation() != null;
    }

    /** The first row of an album's song list. */
    private static View songRow() {
        // "Stones" is an album in the sample media set up by TestMedia.
        Intent album = new Intent().putExtra("album_name", "Stones");
        ListView songs = Robolectric.buildActivity(SongsOfAlbumActivity.class, album).setup().get()
                .findViewById(R.id.songsOfGenresListView);
        // populateItems lays out the ListView's rows so that getChildAt(0) returns a view.
        shadowOf(songs).populateItems();
        return songs.getChildAt(0);
    }

    /** The first album of the Albums screen, as its adapter makes it. */
    private static View albumRow() throws Exception {
        final AlbumsActivity albums = Robolectric.setupActivity(AlbumsActivity.class);
        // The adapter is not there right after setup, so the looper idles until it is set before a
        // view is requested.
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return albums.adapter != null;
            }
        });
        // The row is built straight from the adapter with no parent, so the grid itself is never
        // laid out.
        return albums.adapter.getView(0, null, null);
    }
}
