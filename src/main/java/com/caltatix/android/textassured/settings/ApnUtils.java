package com.caltatix.android.textassured.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.sms.MmsSettings;

/**
 * Makes sure the MMS settings (MMSC, proxy, port) that picture replies need are set before a
 * picture is attached: detected from the SIM's APNs when possible, otherwise asked for in a dialog.
 */
public class ApnUtils {

    public interface OnApnFinishedListener {
        void onFinished();
    }

    /**
     * The listener runs once the settings are known or the dialog is closed; forceShow always
     * shows the dialog with the current values.
     */
    public static void apnDialogCheck(final Context context, final OnApnFinishedListener listener, boolean forceShow) {
        if (forceShow) {
            showDialog(context, listener);
        } else if (MmsSettings.get(context, true).getMmsc().length() > 0) {
            finish(listener);
        } else {
            // the library stores what it finds for the SIM under its own keys
            com.klinker.android.send_message.ApnUtils.initDefaultApns(context, () -> {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String mmsc = prefs.getString("mmsc_url", "");
                if (mmsc.length() > 0) {
                    save(context, mmsc, prefs.getString("mms_proxy", ""), prefs.getString("mms_port", ""));
                    finish(listener);
                } else {
                    showDialog(context, listener);
                }
            });
        }
    }

    private static void showDialog(Context context, OnApnFinishedListener listener) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        MmsSettings settings = MmsSettings.get(context, true);
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(R.string.apn_dialog_title)
                .customView(R.layout.dialog_apn_settings, true)
                .positiveText(R.string.apn_dialog_save)
                .negativeText(R.string.apn_dialog_cancel)
                .onPositive((d, which) -> {
                    View v = d.getCustomView();
                    save(context, text(v, R.id.apn_mmsc), text(v, R.id.apn_proxy), text(v, R.id.apn_port));
                })
                .dismissListener(d -> finish(listener))
                .build();
        // the app's own values first, else what the library detected
        boolean own = settings.getMmsc().length() > 0;
        View v = dialog.getCustomView();
        ((EditText) v.findViewById(R.id.apn_mmsc)).setText(own ? settings.getMmsc() : prefs.getString("mmsc_url", ""));
        ((EditText) v.findViewById(R.id.apn_proxy)).setText(own ? settings.getMmsProxy() : prefs.getString("mms_proxy", ""));
        ((EditText) v.findViewById(R.id.apn_port)).setText(own ? settings.getMmsPort() : prefs.getString("mms_port", ""));
        dialog.show();
    }

    private static String text(View view, int id) {
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }

    private static void save(Context context, String mmsc, String proxy, String port) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.preference_mmsc), mmsc)
                .putString(context.getString(R.string.preference_mms_proxy), proxy)
                .putString(context.getString(R.string.preference_mms_port), port)
                .commit();
        MmsSettings.get(context, true);
    }

    private static void finish(OnApnFinishedListener listener) {
        if (listener != null) {
            listener.onFinished();
        }
    }
}
