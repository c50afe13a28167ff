/*
 * Plays video through LibVLC in three modes. With no "urls" extra it shows a live RTSP camera.
 * With urls and both downloadMode and landscape at 0 it plays a recording the device streams,
 * steered by CGI commands, and the app counts playback seconds itself. Otherwise it plays the
 * listed files or URLs, and the player's own position and length drive the seek bar. onCreate
 * builds the overlay bars, and onStart calls requestPlayback, which sends a device command first
 * when the mode needs one and then calls setupMedia and resumePlayback. Player events and touches
 * update the shared fields and call updateLayout, and each stop path stops the device stream
 * before the player is released and the activity finishes.
 */
package org.fendarel.iroadx;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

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

import androidx.core.graphics.Insets;

/**
 * The seek bar panel and the channel list's dimmed background both deliver their touches to
 * onTouch.
 */
public class ActivityVlc extends Activity implements View.OnTouchListener
{
	/**
	 * Set in onCreate. refreshChannelState and showChannelList reach the activity through this
	 * field rather than this.
	 */
	static ActivityVlc instance;

	/**
	 * Each option string is split on '|' into separate libVLC media options.
	 */
	static final String[] rtspOptions =
		":network-caching=500|:rtsp-frame-buffer-size=1048576|:rtsp-tcp|:sout-rtp-proto=tcp|:clock-jitter=0|:clock-synchro=0|:no-drop-late-frames|:no-skip-frames|:avcodec-skip-frame=-1|:no-avcodec-corrupted|:avcodec-hw=any|:no-audio|:no-spu|:no-osd"
			.replaceAll("#RealtimeVideoCaching#", AppConfig.getConfigString("RealtimeVideoCaching", "0")).split("\\|");

	/**
	 * setupMedia adds these when downloadMode is not 1 and landscape is not 1.
	 */
	static final String[] vodOptions =
		":network-caching=2000|:rtsp-frame-buffer-size=1048576|:rtsp-tcp|:sout-rtp-proto=tcp|:clock-jitter=0|:clock-synchro=0|:no-drop-late-frames|:no-skip-frames|:avcodec-skip-frame=-1|:no-avcodec-corrupted|:avcodec-hw=any|:no-audio|:no-spu|:no-osd"
			.replaceAll("#RealtimeVideoCaching#", AppConfig.getConfigString("RealtimeVideoCaching", "0")).split("\\|");

	/**
	 * setupMedia adds these in place of vodOptions when downloadMode is 1.
	 */
	static final String[] downloadOptions =
		":network-caching=1000|:sout-mux-caching=1000|:rtsp-tcp|:sout-rtp-proto=tcp|:rtp-timeout=3|:clock-jitter=0|:clock-synchro=0|:no-drop-late-frames|:no-skip-frames|:avcodec-skip-frame=-1|:no-avcodec-corrupted|:no-spu|:no-osd"
			.replaceAll("#RealtimeVideoCaching#", AppConfig.getConfigString("RealtimeVideoCaching", "0")).split("\\|");

	/**
	 * Holds the config values once per process: the loaded flag makes every later load() call a
	 * no-op, even from a new activity instance.
	 */
	abstract static class VlcSettings
	{
		static boolean loaded;
		static boolean sendRtspStop;
		/**
		 * Given in milliseconds. onTouch divides it by the media length to get a position step.
		 */
		static float seekIncrementMs;
		static boolean dummyButton;

		static void load()
		{
			if (loaded)
				return;
			loaded = true;
			sendRtspStop = AppConfig.getConfigBoolean("SendRTSPStop", false);
			seekIncrementMs = AppConfig.getConfigFloat("VideoSeekIncrementMs", 5000);
			dummyButton = AppConfig.getConfigBoolean("DummyButton", false);
		}
	}

	/**
	 * A null list means live RTSP, as isRtsp shows. Otherwise each entry is a path or URL, and in
	 * device playback an entry in "a/b" form.
	 */
	List urls;
	/**
	 * Indexes urls, or DeviceController.rtspChannels in live mode. The first/last buttons and the
	 * channel list move it.
	 */
	int mediaIndex;
	/**
	 * Selects the video track in recorded media and the vodch command in device playback.
	 * onPlayerEvent may overwrite it with the track the player actually chose.
	 */
	int channelIndex;
	/**
	 * Zone where the current touch went down: 0 for none, 10 for the track strip, 1 to 6 for the
	 * buttons. While it is non-zero, PositionChanged does not move the handle, so a drag is not
	 * overwritten.
	 */
	int touchZone;
	/**
	 * switchChannel ignores calls that come within 3000 ms of the last one it accepted.
	 */
	long lastClickTime;
	boolean guideLineVisible;
	/**
	 * At 1, downloadOptions are used and a Stopped event releases the player.
	 */
	int downloadMode;
	String fileUrl;
	/**
	 * At 1 the screen is forced to landscape and the live-view bars are built.
	 */
	int landscape;
	ViewGroup rootLayout, channelPanel, titleBar, bottomBar, seekBar, listOverlay, guideLine, guideButton, backButton;
	ImageView guideOnIcon, guideOffIcon, frontCamIcon, rearCamIcon, thirdCamIcon;
	TextView guideLabel;
	boolean playing;
	/**
	 * Total length as m:ss. It is "0:00" until onStreamLength computes it.
	 */
	String durationText;
	/**
	 * Used only by the ticker to make leaving 0 take two ticks.
	 */
	boolean holdAtZero;
	/**
	 * Local playback clock in whole seconds for device playback. The ticker, rewind and forward
	 * move it, and updateSeekBar caps it.
	 */
	int playbackSeconds;
	boolean timerFrozen;
	/**
	 * Fixed at 30 in onCreate. totalFrames / framesPerSecond gives the length in seconds, using
	 * integer division.
	 */
	int framesPerSecond;
	/**
	 * Frame count from the device's length reply. It stays 0 until the reply arrives.
	 */
	int totalFrames;
	/**
	 * Ticks counted since the ticker started. Past 600 the ticker releases the player.
	 */
	int elapsedSeconds;
	Timer tickTimer;
	long recordStartMillis;
	Date recordDate;
	DeviceController.VideoFileName currentMedia;
	/**
	 * Set while a recorded-media track switch restarts the player, so the resulting Stopped event
	 * does not release it. MediaChanged clears it.
	 */
	boolean channelSwitching;
	ViewUtils.LoadingOverlay loadingOverlay;
	boolean stopRequested;
	LibVLC libVlc;
	MediaPlayer mediaPlayer;
	VLCVideoLayout videoLayout;
	final String[] channelNames = {
		AppConfig.localize("전방"),
		AppConfig.localize("CAM1"),
		AppConfig.localize("후방"),
		AppConfig.localize("CAM3"),
		AppConfig.localize("실내")
	};
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	/**
	 * Makes requestStop and onStop send "rtsp?off" at most once between them.
	 */
	boolean rtspStopSent;
	ViewUtils.ZoomPanController touchController;
	/**
	 * channelPanel's x is always baseX + insetX, recomputed in applyInsetOffset.
	 */
	float baseX = 0, insetX = 0;

	private void relayout()
	{
		updateLayout(false);
	}

	/**
	 * Passed to ZoomPanController in onCreate as its callback.
	 */
	private void toggleControls()
	{
		// The title bar's alpha is the visibility state. channelPanel and the seek bar are
		// clickable only while shown. In landscape the guide line follows guideLineVisible, not this
		// toggle.
		float alpha = titleBar.getAlpha();
		boolean visible = alpha > 0;
		// Each bar fades over 200 ms toward the opposite of its current state.
		titleBar.animate().withLayer().alpha(visible ? 0 : 1).setDuration(200);
		bottomBar.animate().withLayer().alpha(visible ? 0 : 1).setDuration(200);
		if (landscape == 1)
			(guideLineVisible ? guideLine.animate().withLayer().alpha(1) : guideLine.animate().withLayer().alpha(0)).setDuration(200);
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
		toggleGuideLine();
	}

	private void onChannelButtonClick(View view)
	{
		switchChannel();
	}

	/**
	 * Installed on rootLayout in onCreate. It converts the system bar insets into a horizontal
	 * shift for the controls.
	 */
	private WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets)
	{
		Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		Log.d("INSETS", "L=" + s.left + " R=" + s.right + " B=" + s.bottom);
		// Direction 1 is right-to-left: the controls move right by the left inset, otherwise left
		// by the right inset. For example, a right inset of 48 gives insetX -48.
		if (ViewCompat.getLayoutDirection(rootLayout) == 1)
			insetX = +s.left;
		else
			insetX = -s.right;
		// channelPanel is recomputed from baseX, but guideButton and guideLabel are moved by
		// insetX from where they already are. Each inset pass therefore adds to the earlier ones.
		applyInsetOffset();
		guideButton.setX(guideButton.getX() + insetX);
		guideLabel.setX(guideLabel.getX() + insetX);
		return insets;
	}

	private void initialLayout()
	{
		updateLayout(true);
	}

	/**
	 * Called for each libVLC event, set up as the listener at the end of onCreate. The track check
	 * at the end runs after every event type.
	 */
	private void onPlayerEvent(MediaPlayer.Event event)
	{
		switch (event.type)
		{
			case MediaPlayer.Event.Playing:
			case MediaPlayer.Event.Paused:
			{
				Log.d("lee vlc", "Playing " + landscape);

				// Device playback builds its seek bar elsewhere, so only the other modes relayout
				// on Playing or Paused.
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
				// In downloadMode 1 portrait the checks fall through to the else branch: a Stopped
				// event releases the player unless a track switch is in progress. Every other
				// combination just breaks.
				if (downloadMode == 0 && landscape == 0)
					break;
				else if (downloadMode != 1 || landscape != 0)
					;
				else
				{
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
				// A new media has been set, so any track switch has finished.
				channelSwitching = false;
				if (downloadMode != 0 || landscape != 0)
					updateLayout(false);
				break;
			}
			case MediaPlayer.Event.TimeChanged:
				// Time moving means frames are arriving, so the spinner turned on by
				// requestPlayback or Buffering is hidden.
				loadingOverlay.setSpinnerEnabled(false);
				break;
			case MediaPlayer.Event.PositionChanged:
				// Skipped while a touch is in progress, so the handle follows the finger rather
				// than the player.
				if (touchZone == 0)
					updateSeekBar();
				loadingOverlay.setSpinnerEnabled(false);
				break;
			case MediaPlayer.Event.Buffering:
				Log.d("lee vlc", "Buffering " + landscape);
				// Only live RTSP shows the spinner again on buffering.
				if (isRtsp())
					loadingOverlay.setSpinnerEnabled(true);
				break;
		}

		// Outside device playback, this keeps the player on track channelIndex. If the player
		// settles on another valid track, channelIndex adopts it. For example, channelIndex 2 with
		// the player still reporting track 1 after setVideoTrack makes channelIndex 1.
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

	/**
	 * Removes every view tagged 60, which is how showChannelList marks the overlay, its background
	 * and its container.
	 */
	private void onChannelListClose(View view)
	{
		ViewUtils.removeViewsByTag(rootLayout, 60);
	}

	/**
	 * Each row handler sets mediaIndex, stops the player and restarts through refreshChannelState,
	 * then closes the list. The second and third handlers differ only in the index.
	 */
	private void onFirstChannelSelected(View view)
	{
		mediaIndex = 0;
		stopPlayer();
		refreshChannelState();
		ViewUtils.removeViewsByTag(rootLayout, 60);
	}

	private void onSecondChannelSelected(View view)
	{
		mediaIndex = 1;
		stopPlayer();
		refreshChannelState();
		ViewUtils.removeViewsByTag(rootLayout, 60);
	}

	private void onThirdChannelSelected(View view)
	{
		mediaIndex = 2;
		stopPlayer();
		refreshChannelState();
		ViewUtils.removeViewsByTag(rootLayout, 60);
	}

	/**
	 * Writes "Recording" and the current local time into the bottomBar view tagged 40.
	 * updateSeekBar calls it on each landscape refresh.
	 */
	void showRecordingStamp()
	{
		recordStartMillis = System.currentTimeMillis();
		recordDate = new Date(recordStartMillis);

		int flags = 0;
		if (AppConfig.isRtlLanguage())
			flags |= 2;

		ViewUtils.setTagTextAligned(bottomBar, 40, Section.L("Recording") + " " + dateFormat.format(recordDate), flags);
	}

	/**
	 * Live view with more than two channels opens a picker. Live view with fewer cycles
	 * mediaIndex. Recorded media cycles channelIndex.
	 */
	void switchChannel()
	{
		long now = System.currentTimeMillis();
		// Taps within 3 seconds of the last accepted one are dropped, so a restart can finish
		// before the next.
		if (now - lastClickTime < 3000L)
			return;
		lastClickTime = now;

		if (isRtsp())
		{
			if (DeviceController.rtspChannels.size() > 2)
			{
				String[] labels =
				{
					Section.L("Front Cam"), Section.L("REAR CAM"), Section.L("3CH Cam"), Section.L("4CH Cam")
				};
				List<String> names = new ArrayList<>();

				for (DeviceController.RtspChannel ch : DeviceController.rtspChannels)
					names.add(labels[ch.index]);

				showChannelList(names.toArray(new String[0]), Section.L("Channel Switching"));
			}
			else
			{
				// Wraps around. With two channels, index 1 goes to 2, which equals channelCount,
				// and so becomes 0.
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
			// Without parsed media there is no channel count to cycle through.
			if (currentMedia != null)
			{
				// Set before stopPlayer so the Stopped event this causes does not release the
				// player.
				channelSwitching = true;
				channelIndex++;
				if (channelIndex >= channelCount())
					channelIndex = 0;
				stopPlayer();
				// requestPlayback goes through the device commands again for the new channelIndex.
				requestPlayback();
			}
		}
	}

	/**
	 * Does nothing before the player exists or after a release. Clearing timerFrozen starts the
	 * device-playback clock.
	 */
	void resumePlayback()
	{
		if (mediaPlayer != null)
		{
			stopRequested = false;
			playing = true;
			mediaPlayer.play();
			timerFrozen = false;
		}
	}

	/**
	 * Called by the ticker, by updateSeekBar at the end, by the download button and by the Stopped
	 * event. Unlike requestStop it sends "rtsp?off" regardless of rtspStopSent.
	 */
	void releasePlayer()
	{
		stopPlayer();

		TransferManager.setPollCount(0);

		if (isRtsp())
		{
			if (VlcSettings.sendRtspStop)
				DeviceController.sendCommand(DeviceController.buildSetUrl(null, "rtsp_stop=1"));
			DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "rtsp?off"), this::closeAfterStop);
			// Live view returns here. Release and finish happen in closeAfterStop once the device
			// answers.
			return;
		}
		else if (downloadMode == 0 && landscape == 0)
		{
			// Device playback releases the player below, right away. closeAfterVodStop then finds
			// it null and only finishes.
			DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodstop"), this::closeAfterVodStop);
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

	/**
	 * Back button and back key path. Apart from the rtspStopSent guard it matches releasePlayer.
	 */
	void requestStop()
	{
		stopPlayer();

		TransferManager.setPollCount(0);

		if (isRtsp())
		{
			if (VlcSettings.sendRtspStop)
				DeviceController.sendCommand(DeviceController.buildSetUrl(null, "rtsp_stop=1"));
			// onStop may run next as the activity goes away. The flag keeps the second "rtsp?off"
			// and its closeAfterStop from being sent.
			if (!rtspStopSent)
			{
				rtspStopSent = true;
				DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "rtsp?off"), this::closeAfterStop);
			}
			return;
		}
		else if (downloadMode == 0 && landscape == 0)
		{
			DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodstop"), this::closeAfterVodStop);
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

	/**
	 * Used as the callback for device commands, so media is set and playback starts only after the
	 * device has answered.
	 */
	void prepareAndPlay()
	{
		setupMedia();
		resumePlayback();
	}

	/**
	 * Builds the Media for the current mode and hands it to the player. If no Media can be built
	 * the player keeps whatever it had.
	 */
	void setupMedia()
	{
		if (mediaPlayer == null)
			return;
		Media media = null;

		if (downloadMode == 0 && landscape == 0)
		{
			// Device playback streams from the RTSP channel address with its last character
			// replaced by channelIndex + 2. For example, an address ending in "1" with
			// channelIndex 0 ends in "2".
			if (channelIndex < DeviceController.rtspChannels.size())
			{
				String u = DeviceController.rtspChannels.get(channelIndex).url;
				String s = u.substring(0, u.length() - 1) + (channelIndex + 2);
				media = new Media(libVlc, Uri.parse(s));
				AppConfig.ignore("VLC RTSP", DeviceController.rtspChannels.get(channelIndex).url);
			}
		}
		else
		{
			if (urls != null)
			{
				// Clamps an index past the end to the last entry.
				if (urls.size() <= mediaIndex)
					mediaIndex = urls.size() - 1;

				String s = ((String)urls.get(mediaIndex));
				// A bare path becomes a file URL if it exists as given, then a file under the
				// "Videos" documents folder is tried, and failing both it is turned into a device
				// storage URL.
				if (!s.startsWith("http") && !s.startsWith("file://") && !s.startsWith("rtsp://"))
				{
					if (new File(s).exists())
						s = "file://" + s;
					else
					{
						File file = AppConfig.getDocumentFile("Videos", s);
						if (file.exists())
							s = "file://" + file.getAbsolutePath();
						else
							s = DeviceController.buildStorageUrl(s);
					}
				}
				media = new Media(libVlc, Uri.parse(s));
				// Parsed from the final URL string. It supplies channelCount and the title text
				// used by updateLayout.
				currentMedia = new DeviceController.VideoFileName(s);
				AppConfig.ignore("VLC HTTP/FILE", s);
			}
			else if (mediaIndex < DeviceController.rtspChannels.size())
			{
				media = new Media(libVlc, Uri.parse(DeviceController.rtspChannels.get(mediaIndex).url));
				AppConfig.ignore("VLC RTSP", DeviceController.rtspChannels.get(mediaIndex).url);
			}
		}
		if (media != null)
		{
			media.setHWDecoderEnabled(true, false);
			// Landscape live view gets no extra options. Any other media gets either the download
			// or the VOD option set.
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

	/**
	 * Starts playback for the current mode. onStart, switchChannel and the delayed retries call
	 * it.
	 */
	void requestPlayback()
	{
		Log.d("lee vlc", "prepareRunAndPlay()");
		loadingOverlay.setSpinnerEnabled(true);
		String url;
		if (isRtsp())
		{
			// The device is told which stream to start, using the last three characters of the
			// channel address. On success prepareAndPlay runs, and the second callback retries the
			// whole request after 2000 ms.
			url = DeviceController.rtspChannels.get(mediaIndex).url;
			DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "rtsp?" + url.substring(url.length() - 3)), this::prepareAndPlay,
			                             this::delayedPrepare);
		}
		else if (downloadMode == 0 && landscape == 0 && urls != null)
		{
			url = (String)urls.get(mediaIndex);
			// Each entry must contain a '/': "dir/clip" becomes "dir=clip" for the length query,
			// and onStreamLength rebuilds the same string.
			url = url.split("/")[0] + "=" + url.split("/")[1];
			url = DeviceController.buildCgiUrl(DeviceController.baseUrl, "length", url);
			Log.d("http_msg-", url);
			// The reply goes to onStreamLength, which sets the duration and then starts the
			// stream.
			TransferManager.sendRequest(url, 10, response -> onStreamLength(response), null);
		}
		else
			prepareAndPlay();
	}

	void delayedPrepare()
	{
		ViewUtils.runOnUiThreadDelayed(this::requestPlayback, 2000);
	}

	/**
	 * downloadMode 0 stops the device stream first and restarts 200 ms after the reply. Other
	 * modes set the new media directly.
	 */
	void refreshChannelState()
	{
		if (downloadMode == 0)
			DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "rtsp?off"), instance::prepareSoon);
		else
			prepareAndPlay();
	}

	/**
	 * The player is detached from its views before release, and the loading overlay is hidden
	 * before the activity finishes.
	 */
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

	/**
	 * Stops without releasing, so the same player can take new media afterward.
	 */
	void stopPlayer()
	{
		if (mediaPlayer != null)
		{
			stopRequested = true;
			playing = false;
			mediaPlayer.stop();
		}
	}

	/**
	 * Same steps as closeAfterStop, used as the reply callback for "vodstop".
	 */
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

	/**
	 * Starts at most one timer per activity. The first tick fires 1000 ms after the call.
	 */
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
				// ticks the ticker stops and the player is released on the UI thread: ten minutes
				// from the ticker's start unless elapsedSeconds is reset.
				if (++elapsedSeconds > 600)
				{
					stopTicker();
					ViewUtils.runOnUiThread(ActivityVlc.this::releasePlayer);
					return;
				}

				// The clock counts on the UI thread, where rewind and forward move it too.
				ViewUtils.runOnUiThread(() ->
				{
					// timerFrozen stops the local clock. It starts true in onCreate and is cleared
					// by resumePlayback, rewind, forward and play.
					if (!timerFrozen)
					{
						// Leaving 0 takes two ticks. holdAtZero is true whenever the clock is above 0,
						// so the tick at 0 only clears it and the next tick moves to 1. From then on
						// the clock gains one per tick.
						if (playbackSeconds == 0)
						{
							if (holdAtZero)
								holdAtZero = false;
							else
							{
								playbackSeconds++;
								holdAtZero = true;
							}
						}
						else
							playbackSeconds++;
					}
				});

				// Checked on every tick from the timer thread. Losing the device connection
				// releases the player on the UI thread.
				if (!DeviceController.isConnectedToDevice())
				{
					stopTicker();
					ViewUtils.runOnUiThread(ActivityVlc.this::releasePlayer);
				}
			}
		}, 1000, 1000);
	}

	/**
	 * Cancel and null so a later startTicker can create a new timer.
	 */
	void stopTicker()
	{
		if (tickTimer != null)
		{
			tickTimer.cancel();
			tickTimer = null;
		}
	}

	/**
	 * Moves the handle and rewrites the elapsed (tag 20) and total (tag 30) texts. Device playback
	 * uses the local clock, and the other modes use the player's position and length.
	 */
	void updateSeekBar()
	{
		if (landscape == 1)
			showRecordingStamp();

		if (seekBar == null)
			return;
		if (mediaPlayer == null)
			return;

		float pos = mediaPlayer.getPosition();
		// Clamped to 0..1 so the handle stays on the track.
		pos = Math.min(1, Math.max(0, pos));

		// Tag 100 is the handle added by updateLayout. The check keeps this from running before
		// the seek bar is filled.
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
			// Formats m:ss: 75 s gives "1:15", 65 gives "1:05" and 7 gives "0:07".
			txt = playbackSeconds > 59 ? ((playbackSeconds % 60) > 9 ? ("" + playbackSeconds / 60 + ":" + playbackSeconds % 60) : (playbackSeconds / 60 + ":0" + playbackSeconds % 60)) : (playbackSeconds > 9 ? ("0:" + playbackSeconds) : ("0:0" + playbackSeconds));

			tx = (float)playbackSeconds / (float)(totalFrames / framesPerSecond);
			tx = tx > 1.0f ? 1.0f : tx;
			// The track starts at smallSize * 3 and spans the panel width minus smallSize * 6.75.
			// With smallSize 20, width 400 and tx 0.5, the handle x is 132.5 + 60 = 192.5.
			seek.setX((seekBar.getWidth() - AppConfig.smallSize * 6.75f) * tx + AppConfig.smallSize * 3);
			s = txt;
			ViewUtils.setTagTextAligned(seekBar, 20, s, 0);
			s = durationText;
			flags = 2;

			ViewUtils.setTagTextAligned(seekBar, 30, s, flags);
			// When the clock reaches the full length, the device stream is stopped and the
			// activity closes.
			if (tx == 1.0f)
				releasePlayer();
		}
		else
		{
			seek.setX((seekBar.getWidth() - AppConfig.smallSize * 6.75f) * pos + AppConfig.smallSize * 3);
			// getLength is in milliseconds, so the elapsed time is the length times the fraction
			// played.
			ViewUtils.setTagTextAligned(seekBar, 20, ViewUtils.formatDuration((long)(mediaPlayer.getLength() * pos)), 0);

			flags = 2;
			ViewUtils.setTagTextAligned(seekBar, 30, ViewUtils.formatDuration(mediaPlayer.getLength()), flags);
		}
	}

	/**
	 * Rebuilds positions and labels for the current mode. forced is passed to ZoomPanController,
	 * and only initialLayout passes true.
	 */
	void updateLayout(boolean forced)
	{
		touchController.applyTransform(forced);
		int w = rootLayout.getWidth();
		int h = rootLayout.getHeight();
		// Nothing is placed until rootLayout has been measured. Later calls from events or the
		// delayed relayout fill it in.
		if (w == 0 || h == 0)
			return;
		titleBar.getLayoutParams().width = w;
		bottomBar.getLayoutParams().width = w;
		guideLine.getLayoutParams().width = w;
		bottomBar.setY(h - bottomBar.getLayoutParams().height);

		// Right-to-left puts the channel button near the left edge, a tablet puts it 1.5 panel
		// widths from the right, and any other device places it against the right edge.
		if (AppConfig.isRtlLanguage())
			baseX = AppConfig.textSize + AppConfig.minSize + AppConfig.smallSize;
		else if (AppConfig.isTablet)
			baseX = w - channelPanel.getWidth() * 1.5f;
		else
			baseX = w - channelPanel.getWidth();
		applyInsetOffset();
		channelPanel.setY(0);
		// With one channel there is nothing to switch, so the button is hidden.
		channelPanel.setAlpha(channelCount() > 1 ? 1 : 0);

		if (isRtsp())
		{
			// Only the front stream, index 0, offers guide lines.
			if (mediaIndex == 0)
			{
				ViewUtils.setTagTextAligned(titleBar, 50, DeviceController.rtspChannels.size() > 2 ? Section.L("Live View") : (Section.L("Live View") + " - " + Section.L("Front Cam")), 1);
				guideLabel.animate().withLayer().alpha(1);
				guideButton.animate().withLayer().alpha(1);

				if (guideLineVisible)
				{
					guideOnIcon.animate().withLayer().alpha(1);
					guideOffIcon.animate().withLayer().alpha(0);
					guideLine.animate().withLayer().alpha(1);
					// Returning here keeps the guide line visible, since the hide after this block
					// is skipped.
					return;
				}
				else
				{
					guideOnIcon.animate().withLayer().alpha(0);
					guideOffIcon.animate().withLayer().alpha(1);
				}
			}
			else
			{
				ViewUtils.setTagTextAligned(titleBar, 50, DeviceController.rtspChannels.size() > 2 ? Section.L("Live View") : (Section.L("Live View") + " - " + Section.L("Rear Cam")), 1);
				guideLabel.animate().withLayer().alpha(0);
				guideButton.animate().withLayer().alpha(0);
			}
			guideLine.animate().withLayer().alpha(0);
		}
		else if (downloadMode == 0 && landscape == 0)
		{
			// put progressbar
			channelPanel.setAlpha(0);
			bottomBar.setAlpha(0);
			titleBar.setAlpha(0);
			StringBuilder sb = new StringBuilder();
			sb.append(AppConfig.localize("재생"));
			float cx = w / 2f, cy = AppConfig.smallSize * 6, off = AppConfig.smallSize * 3;
			// The panel is created once. Later calls only resize it.
			if (seekBar == null)
			{
				seekBar = ViewUtils.addColorPanel(rootLayout, 0, 0, w, cy, 0x80000000);
				seekBar.setOnTouchListener(this);
				seekBar.setClickable(true);
			}
			else
				seekBar.getLayoutParams().width = w;
			seekBar.setY(rootLayout.getHeight() - cy);
			// Children are rebuilt on every call, so the play/pause icon and the dimmed arrows
			// follow the current state.
			seekBar.removeAllViews();

			// seekbar background
			ViewUtils.addRoundedPanel(seekBar, AppConfig.smallSize * 3, AppConfig.smallSize, w - AppConfig.smallSize * 6, AppConfig.smallSize * 0.25f, AppConfig.smallSize * 0.125f, 0x40FFFFFF);
			// seekbar handle
			ViewUtils.addRoundedPanel(seekBar, AppConfig.smallSize * 3, AppConfig.smallSize * 0.75f, AppConfig.smallSize * 0.75f, AppConfig.smallSize * 0.75f, AppConfig.smallSize * 0.375f, 0xFFAAAAAA).setTag(100);
			// elapsed time
			ViewUtils.addSingleLineText(seekBar, "", AppConfig.minSize, AppConfig.smallSize * 1.125f - AppConfig.textSize / 2.0f, AppConfig.textSize, DeviceController.midLightColor, 0).setTag(20);
			// total time
			ViewUtils.addSingleLineText(seekBar, "", w - AppConfig.minSize, AppConfig.smallSize * 1.125f - AppConfig.textSize / 2.0f, AppConfig.textSize, DeviceController.midLightColor, 2).setTag(30);

			// download button
			ViewUtils.addScaledImageResource(seekBar, R.drawable.video_fastbackward, cx - off * 3, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize);

			// The video_first button moves mediaIndex up in onTouch, so it is dimmed at the last
			// entry. video_last moves it down and is dimmed at 0.
			if (mediaIndex == urls.size() - 1)
				ViewUtils.addScaledImageResource(seekBar, R.drawable.video_first, cx - off * 2, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize).setAlpha(0.2f);
			else
				ViewUtils.addScaledImageResource(seekBar, R.drawable.video_first, cx - off * 2, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize);
			// rewind button
			ViewUtils.addScaledImageResource(seekBar, R.drawable.video_rewind3s, cx - off * 1, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize);
			// play/pause button
			ViewUtils.addScaledImageResource(seekBar, playing ? R.drawable.video_pause : R.drawable.video_play, cx, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize);
			// forward button
			ViewUtils.addScaledImageResource(seekBar, R.drawable.video_forward3s, cx + off * 1, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize);

			// Six buttons sit at cx + off * (n - 3) for n = 0..5, matching touchZoneAt zones 1 to
			// 6.
			if (mediaIndex == 0)
				ViewUtils.addScaledImageResource(seekBar, R.drawable.video_last, cx + off * 2, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize).setAlpha(0.2f);
			else
				ViewUtils.addScaledImageResource(seekBar, R.drawable.video_last, cx + off * 2, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize);
			// Posted so the handle is placed after this rebuild.
			ViewUtils.runOnUiThread(this::updateSeekBar);
			ViewUtils.setTagTextAligned(titleBar, 10, sb.toString(), 0);
		}
		else
		{
			// put filename
			// put progressbar
			StringBuilder sb = new StringBuilder();

			// Five buttons at cx + off * (n - 2), matching seekZoneAt zones 1 to 5.
			float cx = w / 2f, cy = AppConfig.smallSize * 6, off = AppConfig.smallSize * 3;
			if (seekBar == null)
			{
				seekBar = ViewUtils.addColorPanel(rootLayout, 0, 0, w, cy, 0x80000000);
				seekBar.setOnTouchListener(this);
				seekBar.setClickable(true);
			}
			else
				seekBar.getLayoutParams().width = w;
			seekBar.setY(rootLayout.getHeight() - cy);
			seekBar.removeAllViews();

			// seekbar background
			ViewUtils.addRoundedPanel(seekBar, AppConfig.smallSize * 3, AppConfig.smallSize * 1, w - AppConfig.smallSize * 6, AppConfig.smallSize * 0.25f, AppConfig.smallSize * 0.125f, 0x40FFFFFF);
			// seekbar handle
			ViewUtils.addRoundedPanel(seekBar, AppConfig.smallSize * 3, AppConfig.smallSize * 0.75f, AppConfig.smallSize * 0.75f, AppConfig.smallSize * 0.75f, AppConfig.smallSize * 0.375f, 0xFFAAAAAA).setTag(100);
			// elapsed time
			ViewUtils.addSingleLineText(seekBar, "", AppConfig.minSize, AppConfig.smallSize * 1.125f - AppConfig.textSize / 2.0f, AppConfig.textSize, DeviceController.midLightColor, 0).setTag(20);
			// total time
			ViewUtils.addSingleLineText(seekBar, "", w - AppConfig.minSize, AppConfig.smallSize * 1.125f - AppConfig.textSize / 2.0f, AppConfig.textSize, DeviceController.midLightColor, 2).setTag(30);

			if (mediaIndex == urls.size() - 1)
				ViewUtils.addScaledImageResource(seekBar, R.drawable.video_first, cx - off * 2, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize).setAlpha(0.2f);
			else
				ViewUtils.addScaledImageResource(seekBar, R.drawable.video_first, cx - off * 2, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize);
			// rewind button
			ViewUtils.addScaledImageResource(seekBar, R.drawable.video_rewind3s, cx - off * 1, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize);
			// play/pause button
			ViewUtils.addScaledImageResource(seekBar, mediaPlayer.isPlaying() ? R.drawable.video_pause : R.drawable.video_play, cx, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize);
			// forward button
			ViewUtils.addScaledImageResource(seekBar, R.drawable.video_forward3s, cx + off * 1, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize);

			if (mediaIndex == 0)
				ViewUtils.addScaledImageResource(seekBar, R.drawable.video_last, cx + off * 2, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize).setAlpha(0.2f);
			else
				ViewUtils.addScaledImageResource(seekBar, R.drawable.video_last, cx + off * 2, cy - AppConfig.smallSize * 2.5f, AppConfig.smallSize);

			// The title is up to three parts from the file name, joined with spaces, with empty
			// parts skipped.
			String[] labelParts = currentMedia.formatInfo();
			sb.append(labelParts[0]);
			if (labelParts[1].length() > 0)
				sb.append(" ").append(labelParts[1]);
			if (labelParts[2].length() > 0)
				sb.append(" ").append(labelParts[2]);

			// append the channel shown when the video has several
			int channelCount = channelCount();
			// With more than two channels the label is the localized channel word and channelIndex
			// + 1; with two it is the localized front or rear name.
			if (channelCount > 1)
			{
				sb.append(" [");
				if (channelCount > 2)
					sb.append(AppConfig.localize("채널")).append(channelIndex + 1);
				else
					sb.append(AppConfig.localize(channelIndex == 0 ? "전방" : "후방"));
				sb.append("]");
			}

			ViewUtils.runOnUiThread(this::updateSeekBar);
			ViewUtils.setTagTextAligned(titleBar, 10, sb.toString(), 0);
		}
	}

	/**
	 * Flips guideLineVisible and fades the line with the on/off icons to match. updateLayout and
	 * toggleControls read the flag later.
	 */
	void toggleGuideLine()
	{
		if (guideLineVisible)
		{
			guideLineVisible = false;
			guideLine.animate().withLayer().alpha(0).setDuration(200);
			guideOnIcon.animate().withLayer().alpha(0);
			guideOffIcon.animate().withLayer().alpha(1);
		}
		else
		{
			guideLineVisible = true;
			guideLine.animate().withLayer().alpha(1).setDuration(200);
			guideOnIcon.animate().withLayer().alpha(1);
			guideOffIcon.animate().withLayer().alpha(0);
		}
	}

	/**
	 * Called by onApplyInsets and updateLayout, whichever changed baseX or insetX last.
	 */
	void applyInsetOffset()
	{
		channelPanel.setX(baseX + insetX);
	}

	/**
	 * Builds a modal list of channel names over a dimmed background. Everything added is tagged 60
	 * so that onChannelListClose and the row handlers can remove it.
	 */
	void showChannelList(String[] names, String title)
	{
		// Darken the background
		ViewGroup panel;
		// Width and height come from screenHeight and screenWidth, in that order.
		listOverlay = ViewUtils.addColorPanel(rootLayout, 0, 0, AppConfig.screenHeight, AppConfig.screenWidth, 0x80000000);
		listOverlay.setTag(60);

		panel = listOverlay;
		View bg = ViewUtils.addColorPanel(panel, 0, 0, panel.getWidth(), listOverlay.getHeight(), SheetTheme.scrimColor);
		bg.setOnTouchListener(this);
		bg.setAlpha(0);
		bg.setTag(60);
		bg.animate().withLayer().alpha(1).setDuration(200);

		RelativeLayout container = new RelativeLayout(instance);
		container.setTag(60);

		// Buttons and letters on the list
		int count = names.length;

		float itemWidth = (int)((Section._w - AppConfig.smallSize * 2 / 2) * AppConfig.uiScale);
		float itemHeight = (AppConfig.smallSize + AppConfig.textSize + AppConfig.smallSize) * SheetTheme.heightRatio;
		float itemGap = AppConfig.smallSize / 3.0f;
		float centerX = (Section._w - itemWidth) / 2.0f;
		{
			float y = 0;

			RelativeLayout list = new RelativeLayout(instance);
			new RelativeLayout(instance);
			{
				float x = 0;
				float text_w;
				int text_h;
				text_w = AppConfig.smallSize;
				text_h = AppConfig.textSize;
				// The title text starts one smallSize in from the left.
				x += text_w;
				TextView textView = ViewUtils.addSingleLineText(list, title, x, y + (itemHeight - text_h) / 2.0f, text_h, 0xFF000000, 0);
				textView.setTypeface(null, Typeface.BOLD);
			}
			{
				// exit button
				float xs = AppConfig.isRtlLanguage() ? AppConfig.smallSize : Section._w - AppConfig.smallSize * 3.0f;
				// The close button uses the configured image, falling back to the bundled drawable
				// when the bitmap view cannot be made.
				panel = ViewUtils.addColorPanel(list, xs, AppConfig.smallSize, AppConfig.smallSize, AppConfig.smallSize * 2.0f, 0);
				ImageView im = ViewUtils.addScaledImageBitmap(panel, AppConfig.loadBitmap(DeviceController.menuCloseImage), AppConfig.smallSize / 2.0f, AppConfig.smallSize / 2.0f, AppConfig.smallSize);
				if (im == null)
					ViewUtils.addScaledImageResource(panel, R.drawable.btn_close, AppConfig.smallSize / 2.0f, AppConfig.smallSize / 2.0f, AppConfig.smallSize);
				panel.setOnClickListener(view -> onChannelListClose(view));
			}
			// Each row takes itemHeight plus one pixel, and a divider is drawn above every row but
			// the first.
			y += itemHeight + 1;
			if (count > 0)
			{
				for (int i = 0; i < count; i++, y += itemHeight + 1)
				{
					if (i != 0)
						ViewUtils.addColorPanel(list, itemWidth * (1 - SheetTheme.dividerWidthRatio) / 2, y, itemWidth * SheetTheme.dividerWidthRatio, AppConfig.densityScale, SheetTheme.separatorColor);
					TextView textView = ViewUtils.addSingleLineText(list, names[i], AppConfig.smallSize, y + (itemHeight - AppConfig.textSize) / 2.0f, AppConfig.textSize, 0xFF000000, 0);
					textView.setTypeface(null, Typeface.BOLD);
					panel = ViewUtils.addColorPanel(list, 0, y, itemWidth, itemHeight, 0);
					// Row 0 selects mediaIndex 0, row 1 selects 1, and any later row selects 2.
					panel.setOnClickListener(i == 0 ? this::onFirstChannelSelected : (i == 1) ? this::onSecondChannelSelected : this::onThirdChannelSelected);
				}

				// The list may fill at most 80% of the height left under the title. If it fits
				// whole, it is added directly; otherwise it is wrapped in a ScrollView at the
				// capped height.
				float contentHeight = Math.min(y, (int)((Section._h - itemHeight - AppConfig.smallSize) * 0.8f));

				if (contentHeight == y)
				{
					if (SheetTheme.rounded)
						list.setBackground(ViewUtils.createTopCornerDrawable(SheetTheme.backgroundColor, 15));
					else
						list.setBackgroundColor(SheetTheme.backgroundColor);
					list.setX(centerX);
					list.setY(itemGap);
					container.addView(list, (int)itemWidth, (int)contentHeight);
					// itemGap is reused here to hold the bottom edge of the list, for the
					// container's placement below.
					itemGap = ViewUtils.getViewBottom(list) + (SheetTheme.rounded ? AppConfig.smallSize / 3.0f : 0);
				}
				else
				{
					RelativeLayout content2 = new RelativeLayout(instance);
					if (SheetTheme.rounded)
						content2.setBackground(ViewUtils.createTopCornerDrawable(SheetTheme.backgroundColor, 15));
					else
						content2.setBackgroundColor(SheetTheme.backgroundColor);
					ScrollView sc = new ScrollView(instance);
					content2.setX(centerX);
					content2.setY(itemGap);
					sc.setY(AppConfig.baseSize / 6.0f);
					sc.addView(list, (int)itemWidth, (int)y);
					content2.addView(sc, (int)itemWidth, (int)contentHeight);
					container.addView(content2, (int)itemWidth, (int)(contentHeight + AppConfig.baseSize / 3));
					itemGap = ViewUtils.getViewBottom(content2) + (SheetTheme.rounded ? AppConfig.smallSize / 3.0f : 0);
				}
			}
		}

		// Section._h and _w are used in swapped roles for x and y.
		container.setX((Section._h - DeviceController.getTopBarHeight() - itemGap) / 2f);
		container.setY(Section._w - itemGap);
		listOverlay.addView(container, Section._h, (int)itemWidth);
	}

	int channelCount()
	{
		// Live streams count the configured cameras, and recorded media reports its channel count
		// in channelCount. Before any media is set the count is 1.
		if (isRtsp())
			return DeviceController.rtspChannels.size();
		if (currentMedia != null)
			return currentMedia.channelCount;
		return 1;
	}

	/**
	 * The 200 ms delay follows a stop command's reply before the stream is requested again.
	 */
	void prepareSoon()
	{
		ViewUtils.runOnUiThreadDelayed(this::requestPlayback, 200);
	}

	/**
	 * Hit-testing for the five-button layout. Zone 10 is the strip along the top, smallSize * 2
	 * high.
	 */
	int seekZoneAt(float x, float y)
	{
		if (seekBar == null)
			return 0;
		float width = seekBar.getWidth();
		float center = width / 2;
		float h = seekBar.getHeight();
		float off = AppConfig.smallSize * 3;
		if (x >= 0 && x < width && y >= 0 && y < AppConfig.smallSize * 2)
			return 10;
		// Buttons are matched within smallSize * 2 of each centre. With width 400 and smallSize 20
		// the centres are x 80, 140, 200, 260, 320, so a tap at x 205 returns 3.
		for (int i = 0; i < 5; i++)
			if (ViewUtils.distance(x, y, center + off * (i - 2), h - AppConfig.smallSize * 2.5f) < AppConfig.smallSize * 2)
				return i + 1;
		return 0;
	}

	/**
	 * Six-button version for device playback. With width 400 and smallSize 20 the centres are x 20
	 * to 320, and x 200 returns 4.
	 */
	int touchZoneAt(float x, float y)
	{
		if (seekBar == null)
			return 0;
		float width = seekBar.getWidth();
		float center = width / 2;
		float h = seekBar.getHeight();
		float off = AppConfig.smallSize * 3;
		if (x >= 0 && x < width && y >= 0 && y < AppConfig.smallSize * 2)
			return 10;
		for (int i = 0; i < 6; i++)
			if (ViewUtils.distance(x, y, center + off * (i - 3), h - AppConfig.smallSize * 2.5f) < AppConfig.smallSize * 2)
				return i + 1;
		return 0;
	}

	/**
	 * Handles the length reply, then asks the device to start the selected channel and starts the
	 * player once it answers.
	 */
	void onStreamLength(String msg)
	{
		String url;
		Log.d("http_msg-" + "response", msg);
		// Drops the last two characters of the reply. The number after the first ':' is the frame
		// count.
		msg = msg.substring(0, msg.length() - 2);
		url = (String)urls.get(mediaIndex);
		url = url.split("/")[0] + "=" + url.split("/")[1];
		totalFrames = Integer.parseInt(msg.split(":")[1]);
		// With the frame count 2250 at 30 fps, the length is 75 s and the text is "1:15".
		durationText = totalFrames / framesPerSecond > 59 ? ((totalFrames / framesPerSecond % 60) > 9 ? ("" + totalFrames / framesPerSecond / 60 + ":" + totalFrames / framesPerSecond % 60) : (totalFrames / framesPerSecond / 60 + ":0" + totalFrames / framesPerSecond % 60)) : (totalFrames / framesPerSecond > 9 ? ("0:" + totalFrames / framesPerSecond) : ("0:0" + totalFrames / framesPerSecond));
		ViewUtils.setTagTextAligned(seekBar, 30, durationText, 2);
		// The local clock restarts for the new clip.
		playbackSeconds = 0;
		// channelIndex 1 and 2 pick vodch1 and vodch2, and any other value falls back to vodch0.
		if (channelIndex == 1)
			DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodch1", url), this::prepareAndPlay);
		else if (channelIndex == 2)
			DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodch2", url), this::prepareAndPlay);
		else
			DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodch0", url), this::prepareAndPlay);
	}

	/**
	 * Live mode is defined only by the absence of a url list.
	 */
	boolean isRtsp()
	{
		return null == urls;
	}

	@Override
	public void onBackPressed()
	{
		requestStop();
	}

	/**
	 * updateLayout reads rootLayout's size and does nothing at zero, so the relayout runs 100 ms
	 * later rather than now.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		ViewUtils.runOnUiThreadDelayed(this::relayout, 100);
	}

	/**
	 * Reads the playback mode from the intent extras, builds the overlay for live landscape or for
	 * the other modes, and starts the ticker. Playback itself begins in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		instance = this;
		VlcSettings.load();
		// Set to -1 here. Each stop path sets it back to 0.
		TransferManager.setPollCount(-1);
		urls = getIntent().getStringArrayListExtra("urls");
		mediaIndex = getIntent().getIntExtra("media", 0);
		channelIndex = getIntent().getIntExtra("track", 0);
		downloadMode = getIntent().getIntExtra("download", 0);
		fileUrl = getIntent().getStringExtra("file_url");
		landscape = getIntent().getIntExtra("landscape", 0);
		if (landscape == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Device playback turns file access on, and onDestroy turns it off under the same test.
		if (downloadMode == 0 && landscape == 0)
			DeviceController.setFileAccess(true);

		guideLineVisible = false;
		lastClickTime = 0;

		rootLayout = new FrameLayout(this);
		rootLayout.setKeepScreenOn(true);
		rootLayout.setBackgroundColor(Color.BLACK);
		setContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		libVlc = new LibVLC(this, null);
		mediaPlayer = new MediaPlayer(libVlc);

		videoLayout = new VLCVideoLayout(this);
		rootLayout.addView(videoLayout);

		// The zoom controller gets the root and video views.
		touchController = new ViewUtils.ZoomPanController(this, rootLayout, videoLayout, this::toggleControls);
		loadingOverlay = new ViewUtils.LoadingOverlay(this, rootLayout);

		// Bar height: minSize padding around two text heights.
		int h = AppConfig.minSize * 2 + AppConfig.textSize * 2;
		if (landscape == 1)
		{
			titleBar = ViewUtils.addColorPanel(rootLayout, 0, 0, AppConfig.screenWidth, h, 0);
			ViewUtils.addSingleLineText(titleBar, "", AppConfig.minSize, (h - AppConfig.textSize) / 2.0f, AppConfig.textSize, 0xFFFFFFFF, 0).setTag(10);
			bottomBar = ViewUtils.addColorPanel(rootLayout, 0, AppConfig.screenHeight - h, AppConfig.screenWidth, h, 0x80000000);
			ViewUtils.addSingleLineText(titleBar, Section.L("Live View") + " - " + Section.L("FRONT CAM"), (AppConfig.isTablet ? AppConfig.screenWidth / 2 : AppConfig.screenWidth), (h - AppConfig.textSize) / 2.0f, AppConfig.textSize, 0xFFFFFFFF, (!AppConfig.isTablet ? 1 : 0)).setTag(50);

			// back button
			backButton = ViewUtils.addColorPanel(titleBar, AppConfig.isRtlLanguage() ? AppConfig.screenHeight - AppConfig.smallSize - h : AppConfig.smallSize, 0, h, h, 0);
			backButton.setOnClickListener(view -> onBackButtonClick(view));
			ViewUtils.addScaledImageResource(backButton, R.mipmap.player_back, h / 2.0f, h / 2.0f, AppConfig.smallSize * 1.5f);
			if (AppConfig.isRtlLanguage())
				backButton.setRotation(-180);
			// speaker icon
			ViewUtils.addScaledImageResource(bottomBar, R.drawable.speaker_on, AppConfig.isRtlLanguage() ? AppConfig.screenHeight - h : h / 2.0f, h / 2.0f, AppConfig.textSize);
			// bottom left text
			ViewUtils.addSingleLineText(bottomBar, "", AppConfig.isRtlLanguage() ? AppConfig.screenHeight - AppConfig.smallSize * 2 - h / 2.0f : AppConfig.minSize + AppConfig.smallSize * 2, (h - AppConfig.textSize) / 2.0f, AppConfig.textSize, 0xFFFFFFFF, AppConfig.isRtlLanguage() ? 2 : 0).setTag(40);
			// channel button
			channelPanel = ViewUtils.addColorPanel(bottomBar, 0, 0, h, h, 0);
			channelPanel.setOnClickListener(view -> onChannelPanelClick(view));
			frontCamIcon = ViewUtils.addScaledImageResource(channelPanel, R.drawable.btn_ch_front, h / 2.0f, h / 2.0f, AppConfig.textSize * 2);
			rearCamIcon = ViewUtils.addScaledImageResource(channelPanel, R.drawable.img_back_left, h / 2.0f, h / 2.0f, AppConfig.textSize * 2);
			thirdCamIcon = ViewUtils.addScaledImageResource(channelPanel, R.drawable.img_side_right, h / 2.0f, h / 2.0f, AppConfig.textSize * 2);
			// Picks which camera icon shows. With more than two channels, indices 0 and 1 both
			// show the third-cam icon.
			if (mediaIndex == 0)
			{
				if (DeviceController.rtspChannels.size() > 2)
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
				if (DeviceController.rtspChannels.size() <= 2)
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
			guideLabel = ViewUtils.addSingleLineText(bottomBar, Section.L("Guide Lines"), AppConfig.isRtlLanguage() ? (AppConfig.smallSize + AppConfig.textSize + h) * 2.0f : AppConfig.screenHeight - AppConfig.smallSize * 2 - h * 2.0f - AppConfig.minSize, (h - AppConfig.textSize) / 2.0f, AppConfig.textSize, 0xFFFFFFFF, AppConfig.isRtlLanguage() ? 0 : 2);
			guideButton = ViewUtils.addColorPanel(bottomBar, AppConfig.isRtlLanguage() ? (AppConfig.smallSize + AppConfig.textSize) * 2 + h / 2.0f : AppConfig.screenHeight - AppConfig.smallSize * 2 - h * 2.0f, 0, h + AppConfig.smallSize, h, 0);
			guideOffIcon = ViewUtils.addScaledImageBitmap(guideButton, AppConfig.loadBitmap(DeviceController.guideOffImage), (AppConfig.smallSize + h) / 2.0f, h / 2.0f, AppConfig.textSize * 2);
			if (guideOffIcon == null)
				guideOffIcon = ViewUtils.addScaledImageResource(guideButton, R.drawable.sound_off, (AppConfig.smallSize + h) / 2.0f, h / 2.0f, AppConfig.textSize * 2);
			guideOnIcon = ViewUtils.addScaledImageBitmap(guideButton, AppConfig.loadBitmap(DeviceController.guideOnImage), (AppConfig.smallSize + h) / 2.0f, h / 2.0f, AppConfig.textSize * 2);
			if (guideOnIcon == null)
				guideOnIcon = ViewUtils.addScaledImageResource(guideButton, R.drawable.sound_on, (h + AppConfig.smallSize) / 2.0f, h / 2.0f, AppConfig.textSize * 2);
			guideButton.setOnClickListener(view -> onGuideButtonClick(view));
			// guide line
			guideLine = ViewUtils.addColorPanel(rootLayout, 0, AppConfig.screenWidth * 0.7f, AppConfig.screenWidth, 10.0f, 0xFFFF0000);
			if (guideLineVisible)
			{
				guideOnIcon.animate().withLayer().alpha(1);
				guideOffIcon.animate().withLayer().alpha(0);
				guideLine.animate().withLayer().alpha(1);
			}
			else
			{
				guideOnIcon.animate().withLayer().alpha(0);
				guideOffIcon.animate().withLayer().alpha(1);
				guideLine.animate().withLayer().alpha(0);
			}
		}
		else
		{
			titleBar = ViewUtils.addColorPanel(rootLayout, 0, 0, AppConfig.screenWidth, h, 0x80000000);
			ViewUtils.addSingleLineText(titleBar, "", AppConfig.minSize, (h - AppConfig.textSize) / 2.0f, AppConfig.textSize, 0xFFFFFFFF, 0).setTag(10);
			bottomBar = ViewUtils.addColorPanel(rootLayout, 0, AppConfig.screenHeight - h, AppConfig.screenWidth, h, 0x80000000);
			// channel button
			channelPanel = ViewUtils.addColorPanel(!VlcSettings.dummyButton ? titleBar : bottomBar, 0, 0, h, h, 0);
			channelPanel.setOnClickListener(view -> onChannelButtonClick(view));
			Bitmap bitmap = AppConfig.loadBitmap(DeviceController.channelSwitchImage);
			// A null result means the configured bitmap could not be shown, so the bundled
			// drawable is used.
			if (ViewUtils.addScaledImageBitmap(channelPanel, bitmap, h / 2.0f, h / 2.0f, AppConfig.textSize * 2) == null)
				ViewUtils.addScaledImageResource(channelPanel, R.drawable.channel_panel, h / 2.0f, h / 2.0f, AppConfig.textSize * 2);
		}

		ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (view, insets) -> onApplyInsets(view, insets));
		durationText = "0:00";
		playbackSeconds = 0;
		elapsedSeconds = 0;
		// Starting true means the first tick at 0 only clears it, delaying the clock by a tick.
		holdAtZero = true;
		framesPerSecond = 30;
		// The clock stays still until resumePlayback clears timerFrozen. durationText and 30 fps
		// hold until the length reply arrives.
		timerFrozen = true;
		playing = true;
		channelSwitching = false;
		rtspStopSent = false;
		startTicker();
		// Posted so it runs after rootLayout's first layout pass, when its size is known.
		rootLayout.post(this::initialLayout);
		// Registered last, after every view that onPlayerEvent and updateLayout touch exists.
		mediaPlayer.setEventListener(this::onPlayerEvent);
	}

	@Override
	protected void onDestroy()
	{
		// The ticker is cancelled so it stops posting work to this finished activity. libVlc is
		// released after its player.
		super.onDestroy();
		stopPlayer();
		stopTicker();
		if (mediaPlayer != null)
		{
			mediaPlayer.detachViews();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (libVlc != null)
			libVlc.release();
		if (downloadMode == 0 && landscape == 0)
			DeviceController.setFileAccess(false);
	}

	@Override
	protected void onStart()
	{
		// Views are attached before playback is requested, so the first frames have a surface.
		super.onStart();

		if (mediaPlayer != null && videoLayout != null)
			mediaPlayer.attachViews(videoLayout, null, false, false);

		requestPlayback();

		// The spinner stays on until TimeChanged or PositionChanged reports progress.
		loadingOverlay.setSpinnerEnabled(true);
		loadingOverlay.setVisibleAnimated(true);
	}

	@Override
	protected void onStop()
	{
		// Leaving the screen stops the device stream and ends the activity on every path, so
		// coming back starts a new one.
		super.onStop();
		stopPlayer();

		TransferManager.setPollCount(0);

		if (isRtsp())
		{
			if (VlcSettings.sendRtspStop)
				DeviceController.sendCommand(DeviceController.buildSetUrl(null, "rtsp_stop=1"));
			// Skipped when requestStop has already sent it.
			if (!rtspStopSent)
			{
				rtspStopSent = true;
				DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "rtsp?off"), this::closeAfterStop);
			}
		}

		if (downloadMode == 0 && landscape == 0)
		{
			// closeAfterVodStop releases and finishes once the device answers.
			DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodstop"), this::closeAfterVodStop);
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

	/**
	 * The zone is computed from where each event happens, but actions fire only when the finger
	 * lifts in the zone where it went down. It always returns false, leaving the event unconsumed.
	 */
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
				// Outside device playback, pressing the track pauses the player so dragging can
				// scrub.
				if ((downloadMode == 0 && landscape == 0) || t != 10)
					;
				else
					mediaPlayer.pause();
				break;

			case MotionEvent.ACTION_MOVE:
				// drag on the seek bar
				if (touchZone == 10)
				{
					// Maps x onto 0..1 along the track. With smallSize 20 and width 400, x 67.5
					// gives 0, x 200 gives 0.5 and x 332.5 gives 1.
					mediaPlayer.setPosition(Math.min(1f, Math.max(0f, (x - AppConfig.smallSize * 3.375f) / (width - AppConfig.smallSize * 6.75f))));
					updateSeekBar();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				touchZone = 0;
				break;

			case MotionEvent.ACTION_UP:

				// A finger that moved to another zone before lifting triggers nothing.
				if (t == touchZone)
				{
					float pos = mediaPlayer.getPosition();
					// player state 5 or 6: stopped or ended
					boolean stoppedOrEnded = mediaPlayer.getPlayerState() == 5 || mediaPlayer.getPlayerState() == 6;
					switch (t)
					{
						case 1:
							if (downloadMode == 0 && landscape == 0)
							{
								//DOWNLOAD BUTTON
								Section.pushSectionByClass(Sec5UpAndDown.class, Section.Transition.CUSTOM, new Object[]{Sec5UpAndDown.PopupType.VideoDownload_iroad, Collections.singletonList(fileUrl), Collections.singletonList((String)urls.get(mediaIndex)), totalFrames / framesPerSecond, channelIndex});
								releasePlayer();
							}
							else
							{
								// At the last entry the first button does nothing.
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
									// The device stream is stopped first, and requestPlayback runs
									// 200 ms after the reply.
									DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodstop"), this::prepareSoon);
								}
								updateLayout(false);
							}
							else
							{
								// The step is seekIncrementMs over the length: 5000 ms of a 100000
								// ms clip moves back 0.05, floored at 0.
								mediaPlayer.setPosition(Math.max(0f, pos - (VlcSettings.seekIncrementMs / mediaPlayer.getLength())));
							}
							break;

						case 3:
							if (downloadMode == 0 && landscape == 0)
							{
								DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodrewind"));
								// The local clock moves back 9 s but never below 0.
								playbackSeconds -= 9;
								if (playbackSeconds < 0)
									playbackSeconds = 0;
								timerFrozen = false;
							}
							else
							{
								if (mediaPlayer.isPlaying())
									mediaPlayer.pause();
								else
								{
									// A stopped or ended player is stopped again before play so it
									// starts fresh.
									if (stoppedOrEnded)
										stopPlayer();
									mediaPlayer.play();
								}
							}
							break;

						case 4:
							if (downloadMode == 0 && landscape == 0)
							{
								// Pause freezes the local clock through timerFrozen, and play
								// restarts it.
								if (playing)
								{
									playing = false;
									DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodpause"));
									timerFrozen = true;
								}
								else
								{
									playing = true;
									DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodplay"));
									timerFrozen = false;
								}
								updateLayout(false);
							}
							else
							{
								// Capped at 0.999, below the end.
								mediaPlayer.setPosition(Math.min(0.999f, pos + (VlcSettings.seekIncrementMs / mediaPlayer.getLength())));
							}
							break;

						case 5:
							if (downloadMode == 0 && landscape == 0)
							{
								DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodforward"));
								// The local clock moves forward 9 s but not past the clip length.
								playbackSeconds += 9;
								if (playbackSeconds > (totalFrames / framesPerSecond))
									playbackSeconds = (totalFrames / framesPerSecond);
								timerFrozen = false;
							}
							else
							{
								// At entry 0 this button does nothing.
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
									DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodstop"), this::prepareSoon);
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
				// Refreshes the handle after any release, and resetting touchZone lets
				// PositionChanged move it again.
				updateSeekBar();
				touchZone = 0;
				break;
		}

		return false;
	}
}
