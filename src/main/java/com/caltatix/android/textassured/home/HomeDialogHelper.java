/*
 * Builds and runs the home screen's quick-profile dialogs (until a time, while driving, at this
 * place), plus the changelog dialog and a call-permission warning. As the user picks values, each
 * dialog writes them into the activity's shared HomeGroupData package. Each onShowQuick method
 * creates mDialog, and setupDialog then wires its custom view: the message editor, the activate
 * and cancel buttons, premium gating, the image gallery overlay and the dismiss and show
 * listeners. mDialog and mDialogView always point at the most recently built dialog, so later
 * calls such as changeDialogPlace, setupImages and handleConfirmButtonClick act on that one.
 * Activation runs from handleConfirmButtonClick through a permission check into activateProfile.
 */
package com.caltatix.android.textassured.home;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.add.EditMessageHelper;
import com.caltatix.android.textassured.add.EditMessageViewHolder;
import com.caltatix.android.textassured.common.data.GalleryData;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.gallery.GalleryAdapter;
import com.caltatix.android.textassured.gallery.GalleryClickListener;
import com.caltatix.android.textassured.gallery.GalleryViewHolder;
import com.caltatix.android.textassured.gallery.ItemOffsetDecoration;
import com.caltatix.android.textassured.settings.ApnUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.TextView;

import java.util.Calendar;

public class HomeDialogHelper {
    private HomeActivity mHomeActivity;
    private HomeFragment mHomeFragment;
    /**
     * Package-private so DrivingSettingsDismissListener can show it again; each show method
     * replaces it with a new dialog.
     */
    MaterialDialog mDialog;
    private EditMessageHelper mEditMessageHelper;
    /**
     * Custom view of the current dialog, assigned in setupDialog or checkCallPermWarningDialog;
     * every findViewById below depends on it being set first.
     */
    private View mDialogView;
    private SharedPreferences mSharedPrefs;
    private RecyclerView mGalleryRecyclerView;
    private GalleryAdapter mGalleryAdapter;
    private RelativeLayout mDialogGalleryView;

    HomeDialogHelper(HomeActivity homeActivity, HomeFragment homeFragment) {
        mHomeActivity = homeActivity;
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mHomeActivity);
        mHomeFragment = homeFragment;
    }

    public HomeGroupData getDataPackage() {
        return mHomeActivity.getDataPackage();
    }

    /**
     * Uses show() rather than build(), so the dialog is already visible when setupDialog attaches
     * its listeners; packagePreloaded is passed on as setupDialog's attachImage flag.
     */
    public void onShowQuickTime(boolean packagePreloaded) {
        mDialog = new MaterialDialog.Builder(mHomeActivity)
                .customView(R.layout.dialog_quick_time, false)
                .show();
        setupDialog(Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_TIME, packagePreloaded);

        getDataPackage().setTimeTrigger(true);

        // set up the times
        final MaterialSpinner spinner = (MaterialSpinner) mDialogView.findViewById(R.id.quick_time_spinner);

        // Example with a count of 8 at 10:37: normalizeTime gives 10:30. The first 4 entries step
        // by 15 minutes (10:45, 11:00, 11:15, 11:30) and the rest step by 30 (12:00, 12:30, 1:00,
        // 1:30 pm).
        int spinnerItems = mHomeActivity.getResources().getInteger(R.integer.quick_time_spinner_item_count);

        String spinnerEntries[] = new String[spinnerItems];

        final Calendar finalTimeSpinnerValues[] = new Calendar[spinnerItems];
        Calendar timeSpinnerValues = Calendar.getInstance();
        normalizeTime(timeSpinnerValues);

        getDataPackage().setFromTime(timeSpinnerValues);
        getDataPackage().setTimeTrigger(true);

        for (int i = 0; i < spinnerItems; i++) {
            // add 15 mins for the first half of the entries, 30 mins for the rest
            if (i < (spinnerItems / 2)) {
                timeSpinnerValues.add(Calendar.MINUTE, 15);
            } else {
                timeSpinnerValues.add(Calendar.MINUTE, 30);
            }
            spinnerEntries[i] = calToString(timeSpinnerValues);
            // Cloning is needed because timeSpinnerValues is mutated on every pass; storing the
            // same object would leave every slot at the last time.
            finalTimeSpinnerValues[i] = (Calendar) timeSpinnerValues.clone();
        }

        spinner.setItems(spinnerEntries);

        // default to the first time
        getDataPackage().setToTime(finalTimeSpinnerValues[0]);

        // The profile name is a fixed label for this dialog type; the driving and place dialogs
        // set their own.
        getDataPackage().setProfileName("Until A Time Profile");

        spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                // The position indexes finalTimeSpinnerValues in the same order as spinnerEntries,
                // so each label maps to its Calendar.
                getDataPackage().setToTime(finalTimeSpinnerValues[position]);
            }
        });
    }

    public void drivingSettings() {
    }

    public void onShowQuickDriving(boolean packagePreloaded) {
        // build() instead of show() lets the listeners be attached before the dialog first appears
        // at the end of this method.
        mDialog = new MaterialDialog.Builder(mHomeActivity)
                .customView(R.layout.dialog_quick_driving, false)
                .build();

        // attachImage is always false here, so the show listener attaches without the 250 ms
        // delay.
        setupDialog(Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_DRIVING, false);

        // driving method 2 also needs the time trigger of the package
        int drivingMethod = mSharedPrefs.getInt(mHomeActivity.getString(R.string.preference_driving_method), 0);
        if (drivingMethod == 2) {
            getDataPackage().setTimeTrigger(true);
        }

        final Button drivingSettingsButton = (Button) mDialogView.findViewById(R.id.settings_button);
        drivingSettingsButton.setOnClickListener(v -> {
            // hide() rather than dismiss() keeps setupDialog's dismiss listener from firing, so
            // the fragment still treats the dialog as shown and DrivingSettingsDismissListener can
            // reshow it.
            mDialog.hide();
            final MaterialDialog materialDialog = mHomeActivity.createDrivingSettingsDialog(new DrivingSettingsDismissListener(this));
            materialDialog.show();
        });

        getDataPackage().setDrivingTrigger(true);
        getDataPackage().setProfileName("While Driving Profile");

        mDialog.show();
    }

    public void onShowChangelogDialog() {
        mDialog = new MaterialDialog.Builder(mHomeActivity)
                .customView(R.layout.dialog_changelog, false)
                .build();

        // The OK button's listener chains into the call-permission warning, which may replace
        // mDialog with a new dialog.
        Button changelogOkButton = (Button) mDialog.getCustomView().findViewById(R.id.changelog_ok_button);

        changelogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
                checkCallPermWarningDialog();
            }
        });

        mDialog.show();
    }

    public void locationSettings() {
    }

    public void onShowQuickLocation(boolean packagePreloaded) {
        mDialog = new MaterialDialog.Builder(mHomeActivity)
                .customView(R.layout.dialog_quick_location, false)
                .show();
        setupDialog(Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_PLACE, packagePreloaded);
        final HomeGroupData dataPack = getDataPackage();
        final MaterialSpinner spinner = (MaterialSpinner) mDialogView.findViewById(R.id.quick_location_spinner);
        // populate the spinner with the correct strings (metric vs imperial)
        spinner.setItems(Utils.getDistanceStringArray(mHomeActivity, mSharedPrefs));
        // Resets the radius to index 0 to match the spinner's selection on the next line. The
        // place fields hold placeholders until the location callback replaces them.
        dataPack.setPlaceRadiusIndex(0);
        spinner.setSelectedIndex(0);
        dataPack.setPlaceName("Location Not Found");
        dataPack.setPlaceAddress("Location Not Found");
        // Runs asynchronously. On failure or a null result, the "Location Not Found" placeholders
        // stay in the package.
        OnCompleteListener<Location> ensureCompletion = task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                dataPack.setPlace(task.getResult(), mHomeActivity);
            }
        };
        mHomeActivity.getLastLocation(ensureCompletion);
        // The radius index is the spinner position, so it relies on the order of
        // Utils.getDistanceStringArray.
        spinner.setOnItemSelectedListener((view, position, id, item) -> getDataPackage().setPlaceRadiusIndex(position));
        getDataPackage().setPlaceTrigger(true);
        getDataPackage().setProfileName("At This Place Profile");
    }

    public void checkCallPermWarningDialog() {
        // All four checks must pass: Android P or later, the tutorial preference still true (the
        // default), READ_PHONE_STATE granted and READ_CALL_LOG not granted. Otherwise nothing is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                mSharedPrefs.getBoolean(mHomeActivity.getString(R.string.preference_new_call_perms_tutorial), true) &&
                Utils.hasPermissions(mHomeActivity, new String[]{Manifest.permission.READ_PHONE_STATE}) &&
                !Utils.hasPermissions(mHomeActivity, new String[]{Manifest.permission.READ_CALL_LOG})) {
            mDialog = new MaterialDialog.Builder(mHomeActivity)
                    .customView(R.layout.dialog_call_perm_warning, false)
                    .build();

            // Overwrites mDialogView with the warning's view, so quick-dialog lookups no longer
            // point at the earlier dialog.
            mDialogView = mDialog.getCustomView();
            Button okButton = (Button) mDialogView.findViewById(R.id.ok_button);
            Button cancelButton = (Button) mDialogView.findViewById(R.id.cancel_button);
            CheckBox doNotShowCheckBox = (CheckBox) mDialogView.findViewById(R.id.dont_show_drag_checkbox);

            okButton.setOnClickListener(view -> {
                mDialog.dismiss();
                // Requests the call permissions with request code 0 and passes the fragment along.
                Utils.checkRequestPerms(mHomeActivity, Utils.getCallPerms(), R.string.rationale_reply_calls, 0, mHomeFragment);
            });

            cancelButton.setOnClickListener(view -> {
                mDialog.dismiss();
                // The preference is turned off only when cancelling with the box ticked. OK does
                // not store it, so the warning can appear again on a later check.
                if (doNotShowCheckBox.isChecked()) {
                    String now_enabled = mHomeActivity.getString(R.string.preference_new_call_perms_tutorial);
                    mSharedPrefs.edit().putBoolean(now_enabled, false).apply();
                }
            });

            mDialog.show();
        }
    }

    /**
     * Expects mDialogView to be the place dialog, since it looks up that layout's map image, text
     * and container.
     */
    public void changeDialogPlace(Place place) {
        getDataPackage().setPlace(place);
        LatLng loc = place.getLatLng();

        // Plain string concatenation of the doubles. For latitude 1.5 and longitude -2.25 the
        // markers parameter becomes "1.5,-2.25".
        String latitude = "" + loc.latitude;
        String longitude = "" + loc.longitude;

        String mapUrl = "http://maps.google.com/maps/api/staticmap?"
                + "&markers=" + latitude + "," + longitude
                + "&zoom=17&size=112x96";

        String placeName = place.getName().toString();
        String placeAddress = place.getAddress().toString();

        ImageView attachedImage = (ImageView) mDialogView.findViewById(R.id.attached_image);
        TextView mapText = (TextView) mDialogView.findViewById(R.id.map_text);

        LinearLayout mapInfoContainer = (LinearLayout) mDialogView.findViewById(R.id.map_info_container);

        // Glide fetches the static map image asynchronously and center-crops it into the attached
        // image view.
        Glide.with(mHomeActivity)
                .load(mapUrl)
                .apply(new RequestOptions().centerCrop())
                .into(attachedImage);
        final String mapTextString = placeName + "\n" + placeAddress;
        mapText.setText(mapTextString);

        // The map info container becomes visible only once a place has been chosen.
        mapInfoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Must run after mDialog is assigned, because it reads the dialog's custom view and sets its
     * listeners. Each call makes a new EditMessageHelper bound to the current data package.
     */
    private void setupDialog(int dialogValue, final boolean attachImage) {
        // On any dismiss, the fragment's dialog-shown state is cleared and its header buttons are
        // re-enabled.
        mDialog.setOnDismissListener(dialog -> {
            mHomeFragment.clearDialogShown();
            mHomeFragment.toggleHeaderGroupButtons(true);
        });
        mDialogView = mDialog.getCustomView();

        mDialogGalleryView = (RelativeLayout) mDialogView.findViewById(R.id.reveal_gallery);

        mEditMessageHelper = new EditMessageHelper(getDataPackage(), mHomeActivity, mHomeFragment);
        mEditMessageHelper.setEventListener(new EditMessageHelper.EditMessageEventListener() {
            @Override
            public void onMessageChanged() {
            }

            @Override
            public void attachedContainerClicked(View v) {
                onAttachedContainerClick();
            }
        });
        EditMessageViewHolder editMessageViewHolder = new EditMessageViewHolder(mDialogView);
        mEditMessageHelper.bindToViewHolder(editMessageViewHolder);
        // While the editor has focus, touches on the dialog hide the keyboard and clear focus.
        // Losing focus hides the keyboard and removes that touch listener again.
        editMessageViewHolder.mEditTextView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                setOnTouchListenerKeyboard(true);
                mEditMessageHelper.setOnTouchListenerKeyboard(true);
            } else {
                hideKeyboard(view);
                setOnTouchListenerKeyboard(false);
                mEditMessageHelper.setOnTouchListenerKeyboard(false);
            }
        });

        // Starts the dialog with the editor unfocused.
        editMessageViewHolder.mEditTextView.clearFocus();

        mEditMessageHelper.getEditText().setMaxLines(3);

        final Button activateButton = (Button) mDialogView.findViewById(R.id.activate_button);
        Button cancelButton = (Button) mDialogView.findViewById(R.id.cancel_button);

        // the time dialog is always allowed, location and driving need premium (show premium pack link otherwise)
        boolean quickAction = dialogValue == Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_TIME;
        RelativeLayout premiumLinkLayout = (RelativeLayout) mDialogView.findViewById(R.id.premium_learn_more_layout);

        if (quickAction) {
            // if quick action then set listener and hide premium link
            activateButton.setOnClickListener(view -> handleConfirmButtonClick());
            premiumLinkLayout.setVisibility(View.GONE);
        } else { // if driving or location handle the premium logic
            // With premium active, the driving and place dialogs behave like the time dialog and
            // also get the time limit spinner.
            if (Utils.isPremiumActive(mHomeActivity, mSharedPrefs)) { // if premium is active then set the listener and hide the link
                activateButton.setOnClickListener(view -> handleConfirmButtonClick());
                premiumLinkLayout.setVisibility(View.GONE);
                setupTimeLimitSpinner(dialogValue);
            } else { // if premium is not active then show premium link and hide button
                // Handed to the premium screen. When that screen closes, premium is checked again,
                // and if it is now active the button and spinner are enabled in place without
                // rebuilding the dialog.
                final DialogInterface.OnDismissListener listener = dialog -> {
                    // if premium active then hide the premium pack link
                    if (Utils.isPremiumActive(mHomeActivity, mSharedPrefs)) {
                        premiumLinkLayout.setVisibility(View.GONE);
                        activateButton.setVisibility(View.VISIBLE);
                        activateButton.setOnClickListener(view -> handleConfirmButtonClick());
                        setupTimeLimitSpinner(dialogValue);
                    }
                };

                View premiumLearnMore = mDialogView.findViewById(R.id.premium_learn_more_button);
                premiumLearnMore.setOnClickListener(view -> mHomeActivity.onPremiumNav(listener));

                // Without premium the activate button is hidden, so the only path forward is the
                // premium link.
                activateButton.setVisibility(View.GONE);
                // if location or driving then hide the time limit spinner
                if (dialogValue == Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_PLACE || dialogValue == Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_DRIVING) {
                    mDialogView.findViewById(R.id.time_limit_container).setVisibility(View.GONE);
                }
            }
        }

        // Null checks allow layouts that lack a cancel or gallery back button.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(view -> {
                // Making the buttons unclickable first blocks repeat taps. clearDataPackage then
                // discards everything this dialog wrote into the package.
                toggleQuickButtons(false);
                mDialog.dismiss();
                mHomeActivity.getHomeDataProvider().clearDataPackage();
            });
        }

        Button galleryBackButton = (Button) mDialogView.findViewById(R.id.gallery_back_button);
        if (galleryBackButton != null) {
            galleryBackButton.setOnClickListener(view -> {
                // Only hides the overlay; the gallery adapter stays set until onAttachToDialog
                // clears it.
                mDialogGalleryView.setVisibility(View.GONE);
            });
        }

        mDialog.setOnShowListener(dialogInterface -> {
            // For a preloaded package, attachDetachImage runs 250 ms after the dialog shows;
            // otherwise it runs immediately.
            if (attachImage) {
                // allow the UI to catch up so we can see the image attach
                new Handler().postDelayed(() -> mEditMessageHelper.attachDetachImage(), 250);
            } else {
                mEditMessageHelper.attachDetachImage();
            }
        });
    }

    /**
     * Applies to the place dialog, and to the driving dialog only when the driving method
     * preference is 2 (unset here reads as -1).
     */
    public void setupTimeLimitSpinner(int dialogValue) {
        // if location or (driving and using time method) then add the time limit spinner
        if (dialogValue == Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_PLACE || (
                dialogValue == Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_DRIVING &&
                        mSharedPrefs.getInt(mHomeActivity.getString(R.string.preference_driving_method), -1) == 2)) {
            mDialogView.findViewById(R.id.time_limit_container).setVisibility(View.VISIBLE);
            final MaterialSpinner spinner = (MaterialSpinner) mDialogView.findViewById(R.id.time_limit_spinner);

            // set up the times
            int spinnerItems = mHomeActivity.getResources().getInteger(R.integer.quick_location_time_limit_item_count);
            String spinnerEntries[] = new String[spinnerItems - 1];
            final Calendar timeSpinnerValues[] = new Calendar[spinnerItems - 1];
            Calendar refCal = Calendar.getInstance();
            normalizeTime(refCal);
            // The start time is now, rounded down to the quarter hour. Example: at 14:52 it is
            // 14:45, and the entries end at 15:45, 16:45 and so on.
            getDataPackage().setFromTime(refCal);

            // skip the first one as it will be 0 hours
            for (int hourValue = 1; hourValue < spinnerItems; hourValue++) {
                // add one hour per entry
                refCal.add(Calendar.HOUR_OF_DAY, 1);
                String hourString = (hourValue == 1) ? " Hour" : " Hours";
                spinnerEntries[hourValue - 1] = String.valueOf(hourValue) + hourString;
                timeSpinnerValues[hourValue - 1] = (Calendar) refCal.clone();
            }

            spinner.setItems(spinnerEntries);
            // Index 3 is the entry for 4 hours, because entries start at 1 hour.
            spinner.setSelectedIndex(3); // set the default to 4 hours
            getDataPackage().setToTime(timeSpinnerValues[3]);
            getDataPackage().setTimeTrigger(true);
            // A tap on the spinner shows a battery hint in addition to opening the list.
            spinner.setOnClickListener(view -> Toast.makeText(mHomeActivity, "Lower the time limit to save battery!", Toast.LENGTH_LONG).show());

            spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
                @Override
                public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                    getDataPackage().setToTime(timeSpinnerValues[position]);
                }
            });
        }
    }

    public void handleConfirmButtonClick() {
        // check for editText, if none show error and return
        if (mEditMessageHelper.getEditText().length() == 0) {
            Toast.makeText(mHomeActivity, "Please Enter a Message To Send", Toast.LENGTH_SHORT).show();
            mEditMessageHelper.getEditText().requestFocus();
            mEditMessageHelper.getEditText().performClick();
        } else {
            // checks for runtime permissions and activates the profile when granted
            if (Utils.checkRequestPerms(mHomeActivity, Utils.getServicePerms(), R.string.rationale_start_service, Constants.PERMISSION_REQUESTS.PERMISSION_ACTIVATE_QUICK_PROFILE, mHomeFragment)) {
                // Disables the buttons before activating so a second tap cannot activate twice.
                toggleQuickButtons(false);
                activateProfile();
            }
        }
    }

    public void activateProfile() {
        // Marks the package enabled and flagged for commit before dismissing. The fragment's
        // checkCommitDataPackage then commits it.
        getDataPackage().setSwitchEnabled(true);
        mHomeFragment.getDataProvider().setCommitDataPackage(true);
        mDialog.dismiss();
        // Called directly as well as through the dismiss listener, so the state is cleared even if
        // that listener has been removed by clearDismissListener.
        mHomeFragment.clearDialogShown();
        mHomeFragment.checkCommitDataPackage(true);
        // Start the Service when a profile is created, the service should always be running if a profile is active
        if (!mHomeActivity.isServiceRunning()) {
            mHomeActivity.startSmsService();
        }
    }

    private void onAttachedContainerClick() {
        // A null data package counts as having no attachment and takes the gallery path.
        String attachedUriString = getDataPackage() != null ? getDataPackage().getAttachedUriString() : null;

        // A non-empty URI means the tap detaches the image: the URI is cleared and the view
        // refreshed. Otherwise the APN check runs and then opens the gallery overlay.
        if (attachedUriString != null && attachedUriString.length() > 0) {
            getDataPackage().setAttachedUriString("");
            mEditMessageHelper.attachDetachImage();
        } else {
            ApnUtils.OnApnFinishedListener apnListener = new ApnUtils.OnApnFinishedListener() {
                @Override
                public void onFinished() {
                    setupImages();
                }
            };
            ApnUtils.apnDialogCheck(mHomeActivity, apnListener, false);
        }
    }

    private void setOnTouchListenerKeyboard(boolean enable) {
        if (enable) {
            setOnTouchListenerHelper(mDialogView);
        } else {
            // Removes the keyboard-dismiss touch listener when the editor loses focus.
            mDialogView.setOnTouchListener(null);
        }
    }

    private void setOnTouchListenerHelper(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchView, MotionEvent event) {
                hideKeyboard(touchView);
                mDialogView.clearFocus();
                // Returning false leaves the touch unconsumed, so the touched views still receive
                // it. Clearing focus triggers the editor's blur branch, which removes this
                // listener.
                return false;
            }
        });
    }

    public void hideKeyboard(View v) {
        InputMethodManager inputManager = (InputMethodManager) mHomeActivity.getSystemService(mHomeActivity.INPUT_METHOD_SERVICE);
        // The view's window token tells the input method which window's keyboard to hide; flag 0
        // means no special hide options.
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void clearDismissListener() {
        // Only a showing dialog is changed. After this, dismissing it no longer clears the
        // fragment's dialog-shown state or re-enables the header buttons.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.setOnDismissListener(null);
        }
    }

    /**
     * Changes only clickability, not visibility. Both buttons must exist in the current dialog's
     * layout.
     */
    private void toggleQuickButtons(boolean value) {
        Button activateButton = (Button) mDialogView.findViewById(R.id.activate_button);
        Button cancelButton = (Button) mDialogView.findViewById(R.id.cancel_button);
        activateButton.setClickable(value);
        cancelButton.setClickable(value);
    }

    // Shows the gallery in the dialog so an image can be picked to attach
    public void setupImages() {
        // Inserts the chooser entry, so position 0 in the adapter opens the system gallery instead
        // of a thumbnail.
        mHomeActivity.getGalleryDataProvider().addEmptyChooserImage();
        mGalleryRecyclerView = (RecyclerView) mDialogView.findViewById(R.id.dialog_gallery_recycler_view);

        GalleryClickListener galleryClickListener = new GalleryClickListener() {
            @Override
            public void onThumbnailClicked(GalleryViewHolder holder, int position) {
                // if they click the first position it is a link to the android gallery
                if (position == 0) {
                    mHomeActivity.androidGallery();
                } else {
                    GalleryData galleryData = mHomeActivity.getGalleryDataProvider().getGalleryData(position);
                    if (galleryData != null) {
                        // attach the uri of the chosen image
                        if (getDataPackage() != null) {
                            getDataPackage().setAttachedUri(galleryData.getUri());
                        }
                        // onAttachToDialog runs whenever the gallery entry exists, even if there
                        // is no data package to store the URI in.
                        onAttachToDialog();
                    }
                }
            }

            @Override
            public void onThumbnailLongClicked(GalleryViewHolder holder, int position) {
            }
        };
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mHomeActivity, 2);
        mGalleryRecyclerView.setLayoutManager(gridLayoutManager);
        mGalleryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removes the decoration added by an earlier call, so repeated openings do not stack extra
        // offsets.
        if(mGalleryRecyclerView.getItemDecorationCount() > 0) {
            mGalleryRecyclerView.removeItemDecorationAt(0);
        }
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(mHomeActivity, R.dimen.dialog_gallery_offset);
        mGalleryRecyclerView.addItemDecoration(itemDecoration);
        // Each call builds a new adapter over the activity's gallery data provider.
        mGalleryAdapter = new GalleryAdapter(mHomeActivity, mHomeActivity.getGalleryDataProvider(), true, galleryClickListener);
        mGalleryRecyclerView.setAdapter(mGalleryAdapter);

        mDialogGalleryView.setVisibility(View.VISIBLE);
        mDialogGalleryView.setBackgroundColor(ResourcesCompat.getColor(mHomeActivity.getResources(),R.color.colorWhite, null));
    }

    public boolean getDialogGalleryVisible() {
        // Returns false before any dialog has been set up, since the gallery view is still null
        // then.
        return mDialogGalleryView != null && mDialogGalleryView.getVisibility() == View.VISIBLE;
    }

    public void onAttachToDialog() {
        mDialogGalleryView.setVisibility(View.GONE);
        // Clears the adapter while the overlay is hidden; setupImages installs a new one on the
        // next opening.
        mGalleryRecyclerView.setAdapter(null);
        // place on a 100ms delay so the UI is clear before attaching the image
        new Handler().postDelayed(() -> {
            if (mEditMessageHelper != null) {
                mEditMessageHelper.attachDetachImage();
            }
        }, 100);
    }

    // round down to the quarter hour and clear the seconds
    private void normalizeTime(Calendar cal) {
        // Rounds down to the quarter hour and zeroes the seconds; milliseconds are left unchanged.
        // Example: 10:37:22 becomes 10:30:00.
        int mins = cal.get(Calendar.MINUTE);
        if (mins >= 45) {
            cal.set(Calendar.MINUTE, 45);
        } else if (mins >= 30) {
            cal.set(Calendar.MINUTE, 30);
        } else if (mins >= 15) {
            cal.set(Calendar.MINUTE, 15);
        } else {
            cal.set(Calendar.MINUTE, 0);
        }
        cal.set(Calendar.SECOND, 0);
    }

    private String calToString(Calendar cal) {
        // Converts to 12-hour time. Example: 13:30 gives "1:30 pm", and 12:00 stays "12:00 pm".
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int mins = cal.get(Calendar.MINUTE);

        if (hours > 12) {
            hours -= 12;
        }

        String timeString = String.valueOf(hours) + ":";

        // set up mins
        if (mins != 0) {
            // Minutes are not zero-padded. Only the quarter values 15, 30 and 45 reach this branch
            // here, and each already has two digits.
            timeString += String.valueOf(mins);
        } else {
            timeString += "00";
        }

        // set up am/pm
        if (cal.get(Calendar.AM_PM) == Calendar.AM) {
            timeString += " am";
        } else {
            timeString += " pm";
        }

        // Hour 0 (midnight) would print as "0:15 am". Replacing the leading zero with "12" gives
        // "12:15 am".
        if (timeString.charAt(0) == '0') {
            timeString = timeString.replaceFirst("0", "12");
        }

        return timeString;
    }

    public void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isDialogShown() {
        return mDialog != null && mDialog.isShowing();
    }

    public void handleCallPermissionGranted() {
        // Assumes setupDialog has already created mEditMessageHelper for the current dialog.
        mEditMessageHelper.onReplyCallsViewClicked();
    }
}
