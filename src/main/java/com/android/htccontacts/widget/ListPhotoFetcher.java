/*
 * Receives scroll events from an HtcAbsListView, but both callbacks are empty, so attaching it
 * does not change any list behaviour.
 */
package com.android.htccontacts.widget;

import com.htc.widget.HtcAbsListView;

/**
 * Scroll listener for contact lists; currently does nothing.
 */
public class ListPhotoFetcher implements HtcAbsListView.OnScrollListener {
    @Override
    public void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
    }
}
