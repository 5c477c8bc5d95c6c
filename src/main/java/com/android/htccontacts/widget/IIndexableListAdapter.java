package com.android.htccontacts.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter that also supplies the views and types for the index bar entries.
 */
public interface IIndexableListAdapter extends IIndexable, ListAdapter {
    /**
     * Returns whether the index item at index is enabled.
     */
    public boolean isIndexEnabled( int listIndex);
    /**
     * Describes the content of the index item.
     */
    public Object getIndexAt(int listIndex);
    /**
     * Returns the view in the index bar.
     */
    public abstract View getIndexViewAt(int listIndex, View convertView,
            ViewGroup viewGroup);
    /**
     * Get the type of index view.
     */
    public abstract int getIndexViewTypeAt(int listIndex);
    /**
     * Get the count of index view type.
     */
    public abstract int getIndexViewTypeCount();
}
