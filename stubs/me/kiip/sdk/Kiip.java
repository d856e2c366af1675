// Stand-in for the Kiip rewards SDK (an ad/reward service, not served here): only what
// SIFKiipInterstitialProvider calls. Its server is not here: each saved moment earns a poptart for
// that moment, and sessions start and end with none; answers come on the main looper, as from a
// network call.
package me.kiip.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Kiip {
    public interface Callback {
        void onFinished(Kiip kiip, Poptart poptart);

        void onFailed(Kiip kiip, Exception exception);
    }

    public interface OnContentListener {
        void onContent(Kiip kiip, String content, int quantity, String transactionId, String signature);
    }

    public interface OnSwarmListener {
        void onSwarm(Kiip kiip, String momentId);
    }

    private static Kiip instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    protected final Context context;
    protected final String appKey;
    protected OnContentListener contentListener;
    protected OnSwarmListener swarmListener;

    protected Kiip(Context context, String appKey, String appSecret) {
        this.context = context;
        this.appKey = appKey;
    }

    public static Kiip init(Context context, String appKey, String appSecret) {
        return new Kiip(context.getApplicationContext(), appKey, appSecret);
    }

    public static void setInstance(Kiip kiip) {
        instance = kiip;
    }

    public static Kiip getInstance() {
        return instance;
    }

    public void setOnContentListener(OnContentListener listener) {
        contentListener = listener;
    }

    public void setOnSwarmListener(OnSwarmListener listener) {
        swarmListener = listener;
    }

    protected void answer(final Callback callback, final Poptart poptart) {
        handler.post(new Runnable() {
            public void run() {
                callback.onFinished(Kiip.this, poptart);
            }
        });
    }

    public void saveMoment(String momentId, double value, Callback callback) {
        answer(callback, new Poptart(momentId, value));
    }

    public void startSession(Callback callback) {
        answer(callback, null);
    }

    public void endSession(Callback callback) {
        answer(callback, null);
    }
}
