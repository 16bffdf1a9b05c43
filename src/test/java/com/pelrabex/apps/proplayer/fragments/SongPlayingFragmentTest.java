/*
 * Drives the mini player that MainActivity shows for the service's current song. The first test
 * checks its title, artist, progress and play/pause icon, and that tapping it opens
 * SongPlayingActivity. The second test stops playback from the notification, then checks that the
 * mini player still shows the last song and that its button plays that song again. The third test
 * checks that a saved queue file cut short is left byte for byte as it was when the app starts.
 */
package com.pelrabex.apps.proplayer.fragments;

import static com.pelrabex.apps.proplayer.activities.SongPlayingActivityTest.play;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.StartApp;
import com.pelrabex.apps.proplayer.TestMedia;
import com.pelrabex.apps.proplayer.activities.MainActivity;
import com.pelrabex.apps.proplayer.activities.SongPlayingActivity;
import com.pelrabex.apps.proplayer.activities.SongPlayingActivityTest;
import com.pelrabex.apps.proplayer.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SongPlayingFragmentTest {

    @Test
    public void theHomeMiniPlayerShowsTheSongItsProgressPausesAndOpensThePlayer() throws Exception {
        TestMedia.setUp();
        play(2);
        MusicService service = TestMedia.service(MusicService.class);
        MainActivity home = StartApp.launch().get();
        assertEquals("three", ((TextView) home.findViewById(R.id.songTitleViewFrag)).getText().toString());
        assertEquals("Ben Blue", ((TextView) home.findViewById(R.id.artistViewFrag)).getText().toString());

        // Moves the main looper clock to 1.5 s into the song, whatever position playback had
        // already reached. With a maximum of 3, the expected progress of 1 fits a bar counted in
        // whole seconds: 1500 ms gives 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500 - service.getPosition()));
        final ProgressBar progress = home.findViewById(R.id.fragmentProgressBar);
        // The bar is polled instead of read at once, so the test does not depend on when its
        // update runs relative to the clock advance.
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress.getProgress() == 1;
            }
        });
        assertEquals(1, progress.getProgress());
        assertEquals(3, progress.getMax());

        final ImageButton playPause = home.findViewById(R.id.playPauseButtonFrag);
        playPause.performClick();
        // The service's pause state is checked only after the command started by the click has
        // run.
        TestMedia.runStartedServices();
        assertTrue(service.isPaused);
        // a status broadcast sent before the pause may still show the pause icon for a moment
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(playPause.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_play;
            }
        });
        assertEquals(android.R.drawable.ic_media_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        TestMedia.runStartedServices();
        assertEquals(false, service.isPaused);

        ((View) playPause.getParent()).performClick();
        // Tapping the button's parent view, not the button, opens the full player.
        assertEquals(SongPlayingActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterTheMusicWasStoppedTheMiniPlayersButtonPlaysTheSongItShows() throws Exception {
        MediaPlayer[] media = SongPlayingActivityTest.playerOfService();
        play(1);
        Application app = RuntimeEnvironment.getApplication();
        Notification shown = shadowOf(TestMedia.service(MusicService.class)).getLastForegroundNotification();
        // Inflates the notification's expanded RemoteViews so its stop button can be clicked like
        // a real view.
        shown.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.notStopButton).performClick();
        // The looper is idled once to deliver the click, then the started service command is run,
        // then the looper is idled again for whatever that command posts.
        shadowOf(Looper.getMainLooper()).idle();
        TestMedia.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity home = StartApp.launch().get();
        assertEquals("Second Song", ((TextView) home.findViewById(R.id.songTitleViewFrag)).getText().toString());
        home.findViewById(R.id.playPauseButtonFrag).performClick();
        TestMedia.runStartedServices();
        // The mini player's button must start the service's player again, and on the song it was
        // showing.
        assertTrue(media[0].isPlaying());
        assertEquals("Second Song", SongPlayingActivityTest.playing());
    }

    @Test
    public void aSavedQueueThatCannotBeReadIsNotWrittenOver() throws Exception {
        TestMedia.setUp();
        play(1);
        Path queue = Paths.get(Constants.PLAYLIST_FILE_PATH);
        // Keeps the first half of the file, for example 200 bytes out of 400, so the queue can no
        // longer be read whole.
        byte[] cut = Arrays.copyOf(Files.readAllBytes(queue), (int) Files.size(queue) / 2);
        Files.write(queue, cut);

        StartApp.launch();
        // After launch the file must still hold exactly the cut bytes, so the app did not replace
        // the unreadable queue.
        assertArrayEquals(cut, Files.readAllBytes(queue));
    }
}
