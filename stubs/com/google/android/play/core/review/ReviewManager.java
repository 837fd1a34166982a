/*
 * Stand-in for the Play Core ReviewManager (no store here): the store's review flow is not shown;
 * requesting and launching it complete at once, as the store does when it decides not to show it.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

/**
 * Here ReviewManager is a final class with a launch counter, whereas Play Core's ReviewManager is
 * an interface without one.
 */
public final class ReviewManager {

    private int launchCount;

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        launchCount++;
        return new Task<>(null);
    }

    /** How many review flows were launched through this manager. */
    public int getLaunchCount() {
        return launchCount;
    }
}
