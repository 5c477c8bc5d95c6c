/*
 * Checks the screens that AccountSelectionUtil starts for import and export. Each call starts the
 * class named by a CLASS_ constant and passes the account's name and type as extras. The import
 * chooser lists every account except the one added first here, and picking an entry starts the
 * vCard import for that account.
 */
package com.android.htccontacts.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.android.htccontacts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountSelectionUtilTest {

    @Test
    public void eachChoiceStartsItsScreenWithTheAccount() {
        // A plain activity hosts the calls; its shadow records each activity started.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Account google = new Account("me@gmail.com", "com.google");

        AccountSelectionUtil.doImport(activity, R.string.import_from_sim, google);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountSelectionUtil.CLASS_IMPORT_SIM, intent.getComponent().getClassName());
        assertEquals("me@gmail.com", intent.getStringExtra("account_name"));
        assertEquals("com.google", intent.getStringExtra("account_type"));

        // With no account, the started intent still carries com.htc.android.pcsc as its
        // account_type.
        AccountSelectionUtil.doImport(activity, R.string.import_from_sdcard, null);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountSelectionUtil.CLASS_IMPORT_VCARD, intent.getComponent().getClassName());
        assertEquals("com.htc.android.pcsc", intent.getStringExtra("account_type"));

        // Export passes the account type in the same way import does.
        AccountSelectionUtil.doExport(activity, R.string.export_to_sdcard, google);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountSelectionUtil.CLASS_EXPORT_VCARD, intent.getComponent().getClassName());
        assertEquals("com.google", intent.getStringExtra("account_type"));
    }

    @Test
    public void importChooserLeavesOutTheSimAndImportsIntoThePickedAccount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Account google = new Account("me@gmail.com", "com.google");
        // Of the two accounts added, only the Google one is expected in the chooser.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("SIM", "com.anddroid.contacts.sim"));
        shadowOf(AccountManager.get(activity)).addAccount(google);

        AlertDialog dialog = (AlertDialog) AccountSelectionUtil.getSelectAccountDialogWithoutSim(
                activity, R.string.import_from_sdcard);
        dialog.show();
        // Showing the dialog and idling the looper builds its list and adapter before they are
        // read.
        ShadowLooper.idleMainLooper();
        ListView list = dialog.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // Clicking position 0 runs the dialog's item listener as a tap would, picking the Google
        // account.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountSelectionUtil.CLASS_IMPORT_VCARD, intent.getComponent().getClassName());
        assertEquals("me@gmail.com", intent.getStringExtra("account_name"));
    }
}
