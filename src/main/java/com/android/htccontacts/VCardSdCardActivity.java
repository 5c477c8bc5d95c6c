package com.android.htccontacts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.htc.app.HtcProgressDialog;
import com.htc.widget.HtcAlertDialog;

import java.io.File;

/**
 * What the vCard import and export screens share: the account in the extras "account_name" and
 * "account_type" (util/AccountSelectionUtil), the SD card they need, the progress dialog a worker
 * thread moves on with MSG_MAX, MSG_PROGRESS and MSG_DONE, and dialogs whose buttons end the screen.
 */
abstract class VCardSdCardActivity extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener, Handler.Callback {
    static final int MSG_MAX = 1;
    static final int MSG_PROGRESS = 2;
    static final int MSG_DONE = 3;

    private final int mProgressDialogId;
    String mAccountName;
    String mAccountType;
    private HtcProgressDialog mProgressDialog;
    final Handler mHandler = new Handler(this);

    VCardSdCardActivity(int progressDialogId) {
        mProgressDialogId = progressDialogId;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mAccountName = getIntent().getStringExtra("account_name");
        mAccountType = getIntent().getStringExtra("account_type");

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showDialog(R.id.dialog_sdcard_not_found);
            return;
        }
        onSdCardMounted(Environment.getExternalStorageDirectory());
    }

    /** Goes on from onCreate with the top folder of the mounted card. */
    abstract void onSdCardMounted(File dir);

    /** Shows why the work failed, once its progress dialog is gone. */
    abstract void onWorkFailed(String reason);

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == R.id.dialog_sdcard_not_found) {
            return endingAlert(R.string.no_sdcard_title).setMessage(R.string.no_sdcard_message).create();
        }
        return super.onCreateDialog(id);
    }

    /** A dialog of the title whose OK ends the screen, as its cancel does. */
    HtcAlertDialog.Builder endingAlert(int titleId) {
        return new HtcAlertDialog.Builder(this)
                .setTitle(titleId)
                .setPositiveButton(android.R.string.ok, this)
                .setOnCancelListener(this);
    }

    /** The progress dialog of the work, for onCreateDialog; it cannot be cancelled. */
    Dialog createProgressDialog(int titleId, String message) {
        mProgressDialog = new HtcProgressDialog(this);
        mProgressDialog.setTitle(titleId);
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        return mProgressDialog;
    }

    /** Every dialog's button the subclass does not handle itself ends the screen. */
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    public void onCancel(DialogInterface dialog) {
        finish();
    }

    /** MSG_DONE carries null when the work succeeded, else why it failed. */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_MAX:
                mProgressDialog.setMax(msg.arg1);
                break;
            case MSG_PROGRESS:
                mProgressDialog.incrementProgressBy(1);
                break;
            case MSG_DONE:
                dismissDialog(mProgressDialogId);
                if (msg.obj != null) {
                    onWorkFailed((String) msg.obj);
                } else {
                    finish();
                }
                break;
        }
        return true;
    }
}
