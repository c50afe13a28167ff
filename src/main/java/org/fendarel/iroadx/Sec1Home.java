/*
 * Drives the dash cam app's home screen: it lays out the logo bar, menu button, a center card,
 * three center shortcuts and a bottom ribbon, and redraws them whenever updateInfo sees the
 * loaded-config state flip, animating old views out under a shared delete tag. Taps, alerts and
 * action sheets come back through buttonTapped, alertReturned and actionSheetReturned. Connecting
 * runs a Wi-Fi join, an optional status request, a get_all config fetch with retries and a cached
 * fallback, then connect, rec on and a time-zone check. It also keeps a three-slot recent-SSID
 * list in preferences and offers firmware updates found in local folders.
 */
package org.fendarel.iroadx;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.annotation.Keep;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Keep
public class Sec1Home extends Section {

    /**
     * Camera distance for the center card's Y-axis flip, scaled by display density so the
     * perspective looks alike across screens; with scaledDensity 3 it is 12288 px.
     */
    final static float DISTANCE_CAMERA = AppConfig.scaledDensity * 4096f;

    /**
     * Button tags are panel tags; the touch target laid over each panel gets the tag plus one, and
     * buttonTapped subtracts one to get back here. The center shortcuts use TAG_BTN_MENU plus 10,
     * 20 or 30.
     */
    final static int TAG_BTN_PLAY = 20;
    final static int TAG_BTN_CONNECT = 30;
    final static int TAG_BTN_DEVICE_SETTINGS = 40;
    final static int TAG_BTN_BOTTOM_CONNECT = 50;
    final static int TAG_BTN_TEST = 90;
    final static int TAG_BTN_MENU = 20000;
    /**
     * Drives the one-second loading loop built in startWifiConnect and is handed to the Wi-Fi
     * manager in enterForeground; null means no loop is running, and setting it to null is how the
     * loop is stopped.
     */
    Handler mThreadHandler = null;

    /**
     * Tag of the center card rebuilt by updateCircle, used to find the old card before a new one
     * is added.
     */
    final static int TAG_CIRCLE = 10;
    /**
     * Views retagged with this value are still on screen while they animate out; the delayed sweep
     * in updateInfo removes every view carrying it.
     */
    final static int TAG_TO_BE_DELETED = 10000;

    /**
     * Alert tags come back in alertReturned. TAG_ALERT_LOADING_CANCEL shares 500 with
     * TAG_ACTION_DEVICE_VIDEO_BASE without clashing, because alerts and action sheets return
     * through different callbacks.
     */
    final static int TAG_ALERT_EXIT = 100;
    final static int TAG_ALERT_FIRMWARE = 200;
    final static int TAG_ALERT_DISCONNECT = 300;
    final static int TAG_ALERT_COMM_ERROR = 400;
    final static int TAG_ALERT_LOADING_CANCEL = 500;
    final static int TAG_ALERT_SYNC = 700;
    final static int TAG_ALERT_SYNC_FORMAT = 701;
    final static int TAG_ALERT_LOCATION_SETTING = 800;
    final static int TAG_ACTION_TEST = 900;

    final static int TAG_ACTION_DEVICE_VIDEO_BASE = 500;
    final static int TAG_ACTION_WIFI_BASE = 600;

    /**
     * Base for bottom-row buttons; buttonTapped handles the base and the offsets 10, 20 and 30 for
     * archive, information, support and app settings.
     */
    final static int TAG_BTN_BOTTOM_BASE = 1000;

    /**
     * Indexed by RtspChannel.index, so channel indexes must stay within 0 to 4; the same localized
     * strings are matched back against the tapped title in actionSheetReturned.
     */
    final String[] _namesRtsp = {L("실시간 전방"), L("실시간 후방"), L("실시간 좌측"), L("실시간 우측"), L("실시간 실내")};

    /**
     * Filled lazily by initManager; startWifiConnect calls into it and so needs initManager to
     * have run first.
     */
    WifiConnectionManager blackboxWifiManager = null;     // 블랙박스 와이파이 관리를 위한 클래스

    // 시간대 설정 인덱스별 UTC 오프셋(ms)
    int[] _timezone = {
            -43200000, -39600000, -36000000, -32400000, -28800000, -28800000, -25200000, -25200000,
            -25200000, -21600000, -21600000, -21600000, -18000000, -18000000, -14400000, -14400000, -14400000,
            -14400000, -10800000, -10800000, -10800000, -10800000, -10800000, -7200000, -3600000, -3600000, 0, 0,
            3600000, 3600000, 3600000, 3600000, 3600000, 7200000, 7200000, 7200000, 7200000, 7200000, 7200000, 7200000,
            7200000, 7200000, 10800000, 10800000, 12600000, 14400000, 14400000, 14400000, 14400000, 16200000, 18000000,
            18000000, 19800000, 21600000, 21600000, 23400000, 25200000, 25200000, 28800000, 28800000, 28800000,
            32400000, 32400000, 36000000, 36000000, 36000000, 36000000, 39600000, 43200000, 43200000, 46800000
    };

    /**
     * Theme values read from AppConfig; every field is static, so all Sec1Home instances share
     * them, and loadSettings fills them only while initialized is false.
     */
    static abstract class ThemeConfig {
        static boolean initialized;
        static boolean smallBottom;
        static boolean largeBlackButton;
        static boolean circle;
        static boolean topShadow;
        static boolean bottomShadow;
        static boolean disconnectedSingleLine;
        static int backgroundColor;
        static int topColor;
        static int bottomColor;
        static int firmwareColor;
        static int topSeparatorColor;
        static int bottomSeparatorColor;
        static int blackButtonTextColor;
        static int blackButtonBackgroundColor;
        static int settingsButtonTextColor;
        static int settingsButtonBackgroundColor;
        static int disconnectedMessageColor;
        static float bottomHeight;
        static float circleRatio;
        static float titlePosition;
        static float firmwarePosition;
        static float settingsButtonPosition;
        static float settingsButtonRoundRatio;
        static float blackButtonRoundRatio;
        static float titleSize;
        static String defaultDeviceName;
        static String ssidPrefix;
        static String settingsButtonIcon;
        static DeviceController.ImageTable imageConnected;
        static DeviceController.ImageTable imageDisconnected;
        static float bottomButtonAlpha;
        static boolean blackButtonMoving;
        static float topLogoHeightRatio;
        static boolean noLogo;
        static boolean reloadSettings;
        static String informationButtonName;

        /**
         * Turns the value stored under a config key into an image path through
         * DeviceController.getImagePath.
         */
        static String lookupSettingPath(String arg) {
            return DeviceController.getImagePath(AppConfig.getConfig(arg));
        }

        /**
         * Guarded by initialized, so only the first call reads config; later calls from init
         * return at once.
         */
        static void loadSettings() {
            if (initialized) return;
            initialized = true;
            ssidPrefix = AppConfig.getConfig("SSIDPrefix");
            defaultDeviceName = AppConfig.getConfig("DefaultDeviceName");
            backgroundColor = AppConfig.getConfigColor("MainBackgroundColor", 0);
            topColor = AppConfig.getConfigColor("MainTopColor", 0);
            bottomColor = AppConfig.getConfigColor("MainBottomColor", 0);
            firmwareColor = AppConfig.getConfigColor("MainFirmwareColor", -1426128896);
            blackButtonTextColor = AppConfig.getConfigColor("MainBlackButtonTextColor", -1140850689);
            blackButtonBackgroundColor = AppConfig.getConfigColor("MainBlackButtonBackgroundColor", -15658735);
            settingsButtonTextColor = AppConfig.getConfigColor("MainSettingsButtonTextColor", -16777216);
            settingsButtonBackgroundColor = AppConfig.getConfigColor("MainSettingsButtonBackgroundColor", DeviceController.uiTextColor);
            // Only the exact values large and small switch these on; a missing key or any other
            // text keeps the default size.
            largeBlackButton = "large".equals(AppConfig.getConfig("MainBlackButtonSize"));
            smallBottom = "small".equals(AppConfig.getConfig("MainBottomSize"));
            // Bottom bar height as a multiple of baseSize: with baseSize 100 it is 130 for the
            // small bottom and 220 otherwise; several layouts below size themselves from it.
            bottomHeight = AppConfig.baseSize * (smallBottom ? 1.3f : 2.2f);
            circleRatio = AppConfig.getConfigFloat("MainCircleRatio", 1.0f);
            settingsButtonRoundRatio = AppConfig.getConfigFloat("MainSettingsButtonRoundRatio", 0.5f);
            blackButtonRoundRatio = AppConfig.getConfigFloat("MainBlackButtonRoundRatio", 0.5f);
            circle = AppConfig.getConfigBoolean("MainCircle", true);
            titlePosition = AppConfig.getConfigFloat("MainTitlePosition", 0.5f);
            firmwarePosition = AppConfig.getConfigFloat("MainFirmwareVersionPosition", 0.3f);
            settingsButtonPosition = AppConfig.getConfigFloat("MainSettingsButtonPosition", 0.7f);
            titleSize = AppConfig.getConfigFloat("MainTitleSize", 1.0f);
            settingsButtonIcon = lookupSettingPath("MainSettingsButtonIcon");
            imageConnected = new DeviceController.ImageTable(AppConfig.getConfig("MainImageConnected"));
            imageDisconnected = new DeviceController.ImageTable(AppConfig.getConfig("MainImageDisconnected"));
            bottomButtonAlpha = AppConfig.getConfigFloat("MainBottomButtonAlpha", 0.8f);
            disconnectedSingleLine = AppConfig.getConfigBoolean("MainDisconnectedMessageSingleLine", false);
            disconnectedMessageColor = AppConfig.getConfigColor("MainDisconnectedMessageColor", DeviceController.midLightColor);
            blackButtonMoving = AppConfig.getConfigBoolean("MainBlackButtonMoving", true);
            topLogoHeightRatio = AppConfig.getConfigFloat("TopLogoHeightRatio", 0.4f);
            noLogo = AppConfig.getConfigBoolean("MainNoLogo", false);
            reloadSettings = AppConfig.getConfigBoolean("ReloadSettings", false);
            // The information button label falls back to a Korean default before being localized
            // through L.
            informationButtonName = L(AppConfig.getConfigString("MainInformationButtonName", "안내"));
            {
                // A missing key or the word shadow selects the shadow image instead of a color; a
                // value Color.parseColor rejects is swallowed, leaving topSeparatorColor at 0 and
                // topShadow false.
                String temp = AppConfig.getConfig("MainTopSeparatorColor");
                if (temp == null || "shadow".equals(temp)) {
                    topShadow = true;
                } else {
                    try {
                        topSeparatorColor = Color.parseColor(temp);
                    } catch (Exception ignored) {
                    }
                }
            }
            {
                // Same rule for the bottom separator: null or shadow sets bottomShadow, anything
                // unparseable leaves bottomSeparatorColor at 0.
                String temp = AppConfig.getConfig("MainBottomSeparatorColor");
                if (temp == null || "shadow".equals(temp)) {
                    bottomShadow = true;
                } else {
                    try {
                        bottomSeparatorColor = Color.parseColor(temp);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    @Override
    void init() {
        super.init();

        // The theme must load before any layout, since every size and color used below reads
        // ThemeConfig.
        ThemeConfig.loadSettings();

        _v.setBackgroundColor(ThemeConfig.backgroundColor);
        // Top bar height from the controller; the logo is scaled to topLogoHeightRatio of it, e.g.
        // 0.4 of a 150 px bar gives a 60 px logo.
        float heightTopBar = DeviceController.computeTopBarHeight(false);
        float logoHeight = ThemeConfig.topLogoHeightRatio * heightTopBar;
        // Half of a quarter of the screen width; on a 1080 px screen it is 135 px, used to keep
        // the logo clear of the right edge for right-to-left languages.
        float widthLeft = _w * 0.25f / 2;
        if (!ThemeConfig.noLogo) {
            // A transparent top color skips the panel so the background shows through; the whole
            // logo block, shadow included, is skipped when noLogo is set.
            if (ThemeConfig.topColor != Color.TRANSPARENT) {
                ViewUtils.addColorPanel(_v, 0, 0, _w, heightTopBar, ThemeConfig.topColor);
            }
            ViewUtils.addScaledImageBitmap(_v, AppConfig.loadBitmap(DeviceController.homeLogoImage), AppConfig.isRtlLanguage() ? _w - widthLeft - AppConfig.smallSize : AppConfig.smallSize * 3, heightTopBar / 2, logoHeight);
            if (ThemeConfig.topShadow) {
                // The shadow strip keeps a 1080:19 ratio with the screen width, so a 1080 px wide
                // screen gets a 19 px strip just below the bar.
                ViewUtils.addImageResource(_v, R.drawable.main_shadow, 0, heightTopBar, _w, _w * 19f / 1080);
            }
        }
        // The menu icon is centered on the top bar's middle line.
        updateMenuButtons(heightTopBar / 2);
        // Vertical slack split above and below the content: with height 2000, width 1080 and
        // smallSize 30 it is (2000 - 480 - 700) / 2 = 410. It must be set before updateInfo, since
        // the circle, center buttons and connect button all offset by it.
        _blank = (int)(_h - AppConfig.smallSize * 16 - (_w - AppConfig.smallSize) / 3f * 2) / 2;

        // Alive polling stops again on pause. Set before updateInfo, which may trigger firmware checks and
        // polling.
        DeviceController.setKeepAliveInBackground(false);
        updateInfo();
        // Location being off only raises the settings alert; init still completes and the screen
        // is shown.
        if (!LocationProviders.isLocationEnabled(_activity)) {
            locationCheckHome();
        }

    }

    /**
     * Half the unused height, computed in init and added to the y of the card, the center
     * shortcuts and the connect button.
     */
    int _blank;
    /**
     * The ribbon's label, replaced by updateBottomButtons on each call and relabelled by
     * updateCircle according to the loaded state.
     */
    TextView _bottom_label;

    /**
     * Adds the hamburger button in a quarter-width panel near the right edge, or at x 0 for
     * right-to-left languages; shift is the icon's y center. On a 1080 px screen length is 270 and
     * partial 135, so the icon side is 108 px on phones, 67.5 with the small bottom, and 54 on
     * tablets.
     */
    void updateMenuButtons(float shift) {
        String name = DeviceController.menuListImage;
        float length = _w * 0.25f;
        float partial = length / 2;
        float imageSide;
        if (AppConfig.isTablet) imageSide = partial * 0.4f;
        else imageSide = length * (ThemeConfig.smallBottom ? 0.25f : 0.4f);
        ViewGroup btn = ViewUtils.addColorPanel(_v, AppConfig.isRtlLanguage() ? 0 : _w - partial - AppConfig.smallSize - AppConfig.smallSize / 2, 0, length, ThemeConfig.bottomHeight, 0);
        btn.setTag(TAG_BTN_MENU);
        ViewUtils.addButtonAround(btn, TAG_BTN_MENU + 1, 0, 0, this, false);
        // A configured menu image wins; when addScaledImageBitmap returns null the bundled
        // hamburger drawable is added instead.
        if (ViewUtils.addScaledImageBitmap(btn, AppConfig.loadBitmap(name), partial, shift, imageSide) == null) {
            ViewUtils.addScaledImageResource(btn, R.drawable.ic_hamberger, partial, shift, imageSide);
        }

    }

    /**
     * Rebuilds the screen for the current loaded-config state. transition is true only when that
     * state differs from the previous call; _lastUpdateStatus starts false, so a first call while
     * disconnected draws without animation and a first call with a config already loaded animates.
     */
    void updateInfo() {
        boolean status = DeviceController.isConfigLoaded();
        boolean transition = _lastUpdateStatus != status;
        updateCircle(transition);
        updateCenterButtons();
        updateBottomButtons();
        if (transition) {
            // Taps are blocked while views animate; 600 ms covers the longest sequence, the 200 ms
            // flip-out plus the 400 ms flip-in of the center card.
            _tappable = false;
            ViewUtils.runOnUiThreadDelayed(() -> {
                _tappable = true;
                // Polling is switched on only after the change to a loaded config has finished
                // animating.
                if (status) DeviceController.setPollingEnabled(true);
                // Removes views one by one until findViewWithTag finds none, since each lookup
                // returns just one of the views retagged for deletion.
                for (;;) {
                    View view = _v.findViewWithTag(TAG_TO_BE_DELETED);
                    if (view == null) break;
                    _v.removeView(view);
                }
            }, 600);
        }
        _lastUpdateStatus = status; // 상태변화 감지
    }

    /**
     * Places or replaces the bottom black button with panel tag tag; align 0, 1 and 2 pick the
     * left, center and right slot in xBase, and a null text only retires the old one. Width is the
     * full width less margins when the button is centered and fixed, otherwise half, e.g. (1080 -
     * 90) / 2 = 495 with smallSize 30.
     */
    void updateBlackButton_(int tag, String text, int align, boolean transition) {

        // 밑에 있는 블랙박스 사진보기 버튼
        float width;
        if (!ThemeConfig.blackButtonMoving && align == 1) {
            width = _w - AppConfig.smallSize * 2;
        } else {
            width = (_w - AppConfig.smallSize * (ThemeConfig.largeBlackButton ? 2.4f : 3)) / 2;
        }
        float height = ThemeConfig.largeBlackButton ? AppConfig.baseSize * 1.3f : AppConfig.baseSize, yBase = ThemeConfig.largeBlackButton ? AppConfig.smallSize * 2.5f : AppConfig.smallSize;
        float textSize = AppConfig.textSize;
        float[] xBase = {AppConfig.smallSize, _cx - width / 2, _w - width - AppConfig.smallSize};
        // xEnd is the center slot for left and right buttons and the right slot for a centered
        // one; with blackButtonMoving a transition places the new button there and animates
        // translationX to xStart.
        float xEnd = xBase[align == 1 ? 2 : 1], xStart = xBase[align];
        float x = transition && ThemeConfig.blackButtonMoving ? xEnd : xStart;
        View existing = _v.findViewWithTag(tag);

        // The old touch target is dropped at once, so a fading button can no longer be tapped.
        ViewUtils.removeViewsByTag(_v, tag + 1);
        if (text != null) {
            ViewGroup btn = ViewUtils.addRoundedPanel(_v, x, _h - ThemeConfig.bottomHeight - yBase - height, width, height, height * ThemeConfig.blackButtonRoundRatio, ThemeConfig.blackButtonBackgroundColor);
            btn.setTag(tag);
            // The touch target is a separate view on _v padded by minSize on every side, so the
            // hit area is larger than the drawn button.
            ViewUtils.addButton(_v, tag + 1, xStart - AppConfig.minSize, ViewUtils.getViewHeight(btn) - AppConfig.minSize, width + AppConfig.minSize * 2, height + AppConfig.minSize * 2, 0, this, false);
            ViewUtils.addSingleLineText(btn, text, width / 2, (height - textSize) / 2, textSize, ThemeConfig.blackButtonTextColor, 1);
            if (transition) {
                btn.setAlpha(0);
                if (ThemeConfig.blackButtonMoving) {
                    btn.animate().withLayer()
                            .setDuration(300)
                            .alpha(1)
                            .translationX(xStart)
                            .setInterpolator(new AccelerateDecelerateInterpolator());
                } else {
                    btn.animate().withLayer()
                            .setDuration(300)
                            .alpha(1)
                            .setInterpolator(new AccelerateDecelerateInterpolator());
                }
            }
        }

        // The old button is retagged so a later lookup by tag finds only the new one, and the
        // delayed sweep in updateInfo removes it after it fades; without a transition it is
        // removed at once.
        if (existing != null) {
            existing.setTag(TAG_TO_BE_DELETED);
            if (transition) {
                if (ThemeConfig.blackButtonMoving) {
                    existing.animate().withLayer()
                            .setDuration(300)
                            .alpha(0)
                            .translationX(xBase[align == 2 ? 2 : 1])
                            .setInterpolator(new AccelerateDecelerateInterpolator());
                } else {
                    existing.animate().withLayer()
                            .setDuration(300)
                            .alpha(0)
                            .setInterpolator(new AccelerateDecelerateInterpolator());
                }
            } else {
                _v.removeView(existing);
            }
        }
    }

    /**
     * With a loaded config: play button on the left and disconnect on the right. Without one: the
     * play button is removed and a centered connect button is shown.
     */
    void updateBlackButtons(boolean transition) {

        // 밑에 있는 블랙박스 사진보기 버튼
        if (DeviceController.isConfigLoaded()) {
            updateBlackButton_(TAG_BTN_PLAY, L("블랙박스 영상"), 0, transition);
            updateBlackButton_(TAG_BTN_CONNECT, L("연결 끊기"), 2, transition);
        } else {
            updateBlackButton_(TAG_BTN_PLAY, null, 0, transition);
            updateBlackButton_(TAG_BTN_CONNECT, L("블랙박스 연결"), 1, transition);
        }
    }

    /**
     * Adds one of the three center shortcuts in a third-width column; index 0, 1 and 2 give x at
     * smallSize, one third, and two thirds less smallSize. A null message only removes the old
     * panel and touch target.
     */
    void updateCenterButton_(int tag, String message, int resId, String imageUrl, int index) {
        float fullWidth = _w * 0.33f, partialWidth = fullWidth / 2;
        float sideLength = ThemeConfig.smallBottom ? ThemeConfig.bottomHeight : fullWidth;
        float partialHeight = sideLength / 2;
        float imageSide;
        // Icon side as a share of the column width: 0.2 on tablets, else 0.3 with the small bottom
        // and 0.4 otherwise; a 1080 px phone column of 356.4 px gets a 142.56 px icon.
        imageSide = fullWidth * (ThemeConfig.smallBottom ? (AppConfig.isTablet ? 0.2f : 0.3f) : (AppConfig.isTablet ? 0.2f : 0.4f));

        ViewUtils.removeViewsByTag(_v, tag);
        ViewUtils.removeViewsByTag(_v, tag + 1);
        if (message != null) {
            float x = index == 0 ? AppConfig.smallSize : index == 1 ? fullWidth : fullWidth * 2 - AppConfig.smallSize;
            ViewGroup btn = ViewUtils.addColorPanel(_v, x, AppConfig.smallSize * 4 + _blank + (_w - AppConfig.smallSize) / 3f * 2 + AppConfig.smallSize / 2 * 3, fullWidth, AppConfig.smallSize / 2 * 11, 0);

            btn.setTag(tag);
            ViewUtils.addButtonAround(btn, tag + 1, 0, 0, this, false);
            // The configured icon image is tried first, with the bundled resId as fallback.
            if (ViewUtils.addScaledImageBitmap(btn, AppConfig.loadBitmap(imageUrl), partialWidth, partialHeight, imageSide) == null) {
                ViewUtils.addScaledImageResource(btn, resId, partialWidth, partialHeight, imageSide);
            }
            ViewUtils.addTextViewWithLineSpacing(btn, message, partialWidth, AppConfig.isTablet ? ThemeConfig.bottomHeight : ThemeConfig.bottomHeight - AppConfig.minSize, AppConfig.textSize, fullWidth - AppConfig.smallSize * 0.8f, -1, 1);
        }
    }

    /**
     * Bottom bar cell: index gives x as a count of quarter widths; the icon is faded to
     * bottomButtonAlpha and the caption is added only when the bottom bar is not the small one.
     */
    void updateBottomButton_(int tag, String message, int resId, String imageUrl, int index) {
        float fullWidth = _w * 0.25f, partialWidth = fullWidth / 2;
        float sideLength = ThemeConfig.smallBottom ? ThemeConfig.bottomHeight : fullWidth;
        float partialHeight = sideLength / 2;
        float imageSide = fullWidth * (ThemeConfig.smallBottom ? 0.3f : 0.4f);

        ViewUtils.removeViewsByTag(_v, tag);
        ViewUtils.removeViewsByTag(_v, tag + 1);
        if (message != null) {
            ViewGroup btn = ViewUtils.addColorPanel(_v, fullWidth * index, _h - ThemeConfig.bottomHeight, fullWidth, ThemeConfig.bottomHeight, 0);
            btn.setTag(tag);
            ViewUtils.addButtonAround(btn, tag + 1, 0, 0, this, false);
            View view = ViewUtils.addScaledImageBitmap(btn, AppConfig.loadBitmap(imageUrl), partialWidth, partialHeight, imageSide);
            // The alpha is applied to whichever image, configured or bundled, was added.
            if (view == null) view = ViewUtils.addScaledImageResource(btn, resId, partialWidth, partialHeight, imageSide);
            view.setAlpha(ThemeConfig.bottomButtonAlpha);
            // 텍스트
            if (!ThemeConfig.smallBottom) {
                ViewUtils.addSingleLineText(btn, message, partialWidth, ThemeConfig.bottomHeight - AppConfig.textSize * 1.6f, AppConfig.textSize, -1426063361, 1);
            }
        }
    }

    /**
     * Lays the three shortcuts over a rounded card whose fill shows the loaded state. For
     * right-to-left languages the labels, drawables and image keys are all reversed together, so
     * each column keeps a matching label and icon.
     */
    void updateCenterButtons() {

        // 가운데 메뉴 버튼
        String[] texts = AppConfig.isRtlLanguage() ?
                new String[]{
                        L("Settings"),
                        L("Recording List"),
                        L("Live View")
                } :
            new String[]{
                    L("Live View"),
                    L("Recording List"),
                    L("Settings")
            };
        int[] res = AppConfig.isRtlLanguage() ?
                new int[]{
                        R.drawable.main_button_setting,
                        R.drawable.main_button_archive,
                        R.drawable.main_button_monitor
                } :
                new int[]{
                        R.drawable.main_button_monitor,
                        R.drawable.main_button_archive,
                        R.drawable.main_button_setting
                };
        final String[] keys = AppConfig.isRtlLanguage() ?
                new String[]{
                        DeviceController.setupIconImage, DeviceController.listIconImage, DeviceController.liveIconImage
                } : new String[]{
                DeviceController.liveIconImage, DeviceController.listIconImage, DeviceController.setupIconImage
        };
        if (DeviceController.isConfigLoaded()) {
            // Same card geometry both ways; only the fill color changes with the loaded state.
            ViewUtils.addRoundedPanel(_v, AppConfig.smallSize, AppConfig.smallSize * 4 + _blank + (_w - AppConfig.smallSize) / 3f * 2 + AppConfig.smallSize, _w - AppConfig.smallSize * 2, AppConfig.smallSize / 2 * 11, AppConfig.smallSize, -13408513);
        } else {
            ViewUtils.addRoundedPanel(_v, AppConfig.smallSize, AppConfig.smallSize * 4 + _blank + (_w - AppConfig.smallSize) / 3f * 2 + AppConfig.smallSize, _w - AppConfig.smallSize * 2, AppConfig.smallSize / 2 * 11, AppConfig.smallSize, -4011566);
        }
        // Two dividers, densityScale wide and bottomHeight tall, at one third and two thirds of
        // the inner width split the card into three columns.
        ViewUtils.addColorPanel(_v, (_w - AppConfig.smallSize * 2) / 3 + AppConfig.smallSize, AppConfig.smallSize * 4 + _blank + (_w - AppConfig.smallSize) / 3f * 2 + AppConfig.smallSize * 2, AppConfig.densityScale, ThemeConfig.bottomHeight, -1);
        ViewUtils.addColorPanel(_v, (_w - AppConfig.smallSize * 2) / 3 * 2 + AppConfig.smallSize, AppConfig.smallSize * 4 + _blank + (_w - AppConfig.smallSize) / 3f * 2 + AppConfig.smallSize * 2, AppConfig.densityScale, ThemeConfig.bottomHeight, -1);
        // Tags follow the function, not the column: in right-to-left order column 0 holds Settings
        // and gets (3 - 0) * 10 + 20000 = 20030, the same tag Settings has in left-to-right order,
        // so buttonTapped needs no language check.
        for (int i = 0; i < 3; i++) {
            updateCenterButton_((AppConfig.isRtlLanguage() ? 3 - i : i + 1) * 10 + TAG_BTN_MENU, texts[i], res[i], keys[i], i);
        }
    }

    /**
     * Adds the bottom ribbon, whose whole area is the register button (TAG_BTN_BOTTOM_CONNECT +
     * 1), with an icon at the trailing edge and a bold label at the leading edge; the label text
     * depends on whether a config is loaded.
     */
    void updateBottomButtons() {

        // 리본
        ViewGroup ribbon = ViewUtils.addRoundedPanel(_v, 0, _h - AppConfig.smallSize * 3, _w, AppConfig.smallSize * 4, AppConfig.smallSize, -1);
        ViewUtils.addButtonAround(ribbon, TAG_BTN_BOTTOM_CONNECT + 1, 0, 0, this, false);
        ViewUtils.addImageResource(ribbon, R.drawable.ribbon_icon, AppConfig.isRtlLanguage() ? AppConfig.smallSize : _w - AppConfig.smallSize * 2, AppConfig.smallSize, AppConfig.smallSize, AppConfig.smallSize);

        String leftMessage;
        if (DeviceController.isConfigLoaded()) {
            leftMessage = L("Connect to Another Device");
        } else {
            leftMessage = L("Select Dash Cam Model");
        }
        // For right-to-left languages the label is anchored at the right margin with alignment 2,
        // otherwise at the left margin with alignment 0.
        float labelX = AppConfig.isRtlLanguage() ? _w - AppConfig.smallSize : AppConfig.smallSize;
        _bottom_label = ViewUtils.addSingleLineText(ribbon, leftMessage, labelX, AppConfig.smallSize, AppConfig.textSize, Color.BLACK, AppConfig.isRtlLanguage() ? 2 : 0);
        _bottom_label.setTypeface(null, Typeface.BOLD);

    }

    /**
     * Draws the wide connect button just above the center shortcuts, always at the center slot
     * xBase[1]; width is the screen less four margins, e.g. 1080 - 120 = 960 with smallSize 30.
     * Tablets leave out the four-smallSize top offset. The old button is retired the same way as
     * in updateBlackButton_.
     */
    void updateConnectButton_(int tag, String text, int align, boolean transition) {
        float width = _w - AppConfig.smallSize * 4;
        float height = ThemeConfig.largeBlackButton ? AppConfig.baseSize * 1.3f : AppConfig.baseSize;
        float textSize = AppConfig.textSize;
        float partialWidth = width / 2;
        float[] xBase = {AppConfig.smallSize, _cx - width / 2, _w - width - AppConfig.smallSize};
        float xStart = xBase[align];
        View existing = _v.findViewWithTag(tag);

        ViewUtils.removeViewsByTag(_v, tag + 1);
        if (text != null) {
            ViewGroup btn = ViewUtils.addRoundedPanel(_v, xBase[1], AppConfig.isTablet ? _blank + (_w - AppConfig.smallSize) / 3f * 2 - AppConfig.smallSize - height : AppConfig.smallSize * 4 + _blank + (_w - AppConfig.smallSize) / 3f * 2 - AppConfig.smallSize - height, width, height, height * ThemeConfig.blackButtonRoundRatio, ThemeConfig.blackButtonBackgroundColor);
            btn.setTag(tag);
            // On tablets the touch target starts at the center slot with no left padding; on
            // phones it starts at xStart less minSize.
            ViewUtils.addButton(_v, tag + 1, AppConfig.isTablet ? xBase[1] : xStart - AppConfig.minSize, ViewUtils.getViewHeight(btn) - AppConfig.minSize, AppConfig.minSize * 2 + width, height + AppConfig.minSize * 2, 0, this, false);
            ViewUtils.addSingleLineText(btn, text, partialWidth, (height - textSize) / 2, textSize, ThemeConfig.blackButtonTextColor, 1);
            if (transition) {
                btn.setAlpha(0);
                if (ThemeConfig.blackButtonMoving) {
                    btn.animate().withLayer()
                            .setDuration(300)
                            .alpha(1)
                            .translationX(xStart)
                            .setInterpolator(new AccelerateDecelerateInterpolator());
                } else {
                    btn.animate().withLayer()
                            .setDuration(300)
                            .alpha(1)
                            .setInterpolator(new AccelerateDecelerateInterpolator());
                }
            }
        }

        if (existing != null) {
            existing.setTag(TAG_TO_BE_DELETED);
            if (transition) {
                if (ThemeConfig.blackButtonMoving) {
                    existing.animate().withLayer()
                            .setDuration(300)
                            .alpha(0)
                            .translationX(xBase[align != 2 ? 1 : 2])
                            .setInterpolator(new AccelerateDecelerateInterpolator());
                } else {
                    existing.animate().withLayer()
                            .setDuration(300)
                            .alpha(0)
                            .setInterpolator(new AccelerateDecelerateInterpolator());
                }
            } else {
                _v.removeView(existing);
            }
        }
    }


    /**
     * Loaded-config state seen by the previous updateInfo; comparing against it is how transitions
     * are detected.
     */
    boolean _lastUpdateStatus;

    /**
     * Builds the center card: with a loaded config the model image, title and channel and
     * resolution labels, otherwise the connect prompt with its CONNECT button. Phones get a square
     * of side 5.7 baseSize times circleRatio, e.g. 570 px for baseSize 100; tablets get a
     * full-width panel 0.8 of that tall.
     */
    void updateCircle(boolean transition) {

        // 원
        View existingCircle = _v.findViewWithTag(TAG_CIRCLE);
        // Drops any settings touch target left from a previous build.
        ViewUtils.removeViewsByTag(_v, TAG_BTN_DEVICE_SETTINGS + 1);
        DeviceController.getTopBarHeight();
        float diameter = AppConfig.baseSize * 5.7f * ThemeConfig.circleRatio;
        // cx is the horizontal center inside the card: half the inner width on tablets, half the
        // diameter on phones.
        float cx = AppConfig.isTablet ? (_w - AppConfig.smallSize * 2) / 2f : diameter / 2;

        if (!AppConfig.language.equals("zh")) {
            AppConfig.language.equals("zh-rcn");
        }
        ViewGroup circle = ViewUtils.addColorPanel(_v, AppConfig.isTablet ? AppConfig.smallSize : _cx - diameter / 2, AppConfig.isTablet ? _blank + AppConfig.smallSize * 8 : _blank + AppConfig.smallSize * 4, AppConfig.isTablet ? _w - AppConfig.smallSize * 2 : diameter, AppConfig.isTablet ? diameter * 0.8f : diameter, 0);
        circle.setTag(TAG_CIRCLE);
        if (DeviceController.isConfigLoaded()) {
            ViewUtils.setTextAligned(_bottom_label, L("Connect to Another Device"), 0);
            // defaultDeviceName from the theme overrides the config Model; without either, the
            // localized app name is shown.
            String text = ThemeConfig.defaultDeviceName == null ? DeviceController.getConfigValue("config", "Model", L(DeviceController.appName)) : ThemeConfig.defaultDeviceName;
            // Records the current SSID with a null MAC and the shown name, then moves it to the
            // front of the recent list; this runs on every redraw while a config is loaded.
            save_ssid_info(AppConfig.getCurrentSsid(), null, text);
            save_ssid();
            float textSize = AppConfig.textSize + AppConfig.textSize / 2;
            if (ThemeConfig.settingsButtonIcon == null) {
                AppConfig.language.equals("ja");
            }
            // The connected image table maps the device name to an image path and x and y ratios,
            // so each model can have its own picture and placement.
            ViewUtils.addScaledImageBitmap(circle, AppConfig.loadBitmap(ThemeConfig.imageConnected.getImagePath(text)), cx, ThemeConfig.imageConnected.getRatioX(text) * diameter - AppConfig.smallSize * 3, ThemeConfig.imageConnected.getRatioY(text) * diameter * 2);
            // IROAD lOGO
            float ly = ThemeConfig.titlePosition * diameter - textSize / 2;
            ViewUtils.addSingleLineText(circle, "IROAD  ", cx - textSize, ly, textSize, Color.BLACK, 1).setTypeface(null, Typeface.BOLD);
            // 장치명
            float textWidth = textSize;
            // Names longer than three characters are shifted further right, 1.5 text widths
            // instead of 1, to clear the title.
            ViewUtils.addSingleLineText(circle, text, text.length() > 3 ? cx + textWidth * 1.5f : cx + textWidth, ThemeConfig.titlePosition * diameter - textSize / 2 - AppConfig.textSize / 4, textWidth, Color.BLACK, 1);
            // Resolution
            float smallTextSize = textSize / 2;
            TextView resolution;
            // Channel and resolution labels by model name: FX1 shows 1CH with FHD; QX2, JX2 and
            // TX10 show 2CH with QHD / FHD; any other name shows 2CH with FHD / FHD.
            if (text.equals("FX1")) {
                resolution = ViewUtils.addSingleLineText(circle, "1CH", cx - smallTextSize * 3, diameter / 2 + AppConfig.smallSize * 2, smallTextSize, Color.BLACK, 1);
                ViewUtils.addSingleLineText(circle, "FHD", cx + smallTextSize, diameter / 2 + AppConfig.smallSize * 2 - AppConfig.textSize / 8, smallTextSize, Color.BLACK, 1).setAlpha(0.4f);
            } else if (text.equals("QX2") || text.equals("JX2") || text.equals("TX10")) {
                resolution = ViewUtils.addSingleLineText(circle, "2CH", cx - smallTextSize * 3, diameter / 2 + AppConfig.smallSize * 2, smallTextSize, Color.BLACK, 1);
                ViewUtils.addSingleLineText(circle, "QHD / FHD", cx + smallTextSize, diameter / 2 + AppConfig.smallSize * 2 - AppConfig.textSize / 8, smallTextSize, Color.BLACK, 1).setAlpha(0.4f);
            } else {
                resolution = ViewUtils.addSingleLineText(circle, "2CH", cx - smallTextSize * 3, diameter / 2 + AppConfig.smallSize * 2, smallTextSize, Color.BLACK, 1);
                ViewUtils.addSingleLineText(circle, "FHD / FHD", cx + smallTextSize, diameter / 2 + AppConfig.smallSize * 2 - AppConfig.textSize / 8, smallTextSize, Color.BLACK, 1).setAlpha(0.4f);
            }
            resolution.setTypeface(null, Typeface.BOLD);
            resolution.setAlpha(0.4f);
        } else {
            ViewUtils.setTextAligned(_bottom_label, L("Select Dash Cam Model"), 0);
            ViewUtils.addRoundedPanel(circle, 0, 0, _w - AppConfig.smallSize, (_w - AppConfig.smallSize) / 3f * 2, AppConfig.smallSize, ThemeConfig.settingsButtonBackgroundColor);
            String message = L("Connect to") + "\n" + L("your IROAD");
            // With disconnectedSingleLine, any | in the message becomes a space and the normal
            // text size replaces the large one.
            ViewUtils.addSingleLineText(circle, (ThemeConfig.disconnectedSingleLine ? message.replaceAll("\\|", " ") : message), cx, AppConfig.smallSize * 3, ThemeConfig.disconnectedSingleLine ? AppConfig.textSize : AppConfig.largeTextSize, ThemeConfig.disconnectedMessageColor, 1);
            updateConnectButton_(TAG_BTN_CONNECT, L("CONNECT"), 0, transition);
        }

        // The previous card is retagged for the sweep. With a transition, dir is 1 when switching
        // to loaded and -1 otherwise: the new card starts edge-on at -90 * dir degrees, the old
        // one turns to 90 * dir in 200 ms, and only then does the new one turn to 0 with overshoot
        // over 400 ms, giving one continuous flip.
        if (existingCircle != null) {
            existingCircle.setTag(TAG_TO_BE_DELETED);
            if (transition) {
                float dir = DeviceController.isConfigLoaded() ? 1 : -1;
                circle.setRotationY(-90 * dir);
                // Both cards get the same camera distance so both halves of the flip share one
                // perspective.
                circle.setCameraDistance(DISTANCE_CAMERA);
                existingCircle.setCameraDistance(DISTANCE_CAMERA);

                existingCircle.animate()
                        .withLayer()
                        .setDuration(200)
                        .rotationY(90 * dir)
                        .setInterpolator(new android.view.animation.PathInterpolator(0.4f, 0f, 0.2f, 1f))
                        .withEndAction(() -> {
                            circle.animate()
                                    .withLayer()
                                    .setDuration(400)
                                    .rotationY(0)
                                    .setInterpolator(new OvershootInterpolator());
                        });
            } else {
                _v.removeView(existingCircle);
            }
            // After a rebuild the connect button follows the state: removed when a config is
            // loaded, recreated when not.
            View newButton = _v.findViewWithTag(TAG_BTN_CONNECT);
            if (DeviceController.isConfigLoaded()) {
                _v.removeView(newButton);
            } else {
                updateConnectButton_(TAG_BTN_CONNECT, L("CONNECT"), 0, transition);
            }
        }

        // Every card rebuild also checks for local firmware, so the offer appears right after a
        // config loads.
        checkFirmware();
    }

    /**
     * Opens the information section from the bottom; reached when a Wi-Fi attempt ends without a
     * device.
     */
    void openInformation() {
        pushSectionByClass(Sec4Information.class, Transition.BOTTOM, 2);
    }


    /**
     * Firmware file picked by checkFirmware and passed to the update section when the firmware
     * alert is confirmed.
     */
    File _fileUpdate;

    /**
     * Looks for a newer local firmware file for the connected device. The folder comes from the
     * second SSID part, e.g. SSID IROAD_FX2_AB12 gives firmware/FX2. A file whose name before the
     * first underscore matches the config Model, case ignored, has its version cut from between _v
     * and .rom, so FX2_v1.0.5.rom gives 1.0.5; the first one newer than the device Version raises
     * the alert and stops the scan.
     */
    void checkFirmware() {
        if (DeviceController.isConfigLoaded()) {
            String currentSsid = AppConfig.getCurrentSsid();
            // last_ssid is stored here so checkVersion can build the model name from it later.
            AppConfig.putPrefString("last_ssid", currentSsid);
            // An SSID with no underscore (or Wi-Fi off) names no firmware folder, so no update.
            String[] ssidParts = String.valueOf(currentSsid).split("_");
            String route = ViewUtils.getActivityContext().getDataDir().getAbsolutePath() + "/IROADX" + "/firmware/" + (ssidParts.length > 1 ? ssidParts[1] : "");
            File file = new File(route);
            if (ssidParts.length > 1 && file.isDirectory()) {
                String[] list = file.list();
                for (String name : list) {
                    String header = name.split("_")[0];
                    if (DeviceController.getConfigValue("config", "Model", "").equalsIgnoreCase(header)) {
                        String verDevice = DeviceController.getConfigValue("config", "Version", "");
                        String verNew = name.split("_v")[1].split(".rom")[0];
                        // _fileUpdate is set for every matching file, newer or not, so after a
                        // scan with no alert it holds the last match.
                        _fileUpdate = new File(file, name);
                        if (AppConfig.compareVersions(verNew, verDevice) > 0) {
                            alert(TAG_ALERT_FIRMWARE,
                                    L("A new firmware version (#firmware#) is available. Update firmware?").replace("#firmware#", verNew),
                                    L("Update"), L("Cancel"));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the update list for the model named by the first two parts of last_ssid, e.g.
     * IROAD_QX2_AB12 gives IROAD_QX2, and saves it as update.ini. Work after the response runs in
     * the background; each entry with both Url and MD5 whose local file is missing or differs
     * opens a download popup on the UI thread, so several stale entries open several popups.
     */
    void checkVersion(String version) {
        String model = AppConfig.getPrefString("last_ssid").split("_")[0] + "_" + AppConfig.getPrefString("last_ssid").split("_")[1];
        TransferManager.sendRequest(DeviceController.buildUpdateListUrl(model), 10, response -> {
            ViewUtils.runInBackground(() -> {
                AppConfig.writeFile(DeviceController.getUpdateFile(model, "update.ini"), response);
                AppConfig.TreeNode tree = DeviceController.parseConfigTree(response);
                new ArrayList<>();
                for (AppConfig.TreeNode child : tree.children) {
                    String url = DeviceController.findConfigValue(tree, child.name, "Url", null);
                    String md5 = DeviceController.findConfigValue(tree, child.name, "MD5", null);
                    if (url != null && md5 != null) {
                        File file = DeviceController.getUpdateFile(model, child.name, AppConfig.getFileName(url));
                        // A local file whose MD5 matches is taken as already downloaded and
                        // skipped.
                        if (file.exists() && Objects.equals(AppConfig.md5(file), md5)) {
                            continue;
                        }
                        ViewUtils.runOnUiThread(() -> pushSectionByClass(Sec5UpAndDown.class, Transition.CUSTOM,
                                new Object[]{Sec5UpAndDown.PopupType.FirmwareDownload, AppConfig.getPrefString("last_ssid"), version, ViewUtils.getActivityContext().getDataDir().getAbsolutePath() + "/IROADX/firmware/" + model.split("_")[1] + "/", AppConfig.getFileName(url)}));
                    }
                }
            });
        }, error -> {
        });
    }

    /**
     * Same flow as checkVersion with the model fixed, so last_ssid is not read; the popup gets the
     * model where checkVersion passes the SSID, a null version, and the firmware/FX2/ folder.
     */
    void checkVersion_fx2() {
        String model = "IROAD_FX2";
        TransferManager.sendRequest(DeviceController.buildUpdateListUrl("IROAD_FX2"), 10, response -> {
            ViewUtils.runInBackground(() -> {
                AppConfig.writeFile(DeviceController.getUpdateFile(model, "update.ini"), response);
                AppConfig.TreeNode tree = DeviceController.parseConfigTree(response);
                new ArrayList<>();
                for (AppConfig.TreeNode child : tree.children) {
                    String url = DeviceController.findConfigValue(tree, child.name, "Url", null);
                    String md5 = DeviceController.findConfigValue(tree, child.name, "MD5", null);
                    if (url != null && md5 != null) {
                        File file = DeviceController.getUpdateFile(model, child.name, AppConfig.getFileName(url));
                        if (file.exists() && Objects.equals(AppConfig.md5(file), md5)) {
                            continue;
                        }
                        ViewUtils.runOnUiThread(() -> pushSectionByClass(Sec5UpAndDown.class, Transition.CUSTOM,
                                new Object[]{Sec5UpAndDown.PopupType.FirmwareDownload, model, null, ViewUtils.getActivityContext().getDataDir().getAbsolutePath() + "/IROADX/firmware/" + model.split("_")[1] + "/", AppConfig.getFileName(url)}));
                    }
                }
            });
        }, error -> {
        });
    }

    /**
     * Same flow as checkVersion_fx2 for the other fixed model; its files go to firmware/JX1/.
     */
    void checkVersion_jx1() {
        String model = "IROAD_JX1";
        TransferManager.sendRequest(DeviceController.buildUpdateListUrl("IROAD_JX1"), 10, response -> {
            ViewUtils.runInBackground(() -> {
                AppConfig.writeFile(DeviceController.getUpdateFile(model, "update.ini"), response);
                AppConfig.TreeNode tree = DeviceController.parseConfigTree(response);
                new ArrayList<>();
                for (AppConfig.TreeNode child : tree.children) {
                    String url = DeviceController.findConfigValue(tree, child.name, "Url", null);
                    String md5 = DeviceController.findConfigValue(tree, child.name, "MD5", null);
                    if (url != null && md5 != null) {
                        File file = DeviceController.getUpdateFile(model, child.name, AppConfig.getFileName(url));
                        if (file.exists() && Objects.equals(AppConfig.md5(file), md5)) {
                            continue;
                        }
                        ViewUtils.runOnUiThread(() -> pushSectionByClass(Sec5UpAndDown.class, Transition.CUSTOM,
                                new Object[]{Sec5UpAndDown.PopupType.FirmwareDownload, model, null, ViewUtils.getActivityContext().getDataDir().getAbsolutePath() + "/IROADX/firmware/" + model.split("_")[1] + "/", AppConfig.getFileName(url)}));
                    }
                }
            });
        }, error -> {
        });
    }

    /**
     * Ticks counted by the connect timer in connectToSsid; the timer is non-null only while that
     * wait runs, which keeps a second call from starting another.
     */
    int _countConnection;
    Timer _timerConnection;
    /**
     * Last SSID, MAC and model passed to save_ssid_info, read by save_ssid.
     */
    String _ssid, _mac, _model;

    /**
     * Keeps up to three recent devices in preferences, newest in slot 1. A repeat of slot 1 only
     * refreshes its MAC and model, a repeat of slot 2 swaps slots 1 and 2, and a new SSID pushes
     * the others down. With slots A, B, C, connecting D gives D, A, B and connecting B gives B, A,
     * C. Nothing happens until save_ssid_info has set _ssid.
     */
    void save_ssid() {
        if (_ssid == null) return;
        int count = AppConfig.getPrefInt("ssid_count");
        if (count == 0) {
            AppConfig.putPrefString("ssid_SSID1", _ssid);
            AppConfig.putPrefString("ssid_MAC1", _mac);
            AppConfig.putPrefString("ssid_model1", _model);
            AppConfig.putPrefInt("ssid_count", 1);
            return;
        }
        if (count == 1) {
            if (_ssid.equals(AppConfig.getPrefString("ssid_SSID1"))) {
                AppConfig.putPrefString("ssid_MAC1", _mac);
                AppConfig.putPrefString("ssid_model1", _model);
                return;
            }
            AppConfig.putPrefString("ssid_SSID2", AppConfig.getPrefString("ssid_SSID1"));
            AppConfig.putPrefString("ssid_MAC2", AppConfig.getPrefString("ssid_MAC1"));
            AppConfig.putPrefString("ssid_model2", AppConfig.getPrefString("ssid_model1"));
            AppConfig.putPrefString("ssid_SSID1", _ssid);
            AppConfig.putPrefString("ssid_MAC1", _mac);
            AppConfig.putPrefString("ssid_model1", _model);
            AppConfig.putPrefInt("ssid_count", 2);
            return;
        }
        // With two entries a new SSID fills slot 3 and raises the count to 3; an SSID equal to
        // slot 2 skips this and reaches the swap at the end.
        if (count == 2) {
            if (_ssid.equals(AppConfig.getPrefString("ssid_SSID1"))) {
                AppConfig.putPrefString("ssid_MAC1", _mac);
                AppConfig.putPrefString("ssid_model1", _model);
                return;
            }
            if (!_ssid.equals(AppConfig.getPrefString("ssid_SSID2"))) {
                AppConfig.putPrefString("ssid_SSID3", AppConfig.getPrefString("ssid_SSID2"));
                AppConfig.putPrefString("ssid_MAC3", AppConfig.getPrefString("ssid_MAC2"));
                AppConfig.putPrefString("ssid_model3", AppConfig.getPrefString("ssid_model2"));
                AppConfig.putPrefString("ssid_SSID2", AppConfig.getPrefString("ssid_SSID1"));
                AppConfig.putPrefString("ssid_MAC2", AppConfig.getPrefString("ssid_MAC1"));
                AppConfig.putPrefString("ssid_model2", AppConfig.getPrefString("ssid_model1"));
                AppConfig.putPrefString("ssid_SSID1", _ssid);
                AppConfig.putPrefString("ssid_MAC1", _mac);
                AppConfig.putPrefString("ssid_model1", _model);
                AppConfig.putPrefInt("ssid_count", 3);
                return;
            }
        } else {
            // With three entries the count stays at 3; only a new SSID moves slot 2 into slot 3
            // before the shared move below, which drops the old slot 3.
            if (_ssid.equals(AppConfig.getPrefString("ssid_SSID1"))) {
                AppConfig.putPrefString("ssid_MAC1", _mac);
                AppConfig.putPrefString("ssid_model1", _model);
                return;
            }
            if (!_ssid.equals(AppConfig.getPrefString("ssid_SSID2"))) {
                _ssid.equals(AppConfig.getPrefString("ssid_SSID3"));
                AppConfig.putPrefString("ssid_SSID3", AppConfig.getPrefString("ssid_SSID2"));
                AppConfig.putPrefString("ssid_MAC3", AppConfig.getPrefString("ssid_MAC2"));
                AppConfig.putPrefString("ssid_model3", AppConfig.getPrefString("ssid_model2"));
            }
        }
        // 현재 장치를 첫 번째 자리로 옮김
        AppConfig.putPrefString("ssid_SSID2", AppConfig.getPrefString("ssid_SSID1"));
        AppConfig.putPrefString("ssid_MAC2", AppConfig.getPrefString("ssid_MAC1"));
        AppConfig.putPrefString("ssid_model2", AppConfig.getPrefString("ssid_model1"));
        AppConfig.putPrefString("ssid_SSID1", _ssid);
        AppConfig.putPrefString("ssid_MAC1", _mac);
        AppConfig.putPrefString("ssid_model1", _model);
    }

    /**
     * Common end of a Wi-Fi attempt: a reachable device starts the HTTP setup under the waiter;
     * otherwise the waiter closes and the information section opens.
     */
    void wifiHandler() {
        if (DeviceController.isConnectedToDevice()) {
            waiter(this::httpSetup);
        } else {
            closeWaiter(this::openInformation);
        }
    }

    /**
     * As wifiHandler, but a failed attempt opens device registration; used by the connect button
     * and on return in enterForeground.
     */
    void wifiHandler_iroad_button() {
        if (DeviceController.isConnectedToDevice()) {
            waiter(this::httpSetup);
        } else {
            closeWaiter_iroad();
        }
    }

    /**
     * As wifiHandler, but a failure only closes the waiter and leaves the home screen as it is.
     */
    void wifiHandler_iroad() {
        if (DeviceController.isConnectedToDevice()) {
            waiter(this::httpSetup);
        } else {
            closeWaiter();
        }
    }

    /**
     * Closes the waiter and opens device registration from the bottom; also reached when the
     * status request in httpSetup fails.
     */
    void closeWaiter_iroad() {
        closeWaiter();
        pushSectionByClass(Sec4Register.class, Transition.BOTTOM, null);
    }

    /**
     * Only stores the values for save_ssid; last_ssid is overwritten only for SSIDs
     * AppConfig.isSupportedModel accepts, so other networks leave it unchanged.
     */
    void save_ssid_info(String Ssid, String Mac, String Model) {
        _ssid = Ssid;
        _mac = Mac;
        _model = Model;
        if (AppConfig.isSupportedModel(Ssid)) AppConfig.putPrefString("last_ssid", _ssid);
    }

    /**
     * On Android 10 and later, with Wi-Fi on, it passes ssidPrefix itself to connectToSsid, and
     * with Wi-Fi off it opens information. On older versions it turns Wi-Fi off and on, then after
     * one second starts scanning through connectOldAndroid.
     */
    void _connect_DontUseThis() {
        WifiManager manager = AppConfig.getWifiManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (manager.isWifiEnabled()) {
                connectToSsid(ThemeConfig.ssidPrefix);
            } else {
                openInformation();
            }
        } else {
            manager.setWifiEnabled(false);
            manager.setWifiEnabled(true);
            waiter(() -> ViewUtils.runOnUiThreadDelayed(() -> connectOldAndroid(0), 1000));
        }
    }

    /**
     * Joins the strongest network whose SSID starts with ssidPrefix. With no match it rescans
     * every second; tryCount runs from 0 to 6, so the seventh miss gives up and opens information.
     */
    void connectOldAndroid(int tryCount) {
        // 기존방식으로 검색
        WifiManager manager = AppConfig.getWifiManager();
        List<ScanResult> list = manager.getScanResults();

        // Negating Integer.compare sorts by level descending, so -40 dBm comes before -70 dBm.
        Collections.sort(list, (first, second) -> -Integer.compare(first.level, second.level));

        for (ScanResult result: list) {
            if (!result.SSID.startsWith(ThemeConfig.ssidPrefix)) continue;
            connectToSsid(result.SSID);
            return;
        }

        if (tryCount > 5) closeWaiter(this::openInformation);
        else {
            ViewUtils.runOnUiThreadDelayed(() -> connectOldAndroid(tryCount + 1), 1000);
        }
    }

    /**
     * When AppConfig.connectWifi returns false, a one-second Timer checks for the device and stops
     * once it is reachable or after eleven ticks (_countConnection above 10); either way
     * wifiHandler decides what follows. The Timer thread hands the result to the UI thread before
     * calling it.
     */
    void connectToSsid(String ssid) {
        if (!AppConfig.connectWifi(ssid, DeviceController.getWifiPassphrase(), this::wifiHandler, this::wifiHandler)) {
            waiter(() -> {
                if (_timerConnection == null) {
                    _countConnection = 0;
                    _timerConnection = new Timer();
                    _timerConnection.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            _countConnection++;
                            if (DeviceController.isConnectedToDevice() || _countConnection > 10) {
                                _timerConnection.cancel();
                                _timerConnection = null;
                                ViewUtils.runOnUiThread(this::onFinished);
                            }
                        }

                        private void onFinished() {
                            wifiHandler();
                        }
                    }, 0, 1000);
                }
            });
        }
    }

    void connect_wifi(boolean isStable) {
    }

    /**
     * Goes straight to wifiHandler, which checks reachability itself.
     */
    void connect() {
        DeviceController.isConnectedToDevice();
        wifiHandler();
    }

    /**
     * Toggles: without a config it connects, with one it asks to disconnect through
     * TAG_ALERT_DISCONNECT.
     */
    void connect_auto() {
        if (!DeviceController.isConfigLoaded()) {
            connect();
        } else {
            closeWaiter();
            alert(TAG_ALERT_DISCONNECT, L("Disconnect from the dashcam? |Dashcam's Wi-Fi will be turned OFF."), L("OK"), L("Cancel"));
        }
    }

    /**
     * Location services come first; only with them on does it go on to wifiHandler_iroad, whose
     * failure stays on the home screen.
     */
    void connect_iroad() {
        if (!LocationProviders.isLocationEnabled(_activity)) {
            locationCheckHome();
        } else {
            DeviceController.isConnectedToDevice();
            wifiHandler_iroad();
        }
    }

    /**
     * Closes the registration sections, last step first.
     */
    void connect_close() {
        removeSectionByClass(Sec4Register2.class);
        removeSectionByClass(Sec4Register1.class);
        removeSectionByClass(Sec4Register.class);
    }

    /**
     * After a connect attempt (_tryConnect) it clears the flag and, if no config is loaded, either
     * goes on to HTTP setup when the manager reports last_ssid already joined, or starts the
     * managed connect with its loading loop. Otherwise a pending connectOnResume request is
     * consumed once and, if the device answers but no config is loaded, connect runs three seconds
     * later under the waiter.
     */
    @Override
    void enterForeground() {
        if (_tryConnect) {
            // 최초 연결 후 돌아 왔을때
            _tryConnect = false;
            if (!DeviceController.isConfigLoaded()) {
                initManager();
                // 이미 연결 되었을 때
                if (blackboxWifiManager.isAlreadyConnected(AppConfig.getPrefString("last_ssid"))) {    // 연결 되었다면
                    // If last_ssid is joined but the device doesn't answer, nothing more happens
                    // here.
                    if (DeviceController.isConnectedToDevice()) {
                        wifiHandler_iroad_button();
                    }
                } else {
                    startWifiConnect();
                    // The handler is handed to the manager only after startWifiConnect has built it.
                    if (blackboxWifiManager != null)    blackboxWifiManager.setHandler(mThreadHandler);
                }
            }
        } else {

            if (_isResumed && DeviceController.connectOnResume) {
                DeviceController.connectOnResume = false;
                if (DeviceController.isConnectedToDevice() && !DeviceController.isConfigLoaded()) {
                    waiter(() -> ViewUtils.runOnUiThreadDelayed(this::connect, 3000));
                }
            }
        }
    }

    /**
     * typeB in any letter case maps to tB; any other value maps to tA.
     */
    String getLanguageType(String userDefined) {
        if (userDefined.equalsIgnoreCase("typeB")) {
            return "tB";
        }
        return "tA";
    }

    /**
     * Debug action: lists the storage root and collects each link text that doesn't start with a
     * dot, one per line, then hands the list to AppConfig.ignore; a null error callback is passed
     * to sendRequest.
     */
    void testSdStructure() {
        TransferManager.sendRequest(DeviceController.buildStorageUrl(""), 10, response -> {
            Log.d("http_msg-response", response);
            StringBuilder text = new StringBuilder();
            // 예: <a href="100SPORT">100SPORT</a>
            Pattern pattern = Pattern.compile("<a .+>(\\S+)</a>");
            Matcher matcher = pattern.matcher(response);
            while (matcher.find()) {
                String name = matcher.group(1);
                if (name != null && !name.startsWith(".")) {
                    text.append(name).append("\n");
                }
            }
            AppConfig.ignore(text);
        }, null);
    }

    /**
     * Debug action: builds a file tree of the documents folder and hands it to AppConfig.ignore.
     */
    void testFolderStructure() {
        AppConfig.ignore(AppConfig.listFileTree(AppConfig.getDocumentsDir()));
    }

    void testAlertVlc2() {

    }

    /**
     * Debug dialog for the VLC player activity: the field is prefilled from the first clipboard
     * item when there is one. Stream passes the typed URL as a one-item urls list; Live starts the
     * activity with no extras.
     */
    void testAlertVlc() {
        EditText view = new EditText(_activity);
        ClipboardManager clipboard = (ClipboardManager) _activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData != null) {
            ClipData.Item item = clipData.getItemAt(0);
            if (item != null) {
                view.setText(item.getText());
            }
        }

        new AlertDialog.Builder(_activity)
                .setTitle("VLC")
                .setMessage("Accepts rtsp://, http:// etc.")
                .setView(view)
                .setPositiveButton("Stream", (dialog, which) -> {
                    String text = view.getText().toString();
                    Intent intent = new Intent(_activity, ActivityVlc.class);
                    intent.putExtra("urls", new ArrayList(Collections.singletonList(text)));
                    _activity.startActivity(intent);
                })
                .setNeutralButton("Live", (dialog, which) -> {
                    Intent intent = new Intent(_activity, ActivityVlc.class);
                    _activity.startActivity(intent);
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                })
                .show();
    }

    /**
     * The same dialog for the ExoPlayer activity; both buttons pass a one-item urls list and media
     * 0, Live with a fixed stream URL.
     */
    void testAlertExo() {
        EditText view = new EditText(_activity);
        ClipboardManager clipboard = (ClipboardManager) _activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData != null) {
            ClipData.Item item = clipData.getItemAt(0);
            if (item != null) {
                view.setText(item.getText());
            }
        }

        new AlertDialog.Builder(_activity)
                .setTitle("Exoplayer")
                .setMessage("Accepts rtsp://, http:// etc.")
                .setView(view)
                .setPositiveButton("Stream", (dialog, which) -> {
                    String text = view.getText().toString();
                    Intent intent = new Intent(_activity, ActivityExo.class);
                    intent.putStringArrayListExtra("urls", new ArrayList<>(Collections.singletonList(text)));
                    intent.putExtra("media", 0);
                    _activity.startActivity(intent);
                })
                .setNeutralButton("Live", (dialog, which) -> {
                    Intent intent = new Intent(_activity, ActivityExo.class);
                    intent.putStringArrayListExtra("urls", new ArrayList<>(Collections.singletonList("rtsp://192.168.10.1:8554/ch0")));
                    intent.putExtra("media", 0);
                    _activity.startActivity(intent);
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                })
                .show();
    }

    /**
     * Shows the comm error alert from closeWaiter's callback, after the waiter has been closed.
     */
    void alertCommError() {
        closeWaiter(() -> {
            alert(TAG_ALERT_COMM_ERROR,
                    L("Connection is unstable. Please try again later."),
                    L("OK"));
        });
    }

    /**
     * Once the start section finishes it is removed, leaving home at the base.
     */
    @Override
    void helloFinished() {
        removeSectionByClass(Sec0Start.class);
    }

    /**
     * Handles sheet choices by title, comparing against the same L strings used to build the
     * sheets.
     */
    @Override
    void actionSheetReturned(int tag, String title) {
        int index = 0;
        if (tag == TAG_ACTION_DEVICE_VIDEO_BASE) {
            if (title.equals(L("Cancel"))) return;
            if (title.equals(L("메모리카드 영상"))) {
                pushSectionByClass(Sec2ArchiveMem.class, Transition.BOTTOM, null);
            } else {
                // index ends as the position in rtspChannels whose name matches the title and is
                // passed as media; with channels for index 0 and 1, tapping the name at
                // _namesRtsp[1] gives 1. No match leaves index equal to the list size.
                Intent intent = new Intent(_activity, ActivityVlc.class);
                while (index < DeviceController.rtspChannels.size() && !_namesRtsp[DeviceController.rtspChannels.get(index).index].equals(title)) index++;
                intent.putExtra("media", index);
                _activity.startActivity(intent);
            }
        } else if (tag == TAG_ACTION_TEST) {
            // Test titles are the raw English strings from the test sheet built in buttonTapped.
            switch (title) {
                case "reboot":
                    DeviceController.rebootDevice();
                    break;
                case "sdStructure":
                    testSdStructure();
                    break;
                case "clearUpdates":
                    AppConfig.deleteFile(AppConfig.getDocumentDir("Updates"));
                    break;
                case "EXO":
                    testAlertExo();
                    break;
                case "VLC":
                    testAlertVlc();
                    break;
                case "VLC2":
                    testAlertVlc2();
                    break;
                case "ssid":
                    ViewUtils.showToast(AppConfig.getCurrentSsid());
                    break;
                case "deviceCode":
                    AppConfig.ignore(DeviceController.getDeviceCode());
                    break;
                case "setup.ini":
                    AppConfig.ignore(DeviceController.isConfigLoaded() ? DeviceController.currentConfig.toText() : "not connected");
                    break;
                case "folderStructure":
                    testFolderStructure();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    void alertReturned(int tag, boolean okTapped, boolean dismissed) {
        // Only OK acts; a cancel or dismiss returns at once for every tag.
        if (!okTapped) return;
        switch (tag) {
            case TAG_ALERT_SYNC: case TAG_ALERT_SYNC_FORMAT:
                // 자동 시간 동기화
                TimeZone timeZone = TimeZone.getDefault();
                // The phone's current UTC offset in ms, with one hour removed during daylight time
                // so it matches the standard offsets in _timezone; Central Europe in summer gives
                // 7200000 - 3600000 = 3600000.
                int phoneOffset = timeZone.getOffset(Calendar.getInstance(timeZone).getTimeInMillis());
                if (timeZone.useDaylightTime() && timeZone.inDaylightTime(new Date()))   phoneOffset -= 3600000;
                // The first matching index wins, so duplicated offsets resolve to the lowest
                // index, e.g. 3600000 gives 28 and 32400000 gives 61. An offset missing from the
                // table, such as +5:45, changes nothing.
                for (int index = 0; index < _timezone.length; index++) {
                    if (_timezone[index] != phoneOffset) continue;
                    DeviceController.setConfigValue("config", "localtime", index);
                    // The device is updated only after the config is saved locally: recording off,
                    // then set_all with the whole config frame, then a reboot; a failure at either
                    // request closes the waiter and shows the comm error.
                    if (AppConfig.writeFile(AppConfig.getDocumentFile(AppConfig.getConfig("SetupUrl")), DeviceController.currentConfig.name)) {
                        String recOffUrl = DeviceController.buildCgiUrl(DeviceController.baseUrl, "rec", "off");
                        waiter(() -> {
                            TransferManager.sendRequest(recOffUrl, 10, result -> {
                                TransferManager.sendRequest(DeviceController.buildCgiUrl(DeviceController.baseUrl, "set_all", "setup=" + DeviceController.buildConfigFrame(DeviceController.currentConfig)), 10, result2 -> {
                                    DeviceController.rebootDevice();
                                }, error -> {
                                    closeWaiter(this::alertCommError);
                                });
                            }, error -> {
                                closeWaiter(this::alertCommError);
                            });
                        });
                    }
                    return;
                }
                return;
            // Disconnects without redrawing, then deletes local documents and closes the task.
            case TAG_ALERT_EXIT:
                disconnect(false);
                farewell();
                return;
            case TAG_ALERT_DISCONNECT:
                disconnect(true);
                return;
            case TAG_ALERT_FIRMWARE:
                pushSectionByClass(Sec5UpAndDown.class, Transition.CUSTOM, new Object[]{Sec5UpAndDown.PopupType.FirmwareUpdate, _fileUpdate});
                return;
            case TAG_ALERT_LOCATION_SETTING:
                _activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return;
            case TAG_ALERT_LOADING_CANCEL:
                if (mThreadHandler != null) {
                    // Clearing pending messages and the reference stops the one-second loop
                    // started in startWifiConnect.
                    mThreadHandler.removeCallbacksAndMessages(null);
                    mThreadHandler = null;
                }
                return;
        }
    }

    /**
     * Closes every section stacked over home, then sends the disconnect command; with update true
     * the session is cleared and the screen redrawn, so updateInfo sees the flip and animates back
     * to the disconnected card.
     */
    void disconnect(boolean update) {

        closeWaiter(() -> {
            removeSectionByClass(Sec6Menu.class);
            removeSectionByClass(Sec5WifiPopup.class);
            removeSectionByClass(Sec5WifiPassword.class);
            removeSectionByClass(Sec5UpAndDown.class);
            removeSectionByClass(Sec4Support.class);
            removeSectionByClass(Sec4Information.class);
            removeSectionByClass(Sec4Register2.class);
            removeSectionByClass(Sec4Register1.class);
            removeSectionByClass(Sec4Register.class);
            removeSectionByClass(Sec3SettingsTime.class);
            removeSectionByClass(Sec3SettingsSub.class);
            removeSectionByClass(Sec3SettingsName.class);
            removeSectionByClass(Sec3SettingsList.class);
            removeSectionByClass(Sec3SettingsInfo.class);
            removeSectionByClass(Sec3SettingsEventRatio.class);
            removeSectionByClass(Sec3SettingsDevices.class);
            removeSectionByClass(Sec3Settings.class);
            removeSectionByClass(Sec2Trimmer.class);
            removeSectionByClass(Sec2More.class);
            removeSectionByClass(Sec2ArchiveMem.class);
            removeSectionByClass(Sec2Archive.class);
            if (update) DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "disconnect"), this::disconnect_update);
            else DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "disconnect"), this::disconnect_done);
        });
    }

    void disconnect_update() {
        DeviceController.clearSession();
        updateInfo();
    }

    void disconnect_done() {
        DeviceController.clearSession();
    }

    /**
     * Tags must be Integers, since getTag is cast to int; the switch matches panel tags after
     * subtracting one.
     */
    @Override
    void buttonTapped(View view) {
        // 버튼 태그는 해당 패널 태그 + 1
        switch ((int) view.getTag() - 1) {
            // The sheet lists one live entry per RTSP channel plus memory-card video;
            // actionSheetReturned resolves the chosen title.
            case TAG_BTN_PLAY: {
                List<String> actionSheets = new ArrayList<>();
                for (DeviceController.RtspChannel item: DeviceController.rtspChannels) {
                    actionSheets.add(_namesRtsp[item.index]);
                }
                actionSheets.add(L("메모리카드 영상"));
                actionSheet(TAG_ACTION_DEVICE_VIDEO_BASE, actionSheets.toArray(new String[0]), L("Cancel"));
                return;
            }
            case TAG_BTN_CONNECT:
                if (!DeviceController.isConfigLoaded()) {
                    wifiHandler_iroad_button();
                } else {
                    alert(TAG_ALERT_DISCONNECT, L("Disconnect from the dashcam? |Dashcam's Wi-Fi will be turned OFF."), L("OK"), L("Cancel"));
                }
                return;
            case TAG_BTN_DEVICE_SETTINGS:
                // Settings open after a fixed two-second wait under the waiter, through a fresh
                // get_all when reloadSettings is set.
                if (DeviceController.isConfigLoaded()) {
                    waiter(() -> {
                        ViewUtils.runOnUiThreadDelayed(() -> {
                            if (ThemeConfig.reloadSettings) {
                                httpSetupIniForSettings();
                            } else {
                                openSettings();
                            }
                            closeWaiter();
                        }, 2000);
                    });
                }
                return;
            case TAG_BTN_BOTTOM_CONNECT:
                // 리본 버튼
                pushSectionByClass(Sec4Register.class, Transition.BOTTOM, null);
                return;
            case TAG_BTN_TEST:
                actionSheet(TAG_ACTION_TEST, new String[]{"clearUpdates", "folderStructure", "VLC2", "VLC", "EXO", "deviceCode", "reboot", "sdStructure", "ssid", "setup.ini"}, L("Cancel"));
                return;
            // The archive opens after a fixed two-second delay under the waiter.
            case TAG_BTN_BOTTOM_BASE:
                waiter(() -> {
                    ViewUtils.runOnUiThreadDelayed(() -> {
                        pushSectionByClass(Sec2Archive.class, Transition.BOTTOM, null);
                        closeWaiter();
                    }, 2000);
                });
                return;
            case TAG_BTN_BOTTOM_BASE + 10:
                pushSectionByClass(Sec4Information.class, Transition.BOTTOM, null);
                return;
            case TAG_BTN_BOTTOM_BASE + 20:
                pushSectionByClass(Sec4Support.class, Transition.CUSTOM, null);
                return;
            // App settings come from a bundled structure file shown by the settings sub-section;
            // its name is set to the localized title first.
            case TAG_BTN_BOTTOM_BASE + 30: {
                AppConfig.TreeNode configs = AppConfig.loadTree("txt/StructureAppSettings.txt");
                configs.name = L("앱 환경설정");
                pushSectionByClass(Sec3SettingsSub.class, Transition.BOTTOM, configs);
                return;
            }
            case TAG_BTN_MENU:
                // 햄버거 버튼
                pushSectionByClass(Sec6Menu.class, Transition.CUSTOM, null);
                return;
            // Live view needs a loaded config; it opens media 0 in landscape.
            case TAG_BTN_MENU + 10:
                if (DeviceController.isConfigLoaded()) {
                    Intent intent = new Intent(_activity, ActivityVlc.class);
                    intent.putExtra("media", 0);
                    intent.putExtra("landscape", 1);
                    _activity.startActivity(intent);
                }
                return;
            case TAG_BTN_MENU + 20:
                if (DeviceController.isConfigLoaded()) {
                    waiter(() -> {
                        ViewUtils.runOnUiThreadDelayed(() -> {
                            pushSectionByClass(Sec2ArchiveMem.class, Transition.BOTTOM, null);
                            closeWaiter();
                        }, 2000);
                    });
                }
                return;
            case TAG_BTN_MENU + 30:
                if (DeviceController.isConfigLoaded()) {
                    if (ThemeConfig.reloadSettings) {
                        httpSetupIniForSettings();
                    } else {
                        openSettings();
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Called when the device has accepted the connect command; asks the device to start recording.
     */
    void recOn() {
        DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "rec", "on"));
        // Until the Wi-Fi password is changed (w1_nmw), a connect is followed by the default-password popup.
        if (AppConfig.getPrefInt("w1_nmw") == 0) pushSectionByClass(Sec5WifiPopup.class, Transition.CUSTOM, null);
    }
    void openSettings() {
        pushSectionByClass(Sec3Settings.class, Transition.BOTTOM, null);
    }

    /**
     * Removes a named documents subfolder and the documents directories, then finishes the
     * activity and removes its task.
     */
    void farewell() {
        AppConfig.deleteFile(AppConfig.getDocumentDir("__mzmz__"));
        AppConfig.deleteDirectories(AppConfig.getDocumentsDir());
        _activity.finishAndRemoveTask();
    }

    /**
     * Always returns true, consuming back; with a config loaded it asks first through
     * TAG_ALERT_EXIT, otherwise it exits at once.
     */
    @Override
    boolean backTapped() {
        if (DeviceController.isConfigLoaded()) {
            alert(TAG_ALERT_EXIT, L("Exit the app? |Dash cam's Wi-Fi will be turned OFF."), L("OK"), L("Cancel"));
        } else {
            farewell();
        }
        return true;
    }

    /**
     * With CommStatus on, a status request runs first; its response is applied and the config
     * fetch follows, while a failure disconnects, clears the status with null and opens
     * registration. With it off, the status is cleared and the fetch runs directly.
     */
    void httpSetup() {
        if (AppConfig.getConfigBoolean("CommStatus", false)) {

            String url = DeviceController.buildCgiUrl(DeviceController.baseUrl, "comm.cgi", "status");
            Log.d("http_msg-", url);
            TransferManager.sendRequest(url, 10, response -> {
                Log.d("http_msg-response", response);
                AppConfig.ignore(response);
                DeviceController.applyStatusResponse(response);
                httpSetupIni();
            }, error -> {
                disconnect(true);
                DeviceController.applyStatusResponse(null);
                closeWaiter_iroad();
            });

        } else {
            DeviceController.applyStatusResponse(null);
            httpSetupIni();
        }
    }

    /**
     * Starts the poll timer, then after one second requests get_all; on failure it retries once
     * after three more seconds. If the retry fails too, a saved setup file or the bundled
     * setup.ini stands in, provided the device still answers, and the saved file is uploaded to
     * the UploadUrlIni path; otherwise the comm error is shown.
     */
    void httpSetupIni() {
        DeviceController.startPollTimer();

        String url = DeviceController.buildCgiUrl(DeviceController.baseUrl, "get_all");
        Log.d("http_msg-", url);
        ViewUtils.runOnUiThreadDelayed(() -> {
            TransferManager.sendRequest(url, 10, result -> {
                httpResponseSetup(result);
            }, error -> {
                AppConfig.ignore("Attempt #1", error.getMessage());
                Log.d("http_msg-", url);
                ViewUtils.runOnUiThreadDelayed(() -> {
                    TransferManager.sendRequest(url, 10, result -> {
                        httpResponseSetup(result);
                    }, error2 -> {
                        AppConfig.ignore("Attempt #2", error2.getMessage());
                        File file = DeviceController.getSetupFile();
                        // A setup file saved earlier is preferred over the bundled default.
                        String result = file.exists() ? AppConfig.readText(file) : AppConfig.readAsset("txt/setup.ini");
                        if (result == null || !DeviceController.isConnectedToDevice()) {
                            alertCommError();
                        } else {
                            httpResponseSetup(result);
                            TransferManager.startUpload(DeviceController.buildStorageUrl(AppConfig.getConfigString("UploadUrlIni", "")), DeviceController.getSetupFile().getAbsolutePath(), null);
                        }
                    });
                }, 3000);
            });
        }, 1000);
    }

    /**
     * Refreshes the config under the waiter before opening settings, so they show the device's
     * current values; an error shows the comm error alert instead.
     */
    void httpSetupIniForSettings() {
        String url = DeviceController.buildCgiUrl(DeviceController.baseUrl, "get_all");
        Log.d("http_msg-", url);
        waiter(() -> {
            TransferManager.sendRequest(url, 10, response -> {
                Log.d("http_msg-response", response);

                applyConfigResponse(response);

                closeWaiter(this::openSettings);
            }, error -> {
                alertCommError();
            });

        });
    }

    /**
     * Applies the fetched config, then closes the waiter and redraws, which flips the card to
     * connected; it also sends connect, whose completion calls recOn, and compares the device's
     * time zone with the phone's.
     */
    void httpResponseSetup(String response) {
        Log.d("http_msg-response", response);

        applyConfigResponse(response);

        closeWaiter( this::updateInfo);
        DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "connect"), this::recOn);
        checkTimezone();
    }

    /**
     * Loads the parsed tree only when nothing is loaded or its name differs from the current
     * config's; an equal name keeps the current config as it is.
     */
    void applyConfigResponse(String response) {
        AppConfig.ignore(response);
        AppConfig.TreeNode newConfig = DeviceController.parseConfigTree(response);

        if (!DeviceController.isConfigLoaded() || !Objects.equals(newConfig.name, DeviceController.currentConfig.name)) {
            DeviceController.loadConfig(newConfig);
        }
    }

    /**
     * Compares the phone's standard offset with the device's localtime index. A missing key reads
     * as 58, whose entry is 28800000 ms (UTC+8); a phone at UTC+9 then raises TAG_ALERT_SYNC,
     * whose OK writes index 61. Indexes 4 and 5 hold the same offset, so either passes for a phone
     * at that offset.
     */
    void checkTimezone() {
        TimeZone timeZone = TimeZone.getDefault();
        int phoneOffset = timeZone.getOffset(Calendar.getInstance(timeZone).getTimeInMillis());
        int index = AppConfig.toInt(DeviceController.getConfigValue("config", "localtime", "58"));
        if (timeZone.useDaylightTime() && timeZone.inDaylightTime(new Date())) phoneOffset -= 3600000;
        if (phoneOffset != _timezone[index]) {
            alert(TAG_ALERT_SYNC, L("Starting automatic time synchronization.|Warning: The SD card could be formatted during this process.|Back up important data before proceeding."), L("OK"), L("Cancel"), 1, 1);
        }
    }
    /**
     * Starts the managed Wi-Fi connect and a one-second loop on a Handler bound to the calling
     * thread's Looper. Any previous loop is stopped first so only one runs. blackboxWifiManager
     * must already be set by initManager.
     */
    void startWifiConnect() {
        loading_count = 0;
        if (mThreadHandler != null) {
            mThreadHandler.removeCallbacksAndMessages(null);
            mThreadHandler = null;
        }
        LoadingDialog(L("Connecting the device…"));
        blackboxWifiManager.startMonitoring();
        blackboxWifiManager.startConnectThread();


        mThreadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // arg1 100 closes the dialog and, if no config is loaded, calls connect_iroad; 101
                // and 111 only close the dialog. The loop's own empty messages carry arg1 0 and
                // match no case.
                switch (msg.arg1) {
                    case 100: {
                        closeLoadingDialog();
                        if (!DeviceController.isConfigLoaded()) {
                            connect_iroad();
                        }
                        break;
                    }
                    case 111:
                    case 101: {
                        closeLoadingDialog();
                        break;
                    }
                }

                // The count rises once per tick only while no config is loaded; past 60, about a
                // minute, the dialog closes and the loop stops re-posting. Once a config loads the
                // count stops rising, and the loop keeps ticking until mThreadHandler is cleared.
                if (!DeviceController.isConfigLoaded())      loading_count++;
                if (loading_count > 60) {
                    closeLoadingDialog();
                    return;
                }
                // Re-posting checks mThreadHandler, so clearing it in alertReturned ends the loop
                // at the next tick.
                if (mThreadHandler != null) mThreadHandler.sendEmptyMessageDelayed(0, 1000);
            }
        };
        // The first tick comes one second after the start.
        mThreadHandler.sendEmptyMessageDelayed(0, 1000);
    }

    // 로딩카운트
    int loading_count;

    /**
     * Asks to enable location; OK opens the system location settings through
     * TAG_ALERT_LOCATION_SETTING.
     */
    void locationCheckHome() {
        alert(TAG_ALERT_LOCATION_SETTING, L("Location service use (required)|Please activate location service to connect dash cam Wi-Fi."), L("OK"), L("Cancel"));
    }

    /**
     * Keeps an existing manager, otherwise reuses the shared instance from peekInstance, and
     * creates one with the activity only when neither exists.
     */
    void initManager() {
        if(blackboxWifiManager == null){
            blackboxWifiManager = WifiConnectionManager.peekInstance();
        }
        if(blackboxWifiManager == null){
            blackboxWifiManager = WifiConnectionManager.getInstance(_activity);    // 블랙박스 와이파이 제어 매니저 생성
        }
    }
}
