// Stand-in for the vendor framework's com.htc.app.HtcAlertController, built on the platform's internal AlertController.
package com.htc.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.android.internal.app.AlertController;

public class HtcAlertController extends AlertController {
    public HtcAlertController(Context context, DialogInterface di, Window window) {
        super(context, di, window);
    }

    /** The dialog's title, message, items and buttons; apply(HtcAlertController) puts them on the controller. */
    public static class AlertParams extends AlertController.AlertParams {
        public AlertParams(Context context) {
            super(context);
        }
    }
}
