/*
 * Makes test audio and video by running the ffmpeg executable as a child process, and reads back a
 * file's length and stream lines from the report ffmpeg prints. make builds the output path and
 * turns any nonzero exit into a failure that carries ffmpeg's output, while probe parses the
 * report of an input-only run.
 */
package com.sm.noisereducer

import org.bytedeco.javacpp.Loader
import java.io.File

/** Makes and measures test media with the same ffmpeg engine the app runs. */
object Media {
    /**
     * The executable's path is looked up once, on first use, and reused by every later run.
     */
    private val ffmpeg: String by lazy { Loader.load(org.bytedeco.ffmpeg.ffmpeg::class.java) }

    private fun run(vararg args: String): Pair<Int, String> {
        // ffmpeg writes its report to stderr, so stderr is merged into stdout, and -nostdin stops
        // it from waiting on input.
        val process = ProcessBuilder(ffmpeg, "-nostdin", "-hide_banner", *args).redirectErrorStream(true).start()
        // All output is read before waitFor, so a full pipe cannot block the process.
        val out = process.inputStream.bufferedReader().readText()
        return process.waitFor() to out
    }

    private fun make(file: File, vararg args: String): File {
        file.parentFile.mkdirs()
        // -y lets a rerun overwrite a file left by an earlier test.
        val (code, out) = run("-y", *args, file.path)
        check(code == 0) { out }
        return file
    }

    /** A 440 Hz tone with white noise, [seconds] long, in the format the name's extension says. */
    fun noisyTone(file: File, seconds: Int): File = make(
        file, "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", "-f", "lavfi", "-i",
        "anoisesrc=duration=$seconds:amplitude=0.2", "-filter_complex", "amix=inputs=2:duration=first", "-ar", "44100"
    )

    /** A test-pattern video with a noisy tone, [seconds] long (H.264 + AAC in MP4). */
    fun noisyVideo(file: File, seconds: Number): File = make(
        file, "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=160x120:rate=15", "-f", "lavfi", "-i",
        "sine=frequency=440:duration=$seconds", "-f", "lavfi", "-i", "anoisesrc=duration=$seconds:amplitude=0.2",
        "-filter_complex", "[1:a][2:a]amix=inputs=2:duration=first[a]", "-map", "0:v", "-map", "[a]",
        "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac"
    )

    /** What ffmpeg reports of the file: its length in ms and its stream lines. */
    fun probe(file: File): Probe {
        // An input-only run prints the report without producing a file; its exit code is ignored
        // and only the text is used.
        val out = run("-i", file.path).second
        val d = Regex("Duration: (\\d+):(\\d+):(\\d+)\\.(\\d+)").find(out)!!.groupValues
        // The fraction is padded or cut to three digits, so "Duration: 00:01:02.04" gives
        // (0*60+1)*60+2 = 62 s, and "04" becomes "040", for 62040 ms.
        val ms = ((d[1].toLong() * 60 + d[2].toLong()) * 60 + d[3].toLong()) * 1000 + d[4].padEnd(3, '0').take(3).toLong()
        return Probe(ms, out.lines().filter { it.contains("Stream #") })
    }

    class Probe(val durationMs: Long, val streams: List<String>) {
        val hasVideo get() = streams.any { it.contains("Video:") }
        /**
         * Reads the first "N Hz" on the first audio stream line, for example 44100; it is null
         * when there is no audio stream or no rate on it.
         */
        fun sampleRate(): Int? = streams.firstOrNull { it.contains("Audio:") }?.let { Regex("(\\d+) Hz").find(it)?.groupValues?.get(1)?.toInt() }
    }
}
