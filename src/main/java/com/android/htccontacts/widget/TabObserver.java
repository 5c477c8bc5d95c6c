/*
 * Callbacks for a tab control: one when the selected tab switches, and one each on press and
 * release.
 */
package com.android.htccontacts.widget;

public interface TabObserver {
	public void onTabSwitched(int lastIndex, int currentIndex, String lastTabName, String currentTabName);
	public void onTabControlPressed(int currentIndex, String currentTabName);
	public void onTabControlReleased(int currentIndex, String currentTabName);
}
