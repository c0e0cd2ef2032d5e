/*
 * Launch step that passes straight on to the home screen.
 */
package com.caltatix.android.textassured.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

/**
 * opens the home screen and finishes right away
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent homeIntent = new Intent(this, HomeActivity.class);
        startActivity(homeIntent);
        // Finishing right after startActivity means the back button from HomeActivity does not
        // return to this screen.
        finish();
    }
}
