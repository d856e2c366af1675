/*
 * Forwards analytics calls to the shared Amplitude client, turning single typed values and Bundles
 * into JSON event properties. Init sets up that client with the activity from
 * MabActivity.getInstance() and the API key, and the event methods rely on this having happened
 * first. The category argument, where a method takes one, is never passed on to Amplitude.
 */
package com.galvarex;

import android.os.Bundle;

import com.amplitude.api.Amplitude;

import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudeAnalyticsProvider implements AnalyticsProvider {
	private MabActivity mActivity;
	private String mApiKey ;
	
	/**
	 * Stores the activity and key in fields and initializes the Amplitude singleton with them.
	 */
	public void Init(String apiKey) {
		mActivity = MabActivity.getInstance();
		
		mApiKey = apiKey;
		Amplitude.getInstance().initialize(mActivity, mApiKey);
	}
	
	@Override
	public void Event (String eventName, String category) {
		Amplitude.getInstance().logEvent(eventName);
	}
	
	/**
	 * Sends a one-property event such as {"score": 5}; if the put fails, the error is logged and
	 * no event is sent.
	 */
	public void EventWithIntArg (String eventName, String varName, int val, String category) {
		try 
		{
			JSONObject jo = new JSONObject();
			
			jo.put(varName, val);
			
			Amplitude.getInstance().logEvent(eventName, jo);
		}
		catch (JSONException e) 
		{
			MabLog.err("AmplitudeImpl.EventWithIntArg");
			e.printStackTrace();
		}
	}
	
	public void EventWithFloatArg (String eventName, String varName, float val, String category) {
		
		try 
		{
			JSONObject jo = new JSONObject();
			
			jo.put(varName, val);
			
			Amplitude.getInstance().logEvent(eventName, jo);
		}
		catch (JSONException e) 
		{
			MabLog.err("AmplitudeImpl.EventWithFloatArg");
			e.printStackTrace();
		}
	}
	
	public void EventWithStringArg (String eventName, String varName, String val, String category) {
		
		try 
		{
			JSONObject jo = new JSONObject();
			
			jo.put(varName, val);
			
			Amplitude.getInstance().logEvent(eventName, jo);
		}
		catch (JSONException e) 
		{
			MabLog.err("AmplitudeImpl.EventWithStringArg");
			e.printStackTrace();
		}
	}
	
	public void EventWithBundle(String eventName, Object bundle) {
		// Throws ClassCastException if the caller passes anything other than a Bundle.
		Bundle b = (Bundle) bundle;
		JSONObject jo = new JSONObject();
		try 
		{
			// A failed put ends the loop early, and the event below is still sent with only the
			// keys copied so far.
			for (String key : b.keySet()) {
				jo.put(key, b.get(key));
			}
		}
		catch (JSONException e) 
		{
			MabLog.err("AmplitudeAnalyticsProvider.EventWithBundle");
			e.printStackTrace();
		}
				
		Amplitude.getInstance().logEvent (eventName, jo);
	}
	
	/**
	 * Session start and end are no-ops for this provider.
	 */
	public void EndSession() {
	}
	
	public void StartSession() {
	}
	
	public void EventWithJSONArg(String eventName, JSONObject jsonBlob, String category) {
		Amplitude.getInstance().logEvent (eventName, jsonBlob);
	}
}
