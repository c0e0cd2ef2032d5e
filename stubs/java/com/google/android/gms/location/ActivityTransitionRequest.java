/*
 * Stand-in for Google Play services' com.google.android.gms.location.ActivityTransitionRequest: the
 * activity transitions a client asks to be told about.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionRequest {
    private final List<ActivityTransition> mTransitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        mTransitions = new ArrayList<>(transitions);
    }
}
