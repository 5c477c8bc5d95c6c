package com.android.htccontacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.socialnetwork.SocialNetworkProvider;
import com.htc.socialnetwork.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationActivityTest {

    private static void insert(ContentResolver cr, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        cr.insert(Uri.withAppendedPath(SocialNetworkProvider.AUTHORITY_URI, table), values);
    }

    @Test
    public void showsOneRowPerKindOfUnreadNotificationNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("me", "com.htc.socialnetwork.facebook"));
        ContentResolver cr = app.getContentResolver();
        // the signed-in Facebook user (service 1 is facebook)
        insert(cr, "user", "sid", 1, "user_id", "100", "active_account", "Y");
        insert(cr, "msg_update", "uid", 1, "type", "messages", "count", 3, "last_check_time", 20);
        insert(cr, "msg_update", "uid", 1, "type", "pokes", "count", 0, "last_check_time", 30);
        insert(cr, "friend_invite", "uid", 1, "status", "w", "request_time", 10);
        insert(cr, "friend_invite", "uid", 1, "status", "a", "request_time", 40);

        MyNotificationActivity activity = Robolectric.buildActivity(MyNotificationActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("3 unread messages", text(adapter, list, 0));
        assertEquals("1 friend request", text(adapter, list, 1));
    }

    private static String text(ListAdapter adapter, ListView list, int position) {
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.Primary)).getText().toString();
    }
}
