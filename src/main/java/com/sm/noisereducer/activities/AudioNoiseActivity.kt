/*
 * Shows a screen that runs one FFmpeg noise-reduction pass on an audio file, then lets the user
 * compare the original and the cleaned result and save it under a chosen name. init reads the
 * input path and duration, builds the FFmpeg arguments and starts an FfmpegTask. On success, both
 * files are decoded into SoundFile objects on the IO scope. The original is drawn in a
 * WaveformView, and playback switches between two AudioPlayer instances. A 10 ms Handler loop
 * keeps the seek bar, time label and waveform cursor in step with the active player, and waveform
 * scroll and zoom callbacks update the shared pixel offsets.
 */
package com.sm.noisereducer.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.media.ffmpeg.task.FfmpegListener
import app.media.ffmpeg.task.FfmpegTask
import app.callback.CompleteListener
import app.callback.RenameListener
import app.util.AdsHelper
import app.util.*
import app.util.FileUtils
import app.util.StoragePaths
import app.util.TimeUtils
import com.masoudss.lib.SeekBarOnProgressChanged
import com.masoudss.lib.WaveformSeekBar
import com.masoudss.lib.utils.Utils
import com.masoudss.lib.utils.WaveGravity
import com.sm.noisereducer.R
import com.sm.noisereducer.customaudioview.AudioPlayer
import com.sm.noisereducer.customaudioview.WaveformView
import com.sm.noisereducer.customaudioview.soundfile.SoundFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class AudioNoiseActivity : BaseActivity(), CompleteListener, View.OnClickListener, WaveformView.WaveformListener,
    RenameListener {
    /**
     * Background work (decoding SoundFiles, renaming the output) runs here and switches to
     * Dispatchers.Main for view changes; it is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Created during construction on the main thread, so the progress runnable posted here runs on
     * the UI thread.
     */
    private val handler: Handler = Handler()

    private var inputPath: String? = null
    private var inputName: String? = null
    private var outputName: String? = null
    private var outputPath: String? = null
    /**
     * Both durations come from readDuration; the seconds value scales FFmpeg progress, the
     * millisecond value bounds the seek bar and ends the playback loop.
     */
    private var durationSeconds: Long = 0
    private var generatedFileName = ""
    private var task: FfmpegTask? = null

    /**
     * Offsets and positions here are waveform pixels, while seekMin and seekMax below are
     * milliseconds converted through the WaveformView.
     */
    private var maxOffset = 0
    private var currentOffset = 0
    private var lastOffset = 0
    private var startOffset = 0
    private var durationMs = 0
    private var isPlaying = false
    /**
     * Marks which track, original or noiseless, the buttons and progress loop currently treat as
     * active.
     */
    private var isOriginal = true
    private var hasCreatedAudio = false // set once the noise-reduced file is created; back press then offers to discard it
    private var player: AudioPlayer? = null
    private var originalSoundFile: SoundFile? = null
    private var noiselessSoundFile: SoundFile? = null
    private var scrollDelta = 0
    private var touchDownX = 0f
    private var touchDownTime: Long = 0
    private var startPos = 0
    private var endPos = 0
    private var seekMin = 0
    private var seekMax = 0
    private var isScrolling = false

    override fun getLayoutId(): Int? {
        return R.layout.activity_audio_noise
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Swallow space key presses
        return if (keyCode == KeyEvent.KEYCODE_SPACE) {
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        // Removing the progress runnable first stops it from touching views or the player after
        // the activity is gone.
        handler.removeCallbacks(runnable)
        // Cancels coroutines launched in scope, such as the SoundFile decoding in
        // showNoiseLessPreview and the rename in saveFinalAudio.
        scope.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        // Pauses whichever track is active so audio does not keep playing in the background.
        if (isOriginal) pauseOriginal() else pauseNoiseless()
        super.onPause()
    }

    /**
     * Records where and when the drag began; onScrollMove measures from touchDownX and
     * startOffset, and onScrollEnd uses touchDownTime to tell a tap from a drag.
     */
    override fun onScrollStart(x: Float) {
        touchDownX = x
        startOffset = currentOffset
        scrollDelta = 0
        touchDownTime = nowMillis()
    }

    override fun onScrollEnd() {
        lastOffset = currentOffset
        // Elapsed time comes from the monotonic clock in nowMillis, so wall-clock changes cannot
        // fake a tap.
        val elapsed = nowMillis() - touchDownTime

        // Short tap while playing: seek to the tapped position if it lies in the seek range, else stop
        if (elapsed < 300 && isPlaying) {
            // Tap position in waveform pixels is the scroll offset plus the touch x; for example,
            // offset 120 and touch at 80 gives pixel 200, which is then converted to milliseconds.
            val tappedOffset = currentOffset + touchDownX
            val tappedMs = findViewById<WaveformView>(R.id.wfvAudio).pixelsToMillisecs(tappedOffset.toInt())

            if (tappedMs < seekMax && seekMin <= tappedMs) {
                player?.seekTo(tappedMs)
            } else {
                stopPlayback()
            }
        }
    }

    override fun onScrollMove(x: Float) {
        // Dragging left moves the view right; for example, startOffset 100, touch down at 300 and
        // finger now at 250 gives 150, then clamped to 0..maxOffset.
        currentOffset = clampOffset((startOffset + (touchDownX - x)).toInt())
        updateWaveformCursor()
    }

    override fun onFling(x: Float) {
        lastOffset = currentOffset
        // Stores the fling velocity with its sign flipped, e.g. 1200 becomes -1200; a non-zero
        // value makes onWaveformDrawn keep refreshing the cursor.
        scrollDelta = x.toInt() * -1
        updateWaveformCursor()
    }

    override fun onWaveformDrawn() {
        // Refreshes the cursor when the offset changed outside a scroll, while playing, or while a
        // fling value is pending.
        if (lastOffset != currentOffset && !isScrolling) {
            updateWaveformCursor()
        } else if (isPlaying) {
            updateWaveformCursor()
        } else if (scrollDelta != 0) {
            updateWaveformCursor()
        }
    }

    override fun onWaveformZoomIn() {
        findViewById<WaveformView>(R.id.wfvAudio).zoomIn()
        // Zooming changes the pixel scale, so start, end, max position and offset are reread from
        // the view. Setting lastOffset equal to currentOffset keeps onWaveformDrawn from treating
        // the zoom as a scroll.
        startPos = findViewById<WaveformView>(R.id.wfvAudio).start
        endPos = findViewById<WaveformView>(R.id.wfvAudio).end
        maxOffset = findViewById<WaveformView>(R.id.wfvAudio).getMaxPos()
        currentOffset = findViewById<WaveformView>(R.id.wfvAudio).offset
        lastOffset = currentOffset
        updateWaveformCursor()
    }

    override fun onWaveformZoomOut() {
        findViewById<WaveformView>(R.id.wfvAudio).zoomOut()
        startPos = findViewById<WaveformView>(R.id.wfvAudio).start
        endPos = findViewById<WaveformView>(R.id.wfvAudio).end
        maxOffset = findViewById<WaveformView>(R.id.wfvAudio).getMaxPos()
        currentOffset = findViewById<WaveformView>(R.id.wfvAudio).offset
        lastOffset = currentOffset
        updateWaveformCursor()
    }

    override fun onRenameConfirmed(fileName: String, dialog: Dialog, edtNewName: AppCompatEditText) {
        if (fileName.isEmpty()) {
            edtNewName.error = getString(R.string.enter_valid_file_name)
        } else if (fileName != generatedFileName && hasFileWithName(fileName, StoragePaths.audioNoiseReduceDir)) {
            edtNewName.error = getString(R.string.file_name_exist)
        } else {
            dialog.dismiss()
            saveFinalAudio(fileName)
        }
    }

    override fun onBackPressed() {
        // After a successful run, backing out offers to delete the created file; before that, it
        // cancels the running task and returns to MainActivity.
        if (hasCreatedAudio) {
            showOnBackPressDialog(
                this,
                getString(R.string.discard_created_audio)
            ) {
                deleteOutputFile()
                super.onBackPressed()
            }
        } else {
            showOnBackPressDialog(this, getString(R.string.discard_audio)) {
                task?.cancel()
                goToMainActivity()
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivOriginal -> {
                // Tapping the active track toggles play and pause; tapping the other track pauses
                // the current one and switches.
                if (isOriginal) {
                    if (player?.isPlaying()!!) {
                        pauseOriginal()
                    } else {
                        playOriginal()
                    }
                } else {
                    pauseNoiseless()
                    playOriginal()
                }
            }
            R.id.ivNoiseless -> {
                if (isOriginal) {
                    pauseOriginal()
                    playNoiseless()
                } else {
                    if (player?.isPlaying()!!) {
                        pauseNoiseless()
                    } else {
                        playNoiseless()
                    }
                }
            }
            // The rename dialog is prefilled with the generated name and reports back to
            // onRenameConfirmed.
            R.id.tvSave -> showEnterVideoNameDialog(
                this,
                generatedFileName,
                this
            )
            R.id.ivEnd -> onBackPressed()
        }
    }

    override fun onComplete() {
        // Reloads the banner and interstitial when the complete callback fires.
        AdsHelper.loadBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        AdsHelper.loadInterstitial(this)
    }

    private fun init() {
        AdsHelper.loadBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        AdsHelper.loadInterstitial(this)
        inputPath = intent.getStringExtra(StoragePaths.audioPathKey)
        // Keeps the last path segment as the display name, e.g. "a/b/clip.wav" gives "clip.wav".
        inputName = inputPath!!.split("/")[inputPath!!.split("/").size - 1]
        findViewById<ImageView?>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView?>(R.id.ivEnd)?.setImageResource(R.drawable.ic_back)

        setClickListeners()
        // Order matters: readDuration sets durationMs, which setupWaveform needs for maxProgress,
        // and buildFfmpegArgs sets outputPath, which startNoiseReduction reads.
        readDuration()
        setupWaveform()
        startNoiseReduction(buildFfmpegArgs())
    }

    private fun setClickListeners() {
        findViewById<ImageView?>(R.id.ivOriginal)?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.ivNoiseless)?.setOnClickListener(this)
        findViewById<TextView?>(R.id.tvSave)?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.ivEnd)?.setOnClickListener(this)
    }

    private fun setupWaveform() {
        val waveformSeekBar = findViewById<WaveformSeekBar>(R.id.waveformSeekBar)
        waveformSeekBar.progress = 0F

        //bar params
        waveformSeekBar.waveWidth = Utils.dp(this, 2)
        waveformSeekBar.waveGap = Utils.dp(this, 2)
        waveformSeekBar.waveMinHeight = Utils.dp(this, 5)
        waveformSeekBar.waveCornerRadius = Utils.dp(this, 2)
        waveformSeekBar.waveGravity = WaveGravity.CENTER
        waveformSeekBar.waveBackgroundColor =
            ContextCompat.getColor(this, R.color.wave_background_color)
        waveformSeekBar.waveProgressColor = ContextCompat.getColor(this, R.color.wave_progress_color)

        waveformSeekBar.sample = createRandomArray()
        // Seek bar progress is in milliseconds of the active track, so its range is 0..durationMs.
        waveformSeekBar.maxProgress = durationMs.toFloat()
        waveformSeekBar.onProgressChanged = object : SeekBarOnProgressChanged {
            override fun onProgressChanged(
                waveformSeekBar: WaveformSeekBar,
                progress: Float,
                fromUser: Boolean
            ) {
                // Only user drags within 0..durationMs move the player; updates made by the
                // progress runnable have fromUser false and are ignored here.
                if (fromUser && progress <= durationMs && progress >= 0) {
                    player?.seekTo(progress.toInt())
                    findViewById<AppCompatTextView>(R.id.tvDuration)
                        .text = TimeUtils.formatDuration(progress.toLong())
                }
            }
        }
    }

    private fun readDuration() {
        val metaRetriever = MediaMetadataRetriever()
        metaRetriever.setDataSource(applicationContext, Uri.parse(inputPath))
        // The duration metadata is a millisecond string; for example, "125400" gives
        // durationSeconds 125 and durationMs 125400.
        val duration =
            metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        durationSeconds = duration / 1000
        durationMs = duration.toInt()
        findViewById<AppCompatTextView>(R.id.tvTotalDuration).text =
            TimeUtils.formatDuration(durationMs.toLong())
        metaRetriever.release()
    }

    private fun buildFfmpegArgs(): Array<String> {
        generatedFileName =
            getString(R.string.audio_noise_reduce_file_name) + System.currentTimeMillis()
        outputPath =
            FileUtils.buildFilePath(StoragePaths.audioNoiseReduceDir, generatedFileName, StoragePaths.mp3Extension)

        val cmdlist: MutableList<String> = ArrayList()
        cmdlist.add("-i")
        cmdlist.add(inputPath!!)
        cmdlist.add("-af")
        // FFmpeg's arnndn filter denoises with a neural network model file, taken here from
        // FileUtils.fontPath.
        cmdlist.add("arnndn=m=" + FileUtils.fontPath)
        cmdlist.add("-ac")
        // "-ac 1" writes the output with a single audio channel.
        cmdlist.add("1")
        cmdlist.add(outputPath!!)
        return cmdlist.toTypedArray()
    }

    @SuppressLint("SetTextI18n")
    private fun startNoiseReduction(cmdlist: Array<String>) {
        // Derives the displayed output name from the last path segment, as done for the input in
        // init.
        outputName = outputPath!!.split("/")[outputPath!!.split("/").size - 1]
        findViewById<AppCompatTextView>(R.id.tvName).text = outputName

        try {
            task = FfmpegTask().apply {
                setListener(object : FfmpegListener {
                    @SuppressLint("SetTextI18n")
                    override fun onProgress(prog: Int) {
                        if (durationSeconds > 0) {
                            // Progress is prog divided by the input length in seconds, then by 10;
                            // for example, prog 30000 on a 60-second input gives 500, then 50 %.
                            // Values above 100 are not shown.
                            val progress = prog / durationSeconds
                            val progInt = progress.toInt() / 10
                            if (progInt <= 100) {
                                findViewById<AppCompatTextView>(R.id.tvProgress).text =
                                    getString(R.string.processing) + "   " + progInt + " %"
                                findViewById<ProgressBar>(R.id.pbScanning).progress = progInt
                            }
                        }
                    }

                    override fun onFailure(err: String) {
                        // A failed run removes any partially written output, tells the user and
                        // leaves the screen.
                        deleteOutputFile()
                        showToast(getString(R.string.audio_failed), true)
                        finish()
                    }

                    override fun onSuccess(str: String) {
                        // Setting this flag changes onBackPressed to offer deleting the created
                        // file.
                        hasCreatedAudio = true
                        // Registers the new file with the media scanner before the preview opens.
                        FileUtils.scanMediaFile(applicationContext, outputPath!!)
                        showNoiseLessPreview()
                    }

                    // A cancelled run, e.g. from the back-press dialog, also removes its output.
                    override fun onCancel() { deleteOutputFile() }
                    override fun onStart() {}
                })
            }.execute(cmdlist)
        } catch (e: Exception) {
            // Errors raised while creating or starting the task are only logged; the screen stays
            // on the processing view.
            e.printStackTrace()
        }
    }

    private fun showNoiseLessPreview() {
        val dialog = showMoveFileDialog(this)
        // Every decoding progress callback is routed to acceptProgress.
        val progressListener = SoundFile.ProgressListener { fractionComplete -> acceptProgress(fractionComplete) }

        findViewById<AppCompatImageView>(R.id.ivOriginal).setBackgroundResource(R.drawable.ic_pause_original)
        findViewById<AppCompatImageView>(R.id.ivNoiseless).setBackgroundResource(R.drawable.ic_play_noiseless)
        findViewById<TextView?>(R.id.tvSave)?.visibility = View.VISIBLE
        findViewById<ConstraintLayout?>(R.id.clProcess)?.visibility = View.GONE
        findViewById<ConstraintLayout?>(R.id.clNoiseLessPreview)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvAudioName).text = inputName

        findViewById<WaveformView>(R.id.wfvAudio).setListener(this)

        // Both files are decoded on the IO dispatcher, original first, and the dialog stays up
        // until both finish.
        scope.launch {
            originalSoundFile = SoundFile.create(inputPath, progressListener)
            noiselessSoundFile = SoundFile.create(outputPath, progressListener)

            withContext(Dispatchers.Main) {
                dialog.dismiss()
                // The waveform shows only the original file, and the noiseless SoundFile is used
                // only for playback. If the original failed to decode, no player is created.
                originalSoundFile?.let { originalFile ->
                    findViewById<WaveformView>(R.id.wfvAudio).setLayoutParams(
                        RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                        ).apply {
                            setMargins(0, 0, 0, 0)
                        }
                    )
                    findViewById<WaveformView>(R.id.wfvAudio).setSoundFile(originalFile)
                    findViewById<WaveformView>(R.id.wfvAudio).setZoomLevel(0F)

                    startPos = 0
                    // With zoom 0 and start 0, the playable pixel span is the whole waveform,
                    // 0..maxOffset.
                    maxOffset = findViewById<WaveformView>(R.id.wfvAudio).getMaxPos()
                    endPos = maxOffset
                    player = AudioPlayer(originalFile)
                    // Starts playing the original as soon as the preview is ready.
                    playFrom(startPos)
                }
            }
        }
    }

    private fun playFrom(seekPos: Int) {
        try {
            // Taps seek within seekMin..seekMax, the span this playback covers.
            seekMin = findViewById<WaveformView>(R.id.wfvAudio).pixelsToMillisecs(seekPos)
            // Uses startPos when seekPos lies before the span, maxOffset when past endPos,
            // otherwise endPos. From showNoiseLessPreview seekPos is 0 and endPos is maxOffset, so
            // taps may seek anywhere in the track.
            seekMax = if (seekPos < startPos)
                findViewById<WaveformView>(R.id.wfvAudio).pixelsToMillisecs(startPos)
            else if (seekPos > endPos)
                findViewById<WaveformView>(R.id.wfvAudio).pixelsToMillisecs(maxOffset)
            else
                findViewById<WaveformView>(R.id.wfvAudio).pixelsToMillisecs(endPos)
            player?.setCompletionListener { stopPlayback() }
            isPlaying = true

            // Playback starts from time 0 whatever seekPos was passed; seekPos only sets the tap
            // range.
            player?.seekTo(0)
            playOriginal()
            updateWaveformCursor()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun nowMillis(): Long {
        // nanoTime is monotonic, so differences between calls are unaffected by clock changes.
        return System.nanoTime() / 1000000
    }

    private fun stopPlayback() {
        if (player?.isPlaying()!!)
            player?.pause()
        findViewById<WaveformView>(R.id.wfvAudio).setPlayback(-1)
        // Clearing isPlaying stops updateWaveformCursor from moving the cursor and stops taps in
        // onScrollEnd from seeking.
        isPlaying = false
    }

    private fun goToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP removes activities above an existing MainActivity instead of stacking a new
        // one on top.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startScreen(intent)
    }

    private fun deleteOutputFile() {
        // delete the generated output file if it exists
        if (File(outputPath!!).exists())
            File(outputPath!!).delete()
    }

    private fun resetDurationLabel() {
        // Both tracks share durationMs as the seek bar range, since it is read only from the
        // input.
        findViewById<WaveformSeekBar>(R.id.waveformSeekBar).maxProgress = durationMs.toFloat()
        findViewById<AppCompatTextView>(R.id.tvDuration).text =
            TimeUtils.formatDuration(0L)
    }

    private fun pauseOriginal() {
        player?.pause()
        // Marking the original inactive makes the next playOriginal take its restart branch from
        // time 0.
        isOriginal = false
        findViewById<AppCompatImageView>(R.id.ivOriginal).setBackgroundResource(R.drawable.ic_play_original)
    }

    private fun pauseNoiseless() {
        player?.pause()
        findViewById<AppCompatImageView>(R.id.ivNoiseless).setBackgroundResource(R.drawable.ic_play_noiseless)
    }

    private fun playOriginal() {
        // The player is rebuilt whenever it holds a different SoundFile, so one AudioPlayer exists
        // per switch and each gets the same completion handler.
        if (player?.soundFile != originalSoundFile) player = AudioPlayer(originalSoundFile!!).apply { setCompletionListener { stopPlayback() } }
        if (isOriginal) {
            player?.play()
        } else {
            isOriginal = true
            // Switching tracks resets position, seek bar and label so the newly active track
            // starts from time 0.
            resetPlayback()
            player?.pause()
            player?.seekTo(0)
            findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress = 0F
            player?.play()
            resetDurationLabel()
        }
        // Starts or continues the 10 ms loop that mirrors player position into the views.
        handler.postDelayed(runnable, 10)
        findViewById<AppCompatImageView>(R.id.ivOriginal).setBackgroundResource(R.drawable.ic_pause_original)
        findViewById<AppCompatTextView>(R.id.tvAudioName).text = inputName
    }

    private fun playNoiseless() {
        // Same switching logic as playOriginal, but swapping to the noiseless SoundFile and its
        // labels.
        if (player?.soundFile != noiselessSoundFile) player = AudioPlayer(noiselessSoundFile!!).apply { setCompletionListener { stopPlayback() } }
        if (isOriginal) {
            isOriginal = false
            resetPlayback()
            player?.pause()
            player?.seekTo(0)
            findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress = 0F
            player?.play()
            resetDurationLabel()
        } else {
            player?.play()
        }
        handler.postDelayed(runnable, 10)
        findViewById<AppCompatImageView>(R.id.ivNoiseless).setBackgroundResource(R.drawable.ic_pause_noiseless)
        findViewById<AppCompatTextView>(R.id.tvAudioName).text = outputName
    }

    /**
     * Polls the player every 10 ms, copying its millisecond position into the seek bar and time
     * label.
     */
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress =
                player?.getPosition()!!.toFloat()
            findViewById<AppCompatTextView>(R.id.tvDuration)
                .text = TimeUtils.formatDuration(findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress.toLong())
            // The next run is posted before the end check, so resetPlayback's removeCallbacks
            // cancels that repost and ends the loop once the track finishes.
            handler.postDelayed(this, 10)
            // Reaching durationMs rewinds to 0, pauses and shows the play icon of the active
            // track. The cursor update below still runs for this final pass.
            if (player?.getPosition()!! >= durationMs) {
                resetPlayback()
                player?.pause()
                player?.seekTo(0)
                findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress = 0F
                if (isOriginal)
                    findViewById<AppCompatImageView>(R.id.ivOriginal).setBackgroundResource(R.drawable.ic_play_original)
                else
                    findViewById<AppCompatImageView>(R.id.ivNoiseless).setBackgroundResource(R.drawable.ic_play_noiseless)
            }
            updateWaveformCursor()
        }
    }

    private fun resetPlayback() {
        // Removing callbacks first keeps a pending run from overwriting the zeroed seek bar.
        handler.removeCallbacks(runnable)
        findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress = 0F
        player?.seekTo(0)
        player?.pause()
        findViewById<AppCompatTextView>(R.id.tvDuration)
            .text = TimeUtils.formatDuration(findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress.toLong())
        if (isOriginal)
            findViewById<AppCompatImageView>(R.id.ivOriginal).setBackgroundResource(R.drawable.ic_play_original)
        else
            findViewById<AppCompatImageView>(R.id.ivNoiseless).setBackgroundResource(R.drawable.ic_play_noiseless)
    }

    private fun saveFinalAudio(fileName: String) {
        val dialog = showMoveFileDialog(this)
        scope.launch {
            val storageDir = File(StoragePaths.audioNoiseReduceDir)
            // Renames the file from generatedFileName to the chosen name inside the output
            // directory on the IO dispatcher, then navigates on the main thread.
            renameFile(storageDir, generatedFileName, fileName)

            withContext(Dispatchers.Main) {
                dialog.dismiss()
                val intent = Intent(this@AudioNoiseActivity, MyWorkActivity::class.java)
                // Opens MyWorkActivity with isComeFromMainScreen false, shows the interstitial and
                // closes this screen.
                intent.putExtra("isComeFromMainScreen", false)
                startScreen(intent)
                AdsHelper.showInterstitial(this@AudioNoiseActivity)
                finish()
            }
        }
    }

    private fun clampOffset(offset: Int): Int {
        // Keeps an offset within 0..maxOffset; for example, with maxOffset 500, -20 becomes 0 and
        // 650 becomes 500.
        var offsetInt = offset
        if (offsetInt < 0)
            offsetInt = 0
        else if (offsetInt > maxOffset)
            offsetInt = maxOffset
        return offsetInt
    }

    private fun acceptProgress(fractionComplete: Double): Boolean {
        // Returns true for every fraction reported while a SoundFile is decoded.
        return true
    }

    override fun getCompleteListener(): CompleteListener? {
        // Returns this activity as the CompleteListener, so its onComplete handles the callback.
        return this
    }

    private fun updateWaveformCursor() {
        if (isPlaying) {
            // Maps the player position from milliseconds to waveform pixels to place the cursor;
            // the view is redrawn even when nothing is playing.
            val playbackIndex =
                findViewById<WaveformView>(R.id.wfvAudio).millisecsToPixels(player!!.getPosition())
            findViewById<WaveformView>(R.id.wfvAudio).setPlayback(playbackIndex)
        }
        findViewById<WaveformView>(R.id.wfvAudio).invalidate()
    }
}
