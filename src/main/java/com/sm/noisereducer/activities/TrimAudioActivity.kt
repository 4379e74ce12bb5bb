/*
 * Trims audio in three parts that share startMs and endMs. The range bar sets them. A MediaPlayer,
 * polled every 100 ms, plays only that span and keeps the waveform in step. Save runs an
 * FfmpegTask whose callbacks show progress, open My Work, or clean up. isProcessing is true from
 * onStart until success, failure or cancel, and back during that time asks before cancelling.
 */
package com.sm.noisereducer.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.callback.CompleteListener
import app.callback.RenameListener
import app.media.ffmpeg.task.FfmpegListener
import app.media.ffmpeg.task.FfmpegTask
import app.util.AdsHelper
import app.util.FileUtils
import app.util.StoragePaths
import app.util.TimeUtils
import app.util.createRandomArray
import app.util.hasFileWithName
import app.util.showEnterVideoNameDialog
import app.util.showLostDataConfirmationDialog
import com.masoudss.lib.SeekBarOnProgressChanged
import com.masoudss.lib.WaveformSeekBar
import com.sm.noisereducer.R
import com.sm.noisereducer.utils.customvideo.CustomRangeSeekBar
import com.sm.noisereducer.utils.customvideo.RangeChangeListener
import java.io.File
import java.util.Locale

/**
 * Trims an audio file (path in the StoragePaths.audioPathKey extra): the range bar picks start and
 * end, the play button plays the selection, Save asks a name and ffmpeg writes the cut, re-encoded
 * to the input's format, into StoragePaths.trimAudioDir; My Work opens when it is done.
 */
class TrimAudioActivity : BaseActivity(), CompleteListener, View.OnClickListener, RenameListener {

    private var audioPath = ""
    private var player: MediaPlayer? = null
    /**
     * Stays 0 when the player fails to prepare, which leaves the selection at 0 to 0, so Save
     * refuses it.
     */
    private var durationMs = 0
    private var startMs = 0
    private var endMs = 0
    private var isProcessing = false
    /**
     * Kept so that back can cancel the running task.
     */
    private var ffmpegTask: FfmpegTask? = null
    /**
     * Kept so that a failed or cancelled run can delete its partial file.
     */
    private var outputPath: String? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun getLayoutId(): Int? = R.layout.activity_trim_audio

    /**
     * BaseActivity.onCreate calls onComplete through this before this class's onCreate body runs.
     */
    override fun getCompleteListener(): CompleteListener = this

    override fun onComplete() {
        // Ads load only after the purchase state is stored, so shouldShowAds sees the current
        // value.
        AdsHelper.loadBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        AdsHelper.loadInterstitial(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives an empty path; the player then fails to prepare and durationMs
        // stays 0.
        audioPath = intent.getStringExtra(StoragePaths.audioPathKey) ?: ""
        findViewById<AppCompatImageView>(R.id.ivEnd).setImageResource(R.drawable.ic_back)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.trim_audio_title)
        findViewById<AppCompatTextView>(R.id.tvAudioName).text = File(audioPath).name
        findViewById<View>(R.id.ivEnd).setOnClickListener(this)
        findViewById<View>(R.id.tvSave).setOnClickListener(this)
        findViewById<View>(R.id.ivPlay).setOnClickListener(this)
        // initPlayer must run before setupWaveform, which uses durationMs as the waveform's
        // maximum.
        initPlayer()
        setupWaveform()
        findViewById<CustomRangeSeekBar>(R.id.sbAudioSelection).addRangeListener(object : RangeChangeListener {
            override fun onRangeChanged(bar: CustomRangeSeekBar?, thumbIndex: Int, progress: Float) {
                updateSelection(thumbIndex, progress)
            }

            override fun onRangeChangeStarted(bar: CustomRangeSeekBar?, thumbIndex: Int, progress: Float) = Unit
            override fun onRangeChangeStopped(bar: CustomRangeSeekBar?, thumbIndex: Int, progress: Float) = Unit
            override fun onRangeCreated(bar: CustomRangeSeekBar?, thumbIndex: Int, progress: Float) = Unit
        })
        showSelection()
    }

    private fun initPlayer() {
        try {
            // player is assigned only after prepare succeeds, so a failure leaves it null and the
            // play button does nothing.
            player = MediaPlayer().apply {
                setDataSource(audioPath)
                prepare()
            }
            durationMs = player!!.duration
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The selection starts as the whole file.
        endMs = durationMs
    }

    private fun setupWaveform() {
        val waveformSeekBar = findViewById<WaveformSeekBar>(R.id.waveformSeekBar)
        waveformSeekBar.sample = createRandomArray()
        // The waveform works in milliseconds, so its progress can be set straight from player
        // positions.
        waveformSeekBar.maxProgress = durationMs.toFloat()
        waveformSeekBar.onProgressChanged = object : SeekBarOnProgressChanged {
            override fun onProgressChanged(waveformSeekBar: WaveformSeekBar, progress: Float, fromUser: Boolean) {
                // Only user drags seek the player; the player position then drives the waveform
                // back through progressRunnable.
                if (fromUser) player?.seekTo(progress.toInt())
            }
        }
    }

    /**
     * progress is a percent of the duration: thumb 0 moves the start, thumb 1 the end.
     */
    private fun updateSelection(thumbIndex: Int, progress: Float) {
        // For example, durationMs 60000 and progress 25.0 give 15000 ms.
        val positionMs = (durationMs * progress / 100).toInt()
        if (thumbIndex == 0) {
            startMs = positionMs
            // Moving the start also moves the playhead and the waveform to it; moving the end
            // leaves both where they are.
            player?.seekTo(startMs)
            findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress = startMs.toFloat()
        } else {
            endMs = positionMs
        }
        showSelection()
    }

    private fun showSelection() {
        findViewById<AppCompatTextView>(R.id.tvStartTime).text = TimeUtils.formatDuration(startMs.toLong())
        findViewById<AppCompatTextView>(R.id.tvEndTime).text = TimeUtils.formatDuration(endMs.toLong())
    }

    private fun startPlayback() {
        val player = player ?: return
        // Playback always stays inside the selection.
        if (player.currentPosition < startMs || player.currentPosition >= endMs) player.seekTo(startMs)
        player.start()
        findViewById<AppCompatImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_pause)
        // Starts polling every 100 ms; pausePlayback removes the callback.
        handler.postDelayed(progressRunnable, 100)
    }

    private fun pausePlayback() {
        // Removing the callback first keeps the runnable from rescheduling itself after the pause.
        handler.removeCallbacks(progressRunnable)
        if (player?.isPlaying == true) player?.pause()
        findViewById<AppCompatImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_play)
    }

    /**
     * Runs on the main handler and reschedules itself only while playback continues inside the
     * selection.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            val position = player?.currentPosition ?: return
            findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress = position.toFloat()
            // The end of the selection (or of the file) stops playback and rewinds to the start.
            if (position >= endMs || player?.isPlaying != true) {
                pausePlayback()
                player?.seekTo(startMs)
                findViewById<WaveformSeekBar>(R.id.waveformSeekBar).progress = startMs.toFloat()
            } else {
                handler.postDelayed(this, 100)
            }
        }
    }

    private fun trim(fileName: String) {
        // The cut keeps the input's format, so My Work lists it with the other audio files.
        val extension = "." + File(audioPath).extension.lowercase(Locale.US)
        // For example, "Song.MP3" gives ".mp3"; an extension missing from audioFormats falls back
        // to mp3Extension.
        outputPath = FileUtils.buildFilePath(StoragePaths.trimAudioDir, fileName,
            if (extension in StoragePaths.audioFormats) extension else StoragePaths.mp3Extension)
        // A new task runs for each save, and its listener is set before execute because every
        // callback post reads it.
        val task = FfmpegTask()
        task.listener = object : FfmpegListener {
            override fun onStart() {
                isProcessing = true
                findViewById<View>(R.id.clProgress).visibility = View.VISIBLE
            }

            @SuppressLint("SetTextI18n")
            override fun onProgress(processedMs: Int?) {
                // endMs - startMs is at least 1000 here, because Save refuses shorter spans. With
                // 2000 to 12000 ms and processedMs 5000, 5000*100/10000 gives 50. A null progress
                // counts as 0, and anything past the span is capped at 100.
                val percentage = ((processedMs ?: 0) * 100L / (endMs - startMs)).toInt().coerceAtMost(100)
                findViewById<ProgressBar>(R.id.pbTrimAudio).progress = percentage
                findViewById<AppCompatTextView>(R.id.tvPercentage).text = "$percentage %"
            }

            override fun onSuccess(message: String?) {
                isProcessing = false
                // My Work is started first, then the interstitial or an immediate onAdDismissed
                // follows, and this screen finishes.
                startScreen(Intent(this@TrimAudioActivity, MyWorkActivity::class.java).putExtra("isComeFromMainScreen", false))
                AdsHelper.showInterstitial(this@TrimAudioActivity)
                finish()
            }

            override fun onFailure(message: String?) {
                // stopProcessing deletes the partial output and hides the progress panel before
                // the error toast.
                stopProcessing()
                showToast(getString(R.string.trim_audio_failed), true)
            }

            override fun onCancel() {
                stopProcessing()
            }
        }
        ffmpegTask = task.execute(
            arrayOf("-i", audioPath, "-ss", seconds(startMs), "-to", seconds(endMs), "-vn", "-y", outputPath!!)
        )
    }

    /**
     * Locale.US keeps a dot as the decimal separator ffmpeg expects, so 12345 ms becomes "12.345".
     */
    private fun seconds(ms: Int) = String.format(Locale.US, "%.3f", ms / 1000.0)

    /**
     * Removes the unfinished output and makes the screen usable again.
     */
    private fun stopProcessing() {
        isProcessing = false
        FileUtils.deleteFile(outputPath)
        findViewById<View>(R.id.clProgress).visibility = View.GONE
        // Resetting the bar to 0 keeps the next run from starting at the old percentage.
        findViewById<ProgressBar>(R.id.pbTrimAudio).progress = 0
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.ivPlay -> if (player?.isPlaying == true) pausePlayback() else startPlayback()
            R.id.tvSave -> {
                pausePlayback()
                // Spans under 1000 ms are refused, and so is an end placed before the start. The
                // suggested name appends the current time in milliseconds.
                if (endMs - startMs < 1000) showToast(getString(R.string.audio_length_invalid_msg), true)
                else showEnterVideoNameDialog(this, getString(R.string.trim_audio_file_name) + System.currentTimeMillis(), this)
            }
        }
    }

    override fun onRenameConfirmed(name: String, dialog: Dialog, editText: AppCompatEditText) {
        // The dialog itself rejects blank names and names starting with a dot.
        if (name.isEmpty()) {
            editText.error = getString(R.string.enter_valid_file_name)
        } else if (hasFileWithName(name, StoragePaths.trimAudioDir)) {
            editText.error = getString(R.string.file_name_exist)
        } else {
            // Only a name that passes both checks closes the dialog and starts the trim.
            dialog.dismiss()
            trim(name)
        }
    }

    override fun onBackPressed() {
        if (isProcessing) {
            // Only a confirmed cancel stops ffmpeg. Its onCancel callback then cleans up, and the
            // screen stays open.
            showLostDataConfirmationDialog(getString(R.string.something_is_in_progress), this) {
                ffmpegTask?.cancel()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen pauses playback and stops the polling.
        pausePlayback()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The runnable is removed before release so it cannot read a released player.
        handler.removeCallbacks(progressRunnable)
        player?.release()
    }
}
