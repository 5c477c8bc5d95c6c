/*
 * Shows a two-item multi-choice dialog for turning event and update notifications on or off. The
 * boxes are preloaded from the system settings une_event and une_update, and each defaults to on.
 * Done writes both choices back as 1 or 0, returns them to the caller as boolean extras with
 * RESULT_OK, and sends the PEOPLE_UNE_NOTIFICATION broadcast. Any other button returns
 * RESULT_CANCELED, and every button finishes the activity.
 */
package com.android.htccontacts.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.widget.ListView;

import com.android.htccontacts.R;
import com.android.internal.app.AlertActivity;
import com.htc.app.HtcAlertController;

public final class UpdateAndEventNotificationDialogActivity extends AlertActivity implements DialogInterface.OnClickListener {

    private static final String TAG = "UpdateAndEventNotificationDialogActivity";
	/**
	 * Result extra keys; each holds the checked state of the matching list row.
	 */
	public static final String EXTRA_EVENT_ENABLED = "EVENT_ENABLED";
	public static final String EXTRA_UPDATE_ENABLED = "UPDATE_ENABLED";
    protected ListView mListView;
    protected ContentResolver mResolver;
    protected HtcAlertController mHtcAlert;
    protected HtcAlertController.AlertParams mHtcAlertParams;
	
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        ColorDrawable cd = new ColorDrawable(0x00000000);
	        getWindow().setBackgroundDrawable(cd);
	        
	        mHtcAlert = new HtcAlertController(this, this, getWindow());
	        
	        mHtcAlertParams = new HtcAlertController.AlertParams(this);
	        mHtcAlertParams.mIsMultiChoice = true;
	        mHtcAlertParams.mPositiveButtonText = this.getString(R.string.htc_done);
	        mHtcAlertParams.mPositiveButtonListener = this;        
	        mHtcAlertParams.mNegativeButtonText = this.getString(R.string.cancel_label);
	        mHtcAlertParams.mNegativeButtonListener = this;
	        // Index 0 is events and index 1 is updates; onCreate and onClick rely on this order
	        // when reading and writing the settings.
	        mHtcAlertParams.mItems = new CharSequence[2];
	        mHtcAlertParams.mItems[0] = this.getString(R.string.une_notification_event);
	        mHtcAlertParams.mItems[1] = this.getString(R.string.une_notification_update);
	        mHtcAlertParams.mTitle = this.getString(R.string.une_notification_dialog_title) + ":";

	        setupAlert();

	        // The list view is fetched only after setupAlert has installed the content built from
	        // these params.
	        mListView = mHtcAlert.getListView();
	        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        mResolver = getContentResolver();
	        // A setting that is missing reads as 1, so both boxes start checked; any stored value
	        // other than 1 shows as unchecked.
	        int event_enable  = Settings.System.getInt(mResolver,"une_event",1);
	        int update_enable = Settings.System.getInt(mResolver,"une_update",1);
	        mListView.setItemChecked(0, event_enable==1);
	        mListView.setItemChecked(1, update_enable==1);
	}
	

	/**
	 * apply must run before installContent so the title, items and buttons are in the controller
	 * when the layout is built.
	 */
	protected void setupAlert() {                 
        mHtcAlertParams.apply(mHtcAlert);
                
        mHtcAlert.installContent(); 
    }
	
	public void onClick(DialogInterface dialog, int which) {
        // Any button other than the positive one, including negative, is treated as cancel and
        // leaves the settings unchanged.
        boolean positive = which == DialogInterface.BUTTON_POSITIVE;
        if (positive) {
        		Intent selectedIntent = new Intent();
        		selectedIntent.putExtra(EXTRA_EVENT_ENABLED, mListView.isItemChecked(0));
        		selectedIntent.putExtra(EXTRA_UPDATE_ENABLED, mListView.isItemChecked(1));
        		// The result is set before finish so the caller receives the chosen values.
        		setResult(Activity.RESULT_OK,selectedIntent);
				// Both settings are written before the broadcast goes out, so receivers that read
				// une_event and une_update see the new values.
				Settings.System.putInt(mResolver,"une_event",  mListView.isItemChecked(0)?1:0);
        		Settings.System.putInt(mResolver,"une_update", mListView.isItemChecked(1)?1:0);
				Intent intent = new Intent("android.intent.action.PEOPLE_UNE_NOTIFICATION");
				sendBroadcast(intent);
        } else {
        	setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

	
}
