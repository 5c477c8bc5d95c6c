/*
 * Shows the e-mails a contact has received from any of their addresses, as one tab inside a
 * contact-detail tab activity, and lets the user open, reply to, forward, delete or mark each
 * message, or start a new one. The contact info comes from the parent tab activity. Its list of
 * addresses becomes an SQL IN clause, and QueryHandler runs that clause against the mail provider
 * in the background. The resulting cursor feeds MailListAdapter, which is wrapped by an
 * InsertNewListAdapter that adds a "new e-mail" row. A mail ContentObserver and a contact-info
 * notification Handler mark the list dirty or rebuild it, and onResume catches up on anything that
 * changed while the tab was in the background.
 */
package com.android.htccontacts;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.Constants;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.TimeUtils;
import com.android.htccontacts.widget.TabObserver;
import com.htc.util.mail.MailUtils;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.InsertNewListAdapter;
import com.htc.widget.InsertNewListAdapterInterface;

import java.util.ArrayList;

/**
 * Displays a list of e-mails.
 */
public class ContactDetailMailActivity extends BaseListActivity implements TabObserver, ContactsUtils.DeleteListener {

    private static final String TAG = "ContactDetailMailActivity";

    /**
     * Single token for every mail query, so startQuery can cancel a pending query before it issues
     * a new one.
     */
    protected static final int QUERY_TOKEN = 0;     // Query Token

    /**
     * Debounce delay in milliseconds: a burst of mail changes inside 100 ms collapses into one
     * rebuild, because each change removes the pending refresh before posting a new one.
     */
    private static int nDelayRefreshMail = 100;


    /**
     * Cursor-backed adapter for the mail rows; it stays null until the first query completes, and
     * the null checks in the do* methods guard against that.
     */
    protected MailListAdapter mCursorAdapter;
    /**
     * Wraps mCursorAdapter and adds the insert row, so list positions and getItem here count that
     * extra row; getItem returns a Cursor only for mail rows.
     */
    protected InsertNewListAdapter mWrapperAdapter;

    protected Uri mUri;
    protected long mPersonId;

    protected Cursor mCursor;
    protected ContentResolver mResolver;

    protected QueryHandler mQueryHandler;
    /**
     * Where clause of the latest query, built by buildQueryString; it is also passed to the mail
     * viewer so the viewer can page through the same set of messages.
     */
    protected String mWhereClause;

    /**
     * Column aliases give every column a plain name, such as _date for _internaldate, so
     * updateIndex can find it by name and the "_date DESC" sort can use it. Position 3 is
     * _subject, which onCreateContextMenu reads directly by index.
     */
    private static final String[] PROJECTIONS = new String[] {
        "messages._id AS _id",
        "messages._from AS _from",
        "messages._fromEmail AS _fromEmail",
        "messages._subject AS _subject",
        "messages._internaldate AS _date",
        "messages._read AS _read",
        "messages._flags AS _flags",
        "messages._account AS _account",
        "accounts._provider AS _provider",
        "messages._mailboxId AS _mailboxId",
        "messages._subjtype AS _subjtype",
        "messages._group AS _group"
    };

    /**
     * Host tab activity; mContactInfo and mUri are copied from its mInfo, so this tab must be
     * hosted by ContactDetailTabActivity to have any data.
     */
    private ContactDetailTabActivity mParent;
    private HtcContactInfo mContactInfo;
    private TextView mEmptyTextView;

    /**
     * Clears and rebuilds the where clause, then queries again; posted by the mail observer after
     * the debounce delay.
     */
    private Runnable mrRefreshMail;
    private ContentObserver mContentObserverMail;
    /**
     * Guards against registering mContentObserverMail twice and tells onDestroy whether it must
     * unregister it.
     */
    private boolean mbContentObserverMailRegistered;

    private int mEmailAddrCount;
    private boolean mShowAddEmail;
    private boolean mShowSendEmail;
    private EditText mAddEditText;
    /**
     * Has the value 1, the same as CONTACT_INFO_CHANGED_MESSAGE, which is the code registered with
     * the contact info, so contact-info notifications reach this case in mhandler.
     */
    private static final int CONTACTS_CHANGED_MESSAGE = 1;
    private static final int CONTACT_INFO_CHANGED_MESSAGE = 1;
    /**
     * Dialog ids for showDialog; only DIALOG_PICK_EMAIL is built in onCreateDialog.
     */
    private static final int DIALOG_ADD_EMAIL = 5000;
    private static final int DIALOG_PICK_EMAIL = DIALOG_ADD_EMAIL + 1;
    // menu item
    private static final int MENU_SEND_EMAIL = Menu.FIRST;
    private static final int MENU_SYNC_EMAIL = Menu.FIRST + 1;
    private static final int MENU_EDIT = Menu.FIRST + 3;
    private static final int MENU_DELETE = Menu.FIRST + 4;

    // context menu
    private static final int MENU_OEPN = MENU_DELETE + 1;
    private static final int MENU_SEE_CONVERSATION = MENU_DELETE + 2;
    private static final int MENU_MOVE_TO = MENU_DELETE + 3;
    private static final int MENU_MARK_UNREAD = MENU_DELETE + 4;
    private static final int MENU_FLAG_THIS_MESSAGE = MENU_DELETE + 5;
    private static final int MENU_REPLY = MENU_DELETE + 6;
    private static final int MENU_REPLY_ALL = MENU_DELETE + 7;
    private static final int MENU_FORWARD = MENU_DELETE + 8;
    private static final int MENU_MARK_READ = MENU_DELETE + 9;
    private static final int MENU_CLEAN_FLAG = MENU_DELETE + 10;

    /**
     * Receives contact-info change notifications. The contact is marked dirty first, so if the tab
     * is in the background onResume does the rebuild later.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONTACTS_CHANGED_MESSAGE:
                    mIsContactDirty = true;
                    if (mIsForegroundActivity) {
                        // The notification carries an AsyncResult whose result string names the
                        // stage that finished loading; other payloads leave the dirty flag set.
                        AsyncResult result = (AsyncResult) msg.obj;
                        if (result != null && result.result instanceof String)
                        {
                            if ("ENTITY_QUERY_COMPLETED".equals(result.result) ||
                                "CONTACT_INFO_COMPLETED".equals(result.result)
                                )
                            {
                                // Entity or contact-info completion can change the e-mail
                                // addresses, so the title, the link and the mail query are all
                                // refreshed.
                                ContactsUtils.updateContactCardTitle(ContactDetailMailActivity.this, mContactInfo, getString(R.string.emailLabel));
                                ContactsUtils.updateContactCardLink(ContactDetailMailActivity.this, mContactInfo);
                                rebuildEntries();
                            }
                            // The parent may have replaced its info object, so the local
                            // references are re-read from it.
                            if ("CONTACT_INFO_COMPLETED".equals(result.result))
                            {
                                if (mParent != null)
                                {
                                    mContactInfo = (HtcContactInfo) mParent.mInfo;
                                    mUri = mContactInfo.mContactUri;
                                }
                            }

                            // A suggestion result only affects the link area, so the mail list is
                            // not requeried.
                            if ("SUGGESTION_COMPLETED".equals(result.result))
                            {
                                ContactsUtils.updateContactCardLink(ContactDetailMailActivity.this, mContactInfo);
                            }

                            // Reached only when the payload was a String in the foreground, so any
                            // other path leaves mIsContactDirty true for onResume.
                            mIsContactDirty = false;
                        }
                    }
                    break;
                default:
            }
        }
    };

    /**
     * Both dirty flags start true, so the first display of the tab always builds the list and the
     * contact card.
     */
    public boolean mIsContactDirty = true;
    public boolean mIsMailDirty = true;

    @Override
    public void onCreate(Bundle icicle) {
        // The layout must be set before findViewById is used for the empty-text view.
        super.onCreate(icicle);
        setContentView(R.layout.common_contact_detail_list);

        mParent = (ContactDetailTabActivity) this.getParent();

        mResolver = getContentResolver();

        mQueryHandler = new QueryHandler(mResolver);

        mEmptyTextView = (TextView) findViewById(R.id.emptyText);
        mEmptyTextView.setText(R.string.email_no_emial);

        if (mParent != null) {
            mContactInfo = (HtcContactInfo) mParent.mInfo;
            mUri = mContactInfo.mContactUri;
        }

        mrRefreshMail = new Runnable()
        {
            @Override
            public void run()
            {
                Log.v(TAG, "mrRefreshMail");
                mWhereClause = null;
                rebuildEntries();
            }
        };

        // The observer's Handler is created on the UI thread, so onChange and the posted refresh
        // run there as well.
        mContentObserverMail = new ContentObserver(new Handler())
        {
            @Override
            public void onChange(boolean selfChange)
            {
                // A visible tab refreshes after the debounce delay; a hidden tab only sets
                // mIsMailDirty, which onResume checks.
                if (mIsForegroundActivity)
                {
                    Log.i(TAG, "MailObserver - People.ContactDetailMailActivity detects onChange and triggers refresh immediately");
                    mhandler.removeCallbacks(mrRefreshMail);
                    mhandler.postDelayed(mrRefreshMail, nDelayRefreshMail);
                }
                else
                {
                    Log.i(TAG, "MailObserver - People.ContactDetailMailActivity detects onChange and queue the refresh till the next content display");
                    mIsMailDirty = true;
                }
            }
        };
        mbContentObserverMailRegistered = false;

        if (mbContentObserverMailRegistered == false)
        {
            Log.d(TAG, "doRefreshMail mResolver.registerContentObserver");
            // notifyForDescendants is true, so changes to any Uri below MAIL_CONTENT_URI trigger
            // the observer.
            mResolver.registerContentObserver(Constants.MAIL_CONTENT_URI, true, mContentObserverMail);
            mbContentObserverMailRegistered = true;
        }

        mWhereClause = null;

        // The list is built only once the parent reports the contact info as loaded; otherwise the
        // dirty flags stay true and the build waits for a notification or onResume.
        if (mParent != null && mParent.isContactInfoLoaded() == true) {
            rebuildEntries();
            if (mIsContactDirty)
            {
                ContactsUtils.updateContactCardTitle(this, mContactInfo, getString(R.string.emailLabel));
                ContactsUtils.updateContactCardLink(this, mContactInfo);
            }
            mIsMailDirty = false;
            mIsContactDirty = false;
        }

        // Registration uses CONTACT_INFO_CHANGED_MESSAGE, which equals the
        // CONTACTS_CHANGED_MESSAGE case that mhandler handles.
        mContactInfo.registerForChangedNotification(mhandler, CONTACT_INFO_CHANGED_MESSAGE, null);

        registerForContextMenu(getListView());
}

    @Override
    protected void onResume() {

        super.onResume();

        // The parent may have swapped its info object while this tab was hidden, so the references
        // are refreshed before the dirty check.
        if (mParent != null) {
            mContactInfo = (HtcContactInfo) mParent.mInfo;
            mUri = mContactInfo.mContactUri;
        }

        // Requeries only when something changed since the last build, which avoids a query on
        // every tab switch.
        if (mParent != null && mParent.isContactInfoLoaded() == true && (mIsContactDirty == true || mIsMailDirty == true)) {
            rebuildEntries();
            if (mIsContactDirty)
            {
                ContactsUtils.updateContactCardTitle(this, mContactInfo, getString(R.string.emailLabel));
                ContactsUtils.updateContactCardLink(this, mContactInfo);
            }
            mIsContactDirty = false;
            mIsMailDirty = false;
        }

    }

    @Override
    public void handleStuffAfterOnResume() {

        registerForContextMenu(getListView());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Cleanup order: the cursor and adapter are released, the observer is unregistered, and only
     * then is the contact info unregistered and destroyed through beforeDelete.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        if (mWrapperAdapter != null) {
            mWrapperAdapter.close();
        }

        unregisterForContextMenu(getListView());

        if (mbContentObserverMailRegistered == true)
        {
            Log.d(TAG, "doRefreshMail mResolver.unregisterContentObserver");
            mResolver.unregisterContentObserver(mContentObserverMail);
            mbContentObserverMailRegistered = false;
        }

        if (mContactInfo != null) {
            mContactInfo.unregisterForChangedNotification(mhandler);
            beforeDelete();
            mContactInfo = null;
            mParent = null;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped here and never reach super.onActivityResult.
        if (resultCode == RESULT_OK) {
            // For request code 753, when either boolean extra read below is set and the result has
            // a data Uri, the contact info is pointed at that Uri with forceContactChange.
            if (753 == requestCode) {
                Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT");
                boolean bPureFlickr = data.getBooleanExtra("pure_flickr", false);
                Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT bPureFlickr: " + bPureFlickr);
                boolean bShouldRollBack = data.getBooleanExtra("rollback_contact", false);
                Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT bShouldRollBack: " + bShouldRollBack);

                if (true == bPureFlickr || true == bShouldRollBack) {
                    Uri uriFixed = data.getData();

                    if (uriFixed != null) {
                        Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT change uriFixed: " + uriFixed);
                        mContactInfo.forceContactChange(uriFixed);
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(Menu.NONE, MENU_SEND_EMAIL, Menu.NONE, R.string.PeopleEmailNewEmailLabel).setIcon(
                com.htc.R.drawable.icon_menu_send);
        menu.add(Menu.NONE, MENU_SYNC_EMAIL, Menu.NONE, R.string.MenuUpdateNow).setIcon(
                com.htc.R.drawable.icon_menu_sync);
        menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.menu_popup_editContact).setIcon(
                com.htc.R.drawable.icon_menu_edit);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sending and syncing need at least one e-mail address, so both items are hidden when the
        // contact has none.
        if (mContactInfo.mEmailList.size() == 0) {
            menu.findItem(MENU_SEND_EMAIL).setVisible(false);
            menu.findItem(MENU_SYNC_EMAIL).setVisible(false);
        } else {
            menu.findItem(MENU_SEND_EMAIL).setVisible(true);
            menu.findItem(MENU_SYNC_EMAIL).setVisible(true);
        }
        // Edit is shown unless every account of the contact is of a social-network type, as
        // reported by the contact info.
        boolean isShowEdit = (null == mContactInfo || !mContactInfo.isAllSocialNetworkAccountTyupe());
        menu.findItem(MENU_EDIT).setVisible(isShowEdit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case MENU_SEND_EMAIL: {
                doSendEmail();
                handled = true;
                break;
            }
            case MENU_SYNC_EMAIL: {
                doRefreshMail();
                handled = true;
                break;
            }
            case MENU_EDIT: {
                Intent editContactIntent = getEditIntent();
                startActivity(editContactIntent);
                handled = true;
                break;
            }
            // MENU_DELETE is not added by onCreateOptionsMenu, so this case runs only if the id
            // arrives from elsewhere. It shows the contact-delete confirmation and hands the
            // dialog to manageDialog.
            case MENU_DELETE: {
                HtcAlertDialog.Builder confirmDeleteDialog = ContactDetailMailActivity.this.getDeleteConfirmDialog();
                if (confirmDeleteDialog != null)
                {
                    Dialog dlgConfirmDeleteDialog = confirmDeleteDialog.show();
                    this.manageDialog(dlgConfirmDeleteDialog);
                }
                handled = true;
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        // The menu info must come from HtcAdapterView; any other type logs an error and builds no
        // menu.
        HtcAdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (HtcAdapterView.AdapterContextMenuInfo) menuInfoIn;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfoIn", e);
            return;
        }
        // Only mail rows are Cursors, so long-pressing the insert row shows no context menu.
        Object o = getListAdapter().getItem(menuInfo.position);
        if (o instanceof Cursor) {
            Cursor cursor = (Cursor) o;
            // Column 3 of PROJECTIONS is _subject, which becomes the header; an empty subject
            // shows the "unknown" string instead.
            String subject = cursor.getString(3);
            if (!TextUtils.isEmpty(subject)) {
                menu.setHeaderTitle(subject);
            } else {
                menu.setHeaderTitle(R.string.unknown);
            }
            {
                menu.add(0, MENU_OEPN, 0, getString(R.string.open_mail));
                menu.add(0, MENU_SEE_CONVERSATION, 0, getString(R.string.see_conversation));
                menu.add(0, MENU_DELETE, 0, getString(R.string.delete_mail));
                // Exactly one of mark-unread or mark-read is offered, based on the row's _read
                // value. Flag, clear-flag and move-to entries are not added to this menu.
                if (true == isRead(menuInfo.position)) {
                    menu.add(0, MENU_MARK_UNREAD, 0, getString(R.string.mark_unread));
                } else {
                    menu.add(0, MENU_MARK_READ, 0, getString(R.string.mark_read));
                }
                menu.add(0, MENU_REPLY, 0, getString(R.string.reply_mail));
                menu.add(0, MENU_REPLY_ALL, 0, getString(R.string.reply_mail_all));
                menu.add(0, MENU_FORWARD, 0, getString(R.string.forward_mail));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Every item id, including unknown ones, reports the event as handled once the menu info
        // has been cast.
        boolean handled = true;
        if (menuItem == null) {
            return false;
        }

        HtcAdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (HtcAdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return false;
        }

        // cursor stays null for the insert row or before the adapter exists, and each do* method
        // below except doOpenEmail does nothing for a null cursor.
        Object item = mWrapperAdapter.getItem(menuInfo.position);
        Cursor cursor = null;
        if (item != null && item instanceof Cursor && mCursorAdapter != null) {

            cursor = (Cursor) item;
        }
        switch (menuItem.getItemId()) {
            case MENU_OEPN:
                // Opening works by position rather than by cursor, so doOpenEmail can also handle
                // the insert row.
                doOpenEmail(menuInfo.targetView, menuInfo.position);
                break;
            case MENU_REPLY_ALL:
                doReplyAll(cursor);
                break;
            case MENU_REPLY:
                doReply(cursor);
                break;
            case MENU_FORWARD:
                doForward(cursor);
                break;
            case MENU_DELETE:
                doDeleteEmail(cursor);
                break;
            case MENU_MARK_READ:
                doMarkEmail(cursor, true);
                break;
            case MENU_MARK_UNREAD:
                doMarkEmail(cursor, false);
                break;
            case MENU_SEE_CONVERSATION:
                doSeeConversation(cursor);
                break;
            case MENU_FLAG_THIS_MESSAGE:
                doFlagMessage(cursor, true);
                break;
            case MENU_CLEAN_FLAG:
                doFlagMessage(cursor, false);
                break;
            case MENU_MOVE_TO:
                doMoveTo(cursor);
                break;

            default:
                break;
        }
        return handled;
    }

    @Override
    public void onListItemClick(HtcListView l, View v, int position, long id) {
        doOpenEmail(v, position);
    }

    /**
     * Recomputes whether the insert row is shown and then requeries. With mShowAddEmail false and
     * mShowSendEmail true, the insert row is always enabled here. When the adapter does not exist
     * yet, setAdapter applies the same flags on creation.
     */
    private void rebuildEntries() {
        mEmailAddrCount = mContactInfo.mEmailList.size();
        mShowAddEmail = false;
        mShowSendEmail = true;
        if (mWrapperAdapter != null) {
            if (mShowAddEmail || mShowSendEmail) {
                mWrapperAdapter.setInsertViewShow(true);
            } else {
                mWrapperAdapter.setInsertViewShow(false);
            }
        }
        buildQueryString();
        startQuery();
    }

    protected void buildQueryString() {
        StringBuilder where = new StringBuilder();
        where.append(" _fromEmail in (");
        for (HtcContactInfo.ContactInfoEntry entry : mContactInfo.mEmailList) {
            where.append(DatabaseUtils.sqlEscapeString(entry.mData));
            where.append(",");
        }
        // The loop leaves a trailing comma after the last address; it is removed before the
        // closing parenthesis. An empty list has no comma, so this step is skipped for it.
        if (where.charAt(where.length() - 1) == ',') {
            where.deleteCharAt(where.length() - 1);
        }
        where.append(")");
        mWhereClause = where.toString();
    }

    /**
     * Reads _read for the row at a wrapper-adapter position; positions that are not mail rows
     * report false.
     */
    public boolean isRead(int position) {
        Object item = mWrapperAdapter.getItem(position);
        int read = 0;
        if (item instanceof Cursor && mCursorAdapter != null) {
            read = mCursorAdapter.getRead((Cursor) item);
        }
        return (read > 0);
    }

    protected boolean isFlag(int position) {
        Object item = mWrapperAdapter.getItem(position);
        int flag = 0;
        if (item instanceof Cursor && mCursorAdapter != null) {
            flag = mCursorAdapter.getFlag((Cursor) item);
        }
        return (flag > 0);
    }

    /**
     * Mail rows open in the mail viewer. For the insert row, a click is performed on the row
     * itself when it is clickable, otherwise on its button_1x1 child when that child exists and is
     * clickable.
     */
    protected void doOpenEmail(View v, int position) {
        Object item = mWrapperAdapter.getItem(position);
        if (item instanceof Cursor) {
            doOpenEmailAtCursor((Cursor) item);
        } else if (v.isClickable()) {
            v.performClick();
        } else if (v.findViewById(com.htc.R.id.button_1x1) != null) {
            View subviewToClick = v.findViewById(com.htc.R.id.button_1x1);
            if (subviewToClick.isClickable()) {
                subviewToClick.performClick();
            }
        }
    }

    protected void doDeleteEmail(Cursor cursor) {
        if (cursor != null && mCursorAdapter != null) {
            mCursorAdapter.deleteMail(cursor);
        }
    }

    protected void doSeeConversation(Cursor cursor) {
        if (mCursorAdapter != null && cursor != null) {
            Intent conversation = mCursorAdapter.getSeeConversationIntent(cursor);
            if (conversation != null) {
                startActivity(conversation);
            }
        }
    }

    protected void doFlagMessage(Cursor cursor, boolean isFlag) {
        if (mCursorAdapter != null && cursor != null) {
            if (isFlag){
                mCursorAdapter.flagThisMessage(cursor);
            }else {
                mCursorAdapter.cleanFlag(cursor);
            }
        }
    }

    protected void doMarkEmail(Cursor cursor, boolean isRead) {
        if (mCursorAdapter != null && cursor != null) {
            if (isRead) {
                mCursorAdapter.markRead(cursor);
            } else {
                mCursorAdapter.markUnread(cursor);
            }
        }
    }

    protected void doMoveTo(Cursor cursor) {

    }

    protected void doReply(Cursor cursor) {
        if (mCursorAdapter != null && cursor != null) {
            Intent replyIntent = mCursorAdapter.getReplyIntent(cursor);
            if (replyIntent != null) {
                startActivity(replyIntent);
            }
        }
    }

    protected void doReplyAll(Cursor cursor) {
        if (mCursorAdapter != null && cursor != null) {
            Intent replyAll = mCursorAdapter.getReplyAllIntent(cursor);
            if (replyAll != null) {
                startActivity(replyAll);
            }
        }
    }

    protected void doForward(Cursor cursor) {
        if (mCursorAdapter != null && cursor != null) {
            Intent forward = mCursorAdapter.getForwardIntent(cursor);
            if (forward != null) {
                startActivity(forward);
            }
        }
    }

    /**
     * Compares the row's _provider text with the localized Exchange label, so the match depends on
     * the provider storing that same string.
     */
    protected boolean IsExchangeAccount(int position) {
        Object item = mWrapperAdapter.getItem(position);
        String exchange = getString(R.string.contact_type_exchange);
        String provider = mCursorAdapter.getProvider((Cursor) item);

        return provider.equals(exchange);
    }

    /**
     * Chooses by the number of addresses: more than one shows the picker dialog, one composes
     * directly to it, and none opens an empty mailto: compose screen.
     */
    protected void doSendEmail() {
        int itemNumber;
        Intent intent;

        try{
            itemNumber = mContactInfo.mEmailList.size();
            if (itemNumber > 1) {
                showDialog(DIALOG_PICK_EMAIL);
            }	else if (itemNumber == 1) {
                HtcContactInfo.ContactInfoEntry infoEntry =  mContactInfo.mEmailList.get(0);
                // A display name is combined with the address by
                // MailUtils.getWellFormedEmailAddress; without one, the bare address follows
                // "mailto:".
                String displayName = (mContactInfo.sDisplayName == null) ? "" : mContactInfo.sDisplayName;

                if (!TextUtils.isEmpty(displayName)) {
                    displayName = "mailto:" + MailUtils.getWellFormedEmailAddress(displayName, infoEntry.mData);
                } else {
                    //No display name, just put the raw email address.
                    displayName = "mailto:" + infoEntry.mData;
                }

                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(displayName));
                startActivity(intent);
            } else {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                startActivity(intent);
            }

        }catch (IllegalArgumentException ex){
            Log.e(TAG, "doSendEmail - Database column not found: " + ex.toString(), ex);
        }
    }

    /**
     * Only DIALOG_PICK_EMAIL is built; any other id returns null. Activity-managed dialogs are
     * created once per id and then reused, so the picker lists the addresses present when it is
     * first shown, and onPrepareDialog does not change it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case DIALOG_PICK_EMAIL:{
                int count = mContactInfo.mEmailList.size();
                String[] itemArray = new String[count];
                ArrayList<HtcContactInfo.ContactInfoEntry> emailList = mContactInfo.mEmailList;
                HtcContactInfo.ContactInfoEntry entry;
                for (int i = 0; i < count; i++) {
                    entry = emailList.get(i);
                    itemArray[i] = entry.mData;
                }
                HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
                // AddressClickListener keeps the same array the dialog displays, so the index it
                // receives maps straight to the address that was tapped.
                builder.setItems(itemArray, new AddressClickListener(itemArray));
                builder.setTitle(R.string.DialogSelectEmailLabel);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                dlg = builder.create();
                return dlg;
            }

        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
    }


    protected void doAddEmail() {
        showDialog(DIALOG_ADD_EMAIL);
    }

    /**
     * The cursor must already be positioned on the chosen row, as the list adapter's getItem
     * leaves it, because the adapter reads the message ids from the current row.
     */
    public void doOpenEmailAtCursor(Cursor cursor) {
        Intent openMail = null;
        if (mCursorAdapter != null) {
            openMail = mCursorAdapter.getOpenMailIntent(cursor);
            if (openMail != null) {
                startActivity(openMail);
            }
        }
    }

    /**
     * Asks the mail service to sync by sending a SYNC intent for a mail accounts Uri through
     * startService; the list updates later through the mail observer.
     */
    protected void doRefreshMail()
    {
        Log.d(TAG, "doRefreshMail");
        Intent intent = new Intent("android.intent.action.SYNC", Uri
                .parse("content://mail/accounts/" + Long.MAX_VALUE));
        startService(intent);
    }

    @Override
    public void onTabControlPressed(int tabIndex, String tag) {
    }

    @Override
    public void onTabControlReleased(int tabIndex, String tag) {
    }

    @Override
    public void onTabSwitched(int fromTab, int toTab, String fromTag, String toTag) {
    }

    /**
     * Cancelling first means only the latest clause's result reaches onQueryComplete. Messages are
     * sorted newest first by the _date alias.
     */
    protected void startQuery() {
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mQueryHandler.startQuery(QUERY_TOKEN, null, Constants.MAIL_CONTENT_URI, PROJECTIONS,
                mWhereClause, null, "_date DESC");
    }

    /**
     * The first result creates both adapters and installs the wrapper. Later results swap the
     * cursor in place; CursorAdapter.changeCursor closes the previous cursor.
     */
    protected void setAdapter(Cursor cursor) {

        if (mCursorAdapter == null) {
            mCursorAdapter = new MailListAdapter(mAppContext, R.layout.htc_contact_message_item, cursor);
            mWrapperAdapter = new InsertNewListAdapter(mCursorAdapter, (mShowAddEmail || mShowSendEmail));
            setListAdapter(mWrapperAdapter);
        } else {
            mCursorAdapter.changeCursor(mCursor);
        }

    }

    /**
     * Sends to the address at the tapped index, falling back to the first address if the lookup
     * throws. It uses the bare address without the display name.
     */
    protected final class EmailAddressPickedListener implements DialogInterface.OnClickListener {

        public EmailAddressPickedListener() {
            super();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            HtcContactInfo.ContactInfoEntry entry;
            try {
                entry = mContactInfo.mEmailList.get(which);
                Log.d(TAG, entry.mData);
            } catch (Exception e) {
                entry = mContactInfo.mEmailList.get(0);
                Log.e(TAG, e.toString(), e);
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + entry.mData));
            startActivity(intent);
        }
    }

    /**
     * Unlike the direct send in doSendEmail, the address comes from the array captured when the
     * dialog was built, not from the current contact info.
     */
    private final class AddressClickListener implements DialogInterface.OnClickListener {

        private String[] mArray;

        public AddressClickListener(String[] array) {
            mArray = array;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String item = mArray[which];

            String displayName = (mContactInfo.sDisplayName == null) ? "" : mContactInfo.sDisplayName;

            if (!TextUtils.isEmpty(displayName)) {
                displayName = "mailto:" + MailUtils.getWellFormedEmailAddress(displayName, item);
            } else {
                //No display name, just put the raw email address.
                displayName = "mailto:" + item;
            }

            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(displayName));
            startActivity(intent);
        }
    }

    /**
     * View holder stored as each row's tag by newView, so bindView avoids repeated findViewById
     * calls.
     */
    protected static final class MailListItemCache {
        public TextView mSubjectView;
        public TextView mProviderView;
        public TextView mDateView;
        public ImageView mUnreadIndicatorView;
    }

    protected class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * The result arrives on the thread that created the handler. If the activity is finishing,
         * the cursor is closed here because no adapter will take ownership of it.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (ContactDetailMailActivity.this == null || isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            mCursor = cursor;
            // A null cursor leaves the current list as it is.
            if (cursor != null) {
                Log.i("d", "queryComplete: " + cursor.getCount());

                setAdapter(cursor);
            }
        }
    }

    /**
     * Binds mail rows and supplies the insert row through InsertNewListAdapterInterface. Every
     * accessor reads through column indexes resolved by name in updateIndex, and each cursor
     * argument must already be positioned on the target row.
     */
    private class MailListAdapter extends ResourceCursorAdapter implements
            InsertNewListAdapterInterface {
        private LayoutInflater mInflater;
        private int mIdIdx;
        private int mFromIdx;
        private int mFromEmailIdx;
        private int mSubjectIdx;
        private int mDateIdx;
        private int mReadIdx;
        private int mFlagsIdx;
        private int mAccountIdx;
        private int mProviderIdx;
        private int mMailBoxIdx;
        private int mGroupIdx;
        private int mSubjTypeIdx;

        public MailListAdapter(Context context, int layout, Cursor cursor) {
            super(context, layout, cursor);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            updateIndex(cursor);
        }

        public Intent getOpenMailIntent(Cursor cursor) {
            Intent openMail = null;
            long sId = cursor.getLong(mIdIdx);
            // _account is read with getInt and widened to long, so ids beyond the int range would
            // not survive this read.
            long accountId = cursor.getInt(mAccountIdx);
            long mailBoxId = cursor.getLong(mMailBoxIdx);
            Uri uri = Uri.parse("content://mail/messages/" + sId);

            openMail = new Intent(Intent.ACTION_VIEW, uri);
            openMail.putExtra("isExchangeSvr", false);

            openMail.putExtra("accountID", accountId);
            openMail.putExtra("messageIdsUriStr", "content://mail/peopleMessageIds");

            openMail.putExtra("where", mWhereClause);

            openMail.putExtra("sortRule", "_date DESC");
            openMail.putExtra("mailBoxId", mailBoxId);
            openMail.putExtra("mailboxId", mailBoxId);

            return openMail;
        }

        /**
         * Deletes through the provider's deleteMessage/<id> path and returns the provider's row
         * count; the list refreshes through the mail observer.
         */
        public int deleteMail(Cursor cursor) {
            ContentResolver resolver = getContentResolver();
            long sId = cursor.getLong(mIdIdx);

            Uri uri = Uri.parse("content://mail/deleteMessage/" + sId);

            return resolver.delete(uri, null, null);
        }

        /**
         * Opens an explicit mail-list activity class for the message's account, passing the
         * message's _group value as the thread to expand and the mailbox id.
         */
        public Intent getSeeConversationIntent(Cursor cursor) {
            long accountId = cursor.getInt(mAccountIdx);
            String expandGroupId = cursor.getString(mGroupIdx);
            long mailBoxId = cursor.getLong(mMailBoxIdx);
            Uri uri = Uri.parse("content://mail/accounts/" + accountId);

            Intent seeConversation = new Intent(Intent.ACTION_VIEW, uri);
            seeConversation.setClassName("com.htc.android.mail", "com.htc.android.mail.MailListTab");
            seeConversation.putExtra("ExpandMailId", expandGroupId);
            seeConversation.putExtra("mailboxId", mailBoxId);

            return seeConversation;
        }

        /**
         * Builds messages/addtrack/<id> and writes _flags = 2 through the provider; cleanFlag uses
         * the same path with _flags = 0.
         */
        public int flagThisMessage(Cursor cursor) {
            long sId = cursor.getLong(mIdIdx);
            ContentResolver resolver = getContentResolver();
            Uri.Builder uriBuilder = Uri.parse("content://mail/messages/addtrack").buildUpon();
            ContentValues values = new ContentValues();
            uriBuilder.appendEncodedPath(String.valueOf(sId));

            values.put("_flags",  2);

            int nReturn = resolver.update(uriBuilder.build(), values, null, null);
            return nReturn;
        }

        public int cleanFlag(Cursor cursor) {
            long sId = cursor.getLong(mIdIdx);
            ContentResolver resolver = getContentResolver();
            Uri.Builder uriBuilder = Uri.parse("content://mail/messages/addtrack").buildUpon();
            uriBuilder.appendEncodedPath(String.valueOf(sId));
            ContentValues values = new ContentValues();

            values.put("_flags", 0);

            int nReturn = resolver.update(uriBuilder.build(), values, null, null);
            return nReturn;
        }

        public int getRead(Cursor cursor) {
            return cursor.getInt(mReadIdx);
        }

        public int getFlag(Cursor cursor) {
            return cursor.getInt(mFlagsIdx);
        }

        /**
         * The new read state is carried in the Uri path (setMessageStatus/unread/<id>), so the
         * ContentValues are empty; markRead differs only in the path segment.
         */
        public int markUnread(Cursor cursor) {
            long sId = cursor.getLong(mIdIdx);
            ContentResolver resolver = getContentResolver();
            int nReturn = resolver.update(Uri
                    .parse("content://mail/setMessageStatus/unread/" + sId),
                    new ContentValues(), null, null);
            return nReturn;
        }

        public int markRead(Cursor cursor) {
            long sId = cursor.getLong(mIdIdx);
            ContentResolver resolver = getContentResolver();
            int nReturn = resolver.update(Uri
                    .parse("content://mail/setMessageStatus/read/" + sId), new ContentValues(),
                    null, null);
            return nReturn;
        }

        /**
         * Reply, reply-all and forward build the same MAIN intent on the message Uri and differ
         * only in the "cmd" extra: reply, replyall or forward.
         */
        public Intent getReplyIntent(Cursor cursor) {
            long sId = cursor.getLong(mIdIdx);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setData(Uri.parse("content://mail/messages/" + sId));
            intent.putExtra("cmd", "reply");
            return intent;
        }

        public Intent getReplyAllIntent(Cursor cursor) {
            long sId = cursor.getLong(mIdIdx);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setData(Uri.parse("content://mail/messages/" + sId));
            intent.putExtra("cmd", "replyall");
            return intent;
        }

        public Intent getForwardIntent(Cursor cursor) {
            long sId = cursor.getLong(mIdIdx);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setData(Uri.parse("content://mail/messages/" + sId));
            intent.putExtra("cmd", "forward");
            return intent;
        }

        public String getProvider(Cursor cursor) {
            return cursor.getString(mProviderIdx);
        }

        /**
         * Resolves each alias from PROJECTIONS. If a column is missing, the exception stops the
         * remaining lookups, and indexes after that point keep their earlier values (0 on first
         * use).
         */
        protected void updateIndex(Cursor cursor) {
            try {
                mIdIdx = cursor.getColumnIndexOrThrow("_id");
                mFromIdx = cursor.getColumnIndexOrThrow("_from");
                mFromEmailIdx = cursor.getColumnIndexOrThrow("_fromEmail");
                mSubjectIdx = cursor.getColumnIndexOrThrow("_subject");
                mDateIdx = cursor.getColumnIndexOrThrow("_date");
                mReadIdx = cursor.getColumnIndexOrThrow("_read");
                mFlagsIdx = cursor.getColumnIndexOrThrow("_flags");
                mAccountIdx = cursor.getColumnIndexOrThrow("_account");
                mProviderIdx = cursor.getColumnIndexOrThrow("_provider");
                mMailBoxIdx = cursor.getColumnIndexOrThrow("_mailboxId");
                mGroupIdx = cursor.getColumnIndexOrThrow("_group");
                mSubjTypeIdx = cursor.getColumnIndexOrThrow("_subjtype");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Failed to get column index for cursor(" + cursor.toString() + ") !!",
                        e);
            }
        }

        /**
         * Indexes are recomputed for each new cursor so they match its column layout; a null
         * cursor keeps the previous ones.
         */
        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            if (cursor != null) {
                updateIndex(cursor);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);

            MailListItemCache cache = new MailListItemCache();
            cache.mSubjectView = (TextView) view.findViewById(R.id.subject);
            cache.mProviderView = (TextView) view.findViewById(R.id.type);
            cache.mDateView = (TextView) view.findViewById(R.id.date);
            cache.mUnreadIndicatorView = (ImageView) view.findViewById(R.id.unreadImg);

            view.setTag(cache);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The tag is the MailListItemCache set in newView, so every bound view must have been
            // created by this adapter's newView.
            MailListItemCache cache = (MailListItemCache) view.getTag();
            String subject = cursor.getString(mSubjectIdx);
            String provider = cursor.getString(mProviderIdx);
            long date = cursor.getLong(mDateIdx);
            int read = cursor.getInt(mReadIdx);
            String subjType = cursor.getString(mSubjTypeIdx);
            {
                // A non-empty _subjtype is put directly in front of the subject with no separator.
                if (!TextUtils.isEmpty(subjType)) {
                    cache.mSubjectView.setText(subjType + subject);
                } else {
                    cache.mSubjectView.setText(subject);
                }

                // Read rows hide the unread marker and use a normal typeface; unread rows show the
                // marker and a bold subject.
                if (read > 0) {
                    cache.mUnreadIndicatorView.setVisibility(View.INVISIBLE);
                    cache.mSubjectView.setTypeface(Typeface.DEFAULT);
                } else {
                    cache.mUnreadIndicatorView.setVisibility(View.VISIBLE);
                    cache.mSubjectView.setTypeface(Typeface.DEFAULT_BOLD);
                }
                // Formats the _date value through TimeUtils as a time or a relative date in the
                // system format.
                String dateString = TimeUtils.getTimeOrRelativeDateStringUsingSystemFormat(
                        mAppContext, date, true);
                cache.mDateView.setText(dateString);
                cache.mProviderView.setText(provider);

            }
        }

        @Override
        public View getInsertView(View convertView, ViewGroup parent) {

            // The label is set only when the row is inflated, so a reused convertView keeps its
            // earlier text even if the flags have changed since.
            if (null == convertView) {
                convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_add_new, parent, false);
                TextView textView = (TextView) convertView.findViewById(com.htc.R.id.txt_1x1);
                if (mShowAddEmail) {
                    textView.setText(R.string.PeopleEmailTapToAddAddressLabel);
                } else if (mShowSendEmail) {
                    textView.setText(R.string.PeopleEmailNewEmailLabel);
                }
            }
            return convertView;
        }

        /**
         * Add takes priority over send, in the same order getInsertView uses to choose the label.
         */
        public void onInsertViewClick(View v) {
            if (mShowAddEmail) {
                doAddEmail();
            } else if (mShowSendEmail) {
                doSendEmail();
            }
        }

        /**
         * Returning true consumes long presses and touches on the insert row, so only a plain
         * click acts on it.
         */
        public boolean onInsertViewLongClick(View v) {
            return true;
        }

        public boolean onInsertViewTouch(View v, MotionEvent mv) {
            return true;
        }
    }

    /**
     * Edits the aggregate contact by its id through the contacts provider's contacts/<id> Uri.
     */
    protected Intent getEditIntent() {
        long contactId = mContactInfo.id;
        Uri uri = Uri.parse(ContactsContract.AUTHORITY_URI + "/contacts/" + contactId);
        return new Intent(Intent.ACTION_EDIT, uri);
    }

    /**
     * Passes this activity as the delete listener, so ContactsUtils can call beforeDelete and
     * afterDelete around the deletion of the contact at mUri.
     */
    private HtcAlertDialog.Builder getDeleteConfirmDialog() {
        return ContactsUtils.getDeleteConfirmDialog(this, this.getContentResolver(), mContactInfo.isSimType(),
                mUri, this, this);
    }

    @Override
    public void afterDelete(int count) {
    }

    /**
     * Releases the contact info; onDestroy also calls this after unregistering from its
     * notifications, so mContactInfo must not be used afterwards.
     */
    @Override
    public void beforeDelete() {
        mContactInfo.destroy();
    }
}
