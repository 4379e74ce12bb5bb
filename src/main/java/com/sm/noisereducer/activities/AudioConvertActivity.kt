/*
 * Loads an audio file named in the intent extras and decodes it on a background coroutine into a
 * SoundFile. It then shows the sound as a scrollable waveform with a start and an end marker, and
 * lets the user pick an output format, sample rate and bit rate. Saving writes the selected span
 * as a temporary WAV, registers it with MediaStore, then runs ffmpeg to transcode it into the
 * convert directory and opens My Work on success. All scroll and selection state is kept in
 * waveform pixels at the current zoom, and updatePlaybackUi is the one place that advances
 * scrolling and repositions markers and labels. Touch, key, fling and draw callbacks call it again
 * for as long as something is moving.
 */
package com.sm.noisereducer.activities

import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.sm.noisereducer.customaudioview.AudioFileInfo
import com.sm.noisereducer.customaudioview.AudioPlayer
import com.sm.noisereducer.customaudioview.MarkerView
import com.sm.noisereducer.customaudioview.WaveformView
import com.sm.noisereducer.customaudioview.soundfile.SoundFile
import com.sm.noisereducer.R
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import app.media.ffmpeg.task.FfmpegListener
import app.media.ffmpeg.task.FfmpegTask
import app.callback.CompleteListener
import app.callback.RenameListener
import app.util.AdsHelper
import app.util.*
import app.util.FileUtils
import app.util.StoragePaths

import java.io.File

import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the listener for its own markers, waveform, click targets and name dialog, so most
 * behaviour arrives as callbacks into this class.
 */
class AudioConvertActivity : BaseActivity(), CompleteListener, MarkerView.MarkerListener, WaveformView.WaveformListener, View.OnClickListener, RenameListener {
    private val rlAds by lazy { findViewById<RelativeLayout>(R.id.rlAds) }
    private val tvAudioName by lazy { findViewById<TextView>(R.id.tvAudioName) }
    private val mWaveformView by lazy { findViewById<WaveformView>(R.id.mWaveformView) }
    private val isbSampleRate by lazy { findViewById<IndicatorSeekBar>(R.id.isbSampleRate) }
    private val isbBitRate by lazy { findViewById<IndicatorSeekBar>(R.id.isbBitRate) }
    private val tvToolbarTitle by lazy { findViewById<TextView>(R.id.tvToolbarTitle) }
    private val ivEnd by lazy { findViewById<ImageView>(R.id.ivEnd) }
    private val tvSave by lazy { findViewById<View>(R.id.tvSave) }
    private val tvMp3 by lazy { findViewById<AppCompatTextView>(R.id.tvMp3) }
    private val tvWav by lazy { findViewById<AppCompatTextView>(R.id.tvWav) }
    private val tvMp4 by lazy { findViewById<AppCompatTextView>(R.id.tvMp4) }
    private val tvAac by lazy { findViewById<AppCompatTextView>(R.id.tvAac) }
    private val tvOgg by lazy { findViewById<AppCompatTextView>(R.id.tvOgg) }
    private val tvFlac by lazy { findViewById<AppCompatTextView>(R.id.tvFlac) }
    private val tvSampleRate by lazy { findViewById<View>(R.id.tvSampleRate) }
    private val tvBitRate by lazy { findViewById<View>(R.id.tvBitRate) }
    private val mStartMarker by lazy { findViewById<MarkerView>(R.id.mStartMarker) }
    private val mEndMarker by lazy { findViewById<MarkerView>(R.id.mEndMarker) }
    private val tvStartPosition by lazy { findViewById<TextView>(R.id.tvStartPosition) }
    private val tvEndPosition by lazy { findViewById<TextView>(R.id.tvEndPosition) }
    private val tvPosition by lazy { findViewById<TextView>(R.id.tvPosition) }
    private val mPlayButton by lazy { findViewById<ImageView>(R.id.mPlayButton) }
    private val clSampleRate by lazy { findViewById<View>(R.id.clSampleRate) }
    private val clBitRate by lazy { findViewById<View>(R.id.clBitRate) }
    private val ivSampleRateArrow by lazy { findViewById<View>(R.id.ivSampleRateArrow) }
    private val ivBitRateArrow by lazy { findViewById<View>(R.id.ivBitRateArrow) }
    /**
     * Millisecond timestamp from currentMillis, which is nanoTime-based, so only differences
     * between two readings mean anything.
     */
    private var lastProgressTime = 0L
    /**
     * Measured width of the waveform view, refreshed on every draw; it stays 0 until the first
     * draw, so centring maths uses a half-width of 0 until then.
     */
    private var waveformWidth = 0
    /**
     * Largest waveform position from getMaxPos, and the upper bound for clampToRange; while it is
     * 0 (before the waveform exists) every clamped position becomes 0.
     */
    private var maxOffset = 0
    /**
     * Selection bounds in waveform pixels; they are converted to seconds, milliseconds or frames
     * through the waveform view only when needed.
     */
    private var startPos = 0
    private var endPos = 0
    /**
     * Set to -1 whenever the waveform is (re)initialised, so the next progressRunnable tick copies
     * the real positions.
     */
    private var lastStartPos = 0
    private var lastEndPos = 0
    /**
     * Left edge of the visible window in pixels; offsetGoal is where it eases toward when no fling
     * or touch is active.
     */
    private var offset = 0
    private var offsetGoal = 0
    /**
     * Fling speed in pixels; each update moves offset by velocity / 30 and decays the velocity by
     * 80 toward 0.
     */
    private var flingVelocity = 0
    /**
     * Millisecond bounds of the current playback, set by startPlayback and checked in
     * updatePlaybackUi and onScrollEnd.
     */
    private var playStartMs = 0
    private var playEndMs = 0
    /**
     * Pixel margin applied to the left of the waveform view in init and added again to every
     * marker and label x, so markers line up with the shifted waveform.
     */
    private val markerMargin = 30

    /**
     * Snapshot taken when a drag or scroll starts; move callbacks compute positions from these
     * plus the finger delta rather than accumulating steps.
     */
    private var touchStartX = 0f
    private var touchStartOffset = 0
    private var touchStartStartPos = 0
    private var touchStartEndPos = 0
    private var touchStartMillis = 0L
    private var zoomLevel = 0f
    /**
     * Extra pixel shifts used only in the marker and label placement in updatePlaybackUi.
     */
    private var markerGap = 0
    private var endMarkerGap = 0
    private var markerTopMargin = 0
    /**
     * Created in init on the main thread; delayed UI work and the periodic runnable are posted
     * here and all removed in onDestroy.
     */
    private var handler: Handler? = null
    private var audioPlayer: AudioPlayer? = null
    /**
     * Runs decoding and saving off the main thread; cancelled in onDestroy.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    /**
     * Defaults match progress 2 of the seek bars in setupSeekBars, which is the progress init
     * gives both bars.
     */
    private var bitRate: String = "192k"
    private var sampleRate: String = "32000"
    /**
     * Extension of the converted file; it also selects the codec branches in buildFfmpegArgs.
     */
    private var outputExtension: String = ".mp3"
    /**
     * Points at the temporary WAV segment, not the converted file; deleteOutputIfExists
     * dereferences it, so it must be set by saveAudioFile before any ffmpeg callback runs.
     */
    private var outputFile: File? = null
    /**
     * Once true, onBackPressed asks for confirmation before leaving.
     */
    private var hasUnsavedAudio = false
    /**
     * True while decoding; the decode progress listener returns it, and it must still be true
     * afterwards for the waveform to be built.
     */
    private var loading = false
    private var finishOnLoad = false
    /**
     * Track the current alpha state of each marker so updatePlaybackUi posts a show only on the
     * transition from hidden to shown.
     */
    private var startMarkerVisible = false
    private var endMarkerVisible = false
    /**
     * Set by keyboard marker moves; while set, onWaveformDrawn does not continue the easing toward
     * offsetGoal.
     */
    private var markerKeyDown = false
    private var playing = false
    /**
     * While true, setTargetOffset ignores requests and the update loop skips fling and easing, so
     * the finger alone controls offset.
     */
    private var touchScrolling = false

    private var soundFile: SoundFile? = null
    private var inputFile: File? = null
    private var inputPath: String? = null
    private var fileArtist: String? = null
    private var fileTitle: String? = null
    private var convertError: String? = null

    override fun getLayoutId(): Int? = R.layout.activity_audio_convert

    /**
     * The view fields are lazy, so none is looked up until init touches it after super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Order matters: listeners are wired and the 100 ms runnable is started before decoding
     * begins, and the seek bars get their starting progress before setupSeekBars attaches
     * listeners.
     */
    private fun init() {
        AdsHelper.loadBanner(this, rlAds)
        AdsHelper.loadInterstitial(this)
        initToolbar()
        initClickListeners()
        // Throws if the intent has no extras, so callers must always pass the audio path under
        // StoragePaths.audioPathKey.
        val extras: Bundle = intent?.extras!!
        inputPath = extras.getString(StoragePaths.audioPathKey)
        markerKeyDown = false
        handler = Handler()
        initMarkers()
        // Re-posts itself every 100 ms until the screen is destroyed.
        handler?.postDelayed(progressRunnable, 100)
        // The value "record" skips decoding entirely, so no waveform is built and no player exists
        // in that case.
        if (inputPath != "record") {
            loadAudioFile()
        }
        // Shows the last path segment as the name, e.g. "/storage/music/song.mp3" becomes
        // "song.mp3".
        val nameParts = inputPath!!.split("/".toRegex()).toTypedArray()
        tvAudioName?.text = nameParts[nameParts.size - 1]
        // Shifts the waveform right by markerMargin; updatePlaybackUi adds the same margin to
        // marker positions to compensate.
        val rlParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        rlParam.setMargins(markerMargin, 0, 0, 0)
        mWaveformView.layoutParams = rlParam
        // Because no seek listener is attached yet, these calls leave sampleRate and bitRate at
        // their field defaults, which already match index 2.
        isbSampleRate?.setProgress(2f)
        isbBitRate?.setProgress(2f)
        setupSeekBars()
    }

    private fun initToolbar() {
        tvToolbarTitle?.text = getString(R.string.convert)
        ivEnd?.visibility = View.VISIBLE
        ivEnd.setImageResource(R.drawable.ic_back)
        tvSave?.visibility = View.VISIBLE
    }

    private fun initClickListeners() {
        ivEnd?.setOnClickListener(this)
        tvMp3.setOnClickListener(this)
        tvWav.setOnClickListener(this)
        tvMp4.setOnClickListener(this)
        tvAac.setOnClickListener(this)
        tvOgg.setOnClickListener(this)
        tvFlac.setOnClickListener(this)
        tvSampleRate.setOnClickListener(this)
        tvBitRate.setOnClickListener(this)
        tvSave?.setOnClickListener(this)
    }

    /**
     * Starts My Work, shows the interstitial and finishes this screen, so back navigation does not
     * return to the converter.
     */
    private fun startMyWorkActivity() {
        val intent = Intent(this, MyWorkActivity::class.java)
        intent.putExtra("isComeFromMainScreen", false)
        startScreen(intent)
        AdsHelper.showInterstitial(this)
        finish()
    }

    /**
     * Sets the clamped goal and immediately runs one update step; the rest of the ease is driven
     * by later redraws.
     */
    private fun scrollToOffset(offsetValue: Int) = with(setTargetOffset(offsetValue)) { updatePlaybackUi() }

    /**
     * Centres the start marker, e.g. startPos 600 with a 400 px wide view gives a goal of 400.
     */
    private fun scrollToStartMarker() = with(scrollToOffset(startPos - waveformWidth / 2)) {}

    /**
     * Only sets the goal without redrawing; used after a drag, where a delayed update follows.
     */
    private fun setOffsetToStartMarker() = with(setTargetOffset(startPos - waveformWidth / 2)) {}

    private fun scrollToEndMarker() = with(scrollToOffset(endPos - waveformWidth / 2)) {}

    private fun setOffsetToEndMarker() = with(setTargetOffset(endPos - waveformWidth / 2)) {}

    /**
     * Always plays from the start marker; while already playing, startPlayback treats the click as
     * stop.
     */
    private val playClickListener = View.OnClickListener { view ->
        startPlayback(startPos)
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }


    /**
     * Only mirrors startPos and endPos into the last-seen fields; it triggers no redraw.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (startPos != lastStartPos) {
                lastStartPos = startPos
            }
            if (endPos != lastEndPos) {
                lastEndPos = endPos
            }
            handler?.postDelayed(this, 100)
        }
    }

    /**
     * Bounds a position to 0..maxOffset, e.g. with maxOffset 1000: -5 gives 0, 1200 gives 1000,
     * 400 stays 400.
     */
    private fun clampToRange(value: Int): Int = with(value) { if (this < 0) 0 else if (this > maxOffset) maxOffset else this }

    /**
     * One step of scroll animation plus a full layout of markers and labels; it is synchronized
     * with startPlayback and stopPlayback, which also read and change playing.
     */
    @Synchronized
    private fun updatePlaybackUi() {
        // While playing, the playhead is kept centred. Playback stops when the position reaches
        // playEndMs, which holds milliseconds from pixelsToMillisecs.
        if (playing) {
            // playing is only set true in startPlayback after audioPlayer has been checked for
            // null.
            val now = audioPlayer?.getPosition()!!
            val frames = mWaveformView.millisecsToPixels(now)
            mWaveformView.setPlayback(frames)
            setTargetOffset(frames - waveformWidth / 2)
            if (now >= playEndMs) {
                stopPlayback()
            }
        }

        if (!touchScrolling) {
            // Fling decay traced from velocity 500: moves 16, 14, 11, 8, 6, 3 px while velocity
            // falls 420, 340, 260, 180, 100, 20, then 20 / 30 moves 0 and velocity is zeroed, 58
            // px in all.
            if (flingVelocity != 0) {
                val offsetDelta = flingVelocity / 30
                if (flingVelocity > 80) {
                    flingVelocity -= 80
                } else if (flingVelocity < -80) {
                    flingVelocity += 80
                } else {
                    flingVelocity = 0
                }
                offset += offsetDelta
                // Keeps the view centre at or before maxOffset and offset at or above 0; hitting
                // either bound ends the fling.
                if (offset + waveformWidth / 2 > maxOffset) {
                    offset = maxOffset - waveformWidth / 2
                    flingVelocity = 0
                }
                if (offset < 0) {
                    offset = 0
                    flingVelocity = 0
                }
                offsetGoal = offset
            } else {
                // Eases a tenth of the remaining distance per step, at least 1 px, with truncating
                // integer division, e.g. a gap of 250 moves 25, 7 moves 1, -35 moves -3.
                var offsetDelta = offsetGoal - offset
                if (offsetDelta > 10) offsetDelta /= 10
                else if (offsetDelta > 0) offsetDelta = 1
                else if (offsetDelta < -10) offsetDelta /= 10
                else if (offsetDelta < 0) offsetDelta = -1
                else offsetDelta = 0
                offset += offsetDelta
            }
        }

        // Hands selection and scroll to the view before invalidating, so the redraw and its
        // onWaveformDrawn callback see the values from this step.
        mWaveformView.setParameters(startPos, endPos, offset)
        mWaveformView!!.invalidate()
        mStartMarker.contentDescription = resources.getText(R.string.start_marker).toString() + " " + formatPosition(startPos)
        mEndMarker.contentDescription = resources.getText(R.string.end_marker).toString() + " " + formatPosition(endPos)

        // Screen x of the start marker; when the marker lies wholly left of the view it is made
        // transparent and pinned to x 0.
        var startX = startPos - offset - markerGap
        if (startX + mStartMarker!!.width >= 0) {
            if (!startMarkerVisible) {
                // The show is posted rather than applied inline, so the alpha change happens after
                // this pass; the visible flag stops repeated posts.
                handler!!.postDelayed({
                    startMarkerVisible = true
                    mStartMarker.alpha = 1f
                }, 0)
            }
        } else {
            if (startMarkerVisible) {
                mStartMarker.alpha = 0f
                startMarkerVisible = false
            }
            startX = 0
        }

        // Same visibility rule as the start marker, with x measured from the marker's left edge.
        var endX = endPos - offset - mEndMarker!!.width + endMarkerGap
        if (endX + mEndMarker!!.width >= 0) {
            if (!endMarkerVisible) {
                handler!!.postDelayed({
                    endMarkerVisible = true
                    mEndMarker.alpha = 1f
                }, 0)
            }
        } else {
            if (endMarkerVisible) {
                mEndMarker.alpha = 0f
                endMarkerVisible = false
            }
            endX = 0
        }

        // Horizontally centres the marker on its position plus markerMargin; the top margin uses
        // the marker width as spacing.
        val rlLayoutStartParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        rlLayoutStartParams.setMargins(
                startX - mStartMarker!!.width / 2 + markerMargin,
                markerTopMargin + mStartMarker!!.width,
                0,
                0
        )
        mStartMarker.layoutParams = rlLayoutStartParams

        val rlLayoutEndParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // The end marker sits near the bottom of the waveform, two marker heights above its
        // measured height.
        rlLayoutEndParams.setMargins(
                endX + mEndMarker!!.width / 2 + markerMargin,
                mWaveformView!!.measuredHeight - mEndMarker!!.height * 2,
                0,
                0
        )
        mEndMarker.layoutParams = rlLayoutEndParams

        // Labels sit one end-marker width plus 20 px to the right of their marker and a little
        // lower than it.
        val rlLayoutStartPosParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        rlLayoutStartPosParams.setMargins(
                startX - mStartMarker!!.width / 2 + markerMargin + mEndMarker!!.width + 20,
                markerTopMargin + mStartMarker!!.width + mStartMarker!!.width / 4,
                0,
                0
        )
        tvStartPosition.layoutParams = rlLayoutStartPosParams

        val rlLayoutEndPosParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        rlLayoutEndPosParams.setMargins(
                endX + mEndMarker!!.width / 2 + markerMargin + mEndMarker!!.width + 20,
                mWaveformView!!.measuredHeight - mEndMarker!!.height * 2 + mEndMarker!!.height / 3,
                0,
                0
        )
        tvEndPosition.layoutParams = rlLayoutEndPosParams

        // formatPosition returns "" until the view is ready, so labels stay blank before decoding
        // finishes; tvPosition shows the selection length.
        tvEndPosition.text = formatPosition(endPos)
        tvStartPosition.text = formatPosition(startPos)
        tvPosition?.text = formatPosition(endPos - startPos)
    }

    /**
     * Resets all six format buttons to the unselected look, then highlights the tapped one;
     * getValue throws for any view outside the six, and the m4a extension comes from the tvMp4
     * button.
     */
    private fun setFormatSelected(view: AppCompatTextView) {
        tvMp3.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvMp3.setBackgroundResource(R.drawable.drawable_audio_format_bg)
        tvWav.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvWav.setBackgroundResource(R.drawable.drawable_audio_format_bg)
        tvMp4.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvMp4.setBackgroundResource(R.drawable.drawable_audio_format_bg)
        tvAac.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvAac.setBackgroundResource(R.drawable.drawable_audio_format_bg)
        tvOgg.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvOgg.setBackgroundResource(R.drawable.drawable_audio_format_bg)
        tvFlac.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvFlac.setBackgroundResource(R.drawable.drawable_audio_format_bg)
        view.setTextColor(ContextCompat.getColor(this, R.color.black))
        view.setBackgroundResource(R.drawable.drawable_audio_format_select)
        outputExtension = mapOf(tvMp3 to ".mp3", tvWav to ".wav", tvMp4 to ".m4a", tvAac to ".aac", tvOgg to ".ogg", tvFlac to ".flac").getValue(view)
    }

    /**
     * Example for WAV at the defaults: -y -i source -b:a 192k -ar 32000 -threads N output, where N
     * is the core count; -y overwrites an existing output, and only m4a and ogg name a codec and
     * drop video, while other extensions leave the encoder to ffmpeg's per-format default.
     */
    private fun buildFfmpegArgs(sourcePath: String, fileName: String): List<String> {
        val outputPath = FileUtils.buildFilePath(StoragePaths.convertAudioDir, fileName, outputExtension)
        return buildList {
            add("-y")
            add("-i")
            add(sourcePath)
            add("-b:a")
            add(if (outputExtension == ".ogg" && bitRate == "320k") "256k" else bitRate) // libopus: at most 256k (mono)
            if (outputExtension == ".m4a") {
                add("-c:a")
                add("aac")
                add("-vn")
            }
            if (outputExtension == ".ogg") {
                add("-c:a")
                add("libopus")
                add("-vn")
            }
            add("-ar")
            add(if (outputExtension == ".ogg") "48000" else sampleRate) // libopus takes 8/12/16/24/48 kHz only
            add("-threads")
            add(Runtime.getRuntime().availableProcessors().toString())
            add(outputPath)
        }
    }

    /**
     * Icon and accessibility text follow playing, so call this after each change of that flag.
     */
    private fun updatePlayButton() {
        if (playing) {
            mPlayButton.setImageResource(R.drawable.ic_pause)
            mPlayButton.contentDescription = resources.getText(R.string.stop)
        } else {
            mPlayButton.setImageResource(R.drawable.ic_play)
            mPlayButton.contentDescription = resources.getText(R.string.play)
        }
    }

    /**
     * Removes the intermediate WAV segment, whichever outcome triggered it.
     */
    private fun deleteOutputIfExists() {
        if (outputFile!!.exists()) {
            outputFile?.delete()
        }
    }

    /**
     * The intermediate segment file is deleted on success, failure and cancel. A failure, or an
     * exception while starting the task, is told to the user.
     */
    private fun runFfmpeg(args: Array<String>) {
        try {
            val task = FfmpegTask()
            task.setListener(object : FfmpegListener {
                override fun onSuccess(s: String) {
                    deleteOutputIfExists()
                    startMyWorkActivity()
                }

                override fun onFailure(s: String) {
                    deleteOutputIfExists()
                    showToast(getString(R.string.audio_failed), true)
                }

                override fun onProgress(progress: Int?) {
                    onProgressValue(progress!!)
                }

                override fun onStart() {
                }

                override fun onCancel() {
                    deleteOutputIfExists()
                }

                private fun onProgressValue(progress: Int) {
                }
            })
            // runFfmpeg is called from the background save coroutine, so the failure toast in the
            // catch is moved to the main thread.
            task.execute(args)
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread { showToast(getString(R.string.audio_failed), true) }
        }
    }

    /**
     * Reloads the banner and interstitial when a CompleteListener event arrives;
     * getCompleteListener hands this activity out as that listener.
     */
    override fun onComplete() {
        AdsHelper.loadBanner(this, rlAds)
        AdsHelper.loadInterstitial(this)
    }

    /**
     * Inside with(mPlayButton) the bare this is the button, so listeners are registered with
     * this@AudioConvertActivity; soundFile is still null when init calls this, so waveform setup
     * then happens in initWaveform.
     */
    private fun initMarkers() = with(mPlayButton) {
        setOnClickListener(playClickListener)
        updatePlayButton()
        mWaveformView.setListener(this@AudioConvertActivity)
        maxOffset = 0
        lastStartPos = -1
        lastEndPos = -1
        if (soundFile != null && !mWaveformView!!.isInitialized()) {
            mWaveformView.setSoundFile(soundFile)
            mWaveformView!!.setZoomLevel(zoomLevel)
            maxOffset = mWaveformView!!.getMaxPos()
        }
        mStartMarker.setListener(this@AudioConvertActivity)
        mStartMarker.alpha = 1f
        mStartMarker.isFocusable = true
        mStartMarker.isFocusableInTouchMode = true
        startMarkerVisible = true
        mEndMarker.setListener(this@AudioConvertActivity)
        mEndMarker.alpha = 1f
        mEndMarker.isFocusable = true
        mEndMarker.isFocusableInTouchMode = true
        endMarkerVisible = true
        // Places markers and labels once with the initial offset of 0.
        updatePlaybackUi()
    }

    private fun loadAudioFile() {
        inputFile = File(inputPath)
        val infoHolder = AudioFileInfo(this, inputPath)
        fileTitle = infoHolder.title
        fileArtist = infoHolder.artist
        // Joins title and artist, e.g. "Song" and "Band" give "Song - Band"; an empty or missing
        // artist leaves the title alone.
        var fullTitle = fileTitle
        if (fileArtist != null && fileArtist!!.isNotEmpty()) {
            fullTitle += " - $fileArtist"
        }
        title = fullTitle
        lastProgressTime = currentMillis()
        loading = true
        finishOnLoad = false
        // The dialog is shown on the main thread before the coroutine starts, and each exit path
        // of the coroutine dismisses it.
        var progressDialog = showMoveFileDialog(this)
        // Called by SoundFile during decoding; it advances lastProgressTime at most every 100 ms
        // and returns the current loading flag.
        val listener = SoundFile.ProgressListener { fractionComplete ->
            val now = currentMillis()
            if (now - lastProgressTime > 100) {
                lastProgressTime = now
            }
            loading
        }
        // Decoding runs on Dispatchers.Default; soundFile and audioPlayer are assigned from that
        // thread before the switch to Main.
        coroutineScope.launch {
            try {
                soundFile = SoundFile.create(inputFile?.absolutePath, listener)
                if (soundFile == null) {
                    progressDialog.dismiss()
                }
                audioPlayer = AudioPlayer(soundFile)
            } catch (e: Exception) {
                progressDialog.dismiss()
                e.printStackTrace()
                convertError = e.toString()
                loading = false
                finishOnLoad = true
            }
            // hasUnsavedAudio is set once decoding ends, whatever the outcome, so back press asks
            // for confirmation from then on. The waveform is built only if loading is still set;
            // a failed decoding (no sound file makes AudioPlayer throw) is told and closes the screen.
            withContext(Dispatchers.Main) {
                hasUnsavedAudio = true
                progressDialog.dismiss()
                if (loading) {
                    // initWaveform is posted, so it runs on a later main-loop pass after the
                    // dialog has been dismissed.
                    handler?.post {
                        initWaveform()
                    }
                } else if (finishOnLoad) {
                    showToast(getString(R.string.audio_failed), true)
                    finish()
                }
            }
        }
    }

    /**
     * Resets scroll state for the decoded sound and selects 0 to 15 s; a shorter clip, e.g. 9 s,
     * maps 15 s past getMaxPos, so endPos is clamped to maxOffset.
     */
    private fun initWaveform() {
        mWaveformView.setSoundFile(soundFile)
        mWaveformView!!.setZoomLevel(zoomLevel)
        maxOffset = mWaveformView!!.getMaxPos()
        lastStartPos = -1
        lastEndPos = -1
        touchScrolling = false
        offset = 0
        offsetGoal = 0
        flingVelocity = 0
        setInitialSelection()
        if (endPos > maxOffset) {
            endPos = maxOffset
        }
        updatePlaybackUi()
    }

    /**
     * Rounds to hundredths: 3.456 gives 3 and 46, "3.46"; 3.05 gives "3.05"; 2.996 rounds to 100,
     * carries to 3 with 0, giving "3.00".
     */
    private fun formatSeconds(time: Double): String {
        var timeSeconds = time.toInt()
        var decimalPart = (100 * (time - timeSeconds) + 0.5).toInt()
        if (decimalPart >= 100) {
            timeSeconds++
            decimalPart -= 100
            if (decimalPart < 10) decimalPart *= 10
        }
        return if (decimalPart < 10) {
            "$timeSeconds.0$decimalPart"
        } else {
            "$timeSeconds.$decimalPart"
        }
    }

    /**
     * Returns an empty string until the waveform view reports ready, so it is safe to call before
     * decoding ends.
     */
    private fun formatPosition(pos: Int): String {
        mWaveformView?.let {
            if (it.isReady()) {
                return formatSeconds(it.pixelsToSeconds(pos))
            }
        }
        return ""
    }

    /**
     * Based on nanoTime, so it is unaffected by wall-clock changes but only useful for intervals.
     */
    private fun currentMillis() = System.nanoTime() / 1000000

    /**
     * Pauses rather than releases the player, so startPlayback can later seek and play again; it
     * also resets the playhead and button.
     */
    @Synchronized
    private fun stopPlayback() {
        if (audioPlayer != null) {
            if (audioPlayer!!.isPlaying()) {
                audioPlayer?.pause()
            }
        }
        mWaveformView.setPlayback(-1)
        playing = false
        updatePlayButton()
    }

    /**
     * Acts as a toggle. The end depends on where play starts: with startPos 100 and endPos 400,
     * starting at 50 stops at startPos, at 500 runs to maxOffset, and at 100 stops at endPos; any
     * exception ends the method silently.
     */
    @Synchronized
    private fun startPlayback(startPosition: Int) {
        if (playing) {
            stopPlayback()
            return
        }
        if (audioPlayer == null) {
            return
        }

        try {
            playStartMs = mWaveformView!!.pixelsToMillisecs(startPosition)
            playEndMs = when {
                startPosition < startPos -> mWaveformView!!.pixelsToMillisecs(startPos)
                startPosition > endPos -> mWaveformView!!.pixelsToMillisecs(maxOffset)
                else -> mWaveformView!!.pixelsToMillisecs(endPos)
            }

            // Reaching the end of the audio stops playback the same way as reaching playEndMs.
            audioPlayer?.setCompletionListener { stopPlayback() }
            playing = true
            audioPlayer?.seekTo(playStartMs)
            audioPlayer?.play()
            updatePlaybackUi()
            updatePlayButton()
        } catch (e: java.lang.Exception) {
        }

    }

    /**
     * Pixel positions for 0 s and 15 s at the current zoom.
     */
    private fun setInitialSelection() {
        startPos = mWaveformView!!.secondsToPixels(0.0)
        endPos = mWaveformView!!.secondsToPixels(15.0)
    }

    /**
     * Progress 0 to 4 maps to fixed values; any other progress leaves the previous value in place.
     */
    private fun setupSeekBars() {
        isbSampleRate.setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams) {
                when (seekParams.progress) {
                    0 -> sampleRate = "8000"
                    1 -> sampleRate = "16000"
                    2 -> sampleRate = "32000"
                    3 -> sampleRate = "44100"
                    4 -> sampleRate = "48000"
                }
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {}

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {}
        })

        isbBitRate.setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams) {
                when (seekParams.progress) {
                    0 -> bitRate = "64k"
                    1 -> bitRate = "128k"
                    2 -> bitRate = "192k"
                    3 -> bitRate = "256k"
                    4 -> bitRate = "320k"
                }
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {}

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {}
        })
    }

    /**
     * Clamps the goal so the view centre stays at or before maxOffset, then at or above 0, e.g.
     * maxOffset 1000 and width 400 turn 900 into 800; with maxOffset 150 the first rule gives -50
     * and the second 0.
     */
    private fun setTargetOffset(offset: Int) {
        if (touchScrolling) return
        offsetGoal = offset
        if (offsetGoal + waveformWidth / 2 > maxOffset) offsetGoal = maxOffset - waveformWidth / 2
        if (offsetGoal < 0) offsetGoal = 0
    }

    /**
     * Must only run after decoding succeeded, since positions are converted through the waveform
     * view and soundFile writes the segment.
     */
    private fun saveAudioFile(fileName: String) {
        var progressDialog = showMoveFileDialog(this)
        coroutineScope.launch {
            val startTime = mWaveformView!!.pixelsToSeconds(startPos)
            val endTime = mWaveformView!!.pixelsToSeconds(endPos)
            val startFrame = mWaveformView!!.secondsToFrames(startTime)
            // Ends the segment 0.04 s before the end marker; duration is rounded to whole seconds,
            // e.g. 12.6 s becomes 13.
            val endFrame = mWaveformView!!.secondsToFrames(endTime - 0.04)
            val duration = (endTime - startTime + 0.5).toInt()
            // The segment always goes to the same temp WAV name, replacing any earlier one, before
            // ffmpeg reads it.
            val outPath = FileUtils.buildFilePath(StoragePaths.tempDir, getString(R.string.convert_audio_file_name), ".wav")
            outputFile = File(outPath)
            try {
                soundFile?.writeSegment(outputFile, startFrame, endFrame - startFrame)
                val fileSize: Long? = outputFile?.length()
                val values = ContentValues()
                // Registers the temp segment in MediaStore with its path, title, size and rounded
                // duration.
                values.put(MediaStore.MediaColumns.DATA, outPath)
                values.put(MediaStore.MediaColumns.TITLE, title.toString())
                values.put(MediaStore.MediaColumns.SIZE, fileSize)
                values.put(MediaStore.MediaColumns.ARTIST, applicationInfo.name)
                values.put(MediaStore.MediaColumns.DURATION, duration)
                values.put(MediaStore.Audio.Media.IS_MUSIC, true)
                val uri: Uri = MediaStore.Audio.Media.getContentUriForPath(outPath)!!
                contentResolver.insert(uri, values)
            } catch (e: Exception) {
                deleteOutputIfExists()
                progressDialog.dismiss()
                e.printStackTrace()
                // Without the segment there is nothing to convert.
                withContext(Dispatchers.Main) { showToast(getString(R.string.audio_failed), true) }
                return@launch
            }
            // Runs only once the segment has been written and registered; ffmpeg's own outcome
            // arrives later through the task listener.
            try {
                runFfmpeg(buildFfmpegArgs(outPath, fileName).toTypedArray())
            } catch (e: Exception) {
                deleteOutputIfExists()
                progressDialog.dismiss()
                e.printStackTrace()
            }
            // The dialog closes here; My Work opens once ffmpeg has written the output (onSuccess).
            withContext(Dispatchers.Main) {
                progressDialog.dismiss()
            }
        }
    }

    override fun getCompleteListener(): CompleteListener = this

    /**
     * Captures both bounds so the move can shift them from their values at touch-down.
     */
    override fun onMarkerDragStart(marker: MarkerView, x: Float) {
        touchScrolling = true
        touchStartX = x
        touchStartStartPos = startPos
        touchStartEndPos = endPos
    }

    /**
     * Dragging the start marker moves the whole selection, each bound clamped on its own, so at an
     * edge it shrinks: maxOffset 1000, start 800, end 950, dx +100 gives 900 and 1000; the end
     * marker cannot pass the start.
     */
    override fun onMarkerDragMove(marker: MarkerView, x: Float) {
        val dx = x - touchStartX
        if (marker == mStartMarker) {
            startPos = clampToRange((touchStartStartPos + dx).toInt())
            endPos = clampToRange((touchStartEndPos + dx).toInt())
        } else {
            endPos = clampToRange((touchStartEndPos + dx).toInt())
            if (endPos < startPos) {
                endPos = startPos
            }
        }
        updatePlaybackUi()
    }

    /**
     * Re-centres on the released marker; the update 100 ms later runs the easing step.
     */
    override fun onMarkerDragEnd(marker: MarkerView) {
        touchScrolling = false
        markerKeyDown = false
        if (marker == mStartMarker) setOffsetToStartMarker() else setOffsetToEndMarker()

        handler?.postDelayed({
            updatePlaybackUi()
        }, 100)
    }

    /**
     * Width is refreshed on every draw. A redraw happens only while an ease, playback or fling
     * is still in progress.
     */
    override fun onWaveformDrawn() {
        // The width is read here because it is only known after layout and drawing.
        waveformWidth = mWaveformView!!.measuredWidth
        if (offsetGoal != offset && !markerKeyDown) updatePlaybackUi()
        else if (playing) updatePlaybackUi()
        else if (flingVelocity != 0) updatePlaybackUi()
    }

    /**
     * Stops any fling and records the time so onScrollEnd can tell a tap from a drag.
     */
    override fun onScrollStart(x: Float) {
        touchScrolling = true
        touchStartX = x
        touchStartOffset = offset
        flingVelocity = 0
        touchStartMillis = currentMillis()
    }

    override fun onScrollMove(x: Float) = with(x) {
        // Moving the finger left raises offset, e.g. touch at 300 with offset 200, now at 250,
        // gives 250.
        offset = clampToRange((touchStartOffset + (touchStartX - this)).toInt())
        updatePlaybackUi()
    }

    /**
     * The velocity is negated, so a swipe to the left gives a positive velocity and scrolls toward
     * later audio.
     */
    override fun onFling(velocityX: Float) {
        touchScrolling = false
        offsetGoal = offset
        flingVelocity = (-velocityX).toInt()
        updatePlaybackUi()
    }

    /**
     * A touch shorter than 300 ms while playing counts as a tap: the tapped pixel is converted to
     * milliseconds and seeks inside the playing span, or stops playback outside it.
     */
    override fun onScrollEnd() {
        touchScrolling = false
        offsetGoal = offset
        if (currentMillis() - touchStartMillis < 300 && playing) {
            val seekMs = mWaveformView!!.pixelsToMillisecs((touchStartX + offset).toInt())
            // until excludes playEndMs itself.
            if (seekMs in playStartMs until playEndMs) {
                audioPlayer?.seekTo(seekMs)
            } else {
                stopPlayback()
            }
        }
    }

    /**
     * Clears the key flag so onWaveformDrawn resumes easing after keyboard moves.
     */
    override fun onMarkerReleased() {
        markerKeyDown = false
        updatePlaybackUi()
    }

    /**
     * Moving the start marker carries the end along by the distance the start actually moved after
     * clamping, e.g. maxOffset 1000, start 995, delta 10: start 1000, end shifts 5.
     */
    override fun onMarkerMovedRight(marker: MarkerView, delta: Int) {
        markerKeyDown = true

        if (marker == mStartMarker) {
            val oldX: Int = startPos
            startPos += delta
            if (startPos > maxOffset) {
                startPos = maxOffset
            }
            endPos += startPos - oldX
            if (endPos > maxOffset) {
                endPos = maxOffset
            }
            scrollToStartMarker()
        }

        if (marker == mEndMarker) {
            endPos += delta
            if (endPos > maxOffset) {
                endPos = maxOffset
            }
            scrollToEndMarker()
        }

        updatePlaybackUi()
    }

    /**
     * For the start marker both bounds shift left together; when the end marker sits on the start,
     * both move with it, e.g. 200 and 200 with delta 5 become 195 and 195.
     */
    override fun onMarkerMovedLeft(marker: MarkerView, delta: Int) {
        markerKeyDown = true
        if (marker == mStartMarker) {
            val oldX: Int = startPos
            startPos = clampToRange(startPos - delta)
            endPos = clampToRange(endPos - (oldX - startPos))
            scrollToStartMarker()
        }
        if (marker == mEndMarker) {
            if (endPos == startPos) {
                endPos = clampToRange(startPos - delta)
                startPos = endPos
            } else {
                endPos = clampToRange(endPos - delta)
            }
            scrollToEndMarker()
        }
        updatePlaybackUi()
    }

    /**
     * Centres the focused marker, and ends any touch scroll first, since setTargetOffset ignores
     * requests while touchScrolling is set.
     */
    override fun onMarkerFocused(marker: MarkerView) {
        touchScrolling = false
        if (marker == mStartMarker) scrollToStartMarker() else scrollToEndMarker()
    }

    override fun onMarkerTap(marker: MarkerView) {

    }

    /**
     * The view rescales its own positions when zooming, so selection, bounds and offset are copied
     * back; offsetGoal is matched so no easing follows.
     */
    override fun onWaveformZoomIn() {
        mWaveformView!!.zoomIn()
        startPos = mWaveformView!!.start
        endPos = mWaveformView!!.end
        maxOffset = mWaveformView!!.getMaxPos()
        offset = mWaveformView!!.getOffset()
        offsetGoal = offset
        updatePlaybackUi()
    }

    override fun onWaveformZoomOut() {
        mWaveformView!!.zoomOut()
        startPos = mWaveformView!!.start
        endPos = mWaveformView!!.end
        maxOffset = mWaveformView!!.getMaxPos()
        offset = mWaveformView!!.getOffset()
        offsetGoal = offset
        updatePlaybackUi()
    }

    /**
     * Only after decoding has finished does back press need confirmation through the dialog.
     */
    override fun onBackPressed() {
        if (hasUnsavedAudio) {
            val lostDataMessage = getString(R.string.discard_created_audio)
            showLostDataConfirmationDialog(lostDataMessage, this) { super.onBackPressed() }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The sample-rate and bit-rate panels are exclusive: opening one closes the other, and an open
     * panel's arrow is turned 180 degrees.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()
            R.id.tvSave -> {
                // Suggests a name ending in the current time in milliseconds; this activity is
                // passed as the listener that gets onRenameConfirmed.
                showEnterVideoNameDialog(this, getString(R.string.convert_audio_file_name) + System.currentTimeMillis(), this)
            }
            R.id.tvMp3 -> setFormatSelected(tvMp3)
            R.id.tvWav -> setFormatSelected(tvWav)
            R.id.tvMp4 -> setFormatSelected(tvMp4)
            R.id.tvAac -> setFormatSelected(tvAac)
            R.id.tvOgg -> setFormatSelected(tvOgg)
            R.id.tvFlac -> setFormatSelected(tvFlac)
            R.id.tvSampleRate -> {
                if (clSampleRate.visibility == View.VISIBLE) {
                    clSampleRate?.visibility = View.GONE
                    clBitRate?.visibility = View.GONE
                    ivSampleRateArrow?.rotation = 0f
                    ivBitRateArrow?.rotation = 0f
                } else {
                    clSampleRate?.visibility = View.VISIBLE
                    clBitRate?.visibility = View.GONE
                    ivSampleRateArrow?.rotation = 180f
                    ivBitRateArrow?.rotation = 0f
                }
            }

            R.id.tvBitRate -> {
                if (clBitRate.visibility == View.VISIBLE) {
                    clBitRate?.visibility = View.GONE
                    clSampleRate?.visibility = View.GONE
                    ivSampleRateArrow?.rotation = 0f
                    ivBitRateArrow?.rotation = 0f
                } else {
                    clBitRate?.visibility = View.VISIBLE
                    clSampleRate?.visibility = View.GONE
                    ivSampleRateArrow?.rotation = 0f
                    ivBitRateArrow?.rotation = 180f
                }
            }
            else -> {

            }
        }
    }

    /**
     * Checks run in order, empty name then an existing name in the convert directory; the dialog
     * stays open with an error until a name passes both.
     */
    override fun onRenameConfirmed(fileName: String, dialog: Dialog, edtText: AppCompatEditText) {
        if (fileName.isEmpty()) {
            edtText.error = getString(R.string.enter_valid_file_name)
        } else if (hasFileWithName(fileName, StoragePaths.convertAudioDir)) {
            edtText.error = getString(R.string.file_name_exist)
        } else {
            dialog.dismiss()
            saveAudioFile(fileName)
        }
    }

    override fun onKeyDown(keyCode: Int, msg: KeyEvent): Boolean {
        // The space key is consumed here
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            return true
        }
        return super.onKeyDown(keyCode, msg)
    }

    override fun onAdDismissed() {
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Callbacks are removed first so no posted update or runnable runs during teardown; cancelling
     * the scope stops pending coroutine work at its next suspension point, including its switches
     * to Main.
     */
    override fun onDestroy() {
        handler?.removeCallbacksAndMessages(null)
        stopPlayback()
        coroutineScope.cancel()
        super.onDestroy()
    }
}
