/*
 * Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionClient:
 * keeps each registered PendingIntent with its request. Detecting the transitions and firing the
 * PendingIntent (with an ActivityTransitionResult extra) is the device's part.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class ActivityRecognitionClient {
    private static final Map<PendingIntent, ActivityTransitionRequest> sRequests = new HashMap<>();

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        sRequests.put(pendingIntent, request);
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        sRequests.remove(pendingIntent);
        return Tasks.forResult(null);
    }
}
