/*
 * History list fragment built on the advrecyclerview library. HistoryAdapter wraps HomeActivity's
 * HistoryDataProvider, and a swipe manager plus a touch guard wrap that adapter. A removal
 * reported by the adapter shows an UNDO snackbar, and the undo asks the provider to restore the
 * row. Outside changes come in three ways: a local broadcast while the fragment is resumed, and
 * the notifyDoneReading and onHistoryItemUpdated calls. Every change that affects the row count
 * also re-checks the empty view.
 */
package com.caltatix.android.textassured.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.HistoryDataProvider;
import com.caltatix.android.textassured.home.Constants;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.home.Utils;
import com.caltatix.android.textassured.settings.LogUtils;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

/**
 * The History screen: the replies sent, newest first, from HomeActivity's HistoryDataProvider.
 * A row is swiped away to delete it (with UNDO); the delete action makes the rows peek as a hint.
 */
public class HistoryFragment extends Fragment {
    private static final String TAG = "HistoryFragment";

    private View mRootView;
    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private View mEmptyLayout;

    /**
     * The inner adapter, which gets the notify calls; mWrappedAdapter is the swipe manager's
     * wrapper that the RecyclerView actually holds.
     */
    private HistoryAdapter mAdapter;
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private Snackbar mSnackbar;

    // DbHelper sends this once a newly sent reply has been put at the top of the provider.
    private final BroadcastReceiver mHistoryAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only acts while the view exists. A full refresh is used, and scrolling to 0 shows
            // the new row at the top.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
                mRecyclerView.scrollToPosition(0);
                setEmptyVisibility();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_history_coord, container, false);
        mToolbar = (Toolbar) mRootView.findViewById(R.id.history_toolbar);
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.history_recycler_view);
        mEmptyLayout = mRootView.findViewById(R.id.history_empty);
        setHasOptionsMenu(true);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        // Stops vertical scrolling while an item animation runs.
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

        // The adapter finds the root and the list through the activity, so the view must be attached.
        mAdapter = new HistoryAdapter(getDataProvider(), (HomeActivity) getActivity());
        mAdapter.setEventListener(new HistoryAdapter.EventListener() {
            @Override
            public void onItemRemoved(int position, boolean fromTutorial) {
                onHistoryItemRemoved(fromTutorial);
            }

            @Override
            public void onItemViewClicked(View v) {
                askContactsPermission();
            }
        });

        // The wrapper has to be the adapter set on the RecyclerView, or swipe handling never sees
        // the rows.
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(mAdapter);

        GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        // Without change animations a swiped row that is let go slides back properly.
        animator.setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mWrappedAdapter);
        mRecyclerView.setItemAnimator(animator);

        // The nine-patch shadow decorator is added only before Lollipop; the divider is added on
        // all versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mRecyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));
        }
        mRecyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));

        // The order sets the touch priority: guard first, then swipe.
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);

        // On a fresh start the empty view follows the provider. After recreation the saved
        // visibility is applied as is, and the key must match the one in onSaveInstanceState.
        if (savedInstanceState == null) {
            setEmptyVisibility();
        } else {
            mEmptyLayout.setVisibility(savedInstanceState.getInt("empty visible"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null) {
            activity.setNavToolbar(mToolbar, "History");
            activity.setNavMenuSelection(R.id.nav_history);
        }
        // The receiver is only registered between onResume and onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHistoryAddedReceiver,
                new IntentFilter(Constants.ACTION.HANDLE_HISTORY_ITEM_ADDED));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHistoryAddedReceiver);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("empty visible", mEmptyLayout.getVisibility());
    }

    @Override
    public void onDestroyView() {
        // The snackbar is dismissed first, so its UNDO cannot fire after the adapter is gone. The
        // managers are released before the RecyclerView drops the adapter, and the wrapper chain
        // is released last.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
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
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_delete_overflow, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The delete action only starts the adapter's hint; the actual removal happens through
        // swiping.
        if (item.getItemId() == R.id.action_delete && mAdapter != null) {
            mAdapter.enableDeleteHint();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public HistoryDataProvider getDataProvider() {
        // Returns null once the fragment is detached.
        if (getActivity() != null) {
            return ((HomeActivity) getActivity()).getHistoryDataProvider();
        }
        return null;
    }

    /**
     * The provider has read (or re-read) its list from the database.
     */
    public void notifyDoneReading() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            setEmptyVisibility();
        }
    }

    /**
     * The sent state of the row at position has changed.
     */
    public void onHistoryItemUpdated(int position) {
        if (mAdapter != null) {
            // Redraws just that row; the row count does not change.
            mAdapter.notifyItemChanged(position);
        }
    }

    private void setEmptyVisibility() {
        // Shows the empty layout only when the provider holds 0 rows.
        mEmptyLayout.setVisibility(getDataProvider().getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void onHistoryItemRemoved(boolean fromTutorial) {
        // A snackbar already showing is dismissed, so only the newest removal offers UNDO.
        if (mSnackbar != null && mSnackbar.isShown()) {
            mSnackbar.dismiss();
        }
        // The tutorial card is not a database row, so it gets no undo.
        if (!fromTutorial) {
            mSnackbar = Snackbar.make(mRootView, R.string.snack_bar_text_history_removed, Snackbar.LENGTH_LONG);
            mSnackbar.setAction(R.string.snack_bar_action_undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemUndoActionClicked();
                }
            });
            mSnackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.md_orange_200));
            mSnackbar.show();
        }
        setEmptyVisibility();
    }

    private void onItemUndoActionClicked() {
        if (mAdapter == null) {
            return;
        }
        int position = getDataProvider().undoLastRemoval();
        LogUtils.log(TAG, "onItemUndoActionClicked: " + position);
        // undoLastRemoval returns -1 when nothing is pending, and in that case the list is left as
        // it is.
        if (position >= 0) {
            mAdapter.notifyItemInserted(position);
            mRecyclerView.scrollToPosition(position);
            setEmptyVisibility();
        }
    }

    /**
     * Rows without a contact badge were saved without contact access: ask for it, then look the
     * senders up again.
     */
    private void askContactsPermission() {
        String[] permissions = new String[]{"android.permission.READ_CONTACTS"};
        // When this returns true, the contacts work runs at once. Otherwise the result comes back
        // through onRequestPermissionsResult with this request code.
        if (Utils.checkRequestPerms(getActivity(), permissions, R.string.rationale_history_contacts,
                Constants.PERMISSION_REQUESTS.PERMISSION_CONTACT_INFO, this)) {
            onContactsGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Responds only to this fragment's contacts request, and only when handlePermResult
        // accepts the grant results.
        if (requestCode == Constants.PERMISSION_REQUESTS.PERMISSION_CONTACT_INFO
                && Utils.handlePermResult(getActivity(), grantResults)) {
            onContactsGranted();
        }
    }

    private void onContactsGranted() {
        HistoryDataProvider provider = getDataProvider();
        // The contact update is requested before the refresh, so the re-read sees it.
        provider.handleContactsGranted();
        // Queued after the contact update, the re-read ends in notifyDoneReading.
        provider.refreshHistory(getActivity());
    }
}
