/*
 * Declares the calls an analytics back end must take: starting and ending a session, and named
 * events in a category that carry no value, or one int, float, string or JSON value.
 */
package com.galvarex;

import org.json.JSONObject;

/**
 * An analytics back end that AnalyticsInterface forwards its calls to.
 */
public interface AnalyticsProvider
{
	public void StartSession();
	public void EndSession();
	public void Event(String eventName, String category);
	public void EventWithIntArg(String eventName, String varName, int val, String category);
	public void EventWithFloatArg(String eventName, String varName, float val, String category);
	public void EventWithStringArg(String eventName, String varName, String val, String category);
	public void EventWithJSONArg(String eventName, JSONObject jsonBlob, String category);
}
