/*
 * A Robolectric test, run with the RealAsyncQueryHandler shadow, of the card opened on a number no
 * contact holds. The card built from PhoneUtils.getViewUnknownCardIntent shows the unknown-number
 * tab, whose rows list the number. Its Save to contacts item starts an insert-or-edit screen that
 * carries that number.
 */
package com.android.htccontacts.card;

import static com.android.htccontacts.ScreenSteps.optionsMenuItem;
import static com.android.htccontacts.ScreenSteps.rows;
import static com.android.htccontacts.ScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;

import com.android.htccontacts.ContactDetailTabActivity;
import com.android.htccontacts.HtcViewUnknownContactActivity;
import com.android.htccontacts.R;
import com.android.htccontacts.shadows.RealAsyncQueryHandler;
import com.htc.util.contacts.PhoneUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The card of a number that no contact holds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class UnknownNumberCardTest {

    @Test
    public void anUnknownNumbersCardOffersToSaveIt() {
        Intent open = PhoneUtils.getViewUnknownCardIntent("0655443322");
        ContactDetailTabActivity card = Robolectric.buildActivity(ContactDetailTabActivity.class, open).setup().get();
        final HtcViewUnknownContactActivity info = (HtcViewUnknownContactActivity) card.getCurrentActivity();
        // The rows fill later, so this polls until some row holds the number.
        waitUntil("the number's actions", () -> rows(info.getListView()).toString().contains("0655443322"));

        assertTrue(shadowOf(info).clickMenuItem(optionsMenuItem(info, R.string.htc_menu_save_to_contacts).getItemId()));
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The save intent uses ACTION_INSERT_OR_EDIT and carries the number in the Insert.PHONE
        // extra.
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, save.getAction());
        assertEquals("0655443322", save.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }
}
