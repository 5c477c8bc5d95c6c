package com.android.htccontacts.blacklist;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.htccontacts.BrowseCallHistoryActivity;
import com.android.htccontacts.R;
import com.android.htccontacts.ScreenSteps;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** What the blacklist tests share: the password screen and the way into the blacklist. */
final class BlacklistSteps {

    private BlacklistSteps() {
    }

    /** Types the entries into the password screen's fields, in order, and presses OK; returns the screen started next. */
    static Intent submitPassword(HtcEnterBlacklistPwActivity a, String... entries) {
        LinearLayout input = (LinearLayout) a.findViewById(R.id.input_layout);
        for (int i = 0; i < entries.length; i++) {
            ((EditText) input.getChildAt(2 * i + 1)).setText(entries[i]);
        }
        ScreenSteps.pressButton1(a, R.id.ButtonLayout);
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivity();
    }

    /** From Call History's Menu into the blacklist: the password screen, a new password, then the blacklist's tabs. */
    static HtcBlackListActivity openBlacklist(String password) {
        BrowseCallHistoryActivity calls = Robolectric.buildActivity(BrowseCallHistoryActivity.class).setup().get();
        ScreenSteps.optionsMenu(calls, R.string.htc_title_black_list);
        Intent guard = shadowOf(calls).getNextStartedActivity();
        HtcEnterBlacklistPwActivity pw = Robolectric.buildActivity(HtcEnterBlacklistPwActivity.class, guard).setup().get();
        Intent next = submitPassword(pw, password, password);
        assertNotNull(next);
        HtcBlackListActivity blacklist = Robolectric.buildActivity(HtcBlackListActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return blacklist;
    }
}
