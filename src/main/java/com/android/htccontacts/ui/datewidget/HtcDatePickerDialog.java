/*
 * Shows an AlertDialog holding an HtcDatePicker preset to the given date. The constructor wires
 * Set to this dialog's own onClick and gives Cancel no listener, so only Set reaches the callback.
 * onClick reads year, month and day back from the picker and passes them on; updateDate moves the
 * picker without telling the listener.
 */
package com.android.htccontacts.ui.datewidget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.htccontacts.R;

/**
 * A dialog with an HtcDatePicker: Set hands the picked date to the listener, Cancel drops it.
 */
public class HtcDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Told the date the user set; the month counts from 0.
     */
    public interface OnDateSetListener {
        void onDateSet(HtcDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final HtcDatePicker mDatePicker;
    private final OnDateSetListener mCallBack;

    public HtcDatePickerDialog(Context context, OnDateSetListener callBack, int year,
            int monthOfYear, int dayOfMonth) {
        super(context);
        mCallBack = callBack;
        setTitle(R.string.htc_date);
        setButton(BUTTON_POSITIVE, context.getText(R.string.date_time_set), this);
        // Cancel gets no listener of its own, so the dialog just closes and the callback is not
        // called.
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
        mDatePicker = new HtcDatePicker(context);
        mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
        setView(mDatePicker);
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mCallBack != null) {
            // Focus is cleared before the values are read, so a value still being edited in the
            // picker can be taken first.
            mDatePicker.clearFocus();
            mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
                    mDatePicker.getDayOfMonth());
        }
    }

    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
    }
}
