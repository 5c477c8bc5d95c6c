/*
 * Opens the notification choice dialog with update notification off and event notification unset,
 * then checks that the two list items start in that state. It flips both choices and presses the
 * positive button. It then checks the saved settings, the result intent's extras, that the
 * activity is finishing, and the last broadcast.
 */
package com.android.htccontacts.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import com.android.internal.app.AlertController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndEventNotificationDialogActivityTest {

    @Test
    public void theChoiceIsSavedReturnedAndAnnounced() {
        Application app = RuntimeEnvironment.getApplication();
        // event notification never set (on by default), update notification off
        Settings.System.putInt(app.getContentResolver(), "une_update", 0);
        UpdateAndEventNotificationDialogActivity activity =
                Robolectric.buildActivity(UpdateAndEventNotificationDialogActivity.class).setup().get();
        // Reads the private field by its name "mHtcAlert", so this line depends on that field
        // existing under that name.
        AlertController alert = ReflectionHelpers.getField(activity, "mHtcAlert");
        ListView list = alert.getListView();
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));

        // Item 0 is events and item 1 is updates; each click flips that item's check.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the button press before the results are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // A default of -1 tells a missing key apart from a stored 0.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "une_event", -1));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "une_update", -1));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The default true means this passes only if the extra is present and false.
        assertFalse(shadow.getResultIntent().getBooleanExtra("EVENT_ENABLED", true));
        assertTrue(shadow.getResultIntent().getBooleanExtra("UPDATE_ENABLED", false));
        assertTrue(activity.isFinishing());
        // Only the most recent broadcast is checked, since others may have been sent before it.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("android.intent.action.PEOPLE_UNE_NOTIFICATION", sent.get(sent.size() - 1).getAction());
    }
}
