package com.android.htccontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.htccontacts.widget.HtcButtonFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The user's steps on the screens (menus, dialogs, buttons, rows), what the screens show, and the waits for their threads. */
public final class ScreenSteps {

    private ScreenSteps() {
    }

    /** Runs the main looper, letting the screens' background threads work, until the condition holds. */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the screen finishes. */
    public static void waitUntilFinished(Activity activity) {
        waitUntil("the screen to finish", activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    /** Runs the main looper for about a second while the screen's threads load or save. */
    public static void letBackgroundWorkRun() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Waits until the list's adapter holds that many rows. */
    public static void waitForRowCount(ListView list, int rows) {
        waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        assertEquals(rows, list.getAdapter().getCount());
    }

    /** Waits until the list's adapter holds that many rows, then lays the list out so its rows exist as views. */
    public static void waitForRowsShown(ListView list, int rows) {
        waitForRowCount(list, rows);
        list.layout(0, 0, 480, 800);
        ShadowLooper.idleMainLooper();
    }

    /** Measures and lays the list out, 480 wide and this high, so its rows exist as views. */
    public static void layOut(ListView list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }

    /** The activity's list laid out on a screen, so its rows exist as views. */
    public static ListView shownList(Activity a) {
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        layOut(list, 800);
        return list;
    }

    /** The texts of the list's rows as they are laid out on a long list (every TextView of a row, joined by "|"). */
    public static List<String> rows(ListView list) {
        layOut(list, 4000);
        return rowTexts(list, "|");
    }

    /** The texts of the rows of the tab's list as it shows them (every TextView of a row, joined by " / "). */
    public static List<String> tabRows(Activity tab) {
        return rowTexts((ListView) tab.findViewById(android.R.id.list), " / ");
    }

    /** The visible texts of each row view of the list, joined by the separator. */
    public static List<String> rowTexts(ListView list, String separator) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(visibleTexts(list.getChildAt(i), separator));
        }
        return rows;
    }

    /** The texts of the view's visible TextViews, in order, joined by the separator. */
    public static String visibleTexts(View view, String separator) {
        StringBuilder out = new StringBuilder();
        visibleTexts(view, separator, out);
        return out.toString();
    }

    private static void visibleTexts(View view, String separator, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? separator : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), separator, out);
            }
        }
    }

    /** Lays the list out and taps the first row view that matches; what names the row in the failure. */
    public static void tapRow(ListView list, Predicate<View> matches, String what) {
        layOut(list, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (matches.test(row)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        fail("no " + what);
    }

    /** The visible item of the activity's options menu that has this label. */
    public static MenuItem optionsMenuItem(Activity activity, int label) {
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        String title = activity.getString(label);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle()) && menu.getItem(i).isVisible()) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no visible menu item " + title);
    }

    /** Presses Menu and picks the entry with the given label. */
    public static void optionsMenu(Activity activity, int label) {
        activity.onOptionsItemSelected(optionsMenuItem(activity, label));
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the list's row at this position and returns the context menu shown. */
    public static AlertDialog longPress(Activity activity, ListView list, int position) {
        activity.openContextMenu(list.getChildAt(position - list.getFirstVisiblePosition()));
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-presses the row of the activity's list and picks the context menu entry with the given label. */
    public static void contextMenu(Activity activity, int position, int label) {
        pickDialogItem(longPress(activity, shownList(activity), position), activity.getString(label));
    }

    /** The labels of the dialog's list items. */
    public static List<String> dialogItems(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    /** Picks the dialog's list item with this label. */
    public static void pickDialogItem(AlertDialog dialog, String label) {
        int position = dialogItems(dialog).indexOf(label);
        if (position < 0) {
            fail("no dialog item " + label);
        }
        shadowOf(dialog).clickOnItem(position);
        ShadowLooper.idleMainLooper();
    }

    /** Presses the dialog's button (DialogInterface.BUTTON_POSITIVE, ...). */
    public static void pressDialogButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses the button of the dialog shown last. */
    public static void pressLatestDialogButton(int which) {
        pressDialogButton((AlertDialog) ShadowDialog.getLatestDialog(), which);
    }

    /** The first button of the screen's button bar (its OK or Save). */
    public static View button1(Activity activity, int buttonBarId) {
        return ((HtcButtonFrameLayout) activity.findViewById(buttonBarId)).getButton1View();
    }

    public static void pressButton1(Activity activity, int buttonBarId) {
        button1(activity, buttonBarId).performClick();
    }

    /** Presses the second button of the screen's button bar (its Cancel or Dismiss). */
    public static void pressButton2(Activity activity, int buttonBarId) {
        ((HtcButtonFrameLayout) activity.findViewById(buttonBarId)).getButton2View().performClick();
    }

    /**
     * Hands a result to a tab's activity the platform's way: the host's dispatchActivityResult with the child's
     * id (Robolectric records no target when a child of an ActivityGroup starts an activity for result).
     */
    public static void deliverResult(Activity host, Activity child, int requestCode, int resultCode, Intent data) {
        ReflectionHelpers.callInstanceMethod(Activity.class, host, "dispatchActivityResult",
                ClassParameter.from(String.class, ReflectionHelpers.getField(child, "mEmbeddedID")),
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, data), ClassParameter.from(ComponentCaller.class, null),
                ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        ShadowLooper.idleMainLooper();
    }
}
