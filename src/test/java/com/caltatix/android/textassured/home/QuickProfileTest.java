/*
 * Opens the Home header's quick profiles for a set time, a place and driving. It fills each one
 * in, then checks the saved database row and that SmsService was started; it also checks that the
 * driving settings dialog writes its Bluetooth or GPS choice to shared preferences. setUp grants
 * the service permissions and marks a custom profile as already created before any launch. Each
 * test starts through openQuick, which launches, closes the changelog, taps one quick button and
 * returns the newest dialog. Place and driving are premium options, so those tests first start the
 * trial through startTrialFromLearnMore. savedQuickProfile polls the database because the profile
 * is saved after the tap returns, and assertServiceStarted drains the queue of started services.
 */
package com.caltatix.android.textassured.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.TestApp;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.database.DbHelper;
import com.caltatix.android.textassured.sms.SmsService;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.rey.material.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** The quick time, place and driving profiles from the Home header, and the driving settings. */
@RunWith(RobolectricTestRunner.class)
public class QuickProfileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private Activity activity;

    @Before
    public void setUp() {
        // Granting these up front keeps permission prompts from opening over the quick dialogs.
        shadowOf(app).grantPermissions(Utils.getServicePerms());
        // the quick buttons open once a custom profile exists (creating the first profile sets this)
        prefs.edit().putBoolean(app.getString(R.string.preference_has_created_profile), true).apply();
    }

    @Test
    public void untilATimeProfileIsSavedAndStartsTheService() throws Exception {
        Dialog dialog = openQuick(R.id.quick_time);
        this.<EditText>view(dialog, R.id.edit_reply_message).setText("Back soon");
        MaterialSpinner until = view(dialog, R.id.quick_time_spinner);
        // Item 1 of the until list is chosen; the test below expects it to be 30 minutes away.
        pick(until, until.getItems().get(1).toString());
        tap(view(dialog, R.id.activate_button));

        HomeGroupData saved = savedQuickProfile();
        assertEquals("Until A Time Profile", saved.getProfileName());
        assertEquals("Back soon", saved.getTextMessage());
        assertTrue(saved.getTimeTrigger());
        // The gap between the from and to times can cross midnight. From 23:45 to 00:15 gives (0 −
        // 23) × 60 + 15 − 45 = −1410 minutes, and adding 1440 then taking the remainder by 1440
        // gives 30, so the check holds whatever time the test runs at.
        int minutes = (saved.getToTimeHour() - saved.getFromTimeHour()) * 60
                + saved.getToTimeMinute() - saved.getFromTimeMinute();
        assertEquals(30, (minutes + 24 * 60) % (24 * 60));
        assertServiceStarted();
    }

    @Test
    public void atThisPlaceProfileSavesTheDevicesLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        // The fix is stamped with the current time and set as GPS's last known location, so the
        // dialog can read it without waiting for updates.
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Dialog dialog = openQuick(R.id.quick_location);
        startTrialFromLearnMore(dialog);
        this.<EditText>view(dialog, R.id.edit_reply_message).setText("In a meeting");
        tap(view(dialog, R.id.activate_button));

        HomeGroupData saved = savedQuickProfile();
        assertEquals("At This Place Profile", saved.getProfileName());
        assertTrue(saved.getPlaceTrigger());
        // A tolerance of 1e-6 degrees allows for rounding when the coordinates are stored.
        assertEquals(48.8584, saved.getPlaceLat(), 1e-6);
        assertEquals(2.2945, saved.getPlaceLong(), 1e-6);
        assertTrue(saved.getTimeTrigger()); // the time limit
        assertServiceStarted();
    }

    @Test
    public void whileDrivingProfileIsSavedAndStartsTheService() throws Exception {
        Dialog dialog = openQuick(R.id.quick_driving);
        startTrialFromLearnMore(dialog);
        this.<EditText>view(dialog, R.id.edit_reply_message).setText("Driving");
        tap(view(dialog, R.id.activate_button));

        HomeGroupData saved = savedQuickProfile();
        assertEquals("While Driving Profile", saved.getProfileName());
        assertTrue(saved.getDrivingTrigger());
        assertServiceStarted();
    }

    @Test
    public void drivingSettingsWriteMethodDeviceAndSpeedLimit() throws Exception {
        // Two bonded devices, with Headset first in the set's order, so the spinner has to be used
        // to select My Car.
        pair(device("66:77:88:99:AA:BB", "Headset"), device("00:11:22:33:44:55", "My Car"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Dialog quick = openQuick(R.id.quick_driving);
        tap(view(quick, R.id.settings_button));
        Dialog settings = ShadowDialog.getLatestDialog();
        tap(view(settings, R.id.radio_bluetooth));
        pick(view(settings, R.id.bluetooth_spinner), "My Car");
        tap(view(settings, R.id.save_button));
        // The Bluetooth method is stored as 1, and the GPS method as 2 further down.
        assertEquals(1, prefs.getInt(app.getString(R.string.preference_driving_method), -1));
        assertEquals("00:11:22:33:44:55", prefs.getString(app.getString(R.string.preference_selected_bluetooth_addr), ""));
        assertEquals("My Car", prefs.getString(app.getString(R.string.preference_selected_bluetooth_name), ""));

        // The settings are reopened from the same quick dialog, which is still up after the first
        // save.
        tap(view(quick, R.id.settings_button));
        settings = ShadowDialog.getLatestDialog();
        tap(view(settings, R.id.radio_gps));
        MaterialSpinner speed = view(settings, R.id.speed_spinner);
        pick(speed, speed.getItems().get(3).toString());
        tap(view(settings, R.id.save_button));
        // The metric preference defaults to Utils.isLocaleEU() and selects which array of limits
        // applies; the saved value must equal entry 3, the same index picked in the spinner.
        boolean metric = prefs.getBoolean(app.getString(R.string.preference_metric), Utils.isLocaleEU());
        String[] limits = app.getResources().getStringArray(
                metric ? R.array.driving_speed_values_metric : R.array.driving_speed_values_imperial);
        assertEquals(2, prefs.getInt(app.getString(R.string.preference_driving_method), -1));
        assertEquals(limits[3], prefs.getString(app.getString(R.string.preference_driving_speed_limit), ""));
    }

    @Test
    public void bluetoothSavesTheDeviceShownWithoutOpeningTheList() throws Exception {
        // With a single bonded device, the spinner already shows it, and saving stores it without
        // the list ever being opened.
        pair(device("00:11:22:33:44:55", "My Car"));

        Dialog quick = openQuick(R.id.quick_driving);
        tap(view(quick, R.id.settings_button));
        Dialog settings = ShadowDialog.getLatestDialog();
        tap(view(settings, R.id.radio_bluetooth));
        assertEquals("My Car", this.<MaterialSpinner>view(settings, R.id.bluetooth_spinner).getText().toString());
        tap(view(settings, R.id.save_button));
        assertEquals(1, prefs.getInt(app.getString(R.string.preference_driving_method), -1));
        assertEquals("00:11:22:33:44:55", prefs.getString(app.getString(R.string.preference_selected_bluetooth_addr), ""));
    }

    @Test
    public void quickDrivingComesBackAfterSettingsTurnBluetoothOnAndOff() throws Exception {
        // No pair() is called here, so the shadow adapter starts disabled.
        Dialog quick = openQuick(R.id.quick_driving);
        startTrialFromLearnMore(quick);
        this.<EditText>view(quick, R.id.edit_reply_message).setText("Driving");
        tap(view(quick, R.id.settings_button));
        Dialog settings = ShadowDialog.getLatestDialog();
        tap(view(settings, R.id.radio_bluetooth)); // Bluetooth is off: the dialog turns it on
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        tap(view(settings, R.id.save_button));
        // Saving turns Bluetooth back off and leaves the quick dialog showing, with the typed
        // message still in place for activate.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(quick.isShowing());
        tap(view(quick, R.id.activate_button));
        assertEquals("Driving", savedQuickProfile().getTextMessage());
    }

    private static BluetoothDevice device(String address, String name) {
        // getRemoteDevice makes a device for the address, and the shadow gives it a display name.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static void pair(BluetoothDevice... devices) {
        // The adapter is enabled and the devices are bonded in the order given, which
        // LinkedHashSet keeps.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
    }

    private Dialog openQuick(int button) throws Exception {
        activity = TestApp.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The changelog dialog is closed first so the quick button underneath can be tapped.
        tap(view(ShadowDialog.getLatestDialog(), R.id.changelog_ok_button));
        tap(activity.findViewById(button));
        return ShadowDialog.getLatestDialog();
    }

    /** Learn more, the trial warning, Start Free Trial and CLOSE, as the Premium dialog offers. */
    private void startTrialFromLearnMore(Dialog quick) {
        // Activate stays hidden for a premium option until the trial has started.
        assertEquals(View.GONE, view(quick, R.id.activate_button).getVisibility());
        tap(view(quick, R.id.premium_learn_more_button));
        Dialog warning = ShadowDialog.getLatestDialog();
        tap(view(warning, R.id.premium_warning_checkbox_button));
        tap(view(warning, R.id.premium_warning_ok_button));
        Dialog premium = ShadowDialog.getLatestDialog();
        tap(view(premium, R.id.trial_button));
        tap(view(premium, R.id.premium_ok_button));
    }

    private HomeGroupData savedQuickProfile() {
        // Polls up to 50 times at 100 ms, 5 s in all.
        for (int i = 0; i < 50; i++) {
            List<HomeGroupData> rows = new DbHelper(app).populateHomeList();
            // rows 0-2 are the fixed header rows; a new profile goes in at 3
            if (rows.size() > 3) {
                // Rows 0 to 2 are fixed headers, so the new profile sits at index 3 and must carry
                // the quick-profile flag.
                assertTrue(rows.get(3).getQuickProfile());
                return rows.get(3);
            }
            TestApp.run(activity, Duration.ofMillis(100));
        }
        throw new AssertionError("no profile saved");
    }

    private void assertServiceStarted() {
        Intent started;
        // Each call takes one service intent off the queue; other services started earlier are
        // skipped until one names SmsService with this action.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (SmsService.class.getName().equals(started.getComponent().getClassName())
                    && "com.nkdroid.alertdialog.action.startforeground".equals(started.getAction())) return;
        }
        throw new AssertionError("SmsService not started");
    }

    /**
     * Expands the spinner and clicks the row whose text matches, passing a freshly built row view
     * to performItemClick; an item the spinner does not offer fails the test.
     */
    private void pick(MaterialSpinner spinner, String item) {
        spinner.expand();
        ListView list = spinner.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                TestApp.run(activity, Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Dialog dialog, int id) {
        T v = dialog.findViewById(id);
        assertNotNull(v);
        return v;
    }

    private void tap(View v) {
        // Like a user's tap, this fails on a hidden or disabled view instead of clicking it
        // anyway.
        assertTrue(v.isShown() && v.isEnabled());
        v.performClick();
        TestApp.run(activity, Duration.ofMillis(300));
    }
}
