/*
 * Covers the section with a translucent dark panel that fades in, holding a wait image that a 20
 * ms timer spins, and fades the panel out no sooner than one second after it was shown. show
 * builds the panel (tag 10) and the image (tag 20) and starts the spinner. hideAfterMinimum stores
 * the hide callback that runPendingHide later posts, and stop cancels the spinner timer.
 */
package org.fendarel.iroadx;

import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

class WaitOverlay extends Section {

    long startTime;
    Timer spinTimer;
    final Runnable onShown;

    public WaitOverlay(Runnable onShown) { this.onShown = onShown; }

    Runnable pendingHide;

    private void hideOverlay() {
        _v.findViewWithTag(10).animate().withLayer().alpha(0f).setListener(new AnimationEndListener(AnimationKind.WAITER));
        }

    // keeps the overlay visible for at least one second
    void hideAfterMinimum(Runnable onHide) {
        pendingHide = onHide;
        WaitOverlay This = this;
        // Example: called 300 ms after show, the fade starts 700 ms later; once more than 900 ms
        // have passed it still waits the 100 ms floor.
        ViewUtils.runOnUiThreadDelayed(() -> This.hideOverlay(),
            Math.max(100, startTime + 1000 - System.currentTimeMillis()));
        }

    void runPendingHide() { if (pendingHide != null) ViewUtils.runOnUiThread(pendingHide); }

    @Override
    void stop() { if (spinTimer != null) { spinTimer.cancel(); spinTimer = null; } }

    void show() {
        startTime = System.currentTimeMillis();

        _v.removeAllViews();
        ViewGroup colorPanel = ViewUtils.addColorPanel(_v, 0, 0, _w, _h, 0x90000000);
        colorPanel.setAlpha(0f);
        colorPanel.setTag(10);
        colorPanel.animate().withLayer().alpha(1f);

        ViewUtils.addScaledImageResource(colorPanel,
            R.mipmap.wait, _w / 2f, _h / 2f, AppConfig.cellHeight)
            .setTag(20);

        startSpinner();

        if (onShown != null)
            ViewUtils.runOnUiThread(onShown);
        }

    void startSpinner() {
        // A running timer is kept, so repeated show calls do not stack timers.
        if (spinTimer != null) return;

        spinTimer = new Timer();
        spinTimer.schedule(new TimerTask() {
            // steps the spinner through 12 positions per second with a slight flicker
            private void spin() {
                long t = System.currentTimeMillis()%1000;
                long ang = (12*t/1000)*30;
                // At t = 540 ms the angle is 6 × 30 = 180 degrees, and 48 × 540 / 1000 = 25, 25 &
                // 3 = 1, so alpha is 0.97.
                long sp = (48*t/1000 & 3)*3;
                View spinner = _v.findViewWithTag(20);
                spinner.setRotation(ang);
                spinner.setAlpha(1f - 0.01f*sp);
                }
            @Override
            public void run() { ViewUtils.runOnUiThread(() -> this.spin()); }
            }, 0, 20);
        }
    }
