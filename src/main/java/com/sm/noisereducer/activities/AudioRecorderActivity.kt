/*
 * Records microphone audio into a timestamped file, with start, pause, resume, stop and discard
 * actions all driven from one click handler. The start/stop button first checks permissions
 * through PermissionHelper under request code 15. The permission result and the settings-screen
 * result both replay that click once access is granted. While a take runs, mIsRecording, mIsPaused
 * and StoragePaths.recording track its state, and a one-second Handler tick drives the time label.
 * Finishing keeps the file and opens MyWorkActivity; discarding deletes it. Screen stop pauses a
 * running take, and screen destruction finishes it.
 */
package com.sm.noisereducer.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.callback.CompleteListener
import app.util.AdsHelper
import app.util.*
import app.util.FileUtils
import app.util.PermissionHelper
import app.util.StoragePaths
import com.airbnb.lottie.LottieAnimationView
import com.sm.noisereducer.R
import java.io.File

class AudioRecorderActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    /**
     * Created during construction, so it is bound to the main thread's looper and timerRunnable
     * can update views directly.
     */
    private var handler = Handler()
    private var mOutputPath = ""
    /**
     * Milliseconds counted by timerRunnable in whole seconds, not read from the recorder; it is
     * reset to 0 on finish and discard.
     */
    private var mElapsedTime: Long = 0
    private var recorder: MediaRecorder? = null
    private var mIsRecording = false
    private var mIsPaused = false

    /**
     * Each run adds one second and reposts itself, so the label keeps ticking until
     * removeCallbacks(timerRunnable) is called in pause, finish or discard.
     */
    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            mElapsedTime += 1000
            findViewById<AppCompatTextView>(R.id.tvTimeValue)!!.text = formatTime(mElapsedTime)
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Ends the take and deletes its file at mOutputPath, then returns the timer, flags, animations
     * and button icon to the idle state.
     */
    private fun discardRecording() {
        handler.removeCallbacks(timerRunnable, null)
        recorder?.stop()
        recorder?.release()
        recorder = null
        mElapsedTime = 0
        findViewById<AppCompatTextView>(R.id.tvTimeValue)!!.text = formatTime(mElapsedTime)
        mIsRecording = false
        StoragePaths.recording = false
        mIsPaused = false

        findViewById<LottieAnimationView>(R.id.lavAudioRecorder)?.pauseAnimation()
        findViewById<LottieAnimationView>(R.id.lavMic)?.pauseAnimation()
        findViewById<AppCompatImageView>(R.id.ivStartStop)?.setImageResource(R.drawable.ic_play)

        val file = File(mOutputPath)
        if (file.exists()) file.delete()
    }

    /**
     * Formats elapsed milliseconds as a time of day in UTC, so no zone offset is added; for
     * example, 65000 becomes "00:01:05".
     */
    private fun formatTime(time: Long): String {
        val timeFormatter = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
        timeFormatter.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return timeFormatter.format(java.util.Date(time))
    }

    private fun loadAds() {
        AdsHelper.loadBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        AdsHelper.loadInterstitial(this)
    }

    /**
     * Leaves mIsRecording and StoragePaths.recording true, so the next start/stop click takes the
     * resume branch in onClick.
     */
    private fun pauseRecording() {
        handler.removeCallbacks(timerRunnable, null)
        mIsPaused = true
        findViewById<LottieAnimationView>(R.id.lavAudioRecorder)?.pauseAnimation()
        findViewById<LottieAnimationView>(R.id.lavMic)?.pauseAnimation()
        findViewById<AppCompatImageView>(R.id.ivStartStop)?.setImageResource(R.drawable.ic_play)
        // MediaRecorder.pause exists only from API 24; below that, only the timer, animations and
        // icon change here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recorder?.pause()
        }
    }

    /**
     * Unlike discardRecording, this keeps the output file.
     */
    private fun finishRecording() {
        handler.removeCallbacks(timerRunnable, null)
        mElapsedTime = 0
        mIsRecording = false
        StoragePaths.recording = false

        findViewById<LottieAnimationView>(R.id.lavAudioRecorder)?.pauseAnimation()
        findViewById<LottieAnimationView>(R.id.lavMic)?.pauseAnimation()

        findViewById<AppCompatImageView>(R.id.ivStartStop)?.setImageResource(R.drawable.ic_play)
        recorder?.stop()
        recorder?.release()
        recorder = null

        // When called from onDestroy the activity is already finishing, so the take is saved but
        // no navigation or ad happens.
        if (!isFinishing) {
            val intent = Intent(this, MyWorkActivity::class.java).apply {
                putExtra("isComeFromMainScreen", false)
            }
            startScreen(intent)
            AdsHelper.showInterstitial(this)
            finish()
        }
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivStartStop)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivClose)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivStop)?.setOnClickListener(this)
    }

    private fun setupToolbar() {
        findViewById<AppCompatImageView>(R.id.ivEnd)!!.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)!!.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)!!.text =
            getString(R.string.audio_recorder)

        findViewById<AppCompatImageView>(R.id.ivEnd)!!.setImageResource(R.drawable.ic_back)
    }

    /**
     * Any open permission dialog is dismissed first so that repeated denials do not stack dialogs.
     */
    private fun showPermissionDialog(
        requestCode: Int,
        title: String,
        message: String,
        permissions: Array<String>,
    ) {
        PermissionHelper.dismissDialog()
        PermissionHelper.showPermissionDialog(
            this,
            title,
            message,
            { view: View ->
                if (!PermissionHelper.shouldShowRationale(this, permissions)) {
                    openAppSettings(this, requestCode)
                } else {
                    PermissionHelper.requestPermissions(this, permissions, requestCode)
                }
            },
            { view ->
                onBackPressed()
            }
        )
    }

    /**
     * The timer, flags and animations are set before the recorder is prepared, so a failed prepare
     * relies on discardRecording to undo them.
     */
    private fun startRecording() {
        handler.postDelayed(timerRunnable, 1000)
        mIsRecording = true
        StoragePaths.recording = true
        findViewById<LottieAnimationView>(R.id.lavAudioRecorder)?.playAnimation()
        findViewById<LottieAnimationView>(R.id.lavMic)?.playAnimation()
        findViewById<AppCompatImageView>(R.id.ivStartStop)?.setImageResource(R.drawable.ic_pause)

        FileUtils.createBaseDir()
        val outputDir = File(StoragePaths.audioRecordingDir.toString())
        if (!outputDir.exists()) outputDir.mkdir()
        // The file is named by the current epoch milliseconds, so each take gets its own name in
        // the recordings directory.
        mOutputPath = "${outputDir.absolutePath}/${System.currentTimeMillis()}.mp3"

        recorder = MediaRecorder()
        // MediaRecorder requires the audio source before the output format, and the encoder and
        // output file after the format and before prepare.
        recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder?.setAudioEncodingBitRate(16000)
        recorder?.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)
        recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT)
        recorder?.setOutputFile(mOutputPath)

        try {
            recorder?.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            // An unprepared recorder cannot start, so the take is dropped.
            recorder?.release()
            recorder = null
            discardRecording()
            return
        }
        recorder?.start()
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_audio_recorder
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 15 comes back here from the app settings screen opened by
        // showPermissionDialog.
        when (requestCode) {
            15 -> {
                if (PermissionHelper.hasPermissions(this, PermissionHelper.getExtraPermissions())) {
                    onClick(findViewById(R.id.ivStartStop))
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AdsHelper.showInterstitial(this)
    }

    /**
     * BaseActivity gets this activity as its completion listener, so onComplete reloads the ads.
     */
    override fun getCompleteListener(): CompleteListener? {
        return this
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> onBackPressed()

            // One button does four jobs. It asks for permissions if they are missing, starts when
            // idle, toggles pause and resume on API 24+, and finishes on older devices.
            R.id.ivStartStop -> {
                if (!PermissionHelper.hasPermissions(this, PermissionHelper.getExtraPermissions())) {
                    PermissionHelper.requestPermissions(
                        this,
                        PermissionHelper.getExtraPermissions(),
                        15
                    )
                } else {
                    if (mIsRecording) {
                        // Pausing and resuming need API 24; older devices finish the recording instead
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (mIsPaused) {
                                handler.postDelayed(timerRunnable, 1000)
                                recorder?.resume()
                                mIsPaused = false

                                mIsRecording = true
                                StoragePaths.recording = true
                                findViewById<LottieAnimationView>(R.id.lavAudioRecorder)?.playAnimation()
                                findViewById<LottieAnimationView>(R.id.lavMic)?.playAnimation()

                                findViewById<AppCompatImageView>(R.id.ivStartStop)?.setImageResource(
                                    R.drawable.ic_pause
                                )
                            } else {
                                pauseRecording()
                            }
                        } else {
                            finishRecording()
                        }
                    } else {
                        // The separate stop and discard buttons are shown only where pausing is
                        // possible; below API 24 the start/stop button itself finishes the take.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            findViewById<AppCompatImageView>(R.id.ivClose)?.visibility =
                                View.VISIBLE
                            findViewById<AppCompatImageView>(R.id.ivStop)?.visibility =
                                View.VISIBLE
                        }
                        startRecording()
                    }
                }
            }

            R.id.ivStop -> {
                finishRecording()
            }

            R.id.ivClose -> {
                discardRecording()
            }
        }
    }

    override fun onComplete() {
        loadAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            15 -> {
                // Collects the granted entries. If the request was cancelled and both arrays are
                // empty, 0 equals 0 and the branch below runs, but the hasPermissions check keeps
                // recording from starting.
                val permissionList = mutableListOf<String>()
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(permissions[i])
                    }
                }

                // All must be granted; for example, 1 granted out of 2 gives sizes 1 and 2, so the
                // explanation dialog is shown instead.
                if (permissionList.size == grantResults.size) {
                    if (PermissionHelper.hasPermissions(this, PermissionHelper.getExtraPermissions())) {
                        onClick(findViewById(R.id.ivStartStop))
                    }
                } else {
                    val title = getString(R.string.storage_with_audio_permission)
                    val message = getString(R.string.storage_with_audio_permission_message)
                    showPermissionDialog(
                        requestCode,
                        title,
                        message,
                        PermissionHelper.getExtraPermissions()
                    )
                }
            }
        }
    }

    override fun onStop() {
        // Pausing before super.onStop stops the ticking timer and animations while the screen is
        // not visible.
        if (mIsRecording) pauseRecording()
        super.onStop()
    }

    /**
     * A take still running when the screen closes is ended and kept, as the stop button does.
     */
    override fun onDestroy() {
        if (mIsRecording) finishRecording()
        super.onDestroy()
    }

    /**
     * The toolbar and listeners are set up after BaseActivity.onCreate, which is expected to have
     * applied the layout from getLayoutId.
     */
    private fun init() {
        setupToolbar()
        loadAds()
        setClickListeners()
        initViews()
    }

    private fun initViews() {
    }
}
