/*
 * Stand-in for androidx.core's WindowInsetsCompat (Google's repository only): wraps the platform's
 * android.view.WindowInsets. getInsets(typeMask) hands on to WindowInsets.getInsets on API 30+;
 * below that only the system window insets exist, and those are returned.
 */
package androidx.core.view;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public class WindowInsetsCompat {
    private final WindowInsets insets;

    private WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets, View view) {
        return new WindowInsetsCompat(insets);
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }

    @SuppressWarnings("deprecation")
    public Insets getInsets(int typeMask) {
        if (Build.VERSION.SDK_INT >= 30)
            return Insets.toCompatInsets(insets.getInsets(Type.toPlatformType(typeMask)));
        // Any mask, even 0, gives all four system window edges here, whereas the library's pre-30
        // path builds the result from the types in the mask.
        return Insets.of(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }

    public static final class Type {
        static final int STATUS_BARS = 1;
        static final int NAVIGATION_BARS = 1 << 1;
        static final int CAPTION_BAR = 1 << 2;

        private Type() {
        }

        public static int systemBars() {
            return STATUS_BARS | NAVIGATION_BARS | CAPTION_BAR;
        }

        static int toPlatformType(int typeMask) {
            int result = 0;
            if ((typeMask & STATUS_BARS) != 0) result |= WindowInsets.Type.statusBars();
            if ((typeMask & NAVIGATION_BARS) != 0) result |= WindowInsets.Type.navigationBars();
            if ((typeMask & CAPTION_BAR) != 0) result |= WindowInsets.Type.captionBar();
            return result;
        }
    }
}
