package com.galvarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

//
//	SIFAlertView class is used to handle the alert messages - essentially an AlertDialog but 
//	allows the call to come from the render thread as a normal message box would
//

public class SIFAlertView {

	//
	//	handler for when the players interact with the dialog
	//

	static final int				kPositiveClick				= 0;
	/**
	 * Request and click codes overlap: kAlertRequest equals kPositiveClick (0), and kOKRequest
	 * equals kNegativeClick (1). They never collide because requests go to RequestHandler and
	 * clicks to _Handler. Changing kPositiveClick also moves kAlertRequest.
	 */
	static final int				kAlertRequest				= SIFAlertView.kPositiveClick;
	static final int				kOKRequest					= 1;
	static final int				kNegativeClick				= 1;
	static final int				kTwoButtonAlertRequest		= 2;
	static final int				kMessageRequest				= 3;
	static final int				kDismissRequest				= 4;
	static final int				kAssertRequest				= 5;

	// main handler used for alerts - specific storage for the Alert request

	private static Handler			_Handler						= new Handler()
	{

		// Bound to the Looper of the thread that loads this class; click messages arrive here only
		// after a button press.
		@Override
		public void handleMessage(Message msg)
		{
			// assert dialogs report through their own native callback
			if (msg.obj == "assert")
			{
				// Assert responses go to native directly on this thread. All other responses are
				// posted to the render thread below.
				nativeAssertAlertViewResponse(msg.what);
			} else
			{
				if (msg.what == kPositiveClick)
				{
					MabLog.msg("Positive click: " + msg.obj);
				} else if (msg.what == kNegativeClick)
				{
					MabLog.msg("Negative click");
				}

				MabLog.msg("Alert messy " + msg.what + ", " + msg.obj);

				// Negative clicks carry no obj, so the native side gets a null string for them.
				final String affirmativeMessage = (String) msg.obj;
				final int click = msg.what;

				MabActivity.getInstance().runOnRenderThread(new Runnable()
				{
					@Override
					public void run()
					{
						nativeAlertViewResponse(click, affirmativeMessage);
					}
				});
			}
		}
	};

	public class RequestObject
	{
		public String	title;
		public String	message;
		public String	affirmative_message;
		public String	accept_button;
		public String	cancel_button;
	}

	//
	//	Instance controller
	//

	class RequestHandler extends Handler
	{
		// will handle each of the requests for specific alerts
		@Override
		public void handleMessage(Message msg)
		{
			// Every message is cast before dispatch, so obj must be a RequestObject or null.
			// Unknown what values are ignored.
			RequestObject obj = (RequestObject) msg.obj;

			if (msg.what == kAlertRequest)
			{
				_Alert(obj.title, obj.message, obj.affirmative_message);
			} else if (msg.what == kOKRequest)
			{
				_OK(obj.title, obj.message, obj.affirmative_message);
			} else if (msg.what == kTwoButtonAlertRequest)
			{
				_TwoButtonAlert(obj.title, obj.message, obj.accept_button, obj.cancel_button, obj.affirmative_message);
			} else if (msg.what == kMessageRequest)
			{
				_Message(obj.title, obj.message);
			} else if (msg.what == kAssertRequest)
			{
				_Assert(obj.message);
			} else if (msg.what == kDismissRequest)
			{
				_Dismiss();
			}
		}
	}

	/**
	 * Set only by getInstance(). Until then, and after CleanUp(), the static Alert, OK and other
	 * helpers drop their requests.
	 */
	static SIFAlertView				av								= null;

	/**
	 * Created with the instance, so dialogs are built on the thread whose Looper was current when
	 * getInstance() first ran. The Request methods post to it and may be called from any thread.
	 */
	private RequestHandler			mRequestHandler					= new RequestHandler();
	private AlertDialog				mCurrentDialog;
	/**
	 * Captured once; every later dialog uses the activity that existed when the singleton was
	 * created.
	 */
	private MabActivity				mActivity						= MabActivity.getInstance();


	//
	//	Constructor for the instance (singleton)
	//

	private SIFAlertView()
	{
	}

	public static synchronized SIFAlertView getInstance()
	{
		if (av == null)
		{
			av = new SIFAlertView();
		}
		return av;
	}

	//
	//	releasing the instance object
	//

	@Override
	protected void finalize() throws Throwable
	{
		mRequestHandler = null;

		_Dismiss();

		super.finalize();
	}

	public static void CleanUp()
	{
		if (av != null)
		{
			// Dismisses directly rather than through the handler, drops the requests not yet
			// shown, then drops the singleton.
			av._Dismiss();
			av.mRequestHandler.removeCallbacksAndMessages(null);
		}
		av = null;
	}

	//
	//	dismiss the alert view does nothing if there's no alert view shown
	//

	private void _Dismiss()
	{
		if (mCurrentDialog != null)
		{
			mCurrentDialog.dismiss();
		}

		mCurrentDialog = null;
	}

	private void RequestDismiss()
	{
		RequestObject obj = new RequestObject();

		Message msg = Message.obtain();
		msg.obj = obj;
		msg.what = kDismissRequest;

		mRequestHandler.sendMessage(msg);
	}

	public static void Dismiss()
	{
		if (av != null)
		{
			av.RequestDismiss();
		}
	}

	//
	//	display an alert view
	//

	private synchronized void _Alert(final String title, final String message, final String affirmative_message)
	{
		// Every show method dismisses first, so at most one dialog is tracked at a time.
		_Dismiss();

		// setup the intercept

		final Message positiveMsg = Message.obtain();
		// A fresh Message per button, sent on click. The positive one carries affirmative_message
		// back as the response text.
		positiveMsg.setTarget(_Handler);
		positiveMsg.what = kPositiveClick;
		positiveMsg.obj = affirmative_message;

		final Message negativeMsg = Message.obtain();
		negativeMsg.setTarget(_Handler);
		negativeMsg.what = kNegativeClick;

		// build the alert and display
		mCurrentDialog = new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)

				// negative alert
				.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						negativeMsg.sendToTarget();
					}
				})

				// positive button
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						positiveMsg.sendToTarget();
					}
				})

				// show it
				.show();
	}

	//
	//	Display an OK alert view
	//

	private synchronized void _OK(final String title, final String message, final String affirmative_message)
	{
		_Dismiss();

		// setup the intercept
		final Message positiveMsg = Message.obtain();
		positiveMsg.setTarget(_Handler);
		positiveMsg.what = kPositiveClick;
		positiveMsg.obj = affirmative_message;

		// build the alert and display
		mCurrentDialog = new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)

				// positive button
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						positiveMsg.sendToTarget();
					}
				})

				// show it
				.show();
	}

	//
	//	Display two button alert view
	//

	private synchronized void _TwoButtonAlert(final String title, final String message, final String accept_button,
			final String cancel_button, final String affirmative_message)
	{
		_Dismiss();

		// setup the intercept

		final Message positiveMsg = Message.obtain();
		positiveMsg.setTarget(_Handler);
		positiveMsg.what = kPositiveClick;
		positiveMsg.obj = affirmative_message;

		final Message negativeMsg = Message.obtain();
		negativeMsg.setTarget(_Handler);
		negativeMsg.what = kNegativeClick;

		// build the alert and display
		mCurrentDialog = new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)

				// negative button
				.setNegativeButton(cancel_button, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						negativeMsg.sendToTarget();
					}
				})

				// positive button
				.setPositiveButton(accept_button, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						positiveMsg.sendToTarget();
					}
				})

				// show it
				.show();
	}

	//
	//	Display a simple message alert view
	//

	private synchronized void _Message(final String title, final String message)
	{
		// Has no buttons, so it never sends a response. It closes only through another request,
		// Dismiss, or the user cancelling it.
		_Dismiss();

		// build the alert and display
		mCurrentDialog = new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)

				// show it
				.show();
	}

	//
	//	Display assert
	//

	private synchronized void _Assert(final String message)
	{

		_Dismiss();

		// setup the intercept
		final Message breakMsg = Message.obtain();
		breakMsg.setTarget(_Handler);
		breakMsg.what = kPositiveClick;
		// The "assert" tag routes these clicks to nativeAssertAlertViewResponse instead of
		// nativeAlertViewResponse.
		breakMsg.obj = "assert";

		final Message continueMsg = Message.obtain();
		continueMsg.setTarget(_Handler);
		continueMsg.what = kNegativeClick;
		continueMsg.obj = "assert";

		final Message ignoreMsg = Message.obtain();
		ignoreMsg.setTarget(_Handler);
		// Ignore reuses the value 2 as its response code, so Break, Continue and Ignore report 0,
		// 1 and 2.
		ignoreMsg.what = kTwoButtonAlertRequest;
		ignoreMsg.obj = "assert";

		// build the alert and display
		mCurrentDialog = new AlertDialog.Builder(mActivity).setTitle("Assert").setMessage(message)

				// break button
				.setPositiveButton("Break", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						breakMsg.sendToTarget();
					}
				})

				// continue button
				.setNeutralButton("Continue", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						continueMsg.sendToTarget();
					}
				})

				// ignore button
				.setNegativeButton("Ignore", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						ignoreMsg.sendToTarget();
					}
				})

				// show it
				.show();
	}

	//
	//	Request alert to be opened
	//

	public synchronized void RequestAlert(String title, String message, String affirmative_message)
	{
		RequestObject obj = new RequestObject();
		obj.title = title;
		obj.message = message;
		obj.affirmative_message = affirmative_message;

		Message msg = Message.obtain();
		msg.obj = obj;
		msg.what = kAlertRequest;

		mRequestHandler.sendMessage(msg);
	}

	public static void Alert(String title, String message, String affirmative_message)
	{
		if (av != null)
		{
			av.RequestAlert(title, message, affirmative_message);
		}
	}

	//
	//	Request OK alert to be opened
	//

	public synchronized void RequestOK(String title, String message, String affirmative_message)
	{
		RequestObject obj = new RequestObject();
		obj.title = title;
		obj.message = message;
		obj.affirmative_message = affirmative_message;

		Message msg = Message.obtain();
		msg.obj = obj;
		msg.what = kOKRequest;

		mRequestHandler.sendMessage(msg);
	}

	public static void OK(String title, String message, String affirmative_message)
	{
		if (av != null)
		{
			av.RequestOK(title, message, affirmative_message);
		}
	}

	//
	//	Request a double button alert to be opened
	//

	public synchronized void RequestTwoButtonAlert(String title, String message, String accept_button,
			String cancel_button, String affirmative_message)
	{
		RequestObject obj = new RequestObject();
		obj.title = title;
		obj.message = message;
		obj.accept_button = accept_button;
		obj.cancel_button = cancel_button;
		obj.affirmative_message = affirmative_message;

		Message msg = Message.obtain();
		msg.obj = obj;
		msg.what = kTwoButtonAlertRequest;

		mRequestHandler.sendMessage(msg);
	}

	public static void TwoButtonAlert(String title, String message, String accept_button, String cancel_button,
			String affirmative_message)
	{
		if (av != null)
		{
			av.RequestTwoButtonAlert(title, message, accept_button, cancel_button, affirmative_message);
		}
	}

	//
	//	Request a message to be opened
	//

	public synchronized void RequestMessage(String title, String message)
	{
		RequestObject obj = new RequestObject();
		obj.title = title;
		obj.message = message;

		Message msg = Message.obtain();
		msg.obj = obj;
		msg.what = kMessageRequest;

		mRequestHandler.sendMessage(msg);
	}

	public static void MessageAlert(String title, String message)
	{
		if (av != null)
		{
			av.RequestMessage(title, message);
		}
	}

	//
	//	Request an assert message to be opened
	//

	public synchronized void RequestAssert(String message)
	{
		RequestObject obj = new RequestObject();
		obj.message = message;

		Message msg = Message.obtain();
		msg.obj = obj;
		msg.what = kAssertRequest;

		mRequestHandler.sendMessage(msg);
	}

	public static void AssertAlert(String message)
	{
		if (av != null)
		{
			av.RequestAssert(message);
		}
	}

	//
	//	native response for alerts to the renderer
	//

	public native static void nativeAlertViewResponse(final int response, final String msg);

	/**
	 * Receives 0, 1 or 2 from the assert dialog's Break, Continue and Ignore buttons.
	 */
	public native static void nativeAssertAlertViewResponse(final int response);
}
