// Stand-in for the vendor framework's com.htc.widget.HtcAbsListView (scrolling list base), built on the platform's ListView.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public abstract class HtcAbsListView extends HtcAdapterView<ListAdapter> {

    public HtcAbsListView(Context context) {
        super(context);
    }

    public HtcAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtcAbsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A click that checks or unchecks a row rebinds the rows, as lists of the app's platform did
     * (the adapters read the check state when they bind a row).
     */
    @Override
    public boolean performItemClick(android.view.View view, int position, long id) {
        boolean handled = super.performItemClick(view, position, id);
        if (getChoiceMode() != CHOICE_MODE_NONE) {
            invalidateViews();
        }
        return handled;
    }

    /**
     * Scroll listener taking the vendor view; keeps the platform's scroll states
     * (SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_FLING) and gets its callbacks.
     */
    public interface OnScrollListener extends AbsListView.OnScrollListener {
        void onScrollStateChanged(HtcAbsListView view, int scrollState);

        void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

        @Override
        default void onScrollStateChanged(AbsListView view, int scrollState) {
            onScrollStateChanged((HtcAbsListView) view, scrollState);
        }

        @Override
        default void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            onScroll((HtcAbsListView) view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
