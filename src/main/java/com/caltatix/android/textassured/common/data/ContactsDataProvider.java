/*
 * Keeps the contact groups that the contacts screens show, and writes each change through
 * DbHelper. New groups go to the front of the list. A removal stays undoable until
 * deletePendingContactHelper runs, and the next removal runs it first. Renames and final deletions
 * carry over into the rule preferences that store a group's database id and name. Construction
 * starts a database read and sets mReadingDatabase, which notifyDoneReading clears while alerting
 * a visible contacts fragment. Usage flags are set on an AsyncTask that finds groups by database
 * id.
 */
package com.caltatix.android.textassured.common.data;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.contacts.ContactsFragment;
import com.caltatix.android.textassured.database.DbHelper;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.settings.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The contact groups as an in-memory list mirrored to the database. mData is static, so building a
 * new instance replaces the list every instance and the background usage task see. It is
 * synchronized, because the database read and the usage task reach it from a background thread.
 */
public class ContactsDataProvider extends AbstractDataProvider {
    private String TAG = "ContactDataProvider";
    private static List<ContactGroupData> mData;
    private HomeActivity mHomeActivity;
    private DbHelper mDbHelper;

    private int mLastRemovedPosition = -1;
    private ContactGroupData mLastRemovedData;
    private SharedPreferences mSharedPrefs;
    /**
     * List ids count up from 1 and restart with every new instance. They are separate from the
     * database ids that lookups, preferences and usage use.
     */
    private long mLastGroupId = 0;
    /**
     * True from construction until notifyDoneReading.
     */
    private boolean mReadingDatabase;

    private ContactsDataProvider(HomeActivity activity) {
        mHomeActivity = activity;

        mData = Collections.synchronizedList(new LinkedList<>());
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mHomeActivity);

        //Queries database for existing items if any exist
        mReadingDatabase = true;
        mDbHelper = new DbHelper(mHomeActivity);
        // Called last, after mData exists, because the helper is handed this provider.
        mDbHelper.readContactGroupItemsHelper(this);
    }

    public static ContactsDataProvider newInstance (HomeActivity activity) {
        return new ContactsDataProvider(activity);
    }

    //Adds to mData and Database
    public void addItem (ContactGroupData addData) {
        LogUtils.log(TAG, "addItem: " + addData);
        // The id is assigned before naming so the default name can use it: the third id gives
        // "Contact Group 3". The counter also advances on addItemRaw and copyItem.
        long newGroupId = generateNewGroupId();
        addData.setId(newGroupId);

        String name = addData.getName();
        if (name == null || name.isEmpty()) {
            String defaultName = "Contact Group " + newGroupId;
            addData.setName(defaultName);
        }

        // Inserting at index 0 moves every existing group down one position.
        mData.add(0, addData);
        mDbHelper.addContactGroupItemHelper(addData);
    }

    //Adds to mData only
    public void addItemRaw (ContactGroupData addData) {
        // Unlike addItem, this leaves the name as given, even when it is null or empty.
        long newGroupId = generateNewGroupId();
        addData.setId(newGroupId);
        mData.add(0, addData);
    }

    public void updateItem (ArrayList<Long> contactIds, ArrayList<Long> groupIds, ArrayList<String> phoneList,int position) {
        // A bad position throws from mData.get. A null list argument leaves that field as it is,
        // so callers can update a single list.
        ContactGroupData updateData = mData.get(position);
        if (updateData != null) {
            if (contactIds != null) updateData.setContactIds(contactIds);
            if (groupIds != null) updateData.setGroupIds(groupIds);
            if (phoneList != null) updateData.setPhoneList(phoneList);
        }
        mDbHelper.editContactGroupItemHelper(updateData);
    }

    public void renameItem (int position, String newName) {
        // getItem throws on a bad position before anything is renamed or written.
        ContactGroupData renameData = getItem(position);
        renameData.setName(newName);
        mDbHelper.renameContactGroupItemHelper(renameData);

        // Rule preferences store the database id, so that is the id compared here rather than the
        // list id.
        long renamedGroupId = renameData.getDatabaseId();
        // Each rule has an id key and a name key. Only rules whose stored id equals the renamed
        // group get the new name.
        checkContactSettingRename(R.string.preference_rule_blacklist, R.string.preference_rule_blacklist_name, newName, renamedGroupId);
        checkContactSettingRename(R.string.preference_rule_special_battery, R.string.preference_rule_special_battery_name, newName, renamedGroupId);
        checkContactSettingRename(R.string.preference_rule_special_1, R.string.preference_rule_special_1_name, newName, renamedGroupId);
        checkContactSettingRename(R.string.preference_rule_special_2, R.string.preference_rule_special_2_name, newName, renamedGroupId);
        checkContactSettingRename(R.string.preference_rule_special_3, R.string.preference_rule_special_3_name, newName, renamedGroupId);
        checkContactSettingRename(R.string.preference_rule_special_4, R.string.preference_rule_special_4_name, newName, renamedGroupId);
        checkContactSettingRename(R.string.preference_rule_special_5, R.string.preference_rule_special_5_name, newName, renamedGroupId);
    }

    private void checkContactSettingRename(int prefId, int nameId, String newName, long contactGroupIdCheck) {
        // Unset preferences read as -1.
        Long checkId = mSharedPrefs.getLong(mHomeActivity.getString(prefId), -1);

        if (checkId.longValue() == contactGroupIdCheck) { //preference references the renamed group
            mSharedPrefs.edit()
                    .putString(mHomeActivity.getString(nameId), newName)
                    .apply();
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ContactGroupData getItem(int index) {
        if (index < 0 || index >= getCount()) throw new IndexOutOfBoundsException("index = " + index);

        return mData.get(index);
    }

    public ContactGroupData getItemFromId (long id) {
        ContactGroupData rtnData;
        // Linear search by database id. It returns the first match, or null when none matches.
        for (int i = 0; i < mData.size(); i++) {
            rtnData = mData.get(i);
            if (rtnData.getDatabaseId() == id) {
                return rtnData;
            }
        }
        return null;
    }

    @Override //Adds back to mData and database
    public int undoLastRemoval() {
        if (mLastRemovedData != null) {
            int insertIndex = -1;

            // The saved position is clamped to the end of the list. The group is written back to
            // the database under its own id, so what still points at it finds it again, and the
            // insert index is returned, or -1 when nothing is pending.
            if (mLastRemovedPosition >= 0 && mLastRemovedPosition < mData.size()) {
                insertIndex = mLastRemovedPosition;
            } else {
                insertIndex = mData.size();
            }

            mData.add(insertIndex, mLastRemovedData);
            // The restored group is written back to the database as well as the list.
            mDbHelper.addContactGroupItemHelper(mLastRemovedData);

            mLastRemovedData = null;
            mLastRemovedPosition = -1;
            return insertIndex;
        } else {
            return -1;
        }
    }

    /**
     * Runs only while a removal is still pending, meaning it was not undone. It hands the group to
     * the home provider and clears the settings that still hold this id. Dropping
     * the undo state here makes a later undo return -1.
     */
    public void deletePendingContactHelper () {
        // Both checks must pass, so the method does nothing when there is no pending removal.
        if (mLastRemovedData != null && mLastRemovedPosition != -1) {
            HomeDataProvider homeDataProvider = mHomeActivity.getHomeDataProvider();
            if (homeDataProvider != null) {
                homeDataProvider.handleDeleteContact(mLastRemovedData);
            }

            // Rule preferences hold this database id. checkContactSettingRemove maps -1 to the
            // blacklist, 1 to 5 to the special rules and 6 to the battery rule.
            long contactGroupIdRemove = mLastRemovedData.getDatabaseId();

            //resets contact settings if removed (so default preferences not the deleted group)
            checkContactSettingRemove(-1, contactGroupIdRemove);
            checkContactSettingRemove(1, contactGroupIdRemove);
            checkContactSettingRemove(2, contactGroupIdRemove);
            checkContactSettingRemove(3, contactGroupIdRemove);
            checkContactSettingRemove(4, contactGroupIdRemove);
            checkContactSettingRemove(5, contactGroupIdRemove);
            checkContactSettingRemove(6, contactGroupIdRemove);

            mLastRemovedData = null;
            mLastRemovedPosition = -1;
        }
    }

    @Override //Removes item from mData and database
    public void removeItem(int position) {
        LogUtils.log(TAG, "removeItem: " + position);
        deletePendingContactHelper(); // an earlier removal that was not undone stands now
        // The earlier pending removal is already final before this line. So if this position is
        // bad and throws, the earlier removal still stands.
        final ContactGroupData data = mData.remove(position);

        // The row is deleted right away by database id. Undo writes the kept object back to the
        // database.
        mDbHelper.removeContactGroupItemHelper(data.getDatabaseId());

        mLastRemovedData = data;
        mLastRemovedPosition = position;
    }

    private void checkContactSettingRemove(int specialRule, long contactGroupIdCheck) {
        // Each id stays -1 unless the switch matches. The blacklist keeps toggleId -1 because it
        // has no toggle.
        int prefId = -1;
        int nameId = -1;
        int toggleId = -1;
        switch (specialRule) {
            case -1:
                prefId = R.string.preference_rule_blacklist;
                nameId = R.string.preference_rule_blacklist_name;
                toggleId = -1; //doesn't have one
                break;
            case 6:
                prefId = R.string.preference_rule_special_battery;
                nameId = R.string.preference_rule_special_battery_name;
                toggleId = R.string.preference_rule_special_battery_toggle;
                break;
            case 1:
                prefId = R.string.preference_rule_special_1;
                nameId = R.string.preference_rule_special_1_name;
                toggleId = R.string.preference_rule_special_1_toggle;
                break;
            case 2:
                prefId = R.string.preference_rule_special_2;
                nameId = R.string.preference_rule_special_2_name;
                toggleId = R.string.preference_rule_special_2_toggle;
                break;
            case 3:
                prefId = R.string.preference_rule_special_3;
                nameId = R.string.preference_rule_special_3_name;
                toggleId = R.string.preference_rule_special_3_toggle;
                break;
            case 4:
                prefId = R.string.preference_rule_special_4;
                nameId = R.string.preference_rule_special_4_name;
                toggleId = R.string.preference_rule_special_4_toggle;
                break;
            case 5:
                prefId = R.string.preference_rule_special_5;
                nameId = R.string.preference_rule_special_5_name;
                toggleId = R.string.preference_rule_special_5_toggle;
                break;
            default:
                break;
        }

        String prefName = mHomeActivity.getString(prefId, "");
        if (!prefName.isEmpty()) {
            Long checkId = mSharedPrefs.getLong(prefName, -1);

            // A rule with no group selected has nothing to reset.
            if (checkId == -1) { //no contact selected
                return;
            }

            if (checkId.longValue() == contactGroupIdCheck) { //references deleted preference
                // The rule's id goes back to -1 and its name is cleared, so the settings no longer
                // point at the deleted group.
                mSharedPrefs.edit()
                        .putLong(prefName, -1)
                        .putString(mHomeActivity.getString(nameId), "")
                        .apply();

                if (toggleId != -1) {
                    // The toggle is switched off in a separate edit, only for rules that have one.
                    mSharedPrefs.edit().putBoolean(mHomeActivity.getString(toggleId), false).apply();
                }
            }
        }
    }

    /**
     * Pre-incremented, so ids start at 1.
     */
    private long generateNewGroupId() {
        return ++mLastGroupId;
    }

    @Override
    public void swapItem(int fromPosition, int toPosition) {

    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {

    }

    public void copyItem(int position) {
        LogUtils.log(TAG, "copyItem: " + position);
        ContactGroupData copyFrom = getItem(position);
        // The copy takes a fresh list id. Being inserted at the original's position, it pushes the
        // original down one: copying at 2 leaves the copy at 2 and the original at 3.
        ContactGroupData copy = copyFrom.copy(generateNewGroupId());
        mData.add(position, copy);
        mDbHelper.addContactGroupItemHelper(copy);
    }

    /**
     * Static, so the task holds no provider or activity and reaches only the static mData.
     */
    private static class HandleContactUsage extends AsyncTask<Void, Void, Void> {
        private HomeGroupData mData;
        private boolean mUsed;

        private HandleContactUsage (HomeGroupData data, boolean used) {
            mData = data;
            mUsed = used;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            handleContactUsageAsync(mData, mUsed);
            return null;
        }
    }

    /**
     * Returns at once, and the flag changes later on a background thread.
     */
    public void handleContactUsageHelper (HomeGroupData data, boolean used) {
        HandleContactUsage task = new HandleContactUsage(data, used);
        task.execute();
    }

    private static void handleContactUsageAsync(HomeGroupData data, boolean used) {
        long checkId = -1;
        // Only data with a contact trigger has a group id to look for. Null data ends the method
        // at the check below.
        if (data != null && data.getContactTrigger()) {
            checkId = data.getContactGroupId();
        }

        if (checkId == -1) { //no contact trigger
            return;
        }

        ContactGroupData contactData;
        synchronized (mData) { // the UI thread adds, removes and copies groups meanwhile
            for (int i = 0; i < mData.size(); i++) {
                contactData = mData.get(i);
                if (contactData != null) {
                    // Every group with this database id is updated, not just the first.
                    if (contactData.getDatabaseId() == checkId) {
                        if (contactData.getBeingUsed() != used) {
                            contactData.setBeingUsed(used);
                        }
                    }
                }
            }
        }
    }

    /**
     * The current-fragment preference defaults to "home". Only the "contacts" or "top contacts"
     * fragment is told, and it is cast to ContactsFragment.
     */
    public void notifyDoneReading () {
        mReadingDatabase = false;
        if (mHomeActivity != null) {

            String fragment = PreferenceManager.getDefaultSharedPreferences(mHomeActivity)
                    .getString(mHomeActivity.getString(R.string.preference_current_fragment), "home");
            if (fragment.equals("contacts") || fragment.equals("top contacts")) {
                ContactsFragment fragmentInstance = (ContactsFragment) mHomeActivity.getFragmentInstance(fragment);
                if (fragmentInstance != null) {
                    fragmentInstance.notifyDoneReading();
                }
            }
        }
    }

    public boolean isReadingDatabase () {
        return mReadingDatabase;
    }
}
