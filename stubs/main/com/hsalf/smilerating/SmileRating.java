// Stand-in for com.hsalf.smilerating.SmileRating of the SmileyRating library (sujithkanna smileyrating 1.x),
// which no registry this build uses serves: five faces drawn as plain circles, one selectable by tap.
package com.hsalf.smilerating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SmileRating extends View {
    private static final int SMILE_COUNT = 5;

    public interface OnSmileySelectionListener {
        void onSmileySelected(int smiley, boolean reselected);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds 0..4 as the library does, but the library also reports the choice as a rating of 1 to
     * 5 through getRating and OnRatingSelectedListener, which this view does not offer.
     */
    private int selectedSmile = -1;
    private OnSmileySelectionListener listener;

    public SmileRating(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSmileySelectionListener(OnSmileySelectionListener listener) {
        this.listener = listener;
    }

    /** The selected face 0..4, or -1 for none. */
    public int getSelectedSmile() {
        return selectedSmile;
    }

    /** Selects a face from code; the listener hears only taps. */
    public void setSelectedSmile(int smile) {
        selectedSmile = smile;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getWidth() / (float) SMILE_COUNT;
        float radius = Math.min(cell, getHeight()) * 0.4f;
        for (int i = 0; i < SMILE_COUNT; i++) {
            paint.setColor(i == selectedSmile ? Color.rgb(0xFF, 0xC1, 0x07) : Color.LTGRAY);
            canvas.drawCircle(cell * (i + 0.5f), getHeight() / 2f, radius, paint);
        }
    }

    /** Lifting the finger over a face selects it and tells the listener (reselected when it was already chosen). */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            int smile = Math.max(0, Math.min(SMILE_COUNT - 1, (int) (event.getX() * SMILE_COUNT / getWidth())));
            boolean reselected = smile == selectedSmile;
            setSelectedSmile(smile);
            if (listener != null) listener.onSmileySelected(smile, reselected);
        }
        return true;
    }
}
