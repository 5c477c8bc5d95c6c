/*
 * Robolectric tests of the static helpers in ContactsUtils: where clauses run against an in-memory
 * SQLite table, highlight spans on a matched name, name joining, date parsing and formatting with
 * a real Activity, and the delete confirmation dialog run against a registered fake content
 * provider. In the delete test the provider and the listener log into one static list, so the
 * order of the two can be checked.
 */
package com.android.htccontacts.util;

import static com.android.htccontacts.ScreenSteps.pressDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ContactsUtilsTest {

    @Test
    public void whereStringsQuoteTheValueAndMatchWordStarts() {
        // The quote inside the value is doubled, SQL's way of writing a quote inside a string
        // literal, so the value cannot end the literal early.
        assertEquals("title = 'O''Brien'", ContactsUtils.getEqualWhereString("title", "O'Brien"));
        assertNull(ContactsUtils.getFilterWhereStirng("display_name", ""));

        // A null factory gives an in-memory database, so the filter clauses are checked by
        // SQLite's own matching rather than by comparing strings.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE c (display_name TEXT)");
        for (String name : new String[] { "Ann Lee", "mary ann", "Joanne", "100% Ann", "Bob_X", "BobX", "王小明" }) {
            ContentValues values = new ContentValues();
            values.put("display_name", name);
            db.insert("c", null, values);
        }
        // "ann" matches at the start of the name or after a space, in either case, so Joanne,
        // where it sits inside the word, is left out.
        assertEquals("[Ann Lee, mary ann, 100% Ann]", names(db, "ann"));
        assertEquals("[100% Ann]", names(db, "100%"));
        // Were the underscore left as a LIKE one-character wildcard, BobX would match too, so this
        // result needs it taken literally.
        assertEquals("[Bob_X]", names(db, "Bob_"));
        // Chinese names have no spaces: a Chinese character matches anywhere.
        assertEquals("[王小明]", names(db, "小明"));
        db.close();
    }

    /**
     * Runs the clause built for the filter and returns the matches in insertion (rowid) order as
     * one list string such as "[Bob_X]".
     */
    private static String names(SQLiteDatabase db, String filter) {
        ArrayList<String> names = new ArrayList<String>();
        Cursor c = db.query("c", new String[] { "display_name" },
                ContactsUtils.getFilterWhereStirng("display_name", filter), null, null, null, "rowid");
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names.toString();
    }

    @Test
    public void markedSequenceMarksTheFirstWordStartingWithTheKey() {
        BackgroundColorSpan background = new BackgroundColorSpan(0xffffff00);
        ForegroundColorSpan foreground = new ForegroundColorSpan(0xff000000);
        // In "Joanne Annabel" the first word starting with "ann" is Annabel at index 7 (six
        // letters of Joanne plus the space), so the spans cover 7 to 7 + 3 = 10; the "ann" at
        // index 2 inside Joanne is not marked.
        SpannableString marked = ContactsUtils.generateMarkedCharSequence("Joanne Annabel", "ann",
                background, foreground);
        assertEquals(7, marked.getSpanStart(background));
        assertEquals(10, marked.getSpanEnd(foreground));
        assertNull(ContactsUtils.generateMarkedCharSequence("Joanne", "ann", background, foreground));
        assertEquals(1, ContactsUtils.generateMarkedCharSequence("王小明", "小", background, foreground)
                .getSpanStart(background));
    }

    @Test
    public void namesJoinInTheAskedOrder() {
        assertEquals("John Smith", ContactsUtils.conjectFirstLastName("John", "Smith", true));
        // False puts the last name first with a plain space, unlike NameUtil, which NameUtilTest
        // expects to write "Smith, John".
        assertEquals("Smith John", ContactsUtils.conjectFirstLastName("John", "Smith", false));
        assertEquals("王小明", ContactsUtils.conjectFirstLastName("小明", "王", false));
        assertEquals("Smith", ContactsUtils.conjectFirstLastName(null, "Smith", true));
    }

    @Test
    public void datesParseAndFormat() {
        Calendar cal = ContactsUtils.parseDate("1980-05-12");
        assertEquals(1980, cal.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, cal.get(Calendar.MONTH));
        assertEquals(12, cal.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR),
                ContactsUtils.parseDate("--05-12").get(Calendar.YEAR));
        // Month 13 and day 40 are expected to give null instead of being rolled into a later date.
        assertNull(ContactsUtils.parseDate("1980-13-40"));
        assertNull(ContactsUtils.parseDate("soon"));

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        long time = cal.getTimeInMillis();
        // 12 May 1980 fell on a Monday, so the short form starts with Mon and the complete form
        // with Monday.
        assertTrue(ContactsUtils.getDateString(activity, time).startsWith("Mon"));
        assertTrue(ContactsUtils.getDateCompleteString(activity, time).startsWith("Monday"));
        String plain = ContactsUtils.getDateStringWithoutWeekday(activity, time);
        assertFalse(plain.contains("Mon"));
        assertTrue(plain.contains("1980"));
    }

    /** Counts deletes of content://test.contacts/contacts/N. */
    public static class DeleteCounter extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself, so the test reaches the log only
         * through the class.
         */
        static final ArrayList<String> sEvents = new ArrayList<String>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Logs just the last path segment, the contact id, and reports one row deleted, the
            // count afterDelete is expected to get.
            sEvents.add("delete " + uri.getLastPathSegment());
            return 1;
        }
    }

    @Test
    public void deleteConfirmTellsTheListenerAroundTheDeleteAndFinishes() {
        Robolectric.setupContentProvider(DeleteCounter.class, "test.contacts");
        final ArrayList<String> events = DeleteCounter.sEvents;
        // The list is static, so entries left by an earlier test in the same process are cleared
        // first.
        events.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContactsUtils.DeleteListener listener = new ContactsUtils.DeleteListener() {
            public void beforeDelete() { events.add("before"); }
            public void afterDelete(int count) { events.add("after " + count); }
        };
        AlertDialog dialog = ContactsUtils.getDeleteConfirmDialog(activity,
                activity.getContentResolver(), false, Uri.parse("content://test.contacts/contacts/7"),
                listener, activity).create();
        dialog.show();
        pressDialogButton(dialog, AlertDialog.BUTTON_POSITIVE);

        // Expected order: beforeDelete, the provider delete of contact 7, then afterDelete with
        // the provider's count of 1.
        assertEquals("[before, delete 7, after 1]", events.toString());
        assertTrue(activity.isFinishing());
    }
}
