/*
 * Stand-in for libVLC's LibVLC (org.videolan.libvlc, 3.x): the library instance that Media and
 * MediaPlayer are made from. It keeps the context and options; there is no native library.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final Context appContext;
    private final List<String> options;
    private boolean released;

    public LibVLC(Context context, List<String> options) {
        appContext = context.getApplicationContext();
        this.options = options != null ? new ArrayList<>(options) : new ArrayList<>();
    }

    public LibVLC(Context context) {
        this(context, null);
    }

    /**
     * Only sets a flag; libVLC's release frees the native instance once unreferenced.
     */
    public void release() {
        released = true;
    }
}
