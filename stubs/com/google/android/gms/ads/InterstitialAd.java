/*
 * Stand-in for the ad SDK's InterstitialAd (no ad network here): a load is reported loaded to the
 * listener, and showing a loaded ad reports it closed, as when the user dismisses it.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private final AdLoad adLoad = new AdLoad();

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adLoad.setListener(listener);
    }

    public void loadAd(AdRequest request) {
        adLoad.load(request);
    }

    public boolean isLoaded() {
        return adLoad.isLoaded();
    }

    public boolean isLoading() {
        return adLoad.isLoading();
    }

    public void show() {
        // Nothing is displayed: a loaded ad is only marked not loaded and reported closed, with no
        // opened callback first.
        if (adLoad.isLoaded()) {
            adLoad.close();
        }
    }
}
