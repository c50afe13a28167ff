/*
 * Stand-in for androidx.appcompat's AppCompatEditText (Google's repository only): the plain
 * android.widget.EditText it tints; the app only constructs it with a Context.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.EditText;

/**
 * A plain EditText, without AppCompat's background and drawable tinting.
 */
public class AppCompatEditText extends EditText {
    public AppCompatEditText(Context context) {
        super(context);
    }
}
