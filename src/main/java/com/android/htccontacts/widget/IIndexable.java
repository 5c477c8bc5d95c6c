package com.android.htccontacts.widget;

/**
 * The implemented adapter can show the index bar if necessary.
 */
public interface IIndexable{
    /**
     * Index item count.
     */
    abstract int getIndexCount();
    /**
     * Index item count at list index.
     */
    abstract int getIndexItemCountAt(int listIndex);
    /**
     * Index item information.
     */
    abstract IndexItemInfo[] getIndexItemInfo();
    /**
     * The information of index item.
     */
    public static class IndexItemInfo {
        /**
         * Index item count at list index.
         */
        public int count;
        /**
         * Decide if the item is shown.
         */
        public boolean isShow;
    }
}
