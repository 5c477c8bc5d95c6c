/*
 * Tab host activity that builds its tabs from two sources. In onCreate it inflates the tab_switch
 * layout through the resource context from HtcResources and adds the local tab specs from
 * getLocalTabSpec. When the build check allows it, an AsyncTask then collects plugin components
 * for getPluginFeature. In the background they are stored in mTabs with keys from 100 up, with
 * duplicate names rejected through mTabsTag, and on the main thread the ones not yet added are
 * added as tabs. Each added tab takes the next sequential index, recorded both ways in
 * mTagIndexMap and mIndexTagMap. The widget's touch-down and touch-up callbacks notify registered
 * TabObservers, and touch-down records the starting tab that touch-up reports.
 */
package com.android.htccontacts.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.htccontacts.widget.TabObserver;
import com.htc.R;
import com.htc.opensense.plugin.PluginRegistryHelper;
import com.htc.opensense.plugin.TabPluginWrapper;
import com.htc.res.HtcResources;
import com.htc.util.contacts.BuildUtils;
import com.htc.widget.TabSwitchActivity;
import com.htc.widget.TabSwitchHost;
import com.htc.widget.TabSwitchWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class BaseTabActivity extends TabSwitchActivity {

    private static final String TAG = BaseTabActivity.class.getName();
    /**
     * Each observer is held once; see registerTabObserver.
     */
    private ArrayList<TabObserver> mObservers = new ArrayList<TabObserver>();
    /**
     * Starting tab recorded by onTabTouchDown and reported by onTabTouchUp as the origin of the
     * switch.
     */
    private View mFromTabView;
    private int mFromTabIndex;
    private String mFromTabTag;
    /**
     * Tag-to-index and index-to-tag maps for the tabs in the order they were added. addSpecTab and
     * addPluginTab always update both together.
     */
    protected HashMap<String, Integer> mTagIndexMap;
    protected HashMap<Integer, String> mIndexTagMap;

    private final static int MSG_REMOVE_WINDOW_BG = 1;
    private boolean mBackgroundIsRemoved;
    private Handler mHandler;
    /**
     * Plugin tabs keyed by load order from 100. TreeMap iteration therefore adds them to the host
     * in that order.
     */
    private TreeMap<Integer, TabPlugInfo> mTabs = new TreeMap<Integer, TabPlugInfo>();
    /**
     * Names of plugins already accepted, so a second component with the same tab name is rejected.
     */
    private HashSet<String> mTabsTag = new HashSet<String>();
    /**
     * Index the next added tab will take. It also equals the number of tabs added since the last
     * reset to 0.
     */
    private int mNextTabIndex = 0;

    private static final boolean DEBUG = true;

    private static final String PLUGIN_TAG = "PluginLoader";

    /**
     * The default null feature makes the plugin loader skip its work, so no plugin tabs appear.
     */
    protected String getPluginFeature() {
        return null;
    }

    public BaseTabActivity() {
        mTagIndexMap = new HashMap<String, Integer>();
        mIndexTagMap = new HashMap<Integer, String>();
    }

    private void addPluginTab(TabSwitchHost tabSwitchHost, TreeMap<Integer, TabPlugInfo> tabMap) {
        // Null entries and ones already marked plugged are skipped, so calling this again adds
        // only tabs that are still unplugged.
        Iterator<Map.Entry<Integer, TabPlugInfo>> iteEntries = tabMap.entrySet().iterator();
        while (iteEntries.hasNext()) {
            Map.Entry<Integer, TabPlugInfo> entry = iteEntries.next();
            TabPlugInfo tabInfo = entry.getValue();
            if (tabInfo == null) {
                continue;
            }
            if (!tabInfo.isPlugged) {
                
                TabPluginWrapper wrapper = tabInfo.tab;
                Drawable[] drawable = wrapper.getDrawableSet();
                String name = wrapper.getTabName();
                // Make sure that each of the tab's drawable has
                // three states: 'Normal' / 'Pressed' / 'Selected'
                if (drawable.length < 3) {
                    Log.e(PLUGIN_TAG, "Failed to add component '" + name
                            + "' to tab because the number of tab icon drawable is less than 3!");
                    // The entry stays unplugged, so it is tried again on the next call.
                    continue;
                }

                try {
                    Log.v(PLUGIN_TAG, "adding component <TAG:'" + name + "', NAME:'" + name + "'> to tab!");
                    // processIntent lets a subclass adjust the plugin's launch intent before it
                    // becomes the tab content.
                    Intent intent = processIntent(wrapper.getActivityIntent());
                    tabSwitchHost.addTab(tabSwitchHost
                            .newTabSpec(name)
                            .setIndicator(name, drawable[0], drawable[1], drawable[2])
                            .setContent(intent));

                    // Indexes are recorded only after addTab succeeds. Example: with three local
                    // tabs at 0 to 2, the first plugin tab gets index 3.
                    mTagIndexMap.put(name, mNextTabIndex);
                    mIndexTagMap.put(mNextTabIndex, name); // Assume that the name of the tab is
                                                                // unique
                    mNextTabIndex++;
                    tabInfo.isPlugged = true;
                } catch (Exception e) {
                    // On failure neither isPlugged nor the index counter changes, so the tab is
                    // retried later without leaving a gap in the indexes.
                    Log.e(PLUGIN_TAG, "Failed to add component '" + name + "' to tab because: ", e);
                }
            }
        }
    }
    
    protected Intent processIntent(Intent intent) {
        return intent;
    }

    private void addSpecTab(TabSwitchHost tabSwitchHost, LinkedList<TabSwitchHost.TabSpec> tabList) {
        if (tabList != null) {
            // Tabs are added in list order, and each one's tag is mapped to the index it takes. A
            // null list adds nothing.
            for (TabSwitchHost.TabSpec tabSpec : tabList) {
                tabSwitchHost.addTab(tabSpec);
                mTagIndexMap.put(tabSpec.getTag(), mNextTabIndex);
                mIndexTagMap.put(mNextTabIndex, tabSpec.getTag());
                mNextTabIndex++;
            }
        }
    }
    
    private void removePluginTab(TabSwitchHost mTabHost) {
        Iterator<Map.Entry<Integer, TabPlugInfo>> iteEntries = mTabs.entrySet().iterator();
        while (iteEntries.hasNext()) {
            Map.Entry<Integer, TabPlugInfo> entry = iteEntries.next();
            TabPlugInfo tabInfo = entry.getValue();
            if (tabInfo == null) {
                continue;
            }
            // Only tabs marked plugged are removed from the host, by name, and each is marked
            // unplugged so addPluginTab can add it again.
            if (tabInfo.isPlugged) {
                // remove tabspec
                mTabHost.removeTab(tabInfo.tab.getTabName());
                tabInfo.isPlugged = false;
            }
        }

        // Resets the counter, so tabs added later are numbered from 0 again.
        mNextTabIndex = 0;
    }


    /**
     * Pairs a plugin wrapper with whether its tab is currently in the host.
     */
    public static final class TabPlugInfo {

        public TabPluginWrapper tab;
        public boolean isPlugged;

        public TabPlugInfo(TabPluginWrapper tab, boolean isPlugged) {
            this.tab = tab;
            this.isPlugged = isPlugged;
        }

    }

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        Context context = null;

        try {
            // The resource context from HtcResources is used to inflate the tab_switch layout from
            // its resources.
            context = HtcResources.getContext(this.getApplication());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        View outerContentView = LayoutInflater.from(context).inflate(R.layout.tab_switch, null,
                false);
        // setContentView needs a view without a parent, so any parent is detached first.
        ViewGroup parentView = (ViewGroup) outerContentView.getParent();
        if (parentView != null)
            parentView.removeView(outerContentView);
        setContentView(outerContentView);
        
        TabSwitchHost tabSwitchHost = getTabHost();
        // Local tabs are added first and take indexes from 0. Plugin tabs follow once the async
        // loader finishes.
        addSpecTab(tabSwitchHost, getLocalTabSpec(tabSwitchHost));
        
        if (BuildUtils.OpenSense.isOpenSenseEnabled()) {
            LoadPlugins();
        }

        // Runs before the async loader has added any plugin tab, so at this point only local tabs
        // can be selected.
        setCurrentTab(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        removeBackground();
    }

    private void removeBackground() {
        // Removes the window background once, two seconds after the first resume.
        if (mBackgroundIsRemoved == false) {
            // The handler is made once. When its message fires, it sets the flag and drops itself,
            // so later resumes queue nothing.
            if (mHandler == null) {
                mHandler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case MSG_REMOVE_WINDOW_BG:
                                getWindow().setBackgroundDrawable(null);
                                mBackgroundIsRemoved = true;
                                mHandler = null;
                                break;
                        }
                    }
                };
            }
            // Each resume before the first firing queues another message; all of them only clear
            // the background.
            mHandler.sendEmptyMessageDelayed(MSG_REMOVE_WINDOW_BG, 2000);
        }
    }

    
    protected void setCurrentTab(Intent intent) {

    }

    /**
     * Index the next added tab will take, equal to the tab count since the last reset.
     */
    public int getNextTabIndex() {
        return mNextTabIndex;
    }

    public void onTabTouchDown() {

        TabSwitchHost tabHost = getTabHost();
        TabSwitchWidget tabWidget = getTabWidget();
        int fromIndex = tabHost.getCurrentTab();
        String fromTag = tabHost.getCurrentTabTag();
        View fromView = tabHost.getCurrentTabView();

        // Target index as reported by the widget's getJumpNextId.
        int toIndex = tabWidget.getJumpNextId();

        boolean isSame = false;
        if (fromIndex == toIndex) {
            isSame = true;
        }

        // Every observer gets onTabControlPressed. It also gets onTabSwitched when the target
        // differs from the current tab and mIndexTagMap has a non-empty tag for it; otherwise the
        // error is logged and no switch is reported.
        for (TabObserver obsever : mObservers) {
            obsever.onTabControlPressed(fromIndex, fromTag);
            if (isSame == false) {
                String toTag = mIndexTagMap.get(toIndex);
                if (!TextUtils.isEmpty(toTag)) {
                    obsever.onTabSwitched(fromIndex, toIndex, fromTag, toTag);
                } else {
                    Log.e(TAG, "The tab tag is empty string [TabIndex:" + toIndex + "]");
                }
            }
        }

        // Saved for onTabTouchUp, which reports the switch from this tab.
        mFromTabIndex = fromIndex;
        mFromTabTag = fromTag;
        mFromTabView = fromView;

    }

    public void onTabTouchUp() {

        TabSwitchHost tabHost = getTabHost();
        int toIndex = tabHost.getCurrentTab();
        String toTag = tabHost.getCurrentTabTag();
        View toView = tabHost.getCurrentTabView();

        for (TabObserver obsever : mObservers) {
            obsever.onTabControlReleased(toIndex, toTag);

            // Sent even when the tab did not change, and in addition to any switch reported on
            // touch-down. One touch can therefore notify an observer twice.
            obsever.onTabSwitched(mFromTabIndex, toIndex, mFromTabTag, toTag);

        }
    }

    public void onTabTouchMove() {

    }

    public void registerTabObserver(TabObserver observer) {
        // contains uses equals, so an equal observer is never added twice, and unregistering
        // removes one equal instance.
        if (mObservers.contains(observer) == false) {
            mObservers.add(observer);
        }
    }

    public void unregisterTabObserver(TabObserver observer) {
        if (mObservers.contains(observer) == true) {
            mObservers.remove(observer);
        }
    }

    protected void LoadPlugins() {
        // Each call starts a new loader with the application context. Results are applied in
        // onPostExecute.
        new AsyncPluginLoader(getApplication(), getPluginFeature()).execute();
    }

    protected LinkedList<TabSwitchHost.TabSpec> getLocalTabSpec(TabSwitchHost tabSwitchHost) {
        // Default is empty, so there are no local tabs unless a subclass supplies them.
        return new LinkedList<TabSwitchHost.TabSpec>();
    }


    private class AsyncPluginLoader extends AsyncTask<Void, Void, Void> {

        private ComponentName[] mTabPluginComponents;
        private Context mContext;
        private String mFeature;

        public AsyncPluginLoader(Context context, String feature) {
            super();
            mContext = context;
            mFeature = feature;

        }

        @Override
        protected Void doInBackground(Void... params) {
            // A null or empty feature skips loading, leaving mTabs unchanged.
            if (!TextUtils.isEmpty(mFeature)) {
                // get specific feature's plugin component
                mTabPluginComponents = PluginRegistryHelper.getPluginComponents(mContext, mFeature);
                if (mTabPluginComponents != null) {
                    Log.d(PLUGIN_TAG, "components loaded: " + mTabPluginComponents.length
                            + " for feature: " + mFeature);
                    Log.i(PLUGIN_TAG, "Start loading People browse layer component...");

                    // Keys start at 100 on every run and advance only for accepted plugins, giving
                    // consecutive keys 100, 101, and so on.
                    int tabIndex = 100; // start index
                    for (ComponentName component : mTabPluginComponents) {
                        try {
                            // Each component is wrapped inside its own try, so one failing plugin
                            // does not stop the rest.
                            TabPluginWrapper wrapper = new TabPluginWrapper(mContext, component);
                            String name = wrapper.getTabName();

                            // Plugins with an empty tab name are rejected, since the name serves
                            // as the tab's tag.
                            if(TextUtils.isEmpty(name)) {
                                Log.e(PLUGIN_TAG, "Loading component: " + component.getClassName()
                                        + " to tab... [Failed]");
                                Log.e(PLUGIN_TAG, "The tab tag cannot be empty");
                                continue;
                            }
                            
                            if(!mTabsTag.contains(name)) {
                                mTabs.put(tabIndex, new TabPlugInfo(wrapper, false));
                                tabIndex++;
                                mTabsTag.add(name);
                                Log.i(PLUGIN_TAG, "Loading component: " + component.getClassName()
                                        + " to tab... [Success]");
                            } else {
                                Log.e(PLUGIN_TAG, "Loading component: " + component.getClassName()
                                        + " to tab... [Failed]");
                                Log.e(PLUGIN_TAG, "The plugin already existed");
                            }

                        } catch (Exception e) {
                            Log.e(PLUGIN_TAG, "Loading component: " + component.getClassName()
                                    + " to tab... [Failed]", e);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            
            TabSwitchHost tabHost = getTabHost();
            // Runs on the main thread after loading, and rechecks the build flag before touching
            // the tab host.
            if(BuildUtils.OpenSense.isOpenSenseEnabled()) {
                addPluginTab(tabHost, mTabs);
            }
        
        }

    }

}
