/*
 * Lets the user pick a start and end second of a video, preview that range, and export it with
 * FFmpeg into the trim video directory. The path arrives as an intent extra. Once the VideoView
 * reports prepared, readDuration fixes the length in whole seconds and sets up the range a single
 * time. Range thumb callbacks then update startTime and endTime, both in seconds, and the time
 * labels. Playback runs in a 100 ms handler loop that moves the waveform cursor and jumps back to
 * startTime when endTime is reached. Saving goes through the name dialog, then onRenameConfirmed,
 * validateAndTrim, startTrim and runFfmpeg; on success MyWorkActivity opens, and the isTrimming
 * and isProcessing flags guard against a second export and decide what back does.
 */
package com.sm.noisereducer.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.masoudss.lib.SeekBarOnProgressChanged
import com.masoudss.lib.WaveformSeekBar
import com.masoudss.lib.utils.Utils
import com.masoudss.lib.utils.WaveGravity
import com.sm.noisereducer.R
import com.sm.noisereducer.utils.customvideo.CustomRangeSeekBar
import com.sm.noisereducer.utils.customvideo.RangeChangeListener
import com.sm.noisereducer.utils.customvideo.TileView

import app.media.ffmpeg.task.FfmpegListener
import app.media.ffmpeg.task.FfmpegTask
import app.callback.CompleteListener
import app.callback.RenameListener
import app.util.AdsHelper
import app.util.*
import app.util.FileUtils
import app.util.StoragePaths
import app.util.TimeUtils

import java.io.File
import java.util.Locale

class TrimVideoActivity : BaseActivity(), CompleteListener, AudioManager.OnAudioFocusChangeListener,
    View.OnClickListener, RenameListener {

    /**
     * Lets initRangeSelection run only on the first prepared callback, so a later prepare does not
     * reset the range the user chose.
     */
    private var isPrepared = false
    /**
     * Video length in whole seconds, from player.duration / 1000; range thumb percentages are
     * scaled against it.
     */
    private var duration = 0
    /**
     * Range start and end in whole seconds; FFmpeg gets startTime as -ss and endTime - startTime
     * as -t.
     */
    private var startTime = 0
    private var endTime = 0
    /**
     * VideoView duration in milliseconds, set in the prepared listener and 0 until then.
     */
    private var durationMs = 0
    private var filePath: String? = null
    private var videoHeight = 0
    private var videoWidth = 0
    /**
     * Set when an export starts and cleared by a failure, a confirmed cancel or onResume; while
     * set, validateAndTrim will not start another export.
     */
    private var isTrimming = false
    private var ffmpegTask: FfmpegTask? = null
    private var outputPath: String? = null
    /**
     * Shortest range in seconds that validateAndTrim accepts.
     */
    private var minLength = 6
    /**
     * True from FFmpeg onStart until failure or a confirmed cancel; onBackPressed uses it to
     * choose between the cancel dialog and the discard dialog.
     */
    private var isProcessing = false
    /**
     * Default name shown in the save dialog: a string resource followed by the current time in
     * milliseconds.
     */
    private var outputFileName = ""
    private var videoName: String? = null
    private var audioManager: AudioManager? = null
    /**
     * Created while the activity is constructed on the main thread, so progressRunnable runs on
     * the UI thread and may touch views.
     */
    private val handler = Handler()

    override fun getLayoutId(): Int? = R.layout.activity_trim_video

    override fun getCompleteListener(): CompleteListener = this

    /**
     * Loads the banner and interstitial again, the same calls init makes.
     */
    override fun onComplete() {
        AdsHelper.loadBanner(this, findViewById(R.id.rlAds))
        AdsHelper.loadInterstitial(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    // ---------------------------------------------------------------------------------------------
    // Initialization
    // ---------------------------------------------------------------------------------------------

    private fun init() {
        AdsHelper.loadBanner(this, findViewById(R.id.rlAds))
        AdsHelper.loadInterstitial(this)
        // The activity is its own focus listener: onAudioFocusChange pauses playback, and the
        // focus is abandoned in onDestroy.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager!!.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )

        // readIntentExtras must run first because it sets filePath and videoName, which
        // setupToolbar and loadFramesAsync read.
        readIntentExtras()
        setupToolbar()
        loadFramesAsync()
        setupVideoListeners()
        setupRangeListener()
        setupWaveform()
        setClickListeners()

        // Uses the current time so that each opening of the screen suggests a different name.
        outputFileName =
            getString(R.string.video_noise_reduce_file_name) + System.currentTimeMillis()
    }

    private fun readIntentExtras() {
        // Runs only when the intent has an extras bundle. The displayed name is the last "/"
        // segment of the path, so "/storage/x/clip.mp4" shows "clip.mp4".
        intent.extras?.let {
            val videoPathKey = StoragePaths.videoPathKey
            filePath = intent.getStringExtra(videoPathKey)
            val splitArray = filePath?.split("/".toRegex())?.toTypedArray()
            videoName = splitArray!![splitArray.size - 1]
            findViewById<AppCompatTextView>(R.id.tvVideoName).text = videoName
            val file = File(filePath.toString())
            // A path that does not exist shows a toast and closes the screen.
            if (file.exists()) {
                loadVideoDuration(filePath.toString())
            } else {
                showToast(getString(R.string.invalid_video_file), true)
                finish()
            }
        }
    }

    private fun loadFramesAsync() {
        // Posting to the tile view defers the work until its message queue runs, after layout. The
        // file is checked again because the posted block still runs after readIntentExtras has
        // called finish.
        findViewById<TileView>(R.id.tlvVideoFrame).post {
            if (File(filePath.toString()).exists()) {
                val uri = Uri.parse(filePath.toString())
                setPreviewFrames(uri)
                // Setting the URI starts preparation, which in time fires the prepared listener
                // below.
                findViewById<VideoView>(R.id.vvMainVideo).setVideoURI(Uri.parse(filePath))
            }
        }
    }

    private fun setupVideoListeners() {
        // On prepare, stores the frame size and the millisecond duration, sets up the range once
        // through readDuration, and moves the player to the range start (seconds times 1000).
        findViewById<VideoView>(R.id.vvMainVideo).setOnPreparedListener { mPlayer ->
            videoHeight = mPlayer.videoHeight
            videoWidth = mPlayer.videoWidth
            durationMs = findViewById<VideoView>(R.id.vvMainVideo).duration
            readDuration(mPlayer)
            findViewById<VideoView>(R.id.vvMainVideo).seekTo(startTime * 1000)
        }

        // When the video plays to its natural end, playback resets to the range start instead of
        // staying at the end.
        findViewById<VideoView>(R.id.vvMainVideo).setOnCompletionListener {
            resetToStart()
        }
    }

    private fun setupRangeListener() {
        // Only drags act. Thumb index 0 moves the start and index 1 moves the end, and both go
        // through updateSelection.
        findViewById<CustomRangeSeekBar>(R.id.sbVideoSelection).addRangeListener(object : RangeChangeListener {
            override fun onRangeChanged(bar: CustomRangeSeekBar?, thumbIndex: Int, progress: Float) {
                updateSelection(thumbIndex, progress)
            }

            override fun onRangeChangeStarted(bar: CustomRangeSeekBar?, thumbIndex: Int, progress: Float) = Unit
            override fun onRangeChangeStopped(bar: CustomRangeSeekBar?, thumbIndex: Int, progress: Float) = Unit
            override fun onRangeCreated(bar: CustomRangeSeekBar?, thumbIndex: Int, progress: Float) = Unit
        })
    }

    private fun setupWaveform() {
        val waveformSeekBar = findViewById<WaveformSeekBar>(R.id.waveformSeekBar)
        waveformSeekBar.progress = 33.2F
        waveformSeekBar.waveWidth = Utils.dp(this, 2)
        waveformSeekBar.waveGap = Utils.dp(this, 2)
        waveformSeekBar.waveMinHeight = Utils.dp(this, 5)
        waveformSeekBar.waveCornerRadius = Utils.dp(this, 2)
        waveformSeekBar.waveGravity = WaveGravity.CENTER
        waveformSeekBar.waveBackgroundColor =
            ContextCompat.getColor(
                this,
                R.color.wave_background_color
            )
        waveformSeekBar.waveProgressColor = ContextCompat.getColor(this, R.color.wave_progress_color)
        waveformSeekBar.sample = createRandomArray()
        // durationMs is still 0 at this point. The scale is reset to seconds (durationMs / 1000)
        // once the player is prepared and on every playback change.
        waveformSeekBar.maxProgress = durationMs.toFloat()
        waveformSeekBar.onProgressChanged = object : SeekBarOnProgressChanged {
            override fun onProgressChanged(
                waveformSeekBar: WaveformSeekBar,
                progress: Float,
                fromUser: Boolean
            ) {
                // Only user drags seek the video, so progress set by the playback loop does not
                // feed back into seekTo. The scale is in seconds, while VideoView seeks in
                // milliseconds.
                if (fromUser && progress <= durationMs && progress >= 0) {
                    findViewById<VideoView>(R.id.vvMainVideo)?.seekTo((progress * 1000).toInt())
                    // The dragged position is turned into milliseconds again for
                    // TimeUtils.formatDuration.
                    findViewById<AppCompatTextView>(R.id.tvStartTime).text =
                        TimeUtils.formatDuration((progress * 1000).toLong())
                }
            }
        }
    }

    private fun setClickListeners() {
        // All four views go to onClick: ivEnd acts as back, tvSave opens the name dialog, and
        // ivPlay and rlVideo toggle playback.
        findViewById<ImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tvSave)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.ivPlay)?.setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlVideo)?.setOnClickListener(this)
    }

    private fun setupToolbar() {
        findViewById<AppCompatTextView>(R.id.tvSave)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        // The toolbar's end icon is shown as a back arrow and handled by onClick as a back press.
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setImageResource(R.drawable.ic_back)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text =
            getString(R.string.trim_video)
        findViewById<AppCompatTextView>(R.id.tvVideoName).text = videoName
    }


    // ---------------------------------------------------------------------------------------------
    // Video Loading & Preparation
    // ---------------------------------------------------------------------------------------------

    private fun loadVideoDuration(path: String) {
        // Reads METADATA_KEY_DURATION as a millisecond string. Any exception, including the one
        // thrown when the key is missing, is swallowed, and the retriever is released in finally
        // either way.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(this, Uri.parse(path))
            val durationStr =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val durationMs = durationStr!!.toLong()
        } catch (e: Exception) {
        } finally {
            retriever.release()
        }
    }

    private fun readDuration(player: MediaPlayer) {
        // Integer division drops the fraction, so 65,400 ms gives 65 seconds.
        duration = player.duration / 1000
        if (!isPrepared) {
            isPrepared = true
            initRangeSelection()
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Range Selection
    // ---------------------------------------------------------------------------------------------

    private fun initRangeSelection() {
        // In the first branch each thumb is placed at time * 100 / duration percent. In the second
        // the range is the whole video, for example duration 65 gives 0 to 65 seconds.
        if (duration >= durationMs) {
            startTime = 0
            endTime = durationMs
            findViewById<CustomRangeSeekBar>(R.id.sbVideoSelection)
                .setThumbValue(0, startTime * 100 / duration)

            findViewById<CustomRangeSeekBar>(R.id.sbVideoSelection)
                .setThumbValue(1, endTime * 100 / duration)
        } else {
            startTime = 0
            endTime = duration
        }
        findViewById<CustomRangeSeekBar>(R.id.sbVideoSelection).refreshThumbs()
        // Waveform progress is measured in seconds with a fraction, so 65,400 ms gives a maximum
        // of 65.4.
        findViewById<WaveformSeekBar>(R.id.waveformSeekBar).maxProgress = durationMs.toFloat() / 1000
        findViewById<VideoView>(R.id.vvMainVideo).seekTo(startTime * 1000)
        // %02d below does the padding. For example, endTime 65 gives 65 / 60 = 1 and 65 % 60 = 5,
        // shown as "01:05".
        var startTimeStr = "" + startTime
        if (startTime < 10) {
            startTimeStr = "0$startTime"
        }

        val sMinutes = startTimeStr.toInt() / 60
        val sSeconds = startTimeStr.toInt() % 60

        var endTimeStr = "" + endTime
        if (endTime < 10) endTimeStr = "0$endTime"
        val eMinutes = endTimeStr.toInt() / 60
        val eSeconds = endTimeStr.toInt() % 60

        findViewById<AppCompatTextView>(R.id.tvStartTime).text =
            String.format(Locale.US, "%02d:%02d", sMinutes, sSeconds)

        findViewById<AppCompatTextView>(R.id.tvEndTime).text =
            String.format(Locale.US, "%02d:%02d", eMinutes, eSeconds)
    }


    private fun updateSelection(thumbIndex: Int, progress: Float) {

        // progress is a thumb position from 0 to 100. With duration 65 and progress 40, 65 * 40 /
        // 100 = 26.0, and toInt truncates any fraction, so the time becomes 26 seconds.
        when (thumbIndex) {
            0 -> {
                startTime = (duration * progress / 100L).toInt()
                // Moving the start thumb previews its frame at once. Moving the end thumb only
                // changes the label.
                findViewById<VideoView>(R.id.vvMainVideo).seekTo(startTime * 1000)
            }

            1 -> {
                endTime = (duration * progress / 100L).toInt()
            }
        }

        // The preview and the waveform cursor are moved back to the range start after either thumb
        // moves. The label code matches initRangeSelection, and any exception is only printed.
        try {
            findViewById<WaveformSeekBar>(R.id.waveformSeekBar).maxProgress = durationMs.toFloat() / 1000
            findViewById<VideoView>(R.id.vvMainVideo).seekTo(startTime * 1000)
            findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress = startTime.toFloat()

            var startTimeStr = "" + startTime
            if (startTime < 10) {
                startTimeStr = "0$startTime"
            }

            val sMinutes = startTimeStr.toInt() / 60
            val sSeconds = startTimeStr.toInt() % 60

            var endTimeStr = "" + endTime
            if (endTime < 10) {
                endTimeStr = "0$endTime"
            }
            val eMinutes = endTimeStr.toInt() / 60
            val eSeconds = endTimeStr.toInt() % 60

            findViewById<AppCompatTextView>(R.id.tvStartTime).text =
                String.format(Locale.US, "%02d:%02d", sMinutes, sSeconds)
            findViewById<AppCompatTextView>(R.id.tvEndTime).text =
                String.format(Locale.US, "%02d:%02d", eMinutes, eSeconds)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setPreviewFrames(uri: Uri) {
        // TileView builds the thumbnail strip from the same URI the VideoView plays.
        findViewById<TileView>(R.id.tlvVideoFrame).setVideo(uri)
    }

    // ---------------------------------------------------------------------------------------------
    // Playback Logic
    // ---------------------------------------------------------------------------------------------

    private fun togglePlayPause() {
        // ivPlay and the video area both call this, so a tap anywhere on the video toggles
        // playback.
        if (findViewById<VideoView>(R.id.vvMainVideo).isPlaying) pausePlayback() else startPlayback()
    }

    private fun startPlayback() {
        // Playback always restarts from startTime, not from where it was paused, and the 100 ms
        // update loop is scheduled again.
        if (null != findViewById<VideoView>(R.id.vvMainVideo)) {
            findViewById<WaveformSeekBar>(R.id.waveformSeekBar).maxProgress = durationMs.toFloat() / 1000
            findViewById<VideoView>(R.id.vvMainVideo).seekTo(startTime * 1000)
            findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress =
                (findViewById<VideoView>(R.id.vvMainVideo)?.currentPosition!! / 1000).toFloat()
            findViewById<VideoView>(R.id.vvMainVideo).start()
            findViewById<AppCompatImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_pause)
            scheduleProgressUpdates()
        }
    }

    private fun pausePlayback() {
        if (null != findViewById<VideoView>(R.id.vvMainVideo)) {
            // The update loop is removed first, so it cannot move the cursor or relabel after the
            // pause.
            handler.removeCallbacks(progressRunnable)
            findViewById<VideoView>(R.id.vvMainVideo).pause()
            findViewById<AppCompatImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_play)
        }
    }

    private fun resetToStart() {
        // Used both at the natural end of the video and when the loop reaches endTime. It stops
        // the loop, pauses, returns to startTime and shows the play icon.
        handler.removeCallbacks(progressRunnable)
        findViewById<VideoView>(R.id.vvMainVideo).pause()
        findViewById<WaveformSeekBar>(R.id.waveformSeekBar).maxProgress = durationMs.toFloat() / 1000
        findViewById<VideoView>(R.id.vvMainVideo).seekTo(startTime * 1000)
        findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress =
            (findViewById<VideoView>(R.id.vvMainVideo)?.currentPosition!! / 1000).toFloat()
        findViewById<AppCompatImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_play)
        findViewById<AppCompatTextView>(R.id.tvStartTime).text =
            TimeUtils.formatDuration(findViewById<VideoView>(R.id.vvMainVideo).currentPosition.toLong())
    }

    private val progressRunnable = object : Runnable {
        // Every 100 ms this moves the waveform cursor in whole seconds and shows the exact
        // position through TimeUtils. It reposts itself before checking the end; when the end is
        // hit, resetToStart removes that repost, which stops the loop.
        override fun run() {
            if (findViewById<WaveformSeekBar>(R.id.waveformSeekBar) != null) {
                findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress =
                    (findViewById<VideoView>(R.id.vvMainVideo)?.currentPosition!! / 1000).toFloat()
                findViewById<AppCompatTextView>(R.id.tvStartTime).text =
                    TimeUtils.formatDuration(findViewById<VideoView>(R.id.vvMainVideo).currentPosition.toLong())
                handler.postDelayed(this, 100)
                // Compares whole seconds, so with endTime 26 any position from 26,000 to 26,999 ms
                // ends the preview.
                if ((findViewById<VideoView>(R.id.vvMainVideo).currentPosition / 1000) == endTime) {
                    resetToStart()
                    findViewById<VideoView>(R.id.vvMainVideo).pause()
                    findViewById<WaveformSeekBar>(R.id.waveformSeekBar).maxProgress =
                        durationMs.toFloat() / 1000
                    findViewById<VideoView>(R.id.vvMainVideo).seekTo(startTime * 1000)
                    findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress =
                        (findViewById<VideoView>(R.id.vvMainVideo)?.currentPosition!! / 1000).toFloat()
                    findViewById<AppCompatImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_play)
                }
            }
        }
    }

    private fun scheduleProgressUpdates() {
        // The first tick comes 100 ms after playback starts.
        handler.postDelayed(progressRunnable, 100)
    }

    // ---------------------------------------------------------------------------------------------
    // FFmpeg Processing
    // ---------------------------------------------------------------------------------------------

    private fun validateAndTrim(fileName: String) {
        // Lengths are in whole seconds. A range from 10 to 15 is 5, which is below minLength of 6
        // and gets a toast, while 10 to 16 is accepted.
        val trimLength = endTime - startTime
        if (trimLength < minLength) {
            showToast(
                getString(R.string.video_lenght_invalid_msg), true
            )
        } else if (!isTrimming) {
            isTrimming = true
            startTrim(fileName)
        }
    }

    private fun startTrim(fileName: String) {
        // Playback is paused before export, which also stops the update loop.
        if (findViewById<VideoView>(R.id.vvMainVideo).isPlaying) {
            pausePlayback()
        }
        // fileName has no extension; the mp4 extension is added here and the file is placed in the
        // trim video directory.
        outputPath = FileUtils.buildFilePath(
            StoragePaths.trimVideoDir,
            fileName,
            StoragePaths.mp4Extension
        )

        runFfmpeg(buildFfmpegArgs())
    }

    // Cuts the selected range out of the source video and re-encodes it with libx264
    private fun buildFfmpegArgs(): Array<String> {
        // -ss comes after -i, so FFmpeg seeks in output mode. -t is a length, not an end, so 26 to
        // 40 gives -t 14. -y overwrites an existing file at outputPath, and -threads uses every
        // available core.
        return arrayOf(
            "-threads", "${Runtime.getRuntime().availableProcessors()}",
            "-i", filePath!!,
            "-ss", "$startTime",
            "-t", "${endTime - startTime}",
            "-vcodec", "libx264",
            "-crf", "30",
            "-preset", "ultrafast",
            "-strict", "experimental",
            "-async", "1",
            "-y", outputPath!!
        )
    }

    private fun runFfmpeg(ffmpeg: Array<String>) {
        // The listener must be set before execute. The task it returns is kept in ffmpegTask so
        // that onBackPressed can cancel it.
        try {
            val task = FfmpegTask()
            task.listener = object : FfmpegListener {
                override fun onStart() {
                    // While the job runs, the progress overlay is shown and every view under
                    // cvMainView is disabled, so the range cannot change during the export.
                    isProcessing = true
                    findViewById<ConstraintLayout>(R.id.clProgress).visibility =
                        View.VISIBLE
                    setViewEnabledRecursive(findViewById(R.id.cvMainView), false)
                }

                override fun onSuccess(message: String?) {
                    launchMyWork()
                }

                override fun onProgress(progress: Int?) {
                    updateProgress(progress!!)
                }

                override fun onCancel() = Unit

                // A failure deletes the partial output, clears both flags and restores the UI, so
                // the user can save again.
                override fun onFailure(message: String?) {
                    isProcessing = false
                    isTrimming = false
                    FileUtils.deleteFile(outputPath)
                    findViewById<ConstraintLayout>(R.id.clProgress).visibility = View.GONE
                    setViewEnabledRecursive(findViewById(R.id.cvMainView), true)
                }

                @SuppressLint("SetTextI18n")
                fun updateProgress(progress: Int) {
                    // Integer division runs left to right. With progress 7000 and a 14 second
                    // range, 7000 / 14 = 500 and 500 / 10 = 50, shown as "50 %".
                    val percentage = progress / (endTime - startTime) / 10
                    findViewById<ProgressBar>(R.id.pbTrimVideo)?.progress = percentage
                    findViewById<AppCompatTextView>(R.id.tvPercentage)?.text = "$percentage %"

                }
            }
            ffmpegTask = task.execute(ffmpeg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun launchMyWork() {
        val intent = Intent(this@TrimVideoActivity, MyWorkActivity::class.java)
        // The output path is sent under the same key this screen reads its input from, so
        // MyWorkActivity gets the trimmed file.
        intent.putExtra(StoragePaths.videoPathKey, outputPath)
        intent.putExtra("isComeFromMainScreen", false)
        startScreen(intent)
        AdsHelper.showInterstitial(this)
        // finish removes this screen, so back from MyWorkActivity does not return to the finished
        // trim.
        finish()
    }

    // ---------------------------------------------------------------------------------------------
    // Listeners & Callbacks
    // ---------------------------------------------------------------------------------------------

    override fun onAudioFocusChange(focusChange: Int) {
        // Pauses on any kind of focus loss and also on AUDIOFOCUS_GAIN. Nothing here resumes
        // playback when focus returns.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
            focusChange == AudioManager.AUDIOFOCUS_LOSS ||
            focusChange == AudioManager.AUDIOFOCUS_GAIN
        ) {
            pausePlayback()
        }
    }

    override fun onBackPressed() {
        // During an export, back asks for confirmation. Confirming deletes the output, resets the
        // progress UI and flags if the overlay is showing, and cancels the running task.
        if (isProcessing) {
            showLostDataConfirmationDialog(
                getString(R.string.something_is_in_progress),
                this
            ) {
                FileUtils.deleteFile(outputPath)
                if (findViewById<ConstraintLayout>(R.id.clProgress).visibility == View.VISIBLE) {
                    findViewById<ConstraintLayout>(R.id.clProgress).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.pbTrimVideo).progress = 0
                    findViewById<AppCompatTextView>(R.id.tvPercentage)?.text = "0 %"
                    isProcessing = false
                    isTrimming = false
                    setViewEnabledRecursive(findViewById(R.id.cvMainView), true)
                }
                ffmpegTask!!.cancel()
            }
        } else {
            // With no export running, back asks before leaving. On confirmation it pauses, shows
            // the interstitial and leaves through the normal back handling.
            showOnBackPressDialog(
                this,
                getString(R.string.are_you_sure_you_want_to_continue_your_selected_video_will_be_discarded)
            ) {
                pausePlayback()
                AdsHelper.showInterstitial(this)
                super.onBackPressed()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume: leaving the screen stops the preview and its update loop.
        pausePlayback()
    }

    override fun onDestroy() {
        // Releases the focus requested in init, so this listener gets no more focus changes.
        audioManager?.abandonAudioFocus(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Clearing isTrimming here lets a save run again after returning to the screen.
        // startPlayback begins the preview from startTime each time the screen resumes.
        isTrimming = false
        startPlayback()
    }

    override fun onClick(v: View?) {
        // A null view maps to -1, which matches no branch.
        when (v?.id ?: -1) {
            R.id.ivEnd -> onBackPressed()
            // The dialog starts with outputFileName, and this activity, as the RenameListener,
            // receives the result in onRenameConfirmed.
            R.id.tvSave -> showEnterVideoNameDialog(
                this,
                outputFileName,
                this
            )

            R.id.ivPlay, R.id.rlVideo -> togglePlayPause()
        }
    }

    override fun onRenameConfirmed(newName: String, dialog: Dialog, edtText: AppCompatEditText) {
        // An empty name and a name already in the trim video directory are both rejected in
        // place. The dialog only closes on a valid name.
        if (newName.isEmpty()) {
            edtText.error = getString(R.string.enter_valid_file_name)
        } else if (hasFileWithName(newName, StoragePaths.trimVideoDir)) {
            edtText.error = getString(R.string.file_name_exist)
        } else {
            dialog.dismiss()
            // The name is passed on without an extension; startTrim adds the mp4 extension when it
            // builds outputPath.
            validateAndTrim(newName)
        }
    }
}
