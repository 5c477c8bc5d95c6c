// Stand-in for the vendor framework's tab bar (com.htc.widget.TabSwitchWidget) of TabSwitchHost.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabWidget;

/**
 * Tells its TabSwitchActivity of the touches on the bar: down (before the touched tab is
 * selected), move, and up (after the tab is selected).
 */
public class TabSwitchWidget extends TabWidget {

    /** Set by the host activity's TabSwitchHost. */
    TabSwitchActivity mActivity;
    private int mJumpNextId = -1;

    public TabSwitchWidget(Context context) {
        super(context);
    }

    public TabSwitchWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The index of the tab the last touch went down on, which it selects when released; -1 for none. */
    public int getJumpNextId() {
        return mJumpNextId;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final TabSwitchActivity activity = mActivity;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mJumpNextId = tabAt(event.getX(), event.getY());
            if (activity != null) {
                activity.onTabTouchDown();
            }
        } else if (action == MotionEvent.ACTION_MOVE && activity != null) {
            activity.onTabTouchMove();
        }
        boolean handled = super.dispatchTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && activity != null) {
            // the tab's click runs from the queue after this event: the release is told after it
            post(new Runnable() {
                @Override
                public void run() {
                    activity.onTabTouchUp();
                }
            });
        }
        return handled;
    }

    private int tabAt(float x, float y) {
        for (int i = 0; i < getTabCount(); i++) {
            View tab = getChildTabViewAt(i);
            if (x >= tab.getLeft() && x < tab.getRight() && y >= tab.getTop() && y < tab.getBottom()) {
                return i;
            }
        }
        return -1;
    }
}
