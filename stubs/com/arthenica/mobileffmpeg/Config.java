/*
 * Stand-in for mobile-ffmpeg's Config (com.arthenica.mobileffmpeg, 4.4): the log level, and the
 * run itself. mobile-ffmpeg runs ffmpeg from its bundled native library; this stand-in hands the
 * arguments to the system's ffmpeg program (/usr/bin/ffmpeg) instead, with the log level given as
 * -loglevel, stdin empty (so an overwrite question is answered "no", as on a device), and its output
 * written to the Android log under "mobile-ffmpeg" unless the level is quiet. The return code is
 * ffmpeg's exit code; a run that cannot start gives 1, an interrupted one 255 (cancel).
 */
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Config {
    static final String TAG = "mobile-ffmpeg";
    static final String FFMPEG_PROGRAM = "/usr/bin/ffmpeg";

    private static volatile Level activeLogLevel = Level.AV_LOG_INFO;

    private Config() {
    }

    public static void setLogLevel(Level level) {
        if (level != null)
            activeLogLevel = level;
    }

    static int ffmpegExecute(String[] arguments) {
        Level level = activeLogLevel;
        List<String> command = new ArrayList<>();
        command.add(FFMPEG_PROGRAM);
        command.add("-loglevel");
        // Every level but quiet runs ffmpeg at info, whereas the library passes the chosen level
        // on to its native logger.
        command.add(level == Level.AV_LOG_QUIET ? "quiet" : "info");
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        builder.redirectErrorStream(true);
        if (level == Level.AV_LOG_QUIET)
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process process;
        try {
            process = builder.start();
        } catch (Exception e) {
            Log.e(TAG, "Cannot run " + FFMPEG_PROGRAM + ": " + e);
            return 1;
        }
        try {
            if (level != Level.AV_LOG_QUIET) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = reader.readLine()) != null; )
                        Log.i(TAG, line);
                }
            }
            return process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return 255;
        } catch (Exception e) {
            try {
                return process.waitFor();
            } catch (InterruptedException ie) {
                process.destroy();
                Thread.currentThread().interrupt();
                return 255;
            }
        }
    }
}
