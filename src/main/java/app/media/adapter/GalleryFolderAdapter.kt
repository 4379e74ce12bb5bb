/*
 * Supplies a list widget with one row per item, showing the item's name. The divider line is
 * hidden on the last row. The context must be an Activity, because its layout inflater is used.
 */
package app.media.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.sm.noisereducer.R
import com.sm.noisereducer.datalayers.model.AllImageModel

class GalleryFolderAdapter(
    private val context: Context,
    private val lstAllImageVideo: ArrayList<AllImageModel>
) : BaseAdapter() {

    override fun getCount(): Int = lstAllImageVideo.size

    override fun getItem(position: Int): Any = lstAllImageVideo[position]

    /**
     * Every row reports the same id, 0.
     */
    override fun getItemId(position: Int): Long = 0

    @SuppressLint("ViewHolder")
    override fun getView(pos: Int, convertView: View?, root: ViewGroup?): View {
        val inflater = (context as Activity).layoutInflater
        // A new view is inflated on every call; convertView is not reused.
        val view: View =
            inflater.inflate(R.layout.item_gallery_folder_view, root, false)

        val container = lstAllImageVideo[pos]
        val tvName: TextView = view.findViewById<AppCompatTextView>(R.id.tvImageName)
        val viewLine = view.findViewById<View>(R.id.viewLine)
        tvName.text = container.name
        // The last row has no divider line
        if (lstAllImageVideo.size - 1 == pos) {
            viewLine.visibility = View.GONE
        }
        return view
    }
}
