/*
 * Part of the ad SDK stand-in (no ad network here): the load state shared by the banner and the
 * interstitial. A load is answered on the main looper, as the SDK answers it, by reporting the
 * ad loaded to the listener.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class AdLoad {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    void setListener(AdListener listener) {
        this.listener = listener;
    }

    void load(AdRequest request) {
        loading = true;
        // A load here always succeeds on a later turn of the main looper, whereas the ad SDK can
        // report a failed load instead.
        mainHandler.post(() -> {
            loading = false;
            loaded = true;
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    void close() {
        loaded = false;
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onAdClosed();
            }
        });
    }

    boolean isLoading() {
        return loading;
    }

    boolean isLoaded() {
        return loaded;
    }
}
