/*
 * Turns touch and key input on a focusable marker image into calls on its MarkerListener, which
 * does all the moving. A touch reports raw screen x from down through up or cancel. DPAD left and
 * right report a step that grows the longer keys are held, and centre or Enter reports a tap.
 * Focus gains are reported whatever caused them. Without a listener the view falls back to
 * ImageView's own handling.
 */
package com.sm.noisereducer.customaudioview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A focusable marker image that reports touch drags (screen x), DPAD moves, focus and taps to
 * its MarkerListener.
 */
public class MarkerView extends ImageView {
    public interface MarkerListener {
        void onMarkerDragStart(MarkerView marker, float x);

        void onMarkerDragMove(MarkerView marker, float x);

        void onMarkerDragEnd(MarkerView marker);

        void onMarkerReleased();

        /** Moves the marker right by delta pixels. */
        void onMarkerMovedRight(MarkerView marker, int delta);

        /** Moves the marker left by delta pixels. */
        void onMarkerMovedLeft(MarkerView marker, int delta);

        void onMarkerFocused(MarkerView marker);

        void onMarkerTap(MarkerView marker);
    }

    private MarkerListener listener;
    private int keyRepeats;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Focus is taken on touch down, so onFocusChanged tells the listener about this
                // marker before the drag start.
                requestFocus();
                // Raw screen x is used, so the value does not shift as the marker itself moves
                // under the finger.
                listener.onMarkerDragStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerDragMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onMarkerDragEnd(this);
                break;
        }
        // Returning true consumes the whole gesture, so the moves and the up also come here.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && listener != null) listener.onMarkerFocused(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (listener == null) return super.onKeyDown(keyCode, event);
        // Holding a key speeds the marker up.
        int delta = (int) Math.sqrt(1 + keyRepeats++ / 2.0);
        // The step computed above is sqrt(1 + n / 2) with n the repeats so far: 1 for the first
        // six presses of a hold, 2 from the 7th, 3 from the 17th, 4 from the 31st. Every key down
        // counts, handled or not, until a key goes up.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                listener.onMarkerMovedLeft(this, delta);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                listener.onMarkerMovedRight(this, delta);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                listener.onMarkerTap(this);
                return true;
        }
        // Other keys get ImageView's default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key up resets the speed-up and reports the release, even for keys this view did not
        // handle.
        keyRepeats = 0;
        if (listener != null) listener.onMarkerReleased();
        return super.onKeyUp(keyCode, event);
    }
}
