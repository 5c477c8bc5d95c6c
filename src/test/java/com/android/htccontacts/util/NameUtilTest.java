package com.android.htccontacts.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameUtilTest {

    @Test
    public void westernNamesTakeTheCommaUnlessGivenNameFirst() {
        assertEquals("Smith, John", NameUtil.conjectFirstLastName("John", "Smith", false));
        assertEquals("John Smith", NameUtil.conjectFirstLastName("John", "Smith", true));
        // Chinese characters join family name first and without a space, whatever the flag.
        assertEquals("王小明", NameUtil.conjectFirstLastName("小明", "王", true));
    }
}
