/*
 * Robolectric tests for the audio recorder screen and for the My Work screen that lists saved
 * files, using real media files from Media and durations registered with MediaStoreStandIn. Each
 * test starts with empty recording and noise-reduced folders and with StoragePaths.recording
 * cleared, because both the files and that flag are shared between tests. The lists fill
 * asynchronously, so the helpers poll in real time while idling the main looper until the expected
 * rows are laid out, and fail after a deadline. Rows are read through the AudioListFragment or
 * VideoListFragment pages nested inside My Work's tabs.
 */
package com.sm.noisereducer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.ui.AudioListFragment
import app.audio.ui.VideoListFragment
import app.util.FileUtils
import app.util.PermissionHelper
import app.util.StoragePaths
import com.google.android.material.tabs.TabLayout
import com.sm.noisereducer.activities.AudioRecorderActivity
import com.sm.noisereducer.activities.MainActivity
import com.sm.noisereducer.activities.MyWorkActivity
import com.sm.noisereducer.activities.VideoPreviewActivity
import com.sm.noisereducer.datalayers.model.AudioFolderModel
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import stubs.host.Host
import stubs.host.MediaStoreStandIn
import stubs.host.Microphone
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class])
class RecordAndMyWorkTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The folder paths are read from StoragePaths on every access.
     */
    private val recordings get() = File(StoragePaths.audioRecordingDir)
    private val noiseReduced get() = File(StoragePaths.audioNoiseReduceDir)

    @Before
    fun setUp() {
        Host.startProviders()
        MediaStoreStandIn.install()
        // The permissions are granted up front so that recording and listing need no dialogs; the
        // microphone test denies RECORD_AUDIO itself.
        shadowOf(app).grantPermissions(*PermissionHelper.getExtraPermissions(), Manifest.permission.POST_NOTIFICATIONS)
        // Both folders are wiped so that file counts and rows start from zero.
        recordings.deleteRecursively()
        noiseReduced.deleteRecursively()
        // The recording flag is global state; clearing it here and in tearDown keeps one test's
        // take from showing up in another.
        StoragePaths.recording = false
    }

    @After
    fun tearDown() {
        StoragePaths.recording = false
    }

    /**
     * Moves the main looper's clock forward by ms, running every task that falls due within that
     * time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets [n] seconds pass on the main looper's clock, a second at a time (as the recorder's clock ticks). */
    private fun seconds(n: Int) = repeat(n) { idleFor(1000) }

    private fun click(activity: android.app.Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun clock(rec: AudioRecorderActivity) = rec.findViewById<TextView>(R.id.tvTimeValue).text.toString()

    private fun recorder(): AudioRecorderActivity = Robolectric.buildActivity(AudioRecorderActivity::class.java).setup().get()

    /** Three takes in [dir], oldest first, with their lengths registered as the phone would read them. */
    private fun threeTakes(dir: File): List<File> = (1..3).map { s ->
        Media.noisyTone(File(dir, "take$s.mp3"), s).also {
            // Modification times are one minute apart and rise with s, so take1 is the oldest and
            // take3 the newest.
            it.setLastModified(1_700_000_000_000 + s * 60_000L)
            // Take s is registered as s seconds long, so take3 lists as 00:03.
            MediaStoreStandIn.registerDuration(it, s * 1000L)
        }
    }

    /** The folder pages inside My Work's Audio and Video tabs. */
    private fun pages(work: MyWorkActivity) = work.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }

    /** The rows of [folder]'s list in My Work once it has [count] rows laid out. */
    private fun rows(work: MyWorkActivity, folder: Int, count: Int): List<View> {
        // Rows are matched by the folder's display name, taken from the resource string.
        val name = app.getString(folder)
        val end = System.currentTimeMillis() + 20000
        while (true) {
            // The page is the audio list whose audioList argument names this folder.
            val page = pages(work).filterIsInstance<AudioListFragment>()
                .firstOrNull { (it.arguments?.get("audioList") as AudioFolderModel?)?.folderName == name }
            val list = page?.view?.findViewById<RecyclerView>(R.id.rvAudioList)
            // All rows must have a view holder, not just the right item count, so every row has
            // been laid out before it is returned.
            if (list?.adapter?.itemCount == count && (0 until count).all { list.findViewHolderForAdapterPosition(it) != null })
                return (0 until count).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            // Fails after 20 s of real time, naming the folder and the row count it never reached.
            check(System.currentTimeMillis() < end) { "$name never showed $count rows" }
            // Each pass runs 20 ms of looper time and sleeps 20 ms of real time, so background
            // loading and main-thread work both advance.
            idleFor(20)
            Thread.sleep(20)
        }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    /**
     * A row counts as selected when its clSelect overlay is visible.
     */
    private fun selected(rows: List<View>) = rows.map { it.findViewById<View>(R.id.clSelect).visibility == View.VISIBLE }

    /**
     * The screen is opened as if from the main screen, with isComeFromMainScreen set to true.
     */
    private fun myWork(): MyWorkActivity = Robolectric.buildActivity(MyWorkActivity::class.java,
        Intent(app, MyWorkActivity::class.java).putExtra("isComeFromMainScreen", true)).setup().get()

    @Test
    fun recordingRunWithPauseSavesTheTakeAndMyWorkListsIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main, R.id.ivRecordAudio)
        // The record button on the main screen must open the recorder.
        val rec = Host.next(main) as AudioRecorderActivity

        // Starting a take sets the global recording flag and shows the stop button.
        click(rec, R.id.ivStartStop)
        assertTrue(StoragePaths.recording)
        assertTrue(rec.findViewById<View>(R.id.ivStop).isShown)
        seconds(2)
        assertEquals("00:00:02", clock(rec))
        click(rec, R.id.ivStartStop) // pause
        seconds(5)
        // The five paused seconds must not move the clock.
        assertEquals("00:00:02", clock(rec))
        click(rec, R.id.ivStartStop) // resume
        seconds(1)
        // After resuming, the clock goes on from 2, so one more second reads 00:00:03.
        assertEquals("00:00:03", clock(rec))

        click(rec, R.id.ivStop)
        assertFalse(StoragePaths.recording)
        assertTrue(rec.isFinishing)
        val take = recordings.listFiles()!!.single()
        assertTrue(take.name.endsWith(".mp3"))
        // The saved file must last 3 s within 150 ms, so the paused span is not in it.
        assertEquals(3000.0, Media.probe(take).durationMs.toDouble(), 150.0)

        // Stopping finishes the recorder and opens My Work.
        val work = Host.next(rec) as MyWorkActivity
        // The folder tabs come once My Work's scan of the folders ends.
        Host.waitUntil("My Work's folder tabs") { work.findViewById<TabLayout>(R.id.tabLayoutMain).tabCount == 4 }
        work.findViewById<TabLayout>(R.id.tabLayoutMain).getTabAt(1)!!.select()
        val row = rows(work, R.string.record_audio, 1).single()
        assertEquals(take.name, text(row, R.id.tvAudioName))
        // The list shows minutes and seconds, while the recorder's clock also shows hours.
        assertEquals("00:03", text(row, R.id.tvTotalDuration))
        assertEquals(FileUtils.formatFileSize(take.path), text(row, R.id.tvTotalSize))
    }

    @Test
    fun discardDeletesTheTakeAndKeepsTheRecorderOpen() {
        val rec = recorder()
        click(rec, R.id.ivStartStop)
        seconds(1)
        // The take's file exists as soon as recording starts.
        assertEquals(1, recordings.listFiles()!!.size)
        // Close deletes the take, resets the clock and leaves the screen open.
        click(rec, R.id.ivClose)
        assertEquals(0, recordings.listFiles()!!.size)
        assertFalse(StoragePaths.recording)
        assertEquals("00:00:00", clock(rec))
        assertFalse(rec.isFinishing)
    }

    /**
     * The recorder's permission answers all go through request code 15.
     */
    private fun answer(rec: AudioRecorderActivity, permissions: Array<String>, result: Int) =
        Host.answerPermissions(rec, 15, permissions, IntArray(permissions.size) { result })

    @Test
    fun refusedMicrophoneShowsTheRationaleWhoseAllowAsksAgainOrOpensSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val rec = recorder()
        click(rec, R.id.ivStartStop)
        val asked = shadowOf(rec).lastRequestedPermission
        assertEquals(15, asked.requestCode)
        // Nothing is recorded before the request is answered.
        assertFalse(StoragePaths.recording)

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        answer(rec, asked.requestedPermissions, PackageManager.PERMISSION_DENIED)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The rationale dialog must carry the storage-with-audio permission title.
        assertEquals(app.getString(R.string.storage_with_audio_permission), dialog.findViewById<TextView>(R.id.tvPermissionTitle).text.toString())
        // The framework's open-request flag is cleared so that the Allow click's new request is
        // recorded.
        ReflectionHelpers.setField(rec, "mHasCurrentPermissionsRequest", false)
        dialog.findViewById<View>(R.id.tvAllow).performClick()
        assertEquals(15, shadowOf(rec).lastRequestedPermission.requestCode)

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        answer(rec, asked.requestedPermissions, PackageManager.PERMISSION_DENIED)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
        val settings = shadowOf(rec).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        // The settings page is started for a result with the same code 15.
        assertEquals(15, settings.requestCode)

        // Back from settings with the microphone allowed: the take starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Even a canceled result from settings starts the take once the permission has been
        // granted.
        shadowOf(rec).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null)
        assertTrue(StoragePaths.recording)
        assertEquals(1, recordings.listFiles()!!.size)
        assertTrue(rec.findViewById<View>(R.id.ivStop).isShown)
    }

    @Test
    fun aTakeStartedAfterLeavingAndReturningStillPauses() {
        val screen = Robolectric.buildActivity(AudioRecorderActivity::class.java).setup()
        // A full stop and restart runs before the first take, and pausing must still freeze the
        // clock at one second.
        screen.pause().stop().restart().start().resume()
        click(screen.get(), R.id.ivStartStop)
        seconds(1)
        click(screen.get(), R.id.ivStartStop) // pause
        seconds(2)
        assertEquals("00:00:01", clock(screen.get()))
    }

    @Test
    fun backDuringATakeStopsTheRecorderAndKeepsTheTake() {
        val screen = Robolectric.buildActivity(AudioRecorderActivity::class.java).setup()
        click(screen.get(), R.id.ivStartStop)
        seconds(1)
        // Back during a take, followed by destroy, must stop recording and keep a file about 1 s
        // long, and it opens no other screen.
        screen.get().onBackPressed()
        screen.pause().stop().destroy()
        assertFalse(StoragePaths.recording)
        assertEquals(1000.0, Media.probe(recordings.listFiles()!!.single()).durationMs.toDouble(), 150.0)
        assertNull(shadowOf(screen.get()).nextStartedActivity)
    }

    @Test
    fun myWorkListsNewestFirstPlaysARowAndDeletesTheSelectedFile() {
        // The takes come back oldest first, so the destructuring names them by age.
        val (oldest, middle, newest) = threeTakes(noiseReduced)
        val work = myWork()
        var rows = rows(work, R.string.noise_reducer, 3)
        // Rows are ordered newest first by modification time, and their durations come from the
        // registered values.
        assertEquals(listOf(newest.name, middle.name, oldest.name), rows.map { text(it, R.id.tvAudioName) })
        assertEquals(listOf("00:03", "00:02", "00:01"), rows.map { text(it, R.id.tvTotalDuration) })
        assertEquals(FileUtils.formatFileSize(newest.path), text(rows[0], R.id.tvTotalSize))

        // The player's clock runs 2.5 s; the next tick of the progress timer shows it. Like the phone's,
        // the player throws once released.
        ShadowMediaPlayer.setCreateListener { _, player -> player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        rows[0].findViewById<View>(R.id.ivPlayAudio).performClick()
        // Looper time moves 2.5 s, and the wait gives the row's timer time to show 00:02.
        idleFor(2500)
        Host.waitUntil("the time label to move", 10000) { text(rows[0], R.id.tvDuration) == "00:02" }
        // Another app takes the audio focus for good; the row's pause afterwards is quiet.
        shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        rows[0].findViewById<View>(R.id.ivPlayAudio).performClick()

        // A long press selects the middle row and shows the action icons.
        rows[1].performLongClick()
        idleFor(100)
        for (id in listOf(R.id.ivSelectFile, R.id.ivShareFile, R.id.ivDeleteFile)) {
            // A width above zero proves each icon was laid out, not only marked visible.
            assertTrue(work.findViewById<View>(id).isShown && work.findViewById<View>(id).width > 0)
        }
        click(work, R.id.ivDeleteFile)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // After confirming, the file is gone from disk, the list shrinks to two rows and the
        // action icons are hidden.
        assertFalse(middle.exists())
        assertEquals(setOf(newest.name, oldest.name), noiseReduced.list()!!.toSet())
        rows = rows(work, R.string.noise_reducer, 2)
        assertEquals(listOf(newest.name, oldest.name), rows.map { text(it, R.id.tvAudioName) })
        assertFalse(work.findViewById<View>(R.id.ivDeleteFile).isShown)
    }

    @Test
    fun selectAllThenSecondTapClearsAndBackClearsBeforeLeaving() {
        threeTakes(noiseReduced)
        val work = myWork()
        var rows = rows(work, R.string.noise_reducer, 3)
        rows[0].performLongClick()
        // A long press selects only the row pressed.
        assertEquals(listOf(true, false, false), selected(rows(work, R.string.noise_reducer, 3)))

        // The select icon toggles: the first tap selects every row, the second clears them all and
        // hides the icon.
        click(work, R.id.ivSelectFile)
        assertEquals(listOf(true, true, true), selected(rows(work, R.string.noise_reducer, 3)))
        click(work, R.id.ivSelectFile)
        assertEquals(listOf(false, false, false), selected(rows(work, R.string.noise_reducer, 3)))
        assertFalse(work.findViewById<View>(R.id.ivSelectFile).isShown)

        rows = rows(work, R.string.noise_reducer, 3)
        rows[2].performLongClick()
        // The first Back only clears the selection and keeps the screen; the second Back finishes
        // it.
        work.onBackPressed()
        assertEquals(listOf(false, false, false), selected(rows(work, R.string.noise_reducer, 3)))
        assertFalse(work.isFinishing)
        work.onBackPressed()
        assertTrue(work.isFinishing)
    }

    @Test
    fun shareSendsOnlyTheSelectedFilesThroughTheFileProvider() {
        val (oldest, _, newest) = threeTakes(noiseReduced)
        val work = myWork()
        val rows = rows(work, R.string.noise_reducer, 3)
        rows[0].performLongClick()
        // In selection mode a plain tap adds a row, so rows 0 and 2 (newest and oldest) are
        // selected.
        rows[2].performClick()
        click(work, R.id.ivShareFile)

        val sent = shadowOf(work).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        val uris = sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The files are sent in row order.
        assertEquals(listOf(newest.name, oldest.name), uris.map { it.lastPathSegment })
        assertTrue(uris.all { it.scheme == "content" && it.authority == "com.sm.noisereducer.provider" })
        // Receivers need the read grant to open the content URIs.
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun videoTapOpensThePreviewAndTheAudioTabStillDeletesAfterTheVideoTab() {
        val (_, middle, _) = threeTakes(noiseReduced)
        // The video folder is emptied and then holds a single one-second clip.
        val videos = File(StoragePaths.videoNoiseReduceDir).apply { deleteRecursively() }
        val clip = Media.noisyVideo(File(videos, "clip.mp4"), 1).also { MediaStoreStandIn.registerDuration(it, 1000) }
        val work = myWork()
        // The audio rows are waited for first, so the screen has finished loading before the tab
        // changes.
        rows(work, R.string.noise_reducer, 3)

        click(work, R.id.tvVideo)
        // Polls for up to 20 s until the video list has laid out its first row.
        val end = System.currentTimeMillis() + 20000
        var row: View? = null
        while (row == null) {
            check(System.currentTimeMillis() < end) { "the video list never showed" }
            idleFor(20)
            row = pages(work).filterIsInstance<VideoListFragment>().firstOrNull()?.view
                ?.findViewById<RecyclerView>(R.id.rvVideoList)?.findViewHolderForAdapterPosition(0)?.itemView
        }
        assertEquals("00:01", text(row, R.id.tvVideoDuration))
        row.performClick()
        val preview = shadowOf(work).nextStartedActivity
        assertEquals(VideoPreviewActivity::class.java.name, preview.component!!.className)
        // The preview receives the clip's path under StoragePaths.videoPathKey.
        assertEquals(clip.path, preview.getStringExtra(StoragePaths.videoPathKey))

        // After the video tab has been visited, deleting from the audio tab must still remove the
        // file.
        click(work, R.id.tvAudio)
        rows(work, R.string.noise_reducer, 3)[1].performLongClick()
        click(work, R.id.ivDeleteFile)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        assertFalse(middle.exists())
        rows(work, R.string.noise_reducer, 2)
    }

    @Test
    fun myWorkRecreatedFromItsSavedStateStillListsAndDeletes() {
        val (_, middle, _) = threeTakes(noiseReduced)
        // This screen is opened without the main-screen extra.
        val controller = Robolectric.buildActivity(MyWorkActivity::class.java).setup()
        rows(controller.get(), R.string.noise_reducer, 3)
        // True once video pages exist and every one of them has an adapter set on its list.
        val videoLists = { w: MyWorkActivity -> pages(w).filterIsInstance<VideoListFragment>().run { isNotEmpty() && all { it.view?.findViewById<RecyclerView>(R.id.rvVideoList)?.adapter != null } } }
        click(controller.get(), R.id.tvVideo)
        Host.waitUntil("the video lists", 10000) { videoLists(controller.get()) }

        // The system recreates the screen (after process death, or a setting change); its pages come back from saved state.
        val work = controller.recreate().get()
        Host.waitUntil("the video lists again", 10000) { videoLists(work) }
        click(work, R.id.tvAudio)
        rows(work, R.string.noise_reducer, 3)[1].performLongClick()
        click(work, R.id.ivDeleteFile)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        assertFalse(middle.exists())
    }

    @Test
    fun aPlayingRowsPlayerStaysOnItsRowWhileTheListScrolls() {
        // Ten one-byte files, each registered as one second long.
        repeat(10) { MediaStoreStandIn.registerDuration(File(noiseReduced.apply { mkdirs() }, "take$it.mp3").apply { writeText("-") }, 1000) }
        val work = myWork()
        var list: RecyclerView? = null
        Host.waitUntil("ten rows", 20000) {
            list = pages(work).filterIsInstance<AudioListFragment>().mapNotNull { it.view?.findViewById<RecyclerView>(R.id.rvAudioList) }
                .firstOrNull { it.adapter?.itemCount == 10 && it.childCount > 0 }
            list != null
        }
        val rv = list!!
        // Gives null when the row has no view holder, for example after it has scrolled off, and
        // otherwise whether its player is shown.
        val player = { row: Int -> rv.findViewHolderForAdapterPosition(row)?.itemView?.findViewById<View>(R.id.clPlayer)?.isShown }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ivPlayAudio).performClick()
        // Down past the playing row a little at a time, then back to the top: only that row shows the player,
        // whichever view it gets, and playing another row closes it.
        repeat(8) {
            rv.scrollBy(0, 60)
            // While row 0 is still bound, exactly [0] must show a player; once it has scrolled
            // off, no row may show one, so a recycled view never carries the player.
            assertEquals(listOfNotNull(0.takeIf { player(0) != null }), (0..9).filter { player(it) == true })
        }
        rv.scrollToPosition(0)
        idleFor(100)
        // Back at the top, the player shows again on row 0 only.
        assertEquals(listOf(true, false, false), (0..2).map(player))
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.ivPlayAudio).performClick()
        // Playing row 1 moves the player from row 0 to row 1.
        assertEquals(listOf(false, true, false), (0..2).map(player))
    }
}
