// Stand-in for the vendor framework's tab host (com.htc.widget.TabSwitchHost): tabs whose content is a
// child activity, with a bar of icon tabs (TabSwitchWidget), built on the platform's TabHost.
package com.htc.widget;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Its layout (com.htc.R.layout.tab_switch) holds the platform TabHost as its only child, with the
 * tab contents (android:id/tabcontent) above the bar (android:id/tabs).
 */
public class TabSwitchHost extends FrameLayout {

    private TabHost mTabHost;
    private LocalActivityManager mLocalActivityManager;
    private final ArrayList<TabSpec> mTabSpecs = new ArrayList<TabSpec>();

    public TabSwitchHost(Context context) {
        super(context);
    }

    public TabSwitchHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTabHost = (TabHost) getChildAt(0);
    }

    /** Called by the TabSwitchActivity whose content this is: the tabs' activities become its children. */
    void setup(LocalActivityManager activityManager, TabSwitchActivity activity) {
        mLocalActivityManager = activityManager;
        mTabHost.setup(activityManager);
        getTabWidget().mActivity = activity;
    }

    TabSwitchWidget getTabWidget() {
        return (TabSwitchWidget) mTabHost.getTabWidget();
    }

    public TabSpec newTabSpec(String tag) {
        return new TabSpec(tag);
    }

    /** Adds the tab at the end; the first tab added becomes the current one. */
    public void addTab(TabSpec tabSpec) {
        tabSpec.mSpec = mTabHost.newTabSpec(tabSpec.mTag)
                .setIndicator(createIndicator(tabSpec))
                .setContent(tabSpec.mIntent);
        mTabHost.addTab(tabSpec.mSpec);
        mTabSpecs.add(tabSpec);
    }

    /**
     * Removes the tab of the tag and ends its activity. The current tab stays current; when it is
     * the one removed, the first tab is.
     */
    public void removeTab(String tag) {
        TabSpec removed = null;
        for (TabSpec spec : mTabSpecs) {
            if (spec.mTag.equals(tag)) {
                removed = spec;
                break;
            }
        }
        if (removed == null) {
            return;
        }
        String currentTag = mTabHost.getCurrentTabTag();
        mTabSpecs.remove(removed);
        // the platform TabHost can only drop all its tabs: the others are added again
        mTabHost.clearAllTabs();
        mLocalActivityManager.destroyActivity(tag, true);
        for (TabSpec spec : mTabSpecs) {
            mTabHost.addTab(spec.mSpec);
        }
        if (currentTag != null && !currentTag.equals(tag)) {
            mTabHost.setCurrentTabByTag(currentTag);
        }
    }

    public int getCurrentTab() {
        return mTabHost.getCurrentTab();
    }

    public String getCurrentTabTag() {
        return mTabHost.getCurrentTabTag();
    }

    /** The bar's view of the current tab. */
    public View getCurrentTabView() {
        return mTabHost.getCurrentTabView();
    }

    public void setCurrentTab(int index) {
        mTabHost.setCurrentTab(index);
    }

    public void setCurrentTabByTag(String tag) {
        mTabHost.setCurrentTabByTag(tag);
    }

    /** The tab in the bar: its icon over its label; pressed and selected tabs show their own icons. */
    private View createIndicator(TabSpec tabSpec) {
        Context context = getContext();
        TextView indicator = new TextView(context);
        indicator.setText(tabSpec.mLabel);
        indicator.setGravity(Gravity.CENTER);
        indicator.setTextColor(Color.WHITE);
        indicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        indicator.setSingleLine(true);
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        indicator.setPadding(padding, padding, padding, padding);

        StateListDrawable icon = new StateListDrawable();
        if (tabSpec.mPressedIcon != null) {
            icon.addState(new int[] { android.R.attr.state_pressed }, tabSpec.mPressedIcon);
        }
        if (tabSpec.mSelectedIcon != null) {
            icon.addState(new int[] { android.R.attr.state_selected }, tabSpec.mSelectedIcon);
        }
        if (tabSpec.mIcon != null) {
            icon.addState(new int[0], tabSpec.mIcon);
        }
        indicator.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF707070));
        background.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(0xFF5A5A5A));
        background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        indicator.setBackground(background);
        return indicator;
    }

    /** A tab: its tag, its place in the bar and the intent of its activity. */
    public static class TabSpec {
        private final String mTag;
        private String mLabel;
        private Drawable mIcon;
        private Drawable mPressedIcon;
        private Drawable mSelectedIcon;
        private Intent mIntent;
        private TabHost.TabSpec mSpec;

        TabSpec(String tag) {
            mTag = tag;
        }

        public String getTag() {
            return mTag;
        }

        /** The label and the tab's icons when at rest, pressed and selected. */
        public TabSpec setIndicator(String label, Drawable icon, Drawable pressedIcon, Drawable selectedIcon) {
            mLabel = label;
            mIcon = icon;
            mPressedIcon = pressedIcon;
            mSelectedIcon = selectedIcon;
            return this;
        }

        /** The activity the tab shows, started as a child of the host activity. */
        public TabSpec setContent(Intent intent) {
            mIntent = intent;
            return this;
        }
    }
}
