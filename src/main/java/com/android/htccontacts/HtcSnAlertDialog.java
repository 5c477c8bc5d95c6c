/*
 * Activity that exists only to show a social-network error dialog. The integer "error" extra (0 if
 * absent) is mapped through SNUtils.getErrorText to a message resource, and pressing OK finishes
 * the activity.
 */
package com.android.htccontacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.android.htccontacts.util.SNUtils;
import com.htc.widget.HtcAlertDialog;

public class HtcSnAlertDialog extends Activity {
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Must run before any content is created, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Intent intent = getIntent();
        int errorMessageId = intent.getIntExtra("error", 0);
        
        int id = SNUtils.getErrorText(errorMessageId);
        
        // The dialog cannot be cancelled, so only OK closes it, and that finishes the activity;
        // this keeps the activity from staying open with no dialog.
        new HtcAlertDialog.Builder(this)
            .setTitle(R.string.SocialNetworkErrorTitle)
            .setMessage(getText(id))
            .setPositiveButton(android.R.string.ok, mOkListener)
            .setCancelable(false)
            .show();
    }
    
    private final DialogInterface.OnClickListener mOkListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            finish();
        }
    };
}
