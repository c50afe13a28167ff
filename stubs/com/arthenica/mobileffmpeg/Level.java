/*
 * Stand-in for mobile-ffmpeg's Level (com.arthenica.mobileffmpeg, 4.4): ffmpeg's log levels that
 * Config.setLogLevel takes. Only the default (AV_LOG_INFO) and the one the app sets are here.
 */
package com.arthenica.mobileffmpeg;

public enum Level {
    AV_LOG_QUIET,
    AV_LOG_INFO
}
