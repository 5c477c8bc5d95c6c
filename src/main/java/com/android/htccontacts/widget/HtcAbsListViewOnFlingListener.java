package com.android.htccontacts.widget;

import com.htc.widget.HtcAbsListView;

/**
 * An interface used to get notified when listView fling start and fling stop
 */
public interface HtcAbsListViewOnFlingListener {

	/**
	 * Notify when listView fling start.
	 */
	abstract void onFlingStart(HtcAbsListView listView);

	/**
	 * Notify when listView fling stop.
	 */
	abstract void onFlingEnd(HtcAbsListView listView);
}
