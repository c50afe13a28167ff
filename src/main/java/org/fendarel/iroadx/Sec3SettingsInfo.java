/*
 * Builds and refreshes an info screen showing the driver name and license plate, the dash cam's
 * model and firmware version, and an Update button when a newer firmware file for that model is
 * stored in the app's data directory. init creates a scroll view holding one content panel and
 * calls updateList, which clears that panel and redraws every row from the device config;
 * enterForeground and actionSheetReturned call it again later. Taps come back through buttonTapped
 * by view tag and lead to the name editor, the firmware prompt or back navigation, and a confirmed
 * prompt in alertReturned opens the update section. fwVersion and fwFileName are set only by
 * updateList and read by the prompt and alertReturned, so the update path depends on updateList
 * having run.
 */
package org.fendarel.iroadx;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.Keep;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Keep
public class Sec3SettingsInfo extends Section {
    
    /**
     * Reads list style options from AppConfig into static fields once per process: loaded is set
     * before reading, so every later load returns at once and config changes made afterwards are
     * not picked up.
     */
    static abstract class ListStyleCache {
        static boolean loaded;
        static boolean wideList;
        static boolean titleBold;
        static int dataTextColor;
        static boolean sendDefaultSettings;
        
        static void load() {
            if (loaded) return;
            loaded = true;
            // True only when the ListStyle value is exactly "wide"; calling equals on the literal
            // makes a null config value read as false.
            wideList = "wide".equals(AppConfig.getConfig("ListStyle"));
            titleBold = AppConfig.getConfigBoolean("ListTitleBold", true);
            dataTextColor = AppConfig.getConfigColor("ListDataTextColor", DeviceController.midColor);
            sendDefaultSettings = AppConfig.getConfigBoolean("SendDefaultSettings", false);
        }
    }
    
    /**
     * View tags that route taps and alerts. The back button's panel gets TAG_BTN_BACK and its tap
     * area TAG_BTN_BACK + 1, which is why buttonTapped checks 3001. Menu rows use
     * TAG_BTN_MENU_BASE + label for taps and TAG_VIEW_MENU_BASE + label for panels, so a label of
     * 1000 or more would overlap the other range.
     */
    final static int TAG_BTN_BACK = 3000;
    final static int TAG_BTN_MENU_BASE = 1000;
    final static int TAG_BTN_NAME = 50;
    final static int TAG_BTN_CAR = 60;
    final static int TAG_BTN_FIRMWARE_UPDATE = 70;
    final static int TAG_VIEW_MENU_BASE = 2000;
    final static int TAG_ITEM_TAPPED = 40;
    final static int TAG_ALERT_DISCONNECTION = 80;
    final static int TAG_ALERT_FIRMWARE_UPDATE = 90;
    final static int TAG_ACTION_SET_TIME = 500;
    
    /**
     * Content panel inside the scroll view; updateList empties and refills it on every call.
     */
    ViewGroup _viewGroup;
    /**
     * Scratch value reused for each row; after the firmware row it holds the installed version,
     * which the update scan compares against.
     */
    String _value;
    List<String> _list;
    boolean _shouldUpdate, _shouldPop;
    /**
     * Shared layout params for the content panel; updateList sets their height last so the scroll
     * view can scroll the whole content.
     */
    FrameLayout.LayoutParams _params;
    
    String fwVersion, fwFileName;
    int list_size = 0;
    
    @Override
    void enterForeground() {
        // When both flags are set, popping takes priority and the list is not redrawn. Taps are
        // turned off first so nothing reacts during the 400 ms before the section pops.
        if (_shouldPop) {
            _tappable = false;
            ViewUtils.runOnUiThreadDelayed(this::pop, 400);
        } else if (_shouldUpdate) {
            // The flag is cleared before redrawing so a later return to the foreground does not
            // redraw again unless it is set anew.
            _shouldUpdate = false;
            updateList();
        }
    }
    
    @Override
    void init() {
        super.init();
        
        // Must run before any row is drawn, since drawItem reads wideList.
        ListStyleCache.load();
        _list = new ArrayList<>();
        
        ScrollView sv = new ScrollView(Section._activity);
        
        DeviceController.drawLongTitleBar(this, Section.L("Info"));
        
        sv.setBackgroundColor(0xfff7f8f8);
        sv.setY(DeviceController.getTopBarHeight() + AppConfig.smallSize * 2);
        _v.addView(sv, Section._w, Section._h - DeviceController.getTopBarHeight());
        // Starts with zero height; updateList later gives it its real height through _params.
        _viewGroup = ViewUtils.addColorPanel(sv, 0, 0, Section._w, 0, 0);
        _params = new FrameLayout.LayoutParams(Section._w, 0);
        
        updateBackButtons();
        updateList();
    }
    
    @Override
    boolean pop() {
        return super.pop();
    }
    
    @Override
    void buttonTapped(View v) {
        // The back tap area carries TAG_BTN_BACK + 1. The parent list is refreshed before
        // navigating back so it shows any edited name or plate. NAME and CAR open the same editor
        // section, and the argument picks which field it edits.
        if ((int) v.getTag() == TAG_BTN_BACK + 1) {
            Sec3SettingsSub parentSection = (Sec3SettingsSub) getSectionByClass(Sec3SettingsSub.class);
            if (parentSection != null) parentSection.updateList();
            Section.onBackPressed();
        } else if ((int) v.getTag() == TAG_BTN_NAME) {
            pushSectionByClass(Sec3SettingsName.class, Transition.RIGHT, "NAME");
        } else if ((int) v.getTag() == TAG_BTN_CAR) {
            pushSectionByClass(Sec3SettingsName.class, Transition.RIGHT, "CAR");
        } else if ((int) v.getTag() == TAG_BTN_FIRMWARE_UPDATE) {
            // fwVersion was stored by the last updateList that found a newer file and is inserted
            // into the prompt text.
            alert(TAG_ALERT_FIRMWARE_UPDATE, Section.L("A new firmware version (#firmware#) is available. Update firmware?").replace("#firmware#", fwVersion), Section.L("Update"), Section.L("Cancel"));
        }
    }
    
    @Override
    void actionSheetReturned(int tag, String button_name) {
        if (tag == TAG_ACTION_SET_TIME) {
            // Matches the tapped label against the localized labels of the time action sheet; the
            // second option clears the pending time and redraws so the list reflects the change.
            if (button_name.equals(Section.L("시간 수정"))) {
                pushSectionByClass(Sec3SettingsTime.class, Transition.RIGHT, null);
            } else if (button_name.equals(Section.L("수동 설정 취소"))) {
                DeviceController.pendingTime = null;
                updateList();
            }
        }
    }
    
    @SuppressLint("DefaultLocale")
    void updateList() {
        float left = AppConfig.smallSize;
        float right = Section._w - AppConfig.smallSize;
        float padding = AppConfig.smallSize;
        // Layout starts two small units from the top (left plus padding).
        float yy = left + padding;
        
        // Clearing first keeps repeated calls from stacking duplicate rows.
        _viewGroup.removeAllViews();
        
        // Section header; in RTL it is anchored at width - left - mediumTextSize with alignment 2.
        // yy moves to the header's bottom plus minSize.
        yy = ViewUtils.getViewBottom(ViewUtils.addTextView(_viewGroup, Section.L("USER INFO"), (AppConfig.isRtlLanguage() ? Section._w - left - AppConfig.mediumTextSize : left), yy,
                 AppConfig.mediumTextSize, Section._w - left * 2, 0.9f, 0xff000000, AppConfig.isRtlLanguage() ? 2 : 0)) + AppConfig.minSize;
        
        // White card six small units tall, holding two rows of three units each: name at yy and
        // plate at yy + 3 units.
        ViewUtils.addRoundedPanel(_viewGroup, left - left / 2, yy, right, AppConfig.smallSize * 6, AppConfig.smallSize, 0xffffffff);
        ViewGroup vv = ViewUtils.addColorPanel(_viewGroup, left, yy, Section._w - AppConfig.smallSize * 2, AppConfig.smallSize * 3, AppConfig.isRtlLanguage() ? 2 : 0);
        // The tap area spans the whole row panel, so tapping anywhere on the row opens the name
        // editor.
        ViewUtils.addButtonAround(vv, TAG_BTN_NAME, 0, 0, this, false);
        ViewUtils.addSingleLineText(_viewGroup, Section.L("Driver"), AppConfig.isRtlLanguage() ? right - AppConfig.smallSize / 2 : AppConfig.smallSize,
                yy + AppConfig.smallSize, AppConfig.textSize, 0xff000000, AppConfig.isRtlLanguage() ? 2 : 0);
        
        // Values over 50 characters keep their first 48 plus "..", so a 60-character name is shown
        // as 50 characters.
        if ((_value = DeviceController.getConfigValue("config", "NAME", "")).length() > 50) {
            _value = _value.substring(0, 48) + "..";
        }
        
        // Values over 25 characters start half a small unit higher than shorter ones; an empty
        // value shows a grey "Edit" placeholder instead.
        if (_value.length() > 25) {
            ViewUtils.addTextViewWithLineSpacing(_viewGroup, _value, AppConfig.isRtlLanguage() ? AppConfig.smallSize * 4 : right - AppConfig.smallSize * 2, yy + AppConfig.smallSize / 2, AppConfig.textSize, Section._w - AppConfig.smallSize * 8, 0xff000000, 2);
        } else if (!(_value.length() == 0)) {
            ViewUtils.addTextViewWithLineSpacing(_viewGroup, _value, AppConfig.isRtlLanguage() ? AppConfig.smallSize * 4 : right - AppConfig.smallSize * 2, yy + AppConfig.smallSize, AppConfig.textSize, Section._w - AppConfig.smallSize * 8, 0xff000000, 2);
        } else {
            ViewUtils.addTextViewWithLineSpacing(_viewGroup, Section.L("Edit"), AppConfig.isRtlLanguage() ? AppConfig.smallSize * 4 : right - AppConfig.smallSize * 2, yy + AppConfig.smallSize, AppConfig.textSize,
                    Section._w - AppConfig.smallSize * 8, 0xff878787, 2);
        }
        
        // The arrow comes from the configured bitmap file; if adding it returns null, the bundled
        // resource is used at half opacity. In RTL the arrow sits at smallSize on the left edge.
        if (AppConfig.isRtlLanguage()) {
            if (ViewUtils.addScaledImageBitmap(vv, AppConfig.loadBitmap(DeviceController.arrowHeImage),  AppConfig.isRtlLanguage() ? AppConfig.smallSize : right - AppConfig.smallSize - AppConfig.textSize / 2.0f, AppConfig.smallSize * 3 / 2, AppConfig.textSize) == null) {
                ViewUtils.addScaledImageResource(vv, R.drawable.arrow_heb, AppConfig.isRtlLanguage() ? AppConfig.smallSize : right - AppConfig.smallSize - AppConfig.textSize / 2.0f, AppConfig.smallSize * 3 / 2, AppConfig.textSize).setAlpha(0.5f);
            }
        } else {
            if (ViewUtils.addScaledImageBitmap(vv, AppConfig.loadBitmap(DeviceController.arrowImage), right - AppConfig.smallSize - AppConfig.textSize / 2.0f, AppConfig.smallSize * 3 / 2, AppConfig.textSize) == null) {
                ViewUtils.addScaledImageResource(vv, R.drawable.arrow, right - AppConfig.smallSize - AppConfig.textSize / 2.0f, AppConfig.smallSize * 3 / 2, AppConfig.textSize).setAlpha(0.5f);
            }
        }
        
        // Thin divider, four density units tall, between the two rows; the plate row panel is laid
        // over it at the same y.
        ViewUtils.addColorPanel(_viewGroup, left, yy + 3 * AppConfig.smallSize, Section._w - AppConfig.smallSize * 2, AppConfig.densityScale * 4, 0xfff7f8f8);
        
        vv = ViewUtils.addColorPanel(_viewGroup, left, yy + 3 * AppConfig.smallSize, Section._w - AppConfig.smallSize * 2, AppConfig.smallSize * 3, 0);
        ViewUtils.addButtonAround(vv, TAG_BTN_CAR, 0, 0, this, false);
        ViewUtils.addSingleLineText(_viewGroup, Section.L("License Plate No."), AppConfig.isRtlLanguage() ? right - AppConfig.smallSize / 2 : AppConfig.smallSize, yy + AppConfig.smallSize * 4,
                AppConfig.textSize, 0xff000000, AppConfig.isRtlLanguage() ? 2 : 0);
        
        // Same 50-character truncation as the name row.
        if ((_value = DeviceController.getConfigValue("config", "CAR", "")).length() > 50) {
            _value = _value.substring(0, 48) + "..";
        }
        if (_value.length() > 25) {
            ViewUtils.addTextViewWithLineSpacing(_viewGroup, _value, AppConfig.isRtlLanguage() ? AppConfig.smallSize * 4 : right - AppConfig.smallSize * 2, yy + AppConfig.smallSize * 4 - AppConfig.smallSize / 2, AppConfig.textSize, Section._w - AppConfig.smallSize * 8, 0xff000000, 2);
        } else if (!(_value.length() == 0)) {
            ViewUtils.addTextViewWithLineSpacing(_viewGroup, _value, AppConfig.isRtlLanguage() ? AppConfig.smallSize * 4 : right - AppConfig.smallSize * 2, yy + AppConfig.smallSize * 4, AppConfig.textSize, Section._w - AppConfig.smallSize * 8, 0xff000000, 2);
        } else {
            ViewUtils.addTextViewWithLineSpacing(_viewGroup, Section.L("Edit"), AppConfig.isRtlLanguage() ? AppConfig.smallSize * 4 : right - AppConfig.smallSize * 2, yy + AppConfig.smallSize * 4,
                    AppConfig.textSize, Section._w - AppConfig.smallSize * 8, 0xff878787, 2);
        }
        
        if (AppConfig.isRtlLanguage()) {
            if (ViewUtils.addScaledImageBitmap(vv, AppConfig.loadBitmap(DeviceController.arrowHeImage),  AppConfig.isRtlLanguage() ? AppConfig.smallSize : right - AppConfig.smallSize - AppConfig.textSize / 2.0f, AppConfig.smallSize * 3 / 2, AppConfig.textSize) == null) {
                ViewUtils.addScaledImageResource(vv, R.drawable.arrow_heb, AppConfig.isRtlLanguage() ? AppConfig.smallSize : right - AppConfig.smallSize - AppConfig.textSize / 2.0f, AppConfig.smallSize * 3 / 2, AppConfig.textSize).setAlpha(0.5f);
            }
        } else {
            if (ViewUtils.addScaledImageBitmap(vv, AppConfig.loadBitmap(DeviceController.arrowImage), right - AppConfig.smallSize - AppConfig.textSize / 2.0f, AppConfig.smallSize * 3 / 2, AppConfig.textSize) == null) {
                ViewUtils.addScaledImageResource(vv, R.drawable.arrow, right - AppConfig.smallSize - AppConfig.textSize / 2.0f, AppConfig.smallSize * 3 / 2, AppConfig.textSize).setAlpha(0.5f);
            }
        }
        
        // The second header is placed at a fixed y of 11 small units rather than following the
        // first card's yy.
        yy = ViewUtils.getViewBottom(ViewUtils.addTextView(_viewGroup, Section.L("DASH CAM INFO"), (AppConfig.isRtlLanguage() ? Section._w - left - AppConfig.mediumTextSize : left), AppConfig.smallSize * 11,
                AppConfig.mediumTextSize, Section._w - left * 2, 0.9f, 0xff000000, AppConfig.isRtlLanguage() ? 2 : 0)) + AppConfig.minSize;
        
        ViewUtils.addRoundedPanel(_viewGroup, left - left / 2, yy, Section._w - AppConfig.smallSize, AppConfig.smallSize * 6, AppConfig.smallSize, 0xffffffff);
        ViewUtils.addSingleLineText(_viewGroup, Section.L("Model Name"), AppConfig.isRtlLanguage() ? right - AppConfig.smallSize / 2 : AppConfig.smallSize,
                yy + AppConfig.smallSize, AppConfig.textSize, 0xff000000, AppConfig.isRtlLanguage() ? 2 : 0);
        
        _value = DeviceController.getConfigValue("config", "Model", "");
        // The model value is aligned to the opposite side from its label: alignment 2 in LTR, 0 in
        // RTL.
        ViewUtils.addSingleLineText(_viewGroup, _value, AppConfig.isRtlLanguage() ? AppConfig.smallSize * 2 : Section._w - AppConfig.smallSize * 2, yy + AppConfig.smallSize, AppConfig.textSize, 0xff000000, AppConfig.isRtlLanguage() ? 0 : 2);
        
        ViewUtils.addColorPanel(_viewGroup, left, yy + 3 * AppConfig.smallSize, Section._w - AppConfig.smallSize * 2, AppConfig.densityScale * 4, 0xfff7f8f8);
        vv = ViewUtils.addColorPanel(_viewGroup, left, yy + 3 * AppConfig.smallSize, Section._w - AppConfig.smallSize * 2, AppConfig.smallSize * 3, 0);
        ViewUtils.addSingleLineText(_viewGroup, Section.L("Firmware Version"), AppConfig.isRtlLanguage() ? right - AppConfig.smallSize / 2 : AppConfig.smallSize, yy + AppConfig.smallSize * 4,
                AppConfig.textSize, 0xff000000, AppConfig.isRtlLanguage() ? 2 : 0);
        
        // From here _value holds the installed firmware version; the scan below uses it as the
        // current version.
        _value = DeviceController.getConfigValue("config", "Version", "");
        // Drawn as a grey caption one unit below the Firmware Version label.
        ViewUtils.addSingleLineText(_viewGroup, _value, AppConfig.isRtlLanguage() ? right - AppConfig.smallSize / 2 : AppConfig.smallSize, yy + AppConfig.smallSize * 5, AppConfig.captionSize, 0xff878787, AppConfig.isRtlLanguage() ? 2 : 0);
        
        // Offer an update when a newer firmware file for this model is stored locally
        String[] ssidParts = String.valueOf(AppConfig.getCurrentSsid()).split("_");
        // String.valueOf turns a null SSID into "null", which has no underscore, so the path ends
        // without a folder name and the scan is skipped.
        String firmwareDirPath =  ViewUtils.getActivityContext().getDataDir().getAbsolutePath()+"/IROADX/firmware/"+  (ssidParts.length > 1 ? ssidParts[1] : "");
        // The folder is named after the second underscore-separated part of the SSID, so "AB_CD_1"
        // gives "CD". An SSID with no underscore (or Wi-Fi off) has no folder, so no update.
        File firmwareDir = new File(firmwareDirPath);
        boolean updateFound = false;
        // The scan runs only when the SSID has a second part and that folder exists as a
        // directory.
        if (ssidParts.length > 1 && firmwareDir.isDirectory()){
            String [] fileNames = firmwareDir.list();
            for (String fileName: fileNames){
                String modelName = DeviceController.getConfigValue("config", "Model", "");
                // A file matches when its text before the first underscore equals the model,
                // ignoring case. Its version is the text between "_v" and ".rom" (split takes a
                // regex), so "M1_v2.3.rom" gives "2.3".
                if (modelName.equalsIgnoreCase(fileName.split("_")[0])){
                    String newversion = fileName.split("_v")[1].split(".rom")[0];
                    String currentVersion=_value;
                    // The first matching file whose version compares greater than the installed
                    // one is taken and the loop stops, so later files are not checked even if
                    // their version is higher.
                    if (AppConfig.compareVersions(newversion, currentVersion) > 0) {
                        updateFound = true;
                        fwFileName = fileName;
                        fwVersion = newversion;
                        break;
                    }
                }
            }
        }
            if (!updateFound){
                // Without an update, a label is right-aligned in the firmware row; Polish uses a
                // 3.5-unit offset instead of 4.3.
                ViewUtils.addSingleLineText(_viewGroup, Section.L("Latest Version Installed"), AppConfig.isRtlLanguage() ? AppConfig.smallSize * 2 : Section._w - AppConfig.smallSize * 2, yy + AppConfig.smallSize * (AppConfig.language.equals("pl") ? 3.5f : 4.3f), AppConfig.textSize, 0xff000000, AppConfig.isRtlLanguage() ? 0 : 2);
            }
            else {
                if (AppConfig.isRtlLanguage()){
                    // Dark rounded Update pill inside the firmware row, at the left in RTL or 8.5
                    // units from the right edge otherwise. vv now points to the pill, so the tap
                    // area and the label attach to it.
                    vv = ViewUtils.addRoundedPanel(vv, left , AppConfig.minSize, AppConfig.smallSize * 6, AppConfig.smallSize * 2 ,  left, 0xff282a2b);
                } else {
                    vv = ViewUtils.addRoundedPanel(vv, Section._w - AppConfig.smallSize * 8.5f, AppConfig.minSize, AppConfig.smallSize * 6, AppConfig.smallSize * 2 ,  left, 0xff282a2b);
                }
                vv.setTag(TAG_BTN_FIRMWARE_UPDATE);
                ViewUtils.addButtonAround(vv, TAG_BTN_FIRMWARE_UPDATE, 0, 0, this, false);
                
                ViewUtils.addSingleLineText(vv, Section.L("Update"), 3*AppConfig.smallSize , (2*AppConfig.smallSize-AppConfig.textSize)/2, AppConfig.textSize, 0xffffffff, 1);
            }
        
        // Height is yy plus 11 small units, covering the second six-unit card and the space below
        // it.
        _params.height = (int) (yy + AppConfig.smallSize * 10 + AppConfig.smallSize);
        _viewGroup.setLayoutParams(_params);
    }
    
    // Back button at the top: image from file, or the resource image if the file can't be loaded
    void updateCenterButton_(int tag, String str, int img_resid, String img_file, int color) {
        float size = AppConfig.smallSize;
        float gap = size / 2;
        // Both tags are removed first, so repeated calls replace the button instead of adding
        // another.
        ViewUtils.removeViewsByTag(_v, tag);
        ViewUtils.removeViewsByTag(_v, tag + 1);
        ViewGroup vv = ViewUtils.addColorPanel(_v, AppConfig.isRtlLanguage() ? Section._w - size * 2: AppConfig.smallSize, size, size, size * 2, 0);
        vv.setTag(tag);
        ViewUtils.addButtonAround(vv, tag + 1, 0, 0, this, false);
        
        if (ViewUtils.addScaledImageBitmap(vv, AppConfig.loadBitmap(img_file), gap, gap, size) == null) {
            ViewUtils.addScaledImageResource(vv, img_resid, gap, gap, size);
        }
        if (AppConfig.isRtlLanguage()) {
            // In RTL the whole panel is turned 180 degrees, so the arrow points the other way.
            vv.setRotation(-180);
        }
    }
    
    void updateBackButtons() {
        updateCenterButton_(TAG_BTN_BACK, "", R.drawable.company_logo_2, DeviceController.menuBackArrowImage , 0);
    }
    
    /**
     * Builds one tappable list row. The outer panel is btnH plus a shadow strip tall; two
     * transparent panels sit below the strip, the second tagged TAG_ITEM_TAPPED. The row is tagged
     * TAG_VIEW_MENU_BASE + label, and its tap area, inset by half of minSize, is tagged
     * TAG_BTN_MENU_BASE + label. With wideList the row starts at x = 0 rather than one small unit
     * in.
     */
    ViewGroup drawItem(String text, boolean arrow, float yy, int label) {
        ViewGroup vv;
        float btnW = Section._w - AppConfig.smallSize * 2;
        float btnH = AppConfig.baseSize;
        float shadow = AppConfig.densityScale * 6;
        
        vv = ViewUtils.addColorPanel(_viewGroup, ListStyleCache.wideList ? 0 : AppConfig.smallSize, yy, btnW, btnH + shadow, 0);
        ViewUtils.addColorPanel(vv, AppConfig.smallSize, shadow, btnW, btnH, 0x00ffffff);
        ViewUtils.addColorPanel(vv, AppConfig.smallSize, shadow, btnW, btnH, 0x00ffffff).setTag(TAG_ITEM_TAPPED);
        vv.setTag(TAG_VIEW_MENU_BASE + label);
        ViewUtils.addSingleLineText(vv, text, AppConfig.smallSize, (btnH - AppConfig.textSize) / 2, AppConfig.textSize, 0xff000000, 0);
        if (arrow) {
            ViewUtils.addScaledImageResource(vv, R.drawable.arrow_forward, btnW - AppConfig.smallSize - AppConfig.textSize / 2.0f, btnH / 2, AppConfig.textSize).setAlpha(0.5f);
        }
        ViewUtils.addButtonAround(vv, TAG_BTN_MENU_BASE + label, AppConfig.minSize / 2.0f, 0, this, false);
        return vv;
    }
    
    void disconnectAlert() {
        alert(TAG_ALERT_DISCONNECTION, Section.L("Dash cam has been disconnected. Returning to the home screen."), Section.L("OK"));
    }
    
    @Override
    void alertReturned(int tag, boolean okTapped, boolean dismissed) {
        // The disconnection alert returns to home whichever button closes it. The firmware prompt
        // acts only on OK: it rebuilds the file path from the SSID's second part and fwFileName
        // and passes the popup type and that File to the update section.
        if (tag == TAG_ALERT_DISCONNECTION) DeviceController.disconnectHomeSection();
        if (tag == TAG_ALERT_FIRMWARE_UPDATE && okTapped) {
            Object file_location = new File(ViewUtils.getActivityContext().getDataDir().getAbsolutePath()+"/IROADX/firmware/"+  AppConfig.getCurrentSsid().split("_")[1]+"/"+fwFileName);
            pushSectionByClass(Sec5UpAndDown.class, Transition.CUSTOM, new Object[]{Sec5UpAndDown.PopupType.FirmwareUpdate, file_location});
        }
    }
    
    @Override
    boolean backTapped() {
        // Refreshes the parent list, as the back button does, so edits show there after returning.
        Sec3SettingsSub parentSection = (Sec3SettingsSub) getSectionByClass(Sec3SettingsSub.class);
        if (parentSection != null) parentSection.updateList();
        return false;
    }
    
}
