/*
 * Stand-in for the ad SDK's MobileAds (no ad network here): initialising and the ad volume are
 * accepted and nothing else happens.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }

    public static void setAppVolume(float volume) {
    }
}
