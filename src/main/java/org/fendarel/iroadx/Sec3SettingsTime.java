/*
 * Builds a settings screen with three modes chosen by _obj: a null _obj edits the full date, time
 * and optional GMT zone; "current_time" edits an hour and minute that are synced to the device;
 * any other value edits the auto-reboot time. init draws value columns through drawValue and
 * addButton, tagging each column so buttonTapped can recover its field index. buttonTapped changes
 * the shared state (_time, _timeZoneOffset, _hour, _min, _timeHour) and calls updateTime to
 * relabel the columns and animate the tapped face. backTapped saves or confirms the edits, and
 * alertReturned runs the chained sync requests.
 */
package org.fendarel.iroadx;

import androidx.annotation.Keep;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen section whose layout and behaviour depend on _obj being null, "current_time", or anything
 * else.
 */
@Keep
public class Sec3SettingsTime extends Section {

    /**
     * Holds style options read from AppConfig and shared by every instance of this screen.
     */
    static abstract class TimeSettings {
        /**
         * Once set, later loadSettings calls return at once, so config changes after the first
         * load are not picked up.
         */
        static boolean initialized;
        static boolean wideList;
        static boolean gmtEnabled;
        static boolean titleBold;
        static int buttonStyle;
        static int buttonTapColor;
        /**
         * Vertical offset of the shadow panel under each button face; nonzero only when the tap
         * color is the accent color.
         */
        static float tapInset;

        /**
         * Reads each style key once, with the defaults given here when a key is absent.
         */
        static void loadSettings() {
            if (initialized) return;
            initialized = true;

            wideList = "wide".equals(AppConfig.getConfig("ListStyle"));
            titleBold = AppConfig.getConfigBoolean("ListTitleBold", true);

            buttonStyle = AppConfig.getConfigInt("SettingsTimeButtonStyle", 1);
            buttonTapColor = AppConfig.getConfigColor("SettingsTimeButtonTapColor", DeviceController.accentColor);
            gmtEnabled = AppConfig.getConfigBoolean("TimeGMT", false);

            // For example, if buttonTapColor matches accentColor and scaledDensity is 3, the
            // shadow sits 3 units below the face; any other tap color sets the offset to 0.
            tapInset = (buttonTapColor == DeviceController.accentColor ? AppConfig.scaledDensity : 0);
        }
    }

    /**
     * Panel under the title area that holds every value column; updateTime searches it for views
     * by tag.
     */
    ViewGroup _viewGroup;
    /**
     * Date and time being edited when _obj is null; buttonTapped replaces it on each step, and
     * backTapped stores it.
     */
    Date _time = new Date();
    /**
     * Whole-hour GMT offset, edited in the range -12 to 12.
     */
    int _timeZoneOffset;
    int _hour;
    int _min;
    /**
     * Reboot time packed as hour*100 + minute, for example 2330 for 23:30.
     */
    int _timeHour;
    Timer _timerContinuously;
    /**
     * View held down by a long press; the repeat timer taps it until touchUp clears it.
     */
    View _viewTapped;

    /**
     * Tag of each column's text label, set in drawValue and looked up in updateTime.
     */
    static final int TAG_LABEL = 10;
    /**
     * Face tags let animateTapped find the up or down face; the TAG_BUTTON values are what
     * buttonTapped receives.
     */
    static final int TAG_FACE_UP = 20;
    static final int TAG_FACE_DOWN = 30;
    static final int TAG_BUTTON_UP = 40;
    static final int TAG_BUTTON_DOWN = 50;
    static final int TAG_ALERT_DISCONNECTION = 60;
    static final int TAG_ALERT_SYNC = 70;
    static final int TAG_ALERT_COMM_ERROR = 80;

    /**
     * A column is tagged TAG_BASE_DATE plus its field index: 0 to 6 for year, month, day, hour,
     * minute, second and zone, or 11 and 12 for hour and minute in the other two modes.
     */
    static final int TAG_BASE_DATE = 1000;
    /**
     * The back button panel takes this tag and its touch area takes TAG_BTN_BACK + 1, which
     * buttonTapped checks.
     */
    static final int TAG_BTN_BACK = 3000;

    int[] _timezone = {-43200000, -39600000, -36000000, -32400000, -28800000, -28800000, -25200000, -25200000,
            -25200000, -21600000, -21600000, -21600000, -18000000, -18000000, -14400000, -14400000, -14400000,
            -14400000, -10800000, -10800000, -10800000, -10800000, -10800000, -7200000, -3600000, -3600000, 0, 0,
            3600000, 3600000, 3600000, 3600000, 3600000, 7200000, 7200000, 7200000, 7200000, 7200000, 7200000, 7200000,
            7200000, 7200000, 10800000, 10800000, 12600000, 14400000, 14400000, 14400000, 14400000, 16200000, 18000000,
            18000000, 19800000, 21600000, 21600000, 23400000, 25200000, 25200000, 28800000, 28800000, 28800000,
            32400000, 32400000, 36000000, 36000000, 36000000, 36000000, 39600000, 43200000, 43200000, 46800000};

    @Override
    void init() {
        super.init();

        TimeSettings.loadSettings();

        // Content panel starts 190 units down, below the title bar, and fills the rest of the
        // height.
        ViewGroup viewGroup = _viewGroup = ViewUtils.addColorPanel(_v, 0, 190, _w, _h - 190, 0xfff7f8f8);

        float mediumTextSize = AppConfig.textSize * 1.5f;
        float mediumButtonHeight = AppConfig.baseSize * 3.5f;
        // Button style 1 indents the list by smallSize on each side.
        float offsetX = (TimeSettings.buttonStyle == 1 ? AppConfig.smallSize : 0);
        float listWidth = _w - offsetX * 2;
        // Three columns share the list width less two minSize gaps; columnWidth and columnWidth2
        // are the plain thirds and quarters used to place column centers.
        float btnWidth3 = (listWidth - AppConfig.minSize * 2) / 3;
        float columnWidth = listWidth / 3;
        float rectRound = AppConfig.baseSize * 0.5f;
        float btnWidth4 = (listWidth - AppConfig.minSize * 2) / 4;
        float columnWidth2 = listWidth / 4;
        // Vertical position of the ":" separators, scaled to the button height for each style.
        float _yColon = mediumButtonHeight * (TimeSettings.buttonStyle == 1 ? 0.14f : 0.42f);
        int color = (TimeSettings.buttonStyle == 1 ? DeviceController.lightColor : 0);

        // Clears earlier children so that calling init again does not stack a second layout.
        viewGroup.removeAllViews();

        if (_obj == null) {
            // A time already picked in an earlier visit, if present, takes priority over the
            // current clock.
            if (DeviceController.pendingTime != null) _time = DeviceController.pendingTime;
            Calendar cal = Calendar.getInstance();
            cal.setTime(_time);
            // getOffset gives milliseconds, and integer division keeps whole hours, so +5:30
            // (19800000 ms) becomes 5.
            _timeZoneOffset = TimeZone.getDefault().getOffset(cal.getTimeInMillis()) / (1000 * 60 * 60);

            View viewDate = ViewUtils.addSingleLineText(_viewGroup, Section.L("현재 날짜"),
                    AppConfig.smallSize * (TimeSettings.wideList ? 1 : 1.5f), AppConfig.smallSize,
                    TimeSettings.titleBold ? AppConfig.textSize : AppConfig.mediumTextSize,
                    TimeSettings.titleBold ? DeviceController.darkestColor : DeviceController.midLightColor, 0);
            float yDate = ViewUtils.getViewBottom(viewDate) + AppConfig.minSize;
            ViewGroup viewDateTime = ViewUtils.addRoundedPanel(_viewGroup, offsetX, yDate, listWidth, mediumButtonHeight, rectRound, color);
            // The multipliers 0.55, 1.5 and 2.45 place the column centers a little inside the
            // thirds so the outer columns stay clear of the panel edge.
            drawValue(viewDateTime, columnWidth * 0.55f, btnWidth3, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 0, false); // year
            drawValue(viewDateTime, columnWidth * 1.5f, btnWidth3, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 1, false); // month
            drawValue(viewDateTime, columnWidth * 2.45f, btnWidth3, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 2, false); // day

            View viewTime = ViewUtils.addSingleLineText(_viewGroup, Section.L("현재 시간"),
                    AppConfig.smallSize * (TimeSettings.wideList ? 1 : 1.5f), ViewUtils.getViewBottom(viewDateTime) + AppConfig.smallSize * 2,
                    TimeSettings.titleBold ? AppConfig.textSize : AppConfig.mediumTextSize,
                    TimeSettings.titleBold ? DeviceController.darkestColor : DeviceController.midLightColor, 0);
            float yTime = ViewUtils.getViewBottom(viewTime) + AppConfig.minSize;
            ViewGroup viewTimeGmt = ViewUtils.addRoundedPanel(_viewGroup, offsetX, yTime, listWidth, mediumButtonHeight, rectRound, color);

            // With GMT on, the time row uses quarters: the zone column goes first and hour, minute
            // and second shift right.
            if (TimeSettings.gmtEnabled) {
                drawValue(viewTimeGmt, columnWidth2 * 1.525f, btnWidth4, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 3, false); // hour
                drawValue(viewTimeGmt, columnWidth2 * 2.475f, btnWidth4, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 4, false); // min
                drawValue(viewTimeGmt, columnWidth2 * 3.425f, btnWidth4, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 5, false); // sec
                // The zone label is drawn smaller because "GMT+12" is wider than two digits.
                drawValue(viewTimeGmt, columnWidth2 * 0.575f, btnWidth4, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 6, true); // time zone
                ViewUtils.addSingleLineText(viewTimeGmt, ":", columnWidth2 * 2, _yColon, mediumTextSize, DeviceController.midDarkColor, 0); // hour : min
                ViewUtils.addSingleLineText(viewTimeGmt, ":", columnWidth2 * 2.95f, _yColon, mediumTextSize, DeviceController.midDarkColor, 0); // min : sec
                // This array has 7 entries, so updateTime also labels the zone column at index 6.
                updateTime(new int[]{cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), _timeZoneOffset}, -1, -1);
            } else {
                drawValue(viewTimeGmt, columnWidth * 0.55f, btnWidth3, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 3, false); // hour
                drawValue(viewTimeGmt, columnWidth * 1.5f, btnWidth3, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 4, false); // min
                drawValue(viewTimeGmt, columnWidth * 2.45f, btnWidth3, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 5, false); // sec
                ViewUtils.addSingleLineText(viewTimeGmt, ":", columnWidth * 1.025f, _yColon, mediumTextSize, DeviceController.midDarkColor, 0); // hour : min
                ViewUtils.addSingleLineText(viewTimeGmt, ":", columnWidth * 1.975f, _yColon, mediumTextSize, DeviceController.midDarkColor, 0); // min : sec
                // This array has only 6 entries, so no zone label is looked up.
                updateTime(new int[]{cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)}, -1, -1);
            }
        }
        else if (_obj == "current_time") {
            Calendar cal = Calendar.getInstance();
            // The picker starts from the phone's current hour and minute, not from any saved
            // value.
            _hour = cal.get(Calendar.HOUR_OF_DAY);
            _min = cal.get(Calendar.MINUTE);

            DeviceController.drawLongTitleBar(this, Section.L("Current Time"));

            ViewGroup viewDateTime = ViewUtils.addRoundedPanel(_viewGroup, offsetX, AppConfig.smallSize, listWidth, mediumButtonHeight, rectRound, color);

            // Two columns each get half of the list width less two gaps.
            float columnWidth3 = (listWidth - AppConfig.minSize * 2) / 2;

            drawValue(viewDateTime, columnWidth * 0.8f, columnWidth3, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 11, false); // hour
            drawValue(viewDateTime, columnWidth * 2.25f, columnWidth3, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 12, false); // min
            // Passing null is allowed here because this branch of updateTime reads _hour and _min
            // instead of vals.
            updateTime(null, -1, -1);
        }
        else {
            DeviceController.drawLongTitleBar(this, Section.L("Rebooting Time"));

            // The stored value uses the HHMM packing, and "300" gives 3:00 when the key is
            // missing.
            _timeHour = AppConfig.toInt(DeviceController.getConfigValue("config", "auto_reboot_hour", "300"));

            View viewTime = ViewUtils.addSingleLineText(_viewGroup, Section.L("Rebooting Time"),
                    AppConfig.smallSize * (TimeSettings.wideList ? 1 : 1.5f), AppConfig.smallSize,
                    TimeSettings.titleBold ? AppConfig.textSize : AppConfig.mediumTextSize,
                    TimeSettings.titleBold ? DeviceController.darkestColor : DeviceController.midLightColor, 0);
            float yTime = ViewUtils.getViewBottom(viewTime) + AppConfig.minSize;
            ViewGroup viewTimeGmt = ViewUtils.addRoundedPanel(_viewGroup, offsetX, yTime, listWidth, mediumButtonHeight, rectRound, color);

            float columnWidth3 = (listWidth - AppConfig.minSize * 2) / 2;

            drawValue(viewTimeGmt, columnWidth * 0.8f, columnWidth3, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 11, false); // hour
            drawValue(viewTimeGmt, columnWidth * 2.25f, columnWidth3, mediumButtonHeight, mediumTextSize, TAG_BASE_DATE + 12, false); // min
            updateTime(null, -1, -1);
        }

        // Runs in every mode, so each layout gets the back button.
        updateBackButtons();
    }

    // Refreshes the value labels and animates the face of the tapped button
    @SuppressLint("DefaultLocale")
    void updateTime(int[] vals, int modified, int tappedButton) {
        // vals index i selects both the column (TAG_BASE_DATE + i) and the format string, so the
        // array order must match the column tags.
        if (_obj == null) {
            // The formats zero-pad the year to 4 digits and the other fields to 2, and the zone
            // has no padding.
            String[] dateFormat = {" %s%04d.", " %s%02d.", " %s%02d.", "%s%02d", "%s%02d", "%s%02d", "GMT%s%d"};

            for (int i = 0; i < vals.length; i++) {
                ViewGroup viewDate = (ViewGroup) _viewGroup.findViewWithTag(TAG_BASE_DATE + i);
                if (viewDate != null) {
                    String tempText = "";
                    // Only the zone gets an explicit "+", since %d already prints "-", so 9 shows
                    // "GMT+9" and -5 shows "GMT-5".
                    if (i >= 6 && vals[i] >= 0) tempText = "+";
                    // Calendar months count from 0, so a stored month of 0 is shown as 01.
                    ViewUtils.setTagTextAligned(viewDate, TAG_LABEL,
                            String.format(dateFormat[i], tempText, i == 1 ? (vals[i] + 1) : vals[i]),
                            1);

                    // Only the column whose index matches modified flashes; init passes -1, so
                    // nothing animates on first draw.
                    if (i == modified) animateTapped(viewDate, tappedButton);
                }
            }
        }
        else if (_obj == "current_time") {
            ViewGroup viewHour = (ViewGroup) _viewGroup.findViewWithTag(TAG_BASE_DATE + 11);
            // Korean adds a localized unit suffix, and other languages show the bare hour with no
            // padding.
            ViewUtils.setTagTextAligned(viewHour, TAG_LABEL,
                    AppConfig.language.equals("ko") ? (_hour + Section.L("시")) : AppConfig.language.equals("ja") ? (_hour + "") : (_hour + ""),
                    1);
            if (modified == 11) animateTapped(viewHour, tappedButton);

            ViewGroup viewMin = (ViewGroup) _viewGroup.findViewWithTag(TAG_BASE_DATE + 12);
            // Outside Korean, minutes below 10 are padded, so 5 shows "05".
            ViewUtils.setTagTextAligned(viewMin, TAG_LABEL,
                    AppConfig.language.equals("ko") ? (_min + Section.L("분")) : AppConfig.language.equals("ja") ? (_min > 9 ? _min + "" : "0" + _min) : (_min > 9 ? _min + "" : "0" + _min),
                    1);
            if (modified == 12) animateTapped(viewMin, tappedButton);
        }
        else {
            ViewGroup viewTime = (ViewGroup) _viewGroup.findViewWithTag(TAG_BASE_DATE + 10);
            // Unpacks HHMM, so 2330 gives hour 23 and minute 30.
            int hour = _timeHour / 100;
            int min = _timeHour % 100;

            ViewGroup viewHour = (ViewGroup) _viewGroup.findViewWithTag(TAG_BASE_DATE + 11);
            ViewUtils.setTagTextAligned(viewHour, TAG_LABEL,
                    AppConfig.language.equals("ko") ? (hour + Section.L("시")) : AppConfig.language.equals("ja") ? (hour + "") : (hour + ""),
                    1);
            if (modified == 11) animateTapped(viewHour, tappedButton);

            ViewGroup viewMin = (ViewGroup) _viewGroup.findViewWithTag(TAG_BASE_DATE + 12);
            ViewUtils.setTagTextAligned(viewMin, TAG_LABEL,
                    AppConfig.language.equals("ko") ? (min + Section.L("분")) : AppConfig.language.equals("ja") ? (min > 9 ? min + "" : "0" + min) : (min > 9 ? min + "" : "0" + min),
                    1);
            if (modified == 12) animateTapped(viewMin, tappedButton);
        }
    }

    /**
     * Builds one value column: a label plus up and down buttons inside a panel centered on x,
     * tagged fieldTag at the end.
     */
    void drawValue(ViewGroup viewGroup, float x, float width, float height, float textSize, int fieldTag, boolean smallLabel) {
        // Default layout: label at 43% of the height, up button at 19% and down at 81%; style 1
        // moves the label to 15% and the up button to 49%.
        float offsetY = height * 0.43f;
        float upRatio = 0.19f;
        float panelWidth = 0.95f;
        float centerX = width / 2;

        if (TimeSettings.buttonStyle == 1) {
            offsetY = height * 0.15f;
            upRatio = 0.49f;
            panelWidth = 0.87f;
        }

        // The column panel is placed so that x is its horizontal center.
        ViewGroup viewRoot = ViewUtils.addColorPanel(viewGroup, x - centerX, 0, width, height, 0);

        // smallLabel shrinks the label to 80% and moves it down by a tenth of the text size.
        if (smallLabel) {
            offsetY += textSize * 0.1f;
            textSize *= 0.8f;
        }
        ViewUtils.addSingleLineText(viewRoot, "", centerX, offsetY, textSize, DeviceController.midDarkColor, 1)
                .setTag(TAG_LABEL);

        float downY = height * 0.81f;
        float upY = height * upRatio;
        // Buttons are narrower than the column, 95% or 87% for style 1, and this runs after the
        // label so the label keeps its full centered position.
        width *= panelWidth;

        addButton(viewRoot, centerX, downY, width, height, DeviceController.buttonDownImage, R.drawable.btn_down, TAG_FACE_DOWN, TAG_BUTTON_DOWN);
        addButton(viewRoot, centerX, upY, width, height, DeviceController.buttonUpImage, R.drawable.btn_up, TAG_FACE_UP, TAG_BUTTON_UP);
        viewRoot.setTag(fieldTag);
    }

    /**
     * value tags the face so animateTapped can find it, and tapped is the tag buttonTapped
     * receives for the touch.
     */
    void addButton(ViewGroup viewGroup, float x, float y, float width, float height, String imageUrl, int resId, int value, int tapped) {
        float ratio = 0.33f;
        float cornerRadius = 0.25f;
        if (TimeSettings.buttonStyle == 1) {
            ratio = 0.28f;
            cornerRadius = 0.5f;
        }

        // With style 1 and a height of 100, the button is 28 high with a corner radius of 14,
        // which is a full pill shape.
        float btnHeight = height * ratio;
        float cornerR = btnHeight * cornerRadius;

        // 버튼 쉐도우 영역
        float rectY = y - btnHeight * 0.5f;
        // Shadow panel in the tap color drawn first, shifted down by tapInset so it shows beneath
        // the face.
        ViewUtils.addRoundedPanel(viewGroup, x - width / 2, rectY + TimeSettings.tapInset, width, btnHeight, cornerR, TimeSettings.buttonTapColor);
        // 버튼 Face 영역
        ViewGroup viewFace = ViewUtils.addRoundedPanel(viewGroup, x - width / 2, rectY, width, btnHeight, cornerR, DeviceController.lightColor);

        float iconSize = height * 0.05f;
        // Tries the configured image first and falls back to the bundled drawable when loading or
        // adding it returns null.
        if (ViewUtils.addScaledImageBitmap(viewGroup, AppConfig.loadBitmap(imageUrl), x, y, iconSize) == null)
            ViewUtils.addScaledImageResource(viewGroup, resId, x, y, iconSize);

        viewFace.setTag(value);
        // The touch area extends minSize beyond the face and sends taps to this section.
        ViewUtils.addButtonAround(viewFace, tapped, AppConfig.minSize, 0, this, false);

    }

    void updateBackButtons() {
        // The empty string and the 0 are ignored by updateCenterButton_.
        updateCenterButton_(TAG_BTN_BACK, "", R.drawable.iconset_menu_back, DeviceController.menuBackArrowImage, 0);
    }

    void updateCenterButton_(int center, String prevNext, int btnRes, String btnUrl, int dstCenter) {
        float btnHeight = AppConfig.smallSize;
        float btnWidth = btnHeight;
        float off = btnHeight / 2;

        // Removes any earlier back button and its touch area first, so repeated calls leave only
        // one.
        ViewUtils.removeViewsByTag(_v, center);
        ViewUtils.removeViewsByTag(_v, center + 1);
        float panelX = AppConfig.smallSize;
        // Right-to-left languages move the button to the right edge, and it is rotated 180 degrees
        // below so the arrow points the other way.
        if (AppConfig.isRtlLanguage()) panelX = _w - btnWidth * 2;
        ViewGroup viewRoot = ViewUtils.addColorPanel(_v, panelX, btnHeight, btnWidth, btnHeight * 2, 0);
        viewRoot.setTag(center);
        ViewUtils.addButtonAround(viewRoot, center + 1, 0, 0, this, false);

        if (ViewUtils.addScaledImageBitmap(viewRoot, AppConfig.loadBitmap(btnUrl), off, off, btnHeight) == null)
            ViewUtils.addScaledImageResource(viewRoot, btnRes, off, off, btnHeight);

        if (AppConfig.isRtlLanguage()) viewRoot.setRotation(-180);
    }

    /**
     * Fades the face of the tapped button from invisible to opaque over 200 ms as tap feedback.
     */
    void animateTapped(ViewGroup v, int tapped) {
        float alpha = 0;
        int face = tapped == TAG_BUTTON_UP ? TAG_FACE_UP : TAG_FACE_DOWN;
        View viewFace = v.findViewWithTag(face);

        viewFace.setAlpha(alpha);
        viewFace.animate().withLayer().alpha(1).setDuration(200);
    }

    @Override
    void buttonTapped(View btn) {
        if (btn == null) return;
        // The tag is cast to Integer, so any view passed here must carry an Integer tag.
        int id = (Integer) btn.getTag();

        // There is no return after onBackPressed; the check below then exits because the back tag
        // is neither up nor down.
        if ((Integer) btn.getTag() == TAG_BTN_BACK + 1) {
            onBackPressed();
        }

        if (id != TAG_BUTTON_UP && id != TAG_BUTTON_DOWN) return;

        // The tapped view's parent is taken as the column panel, whose tag minus TAG_BASE_DATE
        // gives the field index.
        View val = (View) btn.getParent();
        int tag = (Integer) val.getTag() - TAG_BASE_DATE;

        int step = (id == TAG_BUTTON_UP ? 1 : -1);

        if (_obj == null) {
            // Limits per field in vals order; the zone spans -12 to 12 and the day minimum is 1.
            int[] maxVals = {9999, 11, 31, 23, 59, 59, 12};
            int[] minVals = {0, 0, 1, 0, 0, 0, -12};
            Calendar cal = Calendar.getInstance();
            cal.setTime(_time);

            int[] vals = {
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DATE),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND),
                    _timeZoneOffset
            };

            // Fields other than the day wrap at their limits, so minute 59 plus one becomes 0
            // without carrying into the hour, and month 11 plus one becomes 0 without changing the
            // year.
            vals[tag] += step;
            if (tag != 2) {
                if (vals[tag] < minVals[tag]) vals[tag] = maxVals[tag];
                else if (vals[tag] > maxVals[tag]) vals[tag] = minVals[tag];
            }
            // Setting day 1 of the new year and month lets getActualMaximum give that month's
            // length before the day is checked.
            cal.set(vals[0], vals[1], 1);
            int maxDate = cal.getActualMaximum(Calendar.DATE);
            // A tapped day past the end wraps to 1, while a month or year change clamps the day,
            // so March 31 moved down one month becomes February 28 in a non-leap year.
            if (vals[2] > maxDate) vals[2] = (tag == 2 ? minVals[2] : maxDate);
            else if (vals[2] < minVals[2]) vals[2] = maxDate;

            // Calendar.getInstance keeps its current milliseconds, and only the six fields are
            // overwritten here.
            cal.set(vals[0], vals[1], vals[2], vals[3], vals[4], vals[5]); // milliseconds 무시
            _time = cal.getTime(); // int -> date 시간 반영
            _timeZoneOffset = vals[6];

            updateTime(vals, tag, id);
        }
        else if (_obj == "current_time") {
            if (tag == 11) {
                // Hour and minute stop at their limits here rather than wrapping: 23 stays 23 on
                // up and 0 stays 0 on down.
                if (id == TAG_BUTTON_UP && _hour < 23) _hour += step;
                else if (id == TAG_BUTTON_DOWN && _hour > 0) _hour += step;
            }
            else if (id == TAG_BUTTON_UP && _min < 59) _min += step;
            else if (id == TAG_BUTTON_DOWN && _min > 0) _min += step;
            updateTime(null, tag, id);
        }
        else {
            if (tag == 11) {
                // Steps the hour by adding 100 to the packed value.
                _timeHour += step * 100;
                if (_timeHour < 0) _timeHour = 2300;
                // Wrapping discards the minutes, so 2345 plus one hour becomes 0 (00:00), and 0045
                // minus one becomes 2300.
                if (_timeHour > 2359) _timeHour = 0;
            }
            else if (tag == 12) {
                int hour = _timeHour / 100;
                int min = _timeHour % 100;
                min += step;
                // Minutes wrap within the hour without carrying, so 59 plus one gives 0 and the
                // hour is unchanged.
                if (min < 0) min = 59;
                if (min > 59) min = 0;
                _timeHour = hour * 100 + min;
            }
            updateTime(null, tag, id);
        }
    }

    @Override
    boolean backTapped() {
        if (_obj == null) { // Setting a date/time
            // The chosen time is only kept in DeviceController here; init reads it on the next
            // visit.
            DeviceController.pendingTime = _time;
            // The zone is stored as 12 minus the offset, so GMT+9 saves 3 and GMT-12 saves 24.
            if (TimeSettings.gmtEnabled) DeviceController.setConfigValue("config",
                    "time_zone", 12 - _timeZoneOffset);
        }
        else if (_obj == "current_time") {
            // Builds zero-padded "HH:mm", so 7 and 5 give "07:05", to match shownPhoneTime.
            String tempTime = (_hour > 9 ? _hour : "0" + _hour) + ":" + (_min > 9 ? _min : "0" + _min); // "HH:mm"
            // If the picked time equals the displayed phone time, no sync alert is shown and the
            // method falls through to the save path.
            if (!DeviceController.shownPhoneTime.equalsIgnoreCase(tempTime)) {
                alert(TAG_ALERT_SYNC, Section.L("Starting automatic time synchronization.|Warning: The SD card could be formatted during this process.|Back up important data before proceeding."),
                        Section.L("OK"), Section.L("Cancel"), 1, 1);
                return true;
            }
        }
        else {
            DeviceController.setConfigValue("config", "auto_reboot_hour", _timeHour);
        }

        Sec3SettingsSub parentSection = (Sec3SettingsSub) Section.getSectionByClass(Sec3SettingsSub.class);
        if (parentSection != null) parentSection.updateList();

        return false;
    }

    @Override
    void alertReturned(int tag, boolean isYes, boolean dismissed) {
        // A "no" answer to any alert leaves the screen.
        if (!isYes) {
            pop();
            return;
        }

        if (tag == TAG_ALERT_DISCONNECTION) {
            DeviceController.disconnectHomeSection();
        }
        else if (tag == TAG_ALERT_SYNC) { // 시간동기 호출
            // Sets the device time, then the steps below run only if the config file write
            // succeeds.
            DeviceController.setDeviceTime(_hour, _min);
            if (AppConfig.writeFile(AppConfig.getDocumentFile(AppConfig.getConfig("SetupUrl")), DeviceController.currentConfig.name)) {
                // First request turns recording off; only on its success is the full setup frame
                // sent with set_all.
                String tempUrl = DeviceController.buildCgiUrl(DeviceController.baseUrl, "rec", "off");
                waiter(() -> TransferManager.sendRequest(tempUrl, 10, tempData -> {
                    String tempUrl2 = DeviceController.buildCgiUrl(DeviceController.baseUrl, "set_all",
                            "setup=" + DeviceController.buildConfigFrame(DeviceController.currentConfig));
                    // On final success the saved time is cleared and the screen closes; either
                    // request failing shows the communication error alert.
                    TransferManager.sendRequest(tempUrl2, 10, tempData2 -> { DeviceController.clearSavedTime(); closeWaiter(this::pop); }, error2 -> closeWaiter(this::alertCommError));
                }, error -> closeWaiter(this::alertCommError)));
            }
        }
        else if (tag == TAG_ALERT_COMM_ERROR) {
            Sec3SettingsSub parentSection = (Sec3SettingsSub) Section.getSectionByClass(Sec3SettingsSub.class);
            // Marks the parent to pop as well, so the user leaves the settings stack after the
            // disconnect.
            if (parentSection != null) parentSection._shouldPop = true;
            DeviceController.disconnectHomeSection();
            pop();
        }
    }

    void alertCommError() {
        // Closes any open waiter before showing the error alert, so the alert is not hidden behind
        // it.
        closeWaiter(() -> alert(TAG_ALERT_COMM_ERROR, Section.L("Connection is unstable. Please try again later."), Section.L("OK")));
    }

    void disconnectAlert() {
        alert(TAG_ALERT_DISCONNECTION, Section.L("Dash cam has been disconnected. Returning to the home screen."), Section.L("OK"));
    }

    @Override
    void touchUp() {
        // Lifting the finger stops the repeat and clears the held view, ending the long-press
        // auto-step.
        cancelTimerContinuously();
        _viewTapped = null;
    }

    @Override
    boolean longTapped(View v) {
        _viewTapped = v;
        startTimerContinuously();
        // Returns false after starting the repeat.
        return false;
    }

    // 시간설정 및 현재시간설정 처리함수
    void startTimerContinuously() {
        // Cancels any earlier timer first, so only one repeat timer runs at a time.
        cancelTimerContinuously();
        _timerContinuously = new Timer();
        // Fires at once and then every 100 ms on a background thread, so each tap is posted to the
        // UI thread before it changes views.
        _timerContinuously.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checks _viewTapped on each tick, so a cleared view stops the taps even before
                // the timer is cancelled.
                if (_viewTapped != null) ViewUtils.runOnUiThread(this::tapRepeatedly);
            }

            void tapRepeatedly() {
                buttonTapped(_viewTapped);
            }
        }, 0, 100);
    }

    void cancelTimerContinuously() {
        if (_timerContinuously != null) {
            // The timer's thread ends after cancel, so a new Timer is needed for the next long
            // press.
            _timerContinuously.cancel();
            _timerContinuously = null;
        }
    }
}
