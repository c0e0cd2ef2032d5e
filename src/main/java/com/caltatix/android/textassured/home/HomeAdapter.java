/*
 * Backs the home screen's expandable, drag-sortable list. Each group row is a fixed section
 * header, the quick-create row, a placeholder shown when no profiles remain, or (for any other
 * view type) a profile whose children show its message and its time, place, driving and contact
 * triggers. Rows are bound from the activity's HomeDataProvider and styled from drag mode, the
 * drag and expand flags the item manager writes into each holder, the switch state, and whether
 * the profile is the stored active one while the service runs. All clicks go through one listener
 * to the EventListener. The add, edit, delete and switch methods change the provider first, then
 * notify the item manager. A circular-reveal settings panel on a profile's first child blocks
 * expand and collapse while open, and any touch hides it.
 */
package com.caltatix.android.textassured.home;

import android.animation.Animator;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amulyakhare.textdrawable.TextDrawable;
import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.HomeDataProvider;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.common.utils.DrawableUtils;
import com.caltatix.android.textassured.common.utils.ViewUtils;
import com.caltatix.android.textassured.common.widget.ExpandableItemIndicator;
import com.caltatix.android.textassured.settings.LogUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.ybq.android.spinkit.SpinKitView;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;
import com.kyleduo.switchbutton.SwitchButton;
import com.rey.material.widget.Button;
import com.rey.material.widget.TextView;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

import java.util.HashSet;

/**
 * Adapts HomeDataProvider groups to the expandable item manager and answers its drag callbacks;
 * only group rows can drag, children never do.
 */
class HomeAdapter
        extends AbstractExpandableItemAdapter<HomeAdapter.MyGroupViewHolder, HomeAdapter.MyChildViewHolder>
        implements ExpandableDraggableItemAdapter<HomeAdapter.MyGroupViewHolder, HomeAdapter.MyChildViewHolder> {

    private static final String TAG = "HomeAdapter";

    private SharedPreferences mSharedPrefs;
    private final RecyclerViewExpandableItemManager mExpandableItemManager;
    private HomeDataProvider mProvider;
    private AppBarLayout mAppBarLayout;
    private View mRootView;
    private RecyclerView mRecyclerView;
    private View.OnClickListener mItemViewOnClickListener;
    private boolean mDragMode;
    /**
     * Group positions whose active styling is held back after a drag move touched the active
     * position; isGroupActive reports false for them until clearWaitingPositions empties the set.
     */
    private HashSet<Integer> mWaitForServiceBlue = new HashSet<>();
    /**
     * Holder bound most recently for each of these row kinds, handed out by the getters below;
     * each bind overwrites the reference.
     */
    private HeaderGroupViewHolder mHeaderHolder;
    private HeaderChildViewHolder mTopChildHolder;
    /**
     * Holder whose settings panel is open or opening; while non-null, groups cannot expand or
     * collapse. hideChildSettings and onDeleteGroupItem reset it.
     */
    private HeaderChildViewHolder mHeaderChildHolder;
    private NormalGroupViewHolder mTopGroupHolder;
    private HomeSectionViewHolder mHomeSectionHolder;
    private EventListener mEventListener;
    private HomeActivity mHomeActivity;
    /**
     * Last group position that isGroupActive found active; it is never reset, so it keeps its old
     * value once no group is active.
     */
    private int mBluePosition;

    // constructor
    public HomeAdapter(RecyclerViewExpandableItemManager expandableItemManager, HomeActivity homeActivity) {
        mExpandableItemManager = expandableItemManager;
        mHomeActivity = homeActivity;
        // Views are looked up on the activity, so the adapter must be built after the activity has
        // set its content view or these lookups come back null.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mHomeActivity);
        mProvider = mHomeActivity.getHomeDataProvider();
        mAppBarLayout = mHomeActivity.findViewById(R.id.home_app_bar_layout);
        mRecyclerView = mHomeActivity.findViewById(R.id.home_recycler_view);
        mRootView = mHomeActivity.findViewById(R.id.home_coordinator_layout);

        // One shared listener is attached to every clickable view in the rows, so all clicks pass
        // through onItemViewClick.
        mItemViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemViewClick(v);
            }
        };

        // DraggableItemAdapter and ExpandableItemAdapter need stable IDs, and also
        // implement the `getItemId()` method appropriately.
        setHasStableIds(true);
    }

    // GROUP ITEM METHODS
    @Override
    public int getGroupCount() {
        return mProvider.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return mProvider.getChildCount(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mProvider.getGroupItem(groupPosition).getGroupId();
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        return mProvider.getGroupItem(groupPosition).getViewType();
    }

    @Override
    public void onGroupDragFinished(int fromGroupPosition, int toGroupPosition, boolean result) {
        // Rebinding every row after a drag lets each row read its drag flags again and drop the
        // dragging backgrounds.
        notifyDataSetChanged();
    }

    @Override
    public void onChildDragFinished(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition, boolean result) {
        notifyDataSetChanged();
    }

    @Override
    public void onGroupDragStarted(int groupPosition) {
        // A full rebind at drag start lets every row switch to its drag styling at once.
        notifyDataSetChanged();
    }

    @Override
    public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        MyGroupViewHolder vh;
        View v;
        // Each group view type gets its own layout and holder; any type not listed, including
        // profile rows, falls to NormalGroupViewHolder.
        switch (viewType) {
            case Constants.HOME_GROUPS.QUICK_SECTION:
                v = inflater.inflate(R.layout.list_section_header, parent, false);
                vh = new QuickSectionViewHolder(v);
                break;
            case Constants.HOME_GROUPS.QUICK_ITEM:
                v = inflater.inflate(R.layout.list_home_group_header, parent, false);
                vh = new HeaderGroupViewHolder(v);
                break;
            case Constants.HOME_GROUPS.HOME_SECTION:
                v = inflater.inflate(R.layout.list_section_reorder, parent, false);
                vh = new HomeSectionViewHolder(v);
                break;
            case Constants.HOME_GROUPS.HOME_EMPTY:
                v = inflater.inflate(R.layout.list_home_empty, parent, false);
                vh = new EmptyViewHolder(v);
                break;
            default:
                v = inflater.inflate(R.layout.list_home_group, parent, false);
                vh = new NormalGroupViewHolder(v);
                break;
        }
        return vh;
    }

    @Override
    public MyChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v;
        MyChildViewHolder vh;

        // View type 0 comes from getChildItemViewType for child 0, the message row carrying the
        // settings panel; every other child uses the plain item layout.
        if (viewType == 0) {
            v = inflater.inflate(R.layout.list_home_item_header, parent, false);
            vh = new HeaderChildViewHolder(v);
        } else {
            v = inflater.inflate(R.layout.list_home_item, parent, false);
            vh = new NormalChildViewHolder(v);
        }
        return vh;
    }

    private void onItemViewClick(View v) {
        int id = v.getId();
        mHomeActivity.getResources().getResourceEntryName(id);

        // Any click outside the panel's own controls (info, delete, the switch and its background)
        // closes an open panel; those four are excluded so the panel stays up while they act.
        if (id != R.id.group_info &&
                id != R.id.group_delete &&
                id != R.id.group_switch_bg &&
                id != R.id.group_switch) {
            hideChildSettings();
        }
        // send event to allow for commands to be sent to container
        if (mEventListener != null && (v.getId() == R.id.drag_button || !mDragMode)) {
            // In drag mode every click is swallowed except the drag button's, so that button keeps
            // working while other taps are ignored.
            mEventListener.onItemViewClicked(v);
        }
    }

    public void onGroupSettingsClicked(RecyclerView.ViewHolder clickedHolder) {
        // The cast assumes the caller passes a message child holder; storing it here blocks group
        // expand and collapse until the panel is hidden again.
        mHeaderChildHolder = (HeaderChildViewHolder) clickedHolder;
        if (mHeaderChildHolder != null) {
            // A click on a panel that is already open does nothing, because the flag only turns
            // true when the reveal animation ends.
            if (!mHeaderChildHolder.getSettingsFlag()) {
                revealChildAnimation(mHeaderChildHolder, true);
            }
        }
    }

    public void setRootTouchListener() {
        // Any touch on the root layout or the list hides the open panel; returning false leaves
        // the touch unconsumed, so scrolling and clicks still go through.
        View.OnTouchListener hideSettingsListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                int id = v.getId();
                mHomeActivity.getResources().getResourceEntryName(id);

                hideChildSettings();

                return false;
            }
        };
        mRootView.setOnTouchListener(hideSettingsListener);
        mRecyclerView.setOnTouchListener(hideSettingsListener);
    }

    public void hideChildSettings() {
        if (mHeaderChildHolder != null) {
            // Acts only on a fully open panel, since the settings flag is set at the end of the
            // reveal; it also removes the touch listeners that setRootTouchListener installed.
            if (mHeaderChildHolder.getSettingsFlag()) {
                revealChildAnimation(mHeaderChildHolder, false);
                mRootView.setOnTouchListener(null);
                mRecyclerView.setOnTouchListener(null);
                mHeaderChildHolder = null;
            }
        }
    }

    public void setDragMode(boolean dragMode) {
        mDragMode = dragMode;
    }

    public boolean getDragMode() {
        return mDragMode;
    }

    @Override
    public void onBindGroupViewHolder(MyGroupViewHolder holder, int groupPosition, int viewType) {
        // The view type is read again from the provider, so the switch always follows the current
        // data for this position.
        viewType = mProvider.getGroupItem(groupPosition).getViewType();

        switch (viewType) {
            case Constants.HOME_GROUPS.QUICK_SECTION:
                holder.mTextView.setText("Create A Reply Profile");
                break;
            case Constants.HOME_GROUPS.QUICK_ITEM:
                onBindHeaderGroup(holder);
                break;
            case Constants.HOME_GROUPS.HOME_SECTION:
                onBindHomeSection(holder);
                break;
            case Constants.HOME_GROUPS.HOME_EMPTY: // do nothing (empty holder)
                break;
            default:
                onBindNormalGroup(holder, groupPosition);
        }
    }

    public void onBindHomeSection(final MyGroupViewHolder holderBase) {
        HomeSectionViewHolder holder = (HomeSectionViewHolder) holderBase;
        mHomeSectionHolder = holder;
        holder.mTextView.setText("Your Reply Profiles");
        holder.mDragButton.setOnClickListener(mItemViewOnClickListener);

        // The reorder button appears only at five or more groups; handlePrioritizeButtonUpdate
        // rebinds a row when the count crosses this threshold.
        if (mProvider.getGroupCount() >= 5) {
            holder.mDragButton.setVisibility(View.VISIBLE);
            holder.mDragButton.setText(mDragMode ? "DONE" : "PRIORITIZE");
        } else {
            holder.mDragButton.setVisibility(View.GONE);
        }
    }

    public void onBindHeaderGroup(MyGroupViewHolder holderBase) {
        LogUtils.log(TAG, "onBindHeaderGroup: ");
        HeaderGroupViewHolder holder = (HeaderGroupViewHolder) holderBase;
        mHeaderHolder = holder;

        holder.mQuickTime.setOnClickListener(mItemViewOnClickListener);
        holder.mQuickDriving.setOnClickListener(mItemViewOnClickListener);
        holder.mQuickLocation.setOnClickListener(mItemViewOnClickListener);
        holder.mCreateProfile.setOnClickListener(mItemViewOnClickListener);
        // Until the preference records that a profile has been created, the three quick containers
        // are drawn at half alpha and the spinner next to the create button is shown.
        boolean hasCreatedProfile = mSharedPrefs.getBoolean(mHomeActivity.getString(R.string.preference_has_created_profile), false);
        holder.mQuickTimeContainer.setAlpha(hasCreatedProfile ? 1.0f : 0.5f);
        holder.mQuickPlaceContainer.setAlpha(hasCreatedProfile ? 1.0f : 0.5f);
        holder.mQuickDrivingContainer.setAlpha(hasCreatedProfile ? 1.0f : 0.5f);

        if (!mSharedPrefs.getBoolean(mHomeActivity.getString(R.string.preference_has_created_profile), false)) {
            holder.mCreateCustomSpinKit.setVisibility(View.VISIBLE);
        } else {
            holder.mCreateCustomSpinKit.setVisibility(View.GONE);
        }
    }

    public void onBindNormalGroup(MyGroupViewHolder holderBase, int groupPosition) {
        final HomeGroupData groupData = mProvider.getGroupItem(groupPosition);
        final NormalGroupViewHolder holder = (NormalGroupViewHolder) holderBase;

        // The row at HEADER_GROUP_NUM is kept so getTopGroupHolder can hand it out.
        if (groupPosition == Constants.HOME_GROUPS.HEADER_GROUP_NUM) {
            mTopGroupHolder = holder;
        }

        // Get relevant data
        boolean allTriggersEnabled = groupData.getAllTriggersEnabled();
        boolean switchEnabled = groupData.getSwitchEnabled();
        boolean isActive = isGroupActive(groupPosition);
        final String profileName = groupData.getProfileName();
        final int dragFlags = holder.getDragStateFlags();
        final int expandFlags = holder.getExpandStateFlags();
        // Each get*Flag call stores the new value in the holder and reports whether it differs
        // from the last bind, so each must be called once per bind; a second call would always
        // return false.
        boolean isActiveChange = holder.getActiveFlag(isActive);
        boolean isEnabledChange = holder.getEnabledFlag(allTriggersEnabled);
        boolean isSwitchedChange = holder.getSwitchedFlag(switchEnabled);
        boolean isDragModeChange = holder.getDragModeFlag(mDragMode);
        boolean isDeleting = holder.getDeleteFlag();
        String holderUri = groupData.getAttachedUriString();
        // viewUri is read before the stored value is replaced. The comparison is null-safe: stored
        // null and new null give false, while stored null and a new non-null string give true.
        String viewUri = holder.getLastUriString();
        holder.setLastUriString(holderUri);
        boolean isUriChanged = holderUri == null ? viewUri != null : !holderUri.equals(viewUri);

        // update some views with data
        holder.mTextView.setText(groupData.getProfileName());
        // Active rows get their status text on every bind, even when the restyle below is skipped.
        if (isActive) {
            holder.mStatusText.setText(groupData.getStatusText(true, true));
        }

        // getDeleteFlag also clears the flag, so the delete reveal is hidden only on the first
        // bind after setDeleteFlag.
        if (isDeleting) {
            holder.mDeleteReveal.setVisibility(View.GONE);
        }

        // update view state only if we need to (0x80000000 = state updated flag)
        if ((dragFlags & Draggable.STATE_FLAG_IS_UPDATED) != 0 ||
                (expandFlags & Expandable.STATE_FLAG_IS_UPDATED) != 0 ||
                isActiveChange ||
                isEnabledChange ||
                isSwitchedChange ||
                isDragModeChange ||
                isUriChanged) {
            // Styling is picked in priority order: the lifted row, a row being dropped, drag mode,
            // expanded, then collapsed. The first match sets the background, the status visibility
            // and whether the row counts as dragging.
            int background;

            int titleStyle = R.style.HomeGroupTextDark;
            int statusStyle = groupData.getStatusAppearance(isActive);
            int statusIconVis;
            boolean isDragging;

            // generate some states make conditionals easier to read below
            boolean isExpanded = (expandFlags & Expandable.STATE_FLAG_IS_EXPANDED) != 0;
            boolean isExpandedStateChanged = (expandFlags & Expandable.STATE_FLAG_HAS_EXPANDED_STATE_CHANGED) != 0;
            boolean isDragActive = (dragFlags & Draggable.STATE_FLAG_IS_ACTIVE) != 0;

            if (isDragActive) {
                // being dragged
                background = R.drawable.bg_group_item_dragging_active_state;
                statusStyle = R.style.HomeItemTextCaptionBlack;
                // While lifted, the status stays visible only for an expanded or active row, and
                // only outside drag mode.
                statusIconVis = (isExpanded || isActive) && !mDragMode ? View.VISIBLE : View.GONE;

                // clear foreground when item is dragging
                DrawableUtils.clearState(holder.mContainer.getForeground());
                isDragging = true;

            } else if ((dragFlags & Draggable.STATE_FLAG_DRAGGING) != 0) {
                // being dropped
                background = R.drawable.bg_group_item_dragging_state;
                statusIconVis = View.GONE;
                isDragging = true;

            } else if (mDragMode) {
                // drag mode and not dragging
                background = R.drawable.bg_group_item_dragging_state;
                statusIconVis = View.GONE;
                isDragging = true;

            } else if (isExpanded) {
                // is expanded, not dragging, not drop mode
                statusIconVis = View.VISIBLE;
                if (isActive) {
                    background = R.drawable.bg_group_item_expanded_state_active;
                    titleStyle = R.style.HomeGroupTextWhite;
                } else {
                    background = switchEnabled ? R.drawable.bg_group_item_expanded_state : R.drawable.bg_group_item_disabled_expanded_state;
                }
                holder.mSwitchBg.setBackgroundResource(background);
                // The listener is removed before setChecked, so restoring the stored state while
                // binding does not call onGroupSwitched and toggle the profile again.
                holder.mSwitch.setOnCheckedChangeListener(null);
                holder.mSwitch.setChecked(switchEnabled);
                // A user toggle calls onGroupSwitched with the data and position captured during
                // this bind.
                holder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        onGroupSwitched(groupData, groupPosition);
                    }
                });
                // Tapping the switch background toggles the switch, which fires the listener
                // above.
                holder.mSwitchBg.setOnClickListener(view -> {
                    holder.mSwitch.toggle();
                });
                // Tapping an expanded row's container only closes an open settings panel.
                holder.mContainer.setOnClickListener(view -> {
                    hideChildSettings();
                });
                isDragging = false;

            } else { // is not expanded, not drag mode, not dragging
                if (isActive) {
                    background = R.drawable.bg_group_item_normal_state_active;
                    titleStyle = R.style.HomeGroupTextWhite;
                    statusIconVis = View.VISIBLE;
                } else if (!switchEnabled) {
                    background = R.drawable.bg_group_item_disabled_normal_state;
                    statusIconVis = View.GONE;
                } else {
                    background = R.drawable.bg_group_item_normal_state;
                    statusIconVis = View.GONE;
                }
                isDragging = false;
            }

            holder.mContainer.setBackgroundResource(background);
            holder.mTextView.setTextAppearance(titleStyle);
            holder.mStatusText.setVisibility(statusIconVis);
            // Inactive rows build their status text from whether the service is running; active
            // rows got theirs above.
            if (!isActive) {
                holder.mStatusText.setText(groupData.getStatusText(false, mHomeActivity.isServiceRunning()));
            }
            holder.mStatusText.setTextAppearance(statusStyle);

            // In drag mode the drag icon replaces the expand indicator, and the handle is tinted
            // except on the lifted row, whose handle is transparent.
            if (mDragMode) {
                holder.mDragIcon.setVisibility(View.VISIBLE);
                holder.mIndicator.setVisibility(View.GONE);

                holder.mDragHandle.setBackgroundResource(!isDragActive ?
                        R.color.bg_group_item_dragging_state_handle : R.color.colorTransparent);
            } else {
                holder.mDragIcon.setVisibility(View.GONE);
                holder.mIndicator.setVisibility(View.VISIBLE);
                // The indicator is told whether the expanded state just changed, whether all
                // triggers are on, and whether the row is active and not dragging.
                holder.mIndicator.setExpandedState(isExpanded,
                        isExpandedStateChanged,
                        allTriggersEnabled,
                        isActive && !isDragging);

                holder.mDragHandle.setBackgroundResource(R.color.colorTransparent);

            }

            int color;
            // The tile colour is indigo for the active profile and orange otherwise; it backs both
            // the letter tile and the attached image.
            if (isActive) {
                color = ResourcesCompat.getColor(mHomeActivity.getResources(), R.color.md_indigo_400, null);
            } else {
                color = ResourcesCompat.getColor(mHomeActivity.getResources(), R.color.md_orange_500, null);
            }
            // With no attached URI, a letter tile is drawn from the first character of the name (a
            // name of "Work" gives "W"); a null or empty name falls back to "T".
            if (holderUri == null || holderUri.length() == 0) {
                String letter = profileName != null && profileName.length() > 0 ? profileName.substring(0, 1) : "T";

                holder.mLetterIcon.setVisibility(View.VISIBLE);
                TextDrawable textDrawable = TextDrawable.builder()
                        .beginConfig()
                        .endConfig()
                        .buildRect(letter, color);
                holder.mLetterIcon.setImageDrawable(textDrawable);

                holder.mImageView.setVisibility(View.GONE);

            } else if (isUriChanged) {

                // The image is reloaded only when the URI differs from the one last shown in this
                // holder, so restyles caused by drag or expand changes keep the loaded picture.
                Uri untrustedUri = groupData.getAttachedUri();
                holder.mLetterIcon.setVisibility(View.GONE);
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mImageView.setBackgroundColor(color);


                // Glide loads the attached URI into the row's image view, center-cropped.
                RequestOptions options = new RequestOptions().centerCrop();
                Glide.with(mHomeActivity)
                        .load(untrustedUri)
                        .apply(options)
                        .into(holder.mImageView);

            } else {
                // When the URI is unchanged, only the backing colour follows the active state.
                holder.mImageView.setBackgroundColor(color);
            }

        }
    }

    @Override
    public void onBindChildViewHolder(MyChildViewHolder holderBase, int groupPosition, int childPosition, int viewType) {
        HomeGroupData groupData = mProvider.getGroupItem(groupPosition);

        // Every child row's container routes clicks to onItemViewClick.
        holderBase.mContainer.setOnClickListener(mItemViewOnClickListener);

        boolean isActive = isGroupActive(groupPosition);

        int background = R.drawable.bg_item_normal_state;
        // Child 0 always gets view type 0 from getChildItemViewType, so the cast to the header
        // holder holds.
        if (childPosition == 0) {
            HeaderChildViewHolder holder = (HeaderChildViewHolder) holderBase;
            mTopChildHolder = holder;

            // Holders are recycled, so the reveal frame is hidden unless this holder's panel is
            // open; an open panel gets the same background as the expanded group row for the same
            // active and enabled state.
            if (holder.getSettingsFlag()) {
                boolean enabled = mProvider.getGroupItem(groupPosition).getSwitchEnabled();

                int revealBackground;
                if (isActive) {
                    revealBackground = R.drawable.bg_group_item_expanded_state_active;
                } else {
                    revealBackground = enabled ? R.drawable.bg_group_item_expanded_state : R.drawable.bg_group_item_disabled_expanded_state;
                }
                holder.mRevealLayout.setBackgroundResource(revealBackground);
            } else {
                holder.mRevealFrame.setVisibility(View.GONE);
            }

            String messageString = groupData.getTextMessage();
            // A null or empty message shows placeholder text instead.
            if (messageString == null || messageString.length() < 1) {
                holderBase.mTextView.setText("No Message");
            } else {

                holderBase.mTextView.setText(messageString);
            }

            int color = groupData.getMessageColor(isActive);

            String uri = groupData.getAttachedUriString();

            // An attached URI swaps the plain message icon for the MMS icon.
            int resId = uri != null && uri.length() > 0 ? R.drawable.baseline_mms_black_36 : R.drawable.ic_message_black_36dp;
            setTriggerImage(holder.mImageView, resId, color);

            holder.mInfoLayout.setOnClickListener(mItemViewOnClickListener);

            // The panel buttons are wired only while the settings flag is set; otherwise their
            // listeners are cleared.
            setHeaderChildButtonListeners(holder);


        } else {
            final NormalChildViewHolder holder = (NormalChildViewHolder) holderBase;

            int color;
            // The remaining children are matched against the child positions the group data
            // reports for each trigger; a child matching none keeps its previous text and icon.
            if (childPosition == groupData.getTimeChildPosition()) {
                holder.mTextView.setText(groupData.getTimeString());

                color = groupData.getTimeColor();

                setTriggerImage(holder.mImageView, R.drawable.ic_access_time_black_36dp, color);
            } else if (childPosition == groupData.getPlaceChildPosition()) {

                // The place text is replaced by a notice whenever Utils.isPremiumActive returns
                // false.
                if (Utils.isPremiumActive(mHomeActivity, mSharedPrefs)) {
                    holder.mTextView.setText(groupData.getPlaceString());
                } else {
                    holder.mTextView.setText("Premium Trial Ended");
                }

                color = groupData.getPlaceColor(mHomeActivity, mSharedPrefs);

                setTriggerImage(holder.mImageView, R.drawable.ic_place_black_36dp, color);
            } else if (childPosition == groupData.getDrivingChildPosition()) {
                // The driving colour code picks both the text and the icon tint. Code 0 means not
                // detected with a red icon, 1 means not detected right now with grey, and 2 means
                // detected with indigo. Any other value leaves the text empty.
                color = groupData.getDrivingColor(mHomeActivity, mSharedPrefs);

                String driveString = "";
                if (color == 0) {
                    driveString = "Driving is not detected";
                } else if (color == 1) {
                    driveString = "Driving is not being detected right now";
                } else if (color == 2) {
                    driveString = "Driving has been detected";
                }

                holder.mTextView.setText(driveString);

                setTriggerImage(holder.mImageView, R.drawable.ic_directions_car_black_36dp, color);
            } else if (childPosition == groupData.getContactsChildPosition()) {
                String contactString = groupData.getContactString(false);
                holder.mTextView.setText(contactString);

                color = groupData.getContactsColor();
                setTriggerImage(holder.mImageView, R.drawable.ic_people_black_36dp, color);
            }
        }


        // Children dim to 0.4 alpha while dragging or in drag mode, and return to full opacity
        // otherwise.
        if ((holderBase.getDragStateFlags() & Draggable.STATE_FLAG_DRAGGING) != 0 || mDragMode) {
            holderBase.mContainer.setAlpha(0.4f);
        } else {
            holderBase.mContainer.setAlpha(1.0f);
        }
        // Every child gets the normal item background here.
        holderBase.mContainer.setBackgroundResource(background);
    }

    public void setHeaderChildButtonListeners(HeaderChildViewHolder holder) {
        // Null listeners while the panel is closed keep its hidden buttons from reacting to taps.
        View.OnClickListener listener = holder.getSettingsFlag() ? mItemViewOnClickListener : null;
        holder.mDeleteLayout.setOnClickListener(listener);
        holder.mEditLayout.setOnClickListener(listener);

        holder.mDuplicateLayout.setOnClickListener(listener);
        holder.mInfoLayout.setOnClickListener(listener);
    }

    public void setTriggerImage(ImageView imageView, int resId, int color) {
        imageView.setImageResource(resId);
        // Colour code 0 tints the icon red at 0.84 alpha, 1 tints it grey at 0.54, and any other
        // value tints it indigo at full alpha; driving code 2, for example, takes the last branch.
        if (color == 0) {
            imageView.setColorFilter(ContextCompat.getColor(mHomeActivity, R.color.md_red_600));
            imageView.setAlpha(0.84f);
        } else if (color == 1) {
            imageView.setColorFilter(ContextCompat.getColor(mHomeActivity, R.color.md_grey_600));
            imageView.setAlpha(0.54f);
        } else {
            imageView.setColorFilter(ContextCompat.getColor(mHomeActivity, R.color.md_indigo_500));
            imageView.setAlpha(1.0f);
        }

    }

    public boolean isGroupActive(int position) {
        // A group is active only when three things hold: the stored active position equals this
        // one (it defaults to -1, so no group matches when unset), the service is running, and the
        // position is not waiting after a move.
        boolean isActive = mSharedPrefs.getInt(mHomeActivity.getString(R.string.preference_active_position), -1) == position &&
                mHomeActivity.isServiceRunning() && !mWaitForServiceBlue.contains(position);

        // As a side effect, the last active position found is kept for getBluePosition.
        if (isActive) {
            mBluePosition = position;
        }

        return isActive;
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // not while a child's settings are shown
        if (mHeaderChildHolder != null) {
            return false;
        }
        // Groups below HEADER_GROUP_NUM are fixed rows that never expand; other groups also need
        // an enabled, clickable item view.
        if (groupPosition < Constants.HOME_GROUPS.HEADER_GROUP_NUM) {
            return false;
        }
        return holder.itemView.isEnabled() && holder.itemView.isClickable();
    }

    @Override
    public boolean onCheckGroupCanStartDrag(MyGroupViewHolder holder, int groupPosition, int x, int y) {
        // Fixed rows and the empty placeholder can never be dragged.
        if (groupPosition < Constants.HOME_GROUPS.HEADER_GROUP_NUM) {
            return false;
        }
        int viewType = mProvider.getGroupItem(groupPosition).getViewType();
        if (viewType == Constants.HOME_GROUPS.HOME_EMPTY) {
            return false;
        }

        // In drag mode only the handle starts a drag. The touch point is shifted by the
        // container's left and top plus its rounded translation: left 16 and translationX 3.6 give
        // an offset of 16 + (int) 4.1 = 20, so a touch at x = 50 is tested at 30 inside the
        // handle.
        if (mDragMode) {
            NormalGroupViewHolder myHolder = ((NormalGroupViewHolder) holder);

            View containerView = myHolder.mContainer;
            View dragHandleView = myHolder.mDragHandle;

            final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
            final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

            return ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
        }
        // Outside drag mode, the whole profile row can start a drag.
        return true;
    }

    @Override
    public boolean onCheckChildCanStartDrag(MyChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        // x, y --- relative from the itemView's top-left
        return false;
    }

    /**
     * Called as a group drag begins. The returned range is inclusive at both ends, so with eight
     * groups it runs from HEADER_GROUP_NUM to index 7.
     */
    @Override
    public ItemDraggableRange onGetGroupItemDraggableRange(MyGroupViewHolder holder, int groupPosition) {
        /* get appbar layout and collapse*/
        mAppBarLayout.setExpanded(false);

        // profiles can only be dragged among the profile rows
        return new ItemDraggableRange(Constants.HOME_GROUPS.HEADER_GROUP_NUM, getGroupCount() - 1);
    }

    @Override
    public ItemDraggableRange onGetChildItemDraggableRange(MyChildViewHolder holder, int groupPosition, int childPosition) {
        // no drag-sortable range specified
        return null;
    }

    /**
     * Any drop inside the draggable range is accepted.
     */
    @Override
    public boolean onCheckGroupCanDrop(int draggingGroupPosition, int dropGroupPosition) {
        return true;
    }

    @Override
    public boolean onCheckChildCanDrop(int draggingGroupPosition, int draggingChildPosition, int dropGroupPosition, int dropChildPosition) {
        return true;
    }

    @Override
    public void onMoveGroupItem(int fromGroupPosition, int toGroupPosition) {
        // When a profile is stored as active and the move starts on it or lands at or above it,
        // both endpoints are parked in mWaitForServiceBlue so they show no active styling. For
        // example, with the active profile at 6, moving 8 to 5 parks 8 and 5.
        int activePosition = mSharedPrefs.getInt(mHomeActivity.getString(R.string.preference_active_position), -1);
        if (activePosition > -1) {
            if (fromGroupPosition == activePosition || toGroupPosition <= activePosition) {
                mWaitForServiceBlue.add(fromGroupPosition);
                mWaitForServiceBlue.add(toGroupPosition);
            }
        }
        // Equal positions leave the provider untouched.
        if (fromGroupPosition != toGroupPosition) {
            // move item
            mProvider.moveGroupItem(fromGroupPosition, toGroupPosition);
        }
    }

    @Override
    public void onMoveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
    }

    @Override
    public void onChildDragStarted(int groupPosition, int childPosition) {
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child IDs are simply the child's position within its group.
        return childPosition;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return childPosition == 0 ? 0 : 1;
    }

    // add new group
    public void onAddGroupItem(HomeGroupData data, int newGroupPosition) {
        // Order matters here. The provider changes before the manager hears of the insert, the new
        // group is expanded only once the manager knows it, and handleEmpty runs last against the
        // final count.
        mProvider.addGroupItem(data, newGroupPosition);
        handlePrioritizeButtonUpdate(true);
        mExpandableItemManager.notifyGroupItemInserted(newGroupPosition);
        mExpandableItemManager.expandGroup(newGroupPosition);
        handleEmpty();
    }

    // delete group
    public void onDeleteGroupItem(int deletePosition) {
        // An open panel is dropped without animation, so the holder reference does not outlive the
        // removed row and expand and collapse are no longer blocked.
        if (mHeaderChildHolder != null) {
            mHeaderChildHolder.setSettingsFlag(false);
            mHeaderChildHolder = null;
        }
        mProvider.removeGroupItem(deletePosition);
        handlePrioritizeButtonUpdate(false);
        mExpandableItemManager.notifyGroupItemRemoved(deletePosition);
        handleEmpty();
    }

    public void onGroupSwitched(HomeGroupData data, int position) {
        // switchGroup returns the new enabled state, which picks the on or off message.
        boolean isEnabled = mProvider.switchGroup(data, position);

        String toastMessage = mHomeActivity.getString(isEnabled ?
                R.string.toast_toggle_profile_on : R.string.toast_toggle_profile_off);

        Snackbar.make(mRootView, toastMessage, Snackbar.LENGTH_LONG).show();

        notifyPositionChanged(position);

        // notifyPositionChanged already refreshed the group and child 0; when the group is
        // expanded, this loop refreshes children 1 through the last so the trigger rows restyle
        // too.
        if (mExpandableItemManager.isGroupExpanded(position)) {
            for (int i = 1; i < data.getNumberOfChildren(); i++) {
                mExpandableItemManager.notifyChildItemChanged(position, i);
            }
        }
    }

    public void onEditGroupItem(HomeGroupData data, int position) {
        // A full refresh follows the edit, then the group is expanded so its updated children
        // show.
        mProvider.editGroupItem(data, position);
        notifyDataSetChanged();
        mExpandableItemManager.expandGroup(position);

    }

    public void notifyPositionChanged(int position) {
        // Negative positions, such as the -1 default for no active profile, are ignored; groups
        // below HEADER_GROUP_NUM have no message child to refresh.
        if (position > -1) {
            mExpandableItemManager.notifyGroupItemChanged(position);
            if (position >= Constants.HOME_GROUPS.HEADER_GROUP_NUM) {
                if (mExpandableItemManager.isGroupExpanded(position)) {
                    mExpandableItemManager.notifyChildItemChanged(position, 0);
                }
            }
        }
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public void handleEmpty() {
        // When the count equals HEADER_GROUP_NUM, a HOME_EMPTY placeholder is appended at that
        // index and the listener is told; the null checks let this run before the manager or
        // listener is set.
        if (mProvider.getGroupCount() == Constants.HOME_GROUPS.HEADER_GROUP_NUM) {
            HomeGroupData emptyItem = new HomeGroupData();
            emptyItem.setViewType(Constants.HOME_GROUPS.HOME_EMPTY);
            mProvider.addGroupRaw(emptyItem);

            if (mExpandableItemManager != null) {
                mExpandableItemManager.notifyGroupItemInserted(Constants.HOME_GROUPS.HEADER_GROUP_NUM);
            }

            if (mEventListener != null) {
                mEventListener.onEmptyChanged();
            }

        } else if (mProvider.getGroupCount() == 5 && mProvider.getGroupItem(4).getViewType() == Constants.HOME_GROUPS.HOME_EMPTY) {
            // At a count of five with the placeholder at index 4, the placeholder is removed and
            // the manager and listener are told.
            mProvider.removeGroupRaw(4);

            if (mExpandableItemManager != null) {
                mExpandableItemManager.notifyGroupItemRemoved(4);
            }

            if (mEventListener != null) {
                mEventListener.onEmptyChanged();
            }
        }

    }

    public void handlePrioritizeButtonUpdate(boolean addingGroup) {
        // The reorder button's visibility changes only when the count reaches 5 on add or drops to
        // 4 on delete, so only then is group position 2 rebound; deleting from 6 down to 5, for
        // example, sends nothing.
        if ((addingGroup && mProvider.getGroupCount() == 5) ||
                (!addingGroup && mProvider.getGroupCount() == 4)) {
            mExpandableItemManager.notifyGroupItemChanged(2);
        }
    }

    /**
     * Meaningful only after isGroupActive has found an active position; until then it holds the
     * int default 0.
     */
    public int getBluePosition() {
        return mBluePosition;
    }

    /**
     * Clearing lets moved positions show active styling again, because the next bind calls
     * isGroupActive afresh.
     */
    public void clearWaitingPositions() {
        mWaitForServiceBlue.clear();
    }

    public HeaderGroupViewHolder getHeaderHolder() {
        return mHeaderHolder;
    }

    public NormalGroupViewHolder getTopGroupHolder() {
        return mTopGroupHolder;
    }

    public HeaderChildViewHolder getTopChildHolder() {
        return mTopChildHolder;
    }

    public HomeSectionViewHolder getHomeSectionHolder() {
        return mHomeSectionHolder;
    }

    /**
     * Runs a circular reveal or hide of a message child's settings panel and, in step with it, of
     * the switch on the row directly above.
     */
    public void revealChildAnimation(final HeaderChildViewHolder holder, final boolean visible) {
        View container = holder.mContainer;
        View revealLayout = holder.mRevealLayout;

        RelativeLayout settingsLayout = holder.mSettingsLayout;
        final View frame = holder.mRevealFrame;

        // Adapter position of the row holding this child's container; for a reveal it is turned
        // into a packed expandable position to find the group.
        View groupView = RecyclerViewAdapterUtils.getParentViewHolderItemView(container);
        int groupAdapterPosition = mRecyclerView.getChildAdapterPosition(groupView);


        if (visible) {
            LogUtils.log(TAG, "revealChildAnimation: " + groupAdapterPosition);
            // A holder that is no longer laid out has no adapter position, so the reveal is
            // abandoned.
            if (groupAdapterPosition == RecyclerView.NO_POSITION) {
                return;
            }

            long expandablePosition = mExpandableItemManager.getExpandablePosition(groupAdapterPosition);
            int groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(expandablePosition);

            HomeGroupData groupData = mProvider.getGroupItem(groupPosition);

            boolean enabled = groupData.getSwitchEnabled();
            boolean isActive = isGroupActive(groupPosition);

            int background;

            if (isActive) {
                background = R.drawable.bg_group_item_expanded_state_active;
            } else {
                background = enabled ? R.drawable.bg_group_item_expanded_state : R.drawable.bg_group_item_disabled_expanded_state;
            }

            // The panel takes the expanded group row's background for the same active and enabled
            // state.
            holder.mRevealLayout.setBackgroundResource(background);
        }

        // reveal or hide the switch of the group above this child
        NormalGroupViewHolder groupBottomHolder = (NormalGroupViewHolder) mRecyclerView.findViewHolderForAdapterPosition(groupAdapterPosition - 1);
        // The row one adapter position up is the group row when this is child 0; if that row is
        // not laid out, only the panel animates.
        if (groupBottomHolder != null) {
            groupBottomHolder.switchLayoutReveal(visible);
        }

        // The reveal is centred on the middle of the settings area and grows to the farthest
        // corner. A 400x100 container at top 0 with a 120-wide settings area gives x = 340, y = 50
        // and a radius of hypot(340, 50), about 343.7.
        int settingsWidth = settingsLayout.getRight() - settingsLayout.getLeft();
        int w = container.getWidth();
        int h = container.getHeight();

        int x = container.getRight() - settingsWidth / 2;
        int y = (container.getTop() + container.getBottom()) / 2;

        float hypotenuse = (float) Math.hypot(Math.max(x, w - x), Math.max(y, h - y));

        // Below API 18 the frame is put on a software layer for the clipping reveal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            frame.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // A reveal grows the radius from 0 to the hypotenuse; a hide shrinks it back to 0.
        Animator animator;
        if (visible) {
            animator = ViewAnimationUtils.createCircularReveal(revealLayout, x, y, 0, hypotenuse);
        } else {
            animator = ViewAnimationUtils.createCircularReveal(revealLayout, x, y, hypotenuse, 0);
        }

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // switchLayoutReveal uses the same 250 ms, so the panel and the switch move together.
        animator.setDuration(250);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Showing installs the hide-on-touch listeners and makes the frame visible before
                // it grows; hiding clears the flag and the button listeners at the start, so the
                // buttons stop reacting at once.
                if (visible) {
                    setRootTouchListener();
                    frame.setVisibility(View.VISIBLE);
                } else {
                    holder.setSettingsFlag(false);
                    setHeaderChildButtonListeners(holder);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // The flag is set and the panel's buttons wired only once the reveal has finished;
                // the frame is removed only after the hide finishes.
                if (visible) {
                    holder.setSettingsFlag(true);
                    setHeaderChildButtonListeners(holder);

                } else {
                    frame.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // Posting the start moves it to a later pass of the main thread's message queue, after the
        // current layout work.
        revealLayout.post(() -> {
            animator.start();
        });
    }

    /**
     * Implemented by the container, which hears when the placeholder is added or removed and
     * receives every click the adapter forwards.
     */
    public interface EventListener {
        void onEmptyChanged();

        void onItemViewClicked(View v);
    }

    /**
     * Child rows share one icon view, used for the message icon or a trigger icon.
     */
    public static class MyChildViewHolder extends MyBaseViewHolder {
        public ImageView mImageView;

        public MyChildViewHolder(View v) {
            super(v);
            mImageView = v.findViewById(R.id.child_icon);
        }
    }

    public static class NormalChildViewHolder extends MyChildViewHolder {

        public NormalChildViewHolder(View v) {
            super(v);
        }
    }

    public static class HeaderChildViewHolder extends MyChildViewHolder {
        /**
         * True only while the panel is fully shown, from the end of a reveal to the start of a
         * hide.
         */
        public boolean mSettingsFlag;
        public RevealFrameLayout mRevealFrame;
        public LinearLayout mRevealLayout;
        public RelativeLayout mSettingsLayout;
        public RelativeLayout mInfoLayout;
        public RelativeLayout mSwitchLayout;
        public RelativeLayout mDeleteLayout;
        public RelativeLayout mEditLayout;
        public RelativeLayout mDuplicateLayout;

        public HeaderChildViewHolder(View v) {
            super(v);
            mRevealFrame = v.findViewById(R.id.group_settings_reveal);
            mRevealLayout = v.findViewById(R.id.group_settings_layout);
            mInfoLayout = v.findViewById(R.id.group_info);
            mSettingsLayout = v.findViewById(R.id.group_settings);
            mDeleteLayout = v.findViewById(R.id.group_delete);
            mEditLayout = v.findViewById(R.id.group_edit);
            mDuplicateLayout = v.findViewById(R.id.group_copy);
        }

        public boolean getSettingsFlag() {
            return mSettingsFlag;
        }

        public void setSettingsFlag(boolean settingsFlag) {
            mSettingsFlag = settingsFlag;
        }
    }

    public static class NormalGroupViewHolder extends MyGroupViewHolder {
        /**
         * The group's switch frame, revealed while its message child's settings panel is open.
         */
        public RevealFrameLayout mSwitchReveal;

        private ImageView mImageView;
        private ImageView mLetterIcon;
        private TextView mStatusText;
        private SwitchButton mSwitch;
        private RelativeLayout mDragHandle;
        private ImageView mDragIcon;
        private View mSwitchBg;
        /**
         * Values from the previous bind, which the get*Flag methods compare against to detect
         * changes.
         */
        private boolean mActiveFlag;
        private boolean mEnabledFlag;
        private boolean mSwitchedFlag;
        private boolean mLastDragMode;
        private String mLastUriString;
        private boolean mDeleteFlag;

        public RevealFrameLayout mDeleteReveal;
        public RelativeLayout mDeleteLayout;

        public NormalGroupViewHolder(View v) {
            super(v);
            mImageView = v.findViewById(R.id.group_icon);
            mLetterIcon = v.findViewById(R.id.letter_icon);
            mDeleteReveal = v.findViewById(R.id.delete_reveal_frame);
            mDeleteLayout = v.findViewById(R.id.delete_reveal_layout);
            mStatusText = v.findViewById(R.id.status_text);

            mDragIcon = v.findViewById(R.id.drag_icon);
            mDragHandle = v.findViewById(R.id.drag_handle);

            mSwitch = v.findViewById(R.id.group_switch);
            mSwitchReveal = v.findViewById(R.id.group_switch_reveal);

            mSwitchBg = v.findViewById(R.id.group_switch_bg);

        }

        /**
         * Stores the new value and reports whether it changed: last false and now true returns
         * true, and a repeat call with true then returns false.
         */
        public boolean getActiveFlag(boolean flag) {
            boolean isChanged = mActiveFlag != flag;
            mActiveFlag = flag;
            return isChanged;
        }

        public boolean getEnabledFlag(boolean flag) {
            boolean isChanged = mEnabledFlag != flag;
            mEnabledFlag = flag;
            return isChanged;
        }

        public boolean getSwitchedFlag(boolean flag) {
            boolean isChanged = mSwitchedFlag != flag;
            mSwitchedFlag = flag;
            return isChanged;
        }

        public boolean getDragModeFlag(boolean flag) {
            boolean isChanged = mLastDragMode != flag;
            mLastDragMode = flag;
            return isChanged;
        }

        public String getLastUriString() {
            return mLastUriString;
        }

        public void setLastUriString(String uriString) {
            mLastUriString = uriString;
        }

        /**
         * Reads and resets in one step, so each setDeleteFlag is seen only once.
         */
        public boolean getDeleteFlag() {
            boolean deleteFlag = mDeleteFlag;
            mDeleteFlag = false;
            return deleteFlag;
        }

        public void setDeleteFlag() {
            mDeleteFlag = true;
        }

        public void switchLayoutReveal(boolean reveal) {
            View switchReveal = mSwitchReveal;
            View switchBg = mSwitchBg;
            final View frame = mSwitchReveal;

            // The reveal is centred on the container's bottom-right corner and reaches the switch
            // frame's farthest corner.
            int x = mContainer.getRight();
            int y = mContainer.getBottom();

            float hypotenuse = (float) Math.hypot(Math.max(x, switchReveal.getWidth() - x), Math.max(y, switchReveal.getHeight() - y));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                frame.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            Animator animator;
            if (reveal) {
                animator = ViewAnimationUtils.createCircularReveal(switchBg, x, y, 0, hypotenuse);
            } else {
                animator = ViewAnimationUtils.createCircularReveal(switchBg, x, y, hypotenuse, 0);
            }

            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(250);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The frame appears before growing and disappears after shrinking, so it stays
                    // visible for the whole animation.
                    if (reveal) {
                        frame.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!reveal) {

                        frame.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            switchBg.post(() -> {
                animator.start();
            });
        }
    }

    public static class HeaderGroupViewHolder extends MyGroupViewHolder {

        public Button mQuickTime;
        public Button mQuickLocation;
        public Button mQuickDriving;
        public Button mCreateProfile;
        public LinearLayout mProfileSelectFrame;
        public SpinKitView mCreateCustomSpinKit;

        public LinearLayout mQuickSelectContainer;
        public LinearLayout mQuickTimeContainer;
        public LinearLayout mQuickPlaceContainer;
        public LinearLayout mQuickDrivingContainer;

        public HeaderGroupViewHolder(View v) {
            super(v);
            mQuickSelectContainer = v.findViewById(R.id.quick_select_container);
            mQuickTime = v.findViewById(R.id.quick_time);
            mQuickLocation = v.findViewById(R.id.quick_location);
            mQuickDriving = v.findViewById(R.id.quick_driving);
            mCreateProfile = v.findViewById(R.id.create_profile);
            mProfileSelectFrame = v.findViewById(R.id.quick_profile_select);

            mQuickTimeContainer = v.findViewById(R.id.quick_time_container);
            mQuickPlaceContainer = v.findViewById(R.id.quick_place_container);
            mQuickDrivingContainer = v.findViewById(R.id.quick_driving_container);

            mCreateCustomSpinKit = v.findViewById(R.id.create_profile_spin_kit);
        }

        /**
         * Enables or disables clicks on all four quick buttons together.
         */
        public void toggleButtons(boolean enable) {
            mQuickTime.setClickable(enable);
            mQuickLocation.setClickable(enable);
            mQuickDriving.setClickable(enable);
            mCreateProfile.setClickable(enable);
        }
    }

    public static class EmptyViewHolder extends MyGroupViewHolder {
        public EmptyViewHolder(View v) {
            super(v);
        }
    }

    public static class QuickSectionViewHolder extends MyGroupViewHolder {
        TextView mTextView;

        public QuickSectionViewHolder(View v) {
            super(v);
            mTextView = v.findViewById(android.R.id.text1);
        }
    }

    public static class HomeSectionViewHolder extends MyGroupViewHolder {
        TextView mTextView;
        Button mDragButton;

        public HomeSectionViewHolder(View v) {
            super(v);
            mTextView = v.findViewById(android.R.id.text1);
            mDragButton = v.findViewById(R.id.drag_button);
        }
    }

    /**
     * Base for every row; it holds the container and title views plus the expand state flags that
     * the expandable manager writes.
     */
    public abstract static class MyBaseViewHolder extends AbstractDraggableItemViewHolder implements ExpandableItemViewHolder {
        public FrameLayout mContainer;
        public TextView mTextView;
        private int mExpandStateFlags;

        public MyBaseViewHolder(View v) {
            super(v);
            mContainer = v.findViewById(R.id.container);
            mTextView = v.findViewById(android.R.id.text1);
        }

        @Override
        public int getExpandStateFlags() {
            return mExpandStateFlags;
        }

        @Override
        public void setExpandStateFlags(int flags) {
            mExpandStateFlags = flags;
        }
    }

    public static class MyGroupViewHolder extends MyBaseViewHolder {

        public ExpandableItemIndicator mIndicator;

        /**
         * Private, yet reachable from the nested subclasses in this file.
         */
        private MyGroupViewHolder(View v) {
            super(v);
            mIndicator = v.findViewById(R.id.indicator);
        }
    }

    /**
     * These interfaces exist only so the library's state flag constants can be referred to by a
     * short prefix.
     */
    private interface Draggable extends DraggableItemConstants {
    }

    private interface Expandable extends ExpandableItemConstants {
    }
}
