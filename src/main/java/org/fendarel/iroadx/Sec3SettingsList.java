/*
 * Shows a scrollable single-choice list for one dash cam setting, picked by the key in _obj, and
 * writes the tapped choice back through DeviceController. init fills _list, list_size and the
 * selected row index _value from the device config, builds the scroll view and back button, then
 * calls updateList, which redraws the rows from _list with an arrow on the row whose index equals
 * _value. A row tap reaches buttonTapped as tag 1000 plus the row index; the value is stored, read
 * back into _value and redrawn. Leaving through the back button or backTapped first adjusts
 * related parking and power-off keys, then refreshes a Sec3SettingsSub section, and parking mode
 * and language translate between row indices and stored config codes in both directions.
 */
package org.fendarel.iroadx;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class Sec3SettingsList extends Section {
    /**
     * Alert tag that alertReturned matches to leave for the home screen.
     */
    static final int TAG_ALERT_DISCONNECTION = 60;
    /**
     * Tag of the back button's panel; updateCenterButton_ tags the tappable button with this value
     * plus 1, which is the value buttonTapped checks.
     */
    static final int TAG_BTN_BACK = 3000;
    /**
     * Row buttons are tagged this base plus the row index, so buttonTapped subtracts it to get the
     * index; row 2, for example, sends 1002.
     */
    static final int TAG_BTN_MENU_BASE = 1000;
    /**
     * Row panels are tagged this base plus the row index, which keeps them clear of the 1000-range
     * button tags.
     */
    static final int TAG_VIEW_MENU_BASE = 2000;
    /**
     * Tag set on the top white panel inside each row.
     */
    static final int TAG_ITEM_TAPPED = 40;
    /**
     * Tag of the action sheet whose two choices actionSheetReturned handles: edit the time or
     * cancel a manual time.
     */
    static final int TAG_ACTION_SET_TIME = 500;

    // Parking settings kept when the section opens with parking mode on
    int[] _parkmode_save = {1, 1, 1};
    // Parking mode selection when the section was opened
    int _before_parkmode = 0;

    /**
     * List appearance options read once from AppConfig and shared through static fields by every
     * list built here.
     */
    static abstract class ListStyle {
        static boolean loaded;
        static boolean wideList;
        static boolean titleBold;
        static int dataTextColor;
        static boolean sendDefaults;

        /**
         * Only the first call reads the options, because loaded is set before reading and later
         * calls return at once. wideList is true only for the exact value "wide", so any other or
         * missing value gives the inset layout.
         */
        static void load() {
            if (loaded) return;
            loaded = true;
            String val = AppConfig.getConfig("ListStyle");
            wideList = "wide".equals(val);
            titleBold = AppConfig.getConfigBoolean("ListTitleBold", true);
            dataTextColor = AppConfig.getConfigColor("ListDataTextColor", DeviceController.midColor);
            sendDefaults = AppConfig.getConfigBoolean("SendDefaultSettings", false);
        }
    }

    /**
     * Timezone labels in the order of the stored localtime value, which is the row index, so
     * reordering entries changes what a stored value means. The 71 entries give rows 0 to 70, and
     * the default 58 read in init selects the "(GMT+08:00) Singapore, Taipei..." row.
     */
    static final String[] timezone = { "(GMT-12:00) International Date Line West",
            "(GMT-11:00) Midway Is., Samoa",
            "(GMT-10:00) Hawaii",
            "(GMT-09:00) Alaska",
            "(GMT-08:00) Pacific Time(US, Canada)",
            "(GMT-08:00) Tijuana, Baja, California",
            "(GMT-07:00) Arizona",
            "(GMT-07:00) Mountain Time(US, Canada)",
            "(GMT-07:00) Chihuahua, La Paz, Mazatlan",
            "(GMT-06:00) Central America, Saskatchewan",
            "(GMT-06:00) Guadalajara, Mexico City, Monterrey",
            "(GMT-06:00) Central Time(US, Canada)Fuso Centrale (USA, Canada)",
            "(GMT-05:00) indiana(East), Bogota, Lima, Quito, Rio Branco",
            "(GMT-05:00) Eastern Time(US, Canada)",
            "(GMT-04:00) La Paz",
            "(GMT-04:00) Atlantic Time(Canada)",
            "(GMT-04:00) Manaus",
            "(GMT-04:00) Santiago",
            "(GMT-03:00) Georgetown",
            "(GMT-03:00) Greenland",
            "(GMT-03:00) Montevideo",
            "(GMT-03:00) Buenos Aires",
            "(GMT-03:00) Brasilia",
            "(GMT-02:00) Mid-Atlantic",
            "(GMT-01:00) Cape Verde Is.",
            "(GMT-01:00) Azores",
            "(GMT+00:00) Monrovia, Reykjavik, Casablanca",
            "(GMT+00:00) Greenwich Mean Time-Dublin, Edinburgh, Lisbon, London",
            "(GMT+01:00) West Central Africa",
            "(GMT+01:00) Belgrade, Baratislava, Budapest, Ljubljana, Prague",
            "(GMT+01:00) Bruseels, Copenhagen, Madrid, Paris",
            "(GMT+01:00) Sarajevo, Skopje, Warsaw, Zagreb",
            "(GMT+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna",
            "(GMT+02:00) Harare, Pretoria",
            "(GMT+02:00) Minsk",
            "(GMT+02:00) Beirut",
            "(GMT+02:00) Windhoek",
            "(GMT+02:00) Athens, Bucharest, Istanbul",
            "(GMT+02:00) Amman",
            "(GMT+02:00) Jerusalem",
            "(GMT+02:00) Cairo",
            "(GMT+02:00) Helsinki, kyiv, Riga, Sofia, Tallinn, Vilnuius",
            "(GMT+03:00) Nairobi, Baghdad, Kuwait, Riyadh, Tbilisi",
            "(GMT+03:00) Moscow, St. Petersburg, Volgograd",
            "(GMT+03:30) Teheran",
            "(GMT+04:00) Arab:Abu Dhabi, Muscat",
            "(GMT+04:00) Baku",
            "(GMT+04:00) Yerevan",
            "(GMT+04:00) Port Louis",
            "(GMT+04:30) Kabul",
            "(GMT+05:00) Islamabad, Karachi, Tashkent",
            "(GMT+05:00) Yekaterinburg",
            "(GMT+05:30) Chennai,Calcutta,Mumbai,NewDelhi,Colombo",
            "(GMT+06:00) Astana, Dhaka",
            "(GMT+06:00) Almaty, Novosibirsk",
            "(GMT+06:30) Rangoon",
            "(GMT+07:00) Bangkok, Hanoi, Jakarta",
            "(GMT+07:00) Krasnoyarsk",
            "(GMT+08:00) Singapore, Taipei, Beijing, Chongqing, Hong Kong",
            "(GMT+08:00) Irkutsk, Ulaanbaatar",
            "(GMT+08:00) Perth",
            "(GMT+09:00) Seoul, Osaka, Sapporo, Tokyo",
            "(GMT+09:00) Yakutsk",
            "(GMT+10:00) Guam, Port Moresby, Brisbane",
            "(GMT+10:00) Vladivostok",
            "(GMT+10:00) Canberra, Melbourne, Sydney",
            "(GMT+10:00) Hobart",
            "(GMT+11:00) Solomon Is., New Caledonia",
            "(GMT+12:00) Fiji, Kamchatka Peninsula, Marshall Is.",
            "(GMT+12:00) Auckland, Wellington",
            "(GMT+13:00) Nuku\u2019alofa"};
    /**
     * Row labels in display order; updateList passes each through Section.L again when drawing it.
     */
    List<String> _list;
    /**
     * Layout params reused by updateList to set the content height of _viewGroup after each
     * redraw.
     */
    FrameLayout.LayoutParams _params;
    /**
     * Content panel inside _sv that updateList clears and refills on every redraw.
     */
    ViewGroup _viewGroup;
    /**
     * Top of the selected row, set by updateList only for the timezone and power-off lists and
     * read by helloFinished to scroll to it.
     */
    int _scroll;
    ScrollView _sv;
    /**
     * Selected row index as a decimal string; updateList parses it, so it must stay numeric. For
     * Parkmode and Language it is a translated index, not the stored config value.
     */
    String _value;
    /**
     * _shouldPop makes enterForeground close this section; _shouldUpdate makes it redraw the list
     * once.
     */
    boolean _shouldUpdate, _shouldPop;
    /**
     * Number of rows, set with _list in init and used to size the white background panel.
     */
    int list_size;

    /**
     * Shows the disconnection alert; when it is closed, alertReturned receives
     * TAG_ALERT_DISCONNECTION and leaves for the home screen.
     */
    void disconnectAlert() {
        alert(TAG_ALERT_DISCONNECTION,
                Section.L("Dash cam has been disconnected. Returning to the home screen."),
                Section.L("OK"));
    }

    /**
     * Handles the choice from the set-time action sheet; other tags and other button titles do
     * nothing.
     */
    @Override void actionSheetReturned(int tag, String button) {
        switch (tag) {
            case TAG_ACTION_SET_TIME:
                // Button titles are compared after Section.L(), so they match only if the action
                // sheet was built with the same localized strings.
                if (button.equals(Section.L("시간 수정"))) {
                    pushSectionByClass(Sec3SettingsTime.class, Transition.RIGHT, null);
                } else if (button.equals(Section.L("수동 설정 취소"))) {
                    // Dropping DeviceController.pendingTime discards a manually set time, and the
                    // list is then redrawn.
                    DeviceController.pendingTime = null;
                    updateList();
                }
                break;
        }
    }

    /**
     * Back-gesture path, with the same cleanup as the on-screen back button in buttonTapped. For
     * Parkmode, leaving on OFF (row 2) writes park_rec_imp_use 0, and leaving with parking on
     * after opening on OFF writes the three _parkmode_save values. For cutoff_voltage, leaving on
     * any row but 4 writes cutoff_winter 0.
     */
    @Override boolean backTapped() {
        if(_obj == "Parkmode") {
            if(_value.equals("2"))
                DeviceController.setConfigValue("config", "park_rec_imp_use", "0");
            else {
                // Parking mode was OFF when the section opened: write the kept values back
                if(_before_parkmode == 2) {
                    // init fills _parkmode_save only when it finds parking mode on, so in this
                    // branch the values written are those of the field initializer, 1 for each
                    // key.
                    DeviceController.setConfigValue("config", "park_rec_imp_use", _parkmode_save[0]);
                    DeviceController.setConfigValue("config", "gSensorSensPark", _parkmode_save[1]);
                    DeviceController.setConfigValue("config", "MotionSens", _parkmode_save[2]);
                }
            }
        // Only option 4 keeps the winter cutoff
        } else if(_obj == "cutoff_voltage") {
            if(!_value.equals("4")){
                DeviceController.setConfigValue("config", "cutoff_winter", "0");
            }
        }
        // Redraws a Sec3SettingsSub section, if getSectionByClass finds one, so it shows the
        // values just written.
        Sec3SettingsSub section = (Sec3SettingsSub)getSectionByClass(Sec3SettingsSub.class);
        if (section != null) section.updateList();
        return false;
    }

    /**
     * Routes taps. Tag 3001 is the back button built by updateBackButtons, and any other tag is a
     * row button whose index is its tag minus 1000. For a row, the index is written to the config
     * key named by _obj, and _value is then read back from DeviceController rather than set from
     * the index.
     */
    @Override void buttonTapped(View v) {
        int tag = (Integer)v.getTag();
        if (tag == TAG_BTN_BACK + 1) {
            // Parking mode was OFF when the section opened: write the kept values back
            if(_obj == "Parkmode") {
                if(_value.equals("2"))
                    DeviceController.setConfigValue("config", "park_rec_imp_use", "0");
                else {
                    if(_before_parkmode == 2) {
                        DeviceController.setConfigValue("config", "park_rec_imp_use", _parkmode_save[0]);
                        DeviceController.setConfigValue("config", "gSensorSensPark", _parkmode_save[1]);
                        DeviceController.setConfigValue("config", "MotionSens", _parkmode_save[2]);
                    }
                }
            // Only option 4 keeps the winter cutoff
            } else if(_obj == "cutoff_voltage"){
                if(!_value.equals("4")){
                    DeviceController.setConfigValue("config", "cutoff_winter", "0");
                }
            }
            // The refresh happens before onBackPressed, so the other section is redrawn with the
            // values that were just written.
            Sec3SettingsSub section = (Sec3SettingsSub)getSectionByClass(Sec3SettingsSub.class);
            if (section != null) section.updateList();
            onBackPressed();
        } else {
            // Example: tapping row 2 sends tag 1002, so val is 2.
            int val = (Integer)v.getTag() - TAG_BTN_MENU_BASE;
            if (_obj == "brightness_0") {
                DeviceController.setConfigValue("config", "F_Brightness", val);
                _value = DeviceController.getConfigValue("config", "F_Brightness", "1");
            }else if (_obj == "brightness_1") {
                DeviceController.setConfigValue("config", "R_Brightness", val);
                _value = DeviceController.getConfigValue("config", "R_Brightness", "1");
            }else if (_obj == "localtime") {
                DeviceController.setConfigValue("config", "localtime", val);
                // The timezone row index is stored as is; row 58, for example, stores 58.
                _value = DeviceController.getConfigValue("config", "localtime", "58");
            }else if (_obj == "audioOutVolume") {
                DeviceController.setConfigValue("config", "audioOutVolume", val);
                _value = DeviceController.getConfigValue("config", "audioOutVolume", "1");
            } else if (_obj == "gSensorSens") {
                DeviceController.setConfigValue("config", "gSensorSens", val);
                _value = DeviceController.getConfigValue("config", "gSensorSens", "1");
            } else if (_obj == "gSensorSensPark") {
                DeviceController.setConfigValue("config", "gSensorSensPark", val);
                _value = DeviceController.getConfigValue("config", "gSensorSensPark", "1");
            } else if(_obj == "Parkmode") {
                // Each row sets two keys. Row 0 (Time-Lapse) writes TimeLapse 1 and Parkmode 1,
                // row 1 (Motion Detection) writes TimeLapse 0 and Parkmode 1, and row 2 (OFF)
                // writes TimeLapse 0 and Parkmode 0.
                if(val == 0) {
                    DeviceController.setConfigValue("config", "TimeLapse", 1);
                    DeviceController.setConfigValue("config", "Parkmode", 1);
                } else {
                    DeviceController.setConfigValue("config", "TimeLapse", 0);
                    if(val == 1)
                        DeviceController.setConfigValue("config", "Parkmode", 1);
                    else
                        DeviceController.setConfigValue("config", "Parkmode", 0);
                }
                // The row is derived back from the stored keys the same way init does it: Parkmode
                // 0 gives row 2, otherwise TimeLapse 0 gives row 1, otherwise row 0.
                int _parkmode_timelapse_on = AppConfig.toInt(DeviceController.getConfigValue("config", "TimeLapse", "0"));
                int _parkmode_on = AppConfig.toInt(DeviceController.getConfigValue("config", "Parkmode", "1"));
                if(_parkmode_on == 0)
                    _value = "2";
                else if(_parkmode_timelapse_on == 0)
                    _value = "1";
                else
                    _value = "0";
            } else if (_obj == "MotionSens") {
                DeviceController.setConfigValue("config", "MotionSens", val);
                _value = DeviceController.getConfigValue("config", "MotionSens", "1");
            } else if (_obj == "cutoff_voltage") {
                DeviceController.setConfigValue("config", "cutoff_voltage", val);
                _value = DeviceController.getConfigValue("config", "cutoff_voltage", "0");
            } else if (_obj == "park_timer") {
                DeviceController.setConfigValue("config", "park_timer", val);
                _value = DeviceController.getConfigValue("config", "park_timer", "0");
            } else if (_obj == "Language") {
                // Each device type lists different languages, so the row index is translated to
                // that type's language code; on typeA, row 1 stores 3 and row 2 stores 1. A row
                // outside a type's table stores 2, the code every type writes for row 0.
                if (DeviceController.langKnown&&DeviceController.deviceType.equals("typeA")) {
                    switch (val) {
                        case 0: DeviceController.setConfigValue("config", "Language", 2); break;
                        case 1: DeviceController.setConfigValue("config", "Language", 3); break;
                        case 2: DeviceController.setConfigValue("config", "Language", 1); break;
                        case 3: DeviceController.setConfigValue("config", "Language", 5); break;
                        default: DeviceController.setConfigValue("config", "Language", 2); break;
                    }
                } else if (DeviceController.langKnown&&DeviceController.deviceType.equals("typeB")) {
                    switch (val) {
                        case 0: DeviceController.setConfigValue("config", "Language", 2); break;
                        case 1: DeviceController.setConfigValue("config", "Language", 4); break;
                        case 2: DeviceController.setConfigValue("config", "Language", 8); break;
                        case 3: DeviceController.setConfigValue("config", "Language", 9); break;
                        default: DeviceController.setConfigValue("config", "Language", 2); break;
                    }
                } else if (DeviceController.langKnown&&DeviceController.deviceType.equals("typeC")) {
                    switch (val) {
                        case 0: DeviceController.setConfigValue("config", "Language", 2); break;
                        case 1: DeviceController.setConfigValue("config", "Language", 10); break;
                        case 2: DeviceController.setConfigValue("config", "Language", 11); break;
                        default: DeviceController.setConfigValue("config", "Language", 2); break;
                    }
                } else if (DeviceController.langKnown&&DeviceController.deviceType.equals("typeD")) {
                    switch (val) {
                        case 0: DeviceController.setConfigValue("config", "Language", 2); break;
                        case 1: DeviceController.setConfigValue("config", "Language", 6); break;
                        case 2: DeviceController.setConfigValue("config", "Language", 7); break;
                        default: DeviceController.setConfigValue("config", "Language", 2); break;
                    }
                } else if (DeviceController.langKnown&&DeviceController.deviceType.equals("typeE")) {
                    switch (val) {
                        case 0: DeviceController.setConfigValue("config", "Language", 2); break;
                        case 1: DeviceController.setConfigValue("config", "Language", 13); break;
                        case 2: DeviceController.setConfigValue("config", "Language", 12); break;
                        default: DeviceController.setConfigValue("config", "Language", 2); break;
                    }
                } else {
                    // With no known device type, the row index itself is stored as the language
                    // code.
                    DeviceController.setConfigValue("config", "Language", val);
                }
                // _value keeps the row index instead of reading the config back, because for the
                // typed devices the stored code differs from the index.
                _value = String.valueOf(val);

            } else if (_obj == "speed_unit") {
                DeviceController.setConfigValue("config", "speed_unit", val);
                _value = DeviceController.getConfigValue("config", "speed_unit", "0");

            }else if (_obj == "ldwsspeed") {
                DeviceController.setConfigValue("config", "ldwsspeed", val);
                _value = DeviceController.getConfigValue("config", "ldwsspeed", "0");

            }else if (_obj == "fcwsspeed") {
                DeviceController.setConfigValue("config", "fcwsspeed", val);
                _value = DeviceController.getConfigValue("config", "fcwsspeed", "1");

            }else if (_obj == "adas_volume") {
                DeviceController.setConfigValue("config", "adas_volume", val);
                _value = DeviceController.getConfigValue("config", "adas_volume", "1");

            }else if (_obj == "HyperLapse") {
                DeviceController.setConfigValue("config", "HyperLapse", val);
                _value = DeviceController.getConfigValue("config", "HyperLapse", "0");

            }

            // Redraws so the arrow moves to the row now held in _value. This also runs when _obj
            // matches none of the keys above, in which case nothing is stored.
            updateList();
        }
    }

    /**
     * Draws one row at height y inside _viewGroup and returns its panel; updateList places the
     * next row below that panel's bottom. The panel is baseSize plus 6 scaled pixels tall and is
     * inset by smallSize unless ListStyle.wideList is set, which relies on init calling
     * ListStyle.load first. The selected row gets an arrow, and a button tagged TAG_BTN_MENU_BASE
     * plus item_tag sends taps to buttonTapped.
     */
    ViewGroup drawItem(String text, boolean selected, float y, int item_tag) {
        float width = _w - AppConfig.smallSize * 2;
        float h1 = AppConfig.baseSize;
        float y1 = 6 * AppConfig.scaledDensity;
        ViewGroup group = ViewUtils.addColorPanel(_viewGroup,
                ListStyle.wideList ? 0 : AppConfig.smallSize, y, width, h1 + y1, 0);
        ViewUtils.addColorPanel(group, AppConfig.smallSize, y1, width, h1, 0xffffff);
        ViewUtils.addColorPanel(group, AppConfig.smallSize, y1, width, h1, 0xffffff).setTag(TAG_ITEM_TAPPED);

        group.setTag(item_tag + TAG_VIEW_MENU_BASE);
        // In RTL the text anchor sits half a smallSize in from the right end with alignment 2;
        // otherwise it starts one smallSize from the left with alignment 0.
        float x = AppConfig.isRtlLanguage() ? (width - AppConfig.smallSize / 2) : AppConfig.smallSize;
        ViewUtils.addSingleLineText(group, text, x, (h1 - AppConfig.textSize) / 2, AppConfig.textSize, 0xff000000, AppConfig.isRtlLanguage() ? 2 : 0);
        if (selected)
            ViewUtils.addScaledImageResource(group, R.drawable.config3arrow,
                    AppConfig.isRtlLanguage() ? AppConfig.smallSize * 2.5f : width - AppConfig.smallSize, h1 / 2, AppConfig.smallSize * 1.5f);
        ViewUtils.addButtonAround(group, TAG_BTN_MENU_BASE + item_tag, AppConfig.minSize / 2.0f, 0, this, false);

        return group;
    }

    /**
     * Row with a fixed smallSize inset and a 10-scaled-pixel top gap; the text sits in an inner
     * panel two smallSize narrower than the row, which keeps it clear of the arrow.
     */
    ViewGroup drawItem1(String text, boolean selected, float y, int item_tag) {
        float width = _w - AppConfig.smallSize * 2;
        float h1 = AppConfig.baseSize;
        float y1 = 10 * AppConfig.scaledDensity;
        ViewGroup group = ViewUtils.addColorPanel(_viewGroup, AppConfig.smallSize, y, width, h1 + y1, 0);
        ViewUtils.addColorPanel(group, AppConfig.smallSize, y1, width, h1, 0xffffff);
        ViewUtils.addColorPanel(group, AppConfig.smallSize, y1, width, h1, 0xffffff).setTag(TAG_ITEM_TAPPED);

        group.setTag(item_tag + TAG_VIEW_MENU_BASE);
        ViewGroup group1 = ViewUtils.addColorPanel(group, 0, 0, width - AppConfig.smallSize * 2, h1 + y1, 0);
        int fontSize = AppConfig.textSize;
        // For labels over 31 characters, fontSize becomes 5 times half of textSize using integer
        // division; a textSize of 15, for example, gives 7 and then 35. This value only sets the
        // vertical offset, because the text is drawn at AppConfig.textSize.
        if (text.length() > 31)
            fontSize = 5*(AppConfig.textSize / 2);
        ViewUtils.addSingleLineText(group1, text, 0, (h1 - fontSize) / 2, AppConfig.textSize, 0xff000000, 0);
        if (selected)
            ViewUtils.addScaledImageResource(group, R.drawable.config3arrow, width - AppConfig.smallSize, h1 / 2, AppConfig.smallSize * 1.5f);
        ViewUtils.addButtonAround(group, TAG_BTN_MENU_BASE + item_tag, AppConfig.minSize / 2.0f, 0, this, false);

        return group;
    }

    /**
     * Row used by the timezone and power-off lists. Like drawItem1 it has a 10-scaled-pixel gap,
     * and it also handles RTL and wraps long labels. In RTL the text panel moves 1.5 smallSize
     * right, leaving room for the arrow, which is drawn near the left edge.
     */
    ViewGroup drawItem2(String text, boolean selected, float y, int item_tag) {
        float width = _w - AppConfig.smallSize * 2;
        float h1 = AppConfig.baseSize;
        float y1 = 10 * AppConfig.scaledDensity;
        ViewGroup group = ViewUtils.addColorPanel(_viewGroup, AppConfig.smallSize, y, width, h1 + y1, 0);
        ViewUtils.addColorPanel(group, AppConfig.smallSize, y1, width, h1, 0xffffff);
        ViewUtils.addColorPanel(group, AppConfig.smallSize, y1, width, h1, 0xffffff).setTag(TAG_ITEM_TAPPED);

        group.setTag(item_tag + TAG_VIEW_MENU_BASE);
        ViewGroup group1 = ViewUtils.addColorPanel(group, AppConfig.isRtlLanguage() ? AppConfig.smallSize * 1.5f : 0, 0, width - (AppConfig.isRtlLanguage() ? AppConfig.smallSize * 1.5f : AppConfig.smallSize * 2.5f), h1 + y1, 0);
        // Text width is estimated as character count times tinyTextSize. When that exceeds the
        // usable width, the label becomes a wrapping text view centred for two lines of textSize;
        // otherwise it is drawn as one centred line.
        if (text.length()* AppConfig.tinyTextSize > width - AppConfig.smallSize * 2) {
            ViewUtils.addTextViewWithLineSpacing(group1, text, AppConfig.isRtlLanguage() ? width - AppConfig.smallSize * 1.5f : 0, (h1 - AppConfig.textSize * 2) / 2, AppConfig.textSize, width - AppConfig.smallSize * 2, 0xff000000, AppConfig.isRtlLanguage() ? 2 : 0);
        } else {
            ViewUtils.addSingleLineText(group1, text, AppConfig.isRtlLanguage() ?  width - AppConfig.smallSize * 1.5f : 0, (h1 - AppConfig.textSize) / 2, AppConfig.textSize, 0xff000000, AppConfig.isRtlLanguage() ? 2 : 0);
        }
        if (selected)
            ViewUtils.addScaledImageResource(group, R.drawable.config3arrow, AppConfig.isRtlLanguage() ? AppConfig.smallSize/2 : width - AppConfig.smallSize, h1 / 2, AppConfig.smallSize * 1.5f);
        ViewUtils.addButtonAround(group, TAG_BTN_MENU_BASE + item_tag, AppConfig.minSize / 2.0f, 0, this, false);

        return group;
    }

    /**
     * A pending pop takes priority: taps are disabled at once and pop runs 400 ms later on the UI
     * thread. Otherwise a pending update is cleared before the redraw, so it runs only once.
     */
    @Override void enterForeground() {
        if (_shouldPop) {
            _tappable = false;
            ViewUtils.runOnUiThreadDelayed(this::pop, 400);
        } else if (_shouldUpdate) {
            _shouldUpdate = false;
            updateList();
        }
    }

    /**
     * Scrolls to the selected row's top, saved in _scroll by updateList. For lists other than
     * timezone and power-off, updateList never sets it, so the field keeps its default of 0 and
     * the list stays at the top.
     */
    @Override void helloFinished() {
        _sv.scrollTo(0, _scroll);
    }

    /**
     * Builds the list for the key in _obj: it draws the title, fills _list and list_size, and
     * reads the current selection into _value as a row index. The scroll view is then placed 100
     * pixels below the top bar and fills the rest of the height, and _viewGroup and _params are
     * created before updateList because it uses both. An _obj that matches no branch leaves _value
     * null, which makes Integer.parseInt in updateList throw.
     */
    @Override void init() {
        super.init();

        // Must run before the first updateList, because drawItem reads ListStyle.wideList.
        ListStyle.load();
        _list = new ArrayList<>();
        _sv = new ScrollView(_activity);

        if (_obj == "brightness_0") {
            DeviceController.drawLongTitleBar(this, Section.L("밝기"));
            _list.add(Section.L("어둡게"));
            _list.add(Section.L("Normal"));
            _list.add(Section.L("밝게"));
            list_size = 3;
            _value = DeviceController.getConfigValue("config", "F_Brightness", "1");
        } else if (_obj == "brightness_1") {
            DeviceController.drawLongTitleBar(this, Section.L("밝기"));
            _list.add(Section.L("어둡게"));
            _list.add(Section.L("Normal"));
            _list.add(Section.L("밝게"));
            list_size = 3;
            _value = DeviceController.getConfigValue("config", "R_Brightness", "1");
        } else if (_obj == "localtime") {
            DeviceController.drawLongTitleBar(this, Section.L("TIMEZONE"));
            list_size = Sec3SettingsList.timezone.length;
            _value = DeviceController.getConfigValue("config", "localtime", "58");
            for (String zone : Sec3SettingsList.timezone) {
                _list.add(zone);
            }
        } else if (_obj == "audioOutVolume") {
            DeviceController.drawLongTitleBar(this, Section.L("Volume"));
            _list.add(Section.L("Low"));
            _list.add(Section.L("Normal"));
            _list.add(Section.L("High"));
            list_size = 3;
            _value = DeviceController.getConfigValue("config", "audioOutVolume", "1");
        } else if (_obj == "gSensorSens") {
            DeviceController.drawLongTitleBar(this, Section.L("Impact Sensitivity"));
            _list.add(Section.L("Low"));
            _list.add(Section.L("Normal"));
            _list.add(Section.L("High"));
            list_size = 3;
            _value = DeviceController.getConfigValue("config", "gSensorSens", "1");
        } else if (_obj == "gSensorSensPark") {
            DeviceController.drawLongTitleBar(this, Section.L("Parking Impact Sensitivity"));
            _list.add(Section.L("Low"));
            _list.add(Section.L("Normal"));
            _list.add(Section.L("High"));
            list_size = 3;
            _value = DeviceController.getConfigValue("config", "gSensorSensPark", "1");
        } else if (_obj == "Parkmode") {
            DeviceController.drawLongTitleBar(this, Section.L("Parking Mode"));
            _list.add(Section.L("Time-Lapse"));
            _list.add(Section.L("Motion Detection"));
            _list.add(Section.L("OFF"));
            list_size = 3;
            int _parkmode_timelapse_on = AppConfig.toInt(DeviceController.getConfigValue("config", "TimeLapse", "0"));
            int _parkmode_on = AppConfig.toInt(DeviceController.getConfigValue("config", "Parkmode", "1"));

            // Two keys give one row: Parkmode 0 is OFF (row 2), otherwise TimeLapse 0 is Motion
            // Detection (row 1), otherwise Time-Lapse (row 0).
            if (_parkmode_on == 0)
                _value = "2";
            else if(_parkmode_timelapse_on == 0)
                _value = "1";
            else
                _value = "0";

            // Keep the parking settings while parking mode is on
            if(!_value.equals("2")) {
                /*
                 * getting information for park_rec_imp_use
                 * String type value in the key "park_rec_imp_use" change to int
                 */
                _parkmode_save[0] = AppConfig.toInt(DeviceController.getConfigValue("config", "park_rec_imp_use", "1"));
                /*
                 * getting information for gSensorSensPark
                 * String type value in the key "gSensorSensPark" change to int
                 */
                _parkmode_save[1] = AppConfig.toInt(DeviceController.getConfigValue("config", "gSensorSensPark", "1"));
                /*
                 * getting information for MotionSens
                 * String type value in the key "MotionSens" change to int
                 */
                _parkmode_save[2] = AppConfig.toInt(DeviceController.getConfigValue("config", "MotionSens", "1"));
            }
            // Selection shown when the section was opened
            _before_parkmode = AppConfig.toInt(_value);

        } else if (_obj == "MotionSens") {
            DeviceController.drawLongTitleBar(this, Section.L("Motion Sensitivity"));
            _list.add(Section.L("Low"));
            _list.add(Section.L("Normal"));
            _list.add(Section.L("High"));
            list_size = 3;
            _value = DeviceController.getConfigValue("config", "MotionSens", "1");
        } else if (_obj == "cutoff_voltage") {
            DeviceController.drawLongTitleBar(this, Section.L("Power Off"));
            String deviceModel = DeviceController.getConfigValue("config", "Model", Section.L(DeviceController.appName));
            // Models other than FX1, FX2 and JX1, or firmware 1.06.1 and later, get the full list
            if ((!deviceModel.equalsIgnoreCase("FX1")&&!deviceModel.equalsIgnoreCase("FX2")&&!deviceModel.equalsIgnoreCase("JX1"))||(AppConfig.compareVersions(DeviceController.getConfigValue("VERSION", "Version", "1.0.0"), "1.06.1") >= 0)) {
                // Example: model FX2 reporting version 1.05.0 fails both tests and gets only the
                // first five options, while version 1.06.1 or later gets all twelve.
                _list.add("11.3V / 23.3V");
                _list.add("11.5V / 23.5V");
                _list.add("11.8V / 23.8V");
                _list.add("12V / 24V");
                _list.add("12.3V / 24.3V");
                _list.add("12.5V");
                _list.add("12.8V");
                _list.add("13.0V");
                _list.add("13.2V");
                _list.add("13.5V");
                _list.add("13.8V");
                _list.add("14.0V");
                list_size = 12;
            } else {
                _list.add("11.3V / 23.3V");
                _list.add("11.5V / 23.5V");
                _list.add("11.8V / 23.8V");
                _list.add("12V / 24V");
                _list.add("12.3V / 24.3V");
                list_size = 5;
            }
            // The stored cutoff_voltage is used as the row index, so on the five-entry list a
            // stored value above 4 marks no row and _scroll is left unset.
            _value = DeviceController.getConfigValue("config", "cutoff_voltage", "0");
        } else if (_obj == "park_timer") {
            DeviceController.drawLongTitleBar(this, Section.L("Auto Off Timer"));
            _list.add(Section.L("OFF"));
            _list.add(Section.L("3 hours"));
            _list.add(Section.L("6 hours"));
            _list.add(Section.L("12 hours"));
            _list.add(Section.L("24 hours"));
            _list.add(Section.L("48 hours"));
            list_size = 6;
            _value = DeviceController.getConfigValue("config", "park_timer", "0");
        } else if (_obj == "Language") {
            DeviceController.drawLongTitleBar(this, Section.L("Language"));
            // The stored language code is translated below to a row index for each device type; on
            // typeA, code 3 becomes row 1 and code 2 becomes row 0.
            _value = DeviceController.getConfigValue("config", "Language", "2");
            String modelName = DeviceController.getConfigValue("config", "Model", "");
            // Model TX10 gets a single row, always marked as selected whatever code is stored.
            if (modelName.equalsIgnoreCase("TX10")) {
                _list.add("한국어");
                list_size = 1;
                _value = "0";
            }
            else if (DeviceController.langKnown&&DeviceController.deviceType.equals("typeA")) {
                _list.add("English");
                _list.add("日本語");
                _list.add("中文(简体)");
                _list.add("中文(繁体)");
                list_size = 4;
                if(!_value.equals("2")) {
                    if(_value.equals("3"))
                        _value = "1";
                    else if(_value.equals("1"))
                        _value = "2";
                    else if(_value.equals("5"))
                        _value = "3";
                    else
                        _value = "0";
                } else {
                    _value = "0";
                }
            } else if (DeviceController.langKnown&&DeviceController.deviceType.equals("typeB")) {
                _list.add("English");
                _list.add("Türkçe");
                _list.add("\u05e2\u05b4\u05d1\u05e8\u05b4\u05d9\u05ea");
                _list.add("العربية");
                list_size = 4;
                if(!_value.equals("2")) {
                    if(_value.equals("4"))
                        _value = "1";
                    else if(_value.equals("8"))
                        _value = "2";
                    else if(_value.equals("9"))
                        _value = "3";
                    else
                        _value = "0";
                } else {
                    _value = "0";
                }

            } else if (DeviceController.langKnown&&DeviceController.deviceType.equals("typeC")) {
                _list.add("English");
                _list.add("Русский");
                _list.add("Polskie");
                list_size = 3;
                // For typeC, typeD and typeE, code 2 (written for row 0) is not in the list, so it
                // falls through to row 0 as well.
                if(!_value.equals("0")) {
                    if(_value.equals("10"))
                        _value = "1";
                    else if(_value.equals("11"))
                        _value = "2";
                    else
                        _value = "0";
                } else {
                    _value = "0";
                }
            } else if (DeviceController.langKnown&&DeviceController.deviceType.equals("typeD")) {
                _list.add("English");
                _list.add("tiếng Việt");
                _list.add("ภาษาไทย");
                list_size = 3;
                if(!_value.equals("0")) {
                    if(_value.equals("6"))
                        _value = "1";
                    else if(_value.equals("7"))
                        _value = "2";
                    else
                        _value = "0";
                } else {
                    _value = "0";
                }
            } else if (DeviceController.langKnown&&DeviceController.deviceType.equals("typeE")) {
                _list.add("English");
                _list.add("Español");
                _list.add("Français");
                list_size = 3;
                if(!_value.equals("0")) {
                    if(_value.equals("13"))
                        _value = "1";
                    else if(_value.equals("12"))
                        _value = "2";
                    else
                        _value = "0";
                } else {
                    _value = "0";
                }
            } else {
                // In this fallback _value keeps the stored code and uses it directly as the row
                // index.
                _list.add("한국어");
                _list.add("中文");
                _list.add("English");
                _list.add("日本語");
                _list.add("türkçe");
                list_size = 5;
            }
        } else if (_obj == "speed_unit") {
            DeviceController.drawLongTitleBar(this, Section.L("Speed unit"));
            _list.add("km/h");
            _list.add("mph");
            list_size = 2;
            _value = DeviceController.getConfigValue("config", "speed_unit", "0");
        }
        else if (_obj == "ldwsspeed") {
            DeviceController.drawLongTitleBar(this, Section.L("Activation Speed of LDWS"));
            // Labels follow speed_unit: 0 shows km/h values and anything else shows mph. The
            // stored index means the same in both cases.
            if (DeviceController.getConfigValue("config", "speed_unit", "0").equals("0")) {
                _list.add("60km/h");
                _list.add("80km/h");
                _list.add("100km/h");
            } else {
                _list.add("37mph");
                _list.add("49mph");
                _list.add("62mph");
            }
            list_size = 3;
            _value = DeviceController.getConfigValue("config", "ldwsspeed", "0");
        }
        else if (_obj == "fcwsspeed") {
            DeviceController.drawLongTitleBar(this, Section.L("Activation Speed of FCWS"));
            if (DeviceController.getConfigValue("config", "speed_unit", "0").equals("0")) {
                _list.add("40km/h");
                _list.add("60km/h");
                _list.add("80km/h");
            } else {
                _list.add("25mph");
                _list.add("37mph");
                _list.add("49mph");
            }
            list_size = 3;
            _value = DeviceController.getConfigValue("config", "fcwsspeed", "1");
        }
        else if (_obj == "adas_volume") {
            DeviceController.drawLongTitleBar(this, Section.L("ADAS Volume"));
            _list.add(Section.L("Low"));
            _list.add(Section.L("Normal"));
            _list.add(Section.L("High"));
            list_size = 3;
            _value = DeviceController.getConfigValue("config", "adas_volume", "1");
        } else if (_obj == "HyperLapse") {
            DeviceController.drawLongTitleBar(this, Section.L("Hyper-Lapse"));
            _list.add(Section.L("OFF"));
            _list.add("1FPS");
            _list.add("5FPS");
            _list.add("10FPS");
            _list.add("15FPS");
            list_size = 5;
            _value = DeviceController.getConfigValue("config", "HyperLapse", "0");
        }

        _sv.setBackgroundColor(0xfff7f8f8);
        // The top edge sits 100 pixels below the top bar and the height is reduced by the same
        // amount, so the list ends at the bottom of the section.
        _sv.setY(DeviceController.getTopBarHeight() + 100);
        _v.addView(_sv, _w, _h - DeviceController.getTopBarHeight() - 100);
        // The content panel starts with height 0; updateList sets its real height through _params
        // after adding the rows.
        _viewGroup = ViewUtils.addColorPanel(_sv, 0, 0, _w, 0, 0);
        _params = new FrameLayout.LayoutParams(_w, 0);

        updateBackButtons();
        updateList();
    }

    @Override boolean pop() {
        return super.pop();
    }

    /**
     * Draws the back button under TAG_BTN_BACK, preferring the image at
     * DeviceController.menuBackArrowImage over R.drawable.back.
     */
    void updateBackButtons() {
        updateCenterButton_(TAG_BTN_BACK, "", R.drawable.back,
                DeviceController.menuBackArrowImage, 0);
    }

    /**
     * Removes any earlier views tagged view_tag or view_tag + 1, so repeated calls leave a single
     * button. It then adds an s by 2s panel near the leading corner with a button tagged view_tag
     * + 1. In RTL the panel sits at the right and is rotated 180 degrees, so the image points the
     * other way.
     */
    void updateCenterButton_(int view_tag, String text, int imageResID, String url, int extra) {
        float s = AppConfig.smallSize;
        float x = s / 2;
        ViewUtils.removeViewsByTag(_v, view_tag);
        ViewUtils.removeViewsByTag(_v, view_tag + 1);
        ViewGroup viewGroup = ViewUtils.addColorPanel(_v,
                AppConfig.isRtlLanguage() ? (_w - s*2) : AppConfig.smallSize , s, s, s*2, 0);
        viewGroup.setTag(view_tag);
        ViewUtils.addButtonAround(viewGroup, view_tag + 1, 0, 0, this, false);
        // Fall back to the bundled image when the configured one can't be loaded
        if (ViewUtils.addScaledImageBitmap(viewGroup, AppConfig.loadBitmap(url), x, x, s) == null)
            ViewUtils.addScaledImageResource(viewGroup, imageResID, x, x, s);
        if (AppConfig.isRtlLanguage()) {
            viewGroup.setRotation(-180);
        }
    }

    /**
     * Redraws every row from _list. It clears _viewGroup, adds one white rounded background sized
     * for list_size rows, and stacks rows from y = 2 smallSize, moving y to each row's bottom plus
     * a gap. The content height is then set from the final y, so the scroll view covers the whole
     * list. Integer.parseInt throws NumberFormatException if _value is not a decimal number.
     */
    @SuppressLint("DefaultLocale")
    void updateList() {
        int selected = Integer.parseInt(_value);

        float y = AppConfig.smallSize;
        float offset_x = AppConfig.smallSize;

        _viewGroup.removeAllViews();
        y += AppConfig.smallSize;

        if (_obj == "localtime" || _obj == "cutoff_voltage") {
            // Background for drawItem2 rows: 3 smallSize per row plus 10 scaled pixels per gap
            // between rows; 12 rows, for example, give 36 smallSize plus 110 scaled pixels.
            ViewUtils.addRoundedPanel(_viewGroup, offset_x - AppConfig.smallSize/2f, y, _w - AppConfig.smallSize, 3*AppConfig.smallSize*list_size + 10*AppConfig.scaledDensity*(list_size-1), AppConfig.smallSize, 0xffffffff);
        } else {
            // Other lists add fixed padding: above five rows, 6 scaled pixels plus one smallSize;
            // at exactly five, 5 scaled pixels plus one smallSize; at four or fewer, 6 scaled
            // pixels alone.
            if(list_size > 5) {
                ViewUtils.addRoundedPanel(_viewGroup, offset_x - AppConfig.smallSize/2f, y, _w - AppConfig.smallSize, 3*AppConfig.smallSize*list_size + 6*AppConfig.scaledDensity + AppConfig.smallSize, AppConfig.smallSize, 0xffffffff);
            } else if (list_size > 4) {
                ViewUtils.addRoundedPanel(_viewGroup, offset_x - AppConfig.smallSize/2f, y, _w - AppConfig.smallSize, 3*AppConfig.smallSize*list_size + 5*AppConfig.scaledDensity + AppConfig.smallSize, AppConfig.smallSize, 0xffffffff);
            } else {
                ViewUtils.addRoundedPanel(_viewGroup, offset_x - AppConfig.smallSize/2f, y, _w - AppConfig.smallSize, 3*AppConfig.smallSize*list_size + 6*AppConfig.scaledDensity, AppConfig.smallSize, 0xffffffff);
            }
        }

        int cnt = 0;
        for (String text : _list) {
            if (_obj == "localtime" || _obj == "cutoff_voltage") {
                ViewGroup view = drawItem2(Section.L(text), (cnt == selected), y + 0, cnt);
                // _list.toArray().length equals the list size, so this is the last row. It gets no
                // separator and a larger bottom gap of 2 smallSize.
                if (cnt == _list.toArray().length - 1) {
                    y = ViewUtils.getViewBottom(view) + AppConfig.smallSize*2;
                } else {
                    // Separator 3 smallSize below the row's top, 4 densityScale thick, in the same
                    // colour as the page background.
                    ViewUtils.addColorPanel(_viewGroup, offset_x, y + 3*AppConfig.smallSize, _w - 2*AppConfig.smallSize, 4*AppConfig.densityScale, 0xfff7f8f8);
                    y = ViewUtils.getViewBottom(view) + AppConfig.minSize;
                }
                // Keeps the selected row's top so helloFinished can scroll it into view.
                if (cnt == selected) _scroll = ViewUtils.getViewTop(view);
            } else {
                // A separator is added before every row, the last one included, whenever there is
                // more than one row; a single-row list such as TX10's language list has none.
                if (list_size > 1)
                    ViewUtils.addColorPanel(_viewGroup, offset_x, y + 3*AppConfig.smallSize, _w - 2*AppConfig.smallSize, 4*AppConfig.densityScale, 0xfff7f8f8);
                ViewGroup view = drawItem(Section.L(text), (cnt == selected), y + 0, cnt);
                y = ViewUtils.getViewBottom(view) + AppConfig.minSize;
            }
            ++cnt;
        }

        // The float height is cut to an int. One extra smallSize below the last row's spacing
        // keeps the bottom edge of the background clear of the scroll end.
        _params.height = (int) (y + AppConfig.smallSize);
        _viewGroup.setLayoutParams(_params);
    }

    /**
     * Only the disconnection alert is handled. okTapped and dismissed are not checked, so any way
     * of closing it leads to disconnectHomeSection.
     */
    @Override void alertReturned(int tag, boolean okTapped, boolean dismissed) {
        if (tag == TAG_ALERT_DISCONNECTION) DeviceController.disconnectHomeSection();
    }
}
