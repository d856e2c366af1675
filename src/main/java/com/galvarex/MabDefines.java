/*
 * Holds build switches chained from DEBUG, so flipping it toggles logging, expansion files and dev
 * mode together.
 */
package com.galvarex;

public class MabDefines 
{
	public static final Boolean DEBUG = false;
	
	public static final Boolean LOGGING_ENABLED = DEBUG;
	public static final Boolean ENABLE_APK_EXPANSION_FILES = LOGGING_ENABLED;
	
	//! switches Omniture dev mode on Android
	public static final Boolean ENABLE_OMNITURE_DEV_MODE_ANDROID = ENABLE_APK_EXPANSION_FILES;
	
}
