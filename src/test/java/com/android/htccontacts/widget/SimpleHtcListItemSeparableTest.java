package com.android.htccontacts.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The list separator rule of the app's row tags: rows sharing a separate ID form one group, a new
 * ID starts another.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleHtcListItemSeparableTest {

    @Test
    public void rowsSharingAnIdStayTogether() {
        SimpleHtcListItemSeparable row = new SimpleHtcListItemSeparable("Option");
        SimpleHtcListItemSeparable next = new SimpleHtcListItemSeparable("Option");
        assertFalse(row.shouldSeparate(next));

        // A recycled row re-tagged for the phone filter starts its own group.
        next.setSeparateID("Show phones only");
        assertTrue(row.shouldSeparate(next));
        assertTrue(row.shouldSeparate(null));
    }
}
