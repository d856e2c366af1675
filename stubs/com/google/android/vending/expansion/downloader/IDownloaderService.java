// Stand-in for the APK expansion downloader library (not served here): only what MabCore calls.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What a client asks of the download service. */
public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Hands the service the messenger that state and progress are sent to. */
    void onClientUpdated(Messenger clientMessenger);
}
