/*
 * Single entry point for analytics, which forwards each call to whichever AnalyticsProvider is
 * current in mImpl. Providers are found by class name through reflection, so a provider class that
 * cannot be loaded is only logged. The constructor picks Amplitude by default, and
 * InitialiseApsalar or InitialiseKontagent can later swap in another provider. Each event method
 * logs the call, then delegates, or logs an error when no provider is set. CleanUp drops the
 * singleton, and the next GetInstance builds a new one that starts again from the Amplitude
 * default.
 */
package com.galvarex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class AnalyticsInterface {
	/**
	 * Created on the first GetInstance and cleared by CleanUp.
	 */
	private static AnalyticsInterface mInstance = null;
	/**
	 * Stays null when no provider could be loaded or instantiated, which is why every forwarding
	 * method checks it.
	 */
	private AnalyticsProvider mImpl;
	/**
	 * Set only by InitialiseKontagent, and used by KontagentEventWithJSONArg to reach a method
	 * that the AnalyticsProvider type does not declare.
	 */
	private Method kontagentMethod;
	
	// Instance Management
	public static AnalyticsInterface GetInstance() {
		MabLog.msg("AnalyticsInterface:GetInstance");
		
		if (mInstance == null) {
			mInstance = new AnalyticsInterface();
		}
		return mInstance;
	}
	
	
	public AnalyticsInterface() {
		// default to Amplitude, if it's included
		try {
			// If this fails, mImpl stays null and each later call only logs "No Analytics
			// Implementation".
			Class<?> clazz = Class.forName("com.galvarex.AmplitudeAnalyticsProvider");
			mImpl = (AnalyticsProvider) clazz.newInstance();			
		}
		catch (ClassNotFoundException e) {
			MabLog.err("Amplitude class not found");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			MabLog.err("Amplitude class could not be instantiated");
			e.printStackTrace();
		}
	}
	
	
	// Initialise Apsalar if it's included
	public void InitialiseApsalar(String key, String secret) {
		try {
			Class<?> clazz = Class.forName("com.galvarex.ApsalarAnalyticsProvider");
			
			// The first declared method named Init is used, and only if one exists is the current
			// provider replaced.
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.getName().equals("Init")) {
					// mImpl is replaced before Init runs, so if Init throws, the uninitialized
					// Apsalar instance remains current.
					mImpl = (AnalyticsProvider) clazz.newInstance();
					method.invoke(mImpl, key, secret);
					return;
				}
			}
		}
		catch (ClassNotFoundException e) {
			MabLog.err("Apsalar class not found");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			MabLog.err("invocation failed: " + e.getCause().getMessage());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			MabLog.err("Apsalar class could not be instantiated");
			e.printStackTrace();
		}
	}
	
	
	// Initialise Kontagent if it's included
	public void InitialiseKontagent(String apiKey, boolean useSandbox, String revenueEvent) {
		try {
			Class<?> clazz = Class.forName("com.galvarex.KontagentAnalyticsProvider");
			Method initMethod = null;
			
			// There is no break, so if several methods match a name, the last one scanned wins.
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.getName().equals("Init")) {
					initMethod = method;
				}
				if (method.getName().equals("KontagentEventWithJSONArg")) {
					kontagentMethod = method;
				}
			}

			// Both methods must be found; otherwise the existing provider is kept.
			if (initMethod != null && kontagentMethod != null)
			{
				mImpl = (AnalyticsProvider) clazz.newInstance();
				initMethod.invoke(mImpl, apiKey, useSandbox, revenueEvent);
			}
		}
		catch (ClassNotFoundException e) {
			MabLog.err("Kontagent class not found");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			MabLog.err("invocation failed: " + e.getCause().getMessage());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			MabLog.err("Kontagent class could not be instantiated");
			e.printStackTrace();
		}
	}
	
	
	// Platform-independent method calls
	public void StartSession() {
		MabLog.msg("AnalyticsInterface:StartSession");
		if (mImpl != null)
			mImpl.StartSession();
		else
			MabLog.err("No Analytics Implementation");
	}
	
	
	public void EndSession() {
		MabLog.msg("AnalyticsInterface:EndSession");
		if (mImpl != null)
			mImpl.EndSession();
		else
			MabLog.err("No Analytics Implementation");
	}
	
	
	public void Event(String eventName, String category) {
		// Category and event name are joined with no separator, so "ui" and "tap" log as "uitap".
		MabLog.msg("AnalyticsInterface:Event: " + category + eventName);
		if (mImpl != null)
			mImpl.Event(eventName, category);
		else
			MabLog.err("No Analytics Implementation");
	}
	
	
	public void EventWithIntArg(String eventName, String varName, int val, String category) {
		MabLog.msg("AnalyticsInterface:EventWithIntArg: " + category + "/" + eventName + ", " + varName + ", " + val);
		if (mImpl != null)
			mImpl.EventWithIntArg(eventName, varName, val, category);
		else
			MabLog.err("No Analytics Implementation");
	}
	
	
	public void EventWithFloatArg(String eventName, String varName, float val, String category) {
		MabLog.msg("AnalyticsInterface:EventWithFloatArg: " + category + "/" + eventName + ", " + varName + ", " + val);
		if (mImpl != null)
			mImpl.EventWithFloatArg(eventName, varName, val, category);
		else
			MabLog.err("No Analytics Implementation");
	}
	
	
	public void EventWithStringArg(String eventName, String varName, String val, String category) {
		MabLog.msg("AnalyticsInterface:EventWithStringArg: " + category + "/" + eventName + ", " + varName + ", " + val);
		if (mImpl != null)
			mImpl.EventWithStringArg(eventName, varName, val, category);
		else
			MabLog.err("No Analytics Implementation");
	}
	
	
	public void EventWithJSONArg(String eventName, JSONObject jsonBlob, String category) {
		// jsonBlob must be non-null, because its length is read for the log before any check.
		MabLog.msg("AnalyticsInterface:EventWithJSONArg: " + category + "/" + eventName + ", " + jsonBlob.length());
		if (mImpl != null)
			mImpl.EventWithJSONArg(eventName, jsonBlob, category);
		else
			MabLog.err("No Analytics Implementation");
	}

	
	public void KontagentEventWithJSONArg(String eventName, JSONObject jsonBlob, String category, int ltv, int level) {
		MabLog.msg("AnalyticsInterface:KontagentEventEventWithJSONArg: " + category + "/" + eventName + ", v=" + ltv + ", l=" + level + ", " + jsonBlob.length());
		// Needs a successful InitialiseKontagent; reflection failures are logged rather than
		// thrown.
		if (mImpl != null && kontagentMethod != null)
		{
			try {
				kontagentMethod.invoke(mImpl, eventName, jsonBlob, category, ltv, level);
			} catch (InvocationTargetException e) {
				MabLog.err("invocation failed: " + e.getCause().getMessage());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		else
		{
			MabLog.err("No Analytics Implementation");
		}
	}

	/**
	 * Static, so it works without an instance; any Apsalar or Kontagent provider is lost with the
	 * old singleton.
	 */
	public static void CleanUp () {
		MabLog.msg("AnalyticsInterface: CleanUp");
		mInstance = null;
	}
}
