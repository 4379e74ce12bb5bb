/*
 * Lists the songs of one folder through AudioFileAdapter and plays them with a single MediaPlayer,
 * one song at a time. It also keeps a count of selected songs in step with each song's isSelected
 * flag. The adapter reports clicks and waveform events through AudioListener. onWaveformUpdate
 * builds a fresh player, requests media focus on API 26 and up and starts playback; a
 * single-thread scheduled executor then pushes the position to the waveform and duration view each
 * second. onDestroy stops that ticker, abandons focus and releases the player, while the host
 * activity calls share, select-all, clear and delete.
 */
package app.audio.ui

import android.app.Activity
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import app.callback.AudioListener
import app.media.adapter.AudioFileAdapter
import app.util.*
import app.util.TimeUtils
import com.common.module.view.CustomRecyclerView
import com.masoudss.lib.WaveformSeekBar
import com.sm.noisereducer.R
import com.sm.noisereducer.activities.MyWorkActivity
import com.sm.noisereducer.datalayers.model.AudioFolderModel
import com.sm.noisereducer.datalayers.model.AudioModel
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Shows the songs of one folder, plays one of them at a time against its waveform, and counts how
 * many are selected. The folder comes from the "audioList" argument, and workActivity is the host
 * activity, also when the system recreates the fragment.
 */
class AudioListFragment : Fragment(), AudioListener {

    /**
     * Built once by setupList over the folder's song list and reused afterwards, so later calls
     * only push the list through updateList.
     */
    private var adapter: AudioFileAdapter? = null
    private var folder: AudioFolderModel? = null
    /**
     * One player shared by playback, the focus listener and the completion listener; replaced for
     * each song in onWaveformUpdate and set to null after a permanent focus loss.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Views of the row now playing, handed in by the adapter; the ticker and the completion
     * listener write to these.
     */
    private var waveformSeekBar: WaveformSeekBar? = null
    private var durationView: AppCompatTextView? = null
    /**
     * Ticker that posts the playback position; stopProgressUpdates shuts it down and nulls it and
     * progressTask so the next start builds fresh ones.
     */
    private var progressExecutor: ScheduledExecutorService? = null
    private var progressTask: Runnable? = null
    private var audioManager: AudioManager? = null
    private var audioAttributes: AudioAttributes? = null
    /**
     * Number of songs with isSelected set, moved by onAudioClick and set to the list size by
     * selectAll or to zero by the clearing methods.
     */
    private var selectedCount = 0
    private var workActivity: MyWorkActivity? = null
    private var toast: Toast? = null
    /**
     * Adapter position of the row now playing, -1 before the first play; the completion listener
     * passes it to clearPlayingItem.
     */
    private var playingIndex = -1

    // region Init
    private fun initAudioManager() {
        // The cast needs a non-null activity, so onCreate assigns workActivity before calling
        // this.
        audioManager = workActivity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Media usage with music content, used for the focus request built in onWaveformUpdate.
        audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
    }

    private fun setupList() {
        folder?.let { folder ->
            showEmptyState()
            // Built only on the first call; lstOfSongs must be non-null here, or the !! throws.
            if (adapter == null) {
                setAdapter(workActivity?.let {
                    AudioFileAdapter(
                        it,
                        folder.lstOfSongs!!,
                        this@AudioListFragment
                    )
                })
                requireView().findViewById<CustomRecyclerView>(R.id.rvAudioList).adapter = adapter
                adapter?.notifyDataSetChanged()
            }
            // A null or empty list skips updateList and leaves the adapter's current contents.
            if (!folder.lstOfSongs.isNullOrEmpty())
                adapter?.updateList(folder.lstOfSongs)
        }
    }

    private fun showEmptyState() {
        requireView().findViewById<CustomRecyclerView>(R.id.rvAudioList)
            .setEmptyData(workActivity?.getString(R.string.no_audio_file_found), R.drawable.ic_empty_file, false)
    }

    private fun startProgressUpdates() {
        if (progressExecutor == null)
            progressExecutor = Executors.newSingleThreadScheduledExecutor()

        if (progressTask == null)
            progressTask = Runnable {
                // Runs on the executor thread; nothing is posted while paused, so the bar keeps
                // its last position.
                if (mediaPlayer?.isPlaying!!) {
                    val currentPos = mediaPlayer?.currentPosition
                    // Views are written on the main thread only.
                    workActivity?.runOnUiThread {
                        waveformSeekBar?.progress = currentPos?.toFloat()!!
                        durationView?.text = TimeUtils.formatDuration(currentPos!!.toLong())
                    }
                }
            }
        // First run is immediate (delay 0), then every 1000 ms; a position of 65000 ms sets
        // progress to 65000 and shows that value formatted by TimeUtils.
        progressExecutor?.scheduleAtFixedRate(progressTask, 0, 1000, TimeUnit.MILLISECONDS)
    }

    private fun stopProgressUpdates() {
        // A shut-down executor rejects new tasks, so the fields are nulled and the next
        // startProgressUpdates creates a new executor.
        progressExecutor?.shutdownNow()
        progressExecutor = null
        progressTask = null
    }
    // endregion

    // region Actions
    private fun getFolderArgument(): AudioFolderModel? {
        // Reads the folder parcelled by newInstance under the same key; gives null when the key is
        // absent.
        return arguments?.get("audioList") as AudioFolderModel?
    }

    /**
     * Always leaves selection mode in the host. With a count below one it also clears every flag
     * and hides file actions; otherwise the actions stay shown.
     */
    private fun resetSelection() {
        workActivity?.setSelectionMode(false)
        if (selectedCount < 1) {
            workActivity?.hideFileActions()
            folder?.lstOfSongs!!.forEach {
                it.isSelected = false
            }
            selectedCount = 0
            adapter?.notifyDataSetChanged()
        } else
            workActivity?.showFileActions()
    }

    private fun prepareSource(path: String?) {
        // Each step has its own try, so a failing setDataSource is printed and prepare is still
        // attempted; failures are only printed.
        try {
            mediaPlayer?.setDataSource(path)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            mediaPlayer?.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun pausePlayback() {
        if (mediaPlayer?.isPlaying!!)
            mediaPlayer?.pause()
    }

    private fun startPlayback() {
        // Start and ticker run only when not already playing, so a repeated call while playing
        // adds no second task.
        if (!mediaPlayer?.isPlaying!!) {
            mediaPlayer?.start()
            startProgressUpdates()
        }
    }

    private fun releasePlayer() {
        mediaPlayer?.release()
    }

    /**
     * reset returns the player to idle so setDataSource is accepted, and the old ticker is stopped
     * before the new source plays.
     */
    private fun resetAndPrepare(path: String?) {
        mediaPlayer?.reset()
        prepareSource(path)
        stopProgressUpdates()
    }

    private fun seekPlayerTo(position: Long) {
        // Milliseconds narrowed to Int, the unit MediaPlayer.seekTo takes.
        mediaPlayer?.seekTo(position.toInt())
    }
    // endregion

    // region Actions
    fun shareSelected(activity: Activity) {
        // Only the selected paths in the folder list are shared. An empty selection
        // shows a toast instead.
        if (folder?.lstOfSongs?.any { it.isSelected }!!) {
            val list = arrayListOf<String>()
            folder?.lstOfSongs!!.filter { it.isSelected }.forEach {
                list.add(it.audioPath!!)
            }
            shareFiles(activity, list, "audio/*")
            clearAllSelection()
        } else {
            toast = Toast.makeText(
                workActivity,
                getString(R.string.please_select_image_first), Toast.LENGTH_SHORT
            )
            toast?.setGravity(Gravity.CENTER, 0, 0)
            toast?.show()
        }
    }

    fun clearAllSelection() {
        // Runs only while the adapter is in selection mode; otherwise nothing changes.
        if (adapter?.isInSelectionMode() == true) {
            for (i in 0 until folder?.lstOfSongs?.size!!)
                folder?.lstOfSongs?.get(i)?.isSelected = false
            selectedCount = 0
            adapter?.setSelectionMode(false)
            adapter?.notifyDataSetChanged()
            workActivity?.hideFileActions()
            workActivity?.setSelectionMode(false)
        }
    }

    // Pauses and rewinds on a transient loss, releases and drops the player on a permanent loss
    private val focusListener = AudioManager.OnAudioFocusChangeListener {
        when (it) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                mediaPlayer?.start()
            }

            AudioManager.AUDIOFOCUS_LOSS -> {
                mediaPlayer?.release()
                mediaPlayer = null
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                mediaPlayer?.pause()
                mediaPlayer?.seekTo(0)
            }
        }
    }
    // endregion

    // region Listeners
    override fun onAudioClick(audioModel: AudioModel, position: Int) {
        // Deselecting decrements the count. At zero, or below, the count is clamped, every flag is
        // cleared and resetSelection hides the actions. Selecting turns on selection mode and
        // increments; when the count reaches the list size, for example 3 of 3, selectAll runs.
        if (audioModel.isSelected) {
            audioModel.isSelected = false
            selectedCount--
            workActivity?.showUnselectIcon()
            if (selectedCount == 0 || selectedCount < 0) {
                selectedCount = 0
                adapter?.setSelectionMode(false)
                folder?.lstOfSongs!!.forEach {
                    it.isSelected = false
                }
                resetSelection()
            }
            workActivity?.setSelectionMode(false)
        } else {
            adapter?.setSelectionMode(true)
            audioModel.isSelected = true
            selectedCount++
            if (selectedCount == folder?.lstOfSongs!!.size)
                selectAll()
            workActivity?.showFileActions()
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Seek position from the waveform, in milliseconds.
     */
    override fun onProgressUpdate(position: Long) {
        seekPlayerTo(position)
    }

    override fun onWaveformUpdate(
        index: Int, audioModel: AudioModel,
        waveformSeekBar: WaveformSeekBar, tvDuration: AppCompatTextView, duration: Long
    ) {
        try {
            this.waveformSeekBar = waveformSeekBar
            durationView = tvDuration
            playingIndex = index
            // The previous player is released before a new one is made, so only one song plays; on
            // completion the bar and time return to zero and focus is abandoned.
            releasePlayer()
            mediaPlayer = MediaPlayer()
            mediaPlayer?.setOnCompletionListener {
                stopProgressUpdates()
                audioManager?.abandonAudioFocus(focusListener)
                waveformSeekBar.progress = 0F
                tvDuration.text = TimeUtils.formatDuration(0)
                adapter?.clearPlayingItem(playingIndex)
            }
            resetAndPrepare(audioModel.audioPath)

            // On API 26 and up, playback starts only if focus is granted at once; a delayed grant
            // arrives later as AUDIOFOCUS_GAIN in focusListener, which starts the player. Older
            // versions play without a request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val result = audioManager?.requestAudioFocus(
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes!!)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build()
                )
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    startPlayback()
            } else
                startPlayback()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPlayClick(audioModel: AudioModel, waveformSeekBar: WaveformSeekBar) {
        // Only pauses; the ticker keeps running but posts nothing while paused.
        mediaPlayer?.pause()
    }

    fun stopPlayback() {
        // Resets the adapter's playing row and pauses; does nothing before the list is set up.
        if (adapter != null) {
            adapter?.resetPlayer()
            mediaPlayer?.pause()
        }
    }

    /**
     * Walks by index because it removes items in place. After removeAt, i is stepped back so the
     * item that moved into slot i is checked next. For example, with [a, b, c] and a, b selected:
     * a is removed at 0, b moves to 0 and is removed, then c is checked at 0. A selected item
     * leaves the list once its file is gone, also when it was gone before the delete.
     */
    fun deleteSelected() {
        var i = 0
        while (i < folder?.lstOfSongs?.size!!) {
            folder?.lstOfSongs?.get(i)!!.let {
                if (it.isSelected) {
                    File(it.audioPath!!).delete()
                    if (!File(it.audioPath!!).exists()) {
                        folder?.lstOfSongs?.removeAt(i)
                        i--
                    }
                }
            }
            i++
        }
        selectedCount = 0
        adapter?.notifyDataSetChanged()
    }

    fun selectAll() {
        workActivity?.showSelectIcon()
        folder?.lstOfSongs!!.forEach {
            it.isSelected = true
        }
        // Count equals the list size, so a later deselect in onAudioClick counts down from the
        // full size.
        selectedCount = folder?.lstOfSongs?.size!!
        adapter?.notifyDataSetChanged()
    }
    // endregion

    // region Override Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken from the live host, so workActivity is set also after recreation, when newInstance
        // did not run.
        workActivity = requireActivity() as MyWorkActivity
        initAudioManager()
        if (arguments != null) {
            folder = getFolderArgument()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.audio_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The empty view is bound here, before setupList sets its text and icon.
        requireView().findViewById<CustomRecyclerView>(R.id.rvAudioList)?.run {
            setEmptyView(view.findViewById(com.module.R.id.llEmptyViewMain))
            setEmptyData(true)
        }
        setupList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The ticker is stopped first so it does not read a released player, and focus is
        // abandoned before release.
        stopProgressUpdates()
        audioManager?.abandonAudioFocus(focusListener)
        releasePlayer()
        super.onDestroy()
    }
    // endregion

    fun getAdapter(): AudioFileAdapter? {
        return adapter
    }

    fun setAdapter(adapter: AudioFileAdapter?) {
        this@AudioListFragment.adapter = adapter
    }

    companion object FACTORY {
        /**
         * Parcels the folder under the key getFolderArgument reads; the workActivity set here is
         * replaced in onCreate.
         */
        fun newInstance(audioFolder: AudioFolderModel?, workActivity: MyWorkActivity): AudioListFragment {
            val fragment = AudioListFragment()
            val args = Bundle()
            args.putParcelable("audioList", audioFolder)
            fragment.workActivity = workActivity
            fragment.arguments = args
            return fragment
        }
    }
}
