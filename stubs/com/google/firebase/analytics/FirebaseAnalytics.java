/*
 * Stand-in for Firebase Analytics (no analytics server here): it keeps the events it is given, in
 * order, so that they can be read back.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;
    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(Pair.create(name, params));
    }

    /** The events logged so far, oldest first, as name and parameters. */
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /**
     * This is ignored, so events are still kept after collection is disabled, whereas Firebase
     * Analytics stops collecting them.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    public static final class Param {
        public static final String METHOD = "method";
        public static final String ITEM_CATEGORY = "item_category";

        private Param() {
        }
    }
}
