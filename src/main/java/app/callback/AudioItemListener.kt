/*
 * Declares callbacks for clicking an AudioModel at a position, or opening it.
 */
package app.callback

import com.sm.noisereducer.datalayers.model.AudioModel

interface AudioItemListener {
    fun onAudioItemClick(audioModel: AudioModel, itemPosition: Int)
    fun onAudioItemOpen(audioModel: AudioModel)
}
