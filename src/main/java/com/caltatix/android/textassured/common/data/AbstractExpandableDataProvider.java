/*
 * Sets the contract for expandable list data. Groups are addressed by position and each has a
 * stable id and text. Groups can be moved and removed, and undoLastRemoval reverses only the most
 * recent removal.
 */
package com.caltatix.android.textassured.common.data;

public abstract class AbstractExpandableDataProvider {
    public static abstract class BaseData {
        public abstract String getText();
    }

    public static abstract class GroupData extends BaseData {
        public abstract long getGroupId();
    }

    abstract public GroupData getGroupItem(int groupPosition);

    abstract public int getGroupCount();

    abstract public int getChildCount(int groupPosition);

    abstract public void moveGroupItem(int fromGroupPosition, int toGroupPosition);

    abstract public void removeGroupItem(int groupPosition);

    abstract public long undoLastRemoval();
}
