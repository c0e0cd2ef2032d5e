/*
 * Keeps the ordered list of home groups shown in an expandable list, and writes each change to the
 * database through DbHelper with the activity's LocalBroadcastManager. The constructor hands this
 * provider to DbHelper to load the stored groups, and notifyDoneReading then tells the home
 * fragment that loading has finished. Adding, editing and removing a group also updates usage in
 * the activity's gallery and contacts providers, so they track whether any group still refers to
 * an image or contact. One removed group is kept so the latest removal can be undone, and a staged
 * data package can be held between screens.
 */
package com.caltatix.android.textassured.common.data;

import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.database.DbHelper;
import com.caltatix.android.textassured.home.Constants;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.home.HomeFragment;
import com.caltatix.android.textassured.settings.LogUtils;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HomeDataProvider extends AbstractExpandableDataProvider{

    private static final String TAG = "HomeDataProvider";
    private List<HomeGroupData> mData;
    /**
     * Only the most recent removal is kept: a second removal replaces it, and undoLastRemoval
     * clears it.
     */
    private HomeGroupData mLastRemovedGroup;
    private boolean mLastRemovedGroupSwitched;
    /**
     * Every generated ID comes from incrementing this counter, so the first one handed out is 4.
     */
    private long mLastGroupId = 3L;
    private HomeGroupData mDataPackage;
    /**
     * Set only through setCommitDataPackage and reset by clearDataPackage; no code in this class
     * acts on it.
     */
    private boolean mCommitDataPackage;
    private HomeActivity mHomeActivity;
    /**
     * -1 means no removal position is recorded.
     */
    private int mLastRemovedGroupPosition = -1;
    private DbHelper mDbHelper;

    public HomeDataProvider(HomeActivity activity){
        mHomeActivity = activity;
        mData = new LinkedList<>();
        mDbHelper = new DbHelper(mHomeActivity);
        // DbHelper receives this provider, so the list and helper must exist before this call.
        mDbHelper.readHomeGroupItemsHelper(this);
    }

    public static HomeDataProvider newInstance(HomeActivity activity) {
        return new HomeDataProvider(activity);
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // Unlike getGroupItem there is no range check, so a bad position fails inside the list
        // itself.
        return mData.get(groupPosition).getNumberOfChildren();
    }

    @Override
    public HomeGroupData getGroupItem(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }
        return mData.get(groupPosition);
    }

    @Override
    public long undoLastRemoval() {
        // Stays -1 when there is nothing to undo; otherwise becomes the packed position of the
        // restored group.
        long returnId = -1;
        if (mLastRemovedGroup != null) {
            int position;
            // If the list shrank, the old index may be out of range: a group removed at 5 with
            // only 3 groups left is appended at 3.
            if ( mLastRemovedGroupPosition >= 0 && mLastRemovedGroupPosition < mData.size() ) {
                position = mLastRemovedGroupPosition;
            } else {
                position = mData.size();
            }
            // Restores the switch state recorded at removal; because the group keeps its ID,
            // addGroupItem does not force it on, but it still stores the group again and marks its
            // image and contact as used.
            mLastRemovedGroup.setSwitchEnabled(mLastRemovedGroupSwitched);
            addGroupItem(mLastRemovedGroup,position);
            returnId = RecyclerViewExpandableItemManager.getPackedPositionForGroup(position);
            mLastRemovedGroup = null;
            mLastRemovedGroupPosition = -1;
        }

        return returnId;
    }

    public long generateNewGroupId(){
        mLastGroupId++;
        return mLastGroupId;
    }

    public int getDataListSize() {
       return mData == null? 0:mData.size();
    }

    public void addGroupRaw(HomeGroupData item) {//always adds to the end
        LogUtils.log(TAG,"addGroupRaw: "+item);
        int viewType = item.getViewType();
        // View types below HOME_ITEMS use the view type itself as the ID; any other type gets a
        // fresh ID from the counter.
        item.setGroupID(viewType < Constants.HOME_GROUPS.HOME_ITEMS ? viewType : generateNewGroupId());
        mData.add(item);
    }

    public void removeGroupRaw(int groupPosition) {
        mData.remove(groupPosition);
    }

    public void handleDeleteImages(ArrayList<GalleryData> dataList){
        for(int i = 0,sz = dataList.size();i<sz;i++){
            GalleryData data = dataList.get(i);
            if(data.getSelected() && data.getBeingUsed()){
                LogUtils.log(TAG,"handleDeleteImages: "+i);
                // Starts at index 3, so the first three groups are never checked; the size is read
                // once, which holds because the loop does not change the list length.
                for(int j=3,size = mData.size();j<size;j++){
                    HomeGroupData homeGroupData = mData.get(j);

                    String attachedUri = homeGroupData.getAttachedUriString();

                    if(attachedUri!=null && attachedUri.equals(data.getUriString())){
                        // Only the attachment is cleared, and the group is written back at its own
                        // position.
                        homeGroupData.setAttachedUri(null);
                        LogUtils.log(TAG,"handleDeleteImages: "+j);
                        mDbHelper.editHomeGroupItemHelper(homeGroupData,j,LocalBroadcastManager.getInstance(mHomeActivity));
                    }

                }
            }
        }
    }

    public void test(){

    }

    public void handleDeleteContact(ContactGroupData contactData) {
        if(contactData.getBeingUsed()){
            for(int i=3,size = mData.size();i<size;i++){
                HomeGroupData homeGroupData = mData.get(i);

                long contactGroupId = homeGroupData.getContactGroupId();

                if(homeGroupData.getContactTrigger() && contactGroupId==contactData.getDatabaseId()){
                    // Runs only for a contact marked in use, and for groups from index 3 on whose
                    // trigger is on and whose contact group ID matches the contact's database ID.
                    homeGroupData.setContactTrigger(false);
                    homeGroupData.setContactGroupId(-1);
                    mDbHelper.editHomeGroupItemHelper(homeGroupData,i,LocalBroadcastManager.getInstance(mHomeActivity));
                }
            }
        }
    }

    public void setDataPackage(HomeGroupData dataPackage,int position){
        LogUtils.log(TAG,"setDataPackage "+position);
        // The position is stored on the package itself so it travels with it.
        dataPackage.setUnstableGroupPosition(position);
        mDataPackage = dataPackage;
    }

    public void clearDataPackage(){
        LogUtils.log(TAG,"clearDataPackage ");
        mDataPackage = null;
        mCommitDataPackage = false;
    }

    public boolean getCommitDataPackage(){
        return mCommitDataPackage;
    }

    public void setCommitDataPackage(boolean commit){
        mCommitDataPackage = commit;
    }

    public HomeGroupData getDataPackage(){
        return mDataPackage;
    }

    public void addGroupItem(HomeGroupData dataPackage, int newPosition){
        // An ID of -1 marks a group not yet stored: it is switched on, given a fresh ID and told
        // its position; a group with an ID, such as one being undone, keeps it.
        if(dataPackage.getGroupId() == -1L){
            dataPackage.setSwitchEnabled(true);//always enabled if new
            dataPackage.setGroupID(generateNewGroupId());
            dataPackage.setUnstableGroupPosition(newPosition);
        }

        // A missing name gets a filler, a longer one is cut to 25 characters, and a zero-length
        // window gets two minutes added to its end, so 10:59-10:59 becomes 10:59-11:01.
        dataPackage.fixNameAndTime(mHomeActivity);

        // The list is updated first, then the database with the same position, then usage in the
        // gallery and contacts providers.
        mData.add(newPosition,dataPackage);
        mDbHelper.addHomeGroupItemHelper(dataPackage,newPosition,LocalBroadcastManager.getInstance(mHomeActivity));
        mHomeActivity.getGalleryDataProvider().handleUriUsageHelper(dataPackage,true);
        mHomeActivity.getContactsDataProvider().handleContactUsageHelper(dataPackage,true);
    }

    @Override
    public void removeGroupItem(int groupPosition){
        // A position of -1 is ignored and no removal is recorded.
        if(groupPosition != -1){
            mLastRemovedGroup = mData.remove(groupPosition);
            mLastRemovedGroupSwitched = mLastRemovedGroup.getSwitchEnabled();
            mLastRemovedGroupPosition = groupPosition;
            mDbHelper.removeHomeGroupItemHelper(mLastRemovedGroup,groupPosition,LocalBroadcastManager.getInstance(mHomeActivity));
            mHomeActivity.getGalleryDataProvider().handleUriUsageHelper(mLastRemovedGroup,false);
            mHomeActivity.getContactsDataProvider().handleContactUsageHelper(mLastRemovedGroup,false);
        }
    }

    @Override
    public void moveGroupItem(int fromGroupPosition, int toGroupPosition) {
        // The target index applies to the list after removal: moving from 1 to 4 among six groups
        // leaves five, and inserting at 4 makes it the last.
        HomeGroupData dataToMove = mData.remove(fromGroupPosition);
        dataToMove.setUnstableGroupPosition(toGroupPosition);
        mData.add(toGroupPosition,dataToMove);
        mDbHelper.moveHomeGroupItemHelper(dataToMove,fromGroupPosition,toGroupPosition,LocalBroadcastManager.getInstance(mHomeActivity));
    }

    public boolean switchGroup(HomeGroupData homeGroupData,int groupPosition){
        // Flips the stored state, writes it to the database and returns the new value.
        boolean enabled = !homeGroupData.getSwitchEnabled();
        homeGroupData.setSwitchEnabled(enabled);
        mDbHelper.switchHomeGroupItemHelper(homeGroupData,groupPosition,LocalBroadcastManager.getInstance(mHomeActivity));
        return enabled;
    }

    public void editGroupItem(HomeGroupData newData,int groupPosition){
        // The old group's usage is released before it is replaced and then claimed for the new
        // data, so an image or contact used by both ends up marked used; unlike addGroupItem, no
        // name or time fixing and no new ID.
        mHomeActivity.getGalleryDataProvider().handleUriUsageHelper(mData.get(groupPosition),false);
        mHomeActivity.getContactsDataProvider().handleContactUsageHelper(mData.get(groupPosition),false);
        mData.set(groupPosition,newData);
        mDbHelper.editHomeGroupItemHelper(newData,groupPosition,LocalBroadcastManager.getInstance(mHomeActivity));
        mHomeActivity.getGalleryDataProvider().handleUriUsageHelper(newData,true);
        mHomeActivity.getContactsDataProvider().handleContactUsageHelper(newData,true);
    }

    public void notifyDoneReading(){
            if (mHomeActivity != null){
                // An unset preference counts as home, and a null fragment lookup is skipped
                // without notifying.
                String fragmentName = PreferenceManager.getDefaultSharedPreferences(mHomeActivity)
                        .getString(mHomeActivity.getString(R.string.preference_current_fragment),"home");
            if(fragmentName.equals("home")){
                HomeFragment homeFragment = (HomeFragment) mHomeActivity.getFragmentInstance("home");
                if(homeFragment!=null){
                    homeFragment.notifyDoneReading(mHomeActivity);
                }
            }
        }
    }
}
