/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient:
 * the last known location and location updates, handed on to android.location.LocationManager's
 * enabled providers (GPS only for PRIORITY_HIGH_ACCURACY).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> sListeners = new HashMap<>();

    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * This stub returns the newest cached fix among the enabled providers, where the library
     * returns the fused provider's last location.
     */
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return Tasks.forResult(last);
    }

    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            private long mLastDelivery = -1;

            @Override
            public void onLocationChanged(Location location) {
                long now = SystemClock.elapsedRealtime();
                // several providers may report: pass on no more often than the fastest interval
                if (mLastDelivery < 0 || now - mLastDelivery >= request.getFastestInterval()) {
                    mLastDelivery = now;
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        for (String provider : mLocationManager.getProviders(true)) {
            if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY || !LocationManager.GPS_PROVIDER.equals(provider)) {
                // This stub always passes a minimum distance of 0, so any smallest displacement
                // set on the request has no effect.
                mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0, listener, looper);
            }
        }
        sListeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = sListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
