/*
 * Stand-in for ExoPlayer 2's MediaItem (com.google.android.exoplayer2, 2.15 API): an item made from
 * a URI, with its media id ("" unless set, as in 2.15) and its playback properties (the URI).
 */
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {
    public static final String DEFAULT_MEDIA_ID = "";

    public final String mediaId;
    public final PlaybackProperties playbackProperties;

    private MediaItem(String mediaId, PlaybackProperties playbackProperties) {
        this.mediaId = mediaId;
        this.playbackProperties = playbackProperties;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(DEFAULT_MEDIA_ID, new PlaybackProperties(Uri.parse(uri)));
    }

    public static final class PlaybackProperties {
        public final Uri uri;

        private PlaybackProperties(Uri uri) {
            this.uri = uri;
        }
    }
}
