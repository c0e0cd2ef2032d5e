/*
 * Caches the MMSC address, proxy and port, read from default shared preferences, in a lazily
 * created process-wide instance. get(context) returns the cached copy, so preference edits are
 * seen only after get(context, true) rebuilds it. Missing preferences become empty strings.
 */
package com.caltatix.android.textassured.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caltatix.android.textassured.R;

public class MmsSettings {
    /**
     * init replaces this whole object, so callers that hold an older reference keep the older
     * values.
     */
    private static MmsSettings ourInstance;

    private String mmsc;
    private String mmsProxy;
    private String mmsPort;

    public static MmsSettings get(Context context) {
        return get(context, false);
    }

    public static MmsSettings get(Context context, boolean forceInit) {
        // forceInit rebuilds the instance even when one is cached, which is the only way to pick
        // up changed preferences.
        if (ourInstance == null || forceInit) {
            ourInstance = init(context);
        }
        return ourInstance;
    }

    private MmsSettings() {
    }

    private static MmsSettings init(Context context) {
        MmsSettings mmsSettings = new MmsSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pref = context.getString(R.string.preference_mmsc);
        mmsSettings.mmsc = prefs.getString(pref, "");
        pref = context.getString(R.string.preference_mms_proxy);
        mmsSettings.mmsProxy = prefs.getString(pref, "");
        pref = context.getString(R.string.preference_mms_port);
        mmsSettings.mmsPort = prefs.getString(pref, "");
        return mmsSettings;
    }

    public String getMmsc() {
        return mmsc;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    public String getMmsPort() {
        return mmsPort;
    }
}
