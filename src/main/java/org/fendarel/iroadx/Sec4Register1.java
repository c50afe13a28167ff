/*
 * Builds a Wi-Fi registration screen for the SSID held in the section's object, which it hands to
 * the Wi-Fi connection manager first. It draws a title bar, a Back button, an illustration with
 * three instruction lines and a Next button. Style values are read once from AppConfig into static
 * fields that every instance shares, and Sec4Register2 reads them too. Next pushes
 * Sec4Information. Back calls Section.onBackPressed, and so does coming back to the foreground
 * while _tryConnect is set.
 */
package org.fendarel.iroadx;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

@Keep
public class Sec4Register1 extends Section {
    /**
     * Values for _type. When the type is a connection error, init leaves the text-plus-gap
     * allowance out of contentY.
     */
    static final int TYPE_STARTUP = 1;
    static final int TYPE_CONNECTION_ERROR = 2;

    static final int TAG_NO_MORE_INFORMATION = 10;
    static final int TAG_BTN_WIFI_SETTINGS = 20;
    static final int TAG_BTN_NO_MORE_INFORMATION = 30;
    static final int TAG_BTN_CLOSE = 40;
    static final int TAG_BTN_NEXT = 50;
    static final int TAG_LIST = 1000;

    int _type;
    int _hBottom;

    abstract static class Register1Style
    {
        static boolean initialized = false;
        static boolean wideInformationStyle = false;
        static String title;
        static String customHtmlRoot;
        static int okButtonBackgroundColor;

        /**
         * The initialized flag makes every call after the first return at once, so these static
         * values stay as first read for the life of the class.
         */
        static void initialize()
        {
            if (initialized)
                return;
            initialized = true;
            wideInformationStyle = "wide".equals(AppConfig.getConfig("InformationStyle"));
            customHtmlRoot = AppConfig.getConfigBoolean("CustomHtmlRoot", false) ? AppConfig.assetDir : "";
            okButtonBackgroundColor = AppConfig.getConfigColor("UIButtonOKBackgroundColor", DeviceController.uiTextColor);
            title = L("Wi-Fi Registration");
        }
    }

    @Override
    void init() {
        super.init();
        // _obj must be a String, or null, for this cast to succeed.
        WifiConnectionManager.peekInstance().setSsid((String)_obj);
        // Must run before Register1Style.title is read on the next line, or the title bar would
        // get an uninitialized title.
        Register1Style.initialize();
        int hTopBar = DeviceController.drawRightTitleBar(this, Register1Style.title);

        updateCloseButtons();

        int barH = AppConfig.smallSize;
        int wBtn = AppConfig.isTablet ? _w / 2 : (_w - barH * 2);
        // smallSize / 2 is integer division. With smallSize 40 and textSize 16, hBtn is 20*5 + 16
        // = 116, and the wide style adds 40 to make 156.
        int hBtn = AppConfig.smallSize / 2 * 5 + AppConfig.textSize;
        if (Register1Style.wideInformationStyle)
            hBtn += AppConfig.smallSize;
        String pfx = AppConfig.assetDir;
        // With the same sizes, a non-error type and the non-wide style, contentY is 116 + (16 +
        // 40) + 40 + 40 = 252. In the wide style the last term is 0.
        int contentY = hBtn
                + (_type != TYPE_CONNECTION_ERROR ? AppConfig.textSize + AppConfig.smallSize : 0)
                + AppConfig.smallSize + (Register1Style.wideInformationStyle ? 0 : AppConfig.smallSize);

        _hBottom = contentY;

        ViewUtils.addRoundedPanel(_v, 0, hTopBar + barH, _w * 1f, barH * 2, barH/2, 0xFFFFFFFF);

        // The content panel starts five bar heights down and runs to the bottom of the section. It
        // is inset a quarter of the width on tablets and one bar height on phones.
        int yContent = barH * 5;
        ViewGroup vGroup = ViewUtils.addColorPanel(
                _v,
                AppConfig.isTablet ? _w * 0.25f : barH,
                yContent,
                wBtn,
                _h - yContent,
                0
        );
        // wBtn / 2 is computed in int before widening, so a width of 301 gives 150.0.
        float fHalfWBtn = wBtn / 2;
        ViewUtils.addScaledImageResource(vGroup, R.drawable.img_register_02, fHalfWBtn, fHalfWBtn, wBtn);


        ViewUtils.addSingleLineText(vGroup, L("This smartphone is not registered."), fHalfWBtn, wBtn + barH, AppConfig.textSize, 0x66000000, 1);
        // For Korean the middle line is drawn in opaque black. Every other language gets the same
        // translucent grey as the lines around it.
        if(AppConfig.language.equals("ko"))
            ViewUtils.addSingleLineText(vGroup, L("Press the dash cam's Wi-Fi Registration Button"), fHalfWBtn, wBtn + barH * 2, AppConfig.textSize, 0xFF000000, 1);
        else
            ViewUtils.addSingleLineText(vGroup, L("Press the dash cam's Wi-Fi Registration Button"), fHalfWBtn, wBtn + barH * 2, AppConfig.textSize, 0x66000000, 1);
        ViewUtils.addSingleLineText(vGroup, L("to register."),fHalfWBtn, wBtn + barH * 3, AppConfig.textSize, 0x66000000, 1);

        // 버튼
        vGroup = ViewUtils.addRoundedPanel(_v, barH * 1.5F, _h - barH - hBtn, _w - barH * 3, hBtn, barH, Register1Style.okButtonBackgroundColor);
        String label = Section.L("Next");
        // drx is the horizontal middle of the button panel, whose width is _w - barH * 3.
        int drx = (_w - barH * 3)/2 ;
        ViewUtils.addSingleLineText(vGroup, label, drx, (hBtn - AppConfig.textSize)/2f, AppConfig.textSize, 0xFFFFFFFF, 1);
        ViewUtils.addButtonAround(vGroup, TAG_BTN_NEXT, AppConfig.minSize /2.0f, 0, this, false);
    }

    void updateCloseButtons() {
        updateCloseButtons_(TAG_BTN_CLOSE, Section.L("Back"));
    }

    /**
     * Builds one text button at the top of the section. The panel gets `tag` and its tap area gets
     * `tag + 1`.
     */
    void updateCloseButtons_(int tag, String label) {
        int items = 1;
        // RTL languages always get 3 * smallSize. Otherwise labels longer than 5 characters get 3
        // * smallSize and shorter ones 2.5 * smallSize; for example "Back" (4 characters) gives
        // 100 px when smallSize is 40.
        float wButton = items * (AppConfig.isRtlLanguage() ? AppConfig.smallSize * 3 : ((label.length() > 5) ? AppConfig.smallSize * 3 : AppConfig.smallSize * 2.5f));
        float hButton = AppConfig.smallSize * 3;

        // Both tags are removed first, so calling this again replaces the button instead of
        // stacking a second one.
        ViewUtils.removeViewsByTag(_v, tag);
        ViewUtils.removeViewsByTag(_v, tag + 1);

        // In RTL the button sits at the left margin; otherwise it is right-aligned with a
        // smallSize margin.
        ViewGroup vgGroup = ViewUtils.addColorPanel(_v, AppConfig.isRtlLanguage() ? AppConfig.smallSize : _w - wButton - AppConfig.smallSize, 0, wButton, hButton, 0);
        vgGroup.setTag(tag);

        ViewUtils.addTextViewWithLineSpacing(vgGroup, label, 0, (AppConfig.smallSize * 3 - AppConfig.textSize) / 2, AppConfig.textSize, wButton, 0xFFFFFFFF, 0);
        ViewUtils.addButtonAround(vgGroup, tag + 1, 0, 0, this, false);
    }

    @Override
    void buttonTapped(View view) {
        // Every tappable view registered here carries an Integer tag, which this cast requires.
        int iTag = (Integer)view.getTag();
        switch(iTag) {
            case TAG_BTN_CLOSE + 1 : // the close button's tap area is registered with tag + 1
                Section.onBackPressed();
                break;
            case TAG_BTN_NEXT:
                Section.pushSectionByClass(Sec4Information.class, Section.Transition.RIGHT, null);
                break;

            default:
                break;
        }
    }

    @Override
    void enterForeground() {

        // _tryConnect is set by Sec4Register2 when a network is picked, so returning to the app
        // after that leaves this screen as well.
        if (Section._tryConnect) {
            Section.onBackPressed();
        }
    }
}
