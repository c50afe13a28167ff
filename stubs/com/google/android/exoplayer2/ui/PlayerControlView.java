/*
 * Stand-in for ExoPlayer 2's PlayerControlView (com.google.android.exoplayer2.ui): a FrameLayout
 * attached to a player, shown and hidden by visibility as the real one is. It draws no buttons.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerControlView extends FrameLayout {
    private Player player;
    private int showTimeoutMs = 5000;

    public PlayerControlView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    /**
     * Never hides itself after showTimeoutMs, unlike ExoPlayer's view, which hides after the
     * timeout once shown.
     */
    public void show() {
        if (!isVisible())
            setVisibility(VISIBLE);
    }

    public void hide() {
        if (isVisible())
            setVisibility(GONE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }
}
