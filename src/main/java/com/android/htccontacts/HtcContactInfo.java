/*
 * Loads one contact's details from the Android contacts provider and keeps them current on a
 * background thread. buildAllInfo first resolves the contact URI to its lookup form. It then reads
 * the aggregate contact row (name, star, photo, ringtone, voicemail flag) and every raw contact
 * entity, from which it derives raw contact ids, account types, a contact type and label,
 * deduplicated email and phone lists, and group titles. Each stage reports through notifyChanges
 * with a stage name. About 100 ms after the entities load, a delayed message counts join
 * suggestions and reopens a data cursor whose observer requests the next rebuild. Rebuilds
 * requested by that observer or by forceContactChange run in WorkingHandler on one looper shared
 * by all instances.
 */
package com.android.htccontacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.content.EntityIterator;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.provider.HtcContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.Sources;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.LinkUtils;
import com.android.htccontacts.util.NotifyingAsyncQueryHandler;
import com.htc.util.contacts.ContactsUtility;

import java.util.ArrayList;

/**
 * Both query listener callbacks are empty, because every query in this class runs synchronously
 * through mResolver.
 */
public class HtcContactInfo extends HtcContactInfoBase implements
        NotifyingAsyncQueryHandler.AsyncQueryListener {
    private static final boolean DEBUG = true;

    static String TAG = "HtcContactInfo";

    /**
     * Data-directory cursor opened by DELAY_QUERY_MESSAGE. It is kept open only so that mObserver
     * receives change notifications. closeCursor closes it and sets it to null.
     */
    public Cursor mCursor;
    public boolean mIsSendToVoiceMail;
    public String mRingtonePath;
    /**
     * Set when the contact URI cannot be resolved to a lookup URI; nothing in this class sets it
     * back to false.
     */
    public boolean personNotFound = false;
    /**
     * When non-null, getDefaultPhoneNumber returns this instead of the first number found in the
     * entities.
     */
    private String mPrimaryPhoneNumber = null;
    /**
     * Message codes handled by WorkingHandler; destroy removes pending messages for all three.
     */
    static final int NOTIFY_CONTACT_CHANGE = 10;
    static final int DELAY_QUERY_MESSAGE = 11;
    static final int NOTIFY_CONTACT_CHANGE_WITH_URI = 12;

    /**
     * Each instance has its own handler, but every one is bound to the static sLooper. Messages
     * from all instances are therefore processed one at a time on a single thread.
     */
    private Handler mWorkingHandler = null;
    /**
     * Created by the first instance constructed and reused by every later one; this class never
     * quits it.
     */
    private static Looper sLooper = null;
    private static HandlerThread mWorkingThread = null;

    public boolean mIsFavorite = false;

    /**
     * Field initializers run before the constructor body, so this Handler binds to the looper of
     * the thread that constructs the instance. onChange runs on that thread, and that thread must
     * already have a Looper.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // After closeCursor the cursor is null, so a notification that arrives after the
            // cursor is released is dropped.
            if (mCursor == null || mCursor.isClosed()) {
                return;
            }
            Log.d(TAG, "onChange mCursor");
            if (mWorkingHandler != null) {
                // The rebuild is not done here. It is posted to the worker so the provider queries
                // stay off the observer's thread.
                mWorkingHandler.sendEmptyMessage(NOTIFY_CONTACT_CHANGE);
            }
        }
    };

    public HtcContactInfo(Context context) {
        super(context);
        // Only the first construction starts the thread; later instances skip this and reuse the
        // stored looper.
        if (sLooper == null) {
            mWorkingThread = new HandlerThread("HtcContactInfo",
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            mWorkingThread.start();
            sLooper = mWorkingThread.getLooper();
        }

        mWorkingHandler = new WorkingHandler(sLooper);
    }

    public HtcContactInfo(Uri Uri, Context context) {
        // Same setup as the context-only constructor, with the initial contact URI handed to the
        // base class.
        super(Uri, context);
        if (sLooper == null) {
            mWorkingThread = new HandlerThread("HtcContactInfo",
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            mWorkingThread.start();
            sLooper = mWorkingThread.getLooper();
        }

        mWorkingHandler = new WorkingHandler(sLooper);
    }

    /**
     * Raw contact entities of the current contact. The field is null until buildRawContactInfo
     * first runs and is replaced on every rebuild. Every update* method reads from it.
     */
    private ArrayList<Entity> mEntities = null;

    @Override
    ArrayList<Entity> getEntities() {
        return mEntities;
    }
    public long getThumbnailId() {
        return mThumbnailId;
    }

    public void setThumbnailId(final long thumbnailId) {
        mThumbnailId = thumbnailId;
    }

    public String getNumber() {
        final int size = mNumberList.size();
        // Returns the first entry of the deduplicated number list, or null when the contact has no
        // phone numbers.
        return size != 0 ? mNumberList.get(0).mData : null;
    }

    @Override
    public String getDefaultPhoneNumber() {
        // For example, if setPrimaryPhoneNumber("555") was called, this returns "555" even when
        // the number list starts with another number.
        return mPrimaryPhoneNumber != null ? mPrimaryPhoneNumber : getNumber();
    }

    public void setPrimaryPhoneNumber(final String number) {
        mPrimaryPhoneNumber = number;
    }

    @Override
    public void buildAllInfo() {
        if (mContactUri != null) {
            Log.d(TAG, "buildAllInfo before getLookupUri mContactUri: " + mContactUri);
            // Normalizes whatever URI was supplied into a lookup URI. The id comes from its last
            // path segment, and mUriContact becomes the plain content URI used by the entity and
            // data queries.
            mContactUri = Contacts.getLookupUri(mResolver, mContactUri);
            if (mContactUri != null) {
                id = ContentUris.parseId(mContactUri);
                mUriContact = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
            }
            Log.d(TAG, "buildAllInfo after getLookupUri mContactUri: " + mContactUri);
        }
        // This also catches a failed lookup from the block above. In that case only the completion
        // event fires, with the fields left as they were.
        if (mContactUri == null) {
            personNotFound = true;
            notifyChanges("CONTACT_INFO_COMPLETED", 0);
        } else {
            // The aggregate row is read before the entities, so CONTACT_INFO_COMPLETED is sent
            // before ENTITY_QUERY_COMPLETED.
            buildContactInfo();
            buildRawContactInfo();
        }
    }

    @Override
    void closeAllCursors() {
        closeCursor();
    }

    @Override
    void destroy() {
        // Drops every pending message so no rebuild starts after destruction. A message already
        // being handled is stopped by the mDestroyed check in handleMessage. The shared looper is
        // left running for other instances.
        super.destroy();
        if (mWorkingHandler != null) {
            mWorkingHandler.removeMessages(NOTIFY_CONTACT_CHANGE);
            mWorkingHandler.removeMessages(NOTIFY_CONTACT_CHANGE_WITH_URI);
            mWorkingHandler.removeMessages(DELAY_QUERY_MESSAGE);
        }
    }

    private void dLog(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    @Override
    public void onQueryEntitiesComplete(int token, Object cookie, EntityIterator iterator) {
    }

    /**
     * Reads only the first row of the lookup URI query. If the cursor has no row, every field
     * keeps its previous value, including mThumbnailId, which decides the photo branch below.
     */
    private void buildContactInfo() {
        if (mContactUri == null) {
            return;
        }
        Cursor cursorContact = mResolver.query(mContactUri,
                ContactQuery.COLUMNS, null, null, null);
        if (null != cursorContact) {
            if (cursorContact.moveToNext()) {
                sDisplayName = cursorContact.getString(ContactQuery.DISPLAY_NAME);
                // STARRED is stored as an integer; only the value 1 counts as a favorite.
                mIsFavorite = 1L == cursorContact.getLong(ContactQuery.STARRED);
                mThumbnailId = cursorContact.getLong(ContactQuery.PHOTO_ID);
                mRingtonePath = cursorContact.getString(ContactQuery.CUSTOM_RINGTONE_IDX);
                mIsSendToVoiceMail = cursorContact.getInt(ContactQuery.SEND_TO_VOICEMAIL_IDX) > 0;
            }
            cursorContact.close();
            // A positive photo id loads the thumbnail. Otherwise any bitmap from an earlier build
            // is recycled and cleared, so a removed photo is not shown again.
            if (mThumbnailId > 0) {
                bmRawPhoto = HtcContactsContract.ThumbnailsSequence.loadThumbnail(mThumbnailId, null);
            } else {
                if (bmRawPhoto != null) {
                    bmRawPhoto.recycle();
                    bmRawPhoto = null;
                }
            }
        }
        // Sent whether or not the query returned a cursor, so listeners always hear that this
        // stage finished.
        notifyChanges("CONTACT_INFO_COMPLETED", 0);
    }

    /**
     * Synchronized on this instance. The observer is unregistered before the close so it is
     * detached from the cursor it watched. Any exception is logged and swallowed.
     */
    private synchronized void closeCursor() {
        if (mCursor != null) {
            try {
                mCursor.unregisterContentObserver(mObserver);
                mCursor.close();
                mCursor = null;
            } catch (Exception e) {
                Log.e(TAG, "closeCursor", e);
            }
        }
    }

    /**
     * Rebuilds mEmailList from scratch. With no entities the list stays empty and deduplication is
     * skipped.
     */
    private void updateEmails() {
        if (mEmailList.size() > 0) {
            mEmailList.clear();
        }
        if (null != mEntities && mEntities.size() > 0) {
            for (final Entity entity : mEntities) {
                final ContentValues entValues = entity.getEntityValues();
                final String sRawContactAccountType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);
                final long rawContactId = entValues.getAsLong(RawContacts._ID);
                for (final NamedContentValues subValue : entity.getSubValues()) {
                    final ContentValues entryValues = subValue.values;
                    // Tags each data row with its raw contact id. This writes into the
                    // ContentValues held by mEntities, so the stored entities themselves change.
                    entryValues.put(RawContacts.Data.RAW_CONTACT_ID, rawContactId);
                    final String mimetype = entryValues.getAsString(RawContacts.Data.MIMETYPE);
                    if (mimetype != null) {
                        final Sources sources = Sources.getInstance(mContext);
                        ContactsSource.DataKind kind = sources.getKindOrFallback(sRawContactAccountType,
                                mimetype, mContext, 2);

                        if (kind != null) {
                            final Integer superprimary = entryValues.getAsInteger(Phone.IS_SUPER_PRIMARY);
                            // Any nonzero IS_SUPER_PRIMARY marks the entry as primary; this flag
                            // drives which duplicate survives.
                            final boolean isprimary = (superprimary != 0);

                            if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                String sEmailAddress = ContactsUtils.buildDataString(mContext,
                                        kind, entryValues);
                                final ContactInfoEntry emailInfo = new ContactInfoEntry();
                                emailInfo.mData = sEmailAddress;
                                emailInfo.mIsPrimary = isprimary;
                                mEmailList.add(emailInfo);
                            }
                        }
                    }
                }
            }

            DeDuplicateEmails(mEmailList);
        }
    }

    /**
     * Compares the stored strings exactly with TextUtils.equals. If the earlier entry i is
     * primary, the later duplicate j is removed. Otherwise i is removed, even when j is not
     * primary either. For [a, b, a*] with * marking primary, i=0 matches j=2 and removes index 0.
     * The i-- and break then restart at index 0, giving [b, a*]. Removal can change the order of
     * the survivors.
     */
    private void DeDuplicateEmails(ArrayList<ContactInfoEntry> Emails) {
        for (int i = 0; i < Emails.size(); i++) {
            ContactInfoEntry pei = Emails.get(i);
            for (int j = i + 1; j < Emails.size(); j++) {
                ContactInfoEntry pej = Emails.get(j);
                if (TextUtils.equals(pei.mData, pej.mData)) {
                    if (pei.mIsPrimary) {
                        Emails.remove(j);
                        j--;
                    } else {
                        Emails.remove(i);
                        i--;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same flow as updateEmails, but it keeps only phone rows and skips any row whose built string
     * is empty.
     */
    private void updateNumbers() {
        if (mNumberList.size() > 0) {
            mNumberList.clear();
        }
        if (null != mEntities && mEntities.size() > 0) {
            for (final Entity entity : mEntities) {
                final ContentValues entValues = entity.getEntityValues();
                final String sRawContactAccountType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);
                final long rawContactId = entValues.getAsLong(RawContacts._ID);
                for (final NamedContentValues subValue : entity.getSubValues()) {
                    final ContentValues entryValues = subValue.values;
                    entryValues.put(RawContacts.Data.RAW_CONTACT_ID, rawContactId);
                    final String mimetype = entryValues.getAsString(RawContacts.Data.MIMETYPE);
                    if (mimetype != null && Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        final Sources sources = Sources.getInstance(mContext);
                        final ContactsSource.DataKind kind = sources.getKindOrFallback(sRawContactAccountType,
                                mimetype, mContext, 2);
                        if (kind != null) {
                            final Integer superprimary = entryValues.getAsInteger(Phone.IS_SUPER_PRIMARY);
                            final boolean isprimary = (superprimary != 0);
                            final String sNumber = ContactsUtils.buildDataString(mContext,
                                    kind, entryValues);
                            if (!TextUtils.isEmpty(sNumber)) {
                                ContactInfoEntry numberInfo = new ContactInfoEntry();
                                numberInfo.mData = sNumber;
                                numberInfo.mIsPrimary = isprimary;
                                mNumberList.add(numberInfo);
                            }
                        }
                    }

                }
            }
            // Deduplication runs only when entities exist; otherwise the cleared list is left
            // empty.
            DeDuplicateNumbers(mNumberList);
        }
    }

    /**
     * Matches numbers with PhoneNumberUtils.compare rather than plain string equality. If the entries share the
     * same primary flag, the longer string is kept; for "5551234" and "+15551234" the shorter one
     * at i is removed. If the flags differ, the primary entry is kept. The i-- and break steps are
     * needed because removal shifts the list under both indexes.
     */
    private void DeDuplicateNumbers(ArrayList<ContactInfoEntry> numbers) {
        for (int i = 0; i < numbers.size(); i++) {
            ContactInfoEntry pei = numbers.get(i);
            for (int j = i + 1; j < numbers.size(); j++) {
                ContactInfoEntry pej = numbers.get(j);
                if (PhoneNumberUtils.compare(pei.mData, pej.mData)) {
                    if ((pei.mIsPrimary && pej.mIsPrimary) ||
                            (!pei.mIsPrimary && !pej.mIsPrimary)) {
                        // When both strings have the same length, for example two identical
                        // "+15551234" entries, this branch is not taken and the later entry j is
                        // removed, so the earlier one stays.
                        if (pei.mData.length() < pej.mData.length()) {
                            numbers.remove(i);
                            i--;
                            break;
                        }
                        numbers.remove(j);
                        j--;
                    } else if (pei.mIsPrimary) {
                        numbers.remove(j);
                        j--;
                    } else {
                        numbers.remove(i);
                        i--;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Any contact backed by more than one raw contact is labeled as linked, whatever its accounts
     * are. A single raw contact is mapped by its account type string; an unrecognized type keeps
     * 5. With no entities the type is 0.
     */
    private void updateContactType() {
        if (null != mEntities && mEntities.size() > 0) {
            if (1 < mEntities.size()) {
                mContactType = 7; // link
                mContactTypeLabel = mContext.getString(R.string.contact_type_linked);
            } else {
                final Entity entity = mEntities.get(0);
                final ContentValues entValues = entity.getEntityValues();
                final String sRawContactAccountType = entValues
                        .getAsString(RawContacts.ACCOUNT_TYPE);
                mContactType = 5; // default to type of client's contact
                if ("com.google".equals(sRawContactAccountType)) {
                    mContactType = 2;
                } else if ("com.htc.android.mail.eas".equals(sRawContactAccountType)) {
                    mContactType = 3;
                } else if ("com.htc.socialnetwork.facebook".equals(sRawContactAccountType)) {
                    mContactType = 8;
                } else if ("com.htc.socialnetwork.flickr".equals(sRawContactAccountType)) {
                    mContactType = 9;
                } else if ("com.htc.android.pcsc".equals(sRawContactAccountType)) {
                    mContactType = 5;
                } else if ("com.anddroid.contacts.sim".equals(sRawContactAccountType)) {
                    mContactType = 1;
                } else if ("com.htc.android.myphonebook".equals(sRawContactAccountType)) {
                    mContactType = 10;
                } else if ("com.htc.socialnetwork.plurk".equals(sRawContactAccountType)) {
                    mContactType = 11;
                } else if ("com.htc.htctwitter".equals(sRawContactAccountType)) {
                    mContactType = 12;
                }

                // The label is chosen from the numeric type set above, so the account string and
                // the label stay consistent.
                switch (mContactType) {
                    case 1: // sim
                        mContactTypeLabel = mContext.getString(R.string.contact_type_sim);
                        break;

                    case 2: // gmail
                        mContactTypeLabel = mContext.getString(R.string.contact_type_google);
                        break;

                    case 3: // exchange
                        mContactTypeLabel = mContext.getString(R.string.contact_type_exchange);
                        break;

                    case 5: // local
                        mContactTypeLabel = mContext.getString(R.string.contact_type_pc);
                        break;

                    case 8: // facebook
                        mContactTypeLabel = mContext.getString(R.string.contact_type_facebook);
                        break;

                    case 9: // flickr
                        mContactTypeLabel = mContext.getString(R.string.contact_type_flickr);
                        break;

                    case 10: // my phonebook
                        mContactTypeLabel = mContext.getString(R.string.contact_type_myphonebook);
                        break;

                    case 11: // plurk
                        mContactTypeLabel = mContext.getString(R.string.contact_type_plurk);
                        break;

                    case 12: // twitter
                        mContactTypeLabel = mContext.getString(R.string.contact_type_twitter);
                        break;

                    default:
                        mContactTypeLabel = mContext.getString(R.string.contact_type_default);
                        break;
                }
            }
        } else {
            mContactType = 0; // unknown
            mContactTypeLabel = mContext.getString(R.string.contact_type_unknown);
        }
    }

    /**
     * Shared holder for one displayed or edited field. This class fills only mData and mIsPrimary;
     * the view-related fields are package-private for use elsewhere in the package.
     */
    public static class ContactInfoEntry {
        public int mKind;
        public int mType;
        public Uri mUri;
        public String mLabel;
        public String mData;
        public int mProtocol;
        View view;
        public boolean mIsDeleted;
        View mDeleteView;
        EditText mEditText;
        Spinner mSpinner;
        String mExtraData;
        boolean mIsPrimary;
    }

    /**
     * Each index constant must match the position of its column in COLUMNS. STARRED_IDX repeats
     * STARRED at position 4.
     */
    private interface ContactQuery {
        String[] COLUMNS = new String[]{
                Contacts._ID,
                Contacts.LOOKUP_KEY,
                Contacts.PHOTO_ID,
                Contacts.DISPLAY_NAME,
                Contacts.STARRED,
                Contacts.CUSTOM_RINGTONE,
                Contacts.SEND_TO_VOICEMAIL
        };

        int _ID = 0;
        int LOOKUP_KEY = 1;
        int PHOTO_ID = 2;
        int DISPLAY_NAME = 3;
        int STARRED = 4;
        int CUSTOM_RINGTONE_IDX = 5;
        int SEND_TO_VOICEMAIL_IDX = 6;
        int STARRED_IDX = 4;
    }

    @Override
    public void forceContactChange(Uri uriNew) {
        Log.d(TAG, "forceContactChange");
        if(mWorkingHandler != null) {
            Log.d(TAG, "forceContactChange do");
            mWorkingHandler.removeMessages(NOTIFY_CONTACT_CHANGE);
            Message msg = Message.obtain(mWorkingHandler, NOTIFY_CONTACT_CHANGE_WITH_URI, uriNew);
            mWorkingHandler.sendMessage(msg);
        }
    }

    @Override
    protected void updateRawContactIds() {
        // Collects unique raw contact ids in entity order. The contains check keeps a repeated id
        // out, and the list is cleared first so ids from a previous contact do not remain.
        mRawContactIds.clear();
        if (null != mEntities && mEntities.size() > 0) {
            for (final Entity entity : mEntities) {
                final long nRawContractId = entity.getEntityValues().getAsLong(RawContacts._ID);
                if (!mRawContactIds.contains(nRawContractId))
                    mRawContactIds.add(nRawContractId);
            }
        }
    }

    @Override
    protected void updateRawContactAccountTypes() {
        // Same pattern for account types. A null account type can be stored, at most once.
        mRawContactAccountTypes.clear();
        if (null != mEntities && mEntities.size() > 0) {
            for (final Entity entity : mEntities) {
                final String sRawContactAccountType = entity.getEntityValues().getAsString(RawContacts.ACCOUNT_TYPE);
                if (!mRawContactAccountTypes.contains(sRawContactAccountType))
                    mRawContactAccountTypes.add(sRawContactAccountType);
            }
        }
    }

    @Override
    protected void updateGroupIdTitle() {
        // Gathers group ids from membership rows, but only values made entirely of digits. This
        // keeps the comma list numeric, since it is concatenated directly into the SQL selection.
        mGroupIdTitle.clear();
        if (null != mEntities && mEntities.size() > 0) {
            final StringBuilder sbGroupIds = new StringBuilder();
            for (final Entity entity : mEntities) {
                final ContentValues entValues = entity.getEntityValues();
                for (NamedContentValues subValue : entity.getSubValues()) {
                    final ContentValues entryValues = subValue.values;
                    final String sRawContactAccountType = entValues.getAsString(RawContacts.ACCOUNT_TYPE);
                    // Like the email and number passes, this writes the raw contact id into the
                    // shared entity values.
                    entryValues.put(RawContacts.Data.RAW_CONTACT_ID, entValues.getAsLong(RawContacts._ID).longValue());

                    final String mimetype = entryValues.getAsString(RawContacts.Data.MIMETYPE);
                    if (mimetype != null) {
                        final Sources sources = Sources.getInstance(mContext);
                        final ContactsSource.DataKind kind = sources.getKindOrFallback(
                                sRawContactAccountType, mimetype, mContext,
                                2);

                        if (kind != null) {
                            if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                String sData = ContactsUtils.buildDataString(mContext, kind, entryValues);
                                if (!TextUtils.isEmpty(sData) && TextUtils.isDigitsOnly(sData))
                                {
                                    sbGroupIds.append(sData).append(',');
                                }
                            }
                        }
                    }
                }
            }

            if (sbGroupIds.length() > 0) {
                // Removes the trailing comma left by the loop. For ids "3" and "7" the builder
                // holds "3,7,", which becomes the selection "_id IN ( 3,7 ) ". A group id repeated
                // across raw contacts still matches a single group row.
                sbGroupIds.deleteCharAt(sbGroupIds.length() - 1);
                String sGroupsSelection = Groups._ID + " IN ( " + sbGroupIds.toString() + " ) ";

                final Cursor cursorGroups = mContext.getContentResolver().query(
                        Groups.CONTENT_URI, GroupsQuery.COLUMNS, sGroupsSelection, null,
                        null);

                if (cursorGroups != null) {
                    while (cursorGroups.moveToNext()) {
                        String sGroupsId = cursorGroups.getString(GroupsQuery._ID);
                        String sGroupsTitle = cursorGroups.getString(GroupsQuery.TITLE);

                        // Rows with an empty id or title are skipped. The raw title is passed
                        // through getDisplayGroupName before the exclusion check and before
                        // storing.
                        if (!TextUtils.isEmpty(sGroupsId)) {
                            if (!TextUtils.isEmpty(sGroupsTitle)) {
                                Log.d(TAG, new StringBuilder().append("updateGroupIdTitle sGroupsTitle: ").append(sGroupsTitle).toString());
                                final String sDisplayGroupsTitle = ContactsUtility.getDisplayGroupName(mContext, sGroupsTitle);
                                Log.d(TAG, new StringBuilder().append("updateGroupIdTitle sDisplayGroupsTitle: ").append(sDisplayGroupsTitle).toString());
                                // the "My Contacts" system group is not listed
                                if ("System Group: My Contacts".equals(sDisplayGroupsTitle)) {
                                    Log.d(TAG, new StringBuilder().append("updateGroupIdTitle remove this sDisplayGroupsTitle: ").append(sDisplayGroupsTitle).toString());
                                } else {
                                    if (!TextUtils.isEmpty(sDisplayGroupsTitle)) {
                                        mGroupIdTitle.put(sGroupsId, sDisplayGroupsTitle);
                                    }
                                }
                            }
                        }
                    }
                    cursorGroups.close();
                }
            }
        }
    }

    /**
     * Runs on the shared worker looper, so provider queries for rebuilds and suggestions happen
     * off the thread that created the instance.
     */
    private class WorkingHandler extends Handler {
        public WorkingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // mDestroyed comes from the base class and stops work for messages that were already
            // dequeued before destroy removed the rest.
            if (mDestroyed)
                return;

            switch (msg.what) {
            case NOTIFY_CONTACT_CHANGE: {
                Log.d(TAG, "handleMessage NOTIFY_CONTACT_CHANGE");
                buildAllInfo();
                break;
            }
            case NOTIFY_CONTACT_CHANGE_WITH_URI: {
                Log.d(TAG, "handleMessage NOTIFY_CONTACT_CHANGE_WITH_URI");
                // A message whose object is missing or is not a Uri is ignored, and no rebuild
                // happens.
                if ((msg.obj != null) && (msg.obj instanceof Uri)) {
                    mContactUri = (Uri) msg.obj;
                    Log.d(TAG,
                            "handleMessage NOTIFY_CONTACT_CHANGE_WITH_URI new mContactUri: " + mContactUri);
                    buildAllInfo();
                }
                break;
            }
            case DELAY_QUERY_MESSAGE: {
                // Counts suggestions first. It then reopens the data cursor, closing any old one
                // first so only one observer registration stays active.
                buildSuggestInfo();
                if (mUriContact != null) {
                    if (mCursor != null) {
                        closeCursor();
                    }
                    // Only DISPLAY_NAME is projected, because this cursor is kept for its change
                    // notifications, not for its rows.
                    mCursor = mResolver.query(Uri.withAppendedPath(mUriContact, Contacts.Data.CONTENT_DIRECTORY),
                            new String[]{Contacts.DISPLAY_NAME}, null, null, null);
                    mCursor.registerContentObserver(mObserver);
                }
                break;
            }
            default:
                break;
            }
        }
    }

    // query entities && suggestion
    private void buildRawContactInfo() {
        closeCursor();

        if (null == mUriContact) {
            Log.e(TAG, "invalid contact uri: " + mUriContact);
            return;
        }

        // The contact id is taken from mUriContact, which buildAllInfo sets from the resolved
        // lookup URI.
        mContactId = ContentUris.parseId(mUriContact);
        EntityIterator iterator = null;
        try {
            iterator = RawContacts.newEntityIterator(mResolver
                    .query(RawContactsEntity.CONTENT_URI, null, RawContacts.CONTACT_ID + "=" + mContactId, null, null));
            mEntities = ContactsUtils.readEntities(iterator);

            // The iterator is closed and set to null as soon as the entities are copied out. The
            // finally block closes it only if reading threw before this point.
            if (iterator != null) {
                iterator.close();
                iterator = null;
            }
            updateRawContactIds();
            updateRawContactAccountTypes();

            updateContactType();

            updateEmails();
            updateNumbers();
            updateGroupIdTitle();
        } finally {
            if (iterator != null) {
                iterator.close();
            }
        }
        // Sent after the id, account, type, email, number and group fields are all refreshed from
        // the new entities.
        notifyChanges("ENTITY_QUERY_COMPLETED", 0);

        if (mWorkingHandler != null) {
            // Removing a pending delayed message first means rapid rebuilds produce only one
            // suggestion query, 100 ms after the last one.
            mWorkingHandler.removeMessages(DELAY_QUERY_MESSAGE);
            mWorkingHandler.sendEmptyMessageDelayed(DELAY_QUERY_MESSAGE, 100);
        }
    }


    /**
     * Index constants follow the order of COLUMNS.
     */
    private interface GroupsQuery {
        final String[] COLUMNS = new String[]{
                Groups._ID,
                Groups.TITLE
        };

        final int _ID = 0;
        final int TITLE = 1;
    }

    void buildSuggestInfo() {
        querySuggest(mContactId);
        // Runs on the worker thread; listeners are notified once mSuggestCount is updated.
        notifyChanges("SUGGESTION_COMPLETED", 0);
    }

    private void querySuggest(long contact_id) {
        // Reads the exception pairs in which this contact appears on either side; the other side
        // of each pair is excluded from the suggestions.
        Cursor c = mResolver.query(HtcContactsContract.SuggestException.CONTENT_URI, new String[]{
                "source_id", "target_id"},
                "source_id = " + contact_id + " OR target_id = " + contact_id,
                null, null);

        String idList = "";
        StringBuilder sb = new StringBuilder();
        sb.append(Contacts._ID + " NOT IN (");
        // The contact itself is always excluded. Because it is written with a trailing comma,
        // there is always exactly one trailing comma to trim later.
        sb.append(contact_id).append(',');

        //exclude suggestion contacts
        long suggestId;
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    // Takes whichever column is not this contact. For contact 5 with rows (5,9)
                    // and (12,5), this yields 9 and then 12.
                    if (c.getLong(0) != contact_id) {
                        suggestId = c.getLong(0);
                    } else {
                        suggestId = c.getLong(1);
                    }
                    // Ids that are zero or negative are not added to the exclusion list.
                    if (suggestId > 0) {
                        sb.append(suggestId).append(',');
                        idList += Long.toString(c.getLong(0)) + ":";
                    }
                }
            }
            c.close();
        }

        //exclude joined contacts
        sb.setLength(sb.length() - 1);
        // The trailing comma was trimmed just before this, so the example gives "_id NOT IN
        // (5,9,12)". With no exception rows it is "_id NOT IN (5)".
        sb.append(')');
        Cursor cs = mResolver.query(
                LinkUtils.getJoinSuggestionsUri(null, contact_id), new String[]{Contacts._ID},
                sb.toString(), TextUtils.isEmpty(idList) ? null : idList.split(":"), null);
        if (cs != null) {
            // The count of the remaining join suggestions is stored; a null cursor is treated as
            // zero.
            mSuggestCount = cs.getCount();
            cs.close();
        } else
            mSuggestCount = 0;
    }
}
