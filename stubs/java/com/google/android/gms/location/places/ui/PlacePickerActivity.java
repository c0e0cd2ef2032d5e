/*
 * Part of the stand-in for the legacy Places API's place picker (see PlacePicker): the user types a
 * place or address, android.location.Geocoder finds it, and the activity returns its name, address
 * and coordinates.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlacePickerActivity extends Activity {
    private EditText mQuery;
    private Geocoder mGeocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGeocoder = new Geocoder(this);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        mQuery = new EditText(this);
        mQuery.setSingleLine();
        mQuery.setHint("Place or address");
        Button find = new Button(this);
        find.setText("Find");
        find.setOnClickListener(v -> find(mQuery.getText().toString().trim()));
        layout.addView(mQuery);
        layout.addView(find);
        setContentView(layout);
    }

    private void find(String query) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mGeocoder.getFromLocationName(query, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    runOnUiThread(() -> onFound(query, addresses));
                }

                @Override
                public void onError(String message) {
                    runOnUiThread(() -> onFound(query, null));
                }
            });
        } else {
            new Thread(() -> {
                try {
                    List<Address> addresses = mGeocoder.getFromLocationName(query, 1);
                    runOnUiThread(() -> onFound(query, addresses));
                } catch (IOException e) {
                    runOnUiThread(() -> onFound(query, null));
                }
            }).start();
        }
    }

    private void onFound(String query, List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            Toast.makeText(this, "No place found for \"" + query + "\"", Toast.LENGTH_LONG).show();
            return;
        }
        Address address = addresses.get(0);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        // Unlike the real picker's Place, the name returned is the text the user typed, not a name
        // looked up for the place, and the address is the Geocoder's address lines joined with
        // commas.
        setResult(RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_NAME, query)
                .putExtra(PlacePicker.EXTRA_ADDRESS, TextUtils.join(", ", lines))
                .putExtra(PlacePicker.EXTRA_LAT_LNG, new double[]{address.getLatitude(), address.getLongitude()}));
        finish();
    }
}
