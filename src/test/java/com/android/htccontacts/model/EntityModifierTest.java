/*
 * Tests how EntityModifier adds and trims data rows, driven by ContactsSource kinds inflated to
 * the constraints level. insertChild picks a type for each new row from the kind's types and
 * limits, and returns null once the kind is full. trimEmpty hides rows with no content, so an
 * untouched new contact ends up with nothing for buildDiff to write.
 */
package com.android.htccontacts.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import com.android.htccontacts.model.ContactsSource.DataKind;
import com.android.htccontacts.model.EntityDelta.ValuesDelta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EntityModifierTest {

    /**
     * With only an account type and no _ID, this raw contact would be inserted by buildDiff.
     */
    private static EntityDelta newContact() {
        final ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_TYPE, "com.google");
        return new EntityDelta(ValuesDelta.fromAfter(raw));
    }

    private static ContactsSource inflated(ContactsSource source) {
        // Inflating to LEVEL_CONSTRAINTS gives each kind the type list and limits that
        // EntityModifier reads.
        source.ensureInflated(RuntimeEnvironment.getApplication(), ContactsSource.LEVEL_CONSTRAINTS);
        return source;
    }

    @Test
    public void newRowTakesTheLeastUsedTypeWithinLimits() {
        final DataKind phone = inflated(new FallbackSource()).getKindForMimetype(Phone.CONTENT_ITEM_TYPE);
        final EntityDelta state = newContact();
        // On an empty contact the first new phone gets MOBILE; with MOBILE then in use, the second
        // gets HOME.
        assertEquals(Integer.valueOf(Phone.TYPE_MOBILE),
                EntityModifier.insertChild(state, phone).getAsInteger(Phone.TYPE));
        assertEquals(Integer.valueOf(Phone.TYPE_HOME),
                EntityModifier.insertChild(state, phone).getAsInteger(Phone.TYPE));

        // One mobile and one home number at most: once both are used the kind is full.
        final DataKind limited = inflated(new FacebookSource("p")).getKindForMimetype(Phone.CONTENT_ITEM_TYPE);
        final EntityDelta other = newContact();
        // The first row is forced to HOME, so the next insert takes MOBILE.
        EntityModifier.insertChild(other, limited).put(Phone.TYPE, Phone.TYPE_HOME);
        assertEquals(Integer.valueOf(Phone.TYPE_MOBILE),
                EntityModifier.insertChild(other, limited).getAsInteger(Phone.TYPE));
        // With one HOME and one MOBILE in use, the kind allows no more rows and insertChild
        // returns null.
        assertFalse(EntityModifier.canInsert(other, limited));
        assertNull(EntityModifier.insertChild(other, limited));
    }

    @Test
    public void trimDropsEmptyRowsAndAnEmptyNewContact() {
        final ContactsSource source = inflated(new FallbackSource());
        final EntityDelta state = newContact();
        // Each call adds an empty row of its kind; only the email row is then filled in.
        EntityModifier.ensureKindExists(state, source, StructuredName.CONTENT_ITEM_TYPE);
        EntityModifier.ensureKindExists(state, source, Phone.CONTENT_ITEM_TYPE);
        EntityModifier.ensureKindExists(state, source, Email.CONTENT_ITEM_TYPE);
        state.getMimeEntries(Email.CONTENT_ITEM_TYPE).get(0).put(Email.DATA, "a@b.c");

        EntityModifier.trimEmpty(state, source);
        // The empty phone and name rows are hidden, while the filled email row stays visible.
        assertFalse(state.getMimeEntries(Phone.CONTENT_ITEM_TYPE).get(0).isVisible());
        assertFalse(state.getMimeEntries(StructuredName.CONTENT_ITEM_TYPE).get(0).isVisible());
        assertTrue(state.getMimeEntries(Email.CONTENT_ITEM_TYPE).get(0).isVisible());
        final ArrayList<ContentProviderOperation> diff = new ArrayList<ContentProviderOperation>();
        state.buildDiff(diff);
        // Only the raw contact insert and the email insert remain; the hidden rows write nothing.
        assertEquals(2, diff.size());

        final EntityDelta empty = newContact();
        EntityModifier.ensureKindExists(empty, source, Phone.CONTENT_ITEM_TYPE);
        EntityModifier.trimEmpty(empty, source);
        diff.clear();
        empty.buildDiff(diff);
        // A new contact whose only row is an empty phone yields no operations, not even the raw
        // contact insert.
        assertEquals(0, diff.size());
    }
}
