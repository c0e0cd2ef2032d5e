/*
 * Stand-in for the legacy Places API's com.google.android.gms.location.places.ui.PlacePicker
 * (Google switched that picker off): the Intent opens PlacePickerActivity, where the user types a
 * place that android.location.Geocoder looks up; getPlace reads the activity's result back.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    static final String EXTRA_NAME = "place_name";
    static final String EXTRA_ADDRESS = "place_address";
    static final String EXTRA_LAT_LNG = "place_lat_lng";

    public static Place getPlace(Context context, Intent intent) {
        double[] latLng = intent.getDoubleArrayExtra(EXTRA_LAT_LNG);
        return new Place(intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_ADDRESS), new LatLng(latLng[0], latLng[1]));
    }

    public static class IntentBuilder {

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, PlacePickerActivity.class);
        }
    }
}
