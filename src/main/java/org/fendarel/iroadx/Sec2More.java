/*
 * Shows a bottom sheet over the current screen with a close button and a delete action. Tapping
 * delete asks for confirmation. On "Yes" it calls list_delete on the open Sec2Archive section, if
 * there is one, and then goes back. Closing or a disconnection alert also leaves the sheet, the
 * latter by returning to the home section. SettingsCache reads list-style settings once and keeps
 * them in static fields.
 */
package org.fendarel.iroadx;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class Sec2More extends Section {

	ViewGroup _viewGroup;
	FrameLayout.LayoutParams _params;

	String _value;
	AlertEditText _etText;
	List<String> _list;
	boolean _shouldPop;
	boolean _shouldUpdate;
	int list_size;

	static final int TAG_BTN_EXPORT = 60;
	static final int TAG_BTN_DELETE = 70;
	static final int TAG_BTN_CLOSE = 50;
	static final int TAG_ALERT_DISCONNECTION = 80;
	static final int TAG_ALERT_DELETE = 1000;

	void init () {
		super.init();

		SettingsCache.load();
		_list = new ArrayList<String>();
		ViewGroup viewGroup;

		
		// Full-screen translucent backdrop. A rounded white strip is placed a quarter smallSize
		// above the seven-smallSize-high white panel so that its rounded top edge shows above the
		// panel.
		viewGroup = ViewUtils.addColorPanel(_v, 0, 0, _w, _h, 0x44000000);
		ViewUtils.addRoundedPanel(_v, 0, _h - AppConfig.smallSize * 7 - AppConfig.smallSize / 4, _w, AppConfig.smallSize * 2, 90, 0xffffffff);

		viewGroup = ViewUtils.addColorPanel(_v, 0, _h - AppConfig.smallSize * 7, _w, AppConfig.smallSize  * 7 + AppConfig.smallSize, 0xffffffff);
		ViewUtils.addSingleLineText(_v, L("More Tasks"), AppConfig.smallSize, _h - AppConfig.smallSize * 6, AppConfig.textSize, 0xff000000, 0);

		{
			viewGroup = ViewUtils.addColorPanel(_v, _w - AppConfig.smallSize * 2, _h - AppConfig.smallSize * 6, AppConfig.smallSize, AppConfig.smallSize, 0);
			ViewUtils.addScaledImageResource(viewGroup, R.drawable.lpick_close, AppConfig.smallSize / 2, AppConfig.smallSize / 2, AppConfig.smallSize);
			ViewUtils.addButtonAround(viewGroup, TAG_BTN_CLOSE, AppConfig.minSize / 2.0f, 0, this, false);
		}

		// The delete row starts two and a quarter smallSize below the title line, under a thin
		// divider four density units high.
		int start_y = _h - AppConfig.smallSize * 6 + AppConfig.smallSize * 2 + AppConfig.smallSize / 4;
		viewGroup = ViewUtils.addColorPanel(_v, AppConfig.smallSize, start_y, _w - AppConfig.smallSize * 2, AppConfig.densityScale * 4, 0xfff7f8f8);
		{
			viewGroup = ViewUtils.addColorPanel(_v,AppConfig.smallSize, start_y, _w - AppConfig.smallSize * 2, AppConfig.smallSize * 3, 0);
			ViewUtils.addSingleLineText(viewGroup, L("Delete File"), 0, AppConfig.smallSize, AppConfig.textSize, 0xff000000, 0);
			ViewUtils.addButtonAround(viewGroup, TAG_BTN_DELETE, AppConfig.minSize / 2.0f, 0, this, false);
		}
	}

	boolean pop () {
		return super.pop();
	}
	
	void alertReturned (int id, boolean okTapped, boolean dismissed) {
		if (id == TAG_ALERT_DISCONNECTION) {
			DeviceController.disconnectHomeSection();
		} else if (id == TAG_ALERT_DELETE && okTapped) {
			// The delete is carried out by the archive section, and the sheet closes whether or
			// not that section was found.
			Sec2Archive sec2Archive = (Sec2Archive)getSectionByClass(Sec2Archive.class);
			if (sec2Archive != null) {
				sec2Archive.list_delete();
			}
			onBackPressed();
		}
	}

	void buttonTapped (View viewGroup) {
		if ((Integer)viewGroup.getTag() == TAG_BTN_DELETE) {
			alert(TAG_ALERT_DELETE, L("Do you want to delete the video?"), L("Yes"), L("Cancel"));
		}
		else if ((Integer)viewGroup.getTag() == TAG_BTN_EXPORT) {

		}
		else if ((Integer)viewGroup.getTag() == TAG_BTN_CLOSE) {
			onBackPressed();
		}
	}

	void disconnectAlert() {
		alert(TAG_ALERT_DISCONNECTION, L("Dash cam has been disconnected. Returning to the home screen."), L("OK"));
	}

	static abstract class SettingsCache {
		static boolean loaded;
		static boolean wideStyle;
		static boolean titleBold;
		static int listTextColor;
		static boolean sendDefaultSettings;

		static void load () {
			// The static flag makes the config read happen only once for the class's lifetime, no
			// matter how many sheets call init.
			if (loaded)
				return;
			loaded = true;

			wideStyle = "wide".equals(AppConfig.getConfig("ListStyle"));
			titleBold = AppConfig.getConfigBoolean("ListTitleBold", true);
			listTextColor = AppConfig.getConfigColor("ListDataTextColor", DeviceController.midColor);
			sendDefaultSettings = AppConfig.getConfigBoolean("SendDefaultSettings", false);
		}
	}

}
