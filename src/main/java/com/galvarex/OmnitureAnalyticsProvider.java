/*
 * Sends named events and app states to the shared ADMS_Measurement instance. Each tracking call
 * builds a new Hashtable of context data to go with the name. Event sends it empty,
 * EventWithBundle copies the bundle's non-null extras into it, and TrackCustomAppState sends one
 * fixed key-value pair.
 */
package com.galvarex;

import android.os.Bundle;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

public class OmnitureAnalyticsProvider {

  private String customer_key;
  private String secret;

  private MabActivity mActivity;

  public void Init(String cust_key, String sec, String ID) {
    customer_key = cust_key;
    secret = sec;
    mActivity = MabActivity.getInstance();
  }

  public void Event(String name) {
    Hashtable<String, Object> contextData = new Hashtable<String, Object>();
    ADMS_Measurement.sharedInstance().trackEvents(name, contextData);
  }

  /**
   * A non-Bundle argument fails the cast with a ClassCastException before anything is tracked.
   */
  public void EventWithBundle(String name, Object bundle) {
    Hashtable<String, Object> contextData = new Hashtable<String, Object>();
    // The argument must be a Bundle. Hashtable rejects null values, so an extra holding null
    // is left out.
    Bundle extras = (Bundle) bundle;
    for (String key : extras.keySet()) {
      if (extras.get(key) != null)
        contextData.put(key, extras.get(key));
    }
    ADMS_Measurement.sharedInstance().trackEvents(name, contextData);
  }

  public void TrackCustomAppState(String state) {
    Hashtable<String, Object> contextData = new Hashtable<String, Object>();
    contextData.put("contextKey", "value");
    ADMS_Measurement.sharedInstance().trackAppState(state, contextData);
  }

  public void ResumeSession() {

  }

  public void SuspendSession() {

  }
}
