/*
 * Single activity that hosts every screen. onCreate builds a black full-screen container and keeps
 * it clear of the system bars. Once the container is attached, it readies the sections and pushes
 * the start section. The instance and an FtpClient are kept in static fields for use elsewhere.
 * Lifecycle events are forwarded to Section and DeviceController, and permission results with
 * request code 2222 go to whichever section is current.
 */
package org.fendarel.iroadx;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.graphics.Insets;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Suppresses the lint warning about keeping the activity in the static _activity field.
 */
@SuppressLint("StaticFieldLeak")
public class Main extends AppCompatActivity
{
    static Main _activity;
    static FtpClient ftpClient;
    /**
     * True between onResume and onPause; each callback sets it first, so the calls that follow
     * already see the new state.
     */
    static boolean _isRunning;

    static boolean isRunning()
    {
        return _isRunning;
    }

    ViewGroup _viewTop;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100: when Wi-Fi is on, the registration section is pushed with the current
        // SSID.
        if (requestCode == 100)
        {
            if (WifiConnectionManager.peekInstance().isWifiEnabled())
                Section.pushSectionByClass(Sec4Register2.class, Section.Transition.RIGHT, WifiConnectionManager.peekInstance().getSsid());
            else
            {
                switch (WifiConnectionManager.peekInstance().getScanStatus())
                {
                case "org.fendarel.iroadx.WIFI_SCAN_SUCESS":
                    break;
                case "org.fendarel.iroadx.WIFI_SCAN_FAILED":
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // A true result means a section handled Back; otherwise the default behaviour runs.
        if (Section.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The layout is forced left to right; right-to-left placement is done in code, as in the
        // button order of AlertView.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        _activity = this;
        ftpClient = new FtpClient();
        if (_viewTop != null) _viewTop.removeAllViews();
        _viewTop = new RelativeLayout(this);
        _viewTop.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _viewTop.setHapticFeedbackEnabled(true);
        _viewTop.setBackgroundColor(0xFF000000);
        _viewTop.setFocusableInTouchMode(true);

        // Keep the content clear of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(_viewTop, (v, insets) ->
        {
            Insets bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = bars.top;
            params.bottomMargin = bars.bottom;
            v.setLayoutParams(params);
            return insets;
        });

        setContentView(_viewTop);

        // Deferred with post so the sections are set up only after the container is attached to
        // the window.
        _viewTop.post(() ->
        {
            Section.readySections();
            Section.pushSectionByClass(Sec0Start.class, Section.Transition.CUSTOM, null);
        });
    }

    @Override
    protected void onPause()
    {
        _isRunning = false;
        Section.onPause();
        DeviceController.stopSession();
        super.onPause();
        // Notification 1 is cancelled both when pausing and when resuming.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        // Brightness changed by the app is restored on leaving and reapplied in onResume.
        ViewUtils.restoreBrightness();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 2222 is routed; the current section may be null.
        if (requestCode == 2222)
        {
            Section section = Section.getCurrentSection();
            if (section != null)
                section.permissionResult(permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        _isRunning = true;
        super.onResume();
        Section.onResume();
        DeviceController.startSession();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        ViewUtils.applyPendingBrightness();
    }
}
