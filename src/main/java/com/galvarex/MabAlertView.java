/*
 * Bridges native code to Android alert dialogs. Each instance holds a native listener handle and
 * builds its dialog on the UI thread. The pressed button goes back through the native
 * AlertResponse, either through the shared main-looper handler or straight from the button's own
 * click listener.
 */
package com.galvarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

public class MabAlertView {
	/**
	 * Button codes passed to AlertResponse: kButton0 for the single or negative button, kButton1
	 * for the positive button when two are shown.
	 */
	static final int kButton0 = 0;
	static final int kButton1 = 1;
	static final int kButton2 = 2;
	
	/**
	 * Bound to the main looper of the activity that is current when this class first loads, so an
	 * instance must exist by then; each message carries the originating view in obj and the button
	 * code in what.
	 */
	private static Handler handler = new Handler(MabActivity.getInstance().getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			MabAlertView o = (MabAlertView)msg.obj;			
			o.AlertResponse(o.listener, msg.what);
		}
	};
	
	private MabActivity activity = MabActivity.getInstance();
	private AlertDialog dialog;
	/**
	 * Native handle handed back unchanged with every response.
	 */
	private long listener;

	public native void AlertResponse(long listener, int button);
	
	public MabAlertView(long listener) {
		this.listener = listener;
	}
	
	/**
	 * Shows a one-button dialog that cannot be cancelled and stays open after clicks, so each
	 * click reports kButton0 again while it remains on screen.
	 */
	public void DisplayAlways(final String title, final String message, final String button_text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(button_text, null)
					.show();

				//! overwrite the default listener for the positive button - so we can have the dialog not automatically dismiss
				Button oButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

				// The listener is swapped after show(), once the dialog has created its buttons.
				if (oButton != null)
				{
					oButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view)
						{
							//! this makes the click go through to the c++ code
							AlertResponse(listener, kButton0);
						}
					});
				}
			}
		});
	}

	public void Display(final String title, final String message, final String button_text, final String button_text2) {
		final MabAlertView view = this;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Both buttons share this one message, which carries kButton0; the second button
				// (button_text2) sets kButton1 on it.
				final Message button_msg = Message.obtain();
				button_msg.setTarget(handler);
				button_msg.what = kButton0;
				button_msg.obj = view;
				
				// A null button_text2 selects the one-button layout, where button_text becomes the
				// positive button but still reports kButton0.
				if (button_text2 != null) {
					dialog = new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(button_text2, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface di,int i) {
								button_msg.what = kButton1;
								button_msg.sendToTarget();
							}
						})
						.setNegativeButton(button_text, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface di,int i) {
								button_msg.sendToTarget();
							}
						})
						.show();
				} else {
					dialog = new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(button_text, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface di,int i) {
								button_msg.sendToTarget();
							}
						})
						.show();
				}
			}
		});
	}
	
	/**
	 * Display builds the dialog asynchronously on the UI thread, so this returns false until that
	 * runnable has run.
	 */
	public boolean Visible() {
		if (dialog != null) {
			return dialog.isShowing();
		}
		else
		{
			return false;
		}
	}
	
}
