/*
 * Holds the fixed list of groups for the add-profile screen. The constructor builds a message
 * group, three trigger groups and a contact group, in that order. Each group gets an id from a
 * per-instance counter. getChildCount goes by position alone: it gives 0 at position 0 and 1
 * everywhere else. A removal keeps one group and its position so it can be undone once. The undo
 * reinserts the group and returns its packed group position.
 */
package com.caltatix.android.textassured.common.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.settings.LogUtils;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import java.util.LinkedList;
import java.util.List;

public class AddProfileDataProvider extends AbstractExpandableDataProvider {
    private static final String TAG = "AddProfileDataProvider";
    private HomeActivity mHomeActivity;
    private List<AddGroupData> mData;
    /**
     * The counter is pre-incremented, so the first group gets id 1 and the contact group built
     * last gets 5.
     */
    private long mLastGroupId = 0;
    private SharedPreferences mSharedPrefs;

    // for undo a removed group
    private int mLastRemovedGroupPosition = -1;
    private AddGroupData mLastRemovedGroup;

    public AddProfileDataProvider(HomeActivity activity) {
        mHomeActivity = activity;
        mData = new LinkedList<>();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mHomeActivity);
        // Only logs the stored tutorial level, and logs 0 when the preference is unset.
        LogUtils.log(TAG, TAG + ": " + mSharedPrefs
                .getInt(mHomeActivity.getString(R.string.preference_add_tutorial_level), 0));

        // The order sets the positions: message group at 0, trigger groups at 1 to 3, contact
        // group at 4.
        createMessageGroup();

        createTriggerGroups();

        createContactGroup(); //contact group
    }

    public void createMessageGroup () {
        AddGroupData newGroup = new AddGroupData(generateNewGroupId());
        mData.add(newGroup);
    }

    public void createTriggerGroups () {
        // 0-2 trigger groups
        for (int i = 0; i < 3; i++) {
            mData.add(createGroup());
        }
    }

    public void createContactGroup () {
        mData.add(createGroup());
    }

    public AddGroupData createGroup () {
        return new AddGroupData(generateNewGroupId());
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public AddGroupData getGroupItem(int groupPosition) {
        // Bad positions get an explicit IndexOutOfBoundsException that names the offending value.
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }
        return mData.get(groupPosition);
    }

    @Override
    public int getChildCount(int groupPosition) {
        // the first (message) group has no child, every other group has one
        switch (groupPosition) {
            case 0:
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public void moveGroupItem(int fromGroupPosition, int toGroupPosition) {
        if (fromGroupPosition == toGroupPosition) {
            return;
        }

        // The target index is read against the list after the removal. For example, moving 1 to 3
        // in five groups leaves the item at index 3 of the rebuilt list.
        final AddGroupData item = mData.remove(fromGroupPosition);

        mData.add(toGroupPosition, item);
    }

    @Override
    public long undoLastRemoval() {
        if (mLastRemovedGroup != null) {
            return undoGroupRemoval();
        } else {
            return -1L;
        }
    }

    private long undoGroupRemoval() {
        int insertedPosition;
        // The saved position is clamped to the end of the list. A group removed from 4 when only 3
        // groups remain is appended at 3.
        if (mLastRemovedGroupPosition >= 0 && mLastRemovedGroupPosition < mData.size()) {
            insertedPosition = mLastRemovedGroupPosition;
        } else {
            insertedPosition = mData.size();
        }

        mData.add(insertedPosition, mLastRemovedGroup);

        // Clearing the pending group makes a second undo return -1.
        mLastRemovedGroup = null;
        mLastRemovedGroupPosition = -1;

        // The result is the advrecyclerview packed form of the group position, not the raw index.
        return RecyclerViewExpandableItemManager.getPackedPositionForGroup(insertedPosition);
    }

    public long generateNewGroupId() {
        // Ids only grow, so within one instance they are unique, and moved or restored groups keep
        // theirs.
        return ++mLastGroupId;
    }

    public static final class AddGroupData extends AbstractExpandableDataProvider.GroupData {
        private final long mId;

        AddGroupData(long id) {
            mId = id;
        }

        @Override
        public long getGroupId() {
            return mId;
        }

        @Override
        public String getText() {
            // These groups carry no text of their own.
            return "";
        }
    }

    @Override
    public void removeGroupItem(int groupPosition) {
        // A new removal overwrites the pending one, so only the latest removal can be undone. A
        // bad position throws from the list before any state changes.
        mLastRemovedGroup = mData.remove(groupPosition);
        mLastRemovedGroupPosition = groupPosition;
    }
}
