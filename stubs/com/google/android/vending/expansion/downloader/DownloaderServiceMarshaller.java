// Stand-in for the APK expansion downloader library (not served here): only what MabCore calls.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Turns a client's requests into messages to the download service's messenger. */
public class DownloaderServiceMarshaller {
    static final int MSG_REQUEST_PAUSE = 1;
    static final int MSG_REQUEST_CONTINUE = 2;
    static final int MSG_SET_FLAGS = 3;
    static final int MSG_CLIENT_UPDATED = 4;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            public void requestPauseDownload() {
                send(Message.obtain(null, MSG_REQUEST_PAUSE));
            }

            public void requestContinueDownload() {
                send(Message.obtain(null, MSG_REQUEST_CONTINUE));
            }

            public void setDownloadFlags(int flags) {
                // The flags travel in arg1 here, unlike the library's marshaller, which puts them
                // in the message's data bundle.
                send(Message.obtain(null, MSG_SET_FLAGS, flags, 0));
            }

            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_CLIENT_UPDATED);
                msg.replyTo = clientMessenger;
                send(msg);
            }

            private void send(Message msg) {
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
