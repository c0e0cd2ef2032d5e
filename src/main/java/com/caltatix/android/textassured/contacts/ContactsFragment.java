/*
 * Shows the user's contact groups in a swipeable list and lets them create, edit, copy, rename,
 * select and delete groups through a contact picker activity. The groups live in the contacts data
 * provider held by the hosting HomeActivity; this fragment changes that provider and then reports
 * each change to the adapter with matching notify calls. Creating or editing follows
 * chooseContacts, then a READ_CONTACTS check, then the picker launch, then onActivityResult
 * storing the result, then handlePendingContactGroup applying it from onResume or
 * notifyDoneReading. A shared-preference value naming the current fragment decides whether it acts
 * as the "top contacts" selector, which changes toolbars, popup menus and what a tap does.
 */
package com.caltatix.android.textassured.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.ContactGroupData;
import com.caltatix.android.textassured.common.data.ContactsDataProvider;
import com.caltatix.android.textassured.common.data.HistoryDataProvider;
import com.caltatix.android.textassured.common.utils.ViewUtils;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.home.Utils;
import com.caltatix.android.textassured.settings.LogUtils;
import com.caltatix.android.textassured.settings.SpecialReplyGroup;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactSortOrder;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.picture.ContactPictureType;
import com.rey.material.widget.Button;
import com.rey.material.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public class ContactsFragment extends Fragment {
    private final static String TAG = "ContactsFragment";

    /**
     * Request code for the picker launch; onActivityResult accepts results only with this code.
     */
    private static final int CONTACTS_REQUEST_CODE = 19;
    /**
     * Request code for the READ_CONTACTS permission request, matched in
     * onRequestPermissionsResult.
     */
    private static final int READ_CONTACT_REQUEST_CODE = 1002;

    private RecyclerView mRecyclerView;

    private LinearLayout mContactsTutorial;
    private LinearLayout mEmptyLayout;

    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Unwrapped ContactsAdapter, kept so notify calls reach the real adapter while the
     * RecyclerView holds the swipe-wrapped one.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;

    private FloatingActionButton mFab;
    private Snackbar mSnackbar;
    private Snackbar.Callback mSnackbarCallback;

    /**
     * Picker intent built before the permission check, so it can be launched once permission is
     * granted; it is saved across recreation in onSaveInstanceState.
     */
    private Intent mOutPendingContactIntent;
    /**
     * Picker result waiting to be applied; set in onActivityResult and cleared by
     * handlePendingContactGroup once used.
     */
    private Intent mInPendingContactIntent;

    private SharedPreferences mSharedPrefs;

    private TextView mTutorialText;
    private RelativeLayout mContactsRecyclerContainer;

    private View mRootView;

    private Toolbar mToolbar;
    private View mStatusBarPadding;
    private Toolbar mSelectToolbar;
    private LinearLayout mSelectToolbarContainer;
    private CollapsingToolbarLayout mCollapsingToolbar;
    private AppBarLayout mAppBarLayout;
    private Button mTutorialButton;

    /**
     * Fragment name this list was opened from; passed back when a group is attached and used to
     * choose the exit target.
     */
    private String mParentFragment;

    /**
     * Factory that records the parent name before the fragment is attached, since
     * onSaveInstanceState and onViewCreated carry it only after a first save.
     */
    public static ContactsFragment newInstance(String parentFragment) {

        ContactsFragment contactsFragment = new ContactsFragment();
        contactsFragment.setHomeParent(parentFragment);
        return contactsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_contacts_coord, container, false);

        bindViews(rootView);

        // Needed so onCreateOptionsMenu runs and can swap in the empty menu.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // With no saved state the empty view is computed from the provider's count; after
        // recreation the saved visibility value is restored instead.
        if (savedInstanceState == null) {

            setEmptyVisibility();
        }
        else {
            HomeActivity activity = (HomeActivity) getActivity();

            if (isTopFragment() && activity != null) {
                activity.showTopCoordinator();
            }

            // These keys must match the ones written in onSaveInstanceState, or the restored
            // values come back null or zero.
            mParentFragment = savedInstanceState.getString("contacts parent");
            mOutPendingContactIntent = savedInstanceState.getParcelable("contacts edit group id");
            mEmptyLayout.setVisibility(savedInstanceState.getInt("empty visible"));

        }

        // Show tutorial until the first contact group has been created
        String key = getActivity().getString(R.string.preference_contacts_tutorial);
        // The tutorial preference defaults to true, so on first use the tutorial replaces both the
        // list and the FAB until handlePendingContactGroup sets it false.
        if (mSharedPrefs.getBoolean(key, true)) {
            mContactsTutorial.setVisibility(View.VISIBLE);
            mFab.setVisibility(View.GONE);
            mContactsRecyclerContainer.setVisibility(View.GONE);
            mTutorialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null group with position -1 means "create new"; handlePendingContactGroup
                    // treats an EDIT_POSITION of -1 the same way.
                    chooseContacts(null, -1);
                }
            });
        }

        // Setup FAB
        if (mFab != null) {
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseContacts(null, -1);

                }
            });
        }

        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

        // The adapter reads the same provider instance that the fragment changes, which is why
        // each provider call below is followed by a notify on mAdapter.
        final ContactsAdapter contactsAdapter = new ContactsAdapter(getDataProvider());
        contactsAdapter.setEventListener(new ContactsAdapter.EventListener() {
            @Override
            public void onItemRemoved(int position) {

                onContactItemRemoved(position);
            }

            @Override
            public void onItemViewClicked (View view) {

                onItemViewClick(view);
            }

            @Override
            public void onMenuButtonClicked(View v) {

                onItemButtonClicked(v);
            }
        });

        mAdapter = contactsAdapter;

        // Swipe support comes from wrapping the adapter; notify calls still go to the inner
        // adapter through mAdapter.
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(contactsAdapter);

        GeneralItemAnimator animator = new SwipeDismissItemAnimator();

        // Disable the change animation in order to make turning back animation of swiped item works properly.
        animator.setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);

        // Only older platforms get the drawn shadow decoration.
        if (!supportsViewElevation()) {
            // Lollipop or later has native drop shadow feature. ItemShadowDecorator is not required.
            mRecyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));

        }

        mRecyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));

        // NOTE:
        // The initialization order is very important! This order determines the priority of touch event handling.
        //
        // priority: TouchActionGuard > Swipe
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);

    }

    @Override
    public void onResume() {

        super.onResume();

        // If top fragment, set select toolbar
        if (isTopFragment()) {
            mCollapsingToolbar.setVisibility(View.GONE);
            mSelectToolbarContainer.setVisibility(View.VISIBLE);

            ViewUtils.setStatusBarPadding(getActivity(), mStatusBarPadding);
            HomeActivity activity = (HomeActivity) getActivity();
            if (activity != null) {
                activity.setBackToolbar(mSelectToolbar, "Select Contact Group");
            }
        } else {
            mSelectToolbarContainer.setVisibility(View.GONE);
            mCollapsingToolbar.setVisibility(View.VISIBLE);
            // Change Toolbar
            HomeActivity activity = (HomeActivity) getActivity();
            if (activity != null) {
                activity.setNavToolbar(mToolbar, "Contact Groups");

                // Slide up top coordinator
                if (isTopFragment()) {
                    activity.showTopCoordinator();
                }
            }
        }

        // Handle pending contact group creation
        if (!getDataProvider().isReadingDatabase()) {
            handlePendingContactGroup();
        }
    }

    /**
     * Caches every view the fragment touches; must run before onViewCreated, which uses these
     * fields straight away.
     */
    public void bindViews(ViewGroup rootView) {

        mRootView = rootView;
        mFab = (FloatingActionButton) rootView.findViewById(R.id.fab_add_contacts);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.contacts_recycler_view);
        mToolbar = (Toolbar) rootView.findViewById(R.id.contacts_toolbar);
        mAppBarLayout = (AppBarLayout) rootView.findViewById(R.id.contacts_app_bar_layout);
        mStatusBarPadding = rootView.findViewById(R.id.contacts_status_bar_padding);
        mSelectToolbar = (Toolbar) rootView.findViewById(R.id.contacts_select_toolbar);
        mSelectToolbarContainer = (LinearLayout) rootView.findViewById(R.id.contact_status_bar_container);
        mCollapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.contacts_collapsing_toolbar_layout);
        mEmptyLayout = (LinearLayout) rootView.findViewById(R.id.contacts_empty);
        mContactsTutorial = (LinearLayout) rootView.findViewById(R.id.contacts_tutorial);
        mTutorialText = (TextView) rootView.findViewById(R.id.contacts_tutorial_text);
        mTutorialButton = (Button) rootView.findViewById(R.id.contacts_tutorial_button);
        mContactsRecyclerContainer = (RelativeLayout) rootView.findViewById(R.id.contacts_recycler_container);
    }

    @Override
    public void onPause() {

        // Clears the provider's pending-removal state on each pause, the same call the undo
        // snackbar makes when it is dismissed.
        if (getDataProvider() != null) {
            getDataProvider().deletePendingContactHelper();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Releases the swipe and touch-guard managers, detaches the adapter and animator, then
        // releases the wrapper chain, so no listeners outlive the destroyed view.
        if (mRecyclerViewSwipeManager != null) {
            mRecyclerViewSwipeManager.release();
            mRecyclerViewSwipeManager = null;
        }

        if (mRecyclerViewTouchActionGuardManager != null) {
            mRecyclerViewTouchActionGuardManager.release();
            mRecyclerViewTouchActionGuardManager = null;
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
        mAdapter = null;
        mLayoutManager = null;

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears whatever menu the activity added and inflates the empty menu, so this screen
        // shows no extra menu items.
        menu.clear();
        inflater.inflate(R.menu.menu_empty, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        LogUtils.log(TAG, "onOptionsItemSelected: " + item.getItemId());

        switch (item.getItemId()) {
            // Settings is consumed here without doing anything.
            case R.id.action_settings:
                return true;
            case android.R.id.home:

                String activeFragment = mSharedPrefs.getString(getString(R.string.preference_current_fragment), "home");

                // Up on the plain contacts page is consumed with no action; in top mode it leaves
                // the selector; otherwise false hands it to the activity.
                if (activeFragment.equals("contacts")) {
                    // Consumed without action on the contacts page itself
                } else if (isTopFragment()) {
                    exitTopContacts();
                }
                else {
                    return false;
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putString("contacts parent", mParentFragment);
        // Stores the visibility constant itself, e.g. View.GONE, and onViewCreated passes it back
        // to setVisibility unchanged.
        outState.putInt("empty visible", mEmptyLayout.getVisibility());
        outState.putParcelable("contacts edit group id", mOutPendingContactIntent);
    }

    /**
     * Applies a stored picker result, either adding a new group or updating an existing one, then
     * clears the stored intent so the same result is not applied twice.
     */
    public void handlePendingContactGroup() {

        // Handle pending new contact group
        if (mInPendingContactIntent != null) {

            // Get all the contact data
            ArrayList<Long> contactIds = (ArrayList<Long>) mInPendingContactIntent.getSerializableExtra("RESULT_CONTACT_DATA");
            ArrayList<Long> groupIds = (ArrayList<Long>) mInPendingContactIntent.getSerializableExtra("RESULT_GROUP_DATA");
            ArrayList<String> phoneNumbers = (ArrayList<String>) mInPendingContactIntent.getSerializableExtra("RESULT_PHONE_DATA");
            // EDIT_POSITION is read from the result's top-level extras; when absent the default -1
            // selects the create path.
            int editId = mInPendingContactIntent.getIntExtra("EDIT_POSITION", -1);

            // If Create new group:
            if (editId == -1) {

                // Check any contacts chosen. If not add empty lists
                if (contactIds == null) {
                    // The picker can return no list for a kind of selection, so each missing list
                    // becomes empty before the new group is built.
                    contactIds = new ArrayList<>();
                }
                if (groupIds == null) {
                    groupIds = new ArrayList<>();
                }
                if (phoneNumbers == null) {
                    phoneNumbers = new ArrayList<>();
                }

                // Instantiate a new group
                ContactGroupData groupData = new ContactGroupData();
                groupData.setContactIds(contactIds);
                groupData.setGroupIds(groupIds);
                groupData.setPhoneList(phoneNumbers);

                // Show FAB and recycler
                String key = getActivity().getString(R.string.preference_contacts_tutorial);
                // The first group created ends the tutorial: the preference is set false, the list
                // and FAB come back, and the empty view is rechecked.
                if (mSharedPrefs.getBoolean(key, true)) {
                    mContactsTutorial.setVisibility(View.GONE);
                    mContactsRecyclerContainer.setVisibility(View.VISIBLE);
                    mSharedPrefs.edit().putBoolean(key, false).apply();

                    // Show empty if empty
                    setEmptyVisibility();
                    mFab.setVisibility(View.VISIBLE);
                }

                // Add to new contact group to contact data provider
                getDataProvider().addItem(groupData);

                // Update the contact group
                int newPos = 0;   // Always top to guarantee the Adapter position flexibility when adding and removing items
                // The insert notice and the rename dialog both target position 0, so both rely on
                // the new group sitting at the head of the provider's list.
                notifyItemInserted(newPos);
                onShowContactDialog(newPos);

                // Reset in intent
                mInPendingContactIntent = null;
            }

            // If Edit group:
            else {
                // If edit contact group clicked
                if (getDataProvider() == null || editId >= getDataProvider().getCount()) {
                    return;
                }

                // Add to new contact group to contact data provider
                getDataProvider().updateItem(contactIds, groupIds, phoneNumbers, editId);

                // Update the contact group
                mAdapter.notifyItemChanged(editId);

                // Reset in intent
                mInPendingContactIntent = null;
            }
        }
    }

    /**
     * Shows the empty layout only when the provider holds no groups, e.g. count 0 shows it and
     * count 1 hides it.
     */
    private void setEmptyVisibility() {

        if (getDataProvider().getCount() > 0) {
            mEmptyLayout.setVisibility(View.GONE);
        }
        else {
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void onItemViewClick (View v) {

        // NO_POSITION is returned for a view not bound to a current adapter position, such as
        // during a removal animation; such clicks are ignored.
        int position = mRecyclerView.getChildAdapterPosition(v);
        LogUtils.log(TAG, "onItemViewClick: " + position);
        if (position != RecyclerView.NO_POSITION) {
            onItemClicked(position);
        }
    }

    private boolean supportsViewElevation() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Returns null when the fragment is detached; several callers use the result without checking.
     */
    public ContactsDataProvider getDataProvider() {

        // Check for null data provider
        if (getActivity() != null) {

            return ((HomeActivity) getActivity()).getContactsDataProvider();
        }

        return null;
    }

    /**
     * Reports an insert, scrolls to it, and hides the empty view when this is the first group,
     * i.e. the count went from 0 to 1.
     */
    public void notifyItemInserted(int position) {

        LogUtils.log(TAG, "notifyItemInserted: " + position);

        mAdapter.notifyItemInserted(position);
        mRecyclerView.scrollToPosition(position);

        // First item added
        if (getDataProvider().getCount() == 1) {
            setEmptyVisibility();
        }
    }

    /**
     * Shows the undo snackbar after a removal and shows the empty view when the last group was
     * removed.
     */
    public void onContactItemRemoved(int position) {

        // The old callback is removed before dismissing, so its onDismissed, which clears the
        // provider's pending-removal state, does not fire for the replaced snackbar.
        if (mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.removeCallback(mSnackbarCallback);
            mSnackbar.dismiss();
        }

        mSnackbar = Snackbar.make(mRootView, R.string.snack_bar_text_item_removed, Snackbar.LENGTH_LONG);

        //noinspection ConstantConditions
        mSnackbarCallback = new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                ContactsDataProvider helper = getDataProvider();
                if (helper != null) {

                    // Reset and clear undo
                    helper.deletePendingContactHelper();
                }
            }
        };

        mSnackbar.addCallback(mSnackbarCallback);
        mSnackbar.setAction(R.string.snack_bar_action_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemUndoActionClicked();
            }
        });
        mSnackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.md_orange_200));
        mSnackbar.show();

        // No children left
        if (getDataProvider().getCount() == 0) {
            setEmptyVisibility();
        }
    }

    /**
     * undoLastRemoval gives the restored position or a negative value when nothing can be
     * restored, e.g. 2 reinserts at 2 and -1 does nothing.
     */
    private void onItemUndoActionClicked() {
        int newPosition = getDataProvider().undoLastRemoval();
        LogUtils.log(TAG, "onItemUndoActionClicked: " + newPosition);
        if (newPosition >= 0) {
            notifyItemInserted(newPosition);
        }
    }

    /**
     * Opens the per-row popup menu for the row that holds the clicked button.
     */
    public void onItemButtonClicked(View v) {

        // The button is inside the row, so the row's item view is found first and its adapter
        // position used.
        View parent = RecyclerViewAdapterUtils.getParentViewHolderItemView(v);
        final int position = mRecyclerView.getChildAdapterPosition(parent);
        if (position == RecyclerView.NO_POSITION) return;

        LogUtils.log(TAG, "onItemButtonClicked: " + position);

        PopupMenu popup = new PopupMenu(getContext(), v, Gravity.RIGHT);

        Menu menu = popup.getMenu();

        boolean hasCreatedProfile = mSharedPrefs.getBoolean(getString(R.string.preference_has_created_profile), false);

        // Add top level
        if (isTopFragment() || !hasCreatedProfile) {
            popup.getMenuInflater()
                    .inflate(R.menu.menu_contact_select_popup, menu);
        }

        // Add profile level
        else {
            popup.getMenuInflater()
                    .inflate(R.menu.menu_contact_popup, menu);

        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.item_create:
                        createProfileWithGroup(position, v);
                        break;
                    case R.id.item_select:
                        onItemClicked(position);
                        break;
                    case R.id.item_edit:
                        onEditContact(position);
                        break;
                    case R.id.item_copy:
                        copyContactGroup(position);
                        break;
                    case R.id.item_rename:
                        onShowContactDialog(position);
                        break;
                    case R.id.item_delete:
                        onDeleteGroupClicked(position);
                        break;
                }
                // Every menu item is reported as handled, including ids not in this switch.
                return true;
            }
        });

        popup.show();
    }

    /**
     * Deletes a group directly when nothing refers to it; otherwise asks for confirmation through
     * dialogImageUsed first.
     */
    public void onDeleteGroupClicked(int position) {

        ContactGroupData item = getDataProvider().getItem(position);

        // Each special reply group is read from preferences so its stored contact group id can be
        // compared with this group's database id.
        SpecialReplyGroup notTextingGroup = new SpecialReplyGroup(getActivity(), mSharedPrefs, 1);
        SpecialReplyGroup workingGroup = new SpecialReplyGroup(getActivity(), mSharedPrefs, 2);
        SpecialReplyGroup whitelistGroup = new SpecialReplyGroup(getActivity(), mSharedPrefs, 3);
        SpecialReplyGroup blacklistGroup = new SpecialReplyGroup(getActivity(), mSharedPrefs, 4);
        SpecialReplyGroup missedTextsGroup = new SpecialReplyGroup(getActivity(), mSharedPrefs, 5);

        long databaseId = item.getDatabaseId();

        // A group is in use when it is flagged as used, is the blacklist rule's group (preference
        // default -1), or is the group of any of the five special reply groups; e.g. database id 7
        // with a whitelist group id of 7 leads to the dialog.
        boolean usingGroup = item != null &&
                (item.getBeingUsed() ||
                mSharedPrefs.getLong(getString(R.string.preference_rule_blacklist), -1) == databaseId ||
                notTextingGroup.getContactGroupId() == databaseId ||
                        workingGroup.getContactGroupId() == databaseId ||
                        whitelistGroup.getContactGroupId() == databaseId ||
                        blacklistGroup.getContactGroupId() == databaseId ||
                        missedTextsGroup.getContactGroupId() == databaseId);


        if (usingGroup) {
            dialogImageUsed(position);
        }

        else {
            deleteContactGroup(position);
        }
    }

    /**
     * Removes from the provider first, then tells the adapter, then offers undo; the provider
     * keeps the removed group for undoLastRemoval.
     */
    public void deleteContactGroup(int position) {

        getDataProvider().removeItem(position);
        mAdapter.notifyItemRemoved(position);

        // Let the user undo the deletion
        onContactItemRemoved(position);
    }

    /**
     * Passes the group and the clicked view to the activity to start a profile built around this
     * group.
     */
    public void createProfileWithGroup(int position, View v) {

        LogUtils.log(TAG, "createProfileWithGroup: " + position);

        ContactGroupData data = getDataProvider().getItem(position);

        ((HomeActivity) getActivity()).attachGroupFromContacts(data, v);
    }

    public void copyContactGroup(int position) {
        getDataProvider().copyItem(position);
        // A full refresh is used because the copy's new position is not known here.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the picker preloaded with the group's current members; the position passed becomes
     * EDIT_POSITION for the result.
     */
    public void onEditContact(int position) {

        ContactGroupData groupData = getDataProvider().getItem(position);
        chooseContacts(groupData, position);
    }

    /**
     * In top mode a tap hands the group back to the parent screen; otherwise it opens the group
     * for editing.
     */
    public void onItemClicked(int position) {

        LogUtils.log(TAG, "onItemClicked: " + position);

        if (isTopFragment()) {
            ContactGroupData groupData = getDataProvider().getItem(position);
            ((HomeActivity) getActivity()).attachGroupFromTopContacts(groupData, mParentFragment);
        }
        else {
            onEditContact(position);
        }
    }

    /**
     * Opens the name dialog; an empty or null entry leaves the name unchanged but still closes the
     * dialog, and in top mode the group is then handed to the parent.
     */
    public void onShowContactDialog(int position) {

        // Show name edit dialog
        final ContactsFragment fragment = this;
        // The position is captured for the lambda; if rows move while the dialog is open, the
        // rename applies to whatever group then sits at this index.
        final int pos = position;

        final Utils.EditTextDialogViewHolder holder = Utils.buildEditTextDialog(getActivity(), R.array.quick_contact_group_names);
        holder.setConfirmButtonListener(view -> {
            // Change data provider group
            String inputText = holder.getEditTextString();
            if (inputText != null && inputText.length() > 0) {
                fragment.getDataProvider().renameItem(pos, inputText);
                fragment.mAdapter.notifyItemChanged(pos);
            }

            // Change adapter group name
            fragment.mAdapter.notifyItemChanged(pos);

            // Dismiss dialog
            holder.getDialog().dismiss();


            // Go to top fragment view pager
            if (fragment.isTopFragment()) {
                ContactGroupData groupData = fragment.getDataProvider().getItem(pos);
                ((HomeActivity) fragment.getActivity()).attachGroupFromTopContacts(groupData, fragment.mParentFragment);
            }
        });
        holder.setTitleText("Name Your Contact Group");
        holder.setEditTextHint("Contact Group Name");
        holder.getDialog().show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Add new group
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CONTACTS_REQUEST_CODE) {

                if (data != null) {
                    mInPendingContactIntent = data;
                }
            }
        }
    }

    /**
     * Builds the picker intent; for an edit it adds an "instance" bundle with the current
     * selection and the edit position.
     */
    public Intent chooseContactsActivity(ContactGroupData data, int editPosition) {
        final Intent intent = new Intent(getActivity(), ContactPickerActivity.class)
                .putExtra("EXTRA_THEME", R.style.Theme_Light)
                .putExtra("EXTRA_CONTACT_BADGE_TYPE", ContactPictureType.ROUND.name())
                .putExtra("EXTRA_CONTACT_DESCRIPTION", ContactDescription.PHONE.name())
                .putExtra("EXTRA_SHOW_CHECK_ALL", false)
                .putExtra("EXTRA_SELECT_CONTACTS_LIMIT", 0)
                .putExtra("EXTRA_ONLY_CONTACTS_WITH_PHONE", true)
                .putExtra("EXTRA_CONTACT_DESCRIPTION_TYPE", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .putExtra("EXTRA_CONTACT_SORT_ORDER", ContactSortOrder.AUTOMATIC.name());



        if (data != null) {

            // Copying into sets drops duplicate ids before they are handed to the picker.
            HashSet<Long> contactIds = new HashSet<>(data.getContactIds());

            Bundle instance = new Bundle();
            HashSet<Long> groupIds = new HashSet<>(data.getGroupIds());

            // Both id sets are attached only when the group has at least one contact id; a group
            // with only group ids is sent with just the edit position.
            if (contactIds.size() > 0) {
                instance.putSerializable("CONTACT_IDS", contactIds);
                instance.putSerializable("GROUP_IDS", groupIds);
            }
            instance.putInt("EDIT_POSITION", editPosition);

            intent.putExtra("instance", instance);
        }

        return intent;
    }

    /**
     * Builds and stores the picker intent, then launches it at once if READ_CONTACTS is held;
     * otherwise onRequestPermissionsResult launches the stored intent after a grant.
     */
    public void chooseContacts(ContactGroupData data, int editPosition) {

        // Save intent in case of permission denial
        mOutPendingContactIntent = chooseContactsActivity(data, editPosition);

        // Request READ_CONTACTS
        String[] perms = {Manifest.permission.READ_CONTACTS};
        if (!Utils.checkRequestPerms(getActivity(), perms, R.string.rationale_choose_contacts,
                READ_CONTACT_REQUEST_CODE, this)) {
            return;
        }

        launchChooseContacts();
    }

    /**
     * Uses the stored mOutPendingContactIntent, so chooseContacts must have set it, possibly
     * before a recreation, in which case it comes back from saved state.
     */
    public void launchChooseContacts() {

        // Launch contacts activity
        startActivityForResult(mOutPendingContactIntent, CONTACTS_REQUEST_CODE);

        // Update history permission request date
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null) {
            // Tells the history provider contacts permission is in place, since this method runs
            // only after the permission check passed or was granted.
            HistoryDataProvider historyDataProvider = activity.getHistoryDataProvider();
            if (historyDataProvider != null) {
                historyDataProvider.handleContactsGranted();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denied request ends here and the stored intent stays unused.
        if (requestCode == READ_CONTACT_REQUEST_CODE) {

            // Check if permission was granted
            boolean permGranted = Utils.handlePermResult(getActivity(), grantResults);

            // Launch contacts
            if (permGranted) {
                launchChooseContacts();
            }
        }
    }


    /**
     * Confirmation dialog for deleting a group that is in use; only the delete button goes on to
     * deleteContactGroup.
     */
    public void dialogImageUsed(int position) {
        LogUtils.log(TAG, "dialogImageUsed: " + position);

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_contact_delete, false)
                .build();

        View v = dialog.getCustomView();

        // Cancel and delete buttons
        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
        Button deleteButton = (Button) v.findViewById(R.id.delete_button);

        final ContactsFragment fragment = this;
        final int pos = position;

        // On click listeners
        deleteButton.setOnClickListener(view -> {
            dialog.dismiss();
            fragment.deleteContactGroup(pos);
        });
        cancelButton.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * True only when the saved current-fragment preference is exactly "top contacts"; its default
     * "home" gives false.
     */
    public boolean isTopFragment() {

        String activeFragment = mSharedPrefs.getString(getString(R.string.preference_current_fragment), "home");

        return activeFragment.equals("top contacts");
    }

    /**
     * Leaves the selector screen, mapping a "home" parent to "add" and passing any other parent
     * through unchanged.
     */
    public void exitTopContacts() {

        String parent = "add";
        if (!mParentFragment.equals("home")) {
            parent = mParentFragment;
        }

        ((HomeActivity) getActivity()).onTopFragmentExit("top contacts", parent, true);
    }

    public void setHomeParent(String parent) {
        mParentFragment = parent;
    }

    /**
     * Runs the same pending-result handling that onResume skips while the provider is reading its
     * database.
     */
    public void notifyDoneReading() {
        handlePendingContactGroup();
    }
}
