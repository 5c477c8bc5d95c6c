/*
 * Shows one contact's details as a checklist so the user can pick which fields go into a vCard. It
 * then either hands that vCard to a messaging, mail or Bluetooth activity, or returns it to the
 * caller as the activity result. onCreate probes which sender activities are installed, picks a
 * mode from the intent action and starts a worker thread that loads the contact. When loading
 * finishes, the worker posts a message to mHandler, which rebuilds the row list on the UI thread
 * through dataChanged and buildEntries. The entry builders turn raw-contact entities into
 * ViewEntry rows that ViewAdapter draws. doSend composes the vCard from the ids of the checked
 * rows and then launches the sender or sets the result.
 */
package com.android.htccontacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Message;
import android.pim.vcard.VCardComposer;
import android.pim.vcard.VCardConfig;
import android.pim.vcard.VCardUtils;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.provider.HtcContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.link.ContactLinkActivity;
import com.android.htccontacts.link.pickPhotoAdapter;
import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.EntityModifier;
import com.android.htccontacts.model.Sources;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.LinkUtils;
import com.android.htccontacts.util.SNUtils;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.android.htccontacts.widget.SimpleHtcListItemSeparable;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.HtcSpinner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * State is shared across threads: the worker thread fills mContactInfo through buildAllInfo, and
 * the UI thread reads it in buildEntries and the bind methods. mSections, mPhotoIds and
 * mAccountNames are touched only on the UI thread. mSelectedSendVia indexes both mSendVias and
 * mSendViaNames, so the two must stay in the same order.
 */
public class HtcSendContactActivity extends BaseListActivity {

    private static final String TAG = "HtcSendContactActivity";
    /**
     * These codes are stored in mSendViaValues and copied to mSendVias. startActivityToSendVcard
     * switches on the literal numbers 1 to 5, so the values must not change.
     */
    private static final int APP_SMS = 1;
    private static final int APP_MMS = 2;
    private static final int APP_Mail = 3;
    private static final int APP_Gmail = 4;
    private static final int APP_BlueTooth = 5;
    private Uri mUri;
    /**
     * Starts true, so the first onResume builds the list even if no load message has arrived. The
     * handler sets it true on every change message and clears it only after handling one while in
     * the foreground, so a message that arrives in the background leaves onResume to rebuild.
     */
    private boolean mIsDirty = true;
    /**
     * One-shot guard: the first ENTITY_QUERY_COMPLETED message rebuilds the list and later ones
     * with the same result are ignored.
     */
    private boolean mENTITY_QUERY_COMPLETED = false;
    /**
     * One-shot guard for CONTACT_INFO_COMPLETED. The card title is still refreshed on each such
     * message, but the list is rebuilt only the first time.
     */
    private boolean mCONTACT_INFO_COMPLETED = false;
    private HtcContactInfo mContactInfo;
    /**
     * Ordered rows of the checklist, cleared and refilled by buildEntries. The same list object is
     * handed to ViewAdapter, so adding or removing rows here changes what the adapter shows after
     * notifyDataSetChanged.
     */
    private ArrayList<ViewEntry> mSections = new ArrayList<ViewEntry>();
    private ViewAdapter mAdapter;
    private HtcSpinner mSendVia;
    /**
     * Send-via codes in the same order as mSendViaNames, indexed by mSelectedSendVia. It is built
     * once in onCreate from mSendViaValues.
     */
    private Integer[] mSendVias = null;
    /**
     * Concatenated vCard text. HandlerForStringOutput resets it in onInit and appends each
     * composed entry; doSend and startActivityToSendVcard then put it into intent extras.
     */
    private String mVcard = null;
    private String mFileName = null;
    private String mEXTRA_EMAIL = null;
    private String mEXTRA_PHONE_NUMBER = null;
    private boolean mIsMyContactCard;
    private View mSeparatorHeader;
    /**
     * Holds MODE_SEND_CONTACT or MODE_GET_VCARD, chosen from the intent action in onCreate. It
     * decides whether the send-via row is shown and whether doSend launches a sender or sets a
     * result.
     */
    private int mMode = 0;

    private final int MODE_SEND_CONTACT = 0;
    private final int MODE_GET_VCARD = 1;
    /**
     * Set to true on the worker thread right after buildAllInfo returns.
     */
    private boolean mLoadComplete = false;

    View mSendButton;

    /**
     * Maps a raw contact id to the data row id of that raw contact's non-blank photo. getPhotoId
     * fills it. pickPhoto queries raw contacts by its keys, and setPhotoItemImage looks up the
     * photo id by key.
     */
    private HashMap<Long, Long> mPhotoIds = new HashMap<Long, Long>();
    /**
     * Maps a photo data row id, not a raw contact id, to the account label from
     * LinkUtils.getAccoutType. The photo rows use it to show "<photo label>-<account>".
     */
    private HashMap<Long, String> mAccountNames = new HashMap<Long, String>();

    // Root directory for generated vCard files
    static final String VCARD_ROOT_PATH = "/data/misc/vcard";

    /**
     * The only message code mHandler reacts to; any other what value is ignored.
     */
    private final static int CONTACTS_CHANGED_MESSAGE = 1;

    /**
     * Display names of the available send-via choices, filled in onCreate in probe order (SMS,
     * MMS, mail, APP_Gmail, Bluetooth). The same order fills mSendViaValues, so index i in both
     * vectors names the same choice.
     */
    private Vector<String> mSendViaNames = new Vector<String>();
    private Vector<Integer> mSendViaValues = new Vector<Integer>();
    /**
     * Index of the chosen send-via entry. It starts at 0, the first app found by the probes, and
     * is changed only by the pickSendVia dialog.
     */
    private int mSelectedSendVia = 0;

    /**
     * The photo row, kept outside mSections so AddOrRemovePhotoEntry can take it out for SMS and
     * put it back for the other choices without rebuilding it.
     */
    ViewEntry mPhotoEntry = null;
    /**
     * The send-via row, kept so setSendViaItem can rewrite its text in place after the dialog
     * choice.
     */
    ViewEntry mSendViaEntry = null;

    /**
     * Columns read from the raw-contacts query in pickPhoto. The cursor goes to pickPhotoAdapter,
     * which builds the photo choices from these columns.
     */
    protected static final String[] RAW_RAWCONTACTS_PROJECTION = new String[] {
        "_id",
        "display_name",
        "contact_id",
        "account_name",
        "account_type",
        "deleted",
        "aggregation_mode",
        "photo_id"
    };

    /**
     * Handles the contact-info load results on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the UI thread. msg.obj carries an AsyncResult whose result string names the
            // loading stage that finished. LoadContactInfo posts CONTACT_INFO_COMPLETED here, and
            // the handler also accepts ENTITY_QUERY_COMPLETED. The list is rebuilt only while
            // mIsForegroundActivity is true; otherwise mIsDirty stays true for onResume.
            switch (msg.what) {
            case CONTACTS_CHANGED_MESSAGE:
                Log.d(TAG, "xxxx CONTACTS_CHANGED_MESSAGE mIsForegroundActivity: " + mIsForegroundActivity);
                mIsDirty = true;
                if (mIsForegroundActivity) {
                    // Anything other than a String result, or a null AsyncResult, falls through
                    // without clearing mIsDirty.
                    AsyncResult ar = (AsyncResult) msg.obj;
                    if (null != ar && null != ar.result && (ar.result instanceof String)) {
                        if ("ENTITY_QUERY_COMPLETED".equals(ar.result)
                                && !mENTITY_QUERY_COMPLETED) {
                            dataChanged();
                            mENTITY_QUERY_COMPLETED = true;
                        }
                        // Refresh the card title every time contact info completes
                        if ("CONTACT_INFO_COMPLETED".equals(ar.result)) {
                            ContactsUtils.updateContactCardTitle(HtcSendContactActivity.this, mContactInfo, getString(R.string.contact_label_information));
                            // Each of the two stages rebuilds the list at most once. A stage seen
                            // again only refreshes the title above.
                            if (!mCONTACT_INFO_COMPLETED) {
                                dataChanged();
                                mCONTACT_INFO_COMPLETED = true;
                            }
                        }
                        // Reached only for a String result while in the foreground, even if the
                        // string matched neither stage.
                        mIsDirty = false;
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Consumes the search key so it does nothing on this screen; every other key goes to the base
     * class.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The order matters. The send-via probes fill the parallel vectors before mSendVias is copied
     * from them. mUri, the extras and mContactInfo are read from the intent before the worker
     * thread starts, because the thread uses mContactInfo. The button listeners are attached last,
     * once mMode is known.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()...");
        super.onCreate(savedInstanceState);
         requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.htc_send_contact);

        // Creates the shared vCard directory if needed, then sets mode 0771 (owner and group rwx,
        // others execute only); the -1 arguments leave owner and group unchanged.
        File vcardRootDir = new File(VCARD_ROOT_PATH);
        if (!vcardRootDir.exists()) {
            vcardRootDir.mkdirs();
        }
        FileUtils.setPermissions(VCARD_ROOT_PATH, 0771, -1, -1);

        // At this point mUri has not been read from the intent yet, so the SMS and MMS probes
        // build their check intents with a null data uri and only a MIME type.
        if (isSMSAppExists()) {
            mSendViaNames.add(getString(R.string.send_via_sms));
            mSendViaValues.add(HtcSendContactActivity.APP_SMS);
        }
        else {
            Log.d(TAG, "SMS application is not exists");
        }

        if (isMMSAppExists()) {
            mSendViaNames.add(getString(R.string.send_via_mms));
            mSendViaValues.add(HtcSendContactActivity.APP_MMS);
        }
        else {
            Log.d(TAG, "MMS application is not exists");
        }

        if (isHtcMailAppExists()) {
            mSendViaNames.add(getString(R.string.send_via_mail));
            mSendViaValues.add(HtcSendContactActivity.APP_Mail);
        }
        else {
            Log.d(TAG, "Mail application is not exists");
        }

        if (isGmailAppExists()) {
            mSendViaNames.add(getString(R.string.send_via_gmail));
            mSendViaValues.add(HtcSendContactActivity.APP_Gmail);
        }
        else {
            Log.d(TAG, "Gmail application is not exists");
        }

        if (isBTAppExists()) {
            mSendViaNames.add(getString(R.string.send_via_bluetooth));
            mSendViaValues.add(HtcSendContactActivity.APP_BlueTooth);
        }
        else {
            Log.d(TAG, "Mail application is not exists");
        }

        Intent intent = getIntent();
        // ACTION_GET_VCARD only returns the composed vCard through setResult; any other action
        // sends it through a chosen app.
        if (intent.getAction().equals("com.android.htccontacts.ACTION_GET_VCARD")) {
            // Just return a vCard to the caller.
            mMode = MODE_GET_VCARD;
        }
        else {
            mMode = MODE_SEND_CONTACT;
        }

        // Snapshot of the codes in probe order. Later lookups use mSendVias[mSelectedSendVia], so
        // the names and codes must not be reordered after this line.
        mSendVias = mSendViaValues.toArray(new Integer[1]);

        mSendVia = (HtcSpinner) findViewById(R.id.send_via);
        // The spinner from the layout stays hidden; the choice is made through the send-via row
        // and the pickSendVia dialog.
        mSendVia.setVisibility(View.GONE);

        // Optional recipient hints from the caller, passed on unchanged by
        // startActivityToSendVcard when they are not null.
        mEXTRA_EMAIL = intent.getStringExtra(Intent.EXTRA_EMAIL);
        mEXTRA_PHONE_NUMBER = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        mUri = intent.getData();
        mIsMyContactCard = intent.getBooleanExtra("isMyContactCard", false);
        // Created empty here and filled by buildAllInfo on the worker thread; until then
        // getEntities may give nothing and the builders return empty lists.
        mContactInfo = new HtcContactInfo(mUri, mAppContext);

        // Load the contact info on a background thread
        LoadContactInfo loadContactInfo = new LoadContactInfo();
        // The thread is not joined. Its only link back to the UI is the message posted to
        // mHandler.
        Thread loadContactInfoThread = new Thread(loadContactInfo);
        loadContactInfoThread.start();

        HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout)findViewById(R.id.toolbar);
        mSendButton = buttonLayout.getButton1View();

        // In return-vCard mode the first toolbar button reads OK instead of send, but it still
        // runs doSend.
        if (mMode == MODE_GET_VCARD && mSendButton instanceof TextView) {
            ((TextView)mSendButton).setText(R.string.okButtonText);
        }

        // The send button composes and sends, or returns, the vCard, then finishes the activity.
        mSendButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    doSend();
                }
            }
        );

        View cancelButton = buttonLayout.getButton2View();
        cancelButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            }
        );

        // Removes the list's top border so the separator header sits at the very top.
        getListView().setTopBorderHeight(0);
    }

    /**
     * Composer handler that collects every composed entry as text in mVcard, in addition to any
     * file handler doSend adds.
     */
    public class HandlerForStringOutput implements VCardComposer.OneEntryHandler {

        /**
         * Resets mVcard so a second compose starts from empty text instead of appending to the
         * last vCard.
         */
        public boolean onInit(final Context context) {
            mVcard = "";
            return true;
        }

        /**
         * Appends in the order the composer produces entries. For a single contact this is
         * normally one vCard; with several matching contacts the cards are joined back to back.
         */
        public boolean onEntryCreated(final String vcard) {
            mVcard = mVcard + vcard;
            Log.d(TAG, "vcard:" + vcard);
            return true;
        }

        public void onTerminate() {
            // Do nothing
        }

        @Override
        public void finalize() {
            // Do nothing
        }
    }

    /**
     * Returns true only when the phone is not CDMA and at least one activity answers a
     * LAUNCH_MSG_COMPOSE intent with type text/plain; a CDMA phone type always gives false.
     */
    private boolean isSMSAppExists() {
        boolean returnValue = false;

        // Not offered on CDMA phones
        if (TelephonyManager.getDefault().getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            returnValue = false;
        }
        else {

            if (("1.6".equals("1.6") || "1.6".equals("2.0"))) {

                PackageManager pm = getPackageManager();

                Intent checkIntent = new Intent("android.intent.action.LAUNCH_MSG_COMPOSE");
                checkIntent.setDataAndType(mUri, "text/plain");

                int SMSType = PackageManager.GET_ACTIVITIES;
                List<ResolveInfo> SMSInfo = pm.queryIntentActivities(checkIntent, SMSType);

                if (0 < SMSInfo.size()) {
                    returnValue = true;
                }
            }
        }

        return returnValue;
    }

    /**
     * Returns false when VCardUtils.isSBM() is true. Otherwise it returns true when some activity
     * resolves LAUNCH_MSG_COMPOSE with type text/x-vCard.
     */
    private boolean isMMSAppExists() {
        boolean returnValue = false;

        if(VCardUtils.isSBM()) {
            returnValue = false;
        }
        else {
            PackageManager pm = getPackageManager();

            Intent checkIntent = new Intent("android.intent.action.LAUNCH_MSG_COMPOSE");
            checkIntent.setDataAndType(mUri, "text/x-vCard");

            int MMSType = PackageManager.GET_ACTIVITIES;
            List<ResolveInfo> MMSInfo = pm.queryIntentActivities(checkIntent, MMSType);

            if (MMSInfo.size() > 0) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Checks whether the fixed mail compose component exists. getActivityInfo throws
     * NameNotFoundException when it is missing, which leaves the result false.
     */
    private boolean isHtcMailAppExists() {
        boolean returnValue = false;

        PackageManager pm = getPackageManager();
        ComponentName componentName = new ComponentName("com.htc.android.mail", "com.htc.android.mail.ComposeActivity");

        try {
            pm.getActivityInfo(componentName, PackageManager.GET_ACTIVITIES);
            returnValue = true;
        } catch ( PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        return returnValue;
    }

    private boolean isGmailAppExists() {
        return false;
    }

    /**
     * Same lookup as the mail check, against the platform Bluetooth OPP launcher component; a
     * missing component leaves the result false.
     */
    private boolean isBTAppExists() {
        boolean returnValue = false;

        PackageManager pm = getPackageManager();
        ComponentName componentName = new ComponentName("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity");

        try {
            pm.getActivityInfo(componentName, PackageManager.GET_ACTIVITIES);
            returnValue = true;
        } catch ( PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        return returnValue;
    }

    /**
     * Replaces each character in \ / : " ? < > * | with an underscore and keeps every other
     * character, so the length stays the same. Example: "A/B:C?" becomes "A_B_C_". The input must
     * not be null; both callers pass the display name or the unnamed-contact string.
     */
    private String replaceInvalidFileChars(String in) {

        StringBuffer out = new StringBuffer();

        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            switch (c) {
            case '\\':
            case '/':
            case ':':
            case '"':
            case '?':
            case '<':
            case '>':
            case '*':
            case '|':
                out.append('_');
                break;

            default:
                out.append(c);
                break;
            }
        }

        return out.toString();

    }

    /**
     * Composes the vCard for the checked rows and then hands it on. It builds the selection for
     * the contact, derives the file name, runs the composer with a string handler (plus a file
     * handler for APP_Gmail) and always terminates the composer. Then it either launches the
     * sender or sets the activity result, and finishes in both cases.
     */
    private void doSend() {
        VCardComposer composer = null;
        Log.d(TAG, "mUri: " + mUri);
        // The contact id is the last segment of the data uri. For a uri ending in "/42" the
        // selection becomes "_id=?" with the argument "42".
        String id = mUri.getLastPathSegment();
        String whereClause = "_id=?";
        String[] whereArgs = {id};

        // The owner's own card uses the selection from includeMyContactClause with no arguments in
        // place of the id match.
        if (mIsMyContactCard)
        {
            whereClause = HtcContactsContract.Contacts.includeMyContactClause("");
            whereArgs = null;
        }

        String tmpFilename = null;

        // An unnamed contact still gets a usable file name and "name" extra from the
        // unnamed-contact string.
        if (null == mContactInfo.sDisplayName) {
            tmpFilename = getString(R.string.people_unnamed);
        } else {
            tmpFilename = mContactInfo.sDisplayName;
        }

        tmpFilename = replaceInvalidFileChars(tmpFilename);

        // The literal path matches VCARD_ROOT_PATH. A display name "Ann Lee" gives
        // "/data/misc/vcard/Ann Lee.vcf"; a name "A/B" gives "/data/misc/vcard/A_B.vcf".
        mFileName = "/data/misc/vcard/" + tmpFilename + ".vcf";

        try{

            OutputStream outputStream = null;

            // Only the APP_Gmail choice opens a file stream. If opening fails, the exception is
            // logged, outputStream stays null, and composing continues with just the string
            // handler.
            if (HtcSendContactActivity.APP_Gmail == mSendVias[mSelectedSendVia]) {
                try {
                    outputStream = new FileOutputStream(mFileName);
                    Log.d(TAG, "vCard file is created, filename:" + mFileName);
                } catch (FileNotFoundException ex) {
                    Log.d(TAG, "FileNotFoundException", ex);
                }
            }

            // The ids of the checked rows, from getSelectedColumns, go to the composer together
            // with the default vCard type.
            composer = new VCardComposer(this, getSelectedColumns(), VCardConfig.VCARD_TYPE_DEFAULT);

            if(outputStream != null) {
                // The file handler is added only when the stream opened, so the composer writes
                // the file only in that case.
                composer.addHandler(composer.new HandlerForOutputStream(outputStream));
            }

            // Always added, so mVcard is filled whichever send-via was chosen.
            composer.addHandler(new HandlerForStringOutput());

            // If init fails, only a log line records it and no entries are composed.
            if (!composer.init(whereClause, whereArgs)){
                Log.d(TAG, "VCardComposer init failed!");
            } else {
                int size = composer.getCount();
                Log.d(TAG, "size:" + size);

                // Creates one entry per step until the composer's cursor is past its last row. A
                // failed step stops the loop and keeps whatever text was already collected.
                while (!composer.isAfterLast()) {
                    if (!composer.createOneEntry()) {
                        Log.d(TAG, "VCardComposer createOneEntry failed!");
                        break;
                    }
                }
            }
        }
        finally {
            // The finally block runs even if composing throws, so terminate is always called on a
            // created composer. The file, if one was written, is made readable by others with mode
            // 0664.
            if (null != composer) {
                composer.terminate();
            }
            File myFile = new File(mFileName);
            if (myFile.exists()) {
                FileUtils.setPermissions(mFileName, 0664, -1, -1);
            }
        }

        // Send mode starts the chosen sender. Return mode puts the vCard bytes, text and file uri
        // into the result intent with RESULT_OK. finish() below runs in both cases.
        if (mMode == MODE_SEND_CONTACT) {
            startActivityToSendVcard();
        }
        else {
            Intent intent = new Intent();

            intent.setData(mUri);
            intent.putExtra("name", tmpFilename);
            intent.putExtra("result", mVcard.getBytes());
            intent.putExtra(Intent.EXTRA_TEXT, mVcard);

            if(null != mFileName) {
                Uri uri = Uri.parse("file://" + mFileName);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }

            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Builds and starts the intent for the chosen sender from mVcard, mFileName and the caller's
     * email and phone hints. The action, target component and MIME type depend on
     * mSendVias[mSelectedSendVia]. It expects doSend to have already filled mVcard and mFileName.
     */
    private void startActivityToSendVcard() {
        String tmpFilename = null;

        // Recomputes the same sanitized name as doSend so the "name" extra matches the file name.
        if (null == mContactInfo.sDisplayName) {
            tmpFilename = getString(R.string.people_unnamed);
        } else {
            tmpFilename = mContactInfo.sDisplayName;
        }

        tmpFilename = replaceInvalidFileChars(tmpFilename);

        int sendViaMode = mSelectedSendVia;
        String dataType = "text/plain";

        Intent intent = new Intent();
        intent.setData(mUri);

        intent.putExtra("name", tmpFilename);
        intent.putExtra("result", mVcard.getBytes());

        // doSend sets mFileName before calling this method, so the file uri is attached even for
        // choices that did not write the file.
        if (null != mFileName) {
            // Send VCard as a file
            Uri uri = Uri.parse("file://" + mFileName);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        if (null != mEXTRA_EMAIL)
            intent.putExtra(Intent.EXTRA_EMAIL, mEXTRA_EMAIL);

        if (null != mEXTRA_PHONE_NUMBER)
            intent.putExtra(Intent.EXTRA_PHONE_NUMBER, mEXTRA_PHONE_NUMBER);

        // Cases use the literal codes of APP_SMS to APP_BlueTooth. An unknown code leaves the
        // intent with no action or type and only the data and extras set.
        switch (mSendVias[sendViaMode]) {
            case 1: // SMS
                Log.d(TAG, "Send VCard via SMS");
                intent.setAction("android.intent.action.LAUNCH_MSG_COMPOSE");

                dataType = "text/plain";
                intent.setDataAndType(mUri, dataType); // type : plain text
                break;

            // MMS sends the vCard text as EXTRA_TEXT as well as the byte array; SMS relies on the
            // "result" extra.
            case 2: // MMS
                Log.d(TAG, "Send VCard via MMS");
                intent.setAction("android.intent.action.LAUNCH_MSG_COMPOSE");

                intent.putExtra(Intent.EXTRA_TEXT, mVcard);

                dataType = "text/x-vCard";
                intent.setDataAndType(mUri, dataType); // type : vCard
                break;

            // The mail, APP_Gmail and Bluetooth cases name an explicit component, so ACTION_SEND
            // reaches only that activity and no chooser is shown.
            case 3: // Mail
                Log.d(TAG, "Send VCard via Email");
                intent.setAction(Intent.ACTION_SEND);
                intent.setClassName("com.htc.android.mail", "com.htc.android.mail.ComposeActivity");

                dataType = "text/x-vCard";
                intent.setDataAndType(mUri, dataType); // type : vCard
                break;

            case 4: // Gmail
                Log.d(TAG, "Send VCard via Gmail");
                intent.setAction(Intent.ACTION_SEND);
                intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");

                dataType = "text/x-vCard";
                intent.setDataAndType(mUri, dataType); // type : vCard
                break;

            case 5: // BlueTooth
                Log.d(TAG, "Send VCard via BlueTooth");
                intent.setAction(Intent.ACTION_SEND);
                intent.setClassName("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity");

                // Bluetooth uses the all-lowercase spelling "text/x-vcard", while the messaging
                // and mail cases use "text/x-vCard".
                dataType = "text/x-vcard";
                intent.setDataAndType(mUri, dataType); // type : vCard
                break;

            default:
                break;
        }

        startActivity(intent);
    }

    /**
     * Walks the adapter rows and returns the ids of the checked ones, in list order, for
     * VCardComposer. The photo row is left out whenever SMS is the chosen way. Example: rows
     * send-via (unchecked), name id 5, phone id 9 and photo id 12, all checked, with SMS chosen,
     * give [5, 9].
     */
    private Long[] getSelectedColumns() {
        Vector<Long> arr = new Vector<Long>();

        int num = mAdapter.getCount();

        for (int i = 0; i < num; i++) {

            ViewEntry entry = (ViewEntry) mAdapter.getItem(i);
            // The photo is left out when sending via SMS.
            if (entry.kind != ViewEntry.KIND_PHOTO ||
                HtcSendContactActivity.APP_SMS != mSendVias[mSelectedSendVia]) {

                if (entry.isChecked) {
                    arr.add(entry.id);
                }
            }
        }

        Long[] rtn;
        // With nothing checked, an empty array is returned instead of a null one.
        if (0 == arr.size()) {
            rtn = new Long[0];
        }
        else {
            // The array comes from toArray; the loop then copies the same values index by index.
            rtn = arr.toArray(new Long[1]);

            for (int i = 0; i < arr.size(); i++) {
                rtn[i] = arr.get(i);
            }
        }

        return rtn;
    }

    /**
     * Enables the send button as soon as one row has isChecked true and disables it when none do.
     * ViewEntry.isChecked defaults to true, so rows without a checkbox, such as label rows, count
     * as checked unless a builder clears the flag.
     */
    private void checkAllUnSelectedOrNot() {
        int num = mAdapter.getCount();

        for (int i = 0; i < num; i++) {
            ViewEntry entry = (ViewEntry) mAdapter.getItem(i);
            if (entry.isChecked) {
                mSendButton.setEnabled(true);
                return;
            }
        }
        mSendButton.setEnabled(false);
    }

    /**
     * If a load message was missed while in the background, mIsDirty is still true, and the list
     * and title are rebuilt here before the activity becomes visible.
     */
    protected void onResume() {
        Log.d(TAG, "onResume()...");

        if (null == mContactInfo) {
            Log.d(TAG, "no contact information");
            super.onResume();
            return;
        }

        if (mIsDirty) {
            dataChanged();
            mIsDirty = false;
            ContactsUtils.updateContactCardTitle(this, mContactInfo, getString(R.string.contact_label_information));

        }

        super.onResume();
    }

    /**
     * Drops the adapter and row list and asks the contact info to close its cursors and release
     * itself. Messages that arrive afterwards would find these fields null.
     */
    protected void onDestroy() {

        super.onDestroy();

        if(null != mAdapter) {
            mAdapter = null;
        }

        if(null != mSections) {
            mSections.clear();
            mSections = null;
        }

        if(null != mContactInfo) {
            mContactInfo.closeAllCursors();
            mContactInfo.destroy();
        }
    }

    /**
     * Rebuilds mSections and attaches it to the list. The adapter is created once and afterwards
     * only given the new sections. setListAdapter runs each time because buildEntries detached the
     * adapter from the list.
     */
    private void dataChanged() {
        buildEntries();

        if (null == mAdapter) {
            mAdapter = new ViewAdapter(mAppContext, mSections);
        } else {
            mAdapter.setSections(mSections);
        }

        setListAdapter(mAdapter);
        getListView().invalidate();
    }

    /**
     * Rebuilds the rows in a fixed order: send-via (send mode only), name, phones, emails,
     * addresses, then IM, notes, organizations, nicknames, websites and events, with the photo
     * last. The old header is removed and the adapter detached first, so the fresh separator
     * header can be added while no adapter is attached.
     */
    private void buildEntries() {

        if (mSeparatorHeader != null)
        {
            mList.removeHeaderView(mSeparatorHeader);
        }
        if (mAdapter != null)
        {
            mList.setAdapter(null);
        }

        mSections.clear();

        // The separator is a list header, not an entry in mSections. This is why onListItemClick
        // subtracts one from the clicked position.
        addSeparatorHeader(R.string.htc_listSeparatorSelectContactInfo);

        // The send-via row exists only in send mode. In return mode mSendViaEntry is not rebuilt,
        // and the photo row still follows the current mSelectedSendVia.
        if (mMode != MODE_GET_VCARD) {
            mSendViaEntry = newSendViaEntry(getResources());
            mSections.add(mSendViaEntry);
        }

        // Put information of contact to mSections
        // First : Name
        if (null != mContactInfo.sDisplayName) {
            // Uses the id of the structured-name row that matches the display name, so checking
            // the name row selects that data row for the vCard.
            long contactId = getDisplayNameId();
            ViewEntry nameEntry = newNameEntry(this, mContactInfo.sDisplayName, null, contactId);
            mSections.add(nameEntry);
        }

        // Second : Number
        ArrayList<ViewEntry> entries = buildphoneEntries();
        if (null != entries && !entries.isEmpty()) {

            for (ViewEntry entry : entries) {
                mSections.add(entry);
            }
        }

        // Third : Email
        entries = buildMailEntries();
        if (null != entries && !entries.isEmpty()) {

            for (ViewEntry entry : entries) {
                mSections.add(entry);
            }
        }

        // Fourth : Address
        entries = buildPostalEntries();
        if (null != entries && !entries.isEmpty()) {

            for (ViewEntry entry : entries) {
                mSections.add(entry);
            }
        }

        // Fifth : IM
        entries = buildImEntries();
        // The IM list is built first but appended ahead of the other optional kinds inside the
        // block below. The outer condition only checks whether any of them is non-empty; each list
        // is then appended when it has rows.
        ArrayList<ViewEntry> entries1 = buildNotesEntries();
        ArrayList<ViewEntry> entries2 = buildOrganizationEntries();
        ArrayList<ViewEntry> entries3 = buildNicknameEntries();
        ArrayList<ViewEntry> entries4 = buildWebsiteEntries();
        ArrayList<ViewEntry> entries5 = buildEventEntries();

        // Then : Note, Organization, Nickname, Website, Event
        if ((null != entries1 && !entries1.isEmpty())
                || (null != entries2 && !entries2.isEmpty())
                || (null != entries3 && !entries3.isEmpty())
                || (null != entries4 && !entries4.isEmpty())
                || (null != entries5 && !entries5.isEmpty())
                || (null != entries && !entries.isEmpty())){

            if (null != entries && !entries.isEmpty()) {
                for (ViewEntry entry : entries) {
                    mSections.add(entry);
                }
            }
            if (null != entries1 && !entries1.isEmpty()) {
                for (ViewEntry entry : entries1) {
                    mSections.add(entry);
                }
            }

            if (null != entries2 && !entries2.isEmpty()) {
                for (ViewEntry entry : entries2) {
                    mSections.add(entry);
                }
            }

            if (null != entries3 && !entries3.isEmpty()) {
                for (ViewEntry entry : entries3) {
                    mSections.add(entry);
                }
            }

            if (null != entries4 && !entries4.isEmpty()) {
                for (ViewEntry entry : entries4) {
                    mSections.add(entry);
                }
            }

            if (null != entries5 && !entries5.isEmpty()) {
                for (ViewEntry entry : entries5) {
                    mSections.add(entry);
                }
            }
        }

        // Besides returning the photo id, getPhotoId fills mPhotoIds and mAccountNames. It must
        // run before newPhotoEntry, which reads the account label from mAccountNames.
        long id = getPhotoId();

        // No usable thumbnail and no recorded photos clear the card photo. Otherwise the thumbnail
        // for id is loaded and a new photo row is made; the row is added to the list afterwards by
        // AddOrRemovePhotoEntry.
        if (0 == id && 0 >= mPhotoIds.size()) {
            mContactInfo.bmRawPhoto = null;
            mContactInfo.setThumbnailId(0);
            ContactsUtils.updateContactCardTitle(this, mContactInfo, getString(R.string.contact_label_information));
        } else {
            mContactInfo.bmRawPhoto = HtcContactsContract.ThumbnailsSequence.loadThumbnail(id, null);
            ContactsUtils.updateContactCardTitle(this, mContactInfo, getString(R.string.contact_label_information));

            mPhotoEntry = newPhotoEntry(getResources(), id);
        }

        // Appends the photo row after all data rows unless SMS is the chosen way.
        AddOrRemovePhotoEntry();

        // Just put a empty label to mSections to make it has some sections.
        if (0 == mSections.size()) {
            // A single-space label is non-empty, so newLabelEntry returns a real row and the list
            // never ends up with zero sections.
            mSections.add(newLabelEntry(" "));
        }
    }

    /**
     * Keeps the photo row's presence in line with the chosen way: SMS removes it from mSections,
     * and any other choice appends it at the end if it is missing. With no photo row yet, nothing
     * changes.
     */
    private void AddOrRemovePhotoEntry() {

        if (mPhotoEntry != null) {

            boolean existPhotoEntry = false;
            if (-1 != mSections.indexOf(mPhotoEntry)) {
                existPhotoEntry = true;
            }

            if (APP_SMS == mSendVias[mSelectedSendVia]) {
                if (existPhotoEntry) {
                    mSections.remove(mPhotoEntry);
                }
            } else {
                if (!existPhotoEntry) {
                    mSections.add(mPhotoEntry);
                }
            }
        }
    }

    /**
     * Returns the header text for a data row. A non-zero type is looked up among the kind's edit
     * types and its label resource is used. A missing or zero type falls back to the free-text
     * label column, which may be null. Phone.TYPE and Phone.LABEL are the generic data2 and data3
     * columns, so the same lookup serves postal, IM, nickname, organization and event rows.
     */
    private String buildActionString(ContactsSource.DataKind kind, ContentValues values, boolean lowerCase) {
        Integer typeInteger = values.getAsInteger(CommonDataKinds.Phone.TYPE);

        final String label = values.getAsString(CommonDataKinds.Phone.LABEL);
        String actionHeader = null;

        if (typeInteger != null && typeInteger != 0) {
            final ContactsSource.EditType type = EntityModifier.getType(kind, typeInteger);

            // A type the kind does not list gives null, and callers then show no header or
            // substitute their own.
            if (type == null){
                return null;
            }

            actionHeader = getString(type.labelRes);
            if (null == actionHeader) {
                return null;
            }
        }
        else {
            actionHeader = label;
        }
        return lowerCase ? actionHeader.toLowerCase() : actionHeader;
    }

    /**
     * Formats the row's value through the kind's actionBody inflater. Kinds without one, or an
     * inflater that yields null, give null.
     */
    private String buildDataString(ContactsSource.DataKind kind, ContentValues values) {
        if (kind.actionBody == null) {
            return null;
        }
        CharSequence actionBody = kind.actionBody.inflateUsing(this, values);
        return (actionBody == null) ? null : actionBody.toString();
    }

    /**
     * Label rows are disabled, so the list does not treat them as clickable. An empty label gives
     * no row at all.
     */
    private ViewEntry newLabelEntry(String label) {
        if (TextUtils.isEmpty(label)) return null;
        Log.d(TAG, "new label entry");

        ViewEntry entry = new ViewEntry();
        entry.entry_type = ViewEntry.ENTRY_TYPE_LABEL;
        entry.text1 = label;
        entry.enabled = false;

        return entry;
    }

    /**
     * Called from the photo picker with a key of mPhotoIds. It loads that raw contact's photo,
     * shows it on the card and the photo row, and marks the row checked. The row's id becomes the
     * photo data id, so getSelectedColumns sends that photo. The view is updated directly through
     * mPhotoEntry.view, the view bindView last attached to the row.
     */
    private void setPhotoItemImage(long accountId) {
        long id = mPhotoIds.get(accountId);

        mContactInfo.bmRawPhoto = HtcContactsContract.ThumbnailsSequence.loadThumbnail(id, null);

        ContactsUtils.updateContactCardTitle(this, mContactInfo, getString(R.string.contact_label_information));

        mPhotoEntry.id = id;
        mContactInfo.setThumbnailId(id);

        ImageView view = (ImageView) mPhotoEntry.view.findViewById(R.id.left_layout);
        view.setImageBitmap(mContactInfo.bmRawPhoto);

        mPhotoEntry.isChecked = true;

        TextView tView = (TextView) mPhotoEntry.view.findViewById(R.id.text1);

        // mAccountNames is keyed by photo data id, so the lookup uses the photo id, not the raw
        // contact id passed in.
        String accountName = mAccountNames.get(id);
        mPhotoEntry.text1 = getResources().getString(R.string.ContactCardPnVDescriptionOnePhoto) + "-" + accountName;

        tView.setText(mPhotoEntry.text1);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the chosen photo: the row id and the thumbnail id become 0, and the row is unchecked
     * so getSelectedColumns leaves it out. A default image is still shown on the card and the row.
     */
    private void removePhotoItemImage() {
        mContactInfo.bmRawPhoto = null;

        ContactsUtils.updateContactCardTitle(this, mContactInfo, getString(R.string.contact_label_information));

        mPhotoEntry.id = 0;
        mContactInfo.setThumbnailId(0);

        ImageView view = (ImageView) mPhotoEntry.view.findViewById(R.id.left_layout);

        // Contacts made only of SIM accounts get the SIM placeholder image; all others get the
        // default avatar.
        int resID = mContactInfo.isAllSimAccountTyupe()?
                com.htc.R.drawable.common_icon_default_sim:com.htc.R.drawable.common_icon_default_avatar;

        Bitmap bm = BitmapFactory.decodeResource(getResources(), resID);
        if (null != bm) {
            mContactInfo.bmRawPhoto = bm;
        }

        mPhotoEntry.isChecked = false;
        TextView tView = (TextView) mPhotoEntry.view.findViewById(R.id.text1);
        mPhotoEntry.text1 = getResources().getString(R.string.ContactCardPnVDescriptionOnePhoto) + "-" + getResources().getString(R.string.htc_none);

        tView.setText(mPhotoEntry.text1);

        mAdapter.notifyDataSetChanged();
    }

    private ViewEntry newSelectAllEntry(Resources res) {
        if (res == null) return null;

        ViewEntry entry = new ViewEntry();
        entry.kind = ViewEntry.KIND_SELECT_ALL;
        entry.entry_type = ViewEntry.ENTRY_TYPE_SELECT_ALL;
        entry.text1 = res.getString(R.string.select_all);

        return entry;
    }

    /**
     * Builds the photo row text as "<photo label>-<account label>", using the account recorded for
     * this photo id. isChecked keeps its default of true, so the photo is selected unless SMS
     * removes the row.
     */
    private ViewEntry newPhotoEntry(Resources res, long id) {
        if (res == null) return null;

        ViewEntry entry = new ViewEntry();
        String accountName = mAccountNames.get(id);
        entry.text1 = res.getString(R.string.ContactCardPnVDescriptionOnePhoto) + "-" + accountName;
        entry.id = id;
        entry.kind = ViewEntry.KIND_PHOTO;
        return entry;
    }

    /**
     * The send-via row shows "<send label>-<current choice>". It starts unchecked, so it never
     * adds an id to the vCard and on its own never enables the send button.
     */
    private ViewEntry newSendViaEntry(Resources res) {
        if (res == null) {
            return null;
        }

        ViewEntry entry = new ViewEntry();
        entry.text1 = res.getString(R.string.htc_menu_send_contact_by_message) + "-" + mSendViaNames.get(mSelectedSendVia);
        entry.kind = ViewEntry.KIND_SEND_VIA;
        entry.isChecked = false;
        entry.entry_type = ViewEntry.ENTRY_TYPE_SEND_VIA;

        return entry;
    }

    /**
     * Convenience overload; the extra report_id argument is dropped and the call forwards to the
     * seven-argument version.
     */
    private ViewEntry newPhoneEntry(Context context, String label, String number, long id, Uri uri, int type, boolean isPrimary, long report_id) {
        if (context == null) return null;
        return newPhoneEntry(context, label, number, id, uri, type, isPrimary);
    }

    /**
     * Maps a phone type to its row icon. Home and home fax share the home icon; the work types
     * share the work icon; other and assistant share one icon. Any unlisted type, including -1
     * from buildphoneEntries when no type was read, falls back to the mobile icon.
     */
    private int getDrawableIdOfPhoneType(int type) {
        switch(type) {
            case CommonDataKinds.Phone.TYPE_HOME:
            case CommonDataKinds.Phone.TYPE_FAX_HOME:
                return com.htc.R.drawable.common_icon_action_home;

            case CommonDataKinds.Phone.TYPE_MOBILE:
                return com.htc.R.drawable.common_icon_action_mobile;


            case CommonDataKinds.Phone.TYPE_WORK:
            case CommonDataKinds.Phone.TYPE_FAX_WORK:
            case CommonDataKinds.Phone.TYPE_WORK_MOBILE:
            case CommonDataKinds.Phone.TYPE_WORK_PAGER:
                return com.htc.R.drawable.common_icon_action_work;

            case CommonDataKinds.Phone.TYPE_PAGER:
                return com.htc.R.drawable.common_icon_action_pager;

            case CommonDataKinds.Phone.TYPE_CAR:
                return com.htc.R.drawable.common_icon_action_car;

            case CommonDataKinds.Phone.TYPE_RADIO:
                return com.htc.R.drawable.common_icon_action_radio;

            case CommonDataKinds.Phone.TYPE_OTHER:
            case CommonDataKinds.Phone.TYPE_ASSISTANT:
                return com.htc.R.drawable.common_icon_action_assistant;

            default:
                return com.htc.R.drawable.common_icon_action_mobile;
        }
    }

    /**
     * Fills a phone row with the label, number, data id and uri, and marks it default when
     * isPrimary is set. A call intent is stored on the entry, but this activity's click handler
     * only toggles the checkbox.
     */
    private ViewEntry newPhoneEntry(Context context, String label, String number, long id, Uri uri, int type, boolean isPrimary) {
        if (context == null) return null;

        ViewEntry entry = new ViewEntry();

        final String localLabel = label;
        entry.text1 = localLabel;

        entry.text2 = number;

        entry.id = id;
        entry.uri = uri;
        entry.leftIconId = getDrawableIdOfPhoneType(type);

        entry.text4 = isPrimary ? context.getResources().getString(R.string.phone_default_indicator) : null;

        // Builds a tel: uri from the raw number, for example "tel:5551234" for the number 5551234.
        Uri uriTemp = Uri.fromParts("tel", number, null);
        entry.intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, uriTemp);
        entry.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        entry.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        entry.isPrimary = isPrimary;

        return entry;
    }

    /**
     * Builds an email row. When a contact uri is given, the row uri is that uri plus the
     * contact-methods directory and the id. The leftIconId argument is not used; the email icon is
     * always set. kind is KIND_EMAIL, which getViewTypeByKind puts on the communication layout.
     */
    private ViewEntry newEmailEntry(Context context, Uri contactUri, long id, int leftIconId,
            String label, String data, int type, boolean isPrimary) {
        ViewEntry entry = new ViewEntry();
        Uri personUri;
        if (contactUri != null) {
            personUri = Uri.withAppendedPath(contactUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
            entry.uri = ContentUris.withAppendedId(personUri, id);
        }

        entry.leftIconId = com.htc.R.drawable.common_icon_action_email;

        StringBuffer sbEmailLabel = new StringBuffer(Contacts.ContactMethods.getDisplayLabel(context, Contacts.KIND_EMAIL, type, label));

        // A non-empty label wins; only an empty one falls back to the display label worked out
        // from the type.
        entry.text1 = TextUtils.isEmpty(label) ? sbEmailLabel
                .toString() : label;

        entry.text2 = data;

        entry.text4 = isPrimary ? context.getResources().getString(R.string.phone_default_indicator) : null;

        entry.id = id;
        entry.kind = Contacts.KIND_EMAIL;

        entry.isPrimary = isPrimary;

        Intent intent = ContactsUtils.getIntentSendEmail(data);

        entry.intent = intent;
        return entry;
    }

    /**
     * Address rows use kind 7, which is not in getViewTypeByKind's information list, so they get
     * the communication layout with the given location icon.
     */
    private ViewEntry newFindPostalEntry(Uri uri, long id, int leftIconId,
            String label, String address, int type) {
        ViewEntry entry = new ViewEntry();
        entry.intent = new Intent(Intent.ACTION_VIEW, uri);
        entry.uri = uri;
        entry.leftIconId = leftIconId;
        entry.text1 = label;
        entry.text2 = address;
        entry.kind = 7;
        entry.id = id;

        return entry;
    }

    /**
     * IM rows append the contact-methods directory and the id to the passed uri. buildImEntries
     * passes the data row uri here.
     */
    private ViewEntry newImEntry(Context context, Uri contactUri,
            long id, String label, String data, int type) {
        ViewEntry entry = new ViewEntry();
        if (contactUri != null) {
            Uri imUri = Uri.withAppendedPath(contactUri, "contact_methods");
            entry.uri = ContentUris.withAppendedId(imUri, id);
        }
        entry.text1 = label;
        entry.text2 = data;
        entry.kind = Contacts.KIND_IM;
        entry.enabled = true;
        entry.id = id;
        return entry;
    }

    /**
     * Collects phone rows from every raw-contact entity except the social-network account type.
     * Each data row gets its raw contact id stamped in, and its DataKind is resolved from the
     * account type and MIME type; rows without a MIME type or kind are skipped. The label comes
     * from the kind's type, or a fixed SIM label for the sim account type, and the value from the
     * kind's formatter.
     */
    private ArrayList<ViewEntry> buildphoneEntries() {

        final ArrayList<ViewEntry> result = new ArrayList<ViewEntry>();

        ArrayList<Entity> entities = mContactInfo.getEntities();
        if (null == entities) return result;

        for (Entity entity : entities) {
            final ContentValues entValues = entity.getEntityValues();
            final String accoutType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);

            if ("com.htc.socialnetwork.facebook".equals(accoutType)) {
                continue;
            }

            long rawContactId = entValues.getAsLong(RawContacts._ID);
            for (NamedContentValues subValue : entity.getSubValues()) {

                ContentValues entryValues = subValue.values;
                // Writes into the entity's own values. Every builder stamps the same raw contact
                // id, so repeated builds leave the values unchanged.
                entryValues.put(RawContactsEntity.RAW_CONTACT_ID, rawContactId);

                String mimeType = entryValues.getAsString(RawContactsEntity.MIMETYPE);

                if (null == mimeType)
                    continue;

                Sources sources = Sources.getInstance(mAppContext);

                // The last argument is passed as written. A null kind means the account has no
                // formatting for this MIME type, and the row is skipped.
                final ContactsSource.DataKind kind = sources.getKindOrFallback(accoutType, mimeType, mAppContext, 3);
                if (null == kind)
                    continue;

                long id = entryValues.getAsLong(RawContactsEntity._ID);
                Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);

                // Only a non-zero IS_SUPER_PRIMARY marks the number as the default.
                boolean isPrimary = (entryValues.getAsInteger(RawContactsEntity.IS_SUPER_PRIMARY).intValue() == 0) ? false
                        : true;

                if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String sLabel, sData;
                    // This literal account type gets the fixed SIM label instead of one worked out
                    // from the type column.
                    if ("com.anddroid.contacts.sim".equals(accoutType)) {
                        sLabel = this.getString(R.string.contact_type_sim);
                    }
                    else {
                        sLabel = buildActionString(kind, entryValues, false);
                    }
                    sData = buildDataString(kind, entryValues);

                    // Stays -1 when the type column is absent or cannot be read as an integer;
                    // getDrawableIdOfPhoneType then falls back to the mobile icon.
                    int nType = -1;

                    Log.d(TAG, "xxx sLabel: " + sLabel);
                    Log.d(TAG, "xxx sData: " + sData);

                    if (entryValues.containsKey(CommonDataKinds.Phone.TYPE)) {
                        Log.d(TAG, "xxx CommonDataKinds.Phone.TYPE: " + CommonDataKinds.Phone.TYPE);
                        try {
                            nType = entryValues.getAsInteger(CommonDataKinds.Phone.TYPE).intValue();
                        } catch (Exception e) {
                            Log.e(TAG, "buildphoneEntries e: ", e);
                        }
                        Log.d(TAG, "xxx nType: " + nType);
                    }
                    ViewEntry entry = newPhoneEntry(mAppContext, sLabel
                            , sData, id, uri, nType, isPrimary, mContactInfo.id);

                    entry.mimetype = mimeType;
                    if (null != entry)
                        result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * Picks the photo to show and records every non-blank photo. It starts from the contact's
     * thumbnail id. Unlike the other builders, it does not skip the social-network account type. A
     * photo row flagged blank that is the current thumbnail resets the id to 0. Rows with
     * non-empty photo bytes are added to mPhotoIds (raw id to photo id) and mAccountNames (photo
     * id to account). Example: thumbnail 40 is blank and raw contact 7 has photo row 55 with
     * bytes, giving mPhotoIds {7=55} and a result of 55.
     */
    private long getPhotoId() {
        long id = mContactInfo.getThumbnailId();

        ArrayList<Entity> entities = mContactInfo.getEntities();
        if (null == entities) return id;

        for (Entity entity : entities) {
            final ContentValues entValues = entity.getEntityValues();
            final String accoutType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);
            long rawId = entValues.getAsLong(RawContacts._ID);
            for (NamedContentValues subValue : entity.getSubValues()) {

                ContentValues entryValues = subValue.values;

                String mimeType = entryValues.getAsString(RawContactsEntity.MIMETYPE);

                if (null == mimeType)
                    continue;

                long tempId = entryValues.getAsLong(RawContactsEntity._ID);

                if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    Long blank = entryValues.getAsLong(CommonDataKinds.Photo.DATA7); // 1 marks a blank photo

                    if (null != blank && 1 == blank.longValue()) {
                        if (id == tempId) {
                            id = 0;
                        }
                    }
                    else {
                        byte[] photoBytes = entryValues.getAsByteArray(CommonDataKinds.Photo.PHOTO);

                        if(null != photoBytes && photoBytes.length != 0)
                        {
                            mPhotoIds.put(rawId, tempId);
                            String accountName = LinkUtils.getAccoutType(this, accoutType);
                            mAccountNames.put(tempId, accountName);
                        }
                    }
                }
            }
        }

        if (0 == id) {
            if (0 < mPhotoIds.size()) {
                // With no current thumbnail, the first value from the map is used. HashMap
                // iteration order is unspecified, so with several photos the pick is not tied to
                // any account order.
                id = mPhotoIds.values().toArray(new Long[1])[0];
            }
        }
        return id;
    }

    /**
     * Returns the id of the structured-name row whose DISPLAY_NAME equals the contact's display
     * name. Without a match it returns the last structured-name row seen, and with none at all it
     * returns -1. Example: name rows 11 ("A. Lee") and 12 ("Ann Lee") with display name "Ann Lee"
     * give 12.
     */
    private long getDisplayNameId() {
        long id = -1;

        ArrayList<Entity> entities = mContactInfo.getEntities();
        if (null == entities) return id;

        for (Entity entity : entities) {
            for (NamedContentValues subValue : entity.getSubValues()) {

                ContentValues entryValues = subValue.values;

                String mimeType = entryValues.getAsString(RawContactsEntity.MIMETYPE);
                if (null == mimeType) continue;

                long tempId = entryValues.getAsLong(RawContactsEntity._ID);

                if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    id = tempId;
                    // Prefer the name entry that matches the display name
                    String fullName = entryValues.getAsString(CommonDataKinds.StructuredName.DISPLAY_NAME);

                    if (null == fullName || !fullName.equals(mContactInfo.sDisplayName)) continue;

                    return id;
                }
            }
        }
        return id;
    }

    /**
     * Notes use kind 19, which puts them on the information layout with no left icon, and
     * bindCenterTextView gives them a 30 px right margin.
     */
    private ViewEntry newNotesEntry(Context context, String data, Uri contactUri, long id) {
        ViewEntry entry = new ViewEntry();
        entry.text1 = context.getResources().getString(R.string.label_notes);
        entry.text2 = data;
        entry.uri = contactUri;
        entry.id = id;
        entry.kind = 19;
        return entry;
    }

    /**
     * The name row uses KIND_NAME (28). It is not in the information list, so it is drawn with the
     * communication layout with its left icon hidden.
     */
    private ViewEntry newNameEntry(Context context, String data, Uri contactUri, long id) {
        ViewEntry entry = new ViewEntry();
        entry.text1 = context.getResources().getString(R.string.name);
        entry.text2 = data;
        entry.uri = contactUri;
        entry.id = id;
        entry.kind = ViewEntry.KIND_NAME;
        return entry;
    }

    /**
     * Collects email rows with the same entity walk and social-network skip as buildphoneEntries.
     * Every email gets the fixed email label and type 0, and its uri is built from mUri.
     */
    private ArrayList<ViewEntry> buildMailEntries() {

        final ArrayList<ViewEntry> result = new ArrayList<ViewEntry>();

        ArrayList<Entity> entities = mContactInfo.getEntities();
        if (null == entities) return result;

        for (Entity entity : entities) {
            final ContentValues entValues = entity.getEntityValues();
            final String accoutType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);

            if ("com.htc.socialnetwork.facebook".equals(accoutType)) {
                continue;
            }

            long rawContactId = entValues.getAsLong(RawContacts._ID);
            for (NamedContentValues subValue : entity.getSubValues()) {

                ContentValues entryValues = subValue.values;
                entryValues.put(RawContactsEntity.RAW_CONTACT_ID, rawContactId);

                String mimeType = entryValues.getAsString(RawContactsEntity.MIMETYPE);

                if (null == mimeType)
                    continue;

                Sources sources = Sources.getInstance(mAppContext);

                final ContactsSource.DataKind kind = sources.getKindOrFallback(accoutType, mimeType, mAppContext, 3);
                if (null == kind)
                    continue;

                long id = entryValues.getAsLong(RawContactsEntity._ID);

                boolean isPrimary = (entryValues.getAsInteger(RawContactsEntity.IS_SUPER_PRIMARY).intValue() == 0) ? false
                        : true;

                if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String sData = buildDataString(kind, entryValues);

                    // The icon argument is not read by newEmailEntry, which always sets the email
                    // icon.
                    ViewEntry entry = newEmailEntry(mAppContext,
                            mUri, id, com.htc.R.drawable.icon_menu_unread, getString(R.string.email),
                            sData, 0, isPrimary);
                    if (null != entry)
                        result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * Collects postal address rows: the label comes from the address type and the value from the
     * kind's formatter, both possibly null. The last argument of newFindPostalEntry is not read.
     */
    private ArrayList<ViewEntry> buildPostalEntries() {

        final ArrayList<ViewEntry> result = new ArrayList<ViewEntry>();

        ArrayList<Entity> entities = mContactInfo.getEntities();

        if (null == entities) return result;

        for (Entity entity : entities) {
            final ContentValues entValues = entity.getEntityValues();
            final String accoutType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);
            long rawContactId = entValues.getAsLong(RawContacts._ID);

            if ("com.htc.socialnetwork.facebook".equals(accoutType)) {
                continue;
            }

            for (NamedContentValues subValue : entity.getSubValues()) {

                ContentValues entryValues = subValue.values;
                entryValues.put(RawContactsEntity.RAW_CONTACT_ID, rawContactId);

                String mimeType = entryValues.getAsString(RawContactsEntity.MIMETYPE);

                if (null == mimeType)
                    continue;

                Sources sources = Sources.getInstance(mAppContext);

                final ContactsSource.DataKind kind = sources.getKindOrFallback(accoutType, mimeType, mAppContext, 3);
                if (null == kind)
                    continue;

                long id = entryValues.getAsLong(RawContactsEntity._ID);
                Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);

                if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String sLabel = buildActionString(kind, entryValues, false);

                    String sData = buildDataString(kind, entryValues);

                    ViewEntry entry = newFindPostalEntry(uri, id, com.htc.R.drawable.common_icon_action_location, sLabel, sData, -1);
                    if (null != entry)
                        result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * Collects IM rows. The label starts from the type column, falls back to a lower-case "chat"
     * string, and is replaced by the protocol name when a protocol is stored. A custom protocol
     * uses its free-text name. Example: PROTOCOL_CUSTOM with CUSTOM_PROTOCOL "XChat" gives the
     * label "XChat".
     */
    private ArrayList<ViewEntry> buildImEntries() {
        final ArrayList<ViewEntry> result = new ArrayList<ViewEntry>();

        ArrayList<Entity> entities = mContactInfo.getEntities();

        if (null == entities) return result;

        for (Entity entity : entities) {
            final ContentValues entValues = entity.getEntityValues();
            final String accoutType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);
            long rawContactId = entValues.getAsLong(RawContacts._ID);

            if ("com.htc.socialnetwork.facebook".equals(accoutType)) {
                continue;
            }

            for (NamedContentValues subValue : entity.getSubValues()) {

                ContentValues entryValues = subValue.values;
                entryValues.put(RawContactsEntity.RAW_CONTACT_ID, rawContactId);

                String mimeType = entryValues.getAsString(RawContactsEntity.MIMETYPE);

                if (null == mimeType)
                    continue;

                Sources sources = Sources.getInstance(mAppContext);

                final ContactsSource.DataKind kind = sources.getKindOrFallback(accoutType, mimeType, mAppContext, 3);
                if (null == kind)
                    continue;

                long id = entryValues.getAsLong(RawContactsEntity._ID);
                Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);

                if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String sLabel = buildActionString(kind, entryValues, false);
                    String sData = buildDataString(kind, entryValues);
                    // -2 means no protocol is set
                    int nProtocolType = -2;

                    if (TextUtils.isEmpty(sLabel)) {
                        sLabel = getString(R.string.chat).toLowerCase();
                    }

                    if (entryValues.containsKey(CommonDataKinds.Im.PROTOCOL)) {
                        Log.d(TAG, "buildViewEntries CommonDataKinds.Im.PROTOCOL: " + CommonDataKinds.Im.PROTOCOL);
                        try {
                            nProtocolType = entryValues.getAsInteger(CommonDataKinds.Im.PROTOCOL).intValue();
                        } catch (Exception e) {
                            Log.e(TAG, "buildphoneEntries e: ", e);
                            nProtocolType = -2;
                        }
                        Log.d(TAG, "buildViewEntries nProtocolType: " + nProtocolType);
                    }

                    // A protocol that could not be read is reset to -2 above, so the label from
                    // the type stays.
                    if (-2 != nProtocolType) {
                        if (CommonDataKinds.Im.PROTOCOL_CUSTOM == nProtocolType) {
                            sLabel = entryValues.getAsString(CommonDataKinds.Im.CUSTOM_PROTOCOL);
                        }
                        else {
                            sLabel = (String) CommonDataKinds.Im.getProtocolLabel(mAppContext.getResources(), nProtocolType, null);
                        }
                        Log.d(TAG, "buildViewEntries new sLabel for Email: " + sLabel);
                    }

                    ViewEntry entry = newImEntry(mAppContext, uri, id, sLabel, sData, 0);
                    if (null != entry)
                        result.add(entry);
                }
            }
        }
        return result;
    }


    /**
     * Collects note rows. A note is skipped when SNUtils.extractNoteText finds no text in it, but
     * a kept row shows the full formatted note, not the extracted part.
     */
    private ArrayList<ViewEntry> buildNotesEntries() {

        final ArrayList<ViewEntry> result = new ArrayList<ViewEntry>();

        ArrayList<Entity> entities = mContactInfo.getEntities();

        if (null == entities) return result;

        for (Entity entity : entities) {
            final ContentValues entValues = entity.getEntityValues();
            final String accoutType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);
            long rawContactId = entValues.getAsLong(RawContacts._ID);

            if ("com.htc.socialnetwork.facebook".equals(accoutType)) {
                continue;
            }

            for (NamedContentValues subValue : entity.getSubValues()) {

                ContentValues entryValues = subValue.values;
                entryValues.put(RawContactsEntity.RAW_CONTACT_ID, rawContactId);

                String mimeType = entryValues.getAsString(RawContactsEntity.MIMETYPE);

                if (null == mimeType)
                    continue;

                Sources sources = Sources.getInstance(mAppContext);

                final ContactsSource.DataKind kind = sources.getKindOrFallback(accoutType, mimeType, mAppContext, 3);
                if (null == kind)
                    continue;

                long id = entryValues.getAsLong(RawContactsEntity._ID);
                Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);

                if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {

                    String sData = buildDataString(kind, entryValues);

                    final String filterText = SNUtils.extractNoteText(sData);
                    if (TextUtils.isEmpty(filterText)) {
                        continue;
                    }

                    ViewEntry entry = newNotesEntry(mAppContext, sData, uri, id);
                    if (null != entry)
                        result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * Collects organization rows under one fixed label with kind 22, the information layout. The
     * value joins company and title with a single space, with missing parts as empty strings:
     * company "Acme" and no title give "Acme ", and both missing give " ".
     */
    private ArrayList<ViewEntry> buildOrganizationEntries() {

        final ArrayList<ViewEntry> result = new ArrayList<ViewEntry>();

        ArrayList<Entity> entities = mContactInfo.getEntities();

        if (null == entities) return result;

        for (Entity entity : entities) {
            final ContentValues entValues = entity.getEntityValues();
            final String accoutType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);
            long rawContactId = entValues.getAsLong(RawContacts._ID);

            if ("com.htc.socialnetwork.facebook".equals(accoutType)) {
                continue;
            }

            for (NamedContentValues subValue : entity.getSubValues()) {

                ContentValues entryValues = subValue.values;
                entryValues.put(RawContactsEntity.RAW_CONTACT_ID, rawContactId);

                String mimeType = entryValues.getAsString(RawContactsEntity.MIMETYPE);

                if (null == mimeType)
                    continue;

                Sources sources = Sources.getInstance(mAppContext);

                final ContactsSource.DataKind kind = sources.getKindOrFallback(accoutType, mimeType, mAppContext, 3);
                if (null == kind)
                    continue;

                long id = entryValues.getAsLong(RawContactsEntity._ID);

                if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {

                    String sLabel = buildActionString(kind, entryValues, false);

                    String sCompany = entryValues.getAsString(CommonDataKinds.Organization.COMPANY);
                    String sTitle   = entryValues.getAsString(CommonDataKinds.Organization.TITLE);
                    String sData    = ((sCompany != null) ? sCompany : "") +
                                      (" ") +
                                      ((sTitle != null) ? sTitle : "");

                    Log.d(TAG, "xxx sLabel: " + sLabel);
                    Log.d(TAG, "xxx sData: " + sData);
                    ViewEntry entry = new ViewEntry();

                    entry.text1 = this.getString(R.string.ContactEntryOrgLabel);
                    // sData is never null at this point, so the null check leaves the text
                    // unchanged.
                    entry.text2 = new StringBuilder().append((null == sData) ? "" : sData).toString();
                    entry.kind = 22;
                    entry.id = id;
                    if (null != entry)
                        result.add(entry);

                }
            }
        }
        return result;
    }

    /**
     * Collects nickname rows. A nickname whose formatted value is null is skipped, and a missing
     * label falls back to the generic nickname label. kind is not set here, so the row keeps
     * ViewEntry's default kind.
     */
    private ArrayList<ViewEntry> buildNicknameEntries() {

        final ArrayList<ViewEntry> result = new ArrayList<ViewEntry>();

        ArrayList<Entity> entities = mContactInfo.getEntities();

        if (null == entities) return result;

        for (Entity entity : entities) {
            final ContentValues entValues = entity.getEntityValues();
            final String accoutType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);
            long rawContactId = entValues.getAsLong(RawContacts._ID);

            if ("com.htc.socialnetwork.facebook".equals(accoutType)) {
                continue;
            }

            for (NamedContentValues subValue : entity.getSubValues()) {

                ContentValues entryValues = subValue.values;
                entryValues.put(RawContactsEntity.RAW_CONTACT_ID, rawContactId);

                String mimeType = entryValues.getAsString(RawContactsEntity.MIMETYPE);

                if (null == mimeType) {
                    continue;
                }

                Sources sources = Sources.getInstance(mAppContext);

                final ContactsSource.DataKind kind = sources.getKindOrFallback(accoutType, mimeType, mAppContext, 3);
                if (null == kind) {
                    continue;
                }

                long id = entryValues.getAsLong(RawContactsEntity._ID);

                if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {

                    String sLabel = buildActionString(kind, entryValues, false);

                    String sData = buildDataString(kind, entryValues);
                    // A nickname with no data is skipped; later nicknames are still collected.
                    if (null == sData) {
                        // Skip a nickname without data
                        continue;
                    }

                    if (null == sLabel) {
                        sLabel = getString(R.string.nicknameLabelsGroup);
                    }

                    Log.d(TAG, "xxx sLabel: " + sLabel);
                    Log.d(TAG, "xxx sData: " + sData);
                    ViewEntry entry = new ViewEntry();

                    entry.text1 = sLabel;
                    entry.text2 = new StringBuilder().append((null == sData) ? "" : sData).toString();
                    entry.id = id;
                    if (null != entry)
                        result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * Collects website rows. Each gets the fixed website label and kind 23, which is on the
     * information layout.
     */
    private ArrayList<ViewEntry> buildWebsiteEntries() {
        final ArrayList<ViewEntry> result = new ArrayList<ViewEntry>();

        ArrayList<Entity> entities = mContactInfo.getEntities();

        if (null == entities) return result;

        for (Entity entity : entities) {
            final ContentValues entValues = entity.getEntityValues();
            final String accoutType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);
            long rawContactId = entValues.getAsLong(RawContacts._ID);

            if ("com.htc.socialnetwork.facebook".equals(accoutType)) {
                continue;
            }

            for (NamedContentValues subValue : entity.getSubValues()) {

                ContentValues entryValues = subValue.values;
                entryValues.put(RawContactsEntity.RAW_CONTACT_ID, rawContactId);

                String mimeType = entryValues.getAsString(RawContactsEntity.MIMETYPE);

                if (null == mimeType)
                    continue;

                Sources sources = Sources.getInstance(mAppContext);

                final ContactsSource.DataKind kind = sources.getKindOrFallback(accoutType, mimeType, mAppContext, 3);
                if (null == kind)
                    continue;

                long id = entryValues.getAsLong(RawContactsEntity._ID);

                if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Websites always use the generic label
                    String sLabel = getString(R.string.websiteLabelsGroup);
                    String sData = buildDataString(kind, entryValues);
                    Log.d(TAG, "xxx sLabel: " + sLabel);
                    Log.d(TAG, "xxx sData: " + sData);
                    ViewEntry entry = new ViewEntry();

                    entry.text1 = sLabel;
                    entry.text2 = sData;
                    entry.kind = 23;
                    entry.id = id;
                    if (null != entry)
                        result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * Handles taps on checklist rows. Position 0 is the separator header, so position - 1 indexes
     * the adapter. A select-all row does nothing, the photo row opens the photo picker, and any
     * other row flips isChecked. The checkbox image is changed on the clicked view directly, then
     * the send button state is recomputed.
     */
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        ViewEntry entry = (ViewEntry) mAdapter.getItem(position - 1);

        if (entry.kind == ViewEntry.KIND_SELECT_ALL) {

        } else if (entry.kind == ViewEntry.KIND_PHOTO) {
            Dialog d = pickPhoto();
            if (null != d) {
                d.show();
            }
        } else {
            if (entry.isChecked) {
                entry.isChecked = false;
                ((ImageView) v.findViewById(R.id.right_icon)).setImageResource(com.htc.R.drawable.common_checkbox_off);
            } else {
                entry.isChecked = true;
                ((ImageView) v.findViewById(R.id.right_icon)).setImageResource(com.htc.R.drawable.common_checkbox_on);
            }
            // Check all button is enable or not
            checkAllUnSelectedOrNot();
        }
    }

    /**
     * Builds a dialog listing mSendViaNames. The tapped index becomes mSelectedSendVia, which is
     * valid because mSendVias has the same order. The rows are inflated with a light theme.
     */
    private HtcAlertDialog pickSendVia() {

        DialogInterface.OnClickListener clPickName = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mSelectedSendVia = which;
                setSendViaItem();
                dialog.dismiss();
            }
        };

        final Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
        final LayoutInflater dialogInflater = HtcSendContactActivity.this.getLayoutInflater().cloneInContext(dialogContext);
        final ArrayAdapter<CharSequence> adapter =
            new ArrayAdapter<CharSequence>(this,
                    android.R.layout.simple_list_item_1, mSendViaNames.toArray(new String[1])) {

            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = dialogInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                }

                final CharSequence value = getItem(position);
                final String displayName = value.toString();
                ((TextView) convertView).setText(displayName);

                return convertView;
            }
        };

        return new HtcAlertDialog.Builder(this)
                .setTitle(R.string.menu_sendContactAsVcard)
                .setAdapter(adapter, clPickName)
                .create();
    }

    /**
     * Shows the new choice on the send-via row and adds or removes the photo row, since SMS drops
     * it. The adapter is then refreshed so the row list redraws.
     */
    private void setSendViaItem() {
        TextView tView = (TextView) mSendViaEntry.view.findViewById(R.id.data);

        mSendViaEntry.text1 = this.getResources().getString(R.string.htc_menu_send_contact_by_message) + "-" + mSendViaNames.get(mSelectedSendVia);

        tView.setText(mSendViaEntry.text1);

        AddOrRemovePhotoEntry();

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a dialog of raw contacts that have a photo, plus a "remove photo" header row. The
     * selection lists the positive keys of mPhotoIds, so keys 7 and 9 give "_id IN(7,9)". The
     * trailing comma is dropped by shortening the builder by one before the closing parenthesis.
     * No dialog is returned when there are no keys or the query finds no rows.
     */
    private synchronized Dialog pickPhoto() {
        Dialog d = null;

        // An empty set gives an empty array, so the length check below skips the dialog.
        Long rawIds[] = mPhotoIds.keySet().toArray(new Long[0]);
        if (null != rawIds && 0 < rawIds.length ) {

            Uri rawPhotoUri = Uri.parse(ContactsContract.RawContacts.CONTENT_URI + "/raw");
            long rawId;

            StringBuilder sb = new StringBuilder();
            sb.append(ContactsContract.RawContacts._ID + " IN(");
            for (long l : rawIds) {
                rawId = l;
                if (0 >= rawId) {
                    continue;
                }
                sb.append(rawId);
                sb.append(',');
            }
            sb.setLength(sb.length() - 1);
            sb.append(')');

            Cursor c = getContentResolver().query(
                rawPhotoUri, RAW_RAWCONTACTS_PROJECTION, sb.toString() , null, null);

            if (null != c && 0 < c.getCount()) {
                // startManagingCursor ties the cursor to the activity lifecycle, so it is not
                // closed here.
                startManagingCursor(c);

                ListView list = new ListView(this);
                final HtcAlertDialog adbPhoto = new HtcAlertDialog.Builder(this)
                .setTitle(R.string.htc_select_contact_photo_title)
                .setView(list)
                .setInverseBackgroundForced(true)
                .create();

                pickPhotoAdapter ad = new pickPhotoAdapter(this, c);
                // 6: "remove photo" header item
                list.addHeaderView(ad.newStaticView(this, 6));
                list.setAdapter(new pickPhotoAdapter(this, c));
                list.setDivider(getResources().getDrawable(com.htc.R.drawable.list_divider));
                list.setFadingEdgeLength(0);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Only rows tagged with a ListItemCache react. Type 2 picks that raw
                        // contact's photo using the row id, type 6 removes the photo, and both
                        // dismiss the dialog; other tags are ignored and leave it open.
                        if (v.getTag() instanceof ContactLinkActivity.ListItemCache) {
                            switch (((ContactLinkActivity.ListItemCache) v.getTag()).mType) {
                                case 2: // raw contact photo
                                    setPhotoItemImage(id);
                                    checkAllUnSelectedOrNot();
                                    break;
                                case 6: // remove photo
                                    removePhotoItemImage();
                                    checkAllUnSelectedOrNot();
                                    break;
                                default:
                                    break;
                            }

                            adbPhoto.dismiss();
                        }
                    }
                });
                d = adbPhoto;
            }
        }

        return d;
    }

    @SuppressWarnings("unused")
    private void selectAllItems() {
        int num = mAdapter.getCount();

        for (int i = 0; i < num; i++) {
            ViewEntry entry = (ViewEntry) mAdapter.getItem(i);

            entry.isChecked = true;
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adds kinds 26 to 29 for the rows special to this screen, above the kind numbers the builders
     * use. isChecked defaults to true, so every data row starts selected.
     */
    protected static class ViewEntry extends HtcViewContactDetail.ViewEntry {
        static final int VIEW_TYPE_SELECT_ALL = 4;
        static final int VIEW_TYPE_SEND_VIA = 5;

        public static final int KIND_SELECT_ALL = 26;
        public static final int KIND_PHOTO = 27;
        public static final int KIND_NAME = 28;
        public static final int KIND_SEND_VIA = 29;

        static final SimpleHtcListItemSeparable ENTRY_TYPE_SELECT_ALL =
                new SimpleHtcListItemSeparable("select_all", true);

        static final SimpleHtcListItemSeparable ENTRY_TYPE_SEND_VIA =
            new SimpleHtcListItemSeparable("send_via", true);

        public boolean isChecked = true;
    }

    /**
     * Draws rows with one of five view types: 0 label, 2 communication, 3 information, 4
     * select-all, 5 send-via. getViewTypeCount reports 6 so every type number up to 5 is valid.
     */
    protected final class ViewAdapter extends HtcContactDetailAdapter<ViewEntry> {
        RelativeLayout.LayoutParams topRightParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ViewAdapter(Context context, ArrayList<ViewEntry> sections) {
            super(context, sections);
            topRightParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            topRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            topRightParams.setMargins(0, 2, 3, 0);
        }
        @Override
        public int getViewTypeCount() {
            return 6;
        }

        @Override
        protected View newView(int position, ViewGroup parent) {

            // Picks the layout by entry kind and tags the view with the matching entry-type
            // object. getView compares that tag to decide whether a recycled view can be reused.
            ViewEntry entry = (ViewEntry) getItem(position);

            View v;
            if (entry.entry_type != null && entry.entry_type.getSeparateID().equals(
                    ViewEntry.ENTRY_TYPE_LABEL.getSeparateID())) {
                v = mInflater.inflate(com.htc.R.layout.htc_list_item_separator, parent, false);
                v.setTag(ViewEntry.ENTRY_TYPE_LABEL);
            }
            else if (entry.kind == ViewEntry.KIND_SELECT_ALL) {
                v = mInflater.inflate(R.layout.htc_contact_item_base, parent, false);
                v.setTag(ViewEntry.ENTRY_TYPE_SELECT_ALL);
            }
            else if (entry.kind == ViewEntry.KIND_SEND_VIA) {
                v = mInflater.inflate(R.layout.item_change_account_editor, parent, false);
                v.setTag(ViewEntry.ENTRY_TYPE_SEND_VIA);

                TextView tView = (TextView)v.findViewById(R.id.kind_title);
                if(null != tView) {
                    tView.setText(R.string.menu_sendContactAsVcard);
                }

                // The send-via row's button opens the choice dialog. The isFinishing check stops a
                // dialog from being shown after the activity has started to finish.
                View buttonVIew = v.findViewById(R.id.data);
                if (null != buttonVIew) {
                    buttonVIew.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if(isFinishing()) {
                                Log.d(TAG, "Send Via dialog is shown after activity is finished, do nothing...");
                            }
                            else {
                                Dialog d = pickSendVia();
                                if (null != d) {
                                    d.show();
                                }
                            }
                        }
                    });
                }
            }
            else {
                v = mInflater.inflate(R.layout.htc_contact_item_base, parent, false);
                v.setTag(ViewEntry.ENTRY_TYPE_INFORMATION);
            }
            return v;
        }

        @Override
        public int getItemViewType(int position) {

            ViewEntry entry = (ViewEntry) getItem(position);

            if (null == entry) {
                return 0;
            } else if ((entry.entry_type != null)
                    && entry.entry_type.getSeparateID().equals(ViewEntry.ENTRY_TYPE_LABEL.getSeparateID())) {
                return 0;
            } else if (entry.kind == ViewEntry.KIND_SELECT_ALL) {
                return ViewEntry.VIEW_TYPE_SELECT_ALL;
            }
             else if (entry.kind == ViewEntry.KIND_SEND_VIA) {
                 return ViewEntry.VIEW_TYPE_SEND_VIA;
             } else {
                return getViewTypeByKind(entry.kind);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewEntry entry = (ViewEntry) getItem(position);

            View v;

            if (convertView == null) {
                v = newView(position, parent);
            } else {
                // Reuse needs the same entry-type object by identity; otherwise a fresh view is
                // inflated.
                if (entry.entry_type == convertView.getTag()) {
                    v = convertView;
                } else {
                    v = newView(position, parent);
                }
            }
            bindView(v, entry);
            return v;
        }

        /**
         * Rows report enabled from their entry flag, and any failure reading the entry reports
         * disabled. The label and send-via binders clear the flag, so those rows ignore list taps.
         */
        @Override
        public boolean isEnabled(int position) {
            boolean result = false;
            try {
                ViewEntry entry = (ViewEntry) getItem(position);
                result = entry.enabled;
            } catch (Exception e) {
                // do nothing
            }
            return result;
        }

        @Override
        protected void bindView(View view, ViewEntry entry) {
            // The bound view is kept on the entry so setPhotoItemImage and setSendViaItem can
            // update it without rebinding.
            entry.view = view;

            // Binders are tried in order; the first that claims the row stops the chain. Remaining
            // rows go to the information or communication binder by kind.
            if (bindLabelView(view, entry)) {
            } else if (bindSelectAllView(view, entry)) {
            } else if (bindSendViaView(view, entry)) {
            } else if (getViewTypeByKind(entry.kind) == 3) {
                bindInformationView(view, entry);
            } else {
                bindCommunicationView(view, entry);
            }
        }

        /**
         * Kinds in this list use the information layout (3), with no left icon; all others use the
         * communication layout (2). Notes (19), organization (22) and website (23) get 3;
         * KIND_PHOTO (27) gets 2, so the photo bitmap can show on the left.
         */
        int getViewTypeByKind(int kind) {
            final int viewType;
            if (kind == 10
                    || kind == 17
                    || kind == 18
                    || kind == 19
                    || kind == 20
                    || kind == 6
                    || kind == 22
                    || kind == 23
                    || kind == 21
                    || kind == 24
                    || kind == 25
                    || kind == 99) {
                viewType = 3;
            } else {
                viewType = 2;
            }
            return viewType;

        }


        // ViewEntry.KIND_SEND_VIA
        boolean bindSendViaView(View view, ViewEntry entry) {
            // Writes the row text into the button view and marks the row disabled so list taps
            // skip it.
            boolean result = false;
            if (entry.kind == ViewEntry.KIND_SEND_VIA) {
                if (view != null && entry != null) {
                    TextView tView = (TextView) view.findViewById(R.id.data);

                    if(null != tView) {
                        tView.setText(entry.text1);
                    }

                    entry.enabled = false;
                    result = true;
                }
            }

            return result;
        }

        // ViewEntry.KIND_SELECT_ALL
        boolean bindSelectAllView(View view, ViewEntry entry) {
            // Hides the icons and extra text lines and centers the single label.
            boolean result = false;
            if (entry.kind == ViewEntry.KIND_SELECT_ALL) {
                if (view != null && entry != null) {
                    view.findViewById(R.id.left_layout).setVisibility(View.GONE);
                    view.findViewById(R.id.right_layout).setVisibility(View.GONE);
                    view.findViewById(R.id.text2).setVisibility(View.GONE);
                    view.findViewById(R.id.text3).setVisibility(View.GONE);
                    view.findViewById(R.id.text4).setVisibility(View.GONE);

                    LinearLayout center_layout = (LinearLayout) view
                            .findViewById(R.id.center_layout);
                    center_layout.setGravity(Gravity.CENTER);

                    TextView text1 = (TextView) view.findViewById(R.id.text1);
                    // When this is the only row, it shows the empty-list text and turns off focus,
                    // clicks and enabled.
                    if (mSections.size() == 1){
                        text1.setText(getResources().getString(R.string.emptyLabel));
                        view.setFocusable(false);
                        view.setFocusableInTouchMode(false);
                        view.setClickable(false);
                        entry.enabled = false;
                    }
                    else{
                        text1.setText(entry.text1);
                    }
                    text1.setGravity(Gravity.CENTER);

                    result = true;
                }
            }

            return result;
        }

        boolean bindLabelView(View view, ViewEntry entry) {
            // Recognizes label rows by the tag newView set, compared by separator id.
            Object tagObj = view.getTag();
            if (tagObj != null && tagObj instanceof SimpleHtcListItemSeparable) {
                SimpleHtcListItemSeparable tag = (SimpleHtcListItemSeparable) tagObj;
                if (tag.getSeparateID().equals(
                        ViewEntry.ENTRY_TYPE_LABEL.getSeparateID())) {
                    Log.d(TAG, "bind label");
                    TextView labelViewTextView = (TextView) view
                            .findViewById(com.htc.R.id.txt_1x1);
                    if (null != labelViewTextView)
                        labelViewTextView.setText(entry.text1);
                    return true;
                }
            }
            return false;
        }

        /**
         * Hides the center block when all four texts are null. It fills text1 and text2 and always
         * hides text3 and text4. The photo and send-via rows are centered and show text1 only.
         */
        private void bindCenterTextView(View content, ViewEntry entry) {
            if (null == entry.text1 && null == entry.text2 && null == entry.text3 && null == entry.text4) {
                (content.findViewById(R.id.center_layout)).setVisibility(View.GONE);
            }
            else {
                (content.findViewById(R.id.center_layout)).setVisibility(View.VISIBLE);
            }

            if (entry.kind == ViewEntry.KIND_PHOTO
                    || entry.kind == ViewEntry.KIND_SEND_VIA) {
                ((LinearLayout)content.findViewById(R.id.center_layout)).setGravity(Gravity.CENTER);
            }

            TextView tView = (TextView) content.findViewById(R.id.text1);
            tView.setText(entry.text1);

            tView = (TextView) content.findViewById(R.id.text2);
            tView.setText(entry.text2);
            tView.setVisibility(View.VISIBLE);

            // Notes get extra right margin
            if (entry.kind == 19) {
                ViewGroup.LayoutParams params = tView.getLayoutParams();
                if (params instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) params).rightMargin = 30;
                    tView.setLayoutParams(params);
                }

            }
            else if (entry.kind == ViewEntry.KIND_PHOTO
                    || entry.kind == ViewEntry.KIND_SEND_VIA) {
                tView.setVisibility(View.GONE);
            }

            tView = (TextView) content.findViewById(R.id.text3);
            tView.setVisibility(View.GONE);

            tView = (TextView) content.findViewById(R.id.text4);
            tView.setVisibility(View.GONE);
        }

        /**
         * The photo and send-via rows show the "more" arrow because tapping opens a dialog. Other
         * rows show the checkbox for isChecked, and select-all rows hide this area.
         */
        private void bindRightIconView(View content, ViewEntry entry) {
            if (entry.kind == ViewEntry.KIND_SELECT_ALL) {
                (content.findViewById(R.id.right_layout)).setVisibility(View.INVISIBLE);
            }
            else {
                (content.findViewById(R.id.right_layout)).setVisibility(View.VISIBLE);

                if (entry.kind == ViewEntry.KIND_PHOTO
                        || entry.kind == ViewEntry.KIND_SEND_VIA) {
                    ImageView view = (ImageView) content.findViewById(R.id.right_icon);
                    view.setImageResource(com.htc.R.drawable.common_more_rest);
                }
                else {
                    if (entry.isChecked) {
                        ((ImageView) content.findViewById(R.id.right_icon)).setImageResource(com.htc.R.drawable.common_checkbox_on);
                    } else {
                        ((ImageView) content.findViewById(R.id.right_icon)).setImageResource(com.htc.R.drawable.common_checkbox_off);
                    }
                }
            }
        }

        /**
         * Information rows never show a left icon; the text and checkbox are bound as for other
         * rows.
         */
        boolean bindInformationView(View view, ViewEntry entry) {
            ((ImageView) view.findViewById(R.id.left_layout)).setVisibility(View.GONE);

            bindCenterTextView(view, entry);

            bindRightIconView(view, entry);

            return true;
        }

        /**
         * The photo row shows the current card bitmap on the left. The send-via row's left view is
         * left unchanged, and other rows hide it.
         */
        boolean bindCommunicationView(View view, ViewEntry entry) {
            if (entry.kind == ViewEntry.KIND_PHOTO) {
                ImageView iView = (ImageView) view.findViewById(R.id.left_layout);
                iView.setVisibility(View.VISIBLE);
                iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iView.setImageBitmap(mContactInfo.bmRawPhoto);
            }
            else if (entry.kind != ViewEntry.KIND_SEND_VIA) {
                ((ImageView) view.findViewById(R.id.left_layout)).setVisibility(View.GONE);
            }

            bindCenterTextView(view, entry);

            bindRightIconView(view, entry);

            return true;
        }
    };

    /**
     * Runs on the worker thread. It skips work when the activity is already finishing; otherwise
     * it loads all contact data and posts CONTACT_INFO_COMPLETED to mHandler, which then rebuilds
     * the list on the UI thread.
     */
    public class LoadContactInfo implements Runnable {

        public void run() {
            if (!isFinishing()) {
                mContactInfo.buildAllInfo();
                mLoadComplete = true;
                AsyncResult ar = new AsyncResult(null, "CONTACT_INFO_COMPLETED", null);
                Message msg = mHandler.obtainMessage(CONTACTS_CHANGED_MESSAGE, ar);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Inflates a separator with the given title and adds it as a non-selectable list header. It
     * becomes position 0 of the list, and mSeparatorHeader keeps it so buildEntries can remove it
     * before the next rebuild.
     */
    private void addSeparatorHeader(int titleId) {

        LayoutInflater mInflater = LayoutInflater.from(mAppContext);
        mSeparatorHeader = mInflater.inflate(com.htc.R.layout.htc_list_item_separator, mList, false);
        mSeparatorHeader.setTag(ViewEntry.ENTRY_TYPE_LABEL);
        mSeparatorHeader.setBackgroundResource(com.htc.R.drawable.section_divider_top);

        TextView separaterTextView = (TextView) mSeparatorHeader.findViewById(com.htc.R.id.txt_1x1);
        separaterTextView.setText(titleId);

        mList.addHeaderView(mSeparatorHeader, null, false);
    }

    /**
     * Collects event rows and skips the social-network account type. The label comes from the
     * event type. A date that ContactsUtils.parseDate can read is shown in the locale date format
     * from getDateString; an unreadable date drops the row. Rows use kind 6, the information
     * layout.
     */
    private ArrayList<ViewEntry> buildEventEntries() {
        final ArrayList<ViewEntry> result = new ArrayList<ViewEntry>();

        ArrayList<Entity> entities = mContactInfo.getEntities();

        if (null == entities) return result;

        for (Entity entity : entities) {
            final ContentValues entValues = entity.getEntityValues();
            final String accoutType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);
            long rawContactId = entValues.getAsLong(RawContacts._ID);

            if ("com.htc.socialnetwork.facebook".equals(accoutType)) {
                continue;
            }

            for (NamedContentValues subValue : entity.getSubValues()) {

                ContentValues entryValues = subValue.values;
                entryValues.put(RawContactsEntity.RAW_CONTACT_ID, rawContactId);

                String mimeType = entryValues.getAsString(RawContactsEntity.MIMETYPE);
                if (null == mimeType)
                    continue;

                Sources sources = Sources.getInstance(mAppContext);

                final ContactsSource.DataKind kind = sources.getKindOrFallback(accoutType, mimeType, mAppContext, 3);
                if (null == kind)
                    continue;

                long id = entryValues.getAsLong(RawContactsEntity._ID);

                if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String sLabel = buildActionString(kind, entryValues, false);
                    String sData = buildDataString(kind, entryValues);
                    Log.d(TAG, "buildEventEntries sLabel: " + sLabel);
                    Log.d(TAG, "buildEventEntries sData: " + sData);

                    // Only events with a parsable date are shown
                    Calendar cal = ContactsUtils.parseDate(sData);

                    if (cal != null) {
                        sData = ContactsUtils.getDateString(mAppContext, cal
                                .getTimeInMillis());

                        ViewEntry entry = new ViewEntry();
                        entry.text1 = sLabel;
                        entry.text2 = sData;
                        entry.kind = 6;
                        entry.enabled = true;
                        entry.id = id;
                        if (null != entry)
                            result.add(entry);
                    }
                }
            }
        }
        return result;
    }
}
