package com.sm.noisereducer

import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.ffmpeg.task.FfmpegListener
import app.media.ffmpeg.task.FfmpegTask
import app.util.FileUtils
import app.util.StoragePaths
import com.sm.noisereducer.activities.AudioActivity
import com.sm.noisereducer.activities.AudioConvertActivity
import com.sm.noisereducer.activities.AudioNoiseActivity
import com.sm.noisereducer.activities.MainActivity
import com.sm.noisereducer.activities.MyWorkActivity
import com.sm.noisereducer.customaudioview.AudioPlayer
import com.sm.noisereducer.customaudioview.MarkerView
import com.sm.noisereducer.customaudioview.WaveformView
import com.sm.noisereducer.datalayers.model.AllImageModel
import com.warkiz.widget.IndicatorSeekBar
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.host.Host
import stubs.host.MediaStoreStandIn
import java.io.File
import java.time.Duration

/** Reducing noise in an audio file and converting an audio file, from the screens they start at. */
@RunWith(RobolectricTestRunner::class)
class AudioJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Its folder name is what the folder popup is expected to show.
     */
    private val music = File("/storage/emulated/0/Music/AudioJobsTest")
    private val musicNoMedia = File("/storage/emulated/0/Music/AudioJobsTestNoMedia")
    private val noiseDir get() = File(StoragePaths.audioNoiseReduceDir)
    private val convertDir get() = File(StoragePaths.convertAudioDir)

    @Before
    fun setUp() {
        MediaStoreStandIn.install()
        Host.startProviders()
        FileUtils.installFontAsset(app)
        // Deleting the output folders too keeps names like "clean" or "taken" free at the start of
        // every test.
        for (dir in listOf(music, musicNoMedia, noiseDir, convertDir)) dir.deleteRecursively()
    }

    /**
     * Runs every task now due on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A noisy tone the phone's media store knows, as the media scanner would have added it. */
    private fun tone(file: File, seconds: Int): File {
        Media.noisyTone(file, seconds)
        // The store gets the duration probed from the file, so the screens see the real length.
        MediaStoreStandIn.add(file, "audio/mpeg", Media.probe(file).durationMs)
        return file
    }

    private fun audioListController(type: String): ActivityController<AudioActivity> {
        val controller = Robolectric.buildActivity(AudioActivity::class.java, Intent().putExtra("audioConvertType", type)).setup()
        val rv = controller.get().findViewById<RecyclerView>(R.id.rvAudio)
        // The list fills asynchronously. Once rows exist, 100 ms of main-looper time pass so tasks
        // posted in that span have run.
        Host.waitUntil("the audio list") { rv.adapter!!.itemCount > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return controller
    }

    private fun audioList(type: String): AudioActivity = audioListController(type).get()

    private fun rows(list: AudioActivity): List<View> {
        val rv = list.findViewById<RecyclerView>(R.id.rvAudio)
        // Every row must have a holder at this point; a position without one makes the !! throw,
        // so this is used only on lists that fit.
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun names(list: AudioActivity) = rows(list).map { it.findViewById<TextView>(R.id.tvAudioName).text.toString() }

    private fun noiseScreen(input: File): ActivityController<AudioNoiseActivity> = Robolectric.buildActivity(
        AudioNoiseActivity::class.java, Intent().putExtra(StoragePaths.audioPathKey, input.absolutePath)
    ).setup()

    /** Taps Save, types [name] into the name dialog and confirms; gives the field's error (null when taken). */
    private fun saveAs(screen: android.app.Activity, name: String): CharSequence? {
        screen.findViewById<View>(R.id.tvSave).performClick()
        val error = Host.enterName(name)
        // A refused name leaves the dialog open, so it is dismissed and the next call opens a
        // fresh one.
        if (error != null) ShadowDialog.getLatestDialog().dismiss()
        return error
    }

    private fun convertController(input: File): ActivityController<AudioConvertActivity> {
        val controller = Robolectric.buildActivity(
            AudioConvertActivity::class.java, Intent().putExtra(StoragePaths.audioPathKey, input.absolutePath)
        ).setup()
        val waveform = controller.get().findViewById<WaveformView>(R.id.mWaveformView)
        // The screen is usable once the waveform is loaded and a selection end has been set.
        Host.waitUntil("the waveform") { waveform.isReady() && waveform.end > 0 }
        return controller
    }

    private fun convertScreen(input: File): AudioConvertActivity = convertController(input).get()

    /**
     * Plain text under an audio name, so decoding fails on its content.
     */
    private fun badFile(): File = File(music, "bad.mp3").apply { parentFile.mkdirs(); writeText("not audio") }

    private fun ticking(screen: android.app.Activity, runnable: String) =
        ReflectionHelpers.getField<Handler>(screen, "handler").hasCallbacks(ReflectionHelpers.getField(screen, runnable))

    /** Opens the sample rate (or bit rate) panel and touches the bar at [tick] (0..4). */
    private fun pickTick(screen: AudioConvertActivity, panel: Int, bar: Int, tick: Int) {
        screen.findViewById<View>(panel).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val seekBar = screen.findViewById<IndicatorSeekBar>(bar)
        assertTrue(seekBar.width > 0)
        // The track between the paddings is split into four equal gaps. With width 400 and 20 px
        // padding on each side, tick 1 is at 20 + 360 / 4 = 110.
        val x = seekBar.paddingLeft + (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight) * tick / 4f
        val y = seekBar.height / 2f
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same place and time make a tap.
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }
        // Confirms that the tap landed on the intended tick.
        assertEquals(tick, seekBar.progress)
    }

    /** Saves the selection under [name] and waits for My Work; gives the converted file. */
    private fun convert(screen: AudioConvertActivity, name: String, extension: String): File {
        assertNull(saveAs(screen, name))
        // Polls until the screen starts an activity and asserts it is My Work. also returns the
        // intent, so the condition turns true as soon as one is started.
        Host.waitUntil("the conversion") { shadowOf(screen).nextStartedActivity?.also {
            assertEquals(MyWorkActivity::class.java.name, it.component!!.className)
        } != null }
        // The output name is built from the typed name and the format's extension; probing it
        // later proves the file exists.
        return File(convertDir, name + extension)
    }

    @Test
    fun reduceNoise_listToNoiseReducedFileRenamedOnSave_thenMyWork() {
        val input = tone(File(music, "noisy.mp3"), 3)
        val list = audioList("noiseAudio")
        assertEquals(listOf("noisy.mp3"), names(list))
        rows(list)[0].performClick()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(AudioNoiseActivity::class.java.name, next.component!!.className)
        assertEquals(input.absolutePath, next.getStringExtra(StoragePaths.audioPathKey))

        val controller = Robolectric.buildActivity(AudioNoiseActivity::class.java, next).setup()
        val screen = controller.get()
        // The preview's file name is read from the screen before the reduction finishes.
        val generated = File(noiseDir, screen.findViewById<TextView>(R.id.tvName).text.toString())
        Host.waitUntil("the noise-reduced preview") { screen.findViewById<View>(R.id.clNoiseLessPreview).isShown }
        assertTrue(screen.findViewById<View>(R.id.tvSave).isShown)
        assertTrue(generated.exists())
        // Durations are compared within 150 ms, since encoding can pad or trim slightly.
        assertEquals(3000.0, Media.probe(generated).durationMs.toDouble(), 150.0)

        assertNull(saveAs(screen, "clean"))
        Host.waitUntil("My Work") { shadowOf(screen).nextStartedActivity != null }
        // After the screen pauses, the unsaved preview file must be gone and only the renamed copy
        // left.
        controller.pause()
        assertFalse(generated.exists())
        val saved = File(noiseDir, "clean.mp3")
        assertEquals(3000.0, Media.probe(saved).durationMs.toDouble(), 150.0)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun reduceNoise_ffmpegFailureIsToldAndLeavesTheProgress() {
        val bad = badFile()
        // The screen gets a duration for the file, so only ffmpeg's failure on its content can end
        // the run.
        MediaStoreStandIn.registerDuration(bad, 1000)
        val screen = noiseScreen(bad).get()
        Host.waitUntil("the failure", 20000) { screen.isFinishing }
        assertEquals(app.getString(R.string.audio_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reduceNoisePreview_tapSeeksWhilePlaying_leavingStopsThePolling() {
        val controller = noiseScreen(tone(File(music, "noisy.mp3"), 3))
        val screen = controller.get()
        // Task by task, so the tap comes before the (here instant) end of the playback.
        val looper = shadowOf(Looper.getMainLooper())
        // The looper is not idled in bulk; one task runs per check, so the check sees isPlaying
        // before playback has ended.
        Host.waitUntil("the preview playing", idleLooper = false) {
            if (!looper.isIdle) looper.runOneTask()
            ReflectionHelpers.getField<Boolean>(screen, "isPlaying")
        }
        val now = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A tap at x 50 on the waveform, while playing.
            screen.findViewById<View>(R.id.wfvAudio).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50f, 10f, 0))
        }
        // The seek must keep the preview playing and its polling queued.
        assertTrue(ReflectionHelpers.getField<Boolean>(screen, "isPlaying"))
        assertTrue(ticking(screen, "runnable"))
        // Tearing the screen down must remove the queued polling runnable.
        controller.pause().stop().destroy()
        assertFalse(ticking(screen, "runnable"))
    }

    @Test
    fun convert_firstFifteenSecondsToWavAt16kHz_thenMyWork() {
        val input = tone(File(music, "long.mp3"), 20)
        val screen = convertScreen(input)
        screen.findViewById<View>(R.id.tvWav).performClick()
        // Tick 1 of the sample-rate bar is expected to give 16000 Hz, as asserted below.
        pickTick(screen, R.id.tvSampleRate, R.id.isbSampleRate, 1)
        val out = convert(screen, "converted", ".wav")
        val probe = Media.probe(out)
        assertTrue(probe.streams.single().contains("pcm_s16le"))
        assertEquals(16000, probe.sampleRate())
        // The 20-second input comes out at 15 s without any marker being moved.
        assertEquals(15000.0, probe.durationMs.toDouble(), 150.0)
    }

    @Test
    fun convert_markerMovesClampToTheAudio() {
        val input = tone(File(music, "clamp.mp3"), 20)
        val screen = convertScreen(input)
        val startMarker = screen.findViewById<MarkerView>(R.id.mStartMarker)
        val endMarker = screen.findViewById<MarkerView>(R.id.mEndMarker)
        // A step far beyond the audio must stop the end marker at the end, 20 s.
        screen.onMarkerMovedRight(endMarker, 1_000_000)
        idle()
        assertEquals(20.0, screen.findViewById<TextView>(R.id.tvEndPosition).text.toString().toDouble(), 0.1)
        // The start marker pushed the same way also stops at 20 s, meeting the end marker without
        // moving it.
        screen.onMarkerMovedRight(startMarker, 1_000_000)
        idle()
        assertEquals(20.0, screen.findViewById<TextView>(R.id.tvStartPosition).text.toString().toDouble(), 0.1)
        assertEquals(20.0, screen.findViewById<TextView>(R.id.tvEndPosition).text.toString().toDouble(), 0.1)
    }

    @Test
    fun convert_m4aIsAacAndOggIsOpusAt48kHzEvenAt320k() {
        val input = tone(File(music, "short.mp3"), 2)
        val m4a = convertScreen(input).let {
            it.findViewById<View>(R.id.tvMp4).performClick()
            convert(it, "as_m4a", ".m4a")
        }
        assertTrue(Media.probe(m4a).streams.single().contains("Audio: aac"))

        val ogg = convertScreen(input).let {
            it.findViewById<View>(R.id.tvOgg).performClick()
            // Tick 4 is the highest bit rate; the output must still be Opus at 48 kHz.
            pickTick(it, R.id.tvBitRate, R.id.isbBitRate, 4)
            convert(it, "as_ogg", ".ogg")
        }
        val probe = Media.probe(ogg)
        assertTrue(probe.streams.single().contains("Audio: opus"))
        assertEquals(48000, probe.sampleRate())
        assertEquals(2000.0, probe.durationMs.toDouble(), 150.0)
    }

    @Test
    fun convert_unreadableInputOrUnwritableOutputIsTold() {
        val unreadable = Robolectric.buildActivity(
            AudioConvertActivity::class.java, Intent().putExtra(StoragePaths.audioPathKey, badFile().absolutePath)
        ).setup().get()
        Host.waitUntil("the screen to close", 20000) { unreadable.isFinishing }
        assertEquals(app.getString(R.string.audio_failed), ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        convertDir.parentFile.mkdirs()
        // A file where the output folder should be, so the conversion cannot write there.
        convertDir.writeText("not a folder")
        val screen = convertScreen(tone(File(music, "short.mp3"), 2))
        assertNull(saveAs(screen, "nowhere"))
        Host.waitUntil("the failure", 20000) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.audio_failed) }
        // A failed conversion must not open My Work.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun convert_leavingStopsPlaybackAndTheTicks() {
        val controller = convertController(tone(File(music, "short.mp3"), 2))
        val screen = controller.get()
        screen.findViewById<View>(R.id.mPlayButton).performClick()
        val player = ReflectionHelpers.getField<AudioPlayer>(screen, "audioPlayer")
        // Playing starts both the player and the periodic progress runnable.
        assertTrue(player.isPlaying() && ticking(screen, "progressRunnable"))
        controller.pause().stop().destroy()
        // After the screen is destroyed, neither the player nor the ticks may go on.
        assertFalse(player.isPlaying() || ticking(screen, "progressRunnable"))
    }

    @Test
    fun saveName_emptyLeadingDotAndExistingAreRefused_theOfferedNameIsKept() {
        noiseDir.mkdirs()
        File(noiseDir, "taken.mp3").writeText("x")
        val input = tone(File(music, "noisy.mp3"), 1)
        val controller = noiseScreen(input)
        val screen = controller.get()
        Host.waitUntil("the noise-reduced preview") { screen.findViewById<View>(R.id.tvSave).isShown }
        // A name of only spaces counts as empty.
        assertEquals(app.getString(R.string.type_text), saveAs(screen, "  ").toString())
        assertEquals(app.getString(R.string.name_not_start_with_dot), saveAs(screen, ".hidden").toString())
        assertEquals(app.getString(R.string.file_name_exist), saveAs(screen, "taken").toString())

        convertDir.mkdirs()
        File(convertDir, "taken.wav").writeText("x")
        // The convert screen checks its own folder with its own extension, so taken.wav is refused
        // there.
        assertEquals(app.getString(R.string.file_name_exist), saveAs(convertScreen(input), "taken").toString())
        assertNull(shadowOf(screen).nextStartedActivity)

        // The screen's own result does not count as taken: the offered name is kept.
        screen.findViewById<View>(R.id.tvSave).performClick()
        // The name the dialog offers for the screen's own result.
        val offered = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edtFileName).text.toString()
        assertNull(Host.enterName(offered))
        Host.waitUntil("My Work") { shadowOf(screen).nextStartedActivity != null }
        // The result must be saved under the offered name and be non-empty.
        assertTrue(File(noiseDir, "$offered.mp3").length() > 0)
        controller.pause()
    }

    @Test
    fun backDuringNoiseReduction_cancelsAndDeletesThePartialFile() {
        val input = File(music, "long.wav")
        // 180 seconds, so the reduction is still running when Back is pressed.
        Media.noisyTone(input, 180)
        MediaStoreStandIn.registerDuration(input, 180000)
        val screen = noiseScreen(input).get()
        val partial = File(noiseDir, screen.findViewById<TextView>(R.id.tvName).text.toString())
        // Waits until the partial output exists and the progress text shows a percentage.
        Host.waitUntil("progress") { partial.exists() && screen.findViewById<TextView>(R.id.tvProgress).text.contains("%") }

        screen.onBackPressed()
        // Confirms leaving, which cancels the running reduction.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvProceed).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The partial file is still there right after leaving; it goes only later, once the
        // cancelled run ends.
        assertTrue(partial.exists())
        Host.waitUntil("the partial file to go", 20000) { !partial.exists() }
        assertFalse(screen.findViewById<View>(R.id.clNoiseLessPreview).isShown)
    }

    @Test
    fun audioList_leavesOutHiddenAndNoMediaFolders_newestFirst_folderPopup() {
        val now = System.currentTimeMillis()
        val old = Media.noisyTone(File(music, "a_old.mp3"), 1)
        val files = listOf(
            old, old.copyTo(File(music, "b_new.mp3")), old.copyTo(File(music, ".hidden/secret.mp3")),
            old.copyTo(File(musicNoMedia, "quiet.mp3"))
        )
        File(musicNoMedia, ".nomedia").writeText("")
        File(music, "unfinished.mp3").writeText("") // its length cannot be read: left out, the rest still listed
        // The old file is set 100 s back and each other file i seconds back, so b_new.mp3 is the
        // newest listed file.
        files.forEachIndexed { i, f -> f.setLastModified(now - (if (f == old) 100000L else 0L) - i * 1000L) }
        files.forEach { MediaStoreStandIn.add(it, "audio/mpeg", 1000) }

        val list = audioList("convertAudio")
        assertEquals(listOf("b_new.mp3", "a_old.mp3"), names(list))

        list.findViewById<View>(R.id.tvAll).performClick()
        val folders = ReflectionHelpers.getField<PopupWindow>(list, "popupWindow").contentView as ListView
        // Only "All" and the music folder are offered; the hidden and the .nomedia folders are
        // absent.
        assertEquals(listOf("All", music.name), (0 until folders.adapter.count).map { (folders.adapter.getItem(it) as AllImageModel).name })
        // Picks index 1, the music folder.
        folders.performItemClick(null, 1, 1)
        assertEquals(music.name, list.findViewById<TextView>(R.id.tvAll).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("b_new.mp3", "a_old.mp3"), names(list))

        // Row 1 is a_old.mp3, so the older file is the one passed on.
        rows(list)[1].performClick()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(AudioConvertActivity::class.java.name, next.component!!.className)
        assertEquals(old.absolutePath, next.getStringExtra(StoragePaths.audioPathKey))
    }

    @Test
    fun audioList_playingRowKeepsItsPanelWhenScrolled_pausingAfterAReturnIsSafe() {
        val first = tone(File(music, "t0.mp3"), 1)
        // Sixteen rows, so the list must scroll and recycle row views.
        for (i in 1 until 16) MediaStoreStandIn.add(first.copyTo(File(music, "t$i.mp3")), "audio/mpeg", 1000)
        val controller = audioListController("noiseAudio")
        val rv = controller.get().findViewById<RecyclerView>(R.id.rvAudio)
        val playIcon = { rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ivPlayAudio) }
        // Starts playing the first row.
        playIcon().performClick()
        // As on the phone, a released player throws on pause.
        shadowOf(ReflectionHelpers.getField<MediaPlayer>(controller.get(), "mediaPlayer"))
            .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        repeat(20) {
            rv.scrollBy(0, 100)
            idle()
            for (row in (0 until rv.childCount).map { rv.getChildAt(it) }) {
                // Only the row bound to position 0 may show the player panel, even when its
                // recycled views are bound to other positions.
                assertEquals(rv.getChildAdapterPosition(row) == 0, row.findViewById<View>(R.id.clPlayer).visibility == View.VISIBLE)
            }
        }
        rv.scrollToPosition(0)
        idle()
        // Leaving releases the player; a tap on pause after the return then finds none.
        controller.pause().stop().restart().start().resume()
        // This tap must not throw, although the player was released when the screen left.
        playIcon().performClick()
    }

    @Test
    fun ffmpegTask_badInputReportsFailureNotSuccess() {
        val bad = badFile()
        val calls = mutableListOf<String>()
        // The task is run directly, without a screen.
        FfmpegTask().apply {
            listener = object : FfmpegListener {
                override fun onStart() { calls += "start" }
                override fun onProgress(processedMs: Int?) {}
                override fun onSuccess(message: String) { calls += "success" }
                override fun onFailure(message: String) { calls += "failure"; assertTrue(message.isNotEmpty()) }
                override fun onCancel() { calls += "cancel" }
            }
        }.execute(arrayOf("-y", "-i", bad.path, File(music, "out.wav").path))
        // Two calls are expected: the start and exactly one outcome.
        Host.waitUntil("the run's end", 20000) { calls.size == 2 }
        assertEquals(listOf("start", "failure"), calls)
        // A failed run must leave no output file.
        assertFalse(File(music, "out.wav").exists())
    }
}
