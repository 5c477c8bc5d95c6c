/*
 * Opens a card for the URI of the intent. resolveIntent builds mInfo for either a contact or a
 * number with no contact, and setTabs adds the tabs that the card type and build settings allow.
 * The info loads on a background thread started in onCreate. It reports back through mHandler,
 * which marks the card loaded and either closes it (the contact is gone) or copies each raw
 * contact's account type and source id into mContactAccounts. The tab activities then query the
 * card type, the load state and those accounts. onDestroy unregisters the handler, destroys mInfo
 * and drops any messages still queued.
 */
package com.android.htccontacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.android.htccontacts.util.SNUtils;
import com.htc.res.HtcResources;
import com.htc.util.contacts.BuildUtils;
import com.htc.widget.TabSwitchActivity;
import com.htc.widget.TabSwitchHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The contact card: loads the contact (or the number without contact) of the intent into mInfo
 * and hosts the card's tabs, which read mInfo through getParent().
 */
public class ContactDetailTabActivity extends TabSwitchActivity {

    private static final String TAG = "ContactDetailTabActivity";

    /**
     * Holds one of the TAB_TAG_ values. setTabs selects that tab only after every tab is added,
     * and an empty or missing extra leaves the host's own choice.
     */
    public static final String EXTRA_DEFAULT_TAB = "DefaultTab";

    public static final String TAB_TAG_INFORMATION = "PEOPLE_DETAIL_INFORMATION";
    public static final String TAB_TAG_MESSAGES = "PEOPLE_DETAIL_MESSAGES";
    public static final String TAB_TAG_MAILS = "PEOPLE_DETAIL_MAILS";
    public static final String TAB_TAG_UPDATES_N_EVENTS = "PEOPLE_DETAIL_UPDATES_N_EVENTS";
    public static final String TAB_TAG_PICS_VIDEOS = "PEOPLE_DETAIL_PICS_VIDEOS";
    public static final String TAB_TAG_CALL_HISTORY = "PEOPLE_DETAIL_CALL_HISTORY";

    /**
     * Card types of getContactType, which tell the call history tab how to find the calls: by the
     * contact's id, or by the number of a card without contact (not callable when hidden).
     */
    static final int CARD_TYPE_CONTACT = 1;
    static final int CARD_TYPE_NUMBER = 2;
    static final int CARD_TYPE_HIDDEN_NUMBER = 4;

    /**
     * Matched against the account_type query parameter of the intent URI; a card whose URI carries
     * it gets no social network or pictures tab.
     */
    private static final String SIM_ACCOUNT_TYPE = "com.anddroid.contacts.sim";
    /**
     * The what of the change messages mInfo posts to mHandler; handleMessage ignores every other
     * what.
     */
    private static final int CONTACTS_CHANGED_MESSAGE = 1;

    HtcContactInfoBase mInfo;
    private int mCardType;
    /**
     * Set by the first completion message and never cleared; tabs read it through
     * isContactInfoLoaded.
     */
    private boolean mIsContactInfoLoaded = false;
    /** Null until the raw contacts are loaded. */
    private ArrayList<ContactAccount> mContactAccounts;

    /**
     * One raw contact of the card's contact.
     */
    public static class ContactAccount {
        public String accountType;
        public String sourceId;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The window feature must be requested before setTabs sets the content view, so this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!resolveIntent()) {
            Log.e(TAG, "no contact or number in " + getIntent());
            finish();
            return;
        }
        // The handler is registered before buildAllInfo starts on its thread below, so the
        // completion message has a receiver.
        mInfo.registerForChangedNotification(mHandler, CONTACTS_CHANGED_MESSAGE, null);
        setTabs();

        // Copied into a final local so the anonymous thread can use it; buildAllInfo runs off the
        // main thread and its results come back through mHandler.
        final HtcContactInfoBase info = mInfo;
        new Thread("ContactDetailTabActivity") {
            @Override
            public void run() {
                info.buildAllInfo();
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mInfo is null when resolveIntent failed and onCreate finished early, so there is nothing
        // to unregister.
        if (mInfo != null) {
            mInfo.unregisterForChangedNotification(mHandler);
            mInfo.destroy();
        }
        // Removes queued messages so no notification reaches handleMessage once the card is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A tel: URI opens the card of a number without contact; any other URI names the contact.
     */
    private boolean resolveIntent() {
        Uri data = getIntent().getData();
        if (data == null) {
            return false;
        }
        if ("tel".equals(data.getScheme())) {
            String number = data.getSchemeSpecificPart();
            if (number == null) {
                return false;
            }
            mInfo = new HtcContactInfoUnknown(number, this);
            // Only these three exact numbers give a hidden card; any other, such as 5550100, gives
            // a number card.
            if ("-1".equals(number) || "-2".equals(number) || "-3".equals(number)) {
                mCardType = CARD_TYPE_HIDDEN_NUMBER;
            } else {
                mCardType = CARD_TYPE_NUMBER;
            }
            return true;
        }
        // The SIM marker "?account_type=" is the caller's; the contact URI goes without it.
        Uri contactUri = data.buildUpon().clearQuery().build();
        // A URI ending in a numeric id, e.g. .../contacts/42, is used as is. Otherwise the last
        // segment is taken as a lookup key and resolved by Contacts.lookupContact, and a key that
        // resolves to nothing fails the intent.
        if (!TextUtils.isDigitsOnly(contactUri.getLastPathSegment())) {
            contactUri = Contacts.lookupContact(getContentResolver(), contactUri);
            if (contactUri == null) {
                return false;
            }
        }
        mInfo = new HtcContactInfo(contactUri, this);
        mCardType = CARD_TYPE_CONTACT;
        return true;
    }

    private boolean isSimContact() {
        // Reads the query of the intent URI itself, which resolveIntent cleared only on its own
        // copy; only contact cards reach this, so the data is non-null.
        return SIM_ACCOUNT_TYPE.equals(getIntent().getData().getQueryParameter("account_type"));
    }

    private void setTabs() {
        Context htcContext = null;
        try {
            htcContext = HtcResources.getContext(getApplication());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString(), e);
        }
        View vw = LayoutInflater.from(htcContext).inflate(com.htc.R.layout.tab_switch, null, false);
        setContentView(vw);
        // Tabs are added in call order: information, messages, then for contacts mails, updates
        // and pictures, and last call history.
        TabSwitchHost host = getTabHost();

        // The same tag opens a contact detail activity for a contact card and an unknown-contact
        // activity for both kinds of number card.
        addTab(host, TAB_TAG_INFORMATION, R.string.contact_label_information,
                mCardType == CARD_TYPE_CONTACT ? "HtcViewContactDetailActivity" : "HtcViewUnknownContactActivity",
                com.htc.R.drawable.common_icon_contact_card_rest,
                com.htc.R.drawable.common_icon_contact_card_on,
                com.htc.R.drawable.common_icon_overlay_contact_card);
        addTab(host, TAB_TAG_MESSAGES, R.string.contact_label_messages,
                "ContactDetailMessageActivity",
                com.htc.R.drawable.common_icon_messages_rest,
                com.htc.R.drawable.common_icon_messages_on,
                com.htc.R.drawable.common_icon_overlay_message);
        // Number cards have only information, messages and call history.
        if (mCardType == CARD_TYPE_CONTACT) {
            addTab(host, TAB_TAG_MAILS, R.string.contact_label_emails,
                    "ContactDetailMailActivity",
                    com.htc.R.drawable.common_icon_mail_rest,
                    com.htc.R.drawable.common_icon_mail_on,
                    com.htc.R.drawable.common_icon_overlay_mail);
            // SIM contacts join no social network account.
            if (!isSimContact()) {
                // Either the build flag or the runtime setting turns on the plugin album.
                boolean openSense = BuildUtils.OpenSense.isOpenSenseEnabled()
                        || SNUtils.isOpenSenseEnabled(this);
                if (BuildUtils.SocialNetwork.isSocialNetworkEnabled()) {
                    addTab(host, TAB_TAG_UPDATES_N_EVENTS, R.string.contact_label_updatesAndEvents,
                            "ContactDetailUpdatesAndEventsActivity",
                            com.htc.R.drawable.common_icon_update_rest,
                            com.htc.R.drawable.common_icon_update_on,
                            com.htc.R.drawable.common_icon_overlay_update);
                }
                // The plugin album takes precedence; without it, the plain album needs one of the
                // two social network checks, and with neither there is no pictures tab.
                if (openSense) {
                    addTab(host, TAB_TAG_PICS_VIDEOS, R.string.contact_label_pics_videos,
                            "ContactDetailPluginAlbumActivity",
                            com.htc.R.drawable.common_icon_albums_rest,
                            com.htc.R.drawable.common_icon_albums_on,
                            com.htc.R.drawable.common_icon_overlay_album);
                } else if (BuildUtils.SocialNetwork.isFacebookEnabled()
                        || BuildUtils.SocialNetwork.isFlickrEnabled()) {
                    addTab(host, TAB_TAG_PICS_VIDEOS, R.string.contact_label_pics_videos,
                            "ContactDetailAlbumActivity",
                            com.htc.R.drawable.common_icon_albums_rest,
                            com.htc.R.drawable.common_icon_albums_on,
                            com.htc.R.drawable.common_icon_overlay_album);
                }
            }
        }
        addTab(host, TAB_TAG_CALL_HISTORY, R.string.contact_label_call_history,
                "ContactDetailCallHistoryActivity",
                com.htc.R.drawable.common_icon_call_history_rest,
                com.htc.R.drawable.common_icon_call_history_on,
                com.htc.R.drawable.common_icon_overlay_call_history);

        // Applied after every tab exists, so the tag can match any tab added above.
        String defaultTab = getIntent().getStringExtra(EXTRA_DEFAULT_TAB);
        if (!TextUtils.isEmpty(defaultTab)) {
            host.setCurrentTabByTag(defaultTab);
        }
    }

    private void addTab(TabSwitchHost host, String tag, int labelId, String tabClass, int restId,
            int onId, int overlayId) {
        Resources r = getResources();
        String label = getString(labelId);
        // tabClass is a simple name in this package, e.g. "ContactDetailMailActivity" becomes
        // com.android.htccontacts.ContactDetailMailActivity.
        Intent intent = new Intent().setClassName(this, "com.android.htccontacts." + tabClass);
        host.addTab(host.newTabSpec(tag)
                .setIndicator(label, r.getDrawable(restId), r.getDrawable(onId), r.getDrawable(overlayId))
                .setContent(intent));
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != CONTACTS_CHANGED_MESSAGE || mInfo == null) {
                return;
            }
            AsyncResult result = (AsyncResult) msg.obj;
            if (result == null) {
                return;
            }
            // Either completion string counts as loaded; any other result value leaves the card
            // unchanged.
            if ("CONTACT_INFO_COMPLETED".equals(result.result)
                    || "ENTITY_QUERY_COMPLETED".equals(result.result)) {
                mIsContactInfoLoaded = true;
                // Only a contact card can have its person not found; number cards go straight on
                // to the accounts.
                if (mInfo instanceof HtcContactInfo && ((HtcContactInfo) mInfo).personNotFound) {
                    // The contact is gone, so is its card.
                    finish();
                    return;
                }
                updateContactAccounts();
            }
        }
    };

    private void updateContactAccounts() {
        // With no entities, a contact card keeps mContactAccounts null, so isAccountTypeJoined
        // still reports -1. A number card has no raw contacts, so it gets an empty list and
        // reports 0.
        ArrayList<Entity> entities = mInfo.getEntities();
        if (entities == null) {
            if (mInfo instanceof HtcContactInfo) {
                return;
            }
            mContactAccounts = new ArrayList<ContactAccount>();
            return;
        }
        // Built aside and assigned at the end, so readers see either the old list or the complete
        // new one.
        ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>();
        for (Entity entity : entities) {
            ContentValues values = entity.getEntityValues();
            ContactAccount account = new ContactAccount();
            account.accountType = values.getAsString(RawContacts.ACCOUNT_TYPE);
            account.sourceId = values.getAsString(RawContacts.SOURCE_ID);
            accounts.add(account);
        }
        mContactAccounts = accounts;
    }

    public boolean isContactInfoLoaded() {
        return mIsContactInfoLoaded;
    }

    public int getContactType() {
        return mCardType;
    }

    /**
     * 1 when one of the contact's raw contacts is of the account type, 0 when none is, -1 while
     * the raw contacts are not loaded.
     */
    public int isAccountTypeJoined(String accountType) {
        // E.g. with raw contacts of types A and B, asking for B gives 1, asking for C gives 0, and
        // before loading any type gives -1.
        if (mContactAccounts == null) {
            return -1;
        }
        for (ContactAccount account : mContactAccounts) {
            if (TextUtils.equals(accountType, account.accountType)) {
                return 1;
            }
        }
        return 0;
    }

    public List<ContactAccount> getContactAccountInfo() {
        // A new list with the same entries, so callers can add or remove without touching
        // mContactAccounts; empty before loading.
        ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>();
        if (mContactAccounts != null) {
            accounts.addAll(mContactAccounts);
        }
        return accounts;
    }

    /**
     * The source ids of the contact's raw contacts by account type.
     */
    public HashMap<String, ArrayList<String>> getContactAccountMap() {
        // E.g. (A, s1), (A, s2), (B, s3) become {A: [s1, s2], B: [s3]}; a null account type
        // becomes the null key, which HashMap allows.
        HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
        for (ContactAccount account : getContactAccountInfo()) {
            ArrayList<String> sourceIds = map.get(account.accountType);
            if (sourceIds == null) {
                sourceIds = new ArrayList<String>();
                map.put(account.accountType, sourceIds);
            }
            sourceIds.add(account.sourceId);
        }
        return map;
    }

    /**
     * Fills the two lists in step: the account type and source id of each raw contact.
     */
    public void getContactAccountArray(ArrayList<String> accountTypes, ArrayList<String> sourceIds) {
        // Appends to whatever the caller's lists already hold; it does not clear them.
        for (ContactAccount account : getContactAccountInfo()) {
            accountTypes.add(account.accountType);
            sourceIds.add(account.sourceId);
        }
    }
}
