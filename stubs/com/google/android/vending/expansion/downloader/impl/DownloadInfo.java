// Stand-in for the APK expansion downloader library (not served here): only what MabCore calls.
package com.google.android.vending.expansion.downloader.impl;

/** One expansion file: its slot (0 main, 1 patch) and its file name. */
public class DownloadInfo {
    public final int mIndex;
    public final String mFileName;

    public DownloadInfo(int index, String fileName) {
        mIndex = index;
        mFileName = fileName;
    }
}
