package org.fendarel.iroadx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.DashCam;

/** Runs the app under Robolectric as a phone would; it does the host's part only (permissions, Wi-Fi). */
class App {
    /** The port of Config.txt's BaseAddress. */
    static final int CAM_PORT = 18080;
    /** The SSID of the stand-in cam's Wi-Fi: SSIDPrefix, then "_" and the model. */
    static final String CAM_SSID = "IROAD_FX2_1A2B";

    /** Puts the phone on the given Wi-Fi; null turns Wi-Fi off. */
    static void wifi(String ssid) {
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        manager.setWifiEnabled(ssid != null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
        shadowOf(manager).setConnectionInfo(info);
    }

    /** Starts the cam stand-in with recordings under the given folder. */
    static DashCam cam(File storage) throws IOException {
        return new DashCam(storage).start(CAM_PORT);
    }

    /** Starts Main and answers the permission request with a grant, until the home screen is on top (or under the information page). */
    static Main start() {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The start-up information page (Sec5WifiPassword) comes first until pref w1_nmi is set, and the default-password
        // popup (Sec5WifiPopup) follows a connect until w1_nmw is set: set them unless the test did.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("IROADX", 0);
        for (String key : new String[]{"w1_nmi", "w1_nmw"})
            if (!prefs.contains(key)) prefs.edit().putInt(key, 1).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Object[] answered = {null};
        waitFor(() -> {
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            if (request != null && request != answered[0]) {
                answered[0] = request;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            }
            Section home = Section.getSectionByClass(Sec1Home.class);
            return home != null && home._v.getContext() == main;
        }, 20000);
        return main;
    }

    /** Runs the main looper and real time together until the condition holds; false at the time-out. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    static void idle(long millis) {
        waitFor(() -> false, millis);
    }

    /** Draws the window into a PNG file. */
    static void screenshot(Main main, String path) throws IOException {
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
