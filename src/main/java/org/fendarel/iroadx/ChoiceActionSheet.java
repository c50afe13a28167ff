/*
 * Shows a bottom sheet with a bold title, a close icon and a list of choices, and reports the
 * choice back to the calling Section. configure must run before show. show builds a full-screen
 * scrim and a single panel holding the title row and the choice rows, moves that panel into a
 * ScrollView when it is too tall, and slides it up. Tapping a choice, the close icon or the scrim
 * sets selectedIndex and closes the sheet with _tappable cleared. returnButtons passes the caller
 * the chosen text, or the title for a cancel.
 */
package org.fendarel.iroadx;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

class ChoiceActionSheet extends Section
{
  Section caller;
  String title;
  String[] choices;
  int requestCode;
  int selectedIndex;
  /**
   * These sizes are copied from AppConfig.smallSize when the sheet is constructed, so later
   * changes to it do not reach this sheet.
   */
  final float baseSize = AppConfig.smallSize;
  final float halfBaseX = baseSize / 2;
  final float halfBaseY = baseSize / 2;
  final float iconSize = baseSize;

  /**
   * Dismisses from code with the same result as tapping the close button.
   */
  void cancel()
  {
    selectedIndex = -1;
    close();
  }

  void configure(Section caller, int requestCode, String[] choices, String title)
  {
    this.requestCode = requestCode;
    this.choices = choices;
    this.caller = caller;
    this.title = title;
  }

  void show()
  {
    _tappable = true; // when closing set _tappable=false; in buttontapped and touched so that ignore further touches until returnbuttons done
    _v.removeAllViews();
    View v;
    // The scrim is tagged 10, which is how buttonTapped and close recognize it.
    v = ViewUtils.addColorPanel(_v, 0, 0, _w, _h, SheetTheme.scrimColor);
    v.setOnTouchListener(this);
    v.setAlpha(0);
    v.setTag(10);
    v.animate().withLayer().alpha(1).setDuration(200);
    // panel
    RelativeLayout frame = new RelativeLayout(_activity);
    frame.setTag(20);
    float datalength = choices.length;
    // (_w - smallSize) * uiScale truncated to whole pixels; ax then centers the panel
    // horizontally.
    float panelwidth = (int) ((_w - (AppConfig.smallSize * 2) / 2) * AppConfig.uiScale);
    float btnheight = (AppConfig.textSize + AppConfig.smallSize * 2) * SheetTheme.heightRatio;
    float ax = (_w - panelwidth) / 2;
    float ay = 0;
    ay += AppConfig.smallSize / 3f;
    // title and buttons
    float y;
    y = 0;
    RelativeLayout titleAndButtons = new RelativeLayout(_activity);
    {
      String sx = title;
      TextView tv;
      float offsetx = AppConfig.smallSize;
      tv = ViewUtils.addSingleLineText(titleAndButtons, sx, offsetx, y + (btnheight - AppConfig.textSize) / 2, AppConfig.textSize, Color.BLACK, Gravity.NO_GRAVITY);
      tv.setTypeface(null, Typeface.BOLD);
      // back button
      float xx = AppConfig.isRtlLanguage() ? +baseSize : _w - baseSize * 3;
      float yy = +baseSize;
      ViewGroup vg_image_panel = ViewUtils.addColorPanel(titleAndButtons, xx, yy, baseSize, baseSize * 2, Color.TRANSPARENT);
      vg_image_panel.setTag(100);
      // Tag 99 makes a tap on the icon count as a cancel in buttonTapped.
      ViewUtils.addButtonAround(vg_image_panel, 99, 0, 0, this, false);
      // Loads the device-specific close image and falls back to the bundled ic_close drawable.
      if (ViewUtils.addScaledImageBitmap(vg_image_panel, AppConfig.loadBitmap(DeviceController.menuCloseImage), halfBaseX, halfBaseY, iconSize) == null)
        ViewUtils.addScaledImageResource(vg_image_panel, R.drawable.ic_close, halfBaseX, halfBaseY, iconSize);
      // The title row takes the first btnheight plus one pixel, so the choices start below it.
      y += btnheight;
      y += 1;
    }
    // The title panel is added to the frame only inside this branch, that is, when there is at
    // least one choice.
    if (datalength > 0)
    {
      for (int i = 0; i < datalength; ++i)
      {
        // divider
        if (i != 0)
        {
          ViewUtils.addColorPanel(titleAndButtons, (panelwidth * (1 - SheetTheme.dividerWidthRatio)) / 2, y, panelwidth * SheetTheme.dividerWidthRatio, AppConfig.densityScale, SheetTheme.separatorColor);
        }
        ViewGroup panel = titleAndButtons;
        String sx = (String) choices[i];
        ViewUtils.addSingleLineText(panel, sx, AppConfig.smallSize, y + (btnheight - AppConfig.textSize) / 2, AppConfig.textSize, Color.BLACK, Gravity.NO_GRAVITY).setTypeface(null, Typeface.BOLD);
        // Tags 100 + i map each row back to its choice index.
        ViewUtils.addButton(panel, 100 + i, 0, y, panelwidth, btnheight, 0, this, true);
        y += btnheight;
        y += 1;
      }
      // Limits the panel to 80% of the height minus one button and a margin; taller content is
      // moved into a ScrollView.
      float scrollHeight = Math.min(y, (int)((_h - btnheight - AppConfig.smallSize) * 0.8f));
      if (scrollHeight == y)
      {
        View panel = titleAndButtons;
        if (SheetTheme.rounded)
          panel.setBackground(ViewUtils.createCornerDrawable(SheetTheme.backgroundColor, 15));
        else
          panel.setBackgroundColor(SheetTheme.backgroundColor);
        panel.setX(ax);
        panel.setY(ay);
        frame.addView(panel, (int) panelwidth, (int) scrollHeight);
        ay = ViewUtils.getViewBottom(panel) + (SheetTheme.rounded ? AppConfig.smallSize / 3f : 0);
      }
      else
      {
        final RelativeLayout container = new RelativeLayout(_activity);
        if (SheetTheme.rounded)
          container.setBackground(ViewUtils.createCornerDrawable(SheetTheme.backgroundColor, 15));
        else
          container.setBackgroundColor(SheetTheme.backgroundColor);
        ScrollView scrollview = new ScrollView(_activity);
        container.setX(ax);
        container.setY(ay);
        scrollview.setY(AppConfig.baseSize / 6f);
        scrollview.addView(titleAndButtons, (int) panelwidth, (int) y);
        container.addView(scrollview, (int) panelwidth, (int) scrollHeight);
        frame.addView(container, (int) panelwidth, (int) (scrollHeight + AppConfig.baseSize / 3));
        ay = ViewUtils.getViewBottom(container) + (SheetTheme.rounded ? AppConfig.smallSize / 3f : 0);
      }
    }

    frame.setX(0);
    frame.setTranslationY(_h);
    _v.addView(frame, _w, (int) ay);
    // Slides the frame up from below until its bottom meets the bottom of _v.
    frame.animate().withLayer().translationY(_h - ay).setDuration(200).setInterpolator(new DecelerateInterpolator());
  }

  @Override
  void buttonTapped(View v1)
  {
    int tag = ((Integer) v1.getTag()).intValue();
    // Scrim taps (tag 10) and the close icon (tag 99) both count as a cancel.
    if (tag == 10 || tag == 99)
    {
    selectedIndex = -1;
    // prevent more buttontapped while done is animating
    _tappable = false;
    }
    else
    {
    // For example, tag 102 selects choices[2].
    selectedIndex = tag - 100;
    // prevent more buttontapped while done is animating
    _tappable = false;
    } 
    close();
  }

  void close()
  {
    _tappable = false; // when closing set _tappable=false; in buttontapped and touched so that ignore further touches until returnbuttons done
    // Fades the scrim out and slides the frame down together over 200 ms.
    _v.findViewWithTag(10).animate().withLayer().alpha(0).setListener(new AnimationEndListener(AnimationKind.POPUP)).setDuration(200);
    ViewGroup frame = (ViewGroup) _v.findViewWithTag(20);
    frame.animate().withLayer().translationY(_h).setDuration(200).setInterpolator(new DecelerateInterpolator());
  }

  @Override
  public boolean onTouch(View v1, MotionEvent event)
  {
    if (_tappable)// _tappable will be false if animating
      touched(v1, event);
    return true;
  }

  @Override
  void returnButtons()
  {
    // A cancel reports the title text, since no choice was selected.
    caller.actionSheetReturned(requestCode, selectedIndex >= 0 ? choices[selectedIndex] : title);
    removeActionSheet2();
  }
}
