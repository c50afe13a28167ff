/*
 * Stand-in for ExoPlayer 2's MappingTrackSelector and MappedTrackInfo
 * (com.google.android.exoplayer2.trackselection, 2.15 API): the renderers' types and the track
 * groups mapped to each, as the player last activated them (null before any item is ready).
 * MappedTrackInfo's constructor, package-private in ExoPlayer, is public here for the stand-in player.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector extends TrackSelector {

    public static final class MappedTrackInfo {
        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] rendererTrackGroups;

        public MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] rendererTrackGroups) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public int getRendererCount() {
            return rendererTrackTypes.length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTrackTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }
    }

    private MappedTrackInfo currentMappedTrackInfo;

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public final void onSelectionActivated(Object info) {
        currentMappedTrackInfo = (MappedTrackInfo) info;
    }
}
