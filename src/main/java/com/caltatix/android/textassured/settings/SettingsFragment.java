/*
 * Shows the app's settings as a preference list inside a toolbar layout and keeps each
 * preference's summary, title and switch state in step with SharedPreferences. onResume installs
 * click handlers, refreshes the preferences through updatePreference and registers the fragment as
 * a change listener, so later writes also pass through updatePreference; onPause removes the
 * listener. The boot-start and known-contacts switches go through a runtime permission check that
 * onRequestPermissionsResult completes. Special reply groups 1 to 5 and the low-battery group 6
 * are edited in a dialog built by SpecialReplyDialogViewHolder. The dialog takes its slot from the
 * preference_rule_special_0_link value, which its dismiss listener resets to -1 and which onResume
 * uses to reopen a pending dialog.
 */
package com.caltatix.android.textassured.settings;

import android.animation.Animator;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.add.EditMessageHelper;
import com.caltatix.android.textassured.common.data.GalleryData;
import com.caltatix.android.textassured.gallery.GalleryAdapter;
import com.caltatix.android.textassured.gallery.GalleryClickListener;
import com.caltatix.android.textassured.gallery.GalleryViewHolder;
import com.caltatix.android.textassured.gallery.ItemOffsetDecoration;
import com.caltatix.android.textassured.home.Constants;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.home.Utils;
import com.caltatix.android.textassured.sms.BootReceiver;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.kyleduo.switchbutton.SwitchButton;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.Slider;
import com.rey.material.widget.TextView;

import io.codetail.widget.RevealFrameLayout;

/**
 * Settings screen built from the preference XML, keeping preference summaries up to date
 * and showing the custom dialogs for signatures, phone masks and special reply groups.
 */
public class SettingsFragment extends PrefClass implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Both views are looked up again by bindViews in onCreateView and in onViewCreated; the
     * toolbar is handed to HomeActivity for navigation.
     */
    private Toolbar mToolbar;
    private AppBarLayout mAppBarLayout;

    /**
     * Default SharedPreferences, assigned in onCreatePreferences; every other method reads or
     * writes through it, so it must run first.
     */
    private SharedPreferences mSharedPrefs;
    /**
     * Freeze-rule value seen last, as stored; onResume loads it before updatePreference compares
     * against it, so it is never null there.
     */
    private String mSavedFreezeValue;
    /**
     * Special-reply dialog opened last from this fragment, kept so onResume can close it before
     * opening a fresh one.
     */
    private MaterialDialog mDialog;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Chooses between the premium and free preference XML once, when the screen is created; a
     * later premium change only shows after the screen is created again.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int prefResource = Utils.isPremiumActive(getActivity(), mSharedPrefs)?
                R.xml.preference_screen : R.xml.preference_screen_free;
        setPreferencesFromResource(prefResource, rootKey);
    }

    /**
     * Inflates the coordinator layout with the toolbar and places the list view built by the
     * preference framework inside its settings_container, so the list scrolls under the app bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_coord, container, false);
        bindViews((ViewGroup) view);
        ViewGroup viewGroup = (ViewGroup)view.findViewById(R.id.settings_container);
        // The framework builds its list with settings_container as the parent, then the result is
        // added there by hand, since inflating with attach set to false does not add it.
        View preferenceView = super.onCreateView(inflater, viewGroup, savedInstanceState);
        if(preferenceView != null){
            viewGroup.addView(preferenceView);
        }
        return view;
    }

    /**
     * The cast requires the host to be HomeActivity, which receives the toolbar and the "Settings"
     * title.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews((ViewGroup)view);
        HomeActivity activity = (HomeActivity)getActivity();
        activity.setNavToolbar(mToolbar, "Settings");
    }

    public void bindViews(ViewGroup view){
        mToolbar = (Toolbar)view.findViewById(R.id.settings_toolbar);
        mAppBarLayout = (AppBarLayout)view.findViewById(R.id.settings_app_bar_layout);
    }


    /**
     * When a shared preference is changed within the Shared Preference Manager, then we want to update
     * the preference value in the settings activity, this is when our preference manager calls this method
     *
     * @param sharedPreferences implementation of this class/interface, which holds settings for application
     * @param key specifically the preference key of the preference that's changed and we need to act accordingly
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key has no preference to refresh and would fail at key.equals in
        // updatePreference.
        if(key != null){
            updatePreference(sharedPreferences, key, false);
        }
    }

    /**
     * Resets the summary and state of a preference by reading the SharedPreferences.
     *
     * Public so preferences can be refreshed when they are changed from elsewhere.
     *
     * @param prefs the Shared Preferences held in memory
     * @param key       the key of the preference to be changed
     * @param cancelPermCheck treat the setting as enabled when checking the permissions it needs
     */
    public void updatePreference(SharedPreferences prefs, String key, boolean cancelPermCheck){
        // A null prefs falls back to the SharedPreferences held by the preference screen.
        if(prefs == null){
            prefs = getPreferenceScreen().getSharedPreferences();
        }
        Preference pref = findPreference(key); //the preference/setting changed
        if (key.equals(getString(R.string.preference_reply_cooldown))) {
            //if the preference has changed, display the current text entry as the default
            String cooldownString = Utils.getCooldownString(getActivity(), prefs, false);
            pref.setSummary(cooldownString);
        }
        else if (key.equals(getString(R.string.preference_freeze_rule))) {
            // The freeze rule only gets a live summary in premium mode; free mode shows a fixed
            // summary.
            if(Utils.isPremiumActive(getActivity(), mSharedPrefs)){
                String newFreezeValue = mSharedPrefs.getString(getString(R.string.preference_freeze_rule), "-1");
                if(!mSavedFreezeValue.equals(newFreezeValue)){
                    // The service restarts only when the rule moves to or from "-1": "-1" to "5"
                    // or "5" to "-1" restarts it, while "5" to "10" only updates the summary.
                    if(mSavedFreezeValue.equals("-1") || newFreezeValue.equals("-1")){
                        ((HomeActivity)getActivity()).restartService();
                    }
                }
                String freezeString = Utils.getFreezeString(getActivity(), prefs, false);
                pref.setSummary(freezeString);
                // Stored after the comparison so the next change is compared with this value.
                mSavedFreezeValue = newFreezeValue;
            } else {
                pref.setSummary(getString(R.string.settings_freeze_on_send_summary));
            }

        }
        else if (key.equals(getString(R.string.preference_silent_mode))) {
            String silentKey = getString(R.string.preference_silent_mode);
            // cancelPermCheck forces the enabled path, so the Do Not Disturb check runs even if
            // the stored value is still false.
            boolean isMuteEnabled = prefs.getBoolean(silentKey, false) || cancelPermCheck;
            //check permissions for DND...
            boolean permissionAllowed = Utils.checkDoNotDisturbPermissions(getActivity(), getActivity(), isMuteEnabled);
            // A mute request without the permission is undone both in storage and on the switch,
            // so neither shows silent mode as on.
            if(isMuteEnabled && !permissionAllowed){
                prefs.edit().putBoolean(silentKey, false).apply();
                ((SwitchPreferenceCompat) pref).setChecked(false);
            } else if(cancelPermCheck){
                ((SwitchPreferenceCompat) pref).setChecked(true);
            }
            //Vibrate is a dependent, enable or disable it depending on this preference
            updatePreference(mSharedPrefs, getString(R.string.preference_vibrate_mode), false);
        }
        else if (key.equals(getString(R.string.preference_vibrate_mode))) {
            String vibrateKey = getString(R.string.preference_vibrate_mode);
            // Vibrate is enabled from the silent-mode value, not from its own: with silent mode
            // off it is greyed out whatever it holds.
            boolean isVibrateEnabled = prefs.getBoolean(getString(R.string.preference_silent_mode), false);
            Preference vibratePref = getPreferenceScreen().findPreference(vibrateKey);
            vibratePref.setEnabled(isVibrateEnabled);
        }
        else if (key.equals(getString(R.string.preference_phone_digits))) {
        }
        else if (key.equals(getString(R.string.preference_boot_start))) {
                // Turning it on goes through setOnBoot, which may ask for permissions; turning it
                // off writes false and disables the boot receiver at once.
                boolean isOnBootEnabled = prefs.getBoolean(getString(R.string.preference_boot_start), false) || cancelPermCheck;
                if(isOnBootEnabled){
                    setOnBoot();
                } else {
                    changeBootSetting(false);
                }

        }
        else if (key.equals(getString(R.string.preference_metric))) {
                String metricKey = getString(R.string.preference_metric);
                // Only seeds a missing value from the device locale; a value already stored, true
                // or false, is left as it is.
                if (!prefs.contains(metricKey)) {
                    boolean isChecked = Utils.isLocaleEU();
                    mSharedPrefs.edit().putBoolean(metricKey, isChecked).apply();
                }
        }
        else if (key.equals(getString(R.string.preference_custom_signature))) {
                String customSignatureKey = getString(R.string.preference_custom_signature);
                // Falls back to the default_signature string when no custom signature has been
                // saved.
                String signatureEntry  = mSharedPrefs.getString(customSignatureKey, getString(R.string.default_signature));
                getPreferenceScreen().findPreference(customSignatureKey).setSummary(signatureEntry);
        }
        else if (key.equals(getString(R.string.preference_rule_blacklist))) {
                String blacklistKey = getString(R.string.preference_rule_blacklist);

                // A rule id of -1 means no contact group is chosen; otherwise the saved group name
                // becomes the summary.
                long savedRuleId = mSharedPrefs.getLong(getString(R.string.preference_rule_blacklist), -1);
                String contactDisplay = savedRuleId == -1? "No Contacts Chosen" : mSharedPrefs.getString(getString(R.string.preference_rule_blacklist_name), "Contact Group Name");

                getPreferenceScreen().findPreference(blacklistKey).setSummary(contactDisplay);
        }
        else if (key.equals(getString(R.string.preference_dual_sim_selection))) {
            String simKey = getString(R.string.preference_dual_sim_selection);
            // Values "-1", "0" and "1" get specific summaries; "-2", the default when nothing is
            // stored, and any other value fall to the default SIM text.
            String simValString = prefs.getString(simKey, "-2");
            String contactDisplay;
            switch (simValString){
                case "-1": {
                    contactDisplay = "Reply with the SIM that received the message";
                    break;
                }
                case "0": {
                    contactDisplay = "Reply with SIM 1";
                    break;
                }
                case "1": {
                    contactDisplay = "Reply with SIM 2";
                    break;
                }
                default: {
                    contactDisplay = "Reply with default SIM";
                    break;
                }
            }
            getPreferenceScreen().findPreference(simKey).setSummary(contactDisplay);
        }
        else if (key.equals(getString(R.string.preference_known_contacts_only))) {
                // Same pattern as boot start: enabling goes through the READ_CONTACTS check,
                // disabling writes false and unticks the switch.
                boolean isKnownEnabled = prefs.getBoolean(getString(R.string.preference_known_contacts_only), false) || cancelPermCheck;
                if(isKnownEnabled){
                    setKnownContacts();
                } else {
                    changeKnownContactsSetting(false);
                }
        }
        else if (key.equals(getString(R.string.preference_rule_special_1))) {
            // Keys for groups 1 to 5 pass their own number; the battery group uses slot 6.
            updateSpecialPref(1);
        }
        else if (key.equals(getString(R.string.preference_rule_special_2))) {
            updateSpecialPref(2);
        }
        else if (key.equals(getString(R.string.preference_rule_special_3))) {
            updateSpecialPref(3);
        }
        else if (key.equals(getString(R.string.preference_rule_special_4))) {
            updateSpecialPref(4);
        }
        else if (key.equals(getString(R.string.preference_rule_special_5))) {
            updateSpecialPref(5);
        }
        else if (key.equals(getString(R.string.preference_rule_special_battery))) {
            updateSpecialPref(6);
        }

    }

    /**
     * Rebuilds a special group's summary and title from its stored state. Only num 1 to 6 maps to
     * a preference key, and every caller in this class passes a value in that range.
     */
    public void updateSpecialPref(int num){
        int specialResourceInt = -1;
        switch (num){
            case 1: {
                specialResourceInt = R.string.preference_rule_special_1;
                break;
            }
            case 2: {
                specialResourceInt = R.string.preference_rule_special_2;
                break;
            }
            case 3: {
                specialResourceInt = R.string.preference_rule_special_3;
                break;
            }
            case 4: {
                specialResourceInt = R.string.preference_rule_special_4;
                break;
            }
            case 5: {
                specialResourceInt = R.string.preference_rule_special_5;
                break;
            }
            case 6: {
                specialResourceInt = R.string.preference_rule_special_battery;
                break;
            }
        }
        String specialKey = getString(specialResourceInt);

        // Group state is read fresh from mSharedPrefs, so the summary reflects what was last saved
        // for this slot.
        SpecialReplyGroup replyGroup = new SpecialReplyGroup(getActivity(),mSharedPrefs, num);
        Preference preference = getPreferenceScreen().findPreference(specialKey);
        // A contact group id of -1 shows the generic summary; otherwise "Replace replies to: "
        // followed by the contact group name.
        String summary = replyGroup.getContactGroupId() == -1?
                getString(R.string.settings_special_group_summary) : "Replace replies to: " + replyGroup.getContactName();
        preference.setSummary(summary);

        // Slot 6 is titled "Low Battery Reply Group"; slot 3 becomes the reply-group title
        // followed by " 3", then " (ON)" or " (OFF)" from the group's enabled flag.
        String replyGroupName = num == 6? "Low Battery Reply Group" : getString(R.string.settings_special_reply_group_title) + " " + num;
        replyGroupName += replyGroup.isEnabled()? " (ON)" : " (OFF)";
        preference.setTitle(replyGroupName);
    }

    /**
     * Check to see whether the permission was granted or not by the user when this permission should be granted,
     * for the various settings of this application that require the "runtime" permissions
     *
     * @param requestCode      int that determines the callback method
     * @param permissions      array containing the list of permissions that have been granted
     * @param grantResults     array in corresponding order with permissions, to determine whether or not they were granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the boot and known-contacts request codes are handled. Whenever the permission
        // check returned false, setOnBoot and setKnownContacts already wrote false, so a grant
        // here is what turns the setting on and a denial needs no further step.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        switch (requestCode) {
            case Constants.PERMISSION_REQUESTS.PERMISSION_BOOT_SETTING: {
                granted = Utils.handlePermResult(getActivity(), grantResults);
                if (granted) {
                    changeBootSetting(true);
                }
                break;
            }
            case Constants.PERMISSION_REQUESTS.PERMISSION_KNOWN_CONTACTS: {
                granted = Utils.handlePermResult(getActivity(), grantResults);
                if (granted) {
                    changeKnownContactsSetting(true);
                }
                break;
            }
        }
    }

    /**
     * Called to set the OnBoot option which does some permission stuff etc. on toggle
     */
    public void setOnBoot(){
        // This fragment is passed as the requester, so a request raised here comes back through
        // onRequestPermissionsResult with PERMISSION_BOOT_SETTING.
        String[] serviceArray = Utils.getServicePerms();
        boolean servicePerms = Utils.checkRequestPerms(getActivity(), serviceArray, R.string.rationale_boot_setting, Constants.PERMISSION_REQUESTS.PERMISSION_BOOT_SETTING, this);
        if (servicePerms) {
            changeBootSetting(true);
        } else {
            changeBootSetting(false);
        }
    }

    /**
     * Change the setting, so we're sure it's consistent with whatever signal we send to the boot receiver,
     * cause the boot receiver has no interface with the activity
     *
     * @param b, true to enable, false to disable
     */
    private void changeBootSetting(boolean b){
        // The boot preference, the BootReceiver component state and the switch are set together,
        // so all three always agree.
        String onBootKey = getString(R.string.preference_boot_start);
        // Save the preference to the shared preferences file
        mSharedPrefs.edit().putBoolean(onBootKey, b).apply();
        //change the enabled state of the boot receiver, for persistence through reboot, enabled/disabled app state for receiver
        int setting = b? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName bootReceiver = new ComponentName(getActivity(),BootReceiver.class);
        // DONT_KILL_APP keeps the running app process alive while the component's enabled state
        // changes.
        getActivity().getPackageManager().setComponentEnabledSetting(bootReceiver,
                setting ,
                PackageManager.DONT_KILL_APP);
        // The switch is set by hand because a permission check may have refused a value the user
        // ticked.
        SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat)getPreferenceScreen().findPreference(onBootKey);
        switchPref.setChecked(b);
    }

    /**
     * Mirrors setOnBoot for READ_CONTACTS; a grant that arrives later is completed in
     * onRequestPermissionsResult with PERMISSION_KNOWN_CONTACTS.
     */
    public void setKnownContacts(){
        String[] contactPerms = new String[]{"android.permission.READ_CONTACTS"};
        boolean contactPermGranted = Utils.checkRequestPerms(getActivity(), contactPerms, R.string.rationale_known_contacts, Constants.PERMISSION_REQUESTS.PERMISSION_KNOWN_CONTACTS, this);
        if (contactPermGranted) {
            changeKnownContactsSetting(true);
        } else {
            changeKnownContactsSetting(false);
        }
    }

    /**
     * Enabling only writes the preference, since the switch is already on after the user's tap;
     * disabling also unticks the switch, which may still show the tap that failed the check.
     */
    private void changeKnownContactsSetting(boolean b){
        String knownContactsKey = getString(R.string.preference_known_contacts_only);
        if (b) {
            // Save the preference to the shared preferences file
            mSharedPrefs.edit().putBoolean(knownContactsKey, true).apply();
        }
        else
        {
            // Save the preference to the shared preferences file
            mSharedPrefs.edit().putBoolean(knownContactsKey, false).apply();
            ((SwitchPreferenceCompat)findPreference(knownContactsKey)).setChecked(false);
        }
    }

    /**
     * On resume of this particular activity we manually reload the preferences to guarantee up to date information,
     * and reopen a pending special reply dialog if one is linked
     */
    @Override
    public void onResume() {
        // Refresh order matters: click listeners first, then the saved freeze value before the
        // freeze refresh reads it, and silent mode before vibrate. Boot start and known contacts
        // are not refreshed here, since their branches would start a permission check on every
        // resume.
        super.onResume();
        HomeActivity activity = (HomeActivity)getActivity();
        if(activity != null){
            activity.setNavToolbar(mToolbar, "Settings");
            activity.setNavMenuSelection(R.id.nav_settings);
        }
        setClickListeners();
        mSavedFreezeValue = mSharedPrefs.getString(getString(R.string.preference_freeze_rule), "-1");
        updatePreference(mSharedPrefs, getString(R.string.preference_silent_mode), false);
        updatePreference(mSharedPrefs, getString(R.string.preference_vibrate_mode), false);
        updatePreference(mSharedPrefs, getString(R.string.preference_reply_cooldown), false);
        updatePreference(mSharedPrefs, getString(R.string.preference_freeze_rule), false);
        updatePreference(mSharedPrefs, getString(R.string.preference_metric), false);
        updatePreference(mSharedPrefs, getString(R.string.preference_custom_signature), false);
        updatePreference(mSharedPrefs, getString(R.string.preference_rule_blacklist), false);
        updatePreference(mSharedPrefs, getString(R.string.preference_dual_sim_selection), false);
        updatePreference(mSharedPrefs, getString(R.string.preference_rule_special_battery), false);
        updatePreference(mSharedPrefs, getString(R.string.preference_rule_special_1), false);
        updatePreference(mSharedPrefs, getString(R.string.preference_rule_special_2), false);
        updatePreference(mSharedPrefs, getString(R.string.preference_rule_special_3), false);
        updatePreference(mSharedPrefs, getString(R.string.preference_rule_special_4), false);
        updatePreference(mSharedPrefs, getString(R.string.preference_rule_special_5), false);

        // A link of -1 means no special-reply dialog is pending; a value of 0 or more marks the
        // slot a dialog was editing when the user left to pick contacts.
        String specialPrefKey = getString(R.string.preference_rule_special_0_link);
        int specialLink = mSharedPrefs.getInt(specialPrefKey, -1);

        // activity is used here without the null check made above, and the dialog reopens only
        // when the stored current fragment is "fragment settings".
        String currentFragment = mSharedPrefs.getString(activity.getString(R.string.preference_current_fragment), "home");
        if(specialLink > -1 && currentFragment.equals("fragment settings")){
            // The dismiss listener is removed first, because it would reset the link to -1 while a
            // new dialog is being opened for it.
            if(mDialog != null && mDialog.isShowing()){
                mDialog.setOnDismissListener(null);
                mDialog.dismiss();
            }
            // Slot 0 holds the working copy written by a special-group click, so the reopened
            // dialog shows that state.
            SpecialReplyGroup replyGroup = new SpecialReplyGroup(getActivity(), mSharedPrefs, 0);
            SpecialReplyDialogViewHolder viewHolder = buildSpecialReplyDialog((HomeActivity)getActivity(), mSharedPrefs, replyGroup, this);
            mDialog = viewHolder.getDialog();
            viewHolder.getDialog().show();
            // A photo taken with the camera while the dialog was closed is attached to the working
            // group and its preview.
            Uri cameraImageUri = ((HomeActivity)getActivity()).getChosenCameraImageUri();
            if(cameraImageUri != null){
                String finalString = cameraImageUri.toString();
                replyGroup.setImage(finalString);
                viewHolder.attachImage(getActivity(), finalString);
            }
        }

        // Set up preference listener
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Runs on every resume and replaces the previous listeners. Every listener returns false, so
     * the click is reported to the framework as not handled.
     */
    public void setClickListeners(){

        findPreference(getActivity().getString(R.string.preference_mms)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the APN dialog with no completion listener; the boolean differs from the
                // false passed in onAttachedContainerClick.
                ApnUtils.apnDialogCheck(getActivity(), null, true);
                return false;
            }
        });

        findPreference(getActivity().getString(R.string.preference_custom_signature)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onShowSignatureDialog();
                return false;
            }
        });
        final String blacklistKey = getActivity().getString(R.string.preference_rule_blacklist);
        findPreference(blacklistKey).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The click toggles: with a group saved it clears the id to -1 and the name to "",
                // otherwise it opens the contacts screen to pick one.
                long savedRuleId = mSharedPrefs.getLong(blacklistKey, -1);
                if(savedRuleId > -1){
                    //putlong over preference -1
                    mSharedPrefs.edit().putLong(blacklistKey, -1).apply();
                    //remove string
                    mSharedPrefs.edit().putString(getActivity().getString(R.string.preference_rule_blacklist_name), "").apply();
                    Toast.makeText(getActivity(), "Contact Group Removed", Toast.LENGTH_SHORT).show();
                } else {
                    //no group chosen yet, go to the contacts screen to pick one
                    ((HomeActivity)getActivity()).onTopContactsNav(null);
                }
                return false;
            }
        });

        // The clock-alarm, silent-mode and vibrate clicks each restart the service through
        // HomeActivity.
        findPreference(getActivity().getString(R.string.preference_clock_alarm)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((HomeActivity)getActivity()).restartService();
                return false;
            }
        });
        findPreference(getActivity().getString(R.string.preference_silent_mode)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((HomeActivity)getActivity()).restartService();
                return false;
            }
        });
        findPreference(getActivity().getString(R.string.preference_vibrate_mode)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((HomeActivity)getActivity()).restartService();
                return false;
            }
        });

        // Only the free screen gets the premium handler. Since the preference XML is chosen in
        // onCreatePreferences, an upgrade made in the premium dialog makes this listener ask
        // HomeActivity to navigate to settings again.
        if(!Utils.isPremiumActive(getActivity(), mSharedPrefs)){

            final Preference premiumPref = findPreference(getActivity().getString(R.string.preference_get_premium_setting));

            final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    boolean isGold = Utils.isPremiumActive(getActivity(), mSharedPrefs);
                    if(isGold){
                        ((HomeActivity)getActivity()).onSettingsNav();
                    }
                }
            };

            premiumPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((HomeActivity) getActivity()).onPremiumNav(dismissListener);
                    return false;
                }
            });
        }

        findPreference(getActivity().getString(R.string.preference_driving_settings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((HomeActivity)getActivity()).createDrivingSettingsDialog().show();
                return false;
            }
        });
        // Clicking a special group copies its saved state into slot 0 as a working copy, then
        // opens the dialog on this group object. The dialog picks the slot it saves to from the
        // preference_rule_special_0_link value, not from this group's number.
        findPreference(getActivity().getString(R.string.preference_rule_special_1)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SpecialReplyGroup replyGroup = new SpecialReplyGroup(getActivity(), mSharedPrefs, 1);
                replyGroup.copyIntoPref(getActivity(), 0);
                SpecialReplyDialogViewHolder viewHolder = buildSpecialReplyDialog((HomeActivity)getActivity(), mSharedPrefs, replyGroup, SettingsFragment.this);
                // Kept so onResume can dismiss this dialog before reopening a pending one.
                mDialog = viewHolder.getDialog();
                viewHolder.getDialog().show();
                return false;
            }
        });

        findPreference(getActivity().getString(R.string.preference_rule_special_2)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SpecialReplyGroup replyGroup = new SpecialReplyGroup(getActivity(), mSharedPrefs, 2);
                replyGroup.copyIntoPref(getActivity(), 0);
                SpecialReplyDialogViewHolder viewHolder = buildSpecialReplyDialog((HomeActivity)getActivity(), mSharedPrefs, replyGroup, SettingsFragment.this);
                mDialog = viewHolder.getDialog();
                viewHolder.getDialog().show();
                return false;
            }
        });

        findPreference(getActivity().getString(R.string.preference_rule_special_3)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SpecialReplyGroup replyGroup = new SpecialReplyGroup(getActivity(), mSharedPrefs, 3);
                replyGroup.copyIntoPref(getActivity(), 0);
                SpecialReplyDialogViewHolder viewHolder = buildSpecialReplyDialog((HomeActivity)getActivity(), mSharedPrefs, replyGroup, SettingsFragment.this);
                mDialog = viewHolder.getDialog();
                viewHolder.getDialog().show();
                return false;
            }
        });

        findPreference(getActivity().getString(R.string.preference_rule_special_4)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SpecialReplyGroup replyGroup = new SpecialReplyGroup(getActivity(), mSharedPrefs, 4);
                replyGroup.copyIntoPref(getActivity(), 0);
                SpecialReplyDialogViewHolder viewHolder = buildSpecialReplyDialog((HomeActivity)getActivity(), mSharedPrefs, replyGroup, SettingsFragment.this);
                mDialog = viewHolder.getDialog();

                viewHolder.getDialog().show();
                return false;
            }
        });

        findPreference(getActivity().getString(R.string.preference_rule_special_5)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SpecialReplyGroup replyGroup = new SpecialReplyGroup(getActivity(), mSharedPrefs, 5);
                replyGroup.copyIntoPref(getActivity(), 0);
                SpecialReplyDialogViewHolder viewHolder = buildSpecialReplyDialog((HomeActivity)getActivity(), mSharedPrefs, replyGroup, SettingsFragment.this);
                mDialog = viewHolder.getDialog();
                viewHolder.getDialog().show();
                return false;
            }
        });

        // Slot 6 is the battery group; the dialog shows the battery slider instead of the contact
        // controls when the link value is 6.
        findPreference(getActivity().getString(R.string.preference_rule_special_battery)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SpecialReplyGroup replyGroup = new SpecialReplyGroup(getActivity(), mSharedPrefs, 6);
                replyGroup.copyIntoPref(getActivity(), 0);
                SpecialReplyDialogViewHolder viewHolder = buildSpecialReplyDialog((HomeActivity)getActivity(), mSharedPrefs, replyGroup, SettingsFragment.this);
                mDialog = viewHolder.getDialog();
                viewHolder.getDialog().show();
                return false;
            }
        });

        Preference debugPreference = findPreference(getActivity().getString(R.string.preference_debug_mode));
        debugPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((HomeActivity)getActivity()).onShowDebugDialog();
                return false;
            }
        });

        findPreference(getActivity().getString(R.string.preference_phone_mask)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onShowPhoneMaskDialog();
                return false;
            }
        });

    }

    /**
     * Edits the custom signature; the confirm button saves the text, and the change listener
     * registered in onResume then refreshes the summary through the signature branch of
     * updatePreference.
     */
    public void onShowSignatureDialog(){
        final Utils.EditTextDialogViewHolder dialogViewHolder = Utils.buildEditTextDialog(getActivity(), R.array.canned_signatures);
        // Captured so the click listener can resolve the key string through the fragment.
        final SettingsFragment settingsFragment = this;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSharedPrefs.edit().putString(
                        settingsFragment.getString(R.string.preference_custom_signature),
                        dialogViewHolder.getEditTextString()).apply();
                dialogViewHolder.getDialog().dismiss();
            }
        };
        // The field starts with the saved signature or, when none is saved, default_signature.
        dialogViewHolder.setDefaultText(mSharedPrefs.getString(getString(R.string.preference_custom_signature), getString(R.string.default_signature)));
        dialogViewHolder.setConfirmButtonListener(listener);
        dialogViewHolder.setTitleText("Enter Your Custom Signature");
        dialogViewHolder.setEditTextHint("Custom Signature");
        dialogViewHolder.getDialog().show();
    }

    /**
     * Edits the phone mask: confirm saves the raw text, cancel closes the dialog without writing.
     * updatePreference has no branch for this key, so saving changes no summary.
     */
    public void onShowPhoneMaskDialog(){
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_phone_mask, false)
                .build();
        View customView = dialog.getCustomView();
        final EditText editText = (EditText)customView.findViewById(R.id.dialog_edit_text);
        // An empty string is shown when no mask is stored.
        editText.setText(mSharedPrefs.getString(getActivity().getString(R.string.preference_phone_mask), "") );
        Button confirmButton = (Button)customView.findViewById(R.id.dialog_ok_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSharedPrefs.edit().putString(getActivity().getString(R.string.preference_phone_mask),
                        editText.getText().toString()).apply();
                dialog.dismiss();
            }
        });
        Button cancelButton = (Button)customView.findViewById(R.id.dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Removed before super.onPause, pairing with the registration at the end of onResume.
     */
    @Override
    public void onPause() {
        // Unregister preference listener
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Builds the dialog with the special-reply layout and wraps it in a view holder that wires
     * every control. The fragment argument is used only after a successful submit, to refresh the
     * saved slot's preference.
     */
    public static SpecialReplyDialogViewHolder buildSpecialReplyDialog(
            HomeActivity activity,
            SharedPreferences prefs,
            SpecialReplyGroup replyGroup,
            SettingsFragment settingsFragment){
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_special_reply, false)
                .build();

        return new SpecialReplyDialogViewHolder(dialog, replyGroup, activity, prefs, settingsFragment);
    }

    /**
     * Binds the special-reply dialog's views and keeps replyGroup in step with them: text edits,
     * the on/off switch, contact choice and image attach all change the group object directly, and
     * only a valid submit copies it into its stored slot.
     */
    public static class SpecialReplyDialogViewHolder {

        public MaterialDialog dialog;
        /**
         * The group being edited; every listener below reads and changes this same object.
         */
        public SpecialReplyGroup replyGroup;
        private TextView titleText, subtitleText;
        private EditText dialogEditText;
        private Button dialogSubmitButton, dialogCancelButton, cannedButton;
        private MaterialSpinner cannedSpinner;
        private LinearLayout buttonContainer;

        public LinearLayout selectButtonsContainer;
        public RelativeLayout messageContainer;
        public SwitchButton switchButton;
        public TextView contactGroupName;
        public Button chooseContactsButton;

        public RelativeLayout dialogGalleryView;
        public Button attachButton;
        public RevealFrameLayout imageRevealLayout;
        public ImageView attachedImage;
        public RecyclerView galleryRecycler;

        public LinearLayout batterySliderHolder;
        public Slider batterySlider;

        /**
         * Slot id comes from the preference_rule_special_0_link value: 6 switches the dialog to
         * battery mode, -1 leaves the title without a number.
         */
        public SpecialReplyDialogViewHolder(MaterialDialog dialog, SpecialReplyGroup replyGroup, final HomeActivity activity, final SharedPreferences prefs, SettingsFragment settingsFragment){
            View customView = dialog.getCustomView();

            titleText = (TextView)customView.findViewById(R.id.dialog_special_title);
            subtitleText = (TextView)customView.findViewById(R.id.special_subtitle);
            dialogEditText = (EditText)customView.findViewById(R.id.dialog_special_edit_text);
            dialogSubmitButton = (Button)customView.findViewById(R.id.special_dialog_ok_button);
            dialogCancelButton = (Button)customView.findViewById(R.id.special_dialog_cancel_button);
            cannedButton = (Button)customView.findViewById(R.id.dialog_special_canned_button);
            cannedSpinner = (MaterialSpinner)customView.findViewById(R.id.dialog_special_canned_spinner);
            buttonContainer = (LinearLayout)customView.findViewById(R.id.special_dialog_button_container);
            messageContainer = (RelativeLayout)customView.findViewById(R.id.dialog_special_message_container);
            switchButton = (SwitchButton)customView.findViewById(R.id.special_switch);
            selectButtonsContainer = (LinearLayout)customView.findViewById(R.id.dialog_special_select_buttons_container);
            contactGroupName = (TextView)customView.findViewById(R.id.special_contact_group_name);
            chooseContactsButton = (Button)customView.findViewById(R.id.special_choose_contacts_button);

            dialogGalleryView = (RelativeLayout)customView.findViewById(R.id.reveal_gallery);
            galleryRecycler = (RecyclerView) customView.findViewById(R.id.dialog_gallery_recycler_view);
            attachButton = (Button)customView.findViewById(R.id.special_attach_button);
            attachedImage = (ImageView)customView.findViewById(R.id.special_attached_image);
            imageRevealLayout = (RevealFrameLayout)customView.findViewById(R.id.special_image_reveal_layout);

            batterySlider = (Slider)customView.findViewById(R.id.special_battery_slider);
            batterySliderHolder = (LinearLayout)customView.findViewById(R.id.special_battery_slider_holder);

            int id = prefs.getInt(activity.getString(R.string.preference_rule_special_0_link), -1);
            subtitleText.setText(id == 6? activity.getString(R.string.settings_special_reply_group_explained_battery) : activity.getString(R.string.settings_special_reply_group_explained));

            // Battery mode hides the contact controls and shows the slider at the stored
            // percentage, 20 when none is stored.
            if(id == 6){
                chooseContactsButton.setVisibility(View.GONE);
                contactGroupName.setVisibility(View.GONE);
                batterySliderHolder.setVisibility(View.VISIBLE);
                String key = activity.getString(R.string.preference_special_battery);
                float val = prefs.getFloat(key, 20);
                batterySlider.setValue(val, false);
            }

            // Id 3 gives the reply-group title followed by " 3"; id -1 gives the title followed by
            // a lone space.
            titleText.setText(id == 6? activity.getString(R.string.settings_special_reply_group_battery_title) : activity.getString(R.string.settings_special_reply_group_title) + " " + ((id > -1)? "" + id : ""));

            this.dialog = dialog;
            this.replyGroup = replyGroup;
            final SpecialReplyDialogViewHolder holder = this;
            cannedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.cannedSpinner.expand();
                }
            });

            Button galleryBackButton = (Button)customView.findViewById(R.id.gallery_back_button);
            // findViewById returns null when the layout has no back button, so the listener is
            // only attached when it exists.
            if(galleryBackButton != null){
                galleryBackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.dialogGalleryView.setVisibility(View.GONE);
                    }
                });
            }

            cannedSpinner.setItems(activity.getResources().getStringArray(R.array.quick_messages));
            cannedSpinner.setSelectedIndex(0);
            // After each pick the spinner goes back to index 0 so it keeps showing the first
            // entry. Position 1 clears the message; any other position copies that entry's text
            // into the field, and the text watcher then copies it into the group.
            cannedSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
                @Override
                public void onItemSelected(MaterialSpinner materialSpinner, int position, long itemId, String item) {
                    holder.cannedSpinner.setSelectedIndex(0);
                    if(position == 1){
                        holder.dialogEditText.setText("");
                    }else {
                        holder.dialogEditText.setText(item);
                    }
                }
            });

            // The saved message is set before the watcher is added, so loading it does not call
            // setTextMessage.
            dialogEditText.setText(this.replyGroup.getMessage());
            dialogEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence argument, int start, int count, int after) {
                    //nothing
                }

                @Override
                public void onTextChanged(CharSequence argument, int start, int before, int count) {
                    //nothing
                }

                @Override
                public void afterTextChanged(Editable argument) {
                    // Every edit, typed or from the spinner, is copied into the group at once;
                    // nothing is stored until submit.
                    holder.replyGroup.setTextMessage(argument.toString());
                }
            });

            String quickAttachUri = replyGroup.getImageUri();

            // A null or empty URI means no image; otherwise the saved image is loaded into the
            // preview.
            if(quickAttachUri != null && quickAttachUri.length() > 0){
                attachImage(activity, quickAttachUri);
            }

            if (replyGroup.getContactGroupId() != -1){
                contactGroupName.setText(this.replyGroup.getContactName());
            } else {
                contactGroupName.setText("SELECT CONTACTS");
            }

            // With no group chosen, the dialog closes without its dismiss listener so the link
            // stays set, and the contacts screen opens; onResume can then reopen the dialog. With
            // a group chosen, the click clears it to -1.
            chooseContactsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.replyGroup.getContactGroupId() == -1) {
                        holder.dialog.setOnDismissListener(null);
                        holder.dialog.dismiss();
                        activity.onTopContactsNav(null);
                    } else {
                        holder.replyGroup.setContactGroup(-1, "");
                        holder.contactGroupName.setText("SELECT CONTACTS");
                    }
                }
            });

            // The switch and overlay are set before the change listener is added, so loading the
            // saved state does not call setEnabled.
            switchButton.setChecked(this.replyGroup.isEnabled());
            setOverlay(this.replyGroup.isEnabled());
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    holder.replyGroup.setEnabled(isChecked);
                    setOverlay(isChecked);
                }
            });

            attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.onAttachedContainerClick(activity);
                }
            });

            // Resets the link to -1 on any dismiss, so onResume does not reopen a dialog that was
            // cancelled or saved; the contacts path removes this listener first.
            this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    prefs.edit().putInt(activity.getString(R.string.preference_rule_special_0_link), -1).apply();
                }
            });

            dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.dialog.dismiss();
                }
            });

            dialogSubmitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run only for an enabled group: an empty message fails, and outside
                    // battery mode so does a contact group id of 0 or less. A disabled group saves
                    // without checks.
                    if(holder.replyGroup.isEnabled() && (holder.replyGroup.getMessage() == null || holder.replyGroup.getMessage().length() == 0) ){
                        Toast.makeText(activity, "Please enter a reply message", Toast.LENGTH_SHORT).show();
                    } else if (id != 6 && holder.replyGroup.isEnabled() && holder.replyGroup.getContactGroupId() <= 0 ){
                        Toast.makeText(activity, "Please select a contact group", Toast.LENGTH_SHORT).show();
                    }else {
                        // Battery mode also stores the slider value as the threshold percentage.
                        if(id == 6){
                            float batteryPercentage = holder.batterySlider.getValue();
                            prefs.edit().putFloat(activity.getString(R.string.preference_special_battery), batteryPercentage).apply();
                        }

                        // The group is copied into its slot only when a link exists; with id -1
                        // the dialog simply closes.
                        if(id > -1){
                            holder.replyGroup.copyIntoPref(activity, id);
                        }
                        holder.dialog.dismiss();
                        // Refreshes the saved slot's title and summary through the key held in
                        // replyGroup.idPref, after the dismiss has reset the link.
                        settingsFragment.updatePreference(prefs, holder.replyGroup.idPref, false);
                    }
                }
            });

        }

        /**
         * Hides the message field and contact controls when the group is off, so only the switch
         * is shown.
         */
        public void setOverlay(boolean enabled){
            messageContainer.setVisibility(enabled? View.VISIBLE : View.GONE);
            selectButtonsContainer.setVisibility(enabled? View.VISIBLE : View.GONE);
        }

        /**
         * Glide crops the image to the view, skips its fade and shows placeholder_2 if loading
         * fails; the reveal container is made visible straight away.
         */
        public void attachImage(Context context, String uri){
            Glide.with(context).load(uri)
                    .apply(new RequestOptions().centerCrop().error(R.drawable.placeholder_2).dontAnimate())
                    .into(attachedImage);
            imageRevealLayout.setVisibility(View.VISIBLE);
        }

        public MaterialDialog getDialog(){
            return dialog;
        }

        /**
         * Clears the group's image first, then plays the detach animation; the container is hidden
         * only when the animation ends, so the animation stays visible.
         */
        public void detachImage(){
            replyGroup.setImage("");
            Animator animator = EditMessageHelper.createAttachDetachAnimator(false, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    imageRevealLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }, attachButton, attachedImage, imageRevealLayout);

            animator.start();
        }

        /**
         * Fills the in-dialog gallery with the activity's gallery data: the chooser entry added at
         * position 0 opens the system gallery, and any other thumbnail becomes the group's image.
         */
        public void setupImages(final HomeActivity activity) {

            activity.getGalleryDataProvider().addEmptyChooserImage();

            GalleryClickListener listener = new GalleryClickListener() {
                @Override
                public void onThumbnailClicked(GalleryViewHolder holder, int position) {
                    // Position 0 is the chooser entry added just above; later positions map to the
                    // provider's gallery data.
                    if (position == 0) {
                        activity.androidGallery();
                    } else {
                        GalleryData galleryData = activity.getGalleryDataProvider().getGalleryData(position);
                        if (galleryData != null) {
                            dialogGalleryView.setVisibility(View.GONE);
                            // The adapter is removed once an image is picked, after the gallery
                            // view is hidden.
                            galleryRecycler.setAdapter(null);
                            replyGroup.setImage(galleryData.getUriString());
                            attachImage(activity, galleryData.getUriString());
                        }
                    }
                }

                @Override
                public void onThumbnailLongClicked(GalleryViewHolder holder, int position) {

                }
            };
            // Two-column grid of thumbnails.
            GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
            galleryRecycler.setLayoutManager(layoutManager);
            galleryRecycler.setItemAnimator(new DefaultItemAnimator());
            // Removes the decoration added by an earlier call, so opening the gallery again does
            // not add offsets twice.
            if(galleryRecycler.getItemDecorationCount() > 0){
                galleryRecycler.removeItemDecorationAt(0);
            }
            ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(activity, R.dimen.dialog_gallery_offset);
            galleryRecycler.addItemDecoration(itemDecoration);
            galleryRecycler.setAdapter(new GalleryAdapter(activity, activity.getGalleryDataProvider(), true, listener));

            dialogGalleryView.setVisibility(View.VISIBLE);
            dialogGalleryView.setBackgroundColor((ResourcesCompat.getColor(activity.getResources(), R.color.colorWhite, null)));
        }

        /**
         * Attach button toggle: with no image it runs the APN check and opens the gallery when
         * that finishes; with an image it removes it.
         */
        private void onAttachedContainerClick(final HomeActivity activity) {

            String currentImageUri = replyGroup.getImageUri();
            // A null or empty URI counts as no image attached.
            if (currentImageUri == null || currentImageUri.length() == 0) {
                ApnUtils.apnDialogCheck(activity, new ApnUtils.OnApnFinishedListener() {
                    @Override
                    public void onFinished() {
                        setupImages(activity);
                    }
                }, false);
            } else {
                replyGroup.setImage("");
                detachImage();
            }
        }

    }

}
