/*
 * Hosts every screen of the app in one activity. Navigation methods swap fragments into three
 * stacked containers: the main coordinator, the add layer and the top layer. Each also records the
 * visible screen's tag in the preference_current_fragment preference, which onBackPressed,
 * onActivityResult and the exit methods read to decide where to go next. Expand and contract
 * methods run paired circular reveals over the add or top layer, and the contract path removes the
 * leaving fragment and resumes the previous one when it ends. The class also builds the premium,
 * help, profile-info, driving and debug dialogs, imports camera and gallery images, controls
 * SmsService and relays local broadcasts to the history and debug views.
 */
package com.caltatix.android.textassured.home;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.Shape;
import co.mobiwise.materialintro.target.Target;
import co.mobiwise.materialintro.target.ViewTarget;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.add.AddFragment;
import com.caltatix.android.textassured.billing.BillingManager;
import com.caltatix.android.textassured.changelog.ChangelogFragment;
import com.caltatix.android.textassured.common.data.AddProfileDataProvider;
import com.caltatix.android.textassured.common.data.ContactGroupData;
import com.caltatix.android.textassured.common.data.ContactsDataProvider;
import com.caltatix.android.textassured.common.data.GalleryDataProvider;
import com.caltatix.android.textassured.common.data.HistoryDataProvider;
import com.caltatix.android.textassured.common.data.HomeDataProvider;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.common.fragment.AddDataProviderFragment;
import com.caltatix.android.textassured.common.fragment.ContactsDataProviderFragment;
import com.caltatix.android.textassured.common.fragment.GalleryDataProviderFragment;
import com.caltatix.android.textassured.common.fragment.HistoryDataProviderFragment;
import com.caltatix.android.textassured.common.fragment.HomeDataProviderFragment;
import com.caltatix.android.textassured.common.utils.FilePathUtils;
import com.caltatix.android.textassured.contacts.ContactsFragment;
import com.caltatix.android.textassured.gallery.GalleryFragment;
import com.caltatix.android.textassured.gallery.SlideshowDialogFragment;
import com.caltatix.android.textassured.history.HistoryFragment;
import com.caltatix.android.textassured.premium.PremiumAdapter;
import com.caltatix.android.textassured.settings.ApnUtils;
import com.caltatix.android.textassured.settings.LogUtils;
import com.caltatix.android.textassured.settings.SettingsFragment;
import com.caltatix.android.textassured.settings.SpecialReplyGroup;
import com.caltatix.android.textassured.sms.BluetoothStateReceiver;
import com.caltatix.android.textassured.sms.SmsService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.EditText;
import com.rey.material.widget.RadioButton;
import com.rey.material.widget.TextView;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The fragment tags used below ("home", "add", "gallery", "top gallery", "top contacts",
 * "slideshow", "fragment settings" and others) are also the values stored in
 * preference_current_fragment. A new screen therefore needs the same string in its nav method, in
 * onBackPressed and, if it can be returned to, in readyPreviousFragmentOnExit.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    private String TAG = "HomeActivity";

    DrawerLayout mDrawerLayout;
    NavigationView mNavigationView;
    /**
     * The add layer and the top layer each have a coordinator reveal frame with its coordinator
     * layout, which holds the fragment, and a sheet reveal frame with its sheet layout.
     * expandFragmentAnimation and contractFragmentAnimation animate both pairs of one layer
     * together.
     */
    RevealFrameLayout mAddCoordinatorReveal;
    RevealFrameLayout mTopCoordinatorReveal;
    CoordinatorLayout mTopCoordinatorLayout;
    RevealFrameLayout mAddSheetReveal;
    RevealFrameLayout mTopSheetReveal;
    View mTopSheetLayout;
    View mAddSheetLayout;
    CoordinatorLayout mAddCoordinatorLayout;

    /**
     * Default shared preferences. Besides user settings they hold navigation state (the current
     * fragment tag), trial and premium flags and the cached premium price.
     */
    SharedPreferences mSharedPrefs;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Registered in onResume and unregistered in onPause, so history and SMS broadcasts only reach
     * the activity while it is in the foreground.
     */
    private LocalBroadcastReceiver mLocalBroadcastReceiver;
    /**
     * Set only while the driving dialog waits for Bluetooth to turn on; its own callback or
     * onDestroy unregisters it.
     */
    BluetoothStateReceiver mBluetoothReceiver;

    /**
     * Result of the last camera or gallery import, already copied into app storage.
     * getChosenCameraImageUri hands it out once and clears it; it is null when nothing was
     * imported or the copy was empty.
     */
    private Uri mSavedCameraImageUri;

    private AddProfileDataProvider mAddProfileDataProvider;

    private ContactsDataProvider mContactsDataProvider;

    private HistoryDataProvider mHistoryDataProvider;

    private GalleryDataProvider mGalleryDataProvider;

    private HomeDataProvider mHomeDataProvider;

    private String mTempCameraImageUri;

    /**
     * Last premium dialog that was built; handlePurchasesUpdated edits its views when a purchase
     * arrives. Dismissing the dialog does not clear this field.
     */
    MaterialDialog mPremiumDialog;

    /**
     * Non-null only between building the debug dialog and its dismissal, whose listener clears it;
     * onSmsReceived checks it before touching the dialog's views.
     */
    MaterialDialog mDebugDialog;

    BillingManager mBillingManager;
    /**
     * Same object as this; set in onCreate so UpdateListener can call back into the activity.
     */
    HomeActivity mHomeActivity;
    UpdateListener mBillingUpdateListener;

    /**
     * Order matters here: views are bound and prefs and data providers are created before any
     * navigation, because onHomeNav and restoreInstanceState read mSharedPrefs and
     * mHomeDataProvider. A notification extra takes priority over saved state, and with neither
     * the home screen is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        bindViews();

        LogUtils.log(TAG, "onCreate: ");
        LogUtils.setupLogs(this);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocalBroadcastReceiver = new LocalBroadcastReceiver();

        // Must come before restoreInstanceState, which writes into mHomeDataProvider.
        createDataFragments();

        fixPreferences();

        if (getIntent().hasExtra("OPEN_HISTORY_FROM_NOTIFICATION")){ // opened from pushed notification
            onHistoryNav();
        } else if (savedInstanceState != null){ // saved state
            // No fragment is replaced on this path; fragments kept by the fragment manager come
            // back through super.onCreate, and only the camera URI and the pending data package
            // are read back here.
            restoreInstanceState(savedInstanceState);
        } else { // just started up
            onHomeNav();
        }

        mNavigationView.setNavigationItemSelectedListener(this);

        mHomeActivity = this;

        mBillingUpdateListener = new UpdateListener();
        // The manager receives the listener up front; purchase results arrive later through
        // UpdateListener.onPurchasesUpdated.
        mBillingManager = new BillingManager(this, mBillingUpdateListener);

        // get the price of premium to show in the dialog
        String premiumPrice = mSharedPrefs.getString(getString(R.string.preference_premium_price), "");
        // The price is fetched only while none is cached: once HandleSkuDetails stores it, later
        // launches skip the query. Until then the premium dialog uses generic wording.
        if (premiumPrice.isEmpty()) {
            new HandleSkuDetails(mBillingManager, mSharedPrefs, getString(R.string.preference_premium_price)).execute();
        }
    }

    /**
     * Must run after setContentView; every view field used by the navigation and animation methods
     * is looked up here.
     */
    public void bindViews(){
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.nav_view);
        mAddCoordinatorReveal = findViewById(R.id.add_coordinator_reveal);
        mAddCoordinatorLayout = findViewById(R.id.add_coordinator_layout);
        mAddSheetReveal = findViewById(R.id.add_sheet_reveal);
        mAddSheetLayout = findViewById(R.id.add_sheet_layout);
        mTopCoordinatorReveal = findViewById(R.id.top_coordinator_reveal);
        mTopCoordinatorLayout = findViewById(R.id.top_coordinator_layout);
        mTopSheetReveal = findViewById(R.id.top_sheet_reveal);
        mTopSheetLayout = findViewById(R.id.top_sheet_layout);
    }

    /**
     * Called if the activity has been resumed and there is a savedInstanceState. Restores all
     * necessary variables
     * @param savedInstanceState
     */
    public void restoreInstanceState(Bundle savedInstanceState){
        // Keys match those written in onSaveInstanceState; a missing camera key leaves the field
        // null.
        mTempCameraImageUri = savedInstanceState.getString("saved image");

        HomeGroupData dataPackage = savedInstanceState.getParcelable("data package saved");
        // The package's own unstable position is passed back as its position, so an in-progress
        // edit keeps pointing at the same profile.
        if (dataPackage != null) mHomeDataProvider.setDataPackage(dataPackage, dataPackage.getUnstablePosition());
        mHomeDataProvider.setCommitDataPackage(savedInstanceState.getBoolean("data package commit"));
    }

    /**
     * Shows or hides the whole add layer at once, without the reveal animation.
     */
    public void setAddRevealVisibility(boolean visible){
        mAddCoordinatorReveal.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Covers a driving dialog that was left while still waiting for Bluetooth to turn on, so
        // that receiver does not stay registered after the activity is gone.
        if (mBluetoothReceiver != null) unregisterReceiver(mBluetoothReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerLocalReceiver();

        // Sends a local broadcast with the action "home activity resumed" to any receiver
        // registered for it.
        Intent intent = new Intent("home activity resumed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Purchases are re-queried on each resume once billing is connected, so the premium flag
        // follows the purchases the billing client currently reports.
        if (mBillingManager != null
                && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK) {
            mBillingManager.queryPurchases();
        }
    }

    @Override
    protected void onPause() {
        getHomeDataProvider().test();
        // Paired with registerLocalReceiver in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // getDataPackage may return null; restoreInstanceState checks for that.
        outState.putParcelable("data package saved", getDataPackage());
        outState.putBoolean("data package commit", mHomeDataProvider.getCommitDataPackage());
        outState.putString("saved image", mTempCameraImageUri);
    }

    /**
     * Sets the navigation drawer for the current toolbar for activities in main folder
     * @param toolbar toolbar bound to XML
     * @param title title of the toolbar
     */
    public void setNavToolbar(Toolbar toolbar, String title){
        LogUtils.log(TAG, "setNavToolbar: " + toolbar);
        if (toolbar!= null){
            toolbar.setTitle(title);
            setSupportActionBar(toolbar);
            // The toggle ties the toolbar's drawer icon to the drawer; syncState below sets the
            // icon to match the drawer's current open state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

            mDrawerLayout.addDrawerListener(toggle);
            // The tutorial listener is attached only while the settings tutorial flag is still
            // set, and once attached it stays. On each drawer open it shows the settings showcase
            // first; after that flag is cleared it shows the support showcase until the support
            // flag is cleared too.
            if (mSharedPrefs.getBoolean(getString(R.string.preference_settings_tutorial), true)) {
                HomeActivity activity = this;
                mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                    @Override public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {}
                    @Override public void onDrawerStateChanged(int newState) {}
                    @Override public void onDrawerClosed(@NonNull View drawerView) {}
                    @Override public void onDrawerOpened(@NonNull View drawerView) {
                        if (mSharedPrefs.getBoolean(getString(R.string.preference_settings_tutorial), true)) {
                            settingsShowcase(activity);
                        } else if (mSharedPrefs.getBoolean(getString(R.string.preference_support_tutorial), true)) {
                            supportShowcase(activity);
                        }
                    }
                });
            }
            toggle.syncState();
        } else {
            mDrawerLayout.addDrawerListener(null);
        }
        // Raises the navigation view above its siblings in drawing order so it draws and takes
        // touches above the stacked reveal layers.
        mNavigationView.bringToFront();
        // Screens with the nav toolbar allow swipe-opening of the drawer, while setCloseToolbar
        // and setBackToolbar lock it closed.
        toggleNavDrawer(true);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setTitle(title);
        }
    }

    public void setNavMenuSelection(int menuId){
        mNavigationView.setCheckedItem(menuId);
    }


    /**
     * Unlike setNavToolbar, this locks the drawer closed and sets the up indicator drawable to a
     * close icon; it does not itself enable the up button.
     */
    public void setCloseToolbar(Toolbar toolbar, String title){
        LogUtils.log(TAG, "setCloseToolbar: " + toolbar);
        if (toolbar != null) toolbar.setTitle(title);

        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            supportActionBar.setTitle(title);
        }

        toggleNavDrawer(false);
    }

    /**
     * Like setCloseToolbar, but keeps the default back arrow and enables home-as-up explicitly.
     */
    public void setBackToolbar(Toolbar toolbar, String title){
        if (toolbar != null) toolbar.setTitle(title);

        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(title);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        toggleNavDrawer(false);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        LogUtils.log(TAG, "onNavigationItemSelected: " + id);
        // Ids not listed still close the drawer; returning true tells the navigation view to show
        // the item as selected.
        switch (id){
            case R.id.nav_changelog:
                onChangelogNav();
                break;
            case R.id.nav_contacts:
                onContactsNav();
                break;
            case R.id.nav_feedback:
                onFeedbackNav();
                break;
            case R.id.nav_gallery:
                onGalleryNav();
                break;
            case R.id.nav_history:
                onHistoryNav();
                break;
            case R.id.nav_home:
                onHomeNav();
                break;
            case R.id.nav_premium:
                // With a null listener nothing extra runs when the premium dialog closes.
                onPremiumNav(null);
                break;
            case R.id.nav_rate:
                onRateNav();
                break;
            case R.id.nav_settings:
                onSettingsNav();
                break;
        }

        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is routed by the stored current-fragment tag, not a back stack, since the nav
        // methods use replace without addToBackStack. Top-level screens return home, sheets run
        // their own exit path, and "home" or any unknown tag falls to the default behaviour.
        String currentFragName = mSharedPrefs.getString(getString(R.string.preference_current_fragment), "home");
        LogUtils.log(TAG, "onBackPressed: " + currentFragName);
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            switch (currentFragName) {
                case "add":
                    // Delegates to the add screen's own back handling; if no fragment has that
                    // tag, back does nothing here.
                    AddFragment fragment = (AddFragment) getFragmentInstance("add");
                    if (fragment != null) fragment.handleBackPress(null);
                    break;
                case "slideshow":
                    // -1 means no image is deleted, and false returns to the gallery rather than
                    // the add screen.
                    onSlideShowExit(-1, false);
                    break;
                case "top gallery":
                    // Back from the top gallery always returns to the add screen, contracting
                    // toward its attach-image container.
                    onTopFragmentExit("top gallery", "add", true);
                    break;
                case "top contacts":
                    ContactsFragment contactsFragment = (ContactsFragment) getSupportFragmentManager().findFragmentByTag("top contacts");
                    if (contactsFragment != null)
                        contactsFragment.exitTopContacts();
                    break;
                case "gallery":
                    GalleryFragment galleryFrag = (GalleryFragment) getSupportFragmentManager().findFragmentByTag("gallery");
                    // While images are being selected, back first leaves selection mode instead of
                    // leaving the gallery.
                    if (galleryFrag != null && galleryFrag.getSelecting()){
                        galleryFrag.closeSelecting();
                    } else {
                        onHomeNav();
                    }
                    break;
                case "contacts":
                    onHomeNav();
                    break;
                case "history":
                    onHomeNav();
                    break;
                case "fragment settings":
                    onHomeNav();
                    break;
                case "fragment changelog":
                    onHomeNav();
                    break;
                default:
                    super.onBackPressed();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The do-not-disturb request is handled whatever resultCode says; the permission state is
        // checked directly instead.
        if (requestCode == Constants.REQUESTS.REQUEST_DO_NOT_DISTURB){ // do not disturb permission request
            if (Utils.checkDoNotDisturbPermissions(this, this, false)){
                String currentFragName = mSharedPrefs.getString(getString(R.string.preference_current_fragment), "home");
                // Silent mode is switched on only when the settings screen is still current and
                // its fragment is found; otherwise a granted permission changes nothing here.
                if (currentFragName.equals("fragment settings")){
                    SettingsFragment settingsFragment = (SettingsFragment) getFragmentInstance(currentFragName);
                    if (settingsFragment != null){
                        String silentString = getString(R.string.preference_silent_mode);
                        mSharedPrefs.edit().putBoolean(silentString, true).apply();
                        settingsFragment.updatePreference(mSharedPrefs, silentString, true);
                        Toast.makeText(this, "Permission Granted!", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        } else if(resultCode == Activity.RESULT_OK){
            if (requestCode == Constants.REQUESTS.REQUEST_TAKE_IMAGE){ // camera request
                if (!isExternalStorageWritable()){
                    Toast.makeText(this, "External storage may not be writable", Toast.LENGTH_SHORT).show();
                }
                // Removes the gallery provider's empty chooser entry and resets the home
                // fragment's dialog-shown flag before the new image is stored.
                clearDialogGalleryInstance();
                // The camera wrote to the temp file whose URI cameraIntent saved; the returned
                // data intent is not used for this request.
                if (mTempCameraImageUri != null){
                    mSavedCameraImageUri = saveImage(Uri.parse(mTempCameraImageUri));
                }
            } else if (requestCode == Constants.REQUESTS.REQUEST_GALLERY_IMAGE && data != null && data.getData() != null){ // android gallery request
                if (!isExternalStorageWritable()){
                    Toast.makeText(this, "External storage may not be writable", Toast.LENGTH_SHORT).show();
                }
                clearDialogGalleryInstance();
                Uri uri = data.getData();
                String filePath = null;
                // For this provider prefix the image is read through the content resolver and
                // written as a quality-100 JPEG into the temp file, and that file's path is used
                // instead of resolving the URI to a path.
                if (uri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                    try {
                        InputStream is = getContentResolver().openInputStream(uri);
                        if (is != null) {
                            Bitmap pictureBitmap = BitmapFactory.decodeStream(is);
                            try {
                                is.close();
                                File dummy = createTempImageFile();
                                FileOutputStream outputStream = new FileOutputStream(dummy);
                                pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                outputStream.close();
                                filePath = dummy.getPath();
                            } catch (IOException e) {}
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    filePath = FilePathUtils.getPath(this, uri);
                }
                // FilePathUtils can return null or the literal "ERROR"; either way the URI is
                // treated as unsupported.
                if (filePath == null || filePath.equals("ERROR")){
                    Toast.makeText(this, "Media Type Not Supported", Toast.LENGTH_SHORT).show();
                } else {
                    // saveImage returns null when the source or the copy is empty, so callers of
                    // getChosenCameraImageUri must handle null.
                    mSavedCameraImageUri = saveImage(Uri.parse(filePath));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void clearDialogGalleryInstance(){
        getGalleryDataProvider().removeEmptyChooserImage();
        HomeFragment fragment = (HomeFragment) getFragmentInstance("home");
        if (fragment != null) fragment.clearDialogGalleryShown();
    }

    /**
     * One-shot hand-off: the first call after an import returns the copied image, and later calls
     * return null until another import finishes.
     */
    public Uri getChosenCameraImageUri(){
        Uri imageUri = mSavedCameraImageUri;
        mSavedCameraImageUri = null;
        return imageUri;
    }

    /**
     * Allows/disallows opening of the nav drawer from swipes and drags
     * @param enable if should allow nav drawer opens
     */
    public void toggleNavDrawer(boolean enable){
        mDrawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED :
                 DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void closeNavDrawer(){
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Certain preferences need to be reset or fixed (cooldown) on launch.
     * Also deletes the logs folder
     */
    public void fixPreferences(){
        // Only a stored cooldown of exactly 5000 ms is replaced by the default cooldown string;
        // any other value is kept.
        if(Utils.getCooldownPreferenceMillis(this, mSharedPrefs) == 5000){
            mSharedPrefs.edit().putString(getString(R.string.preference_reply_cooldown),
                    getString(R.string.settings_default_cooldown_millis)).apply();
        }

        // Runs on every launch without active premium, so premium-only options turned on earlier
        // do not stay on once premium is no longer active.
        if (!Utils.isPremiumActive(this, mSharedPrefs)){
            // Free users get premium-only preferences reset here along with their trial start
            mSharedPrefs.edit().putBoolean(getString(R.string.preference_trial_started), false).apply();
            mSharedPrefs.edit().putBoolean(getString(R.string.preference_silent_mode), false).apply();
            mSharedPrefs.edit().putBoolean(getString(R.string.preference_vibrate_mode), false).apply();
            mSharedPrefs.edit().putBoolean(getString(R.string.preference_reply_signature), true).apply();
            mSharedPrefs.edit().putString(getString(R.string.preference_freeze_rule), "-1").apply();
            mSharedPrefs.edit().putBoolean(getString(R.string.preference_rule_special_1_toggle), false).apply();
            mSharedPrefs.edit().putBoolean(getString(R.string.preference_rule_special_2_toggle), false).apply();
            mSharedPrefs.edit().putBoolean(getString(R.string.preference_rule_special_3_toggle), false).apply();
            mSharedPrefs.edit().putBoolean(getString(R.string.preference_rule_special_4_toggle), false).apply();
            mSharedPrefs.edit().putBoolean(getString(R.string.preference_rule_special_5_toggle), false).apply();
        }

        // log file clearer
        if (Utils.hasPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
            String filePath = Environment.getExternalStorageDirectory() + "/TextAssured/Logs";
            File myDir = new File(filePath);

            if (myDir.exists() && myDir.isDirectory()) { // delete the Logs directory
                String[] children = myDir.list();
                // delete each file under Logs first
                for (int i = 0; i < children.length; i++) {
                    new File(myDir, children[i]).delete();
                }
                myDir.delete();
            }
        }
        // for old preferences 3
        String tutorialString = getString(R.string.preference_add_tutorial_level);
        // Tutorial level 3 from older stored data is moved to 4; all other levels are left
        // untouched.
        if (mSharedPrefs.getInt(tutorialString, 0) == 3) mSharedPrefs.edit().putInt(tutorialString, 4).apply();
    }

    /**
     * Finds the fragment with the given tag
     * @param tag current name of fragment from the prefs
     * @return the fragment with that tag, or null if there is none
     */
    public Fragment getFragmentInstance(String tag){
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns the new fragment so readyPreviousFragmentOnExit can hand it to its caller. The true
     * argument is used for the main gallery here, and onTopGalleryNav passes false for the top
     * gallery.
     */
    public Fragment onGalleryNav(){
        mSharedPrefs.edit().putString(getString(R.string.preference_current_fragment), "gallery").apply();

        GalleryFragment galleryFragment = GalleryFragment.newInstance(true);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.coordinator_container, galleryFragment,
                        "gallery")
                .commit();
        return galleryFragment;
    }

    public void onContactsNav(){
        LogUtils.log(TAG, "onContactsNav: ");
        // Read before it is overwritten, so the contacts screen is told which screen it was opened
        // from.
        String previousFragTag = mSharedPrefs.getString(getString(R.string.preference_current_fragment), "home");
        mSharedPrefs.edit().putString(getString(R.string.preference_current_fragment), "contacts").apply();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.coordinator_container, ContactsFragment.newInstance(previousFragTag), "contacts")
                .commit();
    }

    public void onHistoryNav(){
        LogUtils.log(TAG, "onHistoryNav: ");
        mSharedPrefs.edit().putString(getString(R.string.preference_current_fragment), "history").apply();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.coordinator_container, new HistoryFragment(), "history")
                .commit();
    }

    public void onSettingsNav(){
        LogUtils.log(TAG, "onSettingsNav: ");
        mSharedPrefs.edit().putString(getString(R.string.preference_current_fragment), "fragment settings").apply();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.coordinator_container, SettingsFragment.newInstance(), "fragment settings")
                .commit();
    }

    public void onTopGalleryNav(){
        // Must be read before the preference is overwritten on the next line.
        boolean fromAdd = mSharedPrefs.getString(getString(R.string.preference_current_fragment), "home").equals("add");
        mSharedPrefs.edit().putString(getString(R.string.preference_current_fragment), "top gallery").apply();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.top_coordinator_layout, GalleryFragment.newInstance(false), "top gallery")
                .commit();

        if (fromAdd){ // was previously in the Add tab fragment
            AddFragment addFrag = (AddFragment)getFragmentInstance("add");
            // The reveal grows from the add screen's attach-image container.
            expandFragmentAnimation(false, addFrag.getAttachImageContainer());
        } else { // otherwise show it without the reveal animation
            // Without a reveal, the top layer is simply made visible.
            mTopCoordinatorReveal.setVisibility(View.VISIBLE);
        }
    }

    public void onTopContactsNav(View viewToReveal){
        String currentFragName = mSharedPrefs.getString(getString(R.string.preference_current_fragment), "home");
        boolean fromAdd = currentFragName.equals("add");
        mSharedPrefs.edit().putString(getString(R.string.preference_current_fragment), "top contacts").apply();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.top_coordinator_layout, ContactsFragment.newInstance(currentFragName), "top contacts")
                .commit();
        if (fromAdd) { // was previously in the Add tab fragment
            expandFragmentAnimation(false, viewToReveal);
        } else if (currentFragName.equals("fragment settings")) {
            expandFragmentAnimation(false, mAddCoordinatorReveal);
        } else {
            mTopCoordinatorReveal.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The exit is animated only when mustExpand is true and the previous screen is settings or
     * add. Any other case hides both top reveal frames at once and removes the top fragment. In
     * every case readyPreviousFragmentOnExit first sets the current tag back to the previous
     * screen, recreating it if needed.
     */
    public void onTopFragmentExit(String currentFrag, String previousFrag, boolean mustExpand){
        if (previousFrag.equals("fragment settings") && mustExpand){
            SettingsFragment settingsFragment = (SettingsFragment) readyPreviousFragmentOnExit(previousFrag);
            // Contracts the top layer toward the add sheet reveal frame, then removes the top
            // fragment and resumes settings.
            contractFragmentAnimation(false, mAddSheetReveal, currentFrag, settingsFragment);
        } else if (previousFrag.equals("add") && mustExpand){
            AddFragment addFragment = (AddFragment) readyPreviousFragmentOnExit(previousFrag);
            // Contracts toward the container the sheet grew from: the image container for the top
            // gallery, the contact container otherwise.
            contractFragmentAnimation(false,
                    currentFrag.equals("top gallery") ? addFragment.getAttachImageContainer() : addFragment.getAttachContactContainer(),
                    currentFrag, addFragment);
        } else {
            Fragment previousFragment = readyPreviousFragmentOnExit(previousFrag);
            mTopCoordinatorReveal.setVisibility(View.GONE);
            mTopSheetReveal.setVisibility(View.GONE);
            removeFragment(currentFrag, previousFragment);
        }
    }

    public Fragment onHomeNav(){
        HomeFragment homeFragment = HomeFragment.newInstance();
        mSharedPrefs.edit().putString(getString(R.string.preference_current_fragment), "home").apply();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.coordinator_container, homeFragment, "home")
                .commit();

        // Counts home visits through Utils.trackCountPref, passing 100.
        Utils.trackCountPref(this, mSharedPrefs, R.string.preference_home_nav_count, 100);

        return homeFragment;
    }

    /**
     * fromProfile is true when the add screen is rebuilt for a package the provider already holds;
     * readyPreviousFragmentOnExit passes null, -1, true. In that case the provider's data package
     * is not overwritten.
     */
    public Fragment onAddNav(HomeGroupData dataPackage, int position, boolean fromProfile, View revealView){
        if (!fromProfile) mHomeDataProvider.setDataPackage(dataPackage, position);

        String previousFragTag;
        previousFragTag = mSharedPrefs.getString(getString(R.string.preference_current_fragment), "home");

        // profile is neither created nor edited and is from a Home/Contact fragment
        boolean shouldExpandFromView = ((previousFragTag.equals("home") || previousFragTag.equals("contacts")) && !fromProfile);

        AddFragment addFragment = AddFragment.newInstance(previousFragTag);
        getSupportFragmentManager().beginTransaction().replace(R.id.add_coordinator_layout,
                addFragment, "add").commit();
        // Stored after the previous tag was read, so AddFragment receives the screen it came from.
        mSharedPrefs.edit().putString(getString(R.string.preference_current_fragment), "add").apply();

        if (shouldExpandFromView){
            expandFragmentAnimation(true, revealView);
        } else {
            mAddCoordinatorReveal.setVisibility(View.VISIBLE);
        }

        return addFragment;
    }

    /**
     * Until the trial warning checkbox has been confirmed once, the warning dialog comes first.
     * Its OK button stores the confirmation and calls back here, which then opens the premium
     * dialog.
     */
    public void onPremiumNav(final DialogInterface.OnDismissListener listener){
        if (!mSharedPrefs.getBoolean(getString(R.string.preference_day_trial_warning), false)){
            premiumWarningDialog(listener);
        } else {
            premiumDialog(listener);
        }
    }

    private void premiumDialog(final DialogInterface.OnDismissListener listener){
        final MaterialDialog premiumDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_premium, false)
                .build();
        // Kept so handlePurchasesUpdated can switch this dialog to its purchased state if a
        // purchase completes while it is open.
        mPremiumDialog = premiumDialog;
        View dialogView = premiumDialog.getCustomView();

        RecyclerView recyclerView = dialogView.findViewById(R.id.premium_recycler_view);
        PremiumAdapter premiumAdapter = new PremiumAdapter(this, false);
        recyclerView.setAdapter(premiumAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        boolean premiumPurchased = mSharedPrefs.getBoolean(getString(R.string.preference_premium_purchased), false);

        TextView subtitle = dialogView.findViewById(R.id.premium_subtitle);
        Button premiumOkButton = dialogView.findViewById(R.id.premium_ok_button);
        Button getPremiumButton = dialogView.findViewById(R.id.get_premium_button);
        Button trialButton = dialogView.findViewById(R.id.trial_button);

        premiumOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPremiumDialog.dismiss();
            }
        });

        // The caller's listener runs on every dismissal, including the OK button's.
        premiumDialog.setOnDismissListener(listener);

        if (premiumPurchased){
            getPremiumButton.setVisibility(View.GONE);
            android.widget.TextView purchasedText = dialogView.findViewById(R.id.premium_purchased_text);
            purchasedText.setVisibility(View.VISIBLE);
            subtitle.setText("Enjoy all these features!");
            premiumOkButton.setText("CLOSE");
            premiumOkButton.applyStyle(R.style.FlatButtonAccentNoDelay);
            trialButton.setVisibility(View.GONE);
        } else {
            String premiumPrice = mSharedPrefs.getString(getString(R.string.preference_premium_price), "");
            // Example: a cached price "$2.99" gives "All these features for $2.99!"; with nothing
            // cached the subtitle ends in "one small payment!".
            premiumPrice = (premiumPrice.isEmpty() ? "one small payment!" : premiumPrice + "!");
            subtitle.setText("All these features for " + premiumPrice);

            getPremiumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The purchase result comes back through UpdateListener, not this click
                    // handler.
                    mBillingManager.initiatePurchaseFlow("com.caltatix.android.textassured.premium1", BillingClient.SkuType.INAPP);
                }
            });

            // During a trial, the trial button becomes an info button that shows the remaining
            // time.
            if (Utils.isTrialOngoing(this, mSharedPrefs)){
                trialButton.setText("TRIAL INFO");
                trialButton.applyStyle(R.style.FlatButtonAccentNoDelay);
                trialButton.setBackgroundDrawable(null);
                HomeActivity activity = this;
                trialButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(activity, Utils.getTrialLeftTime(activity, mSharedPrefs),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                trialButton.setText("Start Free Trial");
                HomeActivity activity = this;
                trialButton.setOnClickListener(view -> {
                    // -1 is the default meaning no day trial end time has been stored.
                    long dayStartInMillis = mSharedPrefs.getLong(getString(R.string.preference_day_trial), -1);
                    // more than a day left before the first trial period ends
                    if (1540969200000L - System.currentTimeMillis() > 86400000L) {
                        mSharedPrefs.edit().putBoolean(getString(R.string.preference_trial_started), true).apply();
                        Toast.makeText(activity, Utils.getTrialLeftTime(activity, mSharedPrefs),
                                Toast.LENGTH_SHORT).show();
                    } else if (dayStartInMillis == -1) {
                        mSharedPrefs.edit().putLong(getString(R.string.preference_day_trial), System.currentTimeMillis() + 86400000L).apply();
                        Toast.makeText(activity, Utils.getTrialLeftTime(activity, mSharedPrefs),
                                Toast.LENGTH_SHORT).show();
                    }
                    // Whichever branch ran, the button becomes TRIAL INFO, and later taps only
                    // show the remaining time.
                    trialButton.setText("TRIAL INFO");
                    trialButton.applyStyle(R.style.FlatButtonAccentNoDelay);
                    trialButton.setBackgroundDrawable(null);
                    trialButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(activity, Utils.getTrialLeftTime(activity, mSharedPrefs),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                });
            }
            premiumOkButton.setText("CLOSE");
        }
        premiumDialog.show();
    }

    private void premiumWarningDialog(final DialogInterface.OnDismissListener listener){
        final MaterialDialog warningDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_premium_trial_warning, false)
                .build();

        View warningView = warningDialog.getCustomView();

        Button premiumWarningOkButton = warningView.findViewById(R.id.premium_warning_ok_button);
        Button premiumWarningCheckboxButton = warningView.findViewById(R.id.premium_warning_checkbox_button);
        Button premiumWarningNoButton = warningView.findViewById(R.id.premium_warning_no_button);
        CheckBox warningTrialCheckbox = warningView.findViewById(R.id.premium_warning_checkbox);
        TextView warningText = warningView.findViewById(R.id.warning_text);
        String trialWarning;
        // The warning text depends on whether now is before the same fixed cutoff used when a
        // trial is started.
        if (System.currentTimeMillis() < 1540969200000L) {
            trialWarning = getString(R.string.premium_first_trial_warning);
        } else {
            trialWarning  = getString(R.string.premium_day_trail_warning);
        }
        warningText.setText(trialWarning);
        // OK does nothing until the checkbox is ticked. After that the confirmation is stored, so
        // this and every later onPremiumNav call go straight to the premium dialog.
        premiumWarningOkButton.setOnClickListener(v -> {
            if (warningTrialCheckbox.isChecked()){
                mSharedPrefs.edit().putBoolean(getString(R.string.preference_day_trial_warning), true).apply();
                warningDialog.dismiss();
                onPremiumNav(listener);
            }
        });

        // The button's style and enabled state follow the checkbox, but the OK handler still
        // re-checks it.
        warningTrialCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            premiumWarningOkButton.applyStyle(warningTrialCheckbox.isChecked() ? R.style.FlatButtonAccentNoDelay : R.style.FlatButtonGreyLight);
            premiumWarningOkButton.setEnabled(warningTrialCheckbox.isChecked());
        });
        // The separate checkbox button only toggles the box, which fires the listener above.
        premiumWarningCheckboxButton.setOnClickListener(view -> warningTrialCheckbox.toggle());
        premiumWarningNoButton.setOnClickListener(view -> warningDialog.dismiss());
        warningDialog.show();
    }

    public void replyAppsContractDialog(DialogInterface.OnDismissListener listener){
        final MaterialDialog warningDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_reply_apps_contract, false)
                .build();

        View warningView = warningDialog.getCustomView();
        warningDialog.setOnDismissListener(listener);

        Button okButton = warningView.findViewById(R.id.understand_button);
        Button cancelButton = warningView.findViewById(R.id.cancel_button);
        CheckBox warningCheckbox = warningView.findViewById(R.id.contract_checkbox);

        okButton.setOnClickListener(view -> {
            if (warningCheckbox.isChecked()){
                // commit() writes synchronously, unlike the apply() calls elsewhere, so the flag
                // is stored before the service restart.
                mSharedPrefs.edit().putBoolean(getString(R.string.preference_has_signed_apps_contract), true).commit();
                // Has an effect only if the service is running; see restartService.
                restartService();
                warningDialog.dismiss();
            }
        });

        warningCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            okButton.applyStyle(warningCheckbox.isChecked() ? R.style.FlatButtonAccentNoDelay : R.style.FlatButtonGreyLight);
            okButton.setEnabled(warningCheckbox.isChecked());
        });
        cancelButton.setOnClickListener(view -> warningDialog.dismiss());
        warningDialog.show();
    }

    /**
     * In the navigation drawer when user clicks to rate the app
     */
    public void onRateNav(){
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // These flags open the store page in its own document and task and keep it out of this
        // task's history.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // With no app able to handle the market: URI, the web store page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * In the navigation drawer when user clicks to go to the changelog
     */
    public void onChangelogNav(){
        mSharedPrefs.edit().putString(getString(R.string.preference_current_fragment), "fragment changelog").apply();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.coordinator_container, new ChangelogFragment(), "fragment changelog")
                .commit();
    }

    /**
     * After a commit, the screen always returns home and the provider is told to commit the
     * package; otherwise it returns to previousFragment. When returning home, the contraction
     * targets the home header's create-profile button. Otherwise revealView stays null, and the
     * contraction centres on the top-left corner (0, 0).
     */
    public void onAddExit(boolean fromCommit, String previousFragment){
        Fragment fragmentToSend;
        if(fromCommit) {
            mHomeDataProvider.setCommitDataPackage(true);
            fragmentToSend = readyPreviousFragmentOnExit("home");
        } else {
            fragmentToSend = readyPreviousFragmentOnExit(previousFragment);
        }
        // A null previousFragment skips the animation: the add layer is hidden at once and the add
        // fragment removed.
        if (previousFragment != null) {
            View revealView = null;
            if (previousFragment.equals("home")){
                HomeFragment homeFragment = (HomeFragment) fragmentToSend;
                if (homeFragment != null) {
                    if (getDataPackage() != null) {
                        int positionKey = getDataPackage().getUnstablePosition();
                    }
                    HomeAdapter.HeaderGroupViewHolder headerGroupViewHolder = homeFragment.getHeaderHolder();
                    if (headerGroupViewHolder != null) {
                        revealView = headerGroupViewHolder.mCreateProfile;
                        headerGroupViewHolder.toggleButtons(true);
                    }
                }
            }

            // The add fragment is removed and fragmentToSend resumed only when the contraction
            // ends.
            contractFragmentAnimation(true, revealView, "add", fragmentToSend);
        } else {
            mAddCoordinatorReveal.setVisibility(View.GONE);
            removeFragment("add", fragmentToSend);
        }
    }

    /**
     * An existing fragment is reused and only the current tag is set back. A missing one is
     * recreated through its nav method, which sets the tag itself, and "slideshow" maps to the
     * gallery. Any other tag with no fragment, such as "fragment settings", returns null, so
     * callers must accept a null result.
     */
    public Fragment readyPreviousFragmentOnExit(String previousFragment){
        // if instance is null, create a new instance of the fragment
        Fragment fragmentToSend = getFragmentInstance(previousFragment);
        if (fragmentToSend == null){
            switch (previousFragment){
                case "add": fragmentToSend = onAddNav(null, -1, true, null); break;
                case "home": fragmentToSend = onHomeNav(); break;
                case "gallery": fragmentToSend = onGalleryNav(); break;
                case "slideshow": fragmentToSend = onGalleryNav(); break;
            }
        } else {
            mSharedPrefs.edit().putString(getString(R.string.preference_current_fragment), previousFragment).apply();
        }
        return fragmentToSend;
    }

    /**
     * The top layer is shown without a reveal; leaving goes through onSlideShowExit, which fades
     * the slideshow before removing it.
     */
    public void onSlideShowNav(int position, final ImageView imageView){
        mTopCoordinatorReveal.setVisibility(View.VISIBLE);
        mSharedPrefs.edit().putString(getString(R.string.preference_current_fragment), "slideshow").apply();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.top_coordinator_layout, SlideshowDialogFragment.newInstance(position, imageView), "slideshow")
                .commit();
    }

    public void showTopCoordinator(){
        mTopCoordinatorReveal.setVisibility(View.VISIBLE);
    }

    /**
     * Removes a fragment when it is the view that should be leaving and resumes the previous one
     * @param currentFrag the fragment that should be removed, whether it is top or add or main
     * @param previousFragment the previous fragment that should be resumed
     */
    public void removeFragment(String currentFrag, Fragment previousFragment){
        // an exit animation can end after the state was saved (recreation); the restored state takes over
        if (getSupportFragmentManager().isStateSaved()) return;
        // The fragment with this tag must still exist, since the removal is built from whatever
        // findFragmentByTag returns.
        Fragment fragmentToRemove = getFragmentInstance(currentFrag);
        getSupportFragmentManager().beginTransaction().remove(fragmentToRemove).commit();

        // onResume is called directly so the previous screen can refresh after the layer above it
        // is gone; this is not a lifecycle transition.
        if (previousFragment != null) previousFragment.onResume();
    }

    public void onFeedbackNav(){
        sendFeedback();
    }

    public void sendFeedback(){
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The message/rfc822 type limits the chooser to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "TextAssured Feedback");
        String emailBody = "Device Information:";
        emailBody += "\nSDK " + Build.VERSION.SDK_INT;
        emailBody += "\nDEVICE " + Build.DEVICE;
        emailBody += "\nMODEL " + Build.MODEL;
        emailBody += "\nPRODUCT " + Build.PRODUCT;

        emailBody += "\n\nYour Feedback:\n \n";

        intent.putExtra(Intent.EXTRA_TEXT, emailBody);
        ArrayList<Uri> uris = LogUtils.getSavedLogUris(this);
        // Saved log files are attached only when there are any; EXTRA_STREAM with
        // ACTION_SEND_MULTIPLE takes a list of URIs.
        if (uris.size() > 0) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        try {
            startActivity(Intent.createChooser(intent, "Send feedback email.."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(HomeActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the dialog but does not show it; the caller does. isInfoOnly gives a read-only view
     * with profile status and a LEARN MORE button. Otherwise the dialog confirms a create or
     * update, and its checkbox can turn the create tutorial off. onConfirm runs after dismissal
     * for OK or create, while onCancel runs only for cancel in confirm mode.
     */
    public MaterialDialog profileInfoDialog(HomeGroupData dataPackage, int position, boolean isUpdate, boolean isInfoOnly, ProfileInfoClickListener listener){
        final MaterialDialog infoDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_profile_info, false)
                .build();

        View infoDialogView = infoDialog.getCustomView();
        TextView profileName = infoDialogView.findViewById(R.id.profile_name);
        profileName.setText(dataPackage.getProfileName());

        // The profile counts as active when its position equals the stored active position; the
        // default of -1 means no profile is active.
        boolean isActive = mSharedPrefs.getInt(getString(R.string.preference_active_position), -1) == position;

        // isInfoOnly is passed as setupInfoChild's changeColor, so icons are tinted only in the
        // read-only view.
        setupInfoChild(infoDialogView.findViewById(R.id.info_message), dataPackage, isActive, isInfoOnly);
        setupInfoChild(infoDialogView.findViewById(R.id.info_time), dataPackage, isActive, isInfoOnly);
        setupInfoChild(infoDialogView.findViewById(R.id.info_place), dataPackage, isActive, isInfoOnly);
        setupInfoChild(infoDialogView.findViewById(R.id.info_contacts), dataPackage, isActive, isInfoOnly);

        CheckBox dontShowInfoButton = infoDialogView.findViewById(R.id.dont_show_info_checkbox);
        Button okButton = infoDialogView.findViewById(R.id.ok_button);
        View.OnClickListener onClickListener = view -> {
            infoDialog.dismiss();
            // In info-only mode the checkbox is hidden, so its state is ignored there.
            if (!isInfoOnly && dontShowInfoButton.isChecked())
                mSharedPrefs.edit().putBoolean(getString(R.string.preference_add_create_tutorial), false).apply();
            if (listener != null) listener.onConfirm();
        };
        okButton.setOnClickListener(onClickListener);
        Button cancelButton = infoDialogView.findViewById(R.id.cancel_button);

        if (isInfoOnly){
            okButton.setText("OK");
            dontShowInfoButton.setVisibility(View.GONE);
            android.widget.TextView profileStatus = infoDialogView.findViewById(R.id.profile_status);
            profileStatus.setVisibility(View.VISIBLE);
            // The running state is queried fresh each time the dialog is built.
            profileStatus.setText(dataPackage.getProfileStatusString(isActive, isServiceRunning()));
            cancelButton.setText("LEARN MORE");
            cancelButton.setOnClickListener(view -> {
                infoDialog.dismiss();
                onShowHelpDialog();
            });
        } else {
            Button createProfileButton = infoDialogView.findViewById(R.id.create_button);
            if (isUpdate) {
                createProfileButton.setText("UPDATE PROFILE");
            } else {
                createProfileButton.setText("CREATE PROFILE");
            }
            createProfileButton.setOnClickListener(onClickListener);
            createProfileButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.GONE);
            cancelButton.setOnClickListener(view -> {
                if (dontShowInfoButton.isChecked())
                    mSharedPrefs.edit().putBoolean(getString(R.string.preference_add_create_tutorial), false).apply();
                infoDialog.dismiss();
                if (listener != null) listener.onCancel();
            });
        }
        return infoDialog;
    }

    /**
     * The fifth help block summarises the current reply settings, read fresh from preferences each
     * time the dialog opens.
     */
    public void onShowHelpDialog(){
        mSharedPrefs.edit().putBoolean(getString(R.string.preference_has_opened_help), true).apply();
        final MaterialDialog helpDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_help, false)
                .build();

        View helpDialogView = helpDialog.getCustomView();
        TextView helpText5 = helpDialogView.findViewById(R.id.help_5_text);

        boolean knownContactsOnly = mSharedPrefs.getBoolean(getString(R.string.preference_known_contacts_only), false);
        // -1 means no blacklist group is set; otherwise the stored group name is shown.
        Long blacklist = mSharedPrefs.getLong(getString(R.string.preference_rule_blacklist), -1);
        String blacklistName = mSharedPrefs.getString(getString(R.string.preference_rule_blacklist_name), "Contact Group Name");
        boolean logcatDigits = mSharedPrefs.getBoolean(getString(R.string.preference_phone_digits), true);
        // The phone mask counts as ON whenever any non-empty mask string is stored.
        boolean replaceText = !mSharedPrefs.getString(getString(R.string.preference_phone_mask), "").isEmpty();

        SpecialReplyGroup specialReplyGroup1 = new SpecialReplyGroup(this, mSharedPrefs, 1);
        SpecialReplyGroup specialReplyGroup2 = new SpecialReplyGroup(this, mSharedPrefs, 2);
        SpecialReplyGroup specialReplyGroup3 = new SpecialReplyGroup(this, mSharedPrefs, 3);
        SpecialReplyGroup specialReplyGroup4 = new SpecialReplyGroup(this, mSharedPrefs, 4);
        SpecialReplyGroup specialReplyGroup5 = new SpecialReplyGroup(this, mSharedPrefs, 5);

        // Only groups 1 to 5 are counted. Example: groups 1 and 3 enabled gives "Special Reply
        // Groups: 2 groups ON"; one gives "1 group ON"; none gives "None".
        int specialReplyTried = 0;
        if (specialReplyGroup1.isEnabled()) specialReplyTried++;
        if (specialReplyGroup2.isEnabled()) specialReplyTried++;
        if (specialReplyGroup3.isEnabled()) specialReplyTried++;
        if (specialReplyGroup4.isEnabled()) specialReplyTried++;
        if (specialReplyGroup5.isEnabled()) specialReplyTried++;

        String special = "Special Reply Groups: ";

        if (specialReplyTried == 0) {
            special += "None";
        } else if (specialReplyTried == 1){
            special += specialReplyTried + " group ON";
        } else {
            special += specialReplyTried + " groups ON";
        }

        String helpSt = getString(R.string.settings_cooldown_title) + ": ";
        helpSt += Utils.getCooldownString(this, mSharedPrefs, true);
        helpSt += "\n";
        helpSt += getString(R.string.settings_freeze_on_send_title) + ": ";
        helpSt += Utils.getFreezeString(this, mSharedPrefs, true);
        helpSt += "\n";
        helpSt += getString(R.string.settings_known_contacts_title) + ": ";
        helpSt += (knownContactsOnly ? "ON" : "OFF");
        helpSt += "\n";
        helpSt += getString(R.string.settings_blacklist_title) + ": ";
        helpSt += (blacklist == -1 ? "OFF" : blacklistName);
        helpSt += "\n";
        helpSt += getString(R.string.settings_digits_title) + ": ";
        helpSt += (logcatDigits ? "ON" : "OFF");
        helpSt += "\n";
        helpSt += getString(R.string.settings_phone_mask_title) + ": ";
        helpSt += (replaceText ? "ON" : "OFF");
        helpSt += "\n";
        helpSt += special;
        helpSt += "\n(Tap SETTINGS to change)";


        helpText5.setText(helpSt);
        Button helpEmailButton = helpDialogView.findViewById(R.id.help_email_button);
        helpEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpDialog.dismiss();
                onFeedbackNav();
            }
        });

        Button helpSettingsButton = helpDialogView.findViewById(R.id.help_settings_button);
        helpSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpDialog.dismiss();
                onSettingsNav();
            }
        });

        Button helpOkButton = helpDialogView.findViewById(R.id.help_ok_button);
        helpOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpDialog.dismiss();
            }
        });

        helpDialog.show();
    }

    /**
     * Fills one row of the profile info dialog, choosing title, description, icon and colour from
     * the row view's id. Any id other than message, time or place is treated as the contacts row.
     * changeColor only decides whether the chosen colour is applied as an icon tint.
     */
    public void setupInfoChild(View child, HomeGroupData dataPackage, boolean isActive, boolean changeColor){
        String title = null;
        String description = null;
        int iconResId = R.drawable.ic_place_black_36dp;
        // 0 = red, 1 = grey, 2 = indigo
        int color = 2;
        switch (child.getId()){
            case R.id.info_message:
                boolean callTrigger = dataPackage.getReplyToCalls();
                boolean textTrigger = dataPackage.getReplyToText();

                title = "Replies To ";
                // With neither trigger set, the title falls through to "Phone Calls".
                if (callTrigger && textTrigger){
                    title += "Calls and Texts";
                } else if (textTrigger){
                    title += "Text Messages";
                } else {
                    title += "Phone Calls";
                }
                description = dataPackage.getTextMessage();

                String attachedImage = dataPackage.getAttachedUriString();
                // Any non-empty attached image string switches the row to the image icon.
                iconResId = (attachedImage != null && attachedImage.length() > 0) ?
                        R.drawable.ic_image_black_36dp : R.drawable.ic_message_black_36dp;
                color = changeColor ? dataPackage.getMessageColor(isActive) : 2;
                break;
            case R.id.info_time:
                boolean timeTrigger = dataPackage.getTimeTrigger();

                title = timeTrigger ? "Only During This Time" : "Anytime";
                description = timeTrigger ? dataPackage.getTimeString() : null;
                iconResId = R.drawable.ic_access_time_black_36dp;
                // The package's colour is used only when colouring is on, the profile switch is
                // enabled and a time window is set; otherwise indigo.
                color = changeColor && dataPackage.getSwitchEnabled() && timeTrigger ? dataPackage.getTimeColor() : 2;
                break;
            case R.id.info_place:
                timeTrigger = dataPackage.getTimeTrigger();
                boolean placeTrigger = dataPackage.getPlaceTrigger();
                boolean driveTrigger = dataPackage.getDrivingTrigger();

                // Place takes priority over driving when both triggers are set.
                if (placeTrigger){
                    // The wording chains with the time row: "And" when a time window comes before
                    // it, "But" when none does.
                    title = timeTrigger ? "And Only Near This Place" : "But Only Near This Place";
                    description = dataPackage.getPlaceString();
                    color = changeColor && dataPackage.getSwitchEnabled() ? dataPackage.getPlaceColor(this, mSharedPrefs) : 2;
                } else if (driveTrigger){
                    title = timeTrigger ? "And While Driving" : "But Only While Driving";
                    description = dataPackage.getDrivingString(this, mSharedPrefs);
                    iconResId = R.drawable.ic_directions_car_black_36dp;
                    color = changeColor && dataPackage.getSwitchEnabled() ? dataPackage.getDrivingColor(this, mSharedPrefs) : 2;
                } else {
                    title = "Anywhere";
                    // With no place or driving trigger, the row is grey when the profile is
                    // switched off and indigo otherwise.
                    color = dataPackage.getSwitchEnabled() ? 2 : 1;
                }
                break;
            default:
                // Any time, place or driving trigger makes the contacts title start with "And"
                // instead of "But".
                boolean isAnySelectedFields = dataPackage.getTimeTrigger() ||
                        dataPackage.getPlaceTrigger() || dataPackage.getDrivingTrigger();
                boolean contactTrigger = dataPackage.getContactTrigger();

                if (contactTrigger){
                    title = isAnySelectedFields ? "And Only To Certain People" : "But Only To Certain People";
                    description = dataPackage.getContactWhitelist() ? "Contacts in: " : "Contacts not in: ";
                    description += dataPackage.getContactGroupName();
                    color = changeColor && dataPackage.getSwitchEnabled() ? dataPackage.getContactsColor() : 2;
                } else {
                    title = "To Anyone";
                    color = dataPackage.getSwitchEnabled() ? 2 : 1;
                }
                iconResId = R.drawable.ic_people_black_36dp;
                break;
        }

        ImageView icon = child.findViewById(R.id.info_icon);
        // A switched-off profile always ends up grey, overriding any colour chosen above.
        color = !dataPackage.getSwitchEnabled() ? 1 : color;
        if (changeColor) {
            // Red also lowers the alpha to 0.84 and indigo sets it back to 1.0; grey leaves the
            // alpha unchanged.
            if (color == 0) {
                icon.setColorFilter(ContextCompat.getColor(HomeActivity.this, R.color.md_red_600));
                icon.setAlpha(0.84F);
            } else if (color == 1){
                icon.setColorFilter(ContextCompat.getColor(HomeActivity.this, R.color.black54));
            } else {
                icon.setColorFilter(ContextCompat.getColor(HomeActivity.this, R.color.md_indigo_500));
                icon.setAlpha(1.0F);
            }
        }
        TextView info_title = child.findViewById(R.id.info_title);
        info_title.setText(title);
        TextView info_description = child.findViewById(R.id.info_description);
        // A null description hides the description view, while the other branch only sets its text
        // and leaves visibility as it is.
        if (description == null){
            info_description.setVisibility(View.GONE);
        } else {
            info_description.setText(description);
        }
        icon.setImageResource(iconResId);
    }

    /**
     * A modal dialog that the user can choose the driving method
     * @return the dialog, not yet shown
     */
    public MaterialDialog createDrivingSettingsDialog(){
        return createDrivingSettingsDialog(null);
    }

    /**
     * @param onClose runs when the dialog closes, after any Bluetooth it turned on is off again
     */
    public MaterialDialog createDrivingSettingsDialog(DialogInterface.OnDismissListener onClose){
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_driving_settings, false)
                .dismissListener(onClose)
                .build();
        // Without a stored unit choice, metric comes from Utils.isLocaleEU.
        boolean isMetric = mSharedPrefs.getBoolean(this.getString(R.string.preference_metric), Utils.isLocaleEU());

        View dialogView = dialog.getCustomView();
        final RadioButton activityRadio = dialogView.findViewById(R.id.radio_activity);
        final RadioButton bluetoothRadio = dialogView.findViewById(R.id.radio_bluetooth);
        final RadioButton gpsRadio = dialogView.findViewById(R.id.radio_gps);
        final MaterialSpinner bluetoothSpinner = dialogView.findViewById(R.id.bluetooth_spinner);
        // Filled before any radio is checked, so the spinner has items and an address tag even if
        // Bluetooth is never chosen.
        updateBluetoothSpinner(bluetoothSpinner);
        final MaterialSpinner speedSpinner = dialogView.findViewById(R.id.speed_spinner);

        int speedLimitArray = isMetric ? R.array.driving_speed_entries_metric : R.array.driving_speed_entries_imperial;
        speedSpinner.setItems(getResources().getStringArray(speedLimitArray));
        // Index 1 is the default; it indexes whichever entries array, metric or imperial, was
        // chosen above.
        speedSpinner.setSelectedIndex(mSharedPrefs.getInt(this.getString(R.string.preference_driving_speed_index), 1));

        HomeActivity activity = this;
        // The three radios are kept exclusive by hand: each checked listener unchecks the other
        // two and enables only its own spinner, if it has one.
        activityRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    bluetoothRadio.setChecked(false);
                    gpsRadio.setChecked(false);
                    bluetoothSpinner.setEnabled(false);
                    bluetoothSpinner.setTextColor(ContextCompat.getColor(activity, R.color.md_grey_400));
                    speedSpinner.setEnabled(false);
                    speedSpinner.setTextColor(ContextCompat.getColor(activity, R.color.md_grey_400));
                }
            }
        });

        bluetoothRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    activityRadio.setChecked(false);
                    gpsRadio.setChecked(false);
                    bluetoothSpinner.setEnabled(true);
                    bluetoothSpinner.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                    speedSpinner.setEnabled(false);
                    speedSpinner.setTextColor(ContextCompat.getColor(activity, R.color.md_grey_400));

                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    // If Bluetooth is off, it is turned on so paired devices can be listed. A new
                    // receiver refreshes the spinner once the adapter reports STATE_ON, then
                    // unregisters itself. Any earlier receiver is unregistered first, so at most
                    // one is registered.
                    if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
                        if (mBluetoothReceiver != null) unregisterReceiver(mBluetoothReceiver);
                        mBluetoothReceiver = new BluetoothStateReceiver();
                        mBluetoothReceiver.setListener(new BluetoothStateReceiver.OnBluetoothStateChangedListener() {
                            @Override
                            public void onBluetoothStateChanged(Intent intent) {
                                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                                if (state == BluetoothAdapter.STATE_ON) {
                                    updateBluetoothSpinner(bluetoothSpinner);
                                    unregisterReceiver(mBluetoothReceiver);
                                    mBluetoothReceiver = null;
                                }
                            }
                        });

                        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                        registerReceiver(mBluetoothReceiver, filter);
                        mBluetoothAdapter.enable();
                        // Replaces the dismiss listener so the Bluetooth turned on here is turned
                        // off again when the dialog closes, while the caller's onClose still runs
                        // afterwards.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mBluetoothAdapter.disable();
                                if (onClose != null) onClose.onDismiss(dialog);
                            }
                        });
                    }
                    // Also refreshes straight away; while the adapter is still off this shows
                    // "Bluetooth Is Off".
                    updateBluetoothSpinner(bluetoothSpinner);
                }
            }
        });

        gpsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    // When Utils.checkRequestPerms returns false, GPS is unchecked again, so the
                    // user has to select it again once permission is held.
                    if (Utils.checkRequestPerms(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            R.string.rationale_driving_gps, Constants.PERMISSION_REQUESTS.PERMISSION_DRIVING_GPS, null)) {
                        activityRadio.setChecked(false);
                        bluetoothRadio.setChecked(false);
                        speedSpinner.setEnabled(true);
                        speedSpinner.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                        bluetoothSpinner.setEnabled(false);
                        bluetoothSpinner.setTextColor(ContextCompat.getColor(activity, R.color.md_grey_400));
                    } else {
                        // location permission not granted yet, so leave GPS unchecked
                        gpsRadio.setChecked(false);
                    }
                }
            }
        });

        // driving method: 0 = activity, 1 = bluetooth, 2 = gps
        int preferenceValue = mSharedPrefs.getInt(this.getString(R.string.preference_driving_method), 0);
        if (preferenceValue == 0){
            activityRadio.setChecked(true);
        } else if (preferenceValue == 1){
            bluetoothRadio.setChecked(true);
        } else if (preferenceValue == 2){
            gpsRadio.setChecked(true);
        }

        Button okButton = dialogView.findViewById(R.id.save_button);
        Button cancelButton = dialogView.findViewById(R.id.cancel_button);

        okButton.setOnClickListener(view -> {
            // The service is restarted only when the method actually changes; a new device or
            // speed under the same method is just stored.
            int prevDrivingPref = activity.mSharedPrefs.getInt(activity.getString(R.string.preference_driving_method), 0);
            if (bluetoothRadio.isChecked()){
                activity.mSharedPrefs.edit().putInt(activity.getString(R.string.preference_driving_method), 1).apply();
                // the device the spinner shows is the one chosen, whether or not its list was opened
                List<String> addresses = (List<String>) bluetoothSpinner.getTag();
                int shown = bluetoothSpinner.getSelectedIndex();
                if (shown < addresses.size()) {
                    activity.mSharedPrefs.edit().putString(activity.getString(R.string.preference_selected_bluetooth_addr), addresses.get(shown))
                            .putString(activity.getString(R.string.preference_selected_bluetooth_name), bluetoothSpinner.getText().toString()).apply();
                }

                if (prevDrivingPref != 1) activity.restartService();
            } else if (gpsRadio.isChecked()){
                // The speed index and value are saved together. The value comes from the values
                // array matching the entries array shown, so each pair of arrays must keep the
                // same length and order.
                int speedPreferenceIndex = speedSpinner.getSelectedIndex();
                int limitsArray = isMetric ? R.array.driving_speed_values_metric : R.array.driving_speed_values_imperial;
                String[] speedSettingEntries = activity.getResources().getStringArray(limitsArray);
                activity.mSharedPrefs.edit().putInt(activity.getString(R.string.preference_driving_speed_index), speedPreferenceIndex).apply();
                activity.mSharedPrefs.edit().putString(activity.getString(R.string.preference_driving_speed_limit), speedSettingEntries[speedPreferenceIndex]).apply();

                activity.mSharedPrefs.edit().putInt(activity.getString(R.string.preference_driving_method), 2).apply();
                if (prevDrivingPref != 2) activity.restartService();
            } else {
                // With neither Bluetooth nor GPS checked, activity detection (0) is saved.
                activity.mSharedPrefs.edit().putInt(activity.getString(R.string.preference_driving_method), 0).apply();
                if (prevDrivingPref != 0) activity.restartService();
            }

            dialog.dismiss();
        });

        cancelButton.setOnClickListener(view -> {
            dialog.dismiss();
        });

        return dialog;
    }

    /**
     * Updates the spinner with names of all of the user's bluetooth devices
     */
    public void updateBluetoothSpinner(final MaterialSpinner bluetoothSpinner){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final List<String> bluetoothAddressList = new ArrayList<>();
        List<String> bluetoothNameList = new ArrayList<>();
        // Stays 0 unless a paired device matches the saved one; with several matches, the last one
        // wins.
        int currentBluetoothDeviceIndex = 0;

        Set<BluetoothDevice> bluetoothList = Utils.getBluetoothDevices();

        // Both placeholder entries have no address, so in these cases the address list stays empty
        // while the name list has one item.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){ // if bluetooth is disabled
            bluetoothNameList.add("Bluetooth Is Off");
            bluetoothSpinner.setItems();
        } else if (bluetoothList == null || bluetoothList.isEmpty()){
            bluetoothNameList.add("No Devices Found");
            bluetoothSpinner.setItems();
        } else {
            // Null devices are skipped for both lists, keeping names and addresses index-aligned.
            for (BluetoothDevice bt : bluetoothList){
                if (bt != null) {

                    String address = bt.getAddress();
                    String name = bt.getName();
                    bluetoothNameList.add(name);
                    bluetoothAddressList.add(address);

                    if (Utils.checkBluetoothDevice(this, mSharedPrefs, name, address)){
                        currentBluetoothDeviceIndex = bluetoothAddressList.size() - 1;
                    }
                }
            }
        }

        bluetoothSpinner.setItems(bluetoothNameList);
        bluetoothSpinner.setSelectedIndex(currentBluetoothDeviceIndex);
        // The address list is kept as the tag so the dialog's save button can read the address for
        // the shown index.
        bluetoothSpinner.setTag(bluetoothAddressList);
        bluetoothSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                // Picking a placeholder rebuilds the list, which re-checks whether Bluetooth is
                // now on. Picking a device saves its address and name at once, before the dialog's
                // save button is pressed.
                if (bluetoothNameList.contains("Bluetooth Is Off") ||
                        bluetoothNameList.contains("No Devices Found")){
                    // no real device to select, so refresh the list
                    updateBluetoothSpinner(bluetoothSpinner);
                } else {
                    String bluetoothAddress = bluetoothAddressList.get(position);
                    String bluetoothName = bluetoothNameList.get(position);
                    mSharedPrefs.edit().putString(HomeActivity.this.getString(R.string.preference_selected_bluetooth_addr), bluetoothAddress).apply();
                    mSharedPrefs.edit().putString(HomeActivity.this.getString(R.string.preference_selected_bluetooth_name), bluetoothName).apply();
                }
            }
        });
        bluetoothSpinner.setOnNothingSelectedListener(new MaterialSpinner.OnNothingSelectedListener() {
            @Override
            public void onNothingSelected(MaterialSpinner spinner) {
                if (bluetoothNameList.contains("Bluetooth Is Off") ||
                        bluetoothNameList.contains("No Devices Found")){
                    // no real device to select, so refresh the list
                    updateBluetoothSpinner(bluetoothSpinner);
                }
            }
        });
    }

    /**
     * Animates the container to expand from a position
     */
    public void expandFragmentAnimation(boolean fromMain, View revealView){
        CoordinatorLayout containerLayout;
        View revealLayout;
        View contentLayout;
        View fragmentReveal;
        // fromMain picks the add layer's views; false picks the top layer's.
        if (fromMain){
            containerLayout = mAddCoordinatorLayout;
            revealLayout = mAddCoordinatorReveal;
            contentLayout = mAddSheetLayout;
            fragmentReveal = mAddSheetReveal;
        } else {
            containerLayout = mTopCoordinatorLayout;
            revealLayout = mTopCoordinatorReveal;
            contentLayout = mTopSheetLayout;
            fragmentReveal = mTopSheetReveal;
        }
        // Two reveals run, both centred on revealView: the sheet first, then the whole coordinator
        // 50 ms later. The coordinator frame is made invisible when the sheet animation starts and
        // visible when its own reveal starts, so the sheet is seen growing first.
        Animator contentRevealAnim = prepareCircularRevealAnimation(fragmentReveal, contentLayout, revealView, true);
        contentRevealAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                revealLayout.setVisibility(View.INVISIBLE);
                fragmentReveal.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) { }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        Animator revealRevealAnim = prepareCircularRevealAnimation(revealLayout, containerLayout, revealView, true);
        revealRevealAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                revealLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) { }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        // Posted to the reveal view's message queue so the animators start after pending layout
        // work.
        revealLayout.post(new Runnable() {
            @Override
            public void run() {
                contentRevealAnim.start();
                new Handler().postDelayed(() -> revealRevealAnim.start(), 50);
            }
        });
    }

    /**
     * Animates the container to contract to a position
     * @param fromMain true for the add layouts, false for the top layouts
     * @param revealView view that should be animated from its center x and y
     * @param fragTag name of the fragment to be removed after animation is ended
     * @param fragPrevious the Fragment instance that should be resumed after the animation is over
     */
    public void contractFragmentAnimation(boolean fromMain, View revealView, String fragTag, Fragment fragPrevious){
        View fragmentReveal;
        View contentLayout;
        View revealLayout;
        CoordinatorLayout containerLayout;
        if (fromMain){
            fragmentReveal = mAddSheetReveal;
            contentLayout = mAddSheetLayout;
            revealLayout = mAddCoordinatorReveal;
            containerLayout = mAddCoordinatorLayout;
        } else {
            fragmentReveal = mTopSheetReveal;
            contentLayout = mTopSheetLayout;
            revealLayout = mTopCoordinatorReveal;
            containerLayout = mTopCoordinatorLayout;
        }

        // The order is the reverse of expand: the coordinator contracts first and the sheet 50 ms
        // later. Removing the leaving fragment and resuming the previous one happen only when this
        // first animation ends; onAnimationCancel does nothing.
        Animator contentRevealAnim = prepareCircularRevealAnimation(revealLayout, containerLayout, revealView, false);
        contentRevealAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                fragmentReveal.setVisibility(View.VISIBLE);
                revealLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                revealLayout.setVisibility(View.GONE);
                removeFragment(fragTag, fragPrevious);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        Animator revealRevealAnim = prepareCircularRevealAnimation(fragmentReveal, contentLayout, revealView, false);
        revealRevealAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                fragmentReveal.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                revealLayout.setVisibility(View.GONE);
                fragmentReveal.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        revealLayout.post(new Runnable() {
            @Override
            public void run() {
                contentRevealAnim.start();
                new Handler().postDelayed(() -> revealRevealAnim.start(), 50);
            }
        });
    }

    /**
     * Creates a circular reveal animation on revealView, centered on fragmentRootView,
     * that either expands or contracts
     * @param layerView this view gets a software layer on older devices
     * @param revealView this view should be revealed with the circular reveal animation
     * @param fragmentRootView the view whose center is used as the center of the animation
     * @param expand whether the animation should expand or contract
     * @return the circular reveal Animator conducted on the revealView with the specified params
     */
    public Animator prepareCircularRevealAnimation(View layerView, View revealView, View fragmentRootView, boolean expand){
        // get the x and y center for the fragmentRootView
        int centerX = 0;
        int centerY = 0;
        if (fragmentRootView != null) {
            int[] location = new int[2];
            fragmentRootView.getLocationOnScreen(location);
            // The centre is the view's screen position plus half its width and height. A null view
            // leaves the centre at (0, 0), the top-left corner.
            centerX = location[0] + (fragmentRootView.getRight() - fragmentRootView.getLeft()) / 2;
            centerY = location[1] + (fragmentRootView.getBottom() - fragmentRootView.getTop()) / 2;
        }

        // get the screen height and width
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // set radius based on expand, and the area that the revealView should cover
        float radius = (float) Math.hypot(Math.max(centerX, displayMetrics.widthPixels - centerX),
                Math.max(centerY, displayMetrics.heightPixels - centerY));
        float endRadius = expand ? radius : 0;
        float startRadius = expand ? 0 : radius;

        // Below API 18, the layer view is switched to a software layer before the reveal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            layerView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        Animator contentRevealAnim = ViewAnimationUtils.createCircularReveal(revealView, centerX,
                centerY, startRadius, endRadius);
        contentRevealAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        // Each reveal lasts 225 ms; the expand and contract methods start their two reveals 50 ms
        // apart.
        contentRevealAnim.setDuration(225);
        return contentRevealAnim;
    }

    private void androidGalleryIntent(){
        // The picked image comes back to onActivityResult with REQUEST_GALLERY_IMAGE.
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, Constants.REQUESTS.REQUEST_GALLERY_IMAGE);
    }

    /**
     * Opens the Android gallery to pick an image, asking for storage permissions first
     */
    public void androidGallery(){
        // When Utils.checkRequestPerms returns false, the picker opens later from
        // onRequestPermissionsResult, provided Utils.handlePermResult accepts the grant results.
        if (Utils.checkRequestPerms(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                R.string.rationale_android_gallery, Constants.PERMISSION_REQUESTS.PERMISSION_ANDROID_GALLERY, null)) {
            androidGalleryIntent();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the gallery request is followed up here; the driving GPS request code is not
        // handled in this method.
        if (requestCode == Constants.PERMISSION_REQUESTS.PERMISSION_ANDROID_GALLERY && Utils.handlePermResult(this, grantResults)){
            androidGalleryIntent();
        }
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Copies the given file into the TextAssured folder on external storage under a timestamped
     * name and returns a file URI for the copy. It returns null if the source is empty or missing,
     * the folder could not be made, or the copy is empty. The gallery provider is told an image
     * was added in every case.
     */
    public Uri saveImage(Uri sourceFileUri){
        LogUtils.log(TAG, "saveImage: " + sourceFileUri);
        File sourceFile = new File(sourceFileUri.getPath());
        Uri finalImageUri = null;
        // File.length is 0 for a missing file, so unusable URIs stop here.
        if (Integer.parseInt(String.valueOf(sourceFile.length())) > 0) { // prevent bad uris from saving
            Uri imageFileUri = createImageFileUri();
            if (imageFileUri != null) {
                File destinationFile = new File(imageFileUri.getPath());
                try {
                    copyFile(sourceFile, destinationFile);
                } catch (IOException e) {}
                // Success is judged by the copy's length, not by whether copyFile returned
                // normally.
                if (Integer.parseInt(String.valueOf(destinationFile.length())) > 0) {
                    finalImageUri =  Uri.fromFile(destinationFile);
                }
            }
        }
        getGalleryDataProvider().onImageAdded();
        return finalImageUri;
    }


    /**
     * Creates the folder if needed and returns a path-only URI, with no scheme, for a JPEG named
     * after the current time to the second. No file is created here, and the result is null if the
     * folder cannot be made.
     */
    public Uri createImageFileUri() {
        LogUtils.log(TAG, "createImageFileUri: ");
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/TextAssured");
        boolean success = true;
        if (!myDir.exists()) success = myDir.mkdir();

        Uri uri = null;
        if (success) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            String uriSt = (Environment.getExternalStorageDirectory().getPath() + "/TextAssured/JPEG_" + timeStamp + ".jpg");
            LogUtils.log(TAG, "createImageFileUri: " + timeStamp);
            uri = Uri.parse(uriSt);

        }

        return uri;
    }

    /**
     * Copies the whole file through NIO channels. Both channels are closed in finally even if the
     * transfer throws, and the exception still reaches the caller.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            source.transferTo(0, source.size(), destination);
        }
        finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    public void cameraIntent(){
        LogUtils.log(TAG, "cameraIntent: ");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createTempImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider",
                        photoFile);
                mTempCameraImageUri = Uri.fromFile(photoFile).toString();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                // ensures camera will have write permission
                List<ResolveInfo> resInfoList = getPackageManager()
                        .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // Each activity that can handle the capture intent is granted read and write
                // access to the URI, since a FileProvider URI is not accessible to other apps
                // without a grant.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                startActivityForResult(takePictureIntent, Constants.REQUESTS.REQUEST_TAKE_IMAGE);
            }
        }
    }

    /**
     * Always TEMP.jpg in the app's external pictures folder, so each capture or decoded gallery
     * import overwrites the previous temp image.
     */
    private File createTempImageFile() throws IOException {
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(storageDir.toString(), "TEMP" + ".jpg");
    }

    public void startSmsService(){
        startServiceIntent();
    }

    /**
     * Each provider is built here and handed to a tag-only fragment added without a container
     * view, and the activity keeps its own reference for the getters. The commits are
     * asynchronous, so the fragments attach after this method returns, but the fields are usable
     * at once.
     */
    public void createDataFragments(){
        mHomeDataProvider = HomeDataProvider.newInstance(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(HomeDataProviderFragment.newInstance(mHomeDataProvider), "home data provider")
                .commit();

        mAddProfileDataProvider = new AddProfileDataProvider(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(AddDataProviderFragment.newInstance(mAddProfileDataProvider), "add data provider")
                .commit();

        mGalleryDataProvider = new GalleryDataProvider(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(GalleryDataProviderFragment.newInstance(mGalleryDataProvider), "gallery data provider")
                .commit();

        mContactsDataProvider = ContactsDataProvider.newInstance(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(ContactsDataProviderFragment.newInstance(mContactsDataProvider), "contacts data provider")
                .commit();

        mHistoryDataProvider = HistoryDataProvider.newInstance(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(HistoryDataProviderFragment.newInstance(mHistoryDataProvider), "history data provider")
                .commit();
    }

    public HomeDataProvider getHomeDataProvider() {
        return mHomeDataProvider;
    }

    public AddProfileDataProvider getAddDataProvider() {
        return mAddProfileDataProvider;
    }

    public ContactsDataProvider getContactsDataProvider() {
        return mContactsDataProvider;
    }

    public HistoryDataProvider getHistoryDataProvider() {
        return mHistoryDataProvider;
    }

    public GalleryDataProvider getGalleryDataProvider() {
        return mGalleryDataProvider;
    }

    public HomeGroupData getDataPackage(){
        // The package currently being created or edited; it may be null.
        return mHomeDataProvider.getDataPackage();
    }

    public void attachImageFromSlideShow(final Uri uri, final View animationPosition){
        // The attach happens only in ApnUtils' finished callback.
        ApnUtils.apnDialogCheck(this, new ApnUtils.OnApnFinishedListener() {
            @Override
            public void onFinished() {
                handleAttachFromSlideShow(uri, animationPosition);
            }
        }, false);
    }

    /**
     * Starts a fresh package holding only the image, at position -1, and leaves the slideshow
     * toward the add screen, which onSlideShowExit readies through readyPreviousFragmentOnExit.
     */
    public void handleAttachFromSlideShow(Uri uri, View animationPosition){
        HomeGroupData newDataPackage = new HomeGroupData();
        newDataPackage.setAttachedUri(uri);
        mHomeDataProvider.setDataPackage(newDataPackage, -1);
        onSlideShowExit(-1, true);
    }

    /**
     * Attaches a Contact Group to the current data package from within the Top Contacts
     * @param contactGroupData
     * @param previousFragment
     */
    public void attachGroupFromTopContacts(ContactGroupData contactGroupData, String previousFragment) {
        LogUtils.log(TAG, "attachGroupFromTopContacts: " + contactGroupData.getDatabaseId());
        // The add branch updates the package held by the provider.
        if (previousFragment.equals("add")) {
            HomeGroupData dataPackage = getDataPackage();
            if (dataPackage != null) {
                dataPackage.setContactGroupId(contactGroupData.getDatabaseId());
                dataPackage.setContactGroupName(contactGroupData.getText());
                dataPackage.setContactTrigger(true);
            }
            AddFragment addFragment = (AddFragment) getFragmentInstance("add");
            // Notifies child 0 of group 1 in the add screen's expandable list, so that row redraws
            // with the new group.
            if (addFragment != null) addFragment.getExpandableManager().notifyChildItemChanged(1, 0);
        } else if (previousFragment.equals("fragment settings")) {
            SettingsFragment settingsFragment = (SettingsFragment) getFragmentInstance("fragment settings");
            // With no special-0 link (-1) the group becomes the blacklist; otherwise it is stored
            // on special reply group 0.
            if (mSharedPrefs.getInt(getString(R.string.preference_rule_special_0_link), -1) == -1){
                mSharedPrefs.edit().putString(getString(R.string.preference_rule_blacklist_name), contactGroupData.getName()).apply();
                mSharedPrefs.edit().putLong(getString(R.string.preference_rule_blacklist), contactGroupData.getDatabaseId()).apply();
                if (settingsFragment != null)
                    settingsFragment.updatePreference(mSharedPrefs, getString(R.string.preference_rule_blacklist), false);
            } else {
                SpecialReplyGroup specialDefaultGroup = new SpecialReplyGroup(this, mSharedPrefs, 0);
                specialDefaultGroup.setContactGroup(contactGroupData.getDatabaseId(), contactGroupData.getName());
            }
        }
        // Both branches end by contracting the top contacts back to the screen that opened it.
        onTopFragmentExit("top contacts", previousFragment, true);
    }

    public void attachGroupFromContacts(ContactGroupData contactGroupData, View revealView){
        HomeGroupData newDataPackage = new HomeGroupData();
        newDataPackage.setContactGroupId(contactGroupData.getDatabaseId());
        newDataPackage.setContactGroupName(contactGroupData.getText());
        newDataPackage.setContactTrigger(true);
        // Opens the add screen with a new package preset to that group and its contact trigger on;
        // position -1 is used for a package not yet in the list.
        onAddNav(newDataPackage, -1, false, revealView);
    }

    /**
     * The screen to return to is readied first so the current tag is updated; the slideshow then
     * fades and is removed when the fade ends. A deletePosition other than -1 selects and deletes
     * that gallery image after removal, but only if it is still inside the gallery list.
     */
    public void onSlideShowExit(final int deletePosition, final boolean wentToAdd){
        final Fragment fragmentToResume = readyPreviousFragmentOnExit(wentToAdd ? "add" : "gallery");

        SlideshowDialogFragment slideshowFragment = (SlideshowDialogFragment) getFragmentInstance("slideshow");
        slideshowFragment.fadeSlideshowCoordinator(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (wentToAdd){ // image from the slideshow goes to the add fragment
                    // The add screen is told its parent is now the gallery.
                    if (fragmentToResume != null) ((AddFragment)fragmentToResume).changeParentFragment("gallery");
                    removeFragment("slideshow", fragmentToResume);
                } else {
                    removeFragment("slideshow", fragmentToResume);
                    // after removing fragment
                    if (deletePosition != -1 && deletePosition < getGalleryDataProvider().getDataListSize() && fragmentToResume != null){
                        ((GalleryFragment)fragmentToResume).selectImage(deletePosition);
                        ((GalleryFragment)fragmentToResume).deleteSelected();
                    }
                }
                // Hides the top layer once the slideshow is gone.
                mTopCoordinatorReveal.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Points the intro overlay at the settings item's action view. With no action view nothing is
     * shown and the tutorial flag stays set, so it is tried again on the next drawer open. Tapping
     * the overlay clears the flag and moves on to the support showcase.
     */
    public void settingsShowcase(Context context){
        MenuItem menuItem = mNavigationView.getMenu().findItem(R.id.nav_settings);
        View menuitemView = menuItem.getActionView();
        Target viewTarget = new ViewTarget(menuitemView);
        if (menuitemView != null) {
            new MaterialIntroView.Builder(this)
                    .enableDotAnimation(true)
                    .enableIcon(false)
                    .setTargetPadding(200).setFocusGravity(FocusGravity.RIGHT)
                    .setFocusType(Focus.ALL)
                    .enableFadeAnimation(true)
                    .performClick(false)
                    .setInfoTextSize(24)
                    .setInfoText("Many helpful settings are waiting for you.")
                    .setCustomShape(new MyShape(viewTarget))
                    .setTarget(menuitemView)
                    .setIdempotent(true)
                    .setUsageId("NAV_SETTINGS_SHOWCASE")
                    .setListener(new MaterialIntroListener() {
                        @Override
                        public void onUserClicked(String materialIntroViewId) {
                            mSharedPrefs.edit().putBoolean(context.getString(R.string.preference_settings_tutorial), false).apply();
                            supportShowcase(context);
                        }
                    })
                    .show();

        }
    }

    /**
     * Same overlay for the feedback item, without the idempotent setting; tapping it clears
     * preference_support_tutorial.
     */
    public void supportShowcase(Context context){
        MenuItem menuItem = mNavigationView.getMenu().findItem(R.id.nav_feedback);
        View menuitemView = menuItem.getActionView();
        Target viewTarget = new ViewTarget(menuitemView);
        if (menuitemView != null) {
            new MaterialIntroView.Builder(this)
                    .enableDotAnimation(false)
                    .enableIcon(false)
                    .setTargetPadding(200).setFocusGravity(FocusGravity.RIGHT)
                    .setFocusType(Focus.ALL)
                    .enableFadeAnimation(true)
                    .performClick(false)
                    .setInfoTextSize(24)
                    .setInfoText("Something not working?\nHave a question?\nPlease let me know!\nI want to help!")
                    .setCustomShape(new MyShape(viewTarget))
                    .setTarget(menuitemView)
                    .setUsageId("NAV_SUPPORT_SHOWCASE")
                    .setListener(new MaterialIntroListener() {
                        @Override
                        public void onUserClicked(String materialIntroViewId) {
                            mSharedPrefs.edit().putBoolean(context.getString(R.string.preference_support_tutorial), false).apply();
                        }
                    })
                    .show();
        }
    }

    /**
     * Debug mode is stored as soon as a radio is checked and again on OK, so Cancel keeps radio
     * changes. The phone number is saved only on OK, while the send button uses whatever is typed,
     * even if unsaved.
     */
    public void onShowDebugDialog(){
        mDebugDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_debug, false)
                .build();

        View dialogView = mDebugDialog.getCustomView();

        RadioButton radio1 = dialogView.findViewById(R.id.debug_test_one_checkbox);
        RadioButton radio2 = dialogView.findViewById(R.id.debug_test_two_checkbox);
        RadioButton radio3 = dialogView.findViewById(R.id.debug_test_three_checkbox);

        int debugMode = mSharedPrefs.getInt(getString(R.string.preference_debug_mode), 0);
        if (debugMode == 0){
            radio1.setChecked(true);
        } else if (debugMode == 1){
            radio2.setChecked(true);
        } else if (debugMode == 2){
            radio3.setChecked(true);
        }
        radio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSharedPrefs.edit().putInt(HomeActivity.this.getString(R.string.preference_debug_mode), 0).apply();
                    radio2.setChecked(false);
                    radio3.setChecked(false);
                }
            }
        });

        radio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSharedPrefs.edit().putInt(HomeActivity.this.getString(R.string.preference_debug_mode), 1).apply();
                    radio1.setChecked(false);
                    radio3.setChecked(false);
                }
            }
        });

        radio3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSharedPrefs.edit().putInt(HomeActivity.this.getString(R.string.preference_debug_mode), 2).apply();
                    radio2.setChecked(false);
                    radio1.setChecked(false);
                }
            }
        });

        final EditText editText = dialogView.findViewById(R.id.dialog_edit_text);
        String debugPhone = mSharedPrefs.getString(getString(R.string.preference_debug_phone), "");
        editText.setText(debugPhone);

        Button okButton = dialogView.findViewById(R.id.dialog_ok_button);
        okButton.setOnClickListener(view -> {
            mSharedPrefs.edit().putString(getString(R.string.preference_debug_phone), editText.getText().toString()).apply();
            if (radio1.isChecked()) {
                mSharedPrefs.edit().putInt(getString(R.string.preference_debug_mode), 0).apply();
            } else if (radio2.isChecked()) {
                mSharedPrefs.edit().putInt(getString(R.string.preference_debug_mode), 1).apply();
            } else if (radio3.isChecked()){
                mSharedPrefs.edit().putInt(getString(R.string.preference_debug_mode), 2).apply();
            }
            if (mDebugDialog != null) mDebugDialog.dismiss();
        });
        Button cancelButton = dialogView.findViewById(R.id.dialog_cancel_button);
        cancelButton.setOnClickListener(view -> {
            if (mDebugDialog != null) mDebugDialog.dismiss();
        });
        Button testButton = dialogView.findViewById(R.id.dialog_send_button);
        testButton.setOnClickListener(view -> {
            Utils.sendTestMessage(editText.getText().toString(), this, "Test Message");
        });
        // Clearing the field tells onSmsReceived the dialog is gone.
        mDebugDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDebugDialog = null;
            }
        });
        mDebugDialog.show();
    }

    /**
     * Starts SmsService in the foreground
     */
    public void startServiceIntent(){
        Intent intent = new Intent(this, SmsService.class);
        // This action string separates the start request from the stop request that stopSmsService
        // sends.
        intent.setAction("com.nkdroid.alertdialog.action.startforeground");
        // The service then has to call startForeground itself, as Android requires for services
        // started this way.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Tells SmsService to stop its foreground work
     */
    public void stopSmsService() {
        // Stopping is sent as a start command carrying the stop action for the service to handle,
        // and the last-active flag is cleared before it is sent.
        Intent intent = new Intent(this, SmsService.class);
        intent.setAction("com.nkdroid.alertdialog.action.stopforeground");

        mSharedPrefs.edit().putBoolean(getString(R.string.preference_service_last_active), false).apply();

        startService(intent);
    }

    /**
     * Determines if the SmsService is currently running
     * @return true if the SmsService is running
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matching is by class name; on newer Android versions getRunningServices returns only
        // this app's own services, which is all that is needed here.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SmsService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when the service is not running. Otherwise it stops the service and starts it
     * again 500 ms later, so the stop is handled first.
     */
    public void restartService(){
        if (isServiceRunning()) {
            stopSmsService();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startSmsService();
                }
            }, 500);
        }
    }

    /**
     * Without fine location permission, the listener is never called.
     */
    public void getLastLocation(OnCompleteListener<Location> listener){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation().addOnCompleteListener(this, listener);
        }
    }

    /**
     * Highlight shape for the drawer showcases: a rounded rectangle starting at the left edge of
     * the screen. It extends past the target by the padding at the top, right and bottom, so the
     * whole menu row is lit.
     */
    public class MyShape extends Shape {
        RectF adjustedRect;

        /**
         * The rectangle is computed here from the target, and again whenever the library calls
         * reCalculateAll.
         */
        public MyShape(Target target) {
            super(target);
            calculateAdjustedRect();
        }

        @Override
        public void draw(final Canvas canvas, final Paint paint, final int padding) {
            canvas.drawRoundRect(adjustedRect, padding, padding, paint);
        }

        private void calculateAdjustedRect(){
            RectF targetRect = new RectF();
            targetRect.set(target.getRect());

            targetRect.left = 0;
            targetRect.top -= this.padding;
            targetRect.right += this.padding;
            targetRect.bottom += this.padding;

            this.adjustedRect = targetRect;
        }

        @Override
        public void reCalculateAll() {
            calculateAdjustedRect();
        }

        @Override
        public Point getPoint() {
            final Point point = new Point();
            // The focus point sits three quarters of the way to the rectangle's right edge, at the
            // target point's height. Example: right = 800 gives x = 600.
            int x = Math.round(adjustedRect.right - adjustedRect.right/4);
            int y = target.getPoint().y;
            point.set(x, y);
            return point;
        }

        @Override
        public int getHeight() {
            return (int) adjustedRect.height();
        }

        @Override
        public boolean isTouchOnFocus(double x, double y) {
            // Touches inside the adjusted rectangle count as touches on the focus.
            return adjustedRect.contains((float)x, (float)y);
        }

    }

    /**
     * Queries the premium SKU and caches its price string in preferences. Static, so it holds no
     * activity reference. doInBackground only starts the query and returns at once; the answer
     * arrives later in the response listener.
     */
    private static class HandleSkuDetails extends AsyncTask<Void, Void, Void> {
        SharedPreferences mPrefs;
        String mPrefString;
        BillingManager mManager;

        private HandleSkuDetails(BillingManager manager, SharedPreferences prefs, String prefString){
            mManager = manager;
            mPrefs = prefs;
            mPrefString = prefString;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<String> skuList = new ArrayList<> ();
            // This SKU id must match the one used in the purchase flow and in UpdateListener.
            skuList.add("com.caltatix.android.textassured.premium1");
            mManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList,
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode,
                                                         List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            if (responseCode != BillingClient.BillingResponse.OK) {
                                LogUtils.log("querySkuDetailsAsync", "Unsuccessful query: " + responseCode);
                            } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                for (SkuDetails details: skuDetailsList){
                                    if (details.getSku().equals("com.caltatix.android.textassured.premium1")) {
                                        mPrefs.edit().putString(mPrefString, details.getPrice()).apply();
                                    }
                                }
                            }
                        }
                    });
            return null;
        }
    }

    /**
     * Connects BillingManager callbacks to the activity through mHomeActivity.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener{
        @Override
        public void onBillingClientSetupFinished() {
            mHomeActivity.onBillingManagerSetupFinished();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // A purchase list without the premium SKU clears the purchased flag, so an empty list
            // also turns premium off. The last-update time is stored only when the SKU is found.
            boolean validPremiumPurchase = false;
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals("com.caltatix.android.textassured.premium1")){
                    LogUtils.log(TAG, "You are Premium! Congratulations!!!");
                    mSharedPrefs.edit().putBoolean(HomeActivity.this.getString(R.string.preference_premium_purchased), true).apply();
                    mSharedPrefs.edit().putLong(HomeActivity.this.getString(R.string.preference_last_purchase_update), System.currentTimeMillis()).apply();
                    validPremiumPurchase = true;
                }
            }

            if (!validPremiumPurchase) mSharedPrefs.edit().putBoolean(HomeActivity.this.getString(R.string.preference_premium_purchased), false).apply();

            // The result is also pushed to the last premium dialog built, if any.
            mHomeActivity.handlePurchasesUpdated(validPremiumPurchase);
        }
    }

    public void onBillingManagerSetupFinished(){

    }

    /**
     * Only a true result changes the dialog; false leaves it as it is. It mirrors the purchased
     * branch of premiumDialog, except that OK reads "Continue".
     */
    public void handlePurchasesUpdated(boolean premium){
        if (mPremiumDialog != null && premium){
            View dialogView = mPremiumDialog.getCustomView();

            TextView subtitle = dialogView.findViewById(R.id.premium_subtitle);
            Button premiumOkButton = dialogView.findViewById(R.id.premium_ok_button);
            Button getPremiumButton = dialogView.findViewById(R.id.get_premium_button);
            Button trialButton = dialogView.findViewById(R.id.trial_button);

            // You are premium, but still continue to instruct user on unlocked stuff
            getPremiumButton.setVisibility(View.GONE);
            android.widget.TextView purchasedText = dialogView.findViewById(R.id.premium_purchased_text);
            purchasedText.setVisibility(View.VISIBLE);
            subtitle.setText("Enjoy all these features!");
            premiumOkButton.setText("Continue");
            premiumOkButton.applyStyle(R.style.FlatButtonAccentNoDelay);
            trialButton.setVisibility(View.GONE);
        }
    }

    public void registerLocalReceiver(){
        // These action strings must match the ones the senders broadcast and the cases in
        // LocalBroadcastReceiver.
        IntentFilter itemFilter = new IntentFilter();
        itemFilter.addAction("history item added action");
        itemFilter.addAction("history item updated action");
        itemFilter.addAction("SMS_RECEIVED_MANIFEST_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, itemFilter);
    }

    /**
     * Runs on the main thread for each local broadcast and dispatches by action.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action becomes the empty string, which no case matches.
            if (action == null) action = "";
            LogUtils.log(TAG, "onReceive " + action);
            switch (action){
                case "history item added action":
                    onHistoryItemAdded(intent);
                    break;
                case "history item updated action":
                    onHistoryItemUpdated(intent);
                    break;
                case "SMS_RECEIVED_MANIFEST_ACTION":
                    onSmsReceived(intent);
                    break;
            }
        }
    }

    /**
     * Affects only an open debug dialog: it checks test option one and shows the sender's number.
     * Checking that radio fires its listener, which stores debug mode 0.
     */
    public void onSmsReceived(Intent intent){
        String senderPhoneNumber = intent.getStringExtra("MSG_RECEIVED_SENDER");
        LogUtils.log(TAG, "onSmsReceived debug " + Utils.getLastFourSender(senderPhoneNumber));
        if (mDebugDialog != null && mDebugDialog.isShowing()){
            View dialogView = mDebugDialog.getCustomView();

            RadioButton radio1 = dialogView.findViewById(R.id.debug_test_one_checkbox);
            RadioButton radio2 = dialogView.findViewById(R.id.debug_test_two_checkbox);
            RadioButton radio3 = dialogView.findViewById(R.id.debug_test_three_checkbox);

            radio1.setChecked(true);
            radio2.setChecked(false);
            radio3.setChecked(false);
            TextView incomingText = dialogView.findViewById(R.id.incoming_number);
            incomingText.setText("Incoming Text From: " + senderPhoneNumber);
        }
    }

    public void onHistoryItemAdded(Intent intent){
        // -1 means the extra was missing. The provider is updated only for a real id, but the
        // snackbar, whose action opens history, appears either way.
        long threadId = intent.getLongExtra("history item added id extra", -1);

        LogUtils.log(TAG, "onHistoryItemAdded " + threadId);
        HistoryDataProvider historyDataProvider = getHistoryDataProvider();
        if (historyDataProvider != null && threadId != -1) historyDataProvider.handleHistoryAdded(threadId);

        Snackbar snackbar = Snackbar.make(mDrawerLayout, R.string.snack_bar_reply_sent, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.snack_bar_reply_sent_action, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHistoryNav();
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.md_orange_200));
        snackbar.show();
    }

    public void onHistoryItemUpdated(Intent intent){
        HistoryDataProvider historyDataProvider = getHistoryDataProvider();
        if(historyDataProvider != null){
            long item_id = intent.getLongExtra("history updated thread id", -1);
            if (item_id != -1) {
                boolean error = intent.getBooleanExtra("history updated error", false);
                // The provider returns the list position of the updated item, or -1. Only a real
                // position is passed on, and only to a history fragment that is currently
                // attached.
                int updatedPosition = historyDataProvider.handleHistoryUpdated(item_id, error);
                if (updatedPosition != -1) {
                    HistoryFragment fragment = (HistoryFragment)getFragmentInstance("history");

                    if (fragment != null) fragment.onHistoryItemUpdated(updatedPosition);
                }
            }
        }
    }


    /**
     * Callbacks from profileInfoDialog's buttons; each runs after the dialog has been dismissed.
     */
    public interface ProfileInfoClickListener{
        void onCancel();
        void onConfirm();
    }

}
