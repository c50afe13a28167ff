/*
 * Stand-in for mobile-ffmpeg's ExecuteCallback (com.arthenica.mobileffmpeg, 4.4): told the
 * execution id and ffmpeg's return code when an asynchronous run ends (0 is success).
 */
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
