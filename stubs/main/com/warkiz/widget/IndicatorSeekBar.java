// Stand-in for com.warkiz.widget.IndicatorSeekBar of the IndicatorSeekBar library
// (com.github.warkiz.widget:indicatorseekbar): a bar of 5 ticks (progress 0..4) whose thumb snaps to a tick.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndicatorSeekBar extends View {
    /**
     * Fixed at five ticks with progress 0..4; in the library the tick count, min and max come from
     * attributes or setters, with a default range of 0 to 100.
     */
    private static final int TICK_COUNT = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the thumb to the nearest tick; does not report to the listener. */
    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(TICK_COUNT - 1, Math.round(progress)));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    private float tickX(int tick) {
        float radius = getHeight() / 4f;
        float usable = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius;
        return getPaddingLeft() + radius + usable * tick / (TICK_COUNT - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float radius = getHeight() / 4f;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(radius / 3);
        canvas.drawLine(tickX(0), y, tickX(TICK_COUNT - 1), y, paint);
        for (int tick = 0; tick < TICK_COUNT; tick++) {
            canvas.drawCircle(tickX(tick), y, radius / 3, paint);
        }
        paint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        canvas.drawCircle(tickX(progress), y, radius, paint);
    }

    /** A touch picks the nearest tick, reports onSeeking when it changes, and onStopTrackingTouch on release. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (listener != null) listener.onStartTrackingTouch(this);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            int nearest = 0;
            for (int tick = 1; tick < TICK_COUNT; tick++) {
                if (Math.abs(event.getX() - tickX(tick)) < Math.abs(event.getX() - tickX(nearest))) nearest = tick;
            }
            if (nearest != progress) {
                progress = nearest;
                invalidate();
                if (listener != null) listener.onSeeking(new SeekParams(progress));
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (listener != null) listener.onStopTrackingTouch(this);
        }
        return true;
    }
}
