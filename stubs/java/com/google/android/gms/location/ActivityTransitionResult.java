/*
 * Stand-in for Google Play services' com.google.android.gms.location.ActivityTransitionResult: the
 * transition events that the device puts into the PendingIntent it fires, as an intent extra.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionResult implements Serializable {
    public static final String EXTRA_RESULT = "com.google.android.gms.location.ActivityTransitionResult";

    private final ArrayList<ActivityTransitionEvent> mTransitionEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        mTransitionEvents = new ArrayList<>(transitionEvents);
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return mTransitionEvents;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_RESULT);
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityTransitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
    }
}
