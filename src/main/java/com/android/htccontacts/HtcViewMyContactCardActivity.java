/*
 * Shows the device owner's own contact card as a read-only detail list. onResume looks up one raw
 * contact by fixed account name, account type and source id. If there is none, it asks the
 * provider to create one, opens the editor and finishes. Otherwise it starts a name-and-photo load
 * and a query for the contact's raw-contact entities, and onQueryComplete turns those entities
 * into per-category ViewEntry lists. Each rebuild clears the lists, fills them, and merges them in
 * a fixed order into the shared mSections that the adapter shows. When a social login row is
 * present, the rebuild runs on a background task that also adds a birthday event read from the
 * social data provider, and the adapter is attached again on the UI thread.
 */
package com.android.htccontacts;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.Sources;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.NotifyingAsyncQueryHandler;
import com.android.htccontacts.util.SNUtils;
import com.android.htccontacts.util.WeakAsyncTask;
import com.android.htccontacts.widget.LoadMyContactNamePhotoTask;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Gets both async query results through onQueryComplete, which tells the raw-contact lookup from
 * the entity query by token. Entry lists and mSections are shared between the UI thread and
 * BuildSocialNetworkEntryTask.
 */
public class HtcViewMyContactCardActivity extends HtcViewContactDetail
        implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    private static final String TAG = "HtcViewMyContactCardActivity";
    private static final boolean DEBUG = false;

    /**
     * Both ids are reset to -1 on every resume and stay there until the first query finds a row.
     * getEditIntent, share and startEntityQuery act only on a positive value.
     */
    private long mlMyContactCardContactId;
    private long mlMyContactCardRawContactId;
    /**
     * Name and photo for the title bar, each set by its update override and drawn by updateTitle
     * or updateTitlePhoto.
     */
    private String mMyName;
    private Bitmap mPhoto;

    /**
     * Created in onCreate, so startQuery works only after onCreate; onResume meets that.
     */
    private NotifyingAsyncQueryHandler mHandler;

    /**
     * Token for the raw-contact lookup started by startQuery.
     */
    private static final int TOKEN_QUERY_ID = 10;

    /**
     * Token for the entity query started by startEntityQuery once the contact id is known.
     */
    private static final int TOKEN_QUERY_DATA = 12;
    private static final int REQUEST_SHARE = 4096;

    /**
     * Item id for Share; the Edit item uses the literal id 1, and onOptionsItemSelected must match
     * both.
     */
    private static final int MENU_SHARE = 3;

    ContentResolver mResolver;

    /**
     * Per-category rows for one build pass, filled by buildViewEntries and the birthday step,
     * emptied by removeAllEntries, and joined in a fixed order by addAndMergeAllEntries.
     */
    ArrayList<HtcViewContactDetail.ViewEntry> mPhoneEntries = new ArrayList<HtcViewContactDetail.ViewEntry>();

    ArrayList<HtcViewContactDetail.ViewEntry> mEmailEntries = new ArrayList<HtcViewContactDetail.ViewEntry>();
    ArrayList<HtcViewContactDetail.ViewEntry> mImEntries = new ArrayList<HtcViewContactDetail.ViewEntry>();

    ArrayList<HtcViewContactDetail.ViewEntry> mPostalEntries = new ArrayList<HtcViewContactDetail.ViewEntry>();

    ArrayList<HtcViewContactDetail.ViewEntry> mOtherEntries = new ArrayList<HtcViewContactDetail.ViewEntry>();
    ArrayList<HtcViewContactDetail.ViewEntry> mEventEntries = new ArrayList<HtcViewContactDetail.ViewEntry>();
    /**
     * Social network rows, shown after all information rows under their own separator.
     */
    ArrayList<HtcViewContactDetail.ViewEntry> mInterAccount = new ArrayList<HtcViewContactDetail.ViewEntry>();
    ArrayList<HtcViewContactDetail.ViewEntry> mOrganizationEntries = new ArrayList<HtcViewContactDetail.ViewEntry>();
    ArrayList<HtcViewContactDetail.ViewEntry> mNoteEntries = new ArrayList<HtcViewContactDetail.ViewEntry>();

    /**
     * Login flags and user id. They are set only by isSocialNetworkLogin and cleared only in
     * onResume, so a flag seen once holds until the next resume.
     */
    private boolean mFacebookLogin;
    private boolean mFlickrLogin;
    private String msFacebookUserId;

    /**
     * Entities from the entity query; null before it completes and after onPause.
     */
    private ArrayList<Entity> mEntities;

    /**
     * Projection for the raw-contact lookup; _ID and CONTACT_ID are column indexes and must follow
     * the order of COLUMNS.
     */
    private interface RawContactQuery {

        public static final String[] COLUMNS = {
                RawContacts._ID,
                RawContacts.CONTACT_ID,
        };


        public static final int _ID = 0;
        public static final int CONTACT_ID = 1;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The top border is set to zero height, and the query handler is bound to the application
        // context with this activity as listener.
        mList.setTopBorderHeight(0);
        mHandler = new NotifyingAsyncQueryHandler(mAppContext, this);
    }

    @Override
    protected void onResume() {
        // The title is drawn before the name or photo is known: no name and the default avatar,
        // replaced later by the update overrides.
        updateTitle();
        super.onResume();

        // Ids and login flags are reset before each query so values from an earlier pass cannot
        // reach the edit or share actions while the new lookup runs.
        mlMyContactCardContactId = -1;
        mlMyContactCardRawContactId = -1;
        mFlickrLogin = false;
        mFacebookLogin = false;
        msFacebookUserId = null;
        startQuery();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Entities are dropped on pause. buildViewEntries produces nothing until the entity query
        // on the next resume fills them again. The list itself is left as it is, since
        // BuildSocialNetworkEntryTask may still be reading it on its own thread.
        mEntities = null;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Id 1 is the Edit item handled in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.menu_editContact)
                .setIcon(com.htc.R.drawable.icon_menu_edit);

        menu.add(0, MENU_SHARE, 0, R.string.htc_my_contact_card_share).setIcon(com.htc.R.drawable.icon_menu_send);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = false;
        switch (item.getItemId()) {
            // Edit starts nothing until the raw contact id is known, yet the item still counts as
            // handled.
            case 1: {
                Intent intent = getEditIntent();
                if (null != intent) {
                    startActivity(intent);
                }
                bResult = true;
                break;
            }
            case MENU_SHARE: {
                share();
                bResult = true;
                break;
            }

            default: {
                bResult = super.onOptionsItemSelected(item);
                break;
            }
        }
        return bResult;

    }

    /**
     * Runs on the UI thread from dataChanged and on a worker thread from
     * BuildSocialNetworkEntryTask; while the activity is in the background, no entries are built
     * and the lists stay empty.
     */
    @Override
    protected void buildEntries() {
        if ( !mIsForegroundActivity ) return;
        buildViewEntries();
    }

    /**
     * For type codes 2, 3, 4 and 6 to 10, turns the entry into a plain row: kind 99, disabled, no
     * left icon and no intent, so a click has nothing to start. Other codes and a null entry leave
     * it unchanged.
     */
    private void postProcessMyContactInfo(HtcViewContactDetail.ViewEntry poViewEntry, int pAftStrTypesForMyCard) {
        if (null != poViewEntry) {
            switch (pAftStrTypesForMyCard) {
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    poViewEntry.kind = 99;
                    poViewEntry.enabled = false;
                    poViewEntry.leftIconId = -1;
                    poViewEntry.intent = null; //Make Intent null to disable click
                    break;

                default:
                    //Nothing to do
                    break;
            }
        }
    }

    @Override
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        // The list position counts header views, but the adapter does not. With one header, a
        // click at position 3 reads adapter item 2. A negative result means the header itself was
        // clicked, and nothing happens.
        int heraderViewCount = l.getHeaderViewsCount();
        position = position - heraderViewCount;
        if (position >= 0) {
            ViewEntry entry = (ViewEntry) mAdapter.getItem(position);
            if (entry != null) {
                final Intent intent;
                String sPackageName = "com.htc.album";
                String sOnlineAlbumsClassName = "com.htc.album.onlineAlbum.OnlineAlbumsActivity";
                String sSnsService = null;
                String sSnsName = null;
                String sSnsId = null;
                HashMap<String, String> hashMapInfo = null;
                String url = null;
                // Only kinds 14 and 15 start their own activity; any other kind goes to the
                // superclass with the header-adjusted position.
                switch (entry.kind) {
                    // Kind 14 is set by buildFacebook.
                    case 14: // Facebook entry
                        intent = SNUtils.getFacebookUpdateStatusIntent();
                        break;

                    case 15: // Flickr entry

                        boolean bFiestaATnT = false;
                        if (!bFiestaATnT) {
                            // Opens the online albums activity of the album package with the
                            // active flickr user's service type, name and id. The thumbnail URL is
                            // added only when the user data holds a non-empty buddy_icon_url.
                            sSnsService = "flickr";
                            sSnsName = SNUtils.getActiveUserName(mAppContext, "flickr");
                            sSnsId = SNUtils.getActiveUserId(mAppContext, "flickr");

                            hashMapInfo = SNUtils.getActiveUserData(mAppContext, "flickr");
                            String url_thumb = null;
                            if (hashMapInfo != null) {
                                url_thumb = hashMapInfo.get("buddy_icon_url");
                            }
                            final Intent albumintent = new Intent();

                            albumintent.putExtra("servicetype", sSnsService);
                            albumintent.putExtra("itemName", sSnsName);
                            albumintent.putExtra("itemId", sSnsId);
                            if (!TextUtils.isEmpty(url_thumb)) { albumintent.putExtra("URL_Thumb", url_thumb); }
                            albumintent.setClassName(sPackageName, sOnlineAlbumsClassName);
                            intent = albumintent;
                        } else {
                            url = (String) entry.data;
                            intent = SNUtils.getWatchFlickrStatusIntent(url);
                        }
                        break;
                    default:
                        intent = null;
                        break;
                }

                if (intent != null) {
                    // A missing target activity is logged and the click is dropped.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "onListItemClick", e);
                    }
                } else {
                    super.onListItemClick(l, v, position, id);
                }
            }
        }

    }

    /**
     * Edits the raw contact row rather than the aggregate contact, marked with the "me" extra and,
     * when a facebook login row was seen, facebook_login. Returns null until onQueryComplete has
     * stored a positive raw contact id.
     */
    @Override
    protected Intent getEditIntent() {

        final Intent intent;

        if (0 < mlMyContactCardRawContactId) {
            final Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, mlMyContactCardRawContactId);
            intent = new Intent(Intent.ACTION_EDIT, rawContactUri);
            intent.putExtra("me", true);
            if (mFacebookLogin) {
                intent.putExtra("facebook_login", true);
            }
        } else {
            intent = null;
        }
        return intent;
    }

    private boolean needSocialNetworkEntry() {
        return false;
    }

    /**
     * Adds facebook before flickr, so that is their order in the social section.
     */
    private void buildSocialNetwork() {
        if (!mIsForegroundActivity) return;

        buildFacebook();

        buildFlickr();
    }

    /**
     * Kind 14 routes a click on this row to the status-update intent in onListItemClick.
     */
    private void buildFacebook() {
        if(mFacebookLogin) {
            ViewEntry facebookEntry = newSNEntry("facebook");
            if (facebookEntry!=null) {
                facebookEntry.kind = 14;
                mInterAccount.add(facebookEntry);
            }
        }
    }

    /**
     * Kind 15 routes a click on this row to the online albums intent in onListItemClick.
     */
    private void buildFlickr() {
        if(mFlickrLogin) {
            ViewEntry flickrEntry = newSNEntry("flickr");
            if (flickrEntry != null) {
                flickrEntry.kind = 15;
                mInterAccount.add(flickrEntry);
            }
        }
    }

    /**
     * Builds a social row from the active user data for the given service. text1 is the service
     * label, left unset for names other than the two known ones. text2 is the full name, with the
     * status after a space when there is one: name "A B" and status "away" give "A B away". data
     * holds the profile URL.
     */
    private ViewEntry newSNEntry(String pSnsServiceName) {
        ViewEntry entry = new ViewEntry();
        if (pSnsServiceName.equals("facebook")) {
            entry.text1 = getString(R.string.ContactEntryFacebookLabel);

        } else if (pSnsServiceName.equals("flickr")) {
            entry.text1 = getString(R.string.ContactEntryFlickrLabel);
        }
        HashMap<String, String> hashMapInfo = SNUtils.getActiveUserData(mAppContext, pSnsServiceName);
        String sStatus = hashMapInfo.get("status");
        String sName = hashMapInfo.get("full_name");
        String sDisplay = null;
        if (TextUtils.isEmpty(sStatus)) {
            sDisplay = sName;
        } else {
            sDisplay = sName + " " + sStatus;
        }
        entry.text2 = sDisplay;
        entry.rightIconId = com.htc.R.drawable.common_more_rest;
        entry.data = hashMapInfo.get("profile_url");
        return entry;
    }

    /**
     * Event rows are de-duplicated before counting, since one birthday can come from both the
     * social data and the contact's own event rows.
     */
    private void addAndMergeAllEntries() {
        if (!mIsForegroundActivity) return;

        DeDuplicateHtcEventEntries(mEventEntries);

        // When information rows exist, their separator becomes the list header, so the social
        // separator has to be an in-list label row. With no information rows, the social separator
        // takes the header slot itself.
        boolean haveInformationItem = getInformationEntryCount() > 0;
        if (haveInformationItem) {
            addSeparatorHeader(R.string.contact_label_information);
        }

        // The order of these calls fixes the screen order: phone, email, events, postal, other,
        // organization, notes, IM, then social rows.
        if (mSections != null) {
            mSections.addAll(mPhoneEntries);
            mSections.addAll(mEmailEntries);
            mSections.addAll(mEventEntries);
            mSections.addAll(mPostalEntries);
            mSections.addAll(mOtherEntries);
            mSections.addAll(mOrganizationEntries);
            mSections.addAll(mNoteEntries);
            mSections.addAll(mImEntries);

            if (getInternetAccountEntryCount() > 0) {
                if (haveInformationItem) {
                    mSections.add(newLabelEntry(getString(R.string.htc_listSeparator_socialnetwork)));
                } else {
                    addSeparatorHeader(R.string.htc_listSeparator_socialnetwork);
                }
            }

            mSections.addAll(mInterAccount);
        }
    }

    /**
     * Must run before each build; the lists only grow, so skipping it would show every row twice
     * after a second pass.
     */
    private void removeAllEntries() {
        mPhoneEntries.clear();
        mEmailEntries.clear();
        mImEntries.clear();
        mPostalEntries.clear();
        mOtherEntries.clear();
        mEventEntries.clear();
        mInterAccount.clear();
        mOrganizationEntries.clear();
        mNoteEntries.clear();

        if (mSections != null) {
            mSections.clear();
        }
    }

    /**
     * Counts every category except the social rows; addAndMergeAllEntries uses it to decide which
     * separator goes in the header slot.
     */
    private int getInformationEntryCount (){
        int iCount = 0;
        iCount += safeGetSize(mPhoneEntries);
        iCount += safeGetSize(mEmailEntries);
        iCount += safeGetSize(mPostalEntries);
        iCount += safeGetSize(mOtherEntries);
        iCount += safeGetSize(mEventEntries);
        iCount += safeGetSize(mOrganizationEntries);
        iCount += safeGetSize(mNoteEntries);
        iCount += safeGetSize(mImEntries);
        return iCount;
    }

    private int getInternetAccountEntryCount() {
        int iCount = 0;
        iCount += safeGetSize(mInterAccount);
        return iCount;
    }

    /**
     * A null list counts as zero rows.
     */
    private int safeGetSize(List<ViewEntry> list) {
        return list != null ? list.size() : 0;
    }

    /**
     * Empties the list by removing its first element count times; a null list is ignored.
     */
    private void removeEntriesOfList(List<ViewEntry> list) {
            if (list != null) {
                final int count = list.size();
                for (int i = 0; i < count; i++) {
                    list.remove(0);
                }
            }
    }

    /**
     * The header view and adapter are detached first so the list does not read mSections while it
     * is cleared and rebuilt. The existing adapter is reused with the new sections when there is
     * one.
     */
    @Override
    protected void dataChanged() {
        if ( mSeparatorHeader != null) {
            mList.removeHeaderView(mSeparatorHeader);
        }
        if (mAdapter != null) {
            mList.setAdapter(null);
        }

        removeAllEntries();
        buildEntries();
        addAndMergeAllEntries();
        setDefaultItemIfNeeded();

        if (null == mAdapter) {
            mAdapter = new ViewAdapter(mAppContext, mSections);
        } else {
            mAdapter.setSections(mSections);
        }
        setListAdapter(mAdapter);

    }

    /**
     * Scans every data row of every entity for the two login mimetypes and sets the matching flag.
     * For the facebook row, data1 is kept as the user id, so with several such rows the last one
     * read wins. Rows without a mimetype are skipped.
     */
    private void isSocialNetworkLogin() {
        if (mEntities !=null) {
            String type = "com.htc.socialnetwork.facebook/login";
            String type2 = "com.htc.socialnetwork.flickr/login";

            for (Entity entity : mEntities) {
                for (Entity.NamedContentValues subValue : entity.getSubValues()) {
                    final ContentValues entryValues = subValue.values;

                    final String mimetype = entryValues.getAsString(Data.MIMETYPE);
                    if (mimetype == null) continue;

                    if (type.equals(mimetype)) {
                        mFacebookLogin = true;
                        String userId = entryValues.getAsString("data1");
                        msFacebookUserId = userId;
                        continue;
                    }
                    if (type2.equals(mimetype)) {
                        mFlickrLogin = true;
                        continue;
                    }

                }
            }
        }
    }
    private void updateTitle() {
        String sTitle = null;
        // An empty name sets the title text to null, which clears it instead of leaving an older
        // name.
        if (!TextUtils.isEmpty(mMyName)) {
            sTitle = mMyName;
        }
        //get contact page title textbox
        TextView textViewName = (TextView) findViewById(com.htc.R.id.title_5_txt_1x1);
        if (null != textViewName)
            textViewName.setText(sTitle);
        //Get My Contact Card page title textbox
        TextView textViewMyContactCardTitle = (TextView) findViewById(com.htc.R.id.title5_text2x1);
        // The second title line always shows the fixed card label, and the time line is set to an
        // empty string.
        String sMyContactCardTitle = this.getString(R.string.myContactCard);
        textViewMyContactCardTitle.setText(sMyContactCardTitle);

        TextView textViewTime = (TextView) findViewById(com.htc.R.id.title5_text2x2);

        String time = "";

        textViewTime.setText(time);

        ImageView imageViewBackground = (ImageView) findViewById(com.htc.R.id.title_5_img_1x1);

        // Each title refresh also resets the avatar to the default image.
        ContactsUtils.setApplyMaskBitmapToImageView(mAppContext, imageViewBackground,
                com.htc.R.drawable.common_icon_default_avatar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default: {
                // ignore
                break;
            }
        }
        return;
    }

    class  ShareOnClickListener implements DialogInterface.OnClickListener  {

        @Override
        public void onClick(DialogInterface dialog, int which) {
                return;
            }
        }

    /**
     * Builds a two-choice dialog, MMS then email, with ShareOnClickListener as the item handler.
     */
    private HtcAlertDialog.Builder getShareDialog() {

        CharSequence[] list = new CharSequence[2];
        list[0] = getString(R.string.send_mms);
        list[1] = getString(R.string.send_email);

        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        if (builder != null) {
            ShareOnClickListener listener = new ShareOnClickListener();
            builder.setItems(list, listener);
        }
        return builder;
    }

    private void shareMyVCard(String lookupKey, long contactIds) {
        return;
    }

    private void shareMyVCard(String lookupKey) {
        return;
    }

    /**
     * Does nothing until a positive contact id is known. Otherwise it sends the aggregate contact
     * URI, typed as a vCard, to the app's send-contact action with the isMyContactCard flag set.
     */
    private void share() {
        if (0 >= mlMyContactCardContactId) {
            return;
        }
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, mlMyContactCardContactId);
        Intent intent = new Intent("com.android.htccontacts.ACTION_SEND_CONTACT");
        intent.setDataAndType(uri, "text/x-vCard");

        intent.putExtra("isMyContactCard", true);

        startActivity(intent);
    }

    /**
     * Matches raw contacts on three fixed values for account name, account type and source id,
     * passed as selection arguments. Only the first row of the result is used.
     */
    private void startQuery() {
        StringBuilder where = new StringBuilder();
        where.append("account_name=?");
        where.append(" AND account_type=?");
        where.append(" AND sourceid=?");
        String whereSQL = where.toString();
        String[] selectionArgs = { "HTC", "DeviceOnly", "HTC_01" };
        mHandler.startQuery(TOKEN_QUERY_ID, null, RawContacts.CONTENT_URI, RawContactQuery.COLUMNS, whereSQL, selectionArgs,
                null);

    }

    /**
     * Selects the rows of every raw contact joined to the stored contact id. The id is appended as
     * a number, so it needs no selection arguments, but it must be set before this runs.
     */
    private void startEntityQuery() {

        mHandler.startQuery(TOKEN_QUERY_DATA, null, RawContactsEntity.CONTENT_URI, null,
                Data.CONTACT_ID + "=" + mlMyContactCardContactId, null, null);

    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // The finally block closes the cursor on every path, including when the activity has gone
        // to the background and the result is ignored.
        try {
            if (cursor != null) {

                if (TOKEN_QUERY_ID == token) {
                    if (mIsForegroundActivity) {

                        // Only the first matching raw contact is used; any further rows are
                        // ignored.
                        if (cursor.moveToNext()) {

                            mlMyContactCardContactId = cursor.getLong(RawContactQuery.CONTACT_ID);
                            mlMyContactCardRawContactId = cursor.getLong(RawContactQuery._ID);
                            // The name-and-photo load and the entity query start only for a
                            // positive contact id. Otherwise the card stays empty.
                            if (0 < mlMyContactCardContactId) {
                                final LoadMyContactNamePhotoTask task = new LoadMyContactNamePhotoTask(this);
                                task.execute(mlMyContactCardContactId);
                                startEntityQuery();
                            }

                        } else {
                            if (null != cursor) {
                                    Log.w(TAG, "onQueryComplete my contact card does not exist");
                                    // No matching raw contact: an empty insert on the
                                    // createMyContactIfNotExists path asks the provider to create
                                    // it. A returned URI opens the editor on it.
                                    final ContentValues values = new ContentValues();
                                    final ContentResolver resolver = this.getContentResolver();
                                    final Uri rawContactUri = resolver.insert(Uri.withAppendedPath(RawContacts.CONTENT_URI,
                                            "createMyContactIfNotExists"), values);

                                    if (null != rawContactUri) {
                                        final Intent intent = new Intent(Intent.ACTION_EDIT, rawContactUri);
                                        startActivity(intent);
                                    }
                                    // finish runs 500 ms later whether or not the insert returned
                                    // a URI.
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 500);
                            }
                        }
                    }

                } else if (TOKEN_QUERY_DATA == token) {
                    if (mIsForegroundActivity) {

                        final EntityIterator iterator = RawContacts.newEntityIterator(cursor);

                        // The iterator is drained into a list so later passes can walk the
                        // entities again after the cursor is closed.
                        mEntities = ContactsUtils.readEntities(iterator);

                        // Only a result of exactly one entity triggers a rebuild; zero or several
                        // entities leave the list as it was.
                        if (mEntities != null && mEntities.size() > 0 ) {
                            if (1 == mEntities.size()) {
                                isSocialNetworkLogin();
                                // With no login row, the rebuild runs at once on the UI thread.
                                // With one, the list is detached here and the task rebuilds off
                                // the UI thread, since its birthday lookup runs a provider query.
                                if (!(mFacebookLogin || mFlickrLogin) ) {
                                    dataChanged();
                                } else {
                                    if (mList != null) {
                                        if (mSeparatorHeader != null) {
                                            mList.removeHeaderView(mSeparatorHeader);
                                        }
                                        if (mAdapter != null) {
                                            mList.setAdapter(null);
                                        }
                                    }
                                    final BuildSocialNetworkEntryTask task = new BuildSocialNetworkEntryTask(this);
                                    task.execute();
                                }
                            }
                        }

                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onQueryEntitiesComplete(int token, Object cookie, EntityIterator iterator) {

    }

    /**
     * Holds the activity through WeakAsyncTask. doInBackground fills the shared lists and
     * mSections off the UI thread, and onPostExecute attaches them to the list on the UI thread.
     */
    private class BuildSocialNetworkEntryTask extends
        WeakAsyncTask<Void, Void, Void, HtcViewMyContactCardActivity> {

        public BuildSocialNetworkEntryTask(
                HtcViewMyContactCardActivity target) {
            super(target);
        }

        @Override
        protected Void doInBackground(HtcViewMyContactCardActivity target,
                Void... params) {
            // The rebuild repeats dataChanged's clear, build, merge and default steps, with the
            // birthday lookup added. If the activity has left the foreground, nothing is built.
            if (target.IsForeground()) {
                removeAllEntries();
                // Birthday rows go in before buildEntries adds the contact's own event rows; the
                // de-duplication in addAndMergeAllEntries then handles any overlap.
                buildFacebookHtcEvent(target);
                buildEntries();
                if (needSocialNetworkEntry()) {
                    buildSocialNetwork();
                }
                addAndMergeAllEntries();
                setDefaultItemIfNeeded();
            }
            return null;
        }

        /**
         * Runs only with a facebook login and a non-empty user id. The query text travels as a
         * path segment of the raw query URI, and the first column of each result row is read as
         * the birthday.
         */
        private void buildFacebookHtcEvent(HtcViewMyContactCardActivity target) {
            if (mFacebookLogin) {
                final Context context = target;
                if (context != null && !TextUtils.isEmpty(msFacebookUserId)) {
                    // escape quotes so the id stays inside the SQL string literal
                    String sSQLQuery = String.format("SELECT birthday FROM user WHERE user_id = '%s'",
                            msFacebookUserId.replace("'", "''"));
                    final Uri uri = SocialNetworkDataHelper.RAW_QUERY_CONTENT_URI.buildUpon()
                            .appendPath(sSQLQuery).build();
                    final Cursor mBirthdayCursor = context.getContentResolver().query(uri,
                            null, null, null, null);
                    if (mBirthdayCursor != null) {
                        if (mBirthdayCursor.getCount() > 0) {
                            while (mBirthdayCursor.moveToNext()) {
                                final String sBirthday = mBirthdayCursor.getString(0);
                                if (!TextUtils.isEmpty(sBirthday)) {
                                    long lBirthady = 0;
                                    int year = 1900;
                                    int month = -1;
                                    int day = -1;
                                    // birthday is formatted as month/day[/year]
                                    String[] date = sBirthday.split("/");
                                    // Parsing goes year first, then month, then day. A bad number
                                    // stops parsing and leaves month or day at -1, so the row is
                                    // skipped. "7/4/1990" gives year 1990, month 7 and day 4;
                                    // "7/4" keeps year 1900.
                                    if (date != null && date.length >= 2) {
                                        try {
                                            if (date.length == 3) {
                                                year = Integer.parseInt(date[2]);
                                            }
                                            month = Integer.parseInt(date[0]);
                                            day = Integer.parseInt(date[1]);
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (day != -1 && month!= -1) {
                                        // Calendar months count from zero, so month 7 is stored as
                                        // 6. set(year, month, day) leaves the time-of-day fields
                                        // at the current time, so the millis carry today's clock
                                        // time on that date.
                                        final Calendar mCalendar = Calendar.getInstance();
                                        mCalendar.set(year, month - 1, day);
                                        lBirthady = mCalendar.getTimeInMillis();
                                    }
                                    // lBirthady stays 0 when the date could not be parsed. No
                                    // event entry is added in that case.
                                    if (day == -1 || month == -1) {
                                        continue;
                                    }
                                    // The event entry gets the birthday label and the millis value
                                    // as a decimal string.
                                    final HtcViewContactDetail.ViewEntry birthdayEntry = HtcViewContactDetail.newHtcEventEntry(
                                            context, ((HtcViewContactDetail) context)
                                                    .getResources().getString(
                                                            R.string.birthday),
                                            String.valueOf(lBirthady), true);
                                    if (birthdayEntry != null) {
                                        mEventEntries.add(birthdayEntry);
                                    }
                                }
                            }
                        }
                        mBirthdayCursor.close();
                    }
                }
            }
        }

        /**
         * Attaches the rebuilt sections only if the activity is still in the foreground, reusing
         * the existing adapter when there is one.
         */
        @Override
        protected void onPostExecute(HtcViewMyContactCardActivity target,
                Void result) {
            if (target.IsForeground()) {
                if (null == mAdapter) {
                    mAdapter = new ViewAdapter(mAppContext, mSections);
                } else {
                    mAdapter.setSections(mSections);
                }
                setListAdapter(mAdapter);
            }
        }
    }

    /**
     * For each entity, the account type and raw contact id are read. Each data row's kind is then
     * resolved through Sources with a fallback, its label and data strings are built, and the row
     * goes into the list for its mimetype. Rows with no mimetype, no kind, or a mimetype not
     * handled below give no entry.
     */
    private void buildViewEntries() {
        // Read once, as onPause may drop the field while the background task runs this.
        final ArrayList<Entity> entities = mEntities;
        if (entities != null) {
            long rawContactId = -1;
            for (Entity entity : entities) {
                ViewEntry viewEntry= null;
                final ContentValues entValues = entity.getEntityValues();
                final String sAcounType = entValues.getAsString("account_type");
                rawContactId = entValues.getAsLong(RawContacts._ID);
                for (Entity.NamedContentValues subValue : entity.getSubValues()) {
                    final ContentValues entryValues = subValue.values;
                    // Each data row is stamped with the id of the raw contact it belongs to before
                    // any builder reads it.
                    entryValues.put(Data.RAW_CONTACT_ID, rawContactId);
                    final String mimetype = entryValues.getAsString(Data.MIMETYPE);

                    if(mimetype != null) {
                        final Sources sources = Sources.getInstance(mAppContext);
                        final ContactsSource.DataKind dataKind = sources.getKindOrFallback(sAcounType, mimetype, mAppContext, 2);
                    if (dataKind != null) {
                        final long id = entryValues.getAsLong(Data._ID);
                        final Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);
                        String action;
                        final String data;
                        // The data kind's label is the default; for phone, email, postal and IM it
                        // is replaced below when the row has a readable type.
                        action = ContactsUtils.buildActionString(mAppContext, dataKind, entryValues, false);
                        data = ContactsUtils.buildDataString(mAppContext, dataKind, entryValues);
                        Log.d (TAG, "buildViewEntries sLabel: " + action);
                        Log.d (TAG, "buildViewEntries sData: " + data);

                        if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                // -1 means the type is missing or unreadable, and the default
                                // label stays. TYPE_CUSTOM takes the row's own LABEL text; any
                                // other type takes the platform label, so phone type 2 shows the
                                // platform's mobile label.
                                int nType = -1;
                                if (entryValues.containsKey(CommonDataKinds.Phone.TYPE)) {
                                    Log.d (TAG, "buildViewEntries CommonDataKinds.Phone.TYPE: " + CommonDataKinds.Phone.TYPE);
                                    try {
                                        nType = entryValues.getAsInteger(CommonDataKinds.Phone.TYPE);
                                    } catch (Exception e) {
                                        Log.e(TAG, "buildphoneEntries e: ", e);
                                        nType = -1;
                                    }
                                    Log.d (TAG, "buildViewEntries nType: " + nType);

                                }
                                if (-1 != nType) {
                                    if (CommonDataKinds.Phone.TYPE_CUSTOM == nType) {
                                        action = entryValues.getAsString(CommonDataKinds.Phone.LABEL);
                                    } else {
                                        action = (String)CommonDataKinds.Phone.getTypeLabel(mAppContext.getResources(), nType, null);
                                    }
                                    Log.d (TAG, "buildViewEntries new sLabel for Phone: " + action);
                                }
                                Context context = mAppContext;
                                viewEntry = newPhoneEntry(context, action, data, id, uri, nType, false, -1);

                                if (viewEntry != null) {
                                    // Kind 99 and disabled mark a display-only row; its left icon
                                    // is removed as well.
                                    viewEntry.kind = 99;
                                    viewEntry.enabled = false;
                                    viewEntry.mimetype = mimetype;
                                    viewEntry.leftIconId = -1;
                                    mPhoneEntries.add(viewEntry);
                                }

                        } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {

                                int nType = -1;
                                if (entryValues.containsKey(CommonDataKinds.Email.TYPE) ) {
                                    Log.d (TAG, "buildViewEntries CommonDataKinds.Email.TYPE: " + CommonDataKinds.Email.TYPE);
                                    try {
                                        nType = entryValues.getAsInteger(CommonDataKinds.Email.TYPE);
                                    } catch (Exception e) {
                                        Log.e(TAG, "buildphoneEntries e: ", e);
                                        nType = -1;
                                    }
                                    Log.d (TAG, "buildViewEntries nType: " + nType);
                                }
                                if (-1 != nType) {
                                    if (CommonDataKinds.Email.TYPE_CUSTOM == nType) {
                                        action = entryValues.getAsString(CommonDataKinds.Email.LABEL);
                                    } else {
                                        action = (String)CommonDataKinds.Email.getTypeLabel(mAppContext.getResources(), nType, null);
                                    }
                                    Log.d (TAG, "buildViewEntries new sLabel for Email: " + action);
                                }

                                viewEntry = newEmailEntry(mAppContext, null, id,
                                        com.htc.R.drawable.icon_menu_unread, action, data,
                                        0, false);

                                if (viewEntry != null) {
                                    viewEntry.kind = 99;
                                    viewEntry.enabled = false;
                                    viewEntry.leftIconId = -1;
                                    mEmailEntries.add(viewEntry);
                                }

                        } else if ("vnd.android.cursor.item/htc_event_v2".equals(mimetype)) {

                                // Event rows only get kind 99 and keep whatever enabled state the
                                // builder gave them.
                                viewEntry = newHtcEventEntry(mAppContext, action, entryValues,
                                        false);
                                if (viewEntry != null) {
                                    viewEntry.kind = 99;
                                    mEventEntries.add(viewEntry);
                                }

                        } else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {

                                int nType = -1;
                                if (entryValues.containsKey(CommonDataKinds.StructuredPostal.TYPE)) {
                                    Log.d (TAG, "buildViewEntries CommonDataKinds.StructuredPostal.TYPE: " + CommonDataKinds.StructuredPostal.TYPE);
                                    try {
                                        nType = entryValues.getAsInteger(CommonDataKinds.StructuredPostal.TYPE);
                                    } catch (Exception e) {
                                        Log.e(TAG, "buildphoneEntries e: ", e);
                                        nType = -1;
                                    }
                                    Log.d (TAG, "buildViewEntries nType: " + nType);

                                }
                                if (-1 != nType) {
                                    if (CommonDataKinds.StructuredPostal.TYPE_CUSTOM == nType) {
                                        action = entryValues.getAsString(CommonDataKinds.StructuredPostal.LABEL);
                                    } else {
                                        action = (String)CommonDataKinds.StructuredPostal.getTypeLabel(mAppContext.getResources(), nType, null);
                                    }
                                    Log.d (TAG, "buildViewEntries new sLabel for StructuredPostal: " + action);
                                }
                                viewEntry = newFindPostalEntry(uri, id,
                                        com.htc.R.drawable.common_icon_action_location, action, data, -1);
                                if (viewEntry != null) {
                                    viewEntry.kind = 99;
                                    viewEntry.enabled = false;
                                    viewEntry.leftIconId = -1;
                                    mPostalEntries.add(viewEntry);
                                }

                        } else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                // -2 is the no-value marker because -1 is the platform's
                                // PROTOCOL_CUSTOM, which takes the CUSTOM_PROTOCOL text as its
                                // label.
                                int Improtocol = -2;
                                if (entryValues.containsKey(CommonDataKinds.Im.PROTOCOL)) {
                                    Log.d (TAG, "buildViewEntries CommonDataKinds.Im.PROTOCOL: " + CommonDataKinds.Im.PROTOCOL);
                                    try {
                                        Improtocol = entryValues.getAsInteger(CommonDataKinds.Im.PROTOCOL);
                                    } catch (Exception e) {
                                        Log.e(TAG, "buildphoneEntries e: ", e);
                                        Improtocol = -2;
                                    }
                                    Log.d (TAG, "buildViewEntries nProtocolType: " + Improtocol);
                                }

                                if (-2 != Improtocol) {
                                    if (CommonDataKinds.Im.PROTOCOL_CUSTOM == Improtocol) {
                                        action = entryValues.getAsString(CommonDataKinds.Im.CUSTOM_PROTOCOL);
                                    } else {
                                        action = (String)CommonDataKinds.Im.getProtocolLabel(mAppContext.getResources(), Improtocol, null);
                                    }
                                    Log.d (TAG, "buildViewEntries new sLabel for Email: " + action);
                                }

                                viewEntry = newImEntry(mAppContext, uri, id, action, data, 0);
                                if (viewEntry != null) {
                                    viewEntry.kind = 99;
                                    mImEntries.add(viewEntry);
                                }

                        } else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype)) {

                                viewEntry = newNotesEntry(mAppContext, data, uri);
                                if (viewEntry != null) {
                                    viewEntry.kind = 99;
                                    mNoteEntries.add(viewEntry);
                                }

                        } else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {

                                // The organization row is built here rather than by a helper: a
                                // fixed label, and as text the label string and data string joined
                                // by one space.
                                viewEntry = new ViewEntry();
                                viewEntry.text1 = getString (R.string.ContactEntryOrgLabel);
                                StringBuilder orgText = new StringBuilder();
                                orgText.append(action);
                                orgText.append(" ");
                                orgText.append(data);
                                viewEntry.text2 = orgText.toString();
                                viewEntry.kind = 99;
                                viewEntry.enabled = false;
                                if (viewEntry != null) {
                                    mOrganizationEntries.add(viewEntry);
                                }
                        }
                    }
                    }

                }
            }
        }
    }

    @Override
    public void setMyContactId(long ll_ContactId) {
        return;
    }

    @Override
    public void updateMyContactName(String sMyName) {

        // Stores the name and redraws the title with it.
        mMyName = sMyName;
        updateTitle();
    }

    @Override
    public void updateMyContactPhoto(Bitmap bmPhoto) {
        // Stores the photo and redraws the avatar; a null photo brings back the default image.
        mPhoto = bmPhoto;
        updateTitlePhoto();
    }


    /**
     * Lets BuildSocialNetworkEntryTask check the foreground state of its weakly held target.
     */
    public boolean IsForeground() {
        return mIsForegroundActivity;
    }




/**
 * Puts the masked photo into the title image, or the default avatar when no photo is held.
 */
private void  updateTitlePhoto() {
    ImageView imageViewBackground = (ImageView)findViewById(com.htc.R.id.title_5_img_1x1);
    if (null != mPhoto) {

        ContactsUtils.setApplyMaskBitmapToImageView(mAppContext, imageViewBackground, mPhoto);
    } else {

        ContactsUtils.setApplyMaskBitmapToImageView(mAppContext, imageViewBackground, com.htc.R.drawable.common_icon_default_avatar);
    }
    return;
}
}
