/*
 * Tests HtcAlphabetIndexer on a MatrixCursor with phonetic and name columns: where each letter's
 * section starts in a sorted list, and which text is taken as a row's sort name.
 */
package com.android.htccontacts.widget;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtcAlphabetIndexerTest {

    /**
     * Index 0 is a space, so a letter's section number is its index here, e.g. C is 3.
     */
    private static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    @Test
    public void sectionsStartAtTheFirstNameOfTheirLetter() {
        MatrixCursor cursor = new MatrixCursor(new String[] { "phonetic", "name" });
        for (String name : new String[] { "adam", "Bob", "Carl", "carol", "Eve" }) {
            cursor.addRow(new Object[] { null, name });
        }
        HtcAlphabetIndexer indexer = new HtcAlphabetIndexer(cursor, 1, 0, ALPHABET);
        assertEquals(0, indexer.getPositionForSection(0));
        assertEquals(2, indexer.getPositionForSection(ALPHABET.indexOf('C')));
        // No name starts with D: its section starts where E's does.
        assertEquals(4, indexer.getPositionForSection(ALPHABET.indexOf('D')));
        // No name sorts at or after Z, so its section starts at 5, the row count.
        assertEquals(5, indexer.getPositionForSection(ALPHABET.indexOf('Z')));
    }

    @Test
    public void thePhoneticNameSortsBeforeTheName() {
        MatrixCursor cursor = new MatrixCursor(new String[] { "phonetic", "name" });
        cursor.addRow(new Object[] { "やまだ", "山田" });
        cursor.addRow(new Object[] { "", "Bob" });
        HtcAlphabetIndexer indexer = new HtcAlphabetIndexer(cursor, 1, 0, ALPHABET);
        cursor.moveToFirst();
        assertEquals("やまだ", indexer.getSortName(cursor, 0));
        cursor.moveToNext();
        // An empty phonetic name falls back to the display name.
        assertEquals("Bob", indexer.getSortName(cursor, 0));
    }
}
