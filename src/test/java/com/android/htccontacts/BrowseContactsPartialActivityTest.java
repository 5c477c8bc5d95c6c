package com.android.htccontacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Faves tab: the contacts the carrier's address book marks as faves, and taking one off. */
@RunWith(RobolectricTestRunner.class)
public class BrowseContactsPartialActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private void insertContact(String name, boolean fave) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, "nab");
        values.put(RawContacts.ACCOUNT_TYPE, "com.tmobile.nab");
        long raw = ContentUris.parseId(mApp.getContentResolver().insert(RawContacts.CONTENT_URI, values));
        values.clear();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        mApp.getContentResolver().insert(Data.CONTENT_URI, values);
        values.clear();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, "vnd.android.cursor.item/vnd.tmobile.faves");
        values.put(Data.DATA1, fave ? 1 : 0);
        mApp.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    private static void idleUntil(ListView list, int rows) throws InterruptedException {
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
        list.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheFavesAndRemovesOneFromTheMenu() throws Exception {
        insertContact("Fay Fave", true);
        insertContact("Olga Other", false);
        BrowseContactsPartialActivity faves = Robolectric.buildActivity(BrowseContactsPartialActivity.class).setup().get();
        ListView list = faves.getListView();
        idleUntil(list, 2);
        android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(1);
        assertEquals("Fay Fave", row.getString(row.getColumnIndex(Data.DISPLAY_NAME)));

        faves.openContextMenu(list.getChildAt(1));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.context_menu_remove_fave), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);

        idleUntil(list, 1);
    }
}
