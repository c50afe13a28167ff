/*
 * Stand-in for ExoPlayer 2's PlayerView (com.google.android.exoplayer2.ui): the FrameLayout the
 * video would be drawn in, attached to a player. The stand-in player renders nothing, so it stays
 * empty; the built-in controller is never shown.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private Player player;
    private boolean useController = true;

    public PlayerView(Context context) {
        super(context);
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }
}
