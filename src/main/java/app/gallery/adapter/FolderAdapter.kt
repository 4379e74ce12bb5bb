/*
 * Lists folder rows from GalleryMedia names for an AdapterView. getView inflates a new row on
 * every call and ignores the view passed in for reuse, which is why the ViewHolder lint warning is
 * suppressed.
 */
package app.gallery.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.appcompat.widget.AppCompatTextView
import com.sm.noisereducer.R
import app.gallery.GalleryMedia

class FolderAdapter(
    private val context: Context,
    private val lstAllImageVideo: ArrayList<GalleryMedia>
) : BaseAdapter() {
    override fun getCount(): Int {
        return this.lstAllImageVideo.size
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        // The context must be an Activity, or this cast throws ClassCastException.
        val inflater = (context as Activity).layoutInflater
        val rowView = inflater.inflate(R.layout.item_gallery_folder_view, parent, false)
        val itemData = lstAllImageVideo[position]
        val appCompatTextView =
            rowView.findViewById<AppCompatTextView>(R.id.tvImageName)

        val viewLine =
            rowView.findViewById<View>(R.id.viewLine)

        appCompatTextView.setText(itemData.name)

        // Only the last row hides its divider; every other row is freshly inflated and keeps the
        // layout's default visibility.
        if (lstAllImageVideo.size - 1 == position) {
            viewLine.visibility = View.GONE
        }
        return rowView
    }

    override fun getItem(position: Int): Any {
        return lstAllImageVideo[position]
    }

    override fun getItemId(position: Int): Long {
        // Every item reports the same id, 0.
        return 0
    }
}
