/*
 * Checks that SNUtils.showSNAlertDialog starts the HtcSnAlertDialog screen for some error codes
 * and not for others. It also checks that the screen shows the matching error text in an alert and
 * finishes when OK is pressed.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ScreenSteps.pressDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.android.htccontacts.util.SNUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HtcSnAlertDialogTest {

    @Test
    public void aSocialNetworkErrorShowsItsTextUntilOk() {
        Application app = RuntimeEnvironment.getApplication();
        // Code 2015 must start no activity, so the application's queue of started activities stays
        // empty.
        SNUtils.showSNAlertDialog(app, 2015);
        assertNull(shadowOf(app).getNextStartedActivity());
        SNUtils.showSNAlertDialog(app, 2000);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HtcSnAlertDialog.class.getName(), started.getComponent().getClassName());

        // The screen is built from the captured intent, so the code carried in it decides the
        // message checked next. setup runs the activity through resume, which shows the dialog.
        HtcSnAlertDialog activity = Robolectric.buildActivity(HtcSnAlertDialog.class, started).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.SocialNetworkError2000),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button must finish the whole screen, not just dismiss its dialog.
        pressDialogButton(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
