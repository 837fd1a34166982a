/*
 * Stand-in for the ad SDK's AdMob mediation adapter (no ad network here): only its class is used,
 * as the key of the network extras in an AdRequest.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
