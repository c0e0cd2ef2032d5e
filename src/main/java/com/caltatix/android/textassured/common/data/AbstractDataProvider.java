package com.caltatix.android.textassured.common.data;

/**
 * Data behind a flat swipeable list. Items are addressed by position and each carries a stable id
 * from getId.
 */
public abstract class AbstractDataProvider {
    public static abstract class Data {
        public abstract long getId();

        public abstract boolean isSectionHeader();

        public abstract int getViewType();

        public abstract String getText();

        public abstract void setPinned(boolean pinned);

        public abstract boolean isPinned();
    }

    abstract public int getCount();

    abstract public Data getItem(int index);

    abstract public void removeItem(int position);

    abstract public void moveItem(int fromPosition, int toPosition);

    abstract public void swapItem(int fromPosition, int toPosition);

    /**
     * Returns the position of the restored item, or -1 when nothing is pending.
     */
    abstract public int undoLastRemoval();
}
