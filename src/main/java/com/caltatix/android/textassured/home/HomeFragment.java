/*
 * Runs the home screen of an auto-reply app: a list of reply profiles shown as expandable groups,
 * a main on/off switch for the reply service and a tappable status bar. onViewCreated binds views
 * and builds a RecyclerView whose adapter is wrapped first by the expandable-item manager and then
 * by the drag-and-drop manager, so positions from the RecyclerView are flat positions that must be
 * turned into group/child positions. onResume registers a local broadcast receiver, commits any
 * profile package staged in the activity's data provider and reopens a quick-setting dialog that
 * was open before recreation. Service, alarm, location and driving broadcasts then refresh the
 * switch, the status text and the affected rows. Row clicks come through the adapter's event
 * listener and lead to add, edit, duplicate, delete, reorder and quick-profile actions, while
 * first-use tutorials are chained through shared-preference flags.
 */
package com.caltatix.android.textassured.home;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.ContactGroupData;
import com.caltatix.android.textassured.common.data.HomeDataProvider;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.settings.LogUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.kyleduo.switchbutton.SwitchButton;
import com.rey.material.widget.LinearLayout;
import com.rey.material.widget.TextView;

import io.codetail.animation.ViewAnimationUtils;

/**
 * Serves as its own listener for group expand/collapse, the main switch and the status bar click,
 * so all of those callbacks work on the fields below. Every path that reaches the host activity
 * casts it to HomeActivity, so this fragment only works inside that activity.
 */
public class HomeFragment extends Fragment implements RecyclerViewExpandableItemManager.OnGroupCollapseListener, RecyclerViewExpandableItemManager.OnGroupExpandListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Bundle key for the expandable manager's Parcelable state; onSaveInstanceState writes it and
     * setupAdvancedRecyclerView reads it back, so expanded and collapsed groups survive
     * recreation.
     */
    private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager";

    private View mRootView;
    private Toolbar mToolbar;
    private ImageView mHeaderImage;
    private SharedPreferences mSharedPrefs;
    private SwitchButton mMainSwitch;
    /**
     * The three list managers are created in setupAdvancedRecyclerView, then released and set to
     * null in onDestroyView; anything that can run after the view is gone has to allow for null
     * here, as notifyGroupItemChanged does.
     */
    private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerView mRecyclerView;
    private AppBarLayout mAppBarLayout;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * mAdapter is the plain adapter that holds the group logic, while mWrappedAdapter is the outer
     * wrapper the RecyclerView actually sees, so adapter positions from the RecyclerView are flat
     * positions across groups and visible children.
     */
    private HomeAdapter mAdapter;
    private RecyclerView.Adapter mWrappedAdapter;
    private LinearLayout mHomeStatusBar;
    private TextView mHomeStatusTitle;
    /**
     * Holds the drag-mode snackbar or the duplicate notice; disableDragMode dismisses whichever
     * one is held and clears the field.
     */
    private Snackbar mSnackbar;
    /**
     * Divider built once in setupAdvancedRecyclerView; updateStatusBar removes it every time and
     * adds it back only while the list still needs a first profile.
     */
    private RecyclerView.ItemDecoration mItemDecoration;
    private LocalBroadcastReceiver mLocalBroadcastReceiver;
    private HomeDialogHelper mDialogHelper;
    /**
     * -1 means no quick dialog is open; otherwise it holds the dialog type recorded by
     * onQuickClick. It is saved under "home dialog save" so onResume can reopen the same dialog
     * after the fragment is recreated, and clearDialogShown resets it.
     */
    private int mDialogTypeShown = -1;
    /**
     * Restored from the bundle; when true, onResume asks the dialog helper to rebuild its image
     * gallery after reopening a quick dialog.
     */
    boolean mDialogGalleryShown = false;


    private static String TAG = "HomeFragment";
    /**
     * Kept so showToast can cancel the previous toast before showing a new one, which stops
     * repeated taps from queueing toasts.
     */
    private Toast mToast;

    /**
     * Takes no arguments, so it needs no argument bundle.
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_home_coord, container, false);
        bindViews(viewGroup);
        // Without this flag onCreateOptionsMenu is never called and the help action view is never
        // built.
        setHasOptionsMenu(true); // show help dialog option
        return viewGroup;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.log(TAG, "onViewCreated: ");
        // Nearly every method below reads mSharedPrefs, and they rely on it being set here because
        // onViewCreated always runs before onResume.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mLocalBroadcastReceiver = new LocalBroadcastReceiver();
        // A tap on the status bar goes to onClick, which flips the main switch as if it had been
        // tapped.
        mHomeStatusBar.setOnClickListener(this);

        // Created before the saved-state check because onSaveInstanceState asks the helper whether
        // its gallery is visible.
        mDialogHelper = new HomeDialogHelper((HomeActivity) getActivity(), this);
        // If the keys are absent the defaults -1 and false apply, and onResume then skips
        // reopening a dialog.
        if (savedInstanceState!=null) {
            mDialogTypeShown = savedInstanceState.getInt("home dialog save", -1); // type of quick dialog that was shown
            mDialogGalleryShown = savedInstanceState.getBoolean("home dialog gallery save", false);
        }


        // Glide loads the header drawable, shows a half-size thumbnail first and lets its
        // automatic disk cache strategy decide what to store.
        Glide.with(getContext())
                .load(R.drawable.ic_launcher_xxx5)
                .thumbnail(0.5f)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .into(mHeaderImage);

        // This has to run here and not in onCreateView, because setupAdvancedRecyclerView finds
        // the list through getView(), which returns null until onCreateView has returned.
        setupAdvancedRecyclerView(savedInstanceState);

    }

    /**
     * Store all the views for the onViewCreated lifecycle of the fragment
     */
    public void bindViews(ViewGroup viewGroup) {
        // mRootView is the anchor for every Snackbar.make call in this class.
        mRootView = viewGroup;
        mHeaderImage = ((ImageView) viewGroup.findViewById(R.id.header_image));
        mToolbar = (Toolbar) viewGroup.findViewById(R.id.home_toolbar);
        mAppBarLayout = (AppBarLayout) viewGroup.findViewById(R.id.home_app_bar_layout);
        mMainSwitch = (SwitchButton) viewGroup.findViewById(R.id.main_switch);
        mHomeStatusTitle = (TextView) viewGroup.findViewById(R.id.home_status_title);
        mHomeStatusBar = (LinearLayout) viewGroup.findViewById(R.id.home_status_bar);
    }

    /**
     * Initialize an advanced recycler view with expandable/touch feedback manager.
     * @param savedInstanceState
     */
    public void setupAdvancedRecyclerView(Bundle savedInstanceState) {

        // Looked up through getView(), which is why the caller has to run after onCreateView.
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.home_recycler_view);

        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        mLayoutManager = layoutManager;

        // On first creation the state is null and the manager starts with its own default state;
        // after recreation the stored state brings back which groups were expanded.
        Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER) : null;
        mRecyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(eimSavedState);
        mRecyclerViewExpandableItemManager.setOnGroupExpandListener(this);
        mRecyclerViewExpandableItemManager.setOnGroupCollapseListener(this);

        // touch guard manager  (this class is required to suppress scrolling while swipe-dismiss animation is running)
        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        // drag & drop manager
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // The shadow resource is cast to NinePatchDrawable, so it must stay a nine-patch image or
        // the cast throws ClassCastException.
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));
        // Dragging normally starts only on a long press; enableDragMode turns on start-on-touch,
        // and disableDragMode turns it off again.
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        mRecyclerViewDragDropManager.setInitiateOnTouch(false);

        // adapter
        mAdapter = new HomeAdapter(mRecyclerViewExpandableItemManager, (HomeActivity) getActivity());
        // Every click inside a row reaches handleOnItemViewClick, and changes in the adapter's
        // empty state refresh the status bar and switch through handleOnEmptyChanged.
        mAdapter.setEventListener(new HomeAdapter.EventListener() {
            @Override
            public void onItemViewClicked(View v) {
                handleOnItemViewClick(v);
            }

            @Override
            public void onEmptyChanged() {
                handleOnEmptyChanged();
            }
        });

        // The drag-and-drop wrapper wraps the expandable wrapper, so the adapter set on the
        // RecyclerView is the drag-and-drop one, and releasing it in onDestroyView must go through
        // WrapperAdapterUtils.releaseAll to unwrap every layer.
        mWrappedAdapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(mAdapter);
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mWrappedAdapter);

        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        // Turning off change animations lets the frequent notifyItemChanged calls from broadcasts
        // rebind rows in place without a cross-fade.
        animator.setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);
        mRecyclerView.setHasFixedSize(false);

        // additional decorations
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Elevation shadows only exist from Lollipop on, so older devices get a drawable
            // shadow decoration.
            mRecyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));
        }
        // The divider is only created here and not added; whether it is shown is decided each time
        // in updateStatusBar.
        mItemDecoration = new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true);

        // NOTE:
        // The initialization order is very important! This order determines the priority of touch event handling.
        //
        // priority: TouchActionGuard > DragAndDrop
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        // The expandable manager is attached last, after the touch guard and drag managers,
        // matching the priority order noted above.
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);
        // Once all managers are attached, the adapter's empty state is checked for the first time.
        mRecyclerViewExpandableItemManager.attachRecyclerView(mRecyclerView);

        // handle adapter empty
        mAdapter.handleEmpty();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones read in onViewCreated; the gallery flag is
        // taken live from the helper rather than from mDialogGalleryShown.
        super.onSaveInstanceState(outState);
        LogUtils.log(TAG, "onSaveInstanceState: "+mDialogTypeShown);

        outState.putInt("home dialog save",mDialogTypeShown);
        outState.putBoolean("home dialog gallery save", mDialogHelper.getDialogGalleryVisible());
        // Saving can happen after onDestroyView has set the manager to null, so the expansion
        // state is only stored while it still exists.
        if (mRecyclerViewExpandableItemManager != null) {
            outState.putParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER, mRecyclerViewExpandableItemManager.getSavedState());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help item uses an action view with its own click listener, so this branch only
        // covers the item when it is selected as a plain menu item.
        if (item.getItemId() == R.id.action_help) {
            ((HomeActivity) getActivity()).onShowHelpDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts only update the screen while
        // the fragment is resumed; anything missed while paused is made up by the
        // onServiceActiveChanged call below.
        registerLocalReceiver();
        // Passing false means that, if a staged package is committed, all groups are collapsed
        // first.
        checkCommitDataPackage(false);

        // setup toolbar
        HomeActivity activity = (HomeActivity) getActivity();
        // getActivity() can be null during teardown, so the toolbar and service status are only
        // synced when it is attached.
        if (activity!=null) {
            activity.setNavMenuSelection(R.id.nav_home);
            activity.setNavToolbar(mToolbar, "TextAssured");
            // Syncs the switch, status text and trigger rows with the real service state on each
            // resume, since state changes while paused were not received.
            onServiceActiveChanged(activity, ((HomeActivity) getActivity()).isServiceRunning());
        }

        // check if camera brought us here (need uri thumbnail)
        Uri chosenImageUri = null;
        // Runs only when a quick dialog was open: the image URI the activity got from the camera,
        // if any, is attached to the staged package. If the helper's dialog is still showing, it
        // is re-attached as is; if the dialog was lost to recreation, it is rebuilt below.
        if (mDialogTypeShown != -1) {
            chosenImageUri = ((HomeActivity) getActivity()).getChosenCameraImageUri();
            if (chosenImageUri != null && getDataProvider().getDataPackage() != null)
                getDataProvider().getDataPackage().setAttachedUri(chosenImageUri);
        }

        // check for any dialogs shown
        if (chosenImageUri!=null && mDialogHelper.isDialogShown()) {
            // Use at current dialog state after photo gallery --> camera
            mDialogHelper.onAttachToDialog();
        }
        else if (mDialogTypeShown != -1 && !mDialogHelper.isDialogShown()) {
            // Recreation can also lose the staged package, so a fresh quick profile at position -1
            // is staged, giving the reopened dialog something to edit.
            if (getDataProvider().getDataPackage()==null) { // quick setting was set
                HomeGroupData quickProfile = new HomeGroupData();
                quickProfile.setQuickProfile(true);
                quickProfile.setAttachedUri(chosenImageUri);
                getDataProvider().setDataPackage(quickProfile, -1);
            }

            // Reopening passes true, while the first opening from a quick button passes false; a
            // type that matches none of the cases reopens nothing.
            switch(mDialogTypeShown) {
                case Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_TIME:
                    mDialogHelper.onShowQuickTime(true);
                    break;
                case Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_PLACE:
                    mDialogHelper.onShowQuickLocation(true);
                    break;
                case Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_DRIVING:
                    mDialogHelper.onShowQuickDriving(true);
                    break;
            }

            // Rebuilds the dialog's image gallery only if it was visible when state was saved.
            if (mDialogGalleryShown) {
                mDialogHelper.setupImages();
            }
        }

        // check to show changelog dialog
        String versionName = mSharedPrefs.getString("changelog version", "0");
        // The changelog shows once for each value of the stored version string: a fresh install
        // reads the default "0", differs from "1.0.05", shows it and stores "1.0.05", so later
        // resumes skip it. It is also skipped while another dialog is open, and in that case the
        // string is not stored, so it is tried again on the next resume.
        if (!mDialogHelper.isDialogShown() && !versionName.equals("1.0.05")) {
            mDialogHelper.onShowChangelogDialog();
            mSharedPrefs.edit().putString("changelog version", "1.0.05").apply();
        }

        // handle empty adapters
        if (mAdapter!=null)
            mAdapter.handleEmpty();
        else
            handleOnEmptyChanged();
    }

    /**
     * Consumes a profile package staged in the data provider, but only when the provider's commit
     * flag is set. An unstable position other than -1 means an existing group at that position was
     * edited and is replaced; -1 means a new profile, which is inserted at HEADER_GROUP_NUM,
     * scrolled to and expanded. The package is cleared at the end so the next resume does not
     * commit it twice.
     */
    public void checkCommitDataPackage(boolean onCreate) {
        // check for a data package waiting to be committed
        HomeGroupData dataPackage = getDataProvider().getDataPackage();
        boolean commit = getDataProvider().getCommitDataPackage();
        if (dataPackage != null && commit) {
            // Example: editing the group at position 6 stages a package with 6, so isAddingOne is
            // true and onEditGroupItem replaces group 6; a new profile carries -1 and goes down
            // the insert branch.
            int pos = dataPackage.getUnstablePosition();
            boolean isAddingOne = pos != -1;

            // With onCreate true the collapse is skipped; every other commit collapses all groups
            // first.
            if (!onCreate)
                mRecyclerViewExpandableItemManager.collapseAll();
            // Drag mode is switched off first so that the inserted or edited group is shown as a
            // normal row.
            disableDragMode();
            if (isAddingOne) {
                mAdapter.onEditGroupItem(dataPackage, pos);
            }
            else {
                // get new position
                dataPackage.setUnstableGroupPosition(Constants.HOME_GROUPS.HEADER_GROUP_NUM);
                // The unstable position is set before insertion, so the package records where it
                // now sits in the list.
                mAdapter.onAddGroupItem(dataPackage, Constants.HOME_GROUPS.HEADER_GROUP_NUM);

                // Because the groups were collapsed (unless onCreate is true), the new group's
                // flat position equals its group position. Passing fromUser true to onGroupExpand
                // also collapses the app bar and scrolls the group into view.
                mRecyclerView.scrollToPosition(Constants.HOME_GROUPS.HEADER_GROUP_NUM);
                onGroupExpand(Constants.HOME_GROUPS.HEADER_GROUP_NUM, true, null);

                // show tutorial, only once!
                String tutorialPrefsKey = getString(R.string.preference_home_tutorial);
                // The tutorial key defaults to true and is set to false right after the showcase
                // starts, so it runs once per install.
                if (mSharedPrefs.getBoolean(tutorialPrefsKey, true)) {
                    tutorialShowcaseOne();
                    mSharedPrefs.edit().putBoolean(tutorialPrefsKey, false).apply();
                }

                // Marks that a profile exists; the quick time, location and driving buttons check
                // this flag before doing anything.
                mSharedPrefs.edit().putBoolean(getString(R.string.preference_has_created_profile), true).apply();

                boolean openedHelpDialog = mSharedPrefs.getBoolean(getString(R.string.preference_has_opened_help), false);

                // The second-profile prompt runs on every commit except one made with onCreate
                // true before the help action has been opened.
                if (!onCreate || openedHelpDialog) { // don't continue tutorial prompt if first opening after new install
                    checkTutorialSecondProfile();
                }
            }
            // Clearing here stops a later resume from inserting or replacing the same package
            // again.
            getDataProvider().clearDataPackage();

        }
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, pairing with the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Each manager is released and set to null so later callbacks find null and skip work
        // through the checks in notifyGroupItemChanged and notifyChildItemChanged.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mRecyclerViewTouchActionGuardManager != null) {
            mRecyclerViewTouchActionGuardManager.release();
            mRecyclerViewTouchActionGuardManager = null;
        }

        if (mRecyclerViewExpandableItemManager != null) {
            mRecyclerViewExpandableItemManager.release();
            mRecyclerViewExpandableItemManager = null;
        }

        // The animator and adapter are detached before the wrappers are released, so the
        // RecyclerView no longer points at wrappers that are being torn down.
        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;

        ((HomeActivity) getActivity()).setNavToolbar(null, "TextAssured");
        // The dismiss listener is cleared first, so dismissing the dialog here does not run
        // dismiss callbacks against a fragment whose view is being destroyed.
        mDialogHelper.clearDismissListener();
        mDialogHelper.dismissDialog();
        super.onDestroyView();
    }

    @Override
    public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) {
        // Collapsing any group hides the adapter's open child settings panel.
        mAdapter.hideChildSettings();
    }

    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        mAdapter.hideChildSettings();
        // Only expansions with fromUser true collapse the app bar and scroll the group into view;
        // the commit and duplicate paths pass true on purpose to get the same behaviour.
        if (fromUser) {
            mAppBarLayout.setExpanded(false, true);
            // The group row is kept at least one list item high when scrolling.
            int headerMinHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_height);
            float density = getActivity().getResources().getDisplayMetrics().density;
            // 32 dp turned into pixels: at density 2.0 the offset is 64 px, used as both the top
            // and the bottom margin in scrollToGroup.
            int offset = (int) (density * 32);

            mRecyclerViewExpandableItemManager.scrollToGroup(groupPosition, headerMinHeight, offset, offset);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items already in the menu, so the help action is not added
        // twice when the menu is rebuilt.
        menu.clear();
        inflater.inflate(R.menu.menu_help, menu);

        // Extract the action-view from the menu item
        ImageButton imageButton = (ImageButton) menu.findItem(R.id.action_help).getActionView();
        // The action view of action_help is cast to ImageButton, so the menu resource must supply
        // an ImageButton as that item's action view.
        imageButton.setImageResource(R.drawable.baseline_help_white_36);
        imageButton.setBackgroundResource(R.color.colorTransparent);
        // These paddings are raw pixels, not dp, so the button looks smaller on dense screens.
        imageButton.setPadding(24, 8, 24, 8);

        // Handle the click just like a normal button
        imageButton.setClickable(true);


        // Add the ripple effect to the button
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's selectableItemBackground and replaces the transparent background
        // set above with it, which gives the button ripple feedback.
        this.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        imageButton.setBackgroundResource(typedValue.resourceId);

        // Now handle the click on the button
        imageButton.setOnClickListener(new View.OnClickListener() {
            // A custom action view takes the clicks itself, so onOptionsItemSelected is not called
            // for it and the help dialog has to be opened here.
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).onShowHelpDialog();
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {

        // Any toggle of the main switch ends drag mode before the service is started or stopped.
        if (mAdapter!=null && mAdapter.getDragMode()) { // check if we're in drag mode, click means turn off!
            disableDragMode();
        }

        // Turning on may start a permission request; until the permissions are granted the switch
        // is reset to off, and once they are, onRequestPermissionsResult calls toggleService(true)
        // again.
        toggleService(checked);
        if (!Utils.hasPermissions(getActivity(), Utils.getServicePerms()))
            button.setChecked(false);
    }

    @Override
    public void onClick(View v) {
        // The switch is disabled while there is no profile and the service is off, so a status bar
        // tap then only shows a hint. Otherwise flipping the switch runs onCheckedChanged through
        // the listener set in updateStatusBar.
        if (mMainSwitch.isEnabled())
            mMainSwitch.setChecked(!mMainSwitch.isChecked());
        else
            showToast("Please Create A Reply Profile");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.log(TAG, "onResetHeaderGroup: "+requestCode+" "+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry data are handled; a place picker result is passed to
        // the dialog helper to update its location.
        if (resultCode == Activity.RESULT_OK && data!=null) {
            switch (requestCode) {
                case Constants.REQUESTS.PLACE_PICKER_REQUEST:
                    Place place = PlacePicker.getPlace(getActivity(), data);
                    mDialogHelper.changeDialogPlace(place);
                    break;
                default:
                    break;
            }
        }
    }


    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Resets to -1 so the next onResume does not reopen a quick dialog.
     */
    public void clearDialogShown() {
        mDialogTypeShown = -1;
    }

    /**
     * Reached from the adapter when its empty state changes; it redraws the switch and status bar
     * using the current service state.
     */
    public void handleOnEmptyChanged() {
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity!=null) {
            boolean isServiceActive = activity.isServiceRunning();
            updateStatusBar(activity, isServiceActive);
        }
    }

    /**
     * Returns null while the fragment is detached; updateStatusBar and isDataProviderPositionSafe
     * check for this, other callers assume an attached activity.
     */
    public HomeDataProvider getDataProvider() {
        return ((HomeActivity) getActivity()) == null ? null : ((HomeActivity) getActivity()).getHomeDataProvider();
    }

    /**
     * The actions are plain strings, so senders have to use exactly these strings or the
     * broadcasts never arrive here.
     */
    public void registerLocalReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("alarm broadcast action");
        intentFilter.addAction("service active changed action");
        intentFilter.addAction("location broadcast action");
        intentFilter.addAction("service stopped");
        intentFilter.addAction("service locating");
        intentFilter.addAction("service initialized");
        intentFilter.addAction("IS_DRIVING_CHANGED_ACTION");
        // Local broadcasts stay inside this app's process, and this registration is undone in
        // onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalBroadcastReceiver,
                intentFilter);
    }

    /**
     * Sends each received action to the matching fragment handler; unknown actions are ignored.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A switch on a null String throws NullPointerException, so a missing action becomes
            // "" and falls through to the default case.
            if (action == null)
                action = "";
            switch (action) {
                case "location broadcast action":
                    HomeFragment.this.onLocationBroadcastReceived(false);
                    break;
                case "alarm broadcast action":
                    HomeFragment.this.onAlarmBroadcastReceived(intent);
                    break;
                case "service active changed action":
                    // This action always means the service is now active; the stopped action
                    // reaches onServiceActiveChanged with false through onServiceStopped.
                    HomeFragment.this.onServiceActiveChanged(context, true);
                    break;
                case "service locating":
                    HomeFragment.this.onLocationBroadcastReceived(true);
                    break;
                case "service stopped":
                    HomeFragment.this.onServiceStopped(context, intent);
                    break;
                case "service initialized":
                    HomeFragment.this.onServiceInitialized(context);
                    break;
                case "IS_DRIVING_CHANGED_ACTION":
                    HomeFragment.this.onDrivingChanged();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets the flag so a later recreation does not rebuild the dialog's gallery.
     */
    public void clearDialogGalleryShown() {
        mDialogGalleryShown=false;
    }

    /**
     * Dispatches on the id of the clicked view; any id not listed is treated as a click on the row
     * itself and goes to onItemViewClick.
     */
    public void handleOnItemViewClick(View v) {
        switch (v.getId()) {
            case R.id.create_profile:
                actionAddProfileOnClick(v);
                break;
            case R.id.drag_button:
                handleDragModeClick();
                break;
            case R.id.quick_time:
                onQuickTimeClick();
                break;
            case R.id.quick_location:
                onQuickLocationClick();
                break;
            case R.id.quick_driving:
                onQuickDrivingClick();
                break;
            case R.id.group_edit:
                handleOnEditButtonClicked(v);
                break;
            case R.id.group_info:
                handleOnProfileInfoClicked(v);
                break;
            case R.id.group_copy:
                handleOnDuplicateButtonClicked(v);
                break;
            case R.id.group_delete:
                handleOnDeleteButtonClicked(v);
                break;
            default: //R.layout.group_item
                onItemViewClick(v);
                break;

        }
    }

    /**
     * Common start of every quick action: it stages a new quick profile at position -1, records
     * the dialog type so a recreation can reopen it, and disables the header buttons while the
     * dialog is up.
     */
    public void onQuickClick(int type) {
        mAdapter.hideChildSettings();
        HomeGroupData pkg = new HomeGroupData();
        pkg.setQuickProfile(true);
        getDataProvider().setDataPackage(pkg, -1);
        mDialogTypeShown = type;
        toggleHeaderGroupButtons(false);
    }

    public void onQuickTimeClick() {
        // Quick actions are only allowed once the created-profile flag has been set by a commit or
        // by fixTutorialForOldUsers; otherwise a snackbar explains why.
        boolean allowQuickSettings = mSharedPrefs.getBoolean(getString(R.string.preference_has_created_profile), false);
        if (allowQuickSettings) {
            onQuickClick(Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_TIME);
            mDialogHelper.onShowQuickTime(false);
            return;
        }
        Snackbar.make(mRootView, "Please Create A Custom Profile Before You Try That", Snackbar.LENGTH_LONG).show();
    }

    public void onQuickDrivingClick() {
        boolean allowQuickSettings = mSharedPrefs.getBoolean(getString(R.string.preference_has_created_profile), false);
        if (allowQuickSettings) {
            onQuickClick(Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_DRIVING);
            mDialogHelper.onShowQuickDriving(false);
            return;
        }
        Snackbar.make(mRootView, "Please Create A Custom Profile Before You Try That", Snackbar.LENGTH_LONG).show();
    }

    public void onQuickLocationClick() {
        boolean allowQuickSettings = mSharedPrefs.getBoolean(getString(R.string.preference_has_created_profile), false);
        if (allowQuickSettings) {
            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            // When the location permissions are not yet granted, checkRequestPerms returns false
            // and nothing opens now; onRequestPermissionsResult runs the same two steps under
            // PERMISSION_QUICK_LOCATION once they are granted.
            boolean success = Utils.checkRequestPerms(getActivity(), perms, R.string.rationale_quick_location, Constants.PERMISSION_REQUESTS.PERMISSION_QUICK_LOCATION, this);
            if (success) {
                onQuickClick(Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_PLACE);
                mDialogHelper.onShowQuickLocation(false);
            }
        }
        else {
            Snackbar.make(mRootView, "Please Create A Custom Profile Before You Try That", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each request code carries on the action that asked for the permission, and only when
        // handlePermResult reports success; unknown codes are ignored.
        switch (requestCode) {
            case Constants.PERMISSION_REQUESTS.PERMISSION_START_SERVICE: // start service
                if (Utils.handlePermResult(getActivity(), grantResults)) {
                    toggleService(true);
                }
                break;
            case Constants.PERMISSION_REQUESTS.PERMISSION_QUICK_LOCATION: // quick location
                if (Utils.handlePermResult(getActivity(), grantResults)) {
                    onQuickClick(Constants.HOME_DIALOG_TYPES.DIALOG_TYPE_PLACE);
                    mDialogHelper.onShowQuickLocation(false);
                }
                break;
            case Constants.PERMISSION_REQUESTS.PERMISSION_ACTIVATE_QUICK_PROFILE:
                // The quick-profile confirmation only proceeds if its dialog is still open when
                // the result arrives.
                if (Utils.handlePermResult(getActivity(), grantResults) && mDialogHelper.isDialogShown()) {
                    mDialogHelper.handleConfirmButtonClick();
                }
                break;
            case Constants.PERMISSION_REQUESTS.PERMISSION_REPLY_CALLS_HOME:
                if (Utils.handlePermResult(getActivity(), grantResults) && mDialogHelper != null && mDialogHelper.isDialogShown()) {
                    mDialogHelper.handleCallPermissionGranted();
                }
                break;

        }
    }

    /**
     * Starting the service is permission-gated and may finish later through
     * onRequestPermissionsResult; stopping needs no permission.
     */
    public void toggleService(boolean isServiceActive) {
        if (isServiceActive) {
            String[] perms = Utils.getServicePerms();
            boolean success = Utils.checkRequestPerms(getActivity(), perms, R.string.rationale_start_service, Constants.PERMISSION_REQUESTS.PERMISSION_START_SERVICE, this);
            if (success) {
                ((HomeActivity) getActivity()).startSmsService();
                // The call-permission warning is held back until the help action has been opened,
                // so it does not break into the first-run tutorial.
                if ((mSharedPrefs.getBoolean(getString(R.string.preference_has_opened_help), false))) { // not on install tutorial
                    mDialogHelper.checkCallPermWarningDialog();
                }

            }
        } else {
            ((HomeActivity) getActivity()).stopSmsService();
        }
    }

    /**
     * Turns the clicked view into its row's flat adapter position, then into group and child
     * positions. Child 0 opens the group's settings, and the other children are matched against
     * the package's time, place, driving and contacts child positions to show an information
     * snackbar.
     */
    public void onItemViewClick(View v) {
        View itemView = RecyclerViewAdapterUtils.getParentViewHolderItemView(v);
        // NO_POSITION comes back while the row is being laid out or removed, and the click is
        // ignored.
        int flatPosition = mRecyclerView.getChildAdapterPosition(itemView);
        if (flatPosition == RecyclerView.NO_POSITION) {
            return;
        }

        // The expandable position packs group and child together; a group row unpacks to a child
        // of NO_POSITION.
        long expandablePosition = mRecyclerViewExpandableItemManager.getExpandablePosition(flatPosition);
        int groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(expandablePosition);
        int childPosition = RecyclerViewExpandableItemManager.getPackedPositionChild(expandablePosition);

        // Example: with group 3 expanded, the row just under it unpacks to group 3, child 0, and
        // goes to the settings branch.
        if (childPosition == RecyclerView.NO_POSITION) {
            // Group item clicked
            long packedPosition = RecyclerViewExpandableItemManager.getPackedPositionForGroup(groupPosition);
            int flatPositionGroup = mRecyclerViewExpandableItemManager.getFlatPosition(packedPosition);


        } else {
            // Child item clicked
            HomeGroupData packageClicked = getDataProvider().getGroupItem(groupPosition);

            // Child 0 is the settings row, so it is handled before the per-trigger positions are
            // compared.
            if (childPosition == 0) {// instant settings
                RecyclerView.ViewHolder holder = mRecyclerView.findContainingViewHolder(itemView);
                mAdapter.onGroupSettingsClicked(holder);
            } else if (childPosition == packageClicked.getTimeChildPosition()) {
                createChildInfoSnackbar(packageClicked.getTimeUntilNextAlarm(), false);
            } else if (childPosition == packageClicked.getPlaceChildPosition()) {
                createChildInfoSnackbar(packageClicked.getDistanceToString(mSharedPrefs, getActivity()), false);
            } else if (childPosition == packageClicked.getDrivingChildPosition()) {
                String drivingString = packageClicked.getDrivingString(getActivity(), mSharedPrefs);
                createChildInfoSnackbar(drivingString, true);
            } else if (childPosition == packageClicked.getContactsChildPosition()) {
                ContactGroupData contactGroupData = ((HomeActivity) getActivity()).getContactsDataProvider()
                        .getItemFromId(packageClicked.getContactGroupId());
                // The wording depends on whether the profile's contact group is a whitelist; if no
                // contact group is found for the stored id, "Some" replaces the count.
                String whitelistText = packageClicked.getContactWhitelist() ? " contacts can be replied to by this profile" : " contacts will not be replied to by this profile";
                if (contactGroupData != null) {
                    createChildInfoSnackbar(contactGroupData.getNumOfContacts() + whitelistText, false);
                } else {
                    createChildInfoSnackbar("Some" + whitelistText, false);
                }
            }
        }
    }

    /**
     * Cancels any toast still on screen before showing the new one.
     */
    private void showToast(String text) {
        if (mToast!=null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Creates a snack bar to display info about the child items (eg. time information)
     */
    public void createChildInfoSnackbar(String text, boolean driving) {
        // Only the driving info gets a settings action, which opens the activity's driving
        // settings dialog.
        Snackbar snackbar = Snackbar.make(mRootView, text, Snackbar.LENGTH_LONG);
        if (driving) {
            snackbar.setAction(R.string.snack_bar_settings, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HomeActivity) getActivity()).createDrivingSettingsDialog().show();
                }
            });

        }
        snackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.md_orange_200));
        snackbar.show();
    }

    /**
     * Opens the add screen with a clone of the clicked group
     */
    private void handleOnEditButtonClicked(View v) {
        // Removing the listener makes further taps on this button view do nothing, so the edit
        // screen opens once.
        v.setOnClickListener(null);
        int groupPos = getGroupPositionFromView(v);
        if (groupPos != RecyclerView.NO_POSITION) {
            // The edit screen receives a clone made with false (duplicate uses true), so the list
            // item itself stays unchanged while it is being edited.
            HomeGroupData itemCopy = getDataProvider().getGroupItem(groupPos).cloneGroup(false);
            ((HomeActivity) getActivity()).onAddNav(itemCopy, groupPos, false, v);
        }
    }

    /**
     * Unlike edit, the info dialog gets the list item itself, not a clone.
     */
    private void handleOnProfileInfoClicked(View v) {
        int groupPos = getGroupPositionFromView(v);
        if (groupPos != RecyclerView.NO_POSITION) {
            HomeGroupData itemCopy = getDataProvider().getGroupItem(groupPos);
            ((HomeActivity) getActivity()).profileInfoDialog(itemCopy, groupPos, false, true, null).show();
        }
    }

    /**
     * The drag button works as a toggle based on the adapter's current mode.
     */
    private void handleDragModeClick() {
        if (mAdapter.getDragMode()) {
            disableDragMode();
        } else {
            enableDragMode();
        }
    }

    /**
     * setDragMode(false) runs before the snackbar is dismissed, so the snackbar's onDismissed
     * callback sees drag mode already off and does not show it again.
     */
    private void disableDragMode() {
        mAdapter.setDragMode(false);
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
        mRecyclerViewDragDropManager.setInitiateOnTouch(false);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows an indefinite snackbar with an exit action; if it is dismissed another way while drag
     * mode is still on, its callback calls enableDragMode again, so the exit action stays
     * available.
     */
    public void enableDragMode() {
        if (mAdapter != null) {
            mAdapter.setDragMode(true);
        }
        mSnackbar = Snackbar.make(mRootView, R.string.snack_bar_drag_mode, Snackbar.LENGTH_INDEFINITE);
        mSnackbar.setAction(R.string.snack_bar_drag_mode_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableDragMode();
            }
        });

        mSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.md_orange_200));
        // The callback reads mAdapter at dismissal time, so after onDestroyView has set it to null
        // it does nothing.
        mSnackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (mAdapter != null && mAdapter.getDragMode())
                    enableDragMode();
            }

            @Override
            public void onShown(Snackbar snackbar) {
            }
        });
        mSnackbar.show();

        // collapse all and scroll to first normal group
        mRecyclerViewExpandableItemManager.collapseAll();
        // Every group is collapsed just before this, so this is the flat position of group
        // HEADER_GROUP_NUM, where scrolling stops for the reorder.
        long packedPosition = RecyclerViewExpandableItemManager.getPackedPositionForGroup(Constants.HOME_GROUPS.HEADER_GROUP_NUM);
        int flatPositionGroup = mRecyclerViewExpandableItemManager.getFlatPosition(packedPosition);
        mRecyclerView.scrollToPosition(flatPositionGroup);
        mAppBarLayout.setExpanded(false, true);


        // enable dragging mode listener
        mRecyclerViewDragDropManager.setInitiateOnTouch(true);

        // Touch-start dragging is on from here, and the full rebind lets rows draw their drag-mode
        // look.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same flat-to-group conversion as onItemViewClick, returning NO_POSITION when the row has no
     * adapter position.
     */
    public int getGroupPositionFromView(View v) {
        View itemView = RecyclerViewAdapterUtils.getParentViewHolderItemView(v);
        int flatPosition = mRecyclerView.getChildAdapterPosition(itemView);
        if (flatPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }
        long expandablePosition = mRecyclerViewExpandableItemManager.getExpandablePosition(flatPosition);
        return RecyclerViewExpandableItemManager.getPackedPositionGroup(expandablePosition);
    }

    /**
     * Inserts a clone of the tapped group directly after it: tapping group 5 inserts the copy at 6
     * and expands it with fromUser true, so it scrolls into view.
     */
    private void handleOnDuplicateButtonClicked(View v) {
        v.setOnClickListener(null);
        int groupPosition = getGroupPositionFromView(v);
        if (groupPosition == RecyclerView.NO_POSITION) return;

        HomeGroupData item = getDataProvider().getGroupItem(groupPosition);
        groupPosition += 1; // we want a position after
        HomeGroupData itemCopy = item.cloneGroup(true);

        mAdapter.onAddGroupItem(itemCopy, groupPosition);
        onGroupExpand(groupPosition, true, null);

        mSnackbar = Snackbar.make(mRootView, "Reply Profile Duplicated", Snackbar.LENGTH_LONG);
        mSnackbar.show();
    }

    /**
     * If the group's view holder is bound, a circular reveal plays and the group is removed when
     * it ends; if not, the group is removed at once. Both paths end in handleOnGroupItemRemoved.
     */
    private void handleOnDeleteButtonClicked(View v) {
        v.setOnClickListener(null);
        int groupPosition = getGroupPositionFromView(v);
        if (groupPosition == RecyclerView.NO_POSITION) return;
        long packedPosition = RecyclerViewExpandableItemManager.getPackedPositionForGroup(groupPosition);
        int flatPositionGroup = mRecyclerViewExpandableItemManager.getFlatPosition(packedPosition);
        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(flatPositionGroup);
        LogUtils.log(TAG, "handleOnDeleteButtonClicked: "+groupPosition);
        if (holder != null) { // animate only if the group view is bound
            Animator deleteAnimator = deleteGroupAnim(holder, groupPosition);
            deleteAnimator.start();
        } else {
            handleOnGroupItemRemoved(groupPosition);
        }
    }

    /**
     * Wrapper around delete group for clicks & animations to avoid duplicate code
     */
    public void handleOnGroupItemRemoved(int groupPosition) {
        // Removes the group through the adapter, then offers an undo that restores the last
        // removal from the data provider.
        mAdapter.onDeleteGroupItem(groupPosition);

        Snackbar snackbar = Snackbar.make(mRootView, R.string.snack_bar_text_group_item_removed, Snackbar.LENGTH_LONG);

        snackbar.setAction(R.string.snack_bar_action_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemUndoActionClicked();
            }
        });

        snackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.md_orange_200));
        snackbar.show();
    }

    @Nullable
    public HomeAdapter.HeaderGroupViewHolder getHeaderHolder() {
        // Returns null once onDestroyView has cleared the adapter, which toggleHeaderGroupButtons
        // checks for.
        if (mAdapter == null) {
            return null;
        }
        return mAdapter.getHeaderHolder();
    }

    /**
     * Does nothing when the header holder is not bound.
     */
    public void toggleHeaderGroupButtons(boolean enable) {
        HomeAdapter.HeaderGroupViewHolder holder = getHeaderHolder();
        if (holder != null) {
            holder.toggleButtons(enable);
        }
    }

    /**
     * A restored group shifts every later position, so the whole adapter is refreshed before
     * scrolling to the group's new flat position.
     */
    public void notifyGroupItemRestored(int groupPosition) {
        mAdapter.notifyDataSetChanged();

        long packedPosition = RecyclerViewExpandableItemManager.getPackedPositionForGroup(groupPosition);
        int flatPosition = mRecyclerViewExpandableItemManager.getFlatPosition(packedPosition);

        mRecyclerView.scrollToPosition(flatPosition);
    }

    /**
     * Returns early for NO_POSITION or after teardown; otherwise the group position is turned into
     * a flat position for a single-row refresh.
     */
    public void notifyGroupItemChanged(int groupPosition) {
        if (groupPosition == RecyclerView.NO_POSITION || mAdapter == null || mRecyclerViewExpandableItemManager == null) {
            return;
        }
        long packedPosition = RecyclerViewExpandableItemManager.getPackedPositionForGroup(groupPosition);
        int flatPosition = mRecyclerViewExpandableItemManager.getFlatPosition(packedPosition);

        mAdapter.notifyItemChanged(flatPosition);
    }

    /**
     * Same as notifyGroupItemChanged but for one child row, which only has a flat position while
     * its group is expanded.
     */
    public void notifyChildItemChanged(int groupPosition, int childPosition) {
        if (groupPosition == RecyclerView.NO_POSITION || mAdapter == null || mRecyclerViewExpandableItemManager == null) {
            return;
        }
        long packedPosition = RecyclerViewExpandableItemManager.getPackedPositionForChild(groupPosition, childPosition);
        int flatPosition = mRecyclerViewExpandableItemManager.getFlatPosition(packedPosition);

        mAdapter.notifyItemChanged(flatPosition);
    }

    /**
     * A fresh HomeGroupData with position -1 opens the add screen for a new profile, matching the
     * -1 that checkCommitDataPackage treats as an insert.
     */
    public void actionAddProfileOnClick(View v) {
        toggleHeaderGroupButtons(false);
        ((HomeActivity) getActivity()).onAddNav(new HomeGroupData(), -1, false, v);
    }

    /**
     * undoLastRemoval returns -1 when there is nothing to restore; otherwise a packed expandable
     * position, from which only the group is used.
     */
    private void onItemUndoActionClicked() {
        long result = getDataProvider().undoLastRemoval();
        if(result == -1) {
            return;
        }

        // The restored group is refreshed, scrolled to and expanded, and the empty state is
        // checked again because the list may no longer be empty.
        int packedGroupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(result);

        notifyGroupItemRestored(packedGroupPosition);
        mRecyclerViewExpandableItemManager.expandGroup(packedGroupPosition);
        mAdapter.handleEmpty();
    }

    /**
     * Called with the activity once the data has been loaded: it redraws the list, the empty state
     * and the status bar, then repairs tutorial flags for existing data.
     */
    public void notifyDoneReading(HomeActivity homeActivity) {
        mAdapter.notifyDataSetChanged();
        mAdapter.handleEmpty();
        boolean isServiceActive = homeActivity.isServiceRunning();
        updateStatusBar(homeActivity, isServiceActive);
        fixTutorialForOldUsers();
    }

    /**
     * For installs whose created-profile flag was never set, the flags are derived from the data
     * already loaded.
     */
    public void fixTutorialForOldUsers() {
        // fix old tutorial value
        String prefName = getString(R.string.preference_has_created_profile);
        // If a non-empty group sits at HEADER_GROUP_NUM, a profile already exists, so the
        // created-profile flag is set and both creation tutorials are marked done; more than four
        // entries also sets the second-profile flag.
        if (!mSharedPrefs.getBoolean(prefName, false)) {
            int size = getDataProvider().getDataListSize();
            if (size > Constants.HOME_GROUPS.HEADER_GROUP_NUM) {
                HomeGroupData group = getDataProvider().getGroupItem(Constants.HOME_GROUPS.HEADER_GROUP_NUM);
                if (group.getViewType() != Constants.HOME_GROUPS.HOME_EMPTY) {
                    mSharedPrefs.edit().putBoolean(prefName, true).apply();
                    mSharedPrefs.edit().putBoolean(getString(R.string.preference_home_tutorial), false).apply();
                    mSharedPrefs.edit().putBoolean(getString(R.string.preference_add_create_tutorial), false).apply();
                }
            }
            // This threshold matches checkTutorialSecondProfile, which counts a second profile at
            // five or more entries.
            if (size > 4) {
                mSharedPrefs.edit().putBoolean(getString(R.string.preference_has_created_second_profile), true).apply();
            }
        }
    }

    /**
     * Refreshes the status bar, then recomputes the triggers of both the stored active position
     * and the adapter's getBluePosition, so the row that was marked before and the one active now
     * are both redrawn.
     */
    public void onServiceActiveChanged(Context context, boolean isServiceActive) {
        updateStatusBar(context, isServiceActive);
        if (mAdapter != null)
            mAdapter.clearWaitingPositions();
        // The active position is stored in shared preferences, -1 when none is stored.
        int currPosition = mSharedPrefs.getInt(getActivity().getString(R.string.preference_active_position), -1);
        int lastPosition = mAdapter.getBluePosition();
        // With the service off no group counts as active, so -1 is used and only the previously
        // marked row is refreshed.
        currPosition = isServiceActive ? currPosition : -1;
        if (isDataProviderPositionSafe(currPosition))
            updateGroupTriggers(getActivity(), mSharedPrefs, currPosition);
        if (isDataProviderPositionSafe(lastPosition))
            updateGroupTriggers(getActivity(), mSharedPrefs, lastPosition);
    }

    /**
     * Derives one needCreateProfile state and updates the divider, switch and status title from it
     * plus the service state.
     */
    public void updateStatusBar(Context context, boolean isServiceActive) {
        // update status bar
        int currPosition = mSharedPrefs.getInt(context.getString(R.string.preference_active_position), -1);
        currPosition = isServiceActive ? currPosition : -1;
        HomeDataProvider dataProvider = getDataProvider();
        // A profile has to be created when the provider is missing, when there are only
        // HEADER_GROUP_NUM groups, or when there are exactly four and the group at
        // HEADER_GROUP_NUM is the empty placeholder.
        boolean needCreateProfile = (dataProvider == null || getDataProvider().getGroupCount() == Constants.HOME_GROUPS.HEADER_GROUP_NUM || (getDataProvider().getGroupCount() == 4 && getDataProvider().getGroupItem(Constants.HOME_GROUPS.HEADER_GROUP_NUM).getViewType() == Constants.HOME_GROUPS.HOME_EMPTY));

        // The decoration is always removed first, so it is never added twice when it is added back
        // below.
        if (mRecyclerView !=null )
            mRecyclerView.removeItemDecoration(mItemDecoration);
        if (needCreateProfile && mRecyclerView !=null)
            mRecyclerView.addItemDecoration(mItemDecoration);

        if (mMainSwitch != null) {
            // show different string if no profiles and trying to turn on (but can)
            boolean returningMsg = ((needCreateProfile && isServiceActive)) || (!needCreateProfile && isServiceActive && currPosition == -1);
            mMainSwitch.setText(returningMsg ? "REPLY PAUSED" : "REPLY ON", "REPLY OFF");
            // The listener is taken off while setChecked runs, so syncing the switch to the
            // service state does not call onCheckedChanged and toggle the service.
            mMainSwitch.setOnCheckedChangeListener(null);
            mMainSwitch.setChecked(isServiceActive);
            mMainSwitch.setOnCheckedChangeListener(this);
            // The switch stays usable while the service runs, so it can always be turned off, and
            // otherwise only once a profile exists.
            mMainSwitch.setEnabled(isServiceActive || !needCreateProfile);
        }
        // Example: service on with stored position -1 shows "No Active Profiles"; service on with
        // position 5 inside the list shows that group's profile name; service off shows the tap
        // hint; on with a position out of range shows "Loading..".
        if (mHomeStatusTitle != null) {
            if (needCreateProfile) {
                mHomeStatusTitle.setText("Please Create A Profile");
            } else if(isServiceActive && currPosition == -1) {
                mHomeStatusTitle.setText("No Active Profiles");
            } else if (isServiceActive && isDataProviderPositionSafe(currPosition)) {
                mHomeStatusTitle.setText(getDataProvider().getGroupItem(currPosition).getProfileName());
            } else if (!isServiceActive) {
                mHomeStatusTitle.setText("Tap Here To Turn On");
            } else {
                mHomeStatusTitle.setText("Loading..");
            }
            mHomeStatusTitle.setTextAppearance(isServiceActive ? R.style.WhiteTextBody1 : R.style.WhiteTextBody2);
        }
    }

    /**
     * Accepts only indexes inside the data list while attached: with six entries, 0 through 5
     * pass, and -1 or 6 fail.
     */
    public boolean isDataProviderPositionSafe(int position) {
        return (getActivity() != null && getDataProvider() != null && (position >= 0 && position < getDataProvider().getDataListSize()));
    }

    /**
     * The stopped broadcast is handled as a change to inactive, followed by a full rebind of the
     * list.
     */
    public void onServiceStopped(Context context, Intent intent) {
        onServiceActiveChanged(context, false);
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * After a rebind this may start the one-time service showcase on the help action.
     */
    public void onServiceInitialized(Context context) {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();

        checkServiceTutorialProfile(context);
    }

    /**
     * Only groups from HEADER_GROUP_NUM on are checked, and only those whose driving child needs a
     * redraw are refreshed.
     */
    public void onDrivingChanged() {
        HomeDataProvider dataProvider = getDataProvider();

        for (int groupPosition = Constants.HOME_GROUPS.HEADER_GROUP_NUM; groupPosition < dataProvider.getDataListSize(); groupPosition++) {
            HomeGroupData groupItem = dataProvider.getGroupItem(groupPosition);
            if (groupItem.shouldUpdateDrivingChildView()) {
                notifyChildItemChanged(groupPosition, groupItem.getDrivingChildPosition());
            }
        }
    }

    /**
     * The group position comes as an intent extra, -1 when missing; it is used only if it is set
     * and below the data list size.
     */
    public void onAlarmBroadcastReceived(Intent intent) {
        int groupPosition = intent.getIntExtra("alarm broadcast group position", -1);
        LogUtils.log(TAG, "onAlarmBroadcastReceived: "+groupPosition);
        if (groupPosition !=-1 && getDataProvider() !=null && groupPosition < getDataProvider().getDataListSize()) {
            updateGroupTriggers(getActivity(), mSharedPrefs, groupPosition);
        }
    }

    /**
     * Recomputes the time, place and driving enabled state of one group, then refreshes the group
     * row and each of its children in turn.
     */
    public void updateGroupTriggers(Context context, SharedPreferences sharedPreferences, int groupPosition) {
        HomeGroupData groupItem = getDataProvider().getGroupItem(groupPosition);
        LogUtils.log(TAG, "updateGroupTriggers: pos "+groupPosition+" id "+groupItem.getDatabaseId());
        groupItem.updateTimeEnabled();
        groupItem.updatePlaceEnabled(context, sharedPreferences);
        groupItem.updateDrivingEnabled(context, sharedPreferences);
        notifyGroupItemChanged(groupPosition);
        for (int i = 0; i < groupItem.getNumberOfChildren(); i++) {
            notifyChildItemChanged(groupPosition, i);
        }
    }

    /**
     * Updates place children when location tracking is on and both stored coordinates are present,
     * with -1 meaning missing, or whenever fresh is true from the "service locating" broadcast.
     */
    public void onLocationBroadcastReceived(boolean fresh) {
        boolean trackingLocation = mSharedPrefs.getBoolean(getActivity().getString(R.string.preference_tracking_location), false);
        double latitude = Utils.getDouble(mSharedPrefs, getActivity().getString(R.string.preference_loc_lat), -1);
        double longitude = Utils.getDouble(mSharedPrefs, getActivity().getString(R.string.preference_loc_lng), -1);
        if ((trackingLocation && latitude != -1 && longitude != -1) || fresh) {
            HomeDataProvider homeData = getDataProvider();
            for (int groupPosition = Constants.HOME_GROUPS.HEADER_GROUP_NUM; groupPosition < homeData.getDataListSize(); groupPosition++) {
                HomeGroupData groupItem = homeData.getGroupItem(groupPosition);
                if (groupItem.shouldUpdateLocationChildView()) {
                    boolean oldPlaceEnabled = groupItem.getPlaceEnabled();
                    // updatePlaceEnabled is on the left of the OR, so it always runs; a child is
                    // redrawn when its place state changed, or always when fresh is true.
                    if (oldPlaceEnabled != groupItem.updatePlaceEnabled(getActivity(), mSharedPrefs) || fresh) { // fresh always refreshes the child
                        notifyChildItemChanged(groupPosition, groupItem.getPlaceChildPosition());
                    }
                }
            }
        }
    }

    /**
     * Circular reveal over the group that removes it when the animation ends
     */
    public Animator deleteGroupAnim(final RecyclerView.ViewHolder vh, final int groupPosition) {
        // The holder is cast to NormalGroupViewHolder, so this may only be called for normal group
        // rows.
        final HomeAdapter.NormalGroupViewHolder gvh = (HomeAdapter.NormalGroupViewHolder) vh;
        final View revealV = gvh.mDeleteReveal;
        final RelativeLayout container = gvh.mDeleteLayout;
        final View containerFront = gvh.mContainer;

        // The centre is one eighth of the width in from the right edge: with left 0 and right 800,
        // cx is 700, and cy is the bottom edge.
        int cx = containerFront.getRight() - (containerFront.getRight() - containerFront.getLeft()) / 8; // approximate center of sweep
        int cy = containerFront.getBottom();
        // The radius reaches the farthest corner: with height 200 and cy 200 it is hypot(max(700,
        // 100), max(200, 0)), about 728 px.
        float finalRadius = (float) Math.hypot(Math.max(cx, containerFront.getWidth() - cx), Math.max(cy, containerFront.getHeight() - cy));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            revealV.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The reveal grows over the delete layout from radius 0 to finalRadius, over 250 ms with
        // an accelerate-decelerate curve.
        Animator anim = ViewAnimationUtils.createCircularReveal(container, cx, cy, 0f, finalRadius);

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                revealV.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The group is only removed once the reveal has ended, and the holder is flagged
                // as deleted with its switch reveal hidden.
                handleOnGroupItemRemoved(groupPosition);
                gvh.setDeleteFlag();
                gvh.mSwitchReveal.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(250);
        return anim;
    }



    /*
        Tutorial Showcase View
     */

    public void tutorialShowcaseOne() {
        // The commit path has collapsed all groups and expanded the new one, so it sits at flat
        // position HEADER_GROUP_NUM with its children after it; scrolling to that plus its child
        // count brings the whole group into view.
        mRecyclerView.scrollToPosition(getDataProvider().getGroupItem(Constants.HOME_GROUPS.HEADER_GROUP_NUM).getNumberOfChildren() + Constants.HOME_GROUPS.HEADER_GROUP_NUM);
        // Freezing the layout keeps the target row still; the posted runnable unfreezes it after
        // 500 ms whether or not the intro is shown.
        mRecyclerView.setLayoutFrozen(true); // no scrolling
        final HomeActivity activity = ((HomeActivity) getActivity());
        // The delay gives the scroll and expansion time to bind the top group holder before it is
        // looked up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeAdapter.NormalGroupViewHolder groupViewHolder = mAdapter.getTopGroupHolder();
                if (groupViewHolder != null && activity != null) {
                    activity.closeNavDrawer();
                    new MaterialIntroView.Builder(activity)
                            .enableDotAnimation(true)
                            .enableIcon(false)
                            .setFocusGravity(FocusGravity.CENTER)
                            .setFocusType(Focus.MINIMUM)
                            .setTargetPadding(24)
                            .enableFadeAnimation(true)
                            .performClick(false)
                            .setInfoTextSize(24)
                            .setInfoText("This is your new reply profile!\n")
                            .setShape(ShapeType.RECTANGLE)
                            .setTarget(groupViewHolder.itemView)
                            .setUsageId("HOME_SHOWCASE_ONE")
                            .setListener(new MaterialIntroListener() {
                                @Override
                                public void onUserClicked(String materialIntroViewId) {
                                    // Tapping the first showcase starts the second, which in turn
                                    // starts the third, giving a chain of three steps.
                                    tutorialShowcaseTwo();
                                }
                            })
                            .show();

                }
                mRecyclerView.setLayoutFrozen(false);
            }
        }, 500);

    }

    /**
     * Points at the settings area of the top child holder; if that holder or its layout is not
     * bound, the chain stops silently here.
     */
    public void tutorialShowcaseTwo() {
        HomeAdapter.HeaderChildViewHolder childViewHolder = mAdapter.getTopChildHolder();
        final HomeActivity activity = ((HomeActivity) getActivity());

        if (childViewHolder != null && childViewHolder.mSettingsLayout != null && activity != null) {
            activity.closeNavDrawer();
            new MaterialIntroView.Builder(getActivity())
                    .enableDotAnimation(false)
                    .enableIcon(false)
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.MINIMUM)
                    .setTargetPadding(24)
                    .enableFadeAnimation(true)
                    .performClick(false)
                    .setInfoTextSize(24)
                    .setInfoText("Tap here for profile options.\n")
                    .setShape(ShapeType.CIRCLE)
                    .setTarget(childViewHolder.mSettingsLayout)
                    .setUsageId("HOME_SHOWCASE_TWO")
                    .setListener(new MaterialIntroListener() {
                        @Override
                        public void onUserClicked(String materialIntroViewId) {
                            tutorialShowcaseThree();
                        }
                    })
                    .show();
        }
    }

    /**
     * The last step targets the status bar, which turns the service on when tapped.
     */
    public void tutorialShowcaseThree() {
        final HomeActivity activity= (HomeActivity) getActivity();
        if (activity!=null) {
            activity.closeNavDrawer();

            if (mHomeStatusBar!=null) {
                new MaterialIntroView.Builder(getActivity())
                        .enableDotAnimation(true)
                        .enableIcon(false)
                        .setTargetPadding(24)
                        .setFocusGravity(FocusGravity.CENTER)
                        .setFocusType(Focus.ALL)
                        .enableFadeAnimation(true)
                        .performClick(false)
                        .setInfoTextSize(24)
                        .setInfoText("The reply service is still off.\nTap here to turn it on.")
                        .setShape(ShapeType.RECTANGLE)
                        .setTarget(mHomeStatusBar)
                        .setUsageId("HOME_SHOWCASE_THREE")
                        .show();
            }

        }
    }

    /**
     * Stores the current second-profile state each time, and shows the reorder showcase only on
     * the switch from false to true once the list has five or more entries.
     */
    public void checkTutorialSecondProfile() {
        final String secondProfileTutorialPrefKey = getString(R.string.preference_has_created_second_profile);
        boolean secondProfilePreviously = mSharedPrefs.getBoolean(secondProfileTutorialPrefKey, false);
        boolean hasSecondProfile = getDataProvider().getDataListSize() >= 5;
        mSharedPrefs.edit().putBoolean(secondProfileTutorialPrefKey, hasSecondProfile).apply();
        // Example: the flag was false and adding a profile makes six entries, so the showcase
        // runs; the flag is now true, so later commits skip it.
        if (!secondProfilePreviously && getDataProvider().getDataListSize() >= 5) {
            mRecyclerView.setLayoutFrozen(true); // no scrolling
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    HomeAdapter.HomeSectionViewHolder sectionHolder = mAdapter.getHomeSectionHolder();
                    if (sectionHolder != null) {
                        new MaterialIntroView.Builder(getActivity())
                                .enableDotAnimation(false)
                                .enableIcon(false)
                                .setFocusGravity(FocusGravity.CENTER)
                                .setFocusType(Focus.ALL)
                                .setTargetPadding(24)
                                .setInfoTextSize(24)
                                .enableFadeAnimation(true)
                                .performClick(false)
                                .setInfoText(getString(R.string.prioritize_tutorial_text))
                                .setShape(ShapeType.CIRCLE)
                                .setTarget(sectionHolder.mDragButton)
                                .setUsageId("PRIORITIZE_SHOWCASE")
                                .show();
                    }
                    mRecyclerView.setLayoutFrozen(false);
                }
            }, 750);
        }
    }

    /**
     * Shows the help-action showcase the first time the service starts if help has never been
     * opened.
     */
    public void checkServiceTutorialProfile(Context context) {
        final String prefKey = context.getString(R.string.preference_has_opened_help);
        if (!mSharedPrefs.getBoolean(prefKey, false)) {
            MenuItem item = mToolbar.getMenu().findItem(R.id.action_help);
            if (item != null && item.getActionView()!=null) {
                // The flag is set only when the help action view exists, so if the menu is not
                // ready yet the showcase is tried again on the next service start.
                mSharedPrefs.edit().putBoolean(prefKey, true).apply();

                new MaterialIntroView.Builder(getActivity())
                        .enableDotAnimation(false)
                        .enableIcon(false)
                        .setFocusGravity(FocusGravity.CENTER)
                        .setFocusType(Focus.ALL)
                        .setTargetPadding(24)
                        .enableFadeAnimation(true)
                        .performClick(false)
                        .setInfoTextSize(24)
                        .setInfoText("The auto reply service is now on! Tap here for important information.")
                        .setShape(ShapeType.CIRCLE)
                        .setTarget(item.getActionView())
                        .setUsageId("SERVICE_SHOWCASE")
                        .show();
            }
        }
    }
}
