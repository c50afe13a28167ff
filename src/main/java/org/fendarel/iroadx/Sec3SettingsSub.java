package org.fendarel.iroadx;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.Keep;
import org.fendarel.iroadx.AppConfig.TreeNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@Keep
public class Sec3SettingsSub extends Section {

    /**
     * Percent rows share a total of 100. Each tap adds 10 to one item, and every other item keeps
     * room for at least 10, so with n items one item can reach at most 100 - (n-1)*10; with three
     * items that cap is 80.
     */
    static final int PERCENT_INCREMENT = 10;
    static final int PERCENT_MIN = 10;
    static final int PERCENT_TOTAL = 100;

    /**
     * Values of the first tab-separated field of an entry's info row. This field decides how
     * updateList draws the entry (list row, heading, spacer or grid card) and what tapped does
     * with it.
     */
    static final String TYPE_CUSTOM = "custom";
    static final String TYPE_ONOFF = "onoff";
    static final String TYPE_INFO = "info";
    static final String TYPE_INFO1 = "info1";
    static final String TYPE_INFO2 = "info2";
    static final String TYPE_INFO3 = "info3";
    static final String TYPE_ONOFF1 = "onoff1";
    static final String TYPE_ONOFF2 = "onoff2";
    static final String TYPE_ONOFF3 = "onoff3";
    static final String TYPE_NUM = "num";
    static final String TYPE_PERCENT = "percent";
    static final String TYPE_SPACE = "space";

    /**
     * Values of info[1] for custom entries. tapped and updateList switch on these strings, so they
     * must equal the text in the entry tree exactly, including case (for example "HyperLapse" and
     * "Parkmode").
     */
    static final String TYPE_SUB_FIRMWARE_UPDATE = "firmwareUpdate";
    static final String TYPE_SUB_FIRMWARE_VERSION = "firmwareVersion";
    static final String TYPE_SUB_DOWNLOAD_FIRMWARE = "downloadFirmware";
    static final String TYPE_SUB_DOWNLOADED_FIRMWARE_VERSION = "downloadedFirmwareVersion";
    static final String TYPE_SUB_SD_FORMAT = "sdFormat";
    static final String TYPE_SUB_CLEAR_ARCHIVE = "clearArchive";
    static final String TYPE_SUB_FACTORY_RESET = "factoryReset";
    static final String TYPE_SUB_ARCHIVE = "archive";
    static final String TYPE_SUB_APP_VERSION = "appVersion";

    static final String TYPE_SUB_TIME_DEVICE = "timeDevice";
    static final String TYPE_SUB_AUTO_REBOOT_HOUR = "auto_reboot_hour";
    static final String TYPE_SUB_AUDIOOUTVOLUME = "audioOutVolume";
    static final String TYPE_SUB_GSENSORSENS = "gSensorSens";
    static final String TYPE_SUB_ADAS_USE = "adas_use";
    static final String TYPE_SUB_ADAS_VOLUME = "adas_volume";
    static final String TYPE_SUB_LDWSSPEED = "ldwsspeed";

    static final String TYPE_SUB_NORMAL_FPS = "normalfps";
    static final String TYPE_SUB_EVENT_FPS = "eventfps";
    static final String TYPE_SUB_SYNC_TIME = "syncTime";

    static final String TYPE_SUB_HYPERLAPSE = "HyperLapse";
    static final String TYPE_SUB_GSENSORSENSPARK = "gSensorSensPark";
    static final String TYPE_SUB_PARKMODE = "Parkmode";
    static final String TYPE_SUB_MOTIONSENS = "MotionSens";

    /**
     * Marks an onoff entry as a member of an exclusive group whose name is info[2]; tapped scans
     * the page for the other members.
     */
    static final String TYPE_SUB_GROUP_ON = "GroupOn";

    static final String TYPE_SUB_CHANGE_WIFI_PASSPHRASE = "changeWifiPassphrase";
    static final String TYPE_SUB_CHANGE_WIFI_PASSPHRASE2 = "changeWifiPassphrase2";
    static final String TYPE_SUB_PARKEVENTRATIO = "ParkEventRatio";
    static final String TYPE_SUB_CUTOFF_VOLTAGE = "cutoff_voltage";
    static final String TYPE_SUB_PARK_TIMER = "park_timer";
    static final String TYPE_SUB_FCWSSPEED = "fcwsspeed";
    static final String TYPE_SUB_TIME_REBOOT = "timeReboot";
    static final String TYPE_SUB_LANGUAGE = "Language";
    static final String TYPE_SUB_SPEED_UNIT = "speed_unit";
    static final String TYPE_SUB_BRIGHTNESS = "brightness";
    static final String TYPE_SUB_SYSTEM_INFO = "system_info";
    static final String TYPE_SUB_TIME_ZONE = "localtime";
    static final String TYPE_SUB_MANUAL_TIME = "setTime";
    static final String TYPE_SUB_CURRENT_TIME = "current_time";
    static final String TYPE_SUB_GUIDE_UPDATE = "guideUpdate";
    static final String TYPE_SUB_DEVICE_LIST = "deviceList";
    static final String TYPE_SUB_DEFAULT_PERCENT = "defaultPercent";

    static final String TYPE_SUB_SSID = "ssid";
    static final String TYPE_SUB_SSID2 = "ssid2";
    static final String TYPE_SUB_WIFI_PASSPHRASE = "wifiPassphrase";

    /**
     * These markers are searched for anywhere in the info row. "more" adds an arrow to a list row,
     * "noTitle" drops the heading of INFO and INFO2 rows, and "noButton" leaves a list row without
     * a tap target.
     */
    static final String TYPE_SUB_MORE = "more";
    static final String TYPE_SUB_NO_TITLE = "noTitle";
    static final String TYPE_SUB_NO_BUTTON = "noButton";

    /**
     * Tags set on views inside a drawn row: the switch image, the front card that buttonTapped
     * fades in after a tap, and the device-time value label that the timer rewrites.
     */
    static final int TAG_ITEM_ONOFF = 10;
    static final int TAG_ITEM_TAPPED = 40;
    static final int TAG_TIME_DEVICE = 50;

    /**
     * The tag of the action sheet offered for editing or cancelling a pending manual time;
     * actionSheetReturned only acts on this tag.
     */
    static final int TAG_ACTION_SET_TIME = 500;

    /**
     * Alert tags that alertReturned dispatches on. They must stay distinct and nonzero; 0 is used
     * for alerts that need no follow-up and falls into the default branch.
     */
    static final int TAG_ALERT_WIFI = 20;
    static final int TAG_ALERT_SSID = 30;
    static final int TAG_ALERT_CONFIRM = 60;
    static final int TAG_ALERT_RESTART = 70;
    static final int TAG_ALERT_FIRMWARE = 80;
    static final int TAG_ALERT_SYNC_TIME = 90;
    static final int TAG_ALERT_SD_FORMAT = 100;
    static final int TAG_ALERT_SSID_ERROR = 110;
    static final int TAG_ALERT_MANUAL_TIME = 120;
    static final int TAG_ALERT_SSID_CHANGED = 130;
    static final int TAG_ALERT_CLEAR_ARCHIVE = 140;
    static final int TAG_ALERT_FACTORY_RESET = 150;
    static final int TAG_ALERT_WIFI_PASSPHRASE = 160;
    static final int TAG_ALERT_WIFI_PASSPHRASE2 = 170;
    static final int TAG_ALERT_WIFI_PASSPHRASE2_2 = 180;
    static final int TAG_ALERT_WIFI_PASSPHRASE2_3 = 190;
    static final int TAG_ALERT_WIFI_PASSPHRASE_ERROR = 200;
    static final int TAG_ALERT_SYNC_TIME_WHILE_MANUAL = 210;
    static final int TAG_ALERT_WIFI_PASSPHRASE_ERROR2_2 = 220;
    static final int TAG_ALERT_WIFI_PASSPHRASE_ERROR2_3 = 230;
    static final int TAG_ALERT_WIFI_PASSPHRASE_CHANGED2 = 240;
    static final int TAG_ALERT_EVENT_RATIO = 250;
    static final int TAG_ALERT_DISCONNECTION = 260;

    /**
     * A row's tap target is tagged TAG_BTN_MENU_BASE + index and its container TAG_VIEW_MENU_BASE
     * + index, where index is the entry's position in _stringList.children. The ranges stay apart
     * while a page has fewer than 1000 entries. The back button's panel uses TAG_BTN_BACK and its
     * touch target TAG_BTN_BACK + 1.
     */
    static final int TAG_BTN_MENU_BASE = 1000;
    static final int TAG_VIEW_MENU_BASE = 2000;
    static final int TAG_BTN_BACK = 3000;

    /**
     * The entry tree for this page, taken from _obj in init. Its name is the page title and its
     * children are the entries, in the order their indexes are counted.
     */
    TreeNode _stringList;

    /**
     * Only the parity of this count is read, by updateList for the app-version row.
     */
    int _versionTapCount;

    /**
     * _viewGroup is the content panel inside the scroll view; updateList empties and refills it.
     * _params is reused to give that panel the height of the laid-out content.
     */
    ViewGroup _viewGroup;
    FrameLayout.LayoutParams _params;

    /**
     * Per-page records keyed by the first two fields (section, key) of a data row and compared
     * through ConfigItem.matches. _listHide holds 1 for a revealed value and 0 for a masked one,
     * _listPercent holds each percent row's rounded share, _listDisabled rows are skipped when
     * drawing, and _listConfirmed rows have had their warning accepted. Each list stays null until
     * its first record is added.
     */
    List<ConfigItem> _listHide;
    List<ConfigItem> _listPercent;
    List<ConfigItem> _listDisabled;
    List<ConfigItem> _listConfirmed;

    /**
     * enterForeground reads both flags. _shouldPop makes the page close when it is shown again,
     * and popAndDisconnect sets the field of that name on the Sec3Settings page. _shouldUpdate
     * asks for a single redraw on return; tapped sets it before opening the firmware download
     * screen.
     */
    boolean _shouldPop;
    boolean _shouldUpdate;

    /**
     * Set in init when config/Model equals "JX1". It turns the HyperLapse custom entry into a
     * plain switch in tapped and shows grid values of 30FPS as 27.5FPS.
     */
    boolean _jx1;

    /**
     * Appearance options that all instances share through static fields. load reads them from
     * AppConfig once and then returns early, so later config changes are not seen while the class
     * stays loaded.
     */
    abstract static class ListStyle {
        static int listTextColor;
        static boolean loaded;
        static boolean wideStyle;
        static boolean boldTitle;
        static boolean sendDefaults;

        static void load() {
            if (loaded) {
                return;
            }
            loaded = true;
            // Wide style is used only when the ListStyle config is exactly "wide". Bold titles
            // default to on, and sending defaults before a factory reset defaults to off.
            wideStyle = "wide".equals(AppConfig.getConfig("ListStyle"));
            boldTitle = AppConfig.getConfigBoolean("ListTitleBold", true);
            listTextColor = AppConfig.getConfigColor("ListDataTextColor", DeviceController.midColor);
            sendDefaults = AppConfig.getConfigBoolean("SendDefaultSettings", false);
        }
    }

    /**
     * The six slots hold adas_volume, ldws, ldwsspeed, fvsa, fcws and fcwsspeed, in that order,
     * saved when adas_use is switched off and written back when it is switched on. The initial
     * values match the defaults tapped uses when reading those keys, so switching on first still
     * writes sensible values. _lbp_save does the same for cutoff_voltage and cutoff_winter around
     * the cutoff switch. Both arrays live only as long as this page instance.
     */
    int[] _adas_save = {1, 1, 0, 1, 0, 1};
    int[] _lbp_save = {0, 0};


    /**
     * A data row's key array plus an int whose meaning depends on the list that holds it: the
     * reveal flag, the rounded percentage, or 0.
     */
    static class ConfigItem {
        final String[] keys;
        int value;

        ConfigItem(String[] ss, int value) {
            keys = ss;
            this.value = value;
        }

        // compares only the section and key parts
        boolean matches(String[] ss) {
            if (ss == null) {
                return false;
            }
            // Both arrays must have the same length, capped at two, and agree on up to two
            // entries. For example {"config","x","1"} matches {"config","x"} because the default
            // field is ignored, but {"config"} does not match {"config","x"}.
            int min = Math.min(2, keys.length);
            if (min != Math.min(2, ss.length)) {
                return false;
            }
            for (int i = 0; i < min; i++) {
                if (!keys[i].equals(ss[i])) {
                    return false;
                }
            }
            return true;
        }
    }



    /**
     * startTimer creates this the first time a device-time row is drawn, and clearTimer (called
     * from pop) cancels it and sets it back to null.
     */
    Timer _timerUpdate;

    /**
     * Returns the entry's index-th child row split on tabs, or null when the entry has no child at
     * that index, so callers must null-check later rows such as labels and values. String.split
     * drops trailing empty fields: "onoff\t\t" yields a one-element array, so info[2] exists only
     * when that field has text.
     */
    String[] getData(TreeNode treeNode, int index) {
        if (treeNode.children.size() > index) {
            return treeNode.children.get(index).name.split("\t");
        }
        return null;
    }

    /**
     * _slConfirming is the entry waiting on a warning alert, replayed through tapped once it is
     * accepted. _fileUpdate is the firmware file found when the update entry was tapped, handed to
     * the transfer screen when its alert is accepted.
     */
    TreeNode _slConfirming;
    File _fileUpdate;

    /**
     * Answers the sheet that tapped raises for a manual-time entry that already has a pending
     * time. The button text is compared with the same localized labels used to build the sheet, so
     * both sides must pass identical keys to L. Editing opens the time screen; cancelling clears
     * the pending time and redraws the list so the row no longer shows it.
     */
    @Override
    void actionSheetReturned(int tag, String button) {
        if (tag == TAG_ACTION_SET_TIME) {
            if (button.equals(L("시간 수정"))) {
                pushSectionByClass(Sec3SettingsTime.class, Transition.RIGHT, null);
            } else if (button.equals(L("수동 설정 취소"))) {
                DeviceController.pendingTime = null;
                updateList();
            }
        }
    }

    /**
     * Handles every alert this page raises. The error tags reopen their input prompt whatever the
     * answer, so a too-short entry returns to input until the prompt itself is cancelled.
     */
    @Override
    void alertReturned(int tag, boolean accepted, boolean dismissed) {

        if (tag == TAG_ALERT_SSID_ERROR) {
            askSSID();
            return;
        }
        if (tag == TAG_ALERT_WIFI_PASSPHRASE_ERROR) {
            askWifiPassphrase();
            return;
        }
        if (tag == TAG_ALERT_WIFI_PASSPHRASE_ERROR2_2) {
            askWifiPassphrase2_2();
            return;
        }
        if (tag == TAG_ALERT_WIFI_PASSPHRASE_ERROR2_3) {
            askWifiPassphrase2_3();
            return;
        }
        // This branch does not return, so after going home the tag still passes the accepted check
        // and ends in the default branch.
        if (tag == TAG_ALERT_DISCONNECTION) {
            DeviceController.disconnectHomeSection();
        }

        // From here on, a cancel or a dismissal leaves everything unchanged.
        if (!accepted) {
            return;
        }

        switch (tag) {
            case TAG_ALERT_WIFI:
                _activity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                break;

            case TAG_ALERT_SSID: {
                String input = AlertView.getInputText();
                if (input != null) {
                    if (input.length() < 4) {
                        alert(TAG_ALERT_SSID_ERROR, L("길이가 너무 짧습니다.|(영문, 숫자 4자)"), L("OK"));
                    } else {
                        alert(TAG_ALERT_SSID_CHANGED, "Protocol is not yet implemented.", L("OK"));
                    }
                }
                break;
            }

            // Records the pending entry's section and key as confirmed before replaying the tap.
            // On the second pass confirmed(data) is true, so tapped applies the change instead of
            // asking again. The record lasts as long as this page instance.
            case TAG_ALERT_CONFIRM:
                if (_listConfirmed == null) {
                    _listConfirmed = new ArrayList<>();
                }
                _listConfirmed.add(new ConfigItem(getData(_slConfirming, 1), 0));
                tapped(_slConfirming);
                break;

            // Accepting any of these closes this page and returns home through popAndDisconnect,
            // which also flags the Sec3Settings page to close.
            case TAG_ALERT_RESTART:
            case TAG_ALERT_SSID_CHANGED:
            case TAG_ALERT_WIFI_PASSPHRASE_CHANGED2:
                popAndDisconnect();
                break;

            // Opens the transfer screen in firmware-update mode with the file found when the
            // update entry was tapped.
            case TAG_ALERT_FIRMWARE:
                pushSectionByClass(Sec5UpAndDown.class, Transition.CUSTOM, new Object[]{Sec5UpAndDown.PopupType.FirmwareUpdate, _fileUpdate});
                break;

            // Syncing while a manual time is pending first drops that manual time. Both cases then
            // set timeDirty and redraw, which makes the sync row show its set marker.
            case TAG_ALERT_SYNC_TIME_WHILE_MANUAL:
                DeviceController.pendingTime = null;
                // fall through
            case TAG_ALERT_SYNC_TIME:
                DeviceController.timeDirty = true;
                updateList();
                break;

            // popAndDisconnect is passed to formatStorage as its callback instead of running here.
            case TAG_ALERT_SD_FORMAT:
                DeviceController.formatStorage(this::popAndDisconnect);
                break;

            // Choosing a manual time cancels a pending sync and redraws so the sync row clears,
            // then opens the time editor.
            case TAG_ALERT_MANUAL_TIME:
                DeviceController.timeDirty = false;
                updateList();
                pushSectionByClass(Sec3SettingsTime.class, Transition.RIGHT, null);
                break;

            // Deletes the Videos document directory and redraws so the archive row's size is read
            // again.
            case TAG_ALERT_CLEAR_ARCHIVE:
                AppConfig.deleteFile(AppConfig.getDocumentDir("Videos"));
                alert(L("보관함을 비웠습니다."));
                updateList();
                break;

            // With sendDefaults set, the device's default settings are applied and uploaded before
            // the reset is requested; otherwise, or if writing the setup file fails, the reset is
            // requested at once.
            case TAG_ALERT_FACTORY_RESET:
                if (ListStyle.sendDefaults) {
                    // The device settings tree is two levels deep: groups, then entries whose
                    // second child row is the data row. Each entry whose data row has exactly
                    // three fields is set to its third field, the default.
                    Iterator iterator = DeviceController.loadDeviceSettings().children.iterator();
                    while (iterator.hasNext()) {
                        for (TreeNode treeNode : (List<TreeNode>) ((TreeNode) iterator.next()).children) {
                            if (treeNode.children.size() > 1) {
                                String[] data = treeNode.children.get(1).name.split("\t");
                                if (data.length == 3) {
                                    DeviceController.setConfigValue(data[0], data[1], data[2]);
                                }
                            }
                        }
                    }
                    // The SetupUrl config names the local document file to write. Its parent
                    // directory plus "/" is the default upload folder when UploadUrlIni is not
                    // configured: a setup path dir/sub/file gives dir/sub/, and a path without a
                    // parent gives an empty default.
                    String[] paths = new String[1];
                    String key = paths[0] = AppConfig.getConfig("SetupUrl");
                    File newFile = AppConfig.getDocumentFile(paths);
                    if (AppConfig.writeFile(newFile, DeviceController.currentConfig.name)) {
                        String parent = new File(key).getParent();
                        String str = DeviceController.buildStorageUrl(AppConfig.getConfigString("UploadUrlIni", parent == null ? "" : parent + "/"));
                        // The upload runs under the waiter, and its completion schedules
                        // factoryReset one second later on the UI thread, where closeWaiter
                        // dismisses that waiter. The return skips the immediate reset below.
                        waiter(() -> TransferManager.startUpload(str, newFile.getAbsolutePath(), () -> ViewUtils.runOnUiThreadDelayed(this::factoryReset, 1000L)));
                        return;
                    }
                }
                factoryReset();
                break;

            // A passphrase shorter than 8 characters shows an error whose answer reopens this
            // prompt. Otherwise the input becomes the COMMON/Password config value and the list is
            // redrawn.
            case TAG_ALERT_WIFI_PASSPHRASE: {
                String input = AlertView.getInputText();
                if (input != null) {
                    if (input.length() < 8) {
                        alert(TAG_ALERT_WIFI_PASSPHRASE_ERROR, L("길이가 너무 짧습니다.|(영문, 숫자, 특수문자 8~16자)"), L("OK"));
                        return;
                    } else {
                        DeviceController.setConfigValue("COMMON", "Password", input);
                        updateList();
                    }
                }
                break;
            }

            // Accepting the first prompt of the two-step change moves straight on to the
            // new-passphrase prompt.
            case TAG_ALERT_WIFI_PASSPHRASE2:
                askWifiPassphrase2_2();
                break;

            // The first entry of the new passphrase is kept in _newPassphrase until the confirmation
            // prompt answers.
            case TAG_ALERT_WIFI_PASSPHRASE2_2: {
                String str = AlertView.getInputText();
                if (str != null) {
                    if (str.length() < 8) {
                        alert(TAG_ALERT_WIFI_PASSPHRASE_ERROR2_2, L("길이가 너무 짧습니다.|(영문, 숫자 8~16자)"), L("OK"));
                        return;
                    } else {
                        _newPassphrase = str;
                        askWifiPassphrase2_3();
                    }
                }
                break;
            }

            // The confirmation must equal the first entry. A mismatch shows an error whose answer
            // reopens only the confirmation prompt, keeping _newPassphrase. On a match the
            // password cgi request goes to the device under the waiter. Success closes the waiter,
            // stores w1_nmw = 1 in preferences and shows the changed alert, whose acceptance
            // disconnects; failure shows the communication error.
            case TAG_ALERT_WIFI_PASSPHRASE2_3: {
                String strc = AlertView.getInputText();
                if (!_newPassphrase.equals(strc)) {
                    alert(TAG_ALERT_WIFI_PASSPHRASE_ERROR2_3, L("Wi-Fi 비밀번호가 일치하지 않습니다."), L("OK"));
                    return;
                } else {
                    waiter(() -> TransferManager.sendRequest(
                            DeviceController.buildCgiUrl(DeviceController.baseUrl, "password", "pw=" + strc), 10,
                            response -> {
                                Log.d("http_msg-response", response);
                                closeWaiter(() -> {
                                    AppConfig.putPrefInt("w1_nmw", 1);
                                    alert(TAG_ALERT_WIFI_PASSPHRASE_CHANGED2, L("Wi-Fi 비밀번호가 변경되었습니다. 제품과 재연결이 필요합니다."), L("OK"));
                                });
                            },
                            error -> alertCommError()));
                }
                break;
            }

            // The event-ratio editor is started as an Android Activity rather than pushed as a
            // section.
            case TAG_ALERT_EVENT_RATIO: {
                Intent i = new Intent(_activity, Sec3SettingsEventRatio.class);
                _activity.startActivity(i);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Set only by the TAG_ALERT_WIFI_PASSPHRASE2_2 branch and read by the confirmation branch.
     */
    String _newPassphrase;

    /**
     * The waiter is closed first and the message shown from its callback; tag 0 means the answer
     * changes nothing.
     */
    void alertCommError() {
        closeWaiter(() -> alert(0, L("Connection is unstable. Please try again later."), L("OK")));
    }

    void alertMostRecentVersion() {
        super.alert(0, L("최신 버전이 설치되어 있습니다."), L("OK"));
    }

    /**
     * Accepting this alert goes through TAG_ALERT_RESTART to popAndDisconnect.
     */
    void alertRestart() {
        super.alert(TAG_ALERT_RESTART, L("블랙박스가 재시작됩니다."), L("OK"));
    }

    /**
     * Each ask method opens an input alert under its own tag, and alertReturned reads the typed
     * text back with AlertView.getInputText under that same tag.
     */
    void askSSID() {
        super.alert(TAG_ALERT_SSID, L("SSID 변경|(영문, 숫자 4자)"), L("OK"), L("Cancel"), 1, 3);
    }

    void askWifiPassphrase() {
        super.alert(TAG_ALERT_WIFI_PASSPHRASE, L("새 Wi-Fi 비밀번호|(영문, 숫자, 특수문자 8~16자)"),  L("OK"), L("Cancel"), 1, 2);
    }

    void askWifiPassphrase2() {
        super.alert(TAG_ALERT_WIFI_PASSPHRASE2, L("기존 Wi-Fi 비밀번호"), L("OK"), L("Cancel"), 1, 2);
    }

    void askWifiPassphrase2_2() {
        super.alert(TAG_ALERT_WIFI_PASSPHRASE2_2, L("새 Wi-Fi 비밀번호|(영문, 숫자 8~16자)"), L("OK"), L("Cancel"), 1, 2);
    }

    void askWifiPassphrase2_3() {
        super.alert(TAG_ALERT_WIFI_PASSPHRASE2_3, L("새 Wi-Fi 비밀번호 확인"), L("OK"), L("Cancel"), 1, 2);
    }

    /**
     * The view tag decides the target: TAG_BTN_BACK + 1 is the back button from updateBackButtons,
     * and any other tag is TAG_BTN_MENU_BASE plus an index into _stringList.children. The row
     * flashes only when tapped returns true, that is, when it stayed on this page and redrew. A
     * false result means tapped pushed another screen, asked for confirmation, or found the row
     * inactive in the current config.
     */
    @Override
    void buttonTapped(View view) {
        if (((Integer) view.getTag()) == TAG_BTN_BACK + 1) {
            onBackPressed();
        } else {
            // Example: a row at index 3 carries button tag 1003, so index = 1003 - 1000 = 3.
            int index = ((Integer) view.getTag()) - TAG_BTN_MENU_BASE;
            if (tapped((TreeNode) _stringList.children.get(index))) {
                // Relies on the row layout of the drawItem methods, which tag the row container
                // with TAG_VIEW_MENU_BASE + index and its front card with TAG_ITEM_TAPPED.
                // A grid card has neither: it carries the button tag and flashes whole.
                View target = _viewGroup.findViewWithTag((index + TAG_VIEW_MENU_BASE));
                target = target == null ? _viewGroup.findViewWithTag(index + TAG_BTN_MENU_BASE) : target.findViewWithTag(TAG_ITEM_TAPPED);
                // tapped has already rebuilt the list through updateList, so this fades in the
                // newly drawn view: alpha drops to 0 and animates back to 1 over 200 ms.
                target.setAlpha(0f);
                target.animate().withLayer().alpha(1f).setDuration(200L);
            }
        }
    }

    /**
     * Does nothing when no timer exists; resetting the field lets a later startTimer create a new
     * one.
     */
    void clearTimer() {
        if (_timerUpdate != null) {
            _timerUpdate.cancel();
            _timerUpdate = null;
        }
    }

    /**
     * True when any recorded confirmation matches the item's section and key; with no list yet,
     * nothing counts as confirmed.
     */
    boolean confirmed(String[] item) {
        if (_listConfirmed == null) {
            return false;
        }
        Iterator<ConfigItem> it = _listConfirmed.iterator();
        while (it.hasNext()) {
            if (it.next().matches(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calling enable first removes an existing record for the same section and key, so disable
     * keeps at most one record per key.
     */
    void disable(String[] item) {
        enable(item);
        if (_listDisabled == null) {
            _listDisabled = new ArrayList<>();
        }
        _listDisabled.add(new ConfigItem(item, 0));
    }

    /**
     * Its answer goes home whether or not it is accepted, because alertReturned handles
     * TAG_ALERT_DISCONNECTION before the accepted check.
     */
    void disconnectAlert() {
        alert(TAG_ALERT_DISCONNECTION, L("Dash cam has been disconnected. Returning to the home screen."), L("OK"));
    }

    /**
     * _shouldPop takes precedence and is never cleared here: taps are blocked and the page pops
     * after 400 ms. Otherwise a pending _shouldUpdate is consumed by exactly one redraw.
     */
    @Override
    void enterForeground() {
        if (_shouldPop) {
            _tappable = false;
            ViewUtils.runOnUiThreadDelayed(() -> pop(), 400L);
        } else if (_shouldUpdate) {
            _shouldUpdate = false;
            updateList();
        }
    }

    /**
     * Removes the first record that matches the item's section and key, then sets the list back to
     * null once it is empty, so updateList's null check skips the scan.
     */
    void enable(String[] item) {
        List<ConfigItem> list = _listDisabled;
        if (list == null) {
            return;
        }
        int i = 0;
        while (true) {
            if (i >= _listDisabled.size()) {
                break;
            }
            if (_listDisabled.get(i).matches(item)) {
                _listDisabled.remove(i);
                break;
            }
            i = i + 1;
        }
        if (_listDisabled.size() == 0) {
            _listDisabled = null;
        }
    }

    /**
     * The reset request and the restart alert run as the closeWaiter callback, after the waiter
     * opened for an upload (if any) is closed; accepting the alert disconnects.
     */
    void factoryReset() {
        closeWaiter(() -> {
            DeviceController.requestFactoryReset();
            alertRestart();
        });
    }

    @Override
    void init() {
        super.init();

        // The style must be loaded before anything is drawn, because updateList and the drawItem
        // methods read ListStyle fields.
        ListStyle.load();

        _stringList = (TreeNode) _obj;

        ScrollView scrollView = new ScrollView(_activity);

        String title = _stringList.name;

        // A null name leaves the page without a title bar, but the list still starts below the
        // bar's height.
        if (title != null) {
            DeviceController.drawLongTitleBar(this, L(title));
        }

        scrollView.setBackgroundColor(0xfff7f8f8);
        // The scroll view starts two small units below the top bar, and its height is the screen
        // minus the bar and one small unit.
        scrollView.setY(DeviceController.getTopBarHeight() + AppConfig.smallSize * 2);

        _v.addView(scrollView, _w, _h - DeviceController.getTopBarHeight() - AppConfig.smallSize);

        // The content panel starts at zero height; updateList sets its real height through _params
        // after laying out the rows.
        _viewGroup = ViewUtils.addColorPanel(scrollView, 0.0f, 0.0f, _w, 0.0f, 0);
        _params = new FrameLayout.LayoutParams(_w, 0);

        // _jx1 is decided once, before the first updateList, because drawing and tapping both read
        // it.
        if (DeviceController.getConfigValue("config", "Model", "").equals("JX1")) {
            _jx1 = true;
        } else {
            _jx1 = false;
        }

        updateBackButtons();
        updateList();
    }

    /**
     * Flags the Sec3Settings page, if getSectionByClass finds one, so it closes when it comes back
     * to the foreground. The order matters: the flag is set before returning home, and pop here
     * also cancels the timer.
     */
    void popAndDisconnect() {
        Sec3Settings s = (Sec3Settings) getSectionByClass(Sec3Settings.class);
        if (s != null) {
            s._shouldPop = true;
        }
        DeviceController.disconnectHomeSection();
        pop();
    }

    /**
     * Cancelling the timer before leaving stops its task from posting updates into the views of a
     * closed page.
     */
    @Override
    boolean pop() {
        clearTimer();
        return super.pop();
    }

    /**
     * Returns the text shown for a hidden value. The first call for a section and key adds a
     * masked record and returns the mask. Later calls return the real value only after toggleHide
     * has flipped that record to 1. Because the record outlives redraws, the revealed state
     * survives updateList.
     */
    String setHide(String[] keys) {
        if (_listHide == null) {
            _listHide = new ArrayList<>();
        }
        Iterator<ConfigItem> it = _listHide.iterator();
        while (it.hasNext()) {
            ConfigItem item = it.next();
            if (item.matches(keys)) {
                return item.value != 0 ? value(keys) : "••••••••";
            }
        }
        _listHide.add(new ConfigItem(keys, 0));
        return "••••••••";
    }

    /**
     * Rounds a percentage to a multiple of 10, records it in _listPercent and returns it as text
     * such as "30%". A negative percent means the stored value is read. Examples: 34 + 4 = 38,
     * giving 30; 35 + 4 = 39, giving 30; 36 + 4 = 40, giving 40. The stored setting itself is not
     * written here; only the record holds the rounded value until adjustPercent writes it. Null
     * keys or fewer than two fields give empty text and record nothing.
     */
    String setPercent(String[] percentKeys, int percent) {
        if (percentKeys == null || percentKeys.length < 2) {
            return "";
        }
        if (percent < 0) {
            percent = AppConfig.toInt(value(percentKeys));
        }
        int tempInt = (percent + 4);
        tempInt = 10 * (tempInt / 10);
        String temp = tempInt + "%";

        if (_listPercent == null) {
            _listPercent = new ArrayList<>();
        }

        Iterator<ConfigItem> it = _listPercent.iterator();
        while (it.hasNext()) {
            ConfigItem item = it.next();
            if (item.matches(percentKeys)) {
                item.value = tempInt;
                return temp;
            }
        }
        _listPercent.add(new ConfigItem(percentKeys, tempInt));
        return temp;
    }

    /**
     * Adds 10 to the tapped item, capped at max, gives the difference from 100 to the largest
     * other item, and writes every item back to the config. With null keys nothing is increased
     * and the largest item simply absorbs the difference. Example with 40, 30, 30 and the first
     * tapped: max = 100 - 2*10 = 80, so the first becomes 50. The scan runs from the end, so on a
     * tie the last item becomes largest. The total is 110, so the last item becomes 20, giving 50,
     * 30, 20. Keys with only one field do nothing.
     */
    void adjustPercent(String[] keys) {
        if (keys == null || keys.length >= 2) {
            List<ConfigItem> list = _listPercent;
            if (list != null) {
                int max = PERCENT_TOTAL - (list.size() - 1) * PERCENT_MIN;
                ConfigItem largest = null;
                int total = 0;
                for (int i = _listPercent.size() - 1; i >= 0; i--) {
                    ConfigItem item = _listPercent.get(i);
                    if (keys != null && item.matches(keys)) {
                        item.value = Math.min(max, item.value + PERCENT_INCREMENT);
                    } else if (largest == null || item.value > largest.value) {
                        largest = item;
                    }
                    total += item.value;
                }
                // the largest other item absorbs the difference so the sum stays at 100
                if (largest != null) {
                    largest.value += PERCENT_TOTAL - total;
                }
                for (ConfigItem item : _listPercent) {
                    String[] itemKeys = item.keys;
                    DeviceController.setConfigValue(itemKeys[0], itemKeys[1], String.valueOf(item.value));
                }
            }
        }
    }

    /**
     * Creates the timer only when none exists, because updateList calls this on every redraw that
     * includes a device-time row. The first tick comes after 1 s, then one every second.
     * TimerTask.run executes on the Timer's own thread, so the label update is posted to the UI
     * thread, where it rewrites the view tagged TAG_TIME_DEVICE inside _viewGroup.
     */
    void startTimer() {
        if (_timerUpdate == null) {
            _timerUpdate = new Timer();
            _timerUpdate.schedule(new TimerTask() {
                private void refreshTime() {
                    ViewUtils.setTagTextAligned(_viewGroup, TAG_TIME_DEVICE, DeviceController.formatDeviceTime(), 2);
                }

                @Override
                public void run() {
                    ViewUtils.runOnUiThread(() -> refreshTime());
                }
            }, 1000L, 1000L);
        }
    }

    /**
     * Handles a tap on one entry and returns true when the page stays and redraws, or false
     * otherwise. The order of checks matters: warning prompts come first, then rows that are
     * inactive in the current config return false without changing anything, then the action
     * chosen by info[0] and info[1]. Every path that reaches the end calls updateList.
     */
    boolean tapped(TreeNode treeNode) {
        String[] info = getData(treeNode, 0);
        String[] data = getData(treeNode, 1);
        String[] labels = getData(treeNode, 2);
        String[] values = getData(treeNode, 3);

        // An entry with no rows has nothing to change, but it still counts as handled, so its row
        // flashes.
        if (info == null) {
            return true;
        }

        // on JX1 the HyperLapse entry acts as a plain on/off switch
        if (info[0].equals(TYPE_CUSTOM) && _jx1 && info[1].equals(TYPE_SUB_HYPERLAPSE)) {
            // getData splits fresh arrays on each call, so these edits apply only to this tap and
            // leave the entry tree unchanged.
            info[0] = TYPE_ONOFF;
            info[1] = "";
            info[2] = "";
            data = new String[]{"config", "HyperLapse", "1"};
        }

        if (data != null && data.length > 1) {
            String confirmMessage;
            switch (data[1]) {
                case "video_quality":
                    confirmMessage = L("화질설정을 변경하시면 시스템을 재시작합니다.|화질설정을 변경하시겠습니까?");
                    break;
                case "memory_type_mmc":
                    confirmMessage = L("저장공간설정을 변경하시면 SD카드가 포맷됩니다.|저장공간 설정을 변경하시겠습니까?");
                    break;
                case "hdr":
                    confirmMessage = L("HDR 설정을 변경하시면 시스템을 재시작합니다.|HDR 설정을 변경하시겠습니까?");
                    break;
                default:
                    confirmMessage = null;
                    break;
            }

            // The first tap on video_quality, memory_type_mmc or hdr stores the entry in
            // _slConfirming, shows the warning and returns false. After OK, alertReturned records
            // the key and replays the tap, which then passes this check and applies the change.
            if (confirmMessage != null && !confirmed(data)) {
                _slConfirming = treeNode;
                alert(TAG_ALERT_CONFIRM, confirmMessage, L("OK"), L("Cancel"));
                return false;
            }

            // A dependent setting whose master switch is off is inert: the tap returns false with
            // no change and no flash. cutoff_winter needs cutoff, ldws, fvsa and fcws need
            // adas_use, and the parking recording options need Parkmode. The defaults passed to
            // getConfigValue decide the outcome when a key is unset.
            if (DeviceController.getConfigValue("config", "cutoff", "0").equals("0")) {
                if (data[1].equals("cutoff_winter")) {
                    return false;
                }
            }

            if (DeviceController.getConfigValue("config", "adas_use", "0").equals("0")) {
                if (data[1].equals("ldws")) {
                    return false;
                }
                if (data[1].equals("fvsa")) {
                    return false;
                }
                if (data[1].equals("fcws")) {
                    return false;
                }
            }

            if (DeviceController.getConfigValue("config", "Parkmode", "1").equals("0")) {
                if (data[1].equals("park_rec_imp_use")) {
                    return false;
                }
                if (data[1].equals("park_rec_mot_use")) {
                    return false;
                }
                if (data[1].equals("TimeLapse")) {
                    return false;
                }
            }

            // park_rec_imp_use is also inert when both TimeLapse and Parkmode read 0; updateList
            // draws that row faint under the same test.
            int timeLapse = AppConfig.toInt(DeviceController.getConfigValue("config", "TimeLapse", "0"));
            int parkmode = AppConfig.toInt(DeviceController.getConfigValue("config", "Parkmode", "1"));

            if (timeLapse == 0 && parkmode == 0) {
                if (data[1].equals("park_rec_imp_use")) {
                    return false;
                }
            }
        }

        // The same rule for custom entries, keyed by info[1] instead of the data key.
        if (info.length > 1) {
            if (DeviceController.getConfigValue("config", "cutoff", "0").equals("0")) {
                if (info[1].equals("cutoff_voltage")) {
                    return false;
                }
            }

            if (DeviceController.getConfigValue("config", "adas_use", "0").equals("0")) {
                if (info[1].equals("adas_volume")) {
                    return false;
                }
                if (info[1].equals("ldwsspeed")) {
                    return false;
                }
                if (info[1].equals("fcwsspeed")) {
                    return false;
                }
            }
        }

        if (info.length > 1) {
            if (DeviceController.getConfigValue("config", "Parkmode", "1").equals("0")) {
                if (info[1].equals("gSensorSens")) {
                    return false;
                }
                if (info[1].equals("gSensorSensPark")) {
                    return false;
                }
                if (info[1].equals(TYPE_SUB_MOTIONSENS)) {
                    return false;
                }
            }
        }

        // gSensorSensPark and MotionSens become inert when both TimeLapse and Parkmode are 0;
        // otherwise gSensorSensPark still needs park_rec_imp_use. These tests match the enabled
        // flags that updateList passes when drawing those two rows.
        if (info.length > 1) {
            int timeLapse = AppConfig.toInt(DeviceController.getConfigValue("config", "TimeLapse", "0"));
            int parkmode = AppConfig.toInt(DeviceController.getConfigValue("config", "Parkmode", "1"));

            if (timeLapse == 0 && parkmode == 0) {
                if (info[1].equals("gSensorSensPark")) {
                    return false;
                }
                if (info[1].equals(TYPE_SUB_MOTIONSENS)) {
                    return false;
                }
            } else {
                int park_rec_imp_use = AppConfig.toInt(DeviceController.getConfigValue("config", "park_rec_imp_use", "1"));
                if (park_rec_imp_use == 0) {
                    if (info[1].equals("gSensorSensPark")) {
                        return false;
                    }
                }
            }
        }

        String str = info[0];

        switch (str) {
            case TYPE_CUSTOM:
                if (info.length <= 1) {
                    break;
                }
                // Pushes to Sec3SettingsList and Sec3SettingsInfo return false, so no redraw or
                // flash happens before the new screen appears. The time, reboot and device-list
                // pushes break instead and go through the redraw.
                switch (info[1]) {
                    case TYPE_SUB_CUTOFF_VOLTAGE:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_CUTOFF_VOLTAGE);
                        return false;

                    case TYPE_SUB_LDWSSPEED:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_LDWSSPEED);
                        return false;

                    case TYPE_SUB_FACTORY_RESET:
                        alert(TAG_ALERT_FACTORY_RESET, L("설정을 초기화하시겠습니까?|모든 내용이 지워집니다."), L("OK"), L("Cancel"));
                        break;

                    case TYPE_SUB_FCWSSPEED:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_FCWSSPEED);
                        return false;

                    case TYPE_SUB_LANGUAGE:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_LANGUAGE);
                        return false;

                    case TYPE_SUB_SYSTEM_INFO:
                        pushSectionByClass(Sec3SettingsInfo.class, Transition.RIGHT, "");
                        return false;

                    // Flips the reveal flag that setHide created; the redraw at the end then shows
                    // either the value or the mask.
                    case TYPE_SUB_WIFI_PASSPHRASE:
                        toggleHide(data);
                        break;

                    case TYPE_SUB_TIME_ZONE:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_TIME_ZONE);
                        return false;

                    // While isConnectedToDevice is true, the user is offered the system Wi-Fi
                    // settings instead of the download screen. Otherwise _shouldUpdate makes this
                    // page redraw once when shown again, so the downloaded-version row is read
                    // again.
                    case TYPE_SUB_DOWNLOAD_FIRMWARE:
                        if (DeviceController.isConnectedToDevice()) {
                            alert(TAG_ALERT_WIFI, L("펌웨어를 다운로드 하려면 인터넷에 연결되어 있어야 합니다. 인터넷이 되는 Wi-Fi를 연결하거나 Wi-Fi를 끄고 모바일 데이터 통신을 허용해 주세요."), L("Wi-Fi 설정"), L("Cancel"), 256);
                            break;
                        }
                        _shouldUpdate = true;
                        pushSectionByClass(Sec6MenuFirmware.class, Transition.BOTTOM, null);
                        break;

                    case TYPE_SUB_GSENSORSENS:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_GSENSORSENS);
                        return false;

                    case TYPE_SUB_SD_FORMAT:
                        alert(TAG_ALERT_SD_FORMAT, L("SD카드를 포맷하시겠습니까?|설정을 제외한 모든 내용이 지워집니다."), L("OK"), L("Cancel"));
                        break;

                    // Asks for confirmation only when the Videos directory has content; otherwise
                    // it just reports that the archive is empty.
                    case TYPE_SUB_CLEAR_ARCHIVE:
                        if (AppConfig.sizeOf(AppConfig.getDocumentDir("Videos")) > 0L) {
                            alert(TAG_ALERT_CLEAR_ARCHIVE, L("보관함을 비우시겠습니까?|다운로드한 영상들이 모두 삭제됩니다."), L("비우기"), L("Cancel"));
                            break;
                        }
                        alert(L("보관함이 비어 있습니다."));
                        break;

                    case TYPE_SUB_HYPERLAPSE:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_HYPERLAPSE);
                        return false;

                    case TYPE_SUB_CHANGE_WIFI_PASSPHRASE:
                        askWifiPassphrase();
                        break;

                    case TYPE_SUB_GSENSORSENSPARK:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_GSENSORSENSPARK);
                        return false;

                    case TYPE_SUB_SSID2:
                        break;

                    case TYPE_SUB_PARK_TIMER:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_PARK_TIMER);
                        return false;

                    // Offers an update only when a local update file is found, a version can be
                    // taken from its name, and compareVersions ranks the device's VERSION/Version
                    // (default 1.0.0) below it. For example, a device at 1.05.0 with a 1.06.1 file
                    // gets the update alert. No file, no parsable version, or an equal or older
                    // file gets the latest-version message.
                    case TYPE_SUB_FIRMWARE_UPDATE:
                        _fileUpdate = DeviceController.findUpdateFile(null, "Upgrade", true);
                        if (_fileUpdate != null) {
                            String firmwareVersion = DeviceController.getConfigValue("VERSION", "Version", "1.0.0");
                            String downloadedVersion = DeviceController.extractVersion(_fileUpdate.getName());
                            if (downloadedVersion != null && AppConfig.compareVersions(firmwareVersion, downloadedVersion) < 0) {
                                alert(TAG_ALERT_FIRMWARE, L("A new firmware version (#firmware#) is available. Update firmware?").replace("#firmware#", downloadedVersion), L("Update"), L("Cancel"));
                                break;
                            }
                        }
                        alertMostRecentVersion();
                        break;

                    case TYPE_SUB_ADAS_VOLUME:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_ADAS_VOLUME);
                        return false;

                    case TYPE_SUB_SPEED_UNIT:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_SPEED_UNIT);
                        return false;

                    case TYPE_SUB_TIME_REBOOT:
                    case TYPE_SUB_AUTO_REBOOT_HOUR:
                        pushSectionByClass(Sec3SettingsTime.class, Transition.RIGHT, "reboot");
                        break;

                    case TYPE_SUB_DEVICE_LIST:
                        pushSectionByClass(Sec3SettingsDevices.class, Transition.RIGHT, null);
                        break;

                    case TYPE_SUB_PARKMODE:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_PARKMODE);
                        return false;

                    case TYPE_SUB_MOTIONSENS:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_MOTIONSENS);
                        return false;

                    case TYPE_SUB_PARKEVENTRATIO:
                        alert(TAG_ALERT_EVENT_RATIO, L("If you change this setting, all existing recordings will be deleted.|Do you want to continue?"), L("Yes"), L("Cancel"));
                        break;

                    // Resets each recorded percent row to the default in the third field of its
                    // keys. adjustPercent(null) then brings the sum to 100 and writes every row.
                    // Rows that have not been drawn have no record, so they are not reset.
                    case TYPE_SUB_DEFAULT_PERCENT:
                        if (_listPercent != null) {
                            Iterator<ConfigItem> it = _listPercent.iterator();
                            while (it.hasNext()) {
                                ConfigItem item = it.next();
                                String[] keys = item.keys;
                                if (keys.length > 2) {
                                    setPercent(keys, AppConfig.toInt(keys[2]));
                                }
                            }
                            adjustPercent(null);
                        }
                        break;

                    case TYPE_SUB_CURRENT_TIME:
                        pushSectionByClass(Sec3SettingsTime.class, Transition.RIGHT, TYPE_SUB_CURRENT_TIME);
                        break;

                    // Each tap flips the parity that updateList reads for this row, toggling
                    // whether the version code is shown.
                    case TYPE_SUB_APP_VERSION:
                        _versionTapCount += 1;
                        updateList();
                        break;

                    case TYPE_SUB_AUDIOOUTVOLUME:
                        pushSectionByClass(Sec3SettingsList.class, Transition.RIGHT, TYPE_SUB_AUDIOOUTVOLUME);
                        return false;

                    case TYPE_SUB_CHANGE_WIFI_PASSPHRASE2:
                        askWifiPassphrase2_2();
                        break;

                    case TYPE_SUB_GUIDE_UPDATE:
                        alertMostRecentVersion();
                        break;

                    // A second tap while a sync is pending cancels it. Otherwise the warning
                    // depends on whether a manual time is pending, because accepting under
                    // TAG_ALERT_SYNC_TIME_WHILE_MANUAL must also drop that manual time.
                    case TYPE_SUB_SYNC_TIME: {
                        if (DeviceController.timeDirty) {
                            DeviceController.timeDirty = false;
                            alert(L("시간 동기화가 취소되었습니다."));
                            break;
                        }
                        String yes = L("Yes");
                        String message;
                        String option;
                        int tag;
                        if (DeviceController.pendingTime != null) {
                            message = L("블랙박스 시간이 스마트폰 시간과 동기화됩니다.|수동 설정은 취소됩니다.");
                            option = L("Cancel");
                            tag = TAG_ALERT_SYNC_TIME_WHILE_MANUAL;
                        } else {
                            message = L("블랙박스 시간이 스마트폰 시간과 동기화됩니다.");
                            option = L("Cancel");
                            tag = TAG_ALERT_SYNC_TIME;
                        }
                        alert(tag, message, yes, option);
                        break;
                    }

                    // Manual time and sync exclude each other. With a sync pending, the user must
                    // first agree to cancel it. With a manual time already set, a sheet offers to
                    // edit or drop it. Otherwise the time editor opens directly.
                    case TYPE_SUB_MANUAL_TIME:
                        if (DeviceController.timeDirty) {
                            alert(TAG_ALERT_MANUAL_TIME, L("블랙박스 시간을 수동으로 설정합니다.|시간 동기화는 취소됩니다."), L("OK"), L("Cancel"));
                            break;
                        }
                        if (DeviceController.pendingTime != null) {
                            actionSheet(TAG_ACTION_SET_TIME, new String[]{L("시간 수정"), L("수동 설정 취소")}, L("Cancel"));
                            break;
                        }
                        pushSectionByClass(Sec3SettingsTime.class, Transition.RIGHT, null);
                        break;

                    // Unknown custom subtypes do nothing and return false.
                    default:
                        return false;
                }
                break;

            // The new state is the opposite of the stored one, and only "0" counts as off: stored
            // "0" writes "1", while stored "1" or "2" writes "0".
            case TYPE_ONOFF1:
            case TYPE_ONOFF:
                if (data != null) {
                    boolean switch_on;
                    String value = value(data);
                    switch_on = value.equals("0");
                    DeviceController.setConfigValue(data[0], data[1], switch_on ? "1" : "0");

                    // turning one member of a group on turns the other members off
                    if (switch_on && info.length > 2 && info[1].equals(TYPE_SUB_GROUP_ON)) {
                        // Members are found by scanning every entry on this page. Each one whose
                        // info row is GroupOn with the same group name, other than the tapped
                        // entry (compared by section and key), gets value. value is "0" here,
                        // because switch_on only holds when the old value was "0".
                        for (TreeNode item : (List<TreeNode>) _stringList.children) {
                            String[] itemData = getData(item, 0);
                            String[] itemData2 = getData(item, 1);
                            if (itemData.length > 2) {
                                if (itemData[1].equals(TYPE_SUB_GROUP_ON)) {
                                    if (itemData[2].equals(info[2])) {
                                        if (!itemData2[0].equals(data[0]) || !itemData2[1].equals(data[1])) {
                                            DeviceController.setConfigValue(itemData2[0], itemData2[1], value);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Turning Parkmode off also clears the parking recording options that depend
                    // on it.
                    if (data[1].equals(TYPE_SUB_PARKMODE)) {
                        if (!switch_on) {
                            DeviceController.setConfigValue("config", "park_rec_imp_use", "0");
                            DeviceController.setConfigValue("config", "park_rec_mot_use", "0");
                            DeviceController.setConfigValue("config", "TimeLapse", "0");
                        }
                    }
                    // Enabling cutoff_winter sets cutoff_voltage to level 4, which cutoff_voltage
                    // shows as 12.3V / 24.3V.
                    if (data[1].equals("cutoff_winter")) {
                        if (switch_on) {
                            DeviceController.setConfigValue("config", "cutoff_voltage", "4");
                        }
                    }

                    // Switching cutoff off saves cutoff_voltage and cutoff_winter into _lbp_save
                    // and clears cutoff_winter; switching it back on writes the saved pair back. A
                    // fresh page instance starts from {0, 0}.
                    if (data[1].equals("cutoff")) {
                        if(switch_on){
                            DeviceController.setConfigValue("config", "cutoff_voltage", _lbp_save[0]);
                            DeviceController.setConfigValue("config", "cutoff_winter", _lbp_save[1]);
                        } else {
                            _lbp_save[0] = AppConfig.toInt(DeviceController.getConfigValue("config", "cutoff_voltage", "0"));
                            _lbp_save[1] = AppConfig.toInt(DeviceController.getConfigValue("config", "cutoff_winter", "0"));

                            DeviceController.setConfigValue("config", "cutoff_winter", "0");
                        }
                    }

                    // Switching adas_use off saves all six dependent values but clears only ldws,
                    // fvsa and fcws. Switching it on restores all six together, including the
                    // volume and speeds that were never cleared.
                    if (data[1].equals(TYPE_SUB_ADAS_USE)) {
                        if(switch_on){
                            DeviceController.setConfigValue("config", "adas_volume", _adas_save[0]);
                            DeviceController.setConfigValue("config", "ldws", _adas_save[1]);
                            DeviceController.setConfigValue("config", "ldwsspeed", _adas_save[2]);
                            DeviceController.setConfigValue("config", "fvsa", _adas_save[3]);
                            DeviceController.setConfigValue("config", "fcws", _adas_save[4]);
                            DeviceController.setConfigValue("config", "fcwsspeed", _adas_save[5]);
                        } else {
                            _adas_save[0] = AppConfig.toInt(DeviceController.getConfigValue("config", "adas_volume", "1"));
                            _adas_save[1] = AppConfig.toInt(DeviceController.getConfigValue("config", "ldws", "1"));
                            _adas_save[2] = AppConfig.toInt(DeviceController.getConfigValue("config", "ldwsspeed", "0"));
                            _adas_save[3] = AppConfig.toInt(DeviceController.getConfigValue("config", "fvsa", "1"));
                            _adas_save[4] = AppConfig.toInt(DeviceController.getConfigValue("config", "fcws", "0"));
                            _adas_save[5] = AppConfig.toInt(DeviceController.getConfigValue("config", "fcwsspeed", "1"));

                            DeviceController.setConfigValue("config", "ldws", "0");
                            DeviceController.setConfigValue("config", "fvsa", "0");
                            DeviceController.setConfigValue("config", "fcws", "0");
                        }
                    }
                }
                break;
            // Unlike ONOFF, these write a fixed value, so a repeated tap changes nothing.
            // drawItem1 and drawItem2 show their mark only when the stored value equals that fixed
            // value.
            case TYPE_ONOFF2:
                if (data != null) {
                    DeviceController.setConfigValue(data[0], data[1], "0");
                }
                break;
            case TYPE_ONOFF3:
                if (data != null) {
                    DeviceController.setConfigValue(data[0], data[1], "1");
                }
                break;
            // These rows are display-only cards; returning false skips both the redraw and the
            // flash.
            case TYPE_INFO1:
            case TYPE_INFO3:
                return false;

            case TYPE_PERCENT:
                adjustPercent(data);
                break;
            // Cycles to the next option. With a values row, the stored number is looked up among
            // values and the value at the next label position is written, wrapping to the first. A
            // stored number not found in values resets to values[0]. Example with labels A, B, C
            // and values 5, 10, 20: stored 10 writes 20, while stored 20 makes i = 3, which wraps
            // to 0 and writes 5.
            case TYPE_NUM: {
                if (data == null || labels == null) {
                    break;
                }
                String valueText = value(data);
                int valueNum = AppConfig.toInt(valueText);
                boolean applied = false;
                if (values != null) {
                    // move to the value after the current one, wrapping around
                    for (int i = 0; i < labels.length && !applied; i++) {
                        if (i < values.length && AppConfig.toInt(values[i]) == valueNum) {
                            i += 1;
                            if (i >= labels.length) {
                                i = 0;
                            }
                            if (i < values.length) {
                                DeviceController.setConfigValue(data[0], data[1], values[i]);
                                applied = true;
                            }
                        }
                    }
                    if (!applied) {
                        DeviceController.setConfigValue(data[0], data[1], values[0]);
                    }
                } else {
                    // Without a values row, the stored number is the label index itself; with
                    // three labels, stored 2 wraps to 0.
                    valueNum += 1;
                    if (valueNum >= labels.length) {
                        valueNum = 0;
                    }
                    if (valueNum < labels.length) {
                        DeviceController.setConfigValue(data[0], data[1], String.valueOf(valueNum));
                    }
                }
                // The value is read again after the write, so a notice about the new option
                // appears only for the specific values tested below.
                if (data.length > 1) {
                    String current = value(data);
                    String notice;

                    if (data[1].equals("memory_type_mmc") && current.equals("0")) {
                        notice = L("주행전용은 주행 시에만 녹화가 진행되며 차량 시동이 꺼지면 블랙박스가 OFF 됩니다.");
                    } else if (data[1].equals("cut_time") && current.equals("1")) {
                        notice = L("주차모드 중 저전압 차단 또는 고온 차단으로 인하여 설정된 시간보다 이전에 블랙박스가 종료할 수 있습니다.");
                    } else if (data[1].equals("parking_mode")) {
                        if (current.equals("1")) {
                            notice = L("하이퍼랩스 녹화 시 음성 녹음이 되지 않습니다.");
                        } else if (current.equals("2")) {
                            notice = L("저전력모드 사용 시에는 충격 녹화만 동작합니다.");
                        } else {
                            notice = null;
                        }
                    } else if (data[1].equals("driving_mode") && current.equals("1")) {
                        notice = L("하이퍼랩스 녹화 시 음성 녹음이 되지 않습니다.");
                    } else {
                        notice = null;
                    }
                    if (notice != null) {
                        alert(0, notice, L("OK"));
                    }
                }
                break;
            }

            default:
                break;
        }


        // Every handled tap redraws, so the changed value and any rows that depend on it (faint or
        // hidden) update together.
        updateList();

        return true;
    }

    /**
     * Formats the phone's current time as two-digit 24-hour HH:MM, for example 7:05 as "07:05",
     * and also stores the result in DeviceController.shownPhoneTime.
     */
    String timeCurrent() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);

        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder stringBuilderc = new StringBuilder();
        if (hour > 9) {
            stringBuilder.append(hour);
        } else {
            stringBuilder.append("0" + hour);
        }
        stringBuilder.append(":");
        stringBuilderc.append(min > 9 ? min : "0" + min);
        stringBuilder.append(stringBuilderc.toString());

        DeviceController.shownPhoneTime = (stringBuilder.toString());
        return DeviceController.shownPhoneTime;
    }

    /**
     * Reads TIME/auto_reboot_hour as a plain hour (default 3) and labels it in 12-hour form: 3
     * gives A.M. 3, 12 gives P.M. 12, and 15 gives P.M. 3.
     */
    String timeReboot() {
        int value = AppConfig.toInt(DeviceController.getConfigValue("TIME", TYPE_SUB_AUTO_REBOOT_HOUR, "3"));
        StringBuilder sb = new StringBuilder();
        sb.append(L(value < 12 ? "A.M." : "P.M."));
        sb.append(" ");
        sb.append(value != 12 ? value % 12 : 12);
        sb.append(L("시"));
        return sb.toString();
    }

    /**
     * Reads config/auto_reboot_hour as hour*100 + minute (default 300) and formats it as HH:MM:
     * 1530 gives 15:30 and 305 gives 03:05. It reads a different section and encoding from
     * timeReboot.
     */
    String timeRebootHourMinute() {
        int value = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_AUTO_REBOOT_HOUR, "300"));
        int hour = value / 100;
        int min = value % 100;

        StringBuilder stringBuilderb = new StringBuilder();
        StringBuilder stringBuilderc = new StringBuilder();
        if (hour > 9) {
            stringBuilderb.append(hour);
        } else {
            stringBuilderb.append("0" + hour);
        }
        stringBuilderb.append(":");
        stringBuilderc.append(min > 9 ? min : "0" + min);
        stringBuilderb.append(stringBuilderc.toString());

        return stringBuilderb.toString();
    }

    /**
     * Flips the first matching record between 0 and 1. Without a record from setHide nothing
     * happens, which never occurs for a row that has already been drawn.
     */
    void toggleHide(String[] keys) {
        List<ConfigItem> list = _listHide;
        if (list == null) {
            return;
        }
        for (ConfigItem item : list) {
            if (item.matches(keys)) {
                item.value ^= 1;
                break;
            }
        }
    }

    void updateBackButtons() {
        // The back button always uses the TAG_BTN_BACK pair of tags that buttonTapped checks.
        updateCenterButton_(TAG_BTN_BACK, "", R.drawable.button_back, DeviceController.menuBackArrowImage, 0);
    }

    /**
     * Rebuilds a top-bar button. Views with either tag are removed first, so repeated calls don't
     * stack copies. The panel carries tag and its touch target carries tag + 1. A bitmap loaded by
     * name is preferred, and resId is used when adding it gives null. In right-to-left layout the
     * panel moves to the right edge and is rotated 180 degrees so the arrow points the other way.
     */
    void updateCenterButton_(int tag, String title, int resId, String imageName, int flags) {
        float size = AppConfig.smallSize;
        float half = size / 2.0f;
        ViewUtils.removeViewsByTag(_v, tag);
        int buttonTag = tag + 1;
        ViewUtils.removeViewsByTag(_v, buttonTag);
        ViewGroup group = ViewUtils.addColorPanel(_v, AppConfig.isRtlLanguage() ? _w - size * 2.0f : AppConfig.smallSize, size, size, size * 2.0f, 0);
        group.setTag(tag);
        ViewUtils.addButtonAround(group, buttonTag, 0.0f, 0, this, false);
        if (ViewUtils.addScaledImageBitmap(group, AppConfig.loadBitmap(imageName), half, half, size) == null) {
            ViewUtils.addScaledImageResource(group, resId, half, half, size);
        }
        if (AppConfig.isRtlLanguage()) {
            group.setRotation(-180.0f);
        }
    }

    /**
     * Redraws the whole page: all views in _viewGroup are removed, then rows are placed top to
     * bottom with y as the running position. index stays equal to each entry's position in
     * _stringList.children, even for skipped entries, because buttonTapped turns button tags back
     * into entries by that position.
     */
    @SuppressLint("DefaultLocale")
    void updateList() {
        float margin = AppConfig.smallSize;
        // Grid cards: two columns, each half the screen width minus a margin, at a 4:3 aspect
        // ratio, and 60% of that height on tablets. With _w = 1000 and margin 20, cellWidth is 480
        // and cellHeight 360, or 216 on tablets.
        float cellWidth = _w / 2 - margin;
        float cellHeight = cellWidth / 4.0f * 3.0f;
        float shadowSize = AppConfig.scaledDensity;
        float boxHeight = AppConfig.isTablet ? cellHeight * 0.6f : cellHeight;
        _viewGroup.removeAllViews();
        float y = AppConfig.smallSize + margin;
        int index = 0;
        // set when the previous row reserved room below it for its shadow
        boolean shadowed = false;
        // Counts grid cards placed so far. An even count starts a pair in the left column; an odd
        // count completes the pair and moves y below it.
        int cellCount = 0;
        rows:
        for (TreeNode treeNode : (List<TreeNode>) _stringList.children) {
            String[] info = getData(treeNode, 0);
            String[] data = getData(treeNode, 1);
            String[] labels = getData(treeNode, 2);
            String[] values = getData(treeNode, 3);

            // Disabled entries are skipped entirely but still use up an index.
            List<ConfigItem> list = _listDisabled;
            if (list != null) {
                for (ConfigItem item : list) {
                    if (item.matches(data)) {
                        index++;
                        continue rows;
                    }
                }
            }

            // cut_time is hidden when parking_mode is "3" or memory_type_mmc is "0", and
            // parking_mode itself is hidden when memory_type_mmc is "0".
            if (data != null && data.length > 1) {
                String parkingMode = value(new String[]{"config", "parking_mode"});
                String memoryType = value(new String[]{"config", "memory_type_mmc"});
                String key = data[1];
                if (!key.equals("parking_mode")
                        ? key.equals("cut_time") && (parkingMode != null && parkingMode.equals("3") || memoryType != null && memoryType.equals("0"))
                        : memoryType != null && memoryType.equals("0")) {
                    index++;
                    continue;
                }
            }

            // text becomes the value to show and valueTag marks its view for later updates; only
            // the device-time row sets valueTag. A null text, such as a switch whose value()
            // returned null, skips drawing the list row.
            if (info != null) {
                String text = "";
                int valueTag = 0;
                switch (info[0]) {
                    case TYPE_CUSTOM:
                        if (info.length > 1) {
                            switch (info[1]) {
                                case TYPE_SUB_CUTOFF_VOLTAGE:
                                    text = cutoff_voltage();
                                    break;
                                case TYPE_SUB_LDWSSPEED:
                                    text = ldwsspeed();
                                    break;
                                // Shows the version parsed from the local update file name, or a
                                // localized placeholder when there is no file or its name yields
                                // no version.
                                case TYPE_SUB_DOWNLOADED_FIRMWARE_VERSION: {
                                    File file = DeviceController.findUpdateFile(null, "Upgrade", false);
                                    if (file != null) {
                                        text = DeviceController.extractVersion(file.getName());
                                    }
                                    if (text == null) {
                                        text = L("없음");
                                    }
                                    break;
                                }
                                case TYPE_SUB_FCWSSPEED:
                                    text = fcwsspeed();
                                    break;
                                case TYPE_SUB_LANGUAGE:
                                    text = Language();
                                    break;
                                case TYPE_SUB_SYSTEM_INFO:
                                    break;
                                case TYPE_SUB_WIFI_PASSPHRASE:
                                    text = setHide(data);
                                    break;
                                case TYPE_SUB_TIME_ZONE:
                                    text = gmt();
                                    break;
                                case TYPE_SUB_GSENSORSENS:
                                    text = gsensor();
                                    break;
                                // Archive size in decimal units with one decimal place: 1e9 bytes
                                // or more shows GB, 100,000 bytes or more shows MB, and anything
                                // smaller shows 0 MB. For example, 2,500,000,000 bytes shows 2.5
                                // GB and 1,200,000 bytes shows 1.2 MB.
                                case TYPE_SUB_ARCHIVE: {
                                    double size = AppConfig.sizeOf(AppConfig.getDocumentDir("Videos"));
                                    if (size >= 1E09) {
                                        text = String.format("%.1f GB", size / 1E09);
                                    } else if (size >= 100000.0) {
                                        text = String.format("%.1f MB", size / 1E06);
                                    } else {
                                        text = "0 MB";
                                    }
                                    break;
                                }
                                case TYPE_SUB_HYPERLAPSE:
                                    text = HyperLapse();
                                    break;
                                case TYPE_SUB_GSENSORSENSPARK:
                                    text = gsensorpark();
                                    break;
                                case TYPE_SUB_SSID:
                                case TYPE_SUB_SSID2:
                                    text = AppConfig.getCurrentSsid();
                                    break;
                                // info[2] picks the front ("0") or rear ("1") fps setting. Only a
                                // stored 0 produces text; any other value leaves the empty string.
                                case TYPE_SUB_NORMAL_FPS: {
                                    String fps;
                                    if (info[2].equals("0")) {
                                        fps = DeviceController.getConfigValue("config", "F_Common_fps", "0");
                                    } else if (info[2].equals("1")) {
                                        fps = DeviceController.getConfigValue("config", "R_Common_fps", "0");
                                    } else {
                                        fps = "";
                                    }
                                    if (fps.equals("0")) {
                                        text = "30FPS";
                                    }
                                    break;
                                }
                                case TYPE_SUB_EVENT_FPS: {
                                    String fps;
                                    if (info[2].equals("0")) {
                                        fps = DeviceController.getConfigValue("config", "F_EVT_fps", "0");
                                    } else if (info[2].equals("1")) {
                                        fps = DeviceController.getConfigValue("config", "R_EVT_fps", "0");
                                    } else {
                                        fps = "";
                                    }
                                    if (fps.equals("0")) {
                                        text = "30FPS";
                                    }
                                    break;
                                }
                                // Drawing the device time also starts the one-second refresh,
                                // which finds this label by TAG_TIME_DEVICE.
                                case TYPE_SUB_TIME_DEVICE:
                                    text = DeviceController.formatDeviceTime();
                                    startTimer();
                                    valueTag = TAG_TIME_DEVICE;
                                    break;
                                case TYPE_SUB_PARK_TIMER:
                                    text = park_timer();
                                    break;
                                case TYPE_SUB_ADAS_VOLUME:
                                    text = adas_volume();
                                    break;
                                case TYPE_SUB_SPEED_UNIT:
                                    text = speed_unit();
                                    break;
                                // Brightness levels 0 to 2 for the front or rear camera, chosen by
                                // info[2]; any other value keeps the empty text.
                                case TYPE_SUB_BRIGHTNESS: {
                                    String brightness;
                                    if (info[2].equals("0")) {
                                        brightness = DeviceController.getConfigValue("config", "F_Brightness", "1");
                                    } else if (info[2].equals("1")) {
                                        brightness = DeviceController.getConfigValue("config", "R_Brightness", "1");
                                    } else {
                                        brightness = "";
                                    }
                                    switch (brightness) {
                                        case "0":
                                            text = "어둡게";
                                            break;
                                        case "1":
                                            text = "Normal";
                                            break;
                                        case "2":
                                            text = "밝게";
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case TYPE_SUB_TIME_REBOOT:
                                    text = timeReboot();
                                    break;
                                case TYPE_SUB_FIRMWARE_VERSION:
                                    text = DeviceController.getConfigValue("VERSION", "Version", "1.0.0");
                                    break;
                                case TYPE_SUB_PARKMODE:
                                    text = parkmode();
                                    break;
                                case TYPE_SUB_MOTIONSENS:
                                    text = motionsens();
                                    break;
                                case TYPE_SUB_PARKEVENTRATIO:
                                    text = eventratio();
                                    break;
                                case TYPE_SUB_CURRENT_TIME:
                                    text = timeCurrent();
                                    break;
                                case TYPE_SUB_APP_VERSION:
                                    // every other tap also shows the version code
                                    if ((_versionTapCount & 1) != 0) {
                                        text = AppConfig.getAppVersionName() + " (" + AppConfig.getAppVersionCode() + ")";
                                    } else {
                                        text = AppConfig.getAppVersionName();
                                    }
                                    break;
                                case TYPE_SUB_AUTO_REBOOT_HOUR:
                                    text = timeRebootHourMinute();
                                    break;
                                case TYPE_SUB_AUDIOOUTVOLUME:
                                    text = volume();
                                    break;
                                // Shows a marker only while a sync is pending (timeDirty).
                                case TYPE_SUB_SYNC_TIME:
                                    if (DeviceController.timeDirty) {
                                        text = L("설정됨");
                                    }
                                    break;
                                case TYPE_SUB_MANUAL_TIME:
                                    text = DeviceController.formatPendingTime();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Switch rows pass the raw stored value; the draw methods choose the image
                    // from it, with "0" meaning off.
                    case TYPE_ONOFF1:
                    case TYPE_ONOFF2:
                    case TYPE_ONOFF3:
                    case TYPE_ONOFF:
                        text = value(data);
                        break;
                    // Reads and rounds the stored percentage, which also registers the row in
                    // _listPercent for adjustPercent and the default reset.
                    case TYPE_PERCENT:
                        text = setPercent(data, -1);
                        break;
                    // Shows the label matching the stored number; see valueFromOptions.
                    case TYPE_NUM:
                        if (data != null && labels != null) {
                            text = L(valueFromOptions(data, labels, values));
                        }
                        break;
                    // Heading rows draw their title and a description directly and advance y; they
                    // never get a value row or a grid card.
                    case TYPE_INFO:
                        if (!Arrays.asList(info).contains(TYPE_SUB_NO_TITLE)) {
                            float bottom = y;
                            // a bold title is drawn twice with a small offset
                            for (float offset = 0.0f; offset < (ListStyle.boldTitle ? AppConfig.scaledDensity : AppConfig.scaledDensity / 2.0f); offset += AppConfig.scaledDensity / 2.0f) {
                                // Only the first entry of the page skips the extra top gap of one
                                // small unit; later headings get it to separate them from the rows
                                // above.
                                bottom = ViewUtils.getViewBottom(ViewUtils.addTextViewWithLineSpacing(_viewGroup, L(treeNode.name),
                                        AppConfig.isRtlLanguage() ? _w - (1.3f * margin + offset) : margin + offset,
                                        y + (index == 0 ? 0 : AppConfig.smallSize),
                                        ListStyle.boldTitle ? AppConfig.textSize : AppConfig.mediumTextSize,
                                        _w - margin * 2.0f, -12763843, AppConfig.isRtlLanguage() ? 2 : 0)) + AppConfig.minSize;
                            }
                            y = bottom;
                        }
                        if (data != null) {
                            y = ViewUtils.getViewBottom(ViewUtils.addTextView(_viewGroup, L(data[0]), AppConfig.isRtlLanguage() ? _w - margin : margin, y,
                                    AppConfig.mediumTextSize, _w - margin * 2.0f, 0.9f, -4605511, AppConfig.isRtlLanguage() ? 2 : 0)) + AppConfig.minSize;
                        }
                        break;
                    // Shows the first data field as the card value; these rows are placed in the
                    // grid further down.
                    case TYPE_INFO1:
                    case TYPE_INFO3:
                        text = data[0];
                        break;
                    // Like INFO, but with its own colour arguments and left alignment only. When
                    // data is present, the break keeps text unchanged.
                    case TYPE_INFO2:
                        if (!Arrays.asList(info).contains(TYPE_SUB_NO_TITLE)) {
                            float bottom = y;
                            for (float offset = 0.0f; offset < (ListStyle.boldTitle ? AppConfig.scaledDensity : AppConfig.scaledDensity / 2.0f); offset += AppConfig.scaledDensity / 2.0f) {
                                bottom = ViewUtils.getViewBottom(ViewUtils.addTextViewWithLineSpacing(_viewGroup, L(treeNode.name), margin + offset,
                                        y + (index == 0 ? 0 : AppConfig.smallSize),
                                        ListStyle.boldTitle ? AppConfig.textSize : AppConfig.mediumTextSize,
                                        _w - margin * 2.0f, -16225281, 0)) + AppConfig.minSize;
                            }
                            y = bottom;
                        }
                        if (data != null) {
                            y = ViewUtils.getViewBottom(ViewUtils.addTextView(_viewGroup, L(data[0]), margin, y, AppConfig.mediumTextSize,
                                    _w - margin * 2.0f, 0.9f, -16225281, 256)) + AppConfig.minSize;
                            break;
                        }
                        text = "";
                        break;
                    // A spacer adds info[1] minimum units of height, or one unit when that field
                    // is absent; "space\t3" adds three.
                    case TYPE_SPACE:
                        y += (float) (AppConfig.minSize * (info.length > 1 ? AppConfig.toInt(info[1]) : 1));
                        text = "";
                        break;
                    default:
                        break;
                }

                // ONOFF1 and ONOFF2 rows get a white backing panel six small units tall, plus a
                // thin divider three small units below the row top.
                if (info[0].equals(TYPE_ONOFF1) || info[0].equals(TYPE_ONOFF2)) {
                    ViewUtils.addRoundedPanel(_viewGroup, margin, y, _w - AppConfig.smallSize * 2, AppConfig.smallSize * 6, AppConfig.smallSize, -1);
                    ViewUtils.addColorPanel(_viewGroup, margin, (shadowed ? AppConfig.scaledDensity : 0.0f) + (y + AppConfig.smallSize * 3),
                            _w - AppConfig.smallSize * 2, AppConfig.densityScale * 4, -526088);
                }

                // Switch and option rows become full-width list rows. drawItem2 is used when the
                // title, at captionSize per character, would exceed 80% of the width: 30
                // characters at 20 px is 600, which is over 0.8 * 720 = 576.
                if (info[0].equals(TYPE_ONOFF) || info[0].equals(TYPE_NUM) || info[0].equals(TYPE_ONOFF1)
                        || info[0].equals(TYPE_ONOFF2) || info[0].equals(TYPE_ONOFF3)) {
                    if (text != null) {
                        ViewGroup group;
                        String title = L(treeNode.name);
                        float top = y + (shadowed ? AppConfig.scaledDensity : 0.0f);
                        if (data.length > 1) {
                            // park_rec_imp_use is drawn faint, always as a one-line row, when both
                            // TimeLapse and Parkmode are 0; tapped ignores it under the same test.
                            if (data[1].equals("park_rec_imp_use")) {
                                int timeLapse = AppConfig.toInt(DeviceController.getConfigValue("config", "TimeLapse", "0"));
                                int parkmode = AppConfig.toInt(DeviceController.getConfigValue("config", "Parkmode", "1"));
                                group = drawItem1(title, text, top, index, valueTag, info, !(timeLapse == 0 && parkmode == 0));
                            } else {
                                group = title.length() * AppConfig.captionSize > _w * 0.8f
                                        ? drawItem2(title, text, top, index, valueTag, info, true)
                                        : drawItem1(title, text, top, index, valueTag, info, true);
                            }
                        } else {
                            group = drawItem1(title, text, top, index, valueTag, info, true);
                        }
                        // The next row starts four density units below this one. In wide style,
                        // shadowed shifts that next row down by one more scaledDensity.
                        y = ViewUtils.getViewBottom(group) + AppConfig.densityScale * 4;
                        shadowed = ListStyle.wideStyle;
                    } else {
                        shadowed = false;
                    }
                }

                // Custom subtypes in this list are drawn as list rows in the else branch. Of the
                // subtypes outside it, only the time zone is drawn here, with drawItem3 or
                // drawItem2 for a long title; the rest are left to the grid.
                if (info[0].equals(TYPE_CUSTOM)) {
                    if (!Arrays.asList(TYPE_SUB_AUTO_REBOOT_HOUR, TYPE_SUB_CURRENT_TIME, TYPE_SUB_AUDIOOUTVOLUME,
                            TYPE_SUB_GSENSORSENS, TYPE_SUB_ADAS_VOLUME, TYPE_SUB_LDWSSPEED, TYPE_SUB_FCWSSPEED,
                            TYPE_SUB_GSENSORSENSPARK, TYPE_SUB_PARKMODE, TYPE_SUB_MOTIONSENS, TYPE_SUB_PARKEVENTRATIO,
                            TYPE_SUB_CUTOFF_VOLTAGE, TYPE_SUB_PARK_TIMER, TYPE_SUB_LANGUAGE, TYPE_SUB_SPEED_UNIT,
                            TYPE_SUB_SYSTEM_INFO).contains(info[1])) {
                        if (info[1].equals(TYPE_SUB_TIME_ZONE)) {
                            if (text != null) {
                                String title = L(treeNode.name);
                                float top = y + (shadowed ? AppConfig.scaledDensity : 0.0f);
                                if (title.length() * AppConfig.captionSize > _w * 0.8f) {
                                    y = ViewUtils.getViewBottom(drawItem2(title, text, top, index, valueTag, info, true)) + AppConfig.densityScale * 4;
                                } else {
                                    y = ViewUtils.getViewBottom(drawItem3(title, text, top, index, valueTag, info, true)) + AppConfig.minSize;
                                }
                                shadowed = ListStyle.wideStyle;
                            } else {
                                shadowed = false;
                            }
                        }
                    } else if (text != null) {
                        String title = L(treeNode.name);
                        float top = y + (shadowed ? AppConfig.scaledDensity : 0.0f);
                        boolean longTitle = title.length() * AppConfig.captionSize > _w * 0.8f;
                        boolean halfTitle = title.length() * AppConfig.captionSize > _w / 2;
                        if (info.length > 1) {
                            if (info[1].equals(TYPE_SUB_GSENSORSENSPARK)) {
                                int timeLapse = AppConfig.toInt(DeviceController.getConfigValue("config", "TimeLapse", "0"));
                                int parkmode = AppConfig.toInt(DeviceController.getConfigValue("config", "Parkmode", "1"));
                                boolean enabled;
                                if (timeLapse == 0 && parkmode == 0) {
                                    enabled = false;
                                } else {
                                    enabled = AppConfig.toInt(DeviceController.getConfigValue("config", "park_rec_imp_use", "1")) != 0;
                                }
                                if (!longTitle) {
                                    y = ViewUtils.getViewBottom(drawItem1(title, text, top, index, valueTag, info, enabled)) + AppConfig.minSize;
                                } else {
                                    y = ViewUtils.getViewBottom(drawItem2(title, text, top, index, valueTag, info, enabled)) + AppConfig.densityScale * 4;
                                }
                            } else if (info[1].equals(TYPE_SUB_MOTIONSENS)) {
                                int timeLapse = AppConfig.toInt(DeviceController.getConfigValue("config", "TimeLapse", "0"));
                                int parkmode = AppConfig.toInt(DeviceController.getConfigValue("config", "Parkmode", "1"));
                                boolean enabled = !(timeLapse == 0 && parkmode == 0);
                                if (!longTitle) {
                                    y = ViewUtils.getViewBottom(drawItem1(title, text, top, index, valueTag, info, enabled)) + AppConfig.minSize;
                                } else {
                                    y = ViewUtils.getViewBottom(drawItem2(title, text, top, index, valueTag, info, enabled)) + AppConfig.densityScale * 4;
                                }
                            } else if (info[1].equals(TYPE_SUB_ADAS_VOLUME)) {
                                boolean enabled = AppConfig.toInt(DeviceController.getConfigValue("config", "adas_use", "0")) != 0;
                                y = ViewUtils.getViewBottom(drawItem1(title, text, top, index, valueTag, info, enabled)) + AppConfig.minSize;
                            } else if (info[1].equals(TYPE_SUB_LDWSSPEED)) {
                                boolean enabled = AppConfig.toInt(DeviceController.getConfigValue("config", "ldws", "1")) != 0;
                                if (!halfTitle) {
                                    y = ViewUtils.getViewBottom(drawItem1(title, text, top, index, valueTag, info, enabled)) + AppConfig.minSize;
                                } else {
                                    y = ViewUtils.getViewBottom(drawItem2(title, text, top, index, valueTag, info, enabled)) + AppConfig.densityScale * 4;
                                }
                            } else if (info[1].equals(TYPE_SUB_FCWSSPEED)) {
                                boolean enabled = AppConfig.toInt(DeviceController.getConfigValue("config", "fcws", "0")) != 0;
                                if (!halfTitle) {
                                    y = ViewUtils.getViewBottom(drawItem1(title, text, top, index, valueTag, info, enabled)) + AppConfig.minSize;
                                } else {
                                    y = ViewUtils.getViewBottom(drawItem2(title, text, top, index, valueTag, info, enabled)) + AppConfig.densityScale * 4;
                                }
                            } else {
                                y = ViewUtils.getViewBottom(drawItem1(title, text, top, index, valueTag, info, true)) + AppConfig.minSize;
                            }
                        } else {
                            y = ViewUtils.getViewBottom(drawItem1(title, text, top, index, valueTag, info, true)) + AppConfig.minSize;
                        }
                        shadowed = ListStyle.wideStyle;
                    } else {
                        shadowed = false;
                    }
                }

                // remaining entries are laid out as a two-column grid of cards
                if (!info[0].equals(TYPE_INFO) && !info[0].equals(TYPE_INFO2) && !info[0].equals(TYPE_ONOFF)
                        && !info[0].equals(TYPE_NUM) && !info[0].equals(TYPE_ONOFF1) && !info[0].equals(TYPE_ONOFF2)
                        && !info[0].equals(TYPE_ONOFF3)) {
                    ViewGroup group;
                    // The left card starts at margin and the right one at margin*1.5 + cellWidth -
                    // margin/4, each cellWidth - margin/4 wide. With margin 20 and cellWidth 480,
                    // the left card spans 20 to 495 and the right one 505 to 980.
                    float cellX = cellCount % 2 == 0 ? margin : margin + margin / 2.0f + cellWidth - margin / 4.0f;
                    // A custom subtype outside this list becomes a title-only card; subtypes in
                    // the list are never placed in the grid.
                    if (info[0].equals(TYPE_CUSTOM)) {
                        if (!Arrays.asList(TYPE_SUB_AUTO_REBOOT_HOUR, TYPE_SUB_CURRENT_TIME, TYPE_SUB_TIME_ZONE,
                                TYPE_SUB_AUDIOOUTVOLUME, TYPE_SUB_HYPERLAPSE, TYPE_SUB_GSENSORSENS, TYPE_SUB_ADAS_VOLUME,
                                TYPE_SUB_LDWSSPEED, TYPE_SUB_FCWSSPEED, TYPE_SUB_GSENSORSENSPARK, TYPE_SUB_PARKMODE,
                                TYPE_SUB_MOTIONSENS, TYPE_SUB_PARKEVENTRATIO, TYPE_SUB_CUTOFF_VOLTAGE, TYPE_SUB_PARK_TIMER,
                                TYPE_SUB_LANGUAGE, TYPE_SUB_SPEED_UNIT, TYPE_SUB_SYSTEM_INFO).contains(info[1])) {
                            int column = cellCount % 2;
                            int color = info[0].equals(TYPE_INFO1) ? -2302240 : -1;
                            group = ViewUtils.addRoundedPanel(_viewGroup, cellX, y, cellWidth - margin / 4.0f, boxHeight + shadowSize, AppConfig.smallSize, color);
                            int buttonTag = index + TAG_BTN_MENU_BASE;
                            group.setTag(buttonTag);
                            ViewUtils.addSingleLineText(group, L(treeNode.name), AppConfig.smallSize, AppConfig.smallSize, AppConfig.textSize, Color.BLACK, 0);
                            ViewUtils.addButtonAround(group, buttonTag, AppConfig.minSize / 2.0f, 0, this, false);
                            // Only the right-hand card moves y, to just below the pair.
                            if (column != 0) {
                                y = ViewUtils.getViewBottom(group) + AppConfig.smallSize;
                            }
                            cellCount++;
                        }
                    } else {
                        // In right-to-left layout each card keeps its own title and value, and the
                        // columns are mirrored: the first card of a pair goes on the right.
                        if (AppConfig.isRtlLanguage()) {
                            int color = info[0].equals(TYPE_INFO1) ? -2302240 : -1;
                            group = ViewUtils.addRoundedPanel(_viewGroup, cellCount % 2 == 0 ? margin + margin / 2.0f + cellWidth - margin / 4.0f : margin, y, cellWidth - margin / 4.0f, boxHeight + shadowSize, AppConfig.smallSize, color);
                            ViewUtils.addSingleLineText(group, L(treeNode.name), cellWidth - AppConfig.smallSize, AppConfig.smallSize, AppConfig.textSize, Color.BLACK, 2);
                            String subText = text;
                            int buttonTag = index + TAG_BTN_MENU_BASE;
                            group.setTag(buttonTag);
                            // On JX1 a 30FPS value is shown as 27.5FPS; only the display text
                            // changes, not the stored setting.
                            if (_jx1 && subText.equals("30FPS")) {
                                subText = "27.5FPS";
                            }
                            ViewUtils.addSingleLineText(group, L(subText), cellWidth - AppConfig.smallSize, AppConfig.smallSize * 5, AppConfig.textSize, Color.BLACK, 2);
                            ViewUtils.addButtonAround(group, buttonTag, AppConfig.minSize / 2.0f, 0, this, false);
                        } else {
                            int color = info[0].equals(TYPE_INFO1) ? -2302240 : -1;
                            group = ViewUtils.addRoundedPanel(_viewGroup, cellX, y, cellWidth - margin / 4.0f, boxHeight + shadowSize, AppConfig.smallSize, color);
                            int buttonTag = index + TAG_BTN_MENU_BASE;
                            group.setTag(buttonTag);
                            ViewUtils.addSingleLineText(group, L(treeNode.name), AppConfig.smallSize, AppConfig.smallSize, AppConfig.textSize, Color.BLACK, 0);
                            if (_jx1 && text.equals("30FPS")) {
                                text = "27.5FPS";
                            }
                            ViewUtils.addSingleLineText(group, L(text), AppConfig.smallSize, AppConfig.smallSize * 5, AppConfig.textSize, Color.BLACK, 0);
                            ViewUtils.addButtonAround(group, buttonTag, AppConfig.minSize / 2.0f, 0, this, false);
                        }
                        // Same pairing rule as for custom cards: the second card of a pair moves y
                        // below both.
                        if (cellCount % 2 != 0) {
                            y = ViewUtils.getViewBottom(group) + AppConfig.smallSize;
                        }
                        cellCount++;
                    }
                }
            }
            index++;
        }
        FrameLayout.LayoutParams params = _params;
        // The content panel's height is the last y plus two small units, which sets how far the
        // scroll view can scroll.
        params.height = (int) (y + AppConfig.smallSize * 2);
        _viewGroup.setLayoutParams(params);
    }

    /**
     * Uses the config localtime number (default 58) as a position in this fixed table and
     * localizes the label through L. Reordering or removing entries changes which label every
     * stored number shows.
     */
    String gmt() {
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", "localtime", "58"));
        String[] times = new String[]{"(GMT-12:00) International Date Line West", "(GMT-11:00) Midway Is., Samoa", "(GMT-10:00) Hawaii",
                "(GMT-09:00) Alaska", "(GMT-08:00) Pacific Time(US, Canada)", "(GMT-08:00) Tijuana, Baja, California", "(GMT-07:00) Arizona",
                "(GMT-07:00) Mountain Time(US, Canada)", "(GMT-07:00) Chihuahua, La Paz, Mazatlan" , "(GMT-06:00) Central America, Saskatchewan",
                "(GMT-06:00) Guadalajara, Mexico City, Monterrey", "(GMT-06:00) Central Time(US, Canada)Fuso Centrale (USA, Canada)",
                "(GMT-05:00) indiana(East), Bogota, Lima, Quito, Rio Branco", "(GMT-05:00) Eastern Time(US, Canada)","(GMT-04:00) La Paz",
                "(GMT-04:00) Atlantic Time(Canada)", "(GMT-04:00) Manaus", "(GMT-04:00) Santiago", "(GMT-03:00) Georgetown" ,"(GMT-03:00) Greenland",
                "(GMT-03:00) Montevideo", "(GMT-03:00) Buenos Aires", "(GMT-03:00) Brasilia", "(GMT-02:00) Mid-Atlantic","(GMT-01:00) Cape Verde Is.", "(GMT-01:00) Azores",
                "(GMT+00:00) Monrovia, Reykjavik, Casablanca", "(GMT+00:00) Greenwich Mean Time-Dublin, Edinburgh, Lisbon, London",
                "(GMT+01:00) West Central Africa", "(GMT+01:00) Belgrade, Baratislava, Budapest, Ljubljana, Prague",
                "(GMT+01:00) Bruseels, Copenhagen, Madrid, Paris", "(GMT+01:00) Sarajevo, Skopje, Warsaw, Zagreb",
                "(GMT+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna", "(GMT+02:00) Harare, Pretoria", "(GMT+02:00) Minsk",
                "(GMT+02:00) Beirut", "(GMT+02:00) Windhoek", "(GMT+02:00) Athens, Bucharest, Istanbul",
                "(GMT+02:00) Amman", "(GMT+02:00) Jerusalem", "(GMT+02:00) Cairo", "(GMT+02:00) Helsinki, kyiv, Riga, Sofia, Tallinn, Vilnuius",
                "(GMT+03:00) Nairobi, Baghdad, Kuwait, Riyadh, Tbilisi","(GMT+03:00) Moscow, St. Petersburg, Volgograd", "(GMT+03:30) Teheran", "(GMT+04:00) Arab:Abu Dhabi, Muscat", "(GMT+04:00) Baku", "(GMT+04:00) Yerevan",
                "(GMT+04:00) Port Louis", "(GMT+04:30) Kabul", "(GMT+05:00) Islamabad, Karachi, Tashkent", "(GMT+05:00) Yekaterinburg",
                "(GMT+05:30) Chennai,Calcutta,Mumbai,NewDelhi,Colombo", "(GMT+06:00) Astana, Dhaka", "(GMT+06:00) Almaty, Novosibirsk",
                "(GMT+06:30) Rangoon", "(GMT+07:00) Bangkok, Hanoi, Jakarta", "(GMT+07:00) Krasnoyarsk",
                "(GMT+08:00) Singapore, Taipei, Beijing, Chongqing, Hong Kong", "(GMT+08:00) Irkutsk, Ulaanbaatar", "(GMT+08:00) Perth",
                "(GMT+09:00) Seoul, Osaka, Sapporo, Tokyo", "(GMT+09:00) Yakutsk",
                "(GMT+10:00) Guam, Port Moresby, Brisbane", "(GMT+10:00) Vladivostok", "(GMT+10:00) Canberra, Melbourne, Sydney",
                "(GMT+10:00) Hobart", "(GMT+11:00) Solomon Is., New Caledonia", "(GMT+12:00) Fiji, Kamchatka Peninsula, Marshall Is.",
                "(GMT+12:00) Auckland, Wellington", "(GMT+13:00) Nuku’alofa"};
        return L(times[val]);
    }

    /**
     * 0 shows OFF and 1 to 3 show 1, 5 and 10 FPS; any other value shows 15FPS.
     */
    String HyperLapse() {
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_HYPERLAPSE, "0"));
        if (val == 0) {
            return L("OFF");
        } else if (val == 1) {
            return "1FPS";
        } else if (val == 2) {
            return "5FPS";
        } else if (val == 3) {
            return "10FPS";
        } else {
            return "15FPS";
        }
    }

    /**
     * A three-level setting: 0 is Low, 1 is Normal, and anything else is High. gsensor,
     * adas_volume, gsensorpark and motionsens follow the same pattern, each with default 1.
     */
    String volume() {
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_AUDIOOUTVOLUME, "1"));
        return L(val == 0 ? "Low" : val == 1 ? "Normal" : "High");
    }

    String gsensor() {
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_GSENSORSENS, "1"));
        return L(val == 0 ? "Low" : val == 1 ? "Normal" : "High");
    }

    String adas_volume() {
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_ADAS_VOLUME, "1"));
        return L(val == 0 ? "Low" : val == 1 ? "Normal" : "High");
    }

    /**
     * Levels 0, 1 and anything higher are shown as 60, 80 and 100 km/h. When speed_unit is
     * nonzero, the fixed mph labels 37, 49 and 62 are used instead.
     */
    String ldwsspeed() {
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_LDWSSPEED, "0"));
        int unit = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_SPEED_UNIT, "0"));

        if (unit == 0) {
            if (val == 0) {
                return "60km/h";
            } else if (val == 1) {
                return "80km/h";
            } else {
                return "100km/h";
            }
        } else {
            if (val == 0) {
                return "37mph";
            } else if (val == 1) {
                return "49mph";
            } else {
                return "62mph";
            }
        }
    }

    /**
     * Levels 0, 1 and anything higher are shown as 40, 60 and 80 km/h, or as 25, 37 and 49 mph
     * when speed_unit is nonzero; the default level is 1.
     */
    String fcwsspeed() {
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_FCWSSPEED, "1"));
        int unit = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_SPEED_UNIT, "0"));

        if (unit == 0) {
            if (val == 0) {
                return "40km/h";
            } else if (val == 1) {
                return "60km/h";
            } else {
                return "80km/h";
            }
        } else {
            if (val == 0) {
                return "25mph";
            } else if (val == 1) {
                return "37mph";
            } else {
                return "49mph";
            }
        }
    }


    String gsensorpark() {
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_GSENSORSENSPARK, "1"));
        return L(val == 0 ? "Low" : val == 1 ? "Normal" : "High");
    }

    String motionsens() {
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_MOTIONSENS, "1"));
        return L(val == 0 ? "Low" : val == 1 ? "Normal" : "High");
    }


    /**
     * 0 is OFF, 1 to 4 are 3, 6, 12 and 24 hours, and any other value shows 48 hours.
     */
    String park_timer() {
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_PARK_TIMER, "0"));
        return L(val == 0 ? "OFF" : val == 1 ? "3 hours" : val == 2 ? "6 hours" : val == 3 ? "12 hours" : val == 4 ? "24 hours" : "48 hours");
    }

    /**
     * Combines two settings into one label: Parkmode 0 is OFF; otherwise TimeLapse 0 gives Motion
     * Detection and a nonzero TimeLapse gives Time-Lapse. Reading Parkmode as 0 also writes
     * park_rec_imp_use = 0, so drawing this row changes that setting.
     */
    String parkmode() {
        int timeLapse = AppConfig.toInt(DeviceController.getConfigValue("config", "TimeLapse", "0"));
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_PARKMODE, "1"));

        String set_off = "OFF";
        String set_mot = "Motion Detection";
        String set_his = "Time-Lapse";

        if (val == 0) {
            DeviceController.setConfigValue("config", "park_rec_imp_use", 0);
            return L(set_off);
        } else {
            if (timeLapse == 0) {
                return L(set_mot);
            } else {
                return L(set_his);
            }
        }
    }

    /**
     * The stored ParkEventRatio number (default 10) with a percent sign appended.
     */
    String eventratio() {
        return DeviceController.getConfigValue("config", "ParkEventRatio", "10") + "%";
    }

    /**
     * Returns the language name in its own script, so L is not applied. Model TX10 always shows
     * Korean. When langKnown is set, deviceType chooses which language numbers are recognized, and
     * any other number falls back to English. Without it, 0 to 3 map directly and any other number
     * shows Turkish.
     */
    String Language() {
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_LANGUAGE, "2"));
        String model = DeviceController.getConfigValue("config", "Model", "");

        if (model.equalsIgnoreCase("TX10")) {
            return "한국어";
        }

        if (DeviceController.langKnown && DeviceController.deviceType.equals("typeA")) {
            if (val == 1) {
                return "中文(简体)";
            } else if (val == 2) {
                return "English";
            } else if (val == 3) {
                return "日本語";
            } else if (val == 5) {
                return "中文(繁体)";
            } else {
                return "English";
            }
        } else if (DeviceController.langKnown && DeviceController.deviceType.equals("typeB")) {
            if (val == 2) {
                return "English";
            } else if (val == 4) {
                return "Türkçe";
            } else if (val == 8) {
                return "עִברִית";
            } else if (val == 9) {
                return "العربية";
            }else {
                return "English";
            }
        } else if (DeviceController.langKnown && DeviceController.deviceType.equals("typeC")) {
            if (val == 2) {
                return "English";
            } else if (val == 10) {
                return "Русский";
            } else if (val == 11) {
                return "Polskie";
            }else {
                return "English";
            }
        } else if (DeviceController.langKnown && DeviceController.deviceType.equals("typeD")) {
            if (val == 2) {
                return "English";
            } else if (val == 6) {
                return "tiếng Việt";
            } else if (val == 7) {
                return "ภาษาไทย";
            }else {
                return "English";
            }
        } else if (DeviceController.langKnown && DeviceController.deviceType.equals("typeE")) {
            if (val == 2) {
                return "English";
            } else if (val == 12) {
                return "Français";
            } else if (val == 13) {
                return "Español";
            }else {
                return "English";
            }
        } else {

            if (val == 0) {
                return "한국어";
            } else if (val == 1) {
                return "中文";
            } else if (val == 2) {
                return "English";
            } else if (val == 3) {
                return "日本語";
            } else {
                return "türkçe";
            }
        }
    }

    /**
     * 0 shows km/h and any other value shows mph.
     */
    String speed_unit() {
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_SPEED_UNIT, "0"));

        return val == 0 ? "km/h" : "mph";
    }

    /**
     * Levels 0 to 4 are shown as paired 12 V / 24 V thresholds, 5 to 10 as single voltages, and
     * anything higher as 14.0V. The model default is the localized app name, which none of the
     * three model names match. Example: level 7 shows 13.0V on firmware 1.06.1 or later but 12.3V
     * / 24.3V on an FX1 with 1.05.0.
     */
    String cutoff_voltage() {
        int val = AppConfig.toInt(DeviceController.getConfigValue("config", TYPE_SUB_CUTOFF_VOLTAGE, "0"));
        String str = DeviceController.getConfigValue("config", "Model", L(DeviceController.appName));

        // older FX1/FX2/JX1 firmware supports only the first five levels
        if (!str.equalsIgnoreCase("FX1") && !str.equalsIgnoreCase("FX2") && !str.equalsIgnoreCase("JX1")
                || AppConfig.compareVersions(DeviceController.getConfigValue("VERSION", "Version", "1.0.0"), "1.06.1") >= 0) {
            return val == 0 ? "11.3V / 23.3V" : val == 1 ? "11.5V / 23.5V" : val == 2 ? "11.8V / 23.8V" : val == 3 ? "12V / 24V" : val == 4 ? "12.3V / 24.3V" : val == 5 ? "12.5V" : val == 6 ? "12.8V" : val == 7 ? "13.0V" : val == 8 ? "13.2V" : val == 9 ? "13.5V" : val == 10 ? "13.8V" : "14.0V";
        }
        return val == 0 ? "11.3V / 23.3V" : val == 1 ? "11.5V / 23.5V" : val == 2 ? "11.8V / 23.8V" : val == 3 ? "12V / 24V" : "12.3V / 24.3V";
    }

    /**
     * Builds a row of baseSize height (1.2 times in wide style) from an accent panel shifted down
     * as a shadow and a light front panel tagged TAG_ITEM_TAPPED. Outside wide style, both panels
     * are rounded with a radius of half the height. The container carries TAG_VIEW_MENU_BASE +
     * index, which buttonTapped uses to find the front panel.
     */
    ViewGroup drawItem(String title, String text, float top, int index, int valueTag, String[] info) {
        float width = (_w - (ListStyle.wideStyle ? 0 : AppConfig.smallSize * 2));
        float height = AppConfig.baseSize * (ListStyle.wideStyle ? 1.2f : 1f);
        float shadowOffset = ListStyle.wideStyle ? 0.0f : AppConfig.scaledDensity * 2f;

        ViewGroup targetView = ViewUtils.addColorPanel(
                _viewGroup,
                ListStyle.wideStyle ? 0f : AppConfig.smallSize, top,
                width, height + shadowOffset,
                0);
        View frame;
        if (ListStyle.wideStyle) {
            ViewUtils.addColorPanel(targetView, 0.0f, shadowOffset, width, height, DeviceController.accentColor);
            frame = ViewUtils.addColorPanel(targetView, 0.0f, 0.0f, width, height, DeviceController.lightColor);
        } else {
            int color = DeviceController.accentColor;
            ViewUtils.addRoundedPanel(targetView, 0.0f, shadowOffset, width, height, height / 2.0f, color);
            frame = ViewUtils.addRoundedPanel(targetView, 0.0f, 0.0f, width, height, height / 2.0f, DeviceController.lightColor);
        }
        frame.setTag(TAG_ITEM_TAPPED);
        targetView.setTag(TAG_VIEW_MENU_BASE + index);
        List<String> list = Arrays.asList(info);
        boolean more = list.contains(TYPE_SUB_MORE);
        if (more) {
            Bitmap b = AppConfig.loadBitmap(DeviceController.arrowImage);
            if (ViewUtils.addScaledImageBitmap(targetView, b, (width - (AppConfig.smallSize * 1.5f)) - (AppConfig.textSize / 2.0f), height / 2, AppConfig.textSize) == null) {
                ViewUtils.addScaledImageResource(targetView, R.drawable.arrow_next, (width - (AppConfig.smallSize * 1.5f)) - (AppConfig.textSize / 2.0f), height / 2, AppConfig.textSize).setAlpha(0.5f);
            }
        }
        if (title != null) {
            int align = 0;
            float x = AppConfig.smallSize;
            // info[2] set to "center" or "right" switches the alignment flag to 1 or 2 and moves
            // the anchor; the title is then drawn at 1.5 times that anchor.
            if (info.length > 2) {
                String position = info[2];
                switch (position) {
                    case "center":
                        align = 1;
                        x = width / 2.0f;
                        break;
                    case "right":
                        x = width - AppConfig.smallSize;
                        align = 2;
                        break;
                }
            }
            ViewUtils.addSingleLineText(targetView, title, x * 1.5f, (height - AppConfig.textSize) / 2.0f, AppConfig.textSize, DeviceController.midDarkColor, align);
        }
        if (text != null) {
            // Switch rows show the off image when the text is "0" and the on image otherwise; the
            // bundled toggle drawable is used when the image named in DeviceController cannot be
            // added.
            if (info[0].equals(TYPE_ONOFF)) {
                Bitmap bmp = AppConfig.loadBitmap(text.equals("0") ? DeviceController.switchOffImage : DeviceController.switchOnImage);
                float left = ((width - (AppConfig.smallSize * 1.5f)) - ((height * 0.5f)));
                float size = height * 0.5f;

                View v = ViewUtils.addScaledImageBitmap(targetView, bmp, left, height / 2, size);

                if (v == null) {
                    int image = text.equals("0") ? R.drawable.toggle_off : R.drawable.toggle_on;
                    v = ViewUtils.addScaledImageResource(targetView, image, (width - (AppConfig.smallSize)) - (height * 0.5f), height / 2f, height * 0.6f);
                }

                v.setTag(TAG_ITEM_ONOFF);
            } else {
                // "hide" in info[2] or the "more" arrow pulls the value's right edge in from 1 to
                // 2.3 small units to leave room for an icon. Values longer than 18 characters use
                // the medium text size.
                boolean hide = info.length > 2 && info[2].equals("hide");
                float right = width - ((!hide && !more) ? AppConfig.smallSize : AppConfig.smallSize * 2.3f);
                float textSize = text.length() > 18 ? AppConfig.mediumTextSize : AppConfig.textSize;

                View t = ViewUtils.addSingleLineText(targetView, text, right - AppConfig.smallSize / 2, (height - textSize) / 2f, textSize, ListStyle.listTextColor, 2);
                if (hide) {
                    View v = ViewUtils.addScaledImageResource(targetView, R.drawable.list_check, width - AppConfig.smallSize * 1.4f, height / 2f, AppConfig.smallSize / 2.0f);
                    v.setAlpha(0.4f);
                }
                if (valueTag != 0) {
                    t.setTag(valueTag);
                }
            }
        }
        // Entries marked noButton get no touch target, so buttonTapped never sees them.
        if (!list.contains(TYPE_SUB_NO_BUTTON)) {
            ViewUtils.addButtonAround(targetView, TAG_BTN_MENU_BASE + index, AppConfig.minSize / 2.0f, 0, this, false);
        }
        return targetView;
    }

    /**
     * A one-line row, three units tall. With enabled false, the title and value are drawn in a
     * faint colour. In right-to-left layout the title and value swap sides and switch images are
     * turned 180 degrees. ONOFF2 shows its mark when the value is 0, and ONOFF3 when it is 1.
     */
    ViewGroup drawItem1(String title, String text, float top, int index, int valueTag, String[] info, boolean enabled) {
        float width = (_w - (ListStyle.wideStyle ? 0 : AppConfig.smallSize * 2));
        float height = AppConfig.smallSize * 3;

        ViewGroup frame = ViewUtils.addColorPanel(_viewGroup, ListStyle.wideStyle ? 0f : AppConfig.smallSize, top,
                width, height + (ListStyle.wideStyle ? 0.0f : AppConfig.scaledDensity * 2f), 0);

        // The back card sits one shadow step (two scaledDensity) lower than the front card, except
        // in wide style; the two cards are inset by one small unit from the row container.
        ViewUtils.addRoundedPanel(frame, AppConfig.smallSize, (ListStyle.wideStyle ? 0.0f : AppConfig.scaledDensity * 2f),
                width - (AppConfig.smallSize * 2), height, AppConfig.smallSize, 0xffffffff);

        View cardWhite = ViewUtils.addRoundedPanel(frame, AppConfig.smallSize, 0f,
                width - (AppConfig.smallSize * 2), height, AppConfig.smallSize, 0xffffffff);
        // buttonTapped looks for this tag inside the container to fade the front card after a tap.
        cardWhite.setTag(TAG_ITEM_TAPPED);
        frame.setTag(TAG_VIEW_MENU_BASE + index);

        List<String> arrList = Arrays.asList(info);
        boolean more = arrList.contains(TYPE_SUB_MORE);

        if (more) {
            // In right-to-left layout the back-arrow image is placed at the left edge instead of
            // the forward arrow at the right.
            if (AppConfig.isRtlLanguage()) {
                Bitmap arrowImg = AppConfig.loadBitmap(DeviceController.menuBackArrowImage);
                float dirY = height / 2;
                if (ViewUtils.addScaledImageBitmap(frame, arrowImg, AppConfig.smallSize * 2, dirY, AppConfig.textSize) == null) {
                    ViewUtils.addScaledImageResource(frame, R.drawable.item_icon, AppConfig.smallSize, dirY, AppConfig.textSize);
                }
            } else {
                Bitmap arrowImg = AppConfig.loadBitmap(DeviceController.arrowImage);
                float dirX = width - (AppConfig.smallSize * 1.5f);
                float dirY = height / 2;
                float iSize = AppConfig.textSize;
                if (ViewUtils.addScaledImageBitmap(frame, arrowImg, (dirX - (iSize / 2)), dirY, iSize) == null) {
                    ViewUtils.addScaledImageResource(frame, R.drawable.arrow_next, (dirX - (iSize / 2)), dirY, iSize);
                }
            }

        }
        if (title != null) {
            int flag = AppConfig.isRtlLanguage() ? 2 : 0;
            float marginX = AppConfig.smallSize;
            if (info.length > 2) {
                String position = info[2];
                switch (position) {
                    case "center":
                        marginX = width / 2;
                        flag = 1;
                        break;
                    case "right":
                        marginX = width - AppConfig.smallSize;
                        flag = AppConfig.isRtlLanguage() ? 0 : 2;
                        break;
                }
            }

            // The title anchor is marginX * 1.5, so a left-aligned title with smallSize 20 starts
            // at 30. In right-to-left layout it is mirrored to width - 30.
            float x = marginX * 1.5f;
            if (AppConfig.isRtlLanguage()) {
                x = width - x;
            }

            ViewUtils.addSingleLineText(frame, title, x, (height - AppConfig.textSize) / 2, AppConfig.textSize, enabled ? 0xff000000 : 0x44000000, flag);
        }


        if (text != null) {
            if (info[0].equals(TYPE_ONOFF) || info[0].equals(TYPE_ONOFF1)) {
                Bitmap img;
                if (text.equals("0")) {
                    img = AppConfig.loadBitmap(DeviceController.switchOffImage);
                } else {
                    img = AppConfig.loadBitmap(DeviceController.switchOnImage);
                }
                // The switch is centred half a row height in from 1.5 small units from the right
                // edge, or from the left in right-to-left layout, and sized at half the row
                // height.
                float dirX = AppConfig.isRtlLanguage() ? (AppConfig.smallSize * 1.5f) + (height * 0.5f) : (width - AppConfig.smallSize * 1.5f) - (height * 0.5f);
                float dirY = height / 2;
                float iSize = height * 0.5f;

                View v = ViewUtils.addScaledImageBitmap(frame, img, dirX, dirY, iSize);
                if (v == null) {
                    int resId = text.equals("0") ? R.drawable.toggle_off : R.drawable.toggle_on;
                    if (!AppConfig.isRtlLanguage()) {
                        v = ViewUtils.addScaledImageResource(frame, resId, width - AppConfig.smallSize - iSize, dirY, (height * 0.6f));
                    } else {
                        v = ViewUtils.addScaledImageResource(frame, resId, (AppConfig.smallSize * 1.5f) + iSize, dirY, (height * 0.6f));
                        v.setRotation(-180);
                    }
                } else {
                    if (AppConfig.isRtlLanguage()) {
                        v.setRotation(-180);
                    }
                }

                v.setTag(TAG_ITEM_ONOFF);
            } else if (info[0].equals(TYPE_ONOFF2)) {
                if (text.equals("0")) {
                    float dirX = AppConfig.isRtlLanguage() ? AppConfig.smallSize + (height * 0.5f) : width - AppConfig.smallSize - (height * 0.5f);
                    ViewUtils.addScaledImageResource(frame, R.drawable.arrow_forward, dirX, height / 2, height * 0.6f);
                }
            } else if (info[0].equals(TYPE_ONOFF3)) {
                if (text.equals("1")) {
                    float dirX = AppConfig.isRtlLanguage() ? AppConfig.smallSize + (height * 0.5f) : width - AppConfig.smallSize - (height * 0.5f);
                    ViewUtils.addScaledImageResource(frame, R.drawable.arrow_forward, dirX, height / 2, height * 0.6f);
                }
            } else {
                boolean hide = info.length > 2 && info[2].equals("hide");
                float right = width - ((!hide && !more) ? AppConfig.smallSize : AppConfig.smallSize * 2.3f);
                float drawSize = text.length() > 18 ? AppConfig.mediumTextSize : AppConfig.textSize;
                // In right-to-left layout the value moves to the left side with left alignment;
                // otherwise it is right-aligned just inside the reserved right edge.
                float drawX = AppConfig.isRtlLanguage() ? AppConfig.smallSize + drawSize + AppConfig.textSize : right - AppConfig.smallSize / 2;
                View v = ViewUtils.addSingleLineText(frame, text, drawX, (height - drawSize) / 2, drawSize, enabled ? 0xff000000 : 0x44000000, AppConfig.isRtlLanguage() ? 0 : 2);

                if (hide) {
                    ViewUtils.addScaledImageResource(frame, R.drawable.list_check, width - AppConfig.smallSize * 1.4f, height / 2, AppConfig.smallSize / 2.0f);
                }

                if (valueTag != 0) {
                    v.setTag(valueTag);
                }
            }
        }

        if (!arrList.contains(TYPE_SUB_NO_BUTTON)) {
            ViewUtils.addButtonAround(frame, TAG_BTN_MENU_BASE + index, AppConfig.minSize / 2.0f, 0, this, false);
        }

        return frame;
    }

    /**
     * A two-line variant of drawItem1 for long titles. The row is 3.5 small units tall, the title
     * wraps within 60% of the screen width, is centred vertically as two lines, and starts at 1.8
     * times the margin. The front card uses a low-alpha colour, so the white back card shows
     * through it.
     */
    ViewGroup drawItem2(String title, String text, float top, int index, int valueTag, String[] info, boolean enabled) {
        float width = (_w - (ListStyle.wideStyle ? 0 : AppConfig.smallSize * 2));
        float height = AppConfig.smallSize * 3.5f;

        ViewGroup targetView = ViewUtils.addColorPanel(_viewGroup, ListStyle.wideStyle ? 0f : AppConfig.smallSize, top,
                width, height + (ListStyle.wideStyle ? 0.0f : AppConfig.scaledDensity * 2f), 0);

        ViewUtils.addRoundedPanel(targetView, AppConfig.smallSize, (ListStyle.wideStyle ? 0.0f : AppConfig.scaledDensity * 2f),
                width - (AppConfig.smallSize * 2), height, AppConfig.smallSize, 0xffffffff);

        View frame = ViewUtils.addRoundedPanel(targetView, AppConfig.smallSize, 0f,
                width - (AppConfig.smallSize * 2), height, AppConfig.smallSize, 0x0fffffff);
        frame.setTag(TAG_ITEM_TAPPED);
        targetView.setTag(TAG_VIEW_MENU_BASE + index);

        List<String> list = Arrays.asList(info);
        boolean more = list.contains(TYPE_SUB_MORE);

        if (more) {
            if (AppConfig.isRtlLanguage()) {
                Bitmap bmp = AppConfig.loadBitmap(DeviceController.menuBackArrowImage);
                float y = height / 2;
                if (ViewUtils.addScaledImageBitmap(targetView, bmp, AppConfig.smallSize * 2, y, AppConfig.textSize) == null) {
                    ViewUtils.addScaledImageResource(targetView, R.drawable.item_icon, AppConfig.smallSize, y, AppConfig.textSize);
                }
            } else {
                Bitmap bmp = AppConfig.loadBitmap(DeviceController.arrowImage);
                float x = width - (AppConfig.smallSize * 1.5f);
                float y = height / 2;
                float size = AppConfig.textSize;
                if (ViewUtils.addScaledImageBitmap(targetView, bmp, (x - (size / 2)), y, size) == null) {
                    ViewUtils.addScaledImageResource(targetView, R.drawable.arrow_next, (x - (size / 2)), y, size);
                }
            }
        }
        if (title != null) {
            int flag = AppConfig.isRtlLanguage() ? 2 : 0;
            float marginX = AppConfig.smallSize;
            if (info.length > 2) {
                String position = info[2];
                switch (position) {
                    case "center":
                        marginX = width / 2;
                        flag = 1;
                        break;
                    case "right":
                        marginX = width - AppConfig.smallSize;
                        flag = AppConfig.isRtlLanguage() ? 0 : 2;
                        break;
                }
            }

            // The larger 1.8 factor moves the wrapped title further in than the 1.5 used by the
            // one-line rows.
            float x = marginX * 1.8f;
            if (AppConfig.isRtlLanguage()) {
                x = width - x;
            }

            ViewUtils.addTextViewWithLineSpacing(targetView, title, x, (height - AppConfig.textSize * 2) / 2, AppConfig.textSize, _w * 0.6f, enabled ? 0xff000000 : 0x44000000, flag);

        }
        if (text != null) {
            if (info[0].equals(TYPE_ONOFF) || info[0].equals(TYPE_ONOFF1)) {

                Bitmap img;

                if (text.equals("0")) {
                    img = AppConfig.loadBitmap(DeviceController.switchOffImage);
                } else {
                    img = AppConfig.loadBitmap(DeviceController.switchOnImage);
                }
                float dirWidth = AppConfig.isRtlLanguage() ? (AppConfig.smallSize * 1.5f) + (height * 0.5f) : (width - AppConfig.smallSize * 1.5f) - (height * 0.5f);
                float dirHeight = height / 2;
                float iSizeFloat = height * 0.5f;
                View v = ViewUtils.addScaledImageBitmap(targetView, img, dirWidth, dirHeight, iSizeFloat);

                if (v == null) {
                    int resId = text.equals("0") ? R.drawable.toggle_off : R.drawable.toggle_on;
                    if (!AppConfig.isRtlLanguage()) {
                        v = ViewUtils.addScaledImageResource(targetView, resId, width - AppConfig.smallSize - iSizeFloat, dirHeight, (height * 0.6f));
                    } else {
                        v = ViewUtils.addScaledImageResource(targetView, resId, (AppConfig.smallSize * 1.5f) + iSizeFloat, dirHeight, (height * 0.6f));
                        v.setRotation(-180);
                    }
                } else {
                    if (AppConfig.isRtlLanguage()) {
                        v.setRotation(-180);
                    }
                }

                v.setTag(TAG_ITEM_ONOFF);
            } else if (info[0].equals(TYPE_ONOFF2)) {
                if (text.equals("0")) {
                    float dirX = AppConfig.isRtlLanguage() ? AppConfig.smallSize + (height * 0.5f) : width - AppConfig.smallSize - (height * 0.5f);
                    ViewUtils.addScaledImageResource(targetView, R.drawable.arrow_forward, dirX, height / 2, height * 0.6f);
                }
            } else if (info[0].equals(TYPE_ONOFF3)) {
                if (text.equals("1")) {
                    float dirX = AppConfig.isRtlLanguage() ? AppConfig.smallSize + (height * 0.5f) : width - AppConfig.smallSize - (height * 0.5f);
                    ViewUtils.addScaledImageResource(targetView, R.drawable.arrow_forward, dirX, height / 2, height * 0.6f);
                }
            } else {
                boolean hide = info.length > 2 && info[2].equals("hide");
                float right = width - ((!hide && !more) ? AppConfig.smallSize : AppConfig.smallSize * 2.3f);
                float textSize = text.length() > 18 ? AppConfig.mediumTextSize : AppConfig.textSize;
                // The value placement matches drawItem1, mirrored to the left with left alignment
                // in right-to-left layout.
                float x = AppConfig.isRtlLanguage() ? AppConfig.smallSize + textSize + AppConfig.textSize : right - AppConfig.smallSize / 2;
                View v2 = ViewUtils.addSingleLineText(targetView, text, x, (height - textSize) / 2, textSize, enabled ? 0xff000000 : 0x44000000, AppConfig.isRtlLanguage() ? 0 : 2);
                if (hide) {
                    ViewUtils.addScaledImageResource(targetView, R.drawable.list_check, width - AppConfig.smallSize * 1.4f, height / 2, AppConfig.smallSize / 2.0f);
                }
                if (valueTag != 0) {
                    v2.setTag(valueTag);
                }
            }
        }

        if (!list.contains(TYPE_SUB_NO_BUTTON)) {
            ViewUtils.addButtonAround(targetView, TAG_BTN_MENU_BASE + index, AppConfig.minSize / 2.0f, 0, this, false);
        }
        return targetView;
    }



    /**
     * The row used for the time zone, whose long value may wrap. The front card is tagged for the
     * tap flash and the container for lookup, as in the other row builders.
     */
    ViewGroup drawItem3(String title, String text, float top, int index, int valueTag, String[] info, boolean enabled) {

        float width = (_w - (ListStyle.wideStyle ? 0 : AppConfig.smallSize * 2));
        float height = AppConfig.smallSize * 3;

        ViewGroup targetView = ViewUtils.addColorPanel(_viewGroup, ListStyle.wideStyle ? 0f : AppConfig.smallSize, top,
                width, height + (ListStyle.wideStyle ? 0.0f : AppConfig.scaledDensity * 2f), 0);

        ViewUtils.addRoundedPanel(targetView, AppConfig.smallSize, (ListStyle.wideStyle ? 0.0f : AppConfig.scaledDensity * 2f),
                width - (AppConfig.smallSize * 2), height, AppConfig.smallSize, 0xffffffff);

        View frame = ViewUtils.addRoundedPanel(targetView, AppConfig.smallSize, 0f,
                width - (AppConfig.smallSize * 2), height, AppConfig.smallSize, 0xffffffff);
        frame.setTag(TAG_ITEM_TAPPED);
        targetView.setTag(TAG_VIEW_MENU_BASE + index);

        List<String> list = Arrays.asList(info);

        if (list.contains(TYPE_SUB_MORE)) {
            if (AppConfig.isRtlLanguage()) {
                Bitmap bmp = AppConfig.loadBitmap(DeviceController.menuBackArrowImage);
                float y = height / 2;
                if (ViewUtils.addScaledImageBitmap(targetView, bmp, AppConfig.smallSize * 2, y, AppConfig.textSize) == null) {
                    ViewUtils.addScaledImageResource(targetView, R.drawable.item_icon, AppConfig.smallSize, y, AppConfig.textSize);
                }
            } else {
                Bitmap bmp = AppConfig.loadBitmap(DeviceController.arrowImage);
                float x = width - (AppConfig.smallSize * 1.5f);
                float y = height / 2;
                float size = AppConfig.textSize;
                if (ViewUtils.addScaledImageBitmap(targetView, bmp, (x - (size / 2)), y, size) == null) {
                    ViewUtils.addScaledImageResource(targetView, R.drawable.arrow_next, (x - (size / 2)), y, size);
                }
            }
        }
        if (title != null) {
            int flag = AppConfig.isRtlLanguage() ? 2 : 0;
            float marginX = AppConfig.smallSize;
            if (info.length > 2) {
                String position = info[2];
                switch (position) {
                    case "center":
                        marginX = width / 2;
                        flag = 1;
                        break;
                    case "right":
                        marginX = width - AppConfig.smallSize;
                        flag = AppConfig.isRtlLanguage() ? 0 : 2;
                        break;
                }
            }

            float x = marginX * 1.5f;
            if (AppConfig.isRtlLanguage()) {
                x = width - x;
            }

            ViewUtils.addSingleLineText(targetView, title, x, (height - AppConfig.textSize) / 2, AppConfig.textSize, 0xff000000, flag);
        }

        if (text != null) {
            float valueRight = width - AppConfig.smallSize;
            float font = AppConfig.textSize;
            View valueView;

            // long values are wrapped into a box and cut at 30 characters
            if (text.length() * AppConfig.tinyTextSize > width - (title.length() * AppConfig.textSize)) {
                String shown = text.length() * AppConfig.tinyTextSize > width - (AppConfig.smallSize * 6) - (title.length() * AppConfig.tinyTextSize) && text.length() > 30
                        ? text.substring(0, 30) + "..." : text;
                valueView = ViewUtils.addTextViewWithLineSpacing(targetView, shown, (AppConfig.isRtlLanguage() ? AppConfig.smallSize + font + AppConfig.textSize : valueRight - (AppConfig.smallSize * 1.5f)), (height - (font * 2)) / 2 - (AppConfig.densityScale * 4), font, width - (AppConfig.smallSize * 6) - (title.length() * AppConfig.tinyTextSize), 0xff000000, (AppConfig.isRtlLanguage() ? 0 : 2));
            } else {
                valueView = ViewUtils.addSingleLineText(targetView, text, (AppConfig.isRtlLanguage() ? AppConfig.smallSize + font + AppConfig.textSize : valueRight - (AppConfig.smallSize * 1.5f)), (height - font) / 2, font, 0xff000000, (AppConfig.isRtlLanguage() ? 0 : 2));
            }

            if (valueTag != 0) {
                valueView.setTag(valueTag);
            }
        }

        if (!list.contains(TYPE_SUB_NO_BUTTON)) {
            ViewUtils.addButtonAround(targetView, TAG_BTN_MENU_BASE + index, AppConfig.minSize / 2.0f, 0, this, false);
        }
        return targetView;
    }

    /**
     * Reads a setting by section and key, using the third field as the default when present and
     * null otherwise. Keys with fewer than two fields return null without a lookup.
     */
    String value(String[] keys) {
        if (keys.length > 1) {
            return DeviceController.getConfigValue(keys[0], keys[1], keys.length > 2 ? keys[2] : null);
        }
        return null;
    }

    /**
     * With a values row, returns the label at the position of the first value equal to the stored
     * number, or labels[0] when none matches. Without one, the stored number indexes the labels
     * directly, and out-of-range numbers also fall back to the first label; with labels Off, On, a
     * stored 5 shows Off. An empty labels row gives empty text only on the no-values path.
     */
    String valueFromOptions(String[] keys, String[] labels, String[] values) {
        int num = AppConfig.toInt(value(keys));
        if (values != null) {
            for (int i2 = 0; i2 < labels.length; i2 += 1) {
                if (i2 < values.length && AppConfig.toInt(values[i2]) == num) {
                    return labels[i2];
                }
            }
            return labels[0];
        } else {
            if (num >= labels.length || num < 0) {
                num = 0;
            }
            return num < labels.length ? labels[num] : "";
        }
    }

}
