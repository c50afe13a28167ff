/*
 * An Android activity that plays a list of videos with LibVLC and can save the current item. It
 * has three playback paths, chosen by intent extras. With playbackType 0 and landscape 0 it drives
 * a device through CGI commands and streams the chosen camera over RTSP. A null url list means
 * live RTSP channels. Otherwise it plays local, downloaded or storage files. onStart attaches the
 * VLC views and calls requestPlayback, which ends in startPlayback (loadMedia, then resumePlayer).
 * Buttons, the seek-bar touch handler, the one-second timer and VLC events share mediaIndex,
 * track, playing, timerFrozen and positionSeconds. The download path polls TransferManager, splits
 * the file per camera with ffmpeg and copies the results into a DCIM subfolder.
 */
package org.fendarel.iroadx;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.graphics.Insets;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.FFmpeg;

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

/**
 * Implements OnTouchListener only for the seek-bar panel that showControls creates. onTouch
 * hit-tests that panel's drawn icons and drag strip.
 */
public class ActivityVlcIROAD extends Activity implements View.OnTouchListener {

    /**
     * Static holder for three config values that persist across activity instances. load fills
     * them once, and every instance created later reuses them.
     */
    abstract static class RtspSettings {
        static boolean loaded;
        static boolean sendRtspStop;
        /**
         * Used as milliseconds in onTouch and divided by the player length to get a position step.
         * With the 5000 default and a 100000 ms clip, the step is 0.05.
         */
        static float seekIncrementMs;
        static boolean dummyButton;

        /**
         * Idempotent: the loaded flag is set before reading, so only the first call reads
         * AppConfig. A config change after that is not picked up until the process restarts.
         */
        static void load() {
            if (RtspSettings.loaded) {
                return;
            }
            RtspSettings.loaded = true;
            sendRtspStop = AppConfig.getConfigBoolean("SendRTSPStop", false);
            seekIncrementMs = AppConfig.getConfigFloat("VideoSeekIncrementMs", 5000.0F);
            dummyButton = AppConfig.getConfigBoolean("DummyButton", false);
        }
    }

    /**
     * Points at the most recently created activity. The vodstop callbacks in selectMedia and the
     * play button use it, and copyConvertedFiles sends its media-scan broadcasts through it.
     */
    static ActivityVlcIROAD instance;
    /**
     * Options for live-style RTSP playback, split on '|' into one VLC option per element.
     * loadMedia uses them when playbackType is not 1 and landscape is 1. Network and mux caching
     * are 150 here, against 1000 in bufferedOptions.
     */
    static final String[] realtimeOptions = ":network-caching=150|:sout-mux-caching=150|:rtsp-tcp|:sout-rtp-proto=tcp|:rtp-timeout=3|:clock-jitter=0|:clock-synchro=0|:avcodec-skip-frame=-1|:no-avcodec-corrupted|:avcodec-hw=any|:no-audio|:no-spu|:no-osd"
            .replaceAll("#RealtimeVideoCaching#", AppConfig.getConfigString("RealtimeVideoCaching", "0")).split("\\|");
    /**
     * The default option set in loadMedia, used for device VOD and other non-landscape streams. It
     * adds no-drop-late-frames and no-skip-frames on top of the realtime set, with 1000 caching.
     */
    static final String[] bufferedOptions = ":network-caching=1000|:sout-mux-caching=1000|:rtsp-tcp|:sout-rtp-proto=tcp|:rtp-timeout=3|:clock-jitter=0|:clock-synchro=0|:no-drop-late-frames|:no-skip-frames|:avcodec-skip-frame=-1|:no-avcodec-corrupted|:avcodec-hw=any|:no-audio|:no-spu|:no-osd"
            .replaceAll("#RealtimeVideoCaching#", AppConfig.getConfigString("RealtimeVideoCaching", "0")).split("\\|");
    /**
     * Used by loadMedia only when playbackType is 1, that is, for files played from local storage
     * or HTTP.
     */
    static final String[] downloadOptions = ":file-caching=1000|:sout-mux-caching=1000|clock-jitter=0|clock-synchro=0|no-drop-late-frames|no-skip-frames|avcodec-skip-frame|avcodec-hw=any"
            .replaceAll("#RealtimeVideoCaching#", AppConfig.getConfigString("RealtimeVideoCaching", "0")).split("\\|");

    // libVLC internals
    LibVLC libVlc;
    /**
     * Set to null by every release path (releaseAndFinish, stopAndExit, onStop, onDestroy). Most
     * callers check for null so that they do nothing after release.
     */
    MediaPlayer player;

    // widget (View) references
    ViewGroup rootLayout, rightBar, leftBar, recordingOverlay, seekBar;
    FrameLayout videoFrame;
    RelativeLayout overlay;
    TextView titleText, nameText;
    TextView saveVideoTitle, frontRearLabel, frontLabel, rearLabel;
    TextView cameraDialogTitle, allCamLabel, frontCamText, rearCamText, threeChVideoText;
    TextView audioQuestionText, noAudioText, yesAudioText;
    TextView downloadFileText, downloadStatusText, downloadActionText;
    TextView channelSwitchingText, frontCamLabel, rearCamLabel, threeChCamLabel;
    LinearLayout listContainer, bottomBar, topBar, cameraPanelLayout;
    LinearLayout cameraDialogLayout, noAudioLayout, yesAudioLayout, cancelDownloadLayout;
    LinearLayout channelDialogLayout;
    ImageButton backButton, saveButton, nextButton, playPauseButton;
    ImageButton previousButton, fullscreenButton, rewindButton, forwardButton, channelButton;
    ProgressBar progressBar, downloadProgressBar;
    ListView listView;
    Button cancelButton, cameraDialogCancelButton, channelDialogCancelButton;
    RelativeLayout cameraPanel, frontRearOption, frontOption, rearOption;
    RelativeLayout cameraDialog, allCamOption, frontCamOption, rearCamOption, threeChCamOption;
    RelativeLayout audioChoicePanel, audioChoiceDialog;
    RelativeLayout downloadPanel, downloadDialog;
    RelativeLayout channelDialog, channelFrontOption, channelRearOption, channelThreeChOption;

    // Utility / state helpers
    ViewUtils.LoadingOverlay loadingOverlay;
    /**
     * Built with toggleOverlay as its callback and given applyTransform by showControls.
     */
    ViewUtils.ZoomPanController overlayController;
    /**
     * At most one dialog is kept. showWaitDialog dismisses the old one before creating a new one,
     * and the Playing event dismisses it.
     */
    ProgressDialog waitDialog;
    VideoListAdapter adapter;
    /**
     * The same list object is handed to VideoListAdapter, so rows added here are the rows the list
     * shows.
     */
    ArrayList items;

    // VLC video layout view
    private VLCVideoLayout videoLayout;

    /**
     * Null whenever no timer runs. startProgressTimer relies on this to avoid a second timer, and
     * stopProgressTimer resets it.
     */
    Timer progressTimer;

    // Playback / stream state
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    final String[] cameraLabels = {AppConfig.localize("\uc804\ubc29"), AppConfig.localize("CAM1"), AppConfig.localize("\ud6c4\ubc29"), AppConfig.localize("CAM3"),
            AppConfig.localize("\uc2e4\ub0b4")};
    /**
     * Taken from the "file_url" intent extra. It is only passed on, as a single-element list, to
     * the download section in onTouch zone 1.
     */
    String fileUrl;
    /**
     * Holds the path of the temporary "__mzmz__" document file for the current item.
     * copyConvertedFiles uses only its file name to build the output names.
     */
    String downloadPath;
    /**
     * m:ss text built by onStreamLength, for example "1:00". It is written into the seek bar's
     * right-hand label, tag 30.
     */
    String durationText;
    /**
     * Created by loadMedia for url-list media. It stays null for live streams and until the first
     * load, and getChannelCount falls back to 1 while it is null.
     */
    DeviceController.VideoFileName streamInfo;
    /**
     * A null list marks a live stream (isLiveStream). Device entries have the form "dir/name.ext",
     * because several methods read split("/")[0] and [1].
     */
    List urls;
    Date recordStartDate;
    /**
     * Selects the camera. Device VOD sends it as vodch0/1/2 and uses it to pick the RTSP channel
     * in loadMedia. Other modes pass it to player.setVideoTrack.
     */
    int track;
    /**
     * Local second counter for device playback, because no position is read back from the device.
     * The timer adds 1 per tick, rewind and forward move it by 9, and it is clamped to durationMs
     * / framesPerSecond.
     */
    int positionSeconds;
    /**
     * Index into urls, or into DeviceController.rtspChannels when urls is null. The navigation
     * handlers keep it between 0 and size - 1.
     */
    int mediaIndex;
    /**
     * Fixed at 30 in onCreate. Every duration in this class is durationMs / framesPerSecond, so a
     * device length of 1800 yields 60 seconds.
     */
    int framesPerSecond;
    /**
     * The number parsed from the device's length reply. It is treated as frames, not milliseconds,
     * since it is always divided by framesPerSecond before use.
     */
    int durationMs;
    /**
     * Parsed from the file name by updateChannelUi. The device-mode channel button does nothing
     * while it is 0 or less.
     */
    int channelCount;
    /**
     * The zone seen at ACTION_DOWN. ACTION_UP acts only when the lift lands in the same zone. Zone
     * 10 means the seek strip is being dragged, which also stops PositionChanged events from
     * redrawing the seek bar.
     */
    int touchZone;
    /**
     * Set by the save-option handlers. 0 selects every camera, 1 the _F output, 2 the _R output
     * and 3 the _3CH output. copyConvertedFiles and updateDownloadUi choose files and ffmpeg
     * options from it.
     */
    int downloadMode;
    /**
     * 1 adds the first audio stream to the ffmpeg output. 0 writes video only.
     */
    int audioOption;
    /**
     * From the "download" intent extra. 0 is device playback, or live playback when urls is null.
     * 1 is local playback, where the progress bar shows a percentage.
     */
    int playbackType;
    /**
     * From the "landscape" intent extra. Device VOD handling applies only when both this and
     * playbackType are 0. The value 1 selects realtimeOptions and the recording stamp.
     */
    int landscape;
    long recordStartMillis;
    boolean playing;
    boolean loading;
    /**
     * Makes the counter stay on 0 for one extra tick before moving on. See the timer body.
     */
    boolean holdAtZero;
    boolean pendingTrackChange;
    /**
     * Ensures that convertClips starts at most once per download run. updateDownloadProgress and
     * copyConvertedFiles clear it.
     */
    boolean completionHandled;
    /**
     * While true, updateDownloadUi re-posts itself every 500 ms. Cancel, success, failure and an
     * existing file set it to false.
     */
    boolean downloadInProgress;
    boolean cancelled;
    /**
     * Set when the counter reaches the end or a download completes. A later press of play in
     * device mode then restarts the item through vodstop.
     */
    boolean finished;
    /**
     * While true, timer ticks leave positionSeconds unchanged. It starts true and is set by pause,
     * stop and the save button, and cleared by play, resume, rewind and forward.
     */
    boolean timerFrozen;
    boolean downloadedExists;
    boolean fullscreen;
    /**
     * stopAndExit finishes the activity only when this is set. The back press and the back button
     * set it, and the fullscreen toggle clears it.
     */
    boolean exitRequested;
    /**
     * Set before each player.stop and cleared by resumePlayer.
     */
    boolean stopping;

    /**
     * Installs the listener and then requests insets, so the margins apply at once and again on
     * every later inset change.
     */
    static void applyInsets(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> applyInsetMargins(view, v, insets));
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * The cast requires the view's parent to be a FrameLayout. In RTL the left margin takes the
     * left system bar and the right margin is cleared; LTR mirrors this. The bottom margin always
     * takes the bottom bar. For example, a 48 px right bar in LTR gives rightMargin 48 and
     * leftMargin 0. The insets are returned unconsumed.
     */
    private static WindowInsetsCompat applyInsetMargins(View view, View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL) {
            layoutParams.leftMargin = systemBars.left;
            layoutParams.rightMargin = 0;
        } else {
            layoutParams.rightMargin = systemBars.right;
            layoutParams.leftMargin = 0;
        }
        layoutParams.bottomMargin = systemBars.bottom;
        view.setLayoutParams(layoutParams);
        return insets;
    }

    void initPlaceholder() {
    }

    /**
     * ffmpeg completion callback. It clears completionHandled, and only on return code 0 copies
     * the split files into the DCIM subfolder and sends a media-scan broadcast for each copy.
     * Output names drop the last four characters of the download name and add a suffix, so
     * "A_0001.avi" becomes "A_0001_F.avi".
     */
    private void copyConvertedFiles(File frontFile, File rearFile, File threeChFile, long executionId, int returnCode) {
        completionHandled = false;
        if (returnCode == 0) {
            AppConfig.ensureDir(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/");
            String videoStr = AppConfig.getFileName(downloadPath);
            String frontName = videoStr.substring(0, videoStr.length() - 4) + "_F.avi";
            String rearName = videoStr.substring(0, videoStr.length() - 4) + "_R.avi";
            String threeChName = videoStr.substring(0, videoStr.length() - 4) + "_3CH.avi";
            File targetFile;
            Intent intent;
            // Mode 0 copies and broadcasts front and rear right here. The third-channel file
            // follows only when more than two RTSP channels exist.
            if (downloadMode == 0) {
                targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/" + frontName);
                AppConfig.copyFileByPath(frontFile.getAbsolutePath(), targetFile.getAbsolutePath());
                intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intent.setData(Uri.fromFile(targetFile));
                instance.sendBroadcast(intent);
                targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/" + rearName);
                AppConfig.copyFileByPath(rearFile.getAbsolutePath(), targetFile.getAbsolutePath());
                intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intent.setData(Uri.fromFile(targetFile));
                instance.sendBroadcast(intent);
                // This return skips the shared broadcast at the end of the method, because front
                // and rear were already broadcast above.
                if (DeviceController.rtspChannels.size() <= 2) {
                    return;
                }
                targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/" + threeChName);
                AppConfig.copyFileByPath(threeChFile.getAbsolutePath(), targetFile.getAbsolutePath());
                intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            } else
            if (downloadMode == 1) {
                targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/" + frontName);
                AppConfig.copyFileByPath(frontFile.getAbsolutePath(), targetFile.getAbsolutePath());
                intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            } else
            if (downloadMode == 2) {
                targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/" + rearName);
                AppConfig.copyFileByPath(rearFile.getAbsolutePath(), targetFile.getAbsolutePath());
                intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            } else {
                targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/" + threeChName);
                AppConfig.copyFileByPath(threeChFile.getAbsolutePath(), targetFile.getAbsolutePath());
                intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            }
            // Shared tail for the single-file modes and for mode 0's third channel: scan the file
            // that the chosen branch just copied.
            intent.setData(Uri.fromFile(targetFile));
            instance.sendBroadcast(intent);
        }
    }

    /**
     * Callback for ZoomPanController: flips the overlay between VISIBLE and GONE.
     */
    private void toggleOverlay() {
        overlay.setVisibility(overlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * LibVLC event listener registered in setupListeners. Only the position, playback and track
     * cases change state; the other cases only log.
     */
    private void onPlayerEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.MediaChanged:
                Log.d("lee vlc", "MediaChanged " + landscape);
                pendingTrackChange = false;
                return;
            case MediaPlayer.Event.PositionChanged:
                // In playbackType 1 the bar's maximum is 100, so the 0–1 position is scaled: 0.37
                // becomes 37.
                if (playbackType == 1) {
                    int iTime = (int) (player.getPosition() * 100.0F);
                    progressBar.setProgress(iTime);
                } else if (touchZone == 0) {
                    updateSeekBar();
                }
                return;
            case MediaPlayer.Event.Buffering:
                Log.d("lee vlc", "Buffering " + landscape);
                return;
            // Playing first closes the wait dialog and then shares the Paused handling below.
            case MediaPlayer.Event.Playing:
                dismissWaitDialog();
                // falls through to the shared track check
            case MediaPlayer.Event.Paused:
                Log.d("lee vlc", "Playing " + landscape);
                // Device VOD selects the camera through vodchN and the channel URL, so the VLC
                // track is left alone there.
                if (playbackType == 0 && landscape == 0) {
                    return;
                }
                // Re-applies the chosen video track after play or pause, and only when VLC reports
                // a different one.
                if (player.getVideoTrack() != track) {
                    player.setVideoTrack(track);
                }
                return;
            case MediaPlayer.Event.Stopped:
                Log.d("lee vlc", "Stopped " + landscape);
                return;
            default:
        }
    }

    /**
     * Entry point after a camera and audio choice. It shows the download panel with the output
     * name, resets the run flags, starts a transfer unless the file already exists in Videos, and
     * then starts the updateDownloadUi poll.
     */
    private void updateDownloadProgress() {
        long transferred = TransferManager.getTransferredBytes();
        long total = TransferManager.getTotalBytes();
        // Guards a zero or unknown total: the progress stays at 0 instead of dividing by zero.
        float progress = total > 0L ? (float) transferred / total : 0.0F;
        String fileName = AppConfig.getFileName((String) urls.get(mediaIndex));
        String savePath;
        if (downloadMode == 0) {
            savePath = fileName.substring(0, fileName.length() - 4) + "_F.avi";
            savePath.substring(0, savePath.length() - 4);
        } else if (downloadMode == 1) {
            savePath = fileName.substring(0, fileName.length() - 4) + "_F.avi";
        } else if (downloadMode == 2) {
            savePath = fileName.substring(0, fileName.length() - 4) + "_R.avi";
        } else {
            savePath = fileName.substring(0, fileName.length() - 4) + "_3CH.avi";
        }
        // The progress bar is reset to 0 here; updateDownloadUi fills it from the next poll on.
        downloadPanel.setVisibility(View.VISIBLE);
        downloadFileText.setText(savePath);
        downloadStatusText.setText(String.format("%s%d%%", Section.L("Downloading…"), (int) (progress * 100.0F)));
        downloadProgressBar.setProgress(0);
        downloadedExists = false;
        completionHandled = false;
        cancelled = false;
        // An existing Videos file skips the transfer, and downloadedExists sends updateDownloadUi
        // straight to the completion branch.
        if (AppConfig.getDocumentFile("Videos", (String) urls.get(mediaIndex)).exists()) {
            downloadedExists = true;
        } else {
            startDownload();
        }
        // The first poll runs right away; further polls are scheduled by updateDownloadUi itself.
        updateDownloadUi();
    }

    /**
     * Picks the start path. Live streams switch the device to a channel first. Device VOD asks for
     * the clip length and continues in onStreamLength. Every other case calls startPlayback at
     * once. The spinner is turned on in all three cases.
     */
    void requestPlayback() {
        Log.d("lee vlc", "prepareRunAndPlay()");
        loadingOverlay.updateSpinner(true);
        // The command carries the last three characters of the channel URL: a URL ending "abc"
        // sends "rtsp?abc". On success playback starts; on failure retryPrepare calls this method
        // again after 2 s, with no retry limit.
        if (isLiveStream()) {
            String camUrl = DeviceController.rtspChannels.get(mediaIndex).url;
            DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "rtsp?" + camUrl.substring(camUrl.length() - 3)),
                    this::startPlayback, this::retryPrepare);
            return;
        }
        if (playbackType == 0 && landscape == 0 && urls != null) {
            String path = (String) urls.get(mediaIndex);
            // Turns "dir/name" into the parameter "dir=name". For example, "evt/A_0001.avi"
            // becomes "evt=A_0001.avi".
            String[] params = {path.split("/")[0] + "=" + path.split("/")[1]};
            String lengthUrl = DeviceController.buildCgiUrl(DeviceController.baseUrl, "length", params);
            Log.d("http_msg-", lengthUrl);
            Log.d("leedebug", ">>");
            Log.d("0511", "10-1");
            // The reply is handled by onStreamLength. No failure callback is given.
            TransferManager.sendRequest(lengthUrl, 10, response -> onStreamLength(response), null);
            return;
        }
        startPlayback();
    }

    /**
     * Retries the whole requestPlayback path on the UI thread 2000 ms later.
     */
    void retryPrepare() {
        ViewUtils.runOnUiThreadDelayed(this::requestPlayback, 2000L);
    }

    /**
     * Switches to item index: updates the channel UI, shows the wait dialog and redraws the list
     * highlight. Device playback first sends vodstop and resumes 200 ms after the reply; saved
     * playback starts at once. The new file has not reached its end.
     */
    void selectMedia(int index) {
        mediaIndex = index;
        finished = false;
        updateChannelUi();
        showWaitDialog();
        adapter.notifyDataSetChanged();
        if (playbackType == 0) {
            DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodstop"), instance::scheduleStart);
        } else {
            startPlayback();
        }
    }

    /**
     * Final step for live and non-device exits: releases the player, hides the spinner and
     * finishes. It is also the callback of the rtsp?off command.
     */
    void releaseAndFinish() {
        if (player != null) {
            player.detachViews();
            player.release();
            player = null;
        }
        loadingOverlay.setVisibleAnimated(false);
        finish();
    }

    /**
     * Must run after the player exists and every view field is found, as in onCreate, since it
     * registers the VLC event listener and dereferences the views.
     */
    void setupListeners() {
        // A tap on the video area shows or hides the control overlay, the same switch as
        // toggleOverlay.
        videoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overlay.setVisibility(overlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        player.setEventListener(event -> onPlayerEvent(event));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fullscreen) {
                    fullscreen = false;
                    fullscreenButton.setImageResource(2131623942);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    topBar.setVisibility(View.VISIBLE);
                    // Integer division runs before the multiply. For example, 1080 gives 1080 / 16
                    // = 67, times 9 = 603.
                    videoFrame.getLayoutParams().height = Section._w / 16 * 9;
                    overlay.getLayoutParams().height = Section._w / 16 * 9;
                    nameText.setVisibility(View.INVISIBLE);
                    int m = AppConfig.smallSize;
                    ((ViewGroup.MarginLayoutParams) backButton.getLayoutParams()).leftMargin = m;
                    ((ViewGroup.MarginLayoutParams) channelButton.getLayoutParams()).rightMargin = m;
                } else {
                    exitRequested = true;
                    stopPlayback();
                }
            }
        });
        // Only device playback can save. Playing is paused on the device and the counter is frozen
        // before the chooser opens. More than two RTSP channels use the larger camera dialog.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playbackType == 1) return;
                if (playing) {
                    playPauseButton.setImageResource(2131623946);
                    playing = false;
                    DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodpause"));
                    timerFrozen = true;
                }
                View dlg;
                if (DeviceController.rtspChannels.size() > 2) {
                    dlg = cameraDialog;
                } else {
                    dlg = cameraPanel;
                }
                dlg.setVisibility(View.VISIBLE);
            }
        });
        // Switches between portrait with a 16:9 frame and landscape with a frame of height
        // Section._w and 80 px side margins for the back and channel buttons. It clears
        // exitRequested so that a pending exit is not carried out.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitRequested = false;
                if (fullscreen) {
                    fullscreen = false;
                    fullscreenButton.setImageResource(2131623942);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    topBar.setVisibility(View.VISIBLE);
                    videoFrame.getLayoutParams().height = Section._w / 16 * 9;
                    overlay.getLayoutParams().height = Section._w / 16 * 9;
                    nameText.setVisibility(View.INVISIBLE);
                    int m = AppConfig.smallSize;
                    ((ViewGroup.MarginLayoutParams) backButton.getLayoutParams()).leftMargin = m;
                    ((ViewGroup.MarginLayoutParams) channelButton.getLayoutParams()).rightMargin = m;
                } else {
                    fullscreen = true;
                    fullscreenButton.setImageResource(2131623943);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    topBar.setVisibility(View.INVISIBLE);
                    videoFrame.getLayoutParams().height = Section._w;
                    overlay.getLayoutParams().height = Section._w;
                    nameText.setVisibility(View.VISIBLE);
                    ((ViewGroup.MarginLayoutParams) backButton.getLayoutParams()).leftMargin = 80;
                    ((ViewGroup.MarginLayoutParams) channelButton.getLayoutParams()).rightMargin = 80;
                }
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playbackType == 0) {
                    // At the first item this does nothing. Otherwise the local player is stopped
                    // and TransferManager's poll count reset before selectMedia sends vodstop.
                    if (mediaIndex == 0) return;
                    mediaIndex--;
                    if (mediaIndex < 0) mediaIndex = 0;
                    stopPlayer();
                    TransferManager.setPollCount(0);
                    // Marks the new item as watched, which the adapter uses to colour its row.
                    DeviceController.addRecentItem((String) urls.get(mediaIndex));
                } else {
                    // Local mode: the track is reset to 0 and the channel icon reset before the
                    // previous file loads; nothing happens at the first item.
                    pendingTrackChange = true;
                    if (mediaIndex == 0) return;
                    mediaIndex--;
                    if (mediaIndex < 0) mediaIndex = 0;
                    track = 0;
                    channelButton.setImageResource(2131623949);
                }
                selectMedia(mediaIndex);
            }
        });
        // Device mode sends vodpause or vodplay and freezes or unfreezes the local counter. Local
        // mode calls pause or play on VLC directly.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playbackType == 0) {
                    if (playing) {
                        playPauseButton.setImageResource(2131623946);
                        playing = false;
                        DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodpause"));
                        timerFrozen = true;
                    } else {
                        playPauseButton.setImageResource(2131623945);
                        playing = true;
                        DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodplay"));
                        timerFrozen = false;
                        // After the end was reached, play restarts the clip: vodstop, then
                        // scheduleStart, then requestPlayback. onStreamLength then sets the
                        // counter back to 0.
                        if (finished) {
                            finished = false;
                            showWaitDialog();
                            DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodstop"), instance::scheduleStart);
                        }
                    }
                } else {
                    if (playing) {
                        playPauseButton.setImageResource(2131623946);
                        playing = false;
                        player.pause();
                    } else {
                        playPauseButton.setImageResource(2131623945);
                        playing = true;
                        player.play();
                    }
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playbackType == 0) {
                    // The live check runs first, so urls.size() is never read on a null list. At
                    // the last item nothing happens.
                    if (isLiveStream() || mediaIndex == urls.size() - 1) return;
                    mediaIndex++;
                    if (urls.size() - 1 < mediaIndex) mediaIndex = urls.size() - 1;
                    stopPlayer();
                    TransferManager.setPollCount(0);
                    DeviceController.addRecentItem((String) urls.get(mediaIndex));
                } else {
                    pendingTrackChange = true;
                    // Local mode advances to the next file with track 0, but does not advance past
                    // the last item.
                    if (mediaIndex == urls.size() - 1) return;
                    mediaIndex++;
                    if (urls.size() - 1 < mediaIndex) mediaIndex = urls.size() - 1;
                    track = 0;
                    channelButton.setImageResource(2131623949);
                }
                selectMedia(mediaIndex);
            }
        });
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playbackType == 0) {
                    DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodrewind"));
                    // Moves the local counter back 9 seconds to follow the device's rewind, never
                    // below 0: 5 becomes 0.
                    positionSeconds -= 9;
                    if (positionSeconds < 0) positionSeconds = 0;
                    timerFrozen = false;
                } else {
                    // Steps back 100 / lengthSeconds / 10 of the clip, that is 10 seconds. A 60000
                    // ms clip gives 100 / 60 / 10 ≈ 0.167. lengthSeconds is the whole-second part
                    // of getLength.
                    float newPos = player.getPosition() - 100.0F / (player.getLength() / 1000L) / 10.0F;
                    if (newPos < 0.0F) newPos = 0.0F;
                    player.setPosition(newPos);
                }
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playbackType == 0) {
                    DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodforward"));
                    positionSeconds += 9;
                    // Clamps to the clip end: with a 60-second clip, 55 + 9 becomes 60.
                    if (positionSeconds > durationMs / framesPerSecond) positionSeconds = durationMs / framesPerSecond;
                    timerFrozen = false;
                } else {
                    // Same 10-second step forward, capped at position 1.0.
                    float newPos = player.getPosition() + 100.0F / (player.getLength() / 1000L) / 10.0F;
                    if (newPos > 1.0F) newPos = 1.0F;
                    player.setPosition(newPos);
                }
            }
        });
        channelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playbackType == 0 && landscape == 0) {
                    if (channelCount <= 0) return;
                    // With more than two RTSP channels the channel dialog opens, and one of its
                    // options restarts the item with the chosen track.
                    if (DeviceController.rtspChannels.size() > 2) {
                        String[] camNames = {
                                Section.L("Front Cam"),
                                Section.L("REAR CAM"),
                                Section.L("3CH Cam"),
                                Section.L("4CH Cam")
                        };
                        List list = new ArrayList<>();
                        for (DeviceController.RtspChannel camInfo : DeviceController.rtspChannels) {
                            list.add(camNames[camInfo.index]);
                        }
                        channelDialog.setVisibility(View.VISIBLE);
                    } else {
                        // With two channels the button toggles track 0 and 1, stops the local
                        // player and restarts the same item. selectMedia's vodstop leads to a new
                        // vodchN request with the new track.
                        if (track == 0) {
                            track = 1;
                            channelButton.setImageResource(2131623950);
                        } else {
                            track = 0;
                            channelButton.setImageResource(2131623949);
                        }
                        if (player != null) {
                            stopping = true;
                            playing = false;
                            player.stop();
                        }
                        TransferManager.setPollCount(0);
                        selectMedia(mediaIndex);
                    }
                } else {
                    // Local mode switches the VLC video track in place, with no reload.
                    pendingTrackChange = true;
                    if (track == 0) {
                        track = 1;
                        channelButton.setImageResource(2131623950);
                    } else {
                        track = 0;
                        channelButton.setImageResource(2131623949);
                    }
                    player.setVideoTrack(track);
                }
            }
        });
        // Download of all cameras in the small panel. File names whose first three characters are
        // PHL, HLP, LAP or DHL skip the audio question, use audioOption 0 and start at once. Any
        // other name opens the audio panel, which starts the download later.
        frontRearOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraPanel.setVisibility(View.INVISIBLE);
                downloadMode = 0;
                String prefix = AppConfig.getFileName((String) urls.get(mediaIndex)).substring(0, 3);
                if (prefix.equals("PHL") || prefix.equals("HLP") || prefix.equals("LAP") || prefix.equals("DHL")) {
                    audioChoicePanel.setVisibility(View.INVISIBLE);
                    audioOption = 0;
                    updateDownloadProgress();
                } else {
                    audioChoicePanel.setVisibility(View.VISIBLE);
                }
            }
        });
        // Same flow as the front/rear option, with mode 1.
        frontOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraPanel.setVisibility(View.INVISIBLE);
                downloadMode = 1;
                String prefix = AppConfig.getFileName((String) urls.get(mediaIndex)).substring(0, 3);
                if (prefix.equals("PHL") || prefix.equals("HLP") || prefix.equals("LAP") || prefix.equals("DHL")) {
                    audioChoicePanel.setVisibility(View.INVISIBLE);
                    audioOption = 0;
                    updateDownloadProgress();
                } else {
                    audioChoicePanel.setVisibility(View.VISIBLE);
                }
            }
        });
        // Same flow with mode 2.
        rearOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraPanel.setVisibility(View.INVISIBLE);
                downloadMode = 2;
                String prefix = AppConfig.getFileName((String) urls.get(mediaIndex)).substring(0, 3);
                if (prefix.equals("PHL") || prefix.equals("HLP") || prefix.equals("LAP") || prefix.equals("DHL")) {
                    audioChoicePanel.setVisibility(View.INVISIBLE);
                    audioOption = 0;
                    updateDownloadProgress();
                } else {
                    audioChoicePanel.setVisibility(View.VISIBLE);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraPanel.setVisibility(View.INVISIBLE);
            }
        });
        // Counterpart of the front/rear option in the dialog for more than two channels, again
        // with mode 0. In that dialog mode 0 also covers the third channel.
        allCamOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraDialog.setVisibility(View.INVISIBLE);
                downloadMode = 0;
                String prefix = AppConfig.getFileName((String) urls.get(mediaIndex)).substring(0, 3);
                if (prefix.equals("PHL") || prefix.equals("HLP") || prefix.equals("LAP") || prefix.equals("DHL")) {
                    audioChoicePanel.setVisibility(View.INVISIBLE);
                    audioOption = 0;
                    updateDownloadProgress();
                } else {
                    audioChoicePanel.setVisibility(View.VISIBLE);
                }
            }
        });
        frontCamOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraDialog.setVisibility(View.INVISIBLE);
                downloadMode = 1;
                String prefix = AppConfig.getFileName((String) urls.get(mediaIndex)).substring(0, 3);
                if (prefix.equals("PHL") || prefix.equals("HLP") || prefix.equals("LAP") || prefix.equals("DHL")) {
                    audioChoicePanel.setVisibility(View.INVISIBLE);
                    audioOption = 0;
                    updateDownloadProgress();
                } else {
                    audioChoicePanel.setVisibility(View.VISIBLE);
                }
            }
        });
        rearCamOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraDialog.setVisibility(View.INVISIBLE);
                downloadMode = 2;
                String prefix = AppConfig.getFileName((String) urls.get(mediaIndex)).substring(0, 3);
                if (prefix.equals("PHL") || prefix.equals("HLP") || prefix.equals("LAP") || prefix.equals("DHL")) {
                    audioChoicePanel.setVisibility(View.INVISIBLE);
                    audioOption = 0;
                    updateDownloadProgress();
                } else {
                    audioChoicePanel.setVisibility(View.VISIBLE);
                }
            }
        });
        // Third-channel-only save, mode 3, with the same audio rule as the other options.
        threeChCamOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraDialog.setVisibility(View.INVISIBLE);
                downloadMode = 3;
                String prefix = AppConfig.getFileName((String) urls.get(mediaIndex)).substring(0, 3);
                if (prefix.equals("PHL") || prefix.equals("HLP") || prefix.equals("LAP") || prefix.equals("DHL")) {
                    audioChoicePanel.setVisibility(View.INVISIBLE);
                    audioOption = 0;
                    updateDownloadProgress();
                } else {
                    audioChoicePanel.setVisibility(View.VISIBLE);
                }
            }
        });
        cameraDialogCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraDialog.setVisibility(View.INVISIBLE);
            }
        });
        // Second step of the chooser: audio excluded, then the download starts.
        noAudioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioChoicePanel.setVisibility(View.INVISIBLE);
                audioOption = 0;
                updateDownloadProgress();
            }
        });
        // Audio included: audioOption 1 makes updateDownloadUi pick the ffmpeg options that map
        // the first audio stream.
        yesAudioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioChoicePanel.setVisibility(View.INVISIBLE);
                audioOption = 1;
                updateDownloadProgress();
            }
        });
        cancelDownloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the polling and the running transfer, so nothing is moved or converted.
                cancelled = true;
                // The next updateDownloadUi poll sees cancelled, clears downloadInProgress and
                // stops re-posting.
                TransferManager.stopCurrent(null);
                downloadPanel.setVisibility(View.INVISIBLE);
                downloadStatusText.setText(Section.L("Canceled."));
            }
        });
        // Each channel option sets the track, stops the local player and restarts the same item
        // through selectMedia, then closes the dialog.
        channelFrontOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                track = 0;
                if (player != null) {
                    stopping = true;
                    playing = false;
                    player.stop();
                }
                TransferManager.setPollCount(0);
                selectMedia(mediaIndex);
                channelDialog.setVisibility(View.INVISIBLE);
            }
        });
        channelRearOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                track = 1;
                if (player != null) {
                    stopping = true;
                    playing = false;
                    player.stop();
                }
                TransferManager.setPollCount(0);
                selectMedia(mediaIndex);
                channelDialog.setVisibility(View.INVISIBLE);
            }
        });
        channelThreeChOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                track = 2;
                if (player != null) {
                    stopping = true;
                    playing = false;
                    player.stop();
                }
                TransferManager.setPollCount(0);
                selectMedia(mediaIndex);
                channelDialog.setVisibility(View.INVISIBLE);
            }
        });
        channelDialogCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                channelDialog.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Stops VLC and freezes the counter only when a player exists. The play icon is reset in
     * either case.
     */
    void stopPlayer() {
        if (player != null) {
            stopping = true;
            playing = false;
            player.stop();
            timerFrozen = true;
        }
        playPauseButton.setImageResource(2131623946);
    }

    /**
     * Callback after vodstop in stopPlayback. It always releases the player, but finishes the
     * activity only when an exit was requested.
     */
    void stopAndExit() {
        if (player != null) {
            player.detachViews();
            player.release();
            player = null;
        }
        loadingOverlay.setVisibleAnimated(false);
        if (exitRequested) {
            exitRequested = false;
            finish();
        }
    }

    /**
     * Splits milliseconds into h:mm:ss.mmm: 3723004 gives 1:02:03.004, and 0 gives 0:00:00.000.
     * Hours are not wrapped.
     */
    String formatTime(long ms) {
        long millis = ms % 1000L;
        long seconds = ms / 1000L % 60L;
        long minutes = ms / 60000L % 60L;
        long hours = ms / 3600000L;
        return String.format("%d:%02d:%02d.%03d", hours, minutes, seconds, millis);
    }

    /**
     * Counts playback seconds locally for device playback. It ticks once a second after a
     * one-second delay on the Timer's background thread, and counts on the UI thread, where the
     * buttons move the same counter. Only one timer exists at a time.
     */
    void startProgressTimer() {
        // A second call while a timer runs is ignored, so ticks never double.
        if (progressTimer != null) return;
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The counter changes on the UI thread, the same thread on which the buttons and
                // updateSeekBar change it.
                ViewUtils.runOnUiThread(() -> {
                    if (timerFrozen) return;
                    // At zero the counter waits an extra tick. With holdAtZero true, the first
                    // tick only clears it, and the next one reaches 1 and sets it again.
                    if (positionSeconds == 0) {
                        if (holdAtZero) {
                            holdAtZero = false;
                        } else {
                            positionSeconds++;
                            holdAtZero = true;
                        }
                    } else {
                        positionSeconds++;
                    }
                });
            }
        }, 1000L, 1000L);
    }

    /**
     * Cancels the timer and clears the field, so a later startProgressTimer can create a new one.
     */
    void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Refreshes the download panel from TransferManager and re-posts itself every 500 ms while
     * downloadInProgress is true. The success and already-downloaded paths start the ffmpeg split
     * at most once per run, guarded by completionHandled.
     */
    void updateDownloadUi() {
        long transferred = TransferManager.getTransferredBytes();
        long total = TransferManager.getTotalBytes();
        String statusMsg;
        float progress;
        String buttonText;
        // A fresh download, polled through TransferManager's state. The other branch handles a
        // file that is already present.
        if (!downloadedExists) {
            buttonText = Section.L("Cancel");
            // Cancel wins over any transfer state and ends the poll with an empty bar.
            if (cancelled) {
                downloadInProgress = false;
                statusMsg = Section.L("Canceled.");
                progress = 0;
            } else {
                switch (TransferManager.getTransferState()) {
                    case NONE:
                    case PENDING: {
                        statusMsg = Section.L("Connecting...");
                        progress = 0;
                        break;
                    }
                    case CONNECTED:
                    case DOWNLOADING: {
                        // For example, 512 of 2048 bytes gives 0.25, shown as 25% and bar 25.
                        progress = total > 0L ? (float) transferred / total : 0;
                        statusMsg = String.format("%s%d%%", Section.L("Downloading…"), (int) (progress * 100.0F));
                        downloadStatusText.setText(statusMsg);
                        downloadProgressBar.setProgress((int) (progress * 100.0F));
                        break;
                    }
                    case SUCCEEDED: {
                        // Moves the finished temporary file into the Videos folder under the
                        // item's path, where convertClips reads it.
                        downloadPath = AppConfig.getDocumentFile("__mzmz__", (String) urls.get(mediaIndex)).getAbsolutePath();
                        new File(downloadPath).renameTo(AppConfig.getDocumentFile("Videos", (String) urls.get(mediaIndex)));
                        // For "ko" the status shows the output folder path followed by a localized
                        // sentence. Other languages get the plain completion text.
                        if (AppConfig.language.equals("ko")) {
                            statusMsg = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/ " + Section.L("에 저장이 완료되었습니다.");
                        } else {
                            statusMsg = Section.L("Download complete.");
                        }
                        downloadInProgress = false;
                        finished = true;
                        buttonText = Section.L("OK");
                        // With the flag already set, the result is only shown and no second ffmpeg
                        // run starts.
                        if (completionHandled) {
                            progress = 1;
                            break;
                        }
                        completionHandled = true;
                        // Picks the ffmpeg option from mode and audio. Mode 0 uses 6 or 7 with
                        // more than two channels and 4 or 5 otherwise. Mode 1 uses 2 or 0, mode 2
                        // uses 3 or 1, and mode 3 uses 9 or 8 (with or without audio). For
                        // example, mode 2 without audio gives option 1, which copies video stream
                        // 1 into the _R file.
                        if (downloadMode == 0) {
                            if (DeviceController.rtspChannels.size() > 2) {
                                if (audioOption == 1) {
                                    convertClips(6, durationMs / framesPerSecond);
                                } else {
                                    convertClips(7, durationMs / framesPerSecond);
                                }
                            } else if (audioOption == 1) {
                                convertClips(4, durationMs / framesPerSecond);
                            } else {
                                convertClips(5, durationMs / framesPerSecond);
                            }
                        } else if (downloadMode == 1) {
                            if (audioOption == 1) {
                                convertClips(2, durationMs / framesPerSecond);
                            } else {
                                convertClips(0, durationMs / framesPerSecond);
                            }
                        } else if (downloadMode == 2) {
                            if (audioOption == 1) {
                                convertClips(3, durationMs / framesPerSecond);
                            } else {
                                convertClips(1, durationMs / framesPerSecond);
                            }
                        } else {
                            if (audioOption != 1) {
                                convertClips(8, durationMs / framesPerSecond);
                            } else {
                                convertClips(9, durationMs / framesPerSecond);
                            }
                        }
                        progress = 1;
                        break;
                    }
                    // Ends polling and offers OK. The panel stays open with the error text.
                    case FAILED: {
                        downloadInProgress = false;
                        statusMsg = Section.L("An error occurred while downloading.");
                        buttonText = Section.L("OK");
                        progress = 0;
                        break;
                    }
                    // Unknown states show an empty status and keep polling.
                    default: {
                        statusMsg = "";
                        progress = 0;
                        break;
                    }
                }
            }
        } else {
            // File exists already: show completion message
            downloadPath = AppConfig.getDocumentFile("__mzmz__", (String) urls.get(mediaIndex)).getAbsolutePath();
            if (AppConfig.language.equals("ko")) {
                statusMsg = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/ " + Section.L("에 저장이 완료되었습니다.");
            } else {
                statusMsg = Section.L("Download complete.");
            }
            downloadInProgress = false;
            finished = true;
            buttonText = Section.L("OK");
            if (!completionHandled) {
                completionHandled = true;
                if (downloadMode == 0) {
                    if (DeviceController.rtspChannels.size() > 2) {
                        if (audioOption == 1) {
                            convertClips(6, durationMs / framesPerSecond);
                        } else {
                            convertClips(7, durationMs / framesPerSecond);
                        }
                    } else if (audioOption == 1) {
                        convertClips(4, durationMs / framesPerSecond);
                    } else {
                        convertClips(5, durationMs / framesPerSecond);
                    }
                } else if (downloadMode == 1) {
                    if (audioOption == 1) {
                        convertClips(2, durationMs / framesPerSecond);
                    } else {
                        convertClips(0, durationMs / framesPerSecond);
                    }
                } else if (downloadMode == 2) {
                    if (audioOption == 1) {
                        convertClips(3, durationMs / framesPerSecond);
                    } else {
                        convertClips(1, durationMs / framesPerSecond);
                    }
                } else {
                    if (audioOption != 1) {
                        convertClips(8, durationMs / framesPerSecond);
                    } else {
                        convertClips(9, durationMs / framesPerSecond);
                    }
                }
            }
            progress = 1;
        }
        // Shared tail for every branch: status text, bar percentage and button label come from the
        // values chosen above.
        downloadStatusText.setText(statusMsg);
        downloadProgressBar.setProgress((int) (progress * 100.0F));
        downloadActionText.setText(buttonText);
        // Polling continues only while a transfer runs. Success, failure, cancel and an existing
        // file all stop it.
        if (downloadInProgress) {
            ViewUtils.runOnUiThreadDelayed(this::updateDownloadUi, 500);
        }
    }

    void updateSeekBar() {
        // In landscape mode every call rewrites the stamp with the current time.
        if (landscape == 1) {
            showRecordingStamp();
        }
        if (player == null) return;
        if (playbackType == 0 && landscape == 0) {
            // Device VOD: clamps the counter to the clip length in seconds and shows it. Reaching
            // the end exactly stops local playback and pauses the device. For example, length 1800
            // gives 60 seconds, and a counter of 61 is clamped to 60, which ends playback.
            if (durationMs / framesPerSecond < positionSeconds) {
                positionSeconds = durationMs / framesPerSecond;
            }
            progressBar.setProgress(positionSeconds);
            if (positionSeconds == durationMs / framesPerSecond) {
                finished = true;
                stopPlayer();
                playPauseButton.setImageResource(2131623946);
                TransferManager.setPollCount(0);
                DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodpause"));
            }
        } else {
            // Other modes only log the VLC position here; their bar is set in onPlayerEvent.
            Log.d("test1", " " + player.getPosition());
        }
    }

    /**
     * Lays out the side bars and the bottom seek panel over rootLayout. It returns before any
     * layout when the root has no size yet. Live streams stop after the side bars are placed.
     * Device VOD draws six icons; other modes draw five plus a title.
     */
    void showControls(boolean visible) {
        overlayController.applyTransform(visible);
        int width = rootLayout.getWidth();
        int height = rootLayout.getHeight();
        if (width == 0 || height == 0) return;
        leftBar.getLayoutParams().width = width;
        recordingOverlay.getLayoutParams().width = width;
        recordingOverlay.setY(height - recordingOverlay.getLayoutParams().height);
        rightBar.setX(width - rightBar.getWidth());
        rightBar.setY(0.0F);
        // The right bar is visible only when more than one channel exists.
        rightBar.setAlpha(getChannelCount() > 1 ? 1.0F : 0.0F);
        if (isLiveStream()) return;
        if (playbackType == 0 && landscape == 0) {
            StringBuilder titleSb = new StringBuilder();
            rightBar.setAlpha(0.0F);
            recordingOverlay.setAlpha(0.0F);
            leftBar.setAlpha(0.0F);
            titleSb.append(AppConfig.localize("재생"));
            float barW = width;
            float cx = barW / 2.0F;
            // With smallSize 20: bar height 120, icon spacing 60 and icon row at y 120 - 50 = 70.
            // For width 1080 the centre is 540. The hit tests use the same centres and spacing.
            float barHeight = AppConfig.smallSize * 6;
            float spacing = AppConfig.smallSize * 3;
            if (seekBar == null) {
                // 0x80000000 is black at alpha 128, about half transparent. The
                // panel is created once and reused; its children are rebuilt on every call.
                seekBar = ViewUtils.addColorPanel(rootLayout, 0.0F, 0.0F, barW, barHeight, 0x80000000);
                seekBar.setOnTouchListener(this);
                seekBar.setClickable(true);
            } else {
                seekBar.getLayoutParams().width = width;
            }
            seekBar.setY(rootLayout.getHeight() - barHeight);
            seekBar.removeAllViews();
            // Tag numbers are how other code finds these children: 100 is the knob, 20 the left
            // time text, 30 the right time text (written by onStreamLength).
            ViewUtils.addRoundedPanel(seekBar, AppConfig.smallSize * 3, AppConfig.smallSize, width - AppConfig.smallSize * 6, AppConfig.smallSize / 4.0F, AppConfig.smallSize / 8.0F, 0x40ffffff);
            // Knob drawn at the track's left end; its place is not updated in this method.
            ViewUtils.addRoundedPanel(seekBar, AppConfig.smallSize * 3, AppConfig.smallSize * 0.75F, AppConfig.smallSize * 0.75F, AppConfig.smallSize * 0.75F, AppConfig.smallSize * 0.375F, 0xffaaaaaa).setTag(100);
            ViewUtils.addSingleLineText(seekBar, "", AppConfig.minSize, AppConfig.smallSize * 1.125F - AppConfig.textSize / 2.0F, AppConfig.textSize, DeviceController.midLightColor, 0).setTag(20);
            ViewUtils.addSingleLineText(seekBar, "", width - AppConfig.minSize, AppConfig.smallSize * 1.125F - AppConfig.textSize / 2.0F, AppConfig.textSize, DeviceController.midLightColor, 2).setTag(30);
            // Device VOD adds an extra icon at cx - 3 × spacing, giving six centres from cx - 3s
            // to cx + 2s, the same six that hitTestVodButtons tests.
            ViewUtils.addScaledImageResource(seekBar, R.drawable.seek_extra, cx - 3.0F * spacing, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize);
            // The icon at cx - 2s is dimmed at the last item, and the one at cx + 2s at the first
            // item.
            if (mediaIndex == urls.size() - 1) {
                ViewUtils.addScaledImageResource(seekBar, R.drawable.seek_first, cx - spacing * 2.0F, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize).setAlpha(0.2F);
            } else {
                ViewUtils.addScaledImageResource(seekBar, R.drawable.seek_first, cx - spacing * 2.0F, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize);
            }
            ViewUtils.addScaledImageResource(seekBar, R.drawable.seek_prev, cx - spacing, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize);
            ViewUtils.addScaledImageResource(seekBar, playing ? R.drawable.seek_pause : R.drawable.seek_play, cx, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize);
            ViewUtils.addScaledImageResource(seekBar, R.drawable.seek_next, spacing + cx, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize);
            if (mediaIndex == 0) {
                ViewUtils.addScaledImageResource(seekBar, R.drawable.seek_last, cx + spacing * 2.0F, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize).setAlpha(0.2F);
            } else {
                ViewUtils.addScaledImageResource(seekBar, R.drawable.seek_last, cx + spacing * 2.0F, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize);
            }
            // The seek-bar refresh is queued on the UI thread instead of running inline.
            ViewUtils.runOnUiThread(this::updateSeekBar);
            ViewUtils.setTagTextAligned(leftBar, 10, titleSb.toString(), 0);
        } else {
            StringBuilder titleSb = new StringBuilder();
            float barW = width;
            float cx = barW / 2.0F;
            float barHeight = AppConfig.smallSize * 6;
            float spacing = AppConfig.smallSize * 3;
            if (seekBar == null) {
                seekBar = ViewUtils.addColorPanel(rootLayout, 0.0F, 0.0F, barW, barHeight, 0x80000000);
                seekBar.setOnTouchListener(this);
                seekBar.setClickable(true);
            } else {
                seekBar.getLayoutParams().width = width;
            }
            seekBar.setY(rootLayout.getHeight() - barHeight);
            seekBar.removeAllViews();
            ViewUtils.addRoundedPanel(seekBar, AppConfig.smallSize * 3, AppConfig.smallSize, width - AppConfig.smallSize * 6, AppConfig.smallSize / 4.0F, AppConfig.smallSize / 8.0F, 0x40ffffff);
            ViewUtils.addRoundedPanel(seekBar, AppConfig.smallSize * 3, AppConfig.smallSize * 0.75F, AppConfig.smallSize * 0.75F, AppConfig.smallSize * 0.75F, AppConfig.smallSize * 0.375F, 0xffaaaaaa).setTag(100);
            ViewUtils.addSingleLineText(seekBar, "", AppConfig.minSize, AppConfig.smallSize * 1.125F - AppConfig.textSize / 2.0F, AppConfig.textSize, DeviceController.midLightColor, 0).setTag(20);
            ViewUtils.addSingleLineText(seekBar, "", width - AppConfig.minSize, AppConfig.smallSize * 1.125F - AppConfig.textSize / 2.0F, AppConfig.textSize, DeviceController.midLightColor, 2).setTag(30);
            if (mediaIndex == urls.size() - 1) {
                ViewUtils.addScaledImageResource(seekBar, R.drawable.seek_first, cx - spacing * 2.0F, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize).setAlpha(0.2F);
            } else {
                ViewUtils.addScaledImageResource(seekBar, R.drawable.seek_first, cx - spacing * 2.0F, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize);
            }
            ViewUtils.addScaledImageResource(seekBar, R.drawable.seek_prev, cx - spacing, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize);
            ViewUtils.addScaledImageResource(seekBar, player.isPlaying() ? R.drawable.seek_pause : R.drawable.seek_play, cx, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize);
            ViewUtils.addScaledImageResource(seekBar, R.drawable.seek_next, spacing + cx, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize);
            if (mediaIndex == 0) {
                ViewUtils.addScaledImageResource(seekBar, R.drawable.seek_last, cx + spacing * 2.0F, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize).setAlpha(0.2F);
            } else {
                ViewUtils.addScaledImageResource(seekBar, R.drawable.seek_last, cx + spacing * 2.0F, barHeight - AppConfig.smallSize * 2.5F, AppConfig.smallSize);
            }
            // Title from streamInfo.formatInfo entries 0–2, skipping empty ones, plus a channel
            // tag when more than one channel exists. With more than two channels the tag is a
            // label with track + 1, so track 1 shows 2. With two channels one of two labels is
            // chosen by track.
            String[] parts2 = streamInfo.formatInfo();
            titleSb.append(parts2[0]);
            if (parts2[1].length() > 0) {
                titleSb.append(" ");
                titleSb.append(parts2[1]);
            }
            if (parts2[2].length() > 0) {
                titleSb.append(" ");
                titleSb.append(parts2[2]);
            }
            int channels = getChannelCount();
            if (channels > 1) {
                titleSb.append(" [");
                if (channels > 2) {
                    titleSb.append(AppConfig.localize("채널"));
                    titleSb.append(track + 1);
                } else {
                    titleSb.append(AppConfig.localize(track == 0 ? "전방" : "후방"));
                }
                titleSb.append("]");
            }
            ViewUtils.runOnUiThread(this::updateSeekBar);
            ViewUtils.setTagTextAligned(leftBar, 10, titleSb.toString(), 0);
        }
    }

    void showWaitDialog() {
        Dialog dialog = waitDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        waitDialog = new ProgressDialog(this);
        // Color 0 is fully transparent, so only the spinner shows. The dialog can't be cancelled
        // and stays until dismissWaitDialog.
        waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    /**
     * Safe to call with no dialog open. The Playing event calls it.
     */
    void dismissWaitDialog() {
        Dialog dialog = waitDialog;
        if (dialog != null) {
            dialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * The back press also runs the full stop path, with exitRequested set so that device VOD
     * finishes after vodstop.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitRequested = true;
        stopPlayback();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The order matters here. The layout is set before findViewById. The player is created before
     * setupListeners, and intent extras are read before updateChannelUi and the list build. The
     * timer starts only after the counter is set up frozen at 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("0511", "3");
        super.onCreate(savedInstanceState);
        // Content draws under the system bars, and applyInsets adds margins back for the root view
        // and the two camera choosers.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (AppConfig.isRtlLanguage()) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // Published before any callback can run, since the vodstop callbacks call methods on the
        // static instance.
        instance = this;
        setContentView(2131558430);
        applyInsets(findViewById(2131362063));
        libVlc = new LibVLC(this);
        player = new MediaPlayer(libVlc);
        videoLayout = (VLCVideoLayout) findViewById(2131362184);
        titleText = (TextView) findViewById(2131362061);
        videoFrame = (FrameLayout) findViewById(2131362060);
        overlay = (RelativeLayout) findViewById(2131362059);
        backButton = (ImageButton) findViewById(2131361864);
        saveButton = (ImageButton) findViewById(2131361869);
        nextButton = (ImageButton) findViewById(2131361878);
        playPauseButton = (ImageButton) findViewById(2131361877);
        previousButton = (ImageButton) findViewById(2131361876);
        fullscreenButton = (ImageButton) findViewById(2131361873);
        rewindButton = (ImageButton) findViewById(2131361880);
        forwardButton = (ImageButton) findViewById(2131361872);
        listContainer = (LinearLayout) findViewById(2131362098);
        channelButton = (ImageButton) findViewById(2131361866);
        progressBar = (ProgressBar) findViewById(2131362057);
        topBar = (LinearLayout) findViewById(2131362055);
        bottomBar = (LinearLayout) findViewById(2131362054);
        nameText = (TextView) findViewById(2131362002);
        cameraPanel = (RelativeLayout) findViewById(2131361923);
        applyInsets(cameraPanel);
        frontRearOption = (RelativeLayout) findViewById(2131361931);
        frontOption = (RelativeLayout) findViewById(2131361930);
        rearOption = (RelativeLayout) findViewById(2131361932);
        cameraPanelLayout = (LinearLayout) findViewById(2131361933);
        saveVideoTitle = (TextView) findViewById(2131362161);
        frontRearLabel = (TextView) findViewById(2131362168);
        frontLabel = (TextView) findViewById(2131362167);
        rearLabel = (TextView) findViewById(2131362171);
        cancelButton = (Button) findViewById(2131361871);
        cameraDialog = (RelativeLayout) findViewById(2131361924);
        applyInsets(cameraDialog);
        allCamOption = (RelativeLayout) findViewById(2131361927);
        frontCamOption = (RelativeLayout) findViewById(2131361926);
        rearCamOption = (RelativeLayout) findViewById(2131361928);
        threeChCamOption = (RelativeLayout) findViewById(2131361925);
        cameraDialogLayout = (LinearLayout) findViewById(2131361929);
        cameraDialogTitle = (TextView) findViewById(2131362160);
        allCamLabel = (TextView) findViewById(2131362169);
        frontCamText = (TextView) findViewById(2131362149);
        rearCamText = (TextView) findViewById(2131362150);
        threeChVideoText = (TextView) findViewById(2131362148);
        cameraDialogCancelButton = (Button) findViewById(2131361870);
        audioChoicePanel = (RelativeLayout) findViewById(2131361918);
        audioChoiceDialog = (RelativeLayout) findViewById(2131361922);
        noAudioLayout = (LinearLayout) findViewById(2131361919);
        yesAudioLayout = (LinearLayout) findViewById(2131361921);
        audioQuestionText = (TextView) findViewById(2131362159);
        noAudioText = (TextView) findViewById(2131362157);
        yesAudioText = (TextView) findViewById(2131362158);
        downloadPanel = (RelativeLayout) findViewById(2131361934);
        downloadDialog = (RelativeLayout) findViewById(2131361937);
        cancelDownloadLayout = (LinearLayout) findViewById(2131361935);
        downloadFileText = (TextView) findViewById(2131362164);
        downloadStatusText = (TextView) findViewById(2131362163);
        downloadActionText = (TextView) findViewById(2131362162);
        downloadProgressBar = (ProgressBar) findViewById(2131362066);
        channelDialog = (RelativeLayout) findViewById(2131361896);
        channelFrontOption = (RelativeLayout) findViewById(2131361898);
        channelRearOption = (RelativeLayout) findViewById(2131361899);
        channelThreeChOption = (RelativeLayout) findViewById(2131361897);
        channelDialogLayout = (LinearLayout) findViewById(2131361900);
        channelSwitchingText = (TextView) findViewById(2131362152);
        frontCamLabel = (TextView) findViewById(2131362153);
        rearCamLabel = (TextView) findViewById(2131362154);
        threeChCamLabel = (TextView) findViewById(2131362151);
        channelDialogCancelButton = (Button) findViewById(2131361867);
        Log.d("0511", "4");
        RtspSettings.load();
        // TransferManager's poll count starts at -1 here. Navigation and stop paths set it to 0.
        TransferManager.setPollCount(-1);
        // A missing "urls" extra leaves the list null, which the rest of the class treats as a
        // live stream.
        urls = getIntent().getStringArrayListExtra("urls");
        mediaIndex = getIntent().getIntExtra("media", 0);
        track = getIntent().getIntExtra("track", 0);
        playbackType = getIntent().getIntExtra("download", 0);
        fileUrl = getIntent().getStringExtra("file_url");
        landscape = getIntent().getIntExtra("landscape", 0);
        // Portrait 16:9 frame height, for example 603 when Section._w is 1080.
        videoFrame.getLayoutParams().height = Section._w / 16 * 9;
        overlay.getLayoutParams().height = Section._w / 16 * 9;
        // Paired with setFileAccess(false) in onDestroy.
        if (playbackType == 0 && landscape == 0) {
            DeviceController.setFileAccess(true);
            titleText.setText(Section.L("Recording List"));
        } else {
            titleText.setText(Section.L("Downloaded Videos"));
        }
        loading = false;
        loadingOverlay = new ViewUtils.LoadingOverlay(this, listContainer);
        overlayController = new ViewUtils.ZoomPanController(this, videoFrame, videoLayout, this::toggleOverlay);
        Log.d("0511", "5");
        fullscreen = false;
        nameText.setVisibility(View.INVISIBLE);
        // Local playback shows a 0–100 percent bar and a channel icon for the starting track.
        // Device playback picks the channel icon from the RTSP channel count.
        if (playbackType == 1) {
            progressBar.setMax(100);
            channelButton.setImageResource(track == 0 ? 2131623949 : 2131623950);
        } else {
            if (DeviceController.rtspChannels.size() > 2) {
                channelButton.setImageResource(2131623951);
            } else {
                channelButton.setImageResource(2131623949);
            }
            saveButton.setImageResource(2131623940);
        }
        // Runs after urls and mediaIndex are known, because it parses the current file name.
        updateChannelUi();
        if (playbackType == 0 && landscape == 0) {
            saveButton.setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.GONE);
        }
        durationText = "0:00";
        positionSeconds = 0;
        // The counter starts frozen at 0. holdAtZero true makes the first tick at zero a
        // no-op.
        holdAtZero = true;
        framesPerSecond = 30;
        timerFrozen = true;
        playing = true;
        finished = false;
        pendingTrackChange = false;
        // One row per url. Live streams have none, because the loop checks urls for null.
        items = new ArrayList<>();
        // Each row gets the file name after the last '/', with title and subtitle from
        // getVideoInfoCompact entries 0 and 2.
        for (int i = 0; urls != null && i < urls.size(); i++) {
            String path = (String) urls.get(i);
            String[] parts2 = DeviceController.getVideoInfoCompact(path);
            items.add(new VideoItem(path.substring(path.lastIndexOf("/") + 1), parts2[0], parts2[2]));
        }
        listView = (ListView) findViewById(2131362053);
        adapter = new VideoListAdapter(this, items);
        listView.setAdapter(adapter);
        // Scrolls the list so that the starting item is visible.
        listView.setSelection(mediaIndex);
        if (AppConfig.isRtlLanguage()) {
            if (playbackType == 0 && landscape == 0) {
                titleText.setGravity(Gravity.RIGHT);
            }
            backButton.setRotation(-180.0F);
            bottomBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            progressBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        Log.d("0511", "6");
        startProgressTimer();
        Log.d("0511", "7");
        initPlaceholder();
        Log.d("0511", "8");
        setupListeners();
        Log.d("0511", "9");
        // The dialog shows until VLC reports Playing.
        showWaitDialog();
        saveVideoTitle.setText(Section.L("Save Video"));
        frontRearLabel.setText(Section.L("Front/Rear Video"));
        frontLabel.setText(Section.L("Front Video"));
        rearLabel.setText(Section.L("Rear Video"));
        cameraPanel.setVisibility(View.INVISIBLE);
        cameraPanelLayout.getLayoutParams().width = Section._w;
        cameraDialogTitle.setText(Section.L("Save Video"));
        allCamLabel.setText(Section.L("Front/Rear/3CH Video"));
        frontCamText.setText(Section.L("Front Video"));
        rearCamText.setText(Section.L("Rear Video"));
        threeChVideoText.setText(Section.L("3CH Video"));
        cameraDialog.setVisibility(View.INVISIBLE);
        cameraDialogLayout.getLayoutParams().width = Section._w;
        audioQuestionText.setText(Section.L("Do you want to include audio?"));
        noAudioText.setText(Section.L("No"));
        yesAudioText.setText(Section.L("Yes"));
        audioChoicePanel.setVisibility(View.INVISIBLE);
        // Both dialogs are 40 px narrower than Section._w.
        audioChoiceDialog.getLayoutParams().width = Section._w - 40;
        downloadActionText.setText(Section.L("Cancel"));
        downloadPanel.setVisibility(View.INVISIBLE);
        downloadDialog.getLayoutParams().width = Section._w - 40;
        channelSwitchingText.setText(Section.L("Channel Switching"));
        frontCamLabel.setText(Section.L("Front Cam"));
        rearCamLabel.setText(Section.L("Rear Cam"));
        threeChCamLabel.setText(Section.L("3CH Cam"));
        channelDialog.setVisibility(View.INVISIBLE);
        channelDialogLayout.getLayoutParams().width = Section._w;
    }

    /**
     * Releases the player and then LibVLC, and turns device file access off again to match
     * onCreate's setFileAccess(true).
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayer();
        stopProgressTimer();
        if (player != null) {
            player.detachViews();
            player.release();
            player = null;
        }
        if (libVlc != null) {
            libVlc.release();
        }
        if (playbackType == 0 && landscape == 0) {
            DeviceController.setFileAccess(false);
        }
    }

    /**
     * Every return to the foreground requests playback again and shows the spinner.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Views are attached before requestPlayback so VLC has a surface; subtitles are off and
        // a SurfaceView is used.
        if (player != null && videoLayout != null) {
            player.attachViews(videoLayout, null, false, false);
        }
        // requestPlayback runs after the attach above, so VLC has views when the media starts.
        requestPlayback();
        loadingOverlay.updateSpinner(true);
        loadingOverlay.setVisibleAnimated(true);
    }

    /**
     * Leaving the foreground always ends the activity. Live streams also switch RTSP off on the
     * device, with releaseAndFinish as the reply callback.
     */
    @Override
    protected void onStop() {
        super.onStop();
        TransferManager.setPollCount(0);
        if (isLiveStream()) {
            if (RtspSettings.sendRtspStop) {
                DeviceController.sendCommand(DeviceController.buildSetUrl(null, "rtsp_stop=1"));
            }
            DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "rtsp?off"), this::releaseAndFinish);
        }
        if (player != null) {
            player.detachViews();
            player.release();
            player = null;
        }
        loadingOverlay.setVisibleAnimated(false);
        finish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Nothing to hit-test before showControls has built the panel.
        if (seekBar == null) return false;
        float viewW = seekBar.getWidth();
        float touchX = event.getX();
        float touchY = event.getY();
        int zone;
        // Device VOD has six icons and the other modes five, so each uses its own hit test.
        if (playbackType == 0 && landscape == 0) {
            zone = hitTestVodButtons(touchX, touchY);
        } else {
            zone = hitTestDownloadButtons(touchX, touchY);
        }
        // Returns false in every case, so the panel's own touch handling still runs.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchZone = zone;
                // Pressing the seek strip in non-device modes pauses VLC while dragging.
                if ((playbackType != 0 || landscape != 0) && zone == 10) {
                    player.pause();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Acts only when the finger lifts in the zone where it went down, so sliding off
                // an icon cancels its action.
                if (zone == touchZone) {
                    float pos = player.getPosition();
                    // player states 5 and 6 mean stopped or ended
                    boolean stopped = player.getPlayerState() == 5 || player.getPlayerState() == 6;
                    switch (zone) {
                        // Zone 1 in device mode opens the download section for this file and stops
                        // playback. In other modes it is the next file.
                        case 1: {
                            if (playbackType == 0 && landscape == 0) {
                                Object[] params = {
                                        Sec5UpAndDown.PopupType.VideoDownload_iroad,
                                        Collections.singletonList(fileUrl),
                                        Collections.singletonList((String) urls.get(mediaIndex)),
                                        durationMs / framesPerSecond,
                                        track
                                };
                                Section.pushSectionByClass(Sec5UpAndDown.class,
                                        Section.Transition.CUSTOM, params);
                                stopPlayback();
                            } else if (mediaIndex != urls.size() - 1) {
                                mediaIndex++;
                                if (urls.size() - 1 < mediaIndex) mediaIndex = urls.size() - 1;
                                startPlayback();
                            }
                            break;
                        }
                        // Device mode: the next file goes through vodstop and scheduleStart. Other
                        // modes step back by seekIncrementMs, not below 0. With 5000 ms over a
                        // 100000 ms clip the step is 0.05.
                        case 2: {
                            if (playbackType == 0 && landscape == 0) {
                                if (mediaIndex != urls.size() - 1) {
                                    mediaIndex++;
                                    if (urls.size() - 1 < mediaIndex) mediaIndex = urls.size() - 1;
                                    DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodstop"), this::scheduleStart);
                                }
                                showControls(false);
                            } else {
                                player.setPosition(Math.max(0.0F, pos - RtspSettings.seekIncrementMs / player.getLength()));
                            }
                            break;
                        }
                        // Device mode: rewind by 9 seconds, as the rewind button does. Other modes
                        // toggle play and pause.
                        case 3: {
                            if (playbackType == 0 && landscape == 0) {
                                DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodrewind"));
                                positionSeconds -= 9;
                                if (positionSeconds < 0) positionSeconds = 0;
                                timerFrozen = false;
                            } else if (player.isPlaying()) {
                                player.pause();
                            } else {
                                // A stopped or ended player goes through stopPlayer first, so
                                // flags and icon agree before play is called.
                                if (stopped) stopPlayer();
                                player.play();
                            }
                            break;
                        }
                        // Device mode: play or pause on the device with the counter frozen or
                        // unfrozen. Other modes seek forward, capped at 0.999 so that the clip
                        // does not reach its end.
                        case 4: {
                            if (playbackType == 0 && landscape == 0) {
                                if (playing) {
                                    playing = false;
                                    DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodpause"));
                                    timerFrozen = true;
                                } else {
                                    playing = true;
                                    DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodplay"));
                                    timerFrozen = false;
                                }
                                showControls(false);
                            } else {
                                player.setPosition(Math.min(0.999F, pos + RtspSettings.seekIncrementMs / player.getLength()));
                            }
                            break;
                        }
                        // Device mode: forward 9 seconds, clamped to the clip length. Other modes
                        // go to the previous file.
                        case 5: {
                            if (playbackType == 0 && landscape == 0) {
                                DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodforward"));
                                positionSeconds += 9;
                                if (positionSeconds > durationMs / framesPerSecond) {
                                    positionSeconds = durationMs / framesPerSecond;
                                }
                                timerFrozen = false;
                            } else if (mediaIndex != 0) {
                                mediaIndex--;
                                if (mediaIndex < 0) mediaIndex = 0;
                                startPlayback();
                            }
                            break;
                        }
                        // Device mode: the previous file through vodstop.
                        case 6: {
                            if (playbackType == 0 && landscape == 0) {
                                if (mediaIndex != 0) {
                                    mediaIndex--;
                                    if (mediaIndex < 0) mediaIndex = 0;
                                    DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodstop"), this::scheduleStart);
                                }
                                showControls(false);
                            } else {
                                mediaIndex--;
                                if (mediaIndex < 0) mediaIndex = 0;
                                startPlayback();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Every lift refreshes the seek bar and clears the zone, even when no action ran.
                updateSeekBar();
                touchZone = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchZone == 10) {
                    // Maps the finger to a position inside the track margins: (x - 3.375s) / (w -
                    // 6.75s), clamped to 0–1. With s 20 and w 1080, x 540 gives 472.5 / 945 = 0.5.
                    player.setPosition(Math.min(1.0F, Math.max(0.0F,
                            (touchX - AppConfig.smallSize * 3.375F) / (viewW - AppConfig.smallSize * 6.75F))));
                    updateSeekBar();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchZone = 0;
                break;
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * Returns 10 for the top strip, 1–5 for the five icon centres (cx - 2s to cx + 2s, at height -
     * 2.5s) and 0 otherwise. The strip is tested first.
     */
    int hitTestDownloadButtons(float x, float y) {
        if (seekBar == null) {
            return 0;
        }
        float barW = seekBar.getWidth();
        float cx = barW / 2.0F;
        float cy = seekBar.getHeight();
        float spacing = AppConfig.smallSize * 3;
        if (x >= 0.0F && x < barW && y >= 0.0F && y < AppConfig.smallSize * 2.0F) {
            return 10;
        }
        for (int i = 0; i < 5; i++) {
            float bx = cx + (i - 2) * spacing;
            float by = cy - AppConfig.smallSize * 2.5F;
            float r = AppConfig.smallSize * 2;
            // The radius 2s is larger than half the spacing 3s, so the circles overlap and the
            // lower index wins there.
            if (ViewUtils.distance(x, y, bx, by) < r) {
                return 1 + i;
            }
        }
        return 0;
    }

    /**
     * Same test with six centres, from cx - 3s to cx + 2s, matching the six icons drawn in device
     * mode.
     */
    int hitTestVodButtons(float x, float y) {
        if (seekBar == null) {
            return 0;
        }
        float barW = seekBar.getWidth();
        float cx = barW / 2.0F;
        float cy = seekBar.getHeight();
        float spacing = AppConfig.smallSize * 3;
        if (x >= 0.0F && x < barW && y >= 0.0F && y < AppConfig.smallSize * 2.0F) {
            return 10;
        }
        for (int i = 0; i < 6; i++) {
            float bx = cx + (i - 3) * spacing;
            float by = cy - AppConfig.smallSize * 2.5F;
            float r = AppConfig.smallSize * 2;
            if (ViewUtils.distance(x, y, bx, by) < r) {
                return 1 + i;
            }
        }
        return 0;
    }

    /**
     * Takes the channel count from the file name's second path segment, which must be "name.ext".
     * The count is the digits after the first three characters of the part before the first '_',
     * so "dir/XYZ2_0001.avi" gives 2. For a live stream, or with any other dot count, it returns
     * with the count at 1 and the views unchanged.
     */
    void updateChannelUi() {
        channelCount = 1;
        if (isLiveStream()) return;
        String[] parts = ((String) urls.get(mediaIndex)).split("/")[1].split("\\.");
        if (parts.length != 2) return;
        String[] nameParts = parts[0].split("_");
        // Names of three characters or fewer before the first '_' keep the count at 1.
        if (nameParts[0].length() > 3) {
            channelCount = AppConfig.toInt(nameParts[0].substring(3));
        }
        // A single channel hides the channel button and the front/rear and rear rows and shrinks
        // the panel to 126 dp. More than one channel shows them in a 266 dp panel with a 70 dp
        // front/rear row.
        if (channelCount <= 1) {
            channelButton.setVisibility(View.INVISIBLE);
            int newH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 126.0F, getResources().getDisplayMetrics());
            cameraPanelLayout.getLayoutParams().height = newH;
            frontRearOption.getLayoutParams().height = 0;
            frontRearOption.setVisibility(View.INVISIBLE);
            rearOption.setVisibility(View.INVISIBLE);
        } else {
            channelButton.setVisibility(View.VISIBLE);
            int newH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 266.0F, getResources().getDisplayMetrics());
            int h2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0F, getResources().getDisplayMetrics());
            cameraPanelLayout.getLayoutParams().height = newH;
            frontRearOption.getLayoutParams().height = h2;
            frontRearOption.setVisibility(View.VISIBLE);
            rearOption.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reply to the length request. It fills the name label and the duration, sets the bar maximum
     * in seconds and resets the counter, then asks the device for the camera picked by track.
     * startPlayback runs on the reply.
     */
    void onStreamLength(String response) {
        Log.d("0511", "10-2");
        Log.d("0511", response);
        String path = (String) urls.get(mediaIndex);
        String lengthParam = path.split("/")[0] + "=" + path.split("/")[1];
        // Drops the last two characters of the reply, then parses the number after the first ':'.
        // For example, "x:1800" followed by two trailing characters gives 1800.
        String trimmed = response.substring(0, response.length() - 2);
        String durationStr;
        String[] parts = DeviceController.getVideoInfoCompact(path);
        nameText.setText(parts[0].replace("/", ".") + " " + parts[2]);
        durationMs = Integer.parseInt((trimmed.split(":"))[1]);
        // Formats seconds as m:ss. 1800 / 30 = 60 gives "1:00", 1500 / 30 = 50 gives "0:50" and
        // 270 / 30 = 9 gives "0:09".
        if (durationMs / framesPerSecond > 59) {
            if (durationMs / framesPerSecond % 60 > 9) {
                durationStr = durationMs / framesPerSecond / 60 + ":" + durationMs / framesPerSecond % 60;
            } else {
                durationStr = durationMs / framesPerSecond / 60 + ":0" + durationMs / framesPerSecond % 60;
            }
        } else {
            durationStr = (durationMs / framesPerSecond > 9 ? "0:" : "0:0") + durationMs / framesPerSecond;
        }
        durationText = durationStr;
        // The bar maximum is in seconds, matching the positionSeconds value that updateSeekBar
        // sets.
        progressBar.setMax(durationMs / framesPerSecond);
        ViewUtils.setTagTextAligned(seekBar, 30, durationText, 2);
        positionSeconds = 0;
        Log.d("0511", "11");
        Log.d("leedebug", ">>>");
        // Track 1 and 2 send vodch1 and vodch2; any other track sends vodch0. Each carries the
        // same "dir=name" parameter.
        if (track == 1) {
            DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodch1", lengthParam), this::startPlayback);
        } else if (track == 2) {
            DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodch2", lengthParam), this::startPlayback);
        } else {
            DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodch0", lengthParam), this::startPlayback);
        }
        Log.d("0511", "12");
    }

    /**
     * Live: the RTSP channel count. Otherwise the channel count from loadMedia, or 1 before any
     * media has loaded.
     */
    int getChannelCount() {
        if (isLiveStream()) {
            return DeviceController.rtspChannels.size();
        }
        return streamInfo != null ? streamInfo.channelCount : 1;
    }

    /**
     * Waits 200 ms on the UI thread after a vodstop reply before starting the next request.
     */
    void scheduleStart() {
        ViewUtils.runOnUiThreadDelayed(this::requestPlayback, 200L);
    }

    /**
     * The only live-stream test in the class: no url list means live.
     */
    boolean isLiveStream() {
        return urls == null;
    }

    /**
     * Uses the current clock time, not a time taken from the media. Written to tag 40 of the
     * recording overlay.
     */
    void showRecordingStamp() {
        recordStartMillis = System.currentTimeMillis();
        recordStartDate = new Date(recordStartMillis);
        ViewUtils.setTagTextAligned(recordingOverlay, 40,
                Section.L("Recording") + " " + dateFormat.format(recordStartDate), 0);
    }

    /**
     * Starts the transfer into the temporary "__mzmz__" file with device file access on. Progress
     * is only observed through updateDownloadUi polling.
     */
    void startDownload() {
        downloadInProgress = true;
        DeviceController.setFileAccess(true);
        downloadPath = AppConfig.getDocumentFile("__mzmz__", (String) urls.get(mediaIndex)).getAbsolutePath();
        TransferManager.startDownload(DeviceController.buildStorageUrl((String) urls.get(mediaIndex)), downloadPath, null);
    }

    /**
     * Plays only when a player exists, but always shows the playing icon.
     */
    void resumePlayer() {
        if (player != null) {
            stopping = false;
            playing = true;
            player.play();
            timerFrozen = false;
        }
        playPauseButton.setImageResource(2131623945);
    }

    /**
     * Stops locally first. Live streams also switch RTSP off. Non-device modes release and finish
     * at once; device VOD sends vodstop and leaves the rest to stopAndExit.
     */
    void stopPlayback() {
        stopPlayer();
        TransferManager.setPollCount(0);
        if (isLiveStream()) {
            if (RtspSettings.sendRtspStop) {
                DeviceController.sendCommand(DeviceController.buildSetUrl(null, "rtsp_stop=1"));
            }
            DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "rtsp?off"), this::releaseAndFinish);
        }
        if (playbackType != 0 || landscape != 0) {
            releaseAndFinish();
        } else {
            DeviceController.sendCommand(DeviceController.buildCgiUrl(DeviceController.baseUrl, "vodstop"), this::stopAndExit);
        }
    }

    /**
     * Sets the media for the current index and track, then plays and unfreezes the counter.
     */
    void startPlayback() {
        loadMedia();
        resumePlayer();
    }

    // Splits the downloaded video into per-camera clips with ffmpeg
    void convertClips(int option, int durationSeconds) {
        // Output files live in the "__mzmz__" folder with suffixes _F, _R and _3CH, and the input
        // is the Videos copy. Start 0:00:00.000 and a duration of, for example, 60 seconds give
        // "-t 0:01:00.000".
        String fileName = AppConfig.getFileName((String) urls.get(mediaIndex));
        String rearName = fileName.substring(0, fileName.length() - 4) + "_R.avi";
        String threeChName = fileName.substring(0, fileName.length() - 4) + "_3CH.avi";
        File frontFile = AppConfig.getDocumentFile("__mzmz__", AppConfig.getFileName(fileName.substring(0, fileName.length() - 4) + "_F.avi"));
        File rearFile = AppConfig.getDocumentFile("__mzmz__", AppConfig.getFileName(rearName));
        File threeChFile = AppConfig.getDocumentFile("__mzmz__", AppConfig.getFileName(threeChName));
        File videoFile = AppConfig.getDocumentFile("Videos", (String) urls.get(mediaIndex));
        String zeroTime = formatTime(0L);
        String durationStr = formatTime(durationSeconds * 1000);
        String cmdStr;
        // Options 0–3, 8 and 9 write one file. 4 and 5 write front and rear from one input. 6 and
        // 7 add the third channel. With ffmpeg's -map, 0:v:N is the Nth video stream and 0:a:0 the
        // first audio stream. -c copy keeps the streams without re-encoding.
        switch (option) {
            case 0:
                cmdStr = String.format("-ss %s -i %s -t %s -map 0:v:0 -c copy %s", zeroTime, videoFile.getAbsolutePath(), durationStr,
                        frontFile.getAbsolutePath());
                break;
            case 1:
                cmdStr = String.format("-ss %s -i %s -t %s -map 0:v:1 -c copy %s", zeroTime, videoFile.getAbsolutePath(), durationStr,
                        rearFile.getAbsolutePath());
                break;
            case 2:
                cmdStr = String.format("-ss %s -i %s -t %s -map 0:a:0 -map 0:v:0 -c copy %s", zeroTime, videoFile.getAbsolutePath(),
                        durationStr, frontFile.getAbsolutePath());
                break;
            case 3:
                cmdStr = String.format("-ss %s -i %s -t %s -map 0:a:0 -map 0:v:1 -c copy %s", zeroTime, videoFile.getAbsolutePath(),
                        durationStr, rearFile.getAbsolutePath());
                break;
            case 4:
                cmdStr = String.format("-i %s -ss %s -t %s -map 0:a:0 -map 0:v:0 -c copy %s -ss %s -t %s -map 0:a:0 -map 0:v:1 -c copy %s",
                        videoFile.getAbsolutePath(), zeroTime, durationStr, frontFile.getAbsolutePath(), zeroTime, durationStr,
                        rearFile.getAbsolutePath());
                break;
            case 5:
                cmdStr = String.format("-i %s -ss %s -t %s -map 0:v:0 -c copy %s -ss %s -t %s -map 0:v:1 -c copy %s",
                        videoFile.getAbsolutePath(), zeroTime, durationStr, frontFile.getAbsolutePath(), zeroTime, durationStr,
                        rearFile.getAbsolutePath());
                break;
            case 6:
                cmdStr = String.format("-i %s -ss %s -t %s -map 0:a:0 -map 0:v:0 -c copy %s -ss %s -t %s -map 0:a:0 -map 0:v:1 -c copy %s -ss %s -t %s -map 0:a:0 -map 0:v:2 -c copy %s",
                        videoFile.getAbsolutePath(), zeroTime, durationStr, frontFile.getAbsolutePath(), zeroTime, durationStr,
                        rearFile.getAbsolutePath(), zeroTime, durationStr, threeChFile.getAbsolutePath());
                break;
            case 7:
                cmdStr = String.format("-i %s -ss %s -t %s -map 0:v:0 -c copy %s -ss %s -t %s -map 0:v:1 -c copy %s -ss %s -t %s -map 0:v:2 -c copy %s",
                        videoFile.getAbsolutePath(), zeroTime, durationStr, frontFile.getAbsolutePath(), zeroTime, durationStr,
                        rearFile.getAbsolutePath(), zeroTime, durationStr, threeChFile.getAbsolutePath());
                break;
            case 8:
                cmdStr = String.format("-ss %s -i %s -t %s -map 0:v:2 -c copy %s", zeroTime, videoFile.getAbsolutePath(), durationStr,
                        threeChFile.getAbsolutePath());
                break;
            case 9:
                cmdStr = String.format("-ss %s -i %s -t %s -map 0:a:0 -map 0:v:2 -c copy %s", zeroTime, videoFile.getAbsolutePath(),
                        durationStr, threeChFile.getAbsolutePath());
                break;
            default:
                cmdStr = String.format("-ss %s -i %s -t %s -map 0:v:0 -c copy %s", zeroTime, videoFile.getAbsolutePath(), durationStr,
                        frontFile.getAbsolutePath());
                break;
        }
        AppConfig.ignore(option, cmdStr);
        // Earlier outputs are removed first: ffmpeg does not overwrite them.
        AppConfig.deleteFile(frontFile);
        AppConfig.deleteFile(rearFile);
        AppConfig.deleteFile(threeChFile);
        // Runs ffmpeg without blocking. The callback copies the outputs to DCIM only on return
        // code 0.
        FFmpeg.executeAsync(cmdStr, (executionId, returnCode) -> copyConvertedFiles(frontFile, rearFile, threeChFile, executionId, returnCode));
    }

    /**
     * Builds the VLC media for the current state. Device VOD takes the RTSP channel at index
     * track. A url list resolves the item to a file or storage URL. Live streams use the channel
     * at mediaIndex. Nothing is set when the index is out of range.
     */
    void loadMedia() {
        Log.d("0511", "13");
        if (player == null) return;
        Media media = null;
        if (playbackType == 0 && landscape == 0) {
            if (track < DeviceController.rtspChannels.size()) {
                String camUrl = DeviceController.rtspChannels.get(track).url;
                // Replaces the URL's last character: track 0 gives 2, track 1 gives 3 and track 2
                // gives 5.
                if (track == 2) {
                    camUrl = camUrl.substring(0, camUrl.length() - 1) + (track + 3);
                } else {
                    camUrl = camUrl.substring(0, camUrl.length() - 1) + (track + 2);
                }
                media = new Media(libVlc, Uri.parse(camUrl));
                AppConfig.ignore("VLC RTSP", DeviceController.rtspChannels.get(track).url);
            }
        } else {
            if (urls != null) {
                // An index past the end is clamped to the last item.
                if (urls.size() <= mediaIndex) {
                    mediaIndex = urls.size() - 1;
                }
                String mediaUrl = (String) urls.get(mediaIndex);
                // Bare paths are tried first as an existing file, then in the Videos folder, and
                // finally as a device storage URL.
                if (!mediaUrl.startsWith("http") && !mediaUrl.startsWith("file://") && !mediaUrl.startsWith("rtsp://")) {
                    if (new File(mediaUrl).exists()) {
                        mediaUrl = "file://" + mediaUrl;
                    } else {
                        File videoFile = AppConfig.getDocumentFile("Videos", mediaUrl);
                        if (videoFile.exists()) {
                            mediaUrl = "file://" + videoFile.getAbsolutePath();
                        } else {
                            mediaUrl = DeviceController.buildStorageUrl(mediaUrl);
                        }
                    }
                }
                media = new Media(libVlc, Uri.parse(mediaUrl));
                streamInfo = new DeviceController.VideoFileName(mediaUrl);
                AppConfig.ignore("VLC HTTP/FILE", mediaUrl);
            } else if (mediaIndex < DeviceController.rtspChannels.size()) {
                media = new Media(libVlc, Uri.parse(DeviceController.rtspChannels.get(mediaIndex).url));
                AppConfig.ignore("VLC RTSP", DeviceController.rtspChannels.get(mediaIndex).url);
            }
        }
        if (media != null) {
            // Hardware decoding is enabled but not forced, so VLC can still fall back to software
            // decoding.
            media.setHWDecoderEnabled(true, false);
            // Option set: downloadOptions for local playback, realtimeOptions for landscape and
            // bufferedOptions for the rest.
            if (playbackType == 1) {
                for (String option : downloadOptions) {
                    media.addOption(option);
                }
            } else if (landscape == 1) {
                for (String option : realtimeOptions) {
                    media.addOption(option);
                }
            } else {
                for (String option : bufferedOptions) {
                    media.addOption(option);
                }
            }
            // setMedia keeps its own reference, so the local one is released right away.
            player.setMedia(media);
            media.release();
        }
    }

    /**
     * One list row. The constructor order is name, title, subtitle, so the second argument becomes
     * the title.
     */
    public class VideoItem {
        private String name;
        private String subtitle;
        private String title;

        public String getName() {
            return name;
        }
        public String getSubtitle() {
            return subtitle;
        }
        public String getTitle() {
            return title;
        }

        public VideoItem(String n, String s, String s2) {
            name = n;
            title = s;
            subtitle = s2;
        }
    }

    /**
     * Shares the activity's items list and reads activity fields (playbackType, mediaIndex, urls)
     * when it builds each row.
     */
    public class VideoListAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater = null;
        ArrayList items;

        @Override
        public VideoItem getItem(int index) {
            return (VideoItem) items.get(index);
        }
        public VideoListAdapter(Context context, ArrayList items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and its index is stored as a tag for the click
            // listener.
            View view = inflater.inflate(2131558450, null);
            view.setTag(Integer.valueOf(index));
            TextView textView = (TextView) view.findViewById(2131362175);
            TextView textView2 = (TextView) view.findViewById(2131362176);
            TextView textView3 = (TextView) view.findViewById(2131362177);
            TextView textView4 = (TextView) view.findViewById(2131362178);
            ImageView imageView = (ImageView) view.findViewById(2131362014);
            ImageView imageView2 = (ImageView) view.findViewById(2131362015);
            // Local playback shows one line with the file name and also copies that name into the
            // activity's nameText label.
            if (playbackType == 1) {
                nameText.setText(((VideoItem) items.get(index)).getName());
                textView3.setVisibility(View.VISIBLE);
                textView3.setText(((VideoItem) items.get(index)).getName());
                textView.setVisibility(View.GONE);
                textView2.setVisibility(View.GONE);
            } else {
                textView3.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView2.setVisibility(View.VISIBLE);
                textView.setText(((VideoItem) items.get(index)).getTitle());
                textView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                textView2.setText(((VideoItem) items.get(index)).getSubtitle());
                if (AppConfig.isRtlLanguage()) {
                    textView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                    textView2.setGravity(Gravity.RIGHT | Gravity.TOP);
                    textView4.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    imageView2.setRotation(-180.0F);
                }
            }
            imageView.setVisibility(View.GONE);
            // The current item gets the "Playing" label and the highlight color.
            if (mediaIndex == index) {
                textView4.setText(Section.L("Playing"));
                textView3.setTextColor(0xFF4BB5DD);
                textView.setTextColor(0xFF4BB5DD);
            } else {
                textView4.setText("");
                textView3.setTextColor(0xFF000000);
                textView.setTextColor(0xFF000000);
            }
            // Device mode colors watched items, those in the recent list, with the highlight and
            // all others black, and marks items that have a saved copy.
            if (playbackType == 0) {
                boolean watched = false;
                for (int i = 0; i < DeviceController.getRecentItems().size(); i++) {
                    if (DeviceController.getRecentItems().get(i).equals(urls.get(index))) {
                        textView3.setTextColor(0xFF4BB5DD);
                        textView.setTextColor(0xFF4BB5DD);
                        watched = true;
                        break;
                    }
                }
                String dlFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/";
                File[] downloadedFiles = new File(dlFolder).listFiles();
                if (downloadedFiles != null) {
                    for (int i = 0; i < downloadedFiles.length; i++) {
                        String fname = downloadedFiles[i].getName();
                        // Removes six characters from a saved name and adds ".avi", so
                        // "A_0001_F.avi" matches the url part after the first '/', "A_0001.avi".
                        if ((fname.substring(0, fname.length() - 6) + ".avi")
                                .equals(((String) urls.get(index)).substring(((String) urls.get(index)).indexOf("/") + 1, ((String) urls.get(index)).length()))) {
                            imageView.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
                if (!watched) {
                    textView3.setTextColor(0xFF000000);
                    textView.setTextColor(0xFF000000);
                }
            }
            // Row click: stop the local player, reset the poll count, mark the item watched and
            // switch to it through selectMedia.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer) v.getTag();
                    finished = false;
                    if (player != null) {
                        stopping = true;
                        playing = false;
                        player.stop();
                    }
                    TransferManager.setPollCount(0);
                    DeviceController.addRecentItem((String) urls.get(index));
                    selectMedia(index);
                }
            });
            return view;
        }
    }
}
