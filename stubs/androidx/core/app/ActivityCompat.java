/*
 * Stand-in for androidx.core's ActivityCompat (Google's repository only): requestPermissions hands
 * on to Activity.requestPermissions (API 23+). Below API 23 permissions are granted at install, so
 * it reports the current grant state to onRequestPermissionsResult, as the compat library does.
 */
package androidx.core.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    protected ActivityCompat() {
    }

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        for (String permission : permissions) {
            if (TextUtils.isEmpty(permission))
                throw new IllegalArgumentException("Permission request for permissions " + java.util.Arrays.toString(permissions)
                        + " must not contain null or empty values");
        }
        // Unlike the library, no PermissionCompatDelegate is consulted and no request-code
        // validation runs before the request is handed on.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            int[] grantResults = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++)
                grantResults[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        });
    }
}
