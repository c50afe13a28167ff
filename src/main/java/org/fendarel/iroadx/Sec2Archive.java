/*
 * Shows the dash cam videos stored on the phone as a list split into tabs, and offers play, edit,
 * share and delete for one file or for several checked ones. init loads ArchiveSettings once,
 * builds the tabs from a "title:folder:folder|..." config string or from defaultTabs, and draws
 * the title bar, header buttons, tab strip and "More" pager. helloFinished calls loadData, which
 * scans DCIM/IROAD into _listData; updateList then copies that into _listMoreData, sorts it and
 * binds a new ArchiveAdapter. Taps come back through buttonTapped keyed by view tag minus one, and
 * menu choices through actionSheetReturned and alertReturned, all sharing _itemSelected,
 * _listSelection and the _selecting and _dateFiltered flags. requestPage asks the device for a
 * further page of the file list, and the date dialog passes month, day and hour to Sec2ArchiveMem
 * when that section exists.
 */
package org.fendarel.iroadx;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.fendarel.iroadx.singledateandtimepicker.SingleDateAndTimePicker;

@Keep
public class Sec2Archive extends Section
{
    /**
     * One entry per tab in display order; tab index i owns view tags TAG_TAB_BASE + i*10 for its
     * panel, +1 for its touch area and +2 for its label.
     */
    final List<TabInfo> _listTabs = new ArrayList<>();
    boolean _checkFileDownloaded;

    /**
     * Raw file paths from the latest folder scan or device page reply; updateList appends them to
     * _listMoreData, which is what the rows actually show.
     */
    final ArrayList<String> _listData = new ArrayList<>();
    /**
     * Index into _listTabs; tab taps set it, and requestPage, pageReceived and updatePageCount
     * read the folders of that tab.
     */
    int _tabSelected;
    ListView _viewList;
    View _backButton, _calendarButton;
    View _cancelButton;
    ViewGroup _moreButton;
    TextView _txtListMore;
    /**
     * Multi-select mode: the adapter draws checkboxes and shifts the text right by smallSize, and
     * itemClicked toggles membership in _listSelection instead of opening the action sheet.
     */
    boolean _selecting;
    /**
     * loadData and updateTabs reset it to false; when true, the More button pages on even during a
     * date search.
     */
    boolean _selectingDate;
    /**
     * First visible row, saved before another page is requested and restored with setSelection
     * once updateList has rebuilt the list.
     */
    int _scroll;
    /**
     * Y just below the tab strip, computed in init; the list and its height are laid out from it.
     */
    int _yList;
    /**
     * Month, day and hour picked in the date dialog, passed to Sec2ArchiveMem.filterByDate there
     * and again by updateList while the filter is on.
     */
    int _month,_day,_hour;
    /**
     * While true, "Exit" replaces the back arrow, the dot menu and paging do nothing, and
     * itemClicked bounds-checks against _listSelectedData.
     */
    boolean _dateFiltered;

    /**
     * The adapter's backing list in normal mode; row positions, _itemSelected and _listSelection
     * all index into it, so removing an entry must be followed by notifyDataSetChanged.
     */
    final ArrayList<String> _listMoreData = new ArrayList<>();
    /**
     * Rows shown by updateSelectedList while a date search is active, in place of _listMoreData.
     */
    final ArrayList<String> _listSelectedData = new ArrayList<>();
    /**
     * Positions of the checked rows; entries are boxed Integers, so removal uses remove(Object) to
     * take out the value, not the entry at that position.
     */
    final List<Integer> _listSelection = new ArrayList<>();
    /**
     * Zero-based index of the last page requested from the device; updateTabs sets it back to 0.
     */
    int _listIdx;
    /**
     * Page count from updatePageCount; the More button pages only while _listIdx < _total - 1.
     */
    int _total;
    /**
     * Static, so every instance shares it; init sets it to -1 and itemClicked stores the tapped
     * row position, which the action sheet and delete alert read afterwards.
     */
    static int _itemSelected;

    /**
     * View tags: touch areas carry their element's tag plus one, and buttonTapped subtracts one
     * before switching; the alert and action sheet tags further down come back through
     * alertReturned and actionSheetReturned, not through view taps.
     */
    static final int TAG_NOTHING = 10;
    static final int TAG_ITEM_TAPPED = 20;
    static final int TAG_BUTTON_SELECT = 30;
    static final int TAG_BUTTON_CANCEL = 40;
    static final int TAG_BUTTON_DATE_SEARCH = 50;
    static final int TAG_BUTTON_BACK = 60;
    static final int TAG_BUTTON_CALENDAR = 70;
    static final int TAG_BUTTON_DOT = 80;
    static final int TAG_BUTTON_LIST_MORE = 90;
    static final int TAG_ALERT_DELETE = 200;
    static final int TAG_ACTION_ITEM = 300;
    static final int TAG_ACTION_ACTIONS = 400;
    static final int TAG_ACTION_MORE = 500;
    static final int TAG_ALERT_DISCONNECTION = 110;
    static final int TAG_TAB_BASE = 100;
    /**
     * Tag of the title-bar back button; its touch area is 3001, which buttonTapped maps to case
     * TAG_BTN_BACK.
     */
    static final int TAG_BTN_BACK = 3000;

    /**
     * Static holder for config values shared by every instance; loaded makes the first
     * loadSettings call the only one that reads AppConfig.
     */
    abstract static class ArchiveSettings
    {
        static boolean loaded;
        static boolean wideList;
        static int dateColor, timeColor, kindColor, topColor;
        static String tabsString, memTabsString;
        static boolean selectable;
        static int refreshCycle;
        static int oldVideoRemoveCount;

        /**
         * Reads the values once per process: after the first call it returns at once, so config
         * changes made later are not seen here.
         */
        static void loadSettings()
        {
            if (loaded) return;
            loaded = true;
            // The constant goes first, so a missing ListStyle (null) gives false instead of
            // throwing.
            wideList = "wide".equals(AppConfig.getConfig("ListStyle"));
            // Each color falls back to the given DeviceController color when the key is not set.
            dateColor = AppConfig.getConfigColor("ArchiveDateColor", DeviceController.midLightColor);
            timeColor = AppConfig.getConfigColor("ArchiveTimeColor", DeviceController.darkColor);
            kindColor = AppConfig.getConfigColor("ArchiveKindColor", DeviceController.midColor);
            topColor = AppConfig.getConfigColor("TopColor", DeviceController.uiTextColor);
            // May be null, in which case init falls back to defaultTabs.
            tabsString = AppConfig.getConfig("ArchiveTabs");
            memTabsString = AppConfig.getConfig("ArchiveMemTabs");
            // Both counts default to 0 when the key is missing.
            oldVideoRemoveCount = AppConfig.getConfigInt("NumberOfOldVideosToBeRemoved",0);
            refreshCycle = AppConfig.getConfigInt("VideoListRefreshCycle",0);
            selectable = AppConfig.getConfigBoolean("ArchiveSelectable", false);
        }
    }

    /**
     * Builds every row from scratch on each getView call, ignoring the recycled view, from the
     * file path at position i; it reads the owner's _obj, _selecting and _listSelection, so the
     * owner calls invalidateViews after changing them.
     */
    static class ArchiveAdapter extends ArrayAdapter
    {
        final Sec2Archive _owner;
        ArchiveAdapter(List objects, Sec2Archive owner)
        {
            // Resource id -1 because getView is overridden and never inflates a layout.
            super(_activity, -1, objects);
            _owner = owner;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent)
        {
            // Row width is the parent width minus smallSize on each side, e.g. parent 1080 and
            // smallSize 40 give 1000; the row is itemH tall plus s2 (two scaled pixels).
            float rowW = parent.getWidth() - 2 * AppConfig.smallSize;
            float itemH = AppConfig.baseSize * 1.3f;
            float s2 = AppConfig.scaledDensity * 2.0f;
            RelativeLayout rl = new RelativeLayout(_activity);
            {
                rl.setX(AppConfig.smallSize);
                // The extra s2 in height leaves room for the lower panel drawn below, which shows
                // as a strip under the row.
                rl.setLayoutParams(new RelativeLayout.LayoutParams((int) rowW, (int) (itemH + s2)));
            }

            ViewGroup back;
            if (ArchiveSettings.wideList)
            {
                // Two panels each time: one shifted down by s2 and the top one, which becomes
                // back; in the rounded style the lower one uses the accent color, so that strip of
                // color shows beneath the row.
                ViewUtils.addColorPanel(rl, 0, s2, rowW, itemH, 0xffffffff);
                back = ViewUtils.addColorPanel(rl, 0, 0, rowW, itemH, 0xffffffff);
            } else
            {
                ViewUtils.addRoundedPanel(rl, 0, s2, rowW, itemH, itemH/2.0f, DeviceController.accentColor);
                back = ViewUtils.addRoundedPanel(rl, 0, 0, rowW, itemH, itemH/2.0f, DeviceController.lightColor);
            }
            // itemClicked looks this panel up by TAG_ITEM_TAPPED to dim the tapped row.
            back.setTag(TAG_ITEM_TAPPED);

            String f = (String) getItem(i);

            // details[0] is used as the title and details[2] as the second line; when details[0]
            // is null the row keeps only its background panels.
            String[] details = DeviceController.getVideoInfoCompact(f);
            if (details[0] != null)
            {
                String ls;
                float lx, ly, ts;
                int lc, lg;
                boolean tapped = false;

                // A path found among the recent items is drawn in blue instead of black.
                for (int j = 0; j < DeviceController.getRecentItems().size(); j++)
                {
                    String s0 = (String) DeviceController.getRecentItems().get(j);
                    if (s0.equals(f))
                    {
                        tapped = true;
                        break;
                    }
                }
                // Recording list (_obj null): title from details[0]; download mode: the text after
                // the last "/" of the path.
                if (_owner._obj == null)
                {
                    ls = details[0];
                    // In RTL text starts near the right edge; in selection mode x moves by
                    // smallSize to leave room for the checkbox. Gravity 2 is passed for RTL and 0
                    // otherwise.
                    lx = AppConfig.isRtlLanguage() ? rowW - AppConfig.textSize * 1.5f + (_owner._selecting ? AppConfig.smallSize : 0) : AppConfig.smallSize + (_owner._selecting ? AppConfig.smallSize : 0);
                    ly = (itemH - AppConfig.textSize) / 2.0f - 3.0f * s2;
                    lc = tapped ? 0xff4bb5dd : 0xff000000;
                    lg = AppConfig.isRtlLanguage() ? 2 : 0;
                    ts = AppConfig.textSize;
                } else
                {
                    ls = f.substring(f.lastIndexOf("/") + 1, f.length());
                    lx = AppConfig.isRtlLanguage() ? rowW - AppConfig.textSize * 1.5f + (_owner._selecting ? AppConfig.smallSize : 0) : AppConfig.smallSize + (_owner._selecting ? AppConfig.smallSize : 0);
                    // Untapped names sit 1.5*s2 lower than tapped ones.
                    ly = tapped ? (itemH - AppConfig.textSize) / 2.0f : (itemH - AppConfig.textSize) / 2.0f + s2 * 1.5f;
                    lc = tapped ? 0xff4bb5dd : 0xff000000;
                    lg = AppConfig.isRtlLanguage() ? 2 : 0;
                    ts = AppConfig.textSize;
                }
                ViewUtils.addSingleLineText(rl, ls, lx, ly, ts, lc, lg);

                // The grey second line is drawn only in the recording list.
                if (_owner._obj == null)
                {
                    String k = details[2];
                    lx = AppConfig.isRtlLanguage() ? rowW - AppConfig.textSize * 1.5f + (_owner._selecting ? AppConfig.smallSize : 0) : AppConfig.smallSize + (_owner._selecting ? AppConfig.smallSize : 0);
                    ly = AppConfig.smallSize + ((itemH - AppConfig.mediumTextSize) / 2.0f - s2 * 2.0f);
                    lc = 0xff878787;
                    lg = AppConfig.isRtlLanguage() ? 2 : 0;
                    ViewUtils.addSingleLineText(rl, k, lx, ly, AppConfig.mediumTextSize, lc, lg);
                }

                // checkbox_off is always drawn and checkbox_on is stacked on top when position i
                // is in _listSelection.
                if (_owner._selecting)
                {
                    float x = AppConfig.smallSize / 2.0f;
                    float y = itemH / 2.0f;
                    ViewUtils.addScaledImageResource(rl, R.drawable.checkbox_off, x, y, AppConfig.textSize);
                    if (_owner._listSelection.contains(i))
                        ViewUtils.addScaledImageResource(rl, R.drawable.checkbox_on, x, y, AppConfig.textSize);
                } else
                {
                    if (AppConfig.isRtlLanguage())
                    {
                        // The configured arrow bitmap is tried first; when addScaledImageBitmap
                        // returns null, the bundled drawable is drawn at half opacity in its
                        // place.
                        if (ViewUtils.addScaledImageBitmap(rl, AppConfig.loadBitmap(DeviceController.arrowHeImage), AppConfig.textSize, AppConfig.smallSize*3.5f / 2.0f, AppConfig.textSize) == null)
                            ViewUtils.addScaledImageResource(rl, R.drawable.arrow_right, AppConfig.textSize, AppConfig.smallSize*3.5f / 2.0f, AppConfig.textSize)
                                    .setAlpha(0.5f);
                    } else
                    {
                        if (ViewUtils.addScaledImageBitmap(rl, AppConfig.loadBitmap(DeviceController.arrowImage), rowW - AppConfig.smallSize - AppConfig.textSize / 2.0f, AppConfig.smallSize*3.5f / 2.0f, AppConfig.textSize) == null)
                            ViewUtils.addScaledImageResource(rl, R.drawable.arrow_left, rowW - AppConfig.smallSize - AppConfig.textSize / 2.0f, AppConfig.smallSize*3.5f / 2.0f, AppConfig.textSize)
                                    .setAlpha(0.5f);
                    }
                }
                // Marks rows whose file is also in DCIM/IROAD: each gallery name loses its last 6
                // characters and gains ".avi", then is compared with f after its first "/". E.g.
                // gallery "REC_001_F.mp4" gives "REC_001.avi", which matches f
                // "normal/REC_001.avi".
                String galleryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/";
                File galleryDir = new File(galleryPath);
                // listFiles returns null when the folder is missing or cannot be read, and then no
                // row gets the mark.
                File[] files = galleryDir.listFiles();
                if (files != null)
                {
                    for (int k = 0; k < files.length; k++)
                    {
                        File file = files[k];
                        String fileName = file.getName();
                        fileName = fileName.substring(0, fileName.length() - 6);
                        fileName = fileName + ".avi";
                        String a = f.substring(f.indexOf("/") + 1, f.length());
                        if (fileName.equals(a))
                        {
                            // 다운로드 받은 파일 표시
                            ViewUtils.addScaledImageResource(rl, R.drawable.bt_file, AppConfig.isRtlLanguage() ? AppConfig.textSize * 3 : rowW - AppConfig.smallSize * 2 - AppConfig.textSize, itemH / 2.0f, AppConfig.smallSize);
                            break;
                        }
                    }
                }
            }
            return rl;
        }
    }

    /**
     * init reads the tab definition through this method; it returns the ArchiveTabs config string,
     * or null when unset, which sends init to defaultTabs.
     */
    String getTabsString()
    {
        return ArchiveSettings.tabsString;
    }

    //-----------------------------------------------------------------------------------

    static class TabInfo
    {
        /**
         * Label shown on the tab, already passed through Section.L.
         */
        String title;
        /**
         * Folder prefixes ending in "/"; the first one also names the device list used for paging
         * and page counts.
         */
        String[] folders;
        TabInfo(String title, String[] folders) { this.title = title; this.folders = folders; }
        /**
         * Returns null once i passes the end or when there are no folders, which is how loadData's
         * open loop ends.
         */
        String folderAt(int i) { return folders != null && i < folders.length ? folders[i] : null; }
    }

    //-----------------------------------------------------------------------------------

    @Override
    void init()
    {
        // The base init runs first, so _v, _w and _h are read afterwards.
        super.init();

        // Settings must be loaded before tabsString, wideList and selectable are read below.
        ArchiveSettings.loadSettings();
        String s = getTabsString();
        if (s == null)
            defaultTabs();
        else
        {
            // E.g. "A:f1/:f2/|B:f3/" gives tab "A" (through Section.L) with folders {"f1/","f2/"}
            // and tab "B" with {"f3/"}; a segment without ":" gives a tab with no folders.
            String[] ss = s.split("\\|");
            for (String s1 : ss)
            {
                String[] sss = s1.split(":");
                _listTabs.add(new TabInfo(Section.L(sss[0]), Arrays.copyOfRange(sss, 1, sss.length)));
            }
        }
        DeviceController.noOp();
        // No row counts as selected when the screen opens; the field is static, so a value from an
        // earlier instance would otherwise remain.
        _itemSelected = -1;
        _scroll = 0;
        // The tab count divides the bar width below.
        int tab_cnt = _listTabs.size();

        updateBackButtons();

        // _obj "download" opens the downloaded-videos mode; null means the recording list, and
        // many branches below test which one.
        if (_obj != null && _obj.equals("download"))
        {
            // Alive polling keeps running in the background while the downloaded-videos list is open.
            DeviceController.setKeepAliveInBackground(true);
            DeviceController.drawCenteredTitleBar(this, Section.L("Downloaded Videos"));
        }
        else
            DeviceController.drawCenteredTitleBar(this, Section.L("Recording List"));

        _v.setBackgroundColor(0xfff7f8f8);
        {
            // Rounded style is inset by smallSize and keeps a densityScale border; wide style uses
            // neither. E.g. _w 1080, smallSize 40, border 3 and 3 tabs give barW 1000 and widthTab
            // (1000-3)/3 ≈ 332.3.
            float xTab = ArchiveSettings.wideList ? 0 : AppConfig.smallSize;
            float barW = _w - xTab * 2.0f;
            float titleBarH = (AppConfig.baseSize * 0.8f);
            float yTab = DeviceController.getTopBarHeight() + xTab;
            float border = ArchiveSettings.wideList ? 0 : AppConfig.densityScale;
            float widthTab = (barW - border) / (float) tab_cnt;

            // Header buttons exist only when ArchiveSettings.selectable is true;
            // updateBackCancelButtons and the CANCEL case look these views up by tag.
            if (ArchiveSettings.selectable)
            {
                if (_obj == null)
                {
                    // The back arrow and "Exit" overlap in one panel and share a single touch area
                    // tagged TAG_BUTTON_CANCEL + 1; alpha decides which one shows, and the CANCEL
                    // case decides between ending selection, ending the date search and going
                    // back.
                    ViewGroup backGroup = ViewUtils.addColorPanel(_v, AppConfig.isRtlLanguage() ? _w - AppConfig.smallSize * 3 : AppConfig.smallSize, AppConfig.smallSize / 2, AppConfig.smallSize * 3, AppConfig.smallSize * 2, 0);
                    _backButton = ViewUtils.addScaledImageResource(backGroup, R.drawable.back_arrow_color, AppConfig.smallSize, AppConfig.smallSize, AppConfig.smallSize * 1.3f);
                    _backButton.setTag(TAG_BUTTON_BACK);
                    _backButton.setAlpha(1);
                    _cancelButton = ViewUtils.addSingleLineText(backGroup, Section.L("Exit"), 0, (AppConfig.smallSize * 2 - AppConfig.textSize) / 2, AppConfig.textSize, 0xff000000, 0);
                    _cancelButton.setTag(TAG_BUTTON_CANCEL);
                    // "Exit" starts hidden; buttonTapped and openDialog switch alpha between it
                    // and the back arrow.
                    _cancelButton.setAlpha(0);
                    _dateFiltered = false;
                    ViewUtils.addButtonAround(backGroup, TAG_BUTTON_CANCEL + 1, 0, 0, this, false);
                    if (AppConfig.isRtlLanguage())
                        _backButton.setRotation(-180);

                    ViewGroup calendarGroup = ViewUtils.addColorPanel(_v, AppConfig.isRtlLanguage() ? AppConfig.smallSize : _w - AppConfig.smallSize * 4, AppConfig.smallSize / 2, AppConfig.smallSize * 2, AppConfig.smallSize * 2, 0);
                    _calendarButton = ViewUtils.addScaledImageResource(calendarGroup, R.drawable.calendar, AppConfig.smallSize, AppConfig.smallSize, AppConfig.smallSize * 1.3f);
                    _calendarButton.setTag(TAG_BUTTON_CALENDAR);
                    // The calendar's touch area uses TAG_BUTTON_DATE_SEARCH + 1, so a tap opens the date
                    // dialog through the DATE_SEARCH case.
                    ViewUtils.addButtonAround(calendarGroup, TAG_BUTTON_DATE_SEARCH + 1, 0, 0, this, false);
                    // The dot menu routes to actionMore, or to actionActions during selection.
                    updateMoreButtons(TAG_BUTTON_DOT);
                }
                else if (_obj.equals("download"))
                {
                    // Download mode: "Cancel" and a back arrow share one touch area, and the
                    // right-hand button is tagged TAG_BUTTON_SELECT, so its first tap starts
                    // selection and a later one opens Sec2More.
                    ViewGroup backGroup = ViewUtils.addColorPanel(_v, AppConfig.isRtlLanguage() ? _w - AppConfig.smallSize * 3 : AppConfig.smallSize, AppConfig.smallSize / 2, AppConfig.smallSize * 2, AppConfig.smallSize * 2, 0);
                    ViewUtils.addSingleLineText(backGroup, Section.L("Cancel"), 0, 0, AppConfig.textSize, 0xff000000, 0).setTag(TAG_BUTTON_CANCEL);
                    View backArrow = ViewUtils.addScaledImageResource(backGroup, R.drawable.back_arrow_color, AppConfig.smallSize / 2, AppConfig.smallSize, AppConfig.smallSize * 1.3f);
                    if (AppConfig.isRtlLanguage())
                        backArrow.setRotation(-180);
                    backArrow.setTag(TAG_BUTTON_BACK);
                    ViewUtils.addButtonAround(backGroup, TAG_BUTTON_CANCEL + 1, 0, 0, this, false);
                    // Starts with the arrow showing and "Cancel" hidden.
                    updateBackCancelButtons(0);
                    updateMoreButtons(TAG_BUTTON_SELECT);
                }
            }
            // Top of the list area, right under the tab strip.
            _yList = (int) (yTab + titleBarH);

            if (ArchiveSettings.wideList)
            {
                float wideX = AppConfig.smallSize;
                float wideW = _w - wideX * 2.0f;
                float wideH = AppConfig.baseSize * 0.8f;
                float wideY = DeviceController.getTopBarHeight() + wideX;
                float wideBorder = AppConfig.densityScale;

                String currentLanguage = AppConfig.language;

                // The three languages named here get tabs sized from the whole screen width less
                // minSize each; others use the inset width less smallSize, e.g. wideW 1000, border
                // 3, 3 tabs, smallSize 40 give about 292.3.
                if (currentLanguage != "zh" && currentLanguage != "zh-rcn" && currentLanguage != "ru")
                    widthTab = (wideW - wideBorder) / (float) tab_cnt - AppConfig.smallSize;
                else
                    widthTab = (_w - wideBorder) / (float) tab_cnt - AppConfig.minSize;

                ViewUtils.addColorPanel(_v, 0, wideY, wideW, wideH, 0xfff7f8f8);
                ViewUtils.addColorPanel(_v, 0, wideY + wideH - AppConfig.scaledDensity * 2, wideW, AppConfig.scaledDensity * 2, 0xfff7f8f8);
                // In wide style the tabs are drawn only in the recording list.
                if (_obj == null)
                {
                    for (int i = 0; i < tab_cnt; i++)
                    {
                        // RTL mirrors the x position: tab i starts at _w - (i*widthTab +
                        // smallSize/2 + widthTab + 1).
                        ViewGroup tabGroup = ViewUtils.addRoundedPanel(_v, AppConfig.isRtlLanguage()?_w-(i*widthTab + AppConfig.smallSize / 2 + widthTab + 1):i*widthTab + AppConfig.smallSize / 2, wideY, widthTab + 1 - AppConfig.smallSize / 2, wideH + 1, AppConfig.smallSize, 0xff000000);
                        // Wide tabs have a panel (+0) and touch area (+1) but no +2 label tag, so
                        // updateTabs only changes their alpha.
                        tabGroup.setTag(TAG_TAB_BASE + i * 10);
                        ViewUtils.addSingleLineText(tabGroup, _listTabs.get(i).title, widthTab / 2.0f - AppConfig.smallSize / 4, (wideH - AppConfig.textSize) / 2.0f, AppConfig.textSize, DeviceController.uiTextColor, 1);
                        // The touch area reaches minSize above and below the tab so slightly
                        // missed taps still count.
                        ViewUtils.addButton(_v, TAG_TAB_BASE + 1 + i * 10, AppConfig.isRtlLanguage() ? _w - AppConfig.smallSize - (i + 1) * widthTab : i * widthTab, wideY - AppConfig.minSize, widthTab, wideH + 2 * AppConfig.minSize, 0, this, false);
                    }
                }
            } else
            {
                // Rounded style: a pill-shaped bar first, then one segment per tab on top; the
                // first and last segments pass corner flags 9 and 6, inner ones 0.
                ViewUtils.addRoundedPanel(_v, xTab, yTab, barW, titleBarH, titleBarH/2.0f, DeviceController.uiTextColor);
                for (int i = 0; i < tab_cnt; i++)
                {
                    float innerH = titleBarH - border * 2.0f;
                    View tab = ViewUtils.addColorPanel(_v, xTab + border, yTab + border, widthTab - border, innerH, 0);
                    tab.setBackground(ViewUtils.createCornerDrawableWithRadius(DeviceController.uiBackgroundColor, i == 0 ? 9 : i == tab_cnt - 1 ? 6 : 0, innerH / 2.0f));
                    tab.setTag(TAG_TAB_BASE + i * 10);
                    // xTab grows by widthTab each pass, so each touch area and label lines up with
                    // its segment.
                    ViewUtils.addButton(_v, TAG_TAB_BASE + 1 + i * 10, xTab, yTab - AppConfig.smallSize, widthTab, titleBarH + 2 * AppConfig.smallSize, 0, this, false);
                    View v = ViewUtils.addSingleLineText(_v, _listTabs.get(i).title, xTab + widthTab / 2.0f, yTab + (titleBarH - AppConfig.textSize) / 2.0f, AppConfig.textSize, 0, 1);
                    // updateTabs recolors the label through this tag.
                    v.setTag(TAG_TAB_BASE + 2 + i * 10);
                    xTab += widthTab;
                }
            }
            // Sets tab alphas and resets paging before anything is loaded.
            updateTabs();
            // The bottom "More" pager exists only in the recording list, so _moreButton and
            // _txtListMore stay null in download mode.
            if (_obj == null)
                updateListMoreButton();
        }
    }

    /**
     * Three tabs with two folder prefixes each; each prefix ends in "/", which requestPage and
     * updatePageCount strip.
     */
    void defaultTabs()
    {
        _listTabs.add(new TabInfo(Section.L("주행"), new String[] { "normal/", "hyperlapse/" }));
        _listTabs.add(new TabInfo(Section.L("주차"), new String[] { "motion/", "timelapse/" }));
        _listTabs.add(new TabInfo(Section.L("충격"), new String[] { "event/", "parking/" }));
    }

    String getTitle()
    {
        return Section.L("Downloaded Videos");
    }

    /**
     * Back during selection only leaves selection mode and returns true so the section stays;
     * otherwise the base class handles it.
     */
    @Override
    boolean pop()
    {
        if (_selecting)
        {
            _selecting = false;
            invalidateList();
            updateSelectButton(1);
            return true;
        }
        return super.pop();
    }

    void invalidateList()
    {
        if (_viewList != null)
            _viewList.invalidateViews();
    }

    /**
     * The list is first loaded here, not in init, once the base class signals that hello has
     * finished.
     */
    @Override
    void helloFinished()
    {
        loadData();
    }


    @Override
    void enterForeground()
    {
        invalidateList();
    }

    /**
     * Each case is the tag of a visual element; v is the touch area tagged one higher.
     */
    @Override
    void buttonTapped(View v)
    {
        int tag = (int) v.getTag();
        // touch areas carry the tag of their visual element plus one
        switch (tag - 1)
        {
            // First tap enters selection mode; a later tap with at least one row checked pushes
            // Sec2More from the bottom, and with none checked does nothing.
            case TAG_BUTTON_SELECT:
                if (_selecting)
                {
                    if (_listSelection.size() > 0)
                       pushSectionByClass(Sec2More.class, Transition.BOTTOM, null);
                    return;
                } else
                {
                    _selecting = true;
                    _listSelection.clear();
                    updateBackCancelButtons(1);
                }
                invalidateList();
                break;

            // Three outcomes in this order: leave selection mode, else end a date search and
            // reload, else go back.
            case TAG_BUTTON_CANCEL:
                if (_selecting)
                {
                    _selecting = false;
                    _listSelection.clear();
                    updateBackCancelButtons(0);
                    invalidateList();
                } else
                {
                    // Ending a date search restores the arrow, calendar, More and dot buttons and
                    // the title, then rescans the folders.
                    if (_dateFiltered)
                    {
                        _dateFiltered = false;
                        _backButton.setAlpha(1);
                        _cancelButton.setAlpha(0);
                        _calendarButton.setAlpha(1);
                        DeviceController.drawWideTitleBar(this, Section.L("Recording List"));
                        _moreButton.setAlpha(1);
                        _v.findViewWithTag(TAG_BUTTON_DOT).setAlpha(1);

                        loadData();
                    }
                    else
                        onBackPressed();
                }
                break;

            // Tab touch areas are 101 + 10*i, so (tag - 101) / 10 gives the index, e.g. 121 gives
            // tab 2; the cases cover tab indexes 0 to 3.
            case TAG_TAB_BASE:
            case TAG_TAB_BASE + 10:
            case TAG_TAB_BASE + 20:
            case TAG_TAB_BASE + 30:
                _tabSelected = (tag - (TAG_TAB_BASE + 1)) / 10;
                updateTabs();
                loadData();
                if (_obj == null)
                _moreButton.setAlpha(0);
                break;

            // The dialog opens only when no date search is active, since the calendar is hidden
            // then.
            case TAG_BUTTON_DATE_SEARCH:
            {
                if (!_dateFiltered)
                    openDialog();
            }
            break;

            case TAG_BUTTON_LIST_MORE:
                // A hidden button still takes taps: with no rows shown there is no page to add.
                if (_viewList == null)
                    break;
                // Saving the position lets updateList return the user to the same row after the
                // new page is appended.
                _scroll = _viewList.getFirstVisiblePosition();
                // Paging stops at the last page: with _total 3, pages 0, 1 and 2 can be requested
                // and a tap on page 2 does nothing. Outside _selectingDate a date search also
                // blocks paging.
                if (_selectingDate)
                {
                    if (_listIdx < _total - 1)
                    {
                        _listIdx++;
                        requestPage(_listIdx);
                    }
                } else
                {
                    if (!_dateFiltered && _listIdx < _total - 1)
                    {
                        _listIdx++;
                        requestPage(_listIdx);
                    }
                }

                break;

            // The dot menu is ignored during a date search; otherwise it shows the selection
            // actions or the select/date menu.
            case TAG_BUTTON_DOT:
                if (_dateFiltered)
                    break;
                if (_selecting)
                    actionActions();
                else
                    actionMore();
                break;

            case TAG_BTN_BACK:
                onBackPressed();
                break;
        }
    }

    void updateSelectButton(int type)
    {
        // 2 starts a selection in the recording list: "Exit" then stands for ending it. 0 and 1 bring
        // back the back arrow and calendar, except while a date search keeps "Exit" shown.
        if (_obj == null && _cancelButton != null && !_dateFiltered)
            updateBackCancelButtons(type == 2 ? 1 : 0);
    }

    /**
     * Type 0 shows the back arrow (and the calendar in the recording list), type 1 shows
     * "Cancel"/"Exit" instead; other values change nothing. The views are found by tag, so they
     * must have been created in init.
     */
    void updateBackCancelButtons(int type)
    {
        if (type == 0)
        {
            _v.findViewWithTag(TAG_BUTTON_BACK).setAlpha(1);
            _v.findViewWithTag(TAG_BUTTON_CANCEL).setAlpha(0);
            if (_obj == null)
                _v.findViewWithTag(TAG_BUTTON_CALENDAR).setAlpha(1);
        } else
        if (type == 1)
        {
            _v.findViewWithTag(TAG_BUTTON_BACK).setAlpha(0);
            _v.findViewWithTag(TAG_BUTTON_CANCEL).setAlpha(1);
            if (_obj == null)
                _v.findViewWithTag(TAG_BUTTON_CALENDAR).setAlpha(0);
        }
    }

    /**
     * Ignores positions past the end of the list currently shown, which is _listSelectedData
     * during a date search and _listMoreData otherwise.
     */
    void itemClicked(View v, int i)
    {
        if (_dateFiltered)
        {
            if (i >= _listSelectedData.size()) return;
        } else
        {
            if (i >= _listMoreData.size()) return;
        }
        _itemSelected = i;
        if (_selecting)
        {
            // Toggles the row; the Integer cast makes remove take out the value instead of the
            // entry at that position.
            if (!_listSelection.contains(i))
                _listSelection.add(_itemSelected);
            else
                _listSelection.remove((Integer) _itemSelected);
            invalidateList();
        } else
        {
            // Dims the tapped row at once; the later invalidateList in actionSheetReturned or
            // alertReturned rebuilds the rows and clears the dimming.
            v.findViewWithTag(TAG_ITEM_TAPPED).setAlpha(0.3f);
            itemClickedAction();
        }
    }

    /**
     * The sheet returns the chosen label text, so every label added here must be compared with the
     * same Section.L string in actionSheetReturned.
     */
    void itemClickedAction()
    {
        String[] ss;
        List<String> sss = new ArrayList<>();

        DeviceController.VideoFileName fn;
        if (_dateFiltered)
            fn = new DeviceController.VideoFileName(_listSelectedData.get(_itemSelected));
        else
            fn = new DeviceController.VideoFileName(_listMoreData.get(_itemSelected));

        // A file name that VideoFileName finds not valid gets a sheet with only Cancel.
        if (fn.valid)
        {
            if (_obj != null && _obj.equals("download"))
            {
                sss.add(Section.L("Play Video"));
            }
            else
            {
                // By channel count: 1 gives the front label only, 2 adds rear, 3 adds CAM2, 4 adds
                // CAM3.
                if (fn.channelCount < 2)
                    sss.add(Section.L("전방 영상 재생"));
                else
                {
                    if (fn.channelCount > 1)
                    {
                        sss.add(Section.L("전방 영상 재생"));
                        sss.add(Section.L("후방 영상 재생"));
                    }
                    if (fn.channelCount > 2)
                        sss.add(Section.L("CAM2 영상 재생"));
                    if (fn.channelCount > 3)
                        sss.add(Section.L("CAM3 영상 재생"));
                }
            }
            // Editing is not offered for avi files.
            if(!fn.extension.equals("avi"))
                sss.add(Section.L("편집"));
            sss.add(Section.L("Share"));
        }
        ss = sss.toArray(new String[0]);
        actionSheet(TAG_ACTION_ITEM, ss, Section.L("Cancel"));
    }

    @Override
    void actionSheetReturned(int tag, String s)
    {
        switch (tag)
        {
            case TAG_ACTION_ITEM:
            {
                // The front, rear and "Play Video" labels all open a player; they differ only in
                // the track passed below.
                String s1 = Section.L("전방 영상 재생");
                String s2 = Section.L("후방 영상 재생");
                String s3 = Section.L("Play Video");
                String[] ss = {
                        s1,
                        s2,
                        s3,
                };

                if (Arrays.asList(ss).contains(s))
                {
                    // If any listed file ends in ".avi", the selected entry is handed to an
                    // external viewer through ACTION_VIEW; when no app resolves the intent nothing
                    // opens, and the method returns either way.
                    for (String s0 : _listMoreData)
                    {
                        if (s0.endsWith(".avi"))
                        {
                            Intent it = new Intent(Intent.ACTION_VIEW);
                            it.setDataAndType(Uri.parse(_listMoreData.get(_itemSelected)), "video/*");

                            if (it.resolveActivity(_activity.getPackageManager()) != null) {
                                _activity.startActivity(it);
                            }
                            return;
                        }
                    }

                    // Otherwise the in-app player gets the whole list and the selected index, so
                    // it can move between files; track is 0 for front, 1 for rear and 2 for "Play
                    // Video".
                    Intent intent = new Intent(_activity, ActivityExo.class);
                    intent.putStringArrayListExtra("urls", _listMoreData);
                    intent.putExtra("media", _itemSelected);
                    if (s.equals(ss[0]))
                        intent.putExtra("track", 0);
                    if (s.equals(ss[1]))
                        intent.putExtra("track", 1);
                    if (s.equals(ss[2]))
                        intent.putExtra("track", 2);
                    _activity.startActivity(intent);
                    return;
                }
                else if (s.equals(Section.L("편집")))
                {
                    // The trimmer receives the selected path as its section argument.
                    Section.pushSectionByClass(Sec2Trimmer.class, Section.Transition.RIGHT, _listMoreData.get(_itemSelected));
                    return;
                }
                else if (s.equals(Section.L("Share")))
                {
                    DeviceController.shareVideoFile(new File(_listMoreData.get(_itemSelected)));
                    return;
                }  else
                {
                    if (s.equals(Section.L("Delete File")))
                    {
                        // The confirmation names the file; a Yes comes back in alertReturned with
                        // TAG_ALERT_DELETE.
                        alert(TAG_ALERT_DELETE, AppConfig.getFileName(_listMoreData.get(_itemSelected)) + "\n" + Section.L("Delete from recording list?"),
                                Section.L("Yes"), Section.L("Cancel"));
                        return;
                    }
                }
                break;
            }
            case TAG_ACTION_MORE:
                // Entering selection from the menu also switches the header to "Exit"; any other
                // choice returns without redrawing.
                if (s.equals(Section.L("선택")))
                {
                    _selecting = true;
                    _listSelection.clear();
                    updateSelectButton(2);
                } else
                {
                    s.equals("날짜");
                    return;
                }
                break;

            case TAG_ACTION_ACTIONS:
                // Select all checks every position from 0 to size - 1, replacing any earlier
                // selection.
                if (s.equals(Section.L("모두 선택")))
                {
                    _listSelection.clear();

                    for (int i = 0; i < _listMoreData.size(); i++)
                        _listSelection.add(i);

                } else
                {
                    if (s.equals(Section.L("Delete File")))
                    {
                        // Positions are sorted and removed from the highest down, e.g. selection
                        // [4,1,7] becomes [1,4,7] and is deleted as 7, 4, 1.
                        Collections.sort(_listSelection);
                        // remove from the highest index so earlier removals don't shift later ones
                        for (int i = _listSelection.size() - 1; i >= 0; i--)
                        {
                            int index = _listSelection.get(i);
                            File f = new File(_listMoreData.get(index));
                            f.delete();
                            _listMoreData.remove(index);
                        }
                        ((ArchiveAdapter)_viewList.getAdapter()).notifyDataSetChanged();

                        // When no rows are left, updateList redraws the list area.
                        if (_listMoreData.size() < 1)
                            updateList(true, false);
                    }
                    return;
                }
                break;

            default:
                return;
        }
        // Reached only by choices that end in break; redraws rows so checkbox changes show.
        invalidateList();
    }

    /**
     * Deletes the checked files the same way as the delete action, then also leaves selection mode
     * and resets the header buttons.
     */
    void list_delete()
    {
        Collections.sort(_listSelection);
        // remove from the highest index so earlier removals don't shift later ones
        for (int i = _listSelection.size() - 1; i >= 0; i--)
        {
            int index = _listSelection.get(i);
            File f = new File(_listMoreData.get(index));
            f.delete();
            _listMoreData.remove(index);
        }
        _selecting = false;
        _listSelection.clear();
        updateBackCancelButtons(0);
        ((ArchiveAdapter)_viewList.getAdapter()).notifyDataSetChanged();

        // The last one gone: the folder, read again, gives the empty state.
        if (_listMoreData.size() < 1)
            loadData();
    }

    /**
     * Delete is offered only when at least one row is checked.
     */
    void actionActions()
    {
        List<String> sss = new ArrayList<>();
        sss.add(Section.L("모두 선택"));
        if (_listSelection.size() > 0)
            sss.add(Section.L("Delete File"));
        String[] ss = sss.toArray(new String[0]);
        actionSheet(TAG_ACTION_ACTIONS, ss, Section.L("Cancel"));
    }

    /**
     * Offers the select and date choices; actionSheetReturned handles the reply under
     * TAG_ACTION_MORE.
     */
    void actionMore()
    {
        List<String> sss = new ArrayList<>();
        sss.add(Section.L("선택"));
        sss.add(Section.L("날짜"));
        String[] ss = sss.toArray(new String[0]);
        actionSheet(TAG_ACTION_MORE, ss, Section.L("Cancel"));
    }

    @Override
    void alertReturned(int tag, boolean okTapped, boolean dismissed)
    {
        // Any alert reply redraws the rows, clearing the dimming from the tapped row.
        invalidateList();

        if (tag == TAG_ALERT_DELETE && okTapped)
        {
            // Deletes the gallery copy whose name matches the selected entry, in steps: plain
            // delete, then through the canonical path, then the app's own deleteFile by name, each
            // tried only while the file still exists.
            String galleryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/";
            String path = galleryPath + new File(_listMoreData.get(_itemSelected)).getName();
            File file = new File(path);
            if (file.exists())
            {
                file.delete();
                if (file.exists())
                {
                    try
                    {
                        file.getCanonicalFile().delete();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    if (file.exists())
                    {
                        _activity.getApplicationContext().deleteFile(file.getName());
                    }
                }
            }
            // The entry leaves the list whether or not a file was found on disk.
            _listMoreData.remove(_itemSelected);
            ((ArchiveAdapter)_viewList.getAdapter()).notifyDataSetChanged();

            if (_listMoreData.size() < 1)
                updateList(true, false);
        } else if (tag == TAG_ALERT_DISCONNECTION)
        {
            DeviceController.disconnectHomeSection();
        }
    }

    /**
     * The reply arrives in alertReturned under TAG_ALERT_DISCONNECTION.
     */
    void disconnectAlert()
    {
        alert(TAG_ALERT_DISCONNECTION, Section.L("Dash cam has been disconnected. Returning to the home screen."), Section.L("OK"));
    }

    /**
     * Page numbers are zero-based here and one-based on the wire: folder "normal/" and page 1 send
     * "normal_2" with the filelist command. A waiter covers the screen until pageReceived closes
     * it.
     */
    void requestPage(int page)
    {
        waiter();
        String[] ss = new String[1];
        String folder = _listTabs.get(_tabSelected).folderAt(0);
        ss[0] = folder.substring(0, folder.length() - 1) + "_" + (page + 1);
        DeviceController.sendLineRequest(DeviceController.buildCgiUrl(DeviceController.baseUrl, "filelist", ss), this::pageReceived);
    }

    /**
     * Reads the reply lines left in DeviceController.responseLines, drops those whose first four
     * characters are one of the three listed prefixes, and prefixes the rest with the tab's first
     * folder, e.g. "A_1.avi" becomes "normal/A_1.avi".
     */
    void pageReceived()
    {
        int size = DeviceController.responseLines.size();
        _listData.clear();
        for (int i = 0; i < size; i++)
        {
            String s = DeviceController.responseLines.get(i);
            String prefix = s.substring(0, 4);
            if (!prefix.equals("REC0") && !prefix.equals("EVT0") && !prefix.equals("MAN0"))
                _listData.add(_listTabs.get(_tabSelected).folderAt(0) + s);
        }
        // The list is rebuilt only after the waiter has closed, with resetPoll true.
        closeWaiter(() -> updateList(true, true));
    }

    void sort()
    {
        // Newest first: compares the part after the first "_", case-insensitively and in
        // descending order. Names without "_" go after those with one, and equal one another.
        Collections.sort(_listMoreData, (a, b) -> {
            String fileNameFirst = AppConfig.getFileName(a);
            String fileNameSecond = AppConfig.getFileName(b);
            int ia = fileNameFirst.indexOf("_");
            int ib = fileNameSecond.indexOf("_");
            if (ia < 0)
                return (ib < 0) ? 0 : 1;
            if (ib < 0)
                return -1;
            fileNameFirst = fileNameFirst.substring(ia + 1);
            fileNameSecond = fileNameSecond.substring(ib + 1);
            // E.g. "X_2022_01_01" sorts before "X_2021_12_31" because "2022_01_01" compares
            // greater.
            return fileNameSecond.compareToIgnoreCase(fileNameFirst);
        });
    }

    /**
     * Applies the same newest-first order as sort to the date search results.
     */
    void sortSelected()
    {
        Collections.sort(_listSelectedData, (a, b) -> {
            String fileNameFirst = AppConfig.getFileName(a);
            String fileNameSecond = AppConfig.getFileName(b);
            int ia = fileNameFirst.indexOf("_");
            int ib = fileNameSecond.indexOf("_");
            if (ia < 0)
                return (ib < 0) ? 0 : 1;
            if (ib < 0)
                return -1;
            fileNameFirst = fileNameFirst.substring(ia + 1);
            fileNameSecond = fileNameSecond.substring(ib + 1);
            return fileNameSecond.compareToIgnoreCase(fileNameFirst);
        });
    }

    /**
     * Fills the list with 60 generated names, e.g. i = 5 gives "normal/2021_12_31_15_05_22__N.avi"
     * for a tab whose first folder is "normal/".
     */
    @SuppressLint("DefaultLocale")
    void testList()
    {
        for (int i = 0; i < 60; i++)
            _listData.add(String.format("%s2021_12_31_15_%02d_22__N.avi", _listTabs.get(_tabSelected).folderAt(0), i));

        updateList(true, false);
    }

    /**
     * Starts over: clears the scan and any selection, scans once per folder of the selected tab,
     * then rebuilds the list with the empty-state label allowed.
     */
    void loadData()
    {
        _listData.clear();
        _selecting = false;
        _selectingDate = false;
        _listSelection.clear();
        // The loop ends at the first null from folderAt, so a tab with no folders scans nothing.
        for (int i = 0; ; i++)
        {
            String f = _listTabs.get(_tabSelected).folderAt(i);
            if (f == null)
                break;
            listLocalFiles(f);
        }
        updateList(true, false);
    }

    /**
     * Creates DCIM/IROAD when missing, then lists every entry in it.
     */
    void listLocalFiles(String f)
    {
        File galleryDir;
        String galleryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/";
        galleryDir = new File(galleryPath);
        if (!galleryDir.exists())
            galleryDir.mkdirs();

        galleryDir = new File(galleryPath);
        File[] files = galleryDir.listFiles();
        if (files == null)
            return;

        // contains is a linear search, so each file costs a pass over the list built so far.
        for (File file : files) {
            String filePath = file.getAbsolutePath();
            // f is not used: each folder of the tab lists the same DCIM/IROAD, so a file is added once
            if (_listData.contains(filePath)) continue;
            _listData.add(filePath);
        }
    }

    /**
     * Opens a bottom-anchored dialog that picks month, day and hour; it cannot be cancelled from
     * outside, so only OK or Cancel closes it.
     */
    private void openDialog() {
        final AlertDialog dialog;
        LinearLayout linearLayout = (LinearLayout) _activity.getLayoutInflater().inflate(R.layout.single_day_picker, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
        SingleDateAndTimePicker singleDateAndTimePicker = (SingleDateAndTimePicker) linearLayout.findViewById(R.id.single_day_picker);
        TextView titleView = (TextView) linearLayout.findViewById(R.id.text_singlePicker) ;
        Button btn_o = (Button) linearLayout.findViewById(R.id.btn_o);
        btn_o.setText(Section.L("OK"));
        Button btn_c = (Button) linearLayout.findViewById(R.id.btn_c);
        btn_c.setText(Section.L("Cancel"));

        titleView.setText(Section.L("Find Video"));
        alertDialogBuilder.setView(linearLayout);
        alertDialogBuilder.setCancelable(false);
        dialog = alertDialogBuilder.create();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
        // Minutes and the days-of-month column are turned off, so the picker returns a date whose
        // hour is the finest part that matters.
        singleDateAndTimePicker.setDisplayMinutes(false);
        singleDateAndTimePicker.setDisplayDaysOfMonth(false);

        // Attributes are set after show, which stretches the dialog to the full screen width _w.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = _w;
        dialog.getWindow().setAttributes(layoutParams);

        btn_o.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sec2ArchiveMem sec = (Sec2ArchiveMem) getSectionByClass(Sec2ArchiveMem.class);
                // The date is formatted into two-digit strings and parsed, e.g. 31 December at
                // 15:40 gives _month 12, _day 31, _hour 15.
                Date date = singleDateAndTimePicker.getDate();
                String day = (String) DateFormat.format("dd", date);
                String month = (String) DateFormat.format("MM", date);
                String hour = (String) DateFormat.format("HH", date);
                _day = Integer.parseInt(day);
                _month = Integer.parseInt(month);
                _hour = Integer.parseInt(hour);

                // The filter is applied only when a Sec2ArchiveMem section is found.
                if (sec != null) {
                    sec.filterByDate(_month, _day, _hour);
                }
                _listMoreData.clear();
                // The list is told, or its next layout finds the adapter's count changed behind it.
                if (_viewList != null)
                    ((ArchiveAdapter)_viewList.getAdapter()).notifyDataSetChanged();
                // Title text per language: ja and zh use Section.L of "MM月" plus day and hour, ko
                // uses its own pattern, others give e.g. "Dec 05, 9", keeping the day's leading
                // zero but not the hour's.
                String txt;
                if (AppConfig.language.equals("ja") || AppConfig.language.equals("zh") || AppConfig.language.equals("zh-rcn"))
                {
                    String month_string = (String) DateFormat.format("MM月", date);
                    txt = Section.L(month_string) + day + "日, " + _hour;
                }
                else if (AppConfig.language.equals("ko")) {
                    txt = (String) DateFormat.format("MM월 dd일, HH", date);
                } else
                {
                    String month_string = (String) DateFormat.format("MMM", date);
                    txt = month_string + " " + day + ", " + _hour;
                }
                DeviceController.drawWideTitleBar(getCurrentSection(), txt);
                // Switches the screen into date-search mode: "Exit" replaces the back arrow, and
                // More, dot and calendar are hidden.
                _dateFiltered = true;
                _backButton.setAlpha(0);
                _cancelButton.setAlpha(1);
                _moreButton.setAlpha(0);
                _v.findViewWithTag(TAG_BUTTON_DOT).setAlpha(0);
                _calendarButton.setAlpha(0);
                _v.setBackgroundColor(0xfff7f8f8);
                // updateTabs also clears _listMoreData and resets paging.
                updateTabs();
                dialog.dismiss();
            }
        });

        btn_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Resets paging and the shown rows, then marks the selected tab fully opaque and the others at
     * 0.2; rounded-style labels turn red when selected and green otherwise.
     */
    void updateTabs()
    {
        _selectingDate = false;
        _listIdx = 0;
        _listMoreData.clear();
        for (int j = 0; j < _listTabs.size(); j++)
        {
            View v = _v.findViewWithTag(TAG_TAB_BASE + j * 10);
            if (v != null)
                v.setAlpha(_tabSelected == j ? 1 : 0.2f);
            TextView tv = (TextView) _v.findViewWithTag(TAG_TAB_BASE + 2 + j * 10);
            if (tv != null)
                tv.setTextColor(_tabSelected == j ? Color.RED : Color.GREEN);
        }
    }

    /**
     * Bottom pill tagged TAG_BUTTON_LIST_MORE with a touch area one higher; updateList later
     * changes its text to "More n / total" and its alpha.
     */
    void updateListMoreButton()
    {
        float x = AppConfig.smallSize, y = _h - AppConfig.tinySize*4.5f;
        float w = _w - AppConfig.smallSize*2, h = AppConfig.smallSize*2.5f;
        _moreButton = ViewUtils.addRoundedPanel(_v, x, y, w, h, AppConfig.smallSize, 0xff1b1e21);
        _txtListMore = ViewUtils.addSingleLineText(_moreButton, Section.L("More"), (_w - AppConfig.smallSize*4) / 2.0f, AppConfig.smallSize*0.8f, AppConfig.textSize,
                0xffffffff, 1);
        _moreButton.setTag(TAG_BUTTON_LIST_MORE);
        ViewUtils.addButtonAround(_moreButton, TAG_BUTTON_LIST_MORE + 1, 0, 0, this, false);
    }

    /**
     * The tag passed in decides the action: TAG_BUTTON_DOT in the recording list,
     * TAG_BUTTON_SELECT in download mode, with the touch area at tag + 1.
     */
    void updateMoreButtons(int tag)
    {
        float s = AppConfig.smallSize;
        // Integer division, e.g. smallSize 45 gives 22.
        int half = AppConfig.smallSize / 2;
        ViewGroup btn = ViewUtils.addColorPanel(_v, _w - AppConfig.smallSize - AppConfig.tinySize, s, s, s, 0);
        btn.setTag(tag);
        ViewUtils.addButtonAround(btn, tag + 1, 0, 0, this, false);
        ViewUtils.addScaledImageResource(btn, R.drawable.more_dots, half, half, s);
    }

    void updateBackButtons()
    {
        // Draws the title-bar back button with tag TAG_BTN_BACK, which buttonTapped sends to
        // onBackPressed.
        updateCenterButton_(TAG_BTN_BACK, "", R.drawable.back_arrow_color, DeviceController.menuBackArrowImage, 0);
    }

    /**
     * Views already carrying tag or tag + 1 are removed first, so calling this again replaces the
     * button instead of stacking another. In RTL the panel goes to the right side and is turned
     * 180 degrees so the arrow points the other way.
     */
    void updateCenterButton_(int tag, String text, int drawable, String imagePath, int slot)
    {
        float s = AppConfig.smallSize;
        float half = s / 2.0f;
        ViewUtils.removeViewsByTag(_v, tag);
        ViewUtils.removeViewsByTag(_v, tag + 1);
        float x = !AppConfig.isRtlLanguage() ? AppConfig.smallSize : ( _w - s * 2);
        ViewGroup btn = ViewUtils.addColorPanel(_v, x, half, s, s * 2, 0xfff7f8f8);
        btn.setTag(tag);
        if (AppConfig.isRtlLanguage())
            btn.setRotation(-180);
        ViewUtils.addButtonAround(btn, tag + 1, 0, 0, this, false);
        // A configured bitmap is preferred; the bundled drawable is drawn only when no bitmap
        // could be added.
        if (ViewUtils.addScaledImageBitmap(btn, AppConfig.loadBitmap(imagePath), half, half, s) == null)
            ViewUtils.addScaledImageResource(btn, drawable, half, half, s);
    }

    /**
     * Rebuilding always ends selection mode; the old ListView and the "No videos." label are
     * removed before deciding what to show.
     */
    void updateList(boolean showNoVideos, boolean resetPoll)
    {
        _selecting = false;
        _listSelection.clear();
        if (_viewList != null)
            _v.removeView(_viewList);
        ViewUtils.removeViewsByTag(_v, TAG_NOTHING);

        // Empty when there are no entries or the first entry contains "no file".
        if (_listData.size() <= 0 || _listData.get(0).indexOf("no file") >= 0)
        {
            _viewList = null;

            updateSelectButton(0);

            // showNoVideos shows the label centered and hides More; otherwise More stays visible.
            if (showNoVideos)
            {
                TextView tv = ViewUtils.addSingleLineText(_v, Section.L("No videos."), _cx, _cy, AppConfig.textSize, DeviceController.midColor, 1);
                tv.setTag(TAG_NOTHING);
                if (_obj == null)
                    _moreButton.setAlpha(0);
            }
            else
            {
                if (_obj == null)
                    _moreButton.setAlpha(1);
            }

            // Only the page-reply path passes true, which sets TransferManager's poll count to 30.
            if(resetPoll) {
                TransferManager.setPollCount(30);
            }

            return;
        }

        // During a date search the rows are copied and Sec2ArchiveMem is asked to filter again; no
        // ListView is built here.
        if( _dateFiltered)
        {
            for (int i = 0; i < _listData.size(); i++)
                _listMoreData.add(_listData.get(i));
            Sec2ArchiveMem sec = (Sec2ArchiveMem) getSectionByClass(Sec2ArchiveMem.class);
            if (sec != null) {
                sec.filterByDate(_month, _day, _hour);
            }
        }
        else
        {
            updateSelectButton(1);

            _viewList = new ListView(_activity);
            _viewList.setOnItemClickListener((adapterView, view, i, l) -> itemClicked(view, i));
            _viewList.setSelector(new ColorDrawable(Color.TRANSPARENT));
            _viewList.setDivider(new ColorDrawable(Color.TRANSPARENT));

            _viewList.setVerticalScrollBarEnabled(true);
            _viewList.setDividerHeight((ArchiveSettings.wideList ? (int) AppConfig.scaledDensity : (int) AppConfig.minSize));
            _viewList.setVerticalScrollBarEnabled(true);
            _viewList.setVerticalFadingEdgeEnabled(false);
            _viewList.setBackground(new ColorDrawable(0xfff7f8f8));
            if (!ArchiveSettings.wideList)
            {
                _viewList.setClipToPadding(false);
                _viewList.setPadding(0, 0, 0, (int) AppConfig.smallSize);
                _viewList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                _viewList.setVerticalScrollbarThumbDrawable(new ColorDrawable(0x80000000));

            _viewList.setX(0);
            // The recording list sits two smallSize lower to leave room for the header buttons.
            _viewList.setY(_obj == null ? _yList + AppConfig.smallSize * 2 : _yList);
            // The page count must be current before deciding whether More shows.
            updatePageCount();
            // More shows while pages remain: with _total 3 and _listIdx 1 it shows and the list
            // leaves 6*smallSize at the bottom; on the last page it hides and the list leaves
            // 3*smallSize.
            if(_obj == null && _total != 0 && _listIdx != _total-1)
            {
                _moreButton.setAlpha(1);
                _v.addView(_viewList, _w, _h - _yList - AppConfig.smallSize * 6);
            }
            else
            {
                if (_obj == null)
                    _moreButton.setAlpha(0);
                _v.addView(_viewList, _w, _h - _yList - AppConfig.smallSize * 3);
            }

            if(_obj == null) {
                // E.g. "More 2 / 3" while on the second of three pages.
                _txtListMore.setText(Section.L("More") + " " + String.valueOf(_listIdx+1) + " / " + String.valueOf(_total));
                if(AppConfig.isRtlLanguage())
                    _txtListMore.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            // _listMoreData is not cleared here, so each received page is appended to the rows
            // already shown; updateTabs and the date dialog are what empty it.
            for (int i = 0; i < _listData.size(); i++)
                _listMoreData.add(_listData.get(i));
            sort();

            // Download mode reorders names that split into exactly four "_" fields by moving the
            // first field last, e.g. "p/X_1_2_3.mp4" becomes "1_2_3.mp4_p/X"; all entries are then
            // sorted in descending string order and the rotated ones are put back.
            if( _obj != null && _obj.equals("download"))
            {
                // move the first field to the end so the names sort by the remaining fields
                for(int i = 0; i < _listMoreData.size(); i++) {

                    if( _listMoreData.get(i).split("_").length == 4 ) {
                        String[] fields = _listMoreData.get(i).split("_");
                        String str = fields[1] + "_" + fields[2] + "_" + fields[3] + "_" + fields[0] ;
                        _listMoreData.set(i, str);
                    }
                }
                Collections.sort(_listMoreData);
                Collections.reverse(_listMoreData);

                // restore the original field order
                for(int i = 0; i < _listMoreData.size(); i++) {
                    if( _listMoreData.get(i).split("_").length == 4 ) {
                        String[] fields = _listMoreData.get(i).split("_");
                        String str = fields[3] + "_" + fields[0] + "_" + fields[1] + "_" + fields[2] ;
                        _listMoreData.set(i, str);
                    }
                }
            }
            // A new adapter over _listMoreData each time, then the saved row position is restored.
            _viewList.setAdapter(new ArchiveAdapter(_listMoreData, this));
            _viewList.setSelection(_scroll);
        }
    }

    /**
     * Shows _listSelectedData for a date search: the ListView is created only if none exists, then
     * rebound; with no results the list is removed and the label shown.
     */
    void updateSelectedList(boolean showNoVideos)
    {
        if (_listSelectedData.size() > 0)
        {
            sortSelected();
            if (_viewList == null)
            {
                _viewList = new ListView(_activity);
                _viewList.setOnItemClickListener((adapterView, view, i, l) -> itemClicked(view, i));
                _viewList.setSelector(new ColorDrawable(Color.TRANSPARENT));
                _viewList.setDivider(new ColorDrawable(Color.TRANSPARENT));

                _viewList.setVerticalScrollBarEnabled(true);
                _viewList.setDividerHeight((ArchiveSettings.wideList ? (int) AppConfig.scaledDensity : (int) AppConfig.minSize));
                _viewList.setVerticalScrollBarEnabled(true);
                _viewList.setVerticalFadingEdgeEnabled(false);
                _viewList.setBackground(new ColorDrawable(0xfff7f8f8));
                if (!ArchiveSettings.wideList)
                {
                    _viewList.setClipToPadding(false);
                    _viewList.setPadding(0, 0, 0, (int) AppConfig.smallSize);
                    _viewList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    _viewList.setVerticalScrollbarThumbDrawable(new ColorDrawable(0x80000000));

                _viewList.setX(0);
                _viewList.setY(_yList + AppConfig.smallSize * 2);
                // This list leaves only 2*smallSize at the bottom, less than updateList does.
                _v.addView(_viewList, _w, _h - _yList - AppConfig.smallSize * 2);
            }
            updatePageCount();

            // Writes to _txtListMore, which exists only in the recording list.
            _txtListMore.setText(Section.L("More") + " " + String.valueOf(_listIdx+1) + " / " + String.valueOf(_total));
            if(AppConfig.isRtlLanguage())
                _txtListMore.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            for (int i = 0; i < _listData.size(); i++)
                _listMoreData.add(_listData.get(i));

            _viewList.setAdapter(new ArchiveAdapter(_listSelectedData, this));
            _viewList.invalidateViews();
        } else {
            if (_viewList != null)
                _v.removeView(_viewList);
            ViewUtils.removeViewsByTag(_v, TAG_NOTHING);
            _viewList = null;

            updateSelectButton(0);

            if (showNoVideos)
            {
                TextView tv = ViewUtils.addSingleLineText(_v, Section.L("No videos."), _cx, _cy, AppConfig.textSize, DeviceController.midColor, 1);
                tv.setTag(TAG_NOTHING);
            }
        }
    }

    /**
     * Pages hold 100 files, rounded up: 250 gives 3 and 200 gives 2, while 100 or fewer, zero
     * included, gives 1. The count is asked for the tab's first folder without its trailing "/",
     * e.g. "normal".
     */
    void updatePageCount() {
        String a = _listTabs.get(_tabSelected).folderAt(0);
        int c = DeviceController.getFileCount(a.substring(0, a.length() - 1));
        _total = c > 100 ? c % 100 == 0 ? c / 100 : 1 + c / 100 : 1;
    }
}
