/*
 * Callbacks a CustomRangeSeekBar makes: onRangeCreated once per thumb at its first sizing, then
 * for each drag one started, any number of changed (only for real value changes) and one stopped.
 */
package com.sm.noisereducer.utils.customvideo

/**
 * Callbacks of [CustomRangeSeekBar]. thumbIndex is 0 (start) or 1 (end); progress is the thumb's
 * value in percent (0..100).
 */
interface RangeChangeListener {
    fun onRangeCreated(bar: CustomRangeSeekBar?, thumbIndex: Int, progress: Float)
    fun onRangeChangeStarted(bar: CustomRangeSeekBar?, thumbIndex: Int, progress: Float)
    fun onRangeChanged(bar: CustomRangeSeekBar?, thumbIndex: Int, progress: Float)
    fun onRangeChangeStopped(bar: CustomRangeSeekBar?, thumbIndex: Int, progress: Float)
}
