/*
 * Stand-in for Google Play services' com.google.android.gms.location.ActivityTransitionEvent: one
 * transition the device detected, with its time on the elapsed-realtime clock.
 */
package com.google.android.gms.location;

import java.io.Serializable;

public class ActivityTransitionEvent implements Serializable {
    private final int mActivityType;
    private final int mTransitionType;
    private final long mElapsedRealTimeNanos;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        mActivityType = activityType;
        mTransitionType = transitionType;
        mElapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    public int getActivityType() {
        return mActivityType;
    }

    public int getTransitionType() {
        return mTransitionType;
    }

    public long getElapsedRealTimeNanos() {
        return mElapsedRealTimeNanos;
    }
}
