/*
 * Once a fade ends, passes the task's visible flag to updateSpinner if the overlay reached zero
 * alpha, then clears the shared fading flag.
 */
package org.fendarel.iroadx;

import android.animation.Animator;

class FadeEndListener extends android.animation.AnimatorListenerAdapter
{
	final OverlayFadeTask task;

	FadeEndListener(OverlayFadeTask task)
	{
		this.task = task;
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		if (task.overlay.overlayLayout.getAlpha() == 0)
			task.overlay.updateSpinner(task.visible);
		task.overlay.fading = false;
	}
}
