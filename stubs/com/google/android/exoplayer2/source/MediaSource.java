/*
 * Stand-in for ExoPlayer 2's MediaSource (com.google.android.exoplayer2.source): the common type of
 * the progressive and RTSP sources, carrying the MediaItem it was made from.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

public interface MediaSource {
    MediaItem getMediaItem();
}
