package com.android.htccontacts.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YomiganaUtilsTest {

    @Test
    public void unmappedCodePointsPassThroughWhole() {
        assertNull(YomiganaUtils.convertPhoneticNameToHiragana(null));
        // A supplementary character (two chars) is copied as one code point, not split.
        assertEquals("やまだ\uD840\uDC0Bタロウ",
                YomiganaUtils.convertPhoneticNameToHiragana("やまだ\uD840\uDC0Bタロウ"));
    }
}
