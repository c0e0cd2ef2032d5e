/*
 * Shows a short toast with the trial time left each time the bound view is clicked.
 */
package com.caltatix.android.textassured.home;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

class TrialLeftTimeListener implements View.OnClickListener {
    final HomeActivity homeActivity;
    final Context context;

    TrialLeftTimeListener(HomeActivity homeActivity, Context context) {
        this.homeActivity = homeActivity;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The text is built on every click and reads the activity's preferences then, so it
        // reflects the current remaining time.
        Toast.makeText(context, Utils.getTrialLeftTime(context, homeActivity.mSharedPrefs), Toast.LENGTH_SHORT).show();
    }
}
