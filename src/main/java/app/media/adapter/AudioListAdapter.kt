/*
 * Binds audio items to rows that show the name, the duration and a waveform seek bar, and opens a
 * player panel on one row at a time. The open row is tracked by playingPosition, and its panel
 * view by playerLayout. Binding shows the pause icon and the open panel only on that row. Tapping
 * the play icon runs togglePlayer. It hides the old panel and then calls the listener's
 * onWaveformUpdate or onPlayClick. Tapping the row reports the item's path, and seek-bar drags
 * reach onProgressUpdate through ProgressListener.
 */
package app.media.adapter

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.callback.AllImageListener
import app.util.*
import app.util.TimeUtils
import com.masoudss.lib.WaveformSeekBar
import com.masoudss.lib.SeekBarOnProgressChanged
import com.sm.noisereducer.R
import com.sm.noisereducer.datalayers.model.AllImageModel

class AudioListAdapter(
    lstAllAudio: ArrayList<AllImageModel>,
    private val context: Context,
    private val audioPlayListener: AllImageListener
) : RecyclerView.Adapter<AudioListAdapter.ViewHolder>() {

    private var audioList: ArrayList<AllImageModel> = lstAllAudio
    /**
     * -1 means no row is playing; bind and togglePlayer compare this with holder.adapterPosition.
     */
    private var playingPosition: Int = -1
    /**
     * Kept between calls so togglePlayer can hide the last opened panel before it opens another.
     */
    private var playerLayout: ConstraintLayout? = null
    private var playIcon: AppCompatImageView? = null

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_audio_file,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val audioItem = audioList[holder.adapterPosition]
        val tvAudioName = holder.itemView.findViewById<AppCompatTextView>(R.id.tvAudioName)
        tvAudioName.text = audioItem.name
        val totalDuration = holder.itemView.findViewById<AppCompatTextView>(R.id.tvTotalDuration)
        // Duration is held in milliseconds and turned into whole seconds for formatting, e.g.
        // 125000 becomes 125, shown as 02:05.
        totalDuration.text = DateUtils.formatElapsedTime(audioItem.duration / 1000L)

        // A recycled view shows the pause icon and the open player panel only for the playing row.
        val isPlayingRow = playingPosition == holder.adapterPosition
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivPlayAudio)
            .setImageResource(if (isPlayingRow) R.drawable.ic_pause_audio else R.drawable.ic_play_audio)
        holder.itemView.findViewById<ConstraintLayout>(R.id.clPlayer)?.visibility =
            if (isPlayingRow) View.VISIBLE else View.GONE
        // Rebinding the playing row points playerLayout at the panel now on screen, so the next
        // toggle hides the right view.
        if (isPlayingRow) playerLayout = holder.itemView.findViewById(R.id.clPlayer)

        // Listeners are set again on each bind so that a recycled view acts on the item it shows
        // now.
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivPlayAudio).setOnClickListener {
            onPlayClick(holder, audioItem, it)
        }

        holder.itemView.setOnClickListener {
            onItemClick(audioItem, it)
        }

        // The seek bar is rebuilt on every bind, with its maximum progress set to the item's
        // duration in milliseconds.
        setupWaveform(
            holder.itemView.findViewById(R.id.waveformSeekBar),
            audioItem.duration.toFloat(), holder.itemView.findViewById(R.id.tvDuration),
            audioPlayListener
        )
    }

    private fun onPlayClick(holder: ViewHolder, audioItem: AllImageModel, view: View) {
        togglePlayer(
            holder,
            holder.adapterPosition,
            audioPlayListener, audioItem, audioItem.duration
        )
    }

    private fun onItemClick(audioItem: AllImageModel, view: View) {
        audioPlayListener.onAudioChosen(audioItem.path!!)
    }

    private fun setupWaveform(
        waveformSeekBar: WaveformSeekBar,
        maxDuration: Float,
        textView: AppCompatTextView,
        listener: AllImageListener
    ) {
        waveformSeekBar.apply {
            sample = createRandomArray()
            this.maxProgress = maxDuration
            onProgressChanged = ProgressListener(maxDuration, textView, listener)
        }
    }

    override fun getItemCount(): Int {
        return audioList.size
    }

    /**
     * Swaps in the given list as is, not a copy, and redraws every row; playingPosition is kept.
     */
    fun updateItems(lstAllImageVideo: ArrayList<AllImageModel>) {
        audioList = lstAllImageVideo
        notifyDataSetChanged()
    }

    /**
     * Clears the playing state and redraws only the given row, which then shows the play icon and
     * a closed panel.
     */
    fun resetPlayingPosition(position: Int) {
        playingPosition = -1
        notifyItemChanged(position)
    }

    // Hides the previously open player, then opens this row's player or closes it if it was already open
    private fun togglePlayer(
        holder: ViewHolder,
        position: Int,
        listener: AllImageListener,
        audioItem: AllImageModel,
        duration: Long
    ) {
        if (playerLayout != null) {
            playerLayout!!.visibility = View.GONE
        }
        // A different row was tapped: record its panel and position, show the pause icon, and pass
        // its seek bar and time view to the listener.
        if (playingPosition != holder.adapterPosition) {
            playerLayout = holder.itemView.findViewById(R.id.clPlayer)
            playIcon = holder.itemView.findViewById(R.id.ivPlayAudio)
            playingPosition = holder.adapterPosition
            holder.itemView.findViewById<ConstraintLayout>(R.id.clPlayer)?.visibility =
                View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivPlayAudio)
                .setImageResource(R.drawable.ic_pause_audio)
            val audioPosition = holder.adapterPosition
            val waveformSeekBar =
                holder.itemView.findViewById<WaveformSeekBar>(R.id.waveformSeekBar)
            val tvDuration = holder.itemView.findViewById<AppCompatTextView>(R.id.tvDuration)
            listener.onWaveformUpdate(
                audioPosition,
                audioItem,
                waveformSeekBar,
                tvDuration,
                duration
            )
        } else {
            // The playing row was tapped again: clear the state so later binds show it as stopped,
            // then hand its seek bar to the listener.
            playingPosition = -1
            holder.itemView.findViewById<ConstraintLayout>(R.id.clPlayer)?.visibility =
                View.GONE
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivPlayAudio)
                .setImageResource(R.drawable.ic_play_audio)
            val waveformSeekBar =
                holder.itemView.findViewById<WaveformSeekBar>(R.id.waveformSeekBar)
            listener.onPlayClick(audioItem, waveformSeekBar)
        }
    }

    private class ProgressListener(
        val maxDuration: Float,
        private val textView: AppCompatTextView,
        private val listener: AllImageListener
    ) : SeekBarOnProgressChanged {
        override fun onProgressChanged(
            waveformSeekBar: WaveformSeekBar,
            progress: Float,
            fromUser: Boolean
        ) {
            // Only user drags within 0..maxDuration are sent on. For example, 65432.7 becomes
            // 65432, which is formatted into the time view and passed to onProgressUpdate.
            if (fromUser && progress in 0F..maxDuration) {
                val progressValue = progress.toLong()
                textView.text = TimeUtils.formatDuration(progressValue)
                listener.onProgressUpdate(progressValue)
            }
        }
    }
}
