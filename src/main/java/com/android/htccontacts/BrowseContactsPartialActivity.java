/*
 * Lists the contacts flagged as faves, below an insert row that launches an add-fave screen.
 * startQuery selects contacts that have a raw contact of one account type carrying a faves data
 * row with data1 equal to 1. setContactsItemListAdapterCursor builds the inner adapter once, wraps
 * it in an InsertNewListAdapter that puts the insert row first, and only swaps cursors after that.
 * A long press builds a context menu and saves the contact's primary phone number in the mTemp
 * fields, which onContextItemSelected reads afterwards, so building the menu must come before
 * handling a choice. Removing a fave rewrites the faves rows to 0 and leaves the contact itself in
 * place.
 */
package com.android.htccontacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.HtcContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.htccontacts.app.ContactsListActivity;
import com.android.htccontacts.indicator.IndicatorResult;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.PhoneUtils;
import com.android.htccontacts.widget.TabObserver;
import com.htc.util.phone.DialUtils;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.InsertNewListAdapter;
import com.htc.widget.InsertNewListAdapterInterface;
import com.htc.widget.Title1;

/**
 * Shows the user's faves contacts, with an insert row on top for adding a new fave.
 */
public class BrowseContactsPartialActivity extends ContactsListActivity implements 
        TabObserver {

    private static final String TAG = "BrowseContactsPartialActivity";

    /**
     * Menu item ids
     */
    private static final int CONTEXT_MENU_REMOVE_FAVE = 0;
    /**
     * These ids come back through getItemId in onContextItemSelected; the order argument given to
     * each menu.add call sets where the item appears.
     */
    private static final int CONTEXT_MENU_ITEM_CALL_DEFAULT = 1;
    private static final int CONTEXT_MENU_ITEM_SEND_SMS = 2;
    private static final int CONTEXT_MENU_EDIT_CONTACT = 3;
    private static final int CONTEXT_MENU_DELETE_CONTACT = 4;
    private static final int CONTEXT_MENU_SHARE_CONTACT_VIA_SMS = 5;

    /**
     * Built on the thread that creates the activity, so runnables posted to it from indicator
     * callbacks run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Primary number, type label and type code of the contact whose menu was built last; null
     * strings and a type of -1 mean that contact has no primary number.
     */
    private String mTempNumber;
    private String mTempPhoneTypeString;
    private int mTempPhoneNumberType;
    /**
     * mAdapter holds the contact rows and mWrapperAdapter adds the insert row on top, so a list
     * position is one higher than the matching inner adapter position.
     */
    private PartialContactsItemListAdapter mAdapter;
    private InsertNewListAdapter mWrapperAdapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        Title1 titleBar = (Title1) findViewById(com.htc.R.id.title_1);
        if (titleBar != null) {
            titleBar.setTitle1(R.string.browse_tab_label_faves);
        }

        // Registering the list makes a long press on a row call onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfo) {
        Log.i("blah", "onCreateContextMenu");
        final HtcAdapterView.AdapterContextMenuInfo info;
        try {
            // A menuInfo of any other type throws ClassCastException here, which is logged and
            // leaves the menu empty.
            info = (HtcAdapterView.AdapterContextMenuInfo) menuInfo;
            if (info.targetView instanceof HtcListView) {
                ((HtcListView) info.targetView).setDivider(getResources().getDrawable(com.htc.R.drawable.list_divider));
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        int itemPos = info.position;
        // Only an item that is a Cursor gets menu entries; any other item leaves the menu empty.
        Object item = getListAdapter().getItem(itemPos);
        if (item instanceof Cursor) {
            Cursor c = (Cursor) item;
            if (c == null) return;
            final String accountType = c.getString(c.getColumnIndex("ext_account_Type"));
            String name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
            // Must run before the header and the call item are built, because both read the mTemp
            // fields this sets.
            queryPrimaryNumberInfo(c);
            // Set context menu header title
            if (!TextUtils.isEmpty(name)) {
                // The header falls back from the display name to the primary number and then to
                // the unknown string.
                menu.setHeaderTitle(name);
            } else if (!TextUtils.isEmpty(mTempNumber)) {
                menu.setHeaderTitle(mTempNumber);
            } else {
                menu.setHeaderTitle(R.string.unknown);
            }

            menu.add(0, CONTEXT_MENU_REMOVE_FAVE, 0, 
                    R.string.context_menu_remove_fave);

            boolean isPhoneNumberExists = !TextUtils.isEmpty(mTempNumber);
            
            if (isPhoneNumberExists) {
                // For a non-SIM contact whose primary number has the Mobile type, the label reads
                // the call text, a space, then the type label; a SIM contact gets the call text
                // alone.
                final StringBuilder callString = new StringBuilder();

                callString.append(getString(R.string.menu_call));
                if (!mAdapter.isSimContactItem(c)) {
                    callString.append(" ");
                    if (mTempPhoneTypeString != null) {
                        callString.append(mTempPhoneTypeString);
                    }
                }

                menu.add(0, CONTEXT_MENU_ITEM_CALL_DEFAULT, 1, callString
                        .toString());
            }

            c.getLong(c.getColumnIndex(ContactsContract.Data._ID));
            // Edit and delete are added only for account types that ContactsUtils reports as
            // editable.
            final boolean isEditableContact = ContactsUtils.isEditableContact(mAppContext, accountType);
            if (isEditableContact) {
                menu.add(0, CONTEXT_MENU_EDIT_CONTACT, 3,
                    R.string.menu_popup_editContact);
            }
            
            if (isEditableContact) {
                menu.add(0, CONTEXT_MENU_DELETE_CONTACT, 4,
                    R.string.menu_popup_deleteContact);
            }

            // Sharing as a vCard is offered for every account type except this one.
            if (!"com.htc.socialnetwork.facebook".equals(accountType)) {
                menu.add(0, CONTEXT_MENU_SHARE_CONTACT_VIA_SMS, 5,
                    R.string.menu_sendContactAsVcard);
            }
        }
    }

    /**
     * Reads column 0 of the row as the contact id and fetches that contact's primary phone row.
     * The three fields are reset first, so a contact without a primary number does not inherit the
     * previous contact's values. The phone cursor is read at its current position and closed here.
     */
    private void queryPrimaryNumberInfo(Cursor c) {
        mTempNumber = null;
        mTempPhoneTypeString = null;
        mTempPhoneNumberType = -1;
        final Cursor phonesCursor = PhoneUtils.getPrimaryPhoneCursor(
                c.getLong(0), getContentResolver());
        if (phonesCursor != null) {
            mTempNumber = phonesCursor.getString(phonesCursor
                    .getColumnIndex(Phone.NUMBER));
            mTempPhoneNumberType = phonesCursor.getInt(phonesCursor
                    .getColumnIndex(Phone.TYPE));
            // Turns the stored type code into a label through the platform's resource for that
            // phone type.
            mTempPhoneTypeString = getString(Phone.getTypeLabelResource(mTempPhoneNumberType));
            phonesCursor.close();
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false for a menu info of the wrong type leaves the selection unhandled.
        final ContextMenu.ContextMenuInfo menuInfoIn = item.getMenuInfo();
        final HtcAdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (HtcAdapterView.AdapterContextMenuInfo) menuInfoIn;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfoIn", e);
            return false;
        }
        int itemPos = menuInfo.position;
        switch (item.getItemId()) {
            case CONTEXT_MENU_ITEM_CALL_DEFAULT:
                // Uses the number saved when the menu was built, together with the row looked up
                // again by its position.
                if (mTempNumber != null) {
                    final Cursor c = getItemOfPositionExcludeHeader(itemPos);
                    // Extras pass the contact id as a string, plus the name, number and type code;
                    // hasPhoto is added only when PHOTO_ID is positive.
                    final Intent callIntent = new Intent("android.intent.action.CALL_PRIVILEGED", DialUtils.makeDialUri(mTempNumber));
                    final long photoId = c.getLong(c.getColumnIndex(Contacts.PHOTO_ID));
                    if (photoId > 0) {
                        callIntent.putExtra("hasPhoto", true);
                    }
                    final String name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
                    callIntent.putExtra("personId", String.valueOf(c.getLong(c.getColumnIndex(Contacts._ID))));
                    callIntent.putExtra("name", name);
                    callIntent.putExtra("number", mTempNumber);
                    callIntent.putExtra("numberType", mTempPhoneNumberType);
                    startActivity(callIntent);
                }
                break;
            case CONTEXT_MENU_REMOVE_FAVE:
                removeFaves(itemPos);
                break;
            case CONTEXT_MENU_ITEM_SEND_SMS:
                if (mTempNumber != null) ContactsUtils.initiateSms(this, mTempNumber);
                break;
            case CONTEXT_MENU_SHARE_CONTACT_VIA_SMS:
                // Hands the contact's URI, with the vCard MIME type, to the app's send-contact
                // action.
                final Intent shareIntent = new Intent(
                        "com.android.htccontacts.ACTION_SEND_CONTACT");
                final Cursor c = getItemOfPositionExcludeHeader(itemPos);
                shareIntent.setDataAndType(mAdapter.getContactUri(c), "text/x-vCard");
                startActivity(shareIntent);
                break;
            case CONTEXT_MENU_EDIT_CONTACT:
                final Intent editIntent = getEditIntent(itemPos);
                startActivity(editIntent);
                break;
            case CONTEXT_MENU_DELETE_CONTACT:
                final HtcAlertDialog.Builder deleteConfirmDialog = getDeleteConfirmDialog(itemPos);
                // The dialog is shown only when ContactsUtils returns a builder.
                if (deleteConfirmDialog != null) deleteConfirmDialog.show();
                break;
            default:
                break;
        }
        // Every item id, known or not, reports true once the menu info has cast.
        return true;
    }

    protected Intent getEditIntent(int itemPos) {
        Cursor c = getItemOfPositionExcludeHeader(itemPos);
        Uri rawContactUri = null;
        Intent intent = null;
        if (c != null) {
            long contactId = c.getLong(c.getColumnIndex(Contacts._ID));
            rawContactUri = Uri.parse(android.provider.ContactsContract.AUTHORITY_URI + "/contacts/" + contactId);
            intent = new Intent(Intent.ACTION_EDIT, rawContactUri);
        }
        return intent;
    }
    
    /**
     * Writes 0 to DATA1 through one update on the data URI, which drops the contact from
     * startQuery's data1=1 filter. Does nothing when the adapter is not yet built or the id is not
     * positive. The id goes into the where clause as a number.
     */
    private void removeFaves(final int itemPos) {

        Cursor c = getItemOfPositionExcludeHeader(itemPos);
        if (mAdapter != null) {
            final long contactId = mAdapter.getContactId(c);
            if (contactId > 0) {
                ContentValues values = new ContentValues(1);
                values.put(
                        ContactsContract.Data.DATA1, Integer.valueOf(0));
                // Clear the fave flag on every faves data row of this contact's raw contacts
                final String where = "_id IN " + "(SELECT data._id FROM data"
                        + " JOIN mimetypes ON data.mimetype_id=mimetypes._id"
                        + " AND mimetypes.mimetype='vnd.android.cursor.item/vnd.tmobile.faves'"
                        + " JOIN raw_contacts ON data.raw_contact_id=raw_contacts._id"
                        + " AND "
                        + "raw_contacts.contact_id=" + contactId + ")";
                
                final ContentResolver resolver = getContentResolver();
                resolver.update(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "data"), values, where, null);
            }
        }
    }

    /**
     * Reads the account type through the adapter's column index, compares it with a fixed string
     * to choose the SIM flag, and passes that flag and the contact URI to ContactsUtils.
     */
    private HtcAlertDialog.Builder getDeleteConfirmDialog(int itemPos) {
        Log.e("BriwseCibtactsAllActivity", "getDeleteConfirmDialog");
        Cursor c = getItemOfPositionExcludeHeader(itemPos);

        String accountType = c.getString(mAdapter.getAccountTypeIndex());
        boolean isSIM = "com.anddroid.contacts.sim".equals(accountType);

        final Uri contactUri = mAdapter.getContactUri(c);
        return ContactsUtils.getDeleteConfirmDialog(this, getContentResolver(), isSIM, contactUri, null);
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.common_browse_list;
    }

    @Override
    protected boolean isIndicatorEnabled() {
        return true;
    }

    @Override
    protected boolean isFastScrollerEnabled() {
        return true;
    }

    @Override
    protected void startQuery() {
        Log.i(TAG, "startQuery()");
        // Token 1000 tags this query for the base activity's query handler; the selection has no
        // arguments and no sort order.
        mQueryHandler.startQuery(1000, null,
                HtcContactsContract.Contacts.SIMPLE_CONTENT_URI,
                CONTACTS_SUMMARY_PROJECTION,
                "_id IN (SELECT contact_id FROM raw_contacts WHERE account_type='com.tmobile.nab' AND raw_contacts._id IN (SELECT raw_contact_id FROM data INNER JOIN mimetypes WHERE data.mimetype_id=mimetypes._id AND mimetype='vnd.android.cursor.item/vnd.tmobile.faves' AND data1=1))",
                null,
                null);
    }
    
    @Override
    public void onListItemClick(HtcListView l, View v, int position, long id) {
        // A clickable row handles the click itself. Otherwise position 0 is the insert row and
        // opens the add screen. Any other position is reduced by one to index the inner adapter,
        // so position 3 reads adapter row 2, and that row's id and lookup key form a lookup URI
        // that is opened for viewing.
        if (v.isClickable()) {
            v.performClick();
        } else {
            if (position == 0) {
                launchAddFaves();
            } else {
                final Cursor c = (Cursor)mAdapter.getItem(position - 1); // Pass -1 for header.
                final long contactId = c.getLong(c.getColumnIndexOrThrow(Contacts._ID));
                final String lookupKey = c.getString(c.getColumnIndexOrThrow(Contacts.LOOKUP_KEY));
                
                final Uri fixedUri = Contacts.getLookupUri(contactId, lookupKey);
                final Intent intent = new Intent(Intent.ACTION_VIEW, fixedUri);
                
                startActivity(intent);
            }
        }
    }    

    @Override
    public void onTabControlPressed(int id, String currentTag) {
        // Pausing happens only when the pressed tab's tag is the faves tab.
        if (currentTag.equals(ContactsTabActivity.TAB_TAG_CUSTOM_FAVES)) {
            pauseIndicator();
        }
    }

    @Override
    public void onTabControlReleased(int id, String currentTag) {
    }

    @Override
    public void onTabSwitched(int switchedTabId, int currentTabId,
            String fromTag, String toTag) {
        // Only a switch that lands on the tab already current, and only when that is the faves
        // tab, pauses the indicator.
        if (switchedTabId == currentTabId) {
            if (toTag.equals(ContactsTabActivity.TAB_TAG_CUSTOM_FAVES)) {
                pauseIndicator();
            }
        }
    }

    public void launchAddFaves() {
        final Intent addFaveIntent = new Intent("com.tmobile.intent.action.ADD_FAVE");
        startActivity(addFaveIntent);
    }

    @Override
    public void setContactsItemListAdapterCursor(Cursor cursor) {
        Log.i(TAG, "setContactsItemListAdapterCursor - cursor: " + cursor.getCount());
        // The first cursor builds both adapters and installs the inner adapter as scroll listener.
        // Each later cursor only replaces the inner adapter's cursor, leaving the wrapper and list
        // in place.
        if (mAdapter == null) {
            mAdapter = new PartialContactsItemListAdapter(this, cursor);
            mWrapperAdapter = new InsertNewListAdapter(mAdapter);
            setListAdapter(mWrapperAdapter);
            getListView().setOnScrollListener(mAdapter);
        } else {
            mAdapter.changeCursor(cursor);
        }
    }
    
    /**
     * Inner adapter for the contact rows; through InsertNewListAdapterInterface it also supplies
     * the insert row's view and its click, long-click and touch handlers.
     */
    protected class PartialContactsItemListAdapter extends
            ContactsListActivity.ContactsItemListAdapter implements HtcAbsListView.OnScrollListener,
            InsertNewListAdapterInterface {
        
        private LayoutInflater mInflater = getLayoutInflater();

        public PartialContactsItemListAdapter(Context context, Cursor c) {
            super(context, com.htc.R.layout.htc_list_item_image_ball_2text_2stamp, c);
        }
        

        @Override
        protected ContactListItemCache newCache() {
            return new ContactsItemCache();
        }
        

        /**
         * Inflates the insert row and sets the add-fave prompt only when no view is passed in; a
         * passed-in view is returned unchanged.
         */
        @Override
        public View getInsertView(View convertView, ViewGroup parent) {
            View insertView = convertView;
            if (insertView == null) {
                insertView = mInflater.inflate(com.htc.R.layout.htc_list_item_add_new, parent, false);
                TextView tv = (TextView) insertView.findViewById(com.htc.R.id.txt_1x1);
                tv.setText(R.string.prompt_add_fave);
            }
            return insertView;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The cast relies on the base view's tag being a ContactsItemCache; the ball view is
            // bound so the indicator count has somewhere to show.
            final View view = super.newView(context, cursor, parent);
            final ContactsItemCache cache = (ContactsItemCache) view.getTag();
            cache.indicatorTextView = (TextView) view.findViewById(com.htc.R.id.ball);
            return view;
        }
        

        public void onInsertViewClick(View view) {
            Log.i(TAG, "Launch add Faves");
            launchAddFaves();
        }
        

        /**
         * Long presses and touches on the insert row both report true without acting; only a click
         * launches the add screen.
         */
        public boolean onInsertViewLongClick(View view) {
            return true;
        }
        

        public boolean onInsertViewTouch(View view, MotionEvent event) {
            return true;
        }
    }
    
    /**
     * Adds the ball view that shows each row's indicator count to the base row cache.
     */
    protected class ContactsItemCache extends ContactListItemCache {
        public TextView indicatorTextView;

        /**
         * A result is applied only when the contact id in its bundle matches this cache's
         * contactId; other results are dropped. Values are read here, while the view changes are
         * posted to mHandler so they run on the UI thread.
         */
        @Override
        public void onIndicatorResult(IndicatorResult result) {
            super.onIndicatorResult(result);
            Bundle bundle = result.getBundle();
            if (bundle != null) {
                final long contactId = bundle.getLong("contactId");
                if (contactId == this.contactId) {
                    final int totalCount = result.getTotalCount();
                    final String status = result.getStatusInfo().mStatusMessage;
                    Log.i(TAG, contactId + ") '" + primaryTextView.getText()
                            + "' " + result.toString());
                    // An empty status hides the secondary line and clears it; a non-empty status
                    // shows it.
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            setIndicatorCount(totalCount);
                            if (!TextUtils.isEmpty(status)) {
                                set2ndaryVisibility(View.VISIBLE);
                                secondaryTextView.setText(status);
                            } else {
                                set2ndaryVisibility(View.GONE);
                                secondaryTextView.setText("");
                            }
                        }
                    });
                    // The adapter also keeps the status and count for each contact id.
                    mAdapter.putStatusArray(contactId, status);
                    mAdapter.putIndicatorArray(contactId, totalCount);
                }
            }
        }
        
        @Override
        public void setIndicatorViewVisiblity(int visibility) {
            indicatorTextView.setVisibility(visibility);
        }                
        
        @Override
        public void setIndicatorCount(int count) {
            // Counts above 99 show 99+ and zero or less hides the badge; 150 shows 99+ and 7 shows
            // 7.
            if (count > 0) {
                if (count > 99) {//limit count up to 99
                    indicatorTextView.setText("99+");// Limit number view 
                } else {
                    indicatorTextView.setText("" + count);
                }
                indicatorTextView.setVisibility(View.VISIBLE);
            } else {
                indicatorTextView.setVisibility(View.GONE);
            }
        }
    }
}
