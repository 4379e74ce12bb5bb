/*
 * Receives the stages of one ffmpeg run. FfmpegTask ends each run with exactly one of onSuccess,
 * onFailure or onCancel.
 */
package app.media.ffmpeg.task;

/**
 * Callbacks of an {@link FfmpegTask} run, all on the main thread. Progress is the processed
 * media time in milliseconds.
 */
public interface FfmpegListener {
    void onStart();

    void onProgress(Integer processedMs);

    void onSuccess(String message);

    void onFailure(String message);

    void onCancel();
}
