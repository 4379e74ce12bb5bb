/*
 * Reduces background noise in a chosen video's audio track with FFmpeg, then lets the user compare
 * the result with the original, name it and save it. onCreate runs init, which reads the input
 * path from the intent, measures the clip, builds the FFmpeg arguments (this also fixes the output
 * path) and starts the task. On success the processing layout gives way to a preview. One
 * ExoPlayer is shared between the original and the processed file: showingOriginal selects the
 * source, and progressRunnable polls the position every 10 ms to drive the waveform seek bar.
 * Saving renames the temporary output on an IO coroutine; backing out deletes the output or
 * cancels the task after confirmation.
 */
package com.sm.noisereducer.activities

import android.app.Dialog
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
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

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.masoudss.lib.WaveformSeekBar
import com.sm.noisereducer.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.media.ffmpeg.task.FfmpegListener
import app.media.ffmpeg.task.FfmpegTask
import app.callback.CompleteListener
import app.callback.RenameListener
import app.util.FileUtils.buildFilePath
import app.util.createRandomArray
import app.util.FileUtils.fontPath
import app.util.TimeUtils.formatDuration
import app.util.FileUtils.getAudioDuration
import app.util.StoragePaths.mp4Extension
import app.util.StoragePaths.videoNoiseReduceDir
import app.util.StoragePaths.videoPathKey
import app.util.hasFileWithName
import app.util.AdsHelper.loadInterstitial
import app.util.renameVideoFile
import app.util.FileUtils.scanMediaFile
import app.util.AdsHelper.loadBanner
import app.util.showEnterVideoNameDialog
import app.util.AdsHelper.showInterstitial
import app.util.showLostDataConfirmationDialog
import app.util.showMoveFileDialog

import java.io.File

class VideoNoiseActivity : BaseActivity(), CompleteListener, View.OnClickListener, RenameListener {

    /**
     * Input path taken from the intent extra under videoPathKey; every later source switch and the
     * FFmpeg input read it.
     */
    private var selectedVideoPath: String? = null
    /**
     * Output path of the FFmpeg run, set in buildFfmpegArgs; deleting, scanning and the noiseless
     * preview all use it.
     */
    private var finalVideoPath: String? = null
    /**
     * Whole seconds of the input, never below 1, used as the divisor when progress is turned into
     * a percentage.
     */
    private var videoDurationSeconds: Long = 0L
    /**
     * Becomes true only when FFmpeg succeeds; onBackPressed uses it to choose between discarding a
     * finished file and cancelling the running task.
     */
    private var hasCreatedVideo = false
    /**
     * Length in milliseconds from getAudioDuration on the output file; it is the seek bar maximum
     * and the end position that progressRunnable watches for.
     */
    private var totalDurationMs = 0
    /**
     * Tells which source is loaded in the player and which button icon a reset or pause must
     * restore.
     */
    private var showingOriginal = true
    private val handler = Handler()
    private var coroutineScope = CoroutineScope(Dispatchers.IO)
    private var player: SimpleExoPlayer? = null
    /**
     * Timestamped base name of the output; the rename dialog offers it as the default and
     * saveFinalVideo renames from it.
     */
    private var tempFileName = ""
    private var outputFileName: String? = null
    private var processingTask: FfmpegTask? = null
    private var videoName: String? = null

    /**
     * Runs on the main thread through handler and reposts itself every 10 ms until resetPlayer or
     * onDestroy removes it.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            findViewById<WaveformSeekBar>(R.id.waveformSeekBar)?.let {
                it.progress = player?.currentPosition?.toFloat()!!
                findViewById<AppCompatTextView>(R.id.tvDuration).text = formatDuration(it.progress.toLong())
                handler.postDelayed(this, 10)
                // Only an exact match with totalDurationMs counts as the end; STATE_ENDED in
                // initPlayer also resets the player.
                if (player?.currentPosition!!.toInt() == totalDurationMs) {
                    resetPlayer()
                    player?.pause()
                    player?.seekTo(0)
                    findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress = 0f
                    if (showingOriginal) {
                        findViewById<AppCompatImageView>(R.id.ivOriginal).setBackgroundResource(R.drawable.ic_play_original)
                    } else {
                        findViewById<AppCompatImageView>(R.id.ivNoiseless).setBackgroundResource(R.drawable.ic_play_noiseless)
                    }
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_video_noise

    override fun getCompleteListener(): CompleteListener? = this

    /**
     * Must run before runNoiseReduction, because it sets tempFileName and finalVideoPath, which
     * that method and the listener callbacks read.
     */
    private fun buildFfmpegArgs(): Array<String> {
        // The millisecond timestamp makes each run's name distinct, e.g. the resource text
        // followed by 1700000000000.
        tempFileName = getString(R.string.video_noise_reduce_file_name) + System.currentTimeMillis()
        finalVideoPath = buildFilePath(videoNoiseReduceDir, tempFileName, mp4Extension)
        // Denoise the audio track with the arnndn filter and copy the video stream unchanged
        val args = ArrayList<String>()
        args.add("-i")
        args.add(selectedVideoPath!!)
        args.add("-filter_complex")
        // Feeds the first input's audio through arnndn with the model file at fontPath and labels
        // the result [a] for the second map.
        args.add("[0:a]arnndn=m=$fontPath[a]")
        args.add("-map")
        args.add("0:v")
        args.add("-map")
        args.add("[a]")
        args.add("-c:v")
        args.add("copy")
        args.add(finalVideoPath!!)
        return args.toTypedArray()
    }

    /**
     * Removes the output only if it exists, so it can be called after a failure, a cancel or a
     * discard without a check first.
     */
    private fun deleteFinalVideo() {
        val videoFile = File(finalVideoPath!!)
        if (videoFile.exists()) videoFile.delete()
    }

    private fun runNoiseReduction(ffmpegArgs: Array<String>) {
        // Keeps the last path segment, e.g. a/b/name.mp4 gives name.mp4, which the preview shows
        // as the noiseless title.
        outputFileName = this.finalVideoPath!!.split("/").last()
        try {
            FfmpegTask().apply {
                setListener(object : FfmpegListener {
                    override fun onStart() {}
                    // The partial output is removed and the screen closes, so the user returns to
                    // the caller.
                    override fun onFailure(errorMessage: String?) {
                        deleteFinalVideo()
                        showToast(getString(R.string.invalid_video_file), true)
                        finish()
                    }

                    override fun onProgress(progress: Int) {
                        updateProgress(progress)
                    }

                    override fun onCancel() {
                        deleteFinalVideo()
                    }

                    override fun onSuccess(message: String?) {
                        // Set before the preview opens, so that a back press from here on offers
                        // to discard the finished file.
                        hasCreatedVideo = true
                        scanMediaFile(applicationContext, finalVideoPath!!)
                        showProcessedPreview()
                    }

                    private fun updateProgress(progress: Int) {
                        // Processed milliseconds against the duration in seconds, scaled down to a percentage
                        val percentage = ((progress / videoDurationSeconds).toInt() / 10)
                        // Values above 100 are dropped, so the bar and text never go past full.
                        if (percentage <= 100) {
                            findViewById<AppCompatTextView>(R.id.tvProgress).text = "${getString(R.string.processing)}   $percentage %"
                            findViewById<ProgressBar>(R.id.pbScanning).setProgress(percentage)
                        }
                    }
                })
                // The task is kept so that onBackPressed can cancel it. onCancel then removes
                // the partial file.
                processingTask = execute(ffmpegArgs)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called only after FFmpeg succeeds, so finalVideoPath already points at a written file when
     * its duration is read.
     */
    private fun initPlayer() {
        findViewById<AppCompatImageView>(R.id.ivOriginal).setBackgroundResource(R.drawable.ic_pause_original)
        findViewById<AppCompatImageView>(R.id.ivNoiseless).setBackgroundResource(R.drawable.ic_play_noiseless)

        player = SimpleExoPlayer.Builder(this).build()
        findViewById<StyledPlayerView>(R.id.exoplayerView).player = player
        // The preview starts on the original, as the buttons and the name show.
        val mediaItem = MediaItem.fromUri(Uri.parse(selectedVideoPath))
        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.play()
        // The duration comes from the processed file and serves both sources, because the filter
        // only rewrites the audio and copies the video stream.
        val duration = getAudioDuration(finalVideoPath, this)!!
        totalDurationMs = duration.toInt()
        findViewById<AppCompatTextView>(R.id.tvTotalDuration).text = formatDuration(totalDurationMs.toLong())
        updateDurationUi()
        // Starts the polling that keeps the seek bar and elapsed time in step with playback.
        handler.postDelayed(progressRunnable, 10)
        player?.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    resetPlayer()
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                showToast(getString(R.string.generate_video_corrupted))
                // Goes through the normal back flow, so the user still sees the discard
                // confirmation.
                onBackPressed()
            }
        })
    }

    private fun goToMainActivity() {
        val intent = Intent(this@VideoNoiseActivity, MainActivity::class.java)
        // CLEAR_TOP returns to an existing MainActivity and drops the screens above it instead of
        // stacking a new one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startScreen(intent)
    }

    /**
     * Swaps the processing layout for the preview and shows the save button; the first title is
     * the input's file name, matching the original that starts playing.
     */
    private fun showProcessedPreview() {
        initPlayer()
        findViewById<AppCompatTextView>(R.id.tvSave)?.visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.clProcess)?.visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.clNoiseLessPreview)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvVideoName).text = videoName
    }

    /**
     * Stops polling, rewinds to 0 and pauses, then puts the play icon back on whichever source
     * showingOriginal names at this moment.
     */
    private fun resetPlayer() {
        handler.removeCallbacks(progressRunnable)
        findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress = 0f
        player?.seekTo(0)
        player?.pause()
        findViewById<AppCompatTextView>(R.id.tvDuration).text = formatDuration(findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress.toLong())
        if (showingOriginal) findViewById<AppCompatImageView>(R.id.ivOriginal).setBackgroundResource(R.drawable.ic_play_original)
        else findViewById<AppCompatImageView>(R.id.ivNoiseless).setBackgroundResource(R.drawable.ic_play_noiseless)
    }

    private fun pauseNoiselessPlayback() {
        player?.pause()
        findViewById<AppCompatImageView>(R.id.ivNoiseless).setBackgroundResource(R.drawable.ic_play_noiseless)
    }

    private fun pauseOriginalPlayback() {
        player?.pause()
        findViewById<AppCompatImageView>(R.id.ivOriginal).setBackgroundResource(R.drawable.ic_play_original)
    }

    /**
     * When switching, the flag is flipped before resetPlayer, so the reset restores the noiseless
     * icon, which this method then sets to pause. The processed file is loaded and playback starts
     * from 0.
     */
    private fun playNoiseless() {
        if (showingOriginal) {
            showingOriginal = false
            resetPlayer()
            player?.pause()
            player?.seekTo(0)
            findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress = 0f
            val mediaItem = MediaItem.fromUri(Uri.parse(finalVideoPath))
            player?.setMediaItem(mediaItem)
            player?.prepare()
            player?.play()
            updateDurationUi()
        } else {
            player?.play()
        }
        handler.postDelayed(progressRunnable, 10)
        findViewById<AppCompatImageView>(R.id.ivNoiseless).setBackgroundResource(R.drawable.ic_pause_noiseless)
        findViewById<AppCompatTextView>(R.id.tvVideoName).text = outputFileName
    }

    /**
     * Mirrors playNoiseless: it loads the input file when switching from the processed one, or
     * else resumes the current position.
     */
    private fun playOriginal() {
        if (!showingOriginal) {
            showingOriginal = true
            resetPlayer()
            player?.pause()
            player?.seekTo(0)
            findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress = 0f
            val mediaItem = MediaItem.fromUri(Uri.parse(selectedVideoPath))
            player?.setMediaItem(mediaItem)
            player?.prepare()
            player?.play()
            updateDurationUi()
        } else {
            player?.play()
        }
        handler.postDelayed(progressRunnable, 10)
        findViewById<AppCompatImageView>(R.id.ivOriginal).setBackgroundResource(R.drawable.ic_pause_original)
        findViewById<AppCompatTextView>(R.id.tvVideoName).text = videoName
    }

    /**
     * The rename runs on the IO scope, and the dialog, navigation and finish switch back to the
     * main thread, since they touch views and activities.
     */
    private fun saveFinalVideo(enteredFileName: String) {
        val progressDialog = showMoveFileDialog(this)
        coroutineScope.launch {
            renameVideoFile(File(videoNoiseReduceDir), tempFileName, enteredFileName)
            withContext(Dispatchers.Main) {
                progressDialog.dismiss()

                val intent = Intent(this@VideoNoiseActivity, MyWorkActivity::class.java)
                intent.putExtra("isComeFromMainScreen", false)
                startScreen(intent)
                showInterstitial(this@VideoNoiseActivity)
                finish()
            }
        }
    }

    private fun setupWaveform() {
        findViewById<WaveformSeekBar>(R.id.waveformSeekBar).apply {
            progress = 33.2f
            waveWidth = com.masoudss.lib.utils.Utils.dp(this@VideoNoiseActivity, 2)
            waveGap = com.masoudss.lib.utils.Utils.dp(this@VideoNoiseActivity, 2)
            waveMinHeight = com.masoudss.lib.utils.Utils.dp(this@VideoNoiseActivity, 5)
            waveCornerRadius = com.masoudss.lib.utils.Utils.dp(this@VideoNoiseActivity, 2)
            waveGravity = com.masoudss.lib.utils.WaveGravity.CENTER
            waveBackgroundColor = ContextCompat.getColor(this@VideoNoiseActivity, R.color.wave_background_color)
            waveProgressColor = ContextCompat.getColor(this@VideoNoiseActivity, R.color.wave_progress_color)
            sample = createRandomArray()
            // totalDurationMs is still 0 when init calls this; updateDurationUi sets the real
            // maximum once initPlayer has read the duration.
            maxProgress = totalDurationMs.toFloat()
            onProgressChanged = object : com.masoudss.lib.SeekBarOnProgressChanged {
                override fun onProgressChanged(waveformSeekBar: WaveformSeekBar, progress: Float, fromUser: Boolean) {
                    // Only user drags within 0 to totalDurationMs seek the player; changes made by
                    // progressRunnable pass through without seeking.
                    if (fromUser && progress <= totalDurationMs && progress >= 0) {
                        player?.seekTo(progress.toLong())
                        findViewById<AppCompatTextView>(R.id.tvDuration).text = formatDuration(progress.toLong())
                    }
                }
            }
        }
    }

    /**
     * All four views are handled by the single onClick below, which switches on the view id.
     */
    private fun setClickListeners() {
        findViewById<ImageView>(R.id.ivOriginal)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.ivNoiseless)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tvSave)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.ivEnd)?.setOnClickListener(this)
    }

    /**
     * Called after each source load, so the seek bar range and elapsed time restart from 0 for the
     * newly loaded media.
     */
    private fun updateDurationUi() {
        findViewById<WaveformSeekBar>(R.id.waveformSeekBar).apply {
            maxProgress = totalDurationMs.toFloat()
        }
        findViewById<AppCompatTextView>(R.id.tvDuration).text = formatDuration(0)
    }

    private fun readVideoDuration() {
        val retriever = MediaMetadataRetriever()
        // The path is parsed as a Uri and read through the application context.
        retriever.setDataSource(applicationContext, Uri.parse(selectedVideoPath))
        // The metadata value is the duration in milliseconds as a string, which toLong parses.
        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        // Integer division truncates, so 5999 ms becomes 5 s; a clip under a second counts as 1 s.
        videoDurationSeconds = durationMs.div(1000).coerceAtLeast(1)
        retriever.release()
    }

    private fun showEndButton() {
        findViewById<ImageView>(R.id.ivEnd)?.apply {
            visibility = View.VISIBLE
        }
        findViewById<AppCompatImageView>(R.id.ivEnd).setImageResource(R.drawable.ic_back)
    }

    /**
     * The order matters: the duration must be read before FFmpeg starts, so that progress
     * callbacks have a nonzero divisor.
     */
    private fun init() {
        loadBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        loadInterstitial(this)
        selectedVideoPath = intent.getStringExtra(videoPathKey)
        val pathSegmentCount = selectedVideoPath?.split("/")?.size!!
        // The last segment of the input path, e.g. a/b/clip.mp4 gives clip.mp4, is the title shown
        // for the original.
        videoName = selectedVideoPath!!.split("/")[pathSegmentCount - 1]
        findViewById<ConstraintLayout>(R.id.clProcess).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.clNoiseLessPreview).visibility = View.GONE
        showEndButton()
        setClickListeners()
        readVideoDuration()
        setupWaveform()
        runNoiseReduction(buildFfmpegArgs())
    }

    override fun onRenameConfirmed(enteredFileName: String, dialog: Dialog, edtName: AppCompatEditText) {
        if (enteredFileName.isEmpty()) {
            edtName.error = getString(R.string.enter_valid_file_name)
        } else if (enteredFileName != tempFileName && hasFileWithName(enteredFileName, videoNoiseReduceDir)) {
            edtName.error = getString(R.string.file_name_exist)
        } else {
            dialog.dismiss()
            saveFinalVideo(enteredFileName)
        }
    }

    /**
     * Both branches ask for confirmation first: a finished video is deleted before the normal back
     * action, while a running task is cancelled, with onCancel removing its partial file, before
     * returning to MainActivity.
     */
    override fun onBackPressed() {
        if (hasCreatedVideo) {
            showLostDataConfirmationDialog(getString(R.string.discard_created_video), this) {
                deleteFinalVideo()
                super@VideoNoiseActivity.onBackPressed()
            }
        } else {
            showLostDataConfirmationDialog(getString(R.string.discard_video), this) {
                processingTask?.cancel()
                goToMainActivity()
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }

            // Tapping the current source toggles pause and play; tapping the other source pauses
            // the current one and switches, which restarts from 0.
            R.id.ivOriginal -> {
                if (showingOriginal) {
                    if (player?.isPlaying!!) pauseOriginalPlayback()
                    else playOriginal()
                } else {
                    pauseNoiselessPlayback()
                    playOriginal()
                }
            }

            R.id.ivNoiseless -> {
                if (showingOriginal) {
                    pauseOriginalPlayback()
                    playNoiseless()
                } else {
                    if (player?.isPlaying!!) pauseNoiselessPlayback()
                    else playNoiseless()
                }
            }

            R.id.tvSave -> {
                // The dialog reports back through onRenameConfirmed, with tempFileName as the
                // suggested name.
                showEnterVideoNameDialog(this, tempFileName, this)
            }
        }
    }

    /**
     * Called through the CompleteListener that getCompleteListener returns; it reloads the banner
     * and interstitial.
     */
    override fun onComplete() {
        loadBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        loadInterstitial(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onDestroy() {
        // Polling is stopped before the player is released, so the runnable cannot read a released
        // player.
        handler.removeCallbacks(progressRunnable)
        player?.release()
        super.onDestroy()
    }

    override fun onPause() {
        // Pauses whichever source is selected and restores its play icon, so playback does not
        // continue in the background.
        if (showingOriginal) {
            pauseOriginalPlayback()
        } else {
            pauseNoiselessPlayback()
        }
        super.onPause()
    }

}
