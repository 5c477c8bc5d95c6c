// Stand-in for the vendor framework's com.htc.widget.HtcSpinner, built on the platform's Spinner.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class HtcSpinner extends Spinner {
    public HtcSpinner(Context context) {
        super(context);
    }

    public HtcSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
