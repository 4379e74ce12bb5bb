/*
 * Shows the selected GalleryMedia as thumbnails, each with a delete icon. A delete tap passes only
 * the bound position to GalleryClickListener.onDeleteClick, and the adapter does not change its
 * own list. It reflects a removal only after updateSelectedImages hands it the new list, and that
 * call rebinds every row so the positions line up again. Thumbnails are loaded with Glide from
 * each item's path, with a placeholder shown until the image arrives.
 */
package app.gallery.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.sm.noisereducer.R
import app.gallery.listener.GalleryClickListener
import app.gallery.GalleryMedia

class SelectedImageAdapter(
    private var lstSelectedImage: ArrayList<GalleryMedia>,
    private val context: Context,
    private val galleryClicks: GalleryClickListener
) : RecyclerView.Adapter<SelectedImageAdapter.SelectedImageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedImageViewHolder {
        // Because the parent is null, the root layout_ attributes in the item layout do not become
        // layout params, so the RecyclerView's layout manager supplies its own defaults.
        val view = LayoutInflater.from(context).inflate(R.layout.item_selected_view, null)
        return SelectedImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: SelectedImageViewHolder, position: Int) {
        val item = lstSelectedImage[position]

        val requestManager = Glide.with(this.context)
        requestManager.applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.ic_picture_placeholder))
        requestManager.load(item.path)
            .into(holder.itemView.findViewById<AppCompatImageView>(R.id.ivGalleryPlaceholder))

        holder.itemView.findViewById<AppCompatImageView>(R.id.ivDelete)
            .setOnClickListener(View.OnClickListener {
                // This index is fixed at binding time; after a removal it stays stale until the
                // list is rebound.
                this.galleryClicks.onDeleteClick(position)
            })
    }

    /**
     * Keeps the caller's list rather than a copy, so later changes the caller makes to it show up
     * at the next bind.
     */
    fun updateSelectedImages(lstSelectedImage: ArrayList<GalleryMedia>) {
        this.lstSelectedImage = lstSelectedImage
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return lstSelectedImage.size
    }

    inner class SelectedImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
