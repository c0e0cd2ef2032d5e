/*
 * When the driving settings dialog closes, this reshows the helper's quick driving dialog, which
 * its settings button hid before opening the settings dialog.
 */
package com.caltatix.android.textassured.home;

import android.content.DialogInterface;

class DrivingSettingsDismissListener implements DialogInterface.OnDismissListener {
    final HomeDialogHelper helper;

    DrivingSettingsDismissListener(HomeDialogHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        helper.mDialog.show();
    }
}
