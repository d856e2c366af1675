/*
 * Shows a single-line text field over the activity's content and forwards edits, the Done, Next
 * and Previous keyboard actions, and loss of focus to native code on the render thread. Create
 * builds the views on the UI thread, and Remove takes them down and hides the keyboard. SetText
 * changes the text from the native side without echoing it back. set_text and before_text are
 * shared by SetText and the TextWatcher callbacks: one marks a programmatic change, the other
 * holds the text before the change.
 */
package com.galvarex;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MabUIEditableTextField implements TextWatcher,
		TextView.OnEditorActionListener, View.OnFocusChangeListener {

	private long thiz = 0;
	private MabActivity activity;

	private RelativeLayout background;

	/**
	 * Set by SetText just before it replaces the text; the afterTextChanged call that follows
	 * clears it and sends nothing to native.
	 */
	private boolean set_text;
	private String before_text;

	private MabEditText text_field;

	/**
	 * Before the keyboard handles a back key release, this treats it as losing focus, so native
	 * gets text-done; the key is still passed on to EditText.
	 */
	private class MabEditText extends EditText {

		private MabUIEditableTextField mabui_parent;

		public void SetMabUIParent(MabUIEditableTextField parent) {
			mabui_parent = parent;
		}

		public MabEditText(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {

			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_UP) {

				mabui_parent.onFocusChange(this, false);
			}

			return super.onKeyPreIme(keyCode, event);
		}
	}

	MabUIEditableTextField(long _thiz) {

		thiz = _thiz;
		activity = MabActivity.getInstance();
	}

	/**
	 * The handle is zeroed first. Callbacks already queued for the render thread read thiz when
	 * they run, so they then pass 0.
	 */
	void Destroy() {

		thiz = 0;
		if (text_field != null)
			Remove();
	}

	public void Create(final String initial_text, final int keyboard_style,
			final boolean in_place, final boolean use_next_button,
			final boolean use_prev_button) {

		final MabUIEditableTextField this_obj = this;
		activity.runOnUiThread(new Runnable() {

			public void run() {

				MabLog.msg("MabUIEditableTextField - Add to View");

				ViewGroup content_layout = activity.getContentLayout();

				background = new RelativeLayout(activity);

				// When not in place, a semi-transparent black backdrop fills the content layout,
				// and because it is clickable it takes touches aimed at views beneath it.
				if (in_place == false) {
					background.setBackgroundColor(0xaa000000);
					background.setClickable(true);
				}

				text_field = new MabEditText(activity);
				text_field.SetMabUIParent(this_obj);

				text_field.setText(initial_text);
				text_field.setSingleLine();

				// keyboard_style 1 gives an email keyboard and 2 a phone pad; any other value
				// gives plain text. Suggestions are turned off except for the phone pad.
				int input_type = (keyboard_style == 1
						? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
						: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				if (keyboard_style == 2)
					input_type = InputType.TYPE_CLASS_PHONE;

				text_field.setInputType(input_type);

				int ime_options = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
				// The next and previous navigation flags are added only on API 11 and later;
				// earlier versions get Done alone.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					MabLog.msg("MabUIEditableTextField - Running Api 11 Code");
					
					if(use_next_button)
					{
						MabLog.msg("MabUIEditableTextField - Add Next flag");
						ime_options |= EditorInfo.IME_FLAG_NAVIGATE_NEXT;
					}
					
					if(use_prev_button)
					{
						MabLog.msg("MabUIEditableTextField - Add Prev flag");
						ime_options |= EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS;
					}
				}
				
				text_field.setImeOptions(ime_options);

				// In place, the text is drawn fully transparent and with no caret, so the field
				// takes input while showing nothing of its own.
				if (in_place == true) {
					text_field.setTextColor(0x00000000);
				} else {
					text_field.setTextColor(0xffffffff);
				}

				text_field.setCursorVisible(!in_place);
				text_field.setTextSize(32);
				text_field.setBackgroundDrawable(null);
				text_field.setTypeface(Typeface.create("Helvetica",
						Typeface.NORMAL));
				text_field.addTextChangedListener(this_obj);
				text_field.setOnEditorActionListener(this_obj);
				text_field.setOnFocusChangeListener(this_obj);
				text_field.setEnabled(true);

				// Add the background
				RelativeLayout.LayoutParams layout_def = new RelativeLayout.LayoutParams(
						android.widget.RelativeLayout.LayoutParams.FILL_PARENT,
						android.widget.RelativeLayout.LayoutParams.FILL_PARENT);

				// Set the field in the middle
				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
						android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

				params.addRule(RelativeLayout.CENTER_IN_PARENT);

				background.addView(text_field, params);
				content_layout.addView(background, layout_def);

				// After 100 ms the field takes focus and gets a synthetic tap at its origin, as a
				// real tap would give. The null check covers a Remove that ran during the delay.
				text_field.postDelayed(new Runnable() {

					public void run() {

						if (text_field != null) {

							text_field.requestFocus();

							MotionEvent down = MotionEvent.obtain(
									SystemClock.uptimeMillis(),
									SystemClock.uptimeMillis(),
									MotionEvent.ACTION_DOWN, 0, 0, 0);

							MotionEvent up = MotionEvent.obtain(
									SystemClock.uptimeMillis(),
									SystemClock.uptimeMillis(),
									MotionEvent.ACTION_UP, 0, 0, 0);

							text_field.dispatchTouchEvent(down);
							text_field.dispatchTouchEvent(up);

							// Puts the caret after the text, which SetText may have changed since.
							text_field.setSelection(text_field.length());
						}
					}
				}, 100);
			}
		});
	}

	public void Remove() {

		// This check runs on the calling thread. The runnable checks again, because another Remove
		// queued earlier may already have cleared the field.
		if (text_field == null)
			return;

		final MabUIEditableTextField this_obj = this;
		activity.runOnUiThread(new Runnable() {

			public void run() {

				MabLog.msg("MabUIEditableTextField - Remove");
				if (text_field != null) {

					ViewGroup content_layout = activity.getContentLayout();
					content_layout.removeView(background);
					text_field.removeTextChangedListener(this_obj);
					text_field.setOnEditorActionListener(null);
					// With the field gone, SetText returns at once and GetText returns an empty
					// string.
					text_field = null;

					InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);

					if (imm != null) {
						imm.hideSoftInputFromWindow(content_layout.getWindowToken(), 0);
					}
				}
			}
		});
	}

	public void SetText(final String text) {

		if (text_field == null)
			return;

		// Text equal to the current text is skipped, so it fires no change event. Otherwise
		// set_text is raised on the UI thread just before the change, so afterTextChanged does not
		// report it back.
		if (text_field.getText().toString().equals(text) == false) {

			MabLog.msg("MabUIEditableTextField - Set Text - " + text
					+ " before:" + before_text);
			activity.runOnUiThread(new Runnable() {
				public void run() {

					// A Remove that ran first has dropped the field.
					if (text_field == null)
						return;
					before_text = text;
					set_text = true;
					text_field.setTextKeepState(text);
				}
			});
		}
	}

	/**
	 * Reads on the calling thread. It returns an empty string before Create's runnable has run and
	 * after Remove.
	 */
	public String GetText() {

		MabLog.msg("MabUIEditableTextField - Get Text");
		if (text_field == null)
			return "";

		return text_field.getText().toString();
	}

	@Override
	public void afterTextChanged(Editable arg) {

		// before_text holds the text captured in beforeTextChanged; kept here, as the render
		// thread may run after later edits.
		final String before = before_text;
		final String current_text = text_field.getText().toString();

		// For example, SetText("abc") raises the flag, and the change it causes only clears it. A
		// user then typing "d" reports before "abc", current "abcd".
		if (set_text) {
			set_text = false;
		} else {
			MabLog.msg("MabUIEditableTextField - Text Changed before:"
					+ before_text + " current:" + current_text);
			activity.runOnRenderThread(new Runnable() {
				public void run() {
					nativeTextChanged(thiz, before, current_text);
				}
			});
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

		before_text = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Only Done, Next and Previous return true, which tells the editor the action was handled;
		// other ids return false.
		boolean result = false;

		MabLog.msg("MabUIEditableTextField - Editor Action");
		
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			activity.runOnRenderThread(new Runnable() {
				public void run() {
					nativeTextDone(thiz);
				}
			});

			result = true;
		}
		
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			activity.runOnRenderThread(new Runnable() {
				public void run() {
					nativeTextGotoNext(thiz);
				}
			});
			
			result = true;
		}
		
		if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
			activity.runOnRenderThread(new Runnable() {
				public void run() {
					nativeTextGotoPrevious(thiz);
				}
			});

			result = true;
		}

		return result;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		// Any loss of focus, including the back key routed from MabEditText, counts as finishing
		// and sends text-done. Gaining focus sends nothing.
		if (hasFocus == false)
			activity.runOnRenderThread(new Runnable() {
				public void run() {
					nativeTextDone(thiz);
				}
			});
	}

	private native void nativeTextChanged(long thiz, String before,
			String current);

	private native void nativeTextDone(long thiz);
	
	private native void nativeTextGotoNext(long thiz);
	
	private native void nativeTextGotoPrevious(long thiz);
}
