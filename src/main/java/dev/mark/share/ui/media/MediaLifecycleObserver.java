/*
 * Declares two lifecycle callbacks: once the observer is registered with a Lifecycle, refreshData
 * runs on ON_START and shutDown on ON_DESTROY.
 */
package dev.mark.share.ui.media;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public interface MediaLifecycleObserver extends LifecycleObserver
{
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void refreshData();

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void shutDown();
}
