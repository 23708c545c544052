/*
 * Fades an overlay view out over 500 ms as a looper task, then removes it from the window manager.
 * Before signalling completion it restores full opacity and resets its labels to default text, so
 * the same view can be shown again. Completion is signalled at once when the view is not attached.
 * Otherwise it is signalled from the animation's end or cancel callback.
 */
package com.zenrotro.speedtrap;

import android.animation.Animator;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrotro.speedtrap.threads.LooperTask;

public class OverlayRemover extends LooperTask
{
	/**
	 * The overlay may carry OverlayViews tags keyed by the alert or ceased layout id, and these
	 * decide which labels are reset.
	 */
	private View overlay;
	private WindowManager windowManager;
	
	public OverlayRemover(View overlay, WindowManager windowManager)
	{
		this.overlay = overlay;
		this.windowManager = windowManager;
	}
	
	@Override
	public void run()
	{
		// A view that was never added has nothing to fade: done at once.
		if (!ViewCompat.isAttachedToWindow(overlay))
		{
			signalDone();
			return;
		}
		try
		{
			// For an attached overlay, signalDone is called from the animation callbacks, not when
			// run returns.
			overlay.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator a)
				{
				}
				
				// Cleanup runs in this order: remove the view, restore alpha 1.0, then reset
				// labels. Any exception is swallowed, but signalDone still runs in finally.
				@Override
				public void onAnimationEnd(Animator a)
				{
					try
					{
						windowManager.removeView(overlay);
						overlay.setAlpha(1.0f);
						// An alert tag takes precedence; the ceased tag is read only when no alert
						// tag is present.
						OverlayViews alertViews = (OverlayViews)overlay.getTag(R.layout.custom_overlay_alert);
						if (alertViews != null)
						{
							TextView speedTextView = alertViews.getSignLabel();
							if (speedTextView != null)
								speedTextView.setBackgroundResource(R.drawable.generic_sign);
							TextView typeTextView = alertViews.getTextLabel();
							if (typeTextView != null)
								typeTextView.setText(R.string.lookout_post);
						}
						else
						{
							OverlayViews clearViews = (OverlayViews)overlay.getTag(R.layout.custom_overlay_ceased);
							if (clearViews != null)
							{
								TextView messageTextView = clearViews.getTextLabel();
								if (messageTextView != null)
									messageTextView.setText(R.string.ceased_alarm);
							}
						}
					}
					catch (Exception e)
					{
					}
					finally
					{
						signalDone();
					}

				}
				
				// The same cleanup as onAnimationEnd, so a cancelled fade still removes the view
				// and signals done.
				@Override
				public void onAnimationCancel(Animator a)
				{
					try
					{
						windowManager.removeView(overlay);
						overlay.setAlpha(1.0f);
						OverlayViews alertViews = (OverlayViews)overlay.getTag(R.layout.custom_overlay_alert);
						if (alertViews != null)
						{
							TextView speedTextView = alertViews.getSignLabel();
							if (speedTextView != null)
								speedTextView.setBackgroundResource(R.drawable.generic_sign);
							TextView typeTextView = alertViews.getTextLabel();
							if (typeTextView != null)
								typeTextView.setText(R.string.lookout_post);
						}
						else
						{
							OverlayViews clearViews = (OverlayViews)overlay.getTag(R.layout.custom_overlay_ceased);
							if (clearViews != null)
							{
								TextView messageTextView = clearViews.getTextLabel();
								if (messageTextView != null)
									messageTextView.setText(R.string.ceased_alarm);
							}
						}
					}
					catch (Exception e)
					{
					}
					finally
					{
						signalDone();
					}
				}
				
				@Override
				public void onAnimationRepeat(Animator a)
				{
				}
				
			});
		}
		catch (Exception e)
		{
		}
	}
}
