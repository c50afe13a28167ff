/*
 * Shows the dash cam settings menu as a grid of cards, one per child of the device settings tree,
 * and handles leaving it. init stops recording, loads the tree and draws the grid with updateList;
 * tapping a card opens Sec3SettingsSub for that child, or for the reset card asks to reset the
 * device. backTapped compares the edited config with the saved text and asks whether to save;
 * alertReturned then writes the config to a local file and uploads it with a set_all request. pop
 * restarts recording two seconds after leaving, which pairs with the stopRecording call in init.
 */
package org.fendarel.iroadx;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Section subclass whose alert and button callbacks are routed by the integer tags declared at the
 * end of the class.
 */
@androidx.annotation.Keep public class Sec3Settings extends Section {
    /**
     * Set to true after a successful upload or reset.
     */
    boolean _changed;
    boolean _shouldNotReboot;
    /**
     * When true, returning to the foreground leaves this screen after a short delay.
     */
    boolean _shouldPop;
    /**
     * Settings tree from DeviceController.loadDeviceSettings; each child becomes one card, and a
     * child is passed to the sub screen by its card index.
     */
    AppConfig.TreeNode _stringList;
    ViewGroup _viewGroup;
    /**
     * Reused layout params; updateList only changes the height to fit the cards.
     */
    FrameLayout.LayoutParams _params;
    /**
     * Wi-Fi password as it was when the screen opened.
     */
    String _wifiPassphraseOld;

    /**
     * Handles the answer to each alert by its tag; the two save tags share the same steps and
     * differ only in the handler called after a successful upload.
     */
    @Override void alertReturned(int tag, boolean okTapped, boolean dismissed) {
        Runnable r;
        switch (tag) {
        case TAG_ALERT_SAVE:
            if (okTapped) {
                DeviceController.syncDeviceTime();
                File outputFile = AppConfig.getDocumentFile(AppConfig.getConfig("SetupUrl"));
                // For IROAD models, a RecodeRatio that is a nonzero multiple of 10 is lowered by 4
                // before saving, e.g. 30 becomes 26; 26 is no longer a multiple of 10, so saving
                // again leaves it alone.
                if (DeviceController.getConfigValue("MODEL", "Model", "").startsWith("IROAD")) {
                    int recodeRatio = AppConfig.toInt(DeviceController.getConfigValue("COMMON", "RecodeRatio", "0"));
                    if (recodeRatio >= 10 && (recodeRatio % 10) == 0) {
                        recodeRatio -= 4;
                        DeviceController.setConfigValue("COMMON", "RecodeRatio", String.valueOf(recodeRatio));
                    }
                }
                // The upload is sent only if the config text was written to the local setup file
                // first; a failed write shows the connection error without contacting the device.
                if (AppConfig.writeFile(outputFile, DeviceController.currentConfig.name)) {
                    DeviceController.restartRecordingForSetup();
                    String url = DeviceController.buildCgiUrl(DeviceController.baseUrl, "set_all", "setup=" + DeviceController.buildConfigFrame(DeviceController.currentConfig));
                    Log.d("http_msg-", url);
                    // The request runs inside the waiter, so the busy overlay stays up until the
                    // success or error handler closes it.
                    r = () -> {
                        TransferManager.sendRequest(url, 10, (response) -> {
                                Log.d("http_msg-response", response);
                                uploadSucceeded();
                            }, (error) -> {
                                closeWaiter(this::alertCommError);
                            });
                    };
                    waiter(r);
                } else {
                    alertCommError();
                }
            } else if (!dismissed) {
                DeviceController.reloadConfig();
                pop();
            }
            break;
        case TAG_ALERT_AFTER_SAVE:
            pop();
            break;
        case TAG_ALERT_RESET:
            if (okTapped) {
                httpReset();
            }
            break;
        // Alert raised by backTapped; on success it goes to uploadSucceeded_IROAD, which leaves at
        // once without a second confirmation.
        case TAG_ALERT_SAVE_IROAD:
            if (okTapped) {
                DeviceController.syncDeviceTime();
                File outputFile = AppConfig.getDocumentFile(AppConfig.getConfig("SetupUrl"));
                if (DeviceController.getConfigValue("MODEL", "Model", "").startsWith("IROAD")) {
                    int recodeRatio = AppConfig.toInt(DeviceController.getConfigValue("COMMON", "RecodeRatio", "0"));
                    if (recodeRatio >= 10 && (recodeRatio % 10) == 0) {
                        recodeRatio -= 4;
                        DeviceController.setConfigValue("COMMON", "RecodeRatio", String.valueOf(recodeRatio));
                    }
                }
                if (AppConfig.writeFile(outputFile, DeviceController.currentConfig.name)) {
                    DeviceController.restartRecordingForSetup();
                    String url = DeviceController.buildCgiUrl(DeviceController.baseUrl, "set_all", "setup=" + DeviceController.buildConfigFrame(DeviceController.currentConfig));
                    Log.d("http_msg-", url);
                    r = () -> {
                        TransferManager.sendRequest(url, 10, (response) -> {
                                Log.d("http_msg-response", response);
                                uploadSucceeded_IROAD();
                            }, (error) -> {
                                closeWaiter(this::alertCommError);
                            });
                    };
                    waiter(r);
                } else {
                    alertCommError();
                }
            } else if (!dismissed) {
                DeviceController.reloadConfig();
                pop();
            }
            break;
        case TAG_ALERT_DISCONNECTION:
            DeviceController.disconnectHomeSection();
            break;
        }
    }

    /**
     * Returns false to let the default back handling run when no config is loaded, or when the
     * edited text matches the saved text and no device time change is pending; otherwise it shows
     * the save alert and returns true to consume the tap.
     */
    @Override boolean backTapped() {
        if (!DeviceController.isConfigLoaded()) {
            return false;
        }
        else if (Objects.equals(DeviceController.currentConfig.name, DeviceController.configText) && !DeviceController.timeDirty && DeviceController.pendingTime == null) {
            return false;
        }
        else {
			// A changed park event ratio or language needs a reboot of the device.
			AppConfig.TreeNode savedConfigTree = DeviceController.parseConfigTree(DeviceController.configText);
			String savedPER = DeviceController.findConfigValue(savedConfigTree, "config", "ParkEventRatio", "10");
			String loadedPER = DeviceController.findConfigValue(DeviceController.currentConfig, "config", "ParkEventRatio", "10");
			String savedLang = DeviceController.findConfigValue(savedConfigTree, "config", "Language", "2");
			String loadedLang = DeviceController.findConfigValue(DeviceController.currentConfig, "config", "Language", "2");
			boolean same = true;
			if (!(savedPER.equals(loadedPER))) same = false;
			if (!(savedLang.equals(loadedLang))) same = false;
			// If either value differs, the alert says the device will reboot instead of asking
			// about saving; both messages lead to the same save alert tag.
			String statement = L(same ? "Settings have been changed. |Do you want to save changes?" : "Rebooting device to apply changes.");
            alert(TAG_ALERT_SAVE_IROAD, statement, L("OK"), L("Cancel"));
            return true;
        }
    }

    /**
     * Closes any open waiter before showing the error, so the alert is not hidden behind the busy
     * overlay.
     */
    void alertCommError() {
        closeWaiter(() -> alert(0, L("Connection is unstable. Please try again later."), L("OK")));
    }

    /**
     * The close button carries TAG_BTN_CLOSE + 1, and cards carry TAG_BTN_MENU_BASE plus their
     * grid position, which is turned back into a child index here.
     */
    @Override void buttonTapped(View view) {
        int tag = (Integer) view.getTag();

        if (tag == TAG_BTN_CLOSE + 1) {
            onBackPressed();
        } else {
            tag = (Integer) view.getTag() - TAG_BTN_MENU_BASE;
            if (tag == 6) { //reset button
                alert(TAG_ALERT_RESET, L("Reset to factory settings?|Warning: Resetting to factory settings will format the SD card. Backup your files before proceeding."), L("Yes"), L("Cancel"));
            } else {
                if (AppConfig.isRtlLanguage()) {
                    // In right-to-left layouts updateList swaps each pair of cards, so the tap
                    // maps back across the pair: the card at position 2 (tag 1002) gives 1002 -
                    // 999 = 3, and the card at position 3 (tag 1003) gives 1003 - 1001 = 2.
                    tag = ((tag % 2) == 0) ? ((Integer) view.getTag() - 999) : ((Integer) view.getTag() - 1001);
                    pushSectionByClass(Sec3SettingsSub.class, Transition.RIGHT, _stringList.children.get(tag));
                } else pushSectionByClass(Sec3SettingsSub.class, Transition.RIGHT, _stringList.children.get(tag));
            }
        }
    }

    void disconnectAlert() {
        alert(TAG_ALERT_DISCONNECTION, L("Dash cam has been disconnected. Returning to the home screen."), L("OK"));
    }

    @Override void enterForeground() {
        if (_shouldPop) {
            // Taps are blocked during the 400 ms delay so nothing else is opened before the screen
            // leaves.
            _tappable = false;
            ViewUtils.runOnUiThreadDelayed(this::pop, 400);
        }
    }

    /**
     * Builds a comma-separated summary of a settings node's children, skipping any child whose
     * first child's first tab-separated field is "info". The byte budget is 35 for English, 62 for
     * Japanese and 67 otherwise.
     */
    String getDetails(AppConfig.TreeNode settingsTree) {
        int maxByteCount = 67;
        switch (AppConfig.language) {
        case "en":
            maxByteCount = 35;
            break;
        case "ja":
            maxByteCount = 62;
            break;
        }
        boolean truncated = false;
        int byteCount = 0;
        List<String> titles = new ArrayList<>();

        for (AppConfig.TreeNode node : settingsTree.children) {
            if ((node.children.size() > 0) && node.children.get(0).name.split("\t")[0].equals("info")) {
                continue;
            }
            // The budget counts the bytes of the untranslated name, but the translated title is
            // what gets shown. In English, names of 10, 10 and 15 bytes add up to exactly 35 and
            // all fit; any further child goes over the budget, stops the loop and appends "...".
            byteCount += node.name.getBytes().length;
            if (byteCount <= maxByteCount) {
                titles.add(L(node.name));
            } else {
                truncated = true;
                break;
            }
        }
        return TextUtils.join(", ", titles) + (truncated ? "..." : "");
    }

    /**
     * Asks the device to restore factory settings; success reloads the config and shows the saved
     * alert, and failure shows the connection error.
     */
    void httpReset() {
        Log.d("http_msg-", DeviceController.buildCgiUrl(DeviceController.baseUrl, "setup_reset"));
        TransferManager.sendRequest(DeviceController.buildCgiUrl(DeviceController.baseUrl, "setup_reset"), 10, (response) -> {
                Log.d("http_msg-response", response);
                resetSucceeded();
            }, (error) -> alertCommError());
    }

    @Override void init() {
        super.init();
        ListStyle.load();
        // Clears any pending time edit so backTapped only sees time changes made on this screen.
        DeviceController.pendingTime = null;
        DeviceController.timeDirty = false;
		DeviceController.drawLongTitleBar(this, L("Dashcam Settings"));
        ScrollView scrollView = new ScrollView(_activity);
        scrollView.setY(DeviceController.getTopBarHeight() + AppConfig.smallSize * 2);
        // The scroll view starts below the title bar plus a margin; the colored panel inside it is
        // created with zero height and sized later by updateList.
        _v.addView(scrollView, _w, _h - DeviceController.getTopBarHeight() - AppConfig.smallSize);
        _viewGroup = ViewUtils.addColorPanel(scrollView, 0, 0, _w, 0, -526088);
        _params = new FrameLayout.LayoutParams(_w, 0);
        // Loaded before updateList, which needs the tree to build its cards.
        _stringList = DeviceController.loadDeviceSettings();
        _wifiPassphraseOld = DeviceController.getConfigValue("COMMON", "Password", "");
        updateCloseButtons();
        updateList();
        // Recording stays stopped while settings are edited; pop starts it again.
        DeviceController.stopRecording();
    }

    /**
     * Starts recording again two seconds after the screen begins leaving, showing the waiter until
     * then; super.pop runs right away and is not held up by the delay.
     */
    @Override boolean pop() {
        waiter(() -> {
            ViewUtils.runOnUiThreadDelayed(()->{
                DeviceController.startRecording();
                closeWaiter();
                }, 2_000);
        });
        return super.pop();
    }

    /**
     * Reloads the config from the current tree, then shows an alert whose OK tap leaves the screen
     * through TAG_ALERT_AFTER_SAVE.
     */
    void resetSucceeded() {
        _changed = true;
        DeviceController.loadConfig(DeviceController.currentConfig);
        closeWaiter(() -> {
            alert(TAG_ALERT_AFTER_SAVE, L("Settings have been saved. Dashcam may restart."), L("OK"));
        });
    }

    void updateCenterButton_(int tag, String overlay, int drawable32, String drawableUrl, int offset) {
        float smallSize = AppConfig.smallSize;
        float maxSize = smallSize / 2;
        // The container gets the tag, its button gets tag + 1.
        ViewUtils.removeViewsByTag(_v, tag);
        // Removing any earlier views with these tags first means calling this again replaces the
        // button instead of stacking a copy.
        ViewUtils.removeViewsByTag(_v, tag + 1);
        ViewGroup btnContainer = ViewUtils.addColorPanel(_v, AppConfig.isRtlLanguage() ? (_w - smallSize * 2) : smallSize, smallSize, smallSize, smallSize * 2, 0);
        btnContainer.setTag(tag);
        ViewUtils.addButtonAround(btnContainer, tag + 1, 0, 0, this, false);
        // Uses the image loaded from the given URL when there is one, and falls back to the
        // bundled resource when addScaledImageBitmap returns null.
        if (ViewUtils.addScaledImageBitmap(btnContainer, AppConfig.loadBitmap(drawableUrl),
                maxSize, maxSize, smallSize) == null) {
                ViewUtils.addScaledImageResource(btnContainer, drawable32, maxSize, maxSize, smallSize);
        }
    }

    void updateCloseButtons() {
        updateCenterButton_(TAG_BTN_CLOSE, "", R.drawable.iroad_back, DeviceController.menuCloseImage, 0);
    }

    /**
     * Rebuilds the card grid from scratch: even positions go in the left column and odd ones on
     * the right, and position 6 is a full-width card at half height. The icon for each position
     * comes from drawableList, in the same order as the tree's children.
     */
    void updateList() {
		int[] drawableList = {R.drawable.iroad_recording, R.drawable.iroad_accident_protected_mode,
				R.drawable.iroad_object_detection, R.drawable.iroad_gps, R.drawable.iroad_video_profiles,
				R.drawable.iroad_hud, R.drawable.iroad_wi_fi};
        _viewGroup.removeAllViews();
        float smallSize = AppConfig.smallSize;
        // With a width of 1080 and smallSize 40, each card is 540 - 40 - 10 = 490 wide and 367.5
        // tall. The right card starts at 40 + 20 + 490 = 550, leaving a 20 gap between the columns
        // and a 40 margin on each side.
        float cardWidth = (_w / 2) - smallSize - (smallSize / 4);
        float cardHeight = (cardWidth / 4) * 3;
        float heightMod = AppConfig.scaledDensity;
        float listTopMargin = smallSize * 5;
		// On tablets the cards are cut to 60% of their height so the grid fits the wider aspect
		// ratio.
		if (AppConfig.isTablet) cardHeight = cardHeight * 0.6f;

        int index = 0;
        float yPosFinal = smallSize;
        for (AppConfig.TreeNode configElement : _stringList.children) {
            // Both cards in a row share yPosFinal, which only moves down after the right-hand card
            // is placed.
            float yPos = yPosFinal;
            ViewGroup card;
            if ((index % 2) == 0) {
                if (index == 6) { //Last button
                    //Width is whole page minus padding, height is half the card height
                    card = ViewUtils.addRoundedPanel(_viewGroup, smallSize, yPos, _w - smallSize * 2, (cardHeight / 2), AppConfig.smallSize, -1);
					ViewUtils.addSingleLineText(card, L(configElement.name)
							, AppConfig.isRtlLanguage() ? (_w - AppConfig.smallSize * 5) : AppConfig.smallSize * 3
							, AppConfig.isTablet ? (((cardHeight / 2) - AppConfig.textSize) / 2) :
							(AppConfig.smallSize + (AppConfig.minSize / 2))
							, AppConfig.textSize, Color.RED
							, AppConfig.isRtlLanguage() ? 2 : 0).setTypeface(null, Typeface.BOLD);
					//Draw the settings icon.
					ViewUtils.addScaledImageResource(card, drawableList[index]
							, AppConfig.isRtlLanguage() ? (_w - (AppConfig.smallSize * 4)) : (AppConfig.smallSize * 2)
							, (cardHeight/2)/2, AppConfig.smallSize*2);
					//Draw the arrow on the right side of the box, or mirrored on the left side for RTL languages.
					if (AppConfig.isRtlLanguage()) {
						ImageView pic = ViewUtils.addScaledImageResource(card, R.drawable.iroad_triangle
							, AppConfig.smallSize
							, (cardHeight/2)/2, AppConfig.textSize);
						pic.setRotation(-180f);
					} else {
					ViewUtils.addScaledImageResource(card, R.drawable.iroad_triangle
						, _w - (AppConfig.smallSize * 3)
						, (cardHeight/2)/2, AppConfig.textSize);
            		}
                }
                else {
                    card = ViewUtils.addRoundedPanel(_viewGroup, smallSize, yPos, cardWidth, cardHeight + heightMod, AppConfig.smallSize, -1);
                    // In right-to-left layouts the left card shows the next child and the right
                    // card the previous one, so each row reads from right to left. buttonTapped
                    // reverses the same swap.
                    if (AppConfig.isRtlLanguage()) configElement = _stringList.children.get(index + 1);
					ViewUtils.addSingleLineText(card, L(configElement.name)
							, AppConfig.isRtlLanguage() ? (cardWidth - AppConfig.smallSize) : AppConfig.smallSize
							, listTopMargin, AppConfig.textSize, Color.BLACK, AppConfig.isRtlLanguage() ? 2 : 0).setTypeface(null, Typeface.BOLD);
					int iconRes = AppConfig.isRtlLanguage() ? drawableList[index + 1] : drawableList[index];
					float left = AppConfig.isRtlLanguage() ? cardWidth - AppConfig.smallSize * 3: AppConfig.smallSize;
					ViewUtils.addImageResource(card, iconRes, left
							, AppConfig.smallSize
							, AppConfig.smallSize*2, AppConfig.smallSize*2);
                }
            } else {
                card = ViewUtils.addRoundedPanel(_viewGroup, smallSize + (smallSize / 2) + cardWidth, yPos, cardWidth, cardHeight + heightMod, AppConfig.smallSize, -1);
                if (AppConfig.isRtlLanguage()) configElement = _stringList.children.get(index - 1);
				ViewUtils.addSingleLineText(card, L(configElement.name)
						, AppConfig.isRtlLanguage() ? (cardWidth - AppConfig.smallSize) : AppConfig.smallSize
						, listTopMargin, AppConfig.textSize, Color.BLACK, AppConfig.isRtlLanguage() ? 2 : 0).setTypeface(null, Typeface.BOLD);
				int iconRes = AppConfig.isRtlLanguage() ? drawableList[index - 1] : drawableList[index];
				float left = AppConfig.isRtlLanguage() ? cardWidth - AppConfig.smallSize * 3: AppConfig.smallSize;
				ViewUtils.addImageResource(card, iconRes, left
						, AppConfig.smallSize
						, AppConfig.smallSize*2, AppConfig.smallSize*2);
            }
            // The button and the card get the same tag, which is the grid position and not the
            // child index; buttonTapped relies on this.
            ViewUtils.addButtonAround(card, TAG_BTN_MENU_BASE + index, (float) AppConfig.minSize / 2, 0, this, false);
            card.setTag(TAG_BTN_MENU_BASE + index);
            if ((index % 2) != 0) {
                yPosFinal = ViewUtils.getViewBottom(card) + smallSize;
            }
            index++;
        }
        // The panel height is the bottom of the last completed row plus padding. The extra
        // smallSize - minSize is added only when the list style is not "wide".
        float bottom = yPosFinal
                + (ListStyle.wideStyle ? 0 : smallSize - AppConfig.minSize)
                + (smallSize * 4);
        _params.height = (int) bottom;
        _viewGroup.setLayoutParams(_params);
    }

    /**
     * Same as resetSucceeded: the alert shown here leaves the screen when OK is tapped.
     */
    void uploadSucceeded() {
        _changed = true;
        DeviceController.loadConfig(DeviceController.currentConfig);
        closeWaiter(() -> {
            alert(TAG_ALERT_AFTER_SAVE, L("Settings have been saved. Dashcam may restart."), L("OK"));
        });
    }

    /**
     * Leaves the screen as soon as the waiter closes, with no confirmation alert.
     */
    void uploadSucceeded_IROAD() {
        _changed = true;
        DeviceController.loadConfig(DeviceController.currentConfig);
        closeWaiter(() -> {
            pop();
        });
    }

    /**
     * Holds the list style read from the app config; it is loaded once and then shared by every
     * instance for the rest of the process.
     */
    static abstract class ListStyle {
        static boolean initialized;
        static boolean wideStyle;

        /**
         * Only the first call reads the config; later calls return at once, so a changed ListStyle
         * setting is not picked up again.
         */
        static void load() {
            if (initialized) {
                return;
            }
            initialized = true;
            wideStyle = "wide".equals(AppConfig.getConfig("ListStyle"));
        }
    }

    /**
     * Alert tags, each handled by one case in alertReturned.
     */
    static final int TAG_ALERT_SAVE = 10;
    static final int TAG_ALERT_AFTER_SAVE = 20;
    static final int TAG_ALERT_RESET = 40;
    static final int TAG_ALERT_SAVE_IROAD = 50;
    static final int TAG_ALERT_DISCONNECTION = 60;
    /**
     * Card tags are this base plus the grid position, from 1000 to 1006.
     */
    static final int TAG_BTN_MENU_BASE = 1000;
    /**
     * The close button container uses this tag, and its tappable button uses this tag plus 1.
     */
    static final int TAG_BTN_CLOSE = 3000;
    static final int TAG_ITEM_TAPPED = 30;
    static final int TAG_VIEW_MENU_BASE = 2000;
}
