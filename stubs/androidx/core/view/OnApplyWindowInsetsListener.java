/*
 * Stand-in for androidx.core's OnApplyWindowInsetsListener (Google's repository only): the compat
 * form of View.OnApplyWindowInsetsListener, set through ViewCompat.setOnApplyWindowInsetsListener.
 */
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
