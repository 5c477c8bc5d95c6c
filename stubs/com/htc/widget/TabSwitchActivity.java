// Stand-in for the vendor framework's tab activity (com.htc.widget.TabSwitchActivity): the host of a
// TabSwitchHost, whose tabs are its child activities (the platform's ActivityGroup).
package com.htc.widget;

import android.app.ActivityGroup;

/**
 * Its content must hold a TabSwitchHost of id android:id/tabhost (com.htc.R.layout.tab_switch);
 * the children reach this activity through getParent().
 */
public class TabSwitchActivity extends ActivityGroup {

    private TabSwitchHost mTabHost;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mTabHost = (TabSwitchHost) findViewById(android.R.id.tabhost);
        if (mTabHost == null) {
            throw new RuntimeException(
                    "Your content must have a TabSwitchHost whose id attribute is 'android.R.id.tabhost'");
        }
        mTabHost.setup(getLocalActivityManager(), this);
    }

    public TabSwitchHost getTabHost() {
        return mTabHost;
    }

    public TabSwitchWidget getTabWidget() {
        return mTabHost.getTabWidget();
    }

    /** A touch went down on the tab bar; getTabWidget().getJumpNextId() is the tab touched. */
    public void onTabTouchDown() {
    }

    /** A touch on the tab bar moved. */
    public void onTabTouchMove() {
    }

    /** A touch on the tab bar was released, after the touched tab became current. */
    public void onTabTouchUp() {
    }
}
