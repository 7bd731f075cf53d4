// Stand-in for FFmpegAndroid (com.github.hiteshsondhi88.libffmpeg): the library is served, but its
// ffmpeg executables are Android builds that cannot run on this host, so this one hands each
// command to the machine's own ffmpeg.
// As the library does, it runs one command at a time in the background and calls the handlers on
// the main thread: onStart, onProgress for each output line, onSuccess or onFailure with the
// whole output, then onFinish. loadBinary succeeds when the machine's ffmpeg runs.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean running;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        final boolean runs = run(new String[]{"-version"}, null) == 0;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                if (runs) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
                handler.onFinish();
            }
        });
    }

    public void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException("An FFmpeg command is already running");
            }
            running = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                final boolean success = FFmpeg.this.run(cmd, new LineListener() {
                    @Override
                    public void onLine(final String line) {
                        output.append(line).append('\n');
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(line);
                            }
                        });
                    }
                }) == 0;
                synchronized (FFmpeg.this) {
                    running = false;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }.start();
    }

    private interface LineListener {
        void onLine(String line);
    }

    /** Runs the machine's ffmpeg with these arguments; returns its exit code, or -1 when it cannot start. */
    private int run(String[] args, LineListener listener) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (listener != null) listener.onLine(line);
            }
            return process.waitFor();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
