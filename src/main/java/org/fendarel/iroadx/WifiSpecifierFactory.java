/*
 * Returns a new platform WifiNetworkSpecifier builder on each call, nothing preset.
 */
package org.fendarel.iroadx;

import android.net.wifi.WifiNetworkSpecifier;

public abstract class WifiSpecifierFactory {
    public static WifiNetworkSpecifier.Builder newBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }
}
