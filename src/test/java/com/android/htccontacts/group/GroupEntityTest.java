/*
 * Calls GroupEntity's static writers directly and reads the outcome back through the
 * group-favorite URI, the Groups table and the starred flag on Contacts. The two contacts live in
 * accounts of different types, so a single group title can own one Groups row per account type.
 * The helpers fold each cursor into a set, so assertions ignore row order and duplicate rows.
 */
package com.android.htccontacts.group;

import static com.android.htccontacts.ProviderTestData.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;
import android.provider.HtcContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** GroupEntity's writes, read back through the URIs the group screens read (TestPeopleApp installs the provider). */
@RunWith(RobolectricTestRunner.class)
public class GroupEntityTest {

    /**
     * Title segment under which the favorite URI lists favorites; members() reads it like any
     * other group title.
     */
    private static final String FAVORITE = "Favorite_8656150684447252476_6727701920173350445";

    private Application mApp;
    private ContentResolver mResolver;
    private long mAnn;
    private long mBob;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        // Ann and Bob use accounts of two different types; groupAccountTypes shows which of those
        // types hold a row for a title.
        mAnn = contact("Ann").inAccount("ann@example.com", "com.google").insert();
        mBob = contact("Bob").inAccount("bob@example.com", "com.htc.android.mail.eas").insert();
    }

    @Test
    public void newGroupHoldsItsMembersInTheirAccounts() {
        // insertNewGroup reports success as a boolean; both members and both of their account
        // types must then be present.
        assertTrue(GroupEntity.insertNewGroup(mApp, ids(mAnn, mBob), "Hikers", null));

        assertEquals(set(mAnn, mBob), members("Hikers"));
        assertEquals(set("com.google", "com.htc.android.mail.eas"), groupAccountTypes("Hikers"));
    }

    @Test
    public void renamedGroupKeepsItsRowsAndTakesTheMemberChanges() {
        GroupEntity.insertNewGroup(mApp, ids(mAnn), "Hikers", null);

        // Bob, in the first list, ends up a member and Ann, in the second, does not; the title
        // moves from Hikers to Walkers.
        GroupEntity.updateGroup(mApp, ids(mBob), ids(mAnn), "Hikers", "Walkers");

        assertEquals(set(mBob), members("Walkers"));
        assertEquals(set(), members("Hikers"));
        assertEquals(set(), groupAccountTypes("Hikers"));
        // Walkers keeps rows in both account types although only Bob remains, so the renamed rows
        // are kept rather than rebuilt from the members.
        assertEquals(set("com.google", "com.htc.android.mail.eas"), groupAccountTypes("Walkers"));
    }

    @Test
    public void favoritesFollowStarring() {
        // The first call stars Bob; the second stars Ann and unstars Bob, leaving Ann alone both
        // among the favorites and in the starred flag.
        GroupEntity.updateFavorite(mApp, ids(mBob), ids(), null, false);
        GroupEntity.updateFavorite(mApp, ids(mAnn), ids(mBob), null, false);

        assertEquals(set(mAnn), members(FAVORITE));
        assertEquals(set(mAnn), starred());
    }

    private Set<Long> members(String title) {
        // The title is appended as a path segment of the favorite URI; GRUOP is the constant's own
        // spelling.
        Uri uri = Uri.withAppendedPath(HtcContactsContract.Contacts.GRUOP_FAVORITE_URI, title);
        return longs(mResolver.query(uri, new String[] { Contacts._ID }, null, null, null));
    }

    private Set<Long> starred() {
        return longs(mResolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID },
                Contacts.STARRED + "=1", null, null));
    }

    private Set<String> groupAccountTypes(String title) {
        Set<String> types = new HashSet<String>();
        // DELETED=0 leaves out rows only flagged as deleted, so a renamed-away title reports no
        // account types.
        Cursor c = mResolver.query(Groups.CONTENT_URI, new String[] { Groups.ACCOUNT_TYPE },
                Groups.TITLE + "=? AND " + Groups.DELETED + "=0", new String[] { title }, null);
        try {
            while (c.moveToNext()) {
                types.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return types;
    }

    /**
     * Reads column 0 of every row as a long and closes the cursor in finally, even when a read
     * throws.
     */
    private static Set<Long> longs(Cursor c) {
        Set<Long> result = new HashSet<Long>();
        try {
            while (c.moveToNext()) {
                result.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private static ArrayList<Long> ids(Long... ids) {
        // Returns a mutable ArrayList; ids() with no arguments gives the empty list used for "no
        // change".
        return new ArrayList<Long>(Arrays.asList(ids));
    }

    @SafeVarargs
    private static <T> Set<T> set(T... values) {
        // set() with no values gives the empty set that stands for no members or no rows.
        return new HashSet<T>(Arrays.asList(values));
    }
}
