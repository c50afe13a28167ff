/*
 * Builds a model-selection screen: a scrolling list of tappable model rows whose number, order and
 * mirroring depend on the UI language, plus a close button at the top. Tapping a model row pushes
 * Sec4Register1 with a model string. Tapping a saved-network entry stores its SSID and MAC in
 * static fields, asks Sec1Home to save them, and goes back. Three static Timers poll once a second
 * until that SSID reports connected, then broadcast a TEST or TEST1 action. The section's own
 * receiver, registered in init and released when the section leaves the view, answers TEST with
 * connect_auto and a config-load poll, and TEST1 with connect_close, so connecting happens in two
 * broadcast steps.
 */
package org.fendarel.iroadx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.Keep;

import java.util.Timer;
import java.util.TimerTask;

@Keep public class Sec4Register extends Section {
	/**
	 * _type comes from the object the section was pushed with and is 0 when none was given; only
	 * TYPE_CONNECTION_ERROR changes the layout, by leaving one text row out of _hBottom.
	 */
	static final int TYPE_STARTUP=1;
	static final int TYPE_CONNECTION_ERROR=2;
	/**
	 * Model rows use tags TAG_LIST+0 to TAG_LIST+3, and buttonTapped maps each offset to a model
	 * string.
	 */
	static final int TAG_LIST=1000;
	int _type;


	static final int TAG_NO_MORE_INFORMATION=10;
	static final int TAG_BTN_NO_MORE_INFORMATION=30;
	static final int TAG_BTN_WIFI_SETTINGS=20;
	static final int TAG_BTN_CLOSE=40;

	/**
	 * Each saved-network tag reads its own numbered ssid_SSID, ssid_MAC and ssid_model preferences
	 * in buttonTapped.
	 */
	static final int TAG_LIST_SSID1=50;
	static final int TAG_LIST_SSID2=60;
	static final int TAG_LIST_SSID3=70;

	/**
	 * _viewGroup is the content panel inside the scroll view; _params carries its height, which
	 * init sets from the summed row heights.
	 */
	ViewGroup _viewGroup;
	int _hBottom;
	FrameLayout.LayoutParams _params;

	/**
	 * These are static, so polling outlives the section once it is popped. Each Timer is non-null
	 * only while its poll runs, and the start methods check for that to avoid scheduling a second
	 * poll. _ssid is read by the tasks on the Timer's own thread.
	 */
	static Timer _timerCheckAlive, _timerCheckAlive1, _timerCheckAlive2;
	static String _ssid, _mac;
	/**
	 * The first check comes after 5000 ms, then one every 1000 ms. For example, if the connection
	 * appears at 7.2 s, the checks at 5, 6 and 7 s fail and the 8 s check broadcasts TEST once.
	 */
	static void checkAlive() {
		if (_timerCheckAlive!=null) return;
		_timerCheckAlive=new Timer();
		_timerCheckAlive.schedule(new TimerTask() {
			@Override public void run() {
				if (WifiConnectionManager.peekInstance().isAlreadyConnected(_ssid)==true) {
					// Cancelling from inside the task lets this run finish and broadcast, and no
					// later run happens.
					stopCheckAlive();
					WifiConnectionManager.peekInstance().broadcast("org.fendarel.iroadx.TEST");
				}
			}
		},5000,1000);
	}
	/**
	 * Does nothing when no poll is running; clearing the field lets checkAlive start again.
	 */
	static void stopCheckAlive() {
		if (_timerCheckAlive!=null) {
			_timerCheckAlive.cancel();
			_timerCheckAlive=null;
		}
	}

	/**
	 * Same pattern with no initial delay, but it waits for both the connection and
	 * DeviceController.isConfigLoaded() before broadcasting TEST1.
	 */
	static void checkConfigLoaded() {
		if (_timerCheckAlive1!=null) return;
		_timerCheckAlive1=new Timer();
		_timerCheckAlive1.schedule(new TimerTask() {
			@Override public void run() {
				if (WifiConnectionManager.peekInstance().isAlreadyConnected(_ssid)==true && DeviceController.isConfigLoaded()==true) {
					stopCheckConfigLoaded();
					WifiConnectionManager.peekInstance().broadcast("org.fendarel.iroadx.TEST1");
				}
			}
		},0,1000);
	}
	static void stopCheckConfigLoaded() {
		if (_timerCheckAlive1!=null) {
			_timerCheckAlive1.cancel();
			_timerCheckAlive1=null;
		}
	}

	/**
	 * Like checkAlive but the first check runs at once, so TEST goes out on the first run if the
	 * connection still holds.
	 */
	static void checkAliveNow() {
		if (_timerCheckAlive2!=null) return;
		_timerCheckAlive2=new Timer();
		_timerCheckAlive2.schedule(new TimerTask() {
			@Override public void run() {
				if (WifiConnectionManager.peekInstance().isAlreadyConnected(_ssid)==true) {
					stopCheckAliveNow();
					WifiConnectionManager.peekInstance().broadcast("org.fendarel.iroadx.TEST");
				}
			}
		},0,1000);
	}
	static void stopCheckAliveNow() {
		if (_timerCheckAlive2!=null) {
			_timerCheckAlive2.cancel();
			_timerCheckAlive2=null;
		}
	}


	/**
	 * Reads config once: after the first load, loaded stays true and later calls return without
	 * re-reading.
	 */
	abstract static class DisplaySettings {
		static boolean loaded;
		static boolean wideStyle;
		static String customHtmlRoot;
		static String modelSelectionTitle;
		static int okButtonColor;
		static void load() {
			if (loaded==true) return;
			loaded=true;
			wideStyle="wide".equals(AppConfig.getConfig("InformationStyle"))
				? true : false;
			customHtmlRoot=AppConfig.getConfigBoolean("CustomHtmlRoot",false)
				? AppConfig.assetDir : "";
			okButtonColor=AppConfig.getConfigColor("UIButtonOKBackgroundColor",DeviceController.uiTextColor);
			modelSelectionTitle=Section.L("Model Selection");
		}
	}
	/**
	 * The manager instance is obtained before initReceiver, whose filter comes from
	 * peekInstance(). DisplaySettings is loaded before the title bar uses modelSelectionTitle.
	 */
	@Override void init() {
		super.init();
		WifiConnectionManager.getInstance(ViewUtils.getActivityContext());
		initReceiver();
		DisplaySettings.load();
		// _obj must be null or an Integer; null gives 0, which lays out like TYPE_STARTUP because
		// only TYPE_CONNECTION_ERROR is tested.
		_type=_obj==null?0: (Integer)_obj;

		int titleHeight=DeviceController.drawRightTitleBar(this,DisplaySettings.modelSelectionTitle);
		updateCloseButtons();

		{
			int sz=AppConfig.smallSize;
			int w=Section._w-sz*2;
			int x=sz;
			int y=0;
			// height of the bottom area
			y+=sz*2+AppConfig.textSize;
			if (DisplaySettings.wideStyle==true) {
				y+=sz;
			}
			// Both wideStyle branches add one sz, so _hBottom is the same for either style. With
			// smallSize 10 and textSize 16 this gives 36+26+10+10=82, or 56 for
			// TYPE_CONNECTION_ERROR.
			y+=_type!=TYPE_CONNECTION_ERROR?AppConfig.textSize+sz:0;
			y+=sz;
			if (DisplaySettings.wideStyle==false) {
				y+=sz;
			}
			_hBottom=y;

			// The rounded strip sits just below the title bar and is two smallSize tall.
			y=titleHeight+sz;
			ViewUtils.addRoundedPanel(_v,0,y,Section._w,sz*2,sz/2,-1);

			// add scroll panel
			final ScrollView scrollView=new ScrollView(Section._activity);
			scrollView.setBackgroundColor(-1);
			scrollView.setY(DeviceController.getTopBarHeight()+AppConfig.smallSize*2);
			_v.addView(scrollView,Section._w,Section._h-DeviceController.getTopBarHeight());
			// The content panel starts at zero height; its real height is applied through _params
			// once all rows are placed.
			ViewGroup vg=ViewUtils.addColorPanel(scrollView,0,0,Section._w,0,0);
			_viewGroup=vg;
			// y restarts here in the content panel's own coordinates.
			y=sz;
			_params=new FrameLayout.LayoutParams(Section._w,0);

			// Japanese shows a single row. Right-to-left languages and the default each show four
			// rows in the order +3, +0, +1, +2. The right-to-left rows measure x back from w and
			// pass 2 instead of 0 as the last text argument.
			if (AppConfig.language.equals("ja")) {
				y+=sz/2;
				vg=ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.smallSize*6,0);
				ViewUtils.addRoundedPanel(vg,AppConfig.smallSize/2,AppConfig.smallSize/2,AppConfig.smallSize*6,AppConfig.smallSize*5,AppConfig.smallSize,0xFFF7F8F8);
				ViewUtils.addScaledImageResource(vg,R.drawable.isnap_register_jx1,(int)(AppConfig.smallSize*3.5),AppConfig.smallSize*6/2,(int)(AppConfig.smallSize*5));
				ViewUtils.addSingleLineText(vg,Section.L("IROAD"),AppConfig.smallSize*7,AppConfig.smallSize*1,AppConfig.textSize,Color.BLACK,0).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("JX1"),AppConfig.smallSize*9.5f,AppConfig.smallSize*0.9f,AppConfig.textSize,Color.BLACK,0);
				ViewUtils.addSingleLineText(vg,Section.L("2CH"),AppConfig.smallSize*7,AppConfig.smallSize*4,AppConfig.mediumTextSize,0xFF6E6E6E,0).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("FHD / FHD"),AppConfig.smallSize*8.5f,AppConfig.smallSize*3.9f,AppConfig.mediumTextSize,0xFF6E6E6E,0);
				vg.setTag(Integer.valueOf(TAG_LIST+1));
				ViewUtils.addButtonAround(vg,TAG_LIST+1,AppConfig.minSize/2f,0,this,false);
				y+=AppConfig.smallSize*6;
			} else if (AppConfig.isRtlLanguage()) {
				vg=ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.smallSize*6,0);
				ViewUtils.addRoundedPanel(vg,w-AppConfig.smallSize*7,AppConfig.smallSize/2,AppConfig.smallSize*6,AppConfig.smallSize*5,AppConfig.smallSize,0xFFF7F8F8);
				ViewUtils.addScaledImageResource(vg,R.drawable.isnap_register_tx10,w-AppConfig.smallSize*4,AppConfig.smallSize*6/2,(int)(AppConfig.smallSize*5));
				ViewUtils.addSingleLineText(vg,Section.L("IROAD"),w-AppConfig.smallSize*10,AppConfig.smallSize*1,AppConfig.textSize,Color.BLACK,2).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("TX10"),w-AppConfig.smallSize*8,AppConfig.smallSize*0.9f,AppConfig.textSize,Color.BLACK,2);
				ViewUtils.addSingleLineText(vg,Section.L("2CH"),w-AppConfig.smallSize*11.5f,AppConfig.smallSize*4,AppConfig.mediumTextSize,0xFF6E6E6E,2).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("QHD / FHD"),w-AppConfig.smallSize*8,AppConfig.smallSize*3.9f,AppConfig.mediumTextSize,0xFF6E6E6E,2);
				vg.setTag(Integer.valueOf(TAG_LIST+3));
				ViewUtils.addButtonAround(vg,TAG_LIST+3,AppConfig.minSize/2f,0,this,false);
				// Each row is six smallSize tall and is followed by a divider four density units
				// tall with half a smallSize of space around it; the divider before the last row
				// has no space after it.
				y+=AppConfig.smallSize*6+sz/2;
				ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.densityScale*4,0xFFF7F8F8);
				y+=AppConfig.densityScale*4+sz/2;
				vg=ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.smallSize*6,0);
				ViewUtils.addRoundedPanel(vg,w-AppConfig.smallSize*7,AppConfig.smallSize/2,AppConfig.smallSize*6,AppConfig.smallSize*5,AppConfig.smallSize,0xFFF7F8F8);
				ViewUtils.addScaledImageResource(vg,R.drawable.isnap_register_qx2,w-AppConfig.smallSize*4,AppConfig.smallSize*6/2,(int)(AppConfig.smallSize*5));
				ViewUtils.addSingleLineText(vg,Section.L("IROAD"),w-AppConfig.smallSize*9.5f,AppConfig.smallSize*1,AppConfig.textSize,Color.BLACK,2).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("QX2"),w-AppConfig.smallSize*8,AppConfig.smallSize*0.9f,AppConfig.textSize,Color.BLACK,2);
				ViewUtils.addSingleLineText(vg,Section.L("2CH"),w-AppConfig.smallSize*11.5f,AppConfig.smallSize*4,AppConfig.mediumTextSize,0xFF6E6E6E,2).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("QHD / FHD"),w-AppConfig.smallSize*8,AppConfig.smallSize*3.9f,AppConfig.mediumTextSize,0xFF6E6E6E,2);
				vg.setTag(Integer.valueOf(TAG_LIST+0));
				ViewUtils.addButtonAround(vg,TAG_LIST+0,AppConfig.minSize/2f,0,this,false);
				y+=AppConfig.smallSize*6+sz/2;
				ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.densityScale*4,0xFFF7F8F8);
				y+=AppConfig.densityScale*4+sz/2;
				vg=ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.smallSize*6,0);
				ViewUtils.addRoundedPanel(vg,w-AppConfig.smallSize*7,AppConfig.smallSize/2,AppConfig.smallSize*6,AppConfig.smallSize*5,AppConfig.smallSize,0xFFF7F8F8);
				ViewUtils.addScaledImageResource(vg,R.drawable.isnap_register_fx2,w-AppConfig.smallSize*4,AppConfig.smallSize*6/2,(int)(AppConfig.smallSize*5));
				ViewUtils.addSingleLineText(vg,Section.L("IROAD"),w-AppConfig.smallSize*9.5f,AppConfig.smallSize*1,AppConfig.textSize,Color.BLACK,2).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("FX2"),w-AppConfig.smallSize*8,AppConfig.smallSize*0.9f,AppConfig.textSize,Color.BLACK,2);
				ViewUtils.addSingleLineText(vg,Section.L("2CH"),w-AppConfig.smallSize*11.5f,AppConfig.smallSize*4,AppConfig.mediumTextSize,0xFF6E6E6E,2).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("FHD / FHD"),w-AppConfig.smallSize*8,AppConfig.smallSize*3.9f,AppConfig.mediumTextSize,0xFF6E6E6E,2);
				vg.setTag(Integer.valueOf(TAG_LIST+1));
				ViewUtils.addButtonAround(vg,TAG_LIST+1,AppConfig.minSize/2f,0,this,false);
				y+=AppConfig.smallSize*6+sz/2;
				ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.densityScale*4,0xFFF7F8F8);
				y+=AppConfig.densityScale*4;
				vg=ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.smallSize*6,0);
				ViewUtils.addRoundedPanel(vg,w-AppConfig.smallSize*7,AppConfig.smallSize/2,AppConfig.smallSize*6,AppConfig.smallSize*5,AppConfig.smallSize,0xFFF7F8F8);
				ViewUtils.addScaledImageResource(vg,R.drawable.isnap_register_fx1,w-AppConfig.smallSize*4,AppConfig.smallSize*6/2,(int)(AppConfig.smallSize*5));
				ViewUtils.addSingleLineText(vg,Section.L("IROAD"),w-AppConfig.smallSize*9.5f,AppConfig.smallSize*1,AppConfig.textSize,Color.BLACK,2).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("FX1"),w-AppConfig.smallSize*8,AppConfig.smallSize*0.9f,AppConfig.textSize,Color.BLACK,2);
				ViewUtils.addSingleLineText(vg,Section.L("1CH"),w-AppConfig.smallSize*9.5f,AppConfig.smallSize*4,AppConfig.mediumTextSize,0xFF6E6E6E,2).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("FHD"),w-AppConfig.smallSize*8,AppConfig.smallSize*3.9f,AppConfig.mediumTextSize,0xFF6E6E6E,2);
				vg.setTag(Integer.valueOf(TAG_LIST+2));
				ViewUtils.addButtonAround(vg,TAG_LIST+2,AppConfig.minSize/2f,0,this,false);
				y+=AppConfig.smallSize*6;
			} else {
				vg=ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.smallSize*6,0);
				ViewUtils.addRoundedPanel(vg,AppConfig.smallSize/2,AppConfig.smallSize/2,AppConfig.smallSize*6,AppConfig.smallSize*5,AppConfig.smallSize,0xFFF7F8F8);
				ViewUtils.addScaledImageResource(vg,R.drawable.isnap_register_tx10,(int)(AppConfig.smallSize*3.5),AppConfig.smallSize*6/2,(int)(AppConfig.smallSize*5));
				ViewUtils.addSingleLineText(vg,Section.L("IROAD"),AppConfig.smallSize*7,AppConfig.smallSize*1,AppConfig.textSize,Color.BLACK,0).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("TX10"),AppConfig.smallSize*9.5f,AppConfig.smallSize*0.9f,AppConfig.textSize,Color.BLACK,0);
				ViewUtils.addSingleLineText(vg,Section.L("2CH"),AppConfig.smallSize*7,AppConfig.smallSize*4,AppConfig.mediumTextSize,0xFF6E6E6E,0).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("QHD / FHD"),AppConfig.smallSize*8.5f,AppConfig.smallSize*3.9f,AppConfig.mediumTextSize,0xFF6E6E6E,0);
				vg.setTag(Integer.valueOf(TAG_LIST+3));
				ViewUtils.addButtonAround(vg,TAG_LIST+3,AppConfig.minSize/2f,0,this,false);
				y+=AppConfig.smallSize*6+sz/2;
				ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.densityScale*4,0xFFF7F8F8);
				y+=AppConfig.densityScale*4+sz/2;
				// This extra half smallSize before the second row exists only in the default
				// branch.
				y+=sz/2;
				vg=ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.smallSize*6,0);
				ViewUtils.addRoundedPanel(vg,AppConfig.smallSize/2,AppConfig.smallSize/2,AppConfig.smallSize*6,AppConfig.smallSize*5,AppConfig.smallSize,0xFFF7F8F8);
				ViewUtils.addScaledImageResource(vg,R.drawable.isnap_register_qx2,(int)(AppConfig.smallSize*3.5),AppConfig.smallSize*6/2,(int)(AppConfig.smallSize*5));
				ViewUtils.addSingleLineText(vg,Section.L("IROAD"),AppConfig.smallSize*7,AppConfig.smallSize*1,AppConfig.textSize,Color.BLACK,0).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("QX2"),AppConfig.smallSize*9.5f,AppConfig.smallSize*0.9f,AppConfig.textSize,Color.BLACK,0);
				ViewUtils.addSingleLineText(vg,Section.L("2CH"),AppConfig.smallSize*7,AppConfig.smallSize*4,AppConfig.mediumTextSize,0xFF6E6E6E,0).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("QHD / FHD"),AppConfig.smallSize*8.5f,AppConfig.smallSize*3.9f,AppConfig.mediumTextSize,0xFF6E6E6E,0);
				vg.setTag(Integer.valueOf(TAG_LIST+0));
				ViewUtils.addButtonAround(vg,TAG_LIST+0,AppConfig.minSize/2f,0,this,false);
				y+=AppConfig.smallSize*6+sz/2;
				ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.densityScale*4,0xFFF7F8F8);
				y+=AppConfig.densityScale*4+sz/2;
				vg=ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.smallSize*6,0);
				ViewUtils.addRoundedPanel(vg,AppConfig.smallSize/2,AppConfig.smallSize/2,AppConfig.smallSize*6,AppConfig.smallSize*5,AppConfig.smallSize,0xFFF7F8F8);
				ViewUtils.addScaledImageResource(vg,R.drawable.isnap_register_fx2,(int)(AppConfig.smallSize*3.5),AppConfig.smallSize*6/2,(int)(AppConfig.smallSize*5));
				ViewUtils.addSingleLineText(vg,Section.L("IROAD"),AppConfig.smallSize*7,AppConfig.smallSize*1,AppConfig.textSize,Color.BLACK,0).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("FX2"),AppConfig.smallSize*9.5f,AppConfig.smallSize*0.9f,AppConfig.textSize,Color.BLACK,0);
				ViewUtils.addSingleLineText(vg,Section.L("2CH"),AppConfig.smallSize*7,AppConfig.smallSize*4,AppConfig.mediumTextSize,0xFF6E6E6E,0).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("FHD / FHD"),AppConfig.smallSize*8.5f,AppConfig.smallSize*3.9f,AppConfig.mediumTextSize,0xFF6E6E6E,0);
				vg.setTag(Integer.valueOf(TAG_LIST+1));
				ViewUtils.addButtonAround(vg,TAG_LIST+1,AppConfig.minSize/2f,0,this,false);
				y+=AppConfig.smallSize*6+sz/2;
				ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.densityScale*4,0xFFF7F8F8);
				y+=AppConfig.densityScale*4;
				vg=ViewUtils.addColorPanel(_viewGroup,x,y,w,AppConfig.smallSize*6,0);
				ViewUtils.addRoundedPanel(vg,AppConfig.smallSize/2,AppConfig.smallSize/2,AppConfig.smallSize*6,AppConfig.smallSize*5,AppConfig.smallSize,0xFFF7F8F8);
				ViewUtils.addScaledImageResource(vg,R.drawable.isnap_register_fx1,(int)(AppConfig.smallSize*3.5),AppConfig.smallSize*6/2,(int)(AppConfig.smallSize*5));
				ViewUtils.addSingleLineText(vg,Section.L("IROAD"),AppConfig.smallSize*7,AppConfig.smallSize*1,AppConfig.textSize,Color.BLACK,0).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("FX1"),AppConfig.smallSize*9.5f,AppConfig.smallSize*0.9f,AppConfig.textSize,Color.BLACK,0);
				ViewUtils.addSingleLineText(vg,Section.L("1CH"),AppConfig.smallSize*7,AppConfig.smallSize*4,AppConfig.mediumTextSize,0xFF6E6E6E,0).setTypeface(null,Typeface.BOLD);
				ViewUtils.addSingleLineText(vg,Section.L("FHD"),AppConfig.smallSize*8.5f,AppConfig.smallSize*3.9f,AppConfig.mediumTextSize,0xFF6E6E6E,0);
				vg.setTag(Integer.valueOf(TAG_LIST+2));
				ViewUtils.addButtonAround(vg,TAG_LIST+2,AppConfig.minSize/2f,0,this,false);
				y+=AppConfig.smallSize*6;
			}

			// For example, with smallSize 10 and densityScale 3 in the default branch, rows start
			// at 10, 97, 179 and 256, y ends at 316, and the panel height is 326.
			_params.height=y+AppConfig.smallSize;
			_viewGroup.setLayoutParams(_params);
		}
	}
	/**
	 * Places the close button under TAG_BTN_CLOSE, using the image named by
	 * DeviceController.menuCloseWhiteImage, or the bundled back drawable when that image gives no
	 * view.
	 */
	void updateCloseButtons() {
		updateCloseButtons_(TAG_BTN_CLOSE,"",R.drawable.overlay_btn_back_small,DeviceController.menuCloseWhiteImage,0);
	}

	/**
	 * Belongs to this section instance and is non-null only between initReceiver and
	 * releaseReceiver.
	 */
	private BroadcastReceiver mReceiver;
	private void initReceiver() {
		releaseReceiver();
		if(mReceiver!=null){
			return;
		}

		mReceiver =new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				String action=intent.getAction();
				switch (action) {
				// Only resets the manager's network processing; the poll timers are not stopped
				// here.
				case "org.fendarel.iroadx.WIFI_DISCONNECTED": {
					WifiConnectionManager.peekInstance().resetProcessNetwork();
				}
				break;
				case "org.fendarel.iroadx.TEST": {
					// Order matters here: connect_auto runs before checkConfigLoaded begins waiting for
					// the config to load.
					waiter();
					Sec1Home sec1Home=(Sec1Home) Section.getSectionByClass(Sec1Home.class);
					if (sec1Home!=null) sec1Home.connect_auto();
					checkConfigLoaded();
				}
				break;
				// TEST1 comes from checkConfigLoaded. Sec1Home is looked up on each broadcast and
				// skipped when it is not found.
				case "org.fendarel.iroadx.TEST1": {
					Sec1Home sec1Home=(Sec1Home) Section.getSectionByClass(Sec1Home.class);
					if (sec1Home!=null) sec1Home.connect_close();
				}
				break;
				}
			}
		};

		// An action reaches this receiver only if buildActionFilter includes it.
		final IntentFilter filter = WifiConnectionManager.peekInstance().buildActionFilter();

		// From API 33 the exported flag can be passed; RECEIVER_NOT_EXPORTED delivers only
		// broadcasts sent from this app.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
			Section._activity.registerReceiver(mReceiver,filter,Context.RECEIVER_NOT_EXPORTED);
		else
			Section._activity.registerReceiver(mReceiver,filter);
	}
	/**
	 * Clearing the field after unregistering means a second call does nothing, since unregistering
	 * a receiver twice throws IllegalArgumentException.
	 */
	void releaseReceiver() {
		if(mReceiver!=null){
			Section._activity.unregisterReceiver(mReceiver);
			mReceiver=null;
		}
	}
	// The receiver goes with the section, when it is popped or removed.
	@Override void removeFromViewTop() {
		super.removeFromViewTop();
		releaseReceiver();
	}
	/**
	 * _tryConnect is set by the saved-network taps; if the app comes back to the foreground with
	 * it set, this section goes back.
	 */
	@Override void enterForeground() {
		if (Section._tryConnect==true) {
			Section.onBackPressed();
		}
	}

	@Override void buttonTapped(View v) {
		Section.Transition t=Section.Transition.RIGHT;
		// Every tappable view must carry an Integer tag, which is unboxed here without a check.
		int tag=(Integer) v.getTag();
		switch (tag) {
		// TAG_LIST+0 to +3 push Sec4Register1 with a model name. In Japanese, +0 and +1 map to JX2
		// and JX1 instead of QX2 and FX2.
		case TAG_LIST+0: {
			String s=AppConfig.language.equals("ja")?"JX2":"QX2";
			Section.pushSectionByClass(Sec4Register1.class,t,s);
		}
		break;
		case TAG_LIST+1: {
			String s=AppConfig.language.equals("ja")?"JX1":"FX2";
			Section.pushSectionByClass(Sec4Register1.class,t,s);
		}
		break;
		case TAG_LIST+2: {
			String s="FX1";
			Section.pushSectionByClass(Sec4Register1.class,t,s);
		}
		break;
		case TAG_LIST+3: {
			Section.pushSectionByClass(Sec4Register1.class,t,"TX10");
		}
		break;

		case TAG_LIST_SSID1: {
			// If the current SSID already equals the stored one, the tap only goes back, with
			// nothing saved and no poll started.
			if(AppConfig.getCurrentSsid().equals(AppConfig.getPrefString("ssid_SSID1"))){
				Section.onBackPressed();
				break;
			}
			Sec1Home sec1Home=(Sec1Home) Section.getSectionByClass(Sec1Home.class);
			// Entry 1 saves the network and goes back without starting a poll, while entries 2 and
			// 3 also start one.
			_ssid=AppConfig.getPrefString("ssid_SSID1");
			_mac=AppConfig.getPrefString("ssid_MAC1");
			if (sec1Home!=null) sec1Home.save_ssid_info(_ssid,_mac,AppConfig.getPrefString("ssid_model1"));
			Section._tryConnect=true;
			Section.onBackPressed();
		}
		break;
		case TAG_LIST_SSID2: {
			if(AppConfig.getCurrentSsid().equals(AppConfig.getPrefString("ssid_SSID2"))){
				Section.onBackPressed();
				break;
			}
			Sec1Home sec1Home=(Sec1Home) Section.getSectionByClass(Sec1Home.class);
			// _ssid must be set before checkAlive or checkAliveNow starts, because their tasks
			// read it on every check.
			_ssid=AppConfig.getPrefString("ssid_SSID2");
			_mac=AppConfig.getPrefString("ssid_MAC2");
			if (sec1Home!=null) sec1Home.save_ssid_info(_ssid,_mac,AppConfig.getPrefString("ssid_model2"));

			// Already on the network: poll at once. Otherwise flag a connect on resume and allow 5
			// seconds before the first poll.
			if (WifiConnectionManager.peekInstance().isAlreadyConnected(_ssid)==true) {
				checkAliveNow();
			} else {
				DeviceController.connectOnResume=true;
				checkAlive();
			}

			Section._tryConnect=true;
			Section.onBackPressed();
		}
		break;
		case TAG_LIST_SSID3: {
			if(AppConfig.getCurrentSsid().equals(AppConfig.getPrefString("ssid_SSID3"))){
				Section.onBackPressed();
				break;
			}
			Sec1Home sec1Home=(Sec1Home) Section.getSectionByClass(Sec1Home.class);
			_ssid=AppConfig.getPrefString("ssid_SSID3");
			_mac=AppConfig.getPrefString("ssid_MAC3");
			if (sec1Home!=null) sec1Home.save_ssid_info(_ssid,_mac,AppConfig.getPrefString("ssid_model3"));

			if (WifiConnectionManager.peekInstance().isAlreadyConnected(_ssid)==true) {
				checkAliveNow();
			} else {
				DeviceController.connectOnResume=true;
				checkAlive();
			}

			Section._tryConnect=true;
			Section.onBackPressed();
		}
		break;
		// updateCloseButtons_ registers the tappable area under TAG_BTN_CLOSE+1. The panel itself
		// keeps TAG_BTN_CLOSE.
		case TAG_BTN_CLOSE+1: {
			Section.onBackPressed();
		}
		break;
		}
	}
	/**
	 * The panel is two smallSize wide and three tall, with the image centred at (w/2, h/2). For
	 * example, with smallSize 10 and _w 400 the panel sits at x 370, or at x 10 in right-to-left
	 * languages.
	 */
	void updateCloseButtons_(final int id,String text,int imageId,String imageUrl,int fgColor) {
		int sz=AppConfig.smallSize;
		float w=(float) sz*2;
		float h=(float) sz*3;
		float x=w/2;
		float y=h/2;
		{
			// replace the previous button
			ViewUtils.removeViewsByTag(_v,id);
			// Removing both tags first keeps repeated calls from stacking close buttons.
			ViewUtils.removeViewsByTag(_v,id+1);
			ViewGroup vg=ViewUtils.addColorPanel(_v,AppConfig.isRtlLanguage()?x:Section._w-w-AppConfig.smallSize,0,w,h,0);
			vg.setTag(Integer.valueOf(id));
			ViewUtils.addButtonAround(vg,id+1,0,0,this,false);

			Bitmap bitmap=AppConfig.loadBitmap(imageUrl);
			ImageView imageView=ViewUtils.addScaledImageBitmap(vg,bitmap,x,y,(float) sz);
			// A null result means the bitmap gave no view, so the bundled drawable is drawn at the
			// same place instead.
			if (imageView==null) {
				ViewUtils.addScaledImageResource(vg,imageId,x,y,(float) sz);
			}
		}
	}
}
