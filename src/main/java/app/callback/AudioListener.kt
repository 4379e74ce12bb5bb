/*
 * Declares callbacks for a list of AudioModel rows: play clicks, waveform updates that pass the
 * row's seek bar, time label and duration, progress updates, and row clicks.
 */
package app.callback

import androidx.appcompat.widget.AppCompatTextView
import com.masoudss.lib.WaveformSeekBar
import com.sm.noisereducer.datalayers.model.AudioModel

interface AudioListener {
    fun onPlayClick(audioModel: AudioModel, waveFormSb: WaveformSeekBar)
    fun onWaveformUpdate(itemPosition: Int, audioModel: AudioModel, waveFormSb: WaveformSeekBar, tvTime: AppCompatTextView, duration: Long)
    fun onProgressUpdate(progress: Long)
    fun onAudioClick(audioModel: AudioModel, itemPosition: Int)
}
