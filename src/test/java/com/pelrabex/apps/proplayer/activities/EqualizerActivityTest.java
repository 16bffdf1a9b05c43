/*
 * Exercises the equalizer screen, opened from the player's button while the service plays the
 * first song. The device's audio effects are replaced by the DeviceAudioEffects shadows named in
 * the Config, which record the session each effect is created for. One test covers the on/off
 * switch, the preset spinner, the five band bars drawn upright and a tap on one bar. Another
 * covers the bass and virtualizer knobs, and checks that reopening the screen turns both effects
 * on again. The last swaps in an equalizer whose native setup fails. The fixed screen qualifiers
 * give the views a known size, so touch coordinates land where intended.
 */
package com.pelrabex.apps.proplayer.activities;

import static com.pelrabex.apps.proplayer.activities.SongPlayingActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.pelrabex.apps.proplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import host.DeviceAudioEffects;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {DeviceAudioEffects.DeviceEffect.class,
        DeviceAudioEffects.DeviceEqualizer.class, DeviceAudioEffects.DeviceBassBoost.class,
        DeviceAudioEffects.DeviceVirtualizer.class})
public class EqualizerActivityTest {

    // Bars are listed in band order, so index i here is equalizer band i in the loop that compares
    // each bar with getBandLevel((short) i).
    private static final int[] BARS = {R.id.seekBar0, R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4};

    @Test
    public void theSwitchAPresetAndABarSetTheEqualizerOfThePlayingSong() throws Exception {
        MediaPlayer[] media = SongPlayingActivityTest.playerOfService();
        EqualizerActivity screen = open();
        Equalizer equalizer = DeviceAudioEffects.last(Equalizer.class);
        // The equalizer must be bound to the audio session of the service's player, media[0], not
        // to a session of its own.
        assertEquals(media[0].getAudioSessionId(), (int) DeviceAudioEffects.SESSIONS.get(equalizer));

        screen.findViewById(R.id.eqOnOffSwitch).performClick();
        assertTrue(equalizer.getEnabled());
        Spinner presets = screen.findViewById(R.id.spinner);
        assertEquals("Normal, Rock, Custom", presets.getAdapter().getItem(0) + ", "
                + presets.getAdapter().getItem(1) + ", " + presets.getAdapter().getItem(2));
        // Index 1 is Rock; the selection is handled through the main looper, which is idled before
        // the bars are read.
        presets.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        for (int band = 0; band < BARS.length; band++) {
            SeekBar bandBar = screen.findViewById(BARS[band]);
            // A bar's progress is its band level plus 1500; for example, a progress of 1400 stands
            // for -100, the level expected for band 2 below.
            assertEquals(equalizer.getBandLevel((short) band), bandBar.getProgress() - 1500);
            // drawn upright: the bar's track runs from bottom to top on the screen
            float[] track = {bandBar.getWidth(), 0};
            // mapVectors applies only the view's rotation and scale, not its position. A bar
            // turned upright maps its width vector (w, 0) to about (0, -w), so the check asks for
            // an x near 0 and a y below -100, that is, pointing up and longer than 100 pixels.
            bandBar.getMatrix().mapVectors(track);
            assertTrue(Math.abs(track[0]) < 1 && track[1] < -100);
        }
        assertEquals(-100, equalizer.getBandLevel((short) 2));

        SeekBar bar = screen.findViewById(R.id.seekBar4);
        // The touch goes to the bar's grandparent column rather than to the bar, so the screen
        // must turn touches on that column into bar progress.
        View column = (View) bar.getParent().getParent();
        // the track fills the column: a tap at its middle sets about 0 mB
        touch(column, MotionEvent.ACTION_DOWN, column.getWidth() / 2f, column.getHeight() / 2f);
        touch(column, MotionEvent.ACTION_UP, column.getWidth() / 2f, column.getHeight() / 2f);
        // The level set must equal the bar's progress minus 1500 and lie within 30 of 0.
        assertEquals(bar.getProgress() - 1500, equalizer.getBandLevel((short) 4));
        assertEquals(0, equalizer.getBandLevel((short) 4), 30);
        // Moving one band away from the preset's levels switches the spinner to Custom.
        assertEquals("Custom", presets.getSelectedItem());
    }

    @Test
    public void aTapTurnsAKnobOnAndADragRoundItSetsItsStrength() throws Exception {
        MediaPlayer[] media = SongPlayingActivityTest.playerOfService();
        EqualizerActivity screen = open();
        // The third child of subMainLayout holds the two knobs; in each one, child 1 is the view
        // that takes touches.
        ViewGroup knobs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.subMainLayout)).getChildAt(2);
        BassBoost bass = DeviceAudioEffects.last(BassBoost.class);
        Virtualizer virtualizer = DeviceAudioEffects.last(Virtualizer.class);
        assertEquals(media[0].getAudioSessionId(), (int) DeviceAudioEffects.SESSIONS.get(bass));
        assertEquals(media[0].getAudioSessionId(), (int) DeviceAudioEffects.SESSIONS.get(virtualizer));

        View bassKnob = ((ViewGroup) knobs.getChildAt(0)).getChildAt(1);
        // A tap at the centre of the bass knob, with no movement, switches the effect on.
        touch(bassKnob, MotionEvent.ACTION_DOWN, bassKnob.getWidth() / 2f, bassKnob.getHeight() / 2f);
        touch(bassKnob, MotionEvent.ACTION_UP, bassKnob.getWidth() / 2f, bassKnob.getHeight() / 2f);
        assertTrue(bass.getEnabled());
        View virtualizerKnob = ((ViewGroup) knobs.getChildAt(1)).getChildAt(1);
        // the whole dial shows, as wide as high, within the screen
        View dial = ((ViewGroup) virtualizerKnob).getChildAt(0);
        int[] at = new int[2];
        dial.getLocationInWindow(at);
        assertEquals(dial.getHeight(), dial.getWidth());
        assertTrue(at[0] + dial.getWidth() <= screen.getWindow().getDecorView().getWidth());
        // A drag from the top centre to the middle of the right edge turns a quarter of the way
        // round the knob's centre; strength 800 is expected and the effect stays off, so dragging
        // sets strength without switching the effect on.
        touch(virtualizerKnob, MotionEvent.ACTION_DOWN, virtualizerKnob.getWidth() / 2f, 0);
        touch(virtualizerKnob, MotionEvent.ACTION_MOVE, virtualizerKnob.getWidth(), virtualizerKnob.getHeight() / 2f);
        touch(virtualizerKnob, MotionEvent.ACTION_UP, virtualizerKnob.getWidth(), virtualizerKnob.getHeight() / 2f);
        assertEquals(800, virtualizer.getRoundedStrength());
        assertEquals(false, virtualizer.getEnabled());
        // A plain tap at the centre then switches the virtualizer on.
        touch(virtualizerKnob, MotionEvent.ACTION_DOWN, virtualizerKnob.getWidth() / 2f, virtualizerKnob.getHeight() / 2f);
        touch(virtualizerKnob, MotionEvent.ACTION_UP, virtualizerKnob.getWidth() / 2f, virtualizerKnob.getHeight() / 2f);
        assertTrue(virtualizer.getEnabled());

        // reopened, the screen turns both effects on again, as their knobs show
        Robolectric.buildActivity(EqualizerActivity.class, screen.getIntent()).setup();
        assertTrue(DeviceAudioEffects.last(BassBoost.class).getEnabled());
        assertTrue(DeviceAudioEffects.last(Virtualizer.class).getEnabled());
        assertEquals(800, DeviceAudioEffects.last(Virtualizer.class).getRoundedStrength());
    }

    @Test
    @Config(shadows = NoEqualizer.class)
    public void withoutAnEqualizerTheScreenSaysSoAndCloses() throws Exception {
        // No song is played in this test; the failing native setup alone must make the screen show
        // the toast and finish.
        EqualizerActivity screen = Robolectric.setupActivity(EqualizerActivity.class);
        assertEquals("Unable to initialize equalizer. Please restart your device.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** A device whose equalizer cannot be made. */
    @Implements(Equalizer.class)
    public static class NoEqualizer extends DeviceAudioEffects.DeviceEffect {
        /**
         * Returning ERROR_NO_INIT from native setup makes constructing the effect fail, which is
         * the case the screen must handle.
         */
        @Implementation
        @Override
        protected int native_setup(Object self, String type, String uuid, int priority, int session,
                                   int device, String address, int[] id, Object[] desc, Parcel source, boolean probe) {
            return AudioEffect.ERROR_NO_INIT;
        }
    }

    /** The equalizer screen opened from the player's button while the first song plays. */
    private static EqualizerActivity open() throws Exception {
        // play(0) starts the first song through the service, and the equalizer screen is built
        // from the intent the button actually started rather than from a bare one.
        SongPlayingActivity player = SongPlayingActivityTest.play(0);
        player.findViewById(R.id.equalizerButtonView).performClick();
        return Robolectric.buildActivity(EqualizerActivity.class, shadowOf(player).getNextStartedActivity())
                .setup().get();
    }

}
