/*
 * Stand-in for androidx.appcompat's AppCompatImageView (Google's repository only): the plain
 * android.widget.ImageView it tints; the app only constructs it with a Context.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * A plain ImageView, without AppCompat's image and background tinting.
 */
public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context) {
        super(context);
    }
}
