/*
 * Checks that tapping the visualizer on the playing screen opens a VisualizerDialog whose
 * Visualizer is enabled and set up on the service player's audio session. It then checks that one
 * captured waveform becomes the bar levels and that dismissing the dialog releases the capture
 * source. DeviceVisualizer records the session of each Visualizer in DeviceAudioEffects.SESSIONS,
 * so the test can compare sessions.
 */
package com.pelrabex.apps.proplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.activities.SongPlayingActivity;
import com.pelrabex.apps.proplayer.activities.SongPlayingActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVisualizer;

import host.DeviceAudioEffects;

/**
 * DeviceVisualizer is required here: its native_setup stores each Visualizer with its session, and
 * the assertion on SESSIONS depends on that entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAudioEffects.DeviceVisualizer.class)
public class VisualizerDialogTest {

    @Test
    public void thePlayersVisualizerDrawsTheSongsWaveformAsBarsUntilDismissed() throws Exception {
        MediaPlayer[] media = SongPlayingActivityTest.playerOfService();
        SongPlayingActivity player = SongPlayingActivityTest.play(0);
        player.findViewById(R.id.visualizerViewPlaying).performClick();
        VisualizerDialog dialog = (VisualizerDialog) ShadowDialog.getLatestDialog();
        Visualizer visualizer = dialog.visualizer;
        // The cast unboxes the Integer that SESSIONS holds, so the test fails with an exception if
        // the dialog's visualizer was never set up through the shadow.
        assertEquals(media[0].getAudioSessionId(), (int) DeviceAudioEffects.SESSIONS.get(visualizer));
        assertTrue(visualizer.getEnabled());

        // A one-element array lets the anonymous source set the flag, because a captured local
        // must stay effectively final.
        final boolean[] released = {false};
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                for (int i = 0; i < waveform.length; i++) {
                    // The first half of the samples is 255 (stored as byte -1) and the rest is
                    // 128, the mid-point of an unsigned waveform, so the two ends of the bar row
                    // see different levels.
                    waveform[i] = (byte) (i < waveform.length / 2 ? 255 : 128);
                }
                return Visualizer.SUCCESS;
            }

            @Override
            public void release() {
                released[0] = true;
            }
        });
        shadowOf(visualizer).triggerDataCapture();
        // 255 lies 127 above the 128 mid-point, so the first bar is expected at 127/128; the last
        // bar sees only 128s and is expected at 0.
        assertEquals(127 / 128f, dialog.barsView.levels[0], 0.001);
        assertEquals(0f, dialog.barsView.levels[VisualizerDialog.BARS - 1], 0.001);
        // Dismissing must release the visualizer, and the shadow passes that release on to the
        // source, which sets the flag.
        dialog.dismiss();
        assertTrue(released[0]);
    }
}
