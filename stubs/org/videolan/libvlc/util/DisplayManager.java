/*
 * Stand-in for libVLC's DisplayManager (org.videolan.libvlc.util, 3.x): only the type of
 * MediaPlayer.attachViews' second argument, to which the app passes null.
 */
package org.videolan.libvlc.util;

public class DisplayManager {
}
