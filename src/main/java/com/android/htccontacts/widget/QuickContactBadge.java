package com.android.htccontacts.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The call history rows' photo: the platform's badge, which opens the contact it is assigned to
 * (or nothing when assigned null).
 */
public class QuickContactBadge extends android.widget.QuickContactBadge {

    public QuickContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
