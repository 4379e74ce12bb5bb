/*
 * Binds a list of GalleryMedia into RecyclerView cells, each showing a Glide-loaded thumbnail, a
 * badge with the selection count for selected items, and a duration label for videos. Taps on a
 * cell and on its zoom icon go to the GalleryClickListener with the bound position and the item's
 * media type. updateImages swaps in a new list and rebinds every visible row, so the position in
 * each click handler matches that list.
 */
package app.gallery.adapter

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.sm.noisereducer.R
import app.gallery.listener.GalleryClickListener
import app.gallery.GalleryMedia

class AllImageAdapter(
    private var lstAllImageVideo: ArrayList<GalleryMedia>,
    private val context: Context,
    private val galleryClicks: GalleryClickListener
) : RecyclerView.Adapter<AllImageAdapter.AllImageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllImageViewHolder {
        val rowView =
            LayoutInflater.from(this.context).inflate(
                R.layout.item_gallery_view, parent, false
            )
        return AllImageViewHolder(rowView)
    }

    override fun onBindViewHolder(holder: AllImageViewHolder, position: Int) {
        val item = lstAllImageVideo[position]

        // Views are recycled, so both branches set the badge's visibility; if the else branch were
        // dropped, a reused cell would keep the previous item's count.
        if (item.selected) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvSelectionCount).visibility =
                View.VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvSelectionCount).text =
                item.count.toString()
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvSelectionCount).visibility =
                View.GONE
        }

        if (item.isVideo) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvVideoDuration).visibility =
                View.VISIBLE
            // formatElapsedTime takes seconds, so the value is divided by 1000 first: 83500
            // becomes 83 and is shown as 01:23.
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvVideoDuration).text =
                DateUtils.formatElapsedTime(item.duration / 1000)
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvVideoDuration).visibility =
                View.GONE
        }

        val requestManager = Glide.with(this.context)
        // The placeholder stays in the cell until Glide has loaded the thumbnail from item.path.
        requestManager.applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.ic_picture_placeholder))
        requestManager.load(item.path)
            .into(holder.itemView.findViewById<AppCompatImageView>(R.id.ivGalleryPlaceholder))

        holder.itemView.findViewById<RelativeLayout>(R.id.llMain)
            .setOnClickListener(View.OnClickListener {
                // The position is captured when the row is bound, so it is the item's index in the
                // list at binding time and does not change until the row is bound again.
                this.galleryClicks.onItemClick(position, item.mediaType)
            })

        holder.itemView.findViewById<AppCompatImageView>(R.id.ivZoomVideo)
            .setOnClickListener(View.OnClickListener {
                this.galleryClicks.onZoomClick(position, item.mediaType)
            })
    }

    /**
     * Keeps the passed list itself rather than a copy, then rebinds every row, because there is no
     * finer change notice.
     */
    fun updateImages(lstAllImageVideo: ArrayList<GalleryMedia>) {
        this.lstAllImageVideo = lstAllImageVideo
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return lstAllImageVideo.size
    }

    /**
     * Holds no view references, so every bind looks up its views with findViewById on itemView.
     */
    inner class AllImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
