/*
 * Exercises EntityDelta, the before-and-after model of one raw contact and its data rows.
 * buildDiff turns the edits into ContentProviderOperations. The three cases are a new contact,
 * whose data inserts point back to the raw contact insert; a read contact, where only changed rows
 * are updated and marked rows deleted; and a Parcel round trip that must give the same diff and
 * keep each row's view id.
 */
package com.android.htccontacts.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Entity;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.android.htccontacts.model.EntityDelta.ValuesDelta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EntityDeltaTest {

    /**
     * The _ID is what lets a read row be addressed later, as the Data URIs ending in 7 and 8 show
     * below.
     */
    private static ContentValues row(long id, String mimeType, String column, String value) {
        final ContentValues values = new ContentValues();
        values.put(Data._ID, id);
        values.put(Data.MIMETYPE, mimeType);
        values.put(column, value);
        return values;
    }

    /** Raw contact 5 with phone row 7 and email row 8, as read. */
    private static EntityDelta readContact() {
        final ContentValues raw = new ContentValues();
        raw.put(RawContacts._ID, 5L);
        raw.put(RawContacts.ACCOUNT_TYPE, "com.google");
        final Entity entity = new Entity(raw);
        entity.addSubValue(Data.CONTENT_URI, row(7, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-1000"));
        entity.addSubValue(Data.CONTENT_URI, row(8, Email.CONTENT_ITEM_TYPE, Email.DATA, "a@b.c"));
        return EntityDelta.fromBefore(entity);
    }

    @Test
    public void insertOfNewContactRefersDataRowsBackToIt() {
        final ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_TYPE, "com.google");
        // With no _ID, both the raw contact and its phone row count as new and are inserted.
        final EntityDelta state = new EntityDelta(ValuesDelta.fromAfter(raw));
        final ContentValues phone = new ContentValues();
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, "555-2000");
        state.addEntry(ValuesDelta.fromAfter(phone));

        final ArrayList<ContentProviderOperation> diff = new ArrayList<ContentProviderOperation>();
        state.buildDiff(diff);

        // The raw contact insert must come first, because the data insert refers back to result
        // index 0.
        assertEquals(2, diff.size());
        assertTrue(diff.get(0).isInsert());
        assertEquals(RawContacts.CONTENT_URI, diff.get(0).getUri());
        assertTrue(diff.get(1).isInsert());
        assertEquals(Data.CONTENT_URI, diff.get(1).getUri());
        final Uri newRaw = ContentUris.withAppendedId(RawContacts.CONTENT_URI, 42);
        // Given one result whose URI ends in 42, the back reference to index 0 reads 42 from that
        // URI and places it in RAW_CONTACT_ID.
        final ContentValues resolved = diff.get(1).resolveValueBackReferences(
                new ContentProviderResult[] { new ContentProviderResult(newRaw) }, 1);
        assertEquals(Long.valueOf(42), resolved.getAsLong(Data.RAW_CONTACT_ID));
        assertEquals("555-2000", resolved.getAsString(Phone.NUMBER));
    }

    @Test
    public void updateAndDeleteTouchOnlyChangedRows() {
        final EntityDelta state = readContact();
        state.getMimeEntries(Phone.CONTENT_ITEM_TYPE).get(0).put(Phone.NUMBER, "555-3000");
        // Writing back the value that was read is no change.
        state.getValues().put(RawContacts.ACCOUNT_TYPE, "com.google");
        state.getMimeEntries(Email.CONTENT_ITEM_TYPE).get(0).markDeleted();

        final ArrayList<ContentProviderOperation> diff = new ArrayList<ContentProviderOperation>();
        state.buildDiff(diff);

        // Two operations follow: an update of phone row 7 (555-1000 to 555-3000) and a delete of
        // email row 8.
        assertEquals(2, diff.size());
        assertTrue(diff.get(0).isUpdate());
        assertEquals(ContentUris.withAppendedId(Data.CONTENT_URI, 7), diff.get(0).getUri());
        // With no back references, null results just return the values; a size of 1 shows that
        // only the changed column is sent.
        final ContentValues changes = diff.get(0).resolveValueBackReferences(null, 0);
        assertEquals(1, changes.size());
        assertEquals("555-3000", changes.getAsString(Phone.NUMBER));
        assertTrue(diff.get(1).isDelete());
        assertEquals(ContentUris.withAppendedId(Data.CONTENT_URI, 8), diff.get(1).getUri());
    }

    @Test
    public void parcelKeepsRowsAndEdits() {
        final EntityDelta state = readContact();
        state.getMimeEntries(Phone.CONTENT_ITEM_TYPE).get(0).put(Phone.NUMBER, "555-3000");
        state.getMimeEntries(Email.CONTENT_ITEM_TYPE).get(0).markDeleted();
        final ContentValues added = new ContentValues();
        added.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        added.put(Phone.NUMBER, "555-4000");
        final int addedViewId = state.addEntry(ValuesDelta.fromAfter(added)).getViewId();

        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(state, 0);
        // The parcel is rewound so that reading starts at the data just written.
        parcel.setDataPosition(0);
        final EntityDelta copy = parcel.readParcelable(EntityDelta.class.getClassLoader());
        parcel.recycle();

        final ArrayList<ContentProviderOperation> expected = new ArrayList<ContentProviderOperation>();
        state.buildDiff(expected);
        final ArrayList<ContentProviderOperation> actual = new ArrayList<ContentProviderOperation>();
        copy.buildDiff(actual);
        // The three operations are the update of row 7, the delete of row 8 and the insert of the
        // added phone.
        assertEquals(3, actual.size());
        // The copy must yield the same operations, in the same order, as the original.
        assertEquals(expected.toString(), actual.toString());
        assertEquals(Long.valueOf(5), copy.getValues().getAsLong(RawContacts._ID));
        // The added phone is second in the list and keeps the view id it had before parceling.
        assertEquals(addedViewId, copy.getMimeEntries(Phone.CONTENT_ITEM_TYPE).get(1).getViewId());
        // The read phone row's view id is 7, the same as its _ID.
        assertEquals(7, copy.getMimeEntries(Phone.CONTENT_ITEM_TYPE).get(0).getViewId());
    }
}
