/*
 * Runs the cam settings screens under Robolectric against a DashCam serving a temporary SD folder.
 * @Before seeds that folder with one recording and puts a model and firmware version in the cam's
 * config. connect and openSettings start the app lazily through the main field, and @After stops
 * the cam. Tests open groups by tag and change values by taps, typing, list and sheet choices and
 * alert answers. They check both DeviceController's local config and what the cam received or
 * stores. Local helpers find views by tag and call Section.buttonTapped directly, idling after
 * each call so transitions and requests settle before the next assertion.
 */
package org.fendarel.iroadx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import standin.DashCam;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A fresh folder per test; its sd subfolder becomes the cam's storage.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    DashCam cam;
    /**
     * Null until connect runs; openSettings connects only while it is null, and the format test
     * clears it to force a fresh start.
     */
    Main main;

    @Before
    public void startCam() throws Exception {
        File sd = tmp.newFolder("sd");
        // One one-byte file under REC gives the format test something to delete.
        new File(sd, "REC").mkdirs();
        java.nio.file.Files.write(new File(sd, "REC/REC_2024_01_01_10_00_00.mp4").toPath(), new byte[]{1});
        // The phone is on the cam's network before the app starts.
        App.wifi(App.CAM_SSID);
        cam = App.cam(sd);
        // A cam's get_all carries its model and firmware version in [config] too (the app's own
        // txt/setup.ini does); Sec3SettingsInfo and the firmware check read them there.
        cam.config.get("config").put("Model", "FX2");
        cam.config.get("config").put("Version", "1.06.1");
    }

    /** Starts the app and taps CONNECT, as a user does on the cam's Wi-Fi, until the cam's config is loaded. */
    void connect() {
        main = App.start();
        App.connect(cam);
    }

    @After
    public void stop() {
        App.stop(cam);
    }

    // ---- helpers ----
    /** Taps the button with the tag inside the view tagged parentTag. */
    static void tapIn(int parentTag, int tag) {
        Section s = Section.getCurrentSection();
        // The button's tag may repeat in other columns, so the search is scoped to the view tagged
        // parentTag first.
        View v = find(find(s._v, parentTag), tag);
        assertNotNull(v);
        s.buttonTapped(v);
        App.idle(300);
    }

    /** Types into an edit field one character at a time, as a keyboard does. */
    static void type(android.widget.EditText field, String text) {
        // Appending per character makes the field's input handling see each keystroke, as it would
        // from a keyboard, rather than one pasted block.
        for (char c : text.toCharArray()) field.getText().append(String.valueOf(c));
    }

    /** Chooses row i of the open action sheet. */
    static void sheet(int i) {
        // Sheet rows carry tags from 100 up, so row i is tag 100 + i.
        ButtonActionSheet a = (ButtonActionSheet) Section._actionSheet;
        assertNotNull("an action sheet", a);
        a.buttonTapped(find(a._v, 100 + i));
        // Waits up to 3 s until a different sheet, or none, is up, so the next step does not act
        // on the closing sheet.
        App.waitFor(() -> Section._actionSheet != a, 3000);
        App.idle(300);
    }

    static void push(String tree) {
        // Loads a page tree from a file and pushes it directly, bypassing the settings menu; this
        // is how the Wi-Fi and app settings pages are reached.
        AppConfig.TreeNode page = AppConfig.loadTree(tree);
        Section.getCurrentSection().pushSectionByClass(Sec3SettingsSub.class, Section.Transition.RIGHT, page);
        App.idle(600);
        assertTrue(Section.getCurrentSection() instanceof Sec3SettingsSub);
    }

    Sec3Settings openSettings() {
        if (main == null) connect();
        tap(Sec1Home.TAG_BTN_MENU + 31);
        // The page counts as ready only once it is on top and its waiter has gone, allowing 8 s.
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec3Settings && Section._waiter == null, 8000));
        return (Sec3Settings) Section.getCurrentSection();
    }

    /** The deepest view with the tag (the touch target inside a card), as a finger reaches it. */
    static View find(View v, int tag) {
        // Children are searched last to first and before the view itself, so when a card and its
        // inner target share a tag, the inner, topmost-drawn one is returned.
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) v).getChildAt(i), tag);
                if (f != null) return f;
            }
        return Integer.valueOf(tag).equals(v.getTag()) ? v : null;
    }

    static void tap(int tag) {
        Section s = Section.getCurrentSection();
        View v = find(s._v, tag);
        // The failure message names the tag and the section, so a missing button shows where the
        // search happened.
        assertNotNull("view " + tag + " on " + s.getClass().getSimpleName(), v);
        // Goes straight to the section's handler rather than a touch event, then idles 600 ms for
        // any transition.
        s.buttonTapped(v);
        App.idle(600);
    }

    /** Opens group n of the device settings and returns its page. */
    Sec3SettingsSub openGroup(int n) {
        openSettings();
        // Groups are tagged by offset n from TAG_BTN_MENU_BASE.
        tap(Sec3Settings.TAG_BTN_MENU_BASE + n);
        assertTrue(Section.getCurrentSection() instanceof Sec3SettingsSub);
        return (Sec3SettingsSub) Section.getCurrentSection();
    }

    static void back() {
        Section.onBackPressed();
        App.idle(600);
    }

    String config(String key) {
        // Reads the app's local copy of the cam config, not the cam itself; absent keys come back
        // null.
        return DeviceController.getConfigValue("config", key, null);
    }

    /** Job 1: the Settings tile opens the groups with recording off; a group shows the cam's values. */
    @Test
    public void opensSettingsAndAGroup() {
        cam.config.get("config").put("park_timer", "2");
        cam.config.get("config").put("park_rec_imp_use", "0");
        connect();
        Sec3Settings s = openSettings();
        // Opening the settings stops recording on the cam first.
        assertTrue(App.waitFor(() -> cam.received("rec?off"), 3000));
        List<String> t = App.texts(s._v);
        assertTrue(t.containsAll(java.util.Arrays.asList("Recording", "Parking Mode", "ADAS", "Time", "Video", "System", "Reset to factory settings")));
        tap(Sec3Settings.TAG_BTN_MENU_BASE + 1);
        Section sub = Section.getCurrentSection();
        assertTrue(sub instanceof Sec3SettingsSub);
        t = App.texts(sub._v);
        assertTrue(t.contains("Parking timer"));
        // The value shown in the row after a title is the next text in the list; the stored 2
        // reads as 6 hours.
        assertEquals("6 hours", t.get(t.indexOf("Parking timer") + 1));
        back();
        tap(Sec3Settings.TAG_BTN_MENU_BASE + 2);
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 7);      // the speed-unit list carries its own title
        t = App.texts(Section.getCurrentSection()._v);
        // The list's own title replaces the group's heading.
        assertTrue(t.toString(), t.contains("Speed unit") && t.contains("mph") && !t.contains("SYSTEM LANGUAGE SETTINGS"));
    }

    /** Job 2: a toggle, a num, a percent pair and a list choice are saved to the cam on OK, after which recording resumes. */
    @Test
    public void changesAndSavesToTheCam() throws Exception {
        openGroup(1);
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 3);      // Impact recording on -> off
        // The toggle changes the local copy at once; the cam is only written on save.
        assertEquals("0", config("park_rec_imp_use"));
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 7);      // Parking timer -> list
        assertTrue(Section.getCurrentSection() instanceof Sec3SettingsList);
        tap(Sec3SettingsList.TAG_BTN_MENU_BASE + 2);
        tap(Sec3SettingsList.TAG_BTN_BACK + 1);
        assertTrue(Section.getCurrentSection() instanceof Sec3SettingsSub);
        // Saved to compare with what the cam holds after the save.
        String timer = config("park_timer");
        assertEquals("2", timer);
        back();
        tap(Sec3Settings.TAG_BTN_MENU_BASE + 4);
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE);          // Front brightness 1 -> 2
        assertEquals("2", config("F_Brightness"));
        back();
        tap(Sec3Settings.TAG_BTN_MENU_BASE);
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 4);      // Normal recording +10
        // The two ratios move together and always sum to 100, so a rise of 10 in recording takes
        // 10 from event.
        String rec = DeviceController.getConfigValue("COMMON", "RecodeRatio", null), evt = DeviceController.getConfigValue("COMMON", "EventRatio", null);
        assertEquals(100, Integer.parseInt(rec) + Integer.parseInt(evt));
        back();
        // Leaving the settings with unsaved edits raises the save question.
        back();
        assertTrue(App.alertText(), App.alertText().startsWith("Settings have been changed"));
        App.answer(true);
        // The save goes out under rec?on_change_setup, and the cam then holds the new toggle
        // value.
        assertTrue(App.waitFor(() -> cam.received("rec?on_change_setup") && "0".equals(cam.get("config", "park_rec_imp_use")), 8000));
        assertEquals("2", cam.get("config", "F_Brightness"));
        assertEquals(timer, cam.get("config", "park_timer"));
        assertEquals(DeviceController.getConfigValue("COMMON", "RecodeRatio", null), cam.get("COMMON", "RecodeRatio"));
        assertEquals(evt, cam.get("config", "EventRatio"));
        // Recording resumes with a plain rec?on logged after the change-setup request, and the app
        // returns home.
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec1Home && cam.requests.lastIndexOf("rec?on") > cam.requests.indexOf("rec?on_change_setup"), 6000));
        File saved = AppConfig.getDocumentFile(AppConfig.getConfig("SetupUrl"));
        // The saved ini file records the edit in key = value form.
        assertTrue(AppConfig.readText(saved).contains("F_Brightness = 2"));
    }

    /** Job 2 in a right-to-left language: a grid card shows its own title and value, and a tap changes its own entry. */
    @Test
    public void rtlGridCardsShowAndChangeTheirOwnEntry() {
        java.util.Locale locale = java.util.Locale.getDefault();
        // The default locale is swapped for the test and restored in finally, so later tests in
        // the same JVM are unaffected.
        java.util.Locale.setDefault(new java.util.Locale("ar"));
        try {
            Sec3SettingsSub sub = openGroup(1);                                // right to left: the right-hand card, Recording
            View card = find(sub._v, Sec3SettingsSub.TAG_BTN_MENU_BASE + 4);  // Normal recording
            // The panel with the card's title and value is the grid child just before the card.
            ViewGroup grid = (ViewGroup) card.getParent(), panel = (ViewGroup) grid.getChildAt(grid.indexOfChild(card) - 1);
            List<String> t = App.texts(panel);
            // In right-to-left order the recording card's panel sits on the right half of the
            // grid.
            assertTrue(t.toString(), t.size() == 2 && t.get(0).equals("Normal recording") && t.get(1).endsWith("%") && panel.getX() > grid.getWidth() / 2f);
            int before = Integer.parseInt(DeviceController.getConfigValue("COMMON", "RecodeRatio", null));
            // Tapping the card view itself must change this card's own entry and not a
            // neighbour's.
            App.tap(card);
            assertTrue(Integer.parseInt(DeviceController.getConfigValue("COMMON", "RecodeRatio", null)) > before);
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    /** Job 2: Cancel on the save question discards the edits. */
    @Test
    public void cancelDiscards() {
        openGroup(4);
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE);
        back();
        back();
        // Cancel on the save question.
        App.answer(false);
        // The local value goes back to the cam's 1, not the edited 2.
        assertEquals("1", config("F_Brightness"));
        // Recording resumes after the last stop even though nothing was saved.
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec1Home && cam.requests.lastIndexOf("rec?on") > cam.requests.lastIndexOf("rec?off"), 6000));
        assertEquals("1", cam.get("config", "F_Brightness"));
    }

    /** Job 3: the info page shows driver, plate, model and version; a typed name (letters and digits, 20 at most) is stored and shown. */
    @Test
    public void infoShowsAndNamesAreStored() {
        openGroup(5);
        // A rom for FX2 1.07.0 in the app's firmware folder is newer than the cam's 1.06.1, so the
        // update button offers it.
        File rom = new File(main.getDataDir(), "IROADX/firmware/FX2/FX2_v1.07.0.rom");
        rom.getParentFile().mkdirs();
        AppConfig.writeFile(rom, "rom");
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 1);
        assertTrue(Section.getCurrentSection() instanceof Sec3SettingsInfo);
        List<String> t = App.texts(Section.getCurrentSection()._v);
        assertTrue(t.toString(), t.containsAll(java.util.Arrays.asList("Driver", "License Plate No.", "Model Name", "FX2", "Firmware Version", "1.06.1")));
        tap(Sec3SettingsInfo.TAG_BTN_FIRMWARE_UPDATE);   // Cancel on the update offer stays here
        assertTrue(App.alertText(), App.alertText().contains("1.07.0"));
        App.answer(false);
        assertTrue(Section.getCurrentSection() instanceof Sec3SettingsInfo);
        tap(Sec3SettingsInfo.TAG_BTN_NAME);
        Sec3SettingsName name = (Sec3SettingsName) Section.getCurrentSection();
        // Typing Kim-0123456789ABCDEFGHIJ stores Kim0123456789ABCDEFG: the hyphen is dropped and
        // the 20 characters that remain (Kim, ten digits, A to G) are kept.
        type(name._etText, "Kim-0123456789ABCDEFGHIJ");
        tap(Sec3SettingsName.TAG_BTN_OK + 1);
        assertTrue(Section.getCurrentSection() instanceof Sec3SettingsInfo);
        assertEquals("Kim0123456789ABCDEFG", config("NAME"));
        assertTrue(App.texts(Section.getCurrentSection()._v).contains("Kim0123456789ABCDEFG"));
        tap(Sec3SettingsInfo.TAG_BTN_CAR);
        type(((Sec3SettingsName) Section.getCurrentSection())._etText, "12AB3456");
        // The plate is set through the same name page with the other button.
        tap(Sec3SettingsName.TAG_BTN_OK + 1);
        assertTrue(App.texts(Section.getCurrentSection()._v).contains("12AB3456"));
        back();
        App.wifi("IROAD");                               // a cam SSID with no underscore names no firmware folder
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 1);
        // Reopening the info page looks the firmware folder up again from the new SSID, so the rom
        // no longer counts.
        assertTrue(App.texts(Section.getCurrentSection()._v).contains("Latest Version Installed"));
    }

    /** Job 4: the time zone list scrolls to its last zone; a manual time goes out with the next save; current_time is sent at once and closes; reboot sets auto_reboot_hour. */
    @Test
    public void timePagesSetTheCamTime() {
        openGroup(3);
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE);          // time zone: a fling to the list's end, then the last zone
        Sec3SettingsList zones = (Sec3SettingsList) Section.getCurrentSection();
        // Scrolls to the bottom so the last zone's row is laid out and tappable.
        zones._sv.scrollTo(0, zones._viewGroup.getHeight());
        App.idle(300);
        View last = find(zones._v, Sec3SettingsList.TAG_BTN_MENU_BASE + Sec3SettingsList.timezone.length - 1);
        App.tap(last);
        // The chosen zone is stored as its position in Sec3SettingsList.timezone, so the last one
        // is length - 1.
        assertEquals(String.valueOf(Sec3SettingsList.timezone.length - 1), config("localtime"));
        back();
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 2);      // auto reboot 03:00 -> 04:00
        assertTrue(Section.getCurrentSection() instanceof Sec3SettingsTime);
        tapIn(Sec3SettingsTime.TAG_BASE_DATE + 11, Sec3SettingsTime.TAG_BUTTON_UP);
        back();
        // 04:00 is stored as 400.
        assertEquals("400", config("auto_reboot_hour"));
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 1);      // current time, minute +1
        Sec3SettingsTime time = (Sec3SettingsTime) Section.getCurrentSection();
        // Steps the minute up unless it is 59, so it changes without wrapping; the new value is
        // then read from the page.
        tapIn(Sec3SettingsTime.TAG_BASE_DATE + 12, time._min < 59 ? Sec3SettingsTime.TAG_BUTTON_UP : Sec3SettingsTime.TAG_BUTTON_DOWN);
        String min = String.valueOf(time._min);
        back();
        App.answer(true);
        // The current time goes to the cam at once, and the page closes back to the group with no
        // waiter left.
        assertTrue(App.waitFor(() -> min.equals(cam.get("config", "min")) && Section.getCurrentSection() instanceof Sec3SettingsSub && Section._waiter == null, 8000));
        assertEquals("1", cam.get("config", "set"));
        // The cam received more requests after recording was last stopped.
        assertTrue(cam.requests.lastIndexOf("rec?off") < cam.requests.size() - 1);
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 4);      // manual date and time: hour +1
        time = (Sec3SettingsTime) Section.getCurrentSection();
        tapIn(Sec3SettingsTime.TAG_BASE_DATE + 3, Sec3SettingsTime.TAG_BUTTON_UP);
        java.util.Calendar c = java.util.Calendar.getInstance();
        // The manual time is read before leaving, since it is only held locally (pendingTime)
        // until the next save.
        c.setTime(time._time);
        back();
        assertNotNull(DeviceController.pendingTime);
        back();
        back();
        App.answer(true);
        // The hour is accepted from either the TIME or the config section of the cam.
        assertTrue(App.waitFor(() -> String.valueOf(c.get(java.util.Calendar.HOUR_OF_DAY)).equals(cam.get("TIME", "hour") != null ? cam.get("TIME", "hour") : cam.get("config", "hour"))
                && String.valueOf(c.get(java.util.Calendar.DAY_OF_MONTH)).equals(cam.get("config", "day")), 8000));
        assertEquals("400", cam.get("config", "auto_reboot_hour"));
    }

    /** Job 5: the device list shows each cam folder with its last-connected time; a row shows its password and is deleted after a confirm. */
    @Test
    public void deviceListShowsPasswordAndDeletes() throws Exception {
        connect();
        File other = AppConfig.getDocumentDir("Devices", "IROAD_QX2_9F9F");
        other.mkdirs();
        // A second device folder whose setup.ini carries its own password.
        AppConfig.writeFile(new File(other, "setup.ini"), "[MODEL]\nModel = IROAD_QX2\n[COMMON]\nPassword = abcdefgh12\n");
        push("txt/StructureWifiSettings.txt");
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 4);
        Sec3SettingsDevices devices = (Sec3SettingsDevices) Section.getCurrentSection();
        App.idle(300);
        List<String> t = App.texts(devices._viewList);
        assertTrue(t.toString(), t.contains(App.CAM_SSID) && t.contains("IROAD_QX2_9F9F"));
        // A last-connected time such as 2024. 01. 01. 10:00 matches this pattern.
        assertTrue(t.toString(), t.stream().anyMatch(x -> x.matches(".*\\d{4}\\. \\d\\d\\. \\d\\d\\. .*")));
        android.widget.ListView list = devices._viewList;
        // Row 1 is the second device.
        list.performItemClick(list.getChildAt(1), 1, 1);
        App.idle(300);
        // Sheet row 0 shows the device's password in an alert.
        sheet(0);
        assertTrue(App.alertText(), App.alertText().contains("IROAD_QX2_9F9F") && App.alertText().contains("abcdefgh12"));
        App.answer(false);
        list.performItemClick(list.getChildAt(1), 1, 1);
        App.idle(300);
        // Sheet row 1 deletes the device once the confirm is answered yes.
        sheet(1);
        App.answer(true);
        assertTrue(!other.exists());
        assertTrue(App.texts(devices._viewList).contains(App.CAM_SSID));
        assertTrue(!App.texts(devices._viewList).contains("IROAD_QX2_9F9F"));
    }

    /** Job 6: the ParkEventRatio row starts the ratio popup after its confirm; Save stores ratio x 10 and the row shows it. */
    @Test
    public void eventRatioIsStored() {
        Sec3SettingsSub sub = openGroup(1);
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 8);
        App.answer(true);
        android.content.Intent started = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Sec3SettingsEventRatio.class.getName(), started.getComponent().getClassName());
        // The popup is a separate activity, so it is built from the started intent and driven
        // directly.
        Sec3SettingsEventRatio popup = org.robolectric.Robolectric.buildActivity(Sec3SettingsEventRatio.class, started).setup().get();
        ((android.widget.SeekBar) popup.findViewById(R.id.seekBarEventRatio)).setProgress(3);
        popup.findViewById(R.id.btnSave).performClick();
        App.idle(300);
        assertEquals("30", config("ParkEventRatio"));
        assertTrue(popup.isFinishing());
        List<String> t = App.texts(sub._v);
        assertEquals("30%", t.get(t.indexOf("Parking event ratio") + 1));
    }

    /** Job 7: format, factory reset and settings reset each ask first, then the cam's files or config change; the format is not lost to the disconnect. */
    @Test
    public void formatAndResetsReachTheCam() throws Exception {
        openGroup(5);
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 7);      // SD card format
        assertNotNull(App.alertText());
        // The recording seeded in @Before is still there before the format.
        assertTrue(new File(cam.storage, "REC").list().length > 0);
        // A busy phone: Volley's four network threads are held by a silent server until it closes, so the format waits in the queue.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            for (int i = 0; i < 4; i++)
                TransferManager.sendRequest("http://127.0.0.1:" + silent.getLocalPort() + "/", "busy" + i, r -> {}, e -> {});
            App.idle(300);
            // The format is confirmed while the threads are busy.
            App.answer(true);
            App.idle(500);
        }
        // Once the socket closes, the queued format reaches the cam and REC empties.
        assertTrue(App.waitFor(() -> new File(cam.storage, "REC").list().length == 0, 5000));
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec1Home, 5000));
        // With the session cleared and main nulled, openGroup starts the app and connects again;
        // the cam's brightness and password are changed first, so the reset has something to undo.
        DeviceController.clearSession();
        cam.config.get("config").put("F_Brightness", "2");
        cam.config.get("COMMON").put("Password", "changed123");
        main = null;
        openGroup(5);
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 8);      // factory reset
        App.answer(true);
        // Factory reset restores both the brightness and the Wi-Fi password.
        assertTrue(App.waitFor(() -> "1".equals(cam.get("config", "F_Brightness")) && "qwertyuiop".equals(cam.get("COMMON", "Password")), 5000));
    }

    /** Job 7: the settings-reset card resets the cam's settings but keeps its Wi-Fi password. */
    @Test
    public void settingsResetCard() {
        cam.config.get("config").put("F_Brightness", "2");
        cam.config.get("COMMON").put("Password", "changed123");
        openSettings();
        tap(Sec3Settings.TAG_BTN_MENU_BASE + 6);
        assertTrue(App.alertText().startsWith("Reset to factory settings?"));
        App.answer(true);
        assertTrue(App.waitFor(() -> "1".equals(cam.get("config", "F_Brightness")), 5000));
        // The settings-reset card leaves the password as it was.
        assertEquals("changed123", cam.get("COMMON", "Password"));
        assertTrue(App.waitFor(() -> App.alertText() != null && App.alertText().startsWith("Settings have been saved"), 5000));
    }

    /** Jobs 7 and 8: the Wi-Fi settings page draws its rows; its password change asks twice and sets the cam's passphrase. */
    @Test
    public void wifiPageChangesThePassphrase() {
        connect();
        push("txt/StructureWifiSettings.txt");
        List<String> t = App.texts(Section.getCurrentSection()._v);
        assertTrue(t.toString(), t.containsAll(java.util.Arrays.asList("SSID", "Password", "Change Wi-Fi password", "Dash cam list")));
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 3);
        // The new passphrase is asked for twice, entry and confirmation, with the same text.
        Section._alertView.inputField.setText("newpass123");
        App.answer(true);
        Section._alertView.inputField.setText("newpass123");
        App.answer(true);
        assertTrue(App.waitFor(() -> "newpass123".equals(cam.get("COMMON", "Password")), 5000));
        // The final alert is the second passphrase-changed notice, told apart by its id.
        assertTrue(App.waitFor(() -> App.alertText() != null && Section._alertView.alertId == Sec3SettingsSub.TAG_ALERT_WIFI_PASSPHRASE_CHANGED2, 5000));
        App.answer(true);
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec1Home, 5000));
    }

    /** Job 8: the app's settings page draws its rows, and emptying the archive deletes Documents/Videos. */
    @Test
    public void appSettingsPage() throws Exception {
        App.wifi(null);
        main = App.start();
        File video = AppConfig.getDocumentFile("Videos", "a.mp4");
        video.getParentFile().mkdirs();
        // One file under Videos, which emptying the archive must remove.
        AppConfig.writeFile(video, "x");
        push("txt/StructureAppSettings.txt");
        List<String> t = App.texts(Section.getCurrentSection()._v);
        assertTrue(t.toString(), t.containsAll(java.util.Arrays.asList("Archive size", "Empty archive", "App version")));
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 2);
        App.answer(true);
        assertTrue(!video.exists());
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 5);      // app version: a tap redraws
        assertTrue(Section.getCurrentSection() instanceof Sec3SettingsSub);
    }

    /** The disconnect alert on the info page (as on the list and name pages) returns home on OK. */
    @Test
    public void disconnectAlertOnInfoReturnsHome() {
        openGroup(5);
        tap(Sec3SettingsSub.TAG_BTN_MENU_BASE + 1);
        // The phone leaving the cam's network raises the disconnect alert on the info page.
        App.wifi(null);
        assertTrue(App.waitFor(() -> App.alertText() != null && App.alertText().startsWith("Dash cam has been disconnected"), 5000));
        App.answer(true);
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec1Home, 5000));
    }
}
