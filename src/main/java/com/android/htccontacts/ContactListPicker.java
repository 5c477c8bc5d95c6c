/*
 * checkMode maps the intent action to one of the picker's modes and reads that mode's extras. The
 * mode then decides the URI, projection and selection used by startQuery and doFilter, the row
 * layout, and what a click does. In the check box modes, mCheckedArray and mIsSimArray, keyed by
 * contact id, keep the choices while the list is filtered. The adapter reads them to draw each
 * check box, and doOK turns them into the result intent. The single pick modes return the clicked
 * contact id or raw contact URI at once, and any other action falls back to the base list
 * activity.
 */
package com.android.htccontacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.provider.HtcContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.htccontacts.app.ContactsListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.SearchBoxView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Contact picker of the app's own pick actions: several contacts (to delete, to copy to or from
 * the SIM, to add to or remove from a group) with check boxes, select all, a search box and a
 * Save/Cancel bar; or one contact of an account type, or one raw contact of a joint contact.
 */
public class ContactListPicker extends ContactsListActivity {

    public static final String ACTION_PICK_MULTIPLE = "com.android.htccontacts.ACTION_PICK_MULTIPLE";
    public static final String ACTION_GROUP_MEMBER_CANDIDATE = "com.android.htccontacts.ACTION_GROUP_CANDIDATE";
    public static final String ACTION_REMOVE_GROUP_MEMBER_CANDIDATE = "com.android.htccontacts.ACTION_REMOVE_GROUP_MEMBER_CANDIDATE";
    public static final String ACTION_PICK_BY_ACCOUNT = "com.android.htccontacts.ACTION_PICK_BY_ACCOUNT";
    public static final String ACTION_PICK_JOINT_MEMBERS = "com.android.htccontacts.ACTION_PICK_JOINT_MEMBERS";

    /**
     * The three result extras run in step: the ids, their lookup URIs and the SIM flags share one
     * order.
     */
    public static final String EXTRA_OUT_SELECTED_ID = "SELECTED_ID";
    public static final String EXTRA_OUT_SELECTED_CONTACT_LOOKUP_URI = "SELECTED_CONTACT_LOOKUP_URI";
    public static final String EXTRA_OUT_SELECTED_CONTACT_IS_SIM = "SELECT_CONTACT_IS_SIM";
    public static final String EXTRA_DELETE_CONTACT = "DELETE_CONTACT";
    /**
     * Read only for ACTION_PICK_MULTIPLE; any value other than 1 or 4, including the default 0,
     * adds no account clause.
     */
    public static final String EXTRA_FILTER_ACCOUNT_MODE = "filter_account_mode";
    public static final String EXTRA_GROUP_NAME = "group_name";
    /**
     * For group candidates: excluded ids are hidden in addition to current members, and included
     * ids are shown even when they are members, since they are removed last.
     */
    public static final String EXTRA_EXCLUDE_ID = "EXCLUDE_ID";
    public static final String EXTRA_INCLUDE_ID = "INCLUDE_ID";
    /**
     * Input for the pick by account (the contact to leave out) and also the result key holding the
     * picked contact's id.
     */
    public static final String EXTRA_CONTACT_ID = "contact_id";
    public static final String EXTRA_ACCOUNT_TYPE = "account_type";

    /** filter_account_mode: only SIM contacts (to import them). */
    public static final int FILTER_ACCOUNT_SIM = 1;
    /** filter_account_mode: only phone contacts with a number (to copy them to the SIM). */
    public static final int FILTER_ACCOUNT_PHONE_WITH_NUMBER = 4;

    /** Mask for the check box list with its button bar */
    protected static final int MODE_MASK_MULTIPLE = 0x00400000;
    /** Mask for picking what to delete or remove */
    protected static final int MODE_MASK_DELETE = 0x00200000;

    /**
     * Base bits shared by every mode this picker defines.
     */
    private static final int MODE_MASK_PICKER_LIST = MODE_MASK_PICKER | MODE_MASK_SHOW_PHOTOS
            | MODE_MASK_DISABLE_QUIKCCONTACT;
    /**
     * The low byte tells the modes apart, while the mask bits drive behaviour.
     * MODE_DELETE_CONTACTS carries both MULTIPLE and DELETE, so isMultiplePick and the delete
     * check in checkMode both hold for it.
     */
    protected static final int MODE_PICK_MULTIPLE = MODE_MASK_PICKER_LIST | MODE_MASK_MULTIPLE | 0x47;
    protected static final int MODE_DELETE_CONTACTS = MODE_MASK_PICKER_LIST | MODE_MASK_MULTIPLE
            | MODE_MASK_DELETE | 0x48;
    protected static final int MODE_GROUP_CANDIDATE = MODE_MASK_PICKER_LIST | MODE_MASK_MULTIPLE | 0x49;
    protected static final int MODE_REMOVE_GROUP_MEMBER = MODE_MASK_PICKER_LIST | MODE_MASK_MULTIPLE
            | MODE_MASK_DELETE | 0x4a;
    protected static final int MODE_PICK_BY_ACCOUNT = MODE_MASK_PICKER_LIST | 0x4d;
    /**
     * The NO_FILTER bit makes handleSearchBox hide the search box.
     */
    protected static final int MODE_PICK_JOINT_MEMBERS = MODE_MASK_PICKER_LIST | MODE_MASK_NO_FILTER | 0x4e;

    /**
     * Passed to generateMarkedCharSequence to mark the part of a name that matches the search
     * text.
     */
    protected static final BackgroundColorSpan BACKGROUND_SPAN = new BackgroundColorSpan(0xffffd966);
    protected static final ForegroundColorSpan FOREGROUND_SPAN = new ForegroundColorSpan(0xff000000);

    private static final String SIM_ACCOUNT_TYPE = "com.anddroid.contacts.sim";
    private static final int MENU_SELECT_ALL = Menu.FIRST;
    private static final int MENU_UN_SELECT_ALL = Menu.FIRST + 1;

    /**
     * Set from the extra, or by the DELETE mask bit. It switches the check box drawable, the
     * search hint and the label of the first button.
     */
    protected boolean mIsDeleteContacts;
    protected Button mSaveButton;
    protected int mSaveButtonTextResId = R.string.button_save;
    /**
     * Last search text, kept so bindName can mark matches; empty means plain names.
     */
    protected String mFilterString;

    private int mFilterAccountMode;
    private String mGroupName;
    private ArrayList<Integer> mExcludeIdList;
    private ArrayList<Integer> mIncludeIdList;
    private String mAccountType;
    private long mContactId;
    /**
     * Set once the delete is confirmed, so a second tap on Yes cannot run doOK again.
     */
    private boolean isDoOK;

    /** Selection of the list and its arguments, made by prepareSelection. */
    private String mSelection;
    private String[] mSelectionArgs;

    /** Checked contacts by id, and whether each is a SIM contact. */
    private SparseBooleanArray mCheckedArray = new SparseBooleanArray();
    /**
     * Written only where the row's account type column can be read; an id with no entry reads as
     * false.
     */
    private SparseBooleanArray mIsSimArray = new SparseBooleanArray();

    @Override
    protected boolean checkMode() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // Read first because the DELETE mask check at the end can still force it to true.
        mIsDeleteContacts = intent.getBooleanExtra(EXTRA_DELETE_CONTACT, false);
        if (ACTION_PICK_MULTIPLE.equals(action)) {
            mMode = mIsDeleteContacts ? MODE_DELETE_CONTACTS : MODE_PICK_MULTIPLE;
            mFilterAccountMode = intent.getIntExtra(EXTRA_FILTER_ACCOUNT_MODE, 0);
        } else if (ACTION_GROUP_MEMBER_CANDIDATE.equals(action)) {
            mMode = MODE_GROUP_CANDIDATE;
            mGroupName = intent.getStringExtra(EXTRA_GROUP_NAME);
            mExcludeIdList = intent.getIntegerArrayListExtra(EXTRA_EXCLUDE_ID);
            mIncludeIdList = intent.getIntegerArrayListExtra(EXTRA_INCLUDE_ID);
        } else if (ACTION_REMOVE_GROUP_MEMBER_CANDIDATE.equals(action)) {
            mMode = MODE_REMOVE_GROUP_MEMBER;
            mGroupName = intent.getStringExtra(EXTRA_GROUP_NAME);
        } else if (ACTION_PICK_BY_ACCOUNT.equals(action)) {
            mMode = MODE_PICK_BY_ACCOUNT;
            mAccountType = intent.getStringExtra(EXTRA_ACCOUNT_TYPE);
            mContactId = intent.getLongExtra(EXTRA_CONTACT_ID, -1);
        } else if (ACTION_PICK_JOINT_MEMBERS.equals(action)) {
            mMode = MODE_PICK_JOINT_MEMBERS;
            Uri data = intent.getData();
            // Cancels at once when the intent carries no contact URI to take the id from.
            if (data == null) {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
            // parseId reads the last path segment as a number, e.g. .../contacts/42 gives 42.
            mContactId = ContentUris.parseId(data);
        } else {
            return super.checkMode();
        }
        // E.g. MODE_REMOVE_GROUP_MEMBER has the DELETE bit, so it counts as deleting even without
        // the extra.
        if ((mMode & MODE_MASK_DELETE) != 0) {
            mIsDeleteContacts = true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (mFinish) {
            return;
        }
        if (isMultiplePick()) {
            // The list keeps its own checked positions, but the result is built from the id-keyed
            // arrays.
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        }
        handleSearchBox();
        handleButtonFrameView();
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.common_base_picker;
    }

    protected boolean isMultiplePick() {
        return (mMode & MODE_MASK_MULTIPLE) != 0;
    }

    /**
     * Sets the hint of the search box, which the joint member list has not.
     */
    protected void handleSearchBox() {
        SearchBoxView searchbox = (SearchBoxView) findViewById(com.htc.R.id.title_15_searchboxview_1x1);
        if (searchbox == null) {
            return;
        }
        // Only the joint member mode has this bit, so its list has no search.
        if ((mMode & MODE_MASK_NO_FILTER) != 0) {
            searchbox.setVisibility(View.GONE);
            return;
        }
        EditText editText = searchbox.getTextField();
        if (editText != null) {
            editText.setHint(mIsDeleteContacts ? R.string.htc_select_contact_to_delete
                    : R.string.ContactsPickerTitle);
        }
    }

    /**
     * Sets up the Save/Cancel bar of the check box list; a single pick returns on the click and
     * has no bar.
     */
    protected void handleButtonFrameView() {
        HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
        if (buttonLayout == null) {
            return;
        }
        if (!isMultiplePick()) {
            buttonLayout.setVisibility(View.GONE);
            return;
        }
        buttonLayout.setVisibility(View.VISIBLE);
        mSaveButton = (Button) buttonLayout.getButton1View();
        View cancelButton = buttonLayout.getButton2View();
        // Removing group members uses the member label and deleting contacts uses the contact
        // label; other modes keep button_save.
        if (mIsDeleteContacts) {
            mSaveButtonTextResId = mMode == MODE_REMOVE_GROUP_MEMBER ? R.string.htc_MenuDeleteMember
                    : R.string.menu_deleteContact;
        }
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doClickOk();
            }
        });
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
        // Gives the starting label with a count of 0 and a disabled button.
        updateSaveButtonState();
    }

    /**
     * Save is enabled while something is checked and shows how many are.
     */
    public void updateSaveButtonState() {
        if (mSaveButton != null) {
            int counts = countCheckedItem();
            mSaveButton.setEnabled(counts > 0);
            mSaveButton.setFocusable(counts > 0);
            // E.g. three checked contacts give the button_save text followed by " (3)", with the
            // button enabled.
            mSaveButton.setText(getString(mSaveButtonTextResId) + " (" + counts + ")");
        }
    }

    protected int countCheckedItem() {
        int counts = 0;
        // Only true values count, because unchecking stores false instead of removing the id.
        for (int i = 0; i < mCheckedArray.size(); i++) {
            if (mCheckedArray.valueAt(i)) {
                counts++;
            }
        }
        return counts;
    }

    /**
     * Checks or unchecks every contact the list shows now.
     */
    protected void setAllItemChecked(boolean check) {
        if (mAdapter == null) {
            return;
        }
        Cursor c = mAdapter.getCursor();
        if (c == null) {
            return;
        }
        // The cursor belongs to the adapter, so its position is saved and put back after the scan.
        int position = c.getPosition();
        int idIdx = c.getColumnIndex("_id");
        int accountTypeIdx = mAdapter.getAccountTypeIndex();
        // Ends when moveToPosition fails past the last row. Only rows of the current, possibly
        // filtered, cursor change, and hidden contacts keep their state.
        for (int i = 0; c.moveToPosition(i); i++) {
            mList.setItemChecked(i, check);
            int id = c.getInt(idIdx);
            mCheckedArray.put(id, check);
            // Without an account type column, every contact is marked as not SIM.
            mIsSimArray.put(id, accountTypeIdx >= 0 && SIM_ACCOUNT_TYPE.equals(c.getString(accountTypeIdx)));
        }
        c.moveToPosition(position);
        mList.invalidateViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isMultiplePick()) {
            return super.onCreateOptionsMenu(menu);
        }
        menu.add(0, MENU_SELECT_ALL, 0, R.string.select_all).setIcon(com.htc.R.drawable.icon_menu_select_all);
        menu.add(0, MENU_UN_SELECT_ALL, 0, R.string.un_select_all)
                .setIcon(com.htc.R.drawable.icon_menu_unselect_all);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SELECT_ALL:
                setAllItemChecked(true);
                updateSaveButtonState();
                return true;
            case MENU_UN_SELECT_ALL:
                setAllItemChecked(false);
                updateSaveButtonState();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        // Single picks return at once: a contact id for the account pick, and for joint members a
        // raw contact URI, since that list queries RawContacts.
        if (mMode == MODE_PICK_BY_ACCOUNT) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CONTACT_ID, id);
            setResult(RESULT_OK, intent);
            finish();
        } else if (mMode == MODE_PICK_JOINT_MEMBERS) {
            setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id)));
            finish();
        } else if (isMultiplePick()) {
            // Ids are narrowed to int to key the sparse arrays. The toggle turns a missing or
            // false entry into true, and true into false.
            int _id = (int) id;
            mCheckedArray.put(_id, !mCheckedArray.get(_id));
            Cursor c = mAdapter.getCursor();
            int accountTypeIdx = mAdapter.getAccountTypeIndex();
            // When the row cannot be read, the SIM flag keeps its earlier value, which is false by
            // default.
            if (c != null && accountTypeIdx >= 0 && c.moveToPosition(position)) {
                mIsSimArray.put(_id, SIM_ACCOUNT_TYPE.equals(c.getString(accountTypeIdx)));
            }
            mList.invalidateViews();
            updateSaveButtonState();
        } else {
            super.onListItemClick(l, v, position, id);
        }
    }

    protected void doClickOk() {
        // Only deleting contacts asks for confirmation; removing group members and the other check
        // box picks return at once.
        if (mMode == MODE_DELETE_CONTACTS) {
            new HtcAlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.deleteConfirmation_title)
                    .setMessage(R.string.deleteConfirmation)
                    .setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isDoOK) {
                                isDoOK = true;
                                doOK();
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(R.string.noButton, null)
                    .create().show();
        } else {
            doOK();
            finish();
        }
    }

    /**
     * Returns the checked contacts: their ids, lookup URIs and, in the same order, whether each is
     * a SIM contact.
     */
    private void doOK() {
        ArrayList<Integer> idList = new ArrayList<Integer>();
        // SparseBooleanArray keeps keys in ascending order, so e.g. {3: false, 7: true, 12: true}
        // gives [7, 12].
        for (int i = 0; i < mCheckedArray.size(); i++) {
            if (mCheckedArray.valueAt(i)) {
                idList.add(mCheckedArray.keyAt(i));
            }
        }
        boolean[] sims = new boolean[idList.size()];
        for (int i = 0; i < sims.length; i++) {
            // Built from the same idList, so sims[i] belongs to the i-th id.
            sims[i] = mIsSimArray.get(idList.get(i));
        }
        Intent intent = new Intent();
        intent.putIntegerArrayListExtra(EXTRA_OUT_SELECTED_ID, idList);
        intent.putParcelableArrayListExtra(EXTRA_OUT_SELECTED_CONTACT_LOOKUP_URI,
                generateContactLookupUriList(mAdapter != null ? mAdapter.getCursor() : null, idList));
        intent.putExtra(EXTRA_OUT_SELECTED_CONTACT_IS_SIM, sims);
        // Echoes the request's action so the caller can tell which pick the result answers.
        intent.setAction(getIntent().getAction());
        setResult(RESULT_OK, intent);
    }

    /**
     * The lookup URI of each contact id, with the lookup keys of the cursor's rows; an id the
     * cursor lacks gets its key from the provider.
     */
    public ArrayList<Uri> generateContactLookupUriList(Cursor cursor, ArrayList<Integer> idList) {
        HashMap<Integer, String> lookupKeys = new HashMap<Integer, String>();
        if (cursor != null && !cursor.isClosed()) {
            // The position is restored afterwards because the cursor is the adapter's.
            int position = cursor.getPosition();
            int idIdx = cursor.getColumnIndex("_id");
            int lookupIdx = cursor.getColumnIndex("lookup");
            if (idIdx >= 0 && lookupIdx >= 0) {
                for (int i = 0; cursor.moveToPosition(i); i++) {
                    lookupKeys.put(cursor.getInt(idIdx), cursor.getString(lookupIdx));
                }
            }
            cursor.moveToPosition(position);
        }
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (Integer id : idList) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            Uri lookupUri = null;
            String lookupKey = lookupKeys.get(id);
            if (lookupKey != null) {
                lookupUri = ContactsContract.Contacts.getLookupUri(id, lookupKey);
            } else {
                // A contact the provider cannot resolve gets a null lookup URI, and the plain id
                // URI is used instead.
                lookupUri = ContactsContract.Contacts.getLookupUri(getContentResolver(), contactUri);
            }
            uriList.add(lookupUri != null ? lookupUri : contactUri);
        }
        return uriList;
    }

    @Override
    protected Uri getUriToQuery() {
        // The joint member list shows raw contacts; the other own modes query the simple contacts
        // URI.
        if (mMode == MODE_PICK_JOINT_MEMBERS) {
            return RawContacts.CONTENT_URI;
        }
        if (isOwnMode()) {
            return HtcContactsContract.Contacts.SIMPLE_CONTENT_URI;
        }
        return super.getUriToQuery();
    }

    private boolean isOwnMode() {
        return mMode == MODE_PICK_MULTIPLE || mMode == MODE_DELETE_CONTACTS
                || mMode == MODE_GROUP_CANDIDATE || mMode == MODE_REMOVE_GROUP_MEMBER
                || mMode == MODE_PICK_BY_ACCOUNT || mMode == MODE_PICK_JOINT_MEMBERS;
    }

    private String[] getPickerProjection() {
        // The projection must match the URI: raw contact columns for joint members, contact
        // summary columns otherwise.
        return mMode == MODE_PICK_JOINT_MEMBERS ? RAW_RAWCONTACTS_PROJECTION : CONTACTS_SUMMARY_PROJECTION;
    }

    @Override
    protected void startQuery() {
        if (!isOwnMode()) {
            super.startQuery();
            return;
        }
        // The selection is rebuilt at each query, so group members and account ids come from the
        // provider at query time.
        prepareSelection();
        String[] projection = getPickerProjection();
        // Cancels a query still pending under the same token before starting the new one.
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mQueryHandler.startQuery(QUERY_TOKEN, null, getUriToQuery(), projection, mSelection,
                mSelectionArgs, getSortOrder(projection));
    }

    @Override
    protected Cursor doFilter(String filter) {
        if (!isOwnMode()) {
            return super.doFilter(filter);
        }
        if (isFinishing()) {
            return null;
        }
        // An empty filter adds nothing, so the list shows just the mode's selection.
        String filterWhere = TextUtils.isEmpty(filter) ? null
                : ContactsUtils.getFilterWhereStirng("display_name", filter);
        String[] projection = getPickerProjection();
        return getContentResolver().query(getUriToQuery(), projection,
                getFilterAndCommonWhere(filterWhere, mSelection), mSelectionArgs,
                getSortOrder(projection));
    }

    @Override
    protected String getContactSelection() {
        if (!isOwnMode()) {
            return super.getContactSelection();
        }
        return mSelection;
    }

    /**
     * Builds the selection of the mode: which contacts the list offers.
     */
    private void prepareSelection() {
        ArrayList<String> args = new ArrayList<String>();
        String where;
        // Joint members are the contact's raw contacts that are not deleted, e.g. mContactId 42
        // gives the argument "42".
        if (mMode == MODE_PICK_JOINT_MEMBERS) {
            where = RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0";
            args.add(String.valueOf(mContactId));
        } else {
            where = HtcContactsContract.Contacts.addClauseOnlyVisible(null);
            // The SIM import list keeps only rows whose ext_account_Type is the SIM type.
            if (mMode == MODE_PICK_MULTIPLE && mFilterAccountMode == FILTER_ACCOUNT_SIM) {
                where += " AND ext_account_Type=?";
                args.add(SIM_ACCOUNT_TYPE);
            } else if (mMode == MODE_PICK_MULTIPLE && mFilterAccountMode == FILTER_ACCOUNT_PHONE_WITH_NUMBER) {
                where += " AND (ext_account_Type IS NULL OR ext_account_Type<>?) AND " + CLAUSE_ONLY_PHONES;
                // The copy-to-SIM list keeps rows with no account type or a different one, and
                // adds the base class's CLAUSE_ONLY_PHONES.
                args.add(SIM_ACCOUNT_TYPE);
            } else if (mMode == MODE_GROUP_CANDIDATE) {
                // E.g. members {1, 2}, exclude [5] and include [2] give NOT IN over 1 and 5.
                HashSet<Long> excluded = queryGroupMemberIds();
                if (mExcludeIdList != null) {
                    for (Integer id : mExcludeIdList) {
                        excluded.add(id.longValue());
                    }
                }
                if (mIncludeIdList != null) {
                    for (Integer id : mIncludeIdList) {
                        excluded.remove(id.longValue());
                    }
                }
                // With nothing to exclude, no clause is added and every visible contact is
                // offered.
                if (!excluded.isEmpty()) {
                    where += " AND _id NOT IN (" + ContactsUtils.placeholders(excluded.size()) + ")";
                    for (Long id : excluded) {
                        args.add(String.valueOf(id));
                    }
                }
            } else if (mMode == MODE_REMOVE_GROUP_MEMBER) {
                // Only current members of the group are offered for removal.
                HashSet<Long> members = queryGroupMemberIds();
                where += " AND _id IN (" + ContactsUtils.placeholders(members.size()) + ")";
                for (Long id : members) {
                    args.add(String.valueOf(id));
                }
            } else if (mMode == MODE_PICK_BY_ACCOUNT) {
                // A contact with several raw contacts of the type appears once, since the ids are
                // a set.
                HashSet<Long> ids = queryContactIdsOfAccountType();
                // Leaves out the contact given in the extra, so it is not offered as a pick.
                ids.remove(mContactId);
                where += " AND _id IN (" + ContactsUtils.placeholders(ids.size()) + ")";
                for (Long id : ids) {
                    args.add(String.valueOf(id));
                }
            }
        }
        mSelection = where;
        // Null when no clause needed an argument, so the ? count always matches the argument
        // count.
        mSelectionArgs = args.isEmpty() ? null : args.toArray(new String[args.size()]);
    }

    private HashSet<Long> queryGroupMemberIds() {
        // No group name means no members, and an empty set.
        if (TextUtils.isEmpty(mGroupName)) {
            return new HashSet<Long>();
        }
        Uri uri = Uri.withAppendedPath(HtcContactsContract.Contacts.GRUOP_FAVORITE_URI, mGroupName);
        // The group name becomes a path segment of the group URI; readIds closes the cursor.
        return readIds(getContentResolver().query(uri, new String[] { "_id" }, null, null, null));
    }

    private HashSet<Long> queryContactIdsOfAccountType() {
        // Reads the contact ids of the non-deleted raw contacts that have the requested account
        // type.
        return readIds(getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID },
                RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "=0", new String[] { mAccountType }, null));
    }

    /** The ids in the first column of the cursor, which it closes; none for a null cursor. */
    private static HashSet<Long> readIds(Cursor c) {
        HashSet<Long> ids = new HashSet<Long>();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        return ids;
    }

    @Override
    protected ContactsListActivity.ContactsItemListAdapter obtainAdapter(Cursor c) {
        if (!isOwnMode()) {
            return super.obtainAdapter(c);
        }
        // Only the check box modes get the row layout with a check box.
        return new ContactsItemPickerAdapter(this, isMultiplePick()
                ? com.htc.R.layout.htc_list_item_image_ball_2text_2stamp_checkbox_flatten
                : com.htc.R.layout.htc_list_item_image_ball_2text_2stamp_flatten, c);
    }

    @Override
    protected TextWatcher obtainTextWatcher() {
        return new FilterTextWatcher();
    }

    /**
     * Filters the list by the text of the search box, which the rows also mark.
     */
    public class FilterTextWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
            // Stored before the list filter runs, so rows bound for the new text can already mark
            // it.
            mFilterString = s.toString();
            getListView().setFilterText(mFilterString);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    protected class ContactsItemPickerAdapter extends ContactsListActivity.ContactsItemListAdapter {

        public ContactsItemPickerAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            CheckBox cb = (CheckBox) view.findViewById(com.htc.R.id.chk_1x1);
            // Delete modes show the delete drawable in place of the plain check mark.
            if (cb != null && mIsDeleteContacts) {
                cb.setButtonDrawable(com.htc.R.drawable.common_delete);
            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            CheckBox cb = (CheckBox) view.findViewById(com.htc.R.id.chk_1x1);
            if (cb != null) {
                // The check state follows the contact id rather than the row position, so reused
                // views and filtered lists show the right state.
                cb.setChecked(mCheckedArray.get(cursor.getInt(mIdxID)));
            }
        }

        @Override
        protected void bindName(View view, Context context, Cursor cursor,
                ContactsListActivity.ContactListItemCache cache, String accountType) {
            // With no name column, no search text or an empty name, the base binding shows the
            // plain name.
            if (mIdxDisplayName < 0 || TextUtils.isEmpty(mFilterString)) {
                super.bindName(view, context, cursor, cache, accountType);
                return;
            }
            String name = cursor.getString(mIdxDisplayName);
            if (TextUtils.isEmpty(name)) {
                super.bindName(view, context, cursor, cache, accountType);
                return;
            }
            CharSequence marked = ContactsUtils.generateMarkedCharSequence(name, mFilterString,
                    BACKGROUND_SPAN, FOREGROUND_SPAN);
            // Falls back to the plain name when no marked text is returned.
            cache.primaryTextView.setText(marked != null ? marked : name);
        }
    }
}
