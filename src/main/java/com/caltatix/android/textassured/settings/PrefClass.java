package com.caltatix.android.textassured.settings;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Base of the settings screen: a support preference fragment whose list view SettingsFragment
 * places into its own coordinator layout.
 */
public abstract class PrefClass extends PreferenceFragmentCompat {
}
