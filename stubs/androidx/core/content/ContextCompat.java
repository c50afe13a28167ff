/*
 * Stand-in for androidx.core's ContextCompat (Google's repository only): checkSelfPermission hands
 * on to Context.checkPermission for this process.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    protected ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null)
            throw new NullPointerException("permission must be non-null");
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
