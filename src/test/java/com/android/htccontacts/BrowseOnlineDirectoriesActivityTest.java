/*
 * Turns on the OpenSense build through a system property, registers a fake directory plug-in
 * activity and a mail account, and opens the online directory tab of ContactsTabActivity. It
 * checks both rows of the tab and the intents their clicks start. The property is set inside
 * openTab before the activity is built and cleared after each test, so a test that needs it must
 * go through openTab.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.addAccount;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** With OpenSense plug-ins the fourth main tab lists the online directories. */
@RunWith(RobolectricTestRunner.class)
public class BrowseOnlineDirectoriesActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void plainBuild() {
        // System properties are global to the JVM, so clearing here keeps later tests from seeing
        // the OpenSense build.
        System.clearProperty("contacts.opensense");
    }

    private ListView openTab() throws Exception {
        System.setProperty("contacts.opensense", "true");
        ContactsTabActivity tabs = Robolectric.buildActivity(ContactsTabActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(mApp, ContactsTabActivity.class)).setup().get();
        tabs.getTabHost().setCurrentTabByTag(ContactsTabActivity.TAB_TAG_ONLINE_DIRECTORY);
        // The tab content is a separate activity hosted by the LocalActivityManager, so the list
        // is looked up in that activity rather than in the tab host.
        Activity tab = tabs.getLocalActivityManager().getCurrentActivity();
        // Five rounds each advance the paused main looper by 100 ms of fake time and sleep 20 ms
        // of real time. This gives work on other threads a chance to post its results before the
        // rows are read.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return (ListView) tab.findViewById(android.R.id.list);
    }

    /**
     * The row argument is an index among the list's drawn child views, not an adapter position, so
     * this only reads rows that are currently laid out.
     */
    private static String text(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(com.htc.R.id.txt_1x1)).getText().toString();
    }

    @Test
    public void listsTheCompanyDirectoryThenEachDirectoryPlugIn() throws Exception {
        ComponentName plugIn = new ComponentName("com.example.directory", "com.example.directory.Search");
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        // The plug-in activity gets a MAIN filter with the ONLINE_DIRECTORY category; the test
        // expects it to be the second row of the tab.
        ActivityInfo info = pm.addActivityIfNotPresent(plugIn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory("com.htc.intent.category.ONLINE_DIRECTORY");
        pm.addIntentFilterForActivity(plugIn, filter);
        addAccount(new Account("me@work.example", "com.htc.android.mail.eas"));

        ListView list = openTab();

        assertEquals(2, list.getChildCount());
        assertEquals(mApp.getString(R.string.htc_company_directory), text(list, 0));
        // The expected text for the plug-in row is the unnamed-directory string, since the
        // registered activity is given no label here.
        assertEquals(mApp.getString(R.string.unnamed_online_directory), text(list, 1));
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(plugIn, started.getComponent());
        // Masking with NEW_TASK checks only that bit, so other flags on the intent may be set too.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(HtcCompanyDirectoryPicker.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }
}
