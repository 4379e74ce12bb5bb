// Stand-in for com.warkiz.widget.OnSeekChangeListener of the IndicatorSeekBar library
// (com.github.warkiz.widget:indicatorseekbar), which no registry this build uses serves.
package com.warkiz.widget;

public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
