// Stand-in for com.masoudss.lib.SeekBarOnProgressChanged of the WaveformSeekBar library
// (com.github.massoudss:waveformSeekBar), which no registry this build uses serves.
package com.masoudss.lib

interface SeekBarOnProgressChanged {
    fun onProgressChanged(waveformSeekBar: WaveformSeekBar, progress: Float, fromUser: Boolean)
}
