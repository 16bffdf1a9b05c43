/*
 * Exercises MusicService through the buttons of its foreground notification, the recents file it
 * writes, phone call and headset plug events, and clicks of the headset button. The press and
 * click helpers deliver each broadcast on the main looper, then run the service command that the
 * broadcast started. The ShadowMediaButtons shadows let a media button that a controller
 * dispatches reach the service's session callback.
 */
package com.pelrabex.apps.proplayer.services;

import static com.pelrabex.apps.proplayer.activities.SongPlayingActivityTest.play;
import static com.pelrabex.apps.proplayer.activities.SongPlayingActivityTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.TestMedia;
import com.pelrabex.apps.proplayer.activities.MainActivity;
import com.pelrabex.apps.proplayer.activities.SongsOfAlbumActivity;
import com.pelrabex.apps.proplayer.broadcastreceivers.HeadsetClickReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import host.ShadowMediaButtons;

/**
 * Without these shadows a controller's media button would be dropped; with them it goes to the
 * callback of the matching session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaButtons.Session.class, ShadowMediaButtons.Controller.class})
public class MusicServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theNotificationsButtonsSkipPauseShuffleOpenTheAlbumAndStop() throws Exception {
        TestMedia.setUp();
        play(1);
        MusicService service = TestMedia.service(MusicService.class);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // The buttons are inflated once and then reused, so every press below goes to the same
        // notification layout.
        View buttons = shown.bigContentView.apply(app, new FrameLayout(app));

        // Starting on song 1, previous goes to "First Song" and next comes back to "Second Song".
        press(buttons, R.id.notPreButton);
        assertEquals("First Song", playing());
        press(buttons, R.id.notNextButton);
        assertEquals("Second Song", playing());
        press(buttons, R.id.notPlayPauseButton);
        assertFalse(MusicService.player.isPlaying());
        press(buttons, R.id.notPlayPauseButton);
        assertTrue(MusicService.player.isPlaying());
        press(buttons, R.id.notIcon);
        Intent album = started();
        assertEquals(SongsOfAlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("Stones", album.getStringExtra("album_name"));
        // The notification body itself (contentIntent) opens MainActivity, while the icon opens
        // the song's album.
        shown.contentIntent.send();
        TestMedia.runStartedServices();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        // After shuffle the queue is expected to hold a single song, and that song is the one
        // playing.
        press(buttons, R.id.notShuffleButton);
        assertEquals(1, service.nowPlaying.size());
        assertEquals(service.nowPlaying.get(0).getTitle(), playing());
        press(buttons, R.id.notStopButton);
        // Stop ends the service, so no running instance is found.
        assertNull(TestMedia.service(MusicService.class));
    }

    // Songs 1, 0, 1 are played, and the file is expected to hold [Second Song, First Song]: a
    // replayed song moves to the front and does not appear twice.
    @Test
    public void eachSongPlayedGoesFirstInTheRecentsPlaylist() throws Exception {
        TestMedia.setUp();
        play(1);
        play(0);
        play(1);
        ArrayList<String> titles = new ArrayList<>();
        // The recents file holds one serialized ArrayList of Song; the cast is unchecked.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(Constants.RECENT_PATH))) {
            for (Song song : (ArrayList<Song>) in.readObject()) {
                titles.add(song.getTitle());
            }
        }
        assertEquals("[Second Song, First Song]", titles.toString());
    }

    @Test
    public void unpluggingTheHeadsetPausesAndARingingCallPausesUntilItEndsButAScreenUnbindingDoesNot() throws Exception {
        TestMedia.setUp();
        play(0);
        // A screen unbinding from the service must leave playback running.
        TestMedia.service(MusicService.class).onUnbind(new Intent());
        assertTrue(MusicService.player.isPlaying());
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses the player, and the return to idle resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(MusicService.player.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(MusicService.player.isPlaying());

        // Sends state 1 (plugged) first, then state 0 (unplugged); only the unplug is expected to
        // leave the player paused.
        for (int state = 1; state >= 0; state--) {
            app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
            shadowOf(Looper.getMainLooper()).idle();
        }
        TestMedia.runStartedServices();
        assertFalse(MusicService.player.isPlaying());
    }

    @Test
    public void theHeadsetButtonPausesOnOneClickSkipsOnTwoAndGoesBackOnThree() throws Exception {
        TestMedia.setUp();
        play(1);
        MusicService service = TestMedia.service(MusicService.class);
        click(1);
        assertTrue(service.isPaused);
        click(2);
        assertEquals("three", playing());
        click(3);
        assertEquals("Second Song", playing());
    }

    // Each call removes the intent it returns from the queue of started activities, so consecutive
    // calls return successive starts.
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    // The click sends a broadcast. Idling the main looper delivers it, and running the started
    // services executes the service command it caused.
    private void press(View buttons, int button) throws Exception {
        buttons.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestMedia.runStartedServices();
    }

    /**
     * Presses the headset button times within the 750 ms that the service counts clicks in (the
     * presses reach the service back to back), then waits for the command its count starts.
     */
    private void click(int times) throws Exception {
        // Each press is its own ACTION_MEDIA_BUTTON broadcast of a key-down event, sent straight
        // to HeadsetClickReceiver.
        for (int i = 0; i < times; i++) {
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, down)
                    .setComponent(new ComponentName(app, HeadsetClickReceiver.class)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        TestMedia.runStartedServices();
        // The counted command shows up only after the click window ends, so this polls for a
        // started service at most 100 times, 50 ms apart (5 s in all), before running it.
        for (int wait = 0; wait < 100 && shadowOf(app).peekNextStartedService() == null; wait++) {
            Thread.sleep(50);
        }
        TestMedia.runStartedServices();
    }
}
