// Stand-in for the vendor framework's com.htc.app.HtcProgressDialog, built on the platform's ProgressDialog.
package com.htc.app;

import android.app.ProgressDialog;
import android.content.Context;

public class HtcProgressDialog extends ProgressDialog {
    public HtcProgressDialog(Context context) {
        super(context);
    }
}
