/*
 * Checks that picking a background on the theme selector saves its drawable id under
 * "theme_drawables" and shows it at once on the selector. The test then sets up each listed screen
 * fresh and checks that its base view's background was created from the same drawable.
 */
package com.pelrabex.apps.proplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeSelectorActivityTest {

    @Test
    public void theChosenBackgroundShowsOnTheOtherScreens() throws Exception {
        TestMedia.setUp();
        ThemeSelectorActivity selector = Robolectric.setupActivity(ThemeSelectorActivity.class);
        ListView list = selector.findViewById(R.id.themeSelectorList);
        shadowOf(list).populateItems();
        // List item 2 is the bird background.
        shadowOf(list).performItemClick(2);
        // 0 is what the read gives when no theme has been saved.
        assertEquals(R.drawable.bird, selector.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE)
                .getInt("theme_drawables", 0));
        assertEquals(R.drawable.bird, shadowOf(selector.findViewById(R.id.theme_selector_layout_base)
                .getBackground()).getCreatedFromResId());

        // The screens and bases arrays are paired by index. The three song-list screens share the
        // base id songsOfGenresBase.
        Class<?>[] screens = {AllSongsActivity.class, ArtistActivity.class, AlbumsActivity.class, GenresActivity.class,
                AllPLaylistsActivity.class, CustomPLaylistActivity.class, SongsOfAlbumActivity.class,
                SongsOfArtistActivity.class, SongsOfGenresActivity.class, SongSearchActivity.class, TempActivity.class};
        int[] bases = {R.id.all_songs_activity_base, R.id.artist_activity_base, R.id.albumsActivityBase,
                R.id.genresActivityBase, R.id.allPlaylistsActivityBase, R.id.customPlaylistsLayoutBase,
                R.id.songsOfGenresBase, R.id.songsOfGenresBase, R.id.songsOfGenresBase, R.id.search_activity_base,
                R.id.tempActivityBase};
        for (int i = 0; i < screens.length; i++) {
            // Each screen is created after the choice is saved, so it applies the saved theme
            // while it sets up.
            Activity screen = Robolectric.setupActivity(screens[i].asSubclass(Activity.class));
            // The screen's name is the assertion message, so a failure names the screen.
            assertEquals(screens[i].getSimpleName(), R.drawable.bird,
                    shadowOf(screen.findViewById(bases[i]).getBackground()).getCreatedFromResId());
        }
    }
}
