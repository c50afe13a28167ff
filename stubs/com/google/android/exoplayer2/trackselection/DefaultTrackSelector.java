/*
 * Stand-in for ExoPlayer 2's DefaultTrackSelector (com.google.android.exoplayer2.trackselection,
 * 2.15 API): keeps the selection parameters the app sets (per renderer: disabled flag and selection
 * overrides keyed by track groups) and tells the player when they change.
 */
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultTrackSelector extends MappingTrackSelector {

    public static final class Parameters {
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;
        private final Set<Integer> disabledRenderers;

        private Parameters(Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides, Set<Integer> disabledRenderers) {
            this.selectionOverrides = selectionOverrides;
            this.disabledRenderers = disabledRenderers;
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return disabledRenderers.contains(rendererIndex);
        }

        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            return overrides != null ? overrides.get(groups) : null;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Parameters && selectionOverrides.equals(((Parameters) o).selectionOverrides)
                    && disabledRenderers.equals(((Parameters) o).disabledRenderers);
        }

        @Override
        public int hashCode() {
            return selectionOverrides.hashCode() * 31 + disabledRenderers.hashCode();
        }
    }

    public static final class ParametersBuilder {
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new HashMap<>();
        private final Set<Integer> disabledRenderers;

        private ParametersBuilder(Parameters initial) {
            for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> e : initial.selectionOverrides.entrySet())
                selectionOverrides.put(e.getKey(), new HashMap<>(e.getValue()));
            disabledRenderers = new HashSet<>(initial.disabledRenderers);
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            selectionOverrides.remove(rendererIndex);
            return this;
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled)
                disabledRenderers.add(rendererIndex);
            else
                disabledRenderers.remove(rendererIndex);
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) {
                overrides = new HashMap<>();
                selectionOverrides.put(rendererIndex, overrides);
            }
            overrides.put(groups, override);
            return this;
        }

        public Parameters build() {
            Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy = new HashMap<>();
            for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> e : selectionOverrides.entrySet())
                copy.put(e.getKey(), new HashMap<>(e.getValue()));
            return new Parameters(copy, new HashSet<>(disabledRenderers));
        }
    }

    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = Arrays.copyOf(tracks, tracks.length);
            this.length = tracks.length;
            Arrays.sort(this.tracks);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SelectionOverride && groupIndex == ((SelectionOverride) o).groupIndex
                    && Arrays.equals(tracks, ((SelectionOverride) o).tracks);
        }

        @Override
        public int hashCode() {
            return 31 * groupIndex + Arrays.hashCode(tracks);
        }
    }

    private Parameters parameters = new Parameters(new HashMap<>(), new HashSet<>());

    public DefaultTrackSelector(Context context) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        Parameters newParameters = parametersBuilder.build();
        if (!newParameters.equals(parameters)) {
            parameters = newParameters;
            invalidate();
        }
    }
}
