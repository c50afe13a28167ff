/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer and its Builder (com.google.android.exoplayer2, 2.15
 * API). ExoPlayer is a renderer; this stand-in decodes nothing. It keeps what the calls set: the
 * playlist of media sources and the current index, playWhenReady, the state (IDLE, BUFFERING, READY,
 * ENDED), a position that runs with the clock while READY and playing, and tells its listeners as
 * the real player does. The seek increments are kept by the Builder only: nothing here seeks back or
 * forward by them.
 * prepare() and every item change go BUFFERING, then READY on the next loop of the player's looper.
 * On READY it reads the item's tracks and duration: a local file is read with MediaExtractor (one
 * track group per video or audio track); anything it cannot read (streams, unreadable files) counts
 * as one video group of unknown duration. The renderers are video (type 2) and audio (type 1); their
 * groups go to the DefaultTrackSelector as its MappedTrackInfo, and the selection follows its
 * parameters (renderer disabled, selection override). With a known duration the item ends on time:
 * the next item starts, or after the last the state is ENDED.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final int VIDEO = 2;
    private static final int AUDIO = 1;

    public static final class Builder {
        private final Context context;
        private TrackSelector trackSelector;
        private long seekBackIncrementMs = 5000;
        private long seekForwardIncrementMs = 15000;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTrackSelector(TrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public Builder setSeekBackIncrementMs(long seekBackIncrementMs) {
            this.seekBackIncrementMs = seekBackIncrementMs;
            return this;
        }

        public Builder setSeekForwardIncrementMs(long seekForwardIncrementMs) {
            this.seekForwardIncrementMs = seekForwardIncrementMs;
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(this);
        }
    }

    private final Handler handler;
    private final TrackSelector trackSelector;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<MediaSource> sources = new ArrayList<>();
    private final Runnable loadStep = this::onLoaded;
    private final Runnable endStep = this::onItemEnded;

    private int windowIndex;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private long positionMs;
    private long clockStart;
    private long durationMs = TIME_UNSET;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private MappingTrackSelector.MappedTrackInfo mappedTrackInfo;
    private int selectedVideoGroup = -1;

    private SimpleExoPlayer(Builder builder) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        trackSelector = builder.trackSelector != null ? builder.trackSelector : new DefaultTrackSelector(builder.context);
        trackSelector.init(() -> handler.post(this::updateSelection));
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void addMediaSource(MediaSource mediaSource) {
        sources.add(mediaSource);
        if (sources.size() == 1) {
            windowIndex = 0;
            for (Listener l : listeners)
                l.onMediaItemTransition(mediaSource.getMediaItem(), MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
        }
    }

    @Override
    public void prepare() {
        if (released || state != STATE_IDLE)
            return;
        if (sources.isEmpty()) {
            setState(STATE_ENDED);
            return;
        }
        startLoading();
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        foldClock();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        if (windowIndex < 0 || (!sources.isEmpty() && windowIndex >= sources.size()))
            throw new IllegalStateException("Illegal seek position: item " + windowIndex + " of " + sources.size());
        foldClock();
        PositionInfo oldPosition = new PositionInfo(this.windowIndex, this.positionMs);
        boolean itemChanged = windowIndex != this.windowIndex;
        this.windowIndex = windowIndex;
        this.positionMs = Math.max(0, positionMs);
        if (!itemChanged && durationMs != TIME_UNSET)
            this.positionMs = Math.min(this.positionMs, durationMs);
        for (Listener l : listeners)
            l.onPositionDiscontinuity(oldPosition, new PositionInfo(windowIndex, this.positionMs), DISCONTINUITY_REASON_SEEK);
        if (itemChanged) {
            clearTracks();
            for (Listener l : listeners)
                l.onMediaItemTransition(getCurrentMediaItem(), MEDIA_ITEM_TRANSITION_REASON_SEEK);
        }
        if (state != STATE_IDLE && !sources.isEmpty())
            startLoading();
    }

    @Override
    public void stop() {
        if (released)
            return;
        foldClock();
        handler.removeCallbacks(loadStep);
        handler.removeCallbacks(endStep);
        clearTracks();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        if (released)
            return;
        foldClock();
        released = true;
        handler.removeCallbacks(loadStep);
        handler.removeCallbacks(endStep);
        listeners.clear();
        trackSelector.onSelectionActivated(null);
        state = STATE_IDLE;
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return sources.isEmpty() ? null : sources.get(windowIndex).getMediaItem();
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public long getCurrentPosition() {
        if (!clockRunning())
            return positionMs;
        long position = positionMs + SystemClock.uptimeMillis() - clockStart;
        return durationMs != TIME_UNSET ? Math.min(position, durationMs) : position;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    private boolean clockRunning() {
        return state == STATE_READY && playWhenReady && !released;
    }

    /** Stores the running position, so the clock can restart from it. */
    private void foldClock() {
        positionMs = getCurrentPosition();
        clockStart = SystemClock.uptimeMillis();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endStep);
        if (clockRunning() && durationMs != TIME_UNSET)
            handler.postDelayed(endStep, Math.max(0, durationMs - positionMs));
    }

    private void setState(int newState) {
        foldClock();
        if (state != newState) {
            state = newState;
            for (Listener l : listeners)
                l.onPlaybackStateChanged(newState);
        }
        scheduleEnd();
    }

    private void startLoading() {
        handler.removeCallbacks(loadStep);
        setState(STATE_BUFFERING);
        handler.post(loadStep);
    }

    private void onLoaded() {
        if (released || sources.isEmpty())
            return;
        if (mappedTrackInfo == null)
            readTracks(sources.get(windowIndex).getMediaItem());
        setState(STATE_READY);
    }

    private void onItemEnded() {
        if (!clockRunning())
            return;
        foldClock();
        if (windowIndex + 1 < sources.size()) {
            PositionInfo oldPosition = new PositionInfo(windowIndex, positionMs);
            windowIndex++;
            positionMs = 0;
            clearTracks();
            for (Listener l : listeners)
                l.onPositionDiscontinuity(oldPosition, new PositionInfo(windowIndex, 0), DISCONTINUITY_REASON_AUTO_TRANSITION);
            for (Listener l : listeners)
                l.onMediaItemTransition(getCurrentMediaItem(), MEDIA_ITEM_TRANSITION_REASON_AUTO);
            startLoading();
        } else {
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    }

    /** Reads the item's video and audio tracks and its duration, then publishes them. */
    private void readTracks(MediaItem item) {
        int videoTracks = 1;
        int audioTracks = 0;
        long duration = TIME_UNSET;
        Uri uri = item.playbackProperties != null ? item.playbackProperties.uri : null;
        if (uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme())) && uri.getPath() != null) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(uri.getPath());
                if (extractor.getTrackCount() > 0) {
                    videoTracks = 0;
                    for (int i = 0; i < extractor.getTrackCount(); i++) {
                        MediaFormat format = extractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        if (mime != null && mime.startsWith("video/"))
                            videoTracks++;
                        else if (mime != null && mime.startsWith("audio/"))
                            audioTracks++;
                        if (format.containsKey(MediaFormat.KEY_DURATION))
                            duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION) / 1000);
                    }
                }
            } catch (Exception e) {
                // unreadable: one video group of unknown duration
            } finally {
                extractor.release();
            }
        }
        durationMs = duration;
        trackGroups = new TrackGroupArray(videoTracks + audioTracks);
        mappedTrackInfo = new MappingTrackSelector.MappedTrackInfo(new int[]{VIDEO, AUDIO},
                new TrackGroupArray[]{new TrackGroupArray(videoTracks), new TrackGroupArray(audioTracks)});
        trackSelector.onSelectionActivated(mappedTrackInfo);
        selectedVideoGroup = computeVideoSelection();
        for (Listener l : listeners)
            l.onTracksChanged(trackGroups, new TrackSelectionArray());
    }

    private void clearTracks() {
        boolean hadTracks = mappedTrackInfo != null;
        mappedTrackInfo = null;
        durationMs = TIME_UNSET;
        trackGroups = TrackGroupArray.EMPTY;
        selectedVideoGroup = -1;
        trackSelector.onSelectionActivated(null);
        if (hadTracks)
            for (Listener l : listeners)
                l.onTracksChanged(trackGroups, new TrackSelectionArray());
    }

    /** The video group the selector's parameters pick: the override's, else the first; -1 for none. */
    private int computeVideoSelection() {
        if (mappedTrackInfo == null)
            return -1;
        for (int r = 0; r < mappedTrackInfo.getRendererCount(); r++) {
            if (mappedTrackInfo.getRendererType(r) != VIDEO)
                continue;
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(r);
            if (groups.length == 0)
                return -1;
            if (trackSelector instanceof DefaultTrackSelector) {
                DefaultTrackSelector.Parameters parameters = ((DefaultTrackSelector) trackSelector).getParameters();
                if (parameters.getRendererDisabled(r))
                    return -1;
                DefaultTrackSelector.SelectionOverride override = parameters.getSelectionOverride(r, groups);
                if (override != null && override.groupIndex < groups.length)
                    return override.groupIndex;
            }
            return 0;
        }
        return -1;
    }

    /** Called when the selector's parameters change: the listeners hear of a changed selection only. */
    private void updateSelection() {
        if (released || mappedTrackInfo == null)
            return;
        int selection = computeVideoSelection();
        if (selection != selectedVideoGroup) {
            selectedVideoGroup = selection;
            for (Listener l : listeners)
                l.onTracksChanged(trackGroups, new TrackSelectionArray());
        }
    }
}
