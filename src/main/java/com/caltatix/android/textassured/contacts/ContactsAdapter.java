/*
 * Shows contact groups from a ContactsDataProvider as swipeable RecyclerView rows and removes a
 * row when it is swiped left or right. Binding reads each row's text and count from the provider
 * by position. The swipe library calls onGetSwipeReactionType, onSetSwipeBackground and
 * onSwipeItem, and the last returns a removal action that changes the provider and the adapter
 * together. Row clicks, menu-button clicks and finished removals are reported to an optional
 * EventListener, which may be set at any time and is null-checked on every use.
 */
package com.caltatix.android.textassured.contacts;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.ContactGroupData;
import com.caltatix.android.textassured.common.data.ContactsDataProvider;
import com.caltatix.android.textassured.settings.LogUtils;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;
import com.rey.material.widget.Button;

class ContactsAdapter
        extends RecyclerView.Adapter<ContactsAdapter.MyViewHolder>
        implements SwipeableItemAdapter<ContactsAdapter.MyViewHolder> {
    private static final String TAG = "ContactsAdapter";

    private EventListener mEventListener;
    /**
     * Each listener is created once in the constructor and shared by every bound row, so binding
     * attaches an existing object instead of allocating one per row.
     */
    private View.OnClickListener mSwipeableViewContainerOnClickListener;
    private View.OnClickListener mMenuOnClickListener;

    private ContactsDataProvider mProvider;

    // short alias for the swipe constants
    private interface Swipeable extends SwipeableItemConstants {
    }

    /**
     * Callbacks are optional: every call site first checks that a listener has been set.
     */
    public interface EventListener {
        void onItemRemoved(int position);

        void onItemViewClicked(View v);

        void onMenuButtonClicked(View v);
    }

    /**
     * The FrameLayout container is the part that slides during a swipe, while itemView stays put
     * and shows the background chosen in onSetSwipeBackground.
     */
    public static class MyViewHolder extends AbstractSwipeableItemViewHolder {
        public FrameLayout mContainer;
        public TextView mContactGroupName;
        public TextView mContactNumber;
        public Button mContactButton;

        public MyViewHolder(View v) {
            super(v);
            mContainer = (FrameLayout) v.findViewById(R.id.container);
            mContactGroupName = (TextView) v.findViewById(R.id.contact_group_name);
            mContactButton = (Button) v.findViewById(R.id.contact_overflow_button);
            mContactNumber = (TextView) v.findViewById(R.id.contact_number);
        }

        @Override
        public View getSwipeableContainerView() {
            return mContainer;
        }
    }

    public ContactsAdapter(ContactsDataProvider dataProvider) {
        mProvider = dataProvider;

        mSwipeableViewContainerOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSwipeableViewContainerClick(view);
            }
        };

        mMenuOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMenuClick(view);
            }
        };

        // SwipeableItemAdapter requires stable ID, and also
        // have to implement the getItemId() method appropriately.
        setHasStableIds(true);
    }

    /**
     * Reports the whole row view (the view holder's itemView), not the clicked container, so the
     * listener can look up the row from it.
     */
    private void onSwipeableViewContainerClick(View v) {
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(RecyclerViewAdapterUtils.getParentViewHolderItemView(v));
        }
    }

    /**
     * The menu callback receives the button itself rather than its row.
     */
    private void onMenuClick(View v) {
        if (mEventListener != null) {
            mEventListener.onMenuButtonClicked(v);
        }
    }

    /**
     * The provider's own item id is the stable id, so ids must stay unique and fixed for an item
     * while the list changes.
     */
    @Override
    public long getItemId(int position) {
        return mProvider.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return mProvider.getItem(position).getViewType();
    }

    /**
     * The viewType argument is ignored, so every row uses one layout; attachToRoot is false
     * because RecyclerView attaches the view itself.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.list_contacts_item, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ContactGroupData item = mProvider.getItem(position);

        LogUtils.log(TAG, "onBindViewHolder: " + position);

        // set click listener
        holder.mContainer.setOnClickListener(mSwipeableViewContainerOnClickListener);

        holder.mContactButton.setOnClickListener(mMenuOnClickListener);

        // set text
        holder.mContactGroupName.setText(item.getText());
        holder.mContactNumber.setText(String.valueOf(item.getNumOfContacts()));

        // set background resource (target view ID: container)
        final int swipeState = holder.getSwipeStateFlags();
        // The background is replaced only when the swipe state has changed, so a recycled holder
        // keeps its current background on an ordinary rebind.
        if ((swipeState & Swipeable.STATE_FLAG_IS_UPDATED) != 0) {
            int bgResId;

            if ((swipeState & Swipeable.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.drawable.bg_item_swiping_active_state_grey;
            } else {
                bgResId = R.drawable.bg_item_normal_state_grey;
            }

            holder.mContainer.setBackgroundResource(bgResId);
        }

        // set swiping properties
        holder.setSwipeItemHorizontalSlideAmount(0);
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    /**
     * Returns 0 for every row and touch point; position, x and y are not used.
     */
    @Override
    public int onGetSwipeReactionType(MyViewHolder holder, int position, int x, int y) {
        return 0;
    }

    @Override
    public void onSetSwipeBackground(MyViewHolder holder, int position, int type) {
        // For a type that matches no case, bgRes stays 0, and setBackgroundResource(0) clears the
        // row background.
        int bgRes = 0;
        switch (type) {
            case Swipeable.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_neutral;
                break;
            case Swipeable.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_contacts_left;
                break;
            case Swipeable.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_contacts_right;
                break;
        }
        holder.itemView.setBackgroundResource(bgRes);
    }

    @Override
    public SwipeResultAction onSwipeItem(MyViewHolder holder, int position, int result) {
        LogUtils.log(TAG, "onSwipeItem(position = " + position + ", result = " + result + ")");
        // Both swipe directions give the same removal action; any other result returns null, so
        // nothing is removed.
        switch (result) {
            // swipe right
            case Swipeable.RESULT_SWIPED_RIGHT:
                // set swipe right action
                return new SwipeRightResultAction(this, position);
            // swipe left removes the item as well
            case Swipeable.RESULT_SWIPED_LEFT:
                return new SwipeRightResultAction(this, position);
            // do nothing
            default:
                return null;
        }
    }

    /**
     * Holds the position from the moment of the swipe, and removes that index from the provider
     * and the adapter in that order, so the count already matches when RecyclerView reacts to
     * notifyItemRemoved. The listener hears of the removal only once the slide animation has
     * ended.
     */
    private static class SwipeRightResultAction extends SwipeResultActionRemoveItem {
        private ContactsAdapter mAdapter;
        private final int mPosition;

        SwipeRightResultAction(ContactsAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            mAdapter.mProvider.removeItem(mPosition);
            mAdapter.notifyItemRemoved(mPosition);
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            if (mAdapter.mEventListener != null) {
                mAdapter.mEventListener.onItemRemoved(mPosition);
            }
        }

        /**
         * After clean-up mAdapter is null, so the action must not run again afterwards.
         */
        @Override
        protected void onCleanUp() {
            super.onCleanUp();

            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Rebinding the row lets onBindViewHolder read the new swipe state flags and switch to the
     * active background.
     */
    @Override
    public void onSwipeItemStarted(MyViewHolder holder, int position) {
        notifyItemChanged(position);
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }
}
