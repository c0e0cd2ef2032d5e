/*
 * Keeps the in-memory list of history entries for the history screen, backed by DbHelper. The
 * constructor builds the database helper and preferences, then passes this provider to DbHelper's
 * history read helper. Removal deletes the entry from the database and remembers it, so undo can
 * reinsert it and write it back. notifyDoneReading adds a tutorial entry when its preference is on
 * and tells the history fragment if it is the current screen. Thread updates find entries by
 * thread id and set their send status.
 */
package com.caltatix.android.textassured.common.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.database.DbHelper;
import com.caltatix.android.textassured.history.HistoryFragment;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.settings.LogUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HistoryDataProvider extends AbstractDataProvider {
    private static final String TAG = "HistoryDataProvider";
    private List<HistoryGroupData> mData;
    //for undo
    private HistoryGroupData mLastRemovedData;
    /**
     * -1 means no removal is waiting to be undone.
     */
    private int mLastRemovedPosition = -1;

    /**
     * Counter behind generateNewGroupId; starting at 0 makes the first id 1.
     */
    private long mLastGroupId = 0;
    private HomeActivity mHomeActivity;
    private DbHelper mDbHelper;
    private SharedPreferences mSharedPrefs;

    /**
     * Private; callers use newInstance.
     */
    private HistoryDataProvider(HomeActivity activity){
        mHomeActivity = activity;
        mData = new LinkedList<>();
        mDbHelper = new DbHelper(mHomeActivity);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mHomeActivity);
        refreshHistory(activity);
    }

    public static HistoryDataProvider newInstance(HomeActivity activity){
        return new HistoryDataProvider(activity);
    }

    public void addItemRaw(HistoryGroupData data){
        LogUtils.log(TAG, "addItemRaw: " + data.getDatabaseId());
        // Each added item gets a fresh in-memory id, separate from its database id, and the newest
        // item goes to the front.
        data.setId(generateNewGroupId());
        mData.add(0, data);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public HistoryGroupData getItem(int index) {
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return mData.get(index);
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
    }

    @Override
    public int undoLastRemoval() {
        if (mLastRemovedData != null) {
            int insertedPosition = 0;
            // Reuses the old position while it is still in range, otherwise appends; e.g. removed
            // at 3 with 5 items left goes back to 3, but with only 2 items left it goes to 2.
            if (mLastRemovedPosition >= 0 && mLastRemovedPosition < mData.size()) {
                insertedPosition = mLastRemovedPosition;
            } else {
                insertedPosition = mData.size();
            }
            mData.add(insertedPosition, mLastRemovedData);
            // Written back because removeItem deleted it from the database.
            mDbHelper.addHistoryItemHelper(mLastRemovedData, null);
            mLastRemovedData = null;
            mLastRemovedPosition = -1;
            return insertedPosition;
        } else {
            return -1;
        }
    }

    @Override
    public void swapItem(int fromPosition, int toPosition){

    }


    @Override
    public void removeItem(int position) {
        LogUtils.log(TAG, "removeItem: " + position);
        // -1 is ignored; any other position must be a valid index for the list removal.
        if (position > -1) {
            final HistoryGroupData removedItem = mData.remove(position);
            mDbHelper.removeHistoryItemHelper(removedItem.getDatabaseId());
            // Only the latest removal is kept, so a second removal replaces the first and only one
            // step can be undone.
            mLastRemovedData = removedItem;
            mLastRemovedPosition = position;
        }
    }

    public long generateNewGroupId(){
        return ++mLastGroupId;
    }

    public void notifyDoneReading(){
        // Tutorial preference defaults to true; the entry gets database id -2, which
        // HistoryGroupData maps to view type 1.
        if(mSharedPrefs.getBoolean(mHomeActivity.getString(R.string.preference_history_tutorial), true)){
            // tutorial item is marked by database id -2
            HistoryGroupData data = new HistoryGroupData();
            data.setDatabaseId(-2L);
            mData.add(0, data);
        }

        //check if active
        if(mHomeActivity != null){
            // Reads the current fragment name, defaulting to "home" when unset.
            String currentFragString = PreferenceManager.getDefaultSharedPreferences(mHomeActivity).
                    getString(mHomeActivity.getString(R.string.preference_current_fragment), "home");

            if(currentFragString.equals("history")){
                HistoryFragment histFrag = (HistoryFragment)mHomeActivity.getFragmentInstance("history");
                if(histFrag != null){
                    histFrag.notifyDoneReading();
                }
            }
        }
    }

    public void handleHistoryAdded(long threadId){
        mDbHelper.handleHistoryItemAddedHelper(this, threadId, LocalBroadcastManager.getInstance(mHomeActivity));
    }

    //returns position if found -1 if not
    public int handleHistoryUpdated(long threadId, boolean isWrong){
        //Go through the datalist and find our data with matching threadId
        //Then update SentTime
        for(int i = 0; i < mData.size(); i++){
            HistoryGroupData data = mData.get(i);
            LogUtils.log(TAG, "ONE: " + threadId + " TWO: " + data.getThreadId());
            // Stops at the first entry with that thread id and returns its position.
            if(data.getThreadId() == threadId){
                // -2 is the connection error code that getRepliedToFormattedString and
                // getRepliedTextColor read; otherwise the current time marks a successful send.
                data.setSentTime(isWrong ? -2L : System.currentTimeMillis());
                LogUtils.log(TAG, "handleHistoryUpdated thread: " + threadId + " pos: " + i);
                return i;
            }
        }
        return -1;
    }

    public void handleContactsGranted(){
        mDbHelper.historyUpdateContactsHelper(mData, mHomeActivity.getContentResolver());
    }

    public void refreshHistory(Context context){
        mDbHelper.readHistoryItemsHelper(this, true);
    }

    public void replaceDataList(ArrayList<HistoryGroupData> list){
        // The given list itself becomes the data list, replacing the LinkedList.
        mData = list;
    }
}
