/*
 * Checks the social network notification screen. It reads the signed-in user's unread counts and
 * friend invites from the social network provider and lists one row per kind with something to
 * show. Rows are seeded with insertSocialRow before the activity starts, and letBackgroundWorkRun
 * gives its load time to finish before the list is read. The second test turns Facebook off
 * through a system property and resets the SNUtils singleton, so a tap opens a web address. Both
 * the property and the singleton are restored afterwards.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.addAccount;
import static com.android.htccontacts.ProviderTestData.insertSocialRow;
import static com.android.htccontacts.ScreenSteps.letBackgroundWorkRun;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.htccontacts.util.SNUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationActivityTest {

    @Test
    public void showsOneRowPerKindOfUnreadNotificationNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        addAccount(new Account("me", "com.htc.socialnetwork.facebook"));
        // the signed-in Facebook user (service 1 is facebook)
        insertSocialRow("user", "sid", 1, "user_id", "100", "active_account", "Y");
        // Of these four rows, only the 3 messages and the invite with status w are expected to
        // give rows. Pokes has a zero count, and the other invite has status a.
        insertSocialRow("msg_update", "uid", 1, "type", "messages", "count", 3, "last_check_time", 20);
        insertSocialRow("msg_update", "uid", 1, "type", "pokes", "count", 0, "last_check_time", 30);
        insertSocialRow("friend_invite", "uid", 1, "status", "w", "request_time", 10);
        insertSocialRow("friend_invite", "uid", 1, "status", "a", "request_time", 40);

        MyNotificationActivity activity = Robolectric.buildActivity(MyNotificationActivity.class).setup().get();
        letBackgroundWorkRun();

        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Two rows: messages (time 20) first, then the waiting invite (time 10), matching newest
        // first.
        assertEquals(2, adapter.getCount());
        assertEquals("3 unread messages", text(adapter, list, 0));
        assertEquals("1 friend request", text(adapter, list, 1));
    }

    @Test
    public void tappingANotificationWithFacebookDisabledOpensItsPlainLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setProperty returns the previous value, which is kept so the finally block can restore
        // it or clear it.
        String facebook = System.setProperty("contacts.socialnetwork.facebook", "false");
        // The current instance is saved and then cleared, so initUtils builds a new one under the
        // property just set.
        Object snUtils = ReflectionHelpers.getStaticField(SNUtils.class, "mInstance");
        try {
            // SNUtils set up for this build, as the Updates and events screen leaves it
            ReflectionHelpers.setStaticField(SNUtils.class, "mInstance", null);
            SNUtils.initUtils(app);
            addAccount(new Account("me", "com.htc.socialnetwork.facebook"));
            insertSocialRow("user", "sid", 1, "user_id", "100", "active_account", "Y");
            insertSocialRow("msg_update", "uid", 1, "type", "messages", "count", 3, "last_check_time", 20);
            MyNotificationActivity activity = Robolectric.buildActivity(MyNotificationActivity.class).setup().get();
            letBackgroundWorkRun();

            ListView list = activity.findViewById(android.R.id.list);
            // performItemClick needs a row view, so one is built from the adapter, because the
            // list was never laid out.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));

            // The started activity's data must be the plain mobile web inbox address, not a
            // Facebook app action.
            assertEquals("http://m.facebook.com/inbox", shadowOf(app).getNextStartedActivity().getDataString());
        } finally {
            // Restoring both the singleton and the property keeps later tests in the same JVM from
            // seeing Facebook disabled.
            ReflectionHelpers.setStaticField(SNUtils.class, "mInstance", snUtils);
            if (facebook == null) {
                System.clearProperty("contacts.socialnetwork.facebook");
            } else {
                System.setProperty("contacts.socialnetwork.facebook", facebook);
            }
        }
    }

    /**
     * Builds a fresh row view for the position and reads its R.id.Primary text, the line the
     * assertions compare.
     */
    private static String text(ListAdapter adapter, ListView list, int position) {
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.Primary)).getText().toString();
    }
}
