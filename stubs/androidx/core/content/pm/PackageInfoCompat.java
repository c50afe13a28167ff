/*
 * Stand-in for androidx.core's PackageInfoCompat (Google's repository only): getLongVersionCode
 * hands on to PackageInfo.getLongVersionCode (API 28+), else the int versionCode.
 */
package androidx.core.content.pm;

import android.content.pm.PackageInfo;
import android.os.Build;

public final class PackageInfoCompat {
    private PackageInfoCompat() {
    }

    @SuppressWarnings("deprecation")
    public static long getLongVersionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28)
            return info.getLongVersionCode();
        return info.versionCode;
    }
}
