/*
 * Stand-in for the ad SDK's AdListener (no ad network here): the ad views and the interstitial
 * of this folder call it when a load ends and when a shown interstitial is closed.
 */
package com.google.android.gms.ads;

/**
 * Only loaded and closed exist here, whereas the ad SDK's AdListener also reports failed loads,
 * openings and clicks.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
