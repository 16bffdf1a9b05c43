/*
 * A touch goes to onTouchEvent, which passes it to the GestureDetector. The detector then calls
 * onDown, followed by onSingleTapUp for a tap or onScroll for each move of a drag. A tap flips the
 * state and reports it, while a drag turns the finger's angle into a percentage that picks a
 * stator image and is reported. SetState and setRotorPercentage only change images, so the owner
 * can set the knob without the listener firing.
 */
package com.pelrabex.apps.proplayer.CustomViews;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A rotary knob: the stator image shows how far it is turned and the rotor image in its middle
 * whether it is on. A tap switches it on or off; dragging round its centre turns it between
 * 150 degrees left and 150 degrees right of the top, which is 0 to 100 percent.
 */
public class RoundKnobButton extends RelativeLayout implements GestureDetector.OnGestureListener {

    public interface RoundKnobButtonListener {
        void onStateChange(boolean newstate);

        void onRotate(int percentage);
    }

    /**
     * Half the turning range in degrees, so the full sweep is 300 degrees mapped onto 0 to 100.
     */
    private static final float MAX_ANGLE = 150;

    /**
     * Images from 0 to 100 percent in even steps. At least one is needed, since the constructor
     * shows the first.
     */
    private final int[] statorDrawables;
    private final int rotorOn, rotorOff;
    private final ImageView statorView, rotorView;
    private final GestureDetector gestureDetector;
    private boolean state = false;
    private RoundKnobButtonListener listener;

    public RoundKnobButton(Context context, int[] statorDrawables, int rotorOn, int rotorOff, int width, int height) {
        super(context);
        this.statorDrawables = statorDrawables;
        this.rotorOn = rotorOn;
        this.rotorOff = rotorOff;
        statorView = new ImageView(context);
        statorView.setImageResource(statorDrawables[0]);
        addView(statorView, new LayoutParams(width, height));
        rotorView = new ImageView(context);
        rotorView.setImageResource(rotorOff);
        LayoutParams rotorParams = new LayoutParams(width / 2, height / 2);
        rotorParams.addRule(CENTER_IN_PARENT);
        addView(rotorView, rotorParams);
        gestureDetector = new GestureDetector(context, this);
    }

    public void SetListener(RoundKnobButtonListener listener) {
        this.listener = listener;
    }

    public void SetState(boolean state) {
        this.state = state;
        rotorView.setImageResource(state ? rotorOn : rotorOff);
    }

    /**
     * Expects 0 to 100. With 11 images, 80 picks index 80 * 10 / 100 = 8 and 100 picks the last,
     * index 10.
     */
    public void setRotorPercentage(int percentage) {
        statorView.setImageResource(statorDrawables[percentage * (statorDrawables.length - 1) / 100]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event keeps the rest of the gesture coming to this view; without it no
        // tap or drag would be seen.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        SetState(!state);
        if (listener != null) {
            listener.onStateChange(state);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Angle of the current finger position from straight up, clockwise positive. A touch right
        // of centre gives atan2(dx, 0) = 90.
        float angle = (float) Math.toDegrees(Math.atan2(e2.getX() - getWidth() / 2f, getHeight() / 2f - e2.getY()));
        angle = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, angle));
        // Maps -150..150 onto 0..100. An angle of 90 gives (90 + 150) * 100 / 300 = 80, straight
        // up gives 50, and a touch below the centre is clamped to one end.
        int percentage = Math.round((angle + MAX_ANGLE) * 100 / (2 * MAX_ANGLE));
        setRotorPercentage(percentage);
        if (listener != null) {
            listener.onRotate(percentage);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
