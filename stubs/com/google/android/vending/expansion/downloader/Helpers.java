// Stand-in for the APK expansion downloader library (not served here): only what MabCore calls.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.galvarex.MabCore.R;

import java.io.File;
import java.util.Locale;

public class Helpers {
    /** Expansion files live in the shared storage's Android/obb/<package> folder. */
    public static String generateSaveFileName(Context c, String fileName) {
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        return new File(obb, fileName).getPath();
    }

    /** Speed in KB/s, two decimals. */
    public static String getSpeedString(float bytesPerMillisecond) {
        // This stub prints the value as given, unlike the library, which multiplies bytes per
        // millisecond by 1000/1024 to give KB/s.
        return String.format(Locale.US, "%.2f", bytesPerMillisecond);
    }

    /** Milliseconds as h:mm:ss, or mm:ss under an hour. */
    public static String getTimeRemaining(long durationInMilliSeconds) {
        long s = durationInMilliSeconds / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
        case IDownloaderClient.STATE_IDLE:
            return R.string.state_idle;
        case IDownloaderClient.STATE_FETCHING_URL:
        case IDownloaderClient.STATE_CONNECTING:
            return R.string.state_connecting;
        case IDownloaderClient.STATE_DOWNLOADING:
            return R.string.state_downloading;
        case IDownloaderClient.STATE_COMPLETED:
            return R.string.state_completed;
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            return R.string.state_paused_cellular;
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
            return R.string.state_failed_unlicensed;
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        case IDownloaderClient.STATE_FAILED_CANCELED:
        case IDownloaderClient.STATE_FAILED:
            return R.string.state_failed;
        default:
            return R.string.state_paused;
        }
    }
}
