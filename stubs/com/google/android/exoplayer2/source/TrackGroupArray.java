/*
 * Stand-in for ExoPlayer 2's TrackGroupArray (com.google.android.exoplayer2.source): the number of
 * track groups. It is built from a count here (the real one from TrackGroups), and two arrays with
 * the same count are equal, as two arrays of like groups are in ExoPlayer.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray(0);

    public final int length;

    public TrackGroupArray(int length) {
        this.length = length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackGroupArray && ((TrackGroupArray) o).length == length;
    }

    @Override
    public int hashCode() {
        return length;
    }
}
