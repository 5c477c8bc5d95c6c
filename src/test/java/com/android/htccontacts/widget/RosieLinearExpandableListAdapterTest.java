/*
 * Checks RosieLinearExpandableListAdapter over a RosieSNBaseListAdapter that wraps a fake Section.
 * The only state that changes is Section.mMax: while it is 5 the list is expected to show five
 * entries plus a toggle row, and a click on the toggle view the wrapper builds is expected to set
 * it to SHOW_ALL and notify the wrapper's observers, after which all seven entries are listed.
 */
package com.android.htccontacts.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A social-network section as SNBaseListActivity builds it: 7 entries shown 5 at a time, then the
 * toggle row; a click on the toggle row shows them all.
 */
@RunWith(RobolectricTestRunner.class)
public class RosieLinearExpandableListAdapterTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** A signed-in, linked section of 7 entries whose toggle row lifts the limit of 5. */
    private class Section extends BaseAdapter implements ISNBaseListAdapter {
        /**
         * The limit the section reports; a toggle click raises it to SHOW_ALL.
         */
        int mMax = 5;

        /**
         * Seven entries, two more than the limit, so the collapsed list needs a toggle row.
         */
        public int getCount() { return 7; }
        public Object getItem(int position) { return "entry " + position; }
        public long getItemId(int position) { return position; }
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = new TextView(mContext);
            v.setText((String) getItem(position));
            return v;
        }
        public boolean isToggleViewAvailable() { return true; }
        public int getMaxShowingEntries() { return mMax; }
        public View getToggleView(View convertView, ViewGroup parent) { return new TextView(mContext); }
        public void onToggleViewClick(View view) { mMax = SHOW_ALL; }
        public boolean onToggleViewLongClick(View view) { return false; }
        public boolean onToggleViewTouch(View view, MotionEvent event) { return false; }
        public boolean isLinked() { return true; }
        public boolean isClientLogin() { return true; }
        public long getActiveUserRowId() { return 1; }
        public List<String> getNamePattern() { return new ArrayList<String>(); }
        public void onLoginViewClick(View view) { }
        public View getLoginView(View convertView, ViewGroup parent) { return null; }
        public void onEmptyViewClick(View view) { }
        public View getEmptyView(View convertView, ViewGroup parent) { return null; }
        public void launchLinkFriend() { }
        public void onLinkFriendEntryClick(HashMap<String, String> entry) { }
    }

    @Test
    public void positionsOverCollapsedAndExpandedSection() {
        RosieLinearExpandableListAdapter adapter = new RosieLinearExpandableListAdapter(
                new RosieSNBaseListAdapter(mContext, new Section(), "facebook", "update"), "update");
        // A one-element array lets the anonymous observer set a flag the test can read.
        final boolean[] changed = new boolean[1];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        ViewGroup parent = new FrameLayout(mContext);

        // Collapsed: entries 0-4, then the toggle row at 5.
        assertEquals(6, adapter.getCount());
        assertEquals("entry 4", adapter.getItem(4));
        // The toggle row holds no item and has id -1, yet is enabled so it can be clicked.
        assertNull(adapter.getItem(5));
        assertEquals(-1, adapter.getItemId(5));
        assertTrue(adapter.isEnabled(5));
        // Toggle and entry rows alike are expected to carry a SimpleHtcListItemSeparable as their
        // view tag.
        View toggle = adapter.getView(5, null, parent);
        assertTrue(toggle.getTag() instanceof SimpleHtcListItemSeparable);
        assertTrue(adapter.getView(4, null, parent).getTag() instanceof SimpleHtcListItemSeparable);

        // Expanded: all 7 entries, the list told of it.
        toggle.performClick();
        // The click is expected to notify observers, which is how a ListView learns that the count
        // changed.
        assertTrue(changed[0]);
        // Collapsed it was 5 entries + 1 toggle row = 6; expanded it is 7 entries and no toggle
        // row.
        assertEquals(7, adapter.getCount());
        assertEquals("entry 5", adapter.getItem(5));
        assertEquals("entry 6", adapter.getItem(6));
        // Ids come from the section's getItemId, so entry 6 has id 6.
        assertEquals(6, adapter.getItemId(6));
    }
}
