/*
 * Stand-in for ExoPlayer 2's TrackSelectionArray (com.google.android.exoplayer2.trackselection):
 * passed to Player.Listener.onTracksChanged; the app only names the type. It holds no selections.
 */
package com.google.android.exoplayer2.trackselection;

/**
 * Has no length field or get(index), both of which ExoPlayer's TrackSelectionArray has.
 */
public final class TrackSelectionArray {
}
