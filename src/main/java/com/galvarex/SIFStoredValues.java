/*
 * Stores and reads int, float, boolean, string and long values by key in the activity's private
 * preferences, logging each access, and can ask the platform to schedule a cloud backup.
 */
package com.galvarex;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

// Values that persist between sessions.

public class SIFStoredValues
{
    private SharedPreferences mPreferences;
	private long thiz;
	
	/**
	 * getPreferences uses a file tied to the activity returned by MabActivity.getInstance(), so
	 * that activity must exist before construction.
	 */
	private SIFStoredValues(long aThis) 
	{
        mPreferences = MabActivity.getInstance().getPreferences (Context.MODE_PRIVATE);

    	thiz = aThis;
	}
	
	public void Destroy() 
	{
		// Only the handle is cleared, and stored values stay on disk.
		thiz = 0;
	}
	
	public static void Backup() 
	{
		MabLog.msg("Backing Up Stored Values");
		BackupManager backupManager = new BackupManager(MabActivity.getInstance());
		// dataChanged only requests a backup, and the platform decides when it runs.
		backupManager.dataChanged();
	}
	
	public int GetInt(String s) 
	{
		// A missing key gives 0, so an unset key and a stored 0 look the same. A key saved under
		// another type makes the getter throw ClassCastException.
		int r = mPreferences.getInt(s, 0);
		MabLog.msg("GetInt("+s+") = "+r);
		return r;
	}
	
	public void SetInt(String s, int i)
	{
		MabLog.msg("SetInt("+s+") = "+i);
		// apply updates the in-memory values at once, so a following GetInt sees the new value,
		// while the disk write happens asynchronously.
		mPreferences.edit().putInt(s,i).apply();
	}
	
	public float GetFloat(String s) 
	{
		float r = mPreferences.getFloat(s, 0.0f);
		MabLog.msg("GetFloat("+s+") = "+r);
		return r;
	}

	public void SetFloat(String s, float f) 
	{
		MabLog.msg("SetFloat("+s+") = "+f);
		mPreferences.edit().putFloat(s,f).apply();
	}
	
	public boolean GetBool(String s) 
	{
		boolean r = mPreferences.getBoolean(s, false);
		MabLog.msg("GetBool("+s+") = "+ r);
		return r;
	}

	public void SetBool(String s, boolean b) 
	{
		MabLog.msg("SetBool("+s+") = "+ b);
		mPreferences.edit().putBoolean(s,b).apply();
	}
	
	public String GetString(String s) 
	{
		// A missing key gives an empty string, not null.
		String r = mPreferences.getString(s, "");
		MabLog.msg("GetString("+s+") = "+ r);
		return r;
	}

	public void SetString(String s, String b) 
	{
		MabLog.msg("SetString("+s+") = "+ b);
		mPreferences.edit().putString(s,b).apply();
	}

	public long GetLong(String s) 
	{
		long r = mPreferences.getLong(s, 0);
		MabLog.msg("GetLong("+s+") = "+r);
		return r;
	}
	
	public void SetLong(String s, long i)
	{
		MabLog.msg("SetLong("+s+") = "+i);
		mPreferences.edit().putLong(s,i).apply();
	}
}
