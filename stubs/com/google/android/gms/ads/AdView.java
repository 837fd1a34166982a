/*
 * Stand-in for the ad SDK's banner AdView (no ad network here): an empty view whose loads are
 * reported loaded to its listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public final class AdView extends View {

    private final AdLoad adLoad = new AdLoad();

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adLoad.setListener(listener);
    }

    /**
     * This loads even if no ad size or unit ID was set, which the ad SDK rejects, and the view
     * never draws anything.
     */
    public void loadAd(AdRequest request) {
        adLoad.load(request);
    }

    public boolean isLoading() {
        return adLoad.isLoading();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adLoad.setListener(null);
    }
}
