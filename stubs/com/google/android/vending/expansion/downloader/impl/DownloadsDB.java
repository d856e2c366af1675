// Stand-in for the APK expansion downloader library (not served here): only what MabCore calls.
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/**
 * The record of downloaded expansion files: the preferences file "DownloadsDB", one entry a file,
 * its slot as the key and its file name as the value.
 */
public class DownloadsDB {
    private final SharedPreferences mPrefs;

    private DownloadsDB(Context context) {
        mPrefs = context.getSharedPreferences("DownloadsDB", Context.MODE_PRIVATE);
    }

    public static DownloadsDB getDB(Context context) {
        return new DownloadsDB(context);
    }

    public DownloadInfo[] getDownloads() {
        ArrayList<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            downloads.add(new DownloadInfo(Integer.parseInt(entry.getKey()), String.valueOf(entry.getValue())));
        }
        return downloads.toArray(new DownloadInfo[0]);
    }
}
