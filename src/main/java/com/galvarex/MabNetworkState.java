/*
 * Tracks the last network state handed to the activity and forwards only changes.
 */
package com.galvarex;

public class MabNetworkState {

	static private boolean was_connected = false;
	
	public static void setNetworkState(boolean connected) {
		if(was_connected != connected) {
			MabActivity mab_activity = MabActivity.getInstance();
			if(mab_activity != null) {
				MabLog.msg("MabNetworkState - change detected, now: " + connected);
				mab_activity.onNetworkStateChanged(connected);
				// Stored only after forwarding, so a change seen while there is no activity is
				// reported on a later call.
				was_connected = connected;
			}
		}
	}
	
	public static boolean getNetworkState() {
		return was_connected;
	}
}
