/*
 * Drives the app under Robolectric the way a phone user would, and plays the host system's part.
 * start resets leftover static state, grants every permission Main requests, and waits for
 * Sec1Home. tap and tapTop send real touch events through the window, while press calls a
 * section's handler directly. Every wait runs through waitFor, which advances the main looper and
 * real time together. stop or reset must run between tests, because timers, open dialogs and the
 * Wi-Fi manager live in statics.
 */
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.DashCam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Runs the app under Robolectric as a phone would; it does the host's part only (permissions, Wi-Fi). */
class App {
    /** The port of Config.txt's BaseAddress. */
    static final int CAM_PORT = 18080;
    /** The SSID of the stand-in cam's Wi-Fi: SSIDPrefix, then "_" and the model. */
    static final String CAM_SSID = "IROAD_FX2_1A2B";

    /** Puts the phone on the given Wi-Fi; null turns Wi-Fi off. */
    static void wifi(String ssid) {
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Null disables Wi-Fi but still sets an SSID: the placeholder Android reports when no
        // network is known.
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
        // Reset runs before the activity is built, so no poll, session or singleton from an
        // earlier test touches it.
        reset();
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both location providers are switched on so the app sees location services as enabled.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The start-up information page (Sec5WifiPassword) comes first until pref w1_nmi is set, and the default-password
        // popup (Sec5WifiPopup) follows a connect until w1_nmw is set: set them unless the test did.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("IROADX", 0);
        for (String key : new String[]{"w1_nmi", "w1_nmw"})
            if (!prefs.contains(key)) prefs.edit().putInt(key, 1).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The one-element array lets the lambda remember the last request it answered. Each
        // request object is answered once, and a later request is answered as it appears.
        Object[] answered = {null};
        waitFor(() -> {
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            if (request != null && request != answered[0]) {
                answered[0] = request;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // An all-zero results array reads as PackageManager.PERMISSION_GRANTED for every
                // permission.
                main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            }
            Section home = Section.getSectionByClass(Sec1Home.class);
            // Home must belong to this activity. A Sec1Home left from an earlier test's activity
            // would otherwise end the wait too early.
            return home != null && home._v.getContext() == main;
        }, 20000);
        return main;
    }

    /** Runs the main looper and real time together until the condition holds; false at the time-out. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        // Both clocks must pass the time: the main looper's, which the app's delays run on, and the real one, which the
        // stand-ins' threads run on; a loaded machine slows one and not the other.
        long end = System.currentTimeMillis() + millis, looperEnd = SystemClock.uptimeMillis() + millis;
        // The loop runs until both clocks pass their limits, so a slow looper or a slow real
        // thread still gets the full time.
        while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < looperEnd) {
            // Each round advances the looper's clock by 20 ms and runs whatever falls due, then
            // checks the condition.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false.
                return false;
            }
        }
        // One last check after the time-out lets a condition that came true in the final round
        // still pass.
        return condition.getAsBoolean();
    }

    /** The first view of the type under v, depth first; null when there is none. */
    static <T extends View> T find(View v, Class<T> type) {
        // v itself is tested first, so a matching root is returned before any child.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static void idle(long millis) {
        // A condition that never holds turns waitFor into a pause that still runs the looper for
        // the whole time.
        waitFor(() -> false, millis);
    }

    /**
     * Stops the cam (if any) and resets what outlives a Robolectric test in the process: the polls and timers,
     * the loaded session and config, an alert, waiter, loading dialog or sheet left open, the Wi-Fi manager singleton holding the first activity
     * and its monitoring loop, which would post its statuses into the next test.
     */
    static void stop(DashCam cam) {
        if (cam != null) cam.stop();
        reset();
    }

    static void reset() {
        DeviceController.stopPollTimer();
        TransferManager.stopAlivePolling();
        Sec4Register.stopCheckAlive(); Sec4Register.stopCheckConfigLoaded(); Sec4Register.stopCheckAliveNow();
        Sec4Register2.stopCheckAlive(); Sec4Register2.stopCheckConfigLoaded(); Sec4Register2.stopCheckAliveNow();
        DeviceController.clearSession();
        // The static handles are dropped so the next test's first alert, waiter, dialog or sheet
        // is not taken as already open.
        Section._alertView = null;
        Section._waiter = null;
        Section._loadingDialog = null;
        Section._actionSheet2 = null;
        WifiConnectionManager manager = WifiConnectionManager.peekInstance();
        // Setting monitoring to false lets the old manager's loop end. Nulling the static instance
        // by reflection then keeps the first activity from being reused.
        if (manager != null) manager.monitoring = false;
        try {
            Field instance = WifiConnectionManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails at once instead of leaving the old singleton in place.
            throw new AssertionError(e);
        }
    }

    /** Taps the middle of a view on the screen, as a finger would: the window decides who gets it. */
    static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // A row below the window's edge: the finger scrolls it up first.
        for (View p = v; at[1] + v.getHeight() >= v.getRootView().getHeight() && p.getParent() instanceof View; p = (View) p.getParent())
            if (p instanceof android.widget.ScrollView) {
                p.scrollBy(0, v.getRootView().getHeight() / 2);
                idle(50);
                v.getLocationInWindow(at);
            }
        // The touch lands on the view's centre in window coordinates, so a view drawn over it
        // receives the touch instead, as on a phone.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        // DOWN and UP 50 ms apart make a short tap rather than a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** Taps, as a finger would, the view with the tag in the section on top. */
    static void tap(int tag) {
        // The lookup searches only the top section's own view tree.
        View v = Section.getCurrentSection()._v.findViewWithTag(tag);
        assertNotNull("tag " + tag, v);
        tap(v);
    }

    /** Waits until the section on top takes taps, then taps the view with the tag as a finger would. */
    static void tapTop(int tag) {
        // Both conditions must hold; otherwise the touch could land on a section still in
        // transition or on the waiter over it.
        assertTrue(waitFor(() -> Section.getCurrentSection()._tappable && Section._waiter == null, 5000));
        tap(tag);
    }

    /** Calls the section's tap handler with its view carrying the tag, as its touch listener does on a tap. */
    static void press(Section section, int tag) {
        View v = section._v.findViewWithTag(tag);
        assertNotNull("view " + tag, v);
        // Hit-testing is skipped here, so a covered or still-animating view is pressed anyway.
        section.buttonTapped(v);
    }

    /** The texts of the text views drawn under a view, in drawing order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view's own text comes before its children's, and children follow child order, which is
        // drawing order for a plain ViewGroup.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The texts drawn under a view, each followed by a line break. */
    static String drawn(View v) {
        StringBuilder b = new StringBuilder();
        for (String text : texts(v)) b.append(text).append('\n');
        return b.toString();
    }

    /** The open alert's title, or null. */
    static String alertText() {
        return Section._alertView == null ? null : Section._alertView.titleText;
    }

    /** Answers the open alert as the user does: OK (its first button) or Cancel, then waits until it has gone. */
    static void answer(boolean ok) {
        AlertView a = Section._alertView;
        assertNotNull("an alert", a);
        assertTrue("alert takes taps", waitFor(() -> a._tappable, 3000));
        // Tag 100 is the first (OK) button and 101 the second.
        View button = a._v.findViewWithTag(ok ? 100 : 101);
        assertNotNull("alert button", button);
        tap(button);
        // The alert counts as gone when another has replaced it, or when it is hidden and detached
        // from its parent.
        waitFor(() -> Section._alertView != a || !a.shown && a._v.getParent() == null, 3000);
        // The extra idle lets the closing animation and anything the answer posted run.
        idle(300);
    }

    /**
     * On home with the phone on the cam's Wi-Fi, taps CONNECT as the user does, until the cam's config is loaded and
     * it records again; the time-sync question (the phone's zone is not the cam's) is answered Cancel.
     */
    static void connect(DashCam cam) {
        tapTop(Sec1Home.TAG_BTN_CONNECT + 1);
        // The assertion message carries cam.requests, showing which requests reached the cam.
        assertTrue("connected " + cam.requests, waitFor(() -> DeviceController.isConfigLoaded() && cam.received("rec?on") && cam.recording && Section._waiter == null, 15000));
        // Only the sync question is answered. Any other alert stays open for the test to check,
        // and none within 1.5 s means no question was asked.
        if (waitFor(() -> Section._alertView != null, 1500) && Section._alertView.alertId == Sec1Home.TAG_ALERT_SYNC) answer(false);
        idle(500);
    }

    /** Draws the window into a PNG file. */
    static void screenshot(Main main, String path) throws IOException {
        View root = main.getWindow().getDecorView();
        // Each side is at least 1 pixel because createBitmap rejects a zero size, which the window
        // has before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Parent folders are created so a path such as target/start.png works in a fresh build
        // folder.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
