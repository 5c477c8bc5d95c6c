/*
 * Fills Robolectric's contacts and call-log providers through AppStart and ProviderTestData, then
 * starts ContactsTabActivity with a chosen intent and drains the main looper. Each check reads the
 * tab host's current tag, or reads the rows of the activity the LocalActivityManager shows for the
 * current tab through ScreenSteps.tabRows. Switching tabs is always followed by another idle, so
 * the newly shown tab's list has loaded before its rows are read. Other tests cover the shortcut
 * result, the touch flag on the call-history tab, the preloaded cursor held by PeopleApp, and sync
 * state around the back key.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.contactIdNamed;
import static com.android.htccontacts.ProviderTestData.insertCall;
import static com.android.htccontacts.ProviderTestData.insertGroup;
import static com.android.htccontacts.ScreenSteps.tabRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The program's start: the main tabs, the intents that pick one, and each tab's list from the providers. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabActivityTest {

    /**
     * The Robolectric application used for package-manager lookups, provider writes and broadcast
     * inspection in every test.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start, resume and visible; the idle afterwards
     * runs work those steps posted to the main thread, such as the first list query.
     */
    private ContactsTabActivity start(Intent intent) {
        ContactsTabActivity tabs = Robolectric.buildActivity(ContactsTabActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return tabs;
    }

    /**
     * Resolves the manifest's launcher entry for this package, so the start path matches a tap on
     * the home-screen icon.
     */
    private Intent launcher() {
        return mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
    }

    /**
     * The activity embedded in the currently selected tab, which owns the list whose rows are
     * checked.
     */
    private static Activity shownTab(ContactsTabActivity tabs) {
        return tabs.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void startShowsTheFourTabsAndAllPeople() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);

        ContactsTabActivity tabs = start(launcher());

        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            labels.add(((TextView) tabs.getTabWidget().getChildTabViewAt(i)).getText().toString());
        }
        // The labels come from the tab widget's child views in index order, so this also fixes the
        // order of the four tabs.
        assertEquals("[All, Groups, Updates and events, Call History]", labels.toString());
        assertEquals(ContactsTabActivity.TAB_TAG_ALL_PEOPLE, tabs.getTabHost().getCurrentTabTag());
        // Two fixed rows always precede the contacts, so three contacts give five rows, sorted by
        // name.
        assertEquals("[Add contact, Me / My contact card, Alice Archer, Bob Brown, Carol Chen]",
                tabRows(shownTab(tabs)).toString());
    }

    @Test
    public void eachIntentOpensItsTab() {
        // The ViewCallHistory name is an alias; resolveActivity returning non-null proves the
        // manifest declares it before it is used to start the tabs.
        Intent alias = new Intent(Intent.ACTION_MAIN).setClassName(mApp, "com.android.htccontacts.ViewCallHistory");
        assertNotNull(mApp.getPackageManager().resolveActivity(alias, 0));
        assertEquals(ContactsTabActivity.TAB_TAG_CALL_HISTORY, start(alias).getTabHost().getCurrentTabTag());

        Intent calls = new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/calls");
        // The first activity that resolves the calls directory type is set as the component,
        // making the intent explicit for buildActivity while keeping its action and type.
        calls.setComponent(mApp.getPackageManager().queryIntentActivities(calls, 0).get(0).activityInfo.getComponentName());
        assertEquals(ContactsTabActivity.TAB_TAG_CALL_HISTORY, start(calls).getTabHost().getCurrentTabTag());

        // The tab query parameter "UnE" selects the updates and events tab; the same value is
        // expected as the TYPE extra of the notification-remove broadcast, which is the last one
        // sent.
        Intent updates = new Intent(Intent.ACTION_VIEW,
                ContactsContract.Contacts.CONTENT_URI.buildUpon().appendQueryParameter("tab", "UnE").build());
        updates.setClass(mApp, ContactsTabActivity.class);
        assertEquals(ContactsTabActivity.TAB_TAG_UPDATES_N_EVENTS, start(updates).getTabHost().getCurrentTabTag());
        Intent sent = shadowOf(mApp).getBroadcastIntents().get(shadowOf(mApp).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.PEOPLE_NOTIFICATION_REMOVE", sent.getAction());
        assertEquals("UnE", sent.getStringExtra("TYPE"));
    }

    @Test
    public void createShortcutReturnsTheShortcutToAllPeople() {
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        create.setComponent(mApp.getPackageManager().queryIntentActivities(create, 0).get(0).activityInfo.getComponentName());
        // Only create() is run, because the activity returns the shortcut and finishes inside
        // onCreate; the later lifecycle steps would run on a finishing activity.
        ContactsTabActivity tabs = Robolectric.buildActivity(ContactsTabActivity.class, create).create().get();

        assertTrue(tabs.isFinishing());
        ShadowActivity shadow = Shadow.extract(tabs);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("People", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ContactsTabActivity.class.getName(), shortcut.getComponent().getClassName());
    }

    @Test
    public void groupsListsGroupsWithTheirMemberCounts() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        // Each array holds a group title followed by member names; each name is turned into its
        // contact id before the group and its memberships are inserted.
        for (String[] group : new String[][] { { "Family", "Alice Archer", "Bob Brown" }, { "Work", "Carol Chen" } }) {
            ContentValues values = new ContentValues();
            values.put(Groups.TITLE, group[0]);
            long[] members = new long[group.length - 1];
            for (int i = 1; i < group.length; i++) {
                members[i - 1] = contactIdNamed(group[i]);
            }
            insertGroup(values, members);
        }
        ContactsTabActivity tabs = start(launcher());

        tabs.getTabHost().setCurrentTabByTag(ContactsTabActivity.TAB_TAG_GROUP);
        ShadowLooper.idleMainLooper();

        // Each group row shows its member count in brackets: two for Family, one for Work, after
        // the fixed Add group row.
        assertEquals("[Add group, Family (2), Work (1)]", tabRows(shownTab(tabs)).toString());
    }

    @Test
    public void callHistoryListsTheCalls() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        long now = System.currentTimeMillis();
        // Each call is number, type and date; the incoming call is 60000 ms, one minute, older
        // than the missed one, and every call gets a 30 second duration.
        Object[][] calls = { { "+1 555 0102", Calls.INCOMING_TYPE, now - 60000 }, { "+1 555 0199", Calls.MISSED_TYPE, now } };
        for (Object[] call : calls) {
            insertCall((String) call[0], (Integer) call[1], (Long) call[2], 30);
        }
        ContactsTabActivity tabs = start(launcher());

        tabs.getTabHost().setCurrentTabByTag(ContactsTabActivity.TAB_TAG_CALL_HISTORY);
        ShadowLooper.idleMainLooper();

        List<String> rows = tabRows(shownTab(tabs));
        assertEquals(2, rows.size());
        // Rows are newest first, so the missed call comes first; its number matches no contact and
        // shows as unknown, while the older number resolves to Bob Brown with the Mobile label.
        assertTrue(rows.get(0), rows.get(0).startsWith("(Unknown) / +1 555 0199 / Today / "));
        assertTrue(rows.get(1), rows.get(1).startsWith("Bob Brown / Mobile: +1 555 0102 / Today / "));
    }

    @Test
    public void touchOnTheTabReachesItsObserverByTheTabsTag() {
        // Starting through the call-history alias makes tab index 3 both the current tab and the
        // one touched.
        ContactsTabActivity tabs = start(new Intent(Intent.ACTION_MAIN)
                .setClassName(mApp, "com.android.htccontacts.ViewCallHistory"));
        Activity callHistory = shownTab(tabs);
        View tab = tabs.getTabWidget().getChildTabViewAt(3);
        // The centre of the tab view in the tab widget's coordinates, since the events are
        // dispatched to the widget and not to the tab view itself.
        float x = tab.getLeft() + tab.getWidth() / 2f, y = tab.getTop() + tab.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();

        tabs.getTabWidget().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down event alone leaves the call-history activity's foreground flag false; only the
        // completed up event, with the looper idled, sets it to true.
        assertEquals(false, ReflectionHelpers.getField(callHistory, "mIsForegroundActivity"));

        tabs.getTabWidget().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(true, ReflectionHelpers.getField(callHistory, "mIsForegroundActivity"));
    }

    @Test
    public void emptyProviderShowsTheListsEmptyTexts() {
        ContactsTabActivity tabs = start(launcher());
        // With no data only the two fixed rows remain, so the all-people list never shows an empty
        // text.
        assertEquals("[Add contact, Me / My contact card]", tabRows(shownTab(tabs)).toString());

        tabs.getTabHost().setCurrentTabByTag(ContactsTabActivity.TAB_TAG_CALL_HISTORY);
        ShadowLooper.idleMainLooper();
        TextView empty = (TextView) shownTab(tabs).findViewById(R.id.emptyText);
        assertEquals("No calls", empty.getText().toString());
        // The empty text's parent is the container that becomes visible when the call list has no
        // rows.
        assertEquals(View.VISIBLE, ((View) empty.getParent()).getVisibility());
    }

    @Test
    public void preloadedAllPeopleCursorIsHandedOverOnceToTheFirstListQuery() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        PeopleApp app = PeopleApp.getInstance();
        // Polls at most 200 rounds of about 10 ms each and stops as soon as PeopleApp holds the
        // preloaded cursor, so the test does not depend on the query thread's timing.
        for (int i = 0; i < 200 && ReflectionHelpers.getField(app, "mAllPeopleCursor") == null; i++) {
            new Handler(Looper.getMainLooper()).post(() -> { }); // the main thread goes idle after a message
            ShadowLooper.idleMainLooper(); // the idle preload, then its result from the query thread
            Thread.sleep(10);
        }
        Cursor preloaded = ReflectionHelpers.getField(app, "mAllPeopleCursor");
        // Three rows, one per contact, before any activity has asked for them.
        assertEquals(3, preloaded.getCount());

        ContactsTabActivity tabs = start(launcher());

        // After the first list query takes the cursor, the getter returns null, so a second caller
        // can't reuse it.
        assertNull(app.getAllPeopleCursor());
        // Five rows: the two fixed rows plus the three preloaded contacts.
        assertEquals(5, tabRows(shownTab(tabs)).size());
        // The handover leaves the cursor open, because the list now owns it.
        assertTrue(!preloaded.isClosed());
    }

    @Test
    public void backMovesTheTaskBackAndContactsSyncIsHeldWhileInFront() {
        // A sync is requested for a Google account and for a social-network account; with the tabs
        // in front only the Google sync is held back.
        Account google = new Account("ann@example.com", "com.google");
        Account facebook = new Account("ann", "com.htc.socialnetwork.facebook");
        ContentResolver.requestSync(google, ContactsContract.AUTHORITY, new Bundle());
        ContentResolver.requestSync(facebook, ContactsContract.AUTHORITY, new Bundle());
        ContactsTabActivity tabs = start(launcher());
        assertEquals(false, ContentResolver.isSyncActive(google, ContactsContract.AUTHORITY));
        assertTrue(ContentResolver.isSyncActive(facebook, ContactsContract.AUTHORITY));

        // The back key goes to the shown tab's window, as a real key press would.
        View tab = shownTab(tabs).getWindow().getDecorView();
        tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // Back moves the task behind others instead of finishing, and the held Google sync becomes
        // active once the tabs leave the front.
        assertTrue(((ShadowActivity) Shadow.extract(tabs)).isTaskMovedToBack());
        assertEquals(false, tabs.isFinishing());
        assertTrue(ContentResolver.isSyncActive(google, ContactsContract.AUTHORITY));
    }
}
