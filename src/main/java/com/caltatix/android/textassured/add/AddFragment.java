/*
 * Runs the screen that creates a new reply profile or edits an existing one, working on the
 * HomeGroupData held by the hosting HomeActivity. The trigger rows (time, place, driving,
 * contacts) are groups in an expandable list: AddAdapter is wrapped by a
 * RecyclerViewExpandableItemManager, and whether a group is expanded is what later decides whether
 * its trigger is on. Expand and collapse events and message edits all feed
 * handleConfirmTextOnChange, which rebuilds a summary sentence and animates the confirm bar and
 * the button tint. On confirm, fixTriggers copies the group state into the data, then premium or
 * battery dialogs may run before createProfile returns control to HomeActivity. A first-run
 * tutorial walks through steps stored as a level in shared preferences.
 */
package com.caltatix.android.textassured.add;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.AddProfileDataProvider;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.common.utils.ViewUtils;
import com.caltatix.android.textassured.home.Constants;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.home.Utils;
import com.caltatix.android.textassured.settings.ApnUtils;
import com.caltatix.android.textassured.settings.LogUtils;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.kyleduo.switchbutton.SwitchButton;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Both listener interfaces are registered on the expandable manager in setupAdvancedRecyclerView.
 * handleOnSwitchChecked also calls them directly after it expands or collapses a group, so switch
 * toggles refresh the summary and the scroll position.
 */
public class AddFragment extends Fragment implements
        RecyclerViewExpandableItemManager.OnGroupCollapseListener,
        RecyclerViewExpandableItemManager.OnGroupExpandListener {

    // Constants
    private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager";
    /**
     * Request code passed to startActivityForResult in startPlaceActivity, and matched in
     * onActivityResult to read the chosen Place.
     */
    private static final int REQUEST_PLACE_PICKER_ADD = 8;
    /**
     * Only read in onActivityResult, where a result with this code and a non-null data Uri becomes
     * the attached image.
     */
    private static final int PICK_IMAGE_REQUEST = 1;

    // Primitives
    private boolean mEditProfile = false, mSkipImageCompare = true, mSkipContactsCompare = true,
                    mFabActive = false, mFabAnimationPending = false;
    // Objects
    private SharedPreferences mSharedPrefs;
    /**
     * Usually the same object HomeActivity returns from getDataPackage, and it is also handed to
     * AddAdapter. Name, times, weekdays and triggers are written into it directly. If the activity
     * returned null, a fresh object is made that only this fragment and the adapter hold.
     */
    private HomeGroupData mDataPackage;
    private CoordinatorLayout mCoordinatorLayout;
    private RecyclerView mRecyclerView;
    /**
     * Holds the expand state of every group, which doubles as the on/off state of each trigger
     * that fixTriggers reads. It is set to null in onDestroyView, so methods that may run later
     * check it for null first.
     */
    private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
    /**
     * The adapter actually set on the RecyclerView; it wraps mAddAdapter and must be released with
     * WrapperAdapterUtils when the view goes away.
     */
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private MaterialSpinner mNameSpinner;
    /**
     * Unwrapped adapter, kept so the fragment can call attachDetachAnimation and
     * notifyDataSetChanged on it directly.
     */
    private AddAdapter mAddAdapter;
    private View mStatusBarPadding, mConfirmSheet;
    /**
     * Holds only the most recently built dialog. Each dialog method overwrites it, and the button
     * lambdas dismiss whatever it holds at click time.
     */
    private MaterialDialog mDialog;

    // Views
    private FloatingActionButton mFab;
    /**
     * Made visible when the colour reveal starts and made invisible again when the text reveal
     * ends.
     */
    private RevealFrameLayout mConfirmReveal;
    /**
     * The profile name field. Its text is mirrored into mDataPackage by a watcher, and
     * actionCheckFabOnClick refreshes it after the name has been normalised.
     */
    private EditText mEditName;
    private Button mNameCannedButton;
    private TextView mConfirmText;
    private Toolbar mToolbar;
    /**
     * mConfirmBar supplies the size used for the reveal radius and is the showcase target for the
     * last tutorial step. mProfileNameContainer is hidden while the message field has focus and
     * while the tutorial runs.
     */
    private RelativeLayout mConfirmBar, mProfileNameContainer;
    private Button mConfirmBarButton;
    private String TAG = "AddFragment";

    /**
     * Name of the screen to return to, passed to HomeActivity.onAddExit. It is saved under the key
     * "previous fragment" (with a space), which differs from the argument key "previousFragment".
     */
    String mPreviousFragment;

    /**
     * Puts the caller's screen name into the fragment arguments so it survives recreation.
     * onViewCreated reads it from there only when there is no saved state.
     */
    public static AddFragment newInstance(String previousFragment) {
        AddFragment addFragment = new AddFragment();

        Bundle args = new Bundle();
        args.putString("previousFragment", previousFragment);
        addFragment.setArguments(args);

        return addFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Views are bound here, before onViewCreated runs, because onViewCreated wires listeners
        // onto all of them.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_add_coord, container,false);
        bindViews(rootView);

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.log(TAG, "onViewCreated");
        ViewUtils.setStatusBarPadding(getActivity(), mStatusBarPadding);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        // On first creation the value comes from the arguments. After recreation it comes from the
        // saved state, which also picks up any change made through changeParentFragment.
        if(savedInstanceState == null) mPreviousFragment = (String) getArguments().get("previousFragment");
        else {
            // Restore reveal layout visibility after recreation
            ((HomeActivity)getActivity()).setAddRevealVisibility(true);
            mPreviousFragment = savedInstanceState.getString("previous fragment");
        }

        // Read from the activity on every view creation, so after recreation editing continues on
        // the object the activity still holds.
        mDataPackage = getDataPackage();

        if(mDataPackage == null) mDataPackage = new HomeGroupData();

        // An unstable position of -1 marks a new profile. Any other value is the index
        // handleBackPress uses to fetch the stored group for comparison. New profiles skip the
        // image and contact comparison until onAttachedContainerClicked or
        // onAddChooseContactsClicked clears the image skip.
        if(mDataPackage.getUnstablePosition() == -1) mEditProfile = false;
        else {
            mEditProfile = true;
            // Compare image and contacts when editing an existing profile
            mSkipImageCompare = false;
            mSkipContactsCompare = false;
        }

        // Without a time trigger, the window is reset to start now and end one hour later. At
        // 14:20 this gives 14:20 to 15:20, and at 23:30 the end rolls over to 00:30 on the next
        // day, so the time pickers open at current values.
        if(!mDataPackage.getTimeTrigger()){
            Calendar from = Calendar.getInstance();
            mDataPackage.setFromTime(from);
            Calendar to = Calendar.getInstance();
            to.add(Calendar.HOUR, 1);
            mDataPackage.setToTime(to);
        }

        // This runs before the watcher is attached, so filling the field here does not trigger
        // setProfileName.
        mEditName.setText(mDataPackage.getProfileName());

        mEditName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change is written through, including text set by the spinner and by
                // actionCheckFabOnClick.
                mDataPackage.setProfileName(s.toString());
            }
        });

        // Hide the keyboard when touching outside the name field
        final AddFragment fragment = this;
        // While the name field has focus, touches on the coordinator or the list dismiss the
        // keyboard. Losing focus hides the keyboard at once and removes those touch listeners.
        mEditName.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                fragment.setOnTouchListenerKeyboard(true);
            } else {
                fragment.hideKeyboard(v);
                fragment.setOnTouchListenerKeyboard(false);
            }
        });


        String[] commonProfileNames = getActivity().getResources().getStringArray(R.array.quick_profile_names);
        // The first entry stays selected as a placeholder label; the listener resets the selection
        // to it after every pick.
        mNameSpinner.setItems(commonProfileNames);
        mNameSpinner.setSelectedIndex(0);

        mNameSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                // Resetting to index 0 means the same name can be picked twice in a row. Position
                // 1 clears the field for a custom name, and any other position copies that item
                // into the field.
                mNameSpinner.setSelectedIndex(0);

                // Custom Selection
                if (position == 1) mEditName.setText("");
                else mEditName.setText(item);

            }
        });

        // The button only opens the spinner's list; the name itself is filled in by the item
        // listener above.
        mNameCannedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNameSpinner.expand();
            }
        });

        // This must run before handleConfirmTextOnChange, which reads group state from the manager
        // it creates.
        setupAdvancedRecyclerView(savedInstanceState);

        // The confirm bar button runs the same validation and save path as the premium dialog's OK
        // button.
        mConfirmBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCheckFabOnClick();
            }
        });

        // Without animation, confirmBarUpdate sets the button tint and the summary text directly,
        // so the first frame is already correct.
        handleConfirmTextOnChange(false);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The host's menu items are cleared and replaced with the empty menu, so only the home/up
        // action is handled here.
        menu.clear();
        inflater.inflate(R.menu.menu_empty, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        LogUtils.log(TAG, "onOptionsItemSelected: " + item.getItemId());

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        else if (id== android.R.id.home) {
            // Up is handled here only while the stored current-fragment preference is "add" (the
            // default is "home"). In that case it runs the unsaved-changes check; otherwise false
            // lets the activity handle navigation.
            if(mSharedPrefs.getString(getString(R.string.preference_current_fragment), "home").equals("add")) handleBackPress(item.getActionView());
            else {
                // Let the activity handle home navigation
                return false;
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter exists only after onViewCreated. If an attachment Uri is set, its animation
        // is replayed, and the place row is rebound to clear the loading spinner left from opening
        // the place picker.
        if(mAddAdapter != null){
            if((getDataPackage() != null) && (getDataPackage().getAttachedUriString() != null) && (getDataPackage().getAttachedUriString().length() > 0)){
                mAddAdapter.attachDetachAnimation();
            }
            toggleMapLoading(null, false);
        }

        HomeActivity activity = (HomeActivity) getActivity();

        if(activity != null) {
            // An unstable position other than -1 means an existing profile, so the toolbar title
            // switches to the edit wording.
            if((mDataPackage != null) && (mDataPackage.getUnstablePosition() != -1)) activity.setBackToolbar(mToolbar, "Edit Profile");
            else activity.setBackToolbar(mToolbar, "Create Reply Profile");
        }

        // Each resume restarts the tutorial at the stored level until that level reaches
        // ADD_TUT_COMPLETE.
        int tutorialLevel = mSharedPrefs.getInt(getString(R.string.preference_add_tutorial_level), 0);

        if(tutorialLevel < Constants.ADD_TUTORIAL_LEVELS.ADD_TUT_COMPLETE) displayTutorial(getActivity(), tutorialLevel);

    }


    /**
     * Casts follow the layout's widget types. Every field bound here is used unguarded in
     * onViewCreated, so a missing id fails there.
     */
    public void bindViews(ViewGroup rootView){
        mFab = (FloatingActionButton) rootView.findViewById(R.id.fab_accept);
        mToolbar = (Toolbar) rootView.findViewById(R.id.add_toolbar);
        mEditName = (EditText) rootView.findViewById(R.id.add_header_edit_name);
        mNameSpinner = (MaterialSpinner) rootView.findViewById(R.id.add_name_spinner);
        mNameCannedButton = (Button) rootView.findViewById(R.id.add_name_canned_button);
        mConfirmBar = (RelativeLayout) rootView.findViewById(R.id.add_confirm_bar);
        mConfirmBarButton = (Button) rootView.findViewById(R.id.add_confirm_bar_button);
        mConfirmText = (TextView) rootView.findViewById(R.id.add_confirm_text);
        mStatusBarPadding = rootView.findViewById(R.id.add_status_bar_padding);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.add_recycler_view);
        mCoordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.add_coordinator);
        mConfirmReveal = (RevealFrameLayout) rootView.findViewById(R.id.add_confirm_reveal);
        mConfirmSheet = rootView.findViewById(R.id.add_confirm_sheet);
        mProfileNameContainer = (RelativeLayout) rootView.findViewById(R.id.profile_name_container);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The previous screen name and the manager's expanded groups are saved.
        // setupAdvancedRecyclerView restores the groups, which rebuilds the trigger state after
        // rotation.
        super.onSaveInstanceState(outState);

        outState.putString("previous fragment", mPreviousFragment);

        if (mRecyclerViewExpandableItemManager != null) {
            outState.putParcelable(
                    SAVED_STATE_EXPANDABLE_ITEM_MANAGER,
                    mRecyclerViewExpandableItemManager.getSavedState());
        }
    }


    @Override
    public void onDestroyView() {
        // The manager is released before the adapter is detached, and each field is set to null.
        // Later callbacks such as toggleMapLoading, handleTutorialComplete and the delayed
        // tutorial step check these fields for null.
        if (mRecyclerViewExpandableItemManager != null) {
            mRecyclerViewExpandableItemManager.release();
            mRecyclerViewExpandableItemManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mLayoutManager = null;


        super.onDestroyView();
    }


    @Override
    public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) {
        // A collapse can remove a trigger from the summary or turn it back into
        // "anywhere"/"anytime", so the text is rebuilt with animation.
        handleConfirmTextOnChange(true);
    }

    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) {

        LogUtils.log(TAG, "onGroupExpand: " + groupPosition);

        // Only user-initiated expansions other than the message group scroll the new children into
        // view; programmatic expansions keep the scroll position.
        if(groupPosition != Constants.ADD_GROUPS.MESSAGE_GROUP && fromUser) adjustScrollPositionOnGroupExpanded(groupPosition);

        switch (groupPosition){
            case Constants.ADD_GROUPS.MESSAGE_GROUP:
                break;
            case Constants.ADD_GROUPS.CONTACT_GROUP:
                // The contacts group shows a tutorial snackbar through Utils, keyed by its own
                // preference string.
                Utils.checkTutorialSnackbar(mSharedPrefs, getActivity(), R.string.preference_add_contacts_snack, R.string.snack_bar_add_contacts, mCoordinatorLayout);
                break;
            case Constants.ADD_GROUPS.TIME_GROUP:

                break;
            case Constants.ADD_GROUPS.PLACE_GROUP:
                // Place and driving exclude each other: expanding one collapses the other. That
                // collapse fires onGroupCollapse, which refreshes the summary again.
                if(mRecyclerViewExpandableItemManager.isGroupExpanded(Constants.ADD_GROUPS.DRIVE_GROUP)) mRecyclerViewExpandableItemManager.collapseGroup(Constants.ADD_GROUPS.DRIVE_GROUP);
                break;
            case Constants.ADD_GROUPS.DRIVE_GROUP:
                if(mRecyclerViewExpandableItemManager.isGroupExpanded(Constants.ADD_GROUPS.PLACE_GROUP)) mRecyclerViewExpandableItemManager.collapseGroup(Constants.ADD_GROUPS.PLACE_GROUP);
                break;

        }

        handleConfirmTextOnChange(true);
    }

    /**
     * The summary has three independent parts: time or anytime; place, driving or anywhere (place
     * wins if both are expanded); and some people or everyone. For example, time collapsed with
     * driving and contacts expanded gives "Reply anytime, when driving, to some people". An empty
     * or null message disables the bar instead.
     */
    public void handleConfirmTextOnChange(boolean animate){

        String txt = "";

        if(mDataPackage!= null) txt = mDataPackage.getTextMessage();

        if(txt == null || txt.length() == 0) confirmBarUpdate("Please Enter a Reply Message Below", false, animate);
        else {

            // The manager must already exist here; this branch is reached only when the message is
            // non-empty.
            boolean timeGroupActive = mRecyclerViewExpandableItemManager.isGroupExpanded(Constants.ADD_GROUPS.TIME_GROUP);

            boolean placeGroupActive = mRecyclerViewExpandableItemManager.isGroupExpanded(Constants.ADD_GROUPS.PLACE_GROUP);

            boolean drivingGroupActive = mRecyclerViewExpandableItemManager.isGroupExpanded(Constants.ADD_GROUPS.DRIVE_GROUP);

            boolean contactGroupActive = mRecyclerViewExpandableItemManager.isGroupExpanded(Constants.ADD_GROUPS.CONTACT_GROUP);

            String result = "";

            if (timeGroupActive) result = "Reply " + "at a time, ";
            else result = "Reply " + "anytime, ";

            if (placeGroupActive) result = result + "at a place, ";
            else if (drivingGroupActive) result = result + "when driving, ";
            else result = result + "anywhere, ";

            if (contactGroupActive) result = result + "to some people";
            else result = result + "to everyone";

            confirmBarUpdate(result, true, animate);

        }

    }

    /**
     * The name row is hidden while the message field has focus, and stays hidden while the
     * tutorial level is below ADD_TUT_COMPLETE. Losing focus also hides the keyboard.
     */
    public void handleOnMessageFocusChange(boolean hasFocus){
        String tutorialPreference = getActivity().getString(R.string.preference_add_tutorial_level);
        int currentLevel = mSharedPrefs.getInt(tutorialPreference, 0);
        mProfileNameContainer.setVisibility((hasFocus || (currentLevel < Constants.ADD_TUTORIAL_LEVELS.ADD_TUT_COMPLETE)) ? View.GONE : View.VISIBLE);
        if(!hasFocus) hideKeyboard(mProfileNameContainer);
    }

    /**
     * The button tint is updated when the enabled state flips, or on any non-animated call. The
     * reveal animation runs only when animating, the text differs, and no reveal is in progress. A
     * non-animated call sets the text directly.
     */
    public void confirmBarUpdate(String confirmTextString , final boolean enable, boolean animate){

        final String confirmText = confirmTextString;

        boolean animateFab = false;
        boolean animateText = !mConfirmText.getText().equals(confirmText);

        if(mFabActive != enable){
            animateFab = true;
        }

        // Captured for the listener: when the enabled state also flipped, the sheet uses the
        // lighter indigo shade.
        final boolean iconChanged = animateFab;

        if(animateFab || !animate){
            mFabActive = enable;

            // Enabled uses the accent colour and disabled uses grey. The tint is the only visual
            // sign of mFabActive, which onMessageChanged compares against.
            final int tintColor = enable ? getResources().getColor(R.color.colorAccent) : getResources().getColor(R.color.md_grey_600);
            mFab.setBackgroundTintList(ColorStateList.valueOf(tintColor));

        }

        if(!mFabAnimationPending && animate && animateText) {

            // Set here and cleared only when transAnim ends or is cancelled, so overlapping calls
            // skip the reveal in the meantime.
            mFabAnimationPending = true;

            // colorAnim grows the sheet from radius 0 to full size. transAnim shrinks it from full
            // size back to 0 and swaps in the new text as it starts.
            Animator colorAnim = prepareCircularRevealAnimation(true);

            colorAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mConfirmReveal.setVisibility(View.VISIBLE);

                    int colorDark;

                    // Disabled uses indigo 900. Enabled uses 300 when the state just flipped and
                    // 400 when only the wording changed.
                    if(!enable) colorDark = R.color.md_indigo_900;
                    else colorDark = (iconChanged) ? R.color.md_indigo_300 : R.color.md_indigo_400;

                    mConfirmSheet.setBackgroundResource(colorDark);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            Animator transAnim = prepareCircularRevealAnimation(false);

            // The 150 ms delay equals the reveal duration set in prepareCircularRevealAnimation,
            // so shrinking begins as growing finishes.
            transAnim.setStartDelay(150);

            transAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mConfirmText.setText(confirmText);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The container is hidden only after the shrink ends, so the new text appears
                    // under a sheet that is already collapsing.
                    mConfirmReveal.setVisibility(View.INVISIBLE);
                    mFabAnimationPending = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mFabAnimationPending = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Play them both together
            transAnim.start();
            colorAnim.start();

        } else if(!animate){
            mConfirmText.setText(confirmText);
        }
    }

    /**
     * The reveal is centred at the text view's right edge and halfway down its height. The radius
     * reaches the farthest corner of the bar. For a 1080x168 bar with text right edge 800 and text
     * height 100, cx is 800 and cy is 50. The radius is then hypot(max(800,280), max(50,118)) =
     * hypot(800,118), about 808.7. true grows from 0 to that radius; false shrinks from it to 0.
     */
    public Animator prepareCircularRevealAnimation(boolean confirmSheet){

        int cx = 0;
        int cy = 0;

        if (mConfirmText != null) {
            cx = mConfirmText.getRight();
            cy = mConfirmText.getBottom() - mConfirmText.getTop();
            cy /= 2;
        }

        final int height = mConfirmBar.getHeight();
        final int width = mConfirmBar.getWidth();
        float finalRadius = (float) Math.hypot(Math.max(cx, width - cx), Math.max(cy, height - cy));
        float initialRadius = confirmSheet ? 0 : finalRadius;
        float finalRadiusf = confirmSheet ? finalRadius : 0;

        // Software layer for the reveal on older platforms
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mConfirmReveal.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        Animator anim = ViewAnimationUtils.createCircularReveal(mConfirmSheet, cx, cy, initialRadius, finalRadiusf);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(150);

        return anim;
    }


    public void setupAdvancedRecyclerView(Bundle savedInstanceState){
        

        // restore saved state to support screen rotation, etc...
        Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER) : null;
        mRecyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(eimSavedState);

        // listener setting

        mRecyclerViewExpandableItemManager.setOnGroupExpandListener(this);
        mRecyclerViewExpandableItemManager.setOnGroupCollapseListener(this);

        mLayoutManager = new LinearLayoutManager(getActivity());

        // The adapter gets the data provider, this fragment, the shared data package and the host
        // activity. Its EventListener routes row events back to the handlers below.
        mAddAdapter = new AddAdapter(getAddDataProvider(), this, mDataPackage, ((HomeActivity)getActivity()));

        mAddAdapter.setEventListener(new AddAdapter.EventListener() {
            @Override
            public void onSwitchChecked(View v) {
                handleOnSwitchChecked(v);
            }

            @Override
            public void onItemClicked(View v) {
                handleOnItemClicked(v);
            }

            @Override
            public void onMessageChanged() {
                String txt = "";

                if(mDataPackage!= null) txt = mDataPackage.getTextMessage();

                // The summary is rebuilt only when the message crosses the empty/non-empty line
                // against the current button state. Typing a first character on an empty message
                // animates; a second character does not.
                if((mFabActive && txt.length() == 0) || (!mFabActive && txt.length() > 0)) handleConfirmTextOnChange(true);
            }

            @Override
            public void onMessageFocusChange(boolean hasFocus) {
                handleOnMessageFocusChange(hasFocus);
            }
        });

        // Wrapping must happen before setAdapter; the RecyclerView must get the wrapped adapter,
        // not mAddAdapter.
        mWrappedAdapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(mAddAdapter);       // wrap for expanding

        // Disable change animations
        final GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();
        // Change animations are off, so the frequent notifyChildItemChanged rebinds swap rows
        // without cross-fading.
        animator.setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);

        mRecyclerView.setHasFixedSize(false);

        // additional decorations
        //noinspection StatementWithEmptyBody
        if (supportsViewElevation()) {
            // Lollipop or later has native drop shadow feature. ItemShadowDecorator is not required.
        } else {
            mRecyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));
        }

        // Attached last, after the layout manager, adapter and animator are set on the
        // RecyclerView.
        mRecyclerViewExpandableItemManager.attachRecyclerView(mRecyclerView);


    }


    /**
     * When on, the first touch on the coordinator or the list hides the keyboard, clears focus and
     * turns the listeners off again. The listeners return false, so the touch still reaches the
     * normal handling. When off, both listeners are removed.
     */
    public void setOnTouchListenerKeyboard(boolean on){
        final AddFragment fragment = this;


        if(on) {
            if(mCoordinatorLayout != null) mCoordinatorLayout.setOnTouchListener((v, event) -> {
                fragment.hideKeyboard(v);
                fragment.mCoordinatorLayout.clearFocus();
                fragment.setOnTouchListenerKeyboard(false);
                return false;
            });

            if(mRecyclerView != null) mRecyclerView.setOnTouchListener((v, event) -> {
                fragment.hideKeyboard(v);
                fragment.mCoordinatorLayout.clearFocus();
                fragment.setOnTouchListenerKeyboard(false);
                return false;
            });
        } else {
            if(mCoordinatorLayout != null) mCoordinatorLayout.setOnTouchListener(null);
            if(mRecyclerView != null) mRecyclerView.setOnTouchListener(null);
        }

    }
    
    /**
     * Any view in the window works here, because only its window token is used to hide the soft
     * keyboard.
     */
    public void hideKeyboard(View editText){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void adjustScrollPositionOnGroupExpanded(int groupPosition) {
        int childItemHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.list_add_child_item_height);
        // 16dp converted to pixels, for example 48 px at density 3. The same value is used for the
        // bottom margin.
        int topMargin = (int) (getActivity().getResources().getDisplayMetrics().density * 16); // top-spacing: 16dp
        int bottomMargin = topMargin; // bottom-spacing: 16dp

        // Scrolls so the group and its children fit, each child assumed to be the
        // list_add_child_item_height high.
        mRecyclerViewExpandableItemManager.scrollToGroup(groupPosition, childItemHeight, topMargin, bottomMargin);
    }

    private boolean supportsViewElevation() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * This and getAddDataProvider assume the host is HomeActivity and is attached; both cast
     * getActivity().
     */
    public HomeGroupData getDataPackage(){
        return ((HomeActivity)getActivity()).getDataPackage();
    }

    public AddProfileDataProvider getAddDataProvider() {
        return ((HomeActivity)getActivity()).getAddDataProvider();
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void handleOnSwitchClicked(){
        
    }

    /**
     * The switch view is mapped to its adapter position and then to an expandable position, whose
     * int value is used as the group index; -1 returns early. The listener methods are then called
     * directly with fromUser true, so scrolling, mutual exclusion and the summary update all run.
     */
    public void handleOnSwitchChecked(View view){
        boolean isChecked = ((SwitchButton)view).isChecked();
        int position = mRecyclerView.findContainingViewHolder(view).getAdapterPosition();
        int groupPosition = (int) mRecyclerViewExpandableItemManager.getExpandablePosition(position);

        LogUtils.log(TAG, "handleOnSwitchClicked: " + isChecked + " " + groupPosition);
        if(groupPosition == -1) return;
        
        // collapse or expand group depending on switch state
        if (isChecked) {
            mRecyclerViewExpandableItemManager.expandGroup(groupPosition);
            onGroupExpand(groupPosition, true, null);
        } else {
            mRecyclerViewExpandableItemManager.collapseGroup(groupPosition);
            onGroupCollapse(groupPosition, true, null);
        }

    }

    /**
     * The keyboard is hidden on every row click. Ids not listed fall through to onDayViewClicked,
     * which ignores unknown ids but still rebinds the time row.
     */
    public void handleOnItemClicked(View view) {
        LogUtils.log(TAG, "handleOnItemClicked: " + view.getId());

        hideKeyboard(view);
        switch (view.getId()) {
            case R.id.add_group_switch: handleOnSwitchClicked();
                break;
            case R.id.choose_contacts_button: onAddChooseContactsClicked(view);
                break;
            case R.id.attach_button: onAttachedContainerClicked();
                break;
            case R.id.from_time_button: onTimeViewClicked(view, true);
                break;
            case R.id.to_time_button: onTimeViewClicked(view, false);
                break;
            case R.id.map_button: onAddChooseLocationClicked(view);
                break;
            case R.id.container: break;
            default:
                onDayViewClicked(view);
        }
    }




    public void onAddChooseContactsClicked(View view) {
        // Touching contacts clears only the image-comparison skip.
        mSkipImageCompare = false;
        String[] permissions = {Manifest.permission.READ_CONTACTS};
        // If the permission is already granted, navigation happens now. Otherwise the result
        // arrives in onRequestPermissionsResult, which expands the contacts group and then
        // navigates.
        if(Utils.checkRequestPerms(getActivity(), permissions, R.string.rationale_choose_contacts,Constants.PERMISSION_REQUESTS.PERMISSION_CHOOSE_CONTACTS, this)) ((HomeActivity)getActivity()).onTopContactsNav(view);
    }

    /**
     * fixTriggers runs first without the name/time fix, so trigger flags reflect the groups before
     * comparing. The data is compared with the stored group when editing, or with a blank
     * HomeGroupData when new. Equal data exits at once; any difference asks first.
     */
    public void handleBackPress(View view){
        final int position = mDataPackage.getUnstablePosition();
        fixTriggers(mDataPackage, true);

        HomeGroupData homeData = mEditProfile ? ((HomeActivity)getActivity()).getHomeDataProvider().getGroupItem(position) : new HomeGroupData();

        if(mDataPackage.compareToGroup(homeData, mSkipImageCompare, mSkipContactsCompare)) ((HomeActivity)getActivity()).onAddExit(false, mPreviousFragment);
        else addBackPressDialog();
    }

    public void addBackPressDialog(){
        LogUtils.log(TAG, "addBackPressDialog: ");
        mDialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_add_back, false)
                .build();

        final AddFragment fragment = this;
        View view = mDialog.getCustomView();
        Button activate = (Button) view.findViewById(R.id.activate_button);
        Button cancel = (Button) view.findViewById(R.id.cancel_button);
        // The activate button only closes the dialog and stays on this screen. Cancel installs the
        // exit listener before dismissing, so leaving happens as part of the dismiss.
        activate.setOnClickListener(v -> fragment.mDialog.dismiss());
        cancel.setOnClickListener(v -> {
            fragment.mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ((HomeActivity) getActivity()).onAddExit(false, mPreviousFragment);
                }
            });
            fragment.mDialog.dismiss();
        });

        mDialog.show();

    }

    /**
     * OK expands the time group so the user can set a schedule, and does not create the profile.
     * Ignore creates it as it is. Either way, dismissing re-enables the confirm button that
     * actionCheckFabOnClick disabled.
     */
    public void batteryWarningDialog(){
        mDialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_battery_warning, false)
                .build();

        final AddFragment fragment = this;
        View view = mDialog.getCustomView();
        Button activate = (Button) view.findViewById(R.id.battery_ok_button);
        Button cancel = (Button) view.findViewById(R.id.ignore_button);
        activate.setOnClickListener(v -> {
            fragment.mDialog.dismiss();
            fragment.mRecyclerViewExpandableItemManager.expandGroup(Constants.ADD_GROUPS.TIME_GROUP);
            Toast.makeText(fragment.getActivity(), "This profile will now use less battery", Toast.LENGTH_SHORT).show();
        });
        cancel.setOnClickListener(v -> {
            fragment.mDialog.dismiss();
            fragment.createProfile();
            Toast.makeText(fragment.getActivity(), "Battery saving tip ignored, no time set", Toast.LENGTH_SHORT).show();
        });
        mDialog.setOnDismissListener(dialogInterface -> fragment.mConfirmBarButton.setClickable(true));

        mDialog.show();
    }

    /**
     * OK collapses place and driving, then retries the save; fixTriggers then turns both triggers
     * off, so the premium check passes. Ignore opens the premium screen with the caller's
     * listener, which rebinds the place row and retries.
     */
    public void premiumWarningDialog(DialogInterface.OnDismissListener listener){
        mDialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_add_premium_warning, false)
                .build();

        final AddFragment fragment = this;
        View view = mDialog.getCustomView();
        Button activate = (Button) view.findViewById(R.id.ok_button);
        Button cancel = (Button) view.findViewById(R.id.ignore_button);
        activate.setOnClickListener(v -> {
            fragment.mDialog.dismiss();
            fragment.mRecyclerViewExpandableItemManager.collapseGroup(Constants.ADD_GROUPS.PLACE_GROUP);
            fragment.mRecyclerViewExpandableItemManager.collapseGroup(Constants.ADD_GROUPS.DRIVE_GROUP);
            fragment.actionCheckFabOnClick();
        });
        cancel.setOnClickListener(v -> {
            fragment.mDialog.dismiss();
            ((HomeActivity) getActivity()).onPremiumNav(listener);
        });
        mDialog.setOnDismissListener(dialogInterface -> fragment.mConfirmBarButton.setClickable(true));

        mDialog.show();
    }

    /**
     * Each weekday button flips its own day. Afterwards the single time child row is rebound so
     * the buttons show the new state.
     */
    public void onDayViewClicked(View view){

        switch (view.getId()) {
            case R.id.monday_button:
                mDataPackage.toggleTimeMonday();
                break;
            case R.id.tuesday_button:
                mDataPackage.toggleTimeTuesday();
                break;
            case R.id.wednesday_button:
                mDataPackage.toggleTimeWednesday();
                break;
            case R.id.thursday_button:
                mDataPackage.toggleTimeThursday();
                break;
            case R.id.friday_button:
                mDataPackage.toggleTimeFriday();
                break;
            case R.id.saturday_button:
                mDataPackage.toggleTimeSaturday();
                break;
            case R.id.sunday_button:
                mDataPackage.toggleTimeSunday();
                break;
            default:
        }

        getExpandableManager().notifyChildItemChanged(Constants.ADD_GROUPS.TIME_GROUP, 0);
    }

    public void onAddChooseLocationClicked(View view){
        // The spinner is shown before the permission check. On denial, onRequestPermissionsResult
        // rebinds the place row to remove it.
        toggleMapLoading(view, true);
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        if(Utils.checkRequestPerms(getActivity(), permissions, R.string.rationale_choose_place,Constants.PERMISSION_REQUESTS.PERMISSION_CHOOSE_LOCATION, this)) addChooseLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each case acts only when Utils.handlePermResult accepts the grant results. The
        // reply-calls case ticks the checkbox in the message row at adapter position 0, and only
        // if that row is bound.
        switch(requestCode) {
            case Constants.PERMISSION_REQUESTS.PERMISSION_CHOOSE_CONTACTS: if (Utils.handlePermResult(getActivity(), grantResults)) {
                getExpandableManager().expandGroup(Constants.ADD_GROUPS.CONTACT_GROUP);
                ((HomeActivity)getActivity()).onTopContactsNav(mRecyclerView);
            }
            break;
            case Constants.PERMISSION_REQUESTS.PERMISSION_CHOOSE_LOCATION:
                if (Utils.handlePermResult(getActivity(), grantResults)) addChooseLocation();
                else mRecyclerViewExpandableItemManager.notifyChildItemChanged(Constants.ADD_GROUPS.PLACE_GROUP, 0);
                break;
            case Constants.PERMISSION_REQUESTS.PERMISSION_REPLY_CALLS_ADD: if (Utils.handlePermResult(getActivity(), grantResults)) {
                EditMessageViewHolder vg = ((EditMessageViewHolder)mRecyclerView.findViewHolderForAdapterPosition(0));
                if(vg != null) vg.mReplyCallsCheckbox.setChecked(true);
            }
        }

    }


    /**
     * Does nothing unless the place group is expanded and the manager exists. Showing looks up the
     * row holding the button, reveals its spinner and disables the button. Hiding rebinds the
     * place child, which is how onResume clears it.
     */
    public void toggleMapLoading(View view, boolean show){

        if(mRecyclerViewExpandableItemManager == null || !mRecyclerViewExpandableItemManager.isGroupExpanded(Constants.ADD_GROUPS.PLACE_GROUP)) return;

        if(show) {
            // view must be non-null when show is true; the hide path ignores it, which is why
            // onResume passes null.
            AddAdapter.LocationChildViewHolder vg = (AddAdapter.LocationChildViewHolder) mRecyclerView.findContainingViewHolder(view);
            if (vg != null) {
                vg.mSpinKit.setVisibility(View.VISIBLE);
                view.setClickable(false);
            }
        } else {
            mRecyclerViewExpandableItemManager.notifyChildItemChanged(Constants.ADD_GROUPS.PLACE_GROUP, 0);
        }

    }

    /**
     * Builds the place picker intent and starts it for REQUEST_PLACE_PICKER_ADD. A repairable Play
     * Services error shows the platform's error dialog; an unavailable service shows a toast.
     */
    public void addChooseLocation(){
        LogUtils.log(TAG, "addChooseLocation: ");
        try {
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
            Intent intent = builder.build(getActivity());

            startPlaceActivity(intent);

        } catch (GooglePlayServicesRepairableException e) {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int code = api.isGooglePlayServicesAvailable(getActivity());
            api.getErrorDialog(getActivity(), code, e.getConnectionStatusCode()).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            Toast.makeText(getActivity(), "Google Play Services is not available.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The picker opens at the stored hour and minute. On OK, a Calendar for today is set to the
     * chosen hour and minute, stored as the from or to time, and the tapped button's text is set
     * to the short formatted time.
     */
    public void onTimeViewClicked(View view, final boolean fromTime) {

        int hours, minutes;

        if(fromTime) {
            hours = mDataPackage.getFromTimeHour();
            minutes = mDataPackage.getFromTimeMinute();
        }
        else {
            hours = mDataPackage.getToTimeHour();
            minutes = mDataPackage.getToTimeMinute();
        }

        final View button =  view;

        Dialog.Builder builderTime = new TimePickerDialog.Builder(R.style.Material_App_Dialog_TimePicker_Light, hours, minutes){
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                TimePickerDialog dialog = (TimePickerDialog) fragment.getDialog();

                String time = dialog.getFormattedTime(DateFormat.getTimeInstance(DateFormat.SHORT));

                // getInstance keeps today's date and the current seconds; only the hour and minute
                // are replaced.
                Calendar time_cal = Calendar.getInstance();

                time_cal.set(Calendar.HOUR_OF_DAY, dialog.getHour());
                time_cal.set(Calendar.MINUTE, dialog.getMinute());

                if(fromTime) mDataPackage.setFromTime(time_cal);
                else mDataPackage.setToTime(time_cal);

                ((Button) button).setText(time);

                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };

        builderTime.positiveAction("OK").negativeAction("CANCEL");


        DialogFragment fragmentTime = DialogFragment.newInstance(builderTime);
        fragmentTime.show(getActivity().getSupportFragmentManager(), null);
    }


    /**
     * Acts as a toggle. An existing attachment is cleared and animated away. With no attachment,
     * the APN check runs first, and its finish callback opens the gallery.
     */
    public void onAttachedContainerClicked(){
        mSkipImageCompare = false;
        String currentAttached = mDataPackage.getAttachedUriString();
        if(currentAttached != null && currentAttached.length() > 0) {
            mDataPackage.setAttachedUriString("");
            mAddAdapter.attachDetachAnimation();
        } else {
            ApnUtils.OnApnFinishedListener apnListener = new ApnUtils.OnApnFinishedListener() {
                @Override
                public void onFinished() {
                    ((HomeActivity) getActivity()).onTopGalleryNav();
                }
            };

            ApnUtils.apnDialogCheck(getActivity(), apnListener, false);
        }
    }


    /**
     * Saving requires the tutorial to be complete and a non-empty message. Otherwise the list
     * scrolls to the message row, focuses it, and shows a toast.
     */
    public void actionCheckFabOnClick(){
        LogUtils.log(TAG, "actionCheckFabOnClick: ");

        boolean canSend = false;

        String message = mDataPackage.getTextMessage();
        String tutorialString = getActivity().getString(R.string.preference_add_tutorial_level);
        int currentLevel = mSharedPrefs.getInt(tutorialString, 0);

        if((currentLevel >= Constants.ADD_TUTORIAL_LEVELS.ADD_TUT_COMPLETE) && message != null && message.length() > 0) canSend = true;

        if(canSend){

            // Disabled to block repeated taps; the battery and premium dialogs turn it back on
            // when dismissed.
            mConfirmBarButton.setClickable(false);
            String closeTutorialPreference = getActivity().getString(R.string.preference_add_tutorial_close);
            mSharedPrefs.edit().putBoolean(closeTutorialPreference, false).apply();

            // Passing false also runs fixNameAndTime, and the name field is then refreshed with
            // the possibly changed name.
            fixTriggers(mDataPackage, false);

            mEditName.setText(mDataPackage.getProfileName());

            // Place or driving without an active premium shows the premium dialog. Place, or
            // driving with the driving-method preference equal to 2, without a time trigger shows
            // the battery tip. Every other case creates the profile at once.
            if((mDataPackage.getPlaceTrigger() || mDataPackage.getDrivingTrigger()) && !Utils.isPremiumActive(getActivity(), mSharedPrefs)){
                AddFragment fragment = this;
                premiumWarningDialog(dialog -> {
                    fragment.mRecyclerViewExpandableItemManager.notifyChildItemChanged(Constants.ADD_GROUPS.PLACE_GROUP, 0);
                    fragment.actionCheckFabOnClick();
                });
            } else if((mDataPackage.getPlaceTrigger() || (mDataPackage.getDrivingTrigger() && (mSharedPrefs.getInt(getActivity().getString(R.string.preference_driving_method), 0) == 2))) && !mDataPackage.getTimeTrigger()){
                batteryWarningDialog();
            } else {
                createProfile();
            }
        }
        else {
            mRecyclerView.smoothScrollToPosition(0);
            RecyclerView.ViewHolder vg = mRecyclerView.findViewHolderForAdapterPosition(0);

            if(vg != null){
                EditMessageViewHolder messageViewHolder = (EditMessageViewHolder) vg;
                messageViewHolder.mEditTextView.requestFocus();
                messageViewHolder.mEditTextView.performClick();
            }
            Toast.makeText(getActivity(), "Please Enter A Reply Message", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The quick-profile flag is cleared before exiting with true, and onAddExit receives the
     * previous screen.
     */
    public void createProfile(){
        if(mDataPackage.getQuickProfile()) mDataPackage.setQuickProfile(false);
        ((HomeActivity) getActivity()).onAddExit(true, mPreviousFragment);
    }


    /**
     * Each trigger is taken from whether its group is expanded. While the tutorial is at or below
     * the WHO step and a profile is being edited, the stored time, place and driving triggers are
     * kept; handleTutorialComplete expands groups from these triggers later.
     */
    public void fixTriggers(HomeGroupData groupData, boolean skipNameAndTime){

        LogUtils.log(TAG, "fixTriggers: ");

        String tutorialPreference = getActivity().getString(R.string.preference_add_tutorial_level);
        int currentLevel = mSharedPrefs.getInt(tutorialPreference, 0);
        boolean tutorialActive = currentLevel <= Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_WHO_TUT;

        if(!skipNameAndTime) groupData.fixNameAndTime(getActivity());

        boolean time = (tutorialActive && mEditProfile && groupData.getTimeTrigger()) || mRecyclerViewExpandableItemManager.isGroupExpanded(Constants.ADD_GROUPS.TIME_GROUP);
        mDataPackage.setTimeTrigger(time);

        if(time) mDataPackage.fixWeekdays();

        // Place also needs a non-empty address. If place is expanded but the address is empty,
        // place becomes false and both address and name are cleared.
        boolean place = (tutorialActive && mEditProfile && groupData.getPlaceTrigger()) || (mRecyclerViewExpandableItemManager.isGroupExpanded(Constants.ADD_GROUPS.PLACE_GROUP) && (groupData.getPlaceAddress().length() > 0));
        mDataPackage.setPlaceTrigger(place);

        if(!place) {
            groupData.setPlaceAddress("");
            groupData.setPlaceName("");
        }
        boolean driving =(tutorialActive && mEditProfile && groupData.getDrivingTrigger()) || mRecyclerViewExpandableItemManager.isGroupExpanded(Constants.ADD_GROUPS.DRIVE_GROUP);
        mDataPackage.setDrivingTrigger(driving);

        // Contacts needs an expanded group and a chosen group id other than -1. A previously on
        // contact trigger that no longer qualifies has its id reset to -1.
        boolean contacts = mRecyclerViewExpandableItemManager.isGroupExpanded(Constants.ADD_GROUPS.CONTACT_GROUP) && (groupData.getContactGroupId() != -1);

        if(groupData.getContactTrigger() && !contacts) groupData.setContactGroupId(-1);
         mDataPackage.setContactTrigger(contacts);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtils.log(TAG, "onActivityResult: " + resultCode + " " + requestCode);
        // Only RESULT_OK is handled, so a cancelled picker leaves the data as it was.
        if (resultCode == Activity.RESULT_OK) {
            if ((requestCode == PICK_IMAGE_REQUEST) && (intent != null) && (intent.getData() != null)) {
                // The Uri to the image that was selected.
                final Uri uri = intent.getData();
                if(mDataPackage != null) {
                    mDataPackage.setAttachedUri(uri);
                    // The image Uri belongs to the message row, so the message group item is
                    // rebound rather than a child row.
                    mRecyclerViewExpandableItemManager.notifyGroupItemChanged(Constants.ADD_GROUPS.MESSAGE_GROUP);
                }
            } else if((requestCode == REQUEST_PLACE_PICKER_ADD) && (intent != null)){
                // The place is read from the picker result and stored, then the place child row is
                // rebound to show it.
                Place place = PlacePicker.getPlace(getActivity(), intent);
                if(mDataPackage != null) {
                    mDataPackage.setPlace(place);
                    getExpandableManager().notifyChildItemChanged(Constants.ADD_GROUPS.PLACE_GROUP, 0);
                }
            }
        }
    }

    public void startPlaceActivity(Intent intent){
        startActivityForResult(intent, REQUEST_PLACE_PICKER_ADD);
    }


    public RecyclerViewExpandableItemManager getExpandableManager(){
        return mRecyclerViewExpandableItemManager;
    }


    /**
     * Returns the attach button in the message row at adapter position 0 when that row is bound;
     * otherwise it returns the coordinator.
     */
    public View getAttachImageContainer(){
        View attachContainer = mCoordinatorLayout;

        RecyclerView.ViewHolder vg = mRecyclerView.findViewHolderForAdapterPosition(0);

        if(vg != null){
            EditMessageViewHolder holder = (EditMessageViewHolder) vg;
            attachContainer = holder.mAttachButton;
        }
        return attachContainer;
    }

    public View getAttachContactContainer(){
        View attachContainer = mCoordinatorLayout;

        // Converts the first child of the contacts group to a flat adapter position, which depends
        // on which groups are currently expanded.
        long packedPosition = RecyclerViewExpandableItemManager.getPackedPositionForChild(Constants.ADD_GROUPS.CONTACT_GROUP,0);

        if(mRecyclerView != null && mRecyclerViewExpandableItemManager != null){

            int flatPosition = mRecyclerViewExpandableItemManager.getFlatPosition(packedPosition);

            RecyclerView.ViewHolder vg = mRecyclerView.findViewHolderForAdapterPosition(flatPosition);
            if(vg != null){
                AddAdapter.ContactChildViewHolder holder = (AddAdapter.ContactChildViewHolder) vg;
                attachContainer = holder.mChooseContactsButton;
            }
        }
        return attachContainer;
    }

    public void changeParentFragment(String parentFragment){
        mPreviousFragment = parentFragment;
    }


    /**
     * Returns null unless the current-fragment preference is "add". -1 targets the confirm bar, 0
     * the message field, and 1 or 3 the whole row; any other position gives null. The list is
     * scrolled to the requested position either way. Callers treat null as the end of the
     * tutorial.
     */
    public View getShowcaseTargetView(Context context, int position){


        boolean onAddFragment = mSharedPrefs.getString(context.getString(R.string.preference_current_fragment), "").equals("add");

        View targetView = null;

        if(onAddFragment) {
            if (position == -1) targetView = mConfirmBar;
            else if (mRecyclerView != null) {
                if (position == 0) {
                    RecyclerView.ViewHolder vg = mRecyclerView.findViewHolderForAdapterPosition(0);
                    if (vg != null)
                        targetView = vg.itemView.findViewById(R.id.edit_reply_message);
                } else if (position == 3) {
                    RecyclerView.ViewHolder vg = mRecyclerView.findViewHolderForAdapterPosition(3);
                    if (vg != null) targetView = vg.itemView;
                } else if (position == 1) {
                    RecyclerView.ViewHolder vg = mRecyclerView.findViewHolderForAdapterPosition(1);
                    if (vg != null) targetView = vg.itemView;
                }

                mRecyclerView.scrollToPosition(position);
            }
        }

        return targetView;
    }

    public void tutorialWhatShowcase(final Context context){
        // With no target, the tutorial is ended instead of waiting on a step that cannot show.
        View targetView = getShowcaseTargetView(context, 0);

        if(targetView != null){
            mProfileNameContainer.setVisibility(View.GONE);
            new MaterialIntroView.Builder(getActivity())
                    .enableDotAnimation(true)
                    .enableIcon(false)
                    .setTargetPadding(36)
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.ALL)
                    .enableFadeAnimation(true)
                    .performClick(false)
                    .setInfoText(getString(R.string.add_tutorial_what))
                    .setShape(ShapeType.RECTANGLE)
                    .setTarget(targetView)
                    .setInfoTextSize(24)
                    .setUsageId("ADD_WHAT_SHOWCASE")
                    .setListener(new MaterialIntroListener() {
                        @Override
                        public void onUserClicked(String materialIntroViewId) {
                            // commit writes the next level before the following step is scheduled,
                            // so the saved level already matches the step being shown.
                            mSharedPrefs.edit().putInt(context.getString(R.string.preference_add_tutorial_level), Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_WHO_TUT).commit();
                            displayTutorial(context, Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_WHO_TUT);
                        }
                    })
                    .show();
        } else handleTutorialComplete();
    }


    public void tutorialWhoShowcase(final Context context){
        View targetView = getShowcaseTargetView(context, 1);

        if(targetView != null){
            mProfileNameContainer.setVisibility(View.GONE);
            new MaterialIntroView.Builder(getActivity())
                    .enableDotAnimation(true)
                    .enableIcon(false)
                    .setTargetPadding(24)
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.ALL)
                    .enableFadeAnimation(true)
                    .performClick(false)
                    .setInfoText(getString(R.string.add_tutorial_who))
                    .setShape(ShapeType.RECTANGLE)
                    .setTarget(targetView)
                    .setInfoTextSize(24)
                    .setUsageId("ADD_WHO_SHOWCASE")
                    .setListener(new MaterialIntroListener() {
                        @Override
                        public void onUserClicked(String materialIntroViewId) {

                            mSharedPrefs.edit().putInt(context.getString(R.string.preference_add_tutorial_level), Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_WHEN_TUT).commit();
                            displayTutorial(context, Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_WHEN_TUT);
                        }
                    })
                    .show();
        } else handleTutorialComplete();

    }


    public void tutorialWhenShowcase(final Context context){

        // Targets adapter position 3, after displayTutorial has scrolled to 4 so that row is on
        // screen.
        View targetView = getShowcaseTargetView(context, 3);

        if(targetView != null){
            mProfileNameContainer.setVisibility(View.GONE);
            new MaterialIntroView.Builder(getActivity())
                    .enableDotAnimation(true)
                    .enableIcon(false)
                    .setTargetPadding(Math.round(getResources().getDimension(R.dimen.list_add_item_height)) + 16)
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.ALL)
                    .enableFadeAnimation(true)
                    .performClick(false)
                    .setInfoText(getString(R.string.add_tutorial_when))
                    .setShape(ShapeType.RECTANGLE)
                    .setTarget(targetView)
                    .setInfoTextSize(24)
                    .setUsageId("ADD_WHEN_SHOWCASE")
                    .setListener(new MaterialIntroListener() {
                        @Override
                        public void onUserClicked(String materialIntroViewId) {

                            mSharedPrefs.edit().putInt(context.getString(R.string.preference_add_tutorial_level), Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_CREATE_TUT).commit();
                            displayTutorial(context, Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_CREATE_TUT);
                        }
                    })
                    .show();
        } else handleTutorialComplete();
    }


    public void tutorialCreateShowcase(final Context context){

        // Groups and the name row are restored and the level is marked complete before the last
        // showcase. This step has no listener, so nothing follows it.
        handleTutorialComplete();

        View targetView = getShowcaseTargetView(context, -1);

        if(targetView != null) {
            new MaterialIntroView.Builder(getActivity())
                    .enableDotAnimation(true)
                    .enableIcon(false)
                    .setTargetPadding(24)
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.ALL)
                    .enableFadeAnimation(true)
                    .performClick(false)
                    .setInfoText("After entering a reply message, please tap here to create your reply profile")
                    .setShape(ShapeType.RECTANGLE)
                    .setTarget(targetView)
                    .setInfoTextSize(24)
                    .setUsageId("ADD_CREATE_SHOWCASE")
                    .show();

            mSharedPrefs.edit().putInt(getString(R.string.preference_add_tutorial_level), Constants.ADD_TUTORIAL_LEVELS.ADD_TUT_COMPLETE).apply();
        } else handleTutorialComplete();

    }


    /**
     * Scrolls to the step's row (positions 0, 2, 4 or 0 for what, who, when and create) and
     * freezes layout. After 500 ms it unfreezes and runs the matching showcase, so the target row
     * is laid out when it is looked up.
     */
    public void displayTutorial(final Context context, int step){

        mProfileNameContainer.setVisibility(View.GONE);
        final int currentStep = step;
        final AddFragment fragment = this;

        if(mRecyclerView != null){
            if(step == Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_WHAT_TUT) mRecyclerView.scrollToPosition(0);
            else if(step == Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_WHEN_TUT) mRecyclerView.scrollToPosition(4);
            else if (step == Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_WHO_TUT) mRecyclerView.scrollToPosition(2);
            else if(step ==Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_CREATE_TUT) mRecyclerView.scrollToPosition(0);

            mRecyclerView.setLayoutFrozen(true);

        }

        new Handler().postDelayed(() -> {


            // mRecyclerView is checked again, since onDestroyView may have cleared it during the
            // delay.
            if(fragment.mRecyclerView != null) fragment.mRecyclerView.setLayoutFrozen(false);

            if(currentStep == Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_WHAT_TUT) fragment.tutorialWhatShowcase(context);
            else if(currentStep == Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_WHEN_TUT) fragment.tutorialWhenShowcase(context);
            else if (currentStep == Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_WHO_TUT) fragment.tutorialWhoShowcase(context);
            else if(currentStep == Constants.ADD_TUTORIAL_LEVELS.ADD_NEEDS_CREATE_TUT) fragment.tutorialCreateShowcase(context);

        }, 500);

    }

    /**
     * Shows the name row again, expands each group whose trigger is set in the data, and rebinds
     * all rows. It then stores the complete level, but only while the fragment is attached.
     */
    public void handleTutorialComplete(){
        mProfileNameContainer.setVisibility(View.VISIBLE);

        if(mRecyclerViewExpandableItemManager != null){
            if(mDataPackage.getTimeTrigger()) mRecyclerViewExpandableItemManager.expandGroup(Constants.ADD_GROUPS.TIME_GROUP);
            if(mDataPackage.getPlaceTrigger()) mRecyclerViewExpandableItemManager.expandGroup(Constants.ADD_GROUPS.PLACE_GROUP);
            if(mDataPackage.getDrivingTrigger()) mRecyclerViewExpandableItemManager.expandGroup(Constants.ADD_GROUPS.DRIVE_GROUP);
            if(mDataPackage.getContactTrigger()) mRecyclerViewExpandableItemManager.expandGroup(Constants.ADD_GROUPS.CONTACT_GROUP);
        }

        if(mAddAdapter != null) mAddAdapter.notifyDataSetChanged();

        if(getActivity() != null) mSharedPrefs.edit().putInt(getActivity().getString(R.string.preference_add_tutorial_level), Constants.ADD_TUTORIAL_LEVELS.ADD_TUT_COMPLETE).apply();
    }

}
