/*
 * Shows the image gallery as a three-column grid in one of two roles chosen by the stored "current
 * fragment" preference: the main gallery, with viewing, multi-select, delete with undo and adding
 * images from the gallery or camera, or the "top gallery" picker, where tapping an image attaches
 * its URI to the activity's data package and exits. Image data lives in the activity's
 * GalleryDataProvider; this fragment changes it and then notifies the adapter. Selection state is
 * kept in mSelecting and mNumSelected alongside the provider's selected flags. removeSelected can
 * be reverted with undoRemove until the snackbar's dismissal or onPause calls
 * deletePendingImagesHelper.
 */
package com.caltatix.android.textassured.gallery;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.GalleryData;
import com.caltatix.android.textassured.common.data.GalleryDataProvider;
import com.caltatix.android.textassured.common.utils.ViewUtils;
import com.caltatix.android.textassured.home.AppBarLayoutBehavior;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.home.Utils;
import com.caltatix.android.textassured.settings.LogUtils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.rey.material.widget.Button;
import com.rey.material.widget.TextView;

public class GalleryFragment extends Fragment implements GalleryClickListener {

    private static final String TAG = GalleryFragment.class.getSimpleName();

    /**
     * Request code matched in onRequestPermissionsResult to resume the camera action.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1004;

    private RelativeLayout mGalleryRecyclerContainer;
    private RecyclerView mRecyclerView;
    private FloatingActionsMenu mFabMenu;
    private FloatingActionButton mFabGallery;
    private FloatingActionButton mFabCamera;
    private View mRootView;
    private GalleryAdapter mAdapter;
    private View mStatusBarPadding;
    private Toolbar mToolbar;
    private Toolbar mSelectToolbar;
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbar;
    private LinearLayout mSelectToolbarContainer;
    private LinearLayout mEmpty;
    private LinearLayout mGalleryTutorial;
    private Button mTutorialButton;
    private TextView mTutorialText;
    /**
     * True while multi-select mode is open; it picks the delete or edit menu and changes what a
     * tap does.
     */
    private boolean mSelecting;
    private SharedPreferences mSharedPrefs;
    private Snackbar mSnackbar;
    private Snackbar.Callback mSnackbarCallback;
    private MaterialDialog mDialog;
    /**
     * Set by the first tap in picker mode so further taps before the exit completes are ignored;
     * cleared again in onResume.
     */
    private boolean mDontAllowClicks = false;
    /**
     * Count of selected items, kept in step with toggleItem results; reaching zero closes
     * selection mode.
     */
    private int mNumSelected;
    private CoordinatorLayout mCoordinatorLayout;

    public static GalleryFragment newInstance(boolean homeParent){

        GalleryFragment fragment = new GalleryFragment();

        Bundle extras = new Bundle();

        // The flag is stored in the arguments under the "homeParent" key.
        extras.putBoolean("homeParent", homeParent);

        fragment.setArguments(extras);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_gallery_coord, container, false);

        // Fields must be bound here before onViewCreated and onResume use them.
        bindViews((ViewGroup) rootView);

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        GalleryDataProvider data = getDataProvider();
        data.removeEmptyChooserImage();

        // Built in non-dialog mode, so cells show check marks rather than an add tile.
        mAdapter = new GalleryAdapter(getContext(), getDataProvider(), false, this);


        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.gallery_offset);
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setAdapter(mAdapter);

        // On first creation the empty view follows the data; on restore its saved visibility is
        // reapplied, and in picker mode the activity's top coordinator is shown again.
        if(savedInstanceState == null){
            setEmptyVisibility();
        } else {

            HomeActivity activity = ((HomeActivity) getActivity());

            if (isTopFragment() && activity != null) {
                activity.showTopCoordinator();
            }

            // Reads the View visibility constant written under the same key in
            // onSaveInstanceState.
            mEmpty.setVisibility(savedInstanceState.getInt("empty visible"));

        }

        if (mFabGallery != null) {
            mFabGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HomeActivity) getActivity()).androidGallery();
                }
            });
        }

        if (mFabCamera != null) {
            mFabCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionCameraOnClick();
                }
            });
        }

        // On expansion, one-shot touch listeners are placed on the root and the list so the next
        // touch anywhere collapses the menu.
        mFabMenu.setOnFloatingActionsMenuUpdateListener(
                new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                setOnTouchListener(mRootView);
                setOnTouchListener(mRecyclerView);
            }

            @Override
            public void onMenuCollapsed() {

            }
        });

        final String tutorialPrefString = getActivity().getString(R.string.preference_gallery_tutorial);

        // The tutorial defaults to true, so it appears on first use, and only in the main gallery
        // role; it hides the grid and the action buttons until dismissed.
        if(mSharedPrefs.getBoolean(tutorialPrefString, true) && !isTopFragment()){

            mGalleryTutorial.setVisibility(View.VISIBLE);
            mGalleryRecyclerContainer.setVisibility(View.GONE);
            mFabMenu.setVisibility(View.GONE);

            mTutorialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    mGalleryTutorial.setVisibility(View.GONE);
                    mGalleryRecyclerContainer.setVisibility(View.VISIBLE);
                    // Storing false keeps the tutorial from showing again and unlocks
                    // openSelecting.
                    mSharedPrefs.edit().putBoolean(tutorialPrefString, false).apply();
                    // The empty view is recomputed here because it was not set while the grid was
                    // hidden.
                    setEmptyVisibility();
                    mFabMenu.setVisibility(View.VISIBLE);

                }
            });
        }

    }

    public void bindViews(ViewGroup rootView) {

        mRootView = rootView;
        mFabMenu = (FloatingActionsMenu) rootView.findViewById(R.id.gallery_fab_menu);
        mFabGallery = (FloatingActionButton) rootView.findViewById(R.id.action_gallery);
        mFabCamera = (FloatingActionButton) rootView.findViewById(R.id.action_camera);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.gallery_recycler_view);
        mToolbar = (Toolbar) rootView.findViewById(R.id.gallery_toolbar);
        mStatusBarPadding = rootView.findViewById(R.id.gallery_status_bar_padding);
        mSelectToolbar = (Toolbar) rootView.findViewById(R.id.gallery_select_toolbar);
        mSelectToolbarContainer = (LinearLayout) rootView.findViewById(R.id.gallery_status_bar_container);
        mAppBarLayout = (AppBarLayout) rootView.findViewById(R.id.gallery_app_bar_layout);
        mCollapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.gallery_collapsing_toolbar_layout);
        mEmpty = (LinearLayout) rootView.findViewById(R.id.gallery_empty);
        mGalleryTutorial = (LinearLayout) rootView.findViewById(R.id.gallery_tutorial);
        mGalleryRecyclerContainer = (RelativeLayout) rootView.findViewById(R.id.gallery_recycler_container);
        mTutorialText = (TextView) rootView.findViewById(R.id.gallery_tutorial_text);
        mTutorialButton = (Button) rootView.findViewById(R.id.gallery_tutorial_button);
        mCoordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.gallery_coordinator);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("empty visible", mEmpty.getVisibility());
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();

        filter.addAction("image chosen action");

        // Any selection is dropped on each resume, both in the counter and in the provider's
        // flags, before all cells are rebound.
        mSelecting = false;

        mNumSelected = 0;

        GalleryDataProvider data = getDataProvider();

        if(data != null)
            data.resetSelectedList();

        mAdapter.notifyDataSetChanged();

        // The picker role shows the plain select toolbar with a back action; the main role shows
        // the collapsing toolbar with navigation.
        if(isTopFragment()) {

            mCollapsingToolbar.setVisibility(View.GONE);
            mSelectToolbarContainer.setVisibility(View.VISIBLE);

            ViewUtils.setStatusBarPadding(getActivity(), mStatusBarPadding);

            HomeActivity activity = ((HomeActivity) getActivity());

            if (activity != null) {
                activity.setBackToolbar(mSelectToolbar, "Select Image");
            }

        } else {

            mSelectToolbarContainer.setVisibility(View.GONE);
            mCollapsingToolbar.setVisibility(View.VISIBLE);

            HomeActivity activity = (HomeActivity) getActivity();

            if(activity != null) {
                activity.setNavToolbar(mToolbar, "Gallery");
            }

            mCollapsingToolbar.setTitle("Gallery");
        }

        // A non-null URI means a camera capture just finished: the picker attaches it and exits at
        // once, while the main gallery only refreshes the grid.
        Uri chosenUri = ((HomeActivity) getActivity()).getChosenCameraImageUri();

        //onResume called when returning from camera
        if(chosenUri != null){

            if(isTopFragment()) {

                HomeActivity activity = (HomeActivity) getActivity();

                if(activity != null) {
                    activity.getDataPackage().setAttachedUri(chosenUri);
                    activity.onTopFragmentExit("top gallery", "add", false);
                }

            } else {
                mAdapter.notifyDataSetChanged();

                // A size of 1 means the capture was the first image, e.g. 0 before and 1 now, so
                // the empty view has to be hidden.
                if(getDataProvider().getDataListSize() == 1){
                    setEmptyVisibility();
                }

            }

        }

        // Re-allows picker taps after returning to this screen.
        mDontAllowClicks = false;

        mFabMenu.collapse();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from an earlier role or state from piling up.
        menu.clear();

        if(isTopFragment()) {
            inflater.inflate(R.menu.menu_empty, menu);
        } else if(mSharedPrefs.getString(getString(R.string.preference_current_fragment), "home").equals("gallery")) {
            if (mSelecting) {
                inflater.inflate(R.menu.menu_delete_overflow, menu);
            } else {
                inflater.inflate(R.menu.menu_edit_overflow, menu);
            }

        }

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        LogUtils.log(TAG, "onOptionsItemSelected: " + item.getItemId());

        switch (item.getItemId()) {
            // Up leaves selection mode in the main gallery, exits in the picker, and otherwise
            // returns false so the activity handles it.
            case android.R.id.home:

                String currentFragment = mSharedPrefs.getString(getString(R.string.preference_current_fragment),
                        "home");

                if(currentFragment.equals("gallery")) {

                    if(getSelecting()){
                        closeSelecting();
                        return true;
                    }

                } else if (currentFragment.equals("top gallery")) {
                    ((HomeActivity) getActivity()).onTopFragmentExit("top gallery", "add", true);
                    return true;
                }

                return false;

            case R.id.action_settings: {
                return true;
            }
            case R.id.action_edit: {
                openSelecting();
                return true;
            }
            case R.id.action_delete: {
                deleteSelected();
                return true;
            }

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Returns null when detached; setEmptyVisibility, selectImage, deleteSelected and
     * onUndoDeleteClicked use the result directly, so they need the fragment attached.
     */
    public GalleryDataProvider getDataProvider(){
        if (getActivity()!= null){
            return ((HomeActivity)getActivity()).getGalleryDataProvider();
        }
        return null;
    }

    public void setEmptyVisibility(){

        GalleryDataProvider data = getDataProvider();

        if(data.getDataListSize() == 0)
            mEmpty.setVisibility(View.VISIBLE);
        else
            mEmpty.setVisibility(View.GONE);

    }

    /**
     * Works only once the tutorial is dismissed. It collapses and locks the app bar, switches to a
     * close toolbar titled with the count and hides the action buttons; from a long click the
     * count is 0 here and selectImage updates the title right after.
     */
    public void openSelecting(){

        final String tutorialPrefString = getActivity().getString(R.string.preference_gallery_tutorial);

        if(!mSharedPrefs.getBoolean(tutorialPrefString, true)) {

            LogUtils.log(TAG, "openSelecting: ");

            mAppBarLayout.setExpanded(false, true);

            enableCollapsingToolbar(false);

            mSelecting = true;

            HomeActivity activity = ((HomeActivity) getActivity());

            activity.setCloseToolbar(mToolbar, mNumSelected + " Selected");
            mCollapsingToolbar.setTitle(mNumSelected + " Selected");

            mFabMenu.setVisibility(View.GONE);

        }

    }

    /**
     * Clears the counter and the provider's selected flags, rebinds every cell to hide the checks,
     * then restores the collapsing bar, navigation toolbar and action buttons.
     */
    public void closeSelecting(){

        LogUtils.log(TAG, "closeSelecting: ");

        mSelecting = false;

        mNumSelected = 0;

        GalleryDataProvider data = getDataProvider();

        if(data != null)
            data.resetSelectedList();

        mAdapter.notifyDataSetChanged();

        enableCollapsingToolbar(true);

        HomeActivity activity = ((HomeActivity) getActivity());

        if(activity != null) {

            activity.setNavToolbar(mToolbar, "Gallery");

            mCollapsingToolbar.setTitle("Gallery");

        }

        mFabMenu.setVisibility(View.VISIBLE);

    }

    public void enableCollapsingToolbar(boolean value){

        // Assumes the app bar declares an AppBarLayoutBehavior in its layout params; the cast
        // fails otherwise.
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();

        AppBarLayoutBehavior behavior = (AppBarLayoutBehavior) params.getBehavior();

        behavior.setEnabled(value);

        // Turning off nested scrolling too stops list scrolls from expanding the bar while it is
        // locked.
        mRecyclerView.setNestedScrollingEnabled(value);

    }

    public void selectImage(int position){

        LogUtils.log(TAG, "selectImage: " + position);

        GalleryDataProvider data = getDataProvider();

        // A true result counts as a new selection and false as a deselection; e.g. with 2
        // selected, deselecting one gives "1 Selected", and deselecting the last gives 0, which
        // closes selection mode.
        if(data.toggleItem(position)) {
            mNumSelected++;
        } else {
            mNumSelected--;
        }

        if(mNumSelected == 0){

            closeSelecting();

        } else {

            // Only the toggled cell is rebound to update its check mark.
            mAdapter.notifyItemChanged(position);

            CollapsingToolbarLayout collapsingToolbar =
                    (CollapsingToolbarLayout) mRootView.findViewById(R.id.gallery_collapsing_toolbar_layout);

            collapsingToolbar.setTitle(mNumSelected + " Selected");

        }

    }

    public void deleteSelected(){

        LogUtils.log(TAG, "deleteSelected: ");

        // Removing the old callback first means dismissing that snackbar here does not run its
        // onDismissed; the new callback or onPause calls deletePendingImagesHelper later.
        if(mSnackbar != null) {

            if(mSnackbar.isShown()) {
                mSnackbar.removeCallback(mSnackbarCallback);
                mSnackbar.dismiss();
            }

        }

        // The message reads mNumSelected before closeSelecting resets it, so this must come first.
        mSnackbar = Snackbar.make(mRootView, mNumSelected + " images removed", Snackbar.LENGTH_LONG);

        mSnackbar.setAction(R.string.snack_bar_action_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onUndoDeleteClicked();

            }
        });

        mSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.md_orange_200));

        // The event type is not checked, so this also runs after the undo action dismisses the
        // snackbar, by which point undoRemove has already run.
        mSnackbarCallback = new Snackbar.Callback(){

            @Override
            public void onDismissed(Snackbar snackbar, int event) {

                GalleryDataProvider data = getDataProvider();
                if (data != null) {
                    data.deletePendingImagesHelper();
                }

            }

        };

        mSnackbar.addCallback(mSnackbarCallback);

        mSnackbar.show();

        GalleryDataProvider data = getDataProvider();

        // Items leave the list now; the grid is refreshed and selection mode closed with the count
        // reset.
        data.removeSelected();

        mAdapter.notifyDataSetChanged();

        closeSelecting();

        if(data.getDataListSize() == 0)
            setEmptyVisibility();

    }

    public void onUndoDeleteClicked(){

        GalleryDataProvider data = getDataProvider();

        // Restores the removed items; the empty view is recomputed because the list may go from 0
        // entries back to some.
        data.undoRemove();

        mAdapter.notifyDataSetChanged();

        setEmptyVisibility();

    }

    public boolean getSelecting() {
        return mSelecting;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {

        // Pending removals are finalized whenever the fragment leaves the foreground, even if the
        // snackbar is still showing.
        GalleryDataProvider data = getDataProvider();
        if (data != null) {
            data.deletePendingImagesHelper();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    public void actionCameraOnClick(){

        // The camera action needs both the camera and storage write permissions.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Only a true result opens the camera right away; otherwise the flow continues in
        // onRequestPermissionsResult with PERMISSION_REQUEST_CAMERA.
        if(Utils.checkRequestPerms(getActivity(), permissions, R.string.rationale_camera,
                PERMISSION_REQUEST_CAMERA, this)) {

            ((HomeActivity) getActivity()).cameraIntent();

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CAMERA) {

            // The camera opens only if handlePermResult accepts the grant results.
            if(Utils.handlePermResult(getActivity(), grantResults)){
                ((HomeActivity) getActivity()).cameraIntent();
            }

            return;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    /**
     * One-shot: the first touch collapses the menu and removes the listener, and returning false
     * lets the touch still scroll or click normally.
     */
    public void setOnTouchListener(final View view){

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mFabMenu.collapse();
                view.setOnTouchListener(null);
                return false;
            }
        });

    }

    @Override
    public void onThumbnailClicked(GalleryViewHolder item, int position){

        GalleryData itemData = getDataProvider().getGalleryData(position);

        // Null entries are ignored.
        if(itemData == null)
            return;

        if(!isTopFragment()) {
            if (mSelecting) {
                // In selection mode, selected or unused items toggle, while an unselected image
                // that is in use opens a confirmation dialog; outside selection mode a tap opens
                // the slideshow at this position.
                if(itemData.getSelected() || !itemData.getBeingUsed())
                    selectImage(position);
                else
                    dialogImageUsed(position);
            } else {
                ((HomeActivity) getActivity()).onSlideShowNav(position, item.thumbnail);
            }
        } else if(!mDontAllowClicks) {
                // In the picker, the first tap attaches the image's URI and exits; later taps are
                // blocked until onResume clears the flag.
                mDontAllowClicks = true;
                ((HomeActivity) getActivity()).getDataPackage().setAttachedUri(itemData.getUri());
                ((HomeActivity) getActivity()).onTopFragmentExit("top gallery", "add", true);
        }

    }

    @Override
    public void onThumbnailLongClicked(GalleryViewHolder item, int position) {


        // In the main gallery a long press opens selection mode if needed and then toggles the
        // pressed item; the picker ignores long presses.
        if(!isTopFragment()) {

            if (!mSelecting)
                openSelecting();

            selectImage(position);

        }

    }

    public void dialogImageUsed(final int position){

        LogUtils.log(TAG, "dialogImageUsed: " + position);

        // The dialog's cancel_button toggles the item through selectImage and then dismisses;
        // closing the dialog any other way leaves the item unselected.
        mDialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_gallery_delete, false)
                .build();

        Button cancel = (Button) mDialog.getCustomView().findViewById(R.id.cancel_button);

        if(cancel != null){
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectImage(position);
                    mDialog.dismiss();
                }
            });
        }

        mDialog.show();

    }

    public Toolbar getToolbar(){
        return mToolbar;
    }

    public boolean isTopFragment(){
        // Reads the preference on every call, defaulting to "home", and needs mSharedPrefs, which
        // onViewCreated sets.
        return mSharedPrefs.getString(getString(R.string.preference_current_fragment), "home")
                .equals("top gallery");
    }




}
