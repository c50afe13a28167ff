/*
 * Shows a centred support sheet over a fading scrim: a title, a WebView with the page from
 * html/Support.txt resolved against the custom HTML root, and an OK button. helloCustom builds and
 * animates it in, and byeCustom animates both views out. Each passes an AnimationEndListener of
 * kind HELLO or BYE. The OK button and the back button both call close, which clears _tappable and
 * pops the section.
 */
package org.fendarel.iroadx;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

@Keep
public class Sec4Support extends Section {
    static final int TAG_BG = 10;
    static final int TAG_BVG = 20;
    static final int TAG_BUTTON = 30;

    abstract static class SupportStyle
    {
        static boolean initialized = false;
        static boolean roundedCorners = false;
        static boolean darkTheme = false;
        static String customHtmlRoot;

        /**
         * Runs once; later calls return at once. Rounded corners default to on and the dark theme
         * to off.
         */
        static void initialize()
        {
            if (initialized)
                return;
            initialized = true;
            customHtmlRoot = AppConfig.getConfigBoolean("CustomHtmlRoot", false) ? AppConfig.assetDir : "";
            roundedCorners = AppConfig.getConfigBoolean("UIRounded", true);
            darkTheme = AppConfig.getConfigBoolean("UIDark", false);
        }
    }

    @Override
    void init() {
        super.init();
        SupportStyle.initialize();
    }

    @Override
    void helloCustom() {
        // The scrim is tagged TAG_BG and the sheet TAG_BVG, because byeCustom finds them by these
        // tags.
        View view = ViewUtils.addColorPanel(_v, 0, 0, _w, _h, SheetTheme.scrimColor);
        view.setTag(TAG_BG);

        view.setAlpha(0);
        view.animate().withLayer().alpha(1.0f).setDuration(200);

        RelativeLayout group = new RelativeLayout(_activity);
        group.setTag(TAG_BVG);

        if (SupportStyle.roundedCorners)
            group.setBackground(ViewUtils.createCornerDrawable(SheetTheme.backgroundColor, 15));
        else
            group.setBackgroundColor(SheetTheme.backgroundColor);

        // For example, _w 1080, smallSize 40 and uiScale 1 give a 1000 px sheet.
        float wSheet = (_w - AppConfig.smallSize * 2) * AppConfig.uiScale;
        float hButton = (AppConfig.textSize + AppConfig.tinySize * 2) * SheetTheme.heightRatio;
        float wContent = wSheet;

        float yLabel = AppConfig.smallSize;
        ViewUtils.addSingleLineText(group, L("고객지원"), wContent / 2.0f, yLabel, AppConfig.textSize, DeviceController.uiTextColor, 1);
        // The separator under the title is drawn only in the light theme.
        if (SupportStyle.darkTheme == false) {
            int separatorColor = SheetTheme.separatorColor;
            ViewUtils.addColorPanel(group, 0, ViewUtils.lastBottom + AppConfig.tinySize, wContent, AppConfig.densityScale, separatorColor);
        }
        float yContent = ViewUtils.lastBottom;
        // If creating the WebView throws, the sheet is still shown. The button position below does
        // not depend on the WebView, so the layout keeps the same reserved gap.
        try {
            WebView webView = new WebView(_activity);
            webView.setX(0);
            webView.setY(yContent);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.loadDataWithBaseURL("file:///android_asset/", DeviceController.resolveStringTokens("html/Support.txt", SupportStyle.customHtmlRoot), "text/html;", "UTF-8", null);

            group.addView(webView, (int) wContent, (int) (AppConfig.baseSize * 4 + AppConfig.smallSize));
        } catch (Exception ex) {
            // show the sheet without the page if the WebView can't be created
        }

        // The button sits below a fixed web area of 4 * baseSize + smallSize, matching the height
        // the WebView was given.
        float yButton = yContent + AppConfig.baseSize * 4 + AppConfig.smallSize;
        int separatorColor = SupportStyle.darkTheme ? SheetTheme.okButtonColor : SheetTheme.separatorColor;
        // The dark theme fills the whole button strip with okButtonColor; the light theme draws a
        // hairline separator instead.
        ViewUtils.addColorPanel(group, 0, yButton, wContent, SupportStyle.darkTheme ? hButton : AppConfig.densityScale, separatorColor);
        int textColor = SheetTheme.buttonTextColor;
        ViewUtils.addSingleLineText(group, L("OK"), wContent / 2.0f, yButton + (hButton - AppConfig.textSize) / 2.0f, AppConfig.textSize, textColor, 1);
        ViewUtils.addButton(group, TAG_BUTTON, 0, yButton, wContent, hButton, 0, this, true);

        float hSheet = yButton + hButton;

        // The sheet is centred in both directions using its computed height.
        float xSheet = (_w - wSheet) / 2.0f;
        float ySheet = (_h - hSheet) / 2.0f;
        group.setX(xSheet);
        group.setY(ySheet);
        // The sheet starts at 110% scale and fully transparent, then settles to 100% and opaque
        // over 200 ms. byeCustom shrinks it to 90% instead.
        group.setScaleX(1.1f);
        group.setScaleY(1.1f);
        group.setAlpha(0.0f);

        _v.addView(group, (int) wSheet, (int) hSheet);

        group.animate().withLayer().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(200).setInterpolator(new DecelerateInterpolator()).setListener(new AnimationEndListener(AnimationKind.HELLO));
    }

    @Override
    void byeCustom() {
        // Relies on the views tagged in helloCustom being present.
        View background = _v.findViewWithTag(TAG_BG);
        background.animate().withLayer().alpha(0.0f).setDuration(200);
        ViewGroup group = _v.findViewWithTag(TAG_BVG);
        group.animate().withLayer().scaleX(0.9f).scaleY(0.9f).alpha(0.0f).setDuration(200).setInterpolator(new DecelerateInterpolator()).setListener(new AnimationEndListener(AnimationKind.BYE));
    }

    // 백버튼 대비
    @Override
    boolean backTapped() {
        // Returns true so the back press is handled here and goes through the same close path as
        // OK.
        close();
        return true;
    }

    @Override
    void buttonTapped(View view) {
        int iTag = (Integer)view.getTag();
        if (iTag == TAG_BUTTON)
            close();
    }

    void close() {
        // _tappable is cleared before pop().
        _tappable = false;
        pop();
    }
}
