/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices (the real
 * one talks to the Google Play services app, which these machines lack): gives the fused location
 * client, which hands on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
