/*
 * Checks the home screen's menu dialog while a song is playing. The theme and settings items open
 * their screens, sleep opens the timer dialog, share sends a text ending with the app's store page
 * address, and exit stops the music service and closes home. The second test drives the sleep
 * timer through the same menu. It finds out whether a countdown runs by scanning every live
 * thread's stack, then waits in real time for the timer to stop the music. Both tests rely on
 * playing to start MusicService, and on TestMedia.runStartedServices to carry out the service
 * starts the menu requests.
 */
package com.pelrabex.apps.proplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.NumberPicker;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.StartApp;
import com.pelrabex.apps.proplayer.TestMedia;
import com.pelrabex.apps.proplayer.dialogs.CustomMenuDialog;
import com.pelrabex.apps.proplayer.dialogs.TimerDialog;
import com.pelrabex.apps.proplayer.services.MusicService;
import com.pelrabex.apps.proplayer.services.TimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen's menu button and what its items start, the sleep timer among them. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    @Test
    public void menuItemsOpenThemesSettingsTimerShareAndExitStopsTheMusic() throws Exception {
        MainActivity home = playing();
        int[] screens = {R.id.themeMenuItem, R.id.settingsMenuItem};
        Class<?>[] opened = {ThemeSelectorActivity.class, SettingsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            tap(home, screens[i]);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(opened[i].getName(), started.getComponent().getClassName());
            // Each opened screen is also built and set up from the started intent, so a crash on
            // creation with that intent fails the test.
            Robolectric.buildActivity(opened[i].asSubclass(Activity.class), started).setup();
        }
        tap(home, R.id.sleepMenuItem);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimerDialog);
        tap(home, R.id.shareMenuItem);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=com.pelrabex.apps.proplayer"));

        tap(home, R.id.exitMenuItem);
        // Exit's service requests are only recorded until runStartedServices carries them out;
        // after that, no MusicService may remain.
        TestMedia.runStartedServices();
        assertNull(TestMedia.service(MusicService.class));
        assertTrue(home.isFinishing());
    }

    @Test
    public void theSleepTimerStopsTheMusicWhenItRunsOutAndCanBeCancelled() throws Exception {
        MainActivity home = playing();

        // Starting twice in a row must not leave two countdowns: the stop that follows must end
        // every TimerService thread, since the stack scan then finds none.
        setTimer(home, 1, R.id.startTimerButton);
        setTimer(home, 1, R.id.startTimerButton);
        assertTimerRunning(true);
        setTimer(home, 1, R.id.stopTimerButton);
        assertEquals("Sleep timer stopped.", ShadowToast.getTextOfLatestToast());
        assertTimerRunning(false);

        // A one-minute timer: the loop polls once a second for up to 70 s, and the music must keep
        // playing until the service stops itself.
        setTimer(home, 1, R.id.startTimerButton);
        TimerService timer = TestMedia.service(TimerService.class);
        for (int s = 0; s < 70 && !shadowOf(timer).isStoppedBySelf(); s++) {
            assertNotNull(TestMedia.service(MusicService.class));
            Thread.sleep(1000);
        }
        assertTrue(shadowOf(timer).isStoppedBySelf());
        // The music is only seen to stop after the pending service starts are run.
        TestMedia.runStartedServices();
        assertNull(TestMedia.service(MusicService.class));
    }

    /** The home screen with a song playing: its first "latest added" item tapped. */
    private static MainActivity playing() throws Exception {
        TestMedia.setUp();
        // Activities started during launch are cleared, so later getNextStartedActivity calls see
        // only what the menu starts.
        MainActivity home = StartApp.launch().get();
        shadowOf(home).clearNextStartedActivities();
        RecyclerView strip = home.findViewById(R.id.latestAddedRecycler);
        // Tapping the art of the first latest-added item starts playback, and running the started
        // services creates the MusicService the tests look for.
        strip.getChildAt(0).findViewById(R.id.favArtView).performClick();
        TestMedia.runStartedServices();
        return home;
    }

    /** Opens the menu with the menu button and taps one of its items. */
    private static void tap(MainActivity home, int item) {
        home.findViewById(R.id.themeButton).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof CustomMenuDialog);
        menu.findViewById(item).performClick();
        // Each item must also dismiss the menu.
        assertFalse(menu.isShowing());
    }

    /** Menu, sleep timer, the minutes turned to, then one of the timer's buttons. */
    private static void setTimer(MainActivity home, int minutes, int button) throws Exception {
        tap(home, R.id.sleepMenuItem);
        Dialog timer = ShadowDialog.getLatestDialog();
        ((NumberPicker) timer.findViewById(R.id.minutesPicker)).setValue(minutes);
        timer.findViewById(button).performClick();
        assertFalse(timer.isShowing());
        TestMedia.runStartedServices();
    }

    /** Whether a thread of TimerService counts down, given up to 2 s to come to that state. */
    private static void assertTimerRunning(boolean running) throws Exception {
        // found starts as the opposite of running, so the loop runs at least once. Each pass
        // sleeps 10 ms and rescans, for at most 200 passes, that is 2 s. Any frame whose class
        // name begins with TimerService's name counts, including its inner and anonymous classes.
        boolean found = !running;
        for (int i = 0; i < 200 && found != running; i++) {
            Thread.sleep(10);
            found = false;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    found |= frame.getClassName().startsWith(TimerService.class.getName());
                }
            }
        }
        assertEquals(running, found);
    }
}
