package com.android.htccontacts.widget;

import android.text.TextUtils;

import com.htc.widget.HtcListItemSeparable;

/**
 * List row tag naming the group a row belongs to: rows with the same separate ID stay together, and
 * a separator is drawn where the ID changes. A row built with drawOnThis false (section labels,
 * index rows) never gets a separator drawn on it.
 */
public class SimpleHtcListItemSeparable implements HtcListItemSeparable {
    private String mSeparateID;
    private final boolean mDrawOnThis;

    public SimpleHtcListItemSeparable(String separateID) {
        this(separateID, true);
    }

    public SimpleHtcListItemSeparable(String separateID, boolean drawOnThis) {
        mSeparateID = separateID;
        mDrawOnThis = drawOnThis;
    }

    public String getSeparateID() {
        return mSeparateID;
    }

    public void setSeparateID(String separateID) {
        mSeparateID = separateID;
    }

    public boolean shouldDrawOnThis() {
        return mDrawOnThis;
    }

    public boolean shouldSeparate(Object listitem) {
        if (!(listitem instanceof SimpleHtcListItemSeparable)) {
            return true;
        }
        return !TextUtils.equals(mSeparateID, ((SimpleHtcListItemSeparable) listitem).mSeparateID);
    }
}
