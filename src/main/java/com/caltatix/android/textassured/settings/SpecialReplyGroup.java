/*
 * Each slot is a row of KEYS, indexed by slot number, that holds five string resources whose
 * strings are the preference keys. The constructor resolves those keys and takes a snapshot of the
 * slot's values. Each setter changes its field and writes the matching slot 0 key, so edits always
 * land in the edit buffer whatever slot the object was read from. copyIntoPref writes the whole
 * snapshot into another slot. idPref tells the caller which slot's main key a buffer belongs to,
 * through the link that copyIntoPref stores.
 */
package com.caltatix.android.textassured.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltatix.android.textassured.R;

/**
 * One special reply group slot over the shared preferences: 1-5 are the numbered groups, 6 is the
 * low battery group and 0 is the edit buffer of the settings dialog. Getters hold the values read
 * from the slot when built; setters write through to slot 0, and copyIntoPref saves into a slot.
 */
public class SpecialReplyGroup {

    // contact group id, contact group name, toggle, image, message
    private static final int[][] KEYS = {
            {R.string.preference_rule_special_0, R.string.preference_rule_special_0_name,
                    R.string.preference_rule_special_0_toggle, R.string.preference_rule_special_0_image,
                    R.string.preference_rule_special_0_message},
            {R.string.preference_rule_special_1, R.string.preference_rule_special_1_name,
                    R.string.preference_rule_special_1_toggle, R.string.preference_rule_special_1_image,
                    R.string.preference_rule_special_1_message},
            {R.string.preference_rule_special_2, R.string.preference_rule_special_2_name,
                    R.string.preference_rule_special_2_toggle, R.string.preference_rule_special_2_image,
                    R.string.preference_rule_special_2_message},
            {R.string.preference_rule_special_3, R.string.preference_rule_special_3_name,
                    R.string.preference_rule_special_3_toggle, R.string.preference_rule_special_3_image,
                    R.string.preference_rule_special_3_message},
            {R.string.preference_rule_special_4, R.string.preference_rule_special_4_name,
                    R.string.preference_rule_special_4_toggle, R.string.preference_rule_special_4_image,
                    R.string.preference_rule_special_4_message},
            {R.string.preference_rule_special_5, R.string.preference_rule_special_5_name,
                    R.string.preference_rule_special_5_toggle, R.string.preference_rule_special_5_image,
                    R.string.preference_rule_special_5_message},
            {R.string.preference_rule_special_battery, R.string.preference_rule_special_battery_name,
                    R.string.preference_rule_special_battery_toggle, R.string.preference_rule_special_battery_image,
                    R.string.preference_rule_special_battery_message}
    };

    /**
     * Key of the slot's main preference; for the edit buffer, that of the slot being edited.
     */
    public String idPref;

    private final SharedPreferences mPrefs;
    /**
     * The slot this object was read from. copyIntoPref stores it as the edit buffer's link.
     */
    private final int mNum;
    /**
     * The resolved keys of slot 0. Every setter writes here, so calling setEnabled on a group
     * built from slot 3 changes the buffer and leaves slot 3 as it was.
     */
    private final String[] mEditKeys;
    private long mContactGroupId;
    private String mContactName;
    private boolean mEnabled;
    private String mImageUri;
    private String mMessage;

    public SpecialReplyGroup(Context context, SharedPreferences prefs, int num) {
        mPrefs = prefs;
        mNum = num;
        mEditKeys = getKeys(context, 0);
        String[] keys = getKeys(context, num);
        // -1 stands for no contact group. SmsService.inGroup never matches a group id of -1.
        mContactGroupId = prefs.getLong(keys[0], -1);
        mContactName = prefs.getString(keys[1], "");
        mEnabled = prefs.getBoolean(keys[2], false);
        mImageUri = prefs.getString(keys[3], "");
        mMessage = prefs.getString(keys[4], "");
        // For the buffer, the link is the slot that was last copied into it; it is -1 if nothing
        // was ever copied. Example: a group read from slot 3 and copied into 0 stores link 3, so a
        // later new SpecialReplyGroup(context, prefs, 0) gets slot 3's main key as idPref.
        int link = num == 0 ? prefs.getInt(context.getString(R.string.preference_rule_special_0_link), -1) : num;
        // Only links from 1 to 6 (KEYS.length is 7) point elsewhere. A link of -1 or 0 leaves the
        // buffer with its own main key.
        idPref = link > 0 && link < KEYS.length ? getKeys(context, link)[0] : keys[0];
    }

    /**
     * num must be between 0 and 6, or the KEYS lookup throws ArrayIndexOutOfBoundsException. The
     * keys come back in column order: id, name, toggle, image, message.
     */
    private static String[] getKeys(Context context, int num) {
        String[] keys = new String[KEYS[num].length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = context.getString(KEYS[num][i]);
        }
        return keys;
    }

    public long getContactGroupId() {
        return mContactGroupId;
    }

    public String getContactName() {
        return mContactName;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setContactGroup(long id, String name) {
        mContactGroupId = id;
        mContactName = name;
        // apply writes in the background, but the field is set first, so the getters show the new
        // value at once.
        mPrefs.edit().putLong(mEditKeys[0], id).putString(mEditKeys[1], name).apply();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        mPrefs.edit().putBoolean(mEditKeys[2], enabled).apply();
    }

    public void setImage(String uri) {
        mImageUri = uri;
        mPrefs.edit().putString(mEditKeys[3], uri).apply();
    }

    public void setTextMessage(String message) {
        mMessage = message;
        mPrefs.edit().putString(mEditKeys[4], message).apply();
    }

    /**
     * Saves this group into slot targetNum. Copying into the edit buffer (0) also records which
     * slot is being edited.
     */
    public void copyIntoPref(Context context, int targetNum) {
        // Every one of the five values is written, so the target slot becomes an exact copy of
        // this snapshot, including any setter changes made since the object was built.
        String[] keys = getKeys(context, targetNum);
        SharedPreferences.Editor editor = mPrefs.edit()
                .putLong(keys[0], mContactGroupId)
                .putString(keys[1], mContactName)
                .putBoolean(keys[2], mEnabled)
                .putString(keys[3], mImageUri)
                .putString(keys[4], mMessage);
        // The link is only written for the buffer. Reading slot 0 again then gives an idPref for
        // the slot this group came from.
        if (targetNum == 0) {
            editor.putInt(context.getString(R.string.preference_rule_special_0_link), mNum);
        }
        editor.apply();
    }
}
