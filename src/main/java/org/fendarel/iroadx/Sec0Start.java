/*
 * Start-up screen that fades in an intro image, or a logo panel built from IntroSettings. When the
 * fade ends it loads the language, clears leftover document files and starts two independent
 * checks. The update check is either skipped or fetches an update list, then downloads missing or
 * changed files one after another behind a progress bar. The permission check requests app
 * permissions and, on denial, walks the user through alerts and the app settings. Each check sets
 * its own flag and calls proceed, which moves on only when both are set.
 */
package org.fendarel.iroadx;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import androidx.annotation.Keep;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Keep
public class Sec0Start extends Section
{
    static final int TAG_ALERT_PERMISSION = 10;
    boolean _checkedPermission;
    boolean _checkedUpdate;
    boolean _downloading;
    int _indexUpdate;
    /**
     * 0 before any second request, positive after the permissions were asked for again, and -1
     * while the user is sent to the app settings.
     */
    int _permissionCount;
    /**
     * Entries are name, URL, expected MD5 and a fourth value; _indexUpdate points at the entry
     * being downloaded.
     */
    List<String[]> _listUpdates;
    ViewGroup _vgProgress;
    ViewGroup _vgProgressBackground;
    AppConfig.TreeNode _slUpdate;

    @Override
    void alertReturned(int id, boolean okTapped, boolean dismissed)
    {
        if (id == TAG_ALERT_PERMISSION)
        {
            if (_permissionCount > 0)
            {
                // Second round: OK opens the app settings and sets -1 so that enterForeground asks
                // again on return; any other outcome closes the app.
                if (okTapped)
                {
                    _permissionCount = -1;
                    AppConfig.openAppSettings();
                }
                else _activity.finish();
            }
            else
            {
                // First round: the alert offered only Close, and closing it asks for the
                // permissions again.
                AppConfig.requestPermissions();
                _permissionCount = _permissionCount + 1;
            }
        }
    }

    @Override
    void enterForeground()
    {
        // Runs only after a trip to the app settings. Resetting to 0 means a further denial starts
        // the alert sequence over.
        if (_permissionCount < 0)
        {
            _permissionCount = 0;
            AppConfig.requestPermissions();
        }
    }

    @Override
    void init()
    {
        super.init();
        AppConfig.initialize();
        IntroSettings.load();
        _v.setBackgroundColor(0xFF000000);
        // A configured intro image replaces the generated panel of logo and company images.
        Drawable vIntroImage = AppConfig.loadDrawable(DeviceController.introImage);
        View introView;
        if (vIntroImage != null) introView = ViewUtils.addImageView(_v, vIntroImage);
        else
        {
            float barHeight = AppConfig.baseSize * IntroSettings.introCompanyHeightRatio;
            ViewGroup panel = ViewUtils.addColorPanel(_v, 0, 0, _w, _h, IntroSettings.mainBackgroundColor);
            ViewUtils.addScaledImageBitmap(panel, AppConfig.loadBitmap(DeviceController.logoImage), _cx, _cy, AppConfig.baseSize * IntroSettings.introLogoHeightRatio);
            // The company image is centred half its bar height above a bottom margin of one small
            // size.
            ViewUtils.addScaledImageBitmap(panel, AppConfig.loadBitmap(IntroSettings.companyImage), _cx, _h - AppConfig.smallSize - barHeight/2, barHeight);
            introView = panel;
        }
        introView.setAlpha(0);
        // Everything else starts once the one-second fade-in ends.
        introView.animate().alpha(1).setDuration(1000).setListener(new AnimationEndListener(() ->
        {
            AppConfig.loadLanguage();
            AppConfig.deleteFile(AppConfig.getDocumentDir("__mzmz__"));
            AppConfig.deleteDirectories(AppConfig.getDocumentsDir());
            // Update checking is skipped when already connected to a device or when
            // MultipleDevices is set.
            if (DeviceController.isConnectedToDevice() || AppConfig.getConfigBoolean("MultipleDevices", false))
            {
                _checkedUpdate = true;
                proceed();
            }
            else
            {
                // Fetch the update list and collect the files that are missing or outdated
                TransferManager.sendRequest(DeviceController.buildUpdateListUrl(null), 10, updateListText ->
                {
                    // Parsing and MD5 checks run off the UI thread; update then continues on the
                    // UI thread.
                    ViewUtils.runInBackground(() ->
                    {
                        AppConfig.writeFile(DeviceController.getUpdateFile(null, "update.ini"), updateListText);
                        _slUpdate = DeviceController.parseConfigTree(updateListText);
                        _listUpdates = new ArrayList<>();
                        for (AppConfig.TreeNode node : _slUpdate.children)
                        {
                            String aURL = DeviceController.findConfigValue(_slUpdate, node.name, "Url", null);
                            String aMD5 = DeviceController.findConfigValue(_slUpdate, node.name, "MD5", null);
                            // Items without a Url or an MD5 are skipped.
                            if ((aURL == null) || (aMD5 == null)) continue;
                            // Both the item name and the file name from the URL must be a single
                            // path component before they are used to build a file path.
                            if (!isPathComponent(node.name) || !isPathComponent(AppConfig.getFileName(aURL))) continue;
                            File fileUpdate = DeviceController.getUpdateFile(null, node.name, AppConfig.getFileName(aURL));
                            // A file is queued when it is missing or its MD5 differs from the
                            // list.
                            if (!fileUpdate.exists() || !Objects.equals(AppConfig.md5(fileUpdate), aMD5))
                                _listUpdates.add(new String[]{ node.name, aURL, aMD5, null });
                        }
                        ViewUtils.runOnUiThread(this::update);
                    });
                }, _error ->
                {
                    // A failed list request counts as a finished check, so start-up goes on
                    // without updates.
                    _checkedUpdate = true;
                    proceed();
                });
            }
            // Permissions are requested alongside the update check; permissionResult sets the
            // other flag.
            AppConfig.requestPermissions();
        }));
    }

    @Override
    void permissionResult(String[] permissions, int[] grantResults)
    {
        // The first denied permission shows the alert and stops. Its labels depend on whether this
        // is the first denial or a later one.
        for (int r : grantResults)
        {
            if (r == PackageManager.PERMISSION_DENIED)
            {
                alert(TAG_ALERT_PERMISSION, L("Please set the app permissions in order to proceed."), L((_permissionCount > 0) ? "Open Settings" : "Close"), (_permissionCount > 0) ? L("Close App") : null);
                return;
            }
        }
        // An empty result, as from a cancelled request, leaves the flag unset.
        if (grantResults.length > 0)
        {
            _checkedPermission = true;
            proceed();
        }
    }

    private static boolean isPathComponent(String name)
    {
        return (name != null) && !name.isEmpty() && !name.equals(".") && !name.equals("..")
            && (name.indexOf('/') < 0) && (name.indexOf('\\') < 0) && (name.indexOf('\0') < 0);
    }

    void proceed()
    {
        if (_checkedPermission && _checkedUpdate)
        {
            // Until "don't show again" (w1_nmi) is set, the information page comes first and readies home under it
            if (AppConfig.getPrefInt("w1_nmi") == 0) { ViewUtils.runOnUiThreadDelayed(() -> pushSectionByClass(Sec5WifiPassword.class, Transition.NONE, Sec5WifiPassword.TYPE_STARTUP), 500); return; }
            // Both pushes wait 500 ms.
            ViewUtils.runOnUiThreadDelayed(() -> pushSectionByClass(Sec1Home.class, Transition.NONE, null), 500);
        }
    }

    void update()
    {
        // Runs once per file: each finished download advances _indexUpdate and calls update again
        // on the UI thread. Once the index passes the end of the list, the update check is marked
        // done.
        if ((_listUpdates == null) || (_indexUpdate >= _listUpdates.size()))
        {
            _checkedUpdate = true;
            proceed();
            return;
        }
        // Download the next pending update file
        String[] entry = _listUpdates.get(_indexUpdate);
        // The old copy under the item's name is deleted before the new file is downloaded.
        AppConfig.deleteFile(DeviceController.getUpdateFile(null, entry[0]));
        TransferManager.startDownload(entry[1], DeviceController.getUpdateFile(null, entry[0], AppConfig.getFileName(entry[1])).getAbsolutePath(), () ->
        {
            if (entry[3] != null)
            {
                AppConfig.writeFile(DeviceController.getUpdateFile(null, "update.ini"), entry[3]);
            }
            _indexUpdate = _indexUpdate + 1;
            ViewUtils.runOnUiThread(this::update);
        });
        // The progress loop is started only once and then reschedules itself.
        if (!_downloading)
        {
            updateProgress();
        }
    }

    void updateProgress()
    {
        _downloading = true;
        int count = _listUpdates.size();
        // With nothing to download, the bar is never built.
        if (count < 1) return;
        float widthBar = _w - AppConfig.smallSize*2;
        float heightBar = AppConfig.baseSize*0.06f;
        // For example, with 4 files, index 1 and 50 of 100 bytes done, progress is min(1.5, 4) / 4
        // = 0.375 of the bar width.
        long transferred = TransferManager.getTransferredBytes();
        long total = TransferManager.getTotalBytes();
        // Files done plus the current one's share, over all files; a finished last file adds nothing more
        float progress = Math.min(_indexUpdate + ((total > 0) ? (float) transferred/total : 0), count) / count;
        // The bar views are built on the first tick along the bottom edge, with the fill starting
        // at zero width.
        if (_vgProgressBackground == null)
        {
            if (IntroSettings.uiRounded)
            {
                _vgProgressBackground = ViewUtils.addRoundedPanel(_v, AppConfig.smallSize, _h - AppConfig.smallSize*3, widthBar, heightBar, heightBar/2, IntroSettings.progressBarBackgroundColor);
                _vgProgress = ViewUtils.addRoundedPanel(_vgProgressBackground, 0, 0, 0, heightBar, heightBar/2, IntroSettings.progressBarColor);
            }
            else
            {
                _vgProgressBackground = ViewUtils.addColorPanel(_v, AppConfig.smallSize, _h - AppConfig.smallSize*3, widthBar, heightBar, IntroSettings.progressBarBackgroundColor);
                _vgProgress = ViewUtils.addColorPanel(_vgProgressBackground, 0, 0, 0, heightBar, IntroSettings.progressBarColor);
            }
        }
        int currentWidth = _vgProgress.getWidth();
        // The fill only grows: a target narrower than the current width is ignored. Otherwise any
        // running animation is replaced by one that grows from the current width over 500 ms.
        int widthToAdd = (int) (widthBar*progress) - currentWidth;
        if (widthToAdd > 0)
        {
            _vgProgress.clearAnimation();
            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    _vgProgress.getLayoutParams().width = (int) (currentWidth + widthToAdd*interpolatedTime);
                    _vgProgress.requestLayout();
                }
            };
            a.setDuration(500);
            a.setInterpolator(new LinearInterpolator());
            _vgProgress.startAnimation(a);
        }
        // Ticks every 500 ms, matching the animation length, until the last file has finished.
        if (_indexUpdate < count)
        {
            ViewUtils.runOnUiThreadDelayed(this::updateProgress, 500);
        }
    }

    /**
     * Intro appearance read from the app config, with a default for each key.
     */
    static abstract class IntroSettings
    {
        static boolean loaded;
        static boolean uiRounded;
        static float introLogoHeightRatio;
        static float introCompanyHeightRatio;
        static int mainBackgroundColor;
        static int progressBarColor;
        static int progressBarBackgroundColor;
        static String companyImage;

        static void load()
        {
            // load is called from every init, and the flag makes later calls do nothing.
            if (loaded) return;
            loaded = true;
            uiRounded = AppConfig.getConfigBoolean("UIRounded", true);
            companyImage = DeviceController.getImagePath(AppConfig.getConfig("IntroCompany"));
            mainBackgroundColor = AppConfig.getConfigColor("MainBackgroundColor", 0xFF000000);
            progressBarColor = AppConfig.getConfigColor("ProgressBarColor", 0xFF999999);
            progressBarBackgroundColor = AppConfig.getConfigColor("ProgressBarBackgroundColor", 0x40000000);
            introLogoHeightRatio = AppConfig.getConfigFloat("IntroLogoHeightRatio", 1.0f);
            introCompanyHeightRatio = AppConfig.getConfigFloat("IntroCompanyHeightRatio", 1.0f);
        }
    }
}
