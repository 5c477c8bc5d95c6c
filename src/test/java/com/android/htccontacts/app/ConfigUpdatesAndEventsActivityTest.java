/*
 * Tests the notification settings screen through three Settings.System values:
 * "show_events_within_days", "une_event" and "une_update". Each test seeds the values, opens the
 * activity, changes rows, then presses Save or Cancel and checks what is stored. open() builds the
 * activity and advances the main looper so the list has its rows before they are read. rows() and
 * texts() flatten each row into one string, so a whole list can be compared against a single
 * expected line.
 */
package com.android.htccontacts.app;

import static com.android.htccontacts.ScreenSteps.pressButton1;
import static com.android.htccontacts.ScreenSteps.pressButton2;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.htc.widget.HtcAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigUpdatesAndEventsActivityTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs every message due in that time,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Calling this again builds a fresh instance, which is how the first test checks that saved
     * values are read back.
     */
    private static ConfigUpdatesAndEventsActivity open() {
        ConfigUpdatesAndEventsActivity activity =
                Robolectric.buildActivity(ConfigUpdatesAndEventsActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Each row's texts, a check box as [x] or [ ]. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i), new StringBuilder()).toString());
        }
        return rows;
    }

    /**
     * Walks the row depth first. The first text is added bare, later ones are prefixed " / ", and
     * check boxes are tested before TextView because CheckBox is a TextView. For example, "Show
     * events within" and "7 days" become "Show events within / 7 days".
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof CheckBox) {
            out.append(((CheckBox) view).isChecked() ? " [x]" : " [ ]");
        } else if (view instanceof TextView) {
            out.append(out.length() > 0 ? " / " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void savedSettingsAreWrittenAndReadBack() {
        Settings.System.putInt(mResolver, "show_events_within_days", 7);
        Settings.System.putInt(mResolver, "une_event", 1);
        Settings.System.putInt(mResolver, "une_update", 0);
        ConfigUpdatesAndEventsActivity activity = open();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("[Show events within / 7 days, Notify me of events [x], Notify me of updates [ ], Accounts and sync]",
                rows(list).toString());

        // 30 days from the day picker, update notification on, then Save
        list.getChildAt(0).findViewById(R.id.data).performClick();
        ListView days = ((HtcAlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks position 3 of the day picker, which the later assertion expects to mean 30 days.
        days.performItemClick(days.getChildAt(3), 3, 3);
        // Clicking row 2 toggles update notification from the seeded 0 to on.
        list.performItemClick(list.getChildAt(2), 2, 0);
        // Button 1 of the button bar saves; the stored values are checked right after it.
        pressButton1(activity, R.id.ButtonLayout);

        assertEquals(30, Settings.System.getInt(mResolver, "show_events_within_days", 0));
        assertEquals(1, Settings.System.getInt(mResolver, "une_event", 0));
        assertEquals(1, Settings.System.getInt(mResolver, "une_update", 0));
        // A newly opened screen must show the saved values, not the ones seeded before.
        assertEquals("[Show events within / 30 days, Notify me of events [x], Notify me of updates [x], Accounts and sync]",
                rows((ListView) open().findViewById(android.R.id.list)).toString());
    }

    @Test
    public void cancelLeavesTheSettings() {
        Settings.System.putInt(mResolver, "une_event", 1);
        ConfigUpdatesAndEventsActivity activity = open();
        ListView list = activity.findViewById(android.R.id.list);
        // Toggles event notification off on screen only; button 2 then cancels, so the stored 1
        // must stay.
        list.performItemClick(list.getChildAt(1), 1, 0);
        pressButton2(activity, R.id.ButtonLayout);

        assertEquals(1, Settings.System.getInt(mResolver, "une_event", 0));
    }
}
