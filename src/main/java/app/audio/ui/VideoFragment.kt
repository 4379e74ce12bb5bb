/*
 * Loads the finished videos of two output directories on a background thread and shows them as two
 * tabs of a ViewPager2, one page per folder. The pager adapter and tab titles are bound on the
 * main thread only after both directories have been read. Page fragments are found through the
 * child fragment manager by the adapter's item id. The delete, select-all, share and deselect
 * calls forwarded from the host activity reach the list of the visible tab through that lookup.
 * currentPage remembers the last selected tab so its selection can be cleared when the user
 * switches tabs.
 */
package app.audio.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.sm.noisereducer.R
import com.sm.noisereducer.activities.MyWorkActivity
import com.sm.noisereducer.datalayers.model.AudioFolderModel
import com.sm.noisereducer.datalayers.model.AudioModel
import app.media.adapter.WorkPagerAdapter
import app.util.*
import app.util.StoragePaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoFragment : Fragment() {

    /**
     * Resolved on every access, so it throws when the fragment is not attached to an activity, and
     * the cast requires the host to be MyWorkActivity.
     */
    private val myWorkActivity get() = requireActivity() as MyWorkActivity

    /**
     * Filled by the background load and handed by reference to the folder models, so each tab
     * shows these same list objects.
     */
    private val noiseReducerSongs = ArrayList<AudioModel>()
    private val trimVideoSongs = ArrayList<AudioModel>()
    /**
     * IO scope not bound to the fragment lifecycle; loads run here and are cancelled from
     * onDestroyView.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Index of the last selected tab; -1 means no tab has been selected yet, and the deselect
     * paths skip that case.
     */
    private var currentPage = -1

    private var viewPager: ViewPager2? = null
    private var tabLayout: TabLayout? = null

    /**
     * Returns the page fragment at a position, or null when the fragment is not added, no fragment
     * carries the tag, the fragment is of another type, or the lookup throws.
     */
    private fun findFragment(position: Int): VideoListFragment? = try {
        if (isAdded) {
            val f: Fragment? = childFragmentManager.let { fragmentManager ->
                val adapter = viewPager?.adapter
                val itemId = if (viewPager != null && adapter != null) {
                    adapter.getItemId(position)
                } else null
                // The pager adapter tags each page fragment with "f" followed by its item id
                fragmentManager.findFragmentByTag("f$itemId")
            }
            f as? VideoListFragment
        } else null
    } catch (e: Exception) {
        null
    }

    /**
     * The order fixes the tabs: position 0 is the noise reducer folder and position 1 the trim
     * video folder, and setTabTitle reads titles by that position.
     */
    private fun buildFolders(): ArrayList<AudioFolderModel> =
        arrayListOf(
            AudioFolderModel().apply {
                folderName = getString(R.string.noise_reducer)
                lstOfSongs = noiseReducerSongs
            },
            AudioFolderModel().apply {
                folderName = getString(R.string.trim_video)
                lstOfSongs = trimVideoSongs
            }
        )

    /**
     * Reads both directories one after the other on the IO dispatcher, then switches to the main
     * thread only to touch views.
     */
    private fun loadVideoFiles() {
        scope.launch {
            loadAudioFilesByMime(StoragePaths.videoNoiseReduceDir, noiseReducerSongs)
            loadAudioFilesByMime(StoragePaths.trimVideoDir, trimVideoSongs)
            // A load whose view was destroyed meanwhile stops here, before it touches the fragment.
            ensureActive()

            val folders = buildFolders()
            val adapter =
                WorkPagerAdapter(childFragmentManager, lifecycle, folders, myWorkActivity)
            withContext(Dispatchers.Main) {
                // Keeps pages up to two positions away from the current one, which covers both
                // tabs, so the tab left behind can still be found to clear its selection.
                viewPager?.offscreenPageLimit = 2
                bindPager(adapter, folders)
            }
        }
    }


    private fun bindPager(adapter: WorkPagerAdapter, folders: ArrayList<AudioFolderModel>) {
        viewPager?.let { pager ->
            pager.adapter = adapter

            tabLayout?.let { tabs ->
                TabLayoutMediator(tabs, pager) { tab, position ->
                    setTabTitle(folders, tab, position)
                }.attach()
            }

            // On each tab change the previous page loses its selection before currentPage moves,
            // e.g. going from tab 0 to tab 1 calls deselectAll on tab 0's list and then stores 1.
            pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    if (currentPage >= 0) {
                        findFragment(currentPage)?.deselectAll()
                    }
                    currentPage = position
                }
            })
        }
    }

    private fun setTabTitle(
        folders: ArrayList<AudioFolderModel>,
        tab: TabLayout.Tab,
        position: Int,
    ) {
        tab.text = folders[position].folderName
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_video, container, false)
        .apply {
            viewPager = findViewById(R.id.vpVideo)
            tabLayout = findViewById(R.id.tabLayoutVideo)
            // Started after both views are looked up, so the main-thread part of the load finds
            // the pager and tab fields set.
            loadVideoFiles()
        }


    /**
     * These action methods forward to the list on the visible tab and do nothing when no page
     * fragment is found.
     */
    fun deleteSelected() {
        findFragment(viewPager!!.currentItem)?.deleteSelected()
    }

    fun selectAll() {
        findFragment(viewPager!!.currentItem)?.selectAll()
    }

    fun shareSelected(activity: Activity) {
        findFragment(viewPager!!.currentItem)?.shareSelected(activity)
    }

    /**
     * Uses currentPage rather than the pager's current item, and does nothing before the first tab
     * selection.
     */
    fun deselectPreviousPage() {
        val page = currentPage
        if (page >= 0) findFragment(page)?.deselectAll()
    }

    fun deselectCurrentPage() {
        findFragment(viewPager!!.currentItem)?.deselectAll()
    }

    fun clearViewCache() {
        viewCache.clear()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
        // Cancelling only the children stops a running load but leaves the scope usable for the
        // load started by the next onCreateView.
        scope.coroutineContext.cancelChildren()
    }
}
