/*
 * Shows a bottom sheet of tappable items over a dimming scrim and reports the choice back to the
 * calling Section. configure stores the caller, request code, items and title, and show builds the
 * views and slides the panel up. A tap on an item, on the cancel panel labeled with the title, or
 * on the scrim sets selectedIndex and starts close. returnButtons gives the caller either the
 * chosen item text or the title. _tappable is cleared while closing, so further touches are
 * ignored.
 */
package org.fendarel.iroadx;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

class ButtonActionSheet extends Section
{
  Section caller;
  String title;
  String[] items;
  int requestCode;
  /**
   * Index into items of the tapped entry, or -1 for a cancel.
   */
  int selectedIndex;

  void cancel()
  {
    selectedIndex = -1;
    close();
  }

  void configure(Section caller, int requestCode, String[] items, String title)
  {
    this.requestCode = requestCode;
    this.items = items;
    this.caller = caller;
    this.title = title;
  }

  void show()
  {
    _tappable = true; // when closing set _tappable=false; in buttontapped and touched so that ignore further touches until returnbuttons done
    _v.removeAllViews();
    View v;
    // Full-screen scrim tagged 10; touches on it reach onTouch, and close finds it by this tag to
    // fade it out.
    v = ViewUtils.addColorPanel(_v, 0, 0, _w, _h, SheetTheme.scrimColor);
    v.setOnTouchListener(this);
    v.setAlpha(0);
    v.setTag(10);
    v.animate().withLayer().alpha(1).setDuration(200);
    // panel
    RelativeLayout frame = new RelativeLayout(_activity);
    frame.setTag(20);
    float datalength = items.length;
    // Since (smallSize*2)/2 equals smallSize, the width is (_w - smallSize) * uiScale truncated;
    // e.g. _w 1000, smallSize 20 and uiScale 0.9 give 882 and an ax of 59.
    float panelwidth = (int) ((_w - (AppConfig.smallSize * 2) / 2) * AppConfig.uiScale);
    float btnheight = (AppConfig.textSize + AppConfig.smallSize * 2) * SheetTheme.heightRatio;
    float ax = (_w - panelwidth) / 2;
    float ay = 0;
    ay += AppConfig.smallSize / 3f;
    // title and buttons
    float y;
    y = 0;
    RelativeLayout menu = null;
    if (datalength > 0)
    {
      menu = new RelativeLayout(_activity);
      y = 0;
      for (int i = 0; i < datalength; ++i)
      {
        // divider
        if (i != 0)
        {
          ViewUtils.addColorPanel(menu, (panelwidth * (1 - SheetTheme.dividerWidthRatio)) / 2, y, panelwidth * SheetTheme.dividerWidthRatio, AppConfig.densityScale, SheetTheme.separatorColor);
        }
        String sx = items[i];
        ViewUtils.addSingleLineText(menu, sx, panelwidth / 2, y + (btnheight - AppConfig.textSize) / 2, AppConfig.textSize, SheetTheme.textColor, 1);
        // Item buttons get tags 100 + i so buttonTapped can recover the index.
        ViewUtils.addButton(menu, 100 + i, 0, y, panelwidth, btnheight, 0, this, true);
        y += btnheight;
        // Each row takes btnheight plus one pixel for the divider.
        y += 1;
      }
      // Caps the list at 80% of the height left after the cancel button; e.g. with a cap of 500, y
      // 300 fits directly, while y 700 is cut to 500 and wrapped in a ScrollView.
      float scrollHeight = Math.min(y, (int)((_h - btnheight - AppConfig.smallSize) * 0.8f));
      if (scrollHeight == y)
      {
        View panel = menu;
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
        scrollview.addView(menu, (int) panelwidth, (int) y);
        container.addView(scrollview, (int) panelwidth, (int) scrollHeight);
        // The container is baseSize/3 taller than the scroll area, which makes room for the
        // ScrollView's baseSize/6 top offset.
        frame.addView(container, (int) panelwidth, (int) (scrollHeight + AppConfig.baseSize / 3));
        ay = ViewUtils.getViewBottom(container) + (SheetTheme.rounded ? AppConfig.smallSize / 3f : 0);
      }
    }
    {
      // cancel panel
      ViewGroup vg_panel = ViewUtils.addColorPanel(frame, ax, ay, panelwidth, btnheight, SheetTheme.cancelButtonColor);
      if (SheetTheme.rounded)
        vg_panel.setBackground(ViewUtils.createCornerDrawable(SheetTheme.cancelButtonColor, 15));
      String sx = title;
      ViewUtils.addSingleLineText(vg_panel, sx, panelwidth / 2, (btnheight - AppConfig.textSize) / 2, AppConfig.textSize, SheetTheme.textColor, 1);
      // Tag 99 marks the cancel button.
      ViewUtils.addButton(vg_panel, 99, 0, 0, panelwidth, btnheight, 0, this, true);
      ay += btnheight;
      ay += AppConfig.smallSize / 3f;
    }

    frame.setX(0);
    // The frame starts one full height below and slides to _h - ay, which puts its bottom at the
    // bottom of _v.
    frame.setTranslationY(_h);
    _v.addView(frame, _w, (int) ay);
    frame.animate().withLayer().translationY(_h - ay).setDuration(200).setInterpolator(new DecelerateInterpolator());
  }

  @Override
  void buttonTapped(View v1)
  {
    int tag = ((Integer) v1.getTag()).intValue();
    // Tag 10 is the scrim and tag 99 is the cancel button, and both count as a cancel.
    if (tag == 10 || tag == 99)
    {
    selectedIndex = -1;
    // prevent more buttontapped while done is animating
    _tappable = false;
    }
    else
    {
    selectedIndex = tag - 100;
    // prevent more buttontapped while done is animating
    _tappable = false;
    } 
    close();
  }

  void close()
  {
    _tappable = false; // when closing set _tappable=false; in buttontapped and touched so that ignore further touches until returnbuttons done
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
    // A cancel reports the title, which is the same text the cancel button shows.
    caller.actionSheetReturned(requestCode, selectedIndex >= 0 ? items[selectedIndex] : title);
    removeActionSheet();
  }
}
