/*
 * Extends the expandable list adapter contract with what a social network list needs: link and
 * login state, the active user row, name patterns, login and empty views, and their click
 * handlers.
 */
package com.android.htccontacts.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;

/**
 * An interface to implement sns base-list adapter.
 */
public interface ISNBaseListAdapter extends ILinearExpandableListAdapter {

	boolean isLinked();
	boolean isClientLogin();
	long getActiveUserRowId();
	List<String> getNamePattern();
	void onLoginViewClick(View view);
	View getLoginView(View convertView, ViewGroup parent);
	void onEmptyViewClick(View view);
	View getEmptyView(View convertView, ViewGroup parent);
	void launchLinkFriend();
	void onLinkFriendEntryClick(HashMap<String, String> entry);
}
