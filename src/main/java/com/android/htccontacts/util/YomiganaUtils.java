/*
 * Converts a phonetic name one code point at a time through a static lookup map, keeping any code
 * point that has no entry, and builds the result in one shared static buffer.
 */
package com.android.htccontacts.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class YomiganaUtils {
    private static final boolean bIsEnableYomiganaPorting = false;

    /**
     * Keys and values are Unicode code points, mapping each source point to its replacement.
     */
    private static Map<Integer, Integer> mJpPhoneticMap = new HashMap();
    private static StringBuilder mSb = new StringBuilder();

    private static void prepareMappingTableForYomigana() {
        mJpPhoneticMap.clear();
    }

    public static String convertPhoneticNameToHiragana(String strFilter) {
        if (mJpPhoneticMap.size() == 0) {
            Log.d("Yomigana", "Mapping table is empty, prepare it now...");
            prepareMappingTableForYomigana();
        }
        // Null input comes back as null, but only after the empty-table check has run.
        if (strFilter == null) {
            return strFilter;
        }
        // Clears text left in the shared buffer by the previous call.
        mSb.setLength(0);
        int i = 0;
        while (i < strFilter.length()) {
            Integer nCode = strFilter.codePointAt(i);
            Integer nValue = mJpPhoneticMap.get(nCode);
            if (nValue != null) {
                mSb.appendCodePoint(nValue);
            } else {
                mSb.appendCodePoint(nCode);
            }
            // Step over both chars of a surrogate pair
            i += Character.charCount(nCode);
        }
        return mSb.toString();
    }

    private YomiganaUtils() {
    }
}
