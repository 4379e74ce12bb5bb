/*
 * Streams a SoundFile's 16-bit mono samples into an AudioTrack. play() starts a writer thread at
 * playStart; the thread turns samples into bytes chunk by chunk, waits for the playback head to
 * reach the last written sample, then posts complete() to the main thread. pause and seekTo stop
 * the writer, stop and flush the track, and store the resume point in playStart. The reported
 * position is always playStart plus the track's head, so playStart must be updated whenever the
 * track is flushed. keepPlaying is the only flag the writer thread reads, and it is what ends the
 * thread.
 */
package com.sm.noisereducer.customaudioview;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.sm.noisereducer.customaudioview.soundfile.SoundFile;

/**
 * Plays a SoundFile's samples through a streaming AudioTrack, written from a background thread.
 * The position is the sample playback started from plus the track's playback head.
 */
public class AudioPlayer {
    public interface OnCompletionListener {
        void onCompletion();
    }

    private final SoundFile soundFile;
    private final short[] samples;
    private final int sampleRate;
    private final AudioTrack track;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnCompletionListener completionListener;
    private int playStart;
    private volatile boolean keepPlaying;
    private Thread writer;

    public AudioPlayer(SoundFile soundFile) {
        this.soundFile = soundFile;
        samples = soundFile.getSamples();
        sampleRate = soundFile.getSampleRate();
        // The buffer is at least sampleRate / 5 bytes, which for 16-bit mono is a tenth of a
        // second: 8820 bytes, or 4410 samples, at 44100 Hz.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), sampleRate / 5);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    public SoundFile getSoundFile() {
        return soundFile;
    }

    public void setCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public boolean isPlaying() {
        return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public void play() {
        // A second play() while playing is ignored, so only one writer thread feeds the track.
        if (isPlaying()) return;
        keepPlaying = true;
        track.play();
        // The start is copied before the thread starts, because stopWriter may change playStart
        // while the thread is still running.
        int from = playStart;
        writer = new Thread(() -> {
            byte[] buffer = new byte[4096];
            int pos = from;
            while (keepPlaying && pos < samples.length) {
                // Each chunk holds up to 2048 samples, and the last one is shorter: 5000 samples
                // from 0 go out as 2048, 2048 and 904.
                int count = Math.min(buffer.length / 2, samples.length - pos);
                for (int i = 0; i < count; i++) {
                    // Each sample is stored low byte first, then high byte.
                    buffer[2 * i] = (byte) samples[pos + i];
                    buffer[2 * i + 1] = (byte) (samples[pos + i] >> 8);
                }
                // In streaming mode this write blocks until the track has room, which paces the
                // loop to the playback speed.
                track.write(buffer, 0, count * 2);
                pos += count;
            }
            // Writing ends before the sound does, so the thread polls every 10 ms until the head
            // has played all pos - from samples written in this run. Clearing keepPlaying ends the
            // wait early.
            while (keepPlaying && track.getPlaybackHeadPosition() < pos - from) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Completion runs on the main thread, and complete() checks keepPlaying again, because
            // a pause or seek may run between the post and its execution.
            if (keepPlaying) handler.post(this::complete);
        }, "AudioPlayer");
        writer.start();
    }

    public void pause() {
        if (!isPlaying()) return;
        track.pause();
        // The position is read before stopWriter stops and flushes the track, so the next play()
        // resumes where the sound was paused.
        stopWriter(getPositionInSamples());
    }

    /** Moves to ms; keeps playing when it was playing. */
    public void seekTo(int ms) {
        boolean wasPlaying = isPlaying();
        if (wasPlaying) track.pause();
        // Milliseconds become samples in long arithmetic and are clamped to 0..samples.length:
        // 2500 ms at 44100 Hz gives sample 110250.
        stopWriter(Math.min(samples.length, Math.max(0, (int) ((long) ms * sampleRate / 1000))));
        // A new writer starts from the new playStart.
        if (wasPlaying) play();
    }

    /** The playback position in ms. */
    public int getPosition() {
        return (int) (getPositionInSamples() * 1000L / sampleRate);
    }

    private int getPositionInSamples() {
        // Capped at the sample count, so the reported position never passes the end of the audio.
        return Math.min(samples.length, playStart + track.getPlaybackHeadPosition());
    }

    /** Stops the writer and the track and makes the next play() start at sample start. */
    private void stopWriter(int start) {
        // The flag is cleared before the join, so both writer loops stop at their next check.
        keepPlaying = false;
        if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) track.stop();
        if (writer != null) {
            try {
                writer.join();
            } catch (InterruptedException ignored) {
            }
            writer = null;
        }
        // Flushing discards data that was written but not yet played, so the next play() does not
        // first sound samples from the old position.
        track.flush();
        // playStart is set only after the writer is gone and the track flushed, so no running
        // thread ever uses the new value.
        playStart = start;
    }

    private void complete() {
        // A completion posted before a pause or seek is dropped.
        if (!keepPlaying) return;
        // A finished playback rewinds, so the next play() starts from sample 0.
        stopWriter(0);
        if (completionListener != null) completionListener.onCompletion();
    }
}
