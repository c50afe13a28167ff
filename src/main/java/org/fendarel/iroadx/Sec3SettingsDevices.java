/*
 * Shows the saved dash cams as a sorted list and offers actions on each one: show its Wi-Fi
 * password, download firmware, or delete its saved data. init reads the subfolders of the Devices
 * document folder whose names start with the configured SSID prefix, case-insensitively, and wraps
 * each in a DeviceInfo loaded from its setup.ini. updateList puts that shared list into a
 * ListView. A row tap stores _itemSelected and opens an action sheet, and the chosen label comes
 * back in actionSheetReturned. Any alert raised there comes back in alertReturned, keyed by the
 * TAG_ALERT constants, and still uses the same _itemSelected.
 */
package org.fendarel.iroadx;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@androidx.annotation.Keep
public class Sec3SettingsDevices extends Section {
    /**
     * TAG_NOTHING marks the empty-list message so updateList can remove it. TAG_ITEM_TAPPED marks
     * each row's front panel so itemClicked can find and dim it.
     */
    static final int TAG_NOTHING = 10, TAG_ITEM_TAPPED = 20, TAG_ALERT_DISCONNECTION = 60,
    TAG_ALERT_WIFI = 100 , TAG_ALERT_DELETE = 110, TAG_ACTION_ITEM = 200;

    /**
     * The DeviceAdapter is given this same list, so removing an entry and calling
     * notifyDataSetChanged updates the rows without a new adapter. updateList sorts it in place.
     */
    final List<DeviceInfo> _listBlackBoxes = new ArrayList<>();

    ListView _viewList;
    /**
     * _itemSelected is the row index kept from itemClicked until the action sheet and alert
     * return. _yList is the top of the list, set in init just below the title.
     */
    int _itemSelected, _yList;

    /**
     * Matches the returned text against the same L() labels built in itemClicked, so the two must
     * stay in step. Any other choice, such as Cancel, only redraws the rows, which clears the
     * dimmed row.
     */
    @Override void actionSheetReturned(int itemTag, String item) {
        if (itemTag == TAG_ACTION_ITEM) {
            final DeviceInfo blackBox = _listBlackBoxes.get(_itemSelected);
            if (item.equals(Section.L("Wi-Fi 비밀번호 확인"))) {
                alert(TAG_ALERT_WIFI, String.format("%s\n%s: %s", blackBox.name, Section.L("비밀번호"), blackBox.password), Section.L("Wi-Fi 설정"), Section.L("Cancel"), 1, 256);
            }
            else if (item.equals(Section.L("Firmware Download"))) {
                // While the phone is on the dash cam's Wi-Fi it has no internet, so the user is
                // asked to switch networks before the firmware section opens.
                if (DeviceController.isConnectedToDevice()) alert(TAG_ALERT_WIFI, Section.L("펌웨어를 다운로드 하려면 인터넷에 연결되어 있어야 합니다. 인터넷이 되는 Wi-Fi를 연결하거나 Wi-Fi를 끄고 모바일 데이터 통신을 허용해 주세요."), Section.L("Wi-Fi 설정"), Section.L("Cancel"), 256);
                else pushSectionByClass(Sec6MenuFirmware.class, Transition.BOTTOM, null);
            }
            else if (item.equals(Section.L("Delete File"))) {
                alertDeletion();
            }
            else invalidateList();
        }
    }

    void alertDeletion() {
        // The bounds check keeps a stale index from throwing.
        if (_itemSelected < _listBlackBoxes.size()) alert(TAG_ALERT_DELETE, String.format("%s\n%s", _listBlackBoxes.get(_itemSelected).name, Section.L("블랙박스를 삭제하시겠습니까?")), Section.L("OK"), Section.L("Cancel"));
    }

    @Override void alertReturned(int tag, boolean positive, boolean dismissed) {
        switch (tag) {
        case TAG_ALERT_DELETE: {
            if (positive) {
                // Deletes the device's folder under Devices, then drops the entry and refreshes
                // the adapter. If no entries are left, updateList replaces the list with the empty
                // message.
                File blackBox = AppConfig.getDocumentDir("Devices", _listBlackBoxes.get(_itemSelected).name);
                AppConfig.deleteFile(blackBox);
                _listBlackBoxes.remove(_itemSelected);
                ((DeviceAdapter)_viewList.getAdapter()).notifyDataSetChanged();
                if (_listBlackBoxes.size() < 1) updateList(true);
            }
            // Runs on OK and on Cancel so the dimmed row gets its full alpha back. After the last
            // entry is deleted _viewList is null and this does nothing.
            invalidateList();
            break;
        }
        case TAG_ALERT_WIFI: {
            if (positive) {
                // Sets DeviceController.connectOnResume before handing off to the system Wi-Fi
                // settings screen.
                DeviceController.connectOnResume = true;
                _activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
            else invalidateList();
            break;
        }
        // Whatever button is pressed, the disconnection alert leads back to the home section.
        case TAG_ALERT_DISCONNECTION: DeviceController.disconnectHomeSection(); break;
        }
    }

    void disconnectAlert() {
        alert(TAG_ALERT_DISCONNECTION, Section.L("Dash cam has been disconnected. Returning to the home screen."), Section.L("OK"));
    }

    /**
     * Returning to the foreground redraws rows, so a row left dimmed by an open sheet is reset.
     */
    @Override void enterForeground() { invalidateList(); }

    @Override void init() {
        super.init();
        ListSettings.load();

        // Example: with smallSize 10 the left padding is 10 in wide style and 15 otherwise.
        final float paddingX = AppConfig.smallSize * (ListSettings.wideStyle ? 1 : 1.5f);
        ViewUtils.addColorPanel(_v, 0, DeviceController.getTopBarHeight(), _w, _h - DeviceController.getTopBarHeight(), DeviceController.uiBackgroundColor);
        // Draws the title once at offset 0, or, with titleBold, a second time shifted by half a
        // scaled density unit to look bold. The loop bound is density in that case and half of it
        // otherwise.
        for (float offset = 0; offset < (ListSettings.titleBold ? AppConfig.scaledDensity : AppConfig.scaledDensity / 2); offset += AppConfig.scaledDensity / 2)
            ViewUtils.addSingleLineText(_v, Section.L("블랙박스 목록"), paddingX + offset, DeviceController.getTopBarHeight() + AppConfig.smallSize, ListSettings.titleBold ? AppConfig.textSize : AppConfig.mediumTextSize, ListSettings.titleBold ? DeviceController.darkColor : DeviceController.midLightColor, 0);
        // ViewUtils.lastBottom is the bottom of the title just added, so the list starts one small
        // gap below it.
        _yList = ViewUtils.lastBottom + AppConfig.smallSize;

        // listFiles gives null when the folder is missing or unreadable, hence the null check.
        // Only directories count as devices.
        final File[] blackBoxes = AppConfig.getDocumentDir("Devices").listFiles();
        if (blackBoxes != null) for (final File blackBox : blackBoxes) if (blackBox.isDirectory()) {
            final String deviceName = blackBox.getName();
            if (deviceName.toLowerCase().startsWith(AppConfig.getConfig("SSIDPrefix").toLowerCase())) _listBlackBoxes.add(new DeviceInfo(deviceName));
        }

        updateList(true);
    }

    void invalidateList() { if (_viewList != null) _viewList.invalidateViews(); }

    void itemClicked(View view, int position) {
        if (position < _listBlackBoxes.size()) {
            _itemSelected = position;
            // Dims the tapped row's front panel as feedback. Rebuilding the rows through
            // invalidateList restores it.
            view.findViewWithTag(TAG_ITEM_TAPPED).setAlpha(0.3f);
            final List<String> actions = new ArrayList<>();
            actions.add(Section.L("Wi-Fi 비밀번호 확인"));
            // The firmware entry is offered only when the MultipleDevices config flag is true.
            if (AppConfig.getConfigBoolean("MultipleDevices", false)) actions.add(Section.L("Firmware Download"));
            actions.add(Section.L("Delete File"));
            actionSheet(TAG_ACTION_ITEM, actions.toArray(new String[0]), Section.L("Cancel"));
        }
    }

    void sort() {
        // String.compareTo orders names by character code, so the order is case-sensitive.
        Collections.sort(_listBlackBoxes, (device1, device2) -> device1.name.compareTo(device2.name));
    }

    /**
     * Removes any old ListView and empty message first, so repeated calls never stack views. The
     * list is then rebuilt from the current entries.
     */
    void updateList(boolean showEmptyMessage) {
        if (_viewList != null) _v.removeView(_viewList);
        ViewUtils.removeViewsByTag(_v, TAG_NOTHING);
        if (_listBlackBoxes.size() > 0) {
            sort();
            _viewList = new ListView(_activity);
            _viewList.setOnItemClickListener((parent, view, position, id) -> itemClicked(view, position));
            _viewList.setAdapter(new DeviceAdapter(_activity, -1, _listBlackBoxes));
            _viewList.setSelector(new ColorDrawable(Color.TRANSPARENT));
            _viewList.setDivider(new ColorDrawable(Color.TRANSPARENT));
            _viewList.setVerticalScrollBarEnabled(true);
            _viewList.setDividerHeight(ListSettings.wideStyle ? (int)AppConfig.scaledDensity : AppConfig.minSize);
            _viewList.setVerticalScrollBarEnabled(true);
            _viewList.setVerticalFadingEdgeEnabled(false);
            // setVerticalScrollbarThumbDrawable exists only from API 29 (Q), hence the version
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) _viewList.setVerticalScrollbarThumbDrawable(new ColorDrawable(0x80000000));
            _viewList.setX(0);
            _viewList.setY(_yList);
            // The height leaves a small gap below the list, inside the section's _h.
            _v.addView(_viewList, _w, _h - _yList - AppConfig.smallSize);
        }
        else {
            // Clearing the reference makes invalidateList and the delete path skip the removed
            // list.
            _viewList = null;
            if (showEmptyMessage) ViewUtils.addSingleLineText(_v, Section.L("블랙박스 접속 기록이 없습니다."), _cx, _cy, AppConfig.textSize, DeviceController.midColor, 1).setTag(TAG_NOTHING);
        }
    }

    /**
     * Holds one device's row data. If reading or parsing setup.ini throws, password and
     * lastConnected become empty strings, while model and modelName keep whatever had been set
     * before the failure.
     */
    static class DeviceInfo {
        final String name;
        String model, modelName, password, lastConnected;
        DeviceInfo(final String name) {
            this.name = name;
            try {
                final File file = AppConfig.getDocumentFile("Devices", name, "setup.ini");
                AppConfig.TreeNode setupTree = DeviceController.parseConfigTree(AppConfig.readText(file));
                model = DeviceController.findConfigValue(setupTree, "MODEL", "Model", "");
                modelName = DeviceController.resolveDeviceCode(model);
                // Falls back to DeviceController.getWifiPassphrase() when the file has no Password
                // under COMMON.
                password = DeviceController.findConfigValue(setupTree, "COMMON", "Password", DeviceController.getWifiPassphrase());
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(file.lastModified()));
                // Shows the setup.ini modification time as the last connection. Calendar.MONTH is
                // zero-based, hence the +1.
                lastConnected = String.format("%04d. %02d. %02d. %02d:%02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
            }
            catch (Exception e) {
                password = "";
                lastConnected = "";
            }
        }
    }

    /**
     * Builds each row as a new container and never reuses viewRecycled, which is also why
     * invalidateViews clears a dimmed row. Example with minSize 4, textSize 16, mediumTextSize 13:
     * padding 12, h = 41, or 49.2 in wide style.
     */
    static class DeviceAdapter extends ArrayAdapter {
        public DeviceAdapter(Context context, int main, List listSource) { super(context, main, listSource); }

        @Override public View getView(int position, View viewRecycled, ViewGroup parent) {
            final float w = parent.getWidth() - (ListSettings.wideStyle ? 0 : AppConfig.smallSize * 2), padding = AppConfig.minSize * 3;
            final float h = (padding + AppConfig.textSize + AppConfig.mediumTextSize) * (ListSettings.wideStyle ? 1.2f : 1), offsetY = ListSettings.wideStyle ? 0 : AppConfig.scaledDensity * 2, paddingLeft = AppConfig.smallSize * (ListSettings.wideStyle ? 1 : 1.3f);
            RelativeLayout container = new RelativeLayout(_activity);
            container.setX(ListSettings.wideStyle ? 0 : AppConfig.smallSize);
            container.setLayoutParams(new RelativeLayout.LayoutParams((int)w, (int)(h + offsetY)));

            View frontPanel;
            if (ListSettings.wideStyle) {
                // A panel in accentColor lies behind the front panel, shifted down by offsetY. In
                // wide style offsetY is 0, so it is fully covered. Otherwise the rounded panels
                // use radius h/2 and the accent color shows as a strip of 2 density units below.
                ViewUtils.addColorPanel(container, 0, offsetY , w, h, DeviceController.accentColor);
                frontPanel = ViewUtils.addColorPanel(container, 0, 0, w, h, DeviceController.lightColor);
            } else {
                ViewUtils.addRoundedPanel(container, 0, offsetY, w, h, h / 2, DeviceController.accentColor);
                frontPanel = ViewUtils.addRoundedPanel(container, 0, 0, w, h, h / 2, DeviceController.lightColor);
            }
            frontPanel.setTag(TAG_ITEM_TAPPED);

            final DeviceInfo item = (DeviceInfo)getItem(position);
            // The name line sits at (h − 2.2·textSize)/2 and the last-connected line at (h +
            // 0.8·textSize)/2. With h 41 and textSize 16 these are 2.9 and 26.9.
            ViewUtils.addSingleLineText(container, item.name, paddingLeft, (h - AppConfig.textSize * 2.2f) / 2, AppConfig.textSize, DeviceController.midDarkColor, 0);
            ViewUtils.addSingleLineText(container, Section.L("최근 접속") + ": " + item.lastConnected, paddingLeft, (h + AppConfig.textSize * 0.8f) / 2, AppConfig.mediumTextSize, DeviceController.midLightColor, 0);
            return container;
        }
    }

    /**
     * Reads the list style settings once per process. The static loaded flag makes later calls do
     * nothing, so config changes made after the first load are not picked up.
     */
    abstract static class ListSettings {
        static boolean loaded, wideStyle, titleBold;
        static void load() {
            if (loaded) return;
            else loaded = true;

            wideStyle = "wide".equals(AppConfig.getConfig("ListStyle"));
            titleBold = AppConfig.getConfigBoolean("ListTitleBold", true);
        }
    }
}
