/*
 * Seeds the provider with two contacts in the same account, each with a name row and a faves row
 * whose DATA1 is 1 or 0. It then opens BrowseContactsPartialActivity and checks its list and its
 * long-press menu. The contacts are inserted before the activity is built and set up, so they are
 * in place for its list.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.insertData;
import static com.android.htccontacts.ProviderTestData.insertRawContact;
import static com.android.htccontacts.ScreenSteps.longPress;
import static com.android.htccontacts.ScreenSteps.waitForRowsShown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Faves tab: the contacts the carrier's address book marks as faves, and taking one off. */
@RunWith(RobolectricTestRunner.class)
public class BrowseContactsPartialActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Each call makes its own raw contact under account name "nab" and type "com.tmobile.nab". A
     * fave of true stores DATA1 = 1 and false stores 0, so exactly one of the two contacts below
     * is marked.
     */
    private void insertContact(String name, boolean fave) {
        long raw = insertRawContact("nab", "com.tmobile.nab");
        insertData(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        ContentValues faves = new ContentValues();
        faves.put(Data.MIMETYPE, "vnd.android.cursor.item/vnd.tmobile.faves");
        faves.put(Data.DATA1, fave ? 1 : 0);
        insertData(raw, faves);
    }

    @Test
    public void listsTheFavesAndRemovesOneFromTheMenu() throws Exception {
        insertContact("Fay Fave", true);
        insertContact("Olga Other", false);
        BrowseContactsPartialActivity faves = Robolectric.buildActivity(BrowseContactsPartialActivity.class).setup().get();
        ListView list = faves.getListView();
        // Two rows are awaited though only Fay has DATA1 = 1, and the fave is read at position 1,
        // not 0.
        waitForRowsShown(list, 2);
        android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(1);
        assertEquals("Fay Fave", row.getString(row.getColumnIndex(Data.DISPLAY_NAME)));

        AlertDialog menu = longPress(faves, list, 1);
        assertEquals(mApp.getString(R.string.context_menu_remove_fave), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);

        // Clicking the first menu item, the remove-fave entry, must leave one row.
        waitForRowsShown(list, 1);
    }
}
