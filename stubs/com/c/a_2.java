// Stand-in for the Kontagent analytics SDK (obfuscated, not served): only the members MabCore
// calls. It keeps what it is sent in `sent`, one line a call, where a test can read it.
package com.c;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class a_2 {
    public static final List<String> sent = new ArrayList<String>();

    private static synchronized void keep(String call) {
        sent.add(call);
    }

    /** Debug logging off. */
    public static void d() {
        keep("debug off");
    }

    /** Starts a session for the app in the environment ("test" or "production"). */
    public static void a(String appId, Context context, String environment) {
        keep("start session " + appId + " " + environment);
    }

    /** Sends the device information, with optional extra parameters. */
    public static void a(Map<String, String> extra) {
        keep("device information " + (extra == null ? "{}" : new TreeMap<String, String>(extra)));
    }

    /** Ends the session. */
    public static void a() {
        keep("end session");
    }

    /** A custom event with its parameters. */
    public static void a(String event, Map<String, String> params) {
        keep("event " + event + " " + new TreeMap<String, String>(params));
    }

    /** A revenue event of value with its parameters. */
    public static void a(int value, Map<String, String> params) {
        keep("revenue " + value + " " + new TreeMap<String, String>(params));
    }
}
