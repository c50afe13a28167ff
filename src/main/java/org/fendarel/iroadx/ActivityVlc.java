package org.fendarel.iroadx;

import A.G_2;
import A.Z_2;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

import t.g_2;

public class ActivityVlc extends Activity implements View.OnTouchListener
{
	static ActivityVlc instance;

	/**
	 * The pipe-separated list is split into one libVLC option per entry.
	 */
	static final String[] rtspOptions =
		":network-caching=500|:rtsp-frame-buffer-size=1048576|:rtsp-tcp|:sout-rtp-proto=tcp|:clock-jitter=0|:clock-synchro=0|:no-drop-late-frames|:no-skip-frames|:avcodec-skip-frame=-1|:no-avcodec-corrupted|:avcodec-hw=any|:no-audio|:no-spu|:no-osd"
			.replaceAll("#RealtimeVideoCaching#", AppUtils.getConfigString("RealtimeVideoCaching", "0")).split("\\|");

	static final String[] vodOptions =
		":network-caching=2000|:rtsp-frame-buffer-size=1048576|:rtsp-tcp|:sout-rtp-proto=tcp|:clock-jitter=0|:clock-synchro=0|:no-drop-late-frames|:no-skip-frames|:avcodec-skip-frame=-1|:no-avcodec-corrupted|:avcodec-hw=any:no-audio|:no-spu|:no-osd"
			.replaceAll("#RealtimeVideoCaching#", AppUtils.getConfigString("RealtimeVideoCaching", "0")).split("\\|");

	static final String[] downloadOptions =
		":network-caching=1000|:sout-mux-caching=1000|:rtsp-tcp|:sout-rtp-proto=tcp|:rtp-timeout=3|:clock-jitter=0|:clock-synchro=0|:no-drop-late-frames|:no-skip-frames|:avcodec-skip-frame=-1|:no-avcodec-corrupted|:no-spu|:no-osd"
			.replaceAll("#RealtimeVideoCaching#", AppUtils.getConfigString("RealtimeVideoCaching", "0")).split("\\|");

	abstract static class VlcSettings
	{
		static boolean loaded;
		static boolean sendRtspStop;
		static float seekIncrementMs;
		static boolean dummyButton;

		static void load()
		{
			// Settings load once per process, so later config changes are not picked up here.
			if (loaded)
				return;
			loaded = true;
			sendRtspStop = AppUtils.getConfigBoolean("SendRTSPStop", false);
			seekIncrementMs = AppUtils.getConfigFloat("VideoSeekIncrementMs", 5000);
			dummyButton = AppUtils.getConfigBoolean("DummyButton", false);
		}
	}

	List urls;
	int mediaIndex;
	int channelIndex;
	int touchZone;
	long lastClickTime;
	boolean sideVisible;
	int downloadMode;
	String fileUrl;
	int landscape;
	ViewGroup rootLayout, channelPanel, titleBar, bottomBar, seekBar, listOverlay, extraPanel, controlGroup, backButton;
	ImageView soundOnIcon, soundOffIcon, frontCamIcon, rearCamIcon, thirdCamIcon;
	TextView guideLabel;
	boolean playing;
	String timeText;
	boolean blinkState;
	int playbackSeconds;
	boolean seekingActive;
	int framesPerSecond;
	int totalFrames;
	int idleSeconds;
	Timer tickTimer;
	long recordStartMillis;
	Date recordDate;
	AppResources.StreamInfo currentMedia;
	boolean channelSwitching;
	ViewFactory.PanelHelper loadingOverlay;
	boolean stopRequested;
	LibVLC libVlc;
	MediaPlayer mediaPlayer;
	VLCVideoLayout videoLayout;
	final String[] channelNames = {
		AppUtils.translate("전방"),
		AppUtils.translate("CAM1"),
		AppUtils.translate("후방"),
		AppUtils.translate("CAM3"),
		AppUtils.translate("실내")
	};
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	boolean rtspStopSent;
	ViewFactory.GestureOverlay touchController;
	float baseX = 0, insetX = 0;

	private void relayout()
	{
		updateLayout(false);
	}

	private void toggleControls()
	{
		// The title bar's alpha is the visibility state. channelPanel and the seek bar are
		// clickable only while shown. In landscape the guide line follows sideVisible, not this
		// toggle.
		float alpha = titleBar.getAlpha();
		boolean visible = alpha > 0;
		titleBar.animate().withLayer().alpha(visible ? 0 : 1).setDuration(200);
		bottomBar.animate().withLayer().alpha(visible ? 0 : 1).setDuration(200);
		if (landscape == 1)
			(sideVisible ? extraPanel.animate().withLayer().alpha(1) : extraPanel.animate().withLayer().alpha(0)).setDuration(200);
		channelPanel.setClickable(!visible);
		if (seekBar != null)
		{
			seekBar.animate().withLayer().alpha(visible ? 0 : 1).setDuration(200);
			seekBar.setClickable(!visible);
		}
	}

	private void onBackButtonClick(View view)
	{
		requestStop();
	}

	private void onChannelPanelClick(View view)
	{
		switchChannel();
	}

	private void onGuideButtonClick(View view)
	{
		toggleSound();
	}

	private void onChannelButtonClick(View view)
	{
		switchChannel();
	}

	private Z_2 onApplyInsets(View v, Z_2 insets)
	{
		g_2 s = insets.f(Z_2.l_2.b());
		Log.d("INSETS", "L=" + s.a + " R=" + s.c + " B=" + s.d);
		if (G_2.q(rootLayout) == 1)
			insetX = +s.a;
		else
			insetX = -s.c;
		// channelPanel is recomputed from baseX, but controlGroup and guideLabel are moved by
		// insetX from where they already are. Each inset pass therefore adds to the earlier ones.
		applyInsetOffset();
		controlGroup.setX(controlGroup.getX() + insetX);
		guideLabel.setX(guideLabel.getX() + insetX);
		return insets;
	}

	private void initialLayout()
	{
		updateLayout(true);
	}

	private void onPlayerEvent(MediaPlayer.Event event)
	{
		switch (event.type)
		{
			case MediaPlayer.Event.Playing:
			case MediaPlayer.Event.Paused:
			{
				Log.d("lee vlc", "Playing " + landscape);

				if (downloadMode != 0 || landscape != 0)
					;
				else
					break;
				updateLayout(false);
				break;
			}
			case MediaPlayer.Event.EndReached:
				break;
			case MediaPlayer.Event.Stopped:
			{
				Log.d("lee vlc", "Stopped " + landscape);
				updateLayout(false);
				// In download mode 1 outside landscape, a Stopped event releases the player and
				// closes the activity unless a channel switch caused it.
				if (downloadMode == 0 && landscape == 0)
					break;
				else if (downloadMode != 1 || landscape != 0)
					;
				else
				{
					// switchChannel sets channelSwitching before stopping. The Stopped event from
					// a channel change therefore does not close the activity. MediaChanged clears
					// the flag.
					if (channelSwitching)
						break;
					releasePlayer();
					return;
				}
				break;
			}
			case MediaPlayer.Event.MediaChanged:
			{
				Log.d("lee vlc", "MediaChanged " + landscape);
				channelSwitching = false;
				if (downloadMode != 0 || landscape != 0)
					updateLayout(false);
				break;
			}
			case MediaPlayer.Event.TimeChanged:
				loadingOverlay.setSpinnerEnabled(false);
				break;
			case MediaPlayer.Event.PositionChanged:
				// The seek bar is not updated while a touch is active, so playback does not move
				// the handle under the finger.
				if (touchZone == 0)
					updateSeekBar();
				loadingOverlay.setSpinnerEnabled(false);
				break;
			case MediaPlayer.Event.Buffering:
				Log.d("lee vlc", "Buffering " + landscape);
				// The spinner shows on buffering only for live streams. Time and position changes
				// hide it.
				if (isRtsp())
					loadingOverlay.setSpinnerEnabled(true);
				break;
		}

		// When channels are video tracks (download or landscape), the chosen channel is applied as
		// the VLC video track after every event. If the player settles on a different valid track,
		// channelIndex takes that value, so it can change here without user input.
		if ((downloadMode != 0 || landscape != 0) && channelIndex < channelCount() && channelIndex != mediaPlayer.getVideoTrack())
		{
			mediaPlayer.setVideoTrack(channelIndex);
			if (channelIndex != mediaPlayer.getVideoTrack() && mediaPlayer.getVideoTrack() >= 0)
			{
				channelIndex = mediaPlayer.getVideoTrack();
				mediaPlayer.setVideoTrack(channelIndex);
			}
		}
	}

	private void onChannelListClose(View view)
	{
		ViewFactory.removeViewsByTag(rootLayout, 60);
	}

	private void onFirstChannelSelected(View view)
	{
		mediaIndex = 0;
		stopPlayer();
		refreshChannelState();
		ViewFactory.removeViewsByTag(rootLayout, 60);
	}

	private void onSecondChannelSelected(View view)
	{
		mediaIndex = 1;
		stopPlayer();
		refreshChannelState();
		ViewFactory.removeViewsByTag(rootLayout, 60);
	}

	private void onThirdChannelSelected(View view)
	{
		mediaIndex = 2;
		stopPlayer();
		refreshChannelState();
		ViewFactory.removeViewsByTag(rootLayout, 60);
	}

	/**
	 * Each call stamps the current time. In landscape it runs on every position change, so the
	 * label follows wall-clock time.
	 */
	void showRecordingStamp()
	{
		recordStartMillis = System.currentTimeMillis();
		recordDate = new Date(recordStartMillis);

		int flags = 0;
		if (AppUtils.isRtlLanguage())
			flags |= 2;

		ViewFactory.setTagTextAligned(bottomBar, 40, BaseSection.localize("Recording") + " " + dateFormat.format(recordDate), flags);
	}

	void switchChannel()
	{
		long now = System.currentTimeMillis();
		// Clicks within 3 s of the last accepted one are ignored, and that includes opening the
		// channel list.
		if (now - lastClickTime < 3000L)
			return;
		lastClickTime = now;

		if (isRtsp())
		{
			if (AppResources.rtspChannels.size() > 2)
			{
				String[] labels =
				{
					BaseSection.localize("Front Cam"), BaseSection.localize("REAR CAM"), BaseSection.localize("3CH Cam"), BaseSection.localize("4CH Cam")
				};
				List<String> names = new ArrayList<>();

				// Each camera's index picks its label, so the index must be 0–3.
				for (AppResources.CameraInfo ch : (List<AppResources.CameraInfo>)AppResources.rtspChannels)
					names.add(labels[ch.index]);

				showChannelList(names.toArray(new String[0]), BaseSection.localize("Channel Switching"));
			}
			else
			{
				// With two or fewer live channels the button cycles mediaIndex, wrapping to 0
				// after the last.
				mediaIndex++;
				if (mediaIndex >= channelCount())
					mediaIndex = 0;
				if (0 == mediaIndex)
				{
					frontCamIcon.animate().withLayer().alpha(1);
					rearCamIcon.animate().withLayer().alpha(0);
				}
				else
				{
					frontCamIcon.animate().withLayer().alpha(0);
					rearCamIcon.animate().withLayer().alpha(1);
				}
				thirdCamIcon.animate().withLayer().alpha(0);
				stopPlayer();
				refreshChannelState();
			}
		}
		else
		{
			if (currentMedia != null)
			{
				// Recorded media with several channels cycles channelIndex. See channelSwitching
				// in onPlayerEvent.
				channelSwitching = true;
				channelIndex++;
				if (channelIndex >= channelCount())
					channelIndex = 0;
				stopPlayer();
				prepareRunAndPlay2();
			}
		}
	}

	void resumePlayback()
	{
		if (mediaPlayer != null)
		{
			stopRequested = false;
			playing = true;
			mediaPlayer.play();
			seekingActive = false;
		}
	}

	void releasePlayer()
	{
		stopPlayer();

		DownloadManager.setPollCount(0);

		// Live streams return here. Releasing and finishing are left to closeAfterStop, passed as
		// the request's callback.
		if (isRtsp())
		{
			if (VlcSettings.sendRtspStop)
				AppResources.sendBlowRequest(AppResources.buildSetUrl(null, "rtsp_stop=1"));
			AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "rtsp?off"), this::closeAfterStop);
			return;
		}
		else if (downloadMode == 0 && landscape == 0)
		{
			AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "vodstop"), this::closeAfterVodStop);
		}
		else
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.detachViews();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			loadingOverlay.setVisibleAnimated(false);
			finish();
		}
		// This is reached after vodstop is sent, and the player is released at once.
		// closeAfterVodStop then finds mediaPlayer null and only hides the overlay and finishes.
		if (mediaPlayer != null)
		{
			mediaPlayer.detachViews();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	void requestStop()
	{
		stopPlayer();

		DownloadManager.setPollCount(0);

		// Live streams return here. The player is released and the activity finished in
		// closeAfterStop, passed as the request's callback.
		if (isRtsp())
		{
			if (VlcSettings.sendRtspStop)
				AppResources.sendBlowRequest(AppResources.buildSetUrl(null, "rtsp_stop=1"));
			// rtspStopSent is shared with onStop, so at most one "rtsp?off" with closeAfterStop as
			// its callback is sent per activity. releasePlayer has no such guard.
			if (!rtspStopSent)
			{
				rtspStopSent = true;
				AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "rtsp?off"), this::closeAfterStop);
			}
			return;
		}
		else if (downloadMode == 0 && landscape == 0)
		{
			AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "vodstop"), this::closeAfterVodStop);
		}
		else
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.detachViews();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			loadingOverlay.setVisibleAnimated(false);
			finish();
		}
		if (mediaPlayer != null)
		{
			mediaPlayer.detachViews();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	void prepareAndPlay()
	{
		setupMedia();
		resumePlayback();
	}

	void setupMedia()
	{
		if (mediaPlayer == null)
			return;
		Media media = null;

		if (downloadMode == 0 && landscape == 0)
		{
			if (channelIndex < AppResources.rtspChannels.size())
			{
				String u = ((AppResources.CameraInfo)AppResources.rtspChannels.get(channelIndex)).url;
				// The camera URL of channelIndex has its last character replaced by channelIndex +
				// 2. For channelIndex 0, a URL ending in "1" becomes one ending in "2".
				String s = u.substring(0, u.length() - 1) + (channelIndex + 2);
				media = new Media(libVlc, Uri.parse(s));
				AppUtils.ignore("VLC RTSP", ((AppResources.CameraInfo)AppResources.rtspChannels.get(channelIndex)).url);
			}
		}
		else
		{
			if (urls != null)
			{
				// urls must hold at least one entry. An index past the end is clamped to the last
				// one.
				if (urls.size() <= mediaIndex)
					mediaIndex = urls.size() - 1;

				String s = ((String)urls.get(mediaIndex));
				// Bare paths resolve in order: an existing file, then that name in the Videos
				// documents folder, then a device storage URL.
				if (!s.startsWith("http") && !s.startsWith("file://") && !s.startsWith("rtsp://"))
				{
					if (new File(s).exists())
						s = "file://" + s;
					else
					{
						File file = AppUtils.getDocumentFile("Videos", s);
						if (file.exists())
							s = "file://" + file.getAbsolutePath();
						else
							s = AppResources.buildStorageUrl(s);
					}
				}
				media = new Media(libVlc, Uri.parse(s));
				currentMedia = new AppResources.StreamInfo(s);
				AppUtils.ignore("VLC HTTP/FILE", s);
			}
			else if (mediaIndex < AppResources.rtspChannels.size())
			{
				media = new Media(libVlc, Uri.parse(((AppResources.CameraInfo)AppResources.rtspChannels.get(mediaIndex)).url));
				AppUtils.ignore("VLC RTSP", ((AppResources.CameraInfo)AppResources.rtspChannels.get(mediaIndex)).url);
			}
		}
		if (media != null)
		{
			// Hardware decoding is enabled but not forced.
			media.setHWDecoderEnabled(true, false);
			// Download mode uses downloadOptions. Other modes get vodOptions, except landscape,
			// which adds no options.
			if (downloadMode == 1)
			{
				for (String s : downloadOptions)
					media.addOption(s);
			}
			else
			{
				if (landscape != 1)
				{
					for (String s : vodOptions)
						media.addOption(s);
				}
			}

			mediaPlayer.setMedia(media);
		}
	}

	void prepareRunAndPlay2()
	{
		Log.d("lee vlc", "prepareRunAndPlay()");
		loadingOverlay.setSpinnerEnabled(true);
		String url;
		if (isRtsp())
		{
			url = ((AppResources.CameraInfo)AppResources.rtspChannels.get(mediaIndex)).url;
			// Only the last three characters of the channel URL are sent: a URL ending in "abc"
			// gives "rtsp?abc". delayedPrepare, the second callback, retries after 2 s, with no
			// limit.
			AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "rtsp?" + url.substring(url.length() - 3)), this::prepareAndPlay,
			                             this::delayedPrepare);
		}
		else if (downloadMode == 0 && landscape == 0 && urls != null)
		{
			url = (String)urls.get(mediaIndex);
			// The entry must contain '/'. "a/b" becomes "a=b" for the length query, and anything
			// after a second '/' is dropped.
			url = url.split("/")[0] + "=" + url.split("/")[1];
			url = AppResources.buildCgiUrl(AppResources.baseUrl, "length", url);
			Log.d("http_msg-", url);
			DownloadManager.sendRequest(url, 10, response -> onHttpResponse((String)response), null);
		}
		else
			prepareAndPlay();
	}

	void delayedPrepare()
	{
		ViewFactory.runOnUiThreadDelayed(this::prepareRunAndPlay2, 2000);
	}

	void refreshChannelState()
	{
		if (downloadMode == 0)
			AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "rtsp?off"), instance::prepareSoon);
		else
			prepareAndPlay();
	}

	void closeAfterStop()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.detachViews();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		loadingOverlay.setVisibleAnimated(false);
		finish();
	}

	void stopPlayer()
	{
		if (mediaPlayer != null)
		{
			stopRequested = true;
			playing = false;
			mediaPlayer.stop();
		}
	}

	void closeAfterVodStop()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.detachViews();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		loadingOverlay.setVisibleAnimated(false);
		finish();
	}

	void startTicker()
	{
		if (tickTimer != null)
			return;
		tickTimer = new Timer();
		tickTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// This runs once a second on the Timer's own thread, not the UI thread. After 600
				// ticks the player is released: ten minutes from the ticker's start unless
				// idleSeconds is reset.
				if (++idleSeconds > 600)
					releasePlayer();

				// seekingActive freezes the local clock. It starts true in onCreate and is cleared
				// by resumePlayback, rewind, forward and play.
				if (!seekingActive)
				{
					// Leaving 0 takes two ticks. blinkState is true whenever the clock is above 0,
					// so the tick at 0 only clears it and the next tick moves to 1. From then on
					// the clock gains one per tick.
					if (playbackSeconds == 0)
					{
						if (blinkState)
							blinkState = false;
						else
						{
							playbackSeconds++;
							blinkState = true;
						}
					}
					else
						playbackSeconds++;
				}

				// The ticker is stopped first so later ticks do not repeat the release.
				if (!AppResources.isConnectedToDevice())
				{
					stopTicker();
					releasePlayer();
				}
			}
		}, 1000, 1000);
	}

	void stopTicker()
	{
		if (tickTimer != null)
		{
			tickTimer.cancel();
			tickTimer = null;
		}
	}

	void updateSeekBar()
	{
		if (landscape == 1)
			showRecordingStamp();

		if (seekBar == null)
			return;
		if (mediaPlayer == null)
			return;

		float pos = mediaPlayer.getPosition();
		pos = Math.min(1, Math.max(0, pos));

		View seek = seekBar.findViewWithTag(100);
		if (seek == null)
			return;

		int flags;
		String s;
		float tx;
		String txt;
		if (downloadMode == 0 && landscape == 0)
		{
			//put playback time
			if (totalFrames / framesPerSecond < playbackSeconds)
				playbackSeconds = totalFrames / framesPerSecond;
			// Formats as m:ss: 75 s gives "1:15", 65 s gives "1:05", 9 s gives "0:09".
			txt = playbackSeconds > 59 ? ((playbackSeconds % 60) > 9 ? ("" + playbackSeconds / 60 + ":" + playbackSeconds % 60) : (playbackSeconds / 60 + ":0" + playbackSeconds % 60)) : (playbackSeconds > 9 ? ("0:" + playbackSeconds) : ("0:0" + playbackSeconds));

			// This is the fraction of the duration elapsed. Reaching exactly 1 releases the player
			// below, ending device playback.
			tx = (float)playbackSeconds / (float)(totalFrames / framesPerSecond);
			tx = tx > 1.0f ? 1.0f : tx;
			// The handle runs from 3×smallSize to width − 3.75×smallSize. With smallSize 40 and
			// width 1000 that is 120 at the start and 850 at the end.
			seek.setX(((float)seekBar.getWidth() - AppUtils.smallSize * 6.75f) * tx + AppUtils.smallSize * 3);
			s = txt;
			ViewFactory.setTagTextAligned(seekBar, 20, s, 0);
			s = timeText;
			flags = 2;

			ViewFactory.setTagTextAligned(seekBar, 30, s, flags);
			if (tx == 1.0f)
				releasePlayer();
		}
		else
		{
			seek.setX(((float)seekBar.getWidth() - AppUtils.smallSize * 6.75f) * pos + AppUtils.smallSize * 3);
			ViewFactory.setTagTextAligned(seekBar, 20, ViewFactory.formatDuration((long)(mediaPlayer.getLength() * pos)), 0);

			flags = 2;
			ViewFactory.setTagTextAligned(seekBar, 30, ViewFactory.formatDuration(mediaPlayer.getLength()), flags);
		}
	}

	void updateLayout(boolean forced)
	{
		touchController.applyTransform(forced);
		int w = rootLayout.getWidth();
		int h = rootLayout.getHeight();
		// Nothing is placed before the root has a size. That is why initialLayout is posted and
		// relayout runs 100 ms after a configuration change.
		if (w == 0 || h == 0)
			return;
		titleBar.getLayoutParams().width = w;
		bottomBar.getLayoutParams().width = w;
		extraPanel.getLayoutParams().width = w;
		bottomBar.setY(h - bottomBar.getLayoutParams().height);

		// baseX is the channel button's x before the inset offset: near the left edge in RTL, 1.5
		// button widths from the right on tablets, and flush right otherwise.
		if (AppUtils.isRtlLanguage())
			baseX = AppUtils.textSize + AppUtils.minSize + AppUtils.smallSize;
		else if (AppUtils.isTablet)
			baseX = w - channelPanel.getWidth() * 1.5f;
		else
			baseX = w - channelPanel.getWidth();
		applyInsetOffset();
		channelPanel.setY(0);
		channelPanel.setAlpha(channelCount() > 1 ? 1 : 0);

		if (isRtsp())
		{
			if (mediaIndex == 0)
			{
				ViewFactory.setTagTextAligned(titleBar, 50, AppResources.rtspChannels.size() > 2 ? BaseSection.localize("Live View") : (BaseSection.localize("Live View") + " - " + BaseSection.localize("Front Cam")), 1);
				guideLabel.animate().withLayer().alpha(1);
				controlGroup.animate().withLayer().alpha(1);

				// With the guide line on, the front camera returns early so the guide panel stays
				// visible. Every other path hides it at the end.
				if (sideVisible)
				{
					soundOnIcon.animate().withLayer().alpha(1);
					soundOffIcon.animate().withLayer().alpha(0);
					extraPanel.animate().withLayer().alpha(1);
					return;
				}
				else
				{
					soundOnIcon.animate().withLayer().alpha(0);
					soundOffIcon.animate().withLayer().alpha(1);
				}
			}
			else
			{
				ViewFactory.setTagTextAligned(titleBar, 50, AppResources.rtspChannels.size() > 2 ? BaseSection.localize("Live View") : (BaseSection.localize("Live View") + " - " + BaseSection.localize("Rear Cam")), 1);
				guideLabel.animate().withLayer().alpha(0);
				controlGroup.animate().withLayer().alpha(0);
			}
			extraPanel.animate().withLayer().alpha(0);
		}
		else if (downloadMode == 0 && landscape == 0)
		{
			// put progressbar
			channelPanel.setAlpha(0);
			bottomBar.setAlpha(0);
			titleBar.setAlpha(0);
			StringBuilder sb = new StringBuilder();
			sb.append(AppUtils.translate("재생"));
			float cx = w / 2f, cy = AppUtils.smallSize * 6, off = AppUtils.smallSize * 3;
			if (seekBar == null)
			{
				seekBar = ViewFactory.addColorPanel(rootLayout, 0, 0, w, cy, 0x80000000);
				seekBar.setOnTouchListener(this);
				seekBar.setClickable(true);
			}
			else
				seekBar.getLayoutParams().width = w;
			seekBar.setY(rootLayout.getHeight() - cy);
			seekBar.removeAllViews();

			// seekbar background
			ViewFactory.addRoundedPanel(seekBar, AppUtils.smallSize * 3, AppUtils.smallSize, w - AppUtils.smallSize * 6, AppUtils.smallSize * 0.25f, AppUtils.smallSize * 0.125f, 0x40FFFFFF);
			// seekbar handle
			ViewFactory.addRoundedPanel(seekBar, AppUtils.smallSize * 3, AppUtils.smallSize * 0.75f, AppUtils.smallSize * 0.75f, AppUtils.smallSize * 0.75f, AppUtils.smallSize * 0.375f, 0xFFAAAAAA).setTag(100);
			// elapsed time
			ViewFactory.addSingleLineText(seekBar, "", AppUtils.minSize, AppUtils.smallSize * 1.125f - AppUtils.textSize / 2.0f, AppUtils.textSize, AppResources.midLightColor, 0).setTag(20);
			// total time
			ViewFactory.addSingleLineText(seekBar, "", w - AppUtils.minSize, AppUtils.smallSize * 1.125f - AppUtils.textSize / 1 / 2.0f, AppUtils.textSize, AppResources.midLightColor, 2).setTag(30);

			// download button
			ViewFactory.addScaledImageResource(seekBar, R.drawable.video_fastbackward, cx - off * 3, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize);

			// Each end button is dimmed at its end of the list: "first" at the last index, "last"
			// at index 0.
			if (mediaIndex == urls.size() - 1)
				ViewFactory.addScaledImageResource(seekBar, R.drawable.video_first, cx - off * 2, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize).setAlpha(0.2f);
			else
				ViewFactory.addScaledImageResource(seekBar, R.drawable.video_first, cx - off * 2, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize);
			// rewind button
			ViewFactory.addScaledImageResource(seekBar, R.drawable.video_rewind3s, cx - off * 1, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize);
			// play/pause button
			ViewFactory.addScaledImageResource(seekBar, playing ? R.drawable.video_pause : R.drawable.video_play, cx, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize);
			// forward button
			ViewFactory.addScaledImageResource(seekBar, R.drawable.video_forward3s, cx + off * 1, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize);

			if (mediaIndex == 0)
				ViewFactory.addScaledImageResource(seekBar, R.drawable.video_last, cx + off * 2, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize).setAlpha(0.2f);
			else
				ViewFactory.addScaledImageResource(seekBar, R.drawable.video_last, cx + off * 2, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize);
			ViewFactory.runOnUiThread(this::updateSeekBar);
			ViewFactory.setTagTextAligned(titleBar, 10, sb.toString(), 0);
		}
		else
		{
			// put filename
			// put progressbar
			StringBuilder sb = new StringBuilder();

			float cx = w / 2f, cy = AppUtils.smallSize * 6, off = AppUtils.smallSize * 3;
			if (seekBar == null)
			{
				seekBar = ViewFactory.addColorPanel(rootLayout, 0, 0, w, cy, 0x80000000);
				seekBar.setOnTouchListener(this);
				seekBar.setClickable(true);
			}
			else
				seekBar.getLayoutParams().width = w;
			seekBar.setY(rootLayout.getHeight() - cy);
			seekBar.removeAllViews();

			// seekbar background
			ViewFactory.addRoundedPanel(seekBar, AppUtils.smallSize * 3, AppUtils.smallSize * 1, w - AppUtils.smallSize * 6, AppUtils.smallSize * 0.25f, AppUtils.smallSize * 0.125f, 0x40FFFFFF);
			// seekbar handle
			ViewFactory.addRoundedPanel(seekBar, AppUtils.smallSize * 3, AppUtils.smallSize * 0.75f, AppUtils.smallSize * 0.75f, AppUtils.smallSize * 0.75f, AppUtils.smallSize * 0.375f, 0xFFAAAAAA).setTag(100);
			// elapsed time
			ViewFactory.addSingleLineText(seekBar, "", AppUtils.minSize, AppUtils.smallSize * 1.125f - AppUtils.textSize / 2.0f, AppUtils.textSize, AppResources.midLightColor, 0).setTag(20);
			// total time
			ViewFactory.addSingleLineText(seekBar, "", w - AppUtils.minSize, AppUtils.smallSize * 1.125f - AppUtils.textSize / 2.0f, AppUtils.textSize, AppResources.midLightColor, 2).setTag(30);

			if (mediaIndex == urls.size() - 1)
				ViewFactory.addScaledImageResource(seekBar, R.drawable.video_first, cx - off * 2, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize).setAlpha(0.2f);
			else
				ViewFactory.addScaledImageResource(seekBar, R.drawable.video_first, cx - off * 2, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize);
			// rewind button
			ViewFactory.addScaledImageResource(seekBar, R.drawable.video_rewind3s, cx - off * 1, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize);
			// play/pause button
			ViewFactory.addScaledImageResource(seekBar, mediaPlayer.isPlaying() ? R.drawable.video_pause : R.drawable.video_play, cx, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize);
			// forward button
			ViewFactory.addScaledImageResource(seekBar, R.drawable.video_forward3s, cx + off * 1, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize);

			if (mediaIndex == 0)
				ViewFactory.addScaledImageResource(seekBar, R.drawable.video_last, cx + off * 2, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize).setAlpha(0.2f);
			else
				ViewFactory.addScaledImageResource(seekBar, R.drawable.video_last, cx + off * 2, cy - AppUtils.smallSize * 2.5f, AppUtils.smallSize);

			String[] labelParts = currentMedia.getLabelParts();
			sb.append(labelParts[0]);
			if (labelParts[1].length() > 0)
				sb.append(" ").append(labelParts[1]);
			if (labelParts[2].length() > 0)
				sb.append(" ").append(labelParts[2]);

			// append the channel shown when the video has several
			int channelCount = channelCount();
			if (channelCount > 1)
			{
				sb.append(" [");
				if (channelCount > 2)
					sb.append(AppUtils.translate("채널")).append(channelIndex + 1);
				else
					sb.append(AppUtils.translate(channelIndex == 0 ? "전방" : "후방"));
				sb.append("]");
			}

			ViewFactory.runOnUiThread(this::updateSeekBar);
			ViewFactory.setTagTextAligned(titleBar, 10, sb.toString(), 0);
		}
	}

	void toggleSound()
	{
		if (sideVisible)
		{
			sideVisible = false;
			extraPanel.animate().withLayer().alpha(0).setDuration(200);
			soundOnIcon.animate().withLayer().alpha(0);
			soundOffIcon.animate().withLayer().alpha(1);
		}
		else
		{
			sideVisible = true;
			extraPanel.animate().withLayer().alpha(1).setDuration(200);
			soundOnIcon.animate().withLayer().alpha(1);
			soundOffIcon.animate().withLayer().alpha(0);
		}
	}

	void applyInsetOffset()
	{
		channelPanel.setX(baseX + insetX);
	}

	void showChannelList(String[] names, String title)
	{
		// Darken the background
		ViewGroup panel;
		listOverlay = ViewFactory.addColorPanel(rootLayout, 0, 0, AppUtils.screenHeight, AppUtils.screenWidth, 0x80000000);
		listOverlay.setTag(60);

		panel = listOverlay;
		View bg = ViewFactory.addColorPanel(panel, 0, 0, panel.getWidth(), listOverlay.getHeight(), Theme.overlayColor);
		bg.setOnTouchListener(this);
		bg.setAlpha(0);
		bg.setTag(60);
		bg.animate().withLayer().alpha(1).setDuration(200);

		RelativeLayout container = new RelativeLayout(instance);
		container.setTag(60);

		// Buttons and letters on the list
		int count = names.length;

		float itemWidth = (int)((BaseSection.screenWidth - AppUtils.smallSize * 2 / 2) * AppUtils.uiScale);
		float itemHeight = (AppUtils.smallSize + AppUtils.textSize + AppUtils.smallSize) * Theme.heightScale;
		float itemGap = AppUtils.smallSize / 3.0f;
		float centerX = (BaseSection.screenWidth - itemWidth) / 2.0f;
		{
			float y = 0;

			RelativeLayout list = new RelativeLayout(instance);
			new RelativeLayout(instance);
			{
				float x = 0;
				float text_w;
				int text_h;
				text_w = AppUtils.smallSize;
				text_h = AppUtils.textSize;
				x += text_w;
				TextView textView = ViewFactory.addSingleLineText(list, title, x, y + (itemHeight - text_h) / 2.0f, text_h, 0xFF000000, 0);
				textView.setTypeface(null, Typeface.BOLD);
			}
			{
				// exit button
				float xs = AppUtils.isRtlLanguage() ? AppUtils.smallSize : BaseSection.screenWidth - AppUtils.smallSize * 3.0f;
				panel = ViewFactory.addColorPanel(list, xs, AppUtils.smallSize, AppUtils.smallSize, AppUtils.smallSize * 2.0f, 0);
				ImageView im = ViewFactory.addScaledImageBitmap(panel, AppUtils.loadBitmap(AppResources.menuCloseImage), AppUtils.smallSize / 2.0f, AppUtils.smallSize / 2.0f, AppUtils.smallSize);
				if (im == null)
					ViewFactory.addScaledImageResource(panel, R.drawable.btn_close, AppUtils.smallSize / 2.0f, AppUtils.smallSize / 2.0f, AppUtils.smallSize);
				panel.setOnClickListener(view -> onChannelListClose(view));
			}
			y += itemHeight + 1;
			if (count > 0)
			{
				for (int i = 0; i < count; i++, y += itemHeight + 1)
				{
					if (i != 0)
						ViewFactory.addColorPanel(list, itemWidth * (1 - Theme.dividerFactor) / 2, y, itemWidth * Theme.dividerFactor, AppUtils.densityScale, Theme.dividerColor);
					TextView textView = ViewFactory.addSingleLineText(list, names[i], AppUtils.smallSize, y + (itemHeight - AppUtils.textSize) / 2.0f, AppUtils.textSize, 0xFF000000, 0);
					textView.setTypeface(null, Typeface.BOLD);
					panel = ViewFactory.addColorPanel(list, 0, y, itemWidth, itemHeight, 0);
					// Every item from the third on uses the third handler, so this list can set
					// mediaIndex only to 0–2.
					panel.setOnClickListener(i == 0 ? this::onFirstChannelSelected : (i == 1) ? this::onSecondChannelSelected : this::onThirdChannelSelected);
				}

				// The list height is capped at 80% of the screen height less one item and a
				// margin, and a longer list goes into a ScrollView. With itemHeight 100, smallSize
				// 30 and screenHeight 1080, the cap is 760; three items end at y 404 and fit
				// directly.
				float contentHeight = Math.min(y, (int)((BaseSection.screenHeight - itemHeight - AppUtils.smallSize) * 0.8f));

				if (contentHeight == y)
				{
					if (Theme.roundedCorners)
						list.setBackground(ViewFactory.createTopCornerDrawable(Theme.panelColor, 15));
					else
						list.setBackgroundColor(Theme.panelColor);
					list.setX(centerX);
					list.setY(itemGap);
					container.addView(list, (int)itemWidth, (int)contentHeight);
					itemGap = ViewFactory.getViewBottom(list) + (Theme.roundedCorners ? AppUtils.smallSize / 3.0f : 0);
				}
				else
				{
					RelativeLayout content2 = new RelativeLayout(instance);
					if (Theme.roundedCorners)
						content2.setBackground(ViewFactory.createTopCornerDrawable(Theme.panelColor, 15));
					else
						content2.setBackgroundColor(Theme.panelColor);
					ScrollView sc = new ScrollView(instance);
					content2.setX(centerX);
					content2.setY(itemGap);
					sc.setY(AppUtils.baseSize / 6.0f);
					sc.addView(list, (int)itemWidth, (int)y);
					content2.addView(sc, (int)itemWidth, (int)contentHeight);
					container.addView(content2, (int)itemWidth, (int)(contentHeight + AppUtils.baseSize / 3));
					itemGap = ViewFactory.getViewBottom(content2) + (Theme.roundedCorners ? AppUtils.smallSize / 3.0f : 0);
				}
			}
		}

		container.setX((BaseSection.screenHeight - AppResources.getTopBarHeight() - itemGap) / 2f);
		container.setY(BaseSection.screenWidth - itemGap);
		listOverlay.addView(container, BaseSection.screenHeight, (int)itemWidth);
	}

	int channelCount()
	{
		// Live streams count the configured cameras, and recorded media reports its channel count
		// in mode. Before any media is set the count is 1.
		if (isRtsp())
			return AppResources.rtspChannels.size();
		if (currentMedia != null)
			return currentMedia.mode;
		return 1;
	}

	void prepareSoon()
	{
		ViewFactory.runOnUiThreadDelayed(this::prepareRunAndPlay2, 200);
	}

	int seekZoneAt(float x, float y)
	{
		if (seekBar == null)
			return 0;
		float width = seekBar.getWidth();
		float center = width / 2;
		float h = seekBar.getHeight();
		float off = AppUtils.smallSize * 3;
		if (x >= 0 && x < width && y >= 0 && y < AppUtils.smallSize * 2)
			return 10;
		// Five buttons centered 3×smallSize apart around the middle map to zones 1–5, in
		// updateLayout's order: first, rewind, play/pause, forward, last. The hit circles have
		// radius 2×smallSize and overlap, so the lower zone wins near a boundary. Zone 10 is the
		// top 2×smallSize strip holding the track.
		for (int i = 0; i < 5; i++)
			if (ViewFactory.distance(x, y, center + off * (i - 2), h - AppUtils.smallSize * 2.5f) < AppUtils.smallSize * 2)
				return i + 1;
		return 0;
	}

	int touchZoneAt(float x, float y)
	{
		if (seekBar == null)
			return 0;
		float width = seekBar.getWidth();
		float center = width / 2;
		float h = seekBar.getHeight();
		float off = AppUtils.smallSize * 3;
		if (x >= 0 && x < width && y >= 0 && y < AppUtils.smallSize * 2)
			return 10;
		// Six buttons, from three offsets left to two right, match the device-playback bar, which
		// adds the download button at the far left. They map to zones 1–6.
		for (int i = 0; i < 6; i++)
			if (ViewFactory.distance(x, y, center + off * (i - 3), h - AppUtils.smallSize * 2.5f) < AppUtils.smallSize * 2)
				return i + 1;
		return 0;
	}

	void onHttpResponse(String msg)
	{
		String url;
		Log.d("http_msg-" + "response", msg);
		// The last two characters of the reply are dropped, then the integer after the first ':'
		// is read as the frame count. "len:2700" plus two trailing characters gives 2700. A reply
		// without ':' or a number throws.
		msg = msg.substring(0, msg.length() - 2);
		url = (String)urls.get(mediaIndex);
		url = url.split("/")[0] + "=" + url.split("/")[1];
		totalFrames = Integer.parseInt(msg.split(":")[1]);
		// At 30 fps, 1950 frames are 65 s, shown as "1:05".
		timeText = totalFrames / framesPerSecond > 59 ? ((totalFrames / framesPerSecond % 60) > 9 ? ("" + totalFrames / framesPerSecond / 60 + ":" + totalFrames / framesPerSecond % 60) : (totalFrames / framesPerSecond / 60 + ":0" + totalFrames / framesPerSecond % 60)) : (totalFrames / framesPerSecond > 9 ? ("0:" + totalFrames / framesPerSecond) : ("0:0" + totalFrames / framesPerSecond));
		ViewFactory.setTagTextAligned(seekBar, 30, timeText, 2);
		playbackSeconds = 0;
		// Channels 1 and 2 have their own vodch request; any other index uses vodch0. Playback is
		// prepared in the request's callback.
		if (channelIndex == 1)
			AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "vodch1", url), this::prepareAndPlay);
		else if (channelIndex == 2)
			AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "vodch2", url), this::prepareAndPlay);
		else
			AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "vodch0", url), this::prepareAndPlay);
	}

	boolean isRtsp()
	{
		// A missing "urls" extra means a live RTSP view, and every mode check starts from this.
		return null == urls;
	}

	@Override
	public void onBackPressed()
	{
		requestStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		ViewFactory.runOnUiThreadDelayed(this::relayout, 100);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Absolute x positions assume left to right, so RTL placement is done by hand through
		// isRtlLanguage.
		getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		instance = this;
		VlcSettings.load();
		// Polling stays at -1 while the activity runs, and every stop path sets it to 0.
		DownloadManager.setPollCount(-1);
		urls = getIntent().getStringArrayListExtra("urls");
		mediaIndex = getIntent().getIntExtra("media", 0);
		channelIndex = getIntent().getIntExtra("track", 0);
		downloadMode = getIntent().getIntExtra("download", 0);
		fileUrl = getIntent().getStringExtra("file_url");
		landscape = getIntent().getIntExtra("landscape", 0);
		if (landscape == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Device playback turns the file-access flag on here and off in onDestroy.
		if (downloadMode == 0 && landscape == 0)
			AppResources.sendFileAccessFlag(true);

		sideVisible = false;
		lastClickTime = 0;

		rootLayout = new FrameLayout(this);
		rootLayout.setKeepScreenOn(true);
		rootLayout.setBackgroundColor(Color.BLACK);
		setContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		libVlc = new LibVLC(this, null);
		mediaPlayer = new MediaPlayer(libVlc);

		videoLayout = new VLCVideoLayout(this);
		rootLayout.addView(videoLayout);

		touchController = new ViewFactory.GestureOverlay(this, rootLayout, videoLayout, this::toggleControls);
		loadingOverlay = new ViewFactory.PanelHelper(this, rootLayout);

		int h = AppUtils.minSize * 2 + AppUtils.textSize * 2;
		if (landscape == 1)
		{
			titleBar = ViewFactory.addColorPanel(rootLayout, 0, 0, AppUtils.screenWidth, h, 0);
			ViewFactory.addSingleLineText(titleBar, "", AppUtils.minSize, (h - AppUtils.textSize) / 2.0f, AppUtils.textSize, 0xFFFFFFFF, 0).setTag(10);
			bottomBar = ViewFactory.addColorPanel(rootLayout, 0, AppUtils.screenHeight - h, AppUtils.screenWidth, h, 0x80000000);
			ViewFactory.addSingleLineText(titleBar, BaseSection.localize("Live View") + " - " + BaseSection.localize("FRONT CAM"), (AppUtils.isTablet ? AppUtils.screenWidth / 2 : AppUtils.screenWidth), (h - AppUtils.textSize) / 2.0f, AppUtils.textSize, 0xFFFFFFFF, (!AppUtils.isTablet ? 1 : 0)).setTag(50);

			// back button
			backButton = ViewFactory.addColorPanel(titleBar, AppUtils.isRtlLanguage() ? AppUtils.screenHeight - AppUtils.smallSize - h : AppUtils.smallSize, 0, h, h, 0);
			backButton.setOnClickListener(view -> onBackButtonClick(view));
			ViewFactory.addScaledImageResource(backButton, 2131623952, h / 2.0f, h / 2.0f, AppUtils.smallSize * 1.5f);
			if (AppUtils.isRtlLanguage())
				backButton.setRotation(-180);
			// speaker icon
			ViewFactory.addScaledImageResource(bottomBar, R.drawable.speaker_on, AppUtils.isRtlLanguage() ? AppUtils.screenHeight - h : h / 2.0f, h / 2.0f, AppUtils.textSize);
			// bottom left text
			ViewFactory.addSingleLineText(bottomBar, "", AppUtils.isRtlLanguage() ? AppUtils.screenHeight - AppUtils.smallSize * 2 - h / 2.0f : AppUtils.minSize + AppUtils.smallSize * 2, (h - AppUtils.textSize) / 2.0f, AppUtils.textSize, 0xFFFFFFFF, AppUtils.isRtlLanguage() ? 2 : 0).setTag(40);
			// channel button
			channelPanel = ViewFactory.addColorPanel(bottomBar, 0, 0, h, h, 0);
			channelPanel.setOnClickListener(view -> onChannelPanelClick(view));
			frontCamIcon = ViewFactory.addScaledImageResource(channelPanel, R.drawable.btn_ch_front, h / 2.0f, h / 2.0f, AppUtils.textSize * 2);
			rearCamIcon = ViewFactory.addScaledImageResource(channelPanel, R.drawable.img_back_left, h / 2.0f, h / 2.0f, AppUtils.textSize * 2);
			thirdCamIcon = ViewFactory.addScaledImageResource(channelPanel, R.drawable.img_side_right, h / 2.0f, h / 2.0f, AppUtils.textSize * 2);
			if (mediaIndex == 0)
			{
				if (AppResources.rtspChannels.size() > 2)
				{
					frontCamIcon.animate().withLayer().alpha(0);
					thirdCamIcon.animate().withLayer().alpha(1);
				}
				else
				{
					frontCamIcon.animate().withLayer().alpha(1);
					thirdCamIcon.animate().withLayer().alpha(0);
				}
				rearCamIcon.animate().withLayer().alpha(0);
			}
			else if (mediaIndex == 1)
			{
				frontCamIcon.animate().withLayer().alpha(0);
				if (AppResources.rtspChannels.size() <= 2)
				{
					rearCamIcon.animate().withLayer().alpha(1);
					thirdCamIcon.animate().withLayer().alpha(0);
				}
				else
				{
					rearCamIcon.animate().withLayer().alpha(0);
					thirdCamIcon.animate().withLayer().alpha(1);
				}
			}
			else
			{
				frontCamIcon.animate().withLayer().alpha(0);
				rearCamIcon.animate().withLayer().alpha(0);
				thirdCamIcon.animate().withLayer().alpha(1);
			}
			// guide line button
			guideLabel = ViewFactory.addSingleLineText(bottomBar, BaseSection.localize("Guide Lines"), AppUtils.isRtlLanguage() ? (AppUtils.smallSize + AppUtils.textSize + h) * 2.0f : AppUtils.screenHeight - AppUtils.smallSize * 2 - h * 2.0f - AppUtils.minSize, (h - AppUtils.textSize) / 2.0f, AppUtils.textSize, 0xFFFFFFFF, AppUtils.isRtlLanguage() ? 0 : 2);
			controlGroup = ViewFactory.addColorPanel(bottomBar, AppUtils.isRtlLanguage() ? (AppUtils.smallSize + AppUtils.textSize) * 2 + h / 2.0f : AppUtils.screenHeight - AppUtils.smallSize * 2 - h * 2.0f, 0, h + AppUtils.smallSize, h, 0);
			soundOffIcon = ViewFactory.addScaledImageBitmap(controlGroup, AppUtils.loadBitmap(AppResources.guideOffImage), (AppUtils.smallSize + h) / 2.0f, h / 2.0f, AppUtils.textSize * 2);
			if (soundOffIcon == null)
				soundOffIcon = ViewFactory.addScaledImageResource(controlGroup, 2131230720, (AppUtils.smallSize + h) / 2.0f, h / 2.0f, AppUtils.textSize * 2);
			soundOnIcon = ViewFactory.addScaledImageBitmap(controlGroup, AppUtils.loadBitmap(AppResources.guideOnImage), (AppUtils.smallSize + h) / 2.0f, h / 2.0f, AppUtils.textSize * 2);
			if (soundOnIcon == null)
				soundOnIcon = ViewFactory.addScaledImageResource(controlGroup, 2131230721, (h + AppUtils.smallSize) / 2.0f, h / 2.0f, AppUtils.textSize * 2);
			controlGroup.setOnClickListener(view -> onGuideButtonClick(view));
			// guide line
			extraPanel = ViewFactory.addColorPanel(rootLayout, 0, AppUtils.screenWidth * 0.7f, AppUtils.screenWidth, 10.0f, 0xFFFF0000);
			if (sideVisible)
			{
				soundOnIcon.animate().withLayer().alpha(1);
				soundOffIcon.animate().withLayer().alpha(0);
				extraPanel.animate().withLayer().alpha(1);
			}
			else
			{
				soundOnIcon.animate().withLayer().alpha(0);
				soundOffIcon.animate().withLayer().alpha(1);
				extraPanel.animate().withLayer().alpha(0);
			}
		}
		else
		{
			titleBar = ViewFactory.addColorPanel(rootLayout, 0, 0, AppUtils.screenWidth, h, 0x80000000);
			ViewFactory.addSingleLineText(titleBar, "", AppUtils.minSize, (h - AppUtils.textSize) / 2.0f, AppUtils.textSize, 0xFFFFFFFF, 0).setTag(10);
			bottomBar = ViewFactory.addColorPanel(rootLayout, 0, AppUtils.screenHeight - h, AppUtils.screenWidth, h, 0x80000000);
			// channel button
			channelPanel = ViewFactory.addColorPanel(!VlcSettings.dummyButton ? titleBar : bottomBar, 0, 0, h, h, 0);
			channelPanel.setOnClickListener(view -> onChannelButtonClick(view));
			Bitmap bitmap = AppUtils.loadBitmap(AppResources.channelSwitchImage);
			if (ViewFactory.addScaledImageBitmap(channelPanel, bitmap, h / 2.0f, h / 2.0f, AppUtils.textSize * 2) == null)
				ViewFactory.addScaledImageResource(channelPanel, 2131230815, h / 2.0f, h / 2.0f, AppUtils.textSize * 2);
		}

		G_2.U(rootLayout, (view, insets) -> onApplyInsets(view, insets));
		timeText = "0:00";
		playbackSeconds = 0;
		idleSeconds = 0;
		blinkState = true;
		framesPerSecond = 30;
		// The clock stays still until resumePlayback clears seekingActive. timeText and 30 fps
		// hold until the length reply arrives.
		seekingActive = true;
		playing = true;
		channelSwitching = false;
		rtspStopSent = false;
		startTicker();
		rootLayout.post(this::initialLayout);
		// The event listener is set last, after every view it touches exists.
		mediaPlayer.setEventListener(this::onPlayerEvent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		stopPlayer();
		stopTicker();
		if (mediaPlayer != null)
		{
			mediaPlayer.detachViews();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// libVLC is released after the player built on it.
		if (libVlc != null)
			libVlc.release();
		if (downloadMode == 0 && landscape == 0)
			AppResources.sendFileAccessFlag(false);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player is released in onStop, so a later start finds mediaPlayer null.
		if (mediaPlayer != null && videoLayout != null)
			mediaPlayer.attachViews(videoLayout, null, false, false);

		prepareRunAndPlay2();

		loadingOverlay.setSpinnerEnabled(true);
		loadingOverlay.setVisibleAnimated(true);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		stopPlayer();

		DownloadManager.setPollCount(0);

		if (isRtsp())
		{
			if (VlcSettings.sendRtspStop)
				AppResources.sendBlowRequest(AppResources.buildSetUrl(null, "rtsp_stop=1"));
			if (!rtspStopSent)
			{
				rtspStopSent = true;
				AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "rtsp?off"), this::closeAfterStop);
			}
		}

		// Every onStop ends the activity, either at once or from the vodstop callback, so leaving
		// the screen closes playback.
		if (downloadMode == 0 && landscape == 0)
		{
			AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "vodstop"), this::closeAfterVodStop);
		}
		else
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.detachViews();
				mediaPlayer.release();
				mediaPlayer = null;
			}

			loadingOverlay.setVisibleAnimated(false);
			finish();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (seekBar == null)
			return false;
		float width = seekBar.getWidth();
		float x = event.getX(), y = event.getY();
		int t;
		if (downloadMode == 0 && landscape == 0)
			t = touchZoneAt(x, y);
		else
			t = seekZoneAt(x, y);
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				touchZone = t;
				// Outside device playback, pressing on the track pauses the player so dragging can
				// set the position.
				if ((downloadMode == 0 && landscape == 0) || t != 10)
					;
				else
					mediaPlayer.pause();
				break;

			case MotionEvent.ACTION_MOVE:
				// drag on the seek bar
				if (touchZone == 10)
				{
					// This inverts the handle placement in updateSeekBar. 3.375×smallSize is the
					// 3×smallSize start plus half the 0.75×smallSize handle, so the finger maps to
					// the handle's center. With smallSize 40 and width 1000, x 485 gives (485 −
					// 135) / 730 ≈ 0.48.
					mediaPlayer.setPosition(Math.min(1f, Math.max(0f, (x - AppUtils.smallSize * 3.375f) / (width - AppUtils.smallSize * 6.75f))));
					updateSeekBar();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				touchZone = 0;
				break;

			case MotionEvent.ACTION_UP:

				// An action fires only when the finger lifts in the same zone it went down in.
				// Zones 0 and 10 have no action here.
				if (t == touchZone)
				{
					float pos = mediaPlayer.getPosition();
					// player state 5 or 6: stopped or ended
					boolean pb = mediaPlayer.getPlayerState() == 5 || mediaPlayer.getPlayerState() == 6;
					switch (t)
					{
						case 1:
							if (downloadMode == 0 && landscape == 0)
							{
								//DOWNLOAD BUTTON
								BaseSection.pushSectionByClass(Sec5UpAndDown.class, BaseSection.PushMode.CUSTOM, Sec5UpAndDown.UpdateAction.VideoDownload_iroad, Collections.singletonList(fileUrl), Collections.singletonList((String)urls.get(mediaIndex)), totalFrames / framesPerSecond, channelIndex);
								releasePlayer();
							}
							else
							{
								// Zone 1 here is the "first" icon, which moves to the next index.
								// It is dimmed at the last index and does nothing there.
								if (mediaIndex == urls.size() - 1)
									break;
								mediaIndex++;

								if (urls.size() - 1 < mediaIndex)
									mediaIndex = (urls.size() - 1);
								prepareAndPlay();
							}
							break;

						case 2:
							if (downloadMode == 0 && landscape == 0)
							{
								if (mediaIndex != urls.size() - 1)
								{
									mediaIndex++;

									if (urls.size() - 1 < mediaIndex)
										mediaIndex = (urls.size() - 1);
									// Changing file stops device playback. prepareSoon, the
									// callback, asks for the new file's length 200 ms later.
									AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "vodstop"), this::prepareSoon);
								}
								updateLayout(false);
							}
							else
							{
								// seekIncrementMs is taken as a fraction of the length: 5000 ms on
								// a 100000 ms video moves by 0.05.
								mediaPlayer.setPosition(Math.max(0f, pos - (VlcSettings.seekIncrementMs / mediaPlayer.getLength())));
							}
							break;

						case 3:
							if (downloadMode == 0 && landscape == 0)
							{
								AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "vodrewind"));
								// The device clock is estimated locally. A rewind moves it back 9
								// s, not below 0.
								playbackSeconds -= 9;
								if (playbackSeconds < 0)
									playbackSeconds = 0;
								seekingActive = false;
							}
							else
							{
								if (mediaPlayer.isPlaying())
									mediaPlayer.pause();
								else
								{
									// When stopped or ended, stopPlayer runs before play, which
									// also sets stopRequested and clears playing.
									if (pb)
										stopPlayer();
									mediaPlayer.play();
								}
							}
							break;

						case 4:
							if (downloadMode == 0 && landscape == 0)
							{
								// Pause freezes the local clock through seekingActive, and play
								// restarts it.
								if (playing)
								{
									playing = false;
									AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "vodpause"));
									seekingActive = true;
								}
								else
								{
									playing = true;
									AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "vodplay"));
									seekingActive = false;
								}
								updateLayout(false);
							}
							else
							{
								// Forward seeking is capped at 0.999 rather than 1.
								mediaPlayer.setPosition(Math.min(0.999f, pos + (VlcSettings.seekIncrementMs / mediaPlayer.getLength())));
							}
							break;

						case 5:
							if (downloadMode == 0 && landscape == 0)
							{
								AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "vodforward"));
								// A forward moves the local clock 9 s, capped at the duration.
								playbackSeconds += 9;
								if (playbackSeconds > (totalFrames / framesPerSecond))
									playbackSeconds = (totalFrames / framesPerSecond);
								seekingActive = false;
							}
							else
							{
								if (mediaIndex == 0)
									break;
								mediaIndex--;
								if (mediaIndex < 0)
									mediaIndex = 0;
								prepareAndPlay();
							}
							break;

						case 6:
							if (downloadMode == 0 && landscape == 0)
							{
								if (mediaIndex != 0)
								{
									mediaIndex--;
									if (mediaIndex < 0)
										mediaIndex = 0;
									AppResources.sendBlowRequest(AppResources.buildCgiUrl(AppResources.baseUrl, "vodstop"), this::prepareSoon);
								}
								updateLayout(false);
							}
							else
							{
								mediaIndex--;
								if (mediaIndex < 0)
									mediaIndex = 0;
								prepareAndPlay();
							}
							break;
					}
				}
				updateSeekBar();
				touchZone = 0;
				break;
		}

		return false;
	}
}
