package com.android.htccontacts.ui.datewidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.FrameLayout;

/**
 * The date picker of the date dialog: holds the platform's DatePicker, which does the picking.
 * Months count from 0, as in Calendar.
 */
public class HtcDatePicker extends FrameLayout {
    private final DatePicker mPicker;

    public HtcDatePicker(Context context) {
        this(context, null);
    }

    public HtcDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPicker = new DatePicker(context);
        addView(mPicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void updateDate(int year, int month, int dayOfMonth) {
        mPicker.updateDate(year, month, dayOfMonth);
    }

    public int getYear() {
        return mPicker.getYear();
    }

    public int getMonth() {
        return mPicker.getMonth();
    }

    public int getDayOfMonth() {
        return mPicker.getDayOfMonth();
    }
}
