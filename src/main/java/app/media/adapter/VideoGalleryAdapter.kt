/*
 * Shows video entries, held as AudioModel items, as gallery rows with a Glide thumbnail, a
 * duration and a selection overlay. A long press turns on selection mode and reports
 * onAudioItemClick. After that, taps report onAudioItemClick; otherwise a tap opens the item
 * through onAudioItemOpen. Selection mode goes back to off only through setSelectionMode, and
 * updateList swaps the backing list and rebinds every row.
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
import app.callback.AudioItemListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.sm.noisereducer.R
import com.sm.noisereducer.datalayers.model.AudioModel
import java.util.ArrayList

class VideoGalleryAdapter(
    private val context: Context,
    list: ArrayList<AudioModel>,
    myVideoPlayListener: AudioItemListener
) : RecyclerView.Adapter<VideoGalleryAdapter.VideoViewHolder>() {

    private var selectionMode = false
    val isSelectionMode get() = selectionMode
    fun setSelectionMode(mode: Boolean) { selectionMode = mode }
    private var videoList: ArrayList<AudioModel> = list
    private val listener = myVideoPlayListener

    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int = videoList.size

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val audio = videoList[holder.adapterPosition]
        // The zoom icon is hidden on every bind, so recycled views never show it.
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivZoomVideo).visibility = View.GONE

        // The duration is divided by 1000 to get seconds, so 61000 is shown as 01:01.
        val duration = DateUtils.formatElapsedTime(audio.duration / 1000)
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvVideoDuration).text = duration

        // Load the thumbnail with a placeholder
        val requestManager = Glide.with(context)
        // The placeholder image is shown in the thumbnail view until the image loaded from
        // audioPath arrives.
        requestManager.applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.ic_picture_placeholder))
        requestManager.load(audio.audioPath)
            .into(holder.itemView.findViewById<AppCompatImageView>(R.id.ivGalleryPlaceholder))
        holder.itemView.setOnLongClickListener {
            if (!selectionMode) {
                selectionMode = true
            }
            // Returning true consumes the long press, so the click listener does not also fire for
            // it.
            listener.onAudioItemClick(audio, position)
            true
        }

        if (audio.isSelected) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.clSelect).visibility =
                View.VISIBLE
        } else {
            holder.itemView.findViewById<ConstraintLayout>(R.id.clSelect).visibility =
                View.GONE
        }

        // Outside selection mode, a plain tap calls onAudioItemOpen instead of selecting.
        holder.itemView.setOnClickListener {
            if (selectionMode) {
                listener.onAudioItemClick(audio, position)
            } else {
                listener.onAudioItemOpen(audio)
            }
        }
    }

    // Inflate ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_gallery_view, parent, false)
        return VideoViewHolder(view)
    }

    fun updateList(list: ArrayList<AudioModel>) {
        // The list reference is replaced, not copied, and every row is rebound.
        videoList = list
        notifyDataSetChanged()
    }
}
