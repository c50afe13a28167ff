/*
 * Shows an information screen: a title bar, an HTML page in a WebView, and a bottom area with a
 * button that opens the system Wi-Fi settings. Unless the type is connection error, the bottom
 * area also has a tappable checkbox row that toggles the "w1_nmi" preference. init reads the
 * one-time cached values in PasswordSettings, takes the type from _obj and computes _hBottom. Both
 * the layout and updateCheckBox position their views from _hBottom, so it must be set before the
 * checkbox is drawn.
 */
package org.fendarel.iroadx;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.annotation.Keep;

////////////////////////////////////////////////////////////////
@Keep
public class Sec5WifiPassword extends Section {
    /**
     * Type values arrive through _obj; only TYPE_CONNECTION_ERROR hides the checkbox row, and only
     * TYPE_STARTUP moves on to the home section.
     */
    final static int
            TYPE_STARTUP = 1, TYPE_CONNECTION_ERROR = 2;

    final static int
            TAG_NO_MORE_INFORMATION = 10,
            TAG_BTN_WIFI_SETTINGS = 20,
            TAG_BTN_NO_MORE_INFORMATION = 30,
            TAG_ALERT_DISCONNECTION = 60;

    /**
     * _hBottom is the height kept below the WebView for the button and the optional checkbox row.
     */
    int _type, _hBottom;

    abstract static class PasswordSettings {
        static String noticeTitle, htmlRoot;
        static int okButtonColor;
        static boolean wideStyle, loaded;

        static void loadSettings() {
            // The loaded guard means config is read once per process, so later config changes are
            // not picked up here.
            if(loaded) return;
            loaded = true;
            wideStyle = "wide".equals(AppConfig.getConfig("InformationStyle"));
            htmlRoot = AppConfig.getConfigBoolean("CustomHtmlRoot", false) ? AppConfig.assetDir : "";
            okButtonColor = AppConfig.getConfigColor("UIButtonOKBackgroundColor", DeviceController.uiTextColor);
            noticeTitle = L("\uc548\ub0b4");
        }
    }

    @Override
    void init() {
        super.init();

        PasswordSettings.loadSettings();

        // A null _obj yields 0, which still shows the checkbox but never triggers the home
        // redirect.
        _type = _obj == null ? 0 : (int) _obj;

        int hTitle = DeviceController.drawTitleBar(this, PasswordSettings.noticeTitle);

        int xMargin = PasswordSettings.wideStyle ? 0 : AppConfig.smallSize, wBut = _w - xMargin * 2;
        int hBut = AppConfig.smallSize * 2 + AppConfig.textSize + (PasswordSettings.wideStyle ? AppConfig.smallSize : 0);
        int hCheck = _type != TYPE_CONNECTION_ERROR ? AppConfig.smallSize + AppConfig.textSize : 0;

        // Example, non-wide startup screen with smallSize 10 and textSize 20: hBut is 40, hCheck
        // is 30, so _hBottom is 40+30+10+10 = 90.
        _hBottom = hBut + hCheck + AppConfig.smallSize + (PasswordSettings.wideStyle ? 0 : AppConfig.smallSize);

        // In wide style the panel sits flush on the bottom edge; otherwise it is a pill (radius
        // half its height) raised by smallSize.
        ViewGroup vBut = PasswordSettings.wideStyle ? ViewUtils.addColorPanel(_v, xMargin, _h - hBut,
                wBut, hBut, PasswordSettings.okButtonColor) :
                ViewUtils.addRoundedPanel(_v, xMargin, _h - AppConfig.smallSize - hBut,
                    wBut, hBut, hBut * 0.5f, PasswordSettings.okButtonColor);
        ViewUtils.addSingleLineText(vBut,
                L("Wi-Fi \uc124\uc815\uc73c\ub85c \uac00\uae30"), wBut / 2f,
                        (hBut - AppConfig.textSize) / 2f, AppConfig.textSize, -1, 1);
        ViewUtils.addButtonAround(vBut, TAG_BTN_WIFI_SETTINGS, xMargin, 0, this, false);

        if(_type != TYPE_CONNECTION_ERROR) {
            // Called only after _hBottom is known, because the checkbox y is measured from _h -
            // _hBottom.
            updateCheckBox();
            ViewUtils.addSingleLineText(_v, L("앱 시작할 때 더이상 보지 않기"),
                    xMargin + AppConfig.smallSize + AppConfig.textSize + AppConfig.minSize,
                    _h - _hBottom + AppConfig.smallSize,
                    AppConfig.textSize, DeviceController.darkestColor, 0);
            ViewUtils.addButton(_v, TAG_BTN_NO_MORE_INFORMATION, 0, _h - _hBottom, _w,
                    AppConfig.smallSize * 2 + AppConfig.textSize, 0, this, false);
        }

        // A failure creating or loading the WebView is swallowed, leaving the screen with its
        // buttons only.
        try {
            WebView wv = new WebView(_activity);
            wv.setX(0);
            wv.setY(hTitle);
            wv.setBackgroundColor(Color.TRANSPARENT);
            String html = DeviceController.resolveStringTokens("html/Information.txt", PasswordSettings.htmlRoot);
            // The asset base URL lets relative references inside the resolved HTML load from the
            // app's assets.
            wv.loadDataWithBaseURL("file:///android_asset/", html,
                    "text/html;", "UTF-8", null);
            _v.addView(wv, _w, _h - hTitle - _hBottom);
        } catch (Exception e) {}
    }

    void updateCheckBox() {
        // Removes the previous icon by tag so repeated toggles do not stack images.
        ViewUtils.removeViewsByTag(_v, TAG_NO_MORE_INFORMATION);

        float margin = PasswordSettings.wideStyle ? 0 : AppConfig.smallSize;

        boolean unchecked = AppConfig.getPrefInt("w1_nmi") == 0;
        View check = ViewUtils.addScaledImageBitmap(_v,
                AppConfig.loadBitmap(unchecked ? DeviceController.checkImage : DeviceController.checkOImage),
                margin + AppConfig.smallSize + AppConfig.textSize / 2f,
                _h - _hBottom + AppConfig.smallSize + AppConfig.textSize / 2f, AppConfig.textSize);
        // Falls back to a bundled drawable when the configured bitmap could not be added.
        if(check == null)
            check = ViewUtils.addScaledImageResource(_v, unchecked ? R.drawable.check0 : R.drawable.check,
                    margin + AppConfig.smallSize + AppConfig.textSize / 2f,
                    _h - _hBottom + AppConfig.smallSize + AppConfig.textSize / 2f, AppConfig.textSize);
        check.setTag(TAG_NO_MORE_INFORMATION);
    }

    @Override
    void enterBackground() {
        // Leaving the app pops this section after a 500 ms delay.
        ViewUtils.runOnUiThreadDelayed(this::pop, 500);
    }

    @Override
    void buttonTapped(View v) {
        int tag = (int) v.getTag();

        switch(tag) {
            case TAG_BTN_WIFI_SETTINGS:
                // Flag is set before leaving the app so the controller knows to reconnect when the
                // activity resumes.
                DeviceController.connectOnResume = true;
                _activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                break;
            case TAG_BTN_NO_MORE_INFORMATION:
                // Toggles between storing 1 and removing the key, then redraws the icon from the
                // stored value.
                if(AppConfig.getPrefInt("w1_nmi") == 0)
                    AppConfig.putPrefInt("w1_nmi", 1);
                else
                    AppConfig.removePref("w1_nmi");
                updateCheckBox();
                break;
        }
    }

    @Override
    void helloFinished() {
        // Once the entry animation ends, a startup screen is replaced by the home section with no
        // transition.
        if(_type == TYPE_STARTUP)
            readySectionByClass(Sec1Home.class, Transition.NONE, null, true);
    }

    @Override
    void alertReturned(int tag, boolean okTapped, boolean dismissed) {
        // The disconnection alert returns home however it was closed, ignoring okTapped and
        // dismissed.
        if (tag == TAG_ALERT_DISCONNECTION) DeviceController.disconnectHomeSection();
    }

    void disconnectAlert() {
        alert(TAG_ALERT_DISCONNECTION, L("Dash cam has been disconnected. Returning to the home screen."), L("OK"));
    }
}
////////////////////////////////////////////////////////////////
