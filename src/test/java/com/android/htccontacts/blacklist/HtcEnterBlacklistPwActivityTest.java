/*
 * Robolectric tests of the blacklist password screen. Each test opens a fresh screen with open()
 * and types through BlacklistSteps.submitPassword, which gives back the intent the screen starts,
 * or null. A first open takes the password twice to set it, and later opens take it once.
 */
package com.android.htccontacts.blacklist;

import static com.android.htccontacts.blacklist.BlacklistSteps.submitPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.android.htccontacts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The blacklist's password: set once, then asked for; a wrong one lets nothing through. */
@RunWith(RobolectricTestRunner.class)
public class HtcEnterBlacklistPwActivityTest {

    private HtcEnterBlacklistPwActivity open() {
        return Robolectric.buildActivity(HtcEnterBlacklistPwActivity.class).setup().get();
    }

    @Test
    public void settingThenEnteringThePassword() {
        // Entered twice on a first open, "2468" is set and confirmed. The next open asks once and,
        // on a match, starts the blacklist.
        Intent next = submitPassword(open(), "2468", "2468");
        assertEquals(HtcBlackListActivity.class.getName(), next.getComponent().getClassName());
        next = submitPassword(open(), "2468");
        assertEquals(HtcBlackListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        submitPassword(open(), "2468", "2468");
        HtcEnterBlacklistPwActivity a = open();
        // The wrong "1357" starts nothing, keeps the screen open, and shows the wrong-password
        // message in a dialog.
        assertNull(submitPassword(a, "1357"));
        assertFalse(a.isFinishing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.htc_toast_enter_wrong_password), shadowOf(d).getMessage().toString());
    }
}
