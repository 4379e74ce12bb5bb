/*
 * Decodes an audio file by running the ffmpeg executable that JavaCPP's Loader provides. ffmpeg
 * writes signed 16-bit little-endian mono samples at 44100 Hz into a temporary raw file, and the
 * samples are loaded into memory with one peak value per 1024-sample frame. While ffmpeg runs, its
 * stderr is scanned for the total duration and the current time, giving the fraction passed to the
 * listener, which can cancel. The temporary file is deleted on every way out of create.
 * writeSegment turns a frame range of the loaded samples into a WAV file.
 */
package com.sm.noisereducer.customaudioview.soundfile;

import org.bytedeco.javacpp.Loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An audio file decoded by the ffmpeg executable into 16-bit mono samples at SAMPLE_RATE, cut
 * into frames of SAMPLES_PER_FRAME samples; each frame's gain (its peak level) is what the
 * waveform draws.
 */
public class SoundFile {
    public interface ProgressListener {
        /** Reports the decoded fraction (0..1); returning false cancels the decoding. */
        boolean reportProgress(double fractionComplete);
    }

    /**
     * At these values one frame lasts 1024 / 44100 s, about 23.2 ms.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_FRAME = 1024;
    /**
     * These match ffmpeg's "Duration: hh:mm:ss.xx" header and the "time=hh:mm:ss.xx" field of its
     * progress lines.
     */
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final short[] samples;
    private final int[] frameGains;

    private SoundFile(short[] samples) {
        this.samples = samples;
        // Ceiling division: 2500 samples make 3 frames, the last holding 452 samples. No samples
        // means no frames.
        frameGains = new int[(samples.length + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME];
        for (int i = 0; i < samples.length; i++) {
            // The peak is the largest absolute sample. Abs is taken on the int, so -32768 gives
            // 32768, and gains range from 0 to 32768.
            frameGains[i / SAMPLES_PER_FRAME] = Math.max(frameGains[i / SAMPLES_PER_FRAME], Math.abs(samples[i]));
        }
    }

    /** Decodes the file; gives null when ffmpeg fails or the listener cancels. */
    public static SoundFile create(String path, ProgressListener listener) throws IOException, InterruptedException {
        // The empty temporary file already exists, which is why ffmpeg gets -y to overwrite it.
        File pcm = File.createTempFile("decoded", ".pcm");
        try {
            // -nostdin keeps ffmpeg from reading input, -vn drops any video, and -f s16le, -ac 1
            // and -ar give raw 16-bit mono at the fixed rate.
            Process process = new ProcessBuilder(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class), "-nostdin", "-y",
                    "-i", path, "-vn", "-f", "s16le", "-ac", "1", "-ar", String.valueOf(SAMPLE_RATE), pcm.getPath())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            double durationSeconds = 0;
            // Progress lines end in a carriage return rather than a newline, so both end a token.
            Scanner lines = new Scanner(process.getErrorStream()).useDelimiter("[\r\n]+");
            while (lines.hasNext()) {
                String line = lines.next();
                Matcher duration = DURATION.matcher(line);
                Matcher time = TIME.matcher(line);
                // Progress is reported only after a positive duration has been seen.
                // time=00:00:30.00 with Duration 00:01:00.00 reports 0.5, and a time past the
                // duration reports 1.0. The listener is called only here, so it may be null only
                // if no progress line follows a duration.
                if (duration.find()) {
                    durationSeconds = seconds(duration);
                } else if (time.find() && durationSeconds > 0
                        && !listener.reportProgress(Math.min(1.0, seconds(time) / durationSeconds))) {
                    // On cancel the process is killed and awaited before the temporary file is
                    // deleted in finally.
                    process.destroy();
                    process.waitFor();
                    return null;
                }
            }
            // The loop ends when ffmpeg closes stderr; a non-zero exit code then gives null.
            if (process.waitFor() != 0) return null;
            byte[] bytes = Files.readAllBytes(pcm.toPath());
            // An odd trailing byte is dropped.
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return new SoundFile(samples);
        } finally {
            pcm.delete();
        }
    }

    private static double seconds(Matcher m) {
        // Hours and minutes become seconds: 00:01:30.50 gives 90.5.
        return (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60 + Double.parseDouble(m.group(3));
    }

    public short[] getSamples() {
        return samples;
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getNumFrames() {
        return frameGains.length;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    /** Writes numFrames frames from startFrame as a 16-bit mono WAV file. */
    public void writeSegment(File outputFile, int startFrame, int numFrames) throws IOException {
        // The first sample is clamped into the audio: frame 3 starts at sample 3072, a negative
        // frame at 0, and a frame past the end at samples.length.
        int start = Math.min(samples.length, Math.max(0, startFrame) * SAMPLES_PER_FRAME);
        // The count is clamped to what remains, and a zero or negative numFrames gives a
        // header-only file.
        int count = Math.max(0, Math.min(samples.length - start, numFrames * SAMPLES_PER_FRAME));
        // A 44-byte RIFF/WAVE header followed by 2 bytes per sample.
        ByteBuffer wav = ByteBuffer.allocate(44 + count * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field is the file size minus the 8 bytes of "RIFF" and the field itself.
        wav.put("RIFF".getBytes()).putInt(36 + count * 2).put("WAVE".getBytes());
        // The fmt chunk holds: size 16, format 1 (PCM), 1 channel, the sample rate, a byte rate of
        // rate × 2, a block align of 2 and 16 bits per sample.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(count * 2);
        // The short view starts at the buffer's current position, after the 44 header bytes, and
        // keeps its little-endian order, so the samples follow the header.
        wav.asShortBuffer().put(samples, start, count);
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            out.write(wav.array());
        }
    }
}
