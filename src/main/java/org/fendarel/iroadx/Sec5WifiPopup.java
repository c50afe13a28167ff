/*
 * Shows a modal popup over a fading scrim, urging the user to change the Wi-Fi password. The popup
 * has a "don't show again" checkbox saved under the "w1_nmw" preference and two half-width
 * buttons. The left button closes the popup and pushes a settings sub-section built from a tree
 * file; the right button only closes it. helloCustom builds the popup from top to bottom, chaining
 * positions through ViewUtils.lastBottom, and records _yNoMore for updateCheckBox. byeCustom
 * reverses the entry animations.
 */
package org.fendarel.iroadx;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import androidx.annotation.Keep;

////////////////////////////////////////////////////////////////
@Keep
public class Sec5WifiPopup extends Section {
    /**
     * TAG_BG and TAG_BVG let byeCustom and updateCheckBox find the scrim and the popup again with
     * findViewWithTag.
     */
    final static int
            TAG_BG = 10,
            TAG_BVG = 20,
            TAG_BTN_WIFISETTINGS = 30,
            TAG_BTN_CLOSE = 40,
            TAG_BTN_NO_MORE_WIFIPASSPHRASE = 50,
            TAG_ALERT_DISCONNECTION = 60,
            TAG_NO_MORE_WIFIPASSPHRASE = 70;

    /**
     * _yNoMore is the top of the checkbox row in popup coordinates; updateCheckBox centres the
     * icon from it.
     */
    float _yNoMore;


    abstract static class PopupSettings {
        static String htmlRoot;
        static boolean loaded, rounded, dark;

        static void loadSettings() {
            // The guard caches config after the first load, so every popup instance shares these
            // values.
            if(loaded) return;
            loaded = true;
            htmlRoot = AppConfig.getConfigBoolean("CustomHtmlRoot", false) ? AppConfig.assetDir : "";
            rounded = AppConfig.getConfigBoolean("UIRounded", true);
            dark = AppConfig.getConfigBoolean("UIDark", false);
        }
    }

    @Override
    void init() {
        super.init();
        PopupSettings.loadSettings();
    }

    @Override
    void helloCustom() {
        // Example: with _w 400, smallSize 10 and uiScale 1, wBvg is 380 and the popup is later
        // centred at x 10.
        float margin = AppConfig.smallSize, wBvg = (_w - margin * 2) * AppConfig.uiScale,
                hBtn = (AppConfig.textSize + AppConfig.tinySize * 2) * SheetTheme.heightRatio, yBottom = 0, y;

        //@@@@@ 배경
        View vBg = ViewUtils.addColorPanel(_v, 0, 0, _w, _h, SheetTheme.scrimColor);
        vBg.setTag(TAG_BG);
        vBg.setAlpha(0);
        // The scrim fades from transparent to opaque over 200 ms.
        vBg.animate().withLayer().alpha(1).setDuration(200);

        //@@@@@ 팝업
        RelativeLayout vBvg = new RelativeLayout(_activity);
        vBvg.setTag(TAG_BVG);
        if(PopupSettings.rounded)
            vBvg.setBackground(ViewUtils.createCornerDrawable(SheetTheme.backgroundColor, 15));
        else
            vBvg.setBackgroundColor(SheetTheme.backgroundColor);

        y = margin;

        //----- 제목
        ViewUtils.addSingleLineText(vBvg,
                L("Wi-Fi 비밀번호"), wBvg / 2f, y, AppConfig.textSize,
                        DeviceController.uiTextColor, 1);
        // Relies on ViewUtils.lastBottom being updated by each add call, so the title's bottom
        // becomes the next y.
        y = yBottom = ViewUtils.lastBottom;

        //----- 구분선
        float dw = AppConfig.densityScale;
        // The separator under the title is drawn only in light mode.
        if(!PopupSettings.dark)
            ViewUtils.addColorPanel(vBvg, 0, y + AppConfig.tinySize,
                    wBvg, dw, SheetTheme.separatorColor);

        //----- 본문
        ViewUtils.addTextViewWithLineSpacing(vBvg,
                L("현재의 Wi-Fi 비밀번호는 초기 비밀번호입니다. 고객님의 개인 정보 보호를 위하여 Wi-Fi 비밀번호를 변경하여 주시기 바랍니다."), margin, ViewUtils.lastBottom + margin,
                AppConfig.textSize, wBvg - margin * 2, SheetTheme.textColor, 0);
        yBottom = ViewUtils.lastBottom;

        // Adds a gap of two baseSize below the body text and stores the same y in both _yNoMore
        // and yBottom.
        _yNoMore = yBottom += AppConfig.baseSize * 2;
        // Passes vBvg directly because it is not yet added to _v, so a tag lookup would find
        // nothing.
        updateCheckBox(vBvg);
        ViewUtils.addSingleLineText(vBvg,
                L("더이상 보지 않기"), AppConfig.smallSize + AppConfig.textSize + AppConfig.minSize,
                yBottom + AppConfig.smallSize, AppConfig.textSize, DeviceController.darkestColor, 0);
        ViewUtils.addButton(vBvg, TAG_BTN_NO_MORE_WIFIPASSPHRASE, 0, yBottom, _w, AppConfig.smallSize *
                2 + AppConfig.textSize, 0, this, false);

        //----- 버튼
        y = ViewUtils.lastBottom;

        // Dark mode draws one filled bar behind both buttons; light mode draws a top rule and a
        // centre divider instead.
        if(PopupSettings.dark) {
            ViewUtils.addColorPanel(vBvg, 0, y, wBvg, hBtn, SheetTheme.okButtonColor);
        }
        else {
            ViewUtils.addColorPanel(vBvg, 0, y, wBvg, dw, SheetTheme.separatorColor);
            ViewUtils.addColorPanel(vBvg, wBvg / 2f, y, dw, hBtn, SheetTheme.separatorColor);
        }

        ViewUtils.addSingleLineText(vBvg, L("비밀번호 변경하기"),
                wBvg * 0.25f, y + (hBtn - AppConfig.textSize) / 2f, AppConfig.textSize,
                SheetTheme.buttonTextColor, 1);
        ViewUtils.addSingleLineText(vBvg, L("다음에 변경하기"),
                wBvg * 0.75f, y + (hBtn - AppConfig.textSize) / 2f, AppConfig.textSize,
                SheetTheme.buttonTextColor, 1);

        ViewUtils.addButton(vBvg, TAG_BTN_WIFISETTINGS, 0, y, wBvg / 2f, hBtn,
                0, this, true);
        ViewUtils.addButton(vBvg, TAG_BTN_CLOSE, wBvg / 2f, y, wBvg / 2f, hBtn,
                0, this, true);

        // The popup height ends at the bottom of the button row.
        yBottom = y + hBtn;

        //----- 표시
        vBvg.setX((_w - wBvg) / 2f);
        // Centres the popup vertically using its full computed height.
        vBvg.setY((_h - yBottom) / 2f);

        // The popup starts at 1.1 scale and transparent, then shrinks to full size while fading
        // in; the listener reports the end of the HELLO animation.
        vBvg.setScaleX(1.1f);
        vBvg.setScaleY(1.1f);
        vBvg.setAlpha(0);
        _v.addView(vBvg, (int) wBvg, (int) yBottom);
        vBvg.animate().withLayer().scaleX(1).scaleY(1).alpha(1).setDuration(200).setInterpolator(new
                DecelerateInterpolator()).setListener(new AnimationEndListener(AnimationKind.HELLO));
    }

    @Override
    boolean backTapped() {
        // Back is consumed by closing the popup rather than passing it on.
        close();
        return true;
    }

    @Override
    void buttonTapped(View v) {
        int tag = (int) v.getTag();

        switch(tag) {
            case TAG_BTN_WIFISETTINGS: {
                // Closes the popup before pushing the settings sub-section, which slides in from
                // the bottom.
                close();
                AppConfig.TreeNode tn = AppConfig.loadTree("txt/StructureWifiSettings.txt");
                tn.name = L("Wi-Fi 설정");
                pushSectionByClass(Sec3SettingsSub.class, Transition.BOTTOM, tn);
            }
            break;
            case TAG_BTN_CLOSE:
                close();
                break;
            case TAG_BTN_NO_MORE_WIFIPASSPHRASE:
                if (AppConfig.getPrefInt("w1_nmw") == 0)
                    AppConfig.putPrefInt("w1_nmw", 1);
                else
                    AppConfig.removePref("w1_nmw");
                // Passes null because the popup is attached by now, so updateCheckBox finds it by
                // TAG_BVG.
                updateCheckBox(null);
                break;
        }
    }

    @Override
    void byeCustom() {
        _v.findViewWithTag(TAG_BG).animate().withLayer().alpha(0).setDuration(200);
        // On exit, the popup shrinks to 0.9 while fading out, and its listener signals the end of
        // the BYE animation.
        _v.findViewWithTag(TAG_BVG).animate().withLayer().scaleX(0.9f).scaleY(0.9f).alpha(0).setDuration(200).setInterpolator(new DecelerateInterpolator()).setListener(new AnimationEndListener(AnimationKind.BYE));
    }

    void close() {
        // Clears _tappable before popping, so the section is marked non-tappable while it animates
        // away.
        _tappable = false;
        pop();
    }

    void updateCheckBox(ViewGroup parent) {
        if(parent == null) parent = _v.findViewWithTag(TAG_BVG);
        // Returns silently if the popup view cannot be found.
        if(parent == null)
            return;

        float yCenter = _yNoMore + AppConfig.smallSize + AppConfig.textSize / 2f;
        // The box shows as checked for any nonzero stored value.
        boolean checked = AppConfig.getPrefInt("w1_nmw") != 0;

        ViewUtils.removeViewsByTag(parent, TAG_NO_MORE_WIFIPASSPHRASE);
        View check = ViewUtils.addScaledImageBitmap(parent,
                AppConfig.loadBitmap(checked ? DeviceController.checkOImage : DeviceController.checkImage),
                AppConfig.smallSize + AppConfig.textSize / 2f, yCenter, AppConfig.textSize);
        if(check == null)
            check = ViewUtils.addScaledImageResource(parent, checked ? R.drawable.check : R.drawable.check0,
                    AppConfig.smallSize + AppConfig.textSize / 2f, yCenter, AppConfig.textSize);
        check.setTag(TAG_NO_MORE_WIFIPASSPHRASE);
    }

    @Override
    void alertReturned(int tag, boolean okTapped, boolean dismissed) {
        // Any close of the disconnection alert returns to the home section.
        if (tag == TAG_ALERT_DISCONNECTION) DeviceController.disconnectHomeSection();
    }

    void disconnectAlert() {
        alert(TAG_ALERT_DISCONNECTION, L("Dash cam has been disconnected. Returning to the home screen."), L("OK"));
    }
}
////////////////////////////////////////////////////////////////
