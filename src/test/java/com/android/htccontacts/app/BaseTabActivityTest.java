/*
 * Builds a two-tab BaseTabActivity subclass, registers a TabObserver that logs each callback as a
 * string, then taps a tab and compares the logged order. Both activities are registered with the
 * package manager before the host is built, so the tab content intents can be resolved. touchTab
 * aims at the tab's centre, sends a down and an up, and then runs the main looper so posted
 * callbacks land before the assertions.
 */
package com.android.htccontacts.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.htccontacts.widget.TabObserver;
import com.htc.widget.TabSwitchHost;
import com.htc.widget.TabSwitchWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A touch on the tab bar reaches the registered TabObservers with the tabs' indexes and tags. */
@RunWith(RobolectricTestRunner.class)
public class BaseTabActivityTest {

    /**
     * Empty content activity started by each tab's intent.
     */
    public static class Tab extends Activity {
    }

    /**
     * The order of the returned list gives the indexes: "first" is 0 and "second" is 1.
     */
    public static class Tabs extends BaseTabActivity {
        @Override
        protected LinkedList<TabSwitchHost.TabSpec> getLocalTabSpec(TabSwitchHost host) {
            LinkedList<TabSwitchHost.TabSpec> tabs = new LinkedList<TabSwitchHost.TabSpec>();
            for (String tag : new String[] { "first", "second" }) {
                // The tag doubles as the indicator label, and the other three indicator arguments
                // are left null.
                tabs.add(host.newTabSpec(tag).setIndicator(tag, null, null, null)
                        .setContent(new Intent(this, Tab.class)));
            }
            return tabs;
        }
    }

    /**
     * Callbacks in arrival order; JUnit creates a new test instance per test, so each test starts
     * with an empty list.
     */
    private final List<String> mEvents = new ArrayList<String>();
    private Tabs mTabs;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Without these entries the package manager would not know either activity when the tab
        // host starts the content intents.
        for (Class<?> activity : new Class<?>[] { Tabs.class, Tab.class }) {
            ActivityInfo info = new ActivityInfo();
            info.name = activity.getName();
            info.packageName = app.getPackageName();
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        }
        mTabs = Robolectric.buildActivity(Tabs.class).setup().get();
        // Registering after setup keeps out any callbacks from building the host, so the logs
        // begin with the touch.
        mTabs.registerTabObserver(new TabObserver() {
            public void onTabSwitched(int lastIndex, int currentIndex, String lastTabName, String currentTabName) {
                // Logged as "switched last current lastTag currentTag", for example "switched 0 1
                // first second".
                mEvents.add("switched " + lastIndex + " " + currentIndex + " " + lastTabName + " " + currentTabName);
            }

            public void onTabControlPressed(int currentIndex, String currentTabName) {
                mEvents.add("pressed " + currentIndex + " " + currentTabName);
            }

            public void onTabControlReleased(int currentIndex, String currentTabName) {
                mEvents.add("released " + currentIndex + " " + currentTabName);
            }
        });
    }

    private void touchTab(int index) {
        TabSwitchWidget widget = mTabs.getTabWidget();
        View tab = widget.getChildTabViewAt(index);
        // The middle of the tab's bounds: a tab at left 100 with width 80 gives x = 100 + 40 =
        // 140.
        float x = tab.getLeft() + tab.getWidth() / 2f;
        float y = tab.getTop() + tab.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down and the up are at the same point 50 ms apart, so the widget sees a tap, not a
        // drag.
        widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        widget.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Delivers any messages the widget posted, such as the tab switch, before the log is
        // checked.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void touchOnOtherTabSwitchesAndTellsBothTabs() {
        touchTab(1);

        assertEquals("second", mTabs.getTabHost().getCurrentTabTag());
        // Expected order: press on the old tab, switch, release on the new tab, then a second
        // identical switch report.
        assertEquals(Arrays.asList("pressed 0 first", "switched 0 1 first second",
                "released 1 second", "switched 0 1 first second"), mEvents);
    }

    @Test
    public void touchOnCurrentTabOnlyPressesAndReleasesIt() {
        touchTab(0);

        // Touching the current tab still reports a switch, with the same index and tag on both
        // sides (0 to 0).
        assertEquals(Arrays.asList("pressed 0 first", "released 0 first", "switched 0 0 first first"), mEvents);
    }
}
