/*
 * Shows a video full screen with a two-handle timeline for choosing a start and a length, then
 * exports that span with ffmpeg stream copy and shares the file. init builds the top bar (title,
 * track button) and the bottom bar (time labels, timeline), and wires a drag listener that moves
 * the nearer handle through updateTimeline. updateTimeline stores _xTimeline/_wTimeline, seeks the
 * player and redraws the handles and labels. Back opens an action sheet, and Share runs ffmpeg,
 * which turns the same pixel state into times.
 */
package org.fendarel.iroadx;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Level;

import androidx.annotation.Keep;

import java.io.File;

@Keep
public class Sec2Trimmer extends Section {
	String _pathVideo;
	ViewUtils.VideoPlayer _video;
	ViewGroup _viewTopBar, _viewBottomBar, _viewTimeline, _viewButtonTrack;
	/**
	 * Left edge and width in pixels of the selection view, both handles included; updateTimeline
	 * keeps it between smallSize and _w - smallSize.
	 */
	int _xTimeline, _wTimeline;
	TextView _tvTitle, _tvTimeStart, _tvTimeLength;
	/**
	 * Set after a successful export and cleared by any handle drag, so isEdited reports false
	 * until the span changes again.
	 */
	boolean _isShared;
	static final int TAG_ACTION_BACK_TAPPED = 100;
	static final int TAG_ALERT_DISCONNECTION = 60;

	@SuppressLint("DefaultLocale")
	@Override void actionSheetReturned(int tag, String response) {
		switch (tag) {
			case TAG_ACTION_BACK_TAPPED:
				// Only the Share and 편집 종료 entries act; any other response leaves the screen as it
				// is.
				if (response.equals(L("Share"))) {	// 공유
					// 새 트림 영상 만들고 공유
					Config.setLogLevel(Level.AV_LOG_QUIET);
					final int mode = 0;
					waiter(() -> ffmpeg(mode));
				} else if (response.equals(L("편집 종료"))) {
					pop();
				} break;
		}
	}
	/**
	 * Back never leaves directly: leaving happens only when 편집 종료 is picked in
	 * actionSheetReturned.
	 */
	@Override boolean backTapped() {
		// 공유 또는 편집 종료를 묻는 액션 시트 보여줌
		actionSheet(TAG_ACTION_BACK_TAPPED, new String[] {L("Share"), L("편집 종료")}, L("Cancel"));
		return true;
	}
	void disconnectAlert() {
		alert(TAG_ALERT_DISCONNECTION, L("Dash cam has been disconnected. Returning to the home screen."), L("OK"));
	}
	/**
	 * Retries recurse from the completion callback through modes 0, 1 and 2, so one Share runs
	 * ffmpeg at most three times before the failure alert.
	 */
	@SuppressLint("DefaultLocale") void ffmpeg(final int mode) {
		// 1. 영상 시간 구간을 편집
		// 2. mode 에 따라 오디오와 영상 트랙 선택
		// 3. 실패하면 다음 mode 로 다시 시도
		final int xTime = _xTimeline - AppConfig.smallSize, wTime = _wTimeline - AppConfig.smallSize*2;
		File fileExport = AppConfig.getDocumentFile("__mzmz__", AppConfig.getFileName(_pathVideo));
		// Removes any earlier export at this path so each attempt, retries included, writes fresh
		// output.
		AppConfig.deleteFile(fileExport);
		// Pixels map to time over a track of _w - smallSize*4, and wTime drops the two handle
		// widths. For example, with _w 1080, smallSize 40 and a 60000 ms video, xTime 230 gives
		// 60000*230/920 = 15000 ms, "0:00:15.000".
		String start = strTimeFF(_video.durationMs * xTime / (_w - AppConfig.smallSize*4)), duration = strTimeFF(_video.durationMs * wTime / (_w - AppConfig.smallSize*4)), command;
		// Mode 0 copies all audio plus the selected video track, mode 1 copies only the selected
		// video track, and any other mode copies ffmpeg's default streams.
		switch (mode) {
			// -c copy keeps streams without re-encoding, and _video.trackIndex picks which video
			// stream is kept.
			case 0: command = String.format("-ss %s -i %s -t %s -map 0:a -map 0:v:%d -c copy %s", start, _pathVideo, duration, _video.trackIndex, fileExport.getAbsolutePath()); break;
			case 1: command = String.format("-ss %s -i %s -t %s -map 0:v:%d -c copy %s", start, _pathVideo, duration, _video.trackIndex, fileExport.getAbsolutePath()); break;
			default: command = String.format("-ss %s -i %s -t %s -c copy %s", start, _pathVideo, duration, fileExport.getAbsolutePath());
		}
		AppConfig.ignore(mode, command);
		FFmpeg.executeAsync(command, (executionId, rc) -> closeWaiter(() -> {
			if (rc == 0) {
				_isShared = true;
				File fileDebug = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TEST/test.avi");
				AppConfig.copyFileByPath(fileExport.getAbsolutePath(), fileDebug.getAbsolutePath());
				DeviceController.shareVideoFile(fileExport);
			} else {
				if (mode < 2) ffmpeg(mode + 1);
				else alert(0, L("영상 파일 저장에 실패했습니다."), L("OK"));
			}
		}));
	}
	@SuppressLint("ClickableViewAccessibility") @Override void init() {
		super.init();
		_v.setBackgroundColor(Color.BLACK);
		_pathVideo = (String)_obj;
		// Video
		_video = new ViewUtils.VideoPlayer(_v, _pathVideo, () -> {
			// 영상 콜백 : 화면 UI 보이기/감추기 전환, 채널 버튼 클릭 가능 여부 갱신
			boolean visible = isUIVisible();
			if (visible) {
				// 화면 UI 감추기
				_viewTopBar.animate().withLayer().alpha(0f).setDuration(200);
				_viewBottomBar.animate().withLayer().alpha(0f).setDuration(200);
			} else {
				// 화면 UI 보이기
				_viewTopBar.animate().withLayer().alpha(1f).setDuration(200);
				_viewBottomBar.animate().withLayer().alpha(1f).setDuration(200);
			}
			// visible is the state before this toggle, so the button turns clickable only when the
			// bars are being shown and updateUI has already revealed it at alpha 1.
			_viewButtonTrack.setClickable(!visible && _viewButtonTrack.getAlpha() == 1);
		});
		// TopBar
		int hTopBar = AppConfig.minSize*2 + AppConfig.textSize*2;
		int hTimeline = AppConfig.smallSize*2;
		_viewTopBar = ViewUtils.addColorPanel(_v, 0, 0, _w, hTopBar, 0x80000000);
		_tvTitle = ViewUtils.addSingleLineText(_viewTopBar, "", AppConfig.minSize, (hTopBar - AppConfig.textSize)/2f, AppConfig.textSize, Color.WHITE, 0);
		_viewButtonTrack = ViewUtils.addColorPanel(_viewTopBar, _w - hTopBar, 0, hTopBar, hTopBar, 0);
		_viewButtonTrack.setOnClickListener(v -> nextTrack());
		_viewButtonTrack.setClickable(false);
		_viewButtonTrack.setAlpha(0f);
		// A null result from the bitmap call falls back to the bundled drawable.
		if (ViewUtils.addScaledImageBitmap(_viewButtonTrack, AppConfig.loadBitmap(DeviceController.channelImage), hTopBar/2f, hTopBar/2f, AppConfig.textSize*2) == null) {
			ViewUtils.addScaledImageResource(_viewButtonTrack, R.drawable.iv_channel, hTopBar/2f, hTopBar/2f, AppConfig.textSize*2);
		}
		// 하단 슬라이더 : 시간 텍스트, 타임라인 레이아웃, 터치 이벤트 등록
		_viewBottomBar = ViewUtils.addColorPanel(_v, 0, 0, _w, 0, 0x80000000);
		_tvTimeStart = ViewUtils.addSingleLineText(_viewBottomBar, "", AppConfig.smallSize*1.4f, AppConfig.minSize, AppConfig.textSize, DeviceController.midLightColor, 0);
		_tvTimeLength = ViewUtils.addSingleLineText(_viewBottomBar, "", _w - AppConfig.smallSize*1.4f, AppConfig.minSize, AppConfig.textSize, DeviceController.midLightColor, 2);
		int yTimeline = ViewUtils.getViewBottom(_tvTimeLength);
		ViewUtils.addRoundedPanel(_viewBottomBar, AppConfig.smallSize, yTimeline, _w - AppConfig.smallSize*2, hTimeline, hTimeline/2f, 0x80808080);
		_viewTimeline = ViewUtils.addColorPanel(_viewBottomBar, _xTimeline = AppConfig.smallSize, yTimeline, _wTimeline = _w - AppConfig.smallSize*2, hTimeline, 0);
		int hContainer = ViewUtils.getViewBottom(_viewTimeline) + AppConfig.smallSize;
		// The bottom bar starts with zero height and is sized only here, once its content exists,
		// so it sits at the screen bottom.
		ViewUtils.setViewBounds(_viewBottomBar, 0, _h - hContainer, _w, hContainer);
		// Starts with the full range selected and the left handle active, which seeks the player
		// to 0.
		updateTimeline(true, AppConfig.smallSize, _w - AppConfig.smallSize*2);
		updateUI();
		_viewBottomBar.setOnTouchListener(new View.OnTouchListener() {
			boolean dragLeft;
			@Override public boolean onTouch(View v, MotionEvent event) {
				// While the bars are hidden the touch is not consumed here.
				if (!isUIVisible()) return false;
				final int x = (int)event.getX(), xLeft = _xTimeline, xRight = _xTimeline + _wTimeline;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Picks the handle whose outer edge is nearer the finger; a tie picks the
						// right one.
						dragLeft = Math.abs(x - xLeft) < Math.abs(x - xRight);
						break;
					case MotionEvent.ACTION_MOVE:
						// minSpan keeps the handles at least 1/19 of the track apart; with _w 1080
						// and smallSize 40 it is 920/19 = 48 px, about 3130 ms of a 60000 ms
						// video.
						int minSpan = (_w - AppConfig.smallSize*4) / 19, xLeftMin = AppConfig.smallSize, xRightMax = _w - AppConfig.smallSize,
								xL = xLeft,
								xR = xRight;
						// The left edge follows x - smallSize, clamped to the track start and to
						// no closer than minSpan to the right handle; the right side mirrors this.
						if (dragLeft) xL = Math.min(Math.max(x - AppConfig.smallSize, xLeftMin), xR - AppConfig.smallSize*2 - minSpan);
						else xR = Math.max(Math.min(x + AppConfig.smallSize, xRightMax), xL + AppConfig.smallSize*2 + minSpan);
						_isShared = false;
						updateTimeline(dragLeft, xL, xR - xL);
						break;
				}
				// Returning true on ACTION_DOWN keeps the MOVE events of the gesture coming.
				return true;
			}
		});
	}
	boolean isEdited() {
		// Compares the laid-out view, not _xTimeline/_wTimeline, against the full range set in
		// init.
		return !_isShared && (_viewTimeline.getX() != AppConfig.smallSize || _viewTimeline.getWidth() != _w - AppConfig.smallSize*2);
	}
	boolean isUIVisible() {
		return _viewTopBar.getAlpha() > 0;
	}
	void nextTrack() {
		if (!isUIVisible()) return;
		_video.nextVideoTrack();
		updateUI();
	}
	@Override boolean pop() {
		_video.releaseDecoder();
		return super.pop();
	}
	@SuppressLint("DefaultLocale") String strTimeFF(long milli) {
		// 3723456 ms gives 1:02:03.456.
		long ms = milli % 1000, s = milli / 1000 % 60,	m = milli / (1000 * 60) % 60, h = milli / (1000 * 60 * 60);
		return String.format("%d:%02d:%02d.%03d", h, m, s, ms);
	}
	@SuppressLint("DefaultLocale") void updateTimeline(boolean dragLeft, int xLeft, int width) {
		// Until the player is ready this re-posts itself to the UI thread, so the update may run
		// later than its caller.
		if (!_video.ready) {
			ViewUtils.runOnUiThread(() -> updateTimeline(dragLeft, xLeft, width));
			return;
		}
		_xTimeline = Math.max(xLeft, AppConfig.smallSize);
		_wTimeline = Math.min(width, _w - _xTimeline - AppConfig.smallSize);
		// Seeks to the start time for the left handle, otherwise to the end time; _xTimeline +
		// _wTimeline - 3*smallSize equals xTime + wTime in ffmpeg.
		if (dragLeft) _video.seekTo(_video.durationMs * (_xTimeline - AppConfig.smallSize) / (_w - AppConfig.smallSize*4), false);
		else _video.seekTo(_video.durationMs * (_xTimeline + _wTimeline - AppConfig.smallSize*2 - AppConfig.smallSize) / (_w - AppConfig.smallSize*4), false);
		// Children are rebuilt on every call so handles and lines match the new width.
		_viewTimeline.removeAllViews();
		String start = ViewUtils.formatDuration(_video.durationMs * (_xTimeline - AppConfig.smallSize) / (_w - AppConfig.smallSize*4)),
				length = ViewUtils.formatDuration(_video.durationMs * (_wTimeline - AppConfig.smallSize*2) / (_w - AppConfig.smallSize*4));
		// [0] 컨테이너
		int hTimeline = _viewTimeline.getHeight(), hTimelineStroke = AppConfig.densityScale*3;
		int color = DeviceController.midLightColor;
		ViewUtils.setViewBounds(_viewTimeline, _xTimeline, _viewTimeline.getY(), _wTimeline, hTimeline);
		// [0-1] 좌측 썸네일
		View v = ViewUtils.addColorPanel(_viewTimeline, 0, 0, AppConfig.smallSize, hTimeline, 0);
		v.setBackground(ViewUtils.createCornerDrawableWithRadius(color, 9, hTimeline/2f));
		// [0-2] 우측 썸네일
		v = ViewUtils.addColorPanel(_viewTimeline, _wTimeline - AppConfig.smallSize, 0, AppConfig.smallSize, hTimeline, 0);
		v.setBackground(ViewUtils.createCornerDrawableWithRadius(color, 6, hTimeline/2f));
		// [0-3] 상단 라인
		ViewUtils.addColorPanel(_viewTimeline, AppConfig.smallSize, 0, _wTimeline - AppConfig.smallSize*2, hTimelineStroke, color);
		// [0-4] 하단 라인
		ViewUtils.addColorPanel(_viewTimeline, AppConfig.smallSize, hTimeline - hTimelineStroke, _wTimeline - AppConfig.smallSize*2, hTimelineStroke, color);
		// 시간 텍스트 갱신
		ViewUtils.setTextAligned(_tvTimeStart, start, 0);
		ViewUtils.setTextAligned(_tvTimeLength, length, 2);
	}
	void updateUI() {
		if (!_video.ready) {
			ViewUtils.runOnUiThread(this::updateUI);
			return;
		}
		// 트랙 변경 활성화 여부
		StringBuilder title = new StringBuilder();
		// getVideoInfo must return at least three labels; empty second and third labels are left
		// out.
		String[] labels = DeviceController.getVideoInfo(_pathVideo);
		title.append(labels[0]);
		if (labels[1].length() > 0) title.append(" ").append(labels[1]);
		if (labels[2].length() > 0) title.append(" ").append(labels[2]);
		int trackCount = _video.getVideoTrackCount();
		// With one track there is no bracket and the button stays hidden; more than four tracks
		// are numbered from 1, up to four get a name by index.
		if (trackCount > 1) {
			title.append(" [");
			if (trackCount > 4) title.append(AppConfig.localize("채널")).append(_video.trackIndex+1);
			else {
				if (_video.trackIndex == 0) title.append(AppConfig.localize("전방"));
				if (_video.trackIndex == 1) title.append(AppConfig.localize("후방"));
				if (_video.trackIndex == 2) title.append(AppConfig.localize("CAM2"));
				if (_video.trackIndex == 3) title.append(AppConfig.localize("CAM3"));
			}
			title.append("]");
			// 채널 아이콘 보이기
			_viewButtonTrack.setAlpha(1f);
			_viewButtonTrack.setClickable(true);
		}
		_tvTitle.setText(title);
	}
}
