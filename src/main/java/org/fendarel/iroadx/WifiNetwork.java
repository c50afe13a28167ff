/*
 * Holds one scan result as an immutable value: the constructor sets all four fields once, and
 * getters read them. getMac returns the BSSID, and getLevel and getSignalLevel both return the
 * same dBm level.
 */
package org.fendarel.iroadx;

/**
 * One dash-cam network found by a Wi-Fi scan: its SSID, the model name parsed from the SSID, its
 * BSSID and its signal level in dBm.
 */
public class WifiNetwork {
    private final String ssid;
    private final String model;
    private final String bssid;
    private final int level;

    public WifiNetwork(String ssid, String model, String bssid, int level) {
        this.ssid = ssid;
        this.model = model;
        this.bssid = bssid;
        this.level = level;
    }

    public String getSsid() {
        return ssid;
    }

    public String getMac() {
        return bssid;
    }

    public int getLevel() {
        return level;
    }

    public int getSignalLevel() {
        return level;
    }

    // Sec4Register2 saves this as the network's model (ssid_modelN).
    public String getModel() {
        return model;
    }
}
