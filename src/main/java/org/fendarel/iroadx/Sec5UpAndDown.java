/*
 * Shows a modal progress sheet for four flows: uploading a firmware file to the dash cam, fetching
 * firmware over FTP, downloading a list of videos, and downloading one video and then cutting one
 * camera's streams out of it with FFmpeg. init unpacks the Object[] passed as _obj, with the
 * PopupType in slot 0. helloCustom builds the scrim, card and progress bar. helloFinished starts
 * the transfer and sets _downloading. updateProgress then polls TransferManager on the UI thread,
 * redraws the label, button text and bar, and reschedules itself until _downloading is cleared by
 * close, a failure or the final success. close and closeMainPopup fade the card out before the
 * section is popped or an alert is shown.
 */
package org.fendarel.iroadx;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arthenica.mobileffmpeg.FFmpeg;

import androidx.annotation.Keep;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A section that works as an overlay popup; the fields below are shared between the UI-thread
 * ticks, the transfer callbacks and one background thread.
 */
@Keep
public class Sec5UpAndDown extends Section {
    /**
     * Holds the two progress-bar colours, read from AppConfig once per process.
     */
    abstract static class ProgressColors {
        static boolean initialized;

        static int progressColor;
        static int progressBackgroundColor;

        static void loadColors() {
            // The flag makes later sections reuse the colours already loaded rather than read the
            // config again.
            if (initialized) {
                return;
            }

            initialized = true;
            progressColor = AppConfig.getConfigColor("ProgressBarColor", 0xFF888888);
            progressBackgroundColor = AppConfig.getConfigColor("ProgressBarBackgroundColor", 0xFFDDDDDD);
        }
    }

    enum PopupType {
        FirmwareUpdate,
        FirmwareDownload,
        VideoDownload,
        VideoDownload_iroad,
        IROAD_file
    }

    /**
     * Tag of the full-width button under the bar; buttonTapped closes the popup when it sees it.
     */
    final static int TAG_BUTTON = 10;
    final static int TAG_ALERT_DISCONNECTION = 60;

    /**
     * Chosen once in init from slot 0 of _params; every later switch branches on it.
     */
    PopupType _type;
    ViewGroup _vgMain, _vgPop, _vgProgress;
    TextView _labelTitle, _labelProgress, _labelButton;
    Object[] _params;
    /**
     * Keeps the updateProgress poll loop rescheduling; each tick re-reads it before posting the
     * next one.
     */
    volatile boolean _downloading;

    /**
     * The local firmware file whose absolute path is uploaded in helloFinished (FirmwareUpdate
     * only).
     */
    File _fileParam;

    /**
     * Set before an FFmpeg job starts so a later tick does not launch a second one; the
     * FFmpeg(type, lengthSec) callback clears it again.
     */
    boolean _is_ffmpeg;
    /**
     * True when the target clip is already in the Videos folder, so no download runs and
     * updateProgress goes straight to the FFmpeg step.
     */
    boolean _file_exists;
    List<String> _listUrls, _listFilenames;
    /**
     * _currentVideo indexes both _listUrls and _listFilenames, so the two lists must be the same
     * length and in the same order.
     */
    int _currentVideo, _lengthSec, _ch;
    String _pathLocal;
    /**
     * _failed marks a user cancel; _audio selects the FFmpeg variants that also map the audio
     * stream.
     */
    boolean _failed, _audio;

    /**
     * Position in _listUpdates; it advances only in the startDownload callback of the firmware
     * list.
     */
    int _indexUpdate;
    AppConfig.TreeNode _slUpdate;
    List<String[]> _listUpdates;
    /**
     * Firmware-download stage: 0 before the FTP fetch starts, 10 once it has been launched.
     */
    int _step;
    volatile boolean _succeeded;

    String localFwPath;
    String fwFileName;
    String _deviceCode;

    String _modelType;

    /**
     * Simulated firmware percentage from 0 to 100 that drives the bar instead of byte counts.
     */
    long firmwareProgress = 0;

    /**
     * Unpacks _params by type. For example, the FirmwareDownload device name "AB_CD_EF" gives
     * _deviceCode "AB_CD", and a name with no "_" would throw on index 1.
     */
    @Override
    void init() {
        super.init();

        ProgressColors.loadColors();
        _params = (Object[]) _obj;

        _type = (PopupType) _params[0];

        switch (_type) {
            case FirmwareUpdate:
                _fileParam = (File) _params[1];
                break;

            case VideoDownload: {
                _currentVideo = 0;
                _listUrls = (List<String>) _params[1];
                _listFilenames = (List<String>) _params[2];
                // The first tick comes before helloFinished starts the download: it must not read an
                // earlier transfer's end (a saved clip's) as this list's first file.
                TransferManager.stopCurrent(null);
            } break;

            case VideoDownload_iroad: {
                _is_ffmpeg = false;
                _file_exists = false;
                _currentVideo = 0;
                _listUrls = (List<String>) _params[1];
                _listFilenames = (List<String>) _params[2];
                // For this type, slot 3 is a length handed to ffmpeg(type, lengthSec) as seconds,
                // and slot 4 is the channel, where 0 means front.
                _lengthSec = (int) _params[3];
                _ch = (int) _params[4];
            } break;

            case FirmwareDownload: {
                // Without the extra parameters, _deviceCode, _modelType, localFwPath and fwFileName stay
                // null.
                if (_params.length > 1) {
                    String deviceName = (String) _params[1];
                    String _device = deviceName.split("_")[0];
                    String _model = deviceName.split("_")[1];
                    _deviceCode = _device + "_" + _model;

                    _modelType = (String) _params[2];
                    localFwPath = (String) _params[3];
                    fwFileName = (String) _params[4];
                }
            } break;

            default:
                break;
        }
    }

    /**
     * Closes the popup for the download types; it ignores back during FirmwareUpdate. It returns
     * true for every type.
     */
    @Override
    boolean backTapped() {
        switch (_type) {
            case FirmwareDownload:
                close();
                break;
            case VideoDownload_iroad:
            case VideoDownload:
                // Ends the file-access mode that downloadVideo turned on before the popup closes.
                DeviceController.setFileAccess(false);

                close();
                break;
            case FirmwareUpdate:
                break;
        }

        return true;
    }

    /**
     * All three download types close on TAG_BUTTON. FirmwareUpdate offers no button, so taps are
     * ignored.
     */
    @Override
    void buttonTapped(View v) {
        switch (_type) {
            case FirmwareDownload:
            case VideoDownload:
            case VideoDownload_iroad:
                // Every view sent here must carry an Integer tag, or the unboxing throws.
                int tag = (Integer) v.getTag();

                if (tag == TAG_BUTTON) {
                    close();
                }
                break;

            case FirmwareUpdate:
                break;
        }

    }

    /**
     * Lays out the card top-down, summing heights into y. The final y is both the card height and
     * the centring offset: with _h 1000 and y 400, the card's top sits at 300.
     */
    @Override
    void helloCustom() {
        _v.setKeepScreenOn(true);

        // The card is the section width less two small margins, scaled by uiScale; pm sets the bar
        // thickness (2 * pm) and its corner radius.
        int w = (int) ((_w - 2 * AppConfig.smallSize) * AppConfig.uiScale);
        int h = (int) (1.5f * AppConfig.smallSize);
        int h2, y, pm = (int) (0.06f * AppConfig.baseSize);

        // The scrim fades in from alpha 0. closeMainPopup later tests that alpha to decide whether
        // a fade-out is needed.
        _vgMain = ViewUtils.addColorPanel(_v, 0, 0, _w, _h, SheetTheme.scrimColor);
        _vgMain.setAlpha(0);
        _vgMain.animate().withLayer().alpha(1).setDuration(200);

        _vgPop = new RelativeLayout(_activity);
        if (SheetTheme.rounded) {
            _vgPop.setBackground(
                    ViewUtils.createCornerDrawable(SheetTheme.backgroundColor, 15));
        } else {
            _vgPop.setBackgroundColor(SheetTheme.backgroundColor);
        }

        switch (_type) {
            case FirmwareUpdate:
                _labelProgress = ViewUtils.addSingleLineText(_vgPop,
                        L("Updating firmware…"), w / 2f, h,
                        AppConfig.textSize, SheetTheme.titleColor, Gravity.CENTER_HORIZONTAL);

                y = h + ViewUtils.getViewBottom(_labelProgress);

                if (SheetTheme.rounded) {
                    ViewGroup vgp = ViewUtils.addRoundedPanel(_vgPop, h, y, w - 2 * h, 2 * pm, pm / 2f, 0xffeeeff1);
                    // The inner bar starts at width 0 inside the full-width track; updateProgress
                    // animates its width to ratio × track width.
                    _vgProgress = ViewUtils.addRoundedPanel(vgp, 0, 0, 0, 2 * pm, pm / 2f, ProgressColors.progressColor);
                    y = ViewUtils.getViewBottom(vgp);
                } else {
                    ViewGroup vgp = ViewUtils.addColorPanel(_vgPop, h, y, w - 2 * h, 2 * pm, 0xffeeeff1);
                    _vgProgress = ViewUtils.addColorPanel(vgp, 0, 0, 0, 2 * pm, ProgressColors.progressColor);
                    y = ViewUtils.getViewBottom(vgp);
                }
                y += (int) (1.3f * h);
                break;

            case VideoDownload:
            case FirmwareDownload:
                h2 = AppConfig.textSize + 2 * AppConfig.smallSize;
                int margin = (int) (1.5f * AppConfig.smallSize);

                _labelTitle = ViewUtils.addSingleLineText(_vgPop,
                        _type == PopupType.FirmwareDownload ? L("Firmware Download") : "",
                        w / 2f, margin, AppConfig.textSize, SheetTheme.titleColor, Gravity.CENTER_HORIZONTAL);
                y = margin + ViewUtils.getViewBottom(_labelTitle);

                _labelProgress = ViewUtils.addTextViewWithLineSpacing(_vgPop, "", w / 2f, y,
                        AppConfig.textSize, w - 2 * AppConfig.smallSize,
                        SheetTheme.titleColor, Gravity.CENTER_HORIZONTAL);
                y = margin + ViewUtils.getViewBottom(_labelProgress);

                if (SheetTheme.rounded) {
                    ViewGroup vgp = ViewUtils.addRoundedPanel(_vgPop, AppConfig.smallSize, y, w - 2 * AppConfig.smallSize, 2 * pm, pm / 2f, 0xffeeeff1);
                    _vgProgress = ViewUtils.addRoundedPanel(vgp, 0, 0, 0, 2 * pm, pm / 2f, ProgressColors.progressColor);
                    y = ViewUtils.getViewBottom(vgp);
                } else {
                    ViewGroup vgp = ViewUtils.addColorPanel(_vgPop, AppConfig.smallSize, y, w - 2 * AppConfig.smallSize, (float) (2 * pm), 0xffeeeff1);
                    _vgProgress = ViewUtils.addColorPanel(vgp, 0, 0, 0, 2 * pm, ProgressColors.progressColor);
                    y = ViewUtils.getViewBottom(vgp);
                }
                y += margin;

                ViewUtils.addColorPanel(_vgPop, 0, y,
                        w, SheetTheme.dark ? h2 : AppConfig.densityScale,
                        SheetTheme.dark ? SheetTheme.okButtonColor : SheetTheme.separatorColor);
                _labelButton = ViewUtils.addSingleLineText(_vgPop, "", w / 2f, AppConfig.smallSize + y,
                        AppConfig.textSize, SheetTheme.buttonTextColor, Gravity.CENTER_HORIZONTAL);
                // buttonTapped closes on TAG_BUTTON.
                ViewUtils.addButton(_vgPop, TAG_BUTTON, 0, y, w, h2, 0, this, true);
                y += h2;

                // _downloading is still false here, so this call only paints the initial text and
                // does not start the poll loop.
                updateProgress();
                break;

            case VideoDownload_iroad:
                h2 = AppConfig.textSize + 2 * AppConfig.smallSize;
                margin = (int) (1.5f * AppConfig.smallSize);

                _labelTitle = ViewUtils.addSingleLineText(_vgPop,
                        _type == PopupType.FirmwareDownload ? L("Firmware Download") : "",
                        w / 2f, margin, AppConfig.textSize, SheetTheme.titleColor, Gravity.CENTER_HORIZONTAL);
                y = margin + ViewUtils.getViewBottom(_labelTitle);

                _labelProgress = ViewUtils.addTextViewWithLineSpacing(_vgPop, "", w / 2f, y,
                        AppConfig.textSize, w - 2 * AppConfig.smallSize,
                        SheetTheme.titleColor, Gravity.CENTER_HORIZONTAL);
                y = margin + ViewUtils.getViewBottom(_labelProgress);

                ViewGroup vgp;
                if (SheetTheme.rounded) {
                    vgp = ViewUtils.addRoundedPanel(_vgPop, AppConfig.smallSize, y, w - 2 * AppConfig.smallSize, 2 * pm, pm / 2f, 0xffeeeff1);
                    _vgProgress = ViewUtils.addRoundedPanel(vgp, 0, 0, 0, 2 * pm, pm / 2f, ProgressColors.progressColor);
                    y = ViewUtils.getViewBottom(vgp);
                } else {
                    vgp = ViewUtils.addColorPanel(_vgPop, AppConfig.smallSize, y, w - 2 * AppConfig.smallSize, (float) (2 * pm), 0xffeeeff1);
                    _vgProgress = ViewUtils.addColorPanel(vgp, 0, 0, 0, 2 * pm, ProgressColors.progressColor);
                    y = ViewUtils.getViewBottom(vgp);
                }

                // Mirrors the bar's track for right-to-left languages so the bar fills from the
                // right.
                if (AppConfig.isRtlLanguage()) {
                    vgp.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                }

                y += margin;

                ViewUtils.addColorPanel(_vgPop, 0, y,
                        w, SheetTheme.dark ? h2 : AppConfig.densityScale,
                        SheetTheme.dark ? SheetTheme.okButtonColor : SheetTheme.separatorColor);
                _labelButton = ViewUtils.addSingleLineText(_vgPop, "", w / 2f, AppConfig.smallSize + y,
                        AppConfig.textSize, SheetTheme.buttonTextColor, Gravity.CENTER_HORIZONTAL);
                ViewUtils.addButton(_vgPop, TAG_BUTTON, 0, y, w, h2, 0, this, true);
                y += h2;

                // Takes the first three characters of the second "/" segment of the filename. For
                // example, "X/PHL0001.avi" gives "PHL". A name without "/" or with a shorter
                // segment would throw.
                String _rec_mode = _listFilenames.get(_currentVideo).split("/")[1].substring(0, 3);
                // These four prefixes skip the audio question and always use the video-only FFmpeg
                // variants; every other prefix asks first, and alertReturned continues the flow.
                if (_rec_mode.equals("PHL") || _rec_mode.equals("HLP") ||
                        _rec_mode.equals("LAP") || _rec_mode.equals("DHL")) {

                    _audio = false;

                    // An existing copy in Videos skips the download. The updateProgress call then
                    // sees _file_exists and starts FFmpeg at once.
                    if (AppConfig.getDocumentFile("Videos", _listFilenames.get(_currentVideo)).exists()) {
                        _file_exists = true;
                        updateProgress();
                    } else {
                        downloadVideo();

                        updateProgress();
                    }
                } else {
                    alert(0, L("Do you want to include audio?"), L("Yes"), L("No"));
                }
                break;

            default:
                y = h;
                break;
        }

        _vgPop.setX((_w - w) / 2f);
        _vgPop.setY((_h - y) / 2f);

        _vgPop.setScaleX(1.1f);
        _vgPop.setScaleY(1.1f);
        _vgPop.setAlpha(0);

        _v.addView(_vgPop, w, y);

        // The HELLO end listener is what leads to helloFinished, so no transfer starts until the
        // card has finished appearing.
        _vgPop.animate().withLayer().scaleX(1).scaleY(1).alpha(1).setDuration(200).setInterpolator(new DecelerateInterpolator()).setListener(new AnimationEndListener(AnimationKind.HELLO));
    }

    /**
     * Sets _downloading before starting the transfer so the closing updateProgress call begins the
     * poll loop. VideoDownload_iroad starts nothing here because its download was already begun in
     * helloCustom or alertReturned.
     */
    @Override
    void helloFinished() {
        _downloading = true;

        switch (_type) {
            case FirmwareUpdate:
                // The upload's completion callback comes off the UI thread, so close is posted
                // back to it; close then reads whether the device accepted the upload.
                TransferManager.startUpload(DeviceController.buildStorageUrl(AppConfig.getConfigString("UploadUrlFirmware", "")), _fileParam.getAbsolutePath(), new TransferManager.TransferThread.OnFinish() {
                    @Override
                    public void onFinished() {
                        ViewUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                close();
                            }
                        });
                    }
                });
                break;
            case VideoDownload:
                downloadVideo();
                break;
            case FirmwareDownload:
                processFirmwareDownload();
                break;
            case VideoDownload_iroad:
                break;
        }

        updateProgress();
    }

    /**
     * The download types run their own fade-out and end in the BYE animation; FirmwareUpdate keeps
     * the base behaviour.
     */
    @Override
    void byeCustom() {
        switch (_type) {
            case VideoDownload:
            case VideoDownload_iroad:
                closeMainPopup(null);
                break;
            case FirmwareDownload:
                closeMainPopup(null);
                break;
            case FirmwareUpdate:
                super.byeCustom();
                break;
        }
    }

    /**
     * Fades out both the scrim and the card over 200 ms. With a listener, the listener runs after
     * the fade instead of the BYE step; with none and an already transparent scrim, bye_ is called
     * at once.
     */
    void closeMainPopup(Runnable listener) {
        if (listener == null && _vgMain.getAlpha() == 0) {
            bye_();
            return;
        }

        _vgMain.animate().withLayer().alpha(0).setDuration(200);

        ViewPropertyAnimator v = _vgPop.animate().withLayer().scaleX(0.9f).scaleY(0.9f).alpha(0).setDuration(200).setInterpolator(new DecelerateInterpolator());

        if (listener != null) {
            v.setListener(new AnimationEndListener(listener));
        } else {
            v.setListener(new AnimationEndListener(AnimationKind.BYE));
        }
    }

    /**
     * Clearing _tappable and _downloading first stops further taps and ends the poll loop at its
     * next check. The download types mark _failed, so any tick still pending shows "Canceled.".
     */
    void close() {
        _tappable = false;
        _downloading = false;

        Runnable r;

        switch (_type) {
            case FirmwareDownload:
                _failed = true;

                TransferManager.cancelAll();
                r = this::pop;
                break;

            case VideoDownload:
            case VideoDownload_iroad:
                _failed = true;
                // Removes the temporary download folder, including any partial file written by
                // downloadVideo.
                AppConfig.deleteFile(AppConfig.getDocumentDir("__mzmz__"));
                r = this::pop;
                break;

            case FirmwareUpdate:
                // The accepted-upload state decides which message appears after the popup fades
                // out. On success, the device reset follows 3 s (3 × 1000 ms) later.
                if (DeviceController.isFirmwareUploadAccepted()) {
                    ViewUtils.runOnUiThreadDelayed(DeviceController::rebootDevice, 3 * 1000);
                    closeMainPopup(() ->
                            alert(0,
                                    L("Firmware update completed.|Restarting the dash cam."),
                                    L("OK")));
                    return;
                } else {
                    closeMainPopup(() ->
                            alert(0,
                                    L("Connection is unstable. Please try again later."),
                                    L("OK")));
                    return;
                }

            default:
                return;
        }

        // Only the download types reach here; pop is handed to TransferManager.stopCurrent as its
        // callback instead of being called directly.
        TransferManager.stopCurrent(r);
    }

    /**
     * A two-stage machine on _step. Stage 0 starts the FTP fetch on a worker thread; stage 10
     * walks _listUpdates one download at a time, and each finished download re-enters this method
     * on the UI thread. Nothing runs once _downloading is cleared.
     */
    void processFirmwareDownload() {
        if (!_downloading) {
            return;
        }

        switch (_step) {
            case 0:
                // _step moves to 10 before the thread starts, so updateProgress switches to the
                // percentage display on its next tick.
                _step = 10;
                final String type = AppConfig.getPrefString("last_type").equalsIgnoreCase("typeB") ? "B" : "A";

                // Builds the remote folder from the second "_" part of the stored SSID and the
                // type letter. For example, SSID "NET_X1_9" with a last_type other than "typeB"
                // gives "firmware/X1/A".
                final String folderName = "firmware/" + AppConfig.getPrefString("last_ssid").split("_")[1] + "/" + type;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File f = new File(localFwPath);
                        f.mkdirs();
                        // Plain concatenation, so localFwPath must already end with a path
                        // separator for the file to land inside the created directory.
                        localFwPath += fwFileName;
                        f = new File(localFwPath);

                        try {
                            // A failure to pre-create the file is only logged; the FTP download
                            // still runs and reports its own result.
                            f.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // These fields are written on the background thread and read by the
                        // UI-thread ticks in updateProgress. The failure's popup and alert are
                        // views, so they are handled on the UI thread.
                        if (Main.ftpClient.downloadFile(Main.ftpClient.currentDirectory() + folderName + "/" + fwFileName, localFwPath)) {
                            _succeeded = true;
                            firmwareProgress = 100;
                        } else {
                            f.delete();
                            ViewUtils.runOnUiThread(Sec5UpAndDown.this::errorFirmwareDownload);
                        }
                    }
                }).start();
                break;
            case 10:
                // A null or empty list means nothing is newer; the popup fades out into the
                // "Latest Version Installed" alert.
                if (_listUpdates == null || _listUpdates.size() < 1) {
                    _downloading = false;
                    closeMainPopup(() ->
                            alert(0, L("Latest Version Installed"), L("OK")));
                    return;
                }

                // Past the last entry: stop polling and draw one final tick.
                if (_indexUpdate >= _listUpdates.size()) {
                    _downloading = false;
                    updateProgress();
                    return;
                }

                // Each entry holds a name in slot 0, a URL in slot 1 and, in slot 3, optional
                // update.ini text written after the download.
                String[] update = _listUpdates.get(_indexUpdate);
                AppConfig.deleteFile(DeviceController.getUpdateFile(_deviceCode, update[0]));

                String url = update[1];

                TransferManager.startDownload(url, DeviceController.getUpdateFile(_deviceCode, update[0], AppConfig.getFileName(url)).getAbsolutePath(),
                        () -> {
                            if (update[3] != null) {
                                AppConfig.writeFile(DeviceController.getUpdateFile(_deviceCode, "update.ini"), update[3]);
                            }

                            _indexUpdate++;
                            ViewUtils.runOnUiThread(this::processFirmwareDownload);
                        }
                );
                break;
        }
    }

    /**
     * The _downloading check lets only the first failure show the alert, and suppresses it once
     * the user has closed the popup.
     */
    void errorFirmwareDownload() {
        if (!_downloading) {
            return;
        }

        _downloading = false;

        closeMainPopup(() ->
                alert(0,
                        L("Connection is unstable. Please try again later."),
                        L("OK")));
    }

    /**
     * Starts the download of _listUrls[_currentVideo] into the temporary folder and shows a
     * display name in the title.
     */
    void downloadVideo() {
        // This is paired with setFileAccess(false) in backTapped.
        DeviceController.setFileAccess(true);

        String _name, url = _listUrls.get(_currentVideo);
        _name = AppConfig.getFileName(url);
        // Replaces the last four characters (the extension) with a channel suffix. For example,
        // "clip.mp4" becomes "clip_F.avi" on channel 0 and "clip_R.avi" otherwise; VideoDownload
        // never sets _ch, so it always gets "_F".
        if (_ch ==0) _name = _name.substring(0, (_name.length() - 4)) + "_F.avi";
        else _name = _name.substring(0, (_name.length() - 4)) + "_R.avi";

        ViewUtils.setTextAligned(_labelTitle, _name, Gravity.CENTER_HORIZONTAL);

        _pathLocal = AppConfig.getDocumentFile("__mzmz__", _listFilenames.get(_currentVideo)).getAbsolutePath();
        // With no completion callback, the end of the transfer is seen only by updateProgress
        // polling TransferManager's state.
        TransferManager.startDownload(url, _pathLocal, null);
    }

    /**
     * Tells the user the dash cam dropped. For FirmwareUpdate and FirmwareDownload, alertReturned
     * pops the section whatever the tag.
     */
    void disconnectAlert() {
        alert(TAG_ALERT_DISCONNECTION,
                L("Dash cam has been disconnected. Returning to the home screen."),
                L("OK"));
    }

    /**
     * Acts once an alert is dismissed; the flags and parameters it gets decide only the
     * VideoDownload_iroad branch.
     */
    @Override
    void alertReturned(int tag, boolean okTapped, boolean dismissed) {
        switch (_type) {
            case FirmwareUpdate:
                // After a firmware update, the home connection is dropped and both settings
                // sections are marked to pop; the case then falls through to pop this popup too.
                DeviceController.disconnectHomeSection();

                Sec3SettingsSub sub = (Sec3SettingsSub) getSectionByClass(Sec3SettingsSub.class);

                if (sub != null) {
                    sub._shouldPop = true;
                }

                Sec3Settings set = (Sec3Settings) getSectionByClass(Sec3Settings.class);

                if (set != null) {
                    set._shouldPop = true;
                }

            case FirmwareDownload:
                pop();
                break;

            case VideoDownload_iroad:
                // The audio question was raised with tag 0, so an alert with tag 1 does not
                // continue the download flow.
                if (tag == 1) {
                    break;
                }

                // "Yes" selects the FFmpeg variants that keep the audio stream.
                _audio = okTapped ? true : false;

                if (AppConfig.getDocumentFile("Videos", _listFilenames.get(_currentVideo)).exists()) {
                    _file_exists = true;
                } else {
                    downloadVideo();
                }

                updateProgress();
                break;
            case VideoDownload:
                break;
        }
    }

    /**
     * One poll tick: it reads TransferManager's byte counts and state, picks the status and button
     * text for the type, animates the bar toward the new ratio, and reposts itself after 70 ms
     * (FirmwareDownload) or 500 ms while _downloading holds.
     */
    @SuppressLint("DefaultLocale")
    void updateProgress() {
        long tot = TransferManager.getTotalBytes(),
                cur = TransferManager.getTransferredBytes();
        String s = "", buttonS = "";
        float ratio = 0;

        switch (_type) {
            // Step 0 is the moment before processFirmwareDownload has run; step 10 shows the
            // simulated progress.
            case FirmwareDownload:
                switch (_step) {
                    case 0:
                        buttonS = L("Cancel");
                        s = L("Connecting...");
                        break;

                    case 10:
                        buttonS = (L("OK"));

                        if (_listUpdates != null) {
                            tot = _listUpdates.size();
                        }

                        // firmwareProgress runs from 0 to 100 and drives the bar directly, not the
                        // byte counts.
                        ratio = firmwareProgress / 100f;

                        if (_failed) {
                            _downloading = false;
                            buttonS = L("OK");
                            s = L("Canceled.");
                        } else if (_succeeded) {
                            _downloading = false;
                            buttonS = L("OK");
                            s = L("Latest firmware version downloaded.");
                        } else {
                            buttonS = L("Cancel");
                            s = String.format("%s%d%%", L("Downloading…"), (int) (100 * ratio));

                            // The simulated bar climbs one point per 70 ms tick and stops at 96
                            // (about 6.7 s from 0) until the worker thread sets 100 on success.
                            if (firmwareProgress < 96) {
                                firmwareProgress++;
                            }
                        }
                        break;
                }
                break;

            case VideoDownload:
            case VideoDownload_iroad:
                // For an existing file, this branch runs on every tick but starts FFmpeg only
                // once, because _is_ffmpeg is set first.
                if (_file_exists) {
                    ratio = 1;

                    buttonS = L("OK");
                    _pathLocal = AppConfig.getDocumentFile("__mzmz__", _listFilenames.get(_currentVideo)).getAbsolutePath();

                    // For the "ko" language, the message is the external-storage DCIM/IROAD path
                    // followed by the Korean-language text; every other language gets "Download
                    // complete.".
                    if(AppConfig.language.equals("ko")) s = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/ " +L("에 저장이 완료되었습니다.");
                    else s = L("Download complete.");
                    _downloading = false;

                    if (_is_ffmpeg == false) {
                        _is_ffmpeg = true;
                        // Picks the FFmpeg variant from channel and audio: 0 front only, 1 rear
                        // only, 2 front with audio, 3 rear with audio.
                        if (_ch == 0) {
                            if (_audio == false)
                                ffmpeg(0,  _lengthSec);
                            else {
                                ffmpeg(2, _lengthSec);
                            }
                        } else {
                            if (_audio == false)
                                ffmpeg(1, _lengthSec);
                            else {
                                ffmpeg(3, _lengthSec);
                            }
                        }
                    }

                } else {
                    buttonS = L("Cancel");
                    if (_failed) {
                        ratio = 0;
                        _downloading = false;
                        s = L("Canceled.");
                    } else {
                        switch (TransferManager.getTransferState()) {
                            case NONE:
                            case PENDING:
                                s = L("Connecting...");
                                break;

                            case DOWNLOADING:
                            case CONNECTED:
                                if (cur > 0) {
                                    // For example, 512 of 1024 bytes gives 0.5.
                                    ratio = cur / (float) tot;
                                }

                                if (_listUrls.size() > 1) {
                                    // The counter is built first and then appended after the
                                    // percentage, so the third of four files at 50% reads
                                    // "Downloading…50% (3/4)".
                                    s += String.format(" (%d/%d)", _currentVideo + 1, _listUrls.size());
                                }

                                s = String.format("%s%d%%%s", L("Downloading…"), (int) (100 * ratio), s);
                                break;

                            case SUCCEEDED:
                                _pathLocal = AppConfig.getDocumentFile("__mzmz__", _listFilenames.get(_currentVideo)).getAbsolutePath();
                                File fileTemp = new File(_pathLocal);
                                // Moves the finished file out of the temporary folder into Videos,
                                // under the same relative name.
                                fileTemp.renameTo(AppConfig.getDocumentFile("Videos", _listFilenames.get(_currentVideo)));

                                if(AppConfig.language.equals("ko")) s = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IROAD/ " +L("에 저장이 완료되었습니다.");
                                else s = L("Download complete.");

                                // Lists are fetched one after another: the next URL starts here,
                                // and only the last one ends polling and fills the bar.
                                if (_currentVideo < _listUrls.size() - 1) {
                                    _currentVideo++;
                                    downloadVideo();
                                } else {
                                    _downloading = false;
                                    buttonS = L("OK");
                                    ratio = 1;
                                }

                                // Only the player's save splits the downloaded file into clips.
                                if (_type == PopupType.VideoDownload_iroad && _is_ffmpeg == false) {
                                    _is_ffmpeg = true;
                                    if (_ch == 0) {
                                        if (_audio == false)
                                            ffmpeg(0,  _lengthSec);
                                        else {
                                            ffmpeg(2, _lengthSec);
                                        }
                                    } else {
                                        if (_audio == false)
                                            ffmpeg(1, _lengthSec);
                                        else {
                                            ffmpeg(3, _lengthSec);
                                        }
                                    }
                                }
                                break;
                            case FAILED:
                                _downloading = false;
                                s = L("An error occurred while downloading.");
                                buttonS = L("OK");
                                break;
                        }
                    }
                }
                break;

            case FirmwareUpdate:
                if (cur > 0) {
                    ratio = cur / (float) tot;
                }

                s = String.format("%s..%d%%", L("Updating firmware…"), (int) (ratio * 100));
                break;
        }

        ViewUtils.setTextAligned(_labelProgress, s, Gravity.CENTER_HORIZONTAL);
        ViewUtils.setTextAligned(_labelButton, buttonS, Gravity.CENTER_HORIZONTAL);

        // fd is the width still to grow. With a 600 px track, ratio 0.5 and a 200 px bar, fd is
        // 100 and the bar animates from 200 to 300.
        final int fw = _vgProgress.getWidth(),
                fd = (int) (ratio * ((View) _vgProgress.getParent()).getWidth()) - fw;

        // Normally the bar only grows. Once a later video in the list has started, a negative fd
        // is allowed too, so the bar can shrink back as the next file begins.
        if (fd > 0 || _currentVideo > 0) {
            _vgProgress.clearAnimation();
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime,
                                                   Transformation t) {
                    _vgProgress.getLayoutParams().width = (int) (fw + fd * interpolatedTime);
                    _vgProgress.requestLayout();
                }
            };
            // The animation lasts as long as the poll interval, so each step ends just as the next
            // tick starts.
            a.setDuration(_type == PopupType.FirmwareDownload ? 70 : 500);
            a.setInterpolator(new LinearInterpolator());
            _vgProgress.startAnimation(a);
        }

        if (_downloading) {
            ViewUtils.runOnUiThreadDelayed(this::updateProgress, _type == PopupType.FirmwareDownload ? 70 : 500);
        }
    }

    /**
     * Formats milliseconds as H:MM:SS.mmm for FFmpeg; 3723004 becomes "1:02:03.004".
     */
    @SuppressLint("DefaultLocale")
    String strTimeFF(long millis) {
        return String.format("%d:%02d:%02d.%03d",
                millis / (3600 * 1000),
                (millis / (60 * 1000)) % 60,
                (millis / 1000) % 60,
                millis % 1000);
    }

    /**
     * Cuts streams from the downloaded file into the temporary folder under the same file name. On
     * a nonzero return code it retries with the next type, up to type 2, and then alerts; on
     * success the output is shared. The result is handled inside closeWaiter.
     */
    @SuppressLint("DefaultLocale")
    void ffmpeg(int type) {
        String name = AppConfig.getFileName(_pathLocal);
        File out = AppConfig.getDocumentFile("__mzmz__", name);

        // Deleting the old output first keeps a leftover file from an earlier run from getting in
        // FFmpeg's way.
        AppConfig.deleteFile(out);

        String outPath = out.getAbsolutePath(),
                start = strTimeFF(0),
                vtime = strTimeFF(_lengthSec),
                cmd;

        switch (type) {
            case 0:
                cmd = String.format("-ss %s -i %s -t %s -map 0:a -map 0:v:1 -c copy %s", start, _pathLocal, vtime, outPath);
                break;
            case 1:
                cmd = String.format("-ss %s -i %s -t %s -map 0:v:%d -c copy %s", start, _pathLocal, vtime, _ch, outPath);
                break;
            default:
                cmd = String.format("-ss %s -i %s -t %s -c copy %s", start, _pathLocal, vtime, outPath);
                break;
        }

        AppConfig.ignore(type, cmd);

        // The retry calls this method again from the callback, so the types run in order 0, 1, 2
        // until one returns 0.
        FFmpeg.executeAsync(cmd, (executionId, rc) -> closeWaiter(() -> {
            if (rc == 0) {
                String outPath0 = "/TEST/test.avi";
                File out0 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + outPath0);
                AppConfig.copyFileByPath(out.getAbsolutePath(), out0.getAbsolutePath());

                DeviceController.shareVideoFile(out);
            } else {
                if (type < 2) {
                    ffmpeg(type + 1);
                } else {
                    alert(0, L("영상 파일 저장에 실패했습니다."), L("OK"));
                }
            }
        }));
    }

    /**
     * Copies one camera's stream, and optionally audio, from the saved clip in Videos without
     * re-encoding (-c copy), limited to lengthSec. For example, 30 gives "-t 0:00:30.000". On
     * success the output is copied to DCIM/IROAD under the channel-suffixed name.
     */
    @SuppressLint("DefaultLocale")
    void ffmpeg(int type, int lengthSec) {
        File out = AppConfig.getDocumentFile("__mzmz__", AppConfig.getFileName(_pathLocal));
        File inFile = AppConfig.getDocumentFile("Videos", _listFilenames.get(_currentVideo));

        String outPath = out.getAbsolutePath(),
                start = strTimeFF(0),
                vtime = strTimeFF(lengthSec * 1000),
                cmd;

        switch (type) {
            case 0: // for Front Only Not Audio
                cmd = String.format("-ss %s -i %s -t %s -map 0:v:0 -c copy %s", start, inFile.getAbsolutePath(), vtime, outPath);
                break;
            case 1: // for Rear Only Not Audio
                cmd = String.format("-ss %s -i %s -t %s -map 0:v:1 -c copy %s", start, inFile.getAbsolutePath(), vtime, outPath);
                break;
            case 2: // for Front Only with Audio
                cmd = String.format("-ss %s -i %s -t %s -map 0:a:0 -map 0:v:0 -c copy %s", start, inFile.getAbsolutePath(), vtime, outPath);
                break;
            case 3: // for Rear Only with Audio
                String in_filename = inFile.getAbsolutePath();
                cmd = String.format("-ss %s -i %s -t %s -map 0:a:0 -map 0:v:1 -c copy %s", start, in_filename, vtime, outPath);
                break;
            default:
                cmd = String.format("-ss %s -i %s -t %s -map 0:v:0 -c copy %s", start, inFile.getAbsolutePath(), vtime, out.getAbsolutePath());
                break;
        }

        AppConfig.ignore(type, cmd);

        FFmpeg.executeAsync(cmd, (executionId, rc) -> {
            // Cleared whatever the outcome, so a later tick that finds the clip ready may start
            // FFmpeg again.
            _is_ffmpeg = false;
            if (rc == 0) {  //success
                String _name, _name0;
                File out0;
                String outPath0;

                _name0 = "/DCIM/IROAD/";
                // The DCIM/IROAD directory must exist before the copy, or the copy has nowhere to
                // write.
                AppConfig.ensureDir(Environment.getExternalStorageDirectory().getAbsolutePath() + _name0);

                _name = AppConfig.getFileName(_pathLocal);
                // Same suffix rule as downloadVideo, so the gallery copy carries the name shown in
                // the popup title.
                if(_ch ==0) _name = _name.substring(0, (_name.length()-4)) + "_F.avi";
                else _name = _name.substring(0, (_name.length()-4)) + "_R.avi";
                outPath0 = String.format("%s%s", _name0, _name);
                out0 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + outPath0);
                AppConfig.copyFileByPath(out.getAbsolutePath(), out0.getAbsolutePath());

                // notify the media scanner about the new file so that it can be added to the media library
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intent.setData(Uri.fromFile(out0));
                _activity.sendBroadcast(intent);
            }
        });
    }
}
