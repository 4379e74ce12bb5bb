/*
 * Switches between the list and an empty view by watching the adapter. Every insert, remove or
 * full change reruns updateEmptyView, and so does every change of adapter, empty view or loading
 * flag.
 */
package com.common.module.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.module.R

/**
 * A RecyclerView with an empty view (llEmptyViewMain, holding tvEmptyText and ivEmptyIcon). The
 * empty view shows while the adapter has no items, unless the data is still loading.
 */
class CustomRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private var emptyView: View? = null
    private var isLoading = false

    private val dataObserver = object : AdapterDataObserver() {
        override fun onChanged() = updateEmptyView()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmptyView()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyView()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // The observer moves to the new adapter; left on the old one, the old adapter's changes
        // would still drive this view.
        this.adapter?.unregisterAdapterDataObserver(dataObserver)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(dataObserver)
        updateEmptyView()
    }

    fun setEmptyView(view: View?) {
        emptyView = view
        updateEmptyView()
    }

    fun setEmptyData(isLoading: Boolean) {
        this.isLoading = isLoading
        updateEmptyView()
    }

    /**
     * The overloads chain icon, then message, then loading flag, and each ends in updateEmptyView.
     * A null message clears the text.
     */
    fun setEmptyData(message: String?, @DrawableRes icon: Int, isLoading: Boolean) {
        emptyView?.findViewById<AppCompatImageView>(R.id.ivEmptyIcon)?.setImageResource(icon)
        setEmptyData(message ?: "", isLoading)
    }

    fun setEmptyData(message: String, isLoading: Boolean) {
        emptyView?.findViewById<AppCompatTextView>(R.id.tvEmptyText)?.text = message
        setEmptyData(isLoading)
    }

    private fun updateEmptyView() {
        // Exactly one of the two views is visible. With isLoading false and 0 items, the empty
        // view shows and the list hides. While loading, the list shows even when it is empty.
        val showEmpty = !isLoading && (adapter?.itemCount ?: 0) == 0
        emptyView?.visibility = if (showEmpty) View.VISIBLE else View.GONE
        visibility = if (showEmpty) View.GONE else View.VISIBLE
    }
}
