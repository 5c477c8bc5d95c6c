/*
 * Runs the contact editor over a list of EntityDelta objects, one per raw contact, which every
 * action reads and changes. onCreate builds that list from saved state, from insert extras, or by
 * reading the raw contacts a URI names, and bindEditors draws the header plus one
 * ContactEditorView per entry. Group titles that the account lacks are kept in a second list
 * indexed like mState, and are turned into group inserts at save time. doSaveAction works on a
 * parcel copy of the state, trims empty rows, builds and applies one batch, and then looks up the
 * resulting contact's URI.
 */
package com.android.htccontacts.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.htccontacts.R;
import com.android.htccontacts.app.GroupDialogPicker;
import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.ContactsSource.DataKind;
import com.android.htccontacts.model.EntityDelta;
import com.android.htccontacts.model.EntityDelta.ValuesDelta;
import com.android.htccontacts.model.EntityModifier;
import com.android.htccontacts.model.PCAccount;
import com.android.htccontacts.model.Sources;
import com.android.htccontacts.ui.widget.ContactEditorView;
import com.android.htccontacts.ui.widget.PhoneNameEditableHeaderView;
import com.android.htccontacts.util.Constants;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.widget.HtcAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The contact editor. ACTION_INSERT starts a new contact in the phone's own account, filled from
 * the intent's insert extras (its contact type row moves it to another writable account but the
 * SIM card's); ACTION_EDIT on a contact or raw contact URI edits its raw contacts.
 * The header edits the name and photo, and one ContactEditorView per raw contact the rest. Save
 * writes the changes in one batch and returns the contact's URI; Cancel drops them. The group row
 * opens the group picker; a picked group title the raw contact's account has no group of is made
 * on save, and the favourites group stands for the starred flag.
 */
public class EditContactActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "EditContactActivity";

    private static final String KEY_STATE = "state";
    /**
     * The raw contact's index is appended to this key, for example new_group_titles_0, because a
     * Bundle holds one list per key.
     */
    private static final String KEY_NEW_GROUP_TITLES = "new_group_titles_";
    private static final String KEY_GROUP_EDITOR = "group_editor";

    /**
     * A title the group picker uses to stand for starring; it is never looked up as a group, only
     * mapped to and from RawContacts.STARRED.
     */
    private static final String FAVORITE_GROUP = "Favorite_8656150684447252476_6727701920173350445";

    /**
     * These request codes tell the three results apart in onActivityResult.
     */
    private static final int REQUEST_PICK_PHOTO = 1;
    private static final int REQUEST_EDIT_NAME = 2;
    private static final int REQUEST_PICK_GROUPS = 3;

    /** The raw contacts being edited; the header edits the first one's name and photo. */
    private ArrayList<EntityDelta> mState;
    /** Per raw contact, the picked group titles its account has no group of yet. */
    private ArrayList<ArrayList<String>> mNewGroupTitles = new ArrayList<ArrayList<String>>();
    /** The raw contact whose groups are being picked. */
    private int mGroupEditor = -1;

    private PhoneNameEditableHeaderView mHeader;
    private ViewGroup mContent;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.edit_contact_activity);

        mHeader = (PhoneNameEditableHeaderView) findViewById(R.id.photo_name_editable_header);
        mContent = (ViewGroup) findViewById(R.id.content);

        final HtcButtonFrameLayout buttons = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
        buttons.getButton1View().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSaveAction();
            }
        });
        buttons.getButton2View().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doRevertAction();
            }
        });

        final Intent intent = getIntent();
        final boolean insert = Intent.ACTION_INSERT.equals(intent.getAction());
        setTitle(insert ? R.string.editContact_title_insert : R.string.editContact_title_edit);

        // Saved state wins over the intent, so after a restart the edits are kept instead of the
        // contact being read or created again.
        if (icicle != null) {
            mState = icicle.getParcelableArrayList(KEY_STATE);
        } else if (insert) {
            mState = new ArrayList<EntityDelta>();
            mState.add(createInsertState(intent.getExtras()));
        } else if (Intent.ACTION_EDIT.equals(intent.getAction()) && intent.getData() != null) {
            mState = readState(intent.getData());
        }

        // This covers an intent with neither action, an edit without data, a URI whose query
        // returns no cursor, and a contact with no live raw contacts.
        if (mState == null || mState.isEmpty()) {
            Toast.makeText(this, R.string.contact_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Each raw contact gets one title list, so mNewGroupTitles stays aligned by index with
        // mState; a list that was not saved becomes empty.
        for (int i = 0; i < mState.size(); i++) {
            final ArrayList<String> titles = icicle == null ? null
                    : icicle.getStringArrayList(KEY_NEW_GROUP_TITLES + i);
            mNewGroupTitles.add(titles != null ? titles : new ArrayList<String>());
        }
        if (icicle != null) {
            // A value of -1 means no group pick was pending when the state was saved.
            mGroupEditor = icicle.getInt(KEY_GROUP_EDITOR, -1);
        }
        bindEditors();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(KEY_STATE, mState);
        // The titles are stored per index because mNewGroupTitles is not part of the parcelled
        // mState.
        for (int i = 0; i < mNewGroupTitles.size(); i++) {
            outState.putStringArrayList(KEY_NEW_GROUP_TITLES + i, mNewGroupTitles.get(i));
        }
        outState.putInt(KEY_GROUP_EDITOR, mGroupEditor);
        super.onSaveInstanceState(outState);
    }

    /**
     * A new raw contact in the phone's own account, with the values the intent carries.
     */
    private EntityDelta createInsertState(Bundle extras) {
        // ensurePCAccount is called before the account is read, because the account's name and
        // type fill the new raw contact's account columns.
        final PCAccount pcAccount = PCAccount.getInstance(this);
        pcAccount.ensurePCAccount();
        final Account account = pcAccount.getPCAccount();

        final ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, account.name);
        values.put(RawContacts.ACCOUNT_TYPE, account.type);
        // fromAfter gives values with no before state, so the raw contact is an insert; its source
        // is then found from the account type just put, and parseExtras fills rows from the
        // extras.
        final EntityDelta state = new EntityDelta(ValuesDelta.fromAfter(values));
        EntityModifier.parseExtras(getSource(state), state, extras);
        return state;
    }

    /**
     * The raw contacts of the contact or raw contact the URI names, as read.
     */
    private ArrayList<EntityDelta> readState(Uri uri) {
        final ContentResolver resolver = getContentResolver();
        final String selection;
        final String id;
        // A URI with no path segments falls through to the contact branch.
        final String firstSegment = uri.getPathSegments().isEmpty() ? null
                : uri.getPathSegments().get(0);
        // A raw contact URI carries its own id. Any other URI is resolved to a contact id so that
        // all of its raw contacts load; a lookup key URI yields its id only through that query.
        if ("raw_contacts".equals(firstSegment)) {
            selection = RawContacts._ID + "=?";
            id = String.valueOf(ContentUris.parseId(uri));
        } else {
            final long contactId = queryContactId(uri);
            if (contactId < 0) return null;
            selection = RawContacts.CONTACT_ID + "=?";
            id = String.valueOf(contactId);
        }

        // Deleted raw contacts are left out. RawContactsEntity returns one row per data item, and
        // newEntityIterator groups those rows back into one Entity per raw contact.
        final Cursor cursor = resolver.query(RawContactsEntity.CONTENT_URI, null,
                selection + " AND " + RawContacts.DELETED + "=0", new String[] { id }, null);
        // A null return here, like an empty list, makes onCreate report that the contact was not
        // found.
        if (cursor == null) return null;
        final ArrayList<EntityDelta> state = new ArrayList<EntityDelta>();
        final EntityIterator iterator = RawContacts.newEntityIterator(cursor);
        try {
            while (iterator.hasNext()) {
                final Entity before = iterator.next();
                state.add(EntityDelta.fromBefore(before));
            }
        } finally {
            // Closing the iterator in finally releases the cursor even if reading an entity
            // throws.
            iterator.close();
        }
        return state;
    }

    /**
     * The id of the contact a contact URI (by id or by lookup key) names; -1 when none.
     */
    private long queryContactId(Uri contactUri) {
        final Cursor cursor = getContentResolver().query(contactUri,
                new String[] { Contacts._ID }, null, null, null);
        if (cursor == null) return -1;
        try {
            // Only the first row is read, and an empty result gives -1, which readState treats as
            // not found.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Every caller gets kinds inflated to LEVEL_CONSTRAINTS, the level at which sources set their
     * field and type lists.
     */
    private ContactsSource getSource(EntityDelta state) {
        final String accountType = state.getValues().getAsString(RawContacts.ACCOUNT_TYPE);
        return Sources.getInstance(this).getInflatedSource(accountType,
                ContactsSource.LEVEL_CONSTRAINTS);
    }

    /**
     * The header for the first raw contact's name and photo, then one editor per raw contact.
     */
    private void bindEditors() {
        // Only the first raw contact's name and photo are bound to the header.
        final EntityDelta first = mState.get(0);
        final ContactsSource firstSource = getSource(first);
        mHeader.setButtonNameClickListener(this);
        mHeader.setPhotoClickListener(this);
        mHeader.setState(first, firstSource);
        mHeader.changeNameEditAttribute(firstSource);

        // The account list is computed once per bind and shared by the change-account click of
        // every editor.
        final ArrayList<Account> accounts = getInsertAccounts();
        final LayoutInflater inflater = getLayoutInflater();
        // Old editors are removed first, because bindEditors also runs after changeAccount and
        // must replace every editor.
        mContent.removeAllViews();
        for (int i = 0; i < mState.size(); i++) {
            final EntityDelta state = mState.get(i);
            final ContactEditorView editor = (ContactEditorView) inflater.inflate(
                    R.layout.item_contact_editor, mContent, false);
            // The editor is given the same list object that setGroups later clears and refills for
            // this index.
            editor.setAppendedNewGroupTitleList(mNewGroupTitles.get(i));
            editor.setState(state, getSource(state));
            // The index is copied into a final variable so that each editor's click opens the
            // picker for its own raw contact.
            final int index = i;
            editor.setGroupMemberAction(new View.OnClickListener() {
                public void onClick(View v) {
                    doPickGroupsAction(index);
                }
            });
            // Only a new raw contact can change account, and only when there is another account to
            // go to. getInsertAccounts always starts with the phone's own account, so a size of 1
            // means there is no other writable account.
            if (state.getValues().isInsert() && accounts.size() > 1) {
                editor.enableChangeAccountItem(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dialog reads and replaces mState.get(0), the single state that an
                        // insert holds.
                        doChangeAccountAction(accounts);
                    }
                });
                editor.setChangeAccountItemText(getAccountLabel(state.getValues().getAsString(
                        RawContacts.ACCOUNT_TYPE), state.getValues().getAsString(
                        RawContacts.ACCOUNT_NAME)).toString());
            }
            mContent.addView(editor);
        }
    }

    /**
     * The accounts a new contact may go to: the phone's own, then the writable accounts but the
     * SIM card's.
     */
    private ArrayList<Account> getInsertAccounts() {
        final ArrayList<Account> accounts = new ArrayList<Account>();
        // The phone's own account comes first, so it is item 0 in the account dialog.
        accounts.add(PCAccount.getInstance(this).getPCAccount());
        accounts.addAll(Sources.getInstance(this).getAccountsWithoutSim(true));
        return accounts;
    }

    /**
     * The account's type as its source names it, with the account's name unless it is the
     * phone's own.
     */
    private CharSequence getAccountLabel(String accountType, String accountName) {
        // LEVEL_SUMMARY is enough here because only the display label is read; an unknown type
        // gets the fallback source's label.
        final CharSequence label = Sources.getInstance(this).getInflatedSource(accountType,
                ContactsSource.LEVEL_SUMMARY).getDisplayLabel(this);
        if (PCAccount.getInstance(this).getPCAccount().type.equals(accountType)) {
            return label;
        }
        // For example, a label L and a name n give "L (n)", while a null label gives the bare name
        // n.
        return label == null ? accountName : label + " (" + accountName + ")";
    }

    /**
     * Asks for the new contact's account, then, once the user accepts what the switch may drop,
     * moves the contact there.
     */
    private void doChangeAccountAction(final ArrayList<Account> accounts) {
        final CharSequence[] labels = new CharSequence[accounts.size()];
        final String currentType = mState.get(0).getValues().getAsString(RawContacts.ACCOUNT_TYPE);
        final String currentName = mState.get(0).getValues().getAsString(RawContacts.ACCOUNT_NAME);
        // current stays -1 when the present account is not in the list; then no item is checked,
        // and any choice passes the which != checked test.
        int current = -1;
        for (int i = 0; i < labels.length; i++) {
            final Account account = accounts.get(i);
            labels[i] = getAccountLabel(account.type, account.name);
            if (account.type.equals(currentType) && account.name.equals(currentName)) {
                current = i;
            }
        }
        final int checked = current;
        new HtcAlertDialog.Builder(this)
                .setTitle(R.string.htc_select_contact_type)
                .setSingleChoiceItems(new ArrayAdapter<CharSequence>(this,
                        android.R.layout.simple_list_item_single_choice, labels), checked,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Picking the account that is already checked does nothing.
                        if (which != checked) {
                            confirmChangeAccount(accounts.get(which));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void confirmChangeAccount(final Account account) {
        final int message;
        // The warning text depends on the target type, and the phone's own type is tested first.
        if (PCAccount.getInstance(this).getPCAccount().type.equals(account.type)) {
            message = R.string.AlertContactTypeSwitchToDeviceText;
        } else if (Constants.ACCOUNT_TYPE_GOOGLE.equals(account.type)) {
            message = R.string.AlertContactTypeSwitchToGoogleText;
        } else if (Constants.ACCOUNT_TYPE_EXCHANGE_HTC.equals(account.type)) {
            message = R.string.AlertContactTypeSwitchToExchangeText;
        } else {
            message = R.string.AlertContactTypeSwitchToOtherTypeText;
        }
        new HtcAlertDialog.Builder(this)
                .setTitle(R.string.AlertContactTypeSwitchLabel)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        changeAccount(account);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Moves the new contact to the account: its rows of the kinds the account's source holds, as
     * far as the source's limits allow, go with it; its new groups do not.
     */
    private void changeAccount(Account account) {
        final EntityDelta old = mState.get(0);
        // A fresh insert state is made for the target account; the old state's rows are copied
        // into it, not moved.
        final ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, account.name);
        values.put(RawContacts.ACCOUNT_TYPE, account.type);
        final EntityDelta state = new EntityDelta(ValuesDelta.fromAfter(values));
        final ContactsSource source = getSource(state);
        // Only the target source's kinds are walked, so rows of a MIME type the target has no kind
        // for are dropped. Group memberships are skipped because they point at groups found in the
        // old account.
        for (DataKind kind : source.getSortedDataKinds()) {
            final ArrayList<ValuesDelta> rows = old.getMimeEntries(kind.mimeType);
            if (rows == null || GroupMembership.CONTENT_ITEM_TYPE.equals(kind.mimeType)) continue;
            for (ValuesDelta row : rows) {
                // Deleted rows are skipped, and canInsert is asked against the new state as it
                // grows, so rows past what it allows are left behind.
                if (row.isVisible() && EntityModifier.canInsert(state, kind)) {
                    // Each row's after values are copied into a new ContentValues, so the two
                    // states share no values object.
                    state.addEntry(ValuesDelta.fromAfter(new ContentValues(row.getAfter())));
                }
            }
        }
        // The new state carries only the account columns, so a starred flag set on the old state
        // does not carry over; the titles picked for the old account are cleared with it.
        mState.set(0, state);
        mNewGroupTitles.get(0).clear();
        bindEditors();
    }

    /**
     * The group picker, with the raw contact's groups (by id, and the new ones and the
     * favourites by title) checked.
     */
    private void doPickGroupsAction(int index) {
        final EntityDelta state = mState.get(index);
        final ValuesDelta values = state.getValues();
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        final ArrayList<ValuesDelta> rows = state.getMimeEntries(GroupMembership.CONTENT_ITEM_TYPE);
        if (rows != null) {
            for (ValuesDelta row : rows) {
                // Deleted memberships and rows without a group id are left out. Ids are narrowed
                // to int because the picker's extra is an integer list.
                final Long groupId = row.isVisible() ? row.getAsLong(GroupMembership.GROUP_ROW_ID)
                        : null;
                if (groupId != null) {
                    ids.add(groupId.intValue());
                }
            }
        }
        final ArrayList<String> titles = new ArrayList<String>(mNewGroupTitles.get(index));
        // Starring is passed as the FAVORITE_GROUP title, so the picker shows it checked as if it
        // were a group.
        if (values.getAsInteger(RawContacts.STARRED, 0) != 0) {
            titles.add(FAVORITE_GROUP);
        }
        final String accountType = values.getAsString(RawContacts.ACCOUNT_TYPE);
        final Intent intent = new Intent(this, GroupDialogPicker.class);
        intent.putIntegerArrayListExtra(GroupDialogPicker.EXTRA_IN_SELECTED_ID, ids);
        intent.putStringArrayListExtra(GroupDialogPicker.EXTRA_IN_SELECTED_APPEND_TITLE, titles);
        intent.putExtra(Groups.ACCOUNT_TYPE, accountType);
        intent.putExtra(GroupDialogPicker.EXTRA_PERSON_ACCOUNT_NAME,
                values.getAsString(RawContacts.ACCOUNT_NAME));
        intent.putExtra(GroupDialogPicker.EXTRA_PERSON_ACCOUNT_TYPE, accountType);
        // The index is remembered, and saved with the instance state, so the result reaches the
        // same raw contact even after a restart.
        mGroupEditor = index;
        startActivityForResult(intent, REQUEST_PICK_GROUPS);
    }

    /**
     * Makes the raw contact a member of the groups of its account titled as picked, and of no
     * other; titles its account has no group of wait for the save.
     */
    private void setGroups(int index, ArrayList<String> pickedTitles) {
        final EntityDelta state = mState.get(index);
        final ValuesDelta values = state.getValues();
        final DataKind kind = getSource(state).getKindForMimetype(GroupMembership.CONTENT_ITEM_TYPE);
        // A source with no group membership kind leaves the pick unapplied, including its starred
        // part.
        if (kind == null) return;

        final boolean starred = pickedTitles.contains(FAVORITE_GROUP);
        // STARRED is put only when it differs from the current value.
        if (starred != (values.getAsInteger(RawContacts.STARRED, 0) != 0)) {
            values.put(RawContacts.STARRED, starred ? 1 : 0);
        }
        final HashSet<Long> groupIds = new HashSet<Long>();
        final ArrayList<String> newTitles = mNewGroupTitles.get(index);
        // The list is rebuilt from this pick alone, so a title no longer picked is dropped, and a
        // repeated title is kept once.
        newTitles.clear();
        for (String title : pickedTitles) {
            if (FAVORITE_GROUP.equals(title)) continue;
            // Each title costs one query. For example, picking Friends and Family when only
            // Friends exists puts Friends' id in groupIds and Family in newTitles.
            final long groupId = findGroup(values, title);
            if (groupId >= 0) {
                groupIds.add(groupId);
            } else if (!newTitles.contains(title)) {
                newTitles.add(title);
            }
        }

        final ArrayList<ValuesDelta> rows = state.getMimeEntries(GroupMembership.CONTENT_ITEM_TYPE);
        if (rows != null) {
            for (ValuesDelta row : rows) {
                final Long groupId = row.getAsLong(GroupMembership.GROUP_ROW_ID);
                // remove returns true for a group the raw contact is already in, so that row stays
                // and its id is not inserted again. A visible membership whose id was not picked
                // is deleted, and the ids left over become new memberships.
                if (row.isVisible() && groupId != null && !groupIds.remove(groupId)) {
                    row.markDeleted();
                }
            }
        }
        for (Long groupId : groupIds) {
            final ValuesDelta row = EntityModifier.insertChild(state, kind);
            // If insertChild returns null, that group is skipped.
            if (row != null) {
                row.put(GroupMembership.GROUP_ROW_ID, groupId);
            }
        }
        ((ContactEditorView) mContent.getChildAt(index)).setGroupMemberState(kind, state);
    }

    /**
     * The group of the raw contact's account with the title; -1 when it has none.
     */
    private long findGroup(ValuesDelta values, String title) {
        // Deleted groups are excluded, so a title whose only group was deleted counts as new; when
        // several live groups match, the first row's id is used.
        final Cursor cursor = getContentResolver().query(Groups.CONTENT_URI,
                new String[] { Groups._ID },
                Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=? AND " + Groups.TITLE
                        + "=? AND " + Groups.DELETED + "=0",
                new String[] { values.getAsString(RawContacts.ACCOUNT_NAME),
                        values.getAsString(RawContacts.ACCOUNT_TYPE), title }, null);
        if (cursor == null) return -1;
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * The name button (sources whose name has parts of its own) and the photo button of the
     * header.
     */
    public void onClick(View v) {
        // Only the header's name and photo views get this listener, so any click that is not on
        // the name is taken as the photo.
        if (v == mHeader.getNameView()) {
            final Intent intent = mHeader.getNameDataIntent();
            // A null intent starts nothing.
            if (intent != null) {
                intent.setClass(this, EditExchangeNameActivity.class);
                startActivityForResult(intent, REQUEST_EDIT_NAME);
            }
        } else {
            doPickPhotoAction();
        }
    }

    private void doPickPhotoAction() {
        // Asks a picker to crop a square image of 96 by 96 and return it inline under the data
        // extra, which the REQUEST_PICK_PHOTO branch reads.
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 96);
        intent.putExtra("outputY", 96);
        intent.putExtra("return-data", true);
        try {
            startActivityForResult(intent, REQUEST_PICK_PHOTO);
        } catch (ActivityNotFoundException e) {
            new HtcAlertDialog.Builder(this)
                    .setTitle(R.string.ErrorDialogTitle)
                    .setMessage(R.string.ErrorPhotoPickerNotFoundText)
                    .setPositiveButton(R.string.ErrorDialogOk, null)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, and results without data, change nothing.
        if (resultCode != RESULT_OK || data == null) return;
        switch (requestCode) {
            case REQUEST_PICK_PHOTO: {
                final Bundle extras = data.getExtras();
                final Bitmap photo = extras == null ? null : (Bitmap) extras.getParcelable("data");
                if (photo != null) {
                    mHeader.setPhotoBitmap(photo);
                }
                break;
            }
            case REQUEST_EDIT_NAME:
                mHeader.setNameDataByIntent(data);
                break;
            case REQUEST_PICK_GROUPS: {
                final ArrayList<String> titles = data.getStringArrayListExtra(
                        GroupDialogPicker.EXTRA_OUT_SELECTED_TITLE);
                // The bounds check keeps a stale or missing index from reaching setGroups.
                if (mGroupEditor >= 0 && mGroupEditor < mState.size() && titles != null) {
                    setGroups(mGroupEditor, titles);
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only one of add photo and remove photo is shown, depending on whether the header holds a
        // photo.
        final boolean hasPhoto = mHeader.hasSetPhoto();
        menu.findItem(R.id.menu_photo_add).setVisible(!hasPhoto);
        menu.findItem(R.id.menu_photo_remove).setVisible(hasPhoto);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                doSaveAction();
                return true;
            case R.id.menu_discard:
                doRevertAction();
                return true;
            case R.id.menu_photo_add:
                doPickPhotoAction();
                return true;
            case R.id.menu_photo_remove:
                // Removing the photo only clears the header's bitmap.
                mHeader.setPhotoBitmap(null);
                return true;
        }
        return false;
    }

    /**
     * Drops the empty rows and writes the rest in one batch, then returns the contact's URI. A
     * new contact without any value is not saved; the editor stays open with its rows.
     */
    private void doSaveAction() {
        // The rows are trimmed on a copy, so the editors keep theirs when nothing is saved.
        final ArrayList<EntityDelta> states = copyOf(mState);
        final ArrayList<ContentProviderOperation> diff = new ArrayList<ContentProviderOperation>();
        // firstOperation[i] is the diff index of raw contact i's first operation. For an insert,
        // addNewGroups back-references it and the URI lookup below reads its result's uri as the
        // new raw contact.
        final int[] firstOperation = new int[states.size()];
        for (int i = 0; i < states.size(); i++) {
            final EntityDelta state = states.get(i);
            // trimEmpty runs on the copy before the diff is built, so rows that trimEmpty removes
            // never enter the batch.
            EntityModifier.trimEmpty(state, getSource(state));
            firstOperation[i] = diff.size();
            state.buildDiff(diff);
            addNewGroups(state, mNewGroupTitles.get(i), firstOperation[i], diff);
        }

        // A null id on the first raw contact marks an insert. An edit with no changes still
        // finishes, with the saved toast.
        final boolean insert = states.get(0).getValues().getId() == null;
        if (diff.isEmpty() && insert) {
            Toast.makeText(this, R.string.add_at_least_one_data, Toast.LENGTH_SHORT).show();
            return;
        }

        // results starts empty, so an edit with no changes skips applyBatch but can still find its
        // URI from existing ids.
        ContentProviderResult[] results = new ContentProviderResult[0];
        if (!diff.isEmpty()) {
            try {
                // Everything goes in one batch so the back references to earlier operations
                // resolve; either exception leaves the editor open with its state.
                results = getContentResolver().applyBatch(ContactsContract.AUTHORITY, diff);
            } catch (RemoteException e) {
                Log.e(TAG, "Problem saving the contact", e);
                Toast.makeText(this, R.string.contactSavedErrorToast, Toast.LENGTH_LONG).show();
                return;
            } catch (OperationApplicationException e) {
                Log.e(TAG, "Problem saving the contact", e);
                Toast.makeText(this, R.string.contactSavedErrorToast, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The contact of the first raw contact that is left.
        Uri contactUri = null;
        for (int i = 0; i < states.size() && contactUri == null; i++) {
            final ValuesDelta values = states.get(i).getValues();
            long rawContactId = -1;
            // A new raw contact's id is parsed from its insert's result; the bounds check covers a
            // batch that was never applied.
            if (values.isInsert() && firstOperation[i] < results.length) {
                rawContactId = ContentUris.parseId(results[firstOperation[i]].uri);
            } else if (!values.isDelete() && values.getId() != null) {
                rawContactId = values.getId();
            }
            if (rawContactId >= 0) {
                contactUri = getContactUri(rawContactId);
            }
        }

        // contactUri can still be null, as when no raw contact is left, and it is returned that
        // way.
        Toast.makeText(this, insert ? R.string.contactCreatedToast : R.string.contactSavedToast,
                Toast.LENGTH_SHORT).show();
        final Intent result = new Intent();
        result.setData(contactUri);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Makes the new groups in the raw contact's account, with the raw contact as their member.
     */
    private static void addNewGroups(EntityDelta state, ArrayList<String> titles,
            int rawContactOperation, ArrayList<ContentProviderOperation> diff) {
        final ValuesDelta values = state.getValues();
        // A raw contact marked for deletion gets no new groups.
        if (values.isDelete()) return;
        for (String title : titles) {
            // The membership row back-references the index of this group insert for GROUP_ROW_ID.
            final int groupOperation = diff.size();
            diff.add(ContentProviderOperation.newInsert(Groups.CONTENT_URI)
                    .withValue(Groups.ACCOUNT_NAME, values.getAsString(RawContacts.ACCOUNT_NAME))
                    .withValue(Groups.ACCOUNT_TYPE, values.getAsString(RawContacts.ACCOUNT_TYPE))
                    .withValue(Groups.TITLE, title).build());
            final ContentProviderOperation.Builder member = ContentProviderOperation
                    .newInsert(Data.CONTENT_URI)
                    .withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                    .withValueBackReference(GroupMembership.GROUP_ROW_ID, groupOperation);
            // A new raw contact has no id yet, so its id comes from the result of
            // rawContactOperation in the same batch; an existing one uses its stored id.
            if (values.isInsert()) {
                member.withValueBackReference(Data.RAW_CONTACT_ID, rawContactOperation);
            } else {
                member.withValue(Data.RAW_CONTACT_ID, values.getId());
            }
            diff.add(member.build());
        }
    }

    private Uri getContactUri(long rawContactId) {
        // Maps a raw contact id to the contact it belongs to, and gives null when the row no
        // longer exists.
        final Cursor cursor = getContentResolver().query(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                new String[] { RawContacts.CONTACT_ID }, null, null, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst()
                    ? ContentUris.withAppendedId(Contacts.CONTENT_URI, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    private static ArrayList<EntityDelta> copyOf(ArrayList<EntityDelta> states) {
        final ArrayList<EntityDelta> copy = new ArrayList<EntityDelta>();
        for (EntityDelta state : states) {
            final Parcel parcel = Parcel.obtain();
            try {
                state.writeToParcel(parcel, 0);
                // The parcel is rewound before reading, and recycle in finally returns it even
                // when reading throws.
                parcel.setDataPosition(0);
                copy.add(EntityDelta.CREATOR.createFromParcel(parcel));
            } finally {
                parcel.recycle();
            }
        }
        return copy;
    }

    private void doRevertAction() {
        // Nothing is written, and the caller receives RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        finish();
    }
}
