/*
 * Exports contacts to a newly named vCard file on the mounted card. onSdCardMounted picks the file
 * name, or shows a failure when the index range is used up, and otherwise asks for confirmation.
 * OK shows the progress dialog and starts ExportThread, which runs export off the main thread and
 * reports through mHandler. A failed export deletes the file, and its reason reaches onWorkFailed,
 * which stores it in mErrorReason for the failure dialog.
 */
package com.android.htccontacts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.pim.vcard.VCardComposer;
import android.pim.vcard.VCardConfig;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.android.htccontacts.util.ContactsUtils;
import com.htc.widget.HtcAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Exports contacts as vCards into a new file on the SD card: every contact, or those of the account
 * in the extras "account_name" and "account_type" (util/AccountSelectionUtil). The file takes the
 * first free name of prefix, index and extension; the user confirms it before the export starts.
 */
public class ExportVCardActivity extends VCardSdCardActivity {
    /**
     * Chosen in onSdCardMounted and read by the dialogs and by the worker thread. The confirmation
     * dialog is shown only once this is non-null, and the progress dialog only after confirmation.
     */
    private File mFile;
    /**
     * Set just before the failure dialog is shown, because that dialog builds its message from
     * this field when it is first created.
     */
    private String mErrorReason;

    public ExportVCardActivity() {
        super(R.id.dialog_exporting_vcard);
    }

    @Override
    void onSdCardMounted(File dir) {
        mFile = getNextFile(dir);
        // A null file means every index from min to max is already taken.
        if (mFile == null) {
            mErrorReason = getString(R.string.fail_reason_too_many_vcard);
            showDialog(R.id.dialog_fail_to_export_with_reason);
            return;
        }
        showDialog(R.id.dialog_export_confirmation);
    }

    /** The first name of the configured range that no file on the card has yet. */
    private File getNextFile(File dir) {
        final String prefix = getString(R.string.config_export_file_prefix);
        final String extension = getString(R.string.config_export_file_extension);
        final int min = getResources().getInteger(R.integer.config_export_file_min_index);
        final int max = getResources().getInteger(R.integer.config_export_file_max_index);
        // Indices are tried in ascending order, so a gap left by a deleted file is filled first.
        // Index 7 gives the digits 00007, and an index past 99999 just gets more digits.
        for (int i = min; i <= max; i++) {
            // Locale.US keeps the padded index in ASCII digits whatever the device locale is.
            File file = new File(dir, String.format(Locale.US, "%s%05d.%s", prefix, i, extension));
            if (!file.exists()) {
                return file;
            }
        }
        return null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case R.id.dialog_export_confirmation:
                return new HtcAlertDialog.Builder(this)
                        .setTitle(R.string.confirm_export_title)
                        .setMessage(getString(R.string.confirm_export_message, mFile.getPath()))
                        .setPositiveButton(android.R.string.ok, new ExportConfirmListener())
                        .setNegativeButton(android.R.string.cancel, this)
                        .setOnCancelListener(this)
                        .create();
            case R.id.dialog_exporting_vcard:
                return createProgressDialog(R.string.exporting_contact_list_title,
                        getString(R.string.exporting_contact_list_message, mFile.getPath()));
            case R.id.dialog_fail_to_export_with_reason:
                return endingAlert(R.string.exporting_contact_failed_title)
                        .setMessage(getString(R.string.exporting_contact_failed_message, mErrorReason))
                        .create();
        }
        // Ids not handled here, such as the missing card dialog, are created by the base class.
        return super.onCreateDialog(id);
    }

    private class ExportConfirmListener implements DialogInterface.OnClickListener {
        /**
         * The progress dialog must exist before the thread starts, because the thread's MSG_MAX
         * and MSG_PROGRESS messages update it.
         */
        public void onClick(DialogInterface dialog, int which) {
            showDialog(R.id.dialog_exporting_vcard);
            new ExportThread().start();
        }
    }

    private class ExportThread extends Thread {
        @Override
        public void run() {
            final String reason = export();
            // Any failure removes the file, including the case where it was never opened, where
            // delete simply returns false.
            if (reason != null) {
                mFile.delete();
            }
            // The reason is handled on the main thread: handleMessage dismisses the progress
            // dialog, then calls onWorkFailed when the reason is non-null or finishes the screen
            // when it is null.
            mHandler.obtainMessage(MSG_DONE, reason).sendToTarget();
        }
    }

    /** Writes the vCards; returns null, or why the export failed. */
    private String export() {
        String selection = null;
        String[] selectionArgs = null;
        // Without an account type every contact is exported. With one, only data rows of raw
        // contacts in that account are read.
        if (!TextUtils.isEmpty(mAccountType)) {
            selection = RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=?";
            selectionArgs = new String[] { mAccountType, mAccountName };
        }
        final ArrayList<Long> dataIds = new ArrayList<Long>();
        final LinkedHashSet<String> contactIds = new LinkedHashSet<String>();
        // Each data row adds its own id, and its contact id once. The LinkedHashSet keeps contacts
        // in first-seen order, so rows of contacts 4, 4 and 9 give three data ids and the contact
        // ids 4 and 9.
        final Cursor c = getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data._ID, Data.CONTACT_ID }, selection, selectionArgs, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    dataIds.add(c.getLong(0));
                    contactIds.add(c.getString(1));
                }
            } finally {
                c.close();
            }
        }
        // Checked before the file is opened, so an empty selection never creates a file.
        if (contactIds.isEmpty()) {
            return getString(R.string.fail_reason_no_exportable_contact);
        }

        // The IN list is sized to the number of distinct contact ids, which are passed to init in
        // the same order.
        final String where = Contacts._ID + " IN (" + ContactsUtils.placeholders(contactIds.size()) + ")";

        final FileOutputStream out;
        try {
            out = new FileOutputStream(mFile);
        } catch (FileNotFoundException e) {
            return getString(R.string.fail_reason_could_not_open_file, mFile.getPath(), e.getMessage());
        }
        final VCardComposer composer = new VCardComposer(this, dataIds.toArray(new Long[dataIds.size()]),
                VCardConfig.VCARD_TYPE_DEFAULT);
        composer.addHandler(composer.new HandlerForOutputStream(out));
        try {
            // A false init is reported as no exportable contact; terminate in the finally block
            // still runs on this path, as on every other exit after the composer is built.
            if (!composer.init(where, contactIds.toArray(new String[contactIds.size()]))) {
                return getString(R.string.fail_reason_no_exportable_contact);
            }
            // The total is sent before the first entry so the bar has its maximum; each written
            // entry then adds one.
            mHandler.obtainMessage(MSG_MAX, composer.getCount(), 0).sendToTarget();
            while (!composer.isAfterLast()) {
                if (!composer.createOneEntry()) {
                    return getString(R.string.fail_reason_error_occurred_during_export);
                }
                mHandler.sendEmptyMessage(MSG_PROGRESS);
            }
        } finally {
            composer.terminate();
        }
        return null;
    }

    @Override
    void onWorkFailed(String reason) {
        mErrorReason = reason;
        showDialog(R.id.dialog_fail_to_export_with_reason);
    }
}
