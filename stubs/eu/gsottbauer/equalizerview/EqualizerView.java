/*
 * Small replacement for the equalizerview library's EqualizerView (not served here): three bars
 * that rise and fall while animating and rest low once stopped.
 */
package eu.gsottbauer.equalizerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.Random;

public class EqualizerView extends View {

    private static final int BARS = 3;
    private static final float REST = 0.2f;

    private final Paint paint = new Paint();
    private final Random random = new Random();
    private final float[] heights = new float[BARS];
    private boolean animating = false;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < BARS; i++) {
                heights[i] = REST + random.nextFloat() * (1 - REST);
            }
            invalidate();
            if (animating) {
                postDelayed(this, 150);
            }
        }
    };

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0xff, 0x40, 0x81));
        Arrays.fill(heights, REST);
    }

    public void animateBars() {
        if (!animating) {
            animating = true;
            post(step);
        }
    }

    public void stopBars() {
        animating = false;
        removeCallbacks(step);
        Arrays.fill(heights, REST);
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() / (float) (BARS * 2 - 1);
        for (int i = 0; i < BARS; i++) {
            float left = i * 2 * width;
            canvas.drawRect(left, getHeight() * (1 - heights[i]), left + width, getHeight(), paint);
        }
    }
}
