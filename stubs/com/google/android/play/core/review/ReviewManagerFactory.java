/*
 * Stand-in for the Play Core ReviewManagerFactory (no store here): one review manager per process.
 */
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {

    private static ReviewManager manager;

    private ReviewManagerFactory() {
    }

    public static synchronized ReviewManager create(Context context) {
        if (manager == null) {
            manager = new ReviewManager();
        }
        return manager;
    }
}
