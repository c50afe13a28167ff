/*
 * Builds and runs the main menu screen: a scrollable stack of cards for the dash cam, storage,
 * firmware and app info, plus a top-bar close button and a connect or other-models button. init
 * draws the fixed header from the device config state, then calls updateList to fill _viewGroup.
 * updateList clears and redraws everything, so it can run again after settings change or on return
 * to the foreground. Every touchable view carries an integer tag from the constants, and
 * buttonTapped dispatches on that tag to push other sections, start the live video activity or
 * show alerts.
 */
package org.fendarel.iroadx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.Keep;

@Keep
public class Sec6Menu extends Section {
    /**
     * Tags shared by buttons, views, alerts and action sheets; the callbacks below dispatch on
     * these values.
     */
    static final int TAG_ITEM_TAPPED = 40;
    static final int TAG_ALERT_DISCONNECTION = 100;
    static final int TAG_ALERT_FIRMWARE = 110;
    static final int TAG_BTN_CONNECT = 10;
    static final int TAG_ACTION_SET_TIME = 500;
    static final int TAG_BTN_LIVE = 50;
    static final int TAG_BTN_PLAYBACK = 60;
    static final int TAG_BTN_SET = 70;
    static final int TAG_BTN_DOWNLOAD = 80;
    static final int TAG_BTN_FIRMWARE = 90;
    /**
     * Menu row tags are offsets: drawItem adds the row index, so index 3 gives button tag 1003 and
     * view tag 2003.
     */
    static final int TAG_BTN_MENU_BASE = 1000;
    static final int TAG_VIEW_MENU_BASE = 2000;
    /**
     * updateCenterButton_ tags the panel with this value and its tap target with this value plus
     * one, so back taps arrive as 3001.
     */
    static final int TAG_BTN_BACK = 3000;

    /**
     * List styling read from the app config into static fields shared by every instance; only the
     * first load call reads the config, and later calls return at once.
     */
    abstract static class ListConfig {
        static boolean initialized;
        static boolean wideStyle;
        static boolean titleBold;
        static int textColor;
        static boolean sendDefaults;

        static void load() {
            if (initialized) return;
            initialized = true;

            // wideStyle is true only for the exact value wide; any other or missing value gives
            // the inset style.
            wideStyle = "wide".equals(AppConfig.getConfig("ListStyle"));
            titleBold = AppConfig.getConfigBoolean("ListTitleBold", true);
            textColor = AppConfig.getConfigColor("ListDataTextColor",
                    DeviceController.midColor);
            sendDefaults = AppConfig.getConfigBoolean("SendDefaultSettings", false);
        }
    }

    /**
     * Content panel inside the scroll view; updateList clears and refills it, and _params carries
     * its computed height.
     */
    ViewGroup _viewGroup;
    FrameLayout.LayoutParams _params;
    int list_size;
    List<String> _list;
    /**
     * Checked by enterForeground: _shouldPop closes the screen on return, _shouldUpdate redraws
     * the list once.
     */
    boolean _shouldPop;
    boolean _shouldUpdate;
    String _model;
    String _value;

    @Override
    boolean backTapped() {
        return false;
    }

    @Override
    void enterForeground() {
        // A pending pop wins over a pending update: _tappable is cleared before the 400 ms delayed
        // pop. Otherwise a requested update resets its flag first, so the redraw happens only
        // once.
        if (_shouldPop) {
            _tappable = false;
            ViewUtils.runOnUiThreadDelayed(this::pop, 400);
        } else if (_shouldUpdate) {
            _shouldUpdate = false;

            updateList();
        }
    }

    @Override
    void init() {
        super.init();

        ListConfig.load();
        _list = new ArrayList<String>();
        ScrollView view = new ScrollView(_activity);
        ViewGroup btn;

        TextView text;
        // With a loaded config the header shows the model, its camera layout and an Other Models
        // button; otherwise it shows a connect prompt and a Connect button. Both buttons use
        // TAG_BTN_CONNECT and open the registration section.
        if (DeviceController.isConfigLoaded()) {
            _model = DeviceController.getConfigValue("config", "Model", "");
            _value = "IROAD " + _model;
            DeviceController.drawLongTitleBar(this, _value);
            // FX1 gives 1CH FHD; QX2, JX2 or TX10 give 2CH QHD / FHD; any other model, including a
            // missing one, gives 2CH FHD / FHD.
            _value = _model.equals("FX1") ? "1CH FHD" :
                    _model.equals("QX2") || _model.equals("JX2") || _model.equals("TX10") ? "2CH QHD / FHD" :
                            "2CH FHD / FHD";
            DeviceController.drawDimmedTitleBar(this, _value);
            btn = ViewUtils.addRoundedPanel(_v, AppConfig.isRtlLanguage() ? AppConfig.smallSize : _w - AppConfig.smallSize / 2 * 13, AppConfig.smallSize * 3, AppConfig.smallSize * 6, AppConfig.smallSize * 2, AppConfig.smallSize, AppConfig.getConfigColor("UIButtonOKBackgroundColor", DeviceController.uiTextColor));
            text = ViewUtils.addSingleLineText(btn, L("Other Models"), AppConfig.smallSize * 3, (AppConfig.smallSize * 2 - AppConfig.textSize) / 2, AppConfig.textSize, Color.WHITE, 1);
        } else {
            _value = L("Connect to");
            DeviceController.drawLongTitleBar(this, _value);
            // In right-to-left languages the subheader text is left empty.
            _value = AppConfig.isRtlLanguage() ? "" : L("your IROAD");
            DeviceController.drawSubHeaderBar(this, _value);

            // Japanese gets a panel eight units wide instead of six, placed further from the right
            // edge, with the label inset four units instead of three.
            if (AppConfig.language.equals("ja")) {
                btn = ViewUtils.addRoundedPanel(_v, _w - AppConfig.smallSize / 2 * 16.5f, AppConfig.smallSize * 4, AppConfig.smallSize * 8, AppConfig.smallSize * 2, AppConfig.smallSize, AppConfig.getConfigColor("UIButtonOKBackgroundColor", DeviceController.uiTextColor));
                text = ViewUtils.addSingleLineText(btn, L("Connect"), AppConfig.smallSize * 4, (AppConfig.smallSize * 2 - AppConfig.textSize) / 2, AppConfig.textSize, Color.WHITE, 1);
            } else {
                btn = ViewUtils.addRoundedPanel(_v, AppConfig.isRtlLanguage() ? AppConfig.smallSize : _w - AppConfig.smallSize / 2 * 13, AppConfig.smallSize * 3, AppConfig.smallSize * 6, AppConfig.smallSize * 2, AppConfig.smallSize, AppConfig.getConfigColor("UIButtonOKBackgroundColor", DeviceController.uiTextColor));
                text = ViewUtils.addSingleLineText(btn, L("Connect"), AppConfig.smallSize * 3, (AppConfig.smallSize * 2 - AppConfig.textSize) / 2, AppConfig.textSize, Color.WHITE, 1);
            }
        }

        ViewUtils.addButtonAround(btn, TAG_BTN_CONNECT, AppConfig.minSize / 2.0f, 0, this, false);

        view.setBackgroundColor(0xFFF7F8F8);
        // The scroll view starts 200 px below the top bar. Its height is the space below the top
        // bar when that exceeds 1800 px, otherwise that space minus 200; with _h 1900 and a 200 px
        // bar, 1700 is not above 1800, so the height is 1500.
        view.setY(DeviceController.getTopBarHeight() + 200);
        _v.addView(view, _w, _h - DeviceController.getTopBarHeight() > 1800 ? _h - DeviceController.getTopBarHeight() : _h - DeviceController.getTopBarHeight() - 200);
        // The content panel starts with zero height; updateList sets the real height through
        // _params after drawing.
        _viewGroup = ViewUtils.addColorPanel(view, 0, 0, _w, 0, 0);
        _params = new FrameLayout.LayoutParams(_w, 0);

        updateBackButtons();
        updateList();
    }

    @Override
    boolean pop() {
        return super.pop();
    }

    @Override
    void buttonTapped(View v) {
        // Every view routed here must carry an Integer tag, since each comparison unboxes it. The
        // back tap refreshes the settings sub-screen's list, when that section exists, before
        // going back.
        if ((int) v.getTag() == TAG_BTN_BACK + 1) {
            Sec3SettingsSub sub = (Sec3SettingsSub) getSectionByClass(Sec3SettingsSub.class);
            if (sub != null) sub.updateList();
            onBackPressed();
        } else if ((int) v.getTag() == TAG_BTN_LIVE) {
            // Live view opens the video activity with media 0 and landscape 1; without a loaded
            // config the tap does nothing.
            if (DeviceController.isConfigLoaded()) {
                Intent intent = new Intent(_activity, ActivityVlc.class);
                intent.putExtra("media", 0);
                intent.putExtra("landscape", 1);
                _activity.startActivity(intent);
            }
        } else if ((int) v.getTag() == TAG_BTN_CONNECT) {
            pushSectionByClass(Sec4Register.class, Transition.BOTTOM, null);
        } else if ((int) v.getTag() == TAG_BTN_PLAYBACK) {
            if (DeviceController.isConfigLoaded()) {
                // Playback and settings hand waiter a runnable that, when run, waits 2000 ms on
                // the UI thread, then pushes the section and closes the waiter.
                Runnable runnable = () -> ViewUtils.runOnUiThreadDelayed(() -> {
                    pushSectionByClass(Sec2ArchiveMem.class, Transition.BOTTOM, null);
                    closeWaiter();
                }, 2000);
                waiter(runnable);
            } else return;
        } else if ((int) v.getTag() == TAG_BTN_DOWNLOAD) {
            pushSectionByClass(Sec2Archive.class, Transition.BOTTOM, "download"); //페이지 연결
        } else if ((int) v.getTag() == TAG_BTN_FIRMWARE) {
            // Firmware download needs an internet route other than the dash cam link; without one
            // an alert asks the user to check the connection.
            if(!isNetworkConnected(ViewUtils.getActivityContext())) {
                alert(TAG_ALERT_FIRMWARE, L("Please check your internet connection.|You can only download via Wi-Fi or mobile data."), L("OK"));
            }
            else pushSectionByClass(Sec6MenuFirmware.class, Transition.BOTTOM, null); //페이지 연결
        } else if ((int) v.getTag() == TAG_BTN_SET) {
            if (DeviceController.isConfigLoaded()) {
                Runnable runnable = () -> ViewUtils.runOnUiThreadDelayed(() -> {
                    pushSectionByClass(Sec3Settings.class, Transition.BOTTOM, null);
                    closeWaiter();
                }, 2000);
                waiter(runnable);
            } else return;
        }
    }

    @Override
    void actionSheetReturned(int tag, String value) {
        // Only the set-time sheet is handled; the chosen label is compared with the localized
        // option labels, so L must return the same text here as when the sheet was built.
        if (tag == TAG_ACTION_SET_TIME) {
            if (value.equals(L("시간 수정"))) {
                pushSectionByClass(Sec3SettingsTime.class, Transition.RIGHT, null);
            } else if (value.equals(L("수동 설정 취소"))) {
                // Dropping pendingTime discards the manual values, then the list is redrawn.
                DeviceController.pendingTime = null;
                updateList();
            }
        }
    }

    @Override
    void alertReturned(int tag, boolean ok, boolean dismissed) {
        // Any return of the disconnection alert, OK or dismissed, calls disconnectHomeSection;
        // other tags, including the firmware alert, need no action.
        if (tag == TAG_ALERT_DISCONNECTION) DeviceController.disconnectHomeSection();
    }

    void disconnectAlert() {
        alert(TAG_ALERT_DISCONNECTION, L("Dash cam has been disconnected. Returning to the home screen."), L("OK"));
    }

    /**
     * Draws one menu row at vertical position top and returns its container. The container is
     * tagged TAG_VIEW_MENU_BASE plus index and its tap target TAG_BTN_MENU_BASE plus index; wide
     * style puts the row at the left edge instead of inset by smallSize.
     */
    ViewGroup drawItem(String title, boolean arrow, float top, int index) {
        float width = _w - AppConfig.smallSize * 2;
        float height = AppConfig.baseSize;
        // The container is this much taller than the row, leaving a six-density-unit strip above
        // the white row.
        float offset = AppConfig.densityScale * 6.0f;

        ViewGroup item = ViewUtils.addColorPanel(_viewGroup, ListConfig.wideStyle ? 0 : AppConfig.smallSize, top, width, height + offset, 0);
        ViewUtils.addColorPanel(item, AppConfig.smallSize, offset, width, height, 0xFFFFFFFF);
        ViewUtils.addColorPanel(item, AppConfig.smallSize, offset, width, height, 0xFFFFFFFF).setTag(TAG_ITEM_TAPPED);
        item.setTag(TAG_VIEW_MENU_BASE + index);

        ViewUtils.addSingleLineText(item, title, AppConfig.smallSize, (height - AppConfig.textSize) / 2.0f, AppConfig.textSize, Color.BLACK, 0);

        if (arrow) {
            // The arrow sits one smallSize plus half a text height from the row's right edge,
            // drawn at half opacity.
            ViewUtils.addScaledImageResource(item, 2131230816, width - AppConfig.smallSize - AppConfig.textSize / 2.0f, height / 2.0f, AppConfig.textSize).setAlpha(0.5f);
        }

        ViewUtils.addButtonAround(item, TAG_BTN_MENU_BASE + index, AppConfig.minSize / 2.0f, 0, this, false);
        return item;
    }

    void updateBackButtons() {
        // Draws the top-bar close button from the configured image name, falling back to a bundled
        // resource.
        updateCenterButton_(TAG_BTN_BACK, "",
                2131230951, DeviceController.menuCloseImage, 0);
    }

    /**
     * Views tagged tag and tag plus one are removed first, so repeated calls replace the button
     * instead of stacking copies. The panel is two smallSize units square, at the left edge, or at
     * the right edge in right-to-left languages.
     */
    void updateCenterButton_(int tag, String text, int defaultImage, String imageName, int index) {
        float padding = AppConfig.smallSize / 2f;
        float size = AppConfig.smallSize;

        ViewUtils.removeViewsByTag(_v, tag);
        ViewUtils.removeViewsByTag(_v, tag + 1);

        ViewGroup btn = ViewUtils.addColorPanel(
                _v,
                AppConfig.isRtlLanguage() ? _w - size * 2 : AppConfig.smallSize,
                padding,
                size * 2,
                size * 2, 0);
        btn.setTag(tag);
        ViewUtils.addButtonAround(btn, tag + 1, 0, 0, this, false);

        Bitmap bitmap = AppConfig.loadBitmap(imageName);
        // When the named bitmap cannot be loaded or added, the add returns null and the default
        // resource image is used instead.
        if (ViewUtils.addScaledImageBitmap(btn, bitmap, padding, padding, size) == null) {
            ViewUtils.addScaledImageResource(btn, defaultImage, padding, padding, size);
        }
    }

    @SuppressLint("DefaultLocale")
    void updateList(){
        ViewGroup panel;
        TextView text;
        ViewGroup btn;
        View img;
        // panel_H fits three rows of 3.5 smallSize, so the dash cam card holds three rows and each
        // one-row card uses a third of it.
        float panel_H = 10.5f * AppConfig.smallSize;
        float margin = AppConfig.smallSize;
        float padding = AppConfig.smallSize;
        float panel_W = _w - margin;

        float item_top;
        // Device rows are drawn in translucent black until the device config is loaded; storage,
        // firmware and info rows stay opaque black.
        int text_color = DeviceController.isConfigLoaded() ? Color.BLACK : 0x44000000;

        _viewGroup.removeAllViews();

        card_label: {
            // set card's y
            item_top = ViewUtils.getViewBottom(ViewUtils.addTextView(_viewGroup, L("DASH CAM"), AppConfig.isRtlLanguage() ? _w - margin - AppConfig.mediumTextSize : margin, margin / 2, AppConfig.mediumTextSize, _w - margin * 2, 0.9f, Color.BLACK, AppConfig.isRtlLanguage() ? 2 : 0)) + AppConfig.minSize;

            panel = ViewUtils.addRoundedPanel(_viewGroup, margin - padding / 2, item_top, panel_W, panel_H, AppConfig.smallSize, 0xFFFFFFFF);

            // Each row's tap target is a transparent panel over the white card. The row text goes
            // on the content panel, but the arrow goes inside the tap panel, so arrow coordinates
            // are relative to the row.
            btn = ViewUtils.addColorPanel(_viewGroup, padding, item_top, _w - margin * 2, padding * 3.5f, 0);
            ViewUtils.addButtonAround(btn, TAG_BTN_LIVE, 0, 0, this, false);

            //Live View
            text = ViewUtils.addSingleLineText(_viewGroup, L("Live View"), AppConfig.isRtlLanguage() ? _w - padding * 2 : padding * 2, item_top + padding * 1.5f, AppConfig.textSize, text_color, AppConfig.isRtlLanguage() ? 2 : 0);
            text.setTypeface(null, Typeface.BOLD);

            // Right-to-left layouts put the mirrored arrow at the row's left edge; others put it
            // at the right edge. Either falls back to a bundled resource at half opacity when the
            // configured bitmap is missing.
            if (AppConfig.isRtlLanguage()) {
                Bitmap bitmap = AppConfig.loadBitmap(DeviceController.arrowHeImage);
                if (ViewUtils.addScaledImageBitmap(btn, bitmap, padding,  padding * 3.5f / 2, AppConfig.textSize) == null) {
                    img = ViewUtils.addScaledImageResource(btn, 2131230802, padding,  padding * 3.5f / 2, AppConfig.textSize);
                    img.setAlpha(0.5f);
                }
            } else {
                Bitmap bitmap = AppConfig.loadBitmap(DeviceController.arrowImage);
                if (ViewUtils.addScaledImageBitmap(btn, bitmap, panel_W - padding - AppConfig.textSize / 2.0f, padding * 3.5f / 2, AppConfig.textSize) == null) {
                    img = ViewUtils.addScaledImageResource(btn, 2131230801, panel_W - padding - AppConfig.textSize / 2.0f, padding * 3.5f / 2, AppConfig.textSize);
                    img.setAlpha(0.5f);
                }
            }

            // The divider uses the scroll view's background color on the boundary between rows, so
            // it reads as a gap in the card.
            panel = ViewUtils.addColorPanel(_viewGroup, padding, item_top + padding * 3.5f, _w - padding * 2, AppConfig.densityScale * 3.5f, 0xFFF7F8F8);

            item_top += padding * 3.5f;
            btn = ViewUtils.addColorPanel(_viewGroup, padding, item_top, _w - padding * 2, padding * 3.5f, 0);
            ViewUtils.addButtonAround(btn, TAG_BTN_PLAYBACK, 0, 0, this, false);
            //Recording List
            text = ViewUtils.addSingleLineText(_viewGroup, L("Recording List"), AppConfig.isRtlLanguage() ? _w - padding * 2 : padding * 2, item_top + padding * 1.5f, AppConfig.textSize, text_color, AppConfig.isRtlLanguage() ? 2 : 0);
            text.setTypeface(null, Typeface.BOLD);

            if (AppConfig.isRtlLanguage()) {
                Bitmap bitmap = AppConfig.loadBitmap(DeviceController.arrowHeImage);
                if (ViewUtils.addScaledImageBitmap(btn, bitmap, padding,  padding * 3.5f / 2, AppConfig.textSize) == null) {
                    img = ViewUtils.addScaledImageResource(btn, 2131230802, padding,  padding * 3.5f / 2, AppConfig.textSize);
                    img.setAlpha(0.5f);
                }

            } else {
                Bitmap bitmap = AppConfig.loadBitmap(DeviceController.arrowImage);
                if (ViewUtils.addScaledImageBitmap(btn, bitmap, panel_W - padding - AppConfig.textSize / 2.0f, padding * 3.5f / 2, AppConfig.textSize) == null) {
                    img = ViewUtils.addScaledImageResource(btn, 2131230801, panel_W - padding - AppConfig.textSize / 2.0f, padding * 3.5f / 2, AppConfig.textSize);
                    img.setAlpha(0.5f);
                }
            }

            panel = ViewUtils.addColorPanel(_viewGroup, padding, item_top + padding * 3.5f, _w - padding * 2, AppConfig.densityScale * 3.5f, 0xFFF7F8F8);

            item_top += padding * 3.5f;

            btn = ViewUtils.addColorPanel(_viewGroup, padding, item_top, _w - padding * 2, padding * 3.5f, 0);
            ViewUtils.addButtonAround(btn, TAG_BTN_SET, 0, 0, this, false);
            //Dashcam Settings
            text = ViewUtils.addSingleLineText(_viewGroup, L("Dashcam Settings"), AppConfig.isRtlLanguage() ? _w - padding * 2 : padding * 2, item_top + padding * 1.5f, AppConfig.textSize, text_color, AppConfig.isRtlLanguage() ? 2 : 0);
            text.setTypeface(null, Typeface.BOLD);

            if(AppConfig.isRtlLanguage()) {
                Bitmap bitmap = AppConfig.loadBitmap(DeviceController.arrowHeImage);
                if (ViewUtils.addScaledImageBitmap(btn, bitmap, padding,  padding * 3.5f / 2, AppConfig.textSize) == null) {
                    img = ViewUtils.addScaledImageResource(btn, 2131230802, padding,  padding * 3.5f / 2, AppConfig.textSize);
                    img.setAlpha(0.5f);
                }
            }
            else {
                Bitmap bitmap = AppConfig.loadBitmap(DeviceController.arrowImage);
                if (ViewUtils.addScaledImageBitmap(btn, bitmap, panel_W - padding - AppConfig.textSize / 2.0f, padding * 3.5f / 2, AppConfig.textSize) == null) {
                    img = ViewUtils.addScaledImageResource(btn, 2131230801, panel_W - padding - AppConfig.textSize / 2.0f, padding * 3.5f / 2, AppConfig.textSize);
                    img.setAlpha(0.5f);
                }
            }
        }

        // Moves past the last dash cam row plus one padding gap before the next header.
        item_top += padding * 4.5f;

        card_label:{
            // set card's y
            item_top = ViewUtils.getViewBottom(ViewUtils.addTextView(_viewGroup, L("STORAGE"), AppConfig.isRtlLanguage() ? _w - margin - AppConfig.mediumTextSize : margin, item_top, AppConfig.mediumTextSize, _w - margin * 2, 0.9f, Color.BLACK, AppConfig.isRtlLanguage() ? 2 : 0)) + AppConfig.minSize;

            // One-row card, a third of panel_H, while its tap area is 3 padding tall.
            panel = ViewUtils.addRoundedPanel(_viewGroup, margin - padding / 2, item_top, panel_W, panel_H / 3, AppConfig.smallSize, 0xFFFFFFFF);

            btn = ViewUtils.addColorPanel(_viewGroup, padding, item_top, _w - margin * 2, padding * 3f, 0);
            ViewUtils.addButtonAround(btn, TAG_BTN_DOWNLOAD, 0, 0, this, false);

            // Drawn in black regardless of connection, matching buttonTapped, which opens storage
            // without checking the device config.
            text = ViewUtils.addSingleLineText(_viewGroup, L("Downloaded Videos"), AppConfig.isRtlLanguage() ? _w - padding * 2 : padding * 2, item_top + padding * 1.5f, AppConfig.textSize, Color.BLACK, AppConfig.isRtlLanguage() ? 2 : 0);
            text.setTypeface(null, Typeface.BOLD);

            if(AppConfig.isRtlLanguage()) {
                Bitmap bitmap = AppConfig.loadBitmap(DeviceController.arrowHeImage);
                if (ViewUtils.addScaledImageBitmap(btn, bitmap, padding,  padding * 3.5f / 2, AppConfig.textSize) == null) {
                    img = ViewUtils.addScaledImageResource(btn, 2131230802, padding,  padding * 3.5f / 2, AppConfig.textSize);
                    img.setAlpha(0.5f);
                }
            }
            else {
                Bitmap bitmap = AppConfig.loadBitmap(DeviceController.arrowImage);
                if (ViewUtils.addScaledImageBitmap(btn, bitmap, panel_W - padding - AppConfig.textSize / 2.0f, padding * 3.5f / 2, AppConfig.textSize) == null) {
                    img = ViewUtils.addScaledImageResource(btn, 2131230801, panel_W - padding - AppConfig.textSize / 2.0f, padding * 3.5f / 2, AppConfig.textSize);
                    img.setAlpha(0.5f);
                }
            }
        }

        item_top += padding * 4.5f;
        card_label:{
            // set card's y
            item_top = ViewUtils.getViewBottom(ViewUtils.addTextView(_viewGroup, L("FIRMWARE"), AppConfig.isRtlLanguage() ? _w - margin - AppConfig.mediumTextSize : margin, item_top, AppConfig.mediumTextSize, _w - margin * 2, 0.9f, Color.BLACK, AppConfig.isRtlLanguage() ? 2 : 0)) + AppConfig.minSize;

            panel = ViewUtils.addRoundedPanel(_viewGroup, margin - padding / 2, item_top, panel_W, panel_H / 3, AppConfig.smallSize, 0xFFFFFFFF);

            btn = ViewUtils.addColorPanel(_viewGroup, padding, item_top, _w - margin * 2, padding * 3f, 0);
            ViewUtils.addButtonAround(btn, TAG_BTN_FIRMWARE, 0, 0, this, false);

            //펌웨어 관리
            text = ViewUtils.addSingleLineText(_viewGroup, L("Firmware Download"), AppConfig.isRtlLanguage() ? _w - padding * 2 : padding * 2, item_top + padding * 1.5f, AppConfig.textSize, Color.BLACK, AppConfig.isRtlLanguage() ? 2 : 0);
            text.setTypeface(null, Typeface.BOLD);

            if(AppConfig.isRtlLanguage()) {
                Bitmap bitmap = AppConfig.loadBitmap(DeviceController.arrowHeImage);
                if (ViewUtils.addScaledImageBitmap(btn, bitmap, padding,  padding * 3.5f / 2, AppConfig.textSize) == null) {
                    img = ViewUtils.addScaledImageResource(btn, 2131230802, padding,  padding * 3.5f / 2, AppConfig.textSize);
                    img.setAlpha(0.5f);
                }
            }
            else {
                Bitmap bitmap = AppConfig.loadBitmap(DeviceController.arrowImage);
                if (ViewUtils.addScaledImageBitmap(btn, bitmap, panel_W - padding - AppConfig.textSize / 2.0f, padding * 3.5f / 2, AppConfig.textSize) == null) {
                    img = ViewUtils.addScaledImageResource(btn, 2131230801, panel_W - padding - AppConfig.textSize / 2.0f, padding * 3.5f / 2, AppConfig.textSize);
                    img.setAlpha(0.5f);
                }
            }
        }

        // Skips the firmware row, 3.5 smallSize, plus a minSize gap to place the info card.
        item_top += 3.5f * AppConfig.smallSize + AppConfig.minSize;
        card_label:{
            panel = ViewUtils.addRoundedPanel(_viewGroup, margin - padding / 2, item_top, panel_W, panel_H / 3, AppConfig.smallSize, 0xFFFFFFFF);
            // This transparent panel marks the info row; its bottom sets the final content height
            // below.
            panel = ViewUtils.addColorPanel(_viewGroup, padding, item_top, _w - margin * 2, padding * 3f, 0);

            // When the character count times tinyTextSize exceeds 60% of the card width, the label
            // wraps at half the card width and is raised. A 9-character label at 30 px gives 270,
            // under 600 for a 1000 px card, so it stays on one line.
            if (L("APP Info.").length() * AppConfig.tinyTextSize > 0.6f * panel_W) {
                text = ViewUtils.addTextViewWithLineSpacing(_viewGroup, L("APP Info."), AppConfig.isRtlLanguage() ? _w - padding * 2 : padding * 2, item_top + padding * 0.7f, AppConfig.textSize, panel_W * 0.5f, Color.BLACK, AppConfig.isRtlLanguage() ? 2 : 0);
            } else {
                text = ViewUtils.addSingleLineText(_viewGroup, L("APP Info."), AppConfig.isRtlLanguage() ? _w - padding * 2 : padding * 2, item_top + padding * 1.5f, AppConfig.textSize, Color.BLACK, AppConfig.isRtlLanguage() ? 2 : 0);
            }
            text.setTypeface(null, Typeface.BOLD);

            // 버전 정보 추가 부분
            String version = _value = "ver " + getVersionInfo(ViewUtils.getActivityContext()) + " 2023.05.17.";

            // The version aligns to the side opposite the label: the right edge normally, the left
            // edge in right-to-left languages.
            text = ViewUtils.addSingleLineText(_viewGroup, version, AppConfig.isRtlLanguage() ? padding * 2 : _w - padding * 2, item_top + padding * 1.5f, AppConfig.textSize, Color.BLACK, AppConfig.isRtlLanguage() ? 0 : 2);
        }
        // Height is the info row's bottom plus one smallSize, plus two more smallSize units, so
        // the scroll view can reach the last card.
        item_top = ViewUtils.getViewBottom(panel) + AppConfig.smallSize;
        _params.height = (int) (AppConfig.smallSize * 2 + item_top);
        _viewGroup.setLayoutParams(_params);
    }

    public boolean isNetworkConnected(Context context) {
        // Mobile data counts whenever it is connected. Wi-Fi or WiMAX counts only when
        // DeviceController reports no device connection, so with mobile off and Wi-Fi joined to
        // the camera the result is false and the firmware alert appears.
        boolean connected = false;
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mMobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo mWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null for unsupported types, so WiMAX availability defaults to
        // false.
        NetworkInfo mWiMAX = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        boolean isWiMaxAvail = false;

        if (mWiMAX != null) {
            isWiMaxAvail = mWiMAX.isConnected();
        }
        // 모바일 인터넷 연결 되었을때 ..!
        if (mMobile != null) {
            if (mMobile.isConnected()) {
                connected = true;
            } else if (mWifi.isConnected() || isWiMaxAvail) {
                connected = true;
                //dashcam에 wifi가 연결되었을 경우에는 알림을 띄웠으면 좋겠다.
                if(DeviceController.isConnectedToDevice()) {
                    connected = false;
                }
            }
        }
        // WiFi 인터넷이 연결 되었을때 ..!
        else if (mWifi.isConnected() || isWiMaxAvail) {
            connected = true;
            //dashcam에 wifi가 연결되었을 경우에는 알림을 띄웠으면 좋겠다.
            if(DeviceController.isConnectedToDevice()) {
                connected = false;
            }
        }
        return connected;
    }

    /**
     * Returns the app's versionName from the package manager, or null when the lookup throws
     * NameNotFoundException.
     */
    public String getVersionInfo(Context context) {
        String version = null;
        PackageInfo i;
        try {
            i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = i.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return version;
    }
}
