/*
 * Abstract holder for one contact's details: its URI, names, photo, raw-contact ids and account
 * types, and per-kind entry lists that subclasses fill in buildAllInfo. Change notices go through
 * notifyChanges, which posts a delayed message to an internal Handler. When that message is
 * handled, the notice string is stored in mCacheChang and sent to every registrant, so a handler
 * that registers later still gets the completions already sent. destroy stops further delivery and
 * recycles the photo bitmap.
 */
package com.android.htccontacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Entity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.RegistrantList;
import android.text.TextUtils;
import android.util.Log;

import com.android.htccontacts.model.Sources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class HtcContactInfoBase {

    
    /**
     * mHandler only handles CONTACTS_CHANGED_MESSAGE; the other codes are used only as message
     * codes when registerForChangedNotification replays cached notices.
     */
    public static final int CONTACTS_CHANGED_MESSAGE = 1;
    public static final int ENTITY_QUERY_COMPLETED = 3;
    public static final int CONTACT_INFO_COMPLETED = 2;
    public static final int SUGGESTION_COMPLETED = 4;
    
    ContentResolver mResolver;

    Context mContext;

    Uri mContactUri;

    public Uri mUriContact;

    public String fullName;

    public String sDisplayName;

    public Bitmap bmRawPhoto;

    public int mSuggestCount =0;
    
    public long mContactId=0;
    
    public long id=0;
    
    protected boolean mNeedRebuildInfo = true;
    
    private static final String TAG = "HtcContactInfoBase";
    
    /**
     * Starts as CONTACT_TYPE_DEFAULT (5); subclasses overwrite it, and isSimType,
     * isMyPhonebookType and isUnknownType compare against it.
     */
    int mContactType = CONTACT_TYPE_DEFAULT;
    
    RegistrantList mNotificationRegistrants=new RegistrantList();
    
    protected long mThumbnailId=0;
    public boolean mDestroyed=false;
    
    protected boolean mIsObserved;
    
    
    /**
     * The empty update* hooks below do nothing in this class; these lists start empty, so the
     * account-type checks answer on empty lists unless a subclass fills them.
     */
    protected ArrayList<Long> mRawContactIds = new ArrayList<Long>();
    
    protected ArrayList<String> mRawContactAccountTypes = new ArrayList<String>();
    
    protected HashMap<String, String> mGroupIdTitle = new HashMap<String, String>();
    
    public HtcContactInfoBase(Context context) {
        mContext = context;
        mResolver = mContext.getContentResolver();
    }

    public HtcContactInfoBase(Uri uri, Context context) {
        mContactUri = uri;
        mContext = context;
        mResolver = mContext.getContentResolver();
        // ContentUris.parseId reads the number from the URI's last path segment.
        id = ContentUris.parseId(mContactUri);
    }

    /**
     * Cursors are closed before mDestroyed is set; from then on mHandler drops any message that
     * still arrives.
     */
    void destroy() {
        closeAllCursors();
        mDestroyed = true;
        try {
            // Wrapped in try so that a failure here does not skip the bitmap recycling below.
            mHandler.removeMessages(CONTACTS_CHANGED_MESSAGE);
        } catch (Exception e) {
            Log.e(TAG, "destroy", e);
        }
        // Skips a bitmap that is already recycled; after this call bmRawPhoto must not be drawn.
        if (bmRawPhoto != null && !bmRawPhoto.isRecycled()) {
            bmRawPhoto.recycle();
        }
    }
    
    abstract void buildAllInfo();
    
    abstract String getDefaultPhoneNumber();
    
    abstract void closeAllCursors();
    
    public void forceContactChange(Uri uriNew) {

    }
    
    protected void updateRawContactIds() {

    }
    
    ArrayList<Long> getRawContactIds() {
        return mRawContactIds;
    }
    
    /**
     * Joins the ids with commas, for example [3, 7] gives "3,7"; an empty list gives null, not an
     * empty string.
     */
    String getRawContactIdsString() {
        String ids = null;
        if (mRawContactIds != null && mRawContactIds.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Long id : mRawContactIds) {
                sb.append(id).append(',');
            }
            // The loop always leaves one trailing comma, which is removed here.
            if (sb.length() > 0 && ',' == sb.charAt(sb.length() - 1)) {
                sb.deleteCharAt(sb.length() - 1);
            }
            ids = sb.toString();
        }
        return ids;
    }
    
    protected void updateRawContactAccountTypes() {

    }
    
    /**
     * True as soon as any raw contact carries that social-network account type; an empty list
     * gives false.
     */
    boolean hasFacebookAccountTyupe() {
        for (String type : mRawContactAccountTypes) {
            if ("com.htc.socialnetwork.facebook".equals(type)) {
                return true;
            }
        }
        return false;
    }
    
    boolean isOnlyOneFacebookAccountType() {
        return mRawContactAccountTypes.size() == 1
                && "com.htc.socialnetwork.facebook"
                        .equals(mRawContactAccountTypes.get(0));
    }
    
    /**
     * True unless some raw-contact account type matches the type of an account returned by
     * Sources.getAccounts(true); an empty type list gives true.
     */
    boolean isAllSocialNetworkAccountTyupe() {
        boolean isSocialNetwork = true;
        ArrayList<Account> accounts = Sources.getInstance(mContext).getAccounts(true);
        for (Account accout : accounts) {
            if (mRawContactAccountTypes.contains(accout.type)) {
                isSocialNetwork = false;
                break;
            }
        }
        return isSocialNetwork;
    }
    
    /**
     * Uses the same test: writable only if some raw contact belongs to one of the accounts that
     * Sources lists.
     */
    boolean isReadOnly() {
        boolean isReadOnlyFromSource = true;
        ArrayList<Account> accounts = Sources.getInstance(mContext).getAccounts(true);
        for (Account accout : accounts) {
            if (mRawContactAccountTypes.contains(accout.type)) {
                isReadOnlyFromSource = false;
                break;
            }
        }
        return isReadOnlyFromSource;
    }
    
    /** Only the first account type is examined. */
    public boolean isAllSimAccountTyupe() {
        // An empty type list gives false.
        boolean isSim = false;
        Iterator<String> iter = mRawContactAccountTypes.iterator();
        if (iter.hasNext())
        {
            String accout = iter.next();
            if ("com.anddroid.contacts.sim".equals(accout)) {
                isSim = true;
            }
            else {
                isSim = false;
            }
        }
        return isSim;   
    }
    protected void updateGroupIdTitle() {

    }
    
    ArrayList<Entity> getEntities() {
        return null;
    }

    void setAllInfoDirty() {

    }

    
    
    public boolean isSimType() {
        return mContactType == CONTACT_TYPE_SIM;
    }
    
    public boolean isMyPhonebookType() {
        return mContactType == CONTACT_TYPE_MYPHONEBOOK;
    }
    
    boolean isUnknownType() {
        return mContactType == CONTACT_TYPE_UNKNOWN;
    }
    
    void setNeedRebuild(boolean need) {
        mNeedRebuildInfo=need;
    }
    
    /**
     * Records each notice string that has been sent, stored with the string as both key and value,
     * so that late registrants can be brought up to date.
     */
    HashMap<String, String> mCacheChang = new HashMap<String, String>();

    // Replays already delivered notifications to a newly registered handler.
    public void registerForChangedNotification(Handler h, int what, Object obj) {
        // addUnique does not add the same handler, code and object twice.
        mNotificationRegistrants.addUnique(h, what, obj);
        try {
            String obj1 = mCacheChang.get("CONTACT_INFO_COMPLETED");
            if (obj1 != null) {
                AsyncResult ar = new AsyncResult(null, obj1, null);
                // The cached info completion is replayed under CONTACTS_CHANGED_MESSAGE, while the
                // other two use their own codes (3 and 4). Each replay is sent straight to h, not
                // through the registrant list, and ignores the code h registered with.
                Message msg = h.obtainMessage(CONTACTS_CHANGED_MESSAGE, ar);
                msg.sendToTarget();
            }

            String obj3 = mCacheChang.get("ENTITY_QUERY_COMPLETED");
            if (obj3 != null) {
                AsyncResult ar = new AsyncResult(null, obj3, null);
                Message msg = h.obtainMessage(ENTITY_QUERY_COMPLETED, ar);
                msg.sendToTarget();
            }

            String obj4 = mCacheChang.get("SUGGESTION_COMPLETED");
            if (obj4 != null) {
                AsyncResult ar = new AsyncResult(null, obj4, null);
                Message msg = h.obtainMessage(SUGGESTION_COMPLETED, ar);
                msg.sendToTarget();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    public void unregisterForChangedNotification(Handler h) {
        try {
            mNotificationRegistrants.remove(h);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }
    
    /**
     * Any pending notice is removed before posting, so only the last of several quick calls is
     * sent. For example, two calls 100 ms apart with the 300 ms default send only the second
     * string. An empty string is logged and dropped.
     */
    public void notifyChanges(String what, long delayTime) {
        if (TextUtils.isEmpty(what)) {
            Log.e(TAG, "Empty type message cannot be sent!");
        } else {
            mHandler.removeMessages(CONTACTS_CHANGED_MESSAGE);
            Message msg = mHandler.obtainMessage(CONTACTS_CHANGED_MESSAGE, what);
            mHandler.sendMessageDelayed(msg, delayTime);
        }
    
    }
    public void notifyChanges(String what) {
        notifyChanges(what,300);
    }

    /**
     * Created with the no-arg constructor, so it runs on the Looper of the thread that builds this
     * object; that thread must have a Looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!mDestroyed) {
                switch (msg.what) {
                case CONTACTS_CHANGED_MESSAGE:
                    AsyncResult ar = new AsyncResult(null, msg.obj, null);
                    mCacheChang.put(((String) msg.obj).toString(), ((String) msg.obj).toString());
                    // The cache is updated before registrants are told, so a handler registering
                    // from inside a callback gets this notice replayed.
                    mNotificationRegistrants.notifyRegistrants(ar);
                    break;
                }
            }
        }

    };
    
    /**
     * Entry lists filled by subclasses; getDefaultPhoneNumber implementations read mNumberList.
     */
    ArrayList<HtcContactInfo.ContactInfoEntry> mNumberList = new ArrayList<HtcContactInfo.ContactInfoEntry>();
    
    ArrayList<HtcContactInfo.ContactInfoEntry> mCompanyList = new ArrayList<HtcContactInfo.ContactInfoEntry>();
    
    ArrayList<HtcContactInfo.ContactInfoEntry> mEmailList = new ArrayList<HtcContactInfo.ContactInfoEntry>();
     
    ArrayList<HtcContactInfo.ContactInfoEntry> mImpsList = new ArrayList<HtcContactInfo.ContactInfoEntry>();
    
    ArrayList<HtcContactInfo.ContactInfoEntry> mImList = new ArrayList<HtcContactInfo.ContactInfoEntry>();
    
    /**
     * A photo counts as present only when a positive thumbnail id has been stored.
     */
    public boolean hasPhoto() {
        return mThumbnailId>0;
    }
    
    public Uri getContactUri() {
        return mContactUri;
    }
    
    static final int CONTACT_TYPE_UNKNOWN = 0;

    static final int CONTACT_TYPE_SIM = 1;

    static final int CONTACT_TYPE_GOOGLE = 2;

    static final int CONTACT_TYPE_EXCHANGE = 3;

    static final int CONTACT_TYPE_LOCAL = 4;
    
    static final int CONTACT_TYPE_DEFAULT = 5;
    
    static final int CONTACT_TYPE_PC = 5;

    static final int CONTACT_TYPE_CUSTOM = 6;

    static final int CONTACT_TYPE_LINKED = 7;
    
    static final int CONTACT_TYPE_COMPANY_DIRECTORY = 7;
    
    static final int CONTACT_TYPE_FACEBOOK = 8;
    
    static final int CONTACT_TYPE_FLICKR = 9;
    
    static final int CONTACT_TYPE_MYPHONEBOOK = 10;
    
    static final int CONTACT_TYPE_PLURK = 11;
    static final int CONTACT_TYPE_TWITTER = 12;
    public String mContactTypeLabel;
    
    /**
     * Starts at 1; HtcContactInfoUnknown overwrites it with the PhoneUtils classification.
     */
    protected int mNumberType=1;

    public int getNumberType()
    {
        return mNumberType;
    }
}
