/*
 * Timer step that moves the loading overlay toward its target alpha on the UI thread. A run that
 * finds no overlay only builds it: transparent, with a spinner image tagged 10. Later runs start a
 * 200 ms fade unless one is already underway, fading in while spinnerEnabled is true and out while
 * it is false. FadeEndListener clears the shared fading flag when the animation ends.
 */
package org.fendarel.iroadx;

import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.TimerTask;

class OverlayFadeTask extends TimerTask
{
	final ViewUtils.LoadingOverlay	overlay;
	final boolean					visible;

	OverlayFadeTask(ViewUtils.LoadingOverlay overlay, boolean visible)
	{
		this.overlay = overlay;
		this.visible = visible;
	}

	private void ensureOverlayCreated()
	{
		// Checked again here because runOnUiThread only posts, so later timer runs may queue this
		// twice before it executes; only the first call builds the layout.
		if (overlay.overlayLayout == null)
		{
			overlay.overlayLayout = new FrameLayout(overlay.context);
			overlay.overlayLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			overlay.overlayLayout.setBackgroundColor(0x40000000);
			ImageView image = new ImageView(overlay.context);
			image.setLayoutParams(new FrameLayout.LayoutParams(AppConfig.cellWidth, AppConfig.cellHeight));
			image.setImageResource(R.mipmap.processing);
			image.setTag(10);
			overlay.overlayLayout.addView(image);
			overlay.overlayLayout.setAlpha(0);
			overlay.parent.addView(overlay.overlayLayout);
		}
	}

	@Override
	public void run()
	{
		if (overlay.overlayLayout == null)
		{
			ViewUtils.runOnUiThread(this::ensureOverlayCreated);
			return;
		}

		// The fade touches the overlay's views, so it runs on the UI thread as well.
		ViewUtils.runOnUiThread(() ->
		{
			if (overlay.fading)
				return;

			if (overlay.overlayLayout.getAlpha() == (overlay.spinnerEnabled ? 0 : 1))
			{
				overlay.fading = true;
				if (overlay.spinnerEnabled)
					overlay.updateSpinner(visible);
				overlay.overlayLayout.animate().withLayer().alpha(overlay.spinnerEnabled ? 1 : 0)
					.setDuration(200).setListener(new FadeEndListener(this));
			}
		});
	}
}
