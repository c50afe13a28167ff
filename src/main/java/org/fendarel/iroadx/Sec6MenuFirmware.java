/*
 * Lists firmware file names from an FTP server and opens a download popup for the one the user
 * taps. init derives the model and the A/B type from saved preferences, then draws an empty scroll
 * panel and a close button. helloFinished logs in and lists the files on a background thread, then
 * passes the names to updateList on the UI thread. Each row's tap tag holds its index into
 * _listFiles, so buttonTapped must read the same list that updateList drew.
 */
package org.fendarel.iroadx;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.Keep;

/**
 * "Firmware Download" page pushed by Sec6Menu. It logs in to the firmware FTP server named in
 * Config.txt (FirmwareFtpHost, FirmwareFtpPort, FirmwareFtpId, FirmwareFtpPassword), lists the .rom
 * files of the last connected model, and hands a tapped file to the Sec5UpAndDown FirmwareDownload
 * popup, which fetches it over the same logged-in connection.
 */
@Keep
public class Sec6MenuFirmware extends Section {
    static final int TAG_NOTHING = 10;
    static final int TAG_BTN_FILE_BASE = 1000;
    static final int TAG_BTN_BACK = 3000;

    ViewGroup _viewGroup;
    FrameLayout.LayoutParams _params;
    final List<String> _listFiles = new ArrayList<>();
    String _ssid, _model, _type;

    @Override
    void init() {
        super.init();

        // The model folder and the A/B type follow the saved SSID and device type, the same way the
        // FTP step of Sec5UpAndDown builds its remote path.
        _ssid = AppConfig.getPrefString("last_ssid");
        // The model is the second "_"-separated part of the SSID, so "A_B_C" yields "B". An SSID
        // with no underscore leaves _model null, and helloFinished then skips FTP entirely.
        _model = (_ssid != null && _ssid.contains("_")) ? _ssid.split("_")[1] : null;
        // Any saved type other than typeB maps to "A", case ignored; a missing preference also
        // gives "A".
        _type = "typeB".equalsIgnoreCase(AppConfig.getPrefString("last_type")) ? "B" : "A";

        ScrollView view = new ScrollView(_activity);
        DeviceController.drawLongTitleBar(this, L("Firmware Download"));
        view.setBackgroundColor(0xFFF7F8F8);
        view.setY(DeviceController.getTopBarHeight() + AppConfig.smallSize * 2);
        _v.addView(view, _w, _h - DeviceController.getTopBarHeight() - AppConfig.smallSize * 2);
        // The panel starts zero pixels high. updateList later sets its real height through
        // _params, and that height is what lets the ScrollView scroll.
        _viewGroup = ViewUtils.addColorPanel(view, 0, 0, _w, 0, 0);
        _params = new FrameLayout.LayoutParams(_w, 0);

        // Close button at the top, as in Sec6Menu: the tap area carries TAG_BTN_BACK + 1.
        float size = AppConfig.smallSize;
        // In right-to-left languages the button moves to the right edge, keeping the same
        // one-smallSize margin.
        ViewGroup btn = ViewUtils.addColorPanel(_v, AppConfig.isRtlLanguage() ? _w - size * 2 : size, size / 2f, size * 2, size * 2, 0);
        btn.setTag(TAG_BTN_BACK);
        ViewUtils.addButtonAround(btn, TAG_BTN_BACK + 1, 0, 0, this, false);
        // The configured close image is tried first; the bundled drawable is used only when that
        // load returns null.
        if (ViewUtils.addScaledImageBitmap(btn, AppConfig.loadBitmap(DeviceController.menuCloseImage), size, size, size) == null) {
            ViewUtils.addScaledImageResource(btn, R.drawable.menu_close, size, size, size);
        }
    }

    @Override
    void helloFinished() {
        // FTP stays off the main thread; the rows are drawn back on it once the waiter closes.
        waiter(() -> ViewUtils.runInBackground(() -> {
            final List<String> files = new ArrayList<>();
            // A null model or a failed login leaves files empty, so the page shows the "No
            // firmware files." line rather than an error. The port falls back to 21 when it is not
            // configured.
            if (_model != null && Main.ftpClient.connectAndLogin(AppConfig.getConfig("FirmwareFtpHost"),
                    AppConfig.getConfig("FirmwareFtpId"), AppConfig.getConfig("FirmwareFtpPassword"),
                    AppConfig.getConfigInt("FirmwareFtpPort", 21))) {
                // The remote folder is the server's current directory followed by
                // firmware/<model>/<type>, for example firmware/B/A for the SSID above.
                for (Object name : Main.ftpClient.listRomFiles(Main.ftpClient.currentDirectory() + "firmware/" + _model + "/" + _type)) {
                    files.add((String) name);
                }
            }
            // The list is replaced only inside closeWaiter's callback on the UI thread, so the
            // background thread never touches _listFiles.
            ViewUtils.runOnUiThread(() -> closeWaiter(() -> {
                _listFiles.clear();
                _listFiles.addAll(files);
                updateList();
            }));
        }));
    }

    void updateList() {
        float padding = AppConfig.smallSize;
        float rowW = _w - padding * 2, rowH = padding * 3;
        float y = padding;

        // Rows are rebuilt from scratch on each call, so no stale row or tag survives a new list.
        _viewGroup.removeAllViews();
        if (_listFiles.isEmpty()) {
            ViewUtils.addSingleLineText(_viewGroup, L("No firmware files."), _w / 2f, y + padding, AppConfig.textSize, DeviceController.midColor, 1).setTag(TAG_NOTHING);
            // lastBottom is the bottom of the view just added, so the panel height below also
            // covers the message.
            y = ViewUtils.lastBottom;
        }
        for (int i = 0; i < _listFiles.size(); i++) {
            ViewGroup row = ViewUtils.addRoundedPanel(_viewGroup, padding, y, rowW, rowH, padding, 0xFFFFFFFF);
            ViewUtils.addSingleLineText(row, _listFiles.get(i), AppConfig.isRtlLanguage() ? rowW - padding : padding, (rowH - AppConfig.textSize) / 2f, AppConfig.textSize, Color.BLACK, AppConfig.isRtlLanguage() ? 2 : 0);
            // Tag TAG_BTN_FILE_BASE + i ties the tap to index i. With base 1000 and the close
            // button at 3000/3001, file tags stay apart for up to 2000 rows.
            ViewUtils.addButton(row, TAG_BTN_FILE_BASE + i, 0, 0, rowW, rowH, 0, this, true);
            y += rowH + AppConfig.minSize;
        }
        // Worked height: with smallSize 10 and two files, y runs 10, then 40 + minSize, then 70 +
        // 2 * minSize. The panel ends one padding below that, at 80 + 2 * minSize.
        _params.height = (int) (y + padding);
        _viewGroup.setLayoutParams(_params);
    }

    @Override
    void buttonTapped(View v) {
        // The cast expects every view wired to this handler to carry an Integer tag.
        int tag = (int) v.getTag();
        // The close tap area carries TAG_BTN_BACK + 1; TAG_BTN_BACK itself sits on the panel
        // behind it. A file tag must also fall inside the current list, and TAG_NOTHING (10) is
        // below the base, so it matches neither branch.
        if (tag == TAG_BTN_BACK + 1) {
            onBackPressed();
        } else if (tag >= TAG_BTN_FILE_BASE && tag - TAG_BTN_FILE_BASE < _listFiles.size()) {
            // Slots read by Sec5UpAndDown.init: device name ("A_B..."), model type, the local folder
            // (ending in "/") that Sec1Home.checkFirmware looks in, and the .rom file name.
            String folder = ViewUtils.getActivityContext().getDataDir().getAbsolutePath() + "/IROADX" + "/firmware/" + _model + "/";
            // Sec5UpAndDown.init reads this array by position. The file name is picked with the
            // same offset from the tag that updateList gave the row.
            pushSectionByClass(Sec5UpAndDown.class, Transition.CUSTOM, new Object[]{Sec5UpAndDown.PopupType.FirmwareDownload, _ssid, _type, folder, _listFiles.get(tag - TAG_BTN_FILE_BASE)});
        }
    }
}
