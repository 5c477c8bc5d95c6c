package com.android.htccontacts.widget;

/**
 * Interface definition for a callback to be invoked when an item has been
 * scrolled left or right.
 */
public interface OnItemScrollListener {
    /**
     * The callback method to indicate the view has been scrolled left.
     * @param position The position of the item.
     */
    public void onScrollLeft(int position);

    /**
     * The callback method to indicate the view has been scrolled right.
     * @param position The position of the item.
     */
    public void onScrollRight(int position);

    /** Scrolling direction flag: scroll left. */
    public static final boolean FORWARD_LEFT = false;
    /** Scrolling direction flag: scroll right. */
    public static final boolean FORWARD_RIGHT = true;
}
