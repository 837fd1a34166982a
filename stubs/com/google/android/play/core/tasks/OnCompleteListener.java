/*
 * Stand-in for the Play Core OnCompleteListener (no store here).
 */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
