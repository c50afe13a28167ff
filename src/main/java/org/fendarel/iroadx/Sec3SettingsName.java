/*
 * Lets the user edit one text setting, the driver name or the license plate, depending on whether
 * _obj is the "NAME" or the "CAR" string. init draws the title bar and reads the stored value,
 * then builds a scroll area, the back and OK buttons, and the edit field through updateList. An
 * input filter admits only ASCII letters and digits. OK writes the text back under the same config
 * key and refreshes Sec3SettingsInfo; back only refreshes Sec3SettingsSub; both then leave through
 * onBackPressed.
 */
package org.fendarel.iroadx;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Keep
public class Sec3SettingsName extends Section
{
    static final int TAG_VIEW_MENU_BASE = 2000;
    static final int TAG_BTN_MENU_BASE = 1000;

    /**
     * Buttons are registered with their tag plus one, and their surrounding panel with the plain
     * tag, so handlers compare against these values plus one.
     */
    static final int TAG_EDIT_CLEAR = 100;
    static final int TAG_ALERT_DISCONNECTION = 60;
    static final int TAG_ITEM_TAPPED = 40;
    static final int TAG_BTN_OK = 50;
    static final int TAG_ACTION_SET_TIME = 500;
    static final int TAG_BTN_BACK = 3000;

    /**
     * Read by enterForeground, where a pending pop takes precedence over a pending list refresh.
     */
    boolean _shouldPop;
    boolean _shouldUpdate;

    /**
     * Stored value read in init; each updateList call puts it back into the field, so a rebuild
     * discards unsaved typing.
     */
    String _value;
    AlertEditText _etText;
    Button _etCloseBtn;

    List<String> _list;
    ViewGroup _viewGroup;
    /**
     * Reused for the content panel; its height starts at 0 and is set by each updateList call.
     */
    FrameLayout.LayoutParams _params;

    int list_size;

    @Override
    void actionSheetReturned(int tag, String selectedButtonTitle)
    {
        switch (tag)
        {
            case Sec3SettingsName.TAG_ACTION_SET_TIME:
                // Titles are matched against the same localized strings, so a different L lookup
                // would match neither branch.
                if (selectedButtonTitle.equals(Section.L("시간 수정")))
                {
                    Section.pushSectionByClass(Sec3SettingsTime.class, Section.Transition.RIGHT, null);
                }
                else if (selectedButtonTitle.equals(Section.L("수동 설정 취소")))
                {
                    DeviceController.pendingTime = null;
                    updateList();
                }
                break;
        }
    }

    @Override
    boolean backTapped()
    {
        Sec3SettingsSub sec = (Sec3SettingsSub)getSectionByClass(Sec3SettingsSub.class);
        if (sec != null)
        {
            sec.updateList();
        }

        // Returns false in every case, after refreshing the parent list if it is still on the
        // stack.
        return false;
    }

    @Override
    void buttonTapped(View sender)
    {
        // Back leaves without saving; only OK below writes the field's text.
        if ((Integer)sender.getTag() == Sec3SettingsName.TAG_BTN_BACK + 1)
        {
            ViewUtils.hideKeyboard();

            Sec3SettingsSub sec = (Sec3SettingsSub)getSectionByClass(Sec3SettingsSub.class);
            if (sec != null)
            {
                sec.updateList();
            }

        }
        else if ((Integer)sender.getTag() == Sec3SettingsName.TAG_BTN_OK + 1)
        {
            // OK
            ViewUtils.hideKeyboard();

            Editable e = _etText.getText();
            if (_obj== "NAME")
            {
                // A null Editable saves nothing, but the section still closes.
                if (e != null)
                    DeviceController.setConfigValue("config", "NAME", e.toString());
            }
            else if (_obj== "CAR")
            {
                if (e != null)
                    DeviceController.setConfigValue("config", "CAR", e.toString());
            }
            Sec3SettingsInfo sec = (Sec3SettingsInfo) getSectionByClass(Sec3SettingsInfo.class);
            if (sec!= null)
                sec.updateList();
        }
        else
        {
            // Clearing, like any unrecognised tag, returns before onBackPressed so the editor
            // stays open.
            if ((Integer)sender.getTag() ==  Sec3SettingsName.TAG_EDIT_CLEAR + 1)
            {
                _etText.setText("");
            }
            // Clearing the field (or any other tag) keeps this section open
            return;
        }

        onBackPressed();
    }

    void disconnectAlert()
    {
        alert(Sec3SettingsName.TAG_ALERT_DISCONNECTION, Section.L("Dash cam has been disconnected. Returning to the home screen."), Section.L("OK"));
    }

    @Override
    void enterForeground()
    {
        if (_shouldPop)
        {
            // Taps are blocked for the 400 ms before the pop so nothing reacts in the meantime.
            _tappable = false;
            ViewUtils.runOnUiThreadDelayed(this::pop, 400);
        }
        else if (_shouldUpdate)
        {
            _shouldUpdate = false;
            updateList();
        }
    }

    @Override
    void init()
    {
        super.init();
        // Loads the shared list-style flags on the first init only.
        Sec3SettingsName.ListStyleCache.load();
        _list = new ArrayList<>();

        //SCROLLVIEW
        ScrollView scroll = new ScrollView(Section._activity);

        if (_obj == "NAME")
        {
            DeviceController.drawLongTitleBar(this, Section.L("Driver"));
            _value = DeviceController.getConfigValue("config", "NAME", "");
        }
        else if (_obj == "CAR")
        {
            DeviceController.drawLongTitleBar(this, Section.L("License Plate No."));
            _value = DeviceController.getConfigValue("config", "CAR", "");
        }

        scroll.setBackgroundColor(0xFFF7F8F8);
        // The scroll view starts 100 below the top bar and fills the rest, e.g. _h 1000 with a 200
        // bar gives y 300 and height 700.
        scroll.setY(DeviceController.getTopBarHeight() + 100);
        _v.addView(scroll, Section._w, Section._h - DeviceController.getTopBarHeight() - 100);
        _viewGroup = ViewUtils.addColorPanel(scroll, 0, 0, Section._w, 0, Color.TRANSPARENT);
        _params = new FrameLayout.LayoutParams(Section._w, 0);
        updateBackButtons();
        updateOkButtons();
        updateList();
    }

    @Override
    boolean pop()
    {
        return super.pop();
    }

    void updateBackButtons()
    {
        updateCenterButton_(TAG_BTN_BACK, "", R.drawable.u_back, DeviceController.menuBackArrowImage, 0);
    }

    void updateCenterButton_(int tag, String title, int fallbackResId, String imageFile, int y)
    {
        float bh = AppConfig.smallSize;
        float vs = bh / 2.0f;

        // Removing the old panel and button first lets repeated calls redraw without stacking
        // copies.
        ViewUtils.removeViewsByTag(_v, tag);
        ViewUtils.removeViewsByTag(_v, tag + 1);

        // Mirrored for right-to-left layouts, near the right edge instead of the left.
        float x = AppConfig.isRtlLanguage()
                ? Section._w - AppConfig.smallSize * 2
                : AppConfig.smallSize;
        ViewGroup v = ViewUtils.addColorPanel(_v, x, bh, bh, bh * 2, 0);

        v.setTag(tag);
        ViewUtils.addButtonAround(v, tag + 1, 0, 0, this, false);

        // Fall back to the bundled resource when the configured image cannot be shown
        if (ViewUtils.addScaledImageBitmap(v, AppConfig.loadBitmap(imageFile), vs, vs, bh) == null)
        {
            ViewUtils.addScaledImageResource(v, fallbackResId, vs, vs, bh);
        }

        if (AppConfig.isRtlLanguage())
        {
            // Turns the arrow around so it points the right way in right-to-left layouts.
            v.setRotation(-180);
        }
    }

    @SuppressLint("DefaultLocale")
    void updateList()
    {
        float y = AppConfig.smallSize;
        _viewGroup.removeAllViews();
        float ch;
        float adj = 1.0f;

        // With adj 1 the panel sits at x = smallSize/2 and y = 2*smallSize; for smallSize 40 that
        // is x 20, top 80, height 120, content height 80 + 240 = 320.
        ch = y + AppConfig.smallSize;
        float x = y - y * adj / 2;

        // Width _w - smallSize leaves a smallSize/2 margin on each side.
        ViewGroup v = ViewUtils.addRoundedPanel(_viewGroup, x, ch, Section._w - AppConfig.smallSize, AppConfig.smallSize * 3, AppConfig.smallSize, Color.WHITE);

        _etText = ViewUtils.addEditField(v, 0, AppConfig.smallSize / 2, AppConfig.minSize, Section._w - AppConfig.smallSize * 2, AppConfig.textSize * 3, AppConfig.textSize, SheetTheme.textColor, 0);

        _etText.setFilters(new InputFilter[] { filter });
        _etText.setMaxEms(20);
        _etText.setText(_value);
        // The clear button goes at the trailing edge: right in left-to-right, left in
        // right-to-left.
        x = AppConfig.isRtlLanguage() ? AppConfig.smallSize : Section._w - AppConfig.smallSize * 3;
        v = ViewUtils.addColorPanel(v, x, 0, AppConfig.smallSize * 2, AppConfig.smallSize * 3, 0);
        ViewUtils.addButtonAround(v, TAG_EDIT_CLEAR + 1, 0, 0, this, false);
        ViewUtils.addScaledImageResource(v, R.drawable.e_clear, AppConfig.smallSize / 2.0f, AppConfig.smallSize * 3 / 2, AppConfig.smallSize);

        _params.height = (int)(ch + AppConfig.smallSize * 6);

        _viewGroup.setLayoutParams(_params);
    }

    protected InputFilter filter = new InputFilter()
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Rejects any insertion that starts at index 20 or later.
            if (dstart > 19)
            {
                return "";
            }

            // The whole inserted text must be letters or digits, so a mixed paste is dropped
            // entirely rather than stripped.
            Pattern p = Pattern.compile("^[a-zA-Z0-9]+$");
            Matcher m = p.matcher(source);

            // An empty source, as in a deletion, also fails here, but returning "" still leaves
            // the deletion in place.
            if (m.matches() == false)
            {
                return "";
            }

            // Null keeps the inserted text unchanged.
            return null;
        }
    };

    void updateOkButton_(int tag, String title, int fallbackResId, String imageFile, int y)
    {
        float bh = AppConfig.smallSize;
        float vs = bh / 2.0f;

        ViewUtils.removeViewsByTag(_v, tag);
        ViewUtils.removeViewsByTag(_v, tag + 1);

        // Placed opposite the back button: right edge in left-to-right, left edge in
        // right-to-left.
        float x = AppConfig.isRtlLanguage()
                ? AppConfig.smallSize
                : Section._w - AppConfig.smallSize * 2;
        ViewGroup v = ViewUtils.addColorPanel(_v, x, vs, bh * 2, bh * 2, 0xFFF7F8F8);

        v.setTag(tag);
        ViewUtils.addButtonAround(v, tag + 1, 0, 0, this, false);

        // The label is vertically centred in the 2*smallSize-high panel, offset by (2*smallSize -
        // textSize)/2.
        ViewUtils.addSingleLineText(v, Section.L("OK"), 0, (AppConfig.smallSize * 2 - AppConfig.textSize) / 2, AppConfig.textSize, Color.BLACK, 0);
    }

    void updateOkButtons()
    {
        updateOkButton_(TAG_BTN_OK, "", R.drawable.u_back, DeviceController.menuBackArrowImage, 0);
    }

    abstract static class ListStyleCache
    {
        /**
         * Process-wide flags shared by every instance; the guard keeps them from being reread.
         */
        static boolean loaded;
        static boolean wideList;
        static boolean listTitleBold;
        static int listDataTextColor;
        static boolean sendDefaults;

        static void load()
        {
            if (loaded)
            {
                return;
            }

            // Set before reading, so load does not run again on later calls.
            loaded = true;
            wideList = "wide".equals(AppConfig.getConfig("ListStyle"));
            listTitleBold = AppConfig.getConfigBoolean("ListTitleBold", true);
            listDataTextColor = AppConfig.getConfigColor("ListDataTextColor", DeviceController.midColor);
            sendDefaults = AppConfig.getConfigBoolean("SendDefaultSettings", false);
        }
    }

    @Override void alertReturned(int tag, boolean okTapped, boolean dismissed) {
        // Any answer to the disconnection alert returns to the home section.
        if (tag == TAG_ALERT_DISCONNECTION) DeviceController.disconnectHomeSection();
    }
}
