// Stand-in for FFmpegAndroid's FFmpeg (com.writingminds:FFmpegAndroid); hands each command on to the host's ffmpeg (on PATH) and reports on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Commands run on the host's ffmpeg with -y put before the caller's arguments, so an existing
 * output file is overwritten, where the library passes only the caller's arguments. onStart is
 * posted to the main looper, so for execute it runs after the call returns, where the library
 * calls it before.
 */
public class FFmpeg {
    private static FFmpeg instance;

    private boolean running;

    private FFmpeg() {
    }

    /**
     * The context is ignored here, where the library keeps it to find its binary.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Runs `ffmpeg -version` off the main thread: onStart, onSuccess (exit 0) or onFailure, onFinish. */
    public void loadBinary(final FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        post(handler::onStart);
        new Thread(() -> {
            boolean ok;
            try {
                Process process = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
                process.getOutputStream().close();
                drain(process, null, null);
                ok = process.waitFor() == 0;
            } catch (IOException e) {
                ok = false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                ok = false;
            }
            final boolean success = ok;
            post(() -> {
                if (success) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
                handler.onFinish();
            });
        }, "ffmpeg-load").start();
    }

    /**
     * Runs `ffmpeg -y cmd...` off the main thread: onStart, onProgress per output line, then onSuccess(output)
     * on exit 0 or onFailure(output), then onFinish. One command at a time; the next may start once the
     * process has ended, so from onSuccess/onFailure on.
     */
    public void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException(
                        "FFmpeg command is already running, you are only allowed to run single command at a time");
            }
            running = true;
        }
        final List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-y");
        command.addAll(Arrays.asList(cmd));
        post(handler::onStart);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int exitCode = -1;
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                process.getOutputStream().close();
                drain(process, output, handler);
                exitCode = process.waitFor();
            } catch (IOException e) {
                output.append(e.getMessage()).append('\n');
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            final boolean success = exitCode == 0;
            final String message = output.toString();
            synchronized (FFmpeg.this) {
                running = false;
            }
            post(() -> {
                if (success) {
                    handler.onSuccess(message);
                } else {
                    handler.onFailure(message);
                }
                handler.onFinish();
            });
        }, "ffmpeg-execute").start();
    }

    /** Reads the merged output, split on \r and \n; each non-empty line goes to output and onProgress. */
    private void drain(Process process, StringBuilder output, final ExecuteBinaryResponseHandler handler)
            throws IOException {
        try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder line = new StringBuilder();
            int c;
            do {
                c = reader.read();
                if (c == '\r' || c == '\n' || c == -1) {
                    if (line.length() > 0 && output != null) {
                        final String text = line.toString();
                        output.append(text).append('\n');
                        post(() -> handler.onProgress(text));
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            } while (c != -1);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
