/*
 * Drives the cam registration flow under Robolectric, from home through the model list, guide,
 * Wi-Fi how-to and Wi-Fi settings round trip to the network selection and the start-up information
 * page. Each test starts the app through App and then steps through screens with tag or text taps.
 * It checks Section's static state (the section on top, the section stack, the open alert) along
 * with started intents, prefs and the phone's network callbacks. Every step waits for its
 * transition before asserting. The shadowed WifiManager and scanBroadcast play the system's part
 * in scan delivery, and the @After hook stops the cam and timers so one test's state does not
 * reach the next.
 */
package org.fendarel.iroadx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.DashCam;

/** Registering a cam: model selection, guide, Wi-Fi how-to, network selection, the start-up information page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegisterTest.PhoneWifiManager.class)
public class RegisterTest {
    /**
     * A phone's getScanResults hands out a new list on each call; Robolectric's hands out the list it holds, which
     * the app's scan receiver clears on the next scan broadcast (e.g. its own retry's startScan).
     */
    @Implements(WifiManager.class)
    public static class PhoneWifiManager extends ShadowWifiManager {
        /**
         * A null held list passes through as null rather than becoming an empty copy, so code that
         * tests for null still sees it.
         */
        @Implementation @Override
        protected List<ScanResult> getScanResults() {
            return super.getScanResults() == null ? null : new ArrayList<>(super.getScanResults());
        }
    }

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; only the connect test
     * uses it, as the cam's storage root.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit builds a new instance per test, so this starts null and stays null in tests that never
     * call App.cam; stopCamAndTimers hands it to App.stop either way.
     */
    DashCam cam;

    @After
    public void stopCamAndTimers() {
        // Runs after every test, whether it passed or failed.
        App.stop(cam);
    }

    /** Job 1: every model row opens the guide for its own model (TX10 too); Close returns home. */
    @Test
    public void modelRowsOpenTheGuideForTheirModel() {
        // The phone starts joined to no Wi-Fi network.
        App.wifi(null);
        App.start();
        openModelSelection();
        // All four models are tapped from the same list, which works only because the guide's
        // Close pops back to Sec4Register and not to home.
        for (String model : new String[] {"TX10", "QX2", "FX2", "FX1"}) {
            tap(text(model));
            assertTop(Sec4Register1.class);
            // _obj is the argument the guide was pushed with; the model is also what the
            // WifiConnectionManager instance reports as its ssid.
            assertEquals(model, Section.getCurrentSection()._obj);
            assertEquals(model, WifiConnectionManager.peekInstance().getSsid());
            tapTag(Sec4Register1.TAG_BTN_CLOSE + 1);
            assertTop(Sec4Register.class);
        }
        tapTag(Sec4Register.TAG_BTN_CLOSE + 1);
        assertTop(Sec1Home.class);
        // Closing the model list removes its section from the stack rather than leaving it hidden
        // under home.
        assertNull(Section.getSectionByClass(Sec4Register.class));
    }

    /** Job 2: the guide shows its picture and text; Next opens the Wi-Fi how-to, Back pops the guide. */
    @Test
    public void guideShowsPictureAndTextAndNextOpensTheHowTo() {
        App.wifi(null);
        App.start();
        openModelSelection();
        tap(text("FX2"));
        assertTop(Sec4Register1.class);
        assertNotNull(text(Section.L("Press the dash cam's Wi-Fi Registration Button")));
        // The picture is checked only as some ImageView with a drawable somewhere in the section's
        // tree, not as a particular resource.
        assertNotNull(find(Section.getCurrentSection()._v, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
        tapTag(Sec4Register1.TAG_BTN_NEXT);
        assertTop(Sec4Information.class);
        // The close taps pop the how-to and then the guide one at a time, so the three pages stack
        // in the order they were opened.
        tapTag(Sec4Information.TAG_BTN_CLOSE + 1);
        assertTop(Sec4Register1.class);
        tapTag(Sec4Register1.TAG_BTN_CLOSE + 1);
        assertTop(Sec4Register.class);
    }

    /** Job 3: the how-to page has its placeholders filled; its OK button, tapped on the screen, opens the Wi-Fi settings. */
    @Test
    public void howToShowsFilledPageAndOkOpensWifiSettings() {
        App.wifi(null);
        // Kept so its shadow can report the activity the OK tap starts.
        Main main = App.start();
        openHowTo("FX2");
        WebView web = (WebView) find(Section.getCurrentSection()._v, v -> v instanceof WebView);
        // The HTML the page last loaded, read after the app has replaced its #name# placeholders.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("IROAD_XXXX") && html.contains("qwertyuiop") && html.contains("Return to IROADX."));
        assertFalse(html, html.contains("#ssid#") || html.contains("#wifiPassphrase#") || html.contains("#appName#"));

        TextView ok = text(Section.L("OK"));
        // If the WebView were the child drawn at the centre of OK, a real finger would land on the
        // page and not on the button.
        assertFalse("the page covers the OK button", web == topmostAt(Section.getCurrentSection()._v, ok));
        tap(ok);
        // Returns null when nothing was started, which the next assertion turns into a readable
        // failure.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("the OK tap reached no button", started);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.intent.getAction());
        assertEquals(100, started.requestCode);
        // Opening the settings also drops the model list and the guide, so the return from
        // settings lands on the network selection and not on them.
        assertNull(Section.getSectionByClass(Sec4Register.class));
        assertNull(Section.getSectionByClass(Sec4Register1.class));
    }

    /**
     * Job 4: back from the Wi-Fi settings, the network selection lists the chosen model's cams, strongest first;
     * a tap on a row keeps that cam for home, which connects to it once the phone joins it, and stays connected.
     */
    @Test
    public void networkSelectionListsTheModelsCamsAndHomeConnectsToTheTappedOne() throws Exception {
        cam = App.cam(folder.newFolder());
        // The phone sits on a home network that also shows up in the scan, so the list has to
        // leave it out.
        App.wifi("HomeNet");
        Main main = App.start();
        openHowTo("FX2");
        tap(text(Section.L("OK")));
        WifiManager wifi = wifiManager();
        // A mix of networks: a cam of another model, three FX2 cams out of signal order, and the
        // home network. The expected rows are the FX2 ones by level, strongest first: -60, -75,
        // -85.
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(
                scan("IROAD_QX2_9999", "00:00:00:00:00:09", -40),
                scan("IROAD_FX2_7777", "00:00:00:00:00:07", -75),
                scan("HomeNet", "00:00:00:00:00:01", -30),
                scan("IROAD_FX2_1A2B", "00:00:00:00:00:0b", -85),
                scan("IROAD_FX2_5555", "00:00:00:00:00:05", -60))));
        returnFromWifiSettings(main);
        assertTop(Sec4Register2.class);
        // Delivers the scan to the receiver of the freshly opened network selection.
        scanBroadcast();
        List<String> rows = shownTexts(Section.getCurrentSection()._v, "IROAD_");
        assertEquals(Arrays.asList("IROAD_FX2_5555", "IROAD_FX2_7777", "IROAD_FX2_1A2B"), rows);
        // At least one row reads Good and one Very Low, so the three levels do not all fall into
        // one band.
        assertNotNull(text(Section.L("Signal Strength : Good")));
        assertNotNull(text(Section.L("Signal Strength : Very Low")));

        // The user taps the third row's cam; the app asks for its Wi-Fi, then the phone joins it.
        tap(text("IROAD_FX2_1A2B"));
        // The test rereads this same set later and relies on it to reflect callbacks that are
        // registered and released after this point.
        Set<ConnectivityManager.NetworkCallback> requests = shadowOf(connectivity()).getNetworkCallbacks();
        assertTrue(App.waitFor(() -> requests.size() >= 2, 10000));
        // A snapshot copy, so the first pick's callbacks can be told apart after the second pick
        // has registered its own.
        Set<ConnectivityManager.NetworkCallback> firstPick = new HashSet<>(requests);
        // The phone now joins the cam's network, which is what lets home go on and connect.
        App.wifi(App.CAM_SSID);
        Sec1Home home = (Sec1Home) Section.getSectionByClass(Sec1Home.class);
        assertEquals("IROAD_FX2_1A2B", home._ssid);
        assertEquals("00:00:00:00:00:0b", home._mac);
        assertEquals("FX2", home._model);
        // The pick is also persisted, so it outlives the sections.
        assertEquals("IROAD_FX2_1A2B", AppConfig.getPrefString("last_ssid"));
        assertTop(Sec1Home.class);
        assertTrue("home connects", App.waitFor(DeviceController::isConfigLoaded, 15000));
        // The connect attempt has finished and is not left pending.
        assertFalse(Section._tryConnect);
        // cam.requests logs every request path the cam received; a get_all in it shows home
        // fetched the whole config.
        assertTrue(cam.requests.toString(), cam.requests.stream().anyMatch(r -> r.contains("get_all")));
        // That one connect is all: no later poll asks to disconnect, and home stays connected.
        App.idle(7000);
        assertFalse(App.alertText(), String.valueOf(App.alertText()).startsWith("Disconnect"));
        assertTrue(DeviceController.isConfigLoaded() && cam.connected);
        assertNotNull(text(Section.L("Connect to Another Device")));

        // Disconnected (the time-sync question answered Cancel), the user picks another cam: that pick's Wi-Fi
        // requests replace the first pick's, none pile up.
        if (Section._alertView != null && Section._alertView.alertId == Sec1Home.TAG_ALERT_SYNC) App.answer(false);
        // CONNECT on a connected home asks to disconnect, and yes frees home for a new pick.
        App.tapTop(Sec1Home.TAG_BTN_CONNECT + 1);
        App.answer(true);
        openHowTo("FX2");
        tap(text(Section.L("OK")));
        returnFromWifiSettings(main);
        scanBroadcast();
        tap(text("IROAD_FX2_5555"));
        // Passes only once the set holds two or more callbacks and none of the snapshot's: the
        // second pick must release the first pick's requests, not add to them.
        assertTrue("the first pick's requests released", App.waitFor(() -> requests.size() >= 2 && firstPick.stream().noneMatch(requests::contains), 15000));
    }

    /** Job 4: a scan with no cam of the model shows the not-found text; Refresh rescans and lists the cams then up; Close returns home, the screens' receivers gone. */
    @Test
    public void aScanWithoutTheModelsCamsShowsNotFound() {
        App.wifi("HomeNet");
        Main main = App.start();
        // QX2 is chosen while the scan offers only an FX2 cam, so no row matches.
        openHowTo("QX2");
        tap(text(Section.L("OK")));
        shadowOf(wifiManager()).setScanResults(new ArrayList<>(Arrays.asList(scan("IROAD_FX2_7777", "00:00:00:00:00:07", -50))));
        returnFromWifiSettings(main);
        scanBroadcast();
        // The key goes through L; text() turns each | into a line break before comparing.
        String notFound = Section.L("Dash cam Wi-Fi not found.|Press the Wi-Fi Registration Button on the device you are trying to connect.");
        assertNotNull(text(notFound));
        assertTrue(shownTexts(Section.getCurrentSection()._v, "IROAD_").isEmpty());

        // The user presses the cams' Wi-Fi buttons and taps Refresh: the rescan lists them, one named with the model first too.
        shadowOf(wifiManager()).setScanResults(new ArrayList<>(Arrays.asList(scan("IROAD_QX2_3333", "00:00:00:00:00:03", -60),
                scan("IROAD_QX2_4444", "00:00:00:00:00:04", -40), scan("QX2_IROAD_6666", "00:00:00:00:00:06", -50))));
        // Refresh starts a new scan; the next broadcast then delivers the three new results.
        tap(text(Section.L("Refresh")));
        scanBroadcast();
        // Rows come out strongest first (-40, then -60). QX2_IROAD_6666 does not start with the
        // prefix shownTexts filters on, so it is checked on its own below.
        assertEquals(Arrays.asList("IROAD_QX2_4444", "IROAD_QX2_3333"), shownTexts(Section.getCurrentSection()._v, "IROAD_"));
        assertNotNull(text("QX2_IROAD_6666"));
        tapTag(Sec4Register2.TAG_BTN_CLOSE + 1);
        assertTop(Sec1Home.class);
        // hasReceiverForIntent asks whether any receiver still registered would accept this
        // intent.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("org.fendarel.iroadx.TEST")));
    }

    /**
     * Job 6: while w1_nmi is unset the information page follows the intro with home readied under it; its check box
     * toggles w1_nmi, its button opens the Wi-Fi settings, and back shows home.
     */
    @Test
    public void startupInformationPageTogglesItsPrefAndOpensWifiSettings() {
        // 0 reads as unset; App.start() sets it to 1 only when the test has not set it.
        RuntimeEnvironment.getApplication().getSharedPreferences("IROADX", 0).edit().putInt("w1_nmi", 0).commit();
        // App.start leaves w1_nmi alone because it was set above.
        App.wifi(null);
        Main main = App.start();
        // With w1_nmi at 0, the information page sits on top while home is already built beneath
        // it.
        assertTop(Sec5WifiPassword.class);
        assertNotNull(Section.getSectionByClass(Sec1Home.class));
        assertNotNull(text(Section.L("앱 시작할 때 더이상 보지 않기")));
        WebView web = (WebView) find(Section.getCurrentSection()._v, v -> v instanceof WebView);
        // The start-up page is filled with the passphrase too, as the how-to page is.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("qwertyuiop"));

        // Two taps on the label flip the pref 0 to 1 and back to 0, and each tap writes at once.
        tap(text(Section.L("앱 시작할 때 더이상 보지 않기")));
        assertEquals(1, AppConfig.getPrefInt("w1_nmi"));
        tap(text(Section.L("앱 시작할 때 더이상 보지 않기")));
        assertEquals(0, AppConfig.getPrefInt("w1_nmi"));

        tap(text(Section.L("Wi-Fi \uc124\uc815\uc73c\ub85c \uac00\uae30")));
        // Read with the plain started-activity call, not the for-result one the how-to test uses.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());
        // Back pops the information page and reveals the home already beneath it.
        Section.onBackPressed();
        assertTop(Sec1Home.class);
    }

    // helpers

    static void openModelSelection() {
        // Home's bottom connect button opens the model list.
        tapTag(Sec1Home.TAG_BTN_BOTTOM_CONNECT + 1);
        assertTop(Sec4Register.class);
    }

    static void openHowTo(String model) {
        // Each hop is asserted, so a failure names the screen where the walk stopped.
        openModelSelection();
        tap(text(model));
        assertTop(Sec4Register1.class);
        tapTag(Sec4Register1.TAG_BTN_NEXT);
        assertTop(Sec4Information.class);
    }

    /** The phone leaves for the Wi-Fi settings and comes back: pause, the result, resume. */
    static void returnFromWifiSettings(Main main) {
        main.onPause();
        App.idle(1500);
        // The cancelled result is what the app receives on return here, so the flow must go on
        // whatever the result code.
        shadowOf(main).receiveResult(new Intent(Settings.ACTION_WIFI_SETTINGS), Activity.RESULT_CANCELED, null);
        main.onResume();
        App.idle(500);
    }

    /** What the system sends: Wi-Fi is on (sticky), then the scan results are ready. */
    static void scanBroadcast() {
        Context app = RuntimeEnvironment.getApplication();
        // Sticky, so a receiver registered after this broadcast still gets the Wi-Fi-on state.
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        App.idle(100);
        // Each scan hands out a fresh list, as the system does (the code clears the list it held).
        shadowOf(wifiManager()).setScanResults(new ArrayList<>(wifiManager().getScanResults()));
        // EXTRA_RESULTS_UPDATED true marks the scan as completed and not stale.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        App.idle(600);
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static ScanResult scan(String ssid, String bssid, int level) {
        // Only SSID, BSSID and level are set; the list's filtering and ordering read only these.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    static void assertTop(Class<?> type) {
        // The result of waitFor is not checked; on a timeout the assertEquals below reports the
        // class actually on top instead. It then idles so the transition can finish.
        App.waitFor(() -> type.isInstance(Section.getCurrentSection()), 3000);
        App.idle(400);
        // Exact class equality, so a subclass that passed isInstance above still fails here.
        assertEquals(type, Section.getCurrentSection().getClass());
    }

    static void tapTag(int tag) {
        App.tap(tag);
    }

    static void tap(View v) {
        App.tap(v);
    }

    /** The child of the section's view drawn on top at the middle of the given view. */
    static View topmostAt(ViewGroup section, View v) {
        // Works in window coordinates. For example, a view at (100, 200) that is 50 by 20 has its
        // centre at (125, 210).
        int[] at = new int[2], box = new int[2];
        v.getLocationInWindow(at);
        int x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
        // Children are walked from last to first, because later children draw over earlier ones;
        // hidden children are skipped, and bounds are half-open.
        for (int i = section.getChildCount() - 1; i >= 0; i--) {
            View child = section.getChildAt(i);
            child.getLocationInWindow(box);
            if (child.isShown() && x >= box[0] && y >= box[1] && x < box[0] + child.getWidth() && y < box[1] + child.getHeight()) return child;
        }
        return null;
    }

    /** The shown text view with this text in the section on top. */
    static TextView text(String s) {
        // Takes the first shown match in depth-first order, comparing the whole text after | is
        // turned into a line break.
        TextView v = (TextView) find(Section.getCurrentSection()._v, x -> x instanceof TextView && s.replace("|", "\n").equals(((TextView) x).getText().toString()) && x.isShown());
        assertNotNull("text " + s, v);
        return v;
    }

    static List<String> shownTexts(View v, String prefix) {
        List<String> out = new ArrayList<>();
        // Preorder walk, so rows come out in layout order, which is the order the list assertions
        // expect.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(prefix)) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(shownTexts(((ViewGroup) v).getChildAt(i), prefix));
        return out;
    }

    static View find(View v, java.util.function.Predicate<View> p) {
        // The root is tested before its children; the first match in preorder wins, and null means
        // none matched.
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) return found;
        }
        return null;
    }
}
