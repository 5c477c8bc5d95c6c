package com.android.htccontacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.htccontacts.app.BaseActivity;
import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.ContactsSource.EditType;
import com.android.htccontacts.model.EntityDelta;
import com.android.htccontacts.model.EntityDelta.ValuesDelta;
import com.android.htccontacts.model.Sources;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.WeakAsyncTask;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.Title1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shared state: mSaveTarget picks phone or mail throughout, mSelectionDatas and mSelectionShowList
 * are parallel arrays built together in createLists, and mSelectedIndex indexes both once the user
 * picks a slot (-1 before that).
 */
public class SaveNumberToExistContactActivity extends BaseActivity {

    private String TAG = "SaveNumberToExistContactActivity";
    private static final boolean isDebug = true;
    /**
     * mPhoneNumber and mMailAddress first hold the intent's value; at save time they are
     * overwritten with the trimmed text of mNumberText, which is what gets written.
     */
    String mPhoneNumber;
    String mMailAddress;
    String mCustomerLabel;
    String mName;

    final int FLAGS_PHONE = InputType.TYPE_CLASS_PHONE;
    final int FLAGS_EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    /**
     * Set by assignEntity from the entity's _ID; inserts go into this raw contact's data
     * directory.
     */
    long mRawContactId;

    /**
     * Overwritten in onCreate and then by the "isSim" intent extra, so this initial value is never
     * what the save paths see.
     */
    boolean isSIM = true;
    String mAccountType;

    /**
     * Contact URI from the intent data; its last path segment is parsed as the contact id both by
     * LaunchRawContactTask and by the broadcast in doSaveAction.
     */
    Uri mUri;
    EditText mNumberText;
    TextView mInfoText;
    Button mNumberButton;
    Intent mIntent;
    Cursor mCursor;
    /**
     * Computed per list build in createContactsDataItemList; when true, an inserted row is flagged
     * IS_PRIMARY.
     */
    boolean isNoPrimary;
    /**
     * Collects existing entries placed into typed slots; cleared at the start of every list build.
     */
    ArrayList<ItemData> mItemList = new ArrayList<ItemData>();
    ItemData[] mSelectionDatas = null;
    String[] mSelectionShowList = null;
    int mSelectedIndex = -1;

    /**
     * Index chosen before the latest pick, restored when the custom-label dialog is cancelled so
     * the save falls back to the earlier slot.
     */
    int mPreSelectedIndex = -1;

    String label_0_format = null;
    String label_format = null;
    Dialog mTextDialog;

    int mRecordNumber = 0;

    ContentResolver mResolver;
    /**
     * True once a type is chosen, or from the start for SIM; the text watcher enables OK only when
     * this is set.
     */
    boolean isSetType = false;

    private TextWatcher mContentTextWatcher = new ContentTextWatcher();

    ContactsSource mCurrentContactsSource;
    /**
     * Sentinel meaning "unlimited" in the per-type slot sums; once a sum reaches it, it stays
     * there.
     */
    final int MAX_VALUE = Integer.MAX_VALUE;
    /**
     * Set at the end of createLists; the type button ignores clicks until the lists exist.
     */
    private boolean isReady;
    enum SAVE_ATTRIBUTE {
        PHONE_NUMBER, MAIL, POSTAL
    }

    /**
     * Selection dialog, built lazily on the first click and dropped in onStop, so the next click
     * rebuilds it.
     */
    Dialog mDialog;

    /**
     * The column order here fixes the RC_*Idx constants below; reordering one without the other
     * breaks index lookups.
     */
    protected static final String[] RAWCONTACT_PROJECTION = new String[] {
            RawContacts._ID,
            RawContacts.ACCOUNT_NAME,
            RawContacts.ACCOUNT_TYPE,
            "display_name",
            RawContacts.DELETED,
    };

    protected static final int RC_IDIdx = 0;
    protected static final int RC_ANIdx = 1;
    protected static final int RC_ATIdx = 2;
    protected static final int RC_NMIdx = 3;
    protected static final int RC_DELIdx = 4;
    /**
     * The column order here fixes the DATA_*Idx constants below.
     */
    protected static String[] DATA_PROJECTION = new String[] {
            Phone._ID,
            Phone.TYPE,
            Phone.LABEL,
            Phone.NUMBER,
            Phone.RAW_CONTACT_ID,
    };
    protected static final int DATA_IDIdx = 0;
    protected static final int DATA_TYPEIdx = 1;
    protected static final int DATA_LABELIdx = 2;
    protected static final int DATA_DATAIdx = 3;
    protected static final int DATA_RWIdx = 4;
    SAVE_ATTRIBUTE mSaveTarget = SAVE_ATTRIBUTE.PHONE_NUMBER;
    static final int REQUEST_PICK_JOINT_MEMBER = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared here so the real value comes only from the intent extra read in resolveIntent.
        isSIM = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.htc_save_data_into_contacts);
        mResolver = getContentResolver();
        mNumberText = (EditText) findViewById(R.id.insert_data);
        mNumberText.addTextChangedListener(mContentTextWatcher);
        mInfoText = (TextView) findViewById(R.id.insert_info);
        mNumberButton = (Button) findViewById(R.id.data);
        mNumberButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mCustomerLabel is cleared on each open so a label typed for an earlier custom
                // pick is not saved with a different type.
                if (isReady) {
                    mCustomerLabel = null;
                    if (mDialog == null) {
                        mDialog = createSelectionDialog();
                    }
                    if (mDialog != null) {
                        mDialog.show();
                    }
                }
            }
        });
        HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
        buttonLayout.getButton1View().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doSaveAction();

            }
        });
        // OK starts disabled; it is enabled by the first type pick, by the text watcher, or for
        // SIM in resolveIntent.
        buttonLayout.getButton1View().setEnabled(false);

        buttonLayout.getButton2View().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doRevertAction();

            }
        });

        mIntent = getIntent();
        resolveIntent();
        // resolveIntent may already have called finish (no URI, no value, or mail for SIM); the
        // raw-contact lookup is skipped then.
        if (!isFinishing()) launchSelfActivity();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    
        outState.putParcelable("intent", mIntent);
        outState.putLong("rawContactId", mRawContactId);
        outState.putParcelable("entity", mEntityDelta);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    
        mIntent = (Intent) savedInstanceState.getParcelable("intent");
        mEntityDelta = (EntityDelta) savedInstanceState.getParcelable("entity");
        mRawContactId = savedInstanceState.getLong("rawContactId");
        // If the entity had not loaded before the state was saved, the load that onCreate starts
        // again assigns it.
        if (mEntityDelta != null) {
            assignEntity(mEntityDelta);
        }
    }

    @Override
    public void onStop() {
        if (mTextDialog != null && mTextDialog.isShowing()) {
            mTextDialog.cancel();
        }
        mTextDialog = null;
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
        mDialog = null;
        super.onStop();
    }

    private void doSaveAction() {
        // With no selection list nothing is written, yet the broadcast and RESULT_OK below still
        // run. A SIM record is written whole whatever the slot, so OK, which starts enabled there,
        // saves with the first slot when none is chosen.
        if (mSelectionDatas != null) {
            if (mSelectedIndex < 0 && !isSIM) {
                return;
            }
            // Math.max maps an unset index of -1 to slot 0; the return above lets that case
            // through only for SIM.
            ItemData item = mSelectionDatas[Math.max(mSelectedIndex, 0)];
            if (mSaveTarget == SAVE_ATTRIBUTE.PHONE_NUMBER) {
                savePhoneHandleThrow(item);
            } else if (mSaveTarget == SAVE_ATTRIBUTE.MAIL) {
                saveMailHandleThrow(item);
            }

        }
        try {
            if (!isSIM) {
                // parseId reads the trailing numeric segment of mUri; any failure here is only
                // logged, and the result and finish still follow.
                long contactId = ContentUris.parseId(mUri);
                ContactsUtils.broadcastFavoriteChangeIntent(mAppContext, contactId);
            } else {
                ContactsUtils.broadcastFavoriteSIMContactChangeIntent(mAppContext, 0L);
            }
        } catch (Exception e) {
            Log.e(TAG, "error ", e);
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * A slot counts as new when it has no row id and no value, which is how placeholder slots are
     * built in createContactsDataItemList. For example, an empty "Mobile" slot (id 0, value null)
     * is inserted, while an existing entry with row id 42 updates Data row 42.
     */
    private void savePhone(ItemData item) {
        ContentValues values = new ContentValues();
        boolean isInsert = false;
        if (item.dataId <= 0 && item.value == null) {
            isInsert = true;
        }
        // The saved text is read from the edit field, not from the intent, so user edits are kept.
        mPhoneNumber = mNumberText.getText().toString();
        mPhoneNumber = mPhoneNumber.trim();
        // A SIM record is rewritten whole: name, both numbers and emails are sent back as captured
        // by fillSimData, and only "number" is replaced when the typed text is non-empty. The
        // record number from SOURCE_ID is appended to the phonebook URI.
        if (isSIM) {
            if (mSIMDATA == null || null == mSIMDATA.recordnumber) {
                // no data to save
            } else {
                ContentValues simvalues = new ContentValues();
                simvalues.put("name", mSIMDATA.name);
                simvalues.put("number", mSIMDATA.number);
                simvalues.put("number1", mSIMDATA.number1);
                simvalues.put("emails", mSIMDATA.email);
                if (!TextUtils.isEmpty(mPhoneNumber)) {
                    simvalues.put("number", mPhoneNumber);
                }
                simvalues.put("recordNumber", mSIMDATA.recordnumber);
                Uri simUri = Uri.parse("content://icc/phonebook");
                simUri = Uri.withAppendedPath(simUri, mSIMDATA.recordnumber);

                int counts = mResolver.update(simUri, simvalues, null, null);
                // A count of zero or less means no record was written; the user is told and the
                // activity still finishes in doSaveAction.
                if (counts <= 0) {
                    Toast.makeText(this, R.string.htc_sim_error, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Building the URI from the raw contact's data directory ties the inserted row to
            // mRawContactId without setting RAW_CONTACT_ID explicitly.
            Uri modifyUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                    mRawContactId);
            modifyUri = Uri.withAppendedPath(modifyUri, Contacts.Data.CONTENT_DIRECTORY);
            values.put(Data.DATA1, mPhoneNumber);
            values.put(Phone.TYPE, item.type);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            // Type 0 is the custom phone type; its text comes from the custom-label dialog via
            // mCustomerLabel.
            if (item.type == 0) {
                values.put(Phone.LABEL, mCustomerLabel);
            }

            if (isInsert) { // Insert
                // A new row becomes primary only when no existing entry of this kind is flagged
                // primary.
                if (isNoPrimary) {
                    values.put(Data.IS_PRIMARY, 1);
                }

                Uri result = mResolver.insert(modifyUri, values);
                if (result != null) {
                    Toast.makeText(this, R.string.contactCreatedToast, Toast.LENGTH_SHORT).show();
                }

                // trigger sync UI
                String accountType = mEntityDelta.getValues().getAsString(RawContacts.ACCOUNT_TYPE);
                if (accountType != null && accountType.equals("com.htc.android.mail.eas")) {
                    ContactsUtils.triggerExchangeSyc(this);
                }
            } else { // Update
                // Updates address the single data row by id; the saved toast appears whatever
                // count the update returns.
                modifyUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, item.dataId);
                mResolver.update(modifyUri, values, null, null);
                Toast.makeText(this, R.string.contactSavedToast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same insert/update decision and custom-label rule as savePhone, for email rows. Mail
     * requests for SIM contacts finish in resolveIntent, so this path writes only provider data
     * rows.
     */
    private void saveMail(ItemData item) {
        ContentValues values = new ContentValues();

        boolean isInsert = false;
        if (item.dataId <= 0 && item.value == null) {
            isInsert = true;
        }

        Uri modifyUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, mRawContactId);
        modifyUri = Uri.withAppendedPath(modifyUri, Contacts.Data.CONTENT_DIRECTORY);
        mMailAddress = mNumberText.getText().toString();
        mMailAddress = mMailAddress.trim();
        values.put(Data.DATA1, mMailAddress);
        values.put(Email.TYPE, item.type);
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        if (item.type == 0) {
            values.put(Email.LABEL, mCustomerLabel);
        }
        if (isInsert) { // Insert
            if (isNoPrimary) {
                values.put(Data.IS_PRIMARY, 1);
            }
            Uri result = mResolver.insert(modifyUri, values);
            if (result != null) {
                Toast.makeText(this, R.string.contactCreatedToast, Toast.LENGTH_SHORT).show();
            }
        } else { // Update
            modifyUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, item.dataId);
            mResolver.update(modifyUri, values, null, null);
            Toast.makeText(this, R.string.contactSavedToast, Toast.LENGTH_SHORT).show();
        }
    }

    private void doRevertAction() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void resolveIntent() {
        // The email is read from EXTRA_EMAIL and then from Insert.EMAIL, and the phone from
        // EXTRA_PHONE_NUMBER and then from Insert.PHONE. When both a number and an address are
        // present, the number wins.
        if (mIntent != null) {
            Intent intent = mIntent;

            mUri = intent.getData();

            mMailAddress = intent.getStringExtra(Intent.EXTRA_EMAIL);
            if (mMailAddress == null) {
                mMailAddress = intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL);
            }
            mPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            if (mPhoneNumber == null) {
                mPhoneNumber = intent.getStringExtra(ContactsContract.Intents.Insert.PHONE);
            }

            if (mUri == null) {
                finish();
            } else {
                // A SIM save needs no type choice, so for SIM contacts OK is enabled at once and
                // isSetType starts true.
                isSIM = intent.getBooleanExtra("isSim", false);
                HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
                buttonLayout.getButton1View().setEnabled(isSIM);
                isSetType = isSIM;
                Title1 title = (Title1) findViewById(com.htc.R.id.title_1);
                if (mPhoneNumber != null) {
                    mSaveTarget = SAVE_ATTRIBUTE.PHONE_NUMBER;
                    mNumberText.setText(mPhoneNumber);
                    mInfoText.setText(R.string.number);
                    title.setTitle1(R.string.htc_save_number_title);
                    mNumberText.setInputType(InputType.TYPE_CLASS_PHONE);
                    // Allows the characters of a dialable number; SIM numbers are further capped
                    // at 40 characters.
                    mNumberText.setKeyListener(android.text.method.DialerKeyListener.getInstance());
                    if (isSIM == true) {
                        ContactsUtils.restrainTextViewLength(mNumberText, 40);
                    }

                } else if (mMailAddress != null) {
                    mSaveTarget = SAVE_ATTRIBUTE.MAIL;
                    mNumberText.setText(mMailAddress);
                    mInfoText.setText(R.string.email_view);
                    title.setTitle1(R.string.htc_save_mail_title);
                    mNumberText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    // Only numbers can be written to a SIM record here, so a mail request for a
                    // SIM contact ends the activity.
                    if (isSIM == true) {
                        this.finish();
                    }
                } else {
                    finish();
                }
                // The generic type caption is set here; assignEntity replaces it with a
                // kind-specific hint when the kind has no types.
                TextView labeltitle = (TextView) findViewById(R.id.label);
                labeltitle.setText(R.string.htc_type);

            }
        }
    }
    
    private String getMimeType() {
        // Anything other than PHONE_NUMBER maps to the email mimetype, which the dialog title and
        // hint label rely on.
        return (mSaveTarget == SAVE_ATTRIBUTE.PHONE_NUMBER) ? Phone.CONTENT_ITEM_TYPE
                : Email.CONTENT_ITEM_TYPE;
    }
    
    public void assignEntity(EntityDelta state) {
        // The account type and raw contact id come from the entity's main values, and the inflated
        // source supplies the DataKind limits. mEntityDelta must be set before createLists, which
        // reads entries from it.
        Sources sources = Sources.getInstance(getApplicationContext());
        EntityDelta.ValuesDelta delta = state.getValues();
        String accountType = delta.getAsString(RawContacts.ACCOUNT_TYPE);
        mAccountType = accountType;
        mRawContactId = delta.getAsLong(RawContacts._ID);
        mCurrentContactsSource = sources.getInflatedSource(accountType, 3);

        ContactsSource.DataKind kind = mCurrentContactsSource.getKindForMimetype(getMimeType());
        mEntityDelta = state;
        createLists();

        TextView labeltitle = (TextView) findViewById(R.id.label);
        // A kind with no type list gets numbered slots, so the caption shows a phone or email hint
        // instead of a type heading.
        if (kind == null || kind.typeList == null || kind.typeList.size() == 0) {
            if (mSaveTarget == SAVE_ATTRIBUTE.PHONE_NUMBER) {
                labeltitle.setText(R.string.ghostData_phone);
            } else {
                labeltitle.setText(R.string.ghostData_email);
            }
        } else {
            labeltitle.setText(R.string.htc_type);
        }
    }

    private String getPhoneTypeString(int type) {
        // The label resource for the type is looked up first, then resolved to a string.
        int resId = Phone.getTypeLabelResource(type);
        return getString(resId);
    }

    private String getMailTypeString(int type) {
        // -1 is the type given to items of a kind without a type list; it shows the group title.
        // Otherwise the library's label for the type is used, or null when it returns none.
        String string = null;
        if (type == -1) {
            string = this.getString(R.string.emailLabelsGroup);
        } else {
            final CharSequence label = Email.getTypeLabel(this.getResources(), type, null);
            if (label != null) {
                string = null != label ? label.toString() : null;
            }
        }
        return string;
    }

    private String getPostalTypeString(int type) {
        // Same mapping as getMailTypeString, for postal types.
        String string = null;
        if (type == -1) {
            string = this.getString(R.string.postalLabelsGroup);
        } else {
            final CharSequence label = StructuredPostal.getTypeLabel(this.getResources(), type,
                    null);
            if (label != null) {
                string = (null != label) ? label.toString() : null;
            }
        }
        return string;
    }

    /* Create a list of labels for use in a selection dialog box */
    private ItemData[] createContactsDataItemList(String mimetype, String dataKindTitle,
            LabelPrinter printer) {
        // The slot count first comes from the per-type maxima: a negative specificMax means
        // unlimited and pins the sum at MAX_VALUE, zero hides the type, and a positive value is
        // added. For example, Mobile(1) and Home(2) sum to 3, while Mobile(1), Home(2) and
        // Other(-1) sum to MAX_VALUE.
        mItemList.clear();
        ItemData[] selectionList = null;
        // Existing entries grouped by type, one inner list per type in the order first seen.
        ArrayList<ArrayList<ItemData>> preUsedList = new ArrayList<ArrayList<ItemData>>();
        ContactsSource.DataKind kind = mCurrentContactsSource.getKindForMimetype(mimetype);
        if (kind == null) {
            return selectionList;
        }

        List<EditType> types = kind.typeList;
        int sum = 0;
        if (types != null) {
            for (EditType type : types) {

                int max = MAX_VALUE;
                if (0 > type.specificMax) {
                    max = MAX_VALUE;
                } else if (0 == type.specificMax) {
                    continue;
                } else {
                    max = type.specificMax;
                }
                if (sum == MAX_VALUE) {
                    continue;
                } else {
                    if (max == MAX_VALUE) {
                        sum = max;
                    } else {
                        sum += max;
                    }
                }
            }
        }

        int typeOverallMax = kind.typeOverallMax;
        // Without a type list, the kind's overall max decides the slot count; with one, the
        // per-type sum does.
        int kindMax = types == null ? kind.typeOverallMax : sum;
        final ArrayList<EntityDelta.ValuesDelta> values = mEntityDelta.getMimeEntries(mimetype);
        if (null != values && values.size() > 0) {
            isNoPrimary = true;
            for (EntityDelta.ValuesDelta data : values) {
                // A missing DATA2 counts as type 0. For a kind without types every entry is forced
                // to -1, so all of them fall into a single group.
                int type = data.getAsInteger(Data.DATA2, 0);
                String dataTmp = data.getAsString(Data.DATA1);
                long dataId = data.getAsLong("_id");
                String label = data.getAsString(Data.DATA3);
                int isPrimary = data.getAsInteger(Data.IS_PRIMARY, 0);
                // One entry with IS_PRIMARY set means the kind has a primary; only when none has
                // is a later insert flagged primary.
                if (isPrimary != 0) {
                    isNoPrimary = false;
                }
                type = (null == types) ? -1 : type;
                ItemData item = new ItemData(type, label, dataTmp, dataId);
                insertToPreList(preUsedList, item);
            }
        }

        if (isDebug) {
            Log.v(TAG, "check preList  ----begin");
            Iterator<ArrayList<ItemData>> iterator = preUsedList.iterator();
            while (iterator.hasNext()) {
                ArrayList<ItemData> list = iterator.next();
                Log.v(TAG, "preUsedList:  # " + list + "     " + list.size());
            }
            Log.v(TAG, "check preList  ----end ");
        }

        // An unlimited kind without types offers its existing entries and one empty slot.
        if (kindMax < 0) {
            kindMax = (preUsedList.isEmpty() ? 0 : preUsedList.get(0).size()) + 1;
        }
        // When the summed per-type maxima are finite the array has exactly kindMax slots, which
        // matches the number of slots the typed loop fills; otherwise it counts those slots too: a
        // single one per unlimited type and specificMax per limited type.
        if (kindMax < MAX_VALUE) {
            selectionList = new ItemData[kindMax];
        } else {
            int slots = 0;
            for (EditType type : types) {
                slots += (0 > type.specificMax) ? 1 : type.specificMax;
            }
            selectionList = new ItemData[slots];
        }

        int loopsize = 0;
        // Whatever the unlimited flag, the four branches reduce to kindMax slots when there are no
        // types and one pass per type otherwise.
        boolean isUnlimit = (kindMax == MAX_VALUE || kindMax < 0) ? true : false;
        if (null == types && isUnlimit) {
            loopsize = kindMax;
        } else if (null == types && !isUnlimit) {
            loopsize = kindMax;
        } else if (null != types && isUnlimit) {
            loopsize = types.size();
        } else if (null != types && !isUnlimit) {
            loopsize = types.size();
        }
        String LabelFormat = "%s %d";
        String unlimitLabelFormat = "%s";
        String baselabel = null;
        // Each numbered slot takes the next existing entry from the single group, or else a
        // placeholder labelled "<title> N". For example, title "Phone", kindMax 3 and one existing
        // entry give [that entry, "Phone 2", "Phone 3"].
        if (null == types) {
            // numbered labels: "phone 1, phone 2", "email 1, email 2"
            for (int i = 0; i < loopsize; i++) {
                baselabel = String.format(LabelFormat, dataKindTitle, i + 1);
                boolean hasData = false;
                if (!preUsedList.isEmpty()) {
                    ArrayList<ItemData> daList = preUsedList.get(0);
                    if (daList != null && !daList.isEmpty()) {
                        selectionList[i] = daList.remove(0);
                        hasData = true;
                    }
                }

                if (!hasData) { // preUsed list not contain value
                    selectionList[i] = new ItemData(-1, baselabel, null, 0);
                }

            }
        } else {
            // An unlimited type contributes one empty placeholder with its plain label and takes
            // no existing entries. A limited type gets specificMax slots labelled "Home", "Home
            // 1", "Home 2"…, and each slot takes the next existing entry of that type, relabelled
            // with the type's label.
            ArrayList<ItemData> list = null;
            int index = 0;
            for (EditType type : types) {
                int counts = type.specificMax;
                String label = printer.printLabel(type.rawValue);
                if (0 > counts) { // unlimited type
                    baselabel = String.format(unlimitLabelFormat, label);
                    selectionList[index] = new ItemData(type.rawValue, baselabel,
                            null, 0);
                    index++;
                    continue;
                }
                for (int i = 0; i < counts; i++) { // limited type
                    if (i > 0) {
                        baselabel = String.format(LabelFormat, label, i);
                    } else {
                        baselabel = String.format(unlimitLabelFormat, label);
                    }

                    list = getListFromPreList(preUsedList, type.rawValue);
                    if (list != null) {
                        ItemData item = list.get(0);
                        item.label = label;
                        mItemList.add(item);
                        // Removing the used entry lets the next slot of the same type take the
                        // following entry; an emptied group is skipped by getListFromPreList.
                        list.remove(item);
                        selectionList[index] = item;
                    } else {
                        selectionList[index] = new ItemData(type.rawValue, baselabel, null, 0);
                    }
                    index++;
                }

            }
        }
        return selectionList;
    }

    private void createLists() {
        if (isDebug) {
            Log.v(TAG, "createLists E");
        }
        // The contact-name header shows mName, which the code shown never assigns.
        TextView mContactName = (TextView) findViewById(com.htc.R.id.txt_1x1);
        if (mContactName != null) {
            mContactName.setText(mName);
        }
        // The SIM record is captured before the lists are built because savePhone rewrites it from
        // mSIMDATA.
        if (isSIM) {
            fillSimData();
        }
        if (mSaveTarget == SAVE_ATTRIBUTE.PHONE_NUMBER) {
            mSelectionDatas = createContactsDataItemList(Phone.CONTENT_ITEM_TYPE,
                    getString(R.string.phoneLabelsGroup), new PhoneLabelPrinter());
        } else if (mSaveTarget == SAVE_ATTRIBUTE.MAIL) {
            mSelectionDatas = createContactsDataItemList(Email.CONTENT_ITEM_TYPE,
                    getString(R.string.emailLabelsGroup), new EmailLabelPrinter());
        } else {
            mSelectionDatas = createContactsDataItemList(StructuredPostal.CONTENT_ITEM_TYPE,
                    getString(R.string.emailLabelsGroup), new PostalLabelPrinter());
        }
        // A null list means the account source has no kind for this mimetype, and the activity
        // finishes. isReady is still set below.
        if (mSelectionDatas != null) {
            mSelectionShowList = new String[mSelectionDatas.length];
            int i = 0;
            for (ItemData data : mSelectionDatas) {
                mSelectionShowList[i] = getShowText(data);
                i++;
            }
        } else {
            finish();
        }
        isReady = true;
        if (isDebug) {
            Log.v(TAG, "createLists X");
        }
    }

    /**
     * Maps a type's raw value to its display label, so createContactsDataItemList works the same
     * for phone, email and postal kinds.
     */
    interface LabelPrinter {
        String printLabel(int type);
    }

    class PhoneLabelPrinter implements LabelPrinter {

        @Override
        public String printLabel(int type) {
            return getPhoneTypeString(type);
        }

    }

    class EmailLabelPrinter implements LabelPrinter {

        @Override
        public String printLabel(int type) {
            return getMailTypeString(type);
        }

    }

    class PostalLabelPrinter implements LabelPrinter {

        @Override
        public String printLabel(int type) {
            return getPostalTypeString(type);
        }

    }

    /**
     * An entry joins the first non-empty group whose head has the same type; otherwise it starts a
     * new group at the end. For example, entries of types 2, 1, 2 give [[2, 2], [1]].
     */
    private void insertToPreList(ArrayList<ArrayList<ItemData>> preUsedList, ItemData data) {
        boolean isInsert = false;
        for (ArrayList<ItemData> list : preUsedList) {
            if (list.size() == 0) {
                continue;
            }
            ItemData listItemData = list.get(0);
            if (listItemData.type == data.type) {
                list.add(data);
                isInsert = true;
                break;
            }
        }
        if (!isInsert) {
            ArrayList<ItemData> newlist = new ArrayList<ItemData>();
            newlist.add(data);
            preUsedList.add(newlist);
        }
    }

    /**
     * A placeholder slot has dataId 0 and a null value. Type -1 marks slots of a kind without
     * types.
     */
    private static class ItemData {
        public ItemData(int t, String l, String v, long id) {
            type = t;
            label = l;
            value = v;
            dataId = id;
        }

        public String toString() {
            return "ItemData( " + type + ", " + label + " , " + value + "  , " + dataId + "  )";
        }

        public int type = -1;

        public String label;

        public String value;

        public long dataId;
    }

    private HtcAlertDialog createSelectionDialog() {
        // Without a show list there is no dialog; the caller's null check then makes the type
        // button do nothing.
        String[] mSelection = mSelectionShowList;
        if (mSelection == null) {
            return null;
        }
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        builder.setItems(mSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ItemData item = mSelectionDatas[which];
                // The previous index is kept so that cancelling the custom-label dialog can
                // restore it.
                mPreSelectedIndex = mSelectedIndex;
                mSelectedIndex = which;
                if (isDebug) {
                    Log.v(TAG, "SelectionDialog: onClick:  " + item);
                }
                if (item.type == 0 || item.type == 0) {
                    mTextDialog = createInputCustomDialog(item);
                    mTextDialog.show();

                } else {
                    String label = getShowText(item);
                    mNumberButton.setText(label);
                }

                // Only the first pick enables OK; afterwards the text watcher toggles it as the
                // field empties or fills.
                if (!isSetType) {
                    enableOkButton();
                    isSetType = true;
                }

            }
        });
        ContactsSource.DataKind kind = mCurrentContactsSource.getKindForMimetype(getMimeType());

        // The title follows the same rule as the hint label in assignEntity.
        if (kind.typeList == null || kind.typeList.size() == 0) {
            if (mSaveTarget == SAVE_ATTRIBUTE.PHONE_NUMBER) {
                builder.setTitle(R.string.ghostData_phone);
            } else {
                builder.setTitle(R.string.ghostData_email);
            }
        } else {
            builder.setTitle(R.string.htc_type);
        }
        return builder.create();
    }

    private String getShowText(ItemData data) {
        // Produces "label: value", trimming each part and leaving out a null one. For example,
        // label "Home" and value " 555 " give "Home: 555", and an empty Home slot gives "Home:".
        StringBuffer buf = new StringBuffer();
        if (data.label != null) {
            String label = data.label.trim();
            buf.append(label + ":");
        }
        if (data.value != null) {
            buf.append(' ');
            String text = data.value.toString().trim();
            buf.append(text);
        }
        return buf.toString();
    }

    private ArrayList<ItemData> getListFromPreList(ArrayList<ArrayList<ItemData>> preUsedList,
            int type) {
        // Returns the first non-empty group whose head has the given type, or null when none
        // matches.
        ArrayList<ItemData> result = null;
        for (ArrayList<ItemData> list : preUsedList) {
            if (list.size() == 0) {
                continue;
            }
            ItemData listItemData = list.get(0);
            if (listItemData.type == type) {
                result = list;
                break;
            }
        }
        return result;
    }

    private HtcAlertDialog createInputCustomDialog(final ItemData data) {
        final EditText label = new EditText(this);
        label.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS));
        label.requestFocus();
        HtcAlertDialog d = new HtcAlertDialog.Builder(this).setView(label)
                .setTitle(R.string.customLabelPickerTitle)
                .setPositiveButton(R.string.okButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed label is what savePhone or saveMail stores for a custom-type
                        // slot; the button shows "label:  value", or just "label:  " for an empty
                        // slot.
                        mCustomerLabel = label.getText().toString();
                        String text = "";
                        if (data.value == null) {
                            text = mCustomerLabel + ":" + "  ";
                        } else {
                            text = mCustomerLabel + ":" + "  " + data.value;
                        }
                        mNumberButton.setText(text);

                    }
                })
                .setNegativeButton(R.string.cancelButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling puts back the previously chosen slot, so OK saves into that
                        // one instead of the custom slot.
                        mSelectedIndex = mPreSelectedIndex;
                    }
                }).create();

        return d;
    }

    private void enableOkButton() {
        HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
        buttonLayout.getButton1View().setEnabled(true);
    }

    private void disableOkButton() {
        HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
        buttonLayout.getButton1View().setEnabled(false);
    }

    /**
     * A full database is reported through ContactsUtils; doSaveAction then still broadcasts, sets
     * RESULT_OK and finishes. Other exceptions are not caught here.
     */
    public void savePhoneHandleThrow(ItemData item) {
        try {
            savePhone(item);
        } catch (SQLiteFullException e) {
            ContactsUtils.handleSQLiteFullException(this, e);
            return;
        }
    }

    public void saveMailHandleThrow(ItemData item) {
        try {
            saveMail(item);
        } catch (SQLiteFullException e) {
            ContactsUtils.handleSQLiteFullException(this, e);
            return;
        }
    }

    /**
     * Compares the text length before and after each edit. Going from non-empty to empty disables
     * OK, and going from empty to non-empty enables it, but only once a type is set. Replacing
     * "12345" with "6" (5 to 1) changes nothing.
     */
    private class ContentTextWatcher implements TextWatcher {
        int beforeLen = 0;
        int currentLen = 0;

        @Override
        public void afterTextChanged(Editable s) {
            if (currentLen == 0 && beforeLen > 0) {
                SaveNumberToExistContactActivity.this.disableOkButton();
            } else if (currentLen > 0 && beforeLen == 0 && isSetType) {
                SaveNumberToExistContactActivity.this.enableOkButton();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence buffer, int start, int olen, int nlen) {
            beforeLen = buffer.length();
        }

        @Override
        public void onTextChanged(CharSequence buffer, int start, int olen, int nlen) {
            currentLen = buffer.length();
        }
    }

    private void launchSelfActivity() {

        // The launching intent is passed in; its data URI names the contact whose raw contacts are
        // counted.
        LaunchRawContactTask task = new LaunchRawContactTask(this);
        task.execute(new Intent[] {
            getIntent()
        });

    }

    /**
     * Runs off the UI thread. More than one live raw contact starts the joint-member picker,
     * exactly one loads that raw contact, and zero or a null cursor ends the activity.
     */
    static private class LaunchRawContactTask extends
            WeakAsyncTask<Intent, Void, Void, SaveNumberToExistContactActivity> {
        String[] projection = {
            "_id"
        };

        public LaunchRawContactTask(SaveNumberToExistContactActivity target) {
            super(target);
        }

        @Override
        protected Void doInBackground(SaveNumberToExistContactActivity target, Intent... params) {
            ContentResolver resolver = target.getContentResolver();
            Intent intent = params[0];
            Uri uri = intent.getData();
            long contactId = ContentUris.parseId(uri);
            uri = RawContacts.CONTENT_URI;
            // The contact id is a parsed long, and only raw contacts with DELETED = 0 are counted.
            String selection = RawContacts.CONTACT_ID + " = " + contactId + " AND "
                    + RawContacts.DELETED + " = 0 ";
            Cursor cursor = resolver.query(uri, projection, selection, null, null);
            int counts = -1;
            if (cursor != null) {
                counts = cursor.getCount();
            }
            Log.v("LaunchRawContactTask", "doInBackground counts: " + counts);
            if (counts > 1) {
                Intent requestIntent = new Intent("com.android.htccontacts.ACTION_PICK_JOINT_MEMBERS");
                requestIntent.setData(intent.getData());
                target.startActivityForResult(requestIntent, REQUEST_PICK_JOINT_MEMBER);
            } else if (counts == 1) {
                if (cursor.moveToFirst()) {
                    long rawContactId = cursor.getLong(0);
                    target.loadRawContact(rawContactId);
                }
            } else {
                target.finish();
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

    }

    public void loadRawContact(long rawContactId) {
        LoadRawContactTask loasTask = new LoadRawContactTask(this);
        loasTask.execute(new Long[] {
            rawContactId
        });

    }

    /**
     * Loads one raw contact, with all its data rows, into an EntityDelta off the UI thread, then
     * hands it to the activity in onPostExecute.
     */
    private static class LoadRawContactTask extends
            WeakAsyncTask<Long, Void, EntityDelta, SaveNumberToExistContactActivity> {

        public LoadRawContactTask(SaveNumberToExistContactActivity target) {
            super(target);
        }

        @Override
        protected EntityDelta doInBackground(SaveNumberToExistContactActivity target,
                Long... params) {
            Context context = target;
            Long rawContactId = params[0];
            ContentResolver resolver = context.getContentResolver();
            String selection = RawContacts._ID + " = " + rawContactId;
            EntityDelta delta = fromQuery(resolver, selection, null, null);
            return delta;
        }

        /**
         * Only the first entity the query returns is used. The iterator is closed in finally even
         * if building the delta throws.
         */
        EntityDelta fromQuery(ContentResolver resolver, String selection, String[] selectionArgs,
                String sortOrder) {
            EntityIterator iterator = RawContacts.newEntityIterator(resolver.query(
                    RawContactsEntity.CONTENT_URI, null, selection, selectionArgs, sortOrder));
            EntityDelta entity = null;
            Entity before = null;
            try {
                if (iterator.hasNext()) {
                    before = iterator.next();
                    entity = EntityDelta.fromBefore(before);
                }
            } finally {
                iterator.close();
            }
            return entity;
        }

        @Override
        protected void onPostExecute(SaveNumberToExistContactActivity target, EntityDelta result) {
            // A missing raw contact ends the activity; an activity that is already finishing does
            // not rebuild its lists.
            if (result == null) {
                target.finish();
            } else if (!target.isFinishing()) {
                target.assignEntity(result);
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_PICK_JOINT_MEMBER == requestCode) {
            if (!isFinishing()) {
                // Cancelling the picker ends the activity. On success the picked URI's last
                // segment is the raw contact id to load. A non-cancel result without a URI loads
                // nothing, so the lists stay unbuilt.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    long rawContactId = ContentUris.parseId(uri);
                    loadRawContact(rawContactId);
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void fillSimData() {
        // Keeps the first two non-null numbers in entry order as number and number1. For example,
        // numbers [null, A, B, C] give number A and number1 B.
        ArrayList<ValuesDelta> phoneList = mEntityDelta.getMimeEntries(Phone.CONTENT_ITEM_TYPE);
        mSIMDATA = new SIMDATA();
        int size = 0;
        if (phoneList != null) {
            size = phoneList.size();
        }
        int counts = 0;
        if (phoneList != null) {
            for (int i = 0; i < size; i++) {
                ValuesDelta delta = phoneList.get(i);
                String number = null;
                if (delta != null) {
                    number = delta.getAsString(Phone.NUMBER);
                }
                if (counts == 0) {
                    if (number != null) {
                        mSIMDATA.number = number;
                        counts++;
                    }
                } else if (counts == 1) {
                    if (number != null) {
                        mSIMDATA.number1 = number;
                        counts++;
                    }
                }
            }
        }

        ArrayList<ValuesDelta> mailList = mEntityDelta.getMimeEntries(Email.CONTENT_ITEM_TYPE);
        if (mailList != null && mailList.size() > 0) {
            ValuesDelta delta = mailList.get(0);
            if (delta != null) {
                // The first email and the first display name are kept, each as an empty string
                // when its value is null.
                mSIMDATA.email = delta.getAsString(Email.DATA) != null ? delta
                        .getAsString(Email.DATA)
                        : "";
            }
        }
        ArrayList<ValuesDelta> nameList = mEntityDelta
                .getMimeEntries(StructuredName.CONTENT_ITEM_TYPE);
        if (nameList != null && nameList.size() > 0) {
            ValuesDelta delta = nameList.get(0);
            if (delta != null) {
                mSIMDATA.name = delta.getAsString(StructuredName.DISPLAY_NAME) != null ? delta
                        .getAsString(StructuredName.DISPLAY_NAME) : "";
            }
        }

        final ValuesDelta main = mEntityDelta.getValues();
        // The raw contact's SOURCE_ID is taken as the SIM record number that savePhone appends to
        // the phonebook URI.
        String recordnumber = main.getAsString(RawContacts.SOURCE_ID);
        mSIMDATA.recordnumber = recordnumber;
        if (isDebug) {
            Log.v(TAG, "main.getAsString(Contacts.DISPLAY_NAME):   "
                    + main.getAsString(Contacts.DISPLAY_NAME));
        }
    }

    /**
     * Filled by fillSimData for SIM contacts and read by savePhone; null until then.
     */
    private SIMDATA mSIMDATA;
    /**
     * Set by assignEntity or restored from instance state; createLists, fillSimData and savePhone
     * read entries and account values from it.
     */
    EntityDelta mEntityDelta;

    /**
     * Text fields default to empty strings so unset parts are written back as empty. A null record
     * number makes savePhone skip the SIM write.
     */
    private static class SIMDATA {
        public String name = "";
        public String number = "";
        public String number1 = "";
        public String email = "";
        public String recordnumber;
    }


};
