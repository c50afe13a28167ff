/*
 * Stand-in for androidx.appcompat's AppCompatActivity (Google's repository only). The app uses
 * nothing AppCompat-specific (no action bar, no AppCompat theme): every member its callers use is
 * android.app.Activity's, so this is a plain Activity and needs no Theme.AppCompat.
 */
package androidx.appcompat.app;

import android.app.Activity;

/**
 * A plain Activity, with no AppCompat delegate, theme check or support action bar.
 */
public class AppCompatActivity extends Activity {
}
