/*
 * Seeds the contacts provider through insertContacts, then resolves the package's launch intent,
 * builds that activity through its full lifecycle and idles the main looper so posted work such as
 * query results is done before the screen is read. The window text is gathered by collectText's
 * walk of the view tree. For a TabSwitchActivity, the tab labels come from its TabWidget, and the
 * text comes from the current tab's embedded activity window. The host's decor view is then drawn
 * into a bitmap and saved as a PNG. CONTACTS and insertContacts are also used by
 * BrowseContactsAllActivityTest to seed its list.
 */
package com.android.htccontacts;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.htc.widget.TabSwitchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: puts a few contacts into the contacts provider as a phone would have
 * them, runs the manifest's MAIN/LAUNCHER activity, prints its tabs and the text of the tab shown,
 * and writes a PNG of the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Name and mobile number of each contact the run puts into the provider. */
    static final String[][] CONTACTS = {
        { "Alice Archer", "+1 555 0101" }, { "Bob Brown", "+1 555 0102" }, { "Carol Chen", "+1 555 0103" },
    };

    /** Inserts the contacts the way the phone's contacts editor did: one raw contact with its data rows each. */
    static void insertContacts(Context context, String[][] contacts) throws Exception {
        // All operations go into one batch, since a back reference can only point at an earlier
        // operation of the same batch.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (String[] contact : contacts) {
            // back is the index that this contact's raw contact insert will have. For example,
            // when the second contact starts, ops already holds three operations, so back is 3 and
            // both of its data rows point at operation 3.
            int back = ops.size();
            // A null account name and type make a local raw contact that belongs to no account.
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.ACCOUNT_TYPE, null).build());
            // The back reference fills RAW_CONTACT_ID with the id that operation back returned.
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, back)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, contact[0]).build());
            // The number is typed mobile, which the All People context menu then shows as "Call
            // Mobile".
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, back)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, contact[1])
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        // The provider authority is ContactsContract's "com.android.contacts". A failing operation
        // throws, and the test fails with it.
        context.getContentResolver().applyBatch("com.android.contacts", ops);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        insertContacts(context, CONTACTS);
        // getLaunchIntentForPackage returns null when the manifest declares no MAIN/LAUNCHER
        // activity, which the assert below reports.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest has no MAIN/LAUNCHER activity", launch);
        // The class is loaded by name, so the run follows whatever activity the manifest declares.
        Class<?> cls = Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), launch).setup().get();
        // Queries and other work posted during setup only finish once the main looper is idled.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();

        StringBuilder text = new StringBuilder("Screen of " + cls.getSimpleName() + "\n");
        if (!(activity instanceof TabSwitchActivity)) {
            collectText(root, text);
        } else {
            TabSwitchActivity host = (TabSwitchActivity) activity;
            TabWidget bar = host.getTabWidget();
            text.append("Tabs:");
            for (int i = 0; i < bar.getTabCount(); i++) {
                // Each tab indicator is assumed to be a TextView; any other view type would throw
                // a ClassCastException here.
                String label = ((TextView) bar.getChildTabViewAt(i)).getText().toString();
                // The current tab is bracketed. With three tabs and the second one current, the
                // line reads "Tabs:  A  [B]  C".
                text.append(i == host.getTabHost().getCurrentTab() ? "  [" + label + "]" : "  " + label);
            }
            // The tab's content is an embedded activity with its own window, so its decor view is
            // walked instead of the host's root.
            Activity tab = ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity();
            text.append("\nTab shown (").append(tab.getClass().getSimpleName()).append("):\n");
            collectText(tab.getWindow().getDecorView(), text);
        }
        System.out.println(text);

        // createBitmap throws on a zero width or height, which a view that was never laid out
        // would have, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** The text of each visible text view (a title once, not its shadow copy). */
    static void collectText(View view, StringBuilder out) {
        // Views that are invisible or gone are skipped along with their whole subtree. The title's
        // shadow copy is skipped so the title's text is printed once.
        if (view.getVisibility() != View.VISIBLE || view.getId() == com.htc.R.id.title_1_txt_1x1_shadow) {
            return;
        }
        // A text view with empty text adds no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        // Children are visited depth first in child order, so the printed lines follow the layout
        // tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }
}
