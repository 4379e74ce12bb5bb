/*
 * execute posts onStart, then a worker thread starts the ffmpeg executable that Loader.load
 * resolves and reads its stderr. Each time= field becomes an onProgress post, and the last five
 * lines are kept for the final message. cancel may be called from any thread: it sets a volatile
 * flag and destroys the process. The worker checks that flag right after starting the process and
 * again at the end. setListener must be called before execute, because every post reads listener.
 */
package app.media.ffmpeg.task;

import android.os.Handler;
import android.os.Looper;

import org.bytedeco.javacpp.Loader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the ffmpeg executable with the given arguments off the main thread and reports start,
 * progress (processed ms, from the "time=" field of ffmpeg's status lines), success, failure
 * and cancel to the listener on the main thread.
 */
public class FfmpegTask {
    /**
     * Matches hours, minutes and seconds with an optional fraction. "time=00:01:02.50" gives
     * ((0*60+1)*60+2.5)*1000 = 62500 ms.
     */
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FfmpegListener listener;
    private volatile Process process;
    private volatile boolean cancelled;

    public FfmpegListener getListener() {
        return listener;
    }

    public void setListener(FfmpegListener listener) {
        this.listener = listener;
    }

    /** Starts the run and returns this task (so that it can be cancelled). */
    public FfmpegTask execute(String[] args) {
        handler.post(() -> listener.onStart());
        new Thread(() -> run(args), "ffmpeg").start();
        return this;
    }

    public void cancel() {
        cancelled = true;
        if (process != null) process.destroy();
    }

    private void run(String[] args) {
        LinkedList<String> lastLines = new LinkedList<>();
        int exitCode;
        try {
            List<String> command = new ArrayList<>();
            command.add(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class));
            command.add("-nostdin");
            command.addAll(Arrays.asList(args));
            process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Catches a cancel that arrived while process was still null, when cancel had nothing
            // to destroy.
            if (cancelled) process.destroy();
            // Splitting on \r as well as \n separates the status updates that ffmpeg rewrites in
            // place on one line.
            Scanner lines = new Scanner(process.getErrorStream()).useDelimiter("[\r\n]+");
            while (lines.hasNext()) {
                String line = lines.next();
                lastLines.add(line);
                if (lastLines.size() > 5) lastLines.removeFirst();
                Matcher m = TIME.matcher(line);
                if (m.find()) {
                    int ms = (int) (((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60
                            + Double.parseDouble(m.group(3))) * 1000);
                    handler.post(() -> listener.onProgress(ms));
                }
            }
            exitCode = process.waitFor();
        } catch (Throwable e) {
            // Any failure, including Loader or start errors, ends with exit code -1 and the
            // exception text as the last message line.
            lastLines.add(e.toString());
            exitCode = -1;
        }
        String message = String.join("\n", lastLines);
        // cancelled is checked first, so a run cancelled near its end reports onCancel even with
        // exit code 0.
        if (cancelled) handler.post(() -> listener.onCancel());
        else if (exitCode == 0) handler.post(() -> listener.onSuccess(message));
        else handler.post(() -> listener.onFailure(message));
    }
}
