/*
 * Places both home screen widgets through Robolectric's AppWidgetManager shadow and presses their
 * buttons. Each press goes through the main looper and then the started services. The first test
 * checks that the player widget shows the current song and art and controls playback, and that the
 * search widget opens search or voice command. The second test checks that stop ends the service
 * even when no song was ever played.
 */
package com.pelrabex.apps.proplayer.widgets;

import static com.pelrabex.apps.proplayer.activities.SongPlayingActivityTest.allSongs;
import static com.pelrabex.apps.proplayer.activities.SongPlayingActivityTest.play;
import static com.pelrabex.apps.proplayer.activities.SongPlayingActivityTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.TestMedia;
import com.pelrabex.apps.proplayer.activities.MainActivity;
import com.pelrabex.apps.proplayer.activities.SongSearchActivity;
import com.pelrabex.apps.proplayer.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MusicWidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created from the application's AppWidgetManager, so both widgets in a test live in the same
     * shadow launcher.
     */
    private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void withBothWidgetsPlacedEachButtonDoesItsOwnJob() throws Exception {
        TestMedia.setUp();
        play(1);
        MusicService service = TestMedia.service(MusicService.class);
        View player = place(MusicPlayerWidget.class, R.layout.new_not_controller);
        View search = place(MusicSearchWidget.class, R.layout.search_widget_layout);
        assertEquals("Second Song", ((TextView) player.findViewById(R.id.notTitleView)).getText().toString());
        assertEquals("by Ann Arbor", ((TextView) player.findViewById(R.id.notArtistView)).getText().toString());
        ImageView art = player.findViewById(R.id.notIcon);
        // the album's cover.png, 4 px wide
        assertEquals(4, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());

        // Previous must change both the playing song and the title the widget shows.
        press(player, R.id.notPreButton);
        assertEquals("First Song", playing());
        assertEquals("First Song", ((TextView) player.findViewById(R.id.notTitleView)).getText().toString());
        press(player, R.id.notNextButton);
        assertEquals("Second Song", playing());
        press(player, R.id.notPlayPauseButton);
        assertTrue(service.isPaused);
        press(search, R.id.searchWidgetLayout);
        assertEquals(SongSearchActivity.class.getName(), started().getComponent().getClassName());
        // Voice command opens MainActivity rather than a separate screen, and carries the command
        // in the "command" extra.
        press(search, R.id.voiceCommandView);
        Intent voice = started();
        assertEquals(MainActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals("voice_command", voice.getStringExtra("command"));
        // Shuffle is expected to enable shuffling and also to resume the playback paused above.
        press(player, R.id.notShuffleButton);
        assertTrue(service.isShuffleEnabled);
        assertFalse(service.isPaused);
        press(player, R.id.notStopButton);
        assertNull(TestMedia.service(MusicService.class));
    }

    @Test
    public void theStopButtonStopsTheServiceBeforeAnySongWasPrepared() throws Exception {
        TestMedia.setUp();
        // allSongs starts the service without playing a song, so stop is tested on a service that
        // has no prepared song.
        allSongs();
        TestMedia.runStartedServices();
        assertNotNull(TestMedia.service(MusicService.class));
        View player = place(MusicPlayerWidget.class, R.layout.new_not_controller);
        press(player, R.id.notStopButton);
        assertNull(TestMedia.service(MusicService.class));
    }

    /** A widget put on the home screen, as the launcher does: its provider's onUpdate fills it. */
    private View place(Class<? extends AppWidgetProvider> provider, int layout) {
        return launcher.getViewFor(launcher.createWidget(provider, layout));
    }

    /**
     * Static because it uses no instance state; it follows the same order as MusicServiceTest's
     * press helper.
     */
    private static void press(View widget, int button) throws Exception {
        widget.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestMedia.runStartedServices();
    }

    /**
     * Returns the next started activity and removes it from the queue, so each call sees the next
     * start.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }
}
