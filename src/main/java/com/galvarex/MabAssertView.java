/*
 * Shows a native assertion prompt with Break, Continue and Ignore buttons and routes the choice
 * back to native code. The dialog is built on the UI thread, and each button sends its own
 * prepared message. The main-looper handler then calls AssertResponse with the stored response
 * pointer.
 */
package com.galvarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class MabAssertView {

	/**
	 * Button codes sent to AssertResponse, one for each dialog button.
	 */
	static final int kBreak = 0;
	static final int kContinue = 1;
	static final int kIgnore = 2;
	
	/**
	 * Uses the activity that is current when the class first loads; it runs on the main thread and
	 * passes the view's own response_ptr.
	 */
	private static Handler handler = new Handler(MabActivity.getInstance().getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			MabAssertView o = (MabAssertView)msg.obj;
			o.AssertResponse(o.response_ptr, msg.what);
		}
	};
	
	private MabActivity activity = MabActivity.getInstance();
	private AlertDialog dialog;
	private long response_ptr;

	public native void AssertResponse(long response_ptr, int button);
	
	public MabAssertView(long response_ptr) {
		this.response_ptr = response_ptr;
	}
	
	public void Assert(final String title, final String message) {
		final MabAssertView view = this;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Message break_msg = Message.obtain();
				break_msg.setTarget(handler);
				break_msg.what = kBreak;
				break_msg.obj = view;
				
				final Message continue_msg = Message.obtain();
				continue_msg.setTarget(handler);
				continue_msg.what = kContinue;
				continue_msg.obj = view;
				
				final Message ignore_msg = Message.obtain();
				ignore_msg.setTarget(handler);
				ignore_msg.what = kIgnore;
				ignore_msg.obj = view;
					
				// The dialog keeps the builder's default cancelable setting, so dismissing it with
				// back or an outside touch sends none of the three messages.
				dialog = new AlertDialog.Builder(activity)
					.setTitle("Assert Failed: " + title)
					.setMessage(message)
					.setPositiveButton("Break", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di,int i) {
							break_msg.sendToTarget();
						}
					})
					.setNeutralButton("Continue", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di,int i) {
							continue_msg.sendToTarget();
						}
					})
					.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di,int i) {
							ignore_msg.sendToTarget();
						}
					})
					.show();
			}
		});
	}	
	
}
