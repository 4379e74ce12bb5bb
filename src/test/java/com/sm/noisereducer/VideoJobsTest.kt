package com.sm.noisereducer

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import app.util.FileUtils
import app.util.StoragePaths
import com.sm.noisereducer.activities.AudioActivity
import com.sm.noisereducer.activities.GalleryActivity
import com.sm.noisereducer.activities.MyWorkActivity
import com.sm.noisereducer.activities.TrimAudioActivity
import com.sm.noisereducer.activities.TrimVideoActivity
import com.sm.noisereducer.activities.VideoNoiseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.host.Host
import stubs.host.MediaStoreStandIn
import stubs.host.PhoneStorage
import java.io.File
import kotlin.math.abs

/** Noise in a video, trimming audio, trimming video and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class VideoJobsTest {
    /**
     * A getter, so every use fetches the application of the running test instead of one captured
     * when the instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** This class's inputs, one folder (album) each below it. */
    private val inputs = File(PhoneStorage.volume, "VideoJobsTest")

    @Before
    fun setUp() {
        MediaStoreStandIn.install()
        Host.startProviders()
        // Clears inputs left behind by an earlier run that stopped before tearDown.
        inputs.deleteRecursively()
        // The output directories must start empty: noiseOutput accepts exactly one matching file,
        // and the name-taken checks depend on knowing what is already there.
        for (dir in listOf(StoragePaths.videoNoiseReduceDir, StoragePaths.trimAudioDir, StoragePaths.trimVideoDir)) {
            // listFiles gives null for a missing directory, and the safe call then skips it.
            File(dir).listFiles()?.forEach { it.delete() }
        }
    }

    @After
    fun tearDown() {
        inputs.deleteRecursively()
    }

    /** A test video on the phone that MediaStore knows. */
    private fun video(path: String, seconds: Number): File {
        val file = Media.noisyVideo(File(inputs, path), seconds)
        // The registered duration is the probed length, not the requested seconds, so the screens
        // see the file's true length.
        MediaStoreStandIn.add(file, "video/mp4", Media.probe(file).durationMs)
        return file
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Scans this JVM's direct child processes; a child whose command cannot be read yields an
     * empty string and does not count as ffmpeg.
     */
    private fun ffmpegRunning() = ProcessHandle.current().children()
        .anyMatch { it.isAlive && it.info().command().orElse("").endsWith("ffmpeg") }

    /**
     * The extra selects which job the gallery starts, and setup() takes the activity through
     * create, start, resume and visible.
     */
    private fun gallery(type: String): GalleryActivity = Robolectric.buildActivity(
        GalleryActivity::class.java, Intent(app, GalleryActivity::class.java).putExtra("videoConvertType", type)
    ).setup().get()

    private fun tile(gallery: GalleryActivity, position: Int): View {
        val list = gallery.findViewById<RecyclerView>(R.id.rvImageView)
        // The RecyclerView binds holders asynchronously, so this waits until the holder at that
        // position exists before it is read.
        Host.waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.llMain)
    }

    /** Drags a range bar's thumb from one percent of its width to another, as a finger does. */
    private fun drag(bar: View, fromPercent: Float, toPercent: Float) {
        // The thumb is 12 dp wide, converted to pixels.
        val thumb = 12 * bar.resources.displayMetrics.density
        // Maps a percent onto the track between the half-thumb margins. With a 400 px bar at
        // density 2, the thumb is 24 px, so 50 % gives 12 + 0.5 × 376 = 200 px.
        fun x(percent: Float) = thumb / 2 + percent / 100f * (bar.width - thumb)
        // Down at the start point grabs the nearest thumb, and move and up at the end point
        // release it there; equal percents act as a tap.
        for ((action, percent) in listOf(MotionEvent.ACTION_DOWN to fromPercent, MotionEvent.ACTION_MOVE to toPercent, MotionEvent.ACTION_UP to toPercent)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x(percent), bar.height / 2f, 0))
        }
    }

    /** The phone's part: the VideoView's player gets ready and reports the video's length. */
    private fun prepareVideo(trim: TrimVideoActivity, file: File) {
        // Runs the screen's pending main-thread work first, so its prepared listener is set before
        // the shadow hands it out.
        idle()
        val view = trim.findViewById<VideoView>(R.id.vvMainVideo)
        val player = MediaPlayer().apply { setDataSource(file.path); prepare() }
        // The duration goes into the VideoView shadow before onPrepared fires, so the screen can
        // read the length while it handles the callback.
        shadowOf(view).setDuration(player.duration)
        shadowOf(view).onPreparedListener.onPrepared(player)
    }

    /** Waits, without running the screen's callbacks, until ffmpeg has written the noise-reduced video. */
    private fun noiseOutput(): File {
        var output: File? = null
        // The looper is not idled, so the screen stays paused while this waits. The wait ends only
        // once exactly one file carries the output prefix and no ffmpeg child is alive, meaning
        // the file is complete.
        Host.waitUntil(idleLooper = false) {
            output = File(StoragePaths.videoNoiseReduceDir).listFiles()?.singleOrNull { it.name.startsWith(app.getString(R.string.video_noise_reduce_file_name)) }
            output != null && !ffmpegRunning()
        }
        return output!!
    }

    /**
     * Only created; the caller resumes the lifecycle after the output exists and its duration is
     * registered.
     */
    private fun noiseVideo(file: File) = Robolectric.buildActivity(
        VideoNoiseActivity::class.java, Intent(app, VideoNoiseActivity::class.java).putExtra(StoragePaths.videoPathKey, file.path)
    ).create()

    /**
     * After full setup the player is prepared, so the trim screen knows the video's length before
     * any drag.
     */
    private fun trimVideo(file: File) = Robolectric.buildActivity(
        TrimVideoActivity::class.java, Intent(app, TrimVideoActivity::class.java).putExtra(StoragePaths.videoPathKey, file.path)
    ).setup().get().also { prepareVideo(it, file) }

    @Test
    fun noiseVideo_albumTileToProcessedVideoSavedUnderTheOfferedName() {
        // A second album, so the folder list has more than one entry to choose from.
        video("Camera/other.mp4", 2)
        val input = video("Holiday/beach.mp4", 6)
        FileUtils.installFontAsset(app) // the arnndn model, which the app installs on its home screen
        val gallery = gallery("noiseVideo")
        assertEquals("All", gallery.findViewById<TextView>(R.id.tvAll).text.toString())
        // Under "All", both videos are listed.
        assertEquals(2, gallery.findViewById<RecyclerView>(R.id.rvImageView).adapter!!.itemCount)
        gallery.findViewById<View>(R.id.tvAll).performClick()
        val folders = shadowOf(app).latestPopupWindow.contentView as ListView
        val names = (0 until folders.adapter.count).map {
            folders.adapter.getView(it, null, folders).findViewById<TextView>(R.id.tvImageName).text.toString()
        }
        assertEquals("All", names[0])
        assertEquals(setOf("Camera", "Holiday"), names.drop(1).toSet())
        // Clicks by the index of "Holiday", because only the first entry's position is asserted.
        folders.performItemClick(null, names.indexOf("Holiday"), 0)
        assertEquals("Holiday", gallery.findViewById<TextView>(R.id.tvAll).text.toString())
        assertEquals(1, gallery.findViewById<RecyclerView>(R.id.rvImageView).adapter!!.itemCount)
        tile(gallery, 0).performClick()

        // Built in steps: the preview reads the output's length, which the phone's media framework
        // reports once ffmpeg has written the file.
        val controller = Robolectric.buildActivity(VideoNoiseActivity::class.java, shadowOf(gallery).nextStartedActivity).create()
        val output = noiseOutput()
        val probe = Media.probe(output)
        assertEquals(".mp4", ".${output.extension}")
        assertTrue(probe.hasVideo)
        // The output may differ from the input's length by less than 300 ms.
        assertTrue("${probe.durationMs} ms", abs(probe.durationMs - Media.probe(input).durationMs) < 300)
        MediaStoreStandIn.registerDuration(output, probe.durationMs)
        val noise = controller.start().resume().visible().get()
        Host.waitUntil { noise.findViewById<View>(R.id.tvSave).isShown }
        // The preview starts on the original; the noiseless button switches to the output.
        val player = noise.findViewById<StyledPlayerView>(R.id.exoplayerView).player!!
        assertEquals(input.path, player.currentMediaItem!!.playbackProperties!!.uri.toString())
        noise.findViewById<View>(R.id.ivNoiseless).performClick()
        assertEquals(output.path, player.currentMediaItem!!.playbackProperties!!.uri.toString())

        // A file that already holds the name "taken" in the output directory.
        File(StoragePaths.videoNoiseReduceDir, "taken.mp4").writeText("x")
        noise.findViewById<View>(R.id.tvSave).performClick()
        val offered = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edtFileName).text.toString()
        assertEquals(app.getString(R.string.file_name_exist), Host.enterName("taken"))
        // The screen's own result does not count as taken: the offered name is kept.
        Host.enterName(offered)
        assertTrue(Host.next(noise) is MyWorkActivity)
        // The output file was created under the offered name, so keeping that name saves it
        // unchanged.
        assertEquals(output.name, "$offered.mp4")
        assertTrue(output.length() > 0)
        controller.pause().stop().destroy()
        // Once the activity is destroyed, its player has dropped back to idle.
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun noiseVideo_aClipUnderASecondIsProcessed() {
        // Half a second, so the input is shorter than one second.
        val input = video("Short/blink.mp4", 0.5)
        FileUtils.installFontAsset(app)
        val controller = noiseVideo(input)
        noiseOutput().let { MediaStoreStandIn.registerDuration(it, Media.probe(it).durationMs) }
        val noise = controller.start().resume().visible().get()
        // Getting to a visible save button is the whole check.
        Host.waitUntil { noise.findViewById<View>(R.id.tvSave).isShown }
    }

    @Test
    fun noiseVideo_aFileFfmpegCannotReadShowsInvalidAndLeaves() {
        // The content is text, so ffmpeg cannot parse it.
        val input = File(inputs, "Broken/clip.mp4").apply { parentFile.mkdirs(); writeText("not a video") }
        // A plausible 2 s duration, so only ffmpeg's read fails.
        MediaStoreStandIn.add(input, "video/mp4", 2000)
        val noise = noiseVideo(input).get()
        // A longer timeout leaves room for ffmpeg to start, fail and report back.
        Host.waitUntil(timeoutMs = 20000) { noise.isFinishing }
        assertEquals(app.getString(R.string.invalid_video_file), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun trimAudio_selectionIsCutIntoTrimAudioDir() {
        // A 10 s tone, so each percent of the bar is 0.1 s.
        val input = Media.noisyTone(File(inputs, "Voice/memo.mp3"), 10)
        MediaStoreStandIn.add(input, "audio/mpeg", Media.probe(input).durationMs)
        val audio = Robolectric.buildActivity(
            AudioActivity::class.java, Intent(app, AudioActivity::class.java).putExtra("audioConvertType", "trimAudio")
        ).setup().get()
        val list = audio.findViewById<RecyclerView>(R.id.rvAudio)
        Host.waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val trim = Host.next(audio) as TrimAudioActivity

        val bar = trim.findViewById<View>(R.id.sbAudioSelection)
        // Half a second (50 % to 55 % of 10 s) is refused before any name is asked.
        drag(bar, 0f, 50f)
        drag(bar, 100f, 55f)
        trim.findViewById<View>(R.id.tvSave).performClick()
        assertEquals(trim.getString(R.string.audio_length_invalid_msg), ShadowToast.getTextOfLatestToast())
        // The first drag starts on the left thumb at 50 % and the second on the right at 55 %.
        // Together they widen the range to 20 % to 70 %, that is 2 s to 7 s.
        drag(bar, 50f, 20f)
        drag(bar, 55f, 70f)
        trim.findViewById<View>(R.id.tvSave).performClick()
        Host.enterName("cut")
        assertTrue(Host.next(trim) is MyWorkActivity)
        val output = File(StoragePaths.trimAudioDir, "cut.mp3")
        // The cut should be 5 s, allowing 300 ms either way.
        assertTrue("${Media.probe(output).durationMs} ms", abs(Media.probe(output).durationMs - 5000) < 300)
    }

    @Test
    fun trimVideo_selectionIsCutIntoTrimVideoDirAndMyWorkOpens() {
        val input = video("Trips/day.mp4", 20)
        val gallery = gallery("trimVideo")
        tile(gallery, 0).performClick()
        val trim = Robolectric.buildActivity(TrimVideoActivity::class.java, shadowOf(gallery).nextStartedActivity).setup().get()
        prepareVideo(trim, input)

        // 26 % to 76 % of 20 s: 5 s to 15 s.
        // A tap mid-waveform seeks to the middle of 20 s.
        drag(trim.findViewById(R.id.waveformSeekBar), 50f, 50f)
        assertEquals(10000, trim.findViewById<VideoView>(R.id.vvMainVideo).currentPosition)
        assertEquals("00:10", trim.findViewById<TextView>(R.id.tvStartTime).text.toString())
        val bar = trim.findViewById<View>(R.id.sbVideoSelection)
        drag(bar, 0f, 26f)
        drag(bar, 100f, 76f)
        // 26 % of 20 s is 5.2 s, shown in whole seconds as 00:05; 76 % is 15.2 s, shown as 00:15.
        assertEquals("00:05", trim.findViewById<TextView>(R.id.tvStartTime).text.toString())
        assertEquals("00:15", trim.findViewById<TextView>(R.id.tvEndTime).text.toString())
        trim.findViewById<View>(R.id.tvSave).performClick()
        Host.enterName("clip")
        assertTrue(Host.next(trim) is MyWorkActivity)
        val probe = Media.probe(File(StoragePaths.trimVideoDir, "clip.mp4"))
        assertTrue(probe.hasVideo)
        // The saved clip is the 10 s between the thumbs.
        assertTrue("${probe.durationMs} ms", abs(probe.durationMs - 10000) < 300)
    }

    @Test
    fun gallery_leavesOutEmptyFilesAndATileWhoseFileWasEmptiedShowsInvalid() {
        val clip = Media.noisyVideo(File(inputs, "Broken/clip.mp4"), 2)
        MediaStoreStandIn.add(clip, "video/mp4", 2000)
        // A zero-byte file that is registered like a real one.
        val empty = File(inputs, "Broken/zero.mp4").apply { writeBytes(ByteArray(0)) }
        MediaStoreStandIn.add(empty, "video/mp4", 2000)
        val gallery = gallery("noiseVideo")
        val tile = tile(gallery, 0)
        // Only the clip is shown; the zero-byte file is left out.
        assertEquals(1, gallery.findViewById<RecyclerView>(R.id.rvImageView).adapter!!.itemCount)

        // Emptied after the tile was bound, so the check must happen at click time.
        clip.writeBytes(ByteArray(0))
        tile.performClick()
        idle()
        assertEquals(app.getString(R.string.invalid_video_file), ShadowToast.getTextOfLatestToast())
        // The gallery opens nothing and stays open.
        assertNull(shadowOf(gallery).nextStartedActivity)
        assertFalse(gallery.isFinishing)
    }

    @Test
    fun trimVideo_saveRefusesATakenNameAndASelectionUnderSixSeconds() {
        val input = video("Trips/day.mp4", 20)
        val trim = trimVideo(input)
        // Takes the name before the save dialog opens.
        File(StoragePaths.trimVideoDir, "taken.mp4").writeText("x")
        trim.findViewById<View>(R.id.tvSave).performClick()
        assertEquals(app.getString(R.string.file_name_exist), Host.enterName("taken"))

        // 26 % to 51 % of 20 s: 5 s to 10 s.
        val bar = trim.findViewById<View>(R.id.sbVideoSelection)
        drag(bar, 0f, 26f)
        drag(bar, 100f, 51f)
        // The name dialog is still open after the refusal. Entering a fresh name submits the new 5
        // s selection, which is under six seconds.
        Host.enterName("short")
        assertEquals(app.getString(R.string.video_lenght_invalid_msg), ShadowToast.getTextOfLatestToast())
        // Gives any background work half a second to write a file, then runs its callbacks before
        // checking that nothing was written.
        Thread.sleep(500)
        idle()
        assertFalse(File(StoragePaths.trimVideoDir, "short.mp4").exists())
        assertNull(shadowOf(trim).nextStartedActivity)
    }

    @Test
    fun trimVideo_backDuringTheRunAsksThenDeletesThePartialFileAndCancels() {
        // Long enough that the whole-clip cut is still running when back is pressed.
        val input = video("Trips/long.mp4", 120)
        val trim = trimVideo(input)
        trim.findViewById<View>(R.id.tvSave).performClick()
        Host.enterName("whole")
        val output = File(StoragePaths.trimVideoDir, "whole.mp4")
        // Waits, without running the screen's callbacks, until ffmpeg has begun writing, so back
        // is pressed mid-run.
        Host.waitUntil(idleLooper = false) { output.length() > 0 }

        trim.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.something_is_in_progress), dialog.findViewById<TextView>(R.id.dialogTitle).text.toString())
        dialog.findViewById<View>(R.id.tvStop).performClick()
        // Waits for ffmpeg to stop, then idles so the cancellation callbacks run before the
        // checks.
        Host.waitUntil { !ffmpegRunning() }
        idle()
        // The partial output is deleted, the progress view is hidden, and nothing else is opened.
        assertFalse(output.exists())
        assertFalse(trim.findViewById<View>(R.id.clProgress).isShown)
        assertNull(shadowOf(trim).nextStartedActivity)
    }
}
