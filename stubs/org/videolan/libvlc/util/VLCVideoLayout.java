/*
 * Stand-in for libVLC's VLCVideoLayout (org.videolan.libvlc.util, 3.x): the FrameLayout the video
 * surfaces go in, made in code or inflated from a layout. The stand-in player draws nothing in it.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }

    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
