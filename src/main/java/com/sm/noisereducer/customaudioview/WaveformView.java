/*
 * Draws one vertical line per pixel column for the visible slice of a SoundFile's frame gains,
 * scaled so the loudest frame fills the view's height, and converts between pixels, frames,
 * seconds and milliseconds at the current zoom. offset, start, end and playback are all pixels at
 * the current zoom level. They are set from outside through setParameters and setPlayback, and
 * only rescale changes them here. Touch input is never acted on directly: scrolls, flings and
 * pinch steps go to the WaveformListener.
 */
package com.sm.noisereducer.customaudioview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.sm.noisereducer.customaudioview.soundfile.SoundFile;

/**
 * Draws a SoundFile's frame gains as vertical lines, the part between start and end (in pixels)
 * highlighted, with a playback line. At zoom level z one frame takes ZOOM[z] pixels. Touches,
 * flings and pinches are reported to the WaveformListener; each draw reports onWaveformDrawn.
 */
public class WaveformView extends View {
    public interface WaveformListener {
        void onScrollStart(float x);

        void onScrollMove(float x);

        /** The touch ended (no fling). */
        void onScrollEnd();

        void onFling(float velocityX);

        /** Called after every draw. */
        void onWaveformDrawn();

        void onWaveformZoomIn();

        void onWaveformZoomOut();
    }

    /**
     * Pixels per frame at each zoom level. At level 0 one column is one frame, which is 1024
     * samples for a SoundFile.
     */
    private static final int[] ZOOM = {1, 2, 4, 8};

    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private WaveformListener listener;
    private SoundFile soundFile;
    /**
     * Starts at 1, so the division in onDraw is never by zero, even when every gain is zero.
     */
    private int maxGain = 1;
    private int zoomLevel;
    private int offset;
    private int start;
    private int end;
    /**
     * -1 matches no column, so no playback line is drawn.
     */
    private int playback = -1;
    /**
     * The horizontal span at the last zoom step, reset after each step so a long pinch gives
     * several steps.
     */
    private float scaleStartSpan;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedPaint.setColor(Color.rgb(0x4F, 0xC3, 0xF7));
        unselectedPaint.setColor(Color.rgb(0x75, 0x75, 0x75));
        playbackPaint.setColor(Color.WHITE);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                listener.onFling(velocityX);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                scaleStartSpan = d.getCurrentSpanX();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Each 40-pixel change in the horizontal finger span gives one zoom step. A pinch
                // opening by 130 pixels in small moves gives three zoom-ins.
                if (d.getCurrentSpanX() - scaleStartSpan > 40) {
                    listener.onWaveformZoomIn();
                    scaleStartSpan = d.getCurrentSpanX();
                } else if (scaleStartSpan - d.getCurrentSpanX() > 40) {
                    listener.onWaveformZoomOut();
                    scaleStartSpan = d.getCurrentSpanX();
                }
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        maxGain = 1;
        // maxGain is recomputed from 1 for each new file, so a quieter file is scaled on its own
        // loudest frame.
        for (int gain : soundFile.getFrameGains()) maxGain = Math.max(maxGain, gain);
        invalidate();
    }

    public boolean isInitialized() {
        return soundFile != null;
    }

    public boolean isReady() {
        return soundFile != null;
    }

    public void setZoomLevel(float level) {
        // The level is truncated and clamped: 2.7 gives 2, 9 gives 3.
        zoomLevel = Math.max(0, Math.min(ZOOM.length - 1, (int) level));
    }

    /** Doubles the scale (if it can), keeping the centre of the view in place. */
    public void zoomIn() {
        if (zoomLevel < ZOOM.length - 1) rescale(zoomLevel + 1);
    }

    public void zoomOut() {
        if (zoomLevel > 0) rescale(zoomLevel - 1);
    }

    private void rescale(int level) {
        // The ratio of pixels per frame: going from level 1 to 2 gives 4 / 2 = 2.0, and back gives
        // 0.5.
        double factor = (double) ZOOM[level] / ZOOM[zoomLevel];
        // The waveform pixel at the middle of the view, at the old scale. It uses the measured
        // width, so before layout it is just offset.
        int centre = offset + getMeasuredWidth() / 2;
        zoomLevel = level;
        // start and end scale with the same factor, so the selection keeps its frames up to
        // rounding down.
        start = (int) (start * factor);
        end = (int) (end * factor);
        // The old centre goes back to the middle of the view, not before pixel 0. Offset 100 in a
        // 400-pixel view has centre 300; zooming in by 2 gives offset 600 - 200 = 400.
        offset = Math.max(0, (int) (centre * factor) - getMeasuredWidth() / 2);
        invalidate();
    }

    /** The waveform's whole width in pixels. */
    public int getMaxPos() {
        // Frames times pixels per frame: 100 frames at level 3 span 800 pixels.
        return soundFile == null ? 0 : soundFile.getNumFrames() * ZOOM[zoomLevel];
    }

    public int getOffset() {
        return offset;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setParameters(int start, int end, int offset) {
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    /** The playback line's pixel position; -1 hides it. */
    public void setPlayback(int pos) {
        playback = pos;
    }

    public double pixelsToSeconds(int pixels) {
        // Pixels times samples per pixel, over the sample rate. 441 pixels at level 0, with 1024
        // samples per frame at 44100 Hz, is 441 × 1024 / 44100 = 10.24 s. This needs a sound file.
        return (double) pixels * soundFile.getSamplesPerFrame() / (soundFile.getSampleRate() * (double) ZOOM[zoomLevel]);
    }

    public int secondsToPixels(double seconds) {
        // Adding 0.5 rounds to the nearest pixel for non-negative times. 1 s at level 1 is 44100 /
        // 1024 × 2 = 86.13, which gives 86.
        return (int) (seconds * soundFile.getSampleRate() / soundFile.getSamplesPerFrame() * ZOOM[zoomLevel] + 0.5);
    }

    public int secondsToFrames(double seconds) {
        // The same conversion without the zoom: 1 s gives 43.07 + 0.5, so frame 43.
        return (int) (seconds * soundFile.getSampleRate() / soundFile.getSamplesPerFrame() + 0.5);
    }

    public int millisecsToPixels(int msecs) {
        return secondsToPixels(msecs / 1000.0);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixelsToSeconds(pixels) * 1000 + 0.5);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The scale detector always sees the event first. While a pinch is in progress, or when
        // the gesture detector consumes the event (a fling on up), no scroll call is made, so a
        // fling ends without onScrollEnd.
        if (scaleDetector.isInProgress() || gestureDetector.onTouchEvent(event)) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // x is in view coordinates, unlike the marker's raw screen x.
                listener.onScrollStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onScrollMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onScrollEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (soundFile != null) {
            int[] gains = soundFile.getFrameGains();
            int width = getMeasuredWidth();
            int centre = getMeasuredHeight() / 2;
            // One column per view pixel; pos is the same column in waveform pixels.
            for (int x = 0; x < width; x++) {
                int pos = offset + x;
                // At level z, ZOOM[z] neighbouring columns share one frame.
                int frame = pos / ZOOM[zoomLevel];
                // Columns past the last frame stay blank.
                if (frame >= gains.length) break;
                // Half the line's height is gain / maxGain times half the view height, so the
                // loudest frame reaches top and bottom. The + 1 below keeps a silent frame visible
                // as a 1-pixel line.
                float half = (float) gains[frame] / maxGain * centre;
                // A column is selected for start <= pos < end, so the end column itself is drawn
                // unselected.
                canvas.drawLine(x, centre - half, x, centre + half + 1,
                        pos >= start && pos < end ? selectedPaint : unselectedPaint);
                // The playback line is drawn over the waveform column, full height.
                if (pos == playback) canvas.drawLine(x, 0, x, getMeasuredHeight(), playbackPaint);
            }
        }
        // The callback comes after every draw, even when no file is set.
        if (listener != null) listener.onWaveformDrawn();
    }
}
