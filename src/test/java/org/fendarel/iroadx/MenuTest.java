/*
 * Drives the menu, the support sheet, the firmware pages and the start-up update check through
 * Robolectric, with a DashCam for the cam's side and MakerServers for the FTP and update servers,
 * whose ports and FTP user are read from the asset Config.txt. Helpers build each world in a fixed
 * order: cam() fills a temporary SD folder before App.cam, startConnected sets the cam's Wi-Fi,
 * starts Main and then connects, and firmwareOnServerThenStart puts .rom files on the FTP side
 * before starting off Wi-Fi. Before pressing, tests wait for both the right section on top and its
 * _tappable flag, because sections arrive through transitions. stop() shuts down the cam and any
 * maker servers after each test.
 */
package org.fendarel.iroadx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.DashCam;
import standin.MakerServers;

/** Menu, support sheet, firmware download and update, the update list at start, NewHomeActivity, ChoiceActionSheet. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Holds the SD folder and the maker's folder; JUnit removes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    DashCam cam;
    MakerServers maker;

    @After
    public void stop() {
        App.stop(cam);
        // maker is only set by maker(), so tests that never call it leave it null.
        if (maker != null) maker.stop();
    }

    /** A Config.txt value, as the app reads it. */
    static String config(String key) throws IOException {
        // A relative path, resolved against the working directory the tests run in.
        for (String line : Files.readAllLines(new File("src/main/assets/txt/Config.txt").toPath()))
            if (line.toLowerCase().startsWith(key.toLowerCase() + " ")) return line.substring(key.length() + 1).trim();
        // No matching line gives null.
        return null;
    }

    /** The maker's servers on the ports Config.txt names: FTP with its user, and the update server. */
    MakerServers maker() throws Exception {
        // Keeps the digits after the last colon, allowing one trailing slash: a value ending in
        // ":8080/" yields 8080. Without a port the string stays whole and parseInt throws.
        int http = Integer.parseInt(config("UpdateListUrl").replaceAll(".*:(\\d+)/?$", "$1"));
        // The field is assigned as it is returned, so stop() can shut the servers down.
        return maker = new MakerServers(tmp.newFolder("maker"))
                .startFtp(Integer.parseInt(config("FirmwareFtpPort")), config("FirmwareFtpId"), config("FirmwareFtpPassword"))
                .startHttp(http);
    }

    /** The cam stand-in, recording, with one recording, reporting model FX2 as the app's model names (menu, firmware files) have it. */
    DashCam cam() throws IOException {
        // The cam gets one 16-byte recording under a normal folder.
        File sd = tmp.newFolder("sd");
        new File(sd, "normal").mkdir();
        Files.write(new File(sd, "normal/REC_20240131_123456F.mp4").toPath(), new byte[16]);
        cam = App.cam(sd);
        // The Model is set in the cam's config section, so the menu and the firmware files both
        // see FX2.
        cam.config.get("config").put("Model", "FX2");
        cam.recording = true;
        return cam;
    }

    /** Whether mobile data is up (Wi-Fi follows App.wifi). */
    static void mobile(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Robolectric shadow replaces only the mobile network's info, setting both its
        // detailed state and its state; Wi-Fi is left to App.wifi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    static boolean onTop(Class<?> c) {
        // isInstance, so a subclass on top also counts, and a null current section gives false.
        return c.isInstance(Section.getCurrentSection());
    }

    Main startConnected() throws IOException {
        // The cam comes first, then the Wi-Fi name, then the start, so Main starts already on the
        // cam's network; App.connect then completes the connect.
        cam();
        App.wifi(App.CAM_SSID);
        Main main = App.start();
        App.connect(cam);
        return main;
    }

    Section openMenu() {
        // Pressed on whichever section is on top, so callers must be on home.
        App.press(Section.getCurrentSection(), Sec1Home.TAG_BTN_MENU + 1);
        // Also waits for _tappable, so the presses that follow reach a menu that has finished
        // opening.
        boolean ok = App.waitFor(() -> onTop(Sec6Menu.class) && Section.getCurrentSection()._tappable, 3000);
        // On failure the message shows the section stack, the flag and, if a cam exists, its
        // requests.
        assertTrue(Section._stack + " " + Section.getCurrentSection()._tappable + (cam == null ? "" : cam.requests.toString()), ok);
        return Section.getCurrentSection();
    }

    /** Job 1: the menu names the connected cam and opens each screen; the back icon closes it. */
    @Test
    public void menuShowsModelAndOpensItsScreens() throws Exception {
        Main main = startConnected();
        Section menu = openMenu();
        // IROAD FX2 comes from the Model set in cam().
        assertTrue(App.texts(menu._v).toString(), App.texts(menu._v).contains("IROAD FX2"));

        App.press(menu, Sec6Menu.TAG_BTN_LIVE);
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityVlc.class.getName(), live.getComponent().getClassName());

        // Parallel arrays: the i-th tag must open the i-th screen class.
        int[] tags = {Sec6Menu.TAG_BTN_PLAYBACK, Sec6Menu.TAG_BTN_SET, Sec6Menu.TAG_BTN_DOWNLOAD};
        Class<?>[] screens = {Sec2ArchiveMem.class, Sec3Settings.class, Sec2Archive.class};
        for (int i = 0; i < tags.length; i++) {
            App.press(menu, tags[i]);
            // Copied into a local because the lambda below cannot capture the changing i.
            Class<?> screen = screens[i];
            assertTrue(screen.getSimpleName(), App.waitFor(() -> onTop(screen), 5000));
            // Lets the screen settle for 1.5 s before back; the menu must then be on top and
            // tappable again before the next press.
            App.idle(1500);
            main.onBackPressed();
            assertTrue(screen.getSimpleName() + " back", App.waitFor(() -> Section.getCurrentSection() == menu && menu._tappable, 5000));
        }

        // Firmware Download: firmwareDownloadFromMenu and firmwareDownloadOnCamWifiAlerts.
        App.press(menu, Sec6Menu.TAG_BTN_BACK + 1);
        assertTrue(App.waitFor(() -> onTop(Sec1Home.class), 3000));
    }

    /** Job 1: without a cam the menu asks to connect, and Connect opens the register screen. */
    @Test
    public void menuAsksToConnectWhenNoCam() {
        // No Wi-Fi, so no cam is connected.
        App.wifi(null);
        App.start();
        Section menu = openMenu();
        assertTrue(App.texts(menu._v).toString(), App.texts(menu._v).contains("Connect to") && App.texts(menu._v).contains("Connect"));
        App.press(menu, Sec6Menu.TAG_BTN_CONNECT);
        assertTrue(App.waitFor(() -> onTop(Sec4Register.class), 3000));
    }

    /** Job 2: the support sheet shows html/Support.txt, and OK closes it. */
    @Test
    public void supportSheetShowsPageAndOkCloses() {
        App.wifi(null);
        App.start();
        Section.pushSectionByClass(Sec4Support.class, Section.Transition.CUSTOM, null); // as Sec1Home's bottom button does
        assertTrue(App.waitFor(() -> onTop(Sec4Support.class) && Section.getCurrentSection()._tappable, 3000));
        Section sheet = Section.getCurrentSection();
        WebView page = App.find(sheet._v, WebView.class);
        assertNotNull(page);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The loaded HTML must equal Support.txt after token resolution against the sheet's HTML
        // root, and it must not be empty.
        assertEquals(DeviceController.resolveStringTokens("html/Support.txt", Sec4Support.SupportStyle.customHtmlRoot), html);
        assertFalse(html.isEmpty());
        App.press(sheet, Sec4Support.TAG_BUTTON);
        assertTrue(App.waitFor(() -> onTop(Sec1Home.class), 3000));
    }

    /** Job 3: off the cam's Wi-Fi, the firmware page lists the model's .rom files and downloads the chosen one. */
    @Test
    public void firmwareDownloadFromMenu() throws Exception {
        byte[] rom = firmwareOnServerThenStart();
        Section menu = openMenu();
        App.press(menu, Sec6Menu.TAG_BTN_FIRMWARE);
        downloadListedRom(rom);
    }

    /** The FX2 .rom (and an FX1 one) on the FTP stand-in, the phone off any Wi-Fi with the cam's last connection remembered. */
    byte[] firmwareOnServerThenStart() throws Exception {
        maker();
        // The bytes are only compared after the download, so any content works.
        byte[] rom = "FX2 firmware 1.06.2".getBytes(StandardCharsets.US_ASCII);
        maker.putFirmware("FX2", "A", "FX2_v1.06.2.rom", rom);
        // An FX1 file of the same type is there to be left out of the FX2 list.
        maker.putFirmware("FX1", "A", "FX1_v1.00.9.rom", rom);
        App.wifi(null);
        App.start();
        // Type A matches the folder the .rom files were put under.
        AppConfig.putPrefString("last_ssid", App.CAM_SSID); // from the last connection to the cam
        AppConfig.putPrefString("last_type", "A");
        return rom;
    }

    /** On the firmware page just pushed: only the model's .rom is listed; tapping it downloads it into the phone's firmware folder. */
    static void downloadListedRom(byte[] rom) throws IOException {
        assertTrue(App.waitFor(() -> onTop(Sec6MenuFirmware.class), 3000));
        Sec6MenuFirmware page = (Sec6MenuFirmware) Section.getCurrentSection();
        // The list is fetched from the FTP side, so this waits up to 20 s.
        assertTrue(App.waitFor(() -> !page._listFiles.isEmpty() && page._tappable, 20000));
        // Only the FX2 file is listed; the FX1 one is filtered out.
        assertEquals(List.of("FX2_v1.06.2.rom"), page._listFiles);
        assertTrue(App.texts(page._v).contains("FX2_v1.06.2.rom"));

        // The base tag is the first row, here the only file.
        App.press(page, Sec6MenuFirmware.TAG_BTN_FILE_BASE);
        assertTrue(App.waitFor(() -> onTop(Sec5UpAndDown.class), 3000));
        Sec5UpAndDown popup = (Sec5UpAndDown) Section.getCurrentSection();
        assertTrue(App.waitFor(() -> popup._labelProgress.getText().toString().equals("Latest firmware version downloaded."), 10000));
        // The download lands in the app's data folder under IROADX/firmware and the model name.
        File local = new File(RuntimeEnvironment.getApplication().getDataDir(), "IROADX/firmware/FX2/FX2_v1.06.2.rom");
        assertArrayEquals(rom, Files.readAllBytes(local.toPath()));
        App.press(popup, Sec5UpAndDown.TAG_BUTTON);
        assertTrue(App.waitFor(() -> onTop(Sec6MenuFirmware.class), 3000));
    }

    /** Job 3: the app settings' Firmware download row (off the cam's Wi-Fi) opens the firmware page, and the chosen .rom arrives. */
    @Test
    public void firmwareDownloadFromAppSettings() throws Exception {
        byte[] rom = firmwareOnServerThenStart();
        Section home = Section.getCurrentSection();
        // A bare view is enough, since it only has to carry the tag handed to buttonTapped.
        View bottom = new View(home._v.getContext());
        bottom.setTag(Sec1Home.TAG_BTN_BOTTOM_BASE + 30 + 1);
        home.buttonTapped(bottom); // the app settings' bottom button: its handler runs, though nothing draws the button
        assertTrue(App.waitFor(() -> onTop(Sec3SettingsSub.class) && Section.getCurrentSection()._tappable, 3000));
        Sec3SettingsSub settings = (Sec3SettingsSub) Section.getCurrentSection();
        int row = 0;
        while (!String.join("\t", settings.getData((AppConfig.TreeNode) settings._stringList.children.get(row), 0)).endsWith(Sec3SettingsSub.TYPE_SUB_DOWNLOAD_FIRMWARE)) row++;
        // Row tags are TAG_BTN_MENU_BASE plus the row index.
        App.press(settings, Sec3SettingsSub.TAG_BTN_MENU_BASE + row);
        downloadListedRom(rom);
    }

    /** Job 3: on the cam's Wi-Fi, without internet, the menu's alert shows instead of the page. */
    @Test
    public void firmwareDownloadOnCamWifiAlerts() throws Exception {
        // Mobile data is down and the phone will be on the cam's Wi-Fi, so there is no internet
        // path.
        mobile(false);
        Section menu = startConnectedMenu();
        App.press(menu, Sec6Menu.TAG_BTN_FIRMWARE);
        // The alert must be up within 300 ms, with the menu still on top under it.
        App.idle(300);
        assertEquals("Please check your internet connection.|You can only download via Wi-Fi or mobile data.", App.alertText());
        assertTrue(onTop(Sec6Menu.class));
    }

    Section startConnectedMenu() throws IOException {
        startConnected();
        return openMenu();
    }

    /** Job 3: a download that fails reports it and leaves no file that could be offered as firmware. */
    @Test
    public void failedFirmwareDownloadLeavesNoFile() throws Exception {
        maker();
        // Three bytes are enough, since the file is deleted before the download.
        maker.putFirmware("FX2", "A", "FX2_v1.06.2.rom", new byte[]{1, 2, 3});
        App.wifi(null);
        App.start();
        AppConfig.putPrefString("last_ssid", App.CAM_SSID);
        AppConfig.putPrefString("last_type", "A");
        Section menu = openMenu();
        App.press(menu, Sec6Menu.TAG_BTN_FIRMWARE);
        assertTrue(App.waitFor(() -> onTop(Sec6MenuFirmware.class), 3000));
        Sec6MenuFirmware page = (Sec6MenuFirmware) Section.getCurrentSection();
        assertTrue(App.waitFor(() -> !page._listFiles.isEmpty() && page._tappable, 20000));
        // Removed after listing, so the listing succeeds and the download fails.
        new File(maker.root, "firmware/FX2/A/FX2_v1.06.2.rom").delete(); // gone from the server meanwhile
        App.press(page, Sec6MenuFirmware.TAG_BTN_FILE_BASE);
        assertTrue(App.waitFor(() -> "Connection is unstable. Please try again later.".equals(App.alertText()), 10000));
        // No partial file may remain where the firmware page would offer it.
        assertFalse(new File(RuntimeEnvironment.getApplication().getDataDir(), "IROADX/firmware/FX2/FX2_v1.06.2.rom").exists());
    }

    /** Job 4: a newer .rom on the phone is offered on connecting; Update uploads it to the cam, which reboots. */
    @Test
    public void firmwareUpdateOfferedOnConnect() throws Exception {
        // The .rom is placed in the phone's firmware folder before connecting, so the offer comes
        // with the connect.
        byte[] rom = "FX2 firmware 1.06.2 for the cam".getBytes(StandardCharsets.US_ASCII);
        File local = new File(RuntimeEnvironment.getApplication().getDataDir(), "IROADX/firmware/FX2/FX2_v1.06.2.rom");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), rom);
        startConnected();
        // The offer names the file's version in parentheses, newer than the one the cam reports.
        assertTrue(App.waitFor(() -> App.alertText() != null && App.alertText().contains("(1.06.2)"), 5000));
        // OK on the offer opens the upload popup.
        App.answer(true);
        assertTrue(App.waitFor(() -> onTop(Sec5UpAndDown.class), 3000));
        Sec5UpAndDown popup = (Sec5UpAndDown) Section.getCurrentSection();
        assertTrue(App.waitFor(() -> "Firmware update completed.|Restarting the dash cam.".equals(App.alertText()), 10000));
        // The cam received the file under its own name, byte for byte, and then rebooted once.
        assertEquals("FX2_v1.06.2.rom", cam.uploadedName);
        assertArrayEquals(rom, cam.uploaded);
        assertTrue(App.waitFor(() -> cam.reboots == 1, 5000));
        // The popup's label still shows the updating text while the completion alert is up.
        assertTrue(popup._labelProgress.getText().toString().startsWith("Updating firmware…"));
        // OK on the completion alert ends with a disconnect request to the cam.
        App.answer(true);
        assertTrue(App.waitFor(() -> cam.received("disconnect"), 3000));
    }

    /** Job 4: an empty .rom is uploaded as it is, and the update comes to its end. */
    @Test
    public void emptyFirmwareUploadEnds() throws Exception {
        File local = new File(RuntimeEnvironment.getApplication().getDataDir(), "IROADX/firmware/FX2/FX2_v1.06.2.rom");
        local.getParentFile().mkdirs();
        // With zero bytes the upload must still complete, sending an empty body.
        Files.write(local.toPath(), new byte[0]);
        startConnected();
        assertTrue(App.waitFor(() -> App.alertText() != null && App.alertText().contains("(1.06.2)"), 5000));
        App.answer(true);
        assertTrue(App.waitFor(() -> "Firmware update completed.|Restarting the dash cam.".equals(App.alertText()), 10000));
        assertArrayEquals(new byte[0], cam.uploaded);
    }

    /** Job 4: Sec3SettingsInfo offers the newer .rom too; Cancel on the offer uploads nothing. */
    @Test
    public void firmwareUpdateOfferFromSettingsInfoCancel() throws Exception {
        File local = new File(RuntimeEnvironment.getApplication().getDataDir(), "IROADX/firmware/FX2/FX2_v1.06.2.rom");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), new byte[]{7, 7, 7});
        startConnected();
        // The first alert is the offer made on connect.
        assertTrue(App.waitFor(() -> App.alertText() != null, 5000));
        App.answer(false); // Cancel on the connect offer
        assertTrue(App.waitFor(() -> Section._alertView == null, 3000));
        Section.pushSectionByClass(Sec3SettingsInfo.class, Section.Transition.RIGHT, ""); // as the settings' system info row does
        assertTrue(App.waitFor(() -> onTop(Sec3SettingsInfo.class) && Section.getCurrentSection()._tappable, 3000));
        Section info = Section.getCurrentSection();
        App.press(info, Sec3SettingsInfo.TAG_BTN_FIRMWARE_UPDATE);
        // No wait: the offer is up right after the press.
        assertTrue(App.alertText().contains("(1.06.2)"));
        App.answer(false);
        // Waits a second to make sure nothing starts after Cancel: still on the info page, and
        // nothing uploaded.
        App.idle(1000);
        assertTrue(onTop(Sec3SettingsInfo.class));
        assertNull(cam.uploaded);
    }

    /**
     * Job 5: at start the update list is fetched, saved, and each missing file downloaded before home, the progress bar
     * filling its background and no more; at the next start only the file whose MD5 differs is fetched again.
     */
    @Test
    public void updateListAtStartDownloadsChangedFiles() throws Exception {
        maker();
        byte[] fw = "new firmware".getBytes(StandardCharsets.US_ASCII);
        maker.putUpdate("Upgrade", "FX2_v1.06.2.rom", fw);
        maker.putUpdate("Manual", "manual.pdf", "manual".getBytes(StandardCharsets.US_ASCII));
        App.wifi(null);
        // A one-element array, so the lambda can store the section it finds.
        Sec0Start[] intro = {null};
        // The intro section, once Main has pushed it (after its own post from onCreate).
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostCreated(Activity a, Bundle b) { ((Main) a)._viewTop.post(() -> intro[0] = (Sec0Start) Section.getSectionByClass(Sec0Start.class)); }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
        App.start();
        // The background's width is the bar's full width.
        int full = intro[0]._vgProgressBackground.getLayoutParams().width;
        // Waits for the bar to reach full, idles 1 s, then checks it is exactly full, so it never
        // grows past its background.
        App.waitFor(() -> intro[0]._vgProgress.getLayoutParams().width >= full, 5000);
        App.idle(1000);
        assertEquals(full, intro[0]._vgProgress.getLayoutParams().width);
        // The first request to the update server is the list query.
        assertTrue(maker.requests.get(0).startsWith("?l="));
        // The list is saved as update.ini, and each listed file is saved under its section's
        // folder.
        File ini = DeviceController.getUpdateFile(null, "update.ini");
        assertTrue(AppConfig.readText(ini).contains("[Upgrade]"));
        assertArrayEquals(fw, Files.readAllBytes(DeviceController.getUpdateFile(null, "Upgrade", "FX2_v1.06.2.rom").toPath()));
        assertTrue(DeviceController.getUpdateFile(null, "Manual", "manual.pdf").exists());
        assertTrue(maker.requests.contains("updates/Upgrade/FX2_v1.06.2.rom"));

        File manual = DeviceController.getUpdateFile(null, "Manual", "manual.pdf");
        // Changing the local manual makes its MD5 differ from the listed one; the firmware file is
        // left alone.
        Files.write(manual.toPath(), "changed".getBytes(StandardCharsets.US_ASCII));
        maker.requests.clear();
        App.start();
        assertTrue(onTop(Sec1Home.class));
        // The second start makes only two requests: the list and the changed manual.
        assertEquals(2, maker.requests.size());
        assertTrue(maker.requests.get(0).startsWith("?l="));
        assertEquals("updates/Manual/manual.pdf", maker.requests.get(1));
        // The manual holds the server's content again, and the firmware file is unchanged.
        assertEquals("manual", AppConfig.readText(manual));
        assertArrayEquals(fw, Files.readAllBytes(DeviceController.getUpdateFile(null, "Upgrade", "FX2_v1.06.2.rom").toPath()));
    }

    /** Job 5: when the update server does not answer, the start goes on to home at once. */
    @Test
    public void updateListServerDownGoesHome() {
        // No maker servers run here, so the update list request gets no answer.
        App.wifi(null);
        long t = System.currentTimeMillis();
        App.start();
        assertTrue(onTop(Sec1Home.class));
        // The start must reach home in under 8 s.
        assertTrue(System.currentTimeMillis() - t < 8000);
    }

    /** Job 6: the system starts NewHomeActivity, which shows new_home_page. */
    @Test
    public void newHomeActivityShowsItsPage() {
        // Robolectric's setup() creates, starts and resumes the activity.
        NewHomeActivity activity = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        assertEquals(1, ((ViewGroup) content).getChildCount());
        // Inflated separately only to compare its root view's class with the activity's single
        // content child.
        View page = android.view.LayoutInflater.from(activity).inflate(R.layout.new_home_page, null);
        assertEquals(page.getClass(), ((ViewGroup) content).getChildAt(0).getClass());
    }

    /** Job 7: a section's actionSheet2 shows the items, a tap returns the item, and the X returns the title. */
    @Test
    public void choiceActionSheetReturnsTappedItem() {
        App.wifi(null);
        Main main = App.start();
        List<String> returned = new ArrayList<>();
        // A bare section whose actionSheetReturned logs the tag and the item.
        Section caller = new Section() {
            @Override
            void actionSheetReturned(int tag, String item) {
                returned.add(tag + ":" + item);
            }
        };
        // Tag 500 comes back with every answer.
        caller.actionSheet2(500, new String[]{"One", "Two"}, "Pick");
        ChoiceActionSheet sheet = Section._actionSheet2;
        assertTrue(App.texts(sheet._v).containsAll(List.of("Pick", "One", "Two")));
        assertTrue(sheet._v.isShown());
        App.idle(300);
        // Button tag 101 is the second item, as "500:Two" shows; tag 99 below is the X, which
        // returns the title.
        App.press(sheet, 101);
        assertTrue(App.waitFor(() -> Section._actionSheet2 == null, 3000));
        assertEquals(List.of("500:Two"), returned);

        caller.actionSheet2(500, new String[]{"One", "Two"}, "Pick");
        App.idle(300);
        App.press(Section._actionSheet2, 99);
        assertTrue(App.waitFor(() -> Section._actionSheet2 == null, 3000));
        assertEquals(List.of("500:Two", "500:Pick"), returned);

        caller.actionSheet2(500, new String[]{"One", "Two"}, "Pick");   // back closes the sheet as X does; home stays
        App.idle(300);
        // Back goes to the sheet first: it returns the title, and main stays open on home.
        main.onBackPressed();
        assertTrue(App.waitFor(() -> Section._actionSheet2 == null, 3000));
        assertEquals(List.of("500:Two", "500:Pick", "500:Pick"), returned);
        assertTrue(!main.isFinishing() && Section.getCurrentSection() instanceof Sec1Home);
    }
}
