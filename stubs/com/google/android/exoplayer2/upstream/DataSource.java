/*
 * Stand-in for ExoPlayer 2's DataSource (com.google.android.exoplayer2.upstream): only the Factory
 * type that ProgressiveMediaSource.Factory takes. No data is read through it.
 */
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    /**
     * Declares no createDataSource(), unlike ExoPlayer's DataSource.Factory.
     */
    interface Factory {
    }
}
