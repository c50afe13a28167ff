/*
 * Builds an information screen with a title bar, a back button, a web view showing the information
 * HTML and a bottom OK button that opens the system Wi-Fi settings. init() loads the shared
 * InfoStyle once, sizes the reserved bottom area in _hBottom, and lays out the views;
 * updateCheckBox() and the close-button helpers re-create their views by tag, so they can run
 * again. buttonTapped() sends taps to their actions by the tag numbers declared below, and _type
 * picks startup or connection-error behaviour.
 */
package org.fendarel.iroadx;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Keep;

@Keep
public class Sec4Information extends Section {

    static final int TYPE_STARTUP = 1;
    static final int TYPE_CONNECTION_ERROR = 2;

    static final int TAG_BTN_WIFI_SETTINGS = 20;
    static final int TAG_BTN_NO_MORE_INFORMATION = 30;
    static final int TAG_BTN_CLOSE = TAG_BTN_NO_MORE_INFORMATION;
    static final int TAG_NO_MORE_INFORMATION = 10;

    int _type;
    int _hBottom;

    /**
     * Static style values read from AppConfig once per process and shared by every instance; the
     * initialized flag makes later loadStyle() calls return at once.
     */
    abstract static class InfoStyle {
        static boolean wideStyle;
        static boolean initialized;
        static String htmlRoot;
        static int okButtonColor;
        static String wifiTitle;

        static void loadStyle() {
            if(initialized) {
                return;
            }
            initialized = true;

            wideStyle = "wide".equals(AppConfig.getConfig("InformationStyle"));
            // With CustomHtmlRoot set, the asset directory becomes the root passed into the HTML
            // template's tokens.
            htmlRoot = AppConfig.getConfigBoolean("CustomHtmlRoot", false) ? AppConfig.assetDir : "";
            okButtonColor = AppConfig.getConfigColor("UIButtonOKBackgroundColor", DeviceController.uiTextColor);

            wifiTitle = L("Wi-Fi Network Selection");
        }

    }

    @Override
    void init() {
        super.init();
        InfoStyle.loadStyle();

        // A missing argument gives type 0, which takes neither the startup path in helloFinished
        // nor the connection-error layout.
        _type = _obj == null ? 0 : (int)_obj;

        int hTitle = DeviceController.drawRightTitleBar(this, InfoStyle.wifiTitle);

        updateCloseButtons();

        int y = hTitle + AppConfig.smallSize;
        // Integer division on smallSize: with smallSize 20 and textSize 16 this is 10*5+16 = 66,
        // or 86 in wide style; an odd smallSize of 21 still gives 10*5.
        final int hButton = AppConfig.smallSize / 2 * 5 + AppConfig.textSize + (InfoStyle.wideStyle ? AppConfig.smallSize : 0);
        // The connection-error screen reserves no row for the check box.
        final int hCheckRow = _type != TYPE_CONNECTION_ERROR ? AppConfig.smallSize + AppConfig.textSize : 0;
        final int hBottomGap = InfoStyle.wideStyle ? 0 : AppConfig.smallSize;
        // _hBottom is the height kept free below the web view; updateCheckBox also uses it to
        // place the check box.
        _hBottom = hButton + hCheckRow + AppConfig.smallSize + hBottomGap;

        ViewUtils.addRoundedPanel(_v, 0, y, _w, AppConfig.smallSize * 2, AppConfig.smallSize / 2, 0xffffffff);

        if(InfoStyle.wideStyle) {
            ViewGroup buttonPanel = ViewUtils.addColorPanel(_v,
                    AppConfig.smallSize, _h - AppConfig.smallSize * 5,
                    _w - AppConfig.smallSize * 2, hButton,
                    InfoStyle.okButtonColor);

            float bx = (_w - AppConfig.smallSize * 3) / 2;
            float by = (hButton - AppConfig.textSize) / 2f;
            ViewUtils.addSingleLineText(buttonPanel, L("OK"), bx, by, AppConfig.textSize, 0xffffffff, 1);
            ViewUtils.addButtonAround(buttonPanel, TAG_BTN_WIFI_SETTINGS, AppConfig.smallSize, 0, this, false);
        } else {
            // The non-wide button takes its colour from the register style rather than
            // InfoStyle.okButtonColor.
            ViewGroup buttonPanel = ViewUtils.addRoundedPanel(_v,
                    AppConfig.smallSize * 1.5f, _h - AppConfig.smallSize - hButton,
                    _w - AppConfig.smallSize * 3, hButton,
                    AppConfig.smallSize, Sec4Register1.Register1Style.okButtonBackgroundColor);
            float bx = (_w - AppConfig.smallSize * 3) / 2;
            float by = (hButton - AppConfig.textSize) / 2f;
            ViewUtils.addSingleLineText(buttonPanel, L("OK"), bx, by, AppConfig.textSize, 0xffffffff, 1);
            ViewUtils.addButtonAround(buttonPanel, TAG_BTN_WIFI_SETTINGS, AppConfig.smallSize, 0, this, false);
        }

        try {
            WebView webView = new WebView(_activity);
            // On tablets the web view is half the width and starts a quarter in, which centres it.
            webView.setX(AppConfig.isTablet ? _w / 4 : 0);
            webView.setY(hTitle);
            webView.setBackgroundColor(Color.TRANSPARENT);
            String html = DeviceController.resolveStringTokens("html/Information.txt", InfoStyle.htmlRoot);
            // The asset base URL lets relative references in the HTML load from the app assets.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html;", "UTF-8", null);
            _v.addView(webView, AppConfig.isTablet ? _w / 2 : _w, _h - hTitle - _hBottom);
        } catch(Exception e) {
        }
    }

    void updateCheckBox() {
        // Removing the old check view first keeps repeated calls from stacking images.
        ViewUtils.removeViewsByTag(_v, TAG_NO_MORE_INFORMATION);
        int x = InfoStyle.wideStyle ? 0 : AppConfig.smallSize;

        // A stored value of 0 selects checkImage, any other value checkOImage.
        Bitmap bitmap = AppConfig.loadBitmap(AppConfig.getPrefInt("w1_nmi") == 0 ? DeviceController.checkImage : DeviceController.checkOImage);
        float bx = x + AppConfig.smallSize + AppConfig.textSize / 2f;
        float by = _h - _hBottom + AppConfig.smallSize;
        View checkBox = ViewUtils.addScaledImageBitmap(_v, bitmap, bx, by + AppConfig.textSize / 2f, AppConfig.textSize);
        if(checkBox == null) {
            // fall back to the bundled drawable when the bitmap could not be loaded
            checkBox = ViewUtils.addScaledImageResource(_v, AppConfig.getPrefInt("w1_nmi") == 0 ? R.drawable.check0 : R.drawable.check, bx, by + AppConfig.textSize / 2f, AppConfig.textSize);
        }
        checkBox.setTag(TAG_NO_MORE_INFORMATION);
    }

    void updateCloseButtons() {
        updateCloseButtons_(TAG_BTN_CLOSE, L("Back"));
    }

    void updateCloseButtons_(int tag, String s) {
        // Long labels and RTL layouts get a wider button: in LTR, "Back" (4 chars) gives
        // 2.5*smallSize.
        float wButton = (AppConfig.isRtlLanguage() || s.length() > 5) ? AppConfig.smallSize * 3 : AppConfig.smallSize * 2.5f;
        float h = AppConfig.smallSize * 3;

        // Both tags are cleared so calling this again replaces the button instead of adding
        // another.
        ViewUtils.removeViewsByTag(_v, tag);
        ViewUtils.removeViewsByTag(_v, tag + 1);

        float bx = AppConfig.isRtlLanguage() ? AppConfig.smallSize : _w - wButton - AppConfig.smallSize;
        float by = 0;
        ViewGroup colorPane = ViewUtils.addColorPanel(_v, bx, by, wButton, h, 0);
        // The panel carries the tag and its tap area tag+1; buttonTapped acts on tag+1, 31 for the
        // back button.
        colorPane.setTag(tag);
        float x = 0;
        float y = (AppConfig.smallSize * 3 - AppConfig.textSize) / 2;
        ViewUtils.addTextViewWithLineSpacing(colorPane, s, x, y, AppConfig.textSize, wButton, 0xffffffff, 0);
        ViewUtils.addButtonAround(colorPane, tag + 1, 0, 0, this, false);
    }

    @Override
    void enterBackground() {
        // The section pops itself 500 ms after the app goes to the background.
        ViewUtils.runOnUiThreadDelayed(() -> pop(), 500);
    }

    @Override
    void helloFinished() {
        if(_type == TYPE_STARTUP) {
            readySectionByClass(Sec1Home.class, Transition.NONE, null, true);
        }
    }

    @Override
    void buttonTapped(View view) {
        int tag = (int)view.getTag();
        switch(tag) {
        case TAG_BTN_WIFI_SETTINGS:
            // From the register flow, the return lands in Main.onActivityResult(100), which opens
            // the network selection for the chosen model.
            int request = getSectionByClass(Sec4Register1.class) != null ? 100 : -1;
            removeSectionByClass(Sec4Register1.class);
            removeSectionByClass(Sec4Register.class);
            // Set before leaving the app so a connection is attempted when it resumes.
            DeviceController.connectOnResume = true;
            _activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), request);
            break;

        case TAG_BTN_NO_MORE_INFORMATION:
            if(AppConfig.getPrefInt("w1_nmi") == 0) {
                AppConfig.putPrefInt("w1_nmi", 1);
            } else {
                // Unchecking deletes the preference rather than storing 0.
                AppConfig.removePref("w1_nmi");
            }
            updateCheckBox();
            break;

        default:
            // Close taps arrive as TAG_BTN_CLOSE + 1, which no case label matches.
            if(tag == TAG_BTN_CLOSE + 1) {
                onBackPressed();
            }
            break;
        }
    }

}
