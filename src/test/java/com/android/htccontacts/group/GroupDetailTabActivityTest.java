/*
 * Robolectric tests of a group opened on its own, where tab 0 lists the members and tab 1 the
 * group actions. openHikers inserts Ann and Bob with primary numbers and Cid with none, makes
 * Hikers from Ann and Cid, and opens the tabs with the group's id, name and member count as
 * extras. Children start screens through the tab host, so started intents are read from the host's
 * shadow. Results are handed to the child by hand, as pick does for the member picker. Before
 * clicking, the actions tests wait for the rows and until the host's cache holds a member list.
 */
package com.android.htccontacts.group;

import static com.android.htccontacts.ProviderTestData.contact;
import static com.android.htccontacts.ProviderTestData.insertGroup;
import static com.android.htccontacts.ProviderTestData.insertPrimaryEmail;
import static com.android.htccontacts.ScreenSteps.optionsMenuItem;
import static com.android.htccontacts.ScreenSteps.pressButton1;
import static com.android.htccontacts.ScreenSteps.rows;
import static com.android.htccontacts.ScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.net.Uri;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.shadows.RealAsyncQueryHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/** A group opened from the Groups tab: its members tab and its group actions tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class GroupDetailTabActivityTest {

    /** The phone's messaging program's compose screen (TestPeopleApp installs it). */
    private static final ComponentName COMPOSE = new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");

    /**
     * Contact ids set by openHikers. Bob is left out of the group so he can be added.
     */
    private long mAnn;
    private long mBob;
    private long mCid;
    /**
     * The tab host under test. The slash test builds its own without openHikers.
     */
    private GroupDetailTabActivity mTabs;

    private void openHikers() {
        mAnn = contact("Ann").primaryPhone("0611", Phone.TYPE_MOBILE).insert();
        mBob = contact("Bob").primaryPhone("0622", Phone.TYPE_MOBILE).insert();
        mCid = contact("Cid").insert();
        long id = insertGroup("Hikers", mAnn, mCid);
        // summ_count is 2, matching the two members, Ann and Cid.
        Intent open = new Intent().setClassName(RuntimeEnvironment.getApplication(), GroupDetailTabActivity.class.getName())
                .putExtra("GROUP_ID", id).putExtra("GROUP_NAME", "Hikers").putExtra("summ_count", 2);
        mTabs = Robolectric.buildActivity(GroupDetailTabActivity.class, open).setup().get();
    }

    @Test
    public void membersAddedAndRemovedThroughThePicker() {
        openHikers();
        final GroupPeopleView people = (GroupPeopleView) mTabs.getCurrentActivity();
        // Members are listed by name, in order.
        waitUntil("Ann and Cid listed", () -> names(people).equals(Arrays.asList("Ann", "Cid")));

        // Adds Bob through the picker and then removes Ann, each change showing once the list
        // rereads.
        pick(people, R.string.htc_MenuAddMember, mBob);
        waitUntil("Bob added", () -> names(people).equals(Arrays.asList("Ann", "Bob", "Cid")));

        pick(people, R.string.htc_MenuDeleteMember, mAnn);
        waitUntil("Ann removed", () -> names(people).equals(Arrays.asList("Bob", "Cid")));
    }

    @Test
    public void groupTextGoesToTheMembersNumbersAfterTheHint() {
        openHikers();
        // Tab 1 holds the group actions.
        mTabs.getTabHost().setCurrentTab(1);
        final GroupDetailView actions = (GroupDetailView) mTabs.getCurrentActivity();
        final ShadowActivity tabs = Shadow.extract(mTabs);
        waitUntil("the actions listed", () -> rows(actions.getListView()).get(0).equals("Send group message"));
        waitUntil("the members read", () -> mTabs.getCache() != null && mTabs.getCache().memberlist != null);

        // Clicks the Send group message row at position 0.
        actions.getListView().performItemClick(null, 0, 0);
        // The hint is started for a result through the host, so the host's queue is polled.
        waitUntil("the hint", () -> tabs.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult hint = tabs.getNextStartedActivityForResult();
        assertEquals(SendGroupMessageHint.class.getName(), hint.intent.getComponent().getClassName());
        final SendGroupMessageHint hintScreen = Robolectric.buildActivity(SendGroupMessageHint.class, hint.intent).setup().get();
        // The hint names Cid, the member without a number.
        waitUntil("Cid named", () -> ((TextView) hintScreen.findViewById(R.id.namelist)).getText().toString().equals("Cid"));
        pressButton1(hintScreen, R.id.toolbar);
        // The hint's result code goes back to the actions tab by hand, under the hint's intent.
        shadowOf(actions).receiveResult(hint.intent, shadowOf(hintScreen).getResultCode(), null);

        waitUntil("the message screen", () -> tabs.peekNextStartedActivity() != null);
        Intent message = tabs.getNextStartedActivity();
        assertEquals(COMPOSE, message.getComponent());
        // The message goes to Ann's 0611 alone, since Cid has no number.
        assertEquals("0611", message.getStringExtra("address"));
    }

    @Test
    public void groupMailGoesToTheMembersAddressesWhenNoMessagingIsInstalled() {
        // A mail app answering a mailto SENDTO is registered and the messaging compose screen is
        // removed, so only the mail action is offered.
        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(mailto, mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(COMPOSE);
        openHikers();
        // Addresses are added after openHikers because they need the contact ids.
        insertPrimaryEmail(mAnn, "ann@example.com");
        insertPrimaryEmail(mCid, "cid@example.com");
        mTabs.getTabHost().setCurrentTab(1);
        final GroupDetailView actions = (GroupDetailView) mTabs.getCurrentActivity();
        final ShadowActivity tabs = Shadow.extract(mTabs);
        waitUntil("the mail action alone", () -> rows(actions.getListView()).equals(Arrays.asList("Send group mail")));
        waitUntil("the members read", () -> mTabs.getCache() != null && mTabs.getCache().memberlist != null);

        actions.getListView().performItemClick(null, 0, 0);
        waitUntil("the mail screen", () -> tabs.peekNextStartedActivity() != null);
        Intent sent = tabs.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals(new HashSet<String>(Arrays.asList("ann@example.com", "cid@example.com")),
                new HashSet<String>(Arrays.asList(sent.getData().getSchemeSpecificPart().split(";"))));
    }

    @Test
    public void aGroupWhoseNameHoldsASlashHasItsMembersRead() {
        // Contacts without numbers suffice, as only the member ids are checked.
        long ann = contact("Ann").insert();
        long cid = contact("Cid").insert();
        long id = insertGroup("Hikers/Walkers", ann, cid);
        Intent open = new Intent().setClassName(RuntimeEnvironment.getApplication(), GroupDetailTabActivity.class.getName())
                .putExtra("GROUP_ID", id).putExtra("GROUP_NAME", "Hikers/Walkers").putExtra("summ_count", 2);
        mTabs = Robolectric.buildActivity(GroupDetailTabActivity.class, open).setup().get();
        mTabs.getTabHost().setCurrentTab(1);

        // memberlist holds Integers, so the long ids are cast to int and the two lists are
        // compared in order.
        waitUntil("Ann and Cid read as members", () -> mTabs.getCache() != null
                && Arrays.asList((int) ann, (int) cid).equals(mTabs.getCache().memberlist));
    }

    /** Picks the menu item labelled label, then answers the member picker with the given contacts. */
    private void pick(GroupPeopleView people, int label, long... contacts) {
        // The menu click starts the picker through the host, so its start-for-result is read from
        // the host's shadow.
        ShadowActivity tabs = Shadow.extract(mTabs);
        assertEquals(true, shadowOf(people).clickMenuItem(optionsMenuItem(people, label).getItemId()));
        ShadowActivity.IntentForResult picker = tabs.getNextStartedActivityForResult();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (long id : contacts) {
            // SELECTED_ID carries an Integer list, hence the cast of each id.
            ids.add((int) id);
        }
        // the host hands a child's result to the child (ActivityGroup.dispatchActivityResult)
        shadowOf(people).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putIntegerArrayListExtra("SELECTED_ID", ids));
    }

    /** The names of the members listed (the rows after "Add member"). */
    private static List<String> names(GroupPeopleView people) {
        List<String> names = new ArrayList<String>();
        for (String row : rows(people.getListView())) {
            // The row's first field is the name, and the Add member row is skipped by its label.
            String name = row.split("\\|")[0];
            if (!name.equals(people.getString(R.string.htc_ListItemAddMember))) {
                names.add(name);
            }
        }
        return names;
    }
}
