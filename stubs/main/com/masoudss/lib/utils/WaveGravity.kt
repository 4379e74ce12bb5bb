// Stand-in for com.masoudss.lib.utils.WaveGravity of the WaveformSeekBar library (com.github.massoudss:waveformSeekBar).
package com.masoudss.lib.utils

/** Where the bars sit vertically in the view. */
enum class WaveGravity {
    /**
     * Only CENTER here; the library's WaveGravity also has TOP and BOTTOM.
     */
    CENTER
}
