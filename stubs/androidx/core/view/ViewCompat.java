/*
 * Stand-in for androidx.core's ViewCompat (Google's repository only): the few static helpers the
 * app calls, each handed on to the android.view.View method it wraps.
 */
package androidx.core.view;

import android.view.View;

public class ViewCompat {
    private ViewCompat() {
    }

    public static void setOnApplyWindowInsetsListener(View v, OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            v.setOnApplyWindowInsetsListener(null);
            return;
        }
        v.setOnApplyWindowInsetsListener((view, insets) ->
                listener.onApplyWindowInsets(view, WindowInsetsCompat.toWindowInsetsCompat(insets, view)).toWindowInsets());
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }

    public static int getLayoutDirection(View view) {
        return view.getLayoutDirection();
    }
}
