/*
 * Draws the playing audio as bars. A Visualizer is attached to the player's session, stored as
 * "audio_session_id" in "pro_prefs" by MusicService, and each waveform capture redraws the bars.
 * The Visualizer is released when the dialog stops.
 */
package com.pelrabex.apps.proplayer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pelrabex.apps.proplayer.activities.SongPlayingActivity;

/**
 * The dialog owns its Visualizer from onCreate until onStop, and the callback hands each capture
 * to the bars view, which redraws itself.
 */
public class VisualizerDialog extends Dialog {

    /**
     * Sets both how many bars are drawn and how many slices each waveform capture is cut into.
     */
    static final int BARS = 32;

    SongPlayingActivity activity;
    Visualizer visualizer;
    BarsView barsView;

    public VisualizerDialog(SongPlayingActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Visualizer");
        barsView = new BarsView(activity);
        setContentView(barsView);
        // If no session id has been stored, this gives 0, and a Visualizer on session 0 listens to
        // the output mix.
        int sessionId = activity.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE).getInt("audio_session_id", 0);
        try {
            visualizer = new Visualizer(sessionId);
            // The smallest capture size in the allowed range is used. If that size is 128 bytes,
            // each of the 32 bars covers 4 samples.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            // The two flags ask for waveform captures only, not FFT data, delivered at half the
            // maximum capture rate.
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    barsView.setWaveform(waveform);
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            Toast.makeText(activity, "Unable to start the visualizer.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // visualizer is null if it was never built, and setting it to null here turns a second
        // onStop into a no-op.
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
    }

    /**
     * One bar for each slice of the waveform, as tall as the loudest sample in it.
     */
    static class BarsView extends View {
        final Paint paint = new Paint();
        /**
         * One level per bar, from 0 to 1, written by setWaveform and read by onDraw.
         */
        final float[] levels = new float[BARS];

        BarsView(Context context) {
            super(context);
            paint.setColor(Color.rgb(0xff, 0x40, 0x81));
            setMinimumHeight(300);
            setBackgroundColor(Color.BLACK);
        }

        void setWaveform(byte[] waveform) {
            // slice is the number of samples per bar and is at least 1. With fewer bytes than
            // bars, the bars past the end of the data get an empty loop and a level of 0.
            int slice = Math.max(1, waveform.length / BARS);
            for (int bar = 0; bar < BARS; bar++) {
                int peak = 0;
                for (int i = bar * slice; i < Math.min(waveform.length, (bar + 1) * slice); i++) {
                    // waveform bytes are unsigned 8-bit samples centred on 128
                    peak = Math.max(peak, Math.abs((waveform[i] & 0xff) - 128));
                }
                // The largest possible distance from 128 is 128, for byte 0, so each level stays
                // in 0 to 1. For example, byte 0xC0 is 192, which is 64 from 128 and gives a level
                // of 0.5.
                levels[bar] = peak / 128f;
            }
            // invalidate() schedules onDraw, so every capture repaints the bars.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth() / (float) BARS;
            for (int bar = 0; bar < BARS; bar++) {
                // Each bar rises from the bottom to height × (1 − level), with 1 px trimmed from
                // each side as a gap. On a 300 px view, a level of 0.5 puts the top at 150.
                canvas.drawRect(bar * width + 1, getHeight() * (1 - levels[bar]), (bar + 1) * width - 1, getHeight(), paint);
            }
        }
    }
}
