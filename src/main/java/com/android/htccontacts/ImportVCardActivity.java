/*
 * Imports the vCards of one file from the mounted card into the contacts provider. onSdCardMounted
 * lists the candidate files and either reports none, imports the only one, or lets the user pick
 * from a list kept in the same order as mFiles. ImportThread parses the whole file and sets the
 * progress maximum to the vCard count. It then applies one batch per vCard, built by toOperations,
 * and advances the progress after each. The result goes back through mHandler, and a failure is
 * shown by onWorkFailed in an alert whose button ends the screen.
 */
package com.android.htccontacts;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.htc.widget.HtcAlertDialog;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Imports the contacts of a vCard file on the SD card into the account in the extras
 * "account_name" and "account_type" (util/AccountSelectionUtil), or into none. With several files
 * on the card the user picks one.
 */
public class ImportVCardActivity extends VCardSdCardActivity {
    private static final String TAG = "ImportVCardActivity";

    /**
     * Sorted file list. FileSelectListener indexes into it with the position picked in the
     * selection dialog, so both must keep the same order.
     */
    private File[] mFiles;

    public ImportVCardActivity() {
        super(R.id.dialog_reading_vcard);
    }

    @Override
    void onSdCardMounted(File dir) {
        // A single file is imported at once without asking; zero files report that none was found.
        mFiles = findVCardFiles(dir);
        if (mFiles.length == 0) {
            showDialog(R.id.dialog_vcard_not_found);
        } else if (mFiles.length == 1) {
            startImport(mFiles[0]);
        } else {
            showDialog(R.id.dialog_select_one_vcard);
        }
    }

    /** The files of the card's top folder with the vCard extension, by name. */
    private File[] findVCardFiles(File dir) {
        // The extension comes from the same resource that export names its files with, so exported
        // files are found again.
        final String extension = "." + getString(R.string.config_export_file_extension);
        final ArrayList<File> found = new ArrayList<File>();
        // listFiles gives null when the folder cannot be read, which leaves the result empty.
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only regular files directly in the folder count. The name is lowercased before
                // the suffix test, so an upper-case extension on disk still matches a lower-case
                // configured one.
                if (file.isFile() && file.getName().toLowerCase().endsWith(extension)) {
                    found.add(file);
                }
            }
        }
        final File[] result = found.toArray(new File[found.size()]);
        // File sorts by path, and all these files share one folder, so the list comes out in name
        // order.
        Arrays.sort(result);
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case R.id.dialog_vcard_not_found:
                return endingAlert(R.string.scanning_sdcard_failed_title)
                        .setMessage(R.string.fail_reason_no_vcard_file)
                        .create();
            case R.id.dialog_select_one_vcard: {
                // Names are filled in mFiles order, so the item index that FileSelectListener
                // receives picks the same file.
                final CharSequence[] names = new CharSequence[mFiles.length];
                for (int i = 0; i < mFiles.length; i++) {
                    names[i] = mFiles[i].getName();
                }
                return new HtcAlertDialog.Builder(this)
                        .setTitle(R.string.select_vcard_title)
                        .setItems(names, new FileSelectListener())
                        .setNegativeButton(android.R.string.cancel, this)
                        .setOnCancelListener(this)
                        .create();
            }
            case R.id.dialog_reading_vcard:
                return createProgressDialog(R.string.reading_vcard_title, getString(R.string.reading_vcard_message));
        }
        return super.onCreateDialog(id);
    }

    private class FileSelectListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            startImport(mFiles[which]);
        }
    }

    private void startImport(File file) {
        // The progress dialog is shown before the thread starts, because the thread's messages
        // update it.
        showDialog(R.id.dialog_reading_vcard);
        new ImportThread(file).start();
    }

    private class ImportThread extends Thread {
        private final File mFile;

        ImportThread(File file) {
            mFile = file;
        }

        @Override
        public void run() {
            String reason = null;
            // try-with-resources closes the stream before MSG_DONE is posted, whether parsing
            // succeeds or fails.
            try (FileInputStream in = new FileInputStream(mFile)) {
                // The whole file is parsed before anything is written, so the progress maximum is
                // the full vCard count.
                final List<VCard> vcards = Ezvcard.parse(in).all();
                mHandler.obtainMessage(MSG_MAX, vcards.size(), 0).sendToTarget();
                for (VCard vcard : vcards) {
                    // Each vCard is applied as its own batch, so contacts applied before a later
                    // failure stay in the provider.
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, toOperations(vcard));
                    mHandler.sendEmptyMessage(MSG_PROGRESS);
                }
            } catch (IOException e) {
                Log.e(TAG, "reading " + mFile, e);
                reason = getString(R.string.fail_reason_io_error) + ": " + e.getMessage();
            } catch (Exception e) {
                Log.e(TAG, "importing " + mFile, e);
                reason = getString(R.string.fail_reason_vcard_parse_error);
            }
            // reason stays null on success, which tells handleMessage to finish the screen.
            mHandler.obtainMessage(MSG_DONE, reason).sendToTarget();
        }
    }

    /** One raw contact with the name, numbers, addresses, organization and notes of the vCard. */
    private ArrayList<ContentProviderOperation> toOperations(VCard vcard) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // This insert must stay at index 0, because every data row built by data() takes its raw
        // contact id back from it. The account values are null when the extras were absent.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, mAccountName)
                .withValue(RawContacts.ACCOUNT_TYPE, mAccountType).build());

        // The name row is built up front but added only when the vCard has a formatted or a
        // structured name.
        final ContentProviderOperation.Builder name = data(StructuredName.CONTENT_ITEM_TYPE);
        if (vcard.getFormattedName() != null) {
            name.withValue(StructuredName.DISPLAY_NAME, vcard.getFormattedName().getValue());
        }
        final ezvcard.property.StructuredName n = vcard.getStructuredName();
        if (n != null) {
            name.withValue(StructuredName.FAMILY_NAME, n.getFamily());
            name.withValue(StructuredName.GIVEN_NAME, n.getGiven());
            // Only the first of several additional names, prefixes or suffixes is kept; first
            // gives null for an empty list.
            name.withValue(StructuredName.MIDDLE_NAME, first(n.getAdditionalNames()));
            name.withValue(StructuredName.PREFIX, first(n.getPrefixes()));
            name.withValue(StructuredName.SUFFIX, first(n.getSuffixes()));
        }
        if (vcard.getFormattedName() != null || n != null) {
            ops.add(name.build());
        }

        for (Telephone tel : vcard.getTelephoneNumbers()) {
            // Numbers with empty text are skipped.
            if (TextUtils.isEmpty(tel.getText())) {
                continue;
            }
            final List<TelephoneType> types = tel.getTypes();
            int type = Phone.TYPE_OTHER;
            // Types are checked in a fixed precedence: fax, then cell, home, work and pager, else
            // other. A fax is a home fax only with HOME and a work fax otherwise. A number typed
            // CELL and WORK becomes mobile because CELL is checked first.
            if (types.contains(TelephoneType.FAX)) {
                type = types.contains(TelephoneType.HOME) ? Phone.TYPE_FAX_HOME : Phone.TYPE_FAX_WORK;
            } else if (types.contains(TelephoneType.CELL)) {
                type = Phone.TYPE_MOBILE;
            } else if (types.contains(TelephoneType.HOME)) {
                type = Phone.TYPE_HOME;
            } else if (types.contains(TelephoneType.WORK)) {
                type = Phone.TYPE_WORK;
            } else if (types.contains(TelephoneType.PAGER)) {
                type = Phone.TYPE_PAGER;
            }
            ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, tel.getText())
                    .withValue(Phone.TYPE, type)
                    .withValue(Data.IS_PRIMARY, types.contains(TelephoneType.PREF) ? 1 : 0).build());
        }
        for (ezvcard.property.Email email : vcard.getEmails()) {
            if (TextUtils.isEmpty(email.getValue())) {
                continue;
            }
            final List<EmailType> types = email.getTypes();
            // HOME wins over WORK when both are present, and neither gives TYPE_OTHER.
            final int type = types.contains(EmailType.HOME) ? Email.TYPE_HOME
                    : types.contains(EmailType.WORK) ? Email.TYPE_WORK : Email.TYPE_OTHER;
            ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, email.getValue())
                    .withValue(Email.TYPE, type)
                    .withValue(Data.IS_PRIMARY, types.contains(EmailType.PREF) ? 1 : 0).build());
        }
        // Addresses are written even with every field empty; missing parts go in as null values.
        for (Address adr : vcard.getAddresses()) {
            final List<AddressType> types = adr.getTypes();
            final int type = types.contains(AddressType.HOME) ? StructuredPostal.TYPE_HOME
                    : types.contains(AddressType.WORK) ? StructuredPostal.TYPE_WORK : StructuredPostal.TYPE_OTHER;
            ops.add(data(StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.POBOX, adr.getPoBox())
                    .withValue(StructuredPostal.NEIGHBORHOOD, adr.getExtendedAddress())
                    .withValue(StructuredPostal.STREET, adr.getStreetAddress())
                    .withValue(StructuredPostal.CITY, adr.getLocality())
                    .withValue(StructuredPostal.REGION, adr.getRegion())
                    .withValue(StructuredPostal.POSTCODE, adr.getPostalCode())
                    .withValue(StructuredPostal.COUNTRY, adr.getCountry())
                    .withValue(StructuredPostal.TYPE, type).build());
        }
        // One organization row carries company, department and title. It is added when either an
        // organization or a title exists.
        if (vcard.getOrganization() != null || !vcard.getTitles().isEmpty()) {
            final ContentProviderOperation.Builder org = data(Organization.CONTENT_ITEM_TYPE);
            if (vcard.getOrganization() != null) {
                final List<String> values = vcard.getOrganization().getValues();
                org.withValue(Organization.COMPANY, first(values));
                // Values [A, B, C] give company A and department B, and C is dropped. A single
                // value leaves the department null.
                org.withValue(Organization.DEPARTMENT, values.size() > 1 ? values.get(1) : null);
            }
            if (!vcard.getTitles().isEmpty()) {
                // Only the first title is kept.
                org.withValue(Organization.TITLE, vcard.getTitles().get(0).getValue());
            }
            ops.add(org.build());
        }
        // Each note becomes its own row.
        for (ezvcard.property.Note note : vcard.getNotes()) {
            ops.add(data(Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, note.getValue()).build());
        }
        return ops;
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        // Back reference 0 points at the raw contact insert that toOperations places first in the
        // batch.
        return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType);
    }

    private static String first(List<String> values) {
        // An empty list gives null, so the column is written as null.
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    void onWorkFailed(String reason) {
        // The alert is shown directly rather than through showDialog; its OK or cancel ends the
        // screen through endingAlert.
        endingAlert(R.string.reading_vcard_failed_title).setMessage(reason).show();
    }
}
