/*
 * Lists scanned Wi-Fi networks whose SSID contains the section's object string, lets the user pick
 * one, and drives the connection steps through broadcasts and polling timers. init registers a
 * receiver, builds a scrollable list and a Refresh button, shows a loading dialog and starts a
 * scan. Scan result broadcasts close the dialog and rebuild the list. Picking a row stores the
 * SSID and MAC in static fields, saves them through Sec1Home, sets the connect flags and goes
 * back. Three static timers poll each second until `_ssid` is connected (and, for one, the config
 * is loaded), then broadcast TEST or TEST1, which the receiver turns into Sec1Home connect calls.
 */
package org.fendarel.iroadx;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@Keep
public class Sec4Register2 extends Section {
    /**
     * Non-null only while registered with the activity; releaseReceiver unregisters it and clears
     * the field.
     */
    private BroadcastReceiver mReceiver;

    static final int TYPE_STARTUP = 1;
    static final int TYPE_CONNECTION_ERROR = 2;

    static final int TAG_NOT_FOUND = 10;
    static final int TAG_BTN_WIFI_SETTINGS = 20;
    static final int TAG_BTN_NO_MORE_INFORMATION = 30;
    static final int TAG_BTN_CLOSE = 40;
    static final int TAG_BTN_REFRESH = 50;
    static final int TAG_LIST = 1000;

    /**
     * Static, so the timer tasks can read them on Timer threads. They are set when a list row is
     * tapped.
     */
    static String _ssid;
    static String _mac;

    int _type;
    int _hBottom;

    /**
     * Positions in this list match row tags: the row at index i is tagged TAG_LIST + i.
     */
    ArrayList<WifiNetwork> _shownNetworks = new ArrayList<>();

    /**
     * Each timer is non-null only while its polling runs. The start methods return early when it
     * exists, so at most one timer of each kind runs.
     */
    static Timer _timerCheckAlive;
    static Timer _timerCheckAlive1;
    static Timer _timerCheckAlive2;

    abstract static class Register2Style
    {
        static boolean initialized = false;
        static boolean wideInformationStyle = false;
        static String title;
        static String customHtmlRoot;
        static int okButtonBackgroundColor;

        static void initialize()
        {
            if (initialized)
                return;
            initialized = true;
            wideInformationStyle = "wide".equals(AppConfig.getConfig("InformationStyle"));
            customHtmlRoot = AppConfig.getConfigBoolean("CustomHtmlRoot", false) ? AppConfig.assetDir : "";
            okButtonBackgroundColor = AppConfig.getConfigColor("UIButtonOKBackgroundColor", DeviceController.uiTextColor);
            title = L("Wi-Fi Network Selection");
        }
    }

    /**
     * Calls releaseReceiver first so a repeated init does not leave two receivers registered.
     */
    private void initReceiver(){
        releaseReceiver();
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    switch (action) {
                        // Success and failure are handled the same way: the dialog closes and the
                        // list is rebuilt from whatever networks DeviceController currently holds.
                        case "org.fendarel.iroadx.WIFI_SCAN_SUCESS":
                        case "org.fendarel.iroadx.WIFI_SCAN_FAILED":
                            closeLoadingDialog();
                            updateList();
                            break;
                        case "org.fendarel.iroadx.WIFI_DISCONNECTED":
                            WifiConnectionManager.peekInstance().resetProcessNetwork();
                            break;
                        case "org.fendarel.iroadx.TEST1":
                            Sec1Home home1 = (Sec1Home) getSectionByClass(Sec1Home.class);
                            if (home1 != null) {
                                home1.connect_close();
                            }
                            break;
                        // After auto-connect starts, checkConfigLoaded waits until the device config has
                        // loaded, then sends TEST1.
                        case "org.fendarel.iroadx.TEST":
                            // TEST is broadcast by checkAlive or checkAliveNow once `_ssid` is
                            // connected.
                            waiter();
                            Sec1Home home = (Sec1Home) getSectionByClass(Sec1Home.class);
                            if (home != null) {
                                home.connect_auto();
                            }
                            checkConfigLoaded();
                            break;
                    }
                }
            };
            // From Android 13 an export flag is passed. RECEIVER_NOT_EXPORTED keeps other apps
            // from delivering these actions to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                _activity.registerReceiver(mReceiver, WifiConnectionManager.peekInstance().buildActionFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                _activity.registerReceiver(mReceiver, WifiConnectionManager.peekInstance().buildActionFilter());
            }
        }
    }

    /**
     * The first check runs after 5000 ms and then every 1000 ms on the Timer thread. The timer is
     * cancelled before TEST is broadcast, so TEST goes out once per start.
     */
    static void checkAlive(){
        if (_timerCheckAlive != null)
            return;
        _timerCheckAlive = new Timer();
        _timerCheckAlive.schedule(new TimerTask() {
            @Override
            public void run() {
                if (WifiConnectionManager.peekInstance().isAlreadyConnected(_ssid)) {
                    stopCheckAlive();
                    WifiConnectionManager.peekInstance().broadcast("org.fendarel.iroadx.TEST");
                }
            }
        }, 5000, 1000);
    }
    /**
     * Polls from the start, every 1000 ms. It broadcasts TEST1 only when `_ssid` is connected and
     * the device config has loaded.
     */
    static void checkConfigLoaded(){
        if (_timerCheckAlive1 != null)
            return;
        _timerCheckAlive1 = new Timer();
        _timerCheckAlive1.schedule(new TimerTask() {
            @Override
            public void run() {
                if (WifiConnectionManager.peekInstance().isAlreadyConnected(_ssid) && DeviceController.isConfigLoaded()) {
                    stopCheckConfigLoaded();
                    WifiConnectionManager.peekInstance().broadcast("org.fendarel.iroadx.TEST1");
                }
            }
        }, 0, 1000);
    }
    /**
     * Same as checkAlive but with no initial delay.
     */
    static void checkAliveNow(){
        if (_timerCheckAlive2 != null)
            return;
        _timerCheckAlive2 = new Timer();
        _timerCheckAlive2.schedule(new TimerTask() {
            @Override
            public void run() {
                if (WifiConnectionManager.peekInstance().isAlreadyConnected(_ssid)) {
                    stopCheckAliveNow();
                    WifiConnectionManager.peekInstance().broadcast("org.fendarel.iroadx.TEST");
                }
            }
        }, 0, 1000);
    }
    /**
     * The stop methods cancel and clear their timer so the matching start can create a new one.
     * They do nothing when that timer isn't running.
     */
    static void stopCheckAlive(){
        if (_timerCheckAlive != null) {
            _timerCheckAlive.cancel();
            _timerCheckAlive = null;
        }
    }
    static void stopCheckConfigLoaded(){
        if (_timerCheckAlive1 != null) {
            _timerCheckAlive1.cancel();
            _timerCheckAlive1 = null;
        }
    }
    static void stopCheckAliveNow(){
        if (_timerCheckAlive2 != null) {
            _timerCheckAlive2.cancel();
            _timerCheckAlive2 = null;
        }
    }

    void releaseReceiver(){
        if(mReceiver != null) {
            _activity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    // The receiver goes with the section, when it is popped or removed.
    @Override
    void removeFromViewTop() {
        super.removeFromViewTop();
        releaseReceiver();
    }

    @Override
    void init() {
        super.init();

        // The receiver is registered before startScan at the end of init, so the scan result
        // broadcasts have a listener.
        initReceiver();

        Register2Style.initialize();
        int hTopBar = DeviceController.drawRightTitleBar(this, Register2Style.title);

        ScrollView scrollView = new ScrollView(_activity);

        int barH = AppConfig.smallSize;
        String pfx = AppConfig.assetDir;
        // Uses Sec4Register1's style values, which hold config values only after
        // Register1Style.initialize has run; this class initializes only Register2Style.
        int hBtn = AppConfig.smallSize / 2 * 5 + AppConfig.textSize
                + (Sec4Register1.Register1Style.wideInformationStyle ? AppConfig.smallSize : 0);
        int contentY = hBtn
                + (_type != TYPE_CONNECTION_ERROR ? AppConfig.textSize + AppConfig.smallSize : 0)
                + AppConfig.smallSize + (Sec4Register1.Register1Style.wideInformationStyle ? 0 : AppConfig.smallSize);

        _hBottom = contentY;
        ViewUtils.addRoundedPanel(_v, 0, hTopBar + barH, _w * 1f, barH * 2, barH/2, 0xFFFFFFFF);

        scrollView.setY(0);
        // The scroll view spans the full width and the section height minus the top bar.
        _v.addView(scrollView, _w, _h - DeviceController.getTopBarHeight());
        updateCloseButtons();

        // Created with zero height; updateList sets its real height through _params after adding
        // rows.
        _viewGroup = ViewUtils.addColorPanel(
                scrollView,
                0, // vGroup 시작 위치 x
                0,
                _w,
                0,
                0
        );
        _params = new FrameLayout.LayoutParams(_w, 0);

        // 버튼
        ViewGroup vGroup = ViewUtils.addRoundedPanel(_v, barH * 1.5F, _h - barH - hBtn, _w - barH * 3, hBtn, barH, Sec4Register1.Register1Style.okButtonBackgroundColor);
        String label = Section.L("Refresh");
        int drx = (_w - barH * 3)/2 ;
        ViewUtils.addSingleLineText(vGroup, label, drx, (hBtn - AppConfig.textSize)/2f, AppConfig.textSize, 0xFFFFFFFF, 1);
        ViewUtils.addButtonAround(vGroup, TAG_BTN_REFRESH, AppConfig.minSize /2.0f, 0, this, false);

        // The dialog is closed by the receiver when a scan success or failure broadcast arrives.
        LoadingDialog(Section.L("Looking for device…"));
        startScan();
    }

    ViewGroup _viewGroup;
    FrameLayout.LayoutParams _params;

    /**
     * Rebuilds every row from scratch, refilling _shownNetworks in the same order so row tags stay
     * aligned with list indexes.
     */
    @SuppressLint("DefaultLocale")
    void updateList() {
        float startY = 0;
        float fFrom = AppConfig.smallSize;
        float fHeight = DeviceController.getTopBarHeight();
        float fWidth = _w - AppConfig.smallSize * 2f;
        float textTop = (AppConfig.smallSize / 2.0f);

        _viewGroup.removeAllViews();

        _shownNetworks.clear();

        // The first row starts one top-bar height plus smallSize down.
        startY += fHeight + AppConfig.smallSize;

        ArrayList<WifiNetwork> list = DeviceController.getScannedNetworks();
        int iSize = list.size();

        // The "not found" message stays only when no network row was added below; it replaces the last one.
        ViewUtils.removeViewsByTag(_v, TAG_NOT_FOUND);
        // The "not found" message is added on each rebuild at the section's centre (_cx, _cy). The
        // remove above keeps only one copy.
        ViewUtils.addSingleLineText(_v, L("Dash cam Wi-Fi not found.|Press the Wi-Fi Registration Button on the device you are trying to connect."),
                _cx, _cy, AppConfig.textSize, DeviceController.midColor, 1).setTag(TAG_NOT_FOUND);

        for (int i = 0; i < iSize; i++) {
            String strSsid = list.get(i).getSsid();
            // Keeps only SSIDs that contain the section's object string; indexOf returns -1 when
            // it is absent.
            if(strSsid.indexOf((String)_obj) < 0)
                continue;
            _shownNetworks.add(list.get(i));
            ViewGroup vGroup = ViewUtils.addColorPanel(_viewGroup, fFrom ,startY, fWidth, AppConfig.smallSize * 3 , 0);
            TextView v = ViewUtils.addSingleLineText(vGroup, strSsid, AppConfig.isRtlLanguage() ? _w - fFrom * 3 : 0, textTop, AppConfig.textSize, 0xFF000000, AppConfig.isRtlLanguage() ? 2 : 0);
            v.setTypeface(null, Typeface.BOLD);
            ViewUtils.addSingleLineText(vGroup, getLevelString(list.get(i).getLevel()), AppConfig.isRtlLanguage() ? _w - fFrom * 3 : 0, textTop + (AppConfig.smallSize * 1.3F), AppConfig.textSize, 0x55000000, AppConfig.isRtlLanguage() ? 2 : 0);
            // For example, the third network shown gets tag 1002, and buttonTapped maps that back
            // to index 2.
            vGroup.setTag(TAG_LIST + _shownNetworks.size() - 1);
            ViewUtils.addButtonAround(vGroup, TAG_LIST + _shownNetworks.size() - 1, AppConfig.minSize / 2.0f, 0, this, false);
            // Each row advances startY by 3 * smallSize for the row and 5 * densityScale for the
            // separator gap.
            startY += AppConfig.smallSize * 3;
            ViewUtils.addColorPanel(_v, fFrom, startY, fWidth, AppConfig.densityScale * 2.0f, 0xFFF7F8F8);
            startY += AppConfig.densityScale * 5.0f;

        }

        // startY grows past its starting value only when a row was added, so the message is
        // removed exactly when the list is non-empty.
        if (startY > DeviceController.getTopBarHeight() + AppConfig.smallSize)
            ViewUtils.removeViewsByTag(_v, TAG_NOT_FOUND);

        // With top bar 100, smallSize 40, densityScale 3 and two rows: 140 + 2 * (120 + 15) = 410,
        // plus 40 gives a height of 450.
        startY += AppConfig.smallSize;

        _params.height = (int)(startY);
        _viewGroup.setLayoutParams(_params);
    }

    /**
     * Thresholds are strict. For example, -50 gives "Good", -65 gives "Good", -75 gives "Low", and
     * -80 gives "Very Low".
     */
    String getLevelString(int level) {
        return L(
                level > -50 ? "Signal Strength : Very Good" :
                        level > -70 ? "Signal Strength : Good" :
                                level > -80 ? "Signal Strength : Low" : "Signal Strength : Very Low"
        );
    }

    void updateCloseButtons_(int tag, String label) {
        int items = 1;
        // Unlike Sec4Register1, short labels here get 2 * smallSize rather than 2.5.
        float wButton = items * (AppConfig.isRtlLanguage() ? AppConfig.smallSize * 3 : ((label.length() > 5) ? AppConfig.smallSize * 3 : AppConfig.smallSize * 2));
        float hButton = AppConfig.smallSize * 3;

        ViewUtils.removeViewsByTag(_v, tag);
        ViewUtils.removeViewsByTag(_v, tag + 1);

        ViewGroup vgGroup = ViewUtils.addColorPanel(_v, AppConfig.isRtlLanguage() ? AppConfig.smallSize: _w - wButton - AppConfig.smallSize, 0, wButton, hButton, 0);
        vgGroup.setTag(tag);

        ViewUtils.addTextViewWithLineSpacing(vgGroup, label, 0, (AppConfig.smallSize * 3 - AppConfig.textSize) / 2, AppConfig.textSize, wButton, 0xFFFFFFFF, 0);
        ViewUtils.addButtonAround(vgGroup, tag + 1, 0, 0, this, false);
    }

    void updateCloseButtons() {
        updateCloseButtons_(TAG_BTN_CLOSE, Section.L("Close"));
    }

    @Override
    void buttonTapped(View view){
        int iTag = (Integer)view.getTag();
        switch(iTag) {
            case TAG_BTN_CLOSE + 1 : // the close button's tap area is registered with tag + 1
                // Removes both registration sections before going back, so the back step lands on
                // the screen that opened them.
                removeSectionByClass(Sec4Register1.class);
                removeSectionByClass(Sec4Register.class);
                Section.onBackPressed();
                break;
            case TAG_BTN_REFRESH:
                LoadingDialog(Section.L("Looking for device…"));
                startScan();
                break;
            default: { // list click

                int iSize = _shownNetworks.size();

                // Tags below TAG_LIST, and indexes past the current list size, are ignored.
                if (iTag < TAG_LIST)
                    break;

                iTag = iTag - TAG_LIST;
                if (iTag >= iSize)
                    break;
                _ssid = _shownNetworks.get(iTag).getSsid();
                _mac = _shownNetworks.get(iTag).getMac();

                Sec1Home sec1 = (Sec1Home)getSectionByClass(Sec1Home.class);
                if (sec1 != null) {
                    sec1.save_ssid_info(_ssid, _mac, _shownNetworks.get(iTag).getModel());
                }
                // Both flags are set before going back. Sec4Register1.enterForeground checks
                // _tryConnect.
                DeviceController.connectOnResume = true;
                _tryConnect = true;
                Section.onBackPressed();
                break;
            }
        }
    }

    /**
     * Does the same as the Close button, but closes the waiter first.
     */
    void closeRegistration(){
        closeWaiter();
        removeSectionByClass(Sec4Register1.class);
        removeSectionByClass(Sec4Register.class);
        Section.onBackPressed();
    }

    protected void startScan() {
        // The manager's receivers are unregistered before scanning starts again.
        WifiConnectionManager.peekInstance().unregisterReceivers();
        WifiConnectionManager.peekInstance().startScanning();
    }
}
