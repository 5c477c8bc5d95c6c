/*
 * Seeds the sample contacts, starts ContactsListActivity for ACTION_CREATE_SHORTCUT and picks the
 * row at position 1. It checks that the shortcut intent returned in the result resolves to
 * ContactDetailTabActivity.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.android.htccontacts.app.ContactsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contact shortcut made from the list opens that contact's card. */
@RunWith(RobolectricTestRunner.class)
public class ContactShortcutTest {

    @Test
    public void contactShortcutOpensTheCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.insertContacts(app, AppStart.CONTACTS);
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setComponent(new ComponentName(app, ContactsListActivity.class));
        ContactsListActivity picker = Robolectric.buildActivity(ContactsListActivity.class, create).setup().get();
        ListView list = picker.getListView();
        // At least four rows are awaited before position 1 is clicked.
        waitUntil("the contacts listed", () -> list.getCount() >= 4);
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));

        Intent shortcut = shadowOf(picker).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // setType alone would clear the data URI, so data and type are set together. The type is
        // looked up through the resolver so that a filter matching on type can match.
        shortcut.setDataAndType(shortcut.getData(), shortcut.resolveType(app));
        // MATCH_DEFAULT_ONLY limits the match to filters that carry the DEFAULT category.
        assertEquals(ContactDetailTabActivity.class.getName(), app.getPackageManager()
                .resolveActivity(shortcut, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }
}
