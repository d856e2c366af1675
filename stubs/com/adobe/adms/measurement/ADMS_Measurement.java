// Stand-in for Adobe's ADMS measurement library (Omniture, not served): only the members MabCore
// calls. It keeps what it is sent in `sent`, one line a call, where a test can read it.
package com.adobe.adms.measurement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

public class ADMS_Measurement {
    private static final ADMS_Measurement instance = new ADMS_Measurement();

    public final List<String> sent = new ArrayList<String>();

    public static ADMS_Measurement sharedInstance() {
        return instance;
    }

    public synchronized void trackEvents(String events, Hashtable<String, Object> contextData) {
        sent.add("events " + events + " " + new TreeMap<String, Object>(contextData));
    }

    public synchronized void trackAppState(String state, Hashtable<String, Object> contextData) {
        sent.add("app state " + state + " " + new TreeMap<String, Object>(contextData));
    }
}
