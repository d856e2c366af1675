// Stand-in for the APK expansion downloader library (not served here): only what MabCore calls.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * The download service. A download first needs Play's licence server, which can't be had here:
 * its stand-in (checkLicence) refuses every request, so a required download always ends in
 * STATE_FAILED_UNLICENSED.
 */
public abstract class DownloaderService extends Service {
    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags = 0;
    private Messenger mClient = null;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
                mClient = msg.replyTo;
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE:
                mState = IDownloaderClient.STATE_PAUSED_BY_REQUEST;
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE:
                mState = checkLicence();
                break;
            case DownloaderServiceMarshaller.MSG_SET_FLAGS:
                mFlags = msg.arg1;
                break;
            }
            reportState();
        }
    });

    /** The application's public licensing key, base64. */
    public abstract String getPublicKey();

    /** The salt that obfuscates the stored licence answer. */
    public abstract byte[] getSALT();

    @Override
    public void onCreate() {
        super.onCreate();
        mState = checkLicence();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /** Stand-in for the licence server: it always answers "not licensed". */
    private int checkLicence() {
        Log.i("DownloaderService", "licence check refused");
        return IDownloaderClient.STATE_FAILED_UNLICENSED;
    }

    private void reportState() {
        if (mClient == null) {
            return;
        }
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, mFlags));
        } catch (RemoteException e) {
            mClient = null;
        }
    }
}
