/*
 * Shows one company directory entry as a contact detail list and can copy it into the device
 * contacts. onCreate takes the entry either from the parent tab activity's info object or from an
 * intent extra. Each onResume rebuilds the list through dataChanged and buildEntries. Tapping the
 * add row shows a progress dialog and starts a worker thread. That thread inserts a raw contact
 * and its data rows in one applyBatch call, then posts two runnables to the UI thread: one
 * dismisses the dialog, the other opens the new contact and finishes. The isPause flag, toggled by
 * onPause and onResume, keeps the dismissal from running while the activity is paused.
 */
package com.android.htccontacts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.htccontacts.ui.EditContactActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.htc.android.pim.eas.EASGalElement;
import com.htc.widget.HtcListView;

import java.util.ArrayList;

public class HtcViewCompanyContactActivity extends HtcViewContactDetail {
    /**
     * Dialog id shared by showDialog in addAndViewContact, onCreateDialog and mDismissRunnable.
     */
    protected final static int DIALOG_SAVING_PROGRESS = 4096;
    private final static int MENU_SAVE_TO_CONTACTS = Menu.FIRST + 2;
    private final static String TAG = "HtcViewCompanyContactActivity";
    /**
     * Key of the parcelable extra read in onCreate when the activity has no parent.
     */
    public static String EXTRA_COMPANY_DIRECTORY_ELEMENT = "EASGalElement";
    private EASGalElement mEASGalElement = null;
    /**
     * Source of every list row, of the default call number and of all values written when saving.
     */
    private HtcContactInfoCompanyDirectory mContactInfo;
    private ContactDetailTabActivity mParent;
    /**
     * Only assigned on the no-parent path in onCreate; written as ACCOUNT_NAME of the inserted raw
     * contact.
     */
    private String mAccountName;
    /**
     * Created when the activity is constructed; createExchangeContact posts the storage-full toast
     * through it from the worker thread.
     */
    protected Handler mHandler = new Handler();
    /**
     * A Thread can be started only once, so this single instance is guarded by a state check in
     * addAndViewContact.
     */
    CreateNewContactThread mSavingThread = new CreateNewContactThread();
    /**
     * Set by onPause, cleared by onResume, read by mDismissRunnable before it dismisses the saving
     * dialog.
     */
    volatile boolean isPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate()...");

        // When hosted as a tab child, the parent's info object is reused; the casts assume the
        // parent and its mInfo have these exact types.
        mParent = (ContactDetailTabActivity)getParent();
        if(mParent != null){
            mContactInfo = (HtcContactInfoCompanyDirectory)mParent.mInfo;
            mEASGalElement = mContactInfo.mElement;
        }else{
            Intent intent = getIntent();
            Parcelable parcle = intent.getParcelableExtra(EXTRA_COMPANY_DIRECTORY_ELEMENT);
            mAccountName = intent.getStringExtra("account_name");
            // A missing extra, or an extra of another type, ends the activity; instanceof is also
            // false for null.
            if(parcle!= null && parcle instanceof EASGalElement){
                mEASGalElement = (EASGalElement)parcle;
            }else{
                finish();
            }
            mContactInfo = new HtcContactInfoCompanyDirectory(mEASGalElement, mAppContext);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume()...");
        // The list and title are rebuilt on every resume, and isPause is cleared so a later
        // dismissal can run.
        if (mContactInfo == null) {
            error("no contact information");
        } else {
        	isPause = false;
            ContactsUtils.updateContactCardTitle(this, mContactInfo, getString(R.string.contact_label_information));
            dataChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mParent = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Only the saving dialog is built here; any other id returns null. Because it is
        // cancelable, back can hide it while the save thread keeps running.
        if (DIALOG_SAVING_PROGRESS == id) {
            ProgressDialog d = new ProgressDialog(this);
            d.setTitle(null);
            d.setMessage(getString(R.string.msg_progress_dialog_msg));
            d.setIndeterminate(true);
            d.setCancelable(true);
            dialog = d;
        }

        return dialog;
    }
    
    /**
     * Rows are added in a fixed order: the add row with no header, then communication rows under a
     * label, then the organization row under an info label. A section's label is added only if it
     * has rows. Example: with only an email set, mSections becomes [add, communication label,
     * email row].
     */
    protected void buildEntries() {
        mSections.clear();

        // One scratch list serves both sections; it is cleared after each copy so no row is added
        // twice.
        final ArrayList<ViewEntry> entries = new ArrayList<ViewEntry>();
        boolean haveCommunicationItem = false;

        buildAddEntry();
        buildPhoneEntry(entries);
        buildSendMessage(entries);
        buildMailAddress(entries);

        haveCommunicationItem = entries.size() > 0;

        if (haveCommunicationItem) {
            mSections.add(newLabelEntry(getString(R.string.htc_listSeparatorCommunication)));
            mSections.addAll(entries);
            entries.clear();
        }

        boolean haveInfoItem = false;
        buildOrganization(entries);

        haveInfoItem = entries.size() > 0;

        if (haveInfoItem) {
            mSections.add(newLabelEntry(getString(R.string.listSeperatorInfoLabel)));
            mSections.addAll(entries);
            entries.clear();
        }
    }

    private void buildAddEntry() {
        ViewEntry entry = new ViewEntry();
        // kind 16 marks the "add contact" entry
        entry.kind = 16;
        entry.text1 = getString(R.string.addContact_description);
        // Goes straight into mSections, so the add row always comes first, ahead of any label.
        entry.leftIconId = com.htc.R.drawable.common_add;
        mSections.add(entry);
    }

    /**
     * One call row per non-empty number, in the order mobile, work, home. All use kind 5, the same
     * kind as the email row.
     */
    private void buildPhoneEntry(ArrayList<ViewEntry> out) {
        if (!TextUtils.isEmpty(mContactInfo.mMobilePhone)) {
            ViewEntry entry = new ViewEntry();
            entry.leftIconId = com.htc.R.drawable.common_icon_action_mobile;
            entry.text1 = getString(R.string.call);
            entry.text2 = mContactInfo.mMobilePhone;
            entry.kind = 5;
            // Uri.fromParts builds the tel URI from the raw number as its scheme-specific part.
            Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", mContactInfo.mMobilePhone, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            entry.intent = intent;

            out.add(entry);
        }

        if (!TextUtils.isEmpty(mContactInfo.mWorkPhone)) {
            ViewEntry entry = new ViewEntry();
            entry.leftIconId = com.htc.R.drawable.common_icon_action_work;
            entry.text1 = getString(R.string.call);
            entry.text2 = mContactInfo.mWorkPhone;
            entry.kind = 5;
            Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", mContactInfo.mWorkPhone, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            entry.intent = intent;

            out.add(entry);
        }

        if (!TextUtils.isEmpty(mContactInfo.mHomePhone)) {
            ViewEntry entry = new ViewEntry();
            entry.leftIconId = com.htc.R.drawable.common_icon_action_home;
            entry.text1 = getString(R.string.call);
            entry.text2 = mContactInfo.mHomePhone;
            entry.kind = 5;
            Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", mContactInfo.mHomePhone, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            entry.intent = intent;

            out.add(entry);
        }
    }

    /**
     * Only the mobile number gets an SMS row; it is tagged type 1, while the email row uses type
     * 2.
     */
    private void buildSendMessage(ArrayList<ViewEntry> out) {
        if (!TextUtils.isEmpty(mContactInfo.mMobilePhone)) {
            ViewEntry entry = new ViewEntry();
            entry.leftIconId = com.htc.R.drawable.common_icon_action_sms;
            entry.text1 = getString(R.string.menu_sendMessage);
            entry.text2 = mContactInfo.mMobilePhone;
            entry.kind = 4;
            entry.intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", mContactInfo.mMobilePhone, null));
            entry.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            entry.type = 1;
            out.add(entry);
        }
    }

    /**
     * The label is the platform's localized work-email type label, because directory addresses are
     * saved as TYPE_WORK.
     */
    private void buildMailAddress(ArrayList<ViewEntry> out) {
        if (!TextUtils.isEmpty(mContactInfo.mEmailAddress)) {
            ViewEntry entry = new ViewEntry();
            entry.leftIconId = com.htc.R.drawable.common_icon_action_email;
            entry.text1 = ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(),
                    ContactsContract.CommonDataKinds.Email.TYPE_WORK, null).toString();
            entry.text2 = mContactInfo.mEmailAddress;
            entry.kind = 5;
            Intent intent = ContactsUtils.getIntentSendEmail(mContactInfo.mEmailAddress);
            entry.intent = intent;
            entry.type = 2;
            out.add(entry);
        }
    }

    /**
     * text2 is the company, a space, then the title. Example: "Acme" and "Engineer" give "Acme
     * Engineer", and a null title gives "Acme " with the space kept. The row is marked disabled
     * and has no intent.
     */
    private void buildOrganization(ArrayList<ViewEntry> out) {
        if (!TextUtils.isEmpty(mContactInfo.mCompany)) {
            ViewEntry organzationEntry = new ViewEntry();
            organzationEntry.text1 = ContactsContract.CommonDataKinds.Organization.getTypeLabel(getResources(), ContactsContract.CommonDataKinds.Organization.TYPE_WORK, null).toString();

            StringBuilder b = new StringBuilder();
            b.append(mContactInfo.mCompany);
            b.append(" ");

            if(mContactInfo.mTitle != null){
                b.append(mContactInfo.mTitle);
            }
            organzationEntry.text2 = b.toString();
            organzationEntry.kind = 20;
            organzationEntry.enabled = false;
            organzationEntry.type = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
            out.add(organzationEntry);
        }
    }

    /**
     * Same title update that onResume performs.
     */
    protected void refreshTitle(){
        ContactsUtils.updateContactCardTitle(this, mContactInfo, getString(R.string.contact_label_information));
    }

    protected void clearUI(){

    }
    @Override
    public void onListItemClick(HtcListView l, View v, int position, long id) {
        // The list position is mapped to its entry via ViewAdapter.getEntry. The kind 16 row
        // starts the save; other rows launch their intent, and rows without one, such as the
        // organization row, do nothing.
        ViewEntry entry = ViewAdapter.getEntry(mSections, position);
        if(entry != null){
            if(entry.kind == 16) {
                addAndViewContact();
            }else{
                Intent intent = entry.intent;
                if (intent != null) {
                    this.startActivity(intent);
                }
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                // The call key dials the default number only when position 0 is selected; every
                // other case falls through to the superclass.
                final int selection = getSelectedItemPosition();
                if (selection == 0) {
                    callDefaultNumber();
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected Intent getEditIntent(){
        // No edit intent is supplied for a directory entry.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass still populates the menu, but its return value is ignored so the menu
        // always shows.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        switch (item.getItemId())
        {
            case MENU_SAVE_TO_CONTACTS:
                bRet = true;
                break;
            default:
                bRet = super.onOptionsItemSelected(item);                
                break;
        }
        return bRet;
    }
    /**
     * Opens the editor in insert mode, prefilled with the three phones, the company and the title;
     * names and email are not passed.
     */
    private void launchEditor() {
        Intent i = new Intent(this,EditContactActivity.class);
        i.setAction(Intent.ACTION_INSERT);
        i.setData(ContactsContract.Contacts.CONTENT_URI);
        i.putExtra("CONTACT_TYPE", 1);
        i.putExtra("EXTRA_INSERT_MOBILE_PHONE", mContactInfo.mMobilePhone);
        i.putExtra("EXTRA_INSERT_WORK_PHONE", mContactInfo.mWorkPhone);
        i.putExtra("EXTRA_INSERT_HONE_PHONE", mContactInfo.mHomePhone);
        i.putExtra("EXTRA_INSERT_COMPANY", mContactInfo.mCompany);
        i.putExtra("EXTRA_INSERT_TITLE", mContactInfo.mTitle);
        startActivity(i);

    }
    /**
     * The dialog is shown on every tap, but the thread starts only while its state is NEW, so
     * repeated taps start no second save.
     */
    private void addAndViewContact(){
        showDialog(DIALOG_SAVING_PROGRESS);
        if (mSavingThread.getState() == Thread.State.NEW) {
            mSavingThread.start();
        }
    }


    /**
     * Runs on the UI thread once saving ends. Any id above 0 counts as success and opens that
     * contact; 0 or -1 opens nothing.
     */
    class RunnableAfterSave implements Runnable {
        boolean mSuccess;
        long contactId = 0;
        public RunnableAfterSave(long ContactId) {
            contactId = ContactId;
            if(contactId > 0)
                mSuccess = true;
            else
                mSuccess = false;
        }

        @Override
        public void run() {
            if (mSuccess){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
                HtcViewCompanyContactActivity.this.startActivity(intent);
            }
            
            // The activity closes whether or not the save succeeded.
            finish();
        }
    }

    /**
     * Runs the save off the UI thread, then reports back through runOnUiThread.
     */
    class CreateNewContactThread extends Thread {
        public CreateNewContactThread() {
        }

        public void run() {
            // The value returned is the new raw contact's id, taken from the first batch result,
            // or 0 or -1 on failure.
            long rawcontactId = createExchangeContact(HtcViewCompanyContactActivity.this, mHandler, true);
            Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawcontactId);
            // Maps the raw contact to its aggregate contact. The lookup URI ends in the contact
            // id, which parseId reads; a null result turns into -1.
            Uri contactLookupUri = ContactsContract.RawContacts.getContactLookupUri(getContentResolver(), rawContactUri);
            long id = contactLookupUri != null ? ContentUris.parseId(contactLookupUri) : -1;
            // Both runnables are posted from the same thread in this order, so the dialog is
            // dismissed before the contact view opens and the activity finishes.
            runOnUiThread(mDismissRunnable);
            RunnableAfterSave mRunnerAfterSave = new RunnableAfterSave(id);
            runOnUiThread(mRunnerAfterSave);
        }
    }
    Runnable mDismissRunnable = new Runnable() {
        public void run() {
        	// Skipped while finishing or paused; after a pause the next onResume clears isPause,
        	// but this runnable has already run.
        	if(!isFinishing() && !isPause)
                dismissDialog(DIALOG_SAVING_PROGRESS);
        }
    };

    /**
     * Returns the saved raw contact id, or -1 if a SQLite exception escapes. SQLiteFullException
     * is caught before its superclass SQLiteException, so only full storage shows a toast. Disk
     * I/O and other SQLite errors are just logged. The sync service is started only when an id
     * above 0 came back and syncImmediately is true.
     */
    private long createExchangeContact(final Context context, Handler uiHandler, boolean syncImmediately) {
        long contactId = -1;
        try {
            contactId = createNewContactFromCompanyDirectory();
        } catch (SQLiteFullException e) {
            Runnable r = new Runnable() {
                public void run() {
                    // the storage-full message
                    Toast.makeText(context, R.string.contactSavedErrorToast, Toast.LENGTH_LONG).show();
                }
            };
            // The toast is posted to the handler's UI thread, since this runs on the worker
            // thread; without an Activity context it is not shown at all.
            if (uiHandler != null && context instanceof Activity) {
                uiHandler.post(r);
            }
        } catch (SQLiteDiskIOException e) {
            Log.e(TAG, e.toString());
        } catch (SQLiteException e) {
            Log.e(TAG, e.toString());
        }
        if (contactId > 0 && syncImmediately) {
            syncImmediately(context);
        }
        return contactId;
    }

    private void syncImmediately(Context context) {
        // Asks the service bound to this action to sync contacts, so the new entry is pushed to
        // the account.
        Intent intent = new Intent("com.htc.android.eas.syncContacts");
        context.startService(intent);
    }

    /**
     * Builds one batch with the raw contact insert at index 0 and data inserts after it. Every
     * data row gets RAW_CONTACT_ID through a back reference to index 0, so all rows attach to the
     * contact created in the same batch. A field is written only if TextUtils.isGraphic finds a
     * visible character. Example: a mobile number of "  " is skipped.
     */
    private long createNewContactFromCompanyDirectory(){
    	long contactId = 0;
    	ContentResolver cr = getContentResolver();
    	ContentValues cv = new ContentValues();
    	String displayName = mContactInfo.mDisplayName;
    	String firstName = mContactInfo.mFirstName;
    	String lastName = mContactInfo.mLastName;
    	String mobilePhone = mContactInfo.mMobilePhone;
    	String workPhone = mContactInfo.mWorkPhone;
    	String homePhone = mContactInfo.mHomePhone;
    	String email = mContactInfo.mEmailAddress;
    	String company = mContactInfo.mCompany;
    	String title = mContactInfo.mTitle;
    	
    	ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
    	ContentProviderOperation op = null;
		// Index of the raw contact insert in operationList; the back references below rely on it
		// being 0.
		int operationCountsIdx = 0;
		ContentProviderOperation.Builder uriBuilder = null;
		// cv is reused for every row and cleared before each one, so values from one row never
		// carry into the next.
		cv.clear();

		// ------ Inserts a raw contact for our new contact
		uriBuilder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		// Ties the raw contact to the account name from the intent and this account type.
		cv.put(ContactsContract.RawContacts.ACCOUNT_NAME, mAccountName);
		cv.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.htc.android.mail.eas");
		uriBuilder.withValues(cv);
		op = uriBuilder.build();
		operationList.add(op);

		// ------ Inserts the name row for the raw contact previously inserted
		cv.clear();
		uriBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        // The name row is always inserted; if no name field passes the check, it carries only the
        // MIMETYPE.
        if (displayName != null  && TextUtils.isGraphic(displayName)) {
        	cv.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
        }
		if (firstName != null && TextUtils.isGraphic(firstName)) {
        	cv.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
     	}
		if (lastName != null && TextUtils.isGraphic(lastName)) {
        	cv.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
     	}
     	cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        uriBuilder.withValues(cv);
        // The raw contact id is filled in from the result of operation 0 when the batch runs.
        uriBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, operationCountsIdx);
        op = uriBuilder.build();
        operationList.add(op);	
      
      //add mobile phone number
        String address = mobilePhone;
        if (!TextUtils.isEmpty(address) && TextUtils.isGraphic(address)) {
            cv.clear();
            // DATA1 holds the number and DATA2 its Phone type, here mobile; the home and work rows
            // below differ only in type.
            cv.put(ContactsContract.Data.DATA1, address);
            cv.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);;
            uriBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            uriBuilder.withValues(cv);
            uriBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, operationCountsIdx);
            op = uriBuilder.build();
            operationList.add(op);
        }
        
        //add home phone number
        address = homePhone;
        if (!TextUtils.isEmpty(address) && TextUtils.isGraphic(address)) {
            cv.clear();
            cv.put(ContactsContract.Data.DATA1, address);
            cv.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
            cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);;
            uriBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            uriBuilder.withValues(cv);
            uriBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, operationCountsIdx);
            op = uriBuilder.build();
            operationList.add(op);
        }
        
        //add work phone number
        address = workPhone;
        if (!TextUtils.isEmpty(address) && TextUtils.isGraphic(address)) {
            cv.clear();
            cv.put(ContactsContract.Data.DATA1, address);
            cv.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);;
            uriBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            uriBuilder.withValues(cv);
            uriBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, operationCountsIdx);
            op = uriBuilder.build();
            operationList.add(op);
        }
        
        //add storage -- email address
        address = email;
        if (!TextUtils.isEmpty(address) && TextUtils.isGraphic(address)) {
            cv.clear();
            cv.put(ContactsContract.Data.DATA1, address);
            // Email is always stored as a work address, matching the label in buildMailAddress.
            cv.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            uriBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            uriBuilder.withValues(cv);
            uriBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, operationCountsIdx);
            op = uriBuilder.build();
            operationList.add(op);
        }
        
        //add organization
        if ((!TextUtils.isEmpty(company) && TextUtils.isGraphic(company))) {
            cv.clear();
            // DATA holds the company and DATA4 the title; the title is written even when null, but
            // only if a company passes the check.
            cv.put(ContactsContract.CommonDataKinds.Organization.DATA, company);
            cv.put(ContactsContract.CommonDataKinds.Organization.DATA4, title);
            cv.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
            cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            uriBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            uriBuilder.withValues(cv);
        uriBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, operationCountsIdx);
            op = uriBuilder.build();
            operationList.add(op);
        }

        ContentProviderResult[] mResult = null;
        try {
        	// All operations go to the provider in one applyBatch call. The first result's URI
        	// ends in the new raw contact's id. Remote and operation errors are logged and 0 is
        	// returned; SQLite exceptions are not caught here and reach createExchangeContact.
        	mResult = cr.applyBatch(ContactsContract.AUTHORITY, operationList);
        	if(mResult != null) {
        		if(mResult[0] != null) {
        			contactId = ContentUris.parseId(mResult[0].uri);
        		}
        	}
        } catch (RemoteException e) {
            Log.e(TAG, "InsertColleageToContactTask: ", e);

        } catch (OperationApplicationException e) {
            Log.e(TAG, "InsertColleageToContactTask: ", e);
        }
     	
    	return contactId;
    }

    /**
     * Returns true only when a non-empty default number was found and a call intent was started.
     */
    @Override
    protected boolean callDefaultNumber() {
        boolean bRet = false;
        String number = null;
        number = mContactInfo.getDefaultPhoneNumber();

        if (!TextUtils.isEmpty(number)) {
            Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", number, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            bRet = true;
        }

        return bRet;
    }
    /**
     * Rebuilds the rows, creates the adapter once and later only swaps its sections, then rebinds
     * the adapter and invalidates the list so the new rows are drawn.
     */
    @Override
    protected void dataChanged(){
        buildEntries();
        if(mAdapter == null){
            mAdapter = new ViewAdapter(mAppContext, mSections);
        } else {
            mAdapter.setSections(mSections);
        }
        setListAdapter(mAdapter);
        getListView().invalidate();
    }
}
