/*
 * Opens the genres screen from its home tile and checks the two genre rows, with their names and
 * art. It then checks that a tap opens that genre's songs and that going back sets the slide
 * transition. Names and art are filled in after the rows appear, so the test polls until the names
 * show.
 */
package com.pelrabex.apps.proplayer.activities;

import static com.pelrabex.apps.proplayer.Screens.art;
import static com.pelrabex.apps.proplayer.Screens.songs;
import static com.pelrabex.apps.proplayer.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Screens;
import com.pelrabex.apps.proplayer.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GenresActivityTest {

    @Test
    public void theHomeTileListsGenresWithArtAndATapOpensTheGenresSongs() throws Exception {
        TestMedia.setUp();
        // The genres screen is the one that the foldersRelativeLayout tile opens.
        GenresActivity screen = Screens.fromHome(R.id.foldersRelativeLayout, GenresActivity.class);
        final ListView genres = (ListView) Screens.rows((ViewGroup) screen.findViewById(R.id.genresListView), 2,
                R.id.genresArtView);
        // each row's worker posts its genre's name after its art
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Jazz\nRock".equals(texts(genres, R.id.genresNameView));
            }
        });
        assertEquals("Jazz\nRock", texts(genres, R.id.genresNameView));
        // Jazz falls back to the default drawable, while Rock shows its own art, which Screens.art
        // reports as a colour string rather than a resource id.
        assertEquals(R.drawable.default_art, art(genres.getChildAt(0), R.id.genresArtView));
        assertEquals("ffe0a030", art(genres.getChildAt(1), R.id.genresArtView));

        // Position 1 is Rock, so the opened screen must show Rock's name and its two songs.
        shadowOf(genres).performItemClick(1);
        SongsOfGenresActivity genre = Screens.open(SongsOfGenresActivity.class);
        assertEquals("Rock", Screens.text(genre.getWindow().getDecorView(), R.id.genreNameView));
        assertEquals("First Song\nSecond Song", texts(songs(genre, R.id.songsOfGenresListView, 2), R.id.titleView));

        // Going back must set the slide-in-left and slide-out-right animations, read from the
        // pending transition the shadow records.
        screen.onBackPressed();
        assertEquals(R.anim.slide_in_left, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out_right, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
    }
}
