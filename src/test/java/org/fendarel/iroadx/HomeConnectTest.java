/*
 * Drives the home screen through Robolectric against a DashCam object whose requests, connected,
 * recording and answering fields both record and steer the cam's side. Each test builds its world
 * in a fixed order: startHome creates the cam in a temporary folder, sets the phone's Wi-Fi name,
 * then starts Main, and connect adds App.connect on top of that. Tests then tap or press tags,
 * answer alerts through alertOk and poll with App.waitFor, because the app does its work
 * asynchronously. The @Before and @After pair pins the default time zone for each test and stops
 * the cam afterwards.
 */
package org.fendarel.iroadx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DashCam;

/** The home screen's connect, disconnect and exit paths against the cam stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeConnectTest {
    /**
     * A fresh folder for each test holds the cam's files, and JUnit removes it afterwards, so no
     * cam state carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by startHome and handed to App.stop after each test.
     */
    DashCam cam;
    /**
     * Captured when the test instance is built, before zone() changes it, so stop() can put the
     * JVM-wide default back.
     */
    TimeZone zone = TimeZone.getDefault();

    /** The phone's time zone is the cam's (localtime 58, UTC+8), so no time-sync alert comes after a connect. */
    @Before
    public void zone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void stop() {
        // The zone is restored before the cam is stopped, so it is back even if App.stop throws.
        TimeZone.setDefault(zone);
        App.stop(cam);
    }

    /** Starts the cam and the app on the given Wi-Fi, to the home screen (under the information page while w1_nmi is unset). */
    Sec1Home startHome(String ssid) throws Exception {
        // The cam and the Wi-Fi name are in place before Main starts, so the start already sees
        // the phone on the given network.
        cam = App.cam(folder.newFolder("cam"));
        App.wifi(ssid);
        main = App.start();
        // Looked up by class rather than taken as the current section, since another page can sit
        // on top of home.
        return (Sec1Home) Section.getSectionByClass(Sec1Home.class);
    }

    /** On the cam's Wi-Fi, taps CONNECT and waits until home shows connected and the cam records. */
    Sec1Home connect() throws Exception {
        Sec1Home home = startHome(App.CAM_SSID);
        App.connect(cam);
        return home;
    }

    /** Taps the alert's OK button, after checking that it asks the question. */
    static void alertOk(String question) {
        // Polls for up to 5 s for an alert whose title starts with the question; a different alert
        // fails here, naming the question, instead of being answered.
        assertTrue("alert " + question, App.waitFor(() -> Section._alertView != null && Section._alertView.titleText.startsWith(question), 5000));
        App.answer(true);
    }

    /**
     * Set by startHome; tests use it for lifecycle calls, back presses and reading the activities
     * it started.
     */
    Main main;

    /** As before the user changed the cam's Wi-Fi password: the app's pref w1_nmw is unset. */
    static void defaultPassword() {
        // commit() writes synchronously, so the value is in place before the next start or connect
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("IROADX", 0).edit().putInt("w1_nmw", 0).commit();
    }

    /** Job 1: CONNECT on the cam's Wi-Fi loads the cam's config, keeps it and redraws home connected. */
    @Test
    public void connectOnCamWifi() throws Exception {
        Sec1Home home = connect();
        // Only the first four requests are pinned, in order: status, full config, connect,
        // recording on; later requests are allowed.
        assertEquals(Arrays.asList("comm.cgi?status", "get_all", "connect", "rec?on"), cam.requests.subList(0, 4));
        assertTrue(cam.connected);
        assertSame(home, Section.getCurrentSection());
        String drawn = App.drawn(home._v);
        // The drawn text must name the model and offer another device, and CONNECT must be gone;
        // the text itself is the failure message.
        assertTrue(drawn, drawn.contains("FX2\n") && drawn.contains("Connect to Another Device") && !drawn.contains("CONNECT"));
        assertEquals("1.06.1", AppConfig.getPrefString("fw_version"));
        File setup = AppConfig.getDocumentFile("Devices", App.CAM_SSID, "setup.ini");
        // The config kept on the phone carries the cam's own password, unlike the asset value in
        // the fallback test.
        assertTrue(AppConfig.readText(setup).contains("Password = qwertyuiop"));
        // The cam is remembered in slot 1 of the saved list, together with its model.
        assertEquals(App.CAM_SSID, AppConfig.getPrefString("ssid_SSID1"));
        assertEquals("FX2", AppConfig.getPrefString("ssid_model1"));
        assertEquals("rtsp://127.0.0.1:8554/ch0", DeviceController.rtspChannels.get(0).url);
        assertEquals("rtsp://127.0.0.1:8554/ch1", DeviceController.rtspChannels.get(1).url);
        // The tiles answer now: Live View starts the player on channel 0.
        App.tapTop(Sec1Home.TAG_BTN_MENU + 11);
        // Robolectric records the activities main started; the next one must be the player, with
        // media 0 (the -1 default would mean no extra).
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityVlc.class.getName(), player.getComponent().getClassName());
        assertEquals(0, player.getIntExtra("media", -1));
    }

    /** Job 1, the other start: back from the phone's Wi-Fi settings on the cam's Wi-Fi, the flagged connect on resume runs by itself. */
    @Test
    public void resumeOnCamWifiConnects() throws Exception {
        // Starts off the cam's Wi-Fi, so nothing connects at start.
        Sec1Home home = startHome("HomeNet");
        // What the register screen sets when it sends the user to the Wi-Fi settings.
        DeviceController.connectOnResume = true;
        // Pause, Wi-Fi change, resume, in that order, as happens when the user comes back from the
        // Wi-Fi settings.
        main.onPause();
        App.wifi(App.CAM_SSID);
        main.onResume();
        // A loaded config, no waiter and a recording cam together show that a full connect ran.
        assertTrue(App.waitFor(() -> DeviceController.isConfigLoaded() && Section._waiter == null && cam.recording, 10000));
        assertSame(home, Section.getCurrentSection());
        assertTrue(cam.received("get_all") && cam.connected);
    }

    /** Job 2: the cam doesn't answer: the status request fails, the waiter closes and model selection opens. */
    @Test
    public void connectWhenCamDoesNotAnswer() throws Exception {
        Sec1Home home = startHome(App.CAM_SSID);
        // Silenced before the tap, so the very first request, the status check, already fails.
        cam.answering = false;
        App.tapTop(Sec1Home.TAG_BTN_CONNECT + 1);
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec4Register && Section._waiter == null, 10000));
        assertFalse(DeviceController.isConfigLoaded());
        assertTrue(cam.received("comm.cgi?status"));
        // get_all is never sent, because the failed status ends the connect attempt.
        assertFalse(cam.received("get_all"));
        System.out.println(cam.requests);
    }

    /** The status answers but both get_all tries fail: the app falls back to the asset setup.ini and uploads it. */
    @Test
    public void getAllFailsTwiceFallsBackToSetupIni() throws Exception {
        Sec1Home home = startHome(App.CAM_SSID);
        App.tapTop(Sec1Home.TAG_BTN_CONNECT + 1);
        // The cam is silenced only after the status arrives, so the status succeeds and only the
        // later get_all requests fail.
        assertTrue(App.waitFor(() -> cam.received("comm.cgi?status"), 5000));
        cam.answering = false;
        assertTrue(App.waitFor(() -> DeviceController.isConfigLoaded() && Section._waiter == null, 10000));
        // Exactly two get_all tries are made before the fallback.
        assertEquals(2, Collections.frequency(cam.requests, "get_all"));
        // The password now comes from the asset setup.ini, not the cam's qwertyuiop.
        assertEquals("1234567890", DeviceController.getConfigValue("COMMON", "Password", null));
        assertTrue(App.drawn(home._v).contains("FX2\n"));
        // and sends that file to the cam's storage (UploadUrlIni is unset).
        assertTrue(App.waitFor(() -> cam.received("sd/"), 5000));
    }

    /** Job 3: CONNECT off the cam's Wi-Fi opens model selection and sends nothing. */
    @Test
    public void connectOffCamWifiOpensRegister() throws Exception {
        startHome("HomeNet");
        App.tapTop(Sec1Home.TAG_BTN_CONNECT + 1);
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec4Register, 5000));
        // Off the cam's Wi-Fi no request is sent at all.
        assertTrue(cam.requests.isEmpty());
    }

    /** Job 4: the disconnect alert's OK closes the screens above home, tells the cam, and redraws home disconnected. */
    @Test
    public void disconnect() throws Exception {
        Sec1Home home = connect();
        // The same CONNECT tag, tapped while connected, asks to disconnect.
        App.tapTop(Sec1Home.TAG_BTN_CONNECT + 1);
        alertOk("Disconnect from the dashcam?");
        // The cam hears the disconnect, and the config is dropped separately, so there are two
        // waits.
        assertTrue(App.waitFor(() -> !cam.connected, 5000));
        assertTrue(App.waitFor(() -> !DeviceController.isConfigLoaded(), 5000));
        // Lets the closing screens run for 700 ms before checking that home is on top.
        App.idle(700);
        assertSame(home, Section.getCurrentSection());
        String drawn = App.drawn(home._v);
        assertTrue(drawn, drawn.contains("CONNECT") && drawn.contains("Select Dash Cam Model"));
    }

    /** Job 5: back on home while connected asks first; OK disconnects and finishes. */
    @Test
    public void exitWhenConnected() throws Exception {
        connect();
        main.onBackPressed();
        // Back while connected must not finish at once; it raises the exit alert first.
        assertFalse(main.isFinishing());
        alertOk("Exit the app?");
        // OK both ends the cam connection and finishes main.
        assertTrue(App.waitFor(() -> main.isFinishing() && !cam.connected, 5000));
    }

    /** Job 5: back on home while not connected finishes at once. */
    @Test
    public void exitWhenNotConnected() throws Exception {
        startHome(App.CAM_SSID);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // No alert was shown, and since nothing connected, the cam received no request.
        assertNull(Section._alertView);
        assertTrue(cam.requests.isEmpty());
    }

    /** Job 6: the phone leaves the cam's Wi-Fi: the top section's alert tells so, and its OK returns home disconnected. */
    @Test
    public void lostWifi() throws Exception {
        // With the default password Sec5WifiPopup comes up after connect, so the Wi-Fi loss is
        // tested with that popup on top.
        defaultPassword();
        Sec1Home home = connect();
        assertTrue(Section.getCurrentSection() instanceof Sec5WifiPopup);
        loseWifi(home);
    }

    /** Job 6 on the menu and on the start-up information page (home connected under it): OK returns home disconnected. */
    @Test
    public void lostWifiOnMenuAndInformationPage() throws Exception {
        // Writing 0 leaves w1_nmi unset, so the start puts the information page Sec5WifiPassword
        // over home.
        RuntimeEnvironment.getApplication().getSharedPreferences("IROADX", 0).edit().putInt("w1_nmi", 0).commit();
        Sec1Home home = startHome(App.CAM_SSID);
        assertTrue(Section.getCurrentSection() instanceof Sec5WifiPassword);
        // The page covers home; home connects under it (its CONNECT handler, as its touch listener calls it).
        App.press(home, Sec1Home.TAG_BTN_CONNECT + 1);
        assertTrue(App.waitFor(() -> DeviceController.isConfigLoaded() && cam.recording && Section._waiter == null, 15000));
        assertTrue(Section.getCurrentSection() instanceof Sec5WifiPassword);
        loseWifi(home);
        // Rejoins the cam's Wi-Fi and reconnects, then opens the menu to repeat the loss there.
        App.wifi(App.CAM_SSID);
        App.connect(cam);
        App.tapTop(Sec1Home.TAG_BTN_MENU + 1);
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec6Menu, 3000));
        loseWifi(home);
    }

    /** The phone leaves the cam's Wi-Fi; the alert's OK closes the screens above home, tells the cam, and redraws home disconnected. */
    void loseWifi(Sec1Home home) {
        // Leaving the cam's Wi-Fi alone raises the alert; nothing is tapped.
        App.wifi("HomeNet");
        alertOk("Dash cam has been disconnected.");
        assertTrue(App.waitFor(() -> Section.getCurrentSection() == home && !DeviceController.isConfigLoaded(), 5000));
        assertTrue(App.waitFor(() -> !cam.connected, 5000));
        assertTrue(App.drawn(home._v).contains("CONNECT"));
    }

    /** Job 7: after a connect with the default password, the popup shows; the checkbox toggles w1_nmw, Later closes. */
    @Test
    public void defaultPasswordPopupLater() throws Exception {
        defaultPassword();
        Sec1Home home = connect();
        assertTrue(Section.getCurrentSection() instanceof Sec5WifiPopup);
        // The checkbox toggles: the first tap sets w1_nmw to 1, the second sets it back to 0.
        App.tapTop(Sec5WifiPopup.TAG_BTN_NO_MORE_WIFIPASSPHRASE);
        assertEquals(1, AppConfig.getPrefInt("w1_nmw"));
        App.tapTop(Sec5WifiPopup.TAG_BTN_NO_MORE_WIFIPASSPHRASE);
        assertEquals(0, AppConfig.getPrefInt("w1_nmw"));
        App.tapTop(Sec5WifiPopup.TAG_BTN_CLOSE);
        assertTrue(App.waitFor(() -> Section.getCurrentSection() == home, 3000));
    }

    /** Job 7: "Change" opens the Wi-Fi settings page with the tree file's entries (a blank line in it is skipped). */
    @Test
    public void defaultPasswordPopupChange() throws Exception {
        defaultPassword();
        connect();
        App.tapTop(Sec5WifiPopup.TAG_BTN_WIFISETTINGS);
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec3SettingsSub, 3000));
        // The settings section keeps its page's tree node in _obj, and the node's name is the
        // localized page title.
        AppConfig.TreeNode page = (AppConfig.TreeNode) Section.getCurrentSection()._obj;
        assertEquals(AppConfig.localize("Wi-Fi 설정"), page.name);
        List<String> entries = new ArrayList<>();
        for (AppConfig.TreeNode entry : page.children) entries.add(entry.name);
        // Five entries in file order; the blank line in the tree file produces none.
        assertEquals(Arrays.asList("Wi-Fi password", "SSID", "Password", "Change Wi-Fi password", "Dash cam list"), entries);
        assertNull(Section.getSectionByClass(Sec5WifiPopup.class));
    }

    /** Job 1 on a cam Wi-Fi named with the prefix alone (no underscore, so no firmware folder): home draws connected. */
    @Test
    public void connectOnCamWifiWithoutUnderscore() throws Exception {
        // IROAD alone, with no underscore, still counts as the cam's Wi-Fi.
        Sec1Home home = startHome("IROAD");
        App.connect(cam);
        assertTrue(App.drawn(home._v).contains("Connect to Another Device"));
    }
}
