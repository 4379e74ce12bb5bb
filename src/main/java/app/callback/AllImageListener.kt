/*
 * Declares callbacks for a list of AllImageModel rows: play clicks, waveform and progress updates,
 * and the choice of an audio file by its path.
 */
package app.callback

import androidx.appcompat.widget.AppCompatTextView
import com.masoudss.lib.WaveformSeekBar
import com.sm.noisereducer.datalayers.model.AllImageModel

interface AllImageListener {
    fun onPlayClick(imageModel: AllImageModel, waveFormSb: WaveformSeekBar)
    fun onWaveformUpdate(itemPosition: Int, imageModel: AllImageModel, waveFormSb: WaveformSeekBar, tvTime: AppCompatTextView, duration: Long)
    fun onProgressUpdate(progress: Long)
    fun onAudioChosen(audioPath: String)
}
