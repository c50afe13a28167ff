/*
 * Shows a modal loading overlay: a translucent full-screen panel fades in around a white rounded
 * box that holds the message and a spinner image. A 20 ms timer animates the spinner. dismiss
 * schedules a fade-out no sooner than one second after show. When that fade ends, Section's WAITER
 * handler calls stop, removes the dialog and runs the callback given to dismiss.
 */
package org.fendarel.iroadx;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

class LoadingDialog extends Section {
    final Runnable onOpened;
    /**
     * Set by dismiss, and run by runCallback after the fade.
     */
    Runnable pendingCallback;
    long startTime;
    String message;
    Timer spinnerTimer;

    public LoadingDialog (Runnable onOpened) {
        super();
        this.onOpened = onOpened;
    }

    private void fadeOut () {
        // Tag 10 is the outer panel built in show, and WAITER tears the dialog down when this fade
        // ends.
        _v.findViewWithTag(10).animate().withLayer().alpha(0).setListener(new AnimationEndListener(AnimationKind.WAITER));
    }

    void dismiss (Runnable callback) {
        pendingCallback = callback;
        // Keep the dialog visible for at least one second after it was shown
        long diff = Math.max(100, startTime + 1000 - System.currentTimeMillis());
        ViewUtils.runOnUiThreadDelayed(() -> fadeOut(), diff);
    }

    void runCallback () {
        if (pendingCallback != null) ViewUtils.runOnUiThread(pendingCallback);
    }

    void show () {
        int width = _w - AppConfig.smallSize * 2;
        startTime = System.currentTimeMillis();

        _v.removeAllViews();

        ViewGroup panel = ViewUtils.addColorPanel(_v, 0, 0, _w, _h, 0x90000000);
        panel.setAlpha(0);
        panel.setTag(10);
        panel.animate().withLayer().alpha(1);

        ViewGroup panel2 = ViewUtils.addRoundedPanel(panel, AppConfig.smallSize, (_h - (AppConfig.smallSize * 10)) / 2.0f, width, AppConfig.smallSize * 8, AppConfig.smallSize * 0.5f, 0xffffffff);
        ViewUtils.addSingleLineText(panel2, message, width / 2.0f, AppConfig.smallSize * 6,  AppConfig.textSize, 0xff000000, 1).setTypeface(null, Typeface.BOLD);
        ViewUtils.addScaledImageResource(panel2, R.drawable.waiting1, width / 2.0f, AppConfig.smallSize * 3, AppConfig.cellHeight).setTag(20);
        startSpinner();

        if (onOpened != null) ViewUtils.runOnUiThread(onOpened);
    }

    void startSpinner () {
        // The guard avoids a second timer, and stop resets it to null.
        if (spinnerTimer == null) {
            spinnerTimer = new Timer();
            spinnerTimer.schedule(
                new TimerTask() {
                    // Steps the spinner image in 30 degree increments and flickers its alpha
                    private void rotateIcon () {
                        // There are 12 steps per second, so time 500 gives 180 degrees; alpha
                        // cycles through 1, 0.97, 0.94 and 0.91.
                        long time = System.currentTimeMillis() % 1000;
                        View image = _v.findViewWithTag(20);
                        image.setRotation((time * 12 / 1000) * 30);
                        image.setAlpha(1 - (((time * 48 / 1000) & 3) * 0.03f));
                    }

                    @Override
                    public void run () {
                        // The change is posted because the Timer calls run on its own thread.
                        ViewUtils.runOnUiThread(() -> rotateIcon());
                    }
                }, 0, 20
            );
        }
    }

    @Override
    void stop () {
        if (spinnerTimer != null) {
            spinnerTimer.cancel();
            spinnerTimer = null;
        }
    }
}
