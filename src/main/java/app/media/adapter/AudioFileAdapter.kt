/*
 * Shows audio files as RecyclerView rows, each with a name, total duration, file size, play
 * toggle, selection overlay and waveform seek bar. At most one row plays at a time:
 * playingPosition holds its adapter position, or -1 for none, and playerLayout and playIcon keep
 * that row's player panel and icon so the next toggle or resetPlayer can hide them. A tap on the
 * play icon goes through togglePlayback, which hides the previous player and then either starts
 * the tapped row through onWaveformUpdate or pauses it through onPlayClick. A long press turns on
 * selection mode, where row taps report onAudioClick and the play icon is ignored.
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
import app.callback.AudioListener
import app.util.*
import app.util.FileUtils
import app.util.TimeUtils
import com.masoudss.lib.WaveformSeekBar
import com.masoudss.lib.SeekBarOnProgressChanged
import com.sm.noisereducer.R
import com.sm.noisereducer.datalayers.model.AudioModel
import java.util.ArrayList

class AudioFileAdapter(
    context: Context,
    list: ArrayList<AudioModel>,
    audioPlayListener: AudioListener
) : RecyclerView.Adapter<AudioFileAdapter.AudioViewHolder>() {

    private var audioList: ArrayList<AudioModel> = list
    private val playListener = audioPlayListener
    /**
     * The -1 sentinel means nothing plays; any other value is compared with holder.adapterPosition
     * both when toggling and when binding.
     */
    private var playingPosition = -1
    /**
     * These are kept so the playing row's views can be hidden without looking up its holder; after
     * recycling they may belong to a view that now shows another row.
     */
    private var playerLayout: ConstraintLayout? = null
    private var playIcon: AppCompatImageView? = null
    /**
     * Only a long press turns this on; it goes back to false only through setSelectionMode.
     */
    private var selectionMode = false
    fun isInSelectionMode() = selectionMode
    fun setSelectionMode(mode: Boolean) { selectionMode = mode }

    inner class AudioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Play/Pause toggle
    private fun togglePlayback(
        holder: AudioViewHolder,
        position: Int,
        playListener: AudioListener,
        audio: AudioModel,
        duration: Long
    ) {
        /**
         * The previous player is hidden before the branch, so only one panel is ever left visible;
         * on the pause path this hides the tapped row's own panel, which the else branch hides
         * again.
         */
        playerLayout?.visibility = View.GONE
        playIcon?.setImageResource(R.drawable.ic_play_audio)

        /**
         * Example: row 2 is playing and row 5 is tapped, so row 2's panel is hidden above and row
         * 5 becomes the playing row; tapping row 5 again takes the else branch and sets -1.
         */
        if (playingPosition != holder.adapterPosition) {
            // New play
            playerLayout = holder.itemView.findViewById(R.id.clPlayer)
            playIcon = holder.itemView.findViewById(R.id.ivPlayAudio)
            playingPosition = holder.adapterPosition
            holder.itemView.findViewById<ConstraintLayout>(R.id.clPlayer)
                ?.visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivPlayAudio)
                .setImageResource(R.drawable.ic_pause_audio)
            // The listener gets the row's own seek bar and duration text so it can drive the
            // waveform for the new track.
            playListener.onWaveformUpdate(
                holder.adapterPosition,
                audio,
                holder.itemView.findViewById(R.id.waveformSeekBar),
                holder.itemView.findViewById(R.id.tvDuration),
                duration
            )
        } else {
            // Pause current
            playingPosition = -1
            holder.itemView.findViewById<ConstraintLayout>(R.id.clPlayer)
                ?.visibility = View.GONE
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivPlayAudio)
                .setImageResource(R.drawable.ic_play_audio)
            // On this path onPlayClick is called only when pausing the row that was playing.
            playListener.onPlayClick(audio, holder.itemView.findViewById(R.id.waveformSeekBar))
        }
    }

    private fun bindWaveform(
        seekBar: WaveformSeekBar,
        duration: Float,
        tvDuration: AppCompatTextView,
        playListener: AudioListener
    ) {
        seekBar.sample = createRandomArray()
        // Progress shares the unit of audio.duration, which the list formats as milliseconds, so
        // seek positions map directly to playback positions.
        seekBar.maxProgress = duration
        // A fresh listener is set on every bind, so a recycled seek bar checks against the current
        // row's duration.
        seekBar.onProgressChanged = WaveformProgressListener(duration, tvDuration, playListener)
    }

    // Listener for waveform progress changes made by the user
    class WaveformProgressListener(
        private val duration: Float,
        private val tvDuration: AppCompatTextView,
        private val playListener: AudioListener
    ) : SeekBarOnProgressChanged {
        override fun onProgressChanged(
            waveformSeekBar: WaveformSeekBar,
            progress: Float,
            isUser: Boolean
        ) {
            // Only user drags inside 0..duration are handled, so progress set by code does not
            // come back through onProgressUpdate; for example, a drag to 30500.7 with duration
            // 90000 gives positionMs 30500, since toLong truncates.
            if (isUser && progress.toDouble() in 0.0..duration.toDouble()) {
                val positionMs = progress.toLong()
                tvDuration.text = TimeUtils.formatDuration(positionMs)
                playListener.onProgressUpdate(positionMs)
            }
        }
    }

    // Hide the active player and reset its icon
    fun resetPlayer() {
        // Only the stored views change; with no notify call, other rows are not rebound.
        playerLayout?.visibility = View.GONE
        playIcon?.setImageResource(R.drawable.ic_play_audio)
        playingPosition = -1
    }

    // Number of items
    override fun getItemCount(): Int = audioList.size

    // Bind data to ViewHolder
    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        val audio = audioList[holder.adapterPosition]

        holder.itemView.findViewById<AppCompatTextView>(R.id.tvAudioName)
            .text = audio.audioName

        holder.itemView.findViewById<AppCompatTextView>(R.id.tvTotalDuration)
            .text = DateUtils.formatElapsedTime(audio.duration / 1000)

        holder.itemView.findViewById<AppCompatTextView>(R.id.tvTotalSize)
            .text = FileUtils.formatFileSize(audio.audioPath.toString())

        // The icon follows playingPosition. While a row plays, so does the player, so a recycled
        // view shows its own row's state, and the playing row's views are the ones the next toggle
        // or resetPlayer hides.
        val playing = playingPosition == holder.adapterPosition
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivPlayAudio)
            .setImageResource(if (playing) R.drawable.ic_pause_audio else R.drawable.ic_play_audio)
        if (playingPosition != -1) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.clPlayer)
                ?.visibility = if (playing) View.VISIBLE else View.GONE
            if (playing) {
                // The playing row may be bound to a different view after scrolling, so the stored
                // panel and icon are taken again from this holder.
                playerLayout = holder.itemView.findViewById(R.id.clPlayer)
                playIcon = holder.itemView.findViewById(R.id.ivPlayAudio)
            }
        }

        // Click to toggle playback
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivPlayAudio).setOnClickListener {
            // While in selection mode, taps on the play icon neither start nor pause playback.
            if (!selectionMode) {
                togglePlayback(holder, holder.adapterPosition, playListener, audio, audio.duration)
            }
        }

        // Selection mode
        holder.itemView.apply {

            if (audio.isSelected) {
                findViewById<ConstraintLayout>(R.id.clSelect).visibility =
                    View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.clSelect).visibility =
                    View.GONE
            }

            setOnLongClickListener {
                if (!selectionMode) {
                    selectionMode = true
                }
                // A long press reports onAudioClick even when selection mode is already on, and
                // returning true consumes it so the plain click listener does not also fire.
                playListener.onAudioClick(audio, position)
                true
            }

            setOnClickListener {
                // Outside selection mode a plain row tap does nothing; playback starts only from
                // the icon.
                if (selectionMode) {
                    playListener.onAudioClick(audio, position)
                }
            }
        }

        // Bind waveform
        bindWaveform(
            holder.itemView.findViewById(R.id.waveformSeekBar),
            audio.duration.toFloat(),
            holder.itemView.findViewById(R.id.tvDuration),
            playListener
        )
    }

    // Inflate ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_audio_file, parent, false)
        return AudioViewHolder(view)
    }

    fun updateList(list: ArrayList<AudioModel>) {
        // The list reference is replaced, not copied, and playingPosition is kept, so it now
        // points at the same index in the new list.
        audioList = list
        notifyDataSetChanged()
    }

    // Clear playing item
    fun clearPlayingItem(position: Int) {
        // Only the given row is rebound, which returns its icon to the play image.
        playingPosition = -1
        notifyItemChanged(position)
    }
}
