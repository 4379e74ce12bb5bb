// Stand-in for com.warkiz.widget.SeekParams of the IndicatorSeekBar library (com.github.warkiz.widget:indicatorseekbar).
package com.warkiz.widget;

/** What onSeeking reports: the tick the thumb is on. */
public class SeekParams {
    /**
     * Only the tick; the library's SeekParams also carries progressFloat, fromUser, thumbPosition
     * and tickText.
     */
    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
