/*
 * Shows the videos of one folder in a CustomRecyclerView and keeps a multi-selection over them.
 * The selection is stored as each model's isSelected flag plus a running selectedCount. The folder
 * arrives as a parcelable argument read in onCreate, the adapter is built in refreshList once the
 * view exists, and item clicks come back through the AudioItemListener callbacks. Selection
 * changes are reported to MyWorkActivity, which shows or hides its file actions. deleteSelected,
 * selectAll, deselectAll and shareSelected are called from outside to act on the current
 * selection.
 */
package app.audio.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.common.module.view.CustomRecyclerView
import com.sm.noisereducer.R
import com.sm.noisereducer.activities.MyWorkActivity
import com.sm.noisereducer.activities.VideoPreviewActivity
import com.sm.noisereducer.datalayers.model.AudioFolderModel
import com.sm.noisereducer.datalayers.model.AudioModel
import app.callback.AudioItemListener
import app.media.adapter.VideoGalleryAdapter
import app.util.*
import app.util.StoragePaths
import java.io.File

class VideoListFragment : Fragment(), AudioItemListener {

    /**
     * Read from the arguments in onCreate; the selection methods dereference it with !!, so they
     * expect it to be set by then.
     */
    private var folder: AudioFolderModel? = null
    var adapter: VideoGalleryAdapter? = null
    private var myWorkActivity: MyWorkActivity? = null
    /**
     * Count of selected items as tracked by clicks, select-all and deselect; reaching zero is what
     * ends selection mode.
     */
    private var selectedCount = 0
    private var toast: Toast? = null
    /**
     * Per-id cache of views from the current layout, cleared in onDestroyView so no view of a
     * destroyed layout is handed out.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    private fun getFolderArgument(): AudioFolderModel? =
        arguments?.get("audioList") as AudioFolderModel?

    companion object FACTORY {
        // The activity is set directly on the new instance; onCreate sets it again from the host,
        // which also covers an instance the system recreates from its arguments alone.
        fun newInstance(
            videoFolder: AudioFolderModel?,
            activity: MyWorkActivity
        ): VideoListFragment {
            val fragment = VideoListFragment()
            val args = Bundle().apply {
                putParcelable("audioList", videoFolder)
            }
            fragment.myWorkActivity = activity
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Leaves activity selection mode; with nothing selected it hides the file actions and clears
     * every flag, with one or more selected it shows the actions instead.
     */
    private fun resetSelection() {
        myWorkActivity?.setSelectionMode(false)
        if (selectedCount < 1) {
            myWorkActivity?.hideFileActions()
            folder!!.lstOfSongs.forEach { it.isSelected = false }
            selectedCount = 0
            adapter?.notifyDataSetChanged()
        } else {
            myWorkActivity?.showFileActions()
        }

    }

    private fun showEmptyMessage() {
        val message =
            if (myWorkActivity == null) null else myWorkActivity?.getString(R.string.no_video_file_found)
        (findCachedViewById(R.id.rvVideoList) as CustomRecyclerView)
            .setEmptyData(message, R.drawable.ic_empty_file, false)
    }


    /**
     * The adapter is created only on the first call, while it is null; later calls only pass the
     * folder's list to updateList, and only when that list is not empty.
     */
    private fun refreshList() {
        folder?.let { folder ->
            showEmptyMessage()

            if (adapter == null) {
                adapter =
                    if (myWorkActivity == null) null else myWorkActivity?.let {
                        VideoGalleryAdapter(
                            it, folder.lstOfSongs!!, this
                        )
                    }

                (findCachedViewById(R.id.rvVideoList) as CustomRecyclerView?)?.let {
                    it.setAdapter(adapter)
                }
                adapter?.notifyDataSetChanged()
            }
            folder.lstOfSongs?.let {
                if (it.isNotEmpty()) {
                    adapter?.updateList(folder.lstOfSongs)
                }
            }
        }

    }


    /**
     * Only a positive duration opens the preview; zero or a negative duration shows an error toast
     * instead.
     */
    override fun onAudioItemOpen(audioModel: AudioModel) {
        if (audioModel.duration > 0) {
            val i = Intent(activity, VideoPreviewActivity::class.java)
            i.putExtra("isComeFromGallery", false)
            i.putExtra(StoragePaths.videoPathKey, audioModel.audioPath)
            activity?.startActivity(i)
        } else {
            Toast.makeText(activity, getString(R.string.invalid_video_file), Toast.LENGTH_LONG)
                .show()
        }
    }

    fun deleteSelected() {
        // Example: with [A selected, B, C selected] and both files deleted, A is removed at index
        // 0, B is checked at index 0 and kept, then C is removed at index 1, leaving [B].
        var i = 0
        while (folder?.lstOfSongs?.size!! > i) {
            val model = folder?.lstOfSongs?.get(i)
            if (model?.isSelected!!) {
                // An item leaves the list once its file is gone, also when it was gone before.
                File(model!!.audioPath!!).delete()
                if (!File(model.audioPath!!).exists()) {
                    folder?.lstOfSongs?.removeAt(i)
                    // Stay on the same index, the next item has moved into it
                    i--
                }
            }
            i++
        }
        // The count goes to 0 even if an undeletable file kept its item in the list.
        selectedCount = 0

        adapter?.notifyDataSetChanged()

    }

    /**
     * Marks every item and sets selectedCount to the list size, so later deselect clicks count
     * down from the full total.
     */
    fun selectAll() {
        myWorkActivity?.setSelectionMode(false)
        myWorkActivity?.showSelectIcon()
        folder!!.lstOfSongs.forEach {
            it.isSelected = true
        }
        selectedCount = folder!!.lstOfSongs.size
        adapter?.notifyDataSetChanged()
    }

    /**
     * Does nothing unless the adapter is in selection mode; otherwise it clears all flags, the
     * count, the adapter mode and the activity's file actions.
     */
    fun deselectAll() {
        if (adapter != null && adapter!!.isSelectionMode) {
            for (i in 0 until folder!!.lstOfSongs.size) {
                folder!!.lstOfSongs[i].isSelected = false

            }
            selectedCount = 0
            adapter?.setSelectionMode(false)
            adapter?.notifyDataSetChanged()
            myWorkActivity?.hideFileActions()
            myWorkActivity?.setSelectionMode(false)
        }

    }

    fun shareSelected(activity: Activity) {
        // The share list is built from the paths of the selected items, and the selection is
        // cleared afterwards.
        if (folder!!.lstOfSongs.any { it.isSelected }) {
            val list = ArrayList<String>()
            folder!!.lstOfSongs.filter { it.isSelected }.forEach {
                list.add(it.audioPath!!)
            }
            // Files are shared only when the activity reference is set, but the selection is
            // cleared in both cases.
            if (this.myWorkActivity != null) {
                shareFiles(activity, list, "video/*")
            }
            deselectAll()

        } else {
            toast = Toast.makeText(
                this.myWorkActivity,
                getString(R.string.please_select_video_first),
                Toast.LENGTH_SHORT
            )
            toast?.setGravity(Gravity.CENTER, 0, 0)
            toast?.show()
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myWorkActivity = requireActivity() as MyWorkActivity
        if (arguments != null) {
            folder = getFolderArgument()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.video_list_fragment, container, false)
    }

    /**
     * The empty view is attached to the recycler before refreshList runs, so the empty message set
     * there has a view to appear in.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findCachedViewById(R.id.rvVideoList) as CustomRecyclerView?)
            ?.setEmptyView(view.findViewById(com.module.R.id.llEmptyViewMain))
        (findCachedViewById(R.id.rvVideoList) as CustomRecyclerView?)?.setEmptyData(true)
        refreshList()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Looks the id up in the current view once and stores the result; returns null without caching
     * when there is no view or no match.
     */
    fun findCachedViewById(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById<View>(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }


    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Toggles one item and keeps selectedCount in step. Example with 3 items: after two selections
     * the count is 2, and selecting the third makes it 3, equal to the size, so selectAll runs.
     * Deselecting counts down. Reaching 0 or below clamps the count to 0, turns off adapter
     * selection mode, clears all flags and calls resetSelection, which then hides the file
     * actions.
     */
    override fun onAudioItemClick(audioModel: AudioModel, position: Int) {
        if (audioModel.isSelected) {
            audioModel.isSelected = false
            selectedCount--
            myWorkActivity?.showUnselectIcon()
            if (selectedCount == 0 || selectedCount < 0) {
                selectedCount = 0
                adapter?.setSelectionMode(false)
                folder!!.lstOfSongs.forEach {
                    it.isSelected = false
                }
                resetSelection()
            }
            // Activity selection mode is turned off after every deselect, whether or not other
            // items remain selected.
            myWorkActivity?.setSelectionMode(false)
        } else {
            adapter?.setSelectionMode(true)
            audioModel.isSelected = true

            if (++selectedCount == folder!!.lstOfSongs.size) selectAll()

            myWorkActivity?.showFileActions()
        }
        // The whole list is redrawn after each click, since one click can change the flags of
        // every item.
        adapter?.notifyDataSetChanged()

    }


}
