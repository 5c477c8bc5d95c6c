/*
 * Robolectric tests of the blacklist's blocked tab. Each test seeds the contacts or the call log
 * through ProviderTestData, opens the blacklist with the password "2468" through
 * BlacklistSteps.openBlacklist, and takes the tab host's current child as the blocked list.
 * Actions go through ScreenSteps menus and dialogs. Provider writes finish later, so outcomes are
 * polled with waitUntil against the provider rather than read at once. Screens that get started
 * are taken from the application's started-activity queue, and their results are handed back by
 * hand. The last test swaps in a window service, so the keyguard state held by the shadow decides
 * whether resuming asks for the password again.
 */
package com.android.htccontacts.blacklist;

import static com.android.htccontacts.ProviderTestData.contact;
import static com.android.htccontacts.ProviderTestData.count;
import static com.android.htccontacts.ProviderTestData.insertCall;
import static com.android.htccontacts.ProviderTestData.queryLong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.LocalActivityManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.HtcContactsContract;
import android.view.IWindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.htccontacts.BrowseCallHistoryActivity;
import com.android.htccontacts.R;
import com.android.htccontacts.ScreenSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** The blacklist's first tab: blocked contacts and numbers. */
@RunWith(RobolectricTestRunner.class)
public class HtcContactBlackListActivityTest {

    /**
     * Reads the single-line text of the visible child at position. getChildAt counts laid-out
     * children, so the row must be on screen.
     */
    private static String rowText(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(com.htc.R.id.txt_1x1)).getText().toString();
    }

    @Test
    public void aNumberAddedFromCallHistoryIsInTheBlockedList() {
        // One incoming call from 555-0199, which the history screen shows at row 0 for the context
        // menu below.
        insertCall("555-0199", Calls.INCOMING_TYPE, 1000, 20, false);
        BrowseCallHistoryActivity calls = Robolectric.buildActivity(BrowseCallHistoryActivity.class).setup().get();
        ScreenSteps.contextMenu(calls, 0, R.string.htc_menu_add_blacklist);
        // Blocking writes later, so this polls until exactly one blocked number is stored.
        ScreenSteps.waitUntil("number blocked", () -> count(HtcContactsContract.BLOCKED_NUMBER.CONTENT_URI, null) == 1);

        Activity blocked = BlacklistSteps.openBlacklist("2468").getLocalActivityManager().getCurrentActivity();
        ListView list = ScreenSteps.shownList(blocked);
        // The list shows two rows with the number in the second, its dashes gone: 555-0199 reads
        // 5550199.
        assertEquals(2, list.getCount());
        assertEquals("5550199", rowText(list, 1));
    }

    @Test
    public void removingABlockedContact() {
        // A contact marked send-to-voicemail is listed as blocked, here at row 1.
        long ann = contact("Ann Lee").sentToVoicemail(true).phone("5550123", Phone.TYPE_MOBILE).insert();
        Activity blocked = BlacklistSteps.openBlacklist("2468").getLocalActivityManager().getCurrentActivity();
        assertEquals("Ann Lee", rowText(ScreenSteps.shownList(blocked), 1));
        ScreenSteps.contextMenu(blocked, 1, R.string.htc_menu_popup_remove_blacklist);
        ScreenSteps.pressLatestDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Removal sets the contact's SEND_TO_VOICEMAIL flag back to 0 rather than deleting the
        // contact.
        ScreenSteps.waitUntil("contact unblocked", () ->
                queryLong(ContentUris.withAppendedId(Contacts.CONTENT_URI, ann), Contacts.SEND_TO_VOICEMAIL) == 0);
    }

    @Test
    public void thePickerIsReachedOnlyFromBehindThePasswordAndDeletesTheTickedContact() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // No activity answers the picker's delete or pick actions by intent, so the picker can
        // only be opened from inside the blacklist.
        assertTrue(pm.queryIntentActivities(new Intent(HtcGroupBlackListPicker.ACTION_DELETE_BLACKLIST), 0).isEmpty());
        assertTrue(pm.queryIntentActivities(new Intent(HtcGroupBlackListPicker.ACTION_PICK_BLACKLIST), 0).isEmpty());

        long ann = contact("Ann Lee").sentToVoicemail(true).phone("5550123", Phone.TYPE_MOBILE).insert();
        HtcBlackListActivity tabs = BlacklistSteps.openBlacklist("2468");
        Activity blocked = tabs.getLocalActivityManager().getCurrentActivity();
        ScreenSteps.optionsMenu(blocked, R.string.htc_menu_delete_blacklist);
        // The options item starts the picker, and its intent is taken from the application's queue
        // to build the picker with the same extras.
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HtcGroupBlackListPicker picker = Robolectric.buildActivity(HtcGroupBlackListPicker.class, pick).setup().get();
        ScreenSteps.waitForRowsShown(picker.getListView(), 1);
        // Ticks the only row, passing that row's own id as the clicked item's id.
        picker.getListView().performItemClick(null, 0, picker.getListView().getItemIdAtPosition(0));
        ScreenSteps.pressButton1(picker, R.id.ButtonLayout);
        ScreenSteps.pressLatestDialogButton(DialogInterface.BUTTON_POSITIVE);
        ScreenSteps.waitUntilFinished(picker);

        // The picker's result is not routed back on its own here, so its code and intent are
        // delivered to the blocked tab through the tab host under REMOVE_BLACKLIST_CANDIDATE.
        ScreenSteps.deliverResult(tabs, blocked, HtcContactBlackListActivity.REMOVE_BLACKLIST_CANDIDATE,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ScreenSteps.waitUntil("contact unblocked", () ->
                queryLong(ContentUris.withAppendedId(Contacts.CONTENT_URI, ann), Contacts.SEND_TO_VOICEMAIL) == 0);
    }

    /** The phone's window service, telling whether the keyguard is locked. */
    public static class WindowService {
        /**
         * Answers the window manager's keyguard query from the KeyguardManager shadow, so calling
         * setKeyguardLocked on that shadow changes what the app sees.
         */
        public boolean isKeyguardLocked() {
            return RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class).isKeyguardLocked();
        }
    }

    @Test
    public void theBlockedListAsksForThePasswordAgainAfterTheKeyguardLocked() {
        Application app = RuntimeEnvironment.getApplication();
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // Registers the proxy as the window service binder, so the app's IWindowManager keyguard
        // query reaches WindowService.
        ShadowServiceManager.addBinderService(Context.WINDOW_SERVICE, IWindowManager.class,
                ReflectionHelpers.createDelegatingProxy(IWindowManager.class, new WindowService()));
        HtcBlackListActivity tabs = BlacklistSteps.openBlacklist("2468");
        LocalActivityManager children = tabs.getLocalActivityManager();
        // Opening the blacklist may have queued started screens, and clearing them makes the later
        // checks see only what a resume starts.
        shadowOf(app).clearNextStartedActivities();

        // A pause and resume with the keyguard unlocked must start nothing.
        children.dispatchPause(false);
        children.dispatchResume();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Locking between pause and resume makes the resume start the password screen.
        children.dispatchPause(false);
        shadowOf(keyguard).setKeyguardLocked(true);
        children.dispatchResume();
        Intent guard = shadowOf(app).getNextStartedActivity();
        assertEquals(HtcEnterBlacklistPwActivity.class.getName(), guard.getComponent().getClassName());

        HtcEnterBlacklistPwActivity pw = Robolectric.buildActivity(HtcEnterBlacklistPwActivity.class, guard).setup().get();
        // On this re-check the right password opens no new screen, so submitPassword gives null,
        // and the screen finishes with RESULT_OK.
        assertNull(BlacklistSteps.submitPassword(pw, "2468"));
        assertTrue(pw.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pw).getResultCode());
    }
}
