/*
 * Stand-in for the ad SDK's AdSize (no ad network here): an adaptive banner size of the given
 * width in dp and the usual anchored height.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // No size is computed, and the context and width are ignored, unlike in the ad SDK.
        return new AdSize();
    }
}
