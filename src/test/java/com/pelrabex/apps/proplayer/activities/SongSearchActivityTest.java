/*
 * Tests the song search screen. Typing filters the songs by title, the cancel button first clears
 * the text and then closes the screen, and a link opens a Google search for the typed text.
 * Long-pressed result rows are checked through the shared Screens helpers. Rows are fetched
 * through songs, which gives Screens.songs the number of rows the step expects.
 */
package com.pelrabex.apps.proplayer.activities;

import static com.pelrabex.apps.proplayer.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Screens;
import com.pelrabex.apps.proplayer.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongSearchActivityTest {

    @Test
    public void typingFiltersByTitleTheCancelButtonClearsThenLeavesAndTheLinkSearchesTheWeb() throws Exception {
        TestMedia.setUp();
        SongSearchActivity screen = Robolectric.setupActivity(SongSearchActivity.class);
        // With no text, all three sample songs are listed.
        songs(screen, 3);
        EditText text = screen.findViewById(R.id.songSearchText);
        // "blue" matches no title.
        text.setText("blue");
        songs(screen, 0);
        // Matching ignores case: "SONG" matches First Song and Second Song but not "three".
        text.setText("SONG");
        assertEquals("First Song\nSecond Song", texts(songs(screen, 2), R.id.titleView));
        TextView link = screen.findViewById(R.id.webSearchTextView);
        assertEquals("Search for \"SONG\" on the web", link.getText().toString());
        link.performClick();
        // The typed text becomes the q parameter, together with num=10.
        assertEquals("https://www.google.com/search?q=SONG&num=10", shadowOf(screen).getNextStartedActivity().getDataString());

        // The first cancel only clears the text, which brings back all three songs in their
        // unfiltered order, with "three" first.
        screen.findViewById(R.id.cancelSearch).performClick();
        assertEquals("", text.getText().toString());
        assertEquals("three\nFirst Song\nSecond Song", texts(songs(screen, 3), R.id.titleView));
        // A cancel with the text already empty finishes the screen.
        screen.findViewById(R.id.cancelSearch).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void longPressedRowsArePlayedQueuedAndShared() throws Exception {
        TestMedia.setUp();
        SongSearchActivity screen = Robolectric.setupActivity(SongSearchActivity.class);
        // The play, queue and share checks on the selected rows are left to Screens.
        Screens.playQueueAndShareSelection(screen, songs(screen, 3));
    }

    /**
     * The results live in the list with id searchResultListView, and count is the number of rows
     * expected there.
     */
    private static ViewGroup songs(SongSearchActivity screen, int count) throws Exception {
        return Screens.songs(screen, R.id.searchResultListView, count);
    }
}
