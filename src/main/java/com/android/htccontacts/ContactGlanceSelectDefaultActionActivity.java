/*
 * Lets the user pick one of a contact's actions (view contact, call a number, send a text, send an
 * email, quick contact) and then either returns that action's intent as a shortcut result or saves
 * it as the contact's stored default action. onResume reads the launching intent, resolves the
 * contact and starts an asynchronous data query. QueryHandler.onQueryComplete hands the cursor to
 * assignCursor and then calls buildEntries, which fills mSections and the list adapter. A click
 * either finishes with the entry's intent or builds msDefaultActionInfo and runs addToGlanceTask.
 * That task calls addToGlance on a worker thread and afterAddToGlance on the main thread, sharing
 * the outcome through mAddToGlanceFailed.
 */
package com.android.htccontacts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.android.htccontacts.HtcViewContactDetail.ViewAdapter;
import com.android.htccontacts.HtcViewContactDetail.ViewEntry;
import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.group.GroupEntity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.LinkUtils;
import com.android.htccontacts.util.WeakAsyncTask;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.contacts.DefaultActionUtils;
import com.htc.widget.HtcListView;
import com.htc.widget.Title1;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContactGlanceSelectDefaultActionActivity extends BaseListActivity {
    /**
     * Contact URI resolved from the lookup URI in onResume; its trailing id is parsed again as the
     * person id and as the row filter for the favourite update.
     */
    private Uri mUri;
    /**
     * Raw lookup URI from the launching intent, kept only to serve as the data of the
     * quick-contact intent.
     */
    private Uri mLookupUri;
    private String mDisplayName;
    private QueryHandler mQueryHandler;
    /**
     * Entries shown in the list, in display order; onListItemClick maps the clicked position back
     * into this list, so it must match the adapter's contents.
     */
    private ArrayList<ViewEntry> mSections;
    private ViewAdapter mAdapter;
    protected HtcListView mlist;
    private static final String TAG = "ContactGlanceSelectDefaultActionActivity";
    private static final boolean DEBUG = true;
    /**
     * Parsed from mUri; returned to the caller in the result intent and used when broadcasting the
     * change and adding the contact to a group.
     */
    private long mlPersonID;
    /**
     * Read from the "type" extra but used only in the debug log.
     */
    private int mnType;
    private boolean mbForShortcut;
    /**
     * Intent action string that buildEntries uses to decide which groups of entries to show; null
     * means show all groups.
     */
    private String mShortcutAction;
    /**
     * All extras of the launching intent, copied into the shortcut result intent.
     */
    private Bundle mExtras;
    /**
     * Target group name; when the intent gives none it defaults to the same literal that
     * addToGlance compares against to choose the starring path.
     */
    private String mstrGroupName;
    /**
     * Starts false, but onResume sets it to true whenever an intent is present, so in the
     * non-shortcut case the first row is handled as the contact-card choice.
     */
    private boolean mbEnableContactCardOption = false;

    /**
     * Request codes checked in onActivityResult; each handled code reruns the save task.
     */
    private static final int CROP_ITEM_REQ = 12;

    private static final int SELECT_CONTACT_PHOTO = 13;
    private static final int PHOTO_PICKED_WITH_DATA = 3021;
    /**
     * Projection for the contact data query; the order of these columns must match the *_INDEX
     * constants below.
     */
    private static final String[] DATA_PROJECT = new String[] {
        Data._ID,
        Data.MIMETYPE,
        Data.CONTACT_ID,
        Data.RAW_CONTACT_ID,
        CommonDataKinds.Phone.LOOKUP_KEY,
        CommonDataKinds.Photo.PHOTO_ID,
        Phone.NUMBER,
        Phone.TYPE,
        Phone.LABEL,
        Phone.DATA4,
        Photo.PHOTO,
        RawContacts.ACCOUNT_NAME,
        RawContacts.ACCOUNT_TYPE,
        "is_primary",
        "is_super_primary"
    };
    private static final int DATA_ID_INDEX = 0;
    private static final int MIMETYPE_INDEX = 1;
    private static final int CONTACT_ID_INDEX = 2;
    private static final int RAW_CONTACT_ID_INDEX = 3;
    private static final int LOOKUP_KEY_INDEX = 4;
    private static final int PHOTO_ID_INDEX = 5;
    private static final int DATA_INDEX = 6;
    private static final int TYPE_INDEX = 7;
    private static final int LABEL_INDEX = 8;
    private static final int DATA4_INDEX = 9;
    private static final int PHOTO_DATA_INDEX = 10;
    private static final int ACCOUNT_NAME_INDEX = 11;
    private static final int ACCOUNT_TYPE_INDEX = 12;
    private static final int IS_PRIMARY_INDEX = 14;
    private static final int IS_SUPER_PRIMARY_INDEX = 14;

    /**
     * Values stored in ViewEntry.kind that tell onListItemClick which action token to write.
     */
    private static final int KIND_DIAL      = 3841;
    private static final int KIND_EMAIL     = 1;
    private static final int KIND_SEND_MSG  = 3842;

    //Intent Type
    private static final String ACTION_TYPE_PHONE_HOME = "PhoneHome";
    /**
     * Tokens that form the first field of the default action string, chosen from the entry kind
     * and, for phones, the number type.
     */
    private static final String ACTION_TYPE_PHONE_MOBILE = "PhoneMobile";
    private static final String ACTION_TYPE_PHONE_WORK = "PhoneWork";
    private static final String ACTION_TYPE_PHONE_PAGER = "PhonePager";
    private static final String ACTION_TYPE_PHONE_ASSISTANT = "PhoneAssistant";
    private static final String ACTION_TYPE_MAIL = "Mail";
    private static final String ACTION_TYPE_SMS = "SMS";
    private static final String ACTION_TYPE_EXCHANGE_CAR = "ExchangePhoneCar";
    private static final String ACTION_TYPE_EXCHANGE_PHONE_RADIO = "ExchangePhoneRadio";

    private String msDefaultActionInfo;
    /**
     * Data id of the chosen phone or email row, or -1 when the contact card was chosen; passed to
     * resetIsDefaultAction.
     */
    private long mUpdateDefaultActionDataId = -1;
    /**
     * Data ids of the phone and email rows seen while building entries; passed with the chosen id
     * to resetIsDefaultAction.
     */
    private ArrayList<Long> mActionDataIdList = new ArrayList();

    /**
     * Cursor owned by the activity: assignCursor closes the previous one before replacing it, and
     * onDestroy closes the last one.
     */
    private Cursor mCursor;
    /**
     * Volatile because addToGlance writes it on a worker thread and afterAddToGlance or
     * SaveContactTask reads it on the main thread.
     */
    private volatile boolean mAddToGlanceFailed = false;

    /**
     * Parameter object handed to SaveContactTask; finishAndDone passes it with neither field set.
     */
    static class FavoriteDelta {
        String defaultAction;
        Uri contactUri;
    }

    /**
     * Holds only a weak reference, so a pending query does not keep a destroyed activity in
     * memory.
     */
    static class QueryHandler extends AsyncQueryHandler {
        WeakReference<ContactGlanceSelectDefaultActionActivity> activityRef;

        public QueryHandler(ContactGlanceSelectDefaultActionActivity activity) {
            super(activity.getContentResolver());
            activityRef = new WeakReference<ContactGlanceSelectDefaultActionActivity>(activity);

        }

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {

            // A null cursor is ignored and the list is left as it was.
            if (cursor != null)
            {
                Log.v(TAG, "QueryHandler:  " + cursor.getCount());

                final ContactGlanceSelectDefaultActionActivity activity = activityRef.get();
                if (activity != null)
                {
                    // The cursor is closed here when the activity is finishing, because it will
                    // not be assigned to anything that closes it later.
                    if (activity.isFinishing())
                    {
                        cursor.close();
                    }
                    else
                    {
                        // The cursor must be assigned first, because buildEntries reads mCursor
                        // and returns early if it is null or closed.
                        activity.assignCursor(cursor);
                        activity.buildEntries();
                    }
                }

            }
        }
    }

    /**
     * Alternative save path started by finishAndDone: it shows a progress dialog, runs addToGlance
     * in the background, then shows a toast and finishes.
     */
    static class SaveContactTask extends
            WeakAsyncTask<FavoriteDelta, Void, Integer, ContactGlanceSelectDefaultActionActivity> {

        static final int RESULT_SUCCESS = 1;
        static final int RESULT_FAILURE = 2;
        private WeakReference<ProgressDialog> progress;

        public SaveContactTask(ContactGlanceSelectDefaultActionActivity target) {
            super(target);
        }

        @Override
        protected void onPreExecute(ContactGlanceSelectDefaultActionActivity target) {
            // The dialog is held weakly and dismissed in onPostExecute.
            progress = new WeakReference<ProgressDialog>(ProgressDialog.show(target, null,
                    target.getText(R.string.savingContact)));
        }

        @Override
        protected Integer doInBackground(ContactGlanceSelectDefaultActionActivity target,
                FavoriteDelta... params) {
            final Context context = target;

            final ContentResolver resolver = context.getContentResolver();

            FavoriteDelta delta = params[0];
            ContentValues values = new ContentValues();
            // addToGlance reports its outcome only through mAddToGlanceFailed, which the return
            // value below is derived from.
            target.addToGlance();

            return target.mAddToGlanceFailed ? RESULT_FAILURE : RESULT_SUCCESS;
        }

        @Override
        protected void onPostExecute(ContactGlanceSelectDefaultActionActivity target, Integer result) {
            final Context context = target;

            // The success toast is short; the failure toast is long.
            if (result == RESULT_SUCCESS)
                Toast.makeText(context, R.string.contactSavedToast, Toast.LENGTH_SHORT).show();
            else if (result == RESULT_FAILURE)
                Toast.makeText(context, R.string.contactSavedErrorToast, Toast.LENGTH_LONG).show();

            progress.get().dismiss();
            target.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, otherwise the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.htc_contact_glance_selectdefaultaction_activity);

        //Title Text
        final Title1 title = (Title1)findViewById(com.htc.R.id.title_1);
        if(title != null)
        {
            title.setTitle1(R.string.SelectDefaultAction);
        }
        mlist = (HtcListView) findViewById(android.R.id.list);

        HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
        // The first button of the frame layout serves as Cancel and finishes with RESULT_CANCELED.
        Button buttonCancel = (Button) buttonLayout.getButton1View();
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Created once and reused by every startQuery call from onResume.
        mQueryHandler = new QueryHandler(ContactGlanceSelectDefaultActionActivity.this);
    }

    @Override
    public void onResume() {

        super.onResume();
        Intent it = getIntent();
        if (it != null) {
            mnType = it.getIntExtra("type", -1);
            mbForShortcut = it.getBooleanExtra("for_shortcut", false);
            mDisplayName = it.getStringExtra("display_name");
            mShortcutAction = it.getStringExtra("ShortcutAction");
            mExtras = it.getExtras();
            Uri lookupUri = it.getData();
            mLookupUri = it.getData();
            mbEnableContactCardOption = true;
            mstrGroupName = it.getStringExtra("default_action_for_group");
            // No group extra means the favourites default, which selects the starring branch in
            // addToGlance.
            if(mstrGroupName==null){
            	mstrGroupName = "Favorite_8656150684447252476_6727701920173350445";
            }
            mUri = LinkUtils.getContactUriFromLookUp(this, lookupUri);
            // A null result means the lookup no longer resolves to a contact, so the activity
            // finishes without a query.
            if (mUri == null) {
                //not exist
                Log.w(TAG, "no such contact. lookup uri: " + lookupUri);
                finish();
            } else {
                // Falls back to a synchronous query on the main thread, taking DISPLAY_NAME from
                // the first data row.
                if (TextUtils.isEmpty(mDisplayName)) {
                    Cursor cursor = getContentResolver().query(Uri.withAppendedPath(mUri, Contacts.Data.CONTENT_DIRECTORY), new String[]{Contacts.DISPLAY_NAME}, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()){
                            mDisplayName = cursor.getString(0);
                        }
                        cursor.close();
                    }
                }
                mlPersonID = ContentUris.parseId(mUri);
                // Asynchronous; the list is filled later from QueryHandler.onQueryComplete.
                startQuery(mUri);
                if (DEBUG) {
                    Log.d(TAG, "onResume mlPersonID " + mlPersonID);
                    Log.d(TAG, "onResume mContactUri " + mUri);
                    Log.d(TAG, "onResume mnType " + mnType);
                    Log.d(TAG, "onResume mbForShortcut " + (mbForShortcut ? "true" : "false"));
                }
            }
        } else {
            if (DEBUG) {
                Log.w(TAG, "onResume no intent with mlPersonID");
            }
        }
    }

    /**
     * Releases the adapter and entries; the query started by the next onResume rebuilds them.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mlist.setAdapter(null);
            mAdapter = null;
        }

        if (mSections != null) {
            mSections.clear();
            mSections = null;
        }

    }

    /**
     * Looks up the clicked entry by position in mSections and does nothing for a missing entry or
     * an entry without an intent.
     */
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        ViewEntry entry = ViewAdapter.getEntry(mSections,position);
        if (entry == null) {
            return;
        }

        Intent intent = entry.intent;
        if (intent == null) {
            return;
        }

        // In shortcut mode the result is the entry's own intent plus the original extras, with
        // display_name shortened to its given-name part when that part is non-empty.
        if (mbForShortcut) {
            if (mExtras != null) {
                String displayName = mExtras.getString("display_name");
                if(!TextUtils.isEmpty(displayName)) {
                    Bundle splitDisplayName = ContactsUtility.spliteDisplayName(displayName);
                    String givenName = splitDisplayName.getString(StructuredName.GIVEN_NAME);
                    if(!TextUtils.isEmpty(givenName)) {
                        mExtras.putString("display_name", givenName);
                    }
                }
            }
            // Copy of the entry intent, so adding extras leaves the entry itself unchanged.
            Intent mFinishResultIntent = new Intent(intent);
            mFinishResultIntent.putExtras(mExtras);
            setResult(Activity.RESULT_OK, mFinishResultIntent);
            finish();
        } else {
            StringBuilder sbDefaultActionInfo = new StringBuilder();
            if (mbEnableContactCardOption && (position == 0)) {
                //Contact Card
                Uri contactitem = ContentUris.withAppendedId(Contacts.CONTENT_URI, mlPersonID);
                msDefaultActionInfo =contactitem.toString();
            } else {
                if (DEBUG) {
                    Log.d(TAG, "onListItemClick intent.getAction() " + intent.getAction().toString());
                    Log.d(TAG, "onListItemClick entry.uri " + entry.uri.toString());
                }

                // Maps the kind to a token. Phone types are grouped, so home fax counts as home
                // and work fax, work pager and work mobile count as work, and unlisted phone types
                // fall back to the mobile token. A kind not listed adds no token.
                switch(entry.kind) {
                case KIND_DIAL:
                    switch(entry.type){
                    case Phone.TYPE_MOBILE:
                    	sbDefaultActionInfo.append(ACTION_TYPE_PHONE_MOBILE);
                        break;
                    case Phone.TYPE_HOME:
                    case Phone.TYPE_FAX_HOME:sbDefaultActionInfo.append(ACTION_TYPE_PHONE_HOME);
                                        break;
                    case Phone.TYPE_WORK:
                    case Phone.TYPE_FAX_WORK:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                    case Phone.TYPE_WORK_MOBILE: sbDefaultActionInfo.append(ACTION_TYPE_PHONE_WORK);
                                        break;
                    case Phone.TYPE_PAGER: sbDefaultActionInfo.append(ACTION_TYPE_PHONE_PAGER);
                                        break;
                    case Phone.TYPE_ASSISTANT:
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: sbDefaultActionInfo.append(ACTION_TYPE_PHONE_ASSISTANT);
                                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CAR: sbDefaultActionInfo.append(ACTION_TYPE_EXCHANGE_CAR);
                                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO: sbDefaultActionInfo.append(ACTION_TYPE_EXCHANGE_PHONE_RADIO);
                                        break;
                    default:
                    	sbDefaultActionInfo.append(ACTION_TYPE_PHONE_MOBILE);
                        break;
                    }
                    break;
                case KIND_SEND_MSG:
                	sbDefaultActionInfo.append(ACTION_TYPE_SMS);
                    break;
                case KIND_EMAIL:
                	sbDefaultActionInfo.append(ACTION_TYPE_MAIL);
                    break;
                }

                // Appends "|action|uri" after the token; SMS and email rows put an sms: or mailto:
                // prefix before the URI. The data id is recorded for resetIsDefaultAction.
                if("android.intent.action.CALL_PRIVILEGED" == intent.getAction()){
                    sbDefaultActionInfo.append("|" + intent.getAction() +"|"+entry.uri.toString());
                    if (entry != null && entry.uri != null) {
                        // parseId takes the last path segment, so .../data/42 gives 42.
                        long  dataId = ContentUris.parseId(entry.uri);
                        mUpdateDefaultActionDataId = dataId;
                    }
                }else if(KIND_SEND_MSG == entry.kind){
                	sbDefaultActionInfo.append("|" + intent.getAction() +"|sms:"+entry.uri.toString());
                    if (entry != null && entry.uri != null) {
                        long  dataId = ContentUris.parseId(entry.uri);
                        mUpdateDefaultActionDataId = dataId;
                    }
                }else if(KIND_EMAIL == entry.kind){
                	sbDefaultActionInfo.append("|" + intent.getAction() +"|mailto:"+entry.uri.toString());
                    if (entry != null && entry.uri != null) {
                        long  dataId = ContentUris.parseId(entry.uri);
                        mUpdateDefaultActionDataId = dataId;
                    }
                }

                if (DEBUG) {
                    Log.d(TAG, "onListItemClick sbDefaultActionInfo " + sbDefaultActionInfo.toString());
                }
                msDefaultActionInfo = sbDefaultActionInfo.toString();
            }
            
            // The save runs off the main thread; afterAddToGlance then sets the result and
            // finishes.
            new addToGlanceTask(this).execute();
        }
    }

    /**
     * Every handled request code reruns the save; returned bitmaps are only checked for presence
     * and then recycled.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Note: Data may be null

        if (resultCode != RESULT_OK) return;

        switch(requestCode) {
            case CROP_ITEM_REQ: {
                if(data==null){
                    break;
                }
                Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
                if (bitmap != null) {
                    bitmap.recycle();
                    new addToGlanceTask(this).execute();
                }
                break;
            }
            // Contact photo picker
            case SELECT_CONTACT_PHOTO: {
                new addToGlanceTask(this).execute();
                break;
            }
            case PHOTO_PICKED_WITH_DATA:{
                Bundle extras = data.getExtras();
                if(extras!=null){
                    Bitmap b = (Bitmap)extras.getParcelable("data");
                    if(b!=null){
                        b.recycle();
                        new addToGlanceTask(this).execute();
                    }
                }
                break;
            }
        }
    }

    /**
     * Starts SaveContactTask with an empty delta; the task itself calls addToGlance.
     */
    private void finishAndDone() {
        FavoriteDelta delta = new FavoriteDelta();
        new SaveContactTask(this).execute(delta);
    }

    @SuppressWarnings("unused")
	void addToGlance(){
        mAddToGlanceFailed = false;
        try {
            String groupId = "Favorite_8656150684447252476_6727701920173350445";
            if (mstrGroupName.equals(groupId)){
                ContentValues values = new ContentValues(1);
                values.put(Contacts.STARRED, Integer.valueOf(1));
                values.put("default_action", msDefaultActionInfo);;
                long lPersonID = ContentUris.parseId(mUri);
                // Restricts the update to this contact; for example, mUri ending in 7 gives "_id =
                // 7".
                String strWhere = "_id = " + lPersonID;
                Uri uri = com.htc.provider.ContactsContract.Contacts.UPDATE_FAVORITE_URI;
                getContentResolver().update(uri, values, strWhere, null);
                com.htc.provider.ContactsContract.Phone.resetIsDefaultAction(getContentResolver(), mActionDataIdList, mUpdateDefaultActionDataId);
            } else {
                ContentValues values = new ContentValues(1);
                values.put("default_action", msDefaultActionInfo);
                getContentResolver().update(mUri, values, null, null);
                com.htc.provider.ContactsContract.Phone.resetIsDefaultAction(getContentResolver(), mActionDataIdList, mUpdateDefaultActionDataId);
                // Only an addition is requested; the remove list stays empty and the same name is
                // passed as both the old and the new group.
                ArrayList<Long> mAddGroupNew = new ArrayList<Long>();
                ArrayList<Long> mRemoveGroupOld = new ArrayList<Long>();
                mAddGroupNew.add(mlPersonID);
                GroupEntity.updateGroup(mAppContext, mAddGroupNew, mRemoveGroupOld, mstrGroupName, mstrGroupName);
            }
            long lPersonID = ContentUris.parseId(mUri);

            Log.d("DefaultActionUtils", "WRITE DEFAULT ACTION:" + msDefaultActionInfo + ": " + lPersonID);
            // Runs after either branch, so the stored action is also recorded through
            // DefaultActionUtils for the same person id.
            DefaultActionUtils.setDafaultAction(this, msDefaultActionInfo, lPersonID);

            informFavoriteChange();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            mAddToGlanceFailed = true;
        }
    }

    /**
     * Runs on the main thread after addToGlance; on success the caller receives personID and
     * defaultActionInfo.
     */
    void afterAddToGlance() {
        if (mAddToGlanceFailed) {
            setResult(RESULT_CANCELED);
        } else {
            setResultOKwithData();
        }
        finish();
    }

    /**
     * Sends the group name and person id to listeners and then triggers a sync.
     */
    private void informFavoriteChange(){
        ContactsUtils.broadcastFavoriteChangeIntent(mAppContext, mstrGroupName, mlPersonID);
        ContactsUtils.triggerExchangeSyc(this );
    }

    /**
     * Unlike SaveContactTask, this task shows no progress dialog and no toast; it only hands off
     * to afterAddToGlance.
     */
    private static class addToGlanceTask extends
            WeakAsyncTask<Void, Void, Void, ContactGlanceSelectDefaultActionActivity> {
        public addToGlanceTask(ContactGlanceSelectDefaultActionActivity target) {
            super(target);
        }

        @Override
        protected Void doInBackground(ContactGlanceSelectDefaultActionActivity target, Void... params) {
            target.addToGlance();
            return null;
        }

        @Override
        protected void onPostExecute(ContactGlanceSelectDefaultActionActivity target, Void result) {
            target.afterAddToGlance();
        }
    }

    /**
     * View-contact row; its ACTION_VIEW intent has no data and serves as the row-0 marker and as
     * the shortcut result intent.
     */
    private void buildViewEntry() {
        final ViewEntry entry = new ViewEntry();
        entry.text1 = getString(R.string.menu_viewContact);
        entry.text2 = mDisplayName;
        entry.leftIconId = com.htc.R.drawable.common_icon_action_contact;
        entry.intent = new Intent(Intent.ACTION_VIEW);
        mSections.add(entry);
    }
    /**
     * Quick-contact row, added only in shortcut mode; its intent targets the lookup URI in large
     * mode with no MIME types excluded.
     */
    private void buildQuickContact() {
        final ViewEntry entry = new ViewEntry();
        entry.text1 = getString(R.string.menu_quickContact);
        entry.text2 = mDisplayName;
        entry.leftIconId = com.htc.R.drawable.common_icon_action_contact;
        entry.intent = new Intent(ContactsContract.QuickContact.ACTION_QUICK_CONTACT);
        // Several launch flags combined into one value, which replaces any flags already set on
        // the intent.
        int flag = 0x10000000 | 0x04000000 | 0x00200000;
        entry.intent.setFlags(flag);
        entry.intent.setData(mLookupUri);
        entry.intent.putExtra(ContactsContract.QuickContact.EXTRA_MODE,
                ContactsContract.QuickContact.MODE_LARGE);
        entry.intent.putExtra(ContactsContract.QuickContact.EXTRA_EXCLUDE_MIMES,(String[])null);
        mSections.add(entry);
    }

    private void ensureDataCursor() {
    }
    /**
     * Returns false as soon as any data row has photo id 0, and true when there is no cursor or
     * the cursor has no rows.
     */
    private boolean hasPhoto(){
        if(mCursor==null){
            return true;
        }
        if(!mCursor.moveToFirst()){
            return true;
        }
        do{
            int photoId = mCursor.getInt(PHOTO_ID_INDEX);
            if(photoId==0) return false;
        }while(mCursor.moveToNext());
        return true;
    }
    /**
     * Adds one call entry for each phone row with a non-empty number, after removing duplicates,
     * and records every phone data id for resetIsDefaultAction.
     */
    private void buildAllPhoneEntries() {
        ArrayList<ViewEntry> RearrangedEntries = new ArrayList<ViewEntry>();

        // Rewind
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String mimeType = mCursor.getString(MIMETYPE_INDEX);
                Log.v(TAG, "buildAllPhoneEntries: " + mimeType);
                if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                    final String number = mCursor.getString(DATA_INDEX);
                    if (TextUtils.isEmpty(number)) {
                        // Inside a do-while, continue jumps to the moveToNext condition, so the
                        // cursor still advances past the skipped row.
                        continue;
                    }
                    final long phoneId = mCursor.getLong(DATA_ID_INDEX);
                    mActionDataIdList.add(phoneId);
                    final Uri phoneUri = ContentUris.withAppendedId(Data.CONTENT_URI, phoneId);
                    Log.d(TAG, "buildAllPhoneEntries uri: " + phoneUri);

                    final int type = mCursor.getInt(TYPE_INDEX);
                    final String label = mCursor.getString(LABEL_INDEX);
                    final StringBuilder contentDescription = new StringBuilder();
                    // Content description is "Call" followed by the display label for the account
                    // and number type, when that label is non-empty.
                    contentDescription.append(getString(R.string.call)).append(" ");
                    final String accountType = mCursor.getString(ACCOUNT_TYPE_INDEX);
                    final String displayLabel = ContactsUtils.getDisplayTypeLabel(this, accountType, mimeType, type, label);
                    if (!TextUtils.isEmpty(displayLabel)) {
                        contentDescription.append(displayLabel);
                    }

                    // Entries are never marked primary in this list.
                    final boolean isPrimary = false;
                    ViewEntry entry = HtcViewContactDetail.newPhoneEntry(this, contentDescription.toString(), number, phoneId, phoneUri, type, isPrimary);
                    entry.kind = KIND_DIAL;
                    entry.type = type;
                    if(entry != null)
                    {
                        RearrangedEntries.add(entry);
                    }
                }
            } while (mCursor.moveToNext());
        }


        HtcViewContactDetail.DeDuplicatePhoneEntries(mAppContext, RearrangedEntries);
        if((RearrangedEntries != null) && !(RearrangedEntries.isEmpty()))
        {
            for (ViewEntry entry : RearrangedEntries) {
                mSections.add(entry);
            }
        }
    }

    /**
     * Adds one text-message entry for each phone row with a non-empty number. Its SENDTO intent
     * targets sms:<number>, and its uri points at the data row that onListItemClick parses. These
     * ids are not added to mActionDataIdList.
     */
    private void buildSendMessage() {
        ArrayList<ViewEntry> RearrangedEntries = new ArrayList<ViewEntry>();

        // Rewind
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String mimeType = mCursor.getString(MIMETYPE_INDEX);
                if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                    final String number = mCursor.getString(DATA_INDEX);
                    if (TextUtils.isEmpty(number)) {
                        continue;
                    }
                    final ViewEntry entry = new ViewEntry();
                    entry.id = mCursor.getLong(DATA_ID_INDEX);
                    final Uri phoneUri = ContentUris.withAppendedId(Data.CONTENT_URI, entry.id);
                    Log.d(TAG, "buildSendMessage uri " + phoneUri);

                    entry.uri = phoneUri;
                    entry.leftIconId = com.htc.R.drawable.common_icon_action_sms;
                    entry.text1 = getString(R.string.menu_sendMessage);
                    entry.text2 = number;
                    entry.kind = KIND_SEND_MSG;
                    entry.intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", number, null));
                    entry.intent.putExtra("type_message", true);

                    if(entry != null)
                    {
                        RearrangedEntries.add(entry);
                    }
                }
            } while (mCursor.moveToNext());
        }

        HtcViewContactDetail.DeDuplicatePhoneEntries(mAppContext, RearrangedEntries);
        if((RearrangedEntries != null) && !(RearrangedEntries.isEmpty()))
        {
            for (ViewEntry entry : RearrangedEntries) {
                mSections.add(entry);
            }
        }
    }

    /**
     * Adds one email entry for each email row and records every email data id.
     */
    private void buildContactEntriesFor() {
        ArrayList<ViewEntry> RearrangedEntries = new ArrayList<ViewEntry>();

        // Rewind
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String mimeType = mCursor.getString(MIMETYPE_INDEX);
                if (mimeType.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    final long emailId = mCursor.getLong(DATA_ID_INDEX);
                    mActionDataIdList.add(emailId);
                    final int updatedResId = com.htc.R.drawable.icon_menu_unread;
                    final String description = getString(R.string.send_email);
                    final String data = mCursor.getString(DATA_INDEX);
                    final int type;
                    int temp;
                    // The type column is read as a string and parsed; a null or non-numeric value
                    // makes parseInt throw, which gives type 0.
                    try {
                        final String strType = mCursor.getString(TYPE_INDEX);
                        temp = Integer.parseInt(strType);
                    } catch (Exception e) {
                        temp = 0;
                    }
                    type = temp;

                    final ViewEntry entry = HtcViewContactDetail.newEmailEntry(this, mUri, emailId, updatedResId, description, data,
                            type);
                    entry.kind = KIND_EMAIL;
                    if(entry != null)
                    {
                        RearrangedEntries.add(entry);
                    }
                }
            } while (mCursor.moveToNext());
        }

        // Emails use the general duplicate filter, while phone-based lists use the phone-specific
        // one.
        HtcViewContactDetail.DeDuplicateEntries(RearrangedEntries);
        if((RearrangedEntries != null) && !(RearrangedEntries.isEmpty()))
        {
            for (ViewEntry entry : RearrangedEntries) {
                mSections.add(entry);
            }
        }
    }

    /**
     * Closes the cursor last assigned by assignCursor.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }

    }

    /**
     * Closes any previous cursor before taking ownership of the new one, so each re-query releases
     * the older result.
     */
    public void assignCursor(Cursor cursor) {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = cursor;
    }

    /**
     * Entry order sets list positions: view contact, phones, text messages, emails, then quick
     * contact. With a null action all groups appear. ACTION_CALL shows only phones, ACTION_SENDTO
     * shows only text messages, and ACTION_VIEW shows phones, messages and emails. For example, a
     * shortcut with ACTION_SENDTO lists only message rows.
     */
    public void buildEntries() {
        if(mCursor==null){
            return;
        }
        if(mCursor.isClosed()){
            return;
        }
        // A fresh list each time, so a repeated query does not append onto older entries.
        mSections = new ArrayList<ViewEntry>();
        if (mbForShortcut || mbEnableContactCardOption) {
            if(mbForShortcut){
                if(mShortcutAction==null){
                    buildViewEntry();
                }else if(mShortcutAction.equals(Intent.ACTION_VIEW)){
                    buildViewEntry();
                }
            }else{
                buildViewEntry();
            }
        }
        if (mShortcutAction == null ||
                (mShortcutAction != null &&
                        (mShortcutAction.equals(Intent.ACTION_CALL) ||
                                mShortcutAction.equals(Intent.ACTION_VIEW)))) {
            buildAllPhoneEntries();
        }

        // The empty branch skips messages; they are built when the action is null, ACTION_SENDTO
        // or ACTION_VIEW.
        if (mShortcutAction != null &&
                (mShortcutAction == null ||
                        (!mShortcutAction.equals(Intent.ACTION_SENDTO) &&
                                !mShortcutAction.equals(Intent.ACTION_VIEW)))) {
        } else {
            buildSendMessage();
        }

        if (mShortcutAction == null ||
                mShortcutAction.equals(Intent.ACTION_VIEW)) {
            buildContactEntriesFor();
        }

        if (mbForShortcut && (mShortcutAction == null ||
                (mShortcutAction != null &&
                        mShortcutAction.equals(Intent.ACTION_VIEW)))) {
            buildQuickContact();
        }

        // finish render
        mAdapter = new ViewAdapter(mAppContext, mSections);
        mlist.setAdapter(mAdapter);
    }

    /**
     * Result read by the caller after a successful save.
     */
    private void setResultOKwithData() {
        Intent intent = new Intent();
        intent.putExtra("personID", mlPersonID);
        intent.putExtra("defaultActionInfo", msDefaultActionInfo);
        setResult(RESULT_OK,intent);

    }

    public void startQuery(Uri contactUri) {
        long contactId = ContentUris.parseId(contactUri);
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Uri.Builder builder = uri.buildUpon();
        builder.appendPath(Contacts.Data.CONTENT_DIRECTORY);
        uri = builder.build();
        // Keeps only email and phone rows; sqlEscapeString quotes each MIME type as an SQL string
        // literal.
        String where = "(" + Data.MIMETYPE + " = " + DatabaseUtils.sqlEscapeString(Email.CONTENT_ITEM_TYPE) + ")"
                + " OR (" + Data.MIMETYPE + " = " + DatabaseUtils.sqlEscapeString(Phone.CONTENT_ITEM_TYPE) + ") ";
        mQueryHandler.startQuery(0,
                null,
                uri, DATA_PROJECT, where, null,
                null);
    }
}
