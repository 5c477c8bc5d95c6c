package com.android.htccontacts.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface ILinearExpandableListAdapter extends ListAdapter {
	
	/**
	 * Used as the maximum entry count when every entry is shown with no limit.
	 */
	public static final int SHOW_ALL = Integer.MAX_VALUE;
	
	/**
	 * Get whether toggle view is available or not
	 */
	boolean isToggleViewAvailable();
	
	/**
	 * Get max showing entries of toggle view (if available)
	 */
	int getMaxShowingEntries();
	
	/**
	 * Get toggle view
	 */
	View getToggleView(View convertView, ViewGroup parent);
	
    /**
     * On toggle item(TextView) click
     */
	public void onToggleViewClick(View view);
	
	/**
	 * On toggle item(TextView) long click
	 */
	public boolean onToggleViewLongClick(View view);
	
	/**
	 * On toggle item(TextView) touch
	 */
	public boolean onToggleViewTouch(View view, MotionEvent event);
}
