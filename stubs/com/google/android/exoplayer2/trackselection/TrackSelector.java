/*
 * Stand-in for ExoPlayer 2's TrackSelector (com.google.android.exoplayer2.trackselection, 2.15
 * API): the player registers itself with init() (the real init also takes a BandwidthMeter) and is
 * told through the InvalidationListener when the selection parameters change; the player hands its
 * mapped tracks back through onSelectionActivated.
 */
package com.google.android.exoplayer2.trackselection;

/**
 * Lacks the abstract selectTracks that ExoPlayer's TrackSelector declares, so subclasses need not
 * implement it.
 */
public abstract class TrackSelector {
    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    private InvalidationListener listener;

    public final void init(InvalidationListener listener) {
        this.listener = listener;
    }

    public abstract void onSelectionActivated(Object info);

    protected final void invalidate() {
        if (listener != null)
            listener.onTrackSelectionsInvalidated();
    }
}
