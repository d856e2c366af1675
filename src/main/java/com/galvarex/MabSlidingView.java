/*
 * A full-screen layout that is shown by adding it to the activity's ViewFlipper and flipping to
 * it, and hidden by removing it; both steps run on the UI thread. A static field tracks the view
 * shown last, and only that view takes a back press, which hides it.
 */
package com.galvarex;

import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

public class MabSlidingView extends RelativeLayout {

	/**
	 * Shared by all instances. show sets it, and hide clears it only if it still points at the
	 * view being hidden.
	 */
	private static MabSlidingView visible_view = null;

	private boolean is_showing = true;

	public static MabSlidingView getVisibleView() {
		return visible_view;
	}

	public boolean isShowing() {
		return is_showing;
	}

	public MabSlidingView() {
		super(MabActivity.getInstance());
	}

	public void show() {

		MabLog.msg("SlidingView.show");
		final MabActivity activity = MabActivity.getInstance();
		activity.runOnUiThread(new Runnable() {
			public void run() {

				ViewFlipper flipper = activity.getViewFlipper();
				// indexOfChild returns -1 when the view is not yet a child, so repeated show calls
				// add it only once.
				if (flipper.indexOfChild(MabSlidingView.this) == -1) {
					flipper.addView(MabSlidingView.this);
				}

				visible_view = MabSlidingView.this;
				is_showing = true;

				flipper.setDisplayedChild(flipper.indexOfChild(MabSlidingView.this));
			}
		});
	}

	public void hide() {

		MabLog.msg("SlidingView.hide");
		final MabActivity activity = MabActivity.getInstance();
		activity.runOnUiThread(new Runnable() {
			public void run() {

				MabLog.msg("SlidingView remove");
				ViewFlipper flipper = activity.getViewFlipper();
				// Cleared, so a later back press is no longer taken by this hidden view.
				if (visible_view == MabSlidingView.this)
					visible_view = null;
				flipper.removeView(MabSlidingView.this);
				is_showing = false;
			}
		});
	}

	public void onBackPressed(MabEventMessage<Void> event) {
		
		if(visible_view == this && !event.wasAbsorbed()) {
			event.absorbMessage();
			hide();
		}
	}
}
