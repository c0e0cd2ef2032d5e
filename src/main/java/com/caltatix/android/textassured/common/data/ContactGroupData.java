/*
 * Describes one contact group. It holds an in-memory list id, a database id, and a name that also
 * serves as its text and toString. It lists the contact ids, group ids and phone numbers it
 * covers, plus a flag for whether it is in use. It is never a section header or pinned, and
 * setPinned does nothing.
 */
package com.caltatix.android.textassured.common.data;

import java.util.ArrayList;

public class ContactGroupData extends AbstractDataProvider.Data {
    /**
     * Both ids stay -1 until set. The provider matches rule preferences and usage against the
     * database id, not mId.
     */
    private long mId = -1;
    private long mDatabaseId = -1;
    private String mName;
    private ArrayList<Long> mContactIds;
    private ArrayList<Long> mGroupIds;
    private ArrayList<String> mPhoneList;
    private boolean mBeingUsed;

    public ContactGroupData() {
        mContactIds = new ArrayList<>();
        mGroupIds = new ArrayList<>();
        mPhoneList = new ArrayList<>();
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public String getText() {
        return mName;
    }

    public String getName() {
        return mName;
    }

    public ArrayList<Long> getContactIds() {
        return mContactIds;
    }

    public long getDatabaseId() {
        return mDatabaseId;
    }

    public ArrayList<Long> getGroupIds() {
        return mGroupIds;
    }

    public ArrayList<String> getPhoneList() {
        return mPhoneList;
    }

    /**
     * Counts contact ids only, not phone numbers or member group ids.
     */
    public long getNumOfContacts() {
        return mContactIds.size();
    }

    public boolean getBeingUsed() { return mBeingUsed; }

    @Override
    public boolean isSectionHeader() {
        return false;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public boolean isPinned() {
        return false;
    }

    @Override
    public void setPinned(boolean pinned) {

    }

    /**
     * The list setters store the given list itself and turn null into an empty list. Together with
     * the constructor, this means the list getters never return null.
     */
    public void setContactIds(ArrayList<Long> contactIds) {
        if (contactIds == null) {
            mContactIds = new ArrayList<>();
        } else {
            mContactIds = contactIds;
        }
    }

    public void setId(long id) {
        mId = id;
    }

    public void setGroupIds(ArrayList<Long> groupIds) {
        if (groupIds == null) {
            mGroupIds = new ArrayList<>();
        } else {
            mGroupIds = groupIds;
        }
    }

    public void setPhoneList(ArrayList<String> phoneList) {
        if (phoneList == null) {
            mPhoneList = new ArrayList<>();
        } else {
            mPhoneList = phoneList;
        }
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDatabaseId(long databaseId) {
        mDatabaseId = databaseId;
    }

    public void setBeingUsed(boolean beingUsed) { mBeingUsed = beingUsed; }

    /**
     * The name gets " - Copy" appended, so "Family" becomes "Family - Copy". The copy holds the
     * same list objects as the original, so a change made through one shows in the other. Its
     * database id stays -1 and its in-use flag starts false.
     */
    public ContactGroupData copy (long id) {
        String name = mName + " - Copy";
        ContactGroupData copy = new ContactGroupData();
        copy.setId(id);
        copy.setName(name);
        copy.setContactIds(mContactIds);
        copy.setGroupIds(mGroupIds);
        copy.setPhoneList(mPhoneList);

        return copy;
    }
}
