/*
 * Plays one video file, whose path comes from the launching intent, in an ExoPlayer view, with a
 * waveform seek bar that follows and controls the playback position. onCreate runs init, which
 * wires the buttons and styles the waveform, reads the path and title, and then builds the player,
 * so the path must be set before initPlayer runs. A Runnable posted on the main-thread handler
 * every 10 ms copies the player position into the waveform and the time label. The activity's
 * onResume and onPause start and stop both the player and that polling.
 */
package com.sm.noisereducer.activities

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.masoudss.lib.WaveformSeekBar
import com.masoudss.lib.SeekBarOnProgressChanged
import com.masoudss.lib.utils.Utils
import com.masoudss.lib.utils.WaveGravity
import com.sm.noisereducer.R
import app.callback.CompleteListener
import app.util.AdsHelper
import app.util.createRandomArray
import app.util.FileUtils
import app.util.StoragePaths
import app.util.TimeUtils
import java.io.File

/**
 * Also serves as its own CompleteListener and as the click handler for the back, play and share
 * views.
 */
class VideoPreviewActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    /**
     * The same handler both posts and cancels progressUpdater, so removeCallbacks here stops the
     * polling loop.
     */
    private val handler = Handler()
    private var player: SimpleExoPlayer? = null
    /**
     * This is compared directly with the player position, so it is treated in the same unit,
     * milliseconds, and both the waveform range and the end check depend on it.
     */
    private var duration = 0
    /**
     * Decides whether leaving the screen also shows an interstitial ad.
     */
    private var isFromGallery = false
    private var videoPath = ""
    private val rlAds by lazy { findViewById<RelativeLayout>(R.id.rlAds) }
    private val ivEnd by lazy { findViewById<ImageView>(R.id.ivEnd) }
    private val ivPlayVideo by lazy { findViewById<View>(R.id.ivPlayVideo) }
    private val ivShareVideo by lazy { findViewById<View>(R.id.ivShareVideo) }
    private val tvToolbarTitle by lazy { findViewById<TextView>(R.id.tvToolbarTitle) }
    private val exoplayerView by lazy { findViewById<StyledPlayerView>(R.id.exoplayerView) }
    private val tvTotalDuration by lazy { findViewById<TextView>(R.id.tvTotalDuration) }
    private val waveformSeekBar by lazy { findViewById<WaveformSeekBar>(R.id.waveformSeekBar) }
    private val tvDuration by lazy { findViewById<TextView>(R.id.tvDuration) }

    override fun getLayoutId(): Int? =
        R.layout.activity_video_preview

    override fun getCompleteListener(): CompleteListener? =
        this@VideoPreviewActivity

    private fun init() {
        isFromGallery = intent?.getBooleanExtra("isComeFromGallery", false)!!
        AdsHelper.loadInterstitial(this)
        AdsHelper.loadBanner(this, rlAds)

        // setupWaveform runs here while duration is still 0, so resetProgressDisplay sets
        // maxProgress again once the real duration is known.
        setupClickListeners()
        setupVideoInfo()
        initPlayer()
    }

    private fun setupClickListeners() {
        ivEnd?.setOnClickListener(this@VideoPreviewActivity)
        ivPlayVideo?.setOnClickListener(this@VideoPreviewActivity)
        ivShareVideo?.setOnClickListener(this@VideoPreviewActivity)
        setupWaveform()
    }

    private fun setupVideoInfo() {
        videoPath = intent.getStringExtra(StoragePaths.videoPathKey)!!

        tvToolbarTitle?.text = File(videoPath).name // Display only file name with extension
        ivEnd?.visibility = View.VISIBLE
        ivShareVideo?.visibility = View.VISIBLE

        ivEnd?.setImageResource(R.drawable.ic_back)
    }

    private fun initPlayer() {

        player = SimpleExoPlayer.Builder(this@VideoPreviewActivity).build()
        exoplayerView.player = player
        val mediaItem = MediaItem.fromUri(Uri.parse(videoPath))
        player?.setMediaItem(mediaItem);
        player?.prepare();
        player?.play();

        // The non-null assertion throws if FileUtils returns null, so the file must have a
        // readable duration.
        duration =
            FileUtils.getAudioDuration(videoPath, this@VideoPreviewActivity)!!.toInt()
        tvTotalDuration.text = TimeUtils.formatDuration(duration.toLong())
        resetProgressDisplay()
        ivPlayVideo.setBackgroundResource(R.drawable.ic_pause)
        // Starts the polling loop; each run schedules the next run 10 ms later.
        handler.postDelayed(progressUpdater, 10)

        // On an ended state the screen rewinds and pauses; on any playback error it shows a toast
        // and leaves the screen.
        player?.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_ENDED -> {
                        // Playback has ended
                        resetPlayback();
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                showToast(getString(R.string.generate_video_corrupted))
                onBackPressed()
            }

        })

    }

    /**
     * Cancels polling before seeking, so the updater cannot write an old position back into the
     * waveform after it is cleared.
     */
    private fun resetPlayback() {
        handler.removeCallbacks(progressUpdater)
        waveformSeekBar.progress=0f
        player?.seekTo(0)
        player?.pause()
        tvDuration.text = TimeUtils.formatDuration(waveformSeekBar.progress.toLong())
        ivPlayVideo.setBackgroundResource(R.drawable.ic_play)
    }

    private fun setupWaveform() {
        waveformSeekBar.waveWidth = Utils.dp(this@VideoPreviewActivity, 2)
        waveformSeekBar.waveGap = Utils.dp(this@VideoPreviewActivity, 2)
        waveformSeekBar.waveMinHeight = Utils.dp(this@VideoPreviewActivity, 5)
        waveformSeekBar.waveCornerRadius = Utils.dp(this@VideoPreviewActivity, 2)
        waveformSeekBar.waveGravity =
            WaveGravity.CENTER // set the gravity of the waves

        waveformSeekBar.waveBackgroundColor = ContextCompat.getColor(
            this@VideoPreviewActivity, R.color.wave_background_color
        )
        waveformSeekBar.waveProgressColor = ContextCompat.getColor(
            this@VideoPreviewActivity, R.color.wave_progress_color
        )
        waveformSeekBar.sample = createRandomArray()
        // duration is still 0 at this point, so until resetProgressDisplay runs, the bar has a
        // zero range.
        waveformSeekBar.maxProgress = duration.toFloat()

        waveformSeekBar.onProgressChanged = object : SeekBarOnProgressChanged {
            override fun onProgressChanged(
                waveformSeekBar: WaveformSeekBar, progress: Float, fromUser: Boolean
            ) {
                // Only user drags inside [0, duration] seek the player; for example, with duration
                // 5000, a drag to 2500 seeks to 2500 ms and updates the label. Updates that come
                // from progressUpdater have fromUser false and are ignored here.
                if (fromUser && progress <= duration && progress >= 0.0f) {
                    player?.seekTo(progress.toLong())
                    tvDuration.text = TimeUtils.formatDuration(progress.toLong())
                }
            }
        }
    }

    private fun resetProgressDisplay() {
        waveformSeekBar.maxProgress = duration.toFloat()
        tvDuration.text = TimeUtils.formatDuration(0)
    }

    /**
     * Calls prepare and play only when the player is stopped. The icon and the polling are
     * refreshed in both cases.
     */
    private fun startPlayback() {
        if (!player?.isPlaying!!) {
            player?.prepare()
            player?.play()
        }
        ivPlayVideo.setBackgroundResource(R.drawable.ic_pause)
        handler.postDelayed(progressUpdater, 10)
    }

    private fun togglePlayback() {
        if (player?.isPlaying!!) {
            pausePlayback()
        } else {
            startPlayback()
        }
    }

    private fun pausePlayback() {
        handler.removeCallbacks(progressUpdater)
        player?.pause()
        ivPlayVideo.setBackgroundResource(R.drawable.ic_play)
    }

    /**
     * Each run copies the current position into the waveform and the label, then schedules itself
     * again.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            waveformSeekBar?.let {
                waveformSeekBar.progress = player?.getCurrentPosition()!!.toFloat()

                tvDuration.text = TimeUtils.formatDuration(waveformSeekBar.progress.toLong())

                // The next run is posted before the end check, so when the end is reached, the
                // removeCallbacks in resetPlayback cancels this new post and the loop stops.
                handler.postDelayed(this, 10)
                // rewind once the position reaches the end of the video
                if (player?.getCurrentPosition()!!
                        .toInt() == duration
                ) {
                    // The end is detected only when the position equals duration exactly. The
                    // calls after resetPlayback repeat its pause, seek and reset.
                    resetPlayback()
                    player?.pause();
                    player?.seekTo(0);
                    waveformSeekBar?.progress = 0f;
                    ivPlayVideo.setBackgroundResource(R.drawable.ic_play)
                }
            }
        }
    }

    /**
     * Reloads the interstitial and the banner when the base class reports completion.
     */
    override fun onComplete() {
        AdsHelper.loadInterstitial(this)
        AdsHelper.loadBanner(this, rlAds)

    }

    override fun onClick(v: View?) {

        when (v!!.id) {

            R.id.ivEnd -> onBackPressed()

            R.id.ivPlayVideo -> togglePlayback()

            R.id.ivShareVideo -> FileUtils.shareFile(this@VideoPreviewActivity, File(videoPath))
        }
    }

    /**
     * super runs first, so the interstitial, shown only for gallery launches, appears while the
     * activity is finishing.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (isFromGallery) {
            AdsHelper.showInterstitial(this)
        }
    }

    /**
     * Resuming always restarts playback, including the first resume after initPlayer has already
     * started it.
     */
    override fun onResume() {
        super.onResume()
        startPlayback()
    }

    /**
     * Stops the player and the polling loop while the screen is hidden.
     */
    override fun onPause() {
        super.onPause()
        pausePlayback()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Pauses the view before releasing the player. The player reference is not cleared, so later
     * calls reach a released instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        exoplayerView?.onPause()
        player?.release()
    }

}
