package com.galvarex;

import android.util.Log;

/**
 * The project's log: msg writes only while MabDefines.LOGGING_ENABLED is on, err always.
 */
public class MabLog
{
	private static final String TAG = "MabCore";

	public static void msg(String message)
	{
		if (MabDefines.LOGGING_ENABLED)
		{
			Log.d(TAG, message);
		}
	}

	public static void err(String message)
	{
		Log.e(TAG, message);
	}
}
