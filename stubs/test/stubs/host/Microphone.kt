// Stand-in for the phone's microphone behind android.media.MediaRecorder, whose Robolectric shadow
// records nothing: start() creates the output file, and stop() writes the take into it, a 440 Hz
// tone as long as the recorder ran on the host's clock (paused time left out), made with the ffmpeg
// engine in the format the output name's extension says. The take's length is registered as the
// media framework would read it from the file. Used by a test with @Config(shadows = [Microphone::class]).
package stubs.host

import android.media.MediaRecorder
import android.os.SystemClock
import org.bytedeco.javacpp.Loader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    private var recordedMs = 0L
    private var runningSince = -1L

    @Implementation
    override fun start() {
        super.start()
        File(outputPath).createNewFile()
        recordedMs = 0
        runningSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun pause() {
        // Calling pause() before start() or after stop() is ignored here, whereas Android's
        // MediaRecorder throws IllegalStateException.
        if (runningSince >= 0) recordedMs += SystemClock.uptimeMillis() - runningSince
        runningSince = -1
    }

    @Implementation
    protected fun resume() {
        runningSince = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun stop() {
        pause()
        super.stop()
        // A zero length would make the sine source endless, so an empty take stays an empty file.
        if (recordedMs <= 0) return
        val ffmpeg = Loader.load(org.bytedeco.ffmpeg.ffmpeg::class.java)
        val process = ProcessBuilder(
            ffmpeg, "-nostdin", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=${recordedMs / 1000.0}",
            "-ar", "44100", outputPath
        ).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { out }
        MediaStoreStandIn.registerDuration(File(outputPath), recordedMs)
    }
}
