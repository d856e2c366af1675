// Stand-in for the APK expansion downloader library (not served here): only what MabCore calls.
package com.google.android.vending.expansion.downloader;

/** Bytes done and to do of all the files, with the current speed (KB/s) and time left (ms). */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
