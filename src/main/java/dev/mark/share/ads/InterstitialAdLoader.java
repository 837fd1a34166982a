/*
 * Defers an action until an interstitial ad is ready, showing a progress bar meanwhile.
 * showWhenReady stores the action and either runs it at once, if the ad is marked loaded, or
 * starts a seven-second timer. Whichever comes first, onAdLoaded or the timer's finish, runs the
 * action and hides the progress bar. It then clears pendingAction: onAdLoaded cancels the timer,
 * and a finished timer leaves nothing for a later onAdLoaded to run.
 */
package dev.mark.share.ads;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.ads.InterstitialAd;

import java.util.concurrent.TimeUnit;

public final class InterstitialAdLoader {
    private final InterstitialAd interstitialAd;
    private final ProgressBar progressBar;
    private final Handler handler;
    private final String tag;
    private final CountDownTimer timer;
    private Runnable pendingAction;
    private boolean adLoaded;
    public InterstitialAdLoader(final InterstitialAd interstitialAd, final ProgressBar progressBar) {
        this.interstitialAd = interstitialAd;
        this.progressBar = progressBar;
        // Visibility changes are posted to the main looper, so setProgressVisibility can be called
        // from any thread.
        handler = new Handler(Looper.getMainLooper());
        tag = InterstitialAdLoader.class.getSimpleName();

        // Runs the pending action after seven seconds even if the ad has not loaded
        timer = new CountDownTimer(TimeUnit.SECONDS.toMillis(7), TimeUnit.SECONDS.toMillis(1)) {
            @Override
            public void onTick(final long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (pendingAction != null) {
                    pendingAction.run();
                }
                pendingAction = null;
                setProgressVisibility(View.INVISIBLE);
            }
        };
    }

    private void setProgressVisibility(final int visible) {
        handler.post(() -> progressBar.setVisibility(visible));
    }

    public final boolean checkAdLoading() {
        boolean isLoading = interstitialAd.isLoading();
        // adLoaded becomes true whenever the ad is not loading at this moment, which makes the
        // next showWhenReady run its action immediately.
        adLoaded = !isLoading;
        Log.d(tag, " Interstitial Ad loaded status: " + isLoading);
        return isLoading;
    }

    public final void onAdLoaded() {
        Log.d(tag, " Interstitial Ad has loaded");
        timer.cancel();
        setProgressVisibility(View.INVISIBLE);
        adLoaded = true;
        if (pendingAction != null) {
            pendingAction.run();
        }
        pendingAction = null;
    }

    public final void showWhenReady(final Runnable runnable) {
        pendingAction = runnable;
        if(adLoaded) {
            setProgressVisibility(View.INVISIBLE);
            Log.d(tag, " Interstitial Ad has already been loaded, executing runnable");
            runnable.run();
        }else {
            // The timer caps the wait at seven seconds when the ad has not loaded.
            timer.start();
            setProgressVisibility(View.VISIBLE);
        }
    }
}
