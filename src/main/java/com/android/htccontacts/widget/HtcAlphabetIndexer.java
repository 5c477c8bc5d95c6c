package com.android.htccontacts.widget;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.AlphabetIndexer;

/**
 * Section start rows are cached in mAlphaMap, keyed by the section letter's code point. Each
 * cursor or data change clears the cache, because the cached values are row positions in the old
 * data.
 */
public class HtcAlphabetIndexer extends AlphabetIndexer {
    private static final String TAG = "HtcAlphabetIndexer";

    protected SparseIntArray mAlphaMap;
    protected int mAlphabetLength;
    private static final boolean bIsEnableYomiganaPorting = false;
    /**
     * Index 0 is a blank first section, 1 to 26 are A to Z, and 27 to 36 are kana section heads.
     * Searches compare against the first code point of each entry.
     */
    private static final String[] sSections = {/*0*/" ",
                                               /*1*/"A","B","C","D",/*5*/"E","F","G","H","I",
                                               /*10*/"J","K","L","M","N",
                                               /*15*/"O","P","Q","R","S",
                                               /*20*/"T","U","V","W","X",/*25*/"Y","Z",
                                               /*27*/"\u3042",/*28*/"\u304b",/*29*/"\u3055",
                                               /*30*/"\u305f",/*31*/"\u306a",/*32*/"\u306f",
                                               /*33*/"\u307e",/*34*/"\u3084",/*35*/"\u3089",
                                               /*36*/"\u308f",};

    private static final int sSectionsLength = sSections.length;
    protected int mPhoneticColumnIndex;
    
    public HtcAlphabetIndexer(Cursor cursor, int sortedColumnIndex,
            CharSequence alphabet) {
        super(cursor, sortedColumnIndex, alphabet);
        mAlphabetLength = alphabet.length();
        mAlphaMap = new SparseIntArray(mAlphabetLength);
    }
    
    public HtcAlphabetIndexer(Cursor cursor, int sortedColumnIndex, int phoneticColumnIndex,
            CharSequence alphabet) {
        super(cursor, sortedColumnIndex, alphabet);
        // The section count here comes from sSections, not from alphabet, so the clamps below use
        // 37.
        mAlphabetLength = sSectionsLength;
        mAlphaMap = new SparseIntArray(mAlphabetLength);
        mPhoneticColumnIndex = phoneticColumnIndex;
    }

    @Override
    public void setCursor(Cursor cursor) {
        super.setCursor(cursor);
        // The cached rows belong to the previous cursor.
        mAlphaMap.clear();
    }

    @Override
    public void onChanged() {
        super.onChanged();
        mAlphaMap.clear();
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
        mAlphaMap.clear();
    }
    
    @Override
    public int getSectionForPosition(int position) {
        return super.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return super.getSections();
    }
    
    /**
     * The caller's nType is never read; it is only overwritten locally. With the three-argument
     * constructor mPhoneticColumnIndex stays 0, so column 0 is checked first.
     */
    public String getSortName(Cursor cursor, int nType) {
        String sort_name;
        // The phonetic name takes precedence over the sorted column.
        if (!TextUtils.isEmpty(cursor.getString(mPhoneticColumnIndex))) {
            nType = mPhoneticColumnIndex;
            sort_name = cursor.getString(mPhoneticColumnIndex);
        } else {
            nType = mColumnIndex;
            sort_name = cursor.getString(mColumnIndex);
        }
        
        return sort_name;
    }
    
    private int getSectionCodePoint(int index) {
        String sectionName = sSections[index];
        return sectionName.codePointAt(0);
    }
    
    /**
     * Only nIndex 0 works, since strFirst holds a single char. Code points below 'A', A to Z, and
     * U+3042 to U+3093 are returned unchanged. Anything else maps to sSections[26], so for example
     * "É" sorts into section Z.
     */
    private int getSectionCode(String str, int nIndex) {
        String strUpper = str.toUpperCase();
        char cFirst = strUpper.charAt(nIndex);
        String strFirst = Character.toString(cFirst);
        int nFirstCode = strFirst.codePointAt(nIndex);
        
        char nA = 'A';
        char nZ = 'Z';
        char nMin = 0x3042;
        char nMax = 0x3093;
        int i = nZ-nA+1;
        
        if (nFirstCode < nA) {
            return nFirstCode;
        } else if(nFirstCode >= nA && nFirstCode <= nZ) {
            return nFirstCode;
        } else if (nFirstCode >= nMin && nFirstCode <= nMax) {
            return nFirstCode;
        }
        
        return sSections[i].codePointAt(0);
    }
    
    // Yomigana Porting
    public int getPositionForJapaneseSection(int sectionIndex) {
        final SparseIntArray stringMap = mAlphaMap;
        final Cursor cursor = mDataCursor;
        if (cursor == null || mAlphabet == null) {
            return 0;
        }

        // Handle out-of-range sections, and the first section.
        if (sectionIndex <= 0) {
            return 0;
        }
        
        // Indexes past the end are clamped to the last kana section, 36.
        if (sectionIndex >= sSectionsLength) {
            sectionIndex = sSectionsLength - 1;
        }

        // Save the cursor position, so that we can restore it later.
        final int savedCursorPos = cursor.getPosition();
        
        String targetLetter = sSections[sectionIndex];
        final int key = targetLetter.codePointAt(0);
        
        int curPos = stringMap.get(key, Integer.MIN_VALUE);
        if (Integer.MIN_VALUE != curPos) {
            return curPos;
        }

        // Ok, we aren't using a cached value. So do a binary search for the
        // precise location of this entry in mDataCursor.
        final int count = cursor.getCount();
        int start = 0;
        int end = count;
        String sort_name;
        int codePoint;

        // Bias the start of the binary search using the position of the last
        // match with the sectionIndex passed in to this method.
        int prevLetter = sSections[sectionIndex - 1].codePointAt(0);
        curPos = stringMap.get(prevLetter, Integer.MIN_VALUE);
        if (curPos != Integer.MIN_VALUE) {
            start = curPos;
        }

        while (end - start > 100) {
            curPos = ((end + start) / 2);
            cursor.moveToPosition(curPos);

            // Skip entries without a sort name.
            while (true) {
                sort_name = getSortName(cursor, -1);
                if (null == sort_name || 0 == sort_name.length()) {
                    Log.e(TAG, "(Yomigana) sort_name is null or its length is 0. index: " + curPos);
                } else {
                    break;
                }
                cursor.moveToNext();
                curPos++;
                if (curPos >= end) break;
            }
            
            if (curPos == end) break;

            codePoint = getSectionCode(sort_name, 0);
            if (codePoint < getSectionCodePoint(sectionIndex)) {
                start = curPos;
            } else {
                end = curPos;
            }
        }

        // When we get within 100 items of the target, continue the search using
        // a linear search from the current position.
        curPos = start;
        cursor.moveToPosition(curPos);

        // Scan until we hit the first entry at or after the selected section.
        while (!cursor.isAfterLast()) {
            sort_name = getSortName(cursor, -1);
            if (null == sort_name || 0 == sort_name.length()) {
                Log.e(TAG, "(Yomigana) sort_name is null or its length is 0. index: " + curPos);
            } else {
                codePoint = getSectionCode(sort_name, 0);
                if (codePoint >= getSectionCodePoint(sectionIndex)) {
                    break;
                }
            }
            curPos++;
            cursor.moveToNext();
        }
        // Cache the position found for this section.
        stringMap.put(key, curPos);

        // Restore the cursor to its previous position.
        cursor.moveToPosition(savedCursorPos);

        return curPos;        
    }
    
    @Override
    public int getPositionForSection(int sectionIndex) {
        // The flag is a false constant, so the kana search is never taken and sections come from
        // mAlphabet.
        if (bIsEnableYomiganaPorting) return getPositionForJapaneseSection(sectionIndex);
        
        final SparseIntArray stringMap = mAlphaMap;
        final Cursor cursor = mDataCursor;
        if (cursor == null || mAlphabet == null) {
            return 0;
        }

        // Handle out-of-range sections, and the first section.
        if (sectionIndex <= 0) {
            return 0;
        }
        
        if (sectionIndex >= mAlphabetLength) {
            sectionIndex = mAlphabetLength - 1;
        }

        // Save the cursor position, so that we can restore it later.
        final int savedCursorPos = cursor.getPosition();
        final int count = cursor.getCount();

        int start = 0;
        int end = count;

        final char letter = mAlphabet.charAt(sectionIndex);
        String targetLetter = Character.toString(letter);
        final int key = letter;

        // Check map for the item, maybe we already put the item in the map.
        int curPos = stringMap.get(key, Integer.MIN_VALUE);

        // A negative cached entry is used only as an upper bound for the search, not as a result.
        if (Integer.MIN_VALUE != curPos) {
            // mAlphaMap contains the current letter.
            if (curPos >= 0) {
                return curPos;
            } else {
                curPos = -curPos;
                end = curPos;
            }
        }

        // Not in the map, so we must search for the first entry. Bias the
        // search
        // by the current sectionIndex, and if we find an adjacent letter in the
        // map, then bias and short-circuit the search.

        if (sectionIndex > 0) {
            final char prevLetter = mAlphabet.charAt(sectionIndex - 1);
            curPos = stringMap.get(prevLetter, Integer.MIN_VALUE);
            if (curPos != Integer.MIN_VALUE) {
                // abs lets a negative cached entry still serve as a lower bound.
                start = Math.abs(curPos);
            }
        }

        // The binary search runs over full names compared to the section letter. It finds the
        // lowest row that compares at or after the letter, or count if every row sorts before it.
        curPos = (end + start) / 2;

        // Now perform the binary search for the matching entry.
        while (curPos < end) {
            // it is not guaranteed that the clients did not
            // themselves do a move() on Cursor after the getCount() call made
            // above in this method, so need to do move here.
            cursor.moveToPosition(curPos);
            String curName = cursor.getString(mColumnIndex);
            // A null name is compared as the empty string, which places it before any letter.
            if (curName == null) {
                curName = "";
            }

            if (curName != null) {
                int diff = compare(curName, targetLetter);
                if (diff != 0) {
                    if (diff < 0) {
                        start = curPos + 1;
                        // Every remaining row sorts before the letter, so the result is count.
                        if (start >= count) {
                            curPos = count;
                            break;
                        }
                    } else {
                        end = curPos;
                    }
                } else {
                    if (start == curPos) {
                        break;
                    } else {
                        end = curPos;
                    }
                }
                curPos = (start + end) / 2;
            } else {
                if (curPos == 0) {
                    break;
                }
                curPos--;
            }
        }

        stringMap.put(key, curPos);

        // Restore the cursor to its previous position.
        cursor.moveToPosition(savedCursorPos);

        return curPos;
    }
}
