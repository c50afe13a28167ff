/*
 * Lists the video files on the dash cam's memory card for the selected archive tab and lets the
 * user play them or download or delete local copies. loadData resets state and starts a request
 * chain: httpRequest asks for the count of the folder at _httpCount, requestFirstPage fetches that
 * folder's first page, and folderPageReceived turns the returned lines into folder-prefixed names
 * and refreshes the list. helloFinished switches device recording off before the base handling
 * runs, and pop switches it back on and stops the refresh timer. An optional timer repeats
 * loadData on the UI thread every refresh cycle.
 */
package org.fendarel.iroadx;

import com.android.volley.VolleyError;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.DatePicker;

import androidx.annotation.Keep;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Keep
public class Sec2ArchiveMem extends Sec2Archive {
	/**
	 * Null unless refreshCycle is positive, and set back to null by pop once cancelled.
	 */
	Timer _timerRefresh;
	/**
	 * Index of the folder in the selected tab that the request chain is working on; loadData
	 * resets it to 0.
	 */
	int _httpCount;

	void init() {
		super.init();
		// Set before any loading so the base class checks for local downloaded copies.
		_checkFileDownloaded = true;
		if (ArchiveSettings.refreshCycle > 0) {
			_timerRefresh = new Timer();
			TimerTask timerTask = new TimerTask() {
				private void reload() {
					loadData();
				}
				
				@Override
				public void run() {
					// TimerTask runs on the timer's own thread, so the reload is posted to the UI
					// thread, where the list and waiter are changed.
					ViewUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reload();
						}
					});
				}
			};
			// refreshCycle is in seconds. A cycle of 30 gives a first reload after 30000 ms and
			// then one every 30000 ms.
			_timerRefresh.schedule(timerTask, ArchiveSettings.refreshCycle * 1000, ArchiveSettings.refreshCycle * 1000);
		}
	}
	
	boolean pop () {
		// Switches recording back on as the screen is left; the waiter closes itself 2000 ms
		// later.
		DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "rec", "on"));

		waiter(new Runnable() {
			@Override
			public void run() {
				ViewUtils.runOnUiThreadDelayed(new Runnable() {
					@Override
					public void run() {
						closeWaiter();
					}
				}, 2000);
			}
		});
		// Cancelling stops reloads from firing on a screen that is no longer shown.
		if (_timerRefresh != null) {
			_timerRefresh.cancel();
			_timerRefresh = null;
		}
		return super.pop();
	}

	void helloFinished() {
		waiter(new Runnable() {
			@Override
			public void run() {
				// The base helloFinished runs only after the device answers the recording-off
				// command.
				DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "rec", "off"), new Runnable() {
					@Override
					public void run() {
						Sec2ArchiveMem.super.helloFinished();
					}
				});
			}
		});
	}

	void httpError (VolleyError e) {
		// The waiter is closed first so the alert is not hidden behind it.
		closeWaiter(new Runnable() {
			public void run() {
				alertCommError();
			}
		});
	}

	void alertCommError () {
		alert(0, Section.L("Connection is unstable. Please try again later."), Section.L("OK"));
	}

	void disconnectAlert () {
		alert(TAG_ALERT_DISCONNECTION, Section.L("Dash cam has been disconnected. Returning to the home screen."), Section.L("OK"));
	}

	void httpResultList (String html) {
		Log.d("http_msg-response", html);

		// Each link's text becomes a candidate name. Names are kept only if their first four
		// characters are not one of the three skipped prefixes, they do not start with a dot, and
		// they contain a dot.
		Pattern link = Pattern.compile("<a .+>(\\S+)</a>");
		Matcher matcher = link.matcher(html);
		while (matcher.find()) {
			String name = matcher.group(1);
			String name_head = name.substring(0, 4);
			if (!name_head.equals("REC0") && !name_head.equals("EVT0") && !name_head.equals("MAN0") && !name.startsWith(".")
					&& name.contains(".")) {
				_listData.add(_listTabs.get(_tabSelected).folderAt(_httpCount) + name);
			}
		}

		// Advance to the next folder. The chain ends when folderAt returns null.
		_httpCount++;
		httpRequest();
	}

	void requestPage (int page) {
		String[] params = new String[1];
		String folder = _listTabs.get(_tabSelected).folderAt(_httpCount);
		// Swaps the folder's last character for a one-based page suffix, so page 0 requests
		// "<folder>_1" and page 2 requests "<folder>_3".
		folder = folder.substring(0, folder.length() - 1) + "_" + (page + 1);
		params[0] = folder;
		DeviceController.sendLineRequest(DeviceController.buildCgiUrl(DeviceController.baseUrl, "filelist", params), new Runnable() {
			public void run() {
				folderPageReceived();
			}
		});
	}

	void httpRequest () {
		String str = _listTabs.get(_tabSelected).folderAt(_httpCount);

		// A null folder means every folder in the tab has been handled, so the chain ends by
		// closing the waiter and showing the list.
		if (str != null) {
			Log.d("http_msg-", DeviceController.buildStorageUrl(str));

			// The count reply is only used as a trigger here; the first page is requested once it
			// arrives.
			DeviceController.sendCounterRequest(DeviceController.buildCgiUrl(DeviceController.baseUrl, "filelist_count", ""), new Runnable() {
				public void run() {
					requestFirstPage();
				}
			});
		} else {
			closeWaiter(new Runnable() {
				public void run() {
					updateList(true, true);
				}
			});
		}
	}

	void requestFirstPage () {
		String folder = _listTabs.get(_tabSelected).folderAt(_httpCount);

		String[] params = new String[1];
		// Same naming as requestPage for page 0. A folder string "Normal/" becomes the parameter
		// "Normal_1".
		params[0] = folder.substring(0, folder.length() - 1) + "_1";

		DeviceController.sendLineRequest(DeviceController.buildCgiUrl(DeviceController.baseUrl, "filelist", params), new Runnable() {
			public void run() {
				folderPageReceived();
			}
		});
	}

	void httpResultListEx (String html) {
		Pattern linex = Pattern.compile("<a .+;(\\S+)</td>");
		Matcher matcherex = linex.matcher(html);

		while (matcherex.find()) {
			String htmlx = matcherex.group(0);

			// Rows are kept only when the text after the last ';' contains "M" at a position after
			// the first character.
			if (matcherex.group(1).indexOf("M") > 0) {
				Pattern link = Pattern.compile("<a .+>(\\S+)</a>");
				Matcher matcher = link.matcher(htmlx);

				while (matcher.find()) {
					String name = matcher.group(1);
					String name_head = name.substring(0, 4);
					if (!name_head.equals("REC0") && !name_head.equals("EVT0") && !name_head.equals("MAN0") && !name.startsWith(".")
							&& name.contains(".")) {
						_listData.add(_listTabs.get(_tabSelected).folderAt(_httpCount) + name);
					}
				}
			}
		}

		// Unlike folderPageReceived, both HTML parsers advance to the next folder and continue the
		// chain.
		_httpCount++;
		httpRequest();
	}

	void folderPageReceived () {
		int lineCount = DeviceController.responseLines.size();
		// The list is rebuilt from this reply alone, and _httpCount is not advanced, so only the
		// current folder's page is shown.
		_listData.clear();
		for (int i = 0; i < lineCount; i++) {
			String name = (String) DeviceController.responseLines.get(i);
			String prefix = name.substring(0, 4);
			// Device lines are filtered by prefix only, without the dot checks the HTML parsers
			// apply.
			if (!prefix.equals("REC0") && !prefix.equals("EVT0") && !prefix.equals("MAN0")) {
				_listData.add(_listTabs.get(_tabSelected).folderAt(_httpCount) + name);
			}
		}

		closeWaiter(new Runnable() {
			public void run () {
				updateList(true, true);
			}
		});
	}

	void loadData() {
		// Selection and list are cleared and drawn empty before the waiter appears, so stale rows
		// are not shown while loading.
		_listData.clear();
		_selecting = false;
		_listSelection.clear();
		updateList(false, false);
		waiter();
		_httpCount = 0;
		// Reset alongside _httpCount so every load starts from the first folder with a zero poll
		// count.
		TransferManager.setPollCount(0);
		httpRequest();
	}

	void enterForeground () {
		invalidateList();
	}

	String getTabsString() {
		String tabs = ArchiveSettings.tabsString;
		// A tab string from the archive settings takes precedence; the memory-card default is used
		// only when it is null.
		return tabs == null ? ArchiveSettings.memTabsString : tabs;
	}

	String getTitle() {
		return Section.L("메모리카드 영상");
	}

	void itemClickedAction() {
		List<String> list = new ArrayList<>();

		DeviceController.VideoFileName record;
		// When a date filter is active, _itemSelected indexes the filtered list instead of the
		// full list.
		if (_dateFiltered) {
			record = new DeviceController.VideoFileName(_listSelectedData.get(_itemSelected));
		} else {
			record = new DeviceController.VideoFileName(_listMoreData.get(_itemSelected));
		}
		// The sheet may hold only the Cancel button when the file name does not parse as a valid
		// video name.
		if (record.valid)
			list.add(Section.L("Play Video"));

		String[] strings = list.toArray(new String[0]);
		actionSheet(TAG_ACTION_ITEM, strings, Section.L("Cancel"));
	}

	void actionActions() {
		List<String> list = new ArrayList<>();
		list.add(Section.L("모두 선택"));
		if (_listSelection.size() > 0) {
			boolean downloadRequired = false;
			boolean deleteRequired = false;
			// The first loop looks for any selected file without a local copy, and the second for
			// any with one. Each option is offered only if at least one selected file qualifies.
			for (int index : _listSelection) {
				String movies = _listMoreData.get(index);
				File file = AppConfig.getDocumentFile("Videos", movies);
				if (!file.exists()) {
					downloadRequired = true;
					break;
				}
			}
			for (int index : _listSelection) {
				String movies = _listMoreData.get(index);
				File file = AppConfig.getDocumentFile("Videos", movies);
				if (file.exists()) {
					deleteRequired = true;
					break;
				}
			}
			if (downloadRequired)
				list.add(Section.L("다운로드"));
			if (deleteRequired)
				list.add(Section.L("다운로드 삭제"));
		}
		String[] strings = list.toArray(new String[0]);
		actionSheet(TAG_ACTION_ACTIONS, strings, Section.L("Cancel"));
	}

	/**
	 * TAG_ACTION_ITEM is the single-item play sheet, TAG_ACTION_ACTIONS the bulk-action sheet,
	 * TAG_ACTION_MORE the select/date sheet.
	 */
	void actionSheetReturned(int id, String string) {
		if (id == TAG_ACTION_ITEM) {
			if (!string.equals(Section.L("Cancel"))) {
				String[] playChoices = {
						Section.L("전방 영상 재생"),
						Section.L("후방 영상 재생"),
						Section.L("Play Video")
				};

				Intent in = new Intent(_activity, ActivityVlcIROAD.class);
				if (_dateFiltered) {
					DeviceController.addRecentItem(_listSelectedData.get(_itemSelected));

					String fileUrl = "";
					File file = AppConfig.getDocumentFile("Videos", _listSelectedData.get(_itemSelected));
					if (file.exists()) {
						fileUrl = "file://" + file.getAbsolutePath();
					} else {
						fileUrl = DeviceController.buildStorageUrl(_listSelectedData.get(_itemSelected));
					}

					in.putStringArrayListExtra("urls", _listSelectedData);
					in.putExtra("media", _itemSelected);
					in.putExtra("file_url", fileUrl);

					// The three checks are independent ifs. The front choice and plain "Play
					// Video" both give track 0, and the rear choice gives track 1.
					if (string.equals(playChoices[0])) {
						in.putExtra("track", 0);
					} if (string.equals(playChoices[1])){
						in.putExtra("track", 1);
					} if (string.equals(playChoices[2])){
						in.putExtra("track", 0);
					}
				} else {
					DeviceController.addRecentItem(_listMoreData.get(_itemSelected));

					String fileUrl = "";
					File file = AppConfig.getDocumentFile("Videos", _listMoreData.get(_itemSelected));
					if (file.exists()) {
						fileUrl = "file://" + file.getAbsolutePath();
					} else {
						fileUrl = DeviceController.buildStorageUrl(_listMoreData.get(_itemSelected));
					}

					in.putStringArrayListExtra("urls", _listMoreData);
					in.putExtra("media", _itemSelected);
					in.putExtra("file_url", fileUrl);

					if (string.equals(playChoices[0])) {
						in.putExtra("track", 0);
					} if (string.equals(playChoices[1])){
						in.putExtra("track", 1);
					} if (string.equals(playChoices[2])){
						in.putExtra("track", 0);
					}
				}
				_activity.startActivity(in);
			}
		}
		else if (id == TAG_ACTION_ACTIONS) {
			// Selecting all adds every index of the full list, not of the date-filtered one.
			if (string.equals(Section.L("모두 선택"))) {
				_listSelection.clear();
				for (int index = 0; index < _listMoreData.size(); index++) {
					_listSelection.add(index);
				}
			} else if (string.equals(Section.L("다운로드"))) {
				List<String> downloadUrls = new ArrayList<>();
				List<String> downloadNames = new ArrayList<>();
				// Sorting the indices makes the download order follow the list order.
				Collections.sort(_listSelection);
				for (int index : _listSelection) {
					String name = _listMoreData.get(index);
					File file = AppConfig.getDocumentFile("Videos", name);
					if (!file.exists()) {
						String url = DeviceController.buildStorageUrl(name);
						downloadUrls.add(url);
						downloadNames.add(name);
					}
				}

				// Only files without a local copy are handed to the download section. The early
				// return skips invalidateList because another section is pushed.
				Object[] args = {Sec5UpAndDown.PopupType.VideoDownload, downloadUrls, downloadNames};
				Section.pushSectionByClass(Sec5UpAndDown.class, Section.Transition.CUSTOM, args);
				return;
			} else if (string.equals(Section.L("다운로드 삭제"))) {
				for (int index : _listSelection) {
					String name = _listMoreData.get(index);
					File file = AppConfig.getDocumentFile("Videos", name);
					file.delete();
				}
			} else {
				// Any other label, including Cancel, leaves the list untouched.
				return;
			}
			invalidateList();
		}
		else if (id == TAG_ACTION_MORE) {
			if (string.equals(Section.L("선택"))) {
				select();
			} else if (string.equals(Section.L("날짜"))) {
				selectDate();
			}
		}
	}

	void alertReturned(int id, boolean okTapped, boolean dismissed) {
		// Refreshed once for every alert and again after a delete so the removed local copy is
		// reflected.
		invalidateList();
		if (id == TAG_ALERT_DELETE && okTapped) {
			String string = _listMoreData.get(_itemSelected);
			File file = AppConfig.getDocumentFile("Videos", string);
			file.delete();
			invalidateList();
		} else if (id == TAG_ALERT_DISCONNECTION) {
			DeviceController.disconnectHomeSection();
		}
	}

	private DatePickerDialog.OnDateSetListener listener =
			new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// The selected month is zero-based from the picker and goes unchanged into
					// Calendar.set, which uses the same numbering.
					_selectingDate = true;
					//값이 선택 되었을 때

					Calendar mCal = Calendar.getInstance();
					mCal.set(year, month, day);

					//날짜 값을 원하는 Format 으로 변경.
					SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

					String dateText = mFormat.format(mCal.getTime());

					_listSelectedData.clear();

					for (int i = 0; i < _listMoreData.size(); i++) {
						// A name matches when its second "_"-separated field equals the picked day
						// as an eight-digit yyyyMMdd string.
						if (dateText.equalsIgnoreCase(_listMoreData.get(i).split("_")[1])) {
							_listSelectedData.add(_listMoreData.get(i));
						}
					}

					updateSelectedList(true);
				}
			};

	void select () {
		_selecting = true;
		_listSelection.clear();
		updateSelectButton(2);
		invalidateList();
	}

	void selectDate () {
		Calendar c = Calendar.getInstance();
		int year = c.get(c.YEAR);
		int month = c.get(c.MONTH);
		int day = c.get(c.DATE);

		DatePickerDialog dialog = new DatePickerDialog(ViewUtils.getActivityContext(), AlertDialog.THEME_HOLO_DARK, listener, year, month, day);

		dialog.getDatePicker().setCalendarViewShown(false);

		dialog.show();
	}

	void filterByDate(int months, int day, int hours) {
		_listSelectedData.clear();

		for (int i = 0; i < _listMoreData.size(); i++) {
			// Month and day are read from characters 4–6 and 6–8 of the second "_" field, and the
			// hour from the first two characters of the third. All three must equal the arguments.
			int sMonths = Integer.parseInt(_listMoreData.get(i).split("_")[1].substring(4, 6));
			int sDay = Integer.parseInt(_listMoreData.get(i).split("_")[1].substring(6, 8));
			int sHour = Integer.parseInt(_listMoreData.get(i).split("_")[2].substring(0, 2));

			if (months == sMonths && day == sDay && hours == sHour) {
				_listSelectedData.add(_listMoreData.get(i));
			}
		}

		updateSelectedList(true);
	}

	void sort() {
		super.sort();
		if (_listMoreData.size() > 0) {
			long now = DeviceController.getDeviceTime().getTime();

			// entries at the top that are not at least 100 ms older than now
			int topCount = 0;
			for (String name : _listMoreData) {
				// Only a leading run is removed: the loop stops at the first entry at least 100 ms
				// older than device time, so later recent entries stay.
				if (now - new DeviceController.VideoFileName(name).toDate().getTime() >= 100L) {
					break;
				}
				topCount++;
			}
			for (int i = 0; i < topCount; i++) {
				AppConfig.ignore("REMOVED top", _listMoreData.get(0), DeviceController.getDeviceTime());
				_listMoreData.remove(0);
			}

			int size = _listMoreData.size();
			// Capped at size so a large oldVideoRemoveCount empties the list instead of going
			// negative.
			int trimCount = Math.min(size, ArchiveSettings.oldVideoRemoveCount);
			for (int i = 0; i < trimCount; i++) {
				// index stays fixed while the list shrinks, so removing there trimCount times
				// drops the last trimCount entries. With size 10 and a count of 3, index 7 is
				// removed three times, dropping entries 7, 8 and 9.
				int index = size - trimCount;
				AppConfig.ignore("REMOVED bottom", _listMoreData.get(index), DeviceController.getDeviceTime());
				_listMoreData.remove(index);
			}

			// drop entries older than 20 years from the end
			for (int i = _listMoreData.size() - 1; i >= 0
					&& now - new DeviceController.VideoFileName(_listMoreData.get(i)).toDate().getTime() > 630720000000L; i--) {
				AppConfig.ignore("REMOVED old", _listMoreData.get(i), DeviceController.getDeviceTime());
				_listMoreData.remove(i);
			}
		}
	}

}
