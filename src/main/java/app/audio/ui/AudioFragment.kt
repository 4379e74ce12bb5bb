/*
 * Shows saved audio in four tabbed folders: a coroutine on the IO dispatcher hands each of four
 * storage directories with its own list to the two-argument loadAudioFiles, wraps the lists into
 * folder models and builds a FolderPagerAdapter, then switches to the main thread to attach it to
 * the ViewPager2 and name the tabs. When the selected page changes, the page left behind stops
 * playback and loses its selection. The public methods forward select, clear, delete and share
 * actions to the AudioListFragment page found for the pager position. Destroying the view cancels
 * any load still running.
 */
package app.audio.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.media.adapter.FolderPagerAdapter
import app.util.*
import app.util.StoragePaths
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.sm.noisereducer.R
import com.sm.noisereducer.activities.MyWorkActivity
import com.sm.noisereducer.datalayers.model.AudioFolderModel
import com.sm.noisereducer.datalayers.model.AudioModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("DEPRECATION")
class AudioFragment:Fragment() {

    /**
     * requireActivity throws when the fragment is detached, and the cast fails unless the host is
     * MyWorkActivity.
     */
    private val myWorkActivity get() = requireActivity() as MyWorkActivity

    /**
     * These lists are passed by reference into the folder models in buildFolders, so the adapter
     * works on the same instances.
     */
    private val noiseReducerSongs=ArrayList<AudioModel>()
    private val recordedSongs=ArrayList<AudioModel>()
    private val trimmedSongs=ArrayList<AudioModel>()
    private val convertedSongs=ArrayList<AudioModel>()

    private var pager:ViewPager2? = null
    private var tabLayout: TabLayout? = null
    /**
     * The scope is not tied to the lifecycle; onDestroyView cancels only its children, so the
     * scope stays usable when a new view starts another load.
     */
    private val scope= CoroutineScope(Dispatchers.IO)
    /**
     * Minus one means no page has been selected yet, so the first onPageSelected skips the
     * cleanup.
     */
    private var currentPage=-1

    // ViewPager2's FragmentStateAdapter tags its pages as "f" + item id
    private fun findFragment(position: Int): AudioListFragment? {
        var fragment:AudioListFragment?=null
        // Any lookup exception is swallowed and the method returns null, so callers must accept a
        // missing page.
        try {
            if (isAdded){
                // Pages are looked up in this fragment's child fragment manager because the pager
                // adapter is built with it (the activity's manager holds MyWork's own "f0"/"f1" pages).
                fragment=childFragmentManager
                    .findFragmentByTag("f${pager?.adapter?.getItemId(position)}") as AudioListFragment?
            }
        }catch (_:Exception){}
        return fragment
    }


    /**
     * The load order here matches the folder order in buildFolders, which fixes tab positions 0 to
     * 3.
     */
    private fun loadAudioFiles() {
        scope.launch {
            loadAudioFiles(StoragePaths.audioNoiseReduceDir, noiseReducerSongs)
            loadAudioFiles(StoragePaths.audioRecordingDir, recordedSongs)
            loadAudioFiles(StoragePaths.trimAudioDir, trimmedSongs)
            loadAudioFiles(StoragePaths.convertAudioDir, convertedSongs)
            // A load whose view was destroyed meanwhile stops here, before it touches the fragment.
            ensureActive()


            // getString needs an attached fragment, so it runs only after the ensureActive check.
            val audioList=buildFolders()
            val adapter=FolderPagerAdapter(childFragmentManager,lifecycle,audioList,myWorkActivity)
            withContext(Dispatchers.Main){

                // A limit of 4 keeps all four pages alive, so a page the user jumped away from,
                // such as 0 when going to 3, can still be found to stop its playback.
                pager?.offscreenPageLimit=4
                setupPager(adapter,audioList)
            }
        }
    }

    private fun buildFolders(): ArrayList<AudioFolderModel> {
        val folderList=ArrayList<AudioFolderModel>()
        AudioFolderModel().apply {
            folderName=getString(R.string.noise_reducer)
            lstOfSongs=noiseReducerSongs
        }.let {
            folderList.add(it)
        }

        AudioFolderModel().apply {
            folderName=getString(R.string.record_audio)
            lstOfSongs=recordedSongs
        }.let {
            folderList.add(it)
        }

        AudioFolderModel().apply {
            folderName=getString(R.string.trim_audio)
            lstOfSongs=trimmedSongs
        }.let {
            folderList.add(it)
        }

        AudioFolderModel().apply {
            folderName=getString(R.string.convert_audio)
            lstOfSongs=convertedSongs
        }.let {
            folderList.add(it)
        }

        return folderList
    }

    private fun setupPager(folderAdapter: FolderPagerAdapter, audioList: ArrayList<AudioFolderModel>) {
        pager?.let { pgr ->
            pgr.adapter=folderAdapter


            tabLayout?.let {
                // The mediator calls bindTabTitle once for each position the adapter reports.
                TabLayoutMediator(it,pgr){ tab,pos->
                    bindTabTitle(audioList,tab, pos)
                }.attach()
            }

            pgr.registerOnPageChangeCallback(object:ViewPager2.OnPageChangeCallback(){
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    if (currentPage>=0){

                        // Each call repeats the lookup and may return null on its own.
                        findFragment(currentPage)?.stopPlayback()
                        findFragment(currentPage)?.clearAllSelection()
                    }
                    currentPage=position
                }
            })
        }
    }


    private fun bindTabTitle(audioList: ArrayList<AudioFolderModel>, tab: TabLayout.Tab, position: Int) {
        // Position indexes audioList directly, relying on the pages and folders sharing one order.
        tab.text=audioList[position].folderName
    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View
    {
        val view=inflater.inflate(R.layout.fragment_audio,container,false)
        pager=view.findViewById(R.id.vpAudio)
        tabLayout=view.findViewById(R.id.tabLayoutMain)
        // A new load starts every time the view is created.
        loadAudioFiles()

        return view
    }

    fun selectAll(){
        // The !! throws if this is called before onCreateView has set the pager.
        findFragment(pager?.currentItem!!)?.selectAll()
    }

    /**
     * Performs the same cleanup as onPageSelected, for callers outside the pager.
     */
    fun stopAndDeselectPreviousPage(){
        if (currentPage>=0){
            findFragment(currentPage)?.stopPlayback()
            findFragment(currentPage)?.clearAllSelection()
        }
    }

    fun deselectCurrentPage(){
        findFragment(pager?.currentItem!!)?.clearAllSelection()
    }

    fun deleteSelected(){
        findFragment(pager?.currentItem!!)?.deleteSelected()
    }

    fun shareSelected(activity: Activity){
        findFragment(pager?.currentItem!!)?.shareSelected(activity)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling here makes an unfinished load stop at ensureActive instead of building an
        // adapter for a dead view.
        scope.coroutineContext.cancelChildren()
    }
}
