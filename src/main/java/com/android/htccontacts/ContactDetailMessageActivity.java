/*
 * Shows, inside a tabbed contact detail screen, the SMS, MMS and visual voicemail messages
 * exchanged with one contact, and lets the user open them or start a new message. onCreate takes
 * the contact info object shared by the parent tab activity and registers mHandler for its change
 * notifications. Either onResume or the "ENTITY_QUERY_COMPLETED" notification then calls
 * startAsyncQuery. That method builds a SQL selection from the contact's phone numbers and email
 * addresses and queries the all-messages provider in the background. ThreadListQueryHandler swaps
 * the result into MessagesAdapter under mCursorLock, and an InsertNewListAdapter wrapper adds a
 * "send message" row to the list. The activity must be hosted by a ContactDetailTabActivity,
 * because getParent() is cast to that type.
 */
package com.android.htccontacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.TimeUtils;
import com.android.htccontacts.widget.TabObserver;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduPersister;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.contacts.PhoneUtils;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListItemSeparableType;
import com.htc.widget.HtcListView;
import com.htc.widget.InsertNewListAdapter;
import com.htc.widget.InsertNewListAdapterInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * One tab of the contact detail screen. It reuses the parent's contact info instead of loading its
 * own, and it destroys that shared object in onDestroy through beforeDelete.
 */
public class ContactDetailMessageActivity extends BaseListActivity implements TabObserver, ContactsUtils.DeleteListener {
    private static final String TAG = "ContactDetailMessageActivity";

    /**
     * The "what" code passed to registerForChangedNotification; mHandler reacts only to this code.
     */
    private static final int CONTACTS_CHANGED_MESSAGE = 1;
    /**
     * Limits how many phone-number conditions in the generated selection are joined with OR.
     */
    private static final int MAX_WHERE_OR_DEPTH = 240;
    private static final int MENU_SAVE_TO_CONTACTS = 1;
    private static final int MENU_SEND_MESSAGE = 2;
    private static final int MENU_EDIT = 3;
    private static final int MENU_DELETE = 4;
    /**
     * Runs the message query off the UI thread. QUERY_TOKEN is cancelled before each new query, so
     * only the newest result is delivered.
     */
    private ThreadListQueryHandler mQueryHandler;
    private MessagesAdapter mAdapter;
    /**
     * Wraps mAdapter and adds the extra "send message" row. This is the adapter actually installed
     * on the list.
     */
    private InsertNewListAdapter mWrapperAdapter;
    protected Uri mUri;

    private HtcContactInfoBase mContactInfoBase;
    private ContactDetailTabActivity mParent;
    /**
     * The cursor last handed to mAdapter. It is kept so onDestroy can close it, and it is only
     * read or written while mCursorLock is held.
     */
    private Cursor mCursor;

    private final Object mCursorLock = new Object();

    /**
     * True when the message list must be queried again. onResume reads it, and the handler sets it
     * on every change notification.
     */
    public boolean mIsDirty = true;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case CONTACTS_CHANGED_MESSAGE: {
                    // Marked dirty before the foreground check, so a change that arrives while the
                    // activity is in the background is still picked up by the next onResume.
                    mIsDirty = true;
                    if (mIsForegroundActivity == false)
                        break;
                    // The notification object carries a string that says which stage of the
                    // contact load has finished. Anything that is not a String is ignored, and
                    // mIsDirty then stays true.
                    final AsyncResult result = (AsyncResult) msg.obj;
                    if (result != null && (result.result instanceof String)) {
                        if ("ENTITY_QUERY_COMPLETED".equals(result.result)
                                || "CONTACT_INFO_COMPLETED".equals(result.result)) {
                            ContactsUtils.updateContactCardTitle(ContactDetailMessageActivity.this, mContactInfoBase,
                                    getString(R.string.messagesLabel));
                            ContactsUtils.updateContactCardLink(ContactDetailMessageActivity.this, mContactInfoBase);
                        }
                        if ("CONTACT_INFO_COMPLETED".equals(result.result)) {
                        }
                        if ("SUGGESTION_COMPLETED".equals(result.result))
                            ContactsUtils.updateContactCardLink(ContactDetailMessageActivity.this, mContactInfoBase);
                        if ("ENTITY_QUERY_COMPLETED".equals(result.result)) {
                            // The contact's numbers and emails are only reliable after the entity
                            // query, so the message query is re-run from here.
                            startAsyncQuery();
                        }
                        // Cleared after any string notification, including stages that did not
                        // trigger a query.
                        mIsDirty = false;
                    }
                    break;
                }
            }

        }
    };

    protected static final int QUERY_TOKEN = 0;

    private static final int DIALOG_PICK_PHONE = 5000;

    private static final Uri MESSAGES_CONTENT_URI = Uri.parse("content://mms-sms/contact/messages");
    /**
     * The first eight columns. The same names sit at the same positions in ALL_MSG_PROJECTION_VVM,
     * so indexes looked up in this shorter array are valid for cursors queried with the longer
     * one.
     */
    public static final String[] ALL_MSG_PROJECTION = {
        "_id",
        "thread_id",
        "address",
        "date",
        "sub",
        "sub_cs",
        "read",
        "msg_type",
    };
    /**
     * The projection actually sent to the provider. The extra columns feed the voicemail rows:
     * vvm_id is used for playback, ptime for the duration, is_urgent and is_private for icons, and
     * transport_type decides the row kind.
     */
    public static final String[] ALL_MSG_PROJECTION_VVM = {
        "_id",
        "thread_id",
        "address",
        "date",
        "sub",
        "sub_cs",
        "read",
        "msg_type",
        "htcthread_id",
        "vvm_id",
        "ptime",
        "is_private",
        "is_urgent",
        "vvm_type",
        "transport_type",
    };

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.common_contact_detail_list);
        // The parent supplies the contact. If it is null, mContactInfoBase and mUri stay null, and
        // later methods that read them without a check would fail.
        mParent = (ContactDetailTabActivity) getParent();
        if (mParent != null) {
            mContactInfoBase = mParent.mInfo;
            mUri = mContactInfoBase.mContactUri;
            mContactInfoBase.registerForChangedNotification(mHandler, CONTACTS_CHANGED_MESSAGE, null);
        }
        final TextView emptyText = (TextView) findViewById(R.id.emptyText);
        emptyText.setText(R.string.htc_MessageNoMessage);

        // Sets up the adapters and the query handler before any query can run. onResume and the
        // handler both rely on mQueryHandler and mAdapter existing.
        prepareQueryParameters();
    }

    /**
     * Messages are composed to the contact's default number as reported by the shared contact
     * info.
     */
    protected String getNumber() {
        return mParent.mInfo.getDefaultPhoneNumber();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries only when dirty. If the parent has not finished loading the contact yet,
        // mIsDirty stays true and the "ENTITY_QUERY_COMPLETED" notification runs the query later
        // instead.
        if (mIsDirty) {
            if (mParent.isContactInfoLoaded()) {
                startAsyncQuery();
                mIsDirty = false;
            }
            // The card title and link are refreshed whenever the list is dirty, even when the
            // query itself is deferred.
            ContactsUtils.updateContactCardTitle(this, mContactInfoBase, getString(R.string.messagesLabel));
            ContactsUtils.updateContactCardLink(this, mContactInfoBase);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the last cursor from onQueryComplete; the wrapper adapter is then closed as well.
        if (mCursor != null) {
            mCursor.close();
        }
        if (mWrapperAdapter != null) {
            mWrapperAdapter.close();
        }
        this.unregisterForContextMenu(this.getListView());

        if (mContactInfoBase != null) {
            mContactInfoBase.unregisterForChangedNotification(mHandler);
            // beforeDelete destroys the shared contact info, so this tab tears down the parent's
            // object when it goes away. The references are nulled afterwards.
            beforeDelete();
            mContactInfoBase = null;
            mParent = null;
        }
    }

    @Override
    protected void onListItemClick(final HtcListView l, final View v, final int position, final long id) {
        // Message rows come back as Cursor items. The inserted "send message" row does not, so its
        // click is forwarded to the row view itself or to its button_1x1 child.
        final Object obj = l.getItemAtPosition(position);
        if (obj instanceof Cursor) {
            final Cursor cursor = (Cursor) obj;
            viewMessage(cursor);
        } else if (v.isClickable()) {
            v.performClick();
        } else if (v.findViewById(com.htc.R.id.button_1x1) != null) {
            final View button = v.findViewById(com.htc.R.id.button_1x1);
            if (button.isClickable()) {
                button.performClick();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK results are handled, and the superclass is called only for those.
        if (resultCode == Activity.RESULT_OK) {
            // For request code 753, a result flagged "pure_flickr" or "rollback_contact" carries a
            // contact URI that replaces the displayed contact through forceContactChange.
            if (753 == requestCode) {
                final boolean isPureFlickr = data.getBooleanExtra("pure_flickr", false);
                final boolean fromFlickJoinPicker = data.getBooleanExtra("rollback_contact", false);
                if ((true == isPureFlickr) || (true == fromFlickJoinPicker)) {
                    final Uri uriFixed = data.getData();
                    if (uriFixed != null) {
                        mContactInfoBase.forceContactChange(uriFixed);
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the message under the adapter's current row. Voicemail rows start the voicemail player
     * with the row's vvm_id. Every other row opens its conversation by appending thread_id to the
     * Threads content URI; for example, thread 42 gives ".../42".
     */
    public void viewMessage(final Cursor cursor) {
        // indexOfProection returns 14 for "transport_type", which matches the column order of the
        // VVM projection used by the query.
        String transportType = cursor.getString(indexOfProection(
                ALL_MSG_PROJECTION_VVM, "transport_type"));
        Intent intent;
        if("vvm".equals(transportType)) {
            String vvmId = cursor.getString(indexOfProection(
                ALL_MSG_PROJECTION_VVM, "vvm_id"));
            intent = new Intent("com.htc.vvm.VoiceMailPlayActivity");
            intent.putExtra("extra_id", vvmId);
            startActivity(intent);
        } else {
            // "thread_id" resolves to index 1 in both projection arrays, so the shorter array
            // gives the right column.
            long threadId = cursor.getLong(indexOfProection(
                    ALL_MSG_PROJECTION, "thread_id"));
            Uri threadUri =
                    ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
            intent = new Intent(Intent.ACTION_VIEW, threadUri);
            startActivity(intent);
        }
    }

    /**
     * Creates the query handler and adapters once per activity. The list starts with a null cursor
     * until the first query completes.
     */
    private void prepareQueryParameters() {
        mQueryHandler = new ThreadListQueryHandler(getContentResolver());
        mAdapter = new MessagesAdapter(mAppContext);
        mWrapperAdapter = new InsertNewListAdapter(mAdapter);
        this.registerForContextMenu(this.getListView());
        setListAdapter(mWrapperAdapter);
    }

    /**
     * Builds a selection that matches messages whose address equals one of the contact's phone
     * numbers, or MMS whose address is one of the contact's emails. It then restricts the result
     * to incoming SMS/MMS types or voicemail, and starts the query. For one number N and one email
     * E, the result is "( ( PHONE_NUMBERS_EQUAL( address, 'N'  )   )   OR (address IN ('E')  AND
     * msg_type=0)) AND (sms_type=1 OR mms_type=130 OR mms_type=132  OR transport_type='vvm')". If
     * the contact has neither numbers nor emails, no query is started and the list keeps its
     * previous cursor.
     */
    private void startAsyncQuery() {
        boolean queryPhoneFlag = false;
        boolean queryMailFlag = false;
        synchronized (mCursorLock) {
            // Drops any query still in flight, so an older result cannot overwrite the newer one.
            mQueryHandler.cancelOperation(QUERY_TOKEN);
            // The HashSet removes entries that PhoneNumber considers equal, and empty numbers are
            // skipped, so each distinct number adds one condition.
            HashSet<ContactsUtils.PhoneNumber> phoneNumbers = new HashSet<ContactsUtils.PhoneNumber>();
            ArrayList<HtcContactInfo.ContactInfoEntry> numberList = mContactInfoBase.mNumberList;
            int size = numberList.size();
            for (int i = 0; i < size; i++) {
                String numberTemp = numberList.get(i).mData;
                if (TextUtils.isEmpty(numberTemp))
                    continue;
                phoneNumbers.add(new ContactsUtils.PhoneNumber(numberTemp));
            }
            // Emails are de-duplicated by exact string match only.
            HashSet<String> set = new HashSet<String>();
            ArrayList<HtcContactInfo.ContactInfoEntry> emailList = mContactInfoBase.mEmailList;
            size = emailList.size();
            for (int i = 0; i < size; i++)
            {
                String emailTemp = emailList.get(i).mData;
                if (TextUtils.isEmpty(emailTemp))
                    continue;
                set.add(emailTemp);
            }
            StringBuffer selectionPhone = new StringBuffer();
            int depth = 0;
            if (phoneNumbers.size() > 0)
            {
                queryPhoneFlag = true;
                Iterator<ContactsUtils.PhoneNumber> itr = phoneNumbers.iterator();
                while (itr.hasNext()) {
                    ContactsUtils.PhoneNumber r = itr.next();
                    // Each number is passed through sqlEscapeString, which quotes it and doubles
                    // any embedded quotes so it cannot break out of the literal.
                    // PHONE_NUMBERS_EQUAL is a SQL function on the provider side that compares the
                    // address column with the number.
                    selectionPhone.append("PHONE_NUMBERS_EQUAL").append("( address, ")
                            .append(DatabaseUtils.sqlEscapeString(r.toString())).append("  ) ");
                    depth++;
                    // only the first MAX_WHERE_OR_DEPTH numbers are joined with OR
                    if ((itr.hasNext()) && (depth < MAX_WHERE_OR_DEPTH)) {
                        selectionPhone.append("  OR  ");
                    }
                }
                selectionPhone.insert(0, " ( ");
                selectionPhone.append("  )  ");
            }
            StringBuffer selectionMail = new StringBuffer();
            if (set.size() > 0)
            {
                queryMailFlag = true;
                Iterator<String> itr = set.iterator();
                if (itr.hasNext()) {
                    // address IN (...)  AND msg_type=0
                    selectionMail.append("address IN (");
                    // Every email is followed by a comma, including the last one, so exactly one
                    // trailing comma is removed below.
                    for (;;) {
                        selectionMail.append(DatabaseUtils.sqlEscapeString(itr.next())).append(',');
                        if (!itr.hasNext()) {
                            break;
                        }
                    }
                    if (',' == selectionMail.charAt(selectionMail.length() - 1)) {
                        selectionMail.deleteCharAt(selectionMail.length() - 1);
                    }
                    // Email addresses are matched only for rows with msg_type=0, which bindView
                    // treats as MMS.
                    selectionMail.append(")  AND msg_type=0");
                    selectionMail.insert(0, "(")
                    .append(")");
                }
            }
            if ((queryPhoneFlag == true) || (queryMailFlag == true)) {
                StringBuilder selectionAll = new StringBuilder();

                if ((queryPhoneFlag == true)) {
                    selectionAll.append(selectionPhone);
                    if (queryMailFlag == true) {
                        selectionAll.append(" OR ");
                    }
                }
                if (queryMailFlag == true) {
                    selectionAll.append(selectionMail);
                }
                if (TextUtils.isEmpty(selectionAll)) {
                    selectionAll.append(" (sms_type=1 OR mms_type=130 OR mms_type=132 ");
                } else {
                    // The address conditions are wrapped in parentheses so their ORs do not bind
                    // with the AND that follows.
                    selectionAll.insert(0, "(").append(") AND (sms_type=1 OR mms_type=130 OR mms_type=132 ");
                }
                selectionAll.append(" OR transport_type='vvm')");
                final String selectionStr = selectionAll.toString();

                // Results come newest first. The cursor arrives in
                // ThreadListQueryHandler.onQueryComplete.
                mQueryHandler.startQuery(QUERY_TOKEN, null,
                                          Uri.parse("content://allmessages/allmessages"),
                                          ALL_MSG_PROJECTION_VVM, selectionStr, null, " date DESC");
            }
        }
    }

    /**
     * Three items are added, in the order save, send and edit. onPrepareOptionsMenu relies on this
     * order when it uses getItem(0) and getItem(1).
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(0, MENU_SAVE_TO_CONTACTS, 1, R.string.addContact_description)
                .setIcon(R.drawable.icon_menu_save_to_contacts);
        menu.add(0, MENU_SEND_MESSAGE, 2, R.string.menu_sendMessage).setIcon(
                com.htc.R.drawable.icon_menu_send);
        menu.add(0, MENU_EDIT, 3, R.string.menu_popup_editContact).setIcon(
                com.htc.R.drawable.icon_menu_edit);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Save-to-contacts is shown only for an unknown contact that has at least one non-null
        // number, and only when the contact's number type is not one PhoneUtils marks as special.
        MenuItem item = menu.getItem(0);
        if (mContactInfoBase.isUnknownType()) {
            item.setVisible(false);
            if (mContactInfoBase != null && mContactInfoBase.mNumberList != null) {
                for (int i = 0; i < mContactInfoBase.mNumberList.size(); ++i) {
                    final HtcContactInfo.ContactInfoEntry contactinfo = mContactInfoBase.mNumberList.get(i);
                    if (contactinfo.mData != null) {
                        if (!PhoneUtils.isSpecialType(mContactInfoBase.getNumberType())) {
                            item.setVisible(true);
                            break;
                        }
                    }
                }
            }
        } else {
            item.setVisible(false);
        }

        item = menu.getItem(1);
        // Send-message needs a number that canCompose accepts and that contains visible
        // characters.
        final String number = getNumber();
        if (canCompose(number) && TextUtils.isGraphic(number)) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }

        // Details menu items are hidden if the contact has only social network accounts
        boolean enabled = true;
        // Edit, and delete if present, are hidden when every account of the contact is a social
        // network account. findItem returns null for items that were not added, hence the null
        // checks.
        if (mContactInfoBase != null && mContactInfoBase.isAllSocialNetworkAccountTyupe()) {
            enabled = false;
        }
        item = menu.findItem(MENU_EDIT);
        if (item != null) {
            item.setVisible(enabled);
        }
        item = menu.findItem(MENU_DELETE);
        if (item != null) {
            item.setVisible(enabled);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SAVE_TO_CONTACTS: {
                // getAddToContactIntent may return null, in which case nothing is started.
                final Intent intent = ContactsUtility.getAddToContactIntent(getNumber());
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
            case MENU_SEND_MESSAGE: {
                final String number = getNumber();
                if (canCompose(number)) {
                    final Intent actionIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", number, null));
                    startActivity(actionIntent);
                }
                return true;
            }
            case MENU_EDIT: {
                final Intent intent = getEditIntent();
                startActivity(intent);
                return true;
            }
            case MENU_DELETE: {
                final HtcAlertDialog.Builder confirm = getDeleteConfirmDialog();
                if (confirm != null) {
                    confirm.show();
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfoIn) {
        HtcAdapterView.AdapterContextMenuInfo info;
        try {
            info = (HtcAdapterView.AdapterContextMenuInfo) menuInfoIn;
        } catch (final ClassCastException e) {
            Log.e(TAG, "bad menuInfoIn", e);
            return;
        }

    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        HtcAdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (HtcAdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (final ClassCastException e) {
            Log.e(TAG, "bad menuInfoIn", e);
            return false;
        }

        return super.onContextItemSelected(item);

    }

    /**
     * Linear search of the column-name array. It returns the index of the last match, or -1 when
     * the name is absent; for example, "read" gives 6 and "ptime" gives 10. The caller must use a
     * cursor whose columns follow the searched array.
     */
    private int indexOfProection(final String[] proection, final String data) {
        int result = -1;
        int index = 0;
        for (final String s : proection) {
            if (s.equals(data)) {
                result = index;
            }
            ++index;
        }
        return result;
    }

    /**
     * Builds the edit URI by hand from the contacts authority and the contact's row id, e.g. id 7
     * gives ".../contacts/7".
     */
    protected Intent getEditIntent() {
        final long contactId = mContactInfoBase.id;
        final Uri contactUri = Uri.parse(ContactsContract.AUTHORITY_URI + "/contacts/" + contactId);
        return new Intent(Intent.ACTION_EDIT, contactUri);
    }

    /**
     * The dialog is told whether the contact lives on the SIM. This activity is passed as both the
     * context and the delete listener, so beforeDelete and afterDelete are called back here.
     */
    private HtcAlertDialog.Builder getDeleteConfirmDialog() {
        return ContactsUtils.getDeleteConfirmDialog(this, getContentResolver(), mContactInfoBase.isSimType(), mUri,
                this, this);
    }

    @Override
    public void onTabControlPressed(final int tabIndex, final String tabTag) {
    }

    @Override
    public void onTabControlReleased(final int tabIndex, final String tabTag) {
    }

    @Override
    public void onTabSwitched(final int fromTab, final int toTab, final String fromTabTag, final String toTabTag) {
    }

    /**
     * Rejects a null or empty number and the literal values "-1", "-2" and "-3". Anything else is
     * accepted.
     */
    private boolean canCompose(final String number) {
        return TextUtils.isEmpty(number) ? false : (!"-1".equals(number) && !"-2".equals(number) && !"-3"
                .equals(number));
    }

    /**
     * Delivers results on the UI thread, where the cursor is handed to the adapter.
     */
    private final class ThreadListQueryHandler extends AsyncQueryHandler {
        public ThreadListQueryHandler(final ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            // A result that arrives while the activity is finishing is closed here instead of
            // being bound, so the cursor is not left open.
            if (ContactDetailMessageActivity.this.isFinishing()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } else {
                synchronized (mCursorLock) {
                    if (mCursor != null)
                        mCursor.close();
                    // changeCursor replaces the adapter's cursor, and mCursor is updated under the
                    // same lock startAsyncQuery uses.
                    mAdapter.changeCursor(cursor);
                    mCursor = cursor;
                }

            }
        }
    }

    /**
     * Binds each row either as a voicemail entry or as an SMS/MMS entry inside the same inflated
     * layout by toggling sub-views. It also provides the "send message" row for
     * InsertNewListAdapter.
     */
    private class MessagesAdapter extends ResourceCursorAdapter implements InsertNewListAdapterInterface {
        private LayoutInflater mInflater = getLayoutInflater();
        private int listItemPxSize;

        public MessagesAdapter(final Context context) {
            super(context, R.layout.list_item_message, null);
            // The fixed row height used for SMS/MMS rows. Voicemail rows switch to WRAP_CONTENT
            // instead.
            listItemPxSize = context.getResources().getDimensionPixelSize(R.dimen.list_item_height_1);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor c) {
            View list_item = view.findViewById(R.id.root);
            View normal_item = view.findViewById(R.id.smsmms);
            View vvm_item = view.findViewById(R.id.vvm);
            View vvm_urgent = view.findViewById(R.id.vvm_urgent);
            View vvm_private = view.findViewById(R.id.vvm_private);
            int msgTransportTypeIndex = c.getColumnIndexOrThrow("transport_type");
            String msgTransportType = c.getString(msgTransportTypeIndex);
            // A row is voicemail only when transport_type is exactly "vvm". Rows are recycled, so
            // both branches set the height and the visibility of both sub-views.
            if ("vvm".equals(msgTransportType)) {
                ViewGroup.LayoutParams lp = list_item.getLayoutParams();
                if(lp != null) {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                normal_item.setVisibility(View.GONE);
                vvm_item.setVisibility(View.VISIBLE);
                TextView vvmVoiceMail = (TextView)view.findViewById(R.id.vvm_voicemail);
                vvmVoiceMail.setText("Voicemail");
                int  index = c.getColumnIndexOrThrow("ptime");
                TextView vvmLength = (TextView)view.findViewById(R.id.vvm_length);
                // ptime is passed to formatElapsedTime as seconds, so 75 shows as "01:15".
                vvmLength.setText(
                        DateUtils.formatElapsedTime(c.getLong(index)));
                TextView dateView = (TextView) view.findViewById(R.id.vvm_date);

                int date_index = indexOfProection(ALL_MSG_PROJECTION_VVM, "date");
                final String relativeDayString = TimeUtils.getTimeOrRelativeDateStringUsingSystemFormat(
                        mAppContext, c.getLong(date_index), true);
                dateView.setText(relativeDayString);

                int readIndex = indexOfProection(ALL_MSG_PROJECTION, "read");
                int read = c.getInt(readIndex);
                ImageView unreadIndicator = (ImageView)view.findViewById(R.id.unreadImg);
                // A positive read value hides the unread dot; zero shows it. The urgent and
                // private icons follow their columns in the same way, with zero hiding the icon.
                if (read > 0) {
                    unreadIndicator.setVisibility(View.INVISIBLE);
                } else {
                    unreadIndicator.setVisibility(View.VISIBLE);
                }
                int urgentIndex = indexOfProection(ALL_MSG_PROJECTION_VVM, "is_urgent");
                int isUrgent = c.getInt(urgentIndex);
                if(isUrgent == 0){
                    vvm_urgent.setVisibility(View.INVISIBLE);
                }else{
                    vvm_urgent.setVisibility(View.VISIBLE);
                }
                int privateIndex = indexOfProection(ALL_MSG_PROJECTION_VVM, "is_private");
                int isPrivate = c.getInt(privateIndex);
                if(isPrivate == 0){
                    vvm_private.setVisibility(View.INVISIBLE);
                }else{
                    vvm_private.setVisibility(View.VISIBLE);
                }
            } else {
                ViewGroup.LayoutParams lp = list_item.getLayoutParams();
                if(lp != null) {
                    lp.height = listItemPxSize;
                }
                normal_item.setVisibility(View.VISIBLE);
                vvm_item.setVisibility(View.GONE);
                int msgtype_index = c.getColumnIndexOrThrow("msg_type");
                int msg_type = c.getInt(msgtype_index);
                // msg_type 1 binds as SMS and 0 binds as MMS. Any other value binds neither.
                if (msg_type == 1) {
                    bindSmsMessage(view, c);
                }else if (msg_type == 0){
                    bindMmsMessage(view, c);
                }
            }

            if (view != null) {
                // Each row view gets a MessageListItemCache tag the first time it is bound, and
                // later binds reuse it.
                MessageListItemCache cache = (MessageListItemCache) view.getTag();
                if (cache == null) {
                    cache = new MessageListItemCache();
                    view.setTag(cache);
                }
            }
        }

        /**
         * Fills an MMS row. The subject is stored encoded, so it is rebuilt from the raw bytes and
         * the charset in sub_cs before display. An empty subject clears the text, so a recycled
         * row shows no old subject.
         */
        private void bindMmsMessage(final View parent, final Cursor cursor) {
            int sub_index = indexOfProection(ALL_MSG_PROJECTION, "sub");
            int cs_index = indexOfProection(ALL_MSG_PROJECTION, "sub_cs");
            int date_index = indexOfProection(ALL_MSG_PROJECTION, "date");
            int readIndex = indexOfProection(ALL_MSG_PROJECTION, "read");
            ImageView unreadIndicator = (ImageView)parent.findViewById(R.id.unreadImg);

            String encodedSubject = cursor.getString(sub_index);
            TextView subjectView = (TextView) parent.findViewById(R.id.subject);
            TextView dateView = (TextView) parent.findViewById(R.id.date);
            TextView typeView = (TextView) parent.findViewById(R.id.type);
            String type = getString(R.string.mms_label);
            typeView.setText(type);

            if (!TextUtils.isEmpty(encodedSubject)) {
                final EncodedStringValue v = new EncodedStringValue(cursor.getInt(cs_index),
                        PduPersister.getBytes(encodedSubject));
                final String subject = v.getString();
                subjectView.setText(subject);

            } else {
                subjectView.setText(null);

            }

            final String relativeDayString = TimeUtils.getTimeOrRelativeDateStringUsingSystemFormat(
                    mAppContext, cursor.getLong(date_index), true);
            dateView.setText(relativeDayString);

            // Unread messages get a bold subject and the unread dot; read ones get the normal
            // typeface and no dot.
            int read = cursor.getInt(readIndex);
            if (read > 0) {
                unreadIndicator.setVisibility(View.INVISIBLE);
                subjectView.setTypeface(Typeface.DEFAULT);
            } else {
                unreadIndicator.setVisibility(View.VISIBLE);
                subjectView.setTypeface(Typeface.DEFAULT_BOLD);
            }

        }

        /**
         * Fills an SMS row. The "sub" column is shown as the row's text, with the same read/unread
         * styling as MMS rows.
         */
        private void bindSmsMessage(final View parent, final Cursor cursor) {
            int sub_index = indexOfProection(ALL_MSG_PROJECTION, "sub");
            int date_index = indexOfProection(ALL_MSG_PROJECTION, "date");
            int readIndex = indexOfProection(ALL_MSG_PROJECTION, "read");

            String sub = cursor.getString(sub_index);
            TextView subjectView = (TextView) parent.findViewById(R.id.subject);
            TextView dateView = (TextView) parent.findViewById(R.id.date);
            TextView typeView = (TextView) parent.findViewById(R.id.type);
            ImageView unreadIndicator = (ImageView) parent.findViewById(R.id.unreadImg);
            String type = getString(R.string.sms_label);

            typeView.setText(type);
            
            String body = cursor.getString(sub_index);
            subjectView.setText(body);

            final String relativeDayString = TimeUtils.getTimeOrRelativeDateStringUsingSystemFormat(
                    mAppContext, cursor.getLong(date_index), true);
            dateView.setText(relativeDayString);
            
            int read = cursor.getInt(readIndex);
            if (read > 0) {
                subjectView.setTypeface(Typeface.DEFAULT);
                unreadIndicator.setVisibility(View.INVISIBLE);
            } else {
                subjectView.setTypeface(Typeface.DEFAULT_BOLD);
                unreadIndicator.setVisibility(View.VISIBLE);
            }

        }

        // InsertNewListAdapterInterface *********** START ************//

        @Override
        public View getInsertView(final View convertView, final ViewGroup parent) {
            // The add-new layout is inflated and labelled only when there is no view to reuse. A
            // reused view keeps the label it already has.
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(com.htc.R.layout.htc_list_item_add_new, parent, false);
                final TextView textView = (TextView) view.findViewById(com.htc.R.id.txt_1x1);
                textView.setText(R.string.menu_sendMessage);
            }
            return view;
        }

        @Override
        public boolean onInsertViewLongClick(final View v) {
            return false;
        }

        @Override
        public void onInsertViewClick(final View v) {
            // With more than one number the user picks one from a dialog. removeDialog forces
            // onCreateDialog to rebuild it, so the list reflects the current numbers instead of a
            // cached dialog.
            if (mContactInfoBase.mNumberList.size() > 1) {
                removeDialog(DIALOG_PICK_PHONE);
                showDialog(DIALOG_PICK_PHONE);
            } else {
                // With zero or one number, the default number is used. If canCompose rejects it,
                // the composer opens with an empty recipient instead.
                final String number = getNumber();
                if (canCompose(number)) {
                    final Intent actionIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", number, null));
                    actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(actionIntent);
                } else {
                    final Intent actionIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", "", null));
                    actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(actionIntent);
                }
            }
        }

        @Override
        public boolean onInsertViewTouch(final View v, final MotionEvent mv) {
            return false;
        }

        // InsertNewListAdapterInterface *********** END ************//
    }

    @Override
    public void afterDelete(final int deleteCount) {
    }

    /**
     * Called by the delete dialog and also from onDestroy. Either way it destroys the shared
     * contact info.
     */
    @Override
    public void beforeDelete() {
        mContactInfoBase.destroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog d = null;
        // Lists every entry of the number list in order, as its raw data string. The same array
        // goes to the listener, so index "which" maps back to the number that was shown.
        if (DIALOG_PICK_PHONE == id) {
            final int size = mContactInfoBase.mNumberList.size();
            final String[] labelArray = new String[size];
            final ArrayList<HtcContactInfo.ContactInfoEntry> entries = mContactInfoBase.mNumberList;
            for (int i = 0; i < size; i++) {
                labelArray[i] = entries.get(i).mData;
            }
            final HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
            builder.setItems(labelArray, new AddressClickListener(labelArray));
            builder.setTitle(R.string.phoneNumber);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            d = builder.create();
        }
        return d;
    }

    /**
     * Starts an SMS to the number the user tapped, or an empty SMS when canCompose rejects it.
     */
    private final class AddressClickListener implements DialogInterface.OnClickListener {
        private String[] mArray;

        public AddressClickListener(final String[] array) {
            mArray = array;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {

            final String addr = mArray[which];
            if (canCompose(addr)) {
                final Intent actionIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", addr, null));
                actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(actionIntent);
            } else {
                final Intent actionIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", "", null));
                actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(actionIntent);
            }

        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
    }

    /**
     * Row tag attached in bindView. It is built with both constructor flags false.
     */
    protected static final class MessageListItemCache extends HtcListItemSeparableType {
        public MessageListItemCache() {
            super(false, false);
        }
    }
}
