/*
 * Tracks whether the app is visible by flipping one shared static flag on process-wide start and
 * stop events, which MyApplication registers for.
 */
package com.quarerio.tv;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class AppLifecycleObserver implements LifecycleObserver {

    public static boolean isInForeground = false;

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {

        isInForeground = false;

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {

        isInForeground = true;

    }
}
