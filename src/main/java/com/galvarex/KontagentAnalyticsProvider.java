/*
 * Turns analytics calls into a parameter map and an event name passed to com.c.a_2. Init stores
 * the key, environment and revenue event name and must run before StartSession. Each event splits
 * its category path into the keys st1 to st3. A non-revenue event also gets its payload as JSON,
 * Base64-encoded under data. Only the int variant can send the revenue event; the other variants
 * report it through i and send nothing.
 */
package com.galvarex;

import android.util.Base64;

import java.util.HashMap;

import org.json.JSONObject;

public class KontagentAnalyticsProvider implements AnalyticsProvider
{
	private static boolean   debugEnabled = false;
	private MabActivity      activity;
	private String           appId;
	private String           environment;
	private String           revenueEvent;


	public KontagentAnalyticsProvider() { }

	public void Init (
		String apiKey,
		boolean useSandbox,
		String revenueEvent)
	{
		activity = MabActivity.getInstance ();

		appId               = apiKey;
		this.revenueEvent   = revenueEvent;

		// The sandbox flag picks only the environment string passed at StartSession: true gives
		// test, false gives production.
		if (useSandbox)
			environment = "test";
		else
			environment = "production";

		com.c.a_2.d();
		}


	@Override
	public void StartSession()
	{
		com.c.a_2.a(appId, activity, environment);
		com.c.a_2.a (null);
		}


	@Override
	public void EndSession()
	{
		com.c.a_2.a();
		}


	@Override
	public void Event(String event, String categoryPathString)
		{
	    HashMap<String, String> params = new HashMap<String, String>();
		KontagentParseCategoryIntoHashMap(params, categoryPathString);
		com.c.a_2.a(event, params);
		}

	@Override
	public void EventWithIntArg(String event, String param, int value, String categoryPathString)
		{
		HashMap<String, String> params = new HashMap<String, String>();
		KontagentParseCategoryIntoHashMap (params, categoryPathString);

		// A revenue event goes to the two-argument a(value, params) with no data key; for example,
		// with path "" the map holds st1="" and tu="direct".
		if (event.equals(revenueEvent))
		{
			// Revenue event
	        // use a tu of direct if no category path has been passed through
			if (categoryPathString.length() == 0)
				params.put("tu", "direct");

	        com.c.a_2.a(value, params);
			}
		else
		{
			// Custom event
	        String jsonData = "{" + "\"" + param + "\":" + value + "}";
	        params.put("data", KontagentBase64Encode(jsonData));
	        com.c.a_2.a(event, params);
			}
		}

	@Override
	public void EventWithFloatArg(String event, String param, float value, String categoryPathString)
		{
		// Revenue events with a float are rejected here; only the message is passed on and nothing
		// is sent.
		if (event.equals(revenueEvent))
		{
			com.playhaven.src.b.a_2.i ("Kontagent Revenue Event must be int value");
			}
		else
		{
			HashMap<String, String> params = new HashMap<String, String>();
			KontagentParseCategoryIntoHashMap (params, categoryPathString);
			// The float is written as a quoted string, so speed 1.5 becomes {"speed":"1.5"} rather
			// than a JSON number.
			String jsonData = "{" + "\"" + param + "\":" + "\"" + value + "\"}";
			params.put("data", KontagentBase64Encode(jsonData));
			com.c.a_2.a(event, params);
			}
		}

	@Override
	public void EventWithStringArg(String event, String param, String value, String categoryPathString)
		{
		if (event.equals(revenueEvent))
		{
			com.playhaven.src.b.a_2.i ("Kontagent Revenue Event must be int value");
			}
		else
		{
			HashMap<String, String> params = new HashMap<String, String>();
			KontagentParseCategoryIntoHashMap (params, categoryPathString);
			// JSONObject.quote wraps the value in quotes and escapes it, so a"b becomes "a\"b".
			String jsonData = "{" + "\"" + param + "\":" + JSONObject.quote(value) + "}";
			params.put("data", KontagentBase64Encode(jsonData));
			com.c.a_2.a(event, params);
			}
		}

	@Override
	public void EventWithJSONArg(String event, JSONObject json, String categoryPathString)
		{
		if (event.equals(revenueEvent))
		{
			com.playhaven.src.b.a_2.i ("Kontagent Revenue Event must be int value");
			}
		else
		{
			HashMap<String, String> params = new HashMap<String, String>();
			KontagentParseCategoryIntoHashMap (params, categoryPathString);
	        String jsonData = json.toString();
	        params.put("data", KontagentBase64Encode(jsonData));
	        com.c.a_2.a(event, params);
			}
		}

	/**
	 * Works like EventWithJSONArg but adds optional v and l keys: a negative version or level
	 * leaves that key out, and a level above 255 is reported and clamped, so 300 sends l=255 while
	 * -1 sends no l.
	 */
	public void KontagentEventWithJSONArg(String event, JSONObject json, String categoryPathString, int version, int level)
		{
		if (event.equals(revenueEvent))
		{
			com.playhaven.src.b.a_2.i ("Kontagent Revenue Event must be int value");
			}
		else
		{
			HashMap<String, String> params = new HashMap<String, String>();
			KontagentParseCategoryIntoHashMap (params, categoryPathString);
	        String jsonData = json.toString();
	        params.put ("data", KontagentBase64Encode (jsonData));

	        if (version >= 0)
			{
				params.put ("v", Integer.toString (version));
		    	}

	        if (level > 255)
			{
				com.playhaven.src.b.a_2.i ("Kontagent l parameter must be between 0-255");
				level = 255;
		    	}

	        if (level >= 0)
			{
				params.put ("l", Integer.toString (level));
		    	}

	        com.c.a_2.a(event, params);
			}
		}

	/**
	 * Maps at most the first three path parts to st1 to st3, so "a/b/c/d" gives st1=a, st2=b and
	 * st3=c. An empty path gives st1="" because split returns one empty element, and a null path
	 * throws.
	 */
	private void KontagentParseCategoryIntoHashMap(HashMap<String, String> map, String path)
		{
        String[] nodes = path.split("/");

        // Only the first 3 levels are used, as st1 to st3
        for (int i = 0; (i < 3) && (i < nodes.length); ++i)
		{
            String key = "st" + (i + 1);
            String value = nodes[i];
            map.put (key, value);
	    	}
		}

	/**
	 * Uses the platform default charset for the bytes and the URL-safe alphabet, which puts - and
	 * _ in place of + and /.
	 */
	private String KontagentBase64Encode(String toEncode)
		{
        byte[] buf = toEncode.getBytes();
        return Base64.encodeToString(buf, Base64.URL_SAFE);
		}
	}
