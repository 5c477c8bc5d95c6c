package com.android.htccontacts.link;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.HtcContactsContract;
import android.provider.HtcUnionContact;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.app.ContactsListActivity;
import com.android.htccontacts.customize.CustomizeResource;
import com.android.htccontacts.util.Constants;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.LinkUtils;
import com.android.htccontacts.util.PhotoUtils;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.android.htccontacts.widget.IndexListAdapter;
import com.android.htccontacts.widget.LinearExpandableListAdapter;
import com.android.htccontacts.widget.SimpleHtcListItemSeparable;
import com.android.htccontacts.widget.SimpleIndexableListAdapter;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.util.ArrayList;

/**
 * Links contacts by hand. The list shows the raw contacts linked into the contact (tap to unlink or
 * link again), the contacts suggested for linking (tap to link), and a row that picks any other
 * contact. The header shows the name and photo the linked contact will show; tapping them picks
 * another. Save writes the aggregation exceptions, then the chosen name and photo.
 */
public class ContactLinkActivity extends BaseListActivity implements View.OnClickListener {
    private static final String TAG = "ContactLinkActivity";

    /** Contacts shown as link candidates: the suggestions, and DisplaySuggestionActvity's sections. */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
        Contacts._ID,
        Contacts.DISPLAY_NAME,
        Contacts.PHOTO_ID,
        Contacts.LOOKUP_KEY,
        "ext_account_Type",
    };

    /** Raw contacts; the photo dialog reads the raw contact id from column 0. */
    static final String[] RAW_CONTACTS_PROJECTION = new String[] {
        RawContacts._ID,
        Contacts.DISPLAY_NAME,
        RawContacts.ACCOUNT_TYPE,
        Contacts.PHOTO_ID,
        RawContacts.CONTACT_ID,
    };

    private static final int REQUEST_PICK_CONTACT = 1;
    private static final int REQUEST_CROP_PHOTO = 2;
    private static final int REQUEST_TAKE_PICTURE = 3;

    private static final String ACTION_PICK_ITEM = "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS";
    private static final int PHOTO_SIZE = 300;

    /** Photo picked from the album or the camera, shown on the rows that will receive it. */
    static Bitmap mCreateIcon;

    LinkContactListAdapter mAdapter_link;
    MergeContact mPeople;
    Button mSaveButton;
    private Button mCancelButton;

    private long mContactId;
    /** Contacts whose raw contacts are listed as linked: this contact and the ones picked by hand. */
    private final ArrayList<Long> mLinkIds = new ArrayList<Long>();
    /** Raw contacts of the linked list the user unlinked. */
    private final ArrayList<Long> mDeleteIds = new ArrayList<Long>();
    /** Suggested contacts the user chose to link. */
    private final ArrayList<Long> mAddIds = new ArrayList<Long>();
    /** Suggestions the user cleared, not to be suggested again. */
    private final ArrayList<Long> mClearedIds = new ArrayList<Long>();

    private Cursor mLinkCursor;
    private Cursor mSuggestCursor;
    private LinkSuggestListAdapter mSuggestAdapter;
    private LinkTypeListAdapter mTypeAdapter;
    private ProgressDialog mSaveProgressDialog;

    /**
     * Tag of the rows of the link screen's lists (and of the suggestion screen); mType tells the
     * kind of row: 1 suggestion, 2 linked raw contact (or a photo row), 3 link source, 4 the
     * clear-suggestions row or the album row, 5 camera, 6 remove photo.
     */
    public static class ListItemCache extends SimpleHtcListItemSeparable {
        public ImageView mPhotoIcon;
        public TextView mNameView;
        public TextView mTypeView;
        public ImageView mCheck;
        public int mType;
        public int mPos;
        public boolean isChecked;

        public ListItemCache(String separateID) {
            super(separateID);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_contact_list);
        mCreateIcon = null;

        Intent intent = getIntent();
        mContactId = intent.getLongExtra("contact_id", -1);
        if (mContactId <= 0 && intent.getData() != null) {
            mContactId = ContentUris.parseId(intent.getData());
        }
        mLinkIds.add(mContactId);

        String name = null;
        long nameRawId = 0;
        long photoId = 0;
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, mContactId),
                new String[] { Contacts.DISPLAY_NAME, "name_raw_contact_id", Contacts.PHOTO_ID }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    name = c.getString(0);
                    nameRawId = c.getLong(1);
                    photoId = c.getLong(2);
                }
            } finally {
                c.close();
            }
        }
        if (name == null && nameRawId == 0) {
            Log.w(TAG, "No contact " + mContactId);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mPeople = new MergeContact(this, mContactId, name, nameRawId, photoId);

        mList.setTopBorderHeight(0);
        setListeners();

        ArrayList<Integer> sources = new ArrayList<Integer>();
        sources.add(0);
        mTypeAdapter = new LinkTypeListAdapter(this, sources);
        bindList();
        updateHeader();
    }

    private void setListeners() {
        final HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
        mSaveButton = (Button) buttonLayout.getButton1View();
        mCancelButton = (Button) buttonLayout.getButton2View();
        mSaveButton.setEnabled(false);
        mSaveButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        findViewById(com.htc.R.id.edit_name).setOnClickListener(this);
        findViewById(com.htc.R.id.photo).setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v == mSaveButton) {
            mSaveButton.setEnabled(false);
            new SaveProcessThread().start();
        } else if (v == mCancelButton) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == com.htc.R.id.edit_name) {
            pickName();
        } else if (v.getId() == com.htc.R.id.photo) {
            pickPhoto();
        }
    }

    private void changed() {
        mSaveButton.setEnabled(true);
        mSaveButton.setFocusable(true);
    }

    private static String[] concat(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Raw contacts of the linked list (mLinkIds), unlinked ones included. */
    private Cursor queryLinkedRawContacts() {
        return getContentResolver().query(RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION,
                RawContacts.CONTACT_ID + " IN (" + ContactsUtils.placeholders(mLinkIds.size()) + ") AND "
                + RawContacts.DELETED + "=0", ContactsUtils.idArgs(mLinkIds), RawContacts._ID);
    }

    /**
     * Raw contacts the saved contact will hold: the linked ones that were not unlinked and those of
     * the chosen suggestions. With photoOnly, only the ones having a photo.
     */
    private Cursor queryResultRawContacts(boolean photoOnly) {
        ArrayList<Long> contacts = new ArrayList<Long>(mLinkIds);
        contacts.addAll(mAddIds);
        StringBuilder where = new StringBuilder();
        where.append(RawContacts.CONTACT_ID).append(" IN (").append(ContactsUtils.placeholders(contacts.size()))
                .append(")").append(" AND ").append(RawContacts.DELETED).append("=0");
        if (!mDeleteIds.isEmpty()) {
            where.append(" AND ").append(RawContacts._ID).append(" NOT IN (")
                    .append(ContactsUtils.placeholders(mDeleteIds.size())).append(")");
        }
        if (photoOnly) {
            where.append(" AND ").append(Contacts.PHOTO_ID).append(" > 0");
        }
        return getContentResolver().query(RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION, where.toString(),
                concat(ContactsUtils.idArgs(contacts), ContactsUtils.idArgs(mDeleteIds)), RawContacts._ID);
    }

    /** The suggestions for this contact, less the ones already linked or cleared. */
    private Cursor querySuggestions() {
        ArrayList<Long> excluded = new ArrayList<Long>(mLinkIds);
        excluded.addAll(mClearedIds);
        return getContentResolver().query(LinkUtils.getJoinSuggestionsUri(null, mContactId),
                CONTACTS_SUMMARY_PROJECTION,
                Contacts._ID + " NOT IN (" + ContactsUtils.placeholders(excluded.size()) + ")",
                ContactsUtils.idArgs(excluded), null);
    }

    /** (Re)builds the sections: linked raw contacts, suggestions (when there are any), link sources. */
    private void bindList() {
        Cursor oldLink = mLinkCursor;
        Cursor oldSuggest = mSuggestCursor;
        mLinkCursor = queryLinkedRawContacts();
        mSuggestCursor = querySuggestions();

        SimpleIndexableListAdapter sections = new SimpleIndexableListAdapter(this);
        mAdapter_link = new LinkContactListAdapter(this, mLinkCursor, mDeleteIds);
        sections.add(mAdapter_link, R.string.htc_link_contact_header);
        mSuggestAdapter = null;
        if (mSuggestCursor != null && mSuggestCursor.getCount() > 0) {
            mSuggestAdapter = new LinkSuggestListAdapter(this, mSuggestCursor, mAddIds);
            sections.add(new LinearExpandableListAdapter(mSuggestAdapter), R.string.htc_suggest_link_header);
        }
        sections.add(mTypeAdapter, R.string.htc_add_contact_header);
        setListAdapter(new IndexListAdapter(this, sections));

        if (oldLink != null) {
            oldLink.close();
        }
        if (oldSuggest != null) {
            oldSuggest.close();
        }
    }

    @Override
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        if (!(v.getTag() instanceof ListItemCache)) {
            return;
        }
        ListItemCache cache = (ListItemCache) v.getTag();
        Object item = l.getItemAtPosition(position);
        switch (cache.mType) {
            case 1: {
                long contactId = ((Cursor) item).getLong(0);
                if (cache.isChecked) {
                    mAddIds.remove(contactId);
                    cache.mCheck.setImageResource(CustomizeResource.getContactUnlinkedButtonResourceId(this));
                } else {
                    mAddIds.add(contactId);
                    cache.mCheck.setImageResource(CustomizeResource.getContactLinkedButtonResourceId(this));
                }
                cache.isChecked = !cache.isChecked;
                changed();
                break;
            }
            case 2: {
                Cursor c = (Cursor) item;
                long rawId = c.getLong(0);
                if (cache.isChecked) {
                    // the contact keeps at least one linked entry
                    if (mLinkCursor.getCount() - mDeleteIds.size() <= 1) {
                        return;
                    }
                    mDeleteIds.add(rawId);
                    cache.mCheck.setImageResource(CustomizeResource.getContactUnlinkedButtonResourceId(this));
                    onRawContactUnlinked(rawId);
                } else {
                    mDeleteIds.remove(rawId);
                    cache.mCheck.setImageResource(CustomizeResource.getContactLinkedButtonResourceId(this));
                }
                cache.isChecked = !cache.isChecked;
                updateHeader();
                changed();
                break;
            }
            case 3:
                if (cache.mPos == 0) {
                    Intent intent = new Intent(ContactsListActivity.JOIN_AGGREGATE);
                    intent.putExtra(ContactsListActivity.EXTRA_AGGREGATE_ID, mContactId);
                    startActivityForResult(intent, REQUEST_PICK_CONTACT);
                }
                break;
        }
    }

    /** The name and photo stop coming from a raw contact that leaves the contact. */
    private void onRawContactUnlinked(long rawId) {
        long firstKept = -1;
        String firstKeptName = null;
        if (mLinkCursor.moveToFirst()) {
            do {
                long id = mLinkCursor.getLong(0);
                if (!mDeleteIds.contains(id)) {
                    firstKept = id;
                    firstKeptName = mLinkCursor.getString(1);
                    break;
                }
            } while (mLinkCursor.moveToNext());
        }
        if (firstKept < 0) {
            return;
        }
        if (mPeople.getCurrentNameRawId() == rawId) {
            mPeople.updateName(firstKeptName, firstKept);
        }
        long photoId = mPeople.getContactPhotoId();
        if (mPeople.getCurrentPhotoRawId() == rawId
                || (photoId > 0 && PhotoUtils.getRawContactThumbnailId(rawId, getContentResolver()) == photoId)) {
            mPeople.updatePhotoByRawContact(firstKept);
        }
    }

    /** Shows the name and photo the contact will have. */
    void updateHeader() {
        int raws = 0;
        Cursor c = queryResultRawContacts(false);
        if (c != null) {
            raws = c.getCount();
            c.close();
        }
        mPeople.updateUI(raws > 1, true);
    }

    /** Records the listed suggestions as not to be suggested again and drops their section. */
    void clearSuggestionListener() {
        if (mSuggestCursor != null && mSuggestCursor.moveToFirst()) {
            do {
                long id = mSuggestCursor.getLong(0);
                mAddIds.remove(id);
                if (!mClearedIds.contains(id)) {
                    mClearedIds.add(id);
                }
            } while (mSuggestCursor.moveToNext());
        }
        bindList();
        updateHeader();
        changed();
    }

    private void pickName() {
        final Cursor c = queryResultRawContacts(false);
        if (c == null) {
            return;
        }
        startManagingCursor(c);
        HtcAlertDialog d = new HtcAlertDialog.Builder(this)
                .setTitle(R.string.htc_select_contact_name_title)
                .setAdapter(new pickNameAdapter(this, c), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (c.moveToPosition(which)) {
                            mPeople.updateName(c.getString(1), c.getLong(0));
                            updateHeader();
                            changed();
                        }
                        dialog.dismiss();
                    }
                })
                .create();
        d.show();
        manageDialog(d);
    }

    private void pickPhoto() {
        Cursor c = queryResultRawContacts(true);
        if (c == null) {
            return;
        }
        startManagingCursor(c);
        // A new photo is written into the raw contacts that are not social-network ones.
        boolean showHeaderView = false;
        Cursor all = queryResultRawContacts(false);
        if (all != null) {
            while (all.moveToNext()) {
                if (!LinkUtils.isSNContacts(all.getString(2))) {
                    showHeaderView = true;
                    break;
                }
            }
            all.close();
        }

        ListView list = new ListView(this);
        HtcAlertDialog photoDialog = new HtcAlertDialog.Builder(this)
                .setTitle(R.string.htc_select_contact_photo_title)
                .setView(list)
                .setInverseBackgroundForced(true)
                .create();
        pickPhotoAdapter adapter = new pickPhotoAdapter(this, c);
        if (showHeaderView) {
            list.addHeaderView(adapter.newStaticView(this, 4));
            list.addHeaderView(adapter.newStaticView(this, 5));
        }
        if (mPeople.isPhotoExisted()) {
            list.addFooterView(adapter.newStaticView(this, 6));
        }
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ContactLinkPhotoItemClickListener(this, showHeaderView, c, photoDialog));
        photoDialog.show();
        manageDialog(photoDialog);
    }

    void doPickPhotoAction() {
        Intent intent = new Intent(ACTION_PICK_ITEM);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", PHOTO_SIZE);
        intent.putExtra("outputY", PHOTO_SIZE);
        intent.putExtra("return-data", true);
        try {
            startActivityForResult(intent, REQUEST_CROP_PHOTO);
        } catch (ActivityNotFoundException e) {
            new HtcAlertDialog.Builder(this)
                    .setTitle(R.string.errorDialogTitle)
                    .setMessage(R.string.photoPickerNotFoundText)
                    .setPositiveButton(R.string.okButtonText, null)
                    .show();
        }
    }

    void doPickPhotoCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("RequestedFrom", "contacts");
        startActivityForResult(intent, REQUEST_TAKE_PICTURE);
    }

    void doRemovePhotoAction() {
        mPeople.updatePhotoNull(mPeople.getContactPhotoId());
        updateHeader();
    }

    private void setNewPhoto(Bitmap photo) {
        if (photo == null) {
            return;
        }
        mCreateIcon = photo;
        mPeople.updatePhotoNewBitmap(photo);
        mAdapter_link.notifyDataSetChanged();
        updateHeader();
        changed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PICK_CONTACT: {
                Uri uri = data.getData();
                if (uri == null) {
                    break;
                }
                long id = ContentUris.parseId(uri);
                if (id > 0 && !mLinkIds.contains(id)) {
                    mLinkIds.add(id);
                    mAddIds.remove(id);
                    bindList();
                    updateHeader();
                    changed();
                }
                break;
            }
            case REQUEST_CROP_PHOTO:
                setNewPhoto((Bitmap) data.getParcelableExtra("data"));
                break;
            case REQUEST_TAKE_PICTURE: {
                byte[] jpeg = data.getByteArrayExtra("jpeg_data");
                if (jpeg != null) {
                    Bitmap scaled = HtcUnionContact.ContactUtils.getScaledBitmap(jpeg, PHOTO_SIZE, PHOTO_SIZE);
                    setNewPhoto(ContactsUtils.getCenterCropBitmap(scaled, PHOTO_SIZE));
                }
                break;
            }
        }
    }

    private static void setAggregationException(ArrayList<ContentProviderOperation> ops, long raw1, long raw2,
            int type) {
        ops.add(ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
                .withValue(AggregationExceptions.TYPE, type)
                .withValue(AggregationExceptions.RAW_CONTACT_ID1, raw1)
                .withValue(AggregationExceptions.RAW_CONTACT_ID2, raw2)
                .build());
    }

    private ArrayList<Long> ids(Cursor c, int column) {
        ArrayList<Long> ids = new ArrayList<Long>();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ids.add(c.getLong(column));
                }
            } finally {
                c.close();
            }
        }
        return ids;
    }

    /**
     * Links the kept and added raw contacts to one of them (the name's if it stays), unlinks the
     * removed ones, then writes the name and photo onto the contact they form.
     */
    private void doSaveProcess() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    mSaveProgressDialog = ProgressDialog.show(ContactLinkActivity.this, null,
                            getString(R.string.msg_progress_dialog_msg), true, false);
                }
            }
        });
        Intent result = null;
        try {
            ArrayList<Long> raws = new ArrayList<Long>();
            long anchor = -1;
            Cursor rc = queryResultRawContacts(false);
            if (rc != null) {
                try {
                    while (rc.moveToNext()) {
                        long raw = rc.getLong(0);
                        raws.add(raw);
                        // the contact keeps its id while one of its own raw contacts holds the others
                        if (rc.getLong(4) == mContactId && (anchor < 0 || raw == mPeople.getCurrentNameRawId())) {
                            anchor = raw;
                        }
                    }
                } finally {
                    rc.close();
                }
            }
            if (!raws.isEmpty()) {
                if (anchor < 0) {
                    anchor = raws.contains(mPeople.getCurrentNameRawId()) ? mPeople.getCurrentNameRawId()
                            : raws.get(0);
                }
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                for (long raw : raws) {
                    if (raw != anchor) {
                        setAggregationException(ops, anchor, raw, AggregationExceptions.TYPE_KEEP_TOGETHER);
                    }
                }
                for (long raw : mDeleteIds) {
                    for (long kept : raws) {
                        setAggregationException(ops, kept, raw, AggregationExceptions.TYPE_KEEP_SEPARATE);
                    }
                }
                for (long id : mClearedIds) {
                    ops.add(ContentProviderOperation.newInsert(HtcContactsContract.SuggestException.CONTENT_URI)
                            .withValue("source_id", mContactId)
                            .withValue("target_id", id)
                            .build());
                }
                if (!ops.isEmpty()) {
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                }

                long newId = ids(getContentResolver().query(
                        ContentUris.withAppendedId(RawContacts.CONTENT_URI, anchor),
                        new String[] { RawContacts.CONTACT_ID }, null, null, null), 0).get(0);
                mPeople.updateContactId(newId);
                if (!mPeople.isDisplayInfoModify()) {
                    mPeople.updatePhotoAfterContactMerge();
                }
                boolean isSplit = mAddIds.isEmpty() && mLinkIds.size() == 1;
                ops.clear();
                mPeople.updateDBForName(ops, isSplit);
                mPeople.updateDBForPhoto(ops, isSplit);
                if (!ops.isEmpty()) {
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                }

                boolean pureFlickr = true;
                Cursor c = getContentResolver().query(RawContacts.CONTENT_URI,
                        new String[] { RawContacts.ACCOUNT_TYPE }, RawContacts.CONTACT_ID + "=?",
                        new String[] { String.valueOf(newId) }, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        pureFlickr &= Constants.ACCOUNT_TYPE_FLICKR.equals(c.getString(0));
                    }
                    c.close();
                }
                result = new Intent();
                result.setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, newId));
                result.putExtra("rollback_contact", newId != mContactId);
                result.putExtra("pure_flickr", pureFlickr);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "save failed", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "save failed", e);
        }
        final Intent data = result;
        runOnUiThread(new Runnable() {
            public void run() {
                if (mSaveProgressDialog != null && mSaveProgressDialog.isShowing()) {
                    mSaveProgressDialog.dismiss();
                }
                if (data != null) {
                    setResult(RESULT_OK, data);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
    }

    private class SaveProcessThread extends Thread {
        @Override
        public void run() {
            doSaveProcess();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLinkCursor != null) {
            mLinkCursor.close();
        }
        if (mSuggestCursor != null) {
            mSuggestCursor.close();
        }
        if (mPeople != null) {
            mPeople.recycleBitmap();
        }
        mCreateIcon = null;
    }
}
