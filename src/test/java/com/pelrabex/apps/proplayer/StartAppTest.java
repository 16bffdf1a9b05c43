/*
 * Launches the app on the three sample songs and checks the home screen twice: first the printed
 * counts and latest-added titles with an empty mini-player frame, then, after a strip item's art
 * is tapped and the started service intents are delivered, the mini player's song title.
 */
package com.pelrabex.apps.proplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launchingOnTheSampleShowsItsCountsAndTheMiniPlayerOnceASongPlayed() throws Exception {
        TestMedia.setUp();
        ActivityController<MainActivity> controller = StartApp.launch();
        MainActivity home = controller.get();

        assertEquals("3 songs\n2 artists\n2 albums\n2 genres\n0 playlists\nLatest added:"
                + "\n  Second Song\n  First Song\n  three", StartApp.homeScreen(home));
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.songPlayingLayoutFrag)).getChildCount());

        RecyclerView strip = home.findViewById(R.id.latestAddedRecycler);
        // Child 1 is First Song, the second title in the latest-added order asserted above.
        strip.getChildAt(1).findViewById(R.id.favArtView).performClick();
        TestMedia.runStartedServices();
        // The title is read only after a pause and resume and a main-looper idle that runs what
        // they post.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("First Song", ((TextView) home.findViewById(R.id.songTitleViewFrag)).getText().toString());
    }
}
