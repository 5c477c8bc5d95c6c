/*
 * Shows the members of one contact group as a tab inside a GroupDetailTabActivity parent. It takes
 * the group name from the launching intent and paints the title, count and photo from the parent's
 * cache. When the group is marked dirty, it runs three asynchronous queries through one
 * QueryHandler, keyed by token: the name summary, the member list and the group photo. Their
 * callbacks update the header, write back into the parent's cache and feed the list adapter. The
 * adapter binds each member row and, while the list is idle, queues a per-row indicator request on
 * a shared IndicatorProcessor; results come back to the row's cache object and are stored by
 * contact id. Menu actions start pickers and editors whose results a background task applies; the
 * mIsDirty flag decides whether the next onResume queries again.
 */
package com.android.htccontacts.group;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.HtcContactsContract;
import android.provider.HtcUnionContact;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.htccontacts.BackgroundWorkerHandler;
import com.android.htccontacts.R;
import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.indicator.IndicatorProcessor;
import com.android.htccontacts.indicator.IndicatorRequest;
import com.android.htccontacts.indicator.IndicatorResult;
import com.android.htccontacts.indicator.IndicatorResultListener;
import com.android.htccontacts.indicator.IndicatorStackProcessor;
import com.android.htccontacts.indicator.PersonIndicatorRequest;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.PhoneUtils;
import com.android.htccontacts.util.SparseLongArray;
import com.android.htccontacts.util.WeakAsyncTask;
import com.android.htccontacts.widget.ContactListContextMenuAdapter;
import com.android.htccontacts.widget.HtcAlphabetIndexer;
import com.android.htccontacts.widget.PhotoPeopleCursorAdapter;
import com.htc.provider.ContactsContract;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.phone.DialUtils;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.HtcListView;
import com.htc.widget.InsertNewListAdapter;
import com.htc.widget.InsertNewListAdapterInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GroupPeopleView extends BaseListActivity {

    private static final String TAG = "HtcGroupPeopleView";
    protected static final int INSERT_TOKEN_LIST_BY_PERSON_ID = 111;
    protected static final int DELETE_TOKEN_LIST_BY_PERSON_ID = 112;
    /**
     * Token for the group photo query. It shares mQueryHandler with QUERY_TOKEN_LIST (0),
     * QUERY_TOKEN_NAME (1) and DELETE_TOKEN (2), so the values must stay distinct for
     * cancelOperation and the switch in onQueryComplete to tell the operations apart.
     */
    protected static final int TOKEN_QUERY_PHOTO = 3;

    public final static String EXTRA_GROUP_ID = "GROUP_ID";
    public final static String EXTRA_GROUP_NAME = "GROUP_NAME";
    /**
     * Item id for the IP-dial context menu entry. It is also passed as the item's order and
     * checked first in onContextItemSelected, before the shared context menu adapter sees the
     * selection.
     */
    static final int CONTEXT_MENU_ITEM_IP_DIAL = 99;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to choose
     * between applying a new title and applying picked member ids.
     */
    protected static final int RESULT_ADD_MEMBER_PICKED = 3333;
    protected static final int RESULT_REMOVE_MEMBER_PICKED = 6666;
    protected final int REQUEST_EDIT_GROUP = 100;
    // Message Values:
    protected static final int START_INDICATOR_MSG = 2000;
    /**
     * Options menu ids built on Menu.FIRST: edit is FIRST, delete group FIRST+1, add member
     * FIRST+2 and remove member FIRST+3. onOptionsItemSelected and onPrepareOptionsMenu look items
     * up by these ids.
     */
    private static final int MENU_ADD_GROUP_MEMBER = Menu.FIRST + 2;
    private static final int MENU_DELETE_GROUP_MEMBER = Menu.FIRST + 3;
    private static final int MENU_EDIT_GROUP = Menu.FIRST;
    private static final int MENU_DELETE_GROUP = Menu.FIRST + 1;

    /**
     * Reassigned from the intent's EXTRA_GROUP_ID (default 0) only when a member picker returns,
     * and passed to the edit and delete actions.
     */
    protected long mGroupId;
    protected QueryHandler mQueryHandler;
    /**
     * At most one progress dialog is tracked at a time. Every path that shows a new one dismisses
     * this one first, and onStop dismisses and clears it.
     */
    ProgressDialog mRunningProgress;
    protected InsertNewListAdapter mInsertListAdapter;
    protected String mGroupName;
    /**
     * Created when the activity is constructed, so it posts to that thread. Row caches use it to
     * push indicator results into their views.
     */
    Handler mHandler = new Handler();

    /**
     * Starts true so the first onResume runs the queries. It is cleared when the member list query
     * completes and set again by onContentChanged and by successful editor or picker results.
     */
    boolean mIsDirty = true;

    // TextViews
    protected ImageView mPhotoView;
    protected TextView mTitleView;
    protected TextView mTitleShadowView;
    protected TextView mCountView;
    protected TextView mCountShadowView;
    protected TextView mEmptyTextView;
    protected Drawable mGroupDefaultDrawable;
    protected Drawable mPersonDefaultDrawable;
    /**
     * Created lazily by setAdapter when the first member list result arrives. Until then it is
     * null, and the indicator helpers skip it.
     */
    private ContactsItemListAdapter mAdapter;
    /**
     * Owned bitmap decoded from the group photo blob. It is recycled when a newer photo replaces
     * it and in onDestroy.
     */
    protected Bitmap mGroupPhotoBitmap;
    /**
     * Several paths close cursors through this handler's closeCursor rather than closing them
     * directly.
     */
    private BackgroundWorkerHandler mWorkerHandler;

    protected int mPersonNameIdx;
    protected int mPersonIdIdx;
    protected static final int QUERY_TOKEN_LIST = 0;
    protected static final int QUERY_TOKEN_NAME = 1;
    protected static final int DELETE_TOKEN = 2;
    protected ContentResolver mResolver;
    private Cursor mCursor;
    /**
     * True until the first onPostResume. While true, onResume trusts a cached count instead of
     * running the name query, and it skips the delayed indicator start.
     */
    private boolean isFirstCreate = true;
    /**
     * Filled from the "system_id" column of the name summary query. A non-null value hides the
     * delete-group menu item.
     */
    private String mGroupSystemId;
    private ContactListContextMenuAdapter mContactListContextMenuAdapter;
    private IndicatorProcessor mIndicator;
    /**
     * Collects every PersonIndicatorRequest created for a row cache so onDestroy can close each
     * one. A cache creates its request once and afterwards only repoints it at another contact.
     */
    ArrayList<PersonIndicatorRequest> mIndicatorReqList = new ArrayList<PersonIndicatorRequest>();
    protected String mGroupSyncId;
    private static final int IP_DIAL_QUERY_TOKEN = 2010;
    /**
     * The IP-dial code reads column 1 ("number") as the dialing prefix.
     */
    public static final String[] IP_DIAL_COLUMNS_PROJECTION = new String[] {
        "_id",
        "number",
    };
    QueryIPDialHandler mQueryIPDialHandler;
    /**
     * Null until the IP-dial query returns; until then getIpDialItemCount reports 0 and no IP-dial
     * context item is offered.
     */
    Cursor mIpDialCursor;
    private String mTempNumber;

    /**
     * Both flags are read once per instance. They choose whether rows are grouped for separators
     * and ordered by sort_key instead of display name.
     */
    private final boolean sGroupBySortKey = ContactsUtils.isEnableGroupBySortKey();
    private final boolean sOrderBySortKey = ContactsUtils.isEnableOrderBySortKey();
    protected Handler mContactListHandler;
    /**
     * Columns are looked up by name in updateIndex, so the index comments here are informational.
     * sort_key is the only column looked up with getColumnIndex, so its absence gives -1 instead
     * of an exception.
     */
    private String[] MemberProjection = new String[] {
            "_id", // 0
            "display_name", // 1
            "photo_id", // 2
            "lookup", // 3
            "ext_account_Type", // 4
            "ext_photo_url", // 5
            "status_update_id", // 6
            "sort_key" // 7
    };
    
    /**
     * Starts an unfiltered, unordered asynchronous query of the ip_dial content URI. The result
     * reaches QueryIPDialHandler, which keeps it as mIpDialCursor.
     */
    private void queryIpDialCursor() {
        mQueryIPDialHandler = new QueryIPDialHandler(this);
        mQueryIPDialHandler.startQuery(
                IP_DIAL_QUERY_TOKEN, // token
                null, // cookie
                Uri.parse("content://com.android.contacts/ip_dial"), // uri
                IP_DIAL_COLUMNS_PROJECTION, // projection
                null, // selectionn
                null, // selectionArgs
                null // order
                );
    }
    
    /**
     * Opens the dialer on the number in edit mode instead of placing a call, so the user can
     * review the prefixed number. Empty or null numbers are ignored.
     */
    void editNumberBeforeCall(String number) {
        Log.e(TAG, "edit number before call");
        if (!TextUtils.isEmpty(number)) {
            Intent dialerEditor = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
            dialerEditor.putExtra("edit_mode", true);
            startActivity(dialerEditor);
        }
    }
    
    /**
     * Joins a dialing prefix to the number by plain concatenation; for example, prefix "12" and
     * number "3456" give "123456". With exactly one prefix row it goes straight to the dialer.
     * Otherwise a chooser lists the cursor's "number" column, and the tapped index moves the
     * cursor to the chosen row. Nothing happens while the cursor has not loaded.
     */
    private void editNumberWithIpDialPrefix(final String number) {
        Log.e(TAG, "editNumberWithIpDialPrefix");
        if (null != mIpDialCursor) {
            if (mIpDialCursor.getCount() == 1) {
                mIpDialCursor.moveToFirst();
                String prefix = mIpDialCursor.getString(1);
                String ipDialNumber = prefix + number;
                editNumberBeforeCall(ipDialNumber);
            } else {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mIpDialCursor.moveToPosition(which);
                        String prefix = mIpDialCursor.getString(1);
                        String ipDialNumber = prefix + number;
                        editNumberBeforeCall(ipDialNumber);
                    }
                };
                final String title = getResources().getString(R.string.htc_select_ip_dial_dialog_title);
                new HtcAlertDialog.Builder(this)
                .setTitle(title)
                .setCursor(mIpDialCursor, listener, "number")
                .setCancelable(true).show();
            }
        }
    }
    /**
     * Returns 0 until the IP-dial query has delivered a cursor.
     */
    private int getIpDialItemCount() {
        int count = 0;
        if (null != mIpDialCursor) {
            count = mIpDialCursor.getCount();
        }
        return count;
    }

    public GroupPeopleView() {
        // The handler is bound to the constructing thread's looper. It drops START_INDICATOR_MSG
        // once the activity is finishing and starts processing only if a processor exists and
        // indicators are enabled.
        super();
        mContactListHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (isFinishing()) {
                    return;
                }
                switch (msg.what) {
                    case START_INDICATOR_MSG:
                        if (mIndicator != null && isIndicatorEnabled()) {
                            mIndicator.startProcess();
                        }
                }

            }

        };
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Order matters here. setGroupInfo must run before initTitle and readParentCache because
        // both read mGroupName, and mQueryHandler must exist before onResume starts the queries.
        // readParentCache casts getParent(), so this activity must be hosted by a
        // GroupDetailTabActivity.
        super.onCreate(icicle);
        setContentView(R.layout.htc_group_detail_list_activity);

        setGroupInfo();
        // Find the fields
        mPhotoView = (ImageView) findViewById(R.id.GroupPhoto);
        mTitleView = (TextView) findViewById(R.id.GroupTitle);
        mTitleShadowView = (TextView) findViewById(R.id.GroupTitleShadow);
        mCountView = (TextView) findViewById(R.id.GroupCount);
        // The separate count views are hidden because the count is shown inside the title text
        // built by initTitle.
        if (null != mCountView) {
            mCountView.setVisibility(View.GONE);
        }
        mCountShadowView = (TextView) findViewById(R.id.GroupCountShadow);
        ((TextView) findViewById(R.id.SecondaryTextShadow)).setText(R.string.GroupDetailMemberViewLabel);
        ((TextView) findViewById(R.id.SecondaryText)).setText(R.string.GroupDetailMemberViewLabel);
        mEmptyTextView = (TextView) findViewById(R.id.emptyText);
        mEmptyTextView.setText(R.string.htc_GroupEmptyMessage);

        // Set drawable
        mGroupDefaultDrawable = getResources().getDrawable(com.htc.R.drawable.common_icon_default_group);
        mPersonDefaultDrawable = getResources().getDrawable(com.htc.R.drawable.common_icon_default_avatar);

        mResolver = getContentResolver();
        mQueryHandler = new QueryHandler(this);
        mWorkerHandler = new BackgroundWorkerHandler(getContentResolver());
        initTitle(mGroupName, 0);
        readParentCache();
        // The processor is created once per activity and only when the overridable
        // isIndicatorEnabled hook allows it.
        if (isIndicatorEnabled() && mIndicator == null) {
            mIndicator = new IndicatorStackProcessor();
        }
        mContactListContextMenuAdapter = new ContactListContextMenuAdapter(getListView(), "HtcGroupPeopleView");
        registerForContextMenu(getListView());
        
        // The IP-dial prefix table is loaded only when ContactsUtils.isChina() is true. Everything
        // IP-dial related stays off otherwise, because mIpDialCursor remains null.
        if (ContactsUtils.isChina()) {
            queryIpDialCursor();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume: " + mIsDirty);
        if (!isFirstCreate) {
            startIndicator(500);
        }
        if (mIsDirty) { // If nothing change on this group, don't query sql.
            String title = getParentCacheTitle();
            if (!TextUtils.isEmpty(title)) {
                mGroupName = title;
            }
            int cachecount = getParentCacheCount();

            if (cachecount >= 0 && isFirstCreate) { // use cache data on 1st launch
                initTitle(mGroupName, cachecount);
            } else {
                startQueryName();
                if (cachecount >= 0) {
                    initTitle(mGroupName, cachecount);
                }
            }
            startQuery();
            startQueryGroupPhoto();
        } else {
            doOnResumeWithourRequery();
        }
    }

    /**
     * When nothing changed, nothing is queried again; the adapter only schedules an indicator
     * restart for the next time the message queue is idle.
     */
    protected void doOnResumeWithourRequery() {
        if (null != mAdapter) { // restartIndicator
            mAdapter.updateIndicator();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        isFirstCreate = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseIndicator();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGroupDefaultDrawable != null) {
            mPhotoView.setImageDrawable(null);
            mGroupDefaultDrawable = null;
        }
        if (mGroupPhotoBitmap != null) {
            mGroupPhotoBitmap.recycle();
            mGroupPhotoBitmap = null;
        }
        unregisterForContextMenu(getListView());

        if (mAdapter != null) {
            mAdapter.setActivity(null);
            mAdapter.changeCursor(null);
            mCursor = null;
        }
        if (isIndicatorEnabled()) {
            if (mIndicator != null) {
                mIndicator.destroyProcess();
            }
        }

        int reqCount = mIndicatorReqList.size();
        for (int i = 0; i < reqCount; ++i) {
            PersonIndicatorRequest indicatorReq = mIndicatorReqList.get(i);
            indicatorReq.close();
        }
    }

    /**
     * Hook that returns true here. Every indicator path checks it before touching the processor.
     */
    protected boolean isIndicatorEnabled() {
        return true;
    }

    /**
     * Removes any pending START_INDICATOR_MSG so a delayed start cannot resume work after a pause.
     * It then pauses the processor, drops its queued requests and stops bindView from adding new
     * ones.
     */
    protected void pauseIndicator() {
        if (mIndicator == null || !isIndicatorEnabled()) {
            return;
        }
        if (mContactListHandler.hasMessages(START_INDICATOR_MSG)) {
            mContactListHandler.removeMessages(START_INDICATOR_MSG);
        }
        mIndicator.pauseProcess();
        mIndicator.clearQueue();
        if (null != mAdapter) {
            mAdapter.setDoAddIndicatorRequest(false);
        }
    }

    /**
     * The start message is always posted, and the handler checks the processor again when it
     * fires. The adapter is allowed to queue requests again at once, so rows bound during the
     * delay join the queue before processing starts.
     */
    protected void startIndicator(long delayMillis) {
        mContactListHandler.sendEmptyMessageDelayed(START_INDICATOR_MSG, delayMillis);
        if (mIndicator == null || !isIndicatorEnabled()) {
            return;
        }
        if (null != mAdapter) {
            mAdapter.setDoAddIndicatorRequest(true);
        }
    }
    
    /**
     * Default one-second delay, used after the photo query and when scrolling settles.
     */
    protected void startIndicator() {
        startIndicator(1000);
    }

    protected void addIndicatorRequest(IndicatorRequest request) {
        if (mIndicator != null && isIndicatorEnabled()) {
            mIndicator.addRequest(request);
        }
    }

    protected boolean isFastScrollerEnabled() {
        return false;
    }

    /**
     * Uses the parent's cached count and photo when a cache exists and its bitmap is present and
     * not recycled. Otherwise it shows the default group icon. Both paths run the image through
     * the same mask helper.
     */
    private void readParentCache() {
        GroupDetailTabActivity parent = (GroupDetailTabActivity) getParent();
        GroupDetailTabActivity.GroupInfoCache cache = parent.getCache();
        if (cache != null) {
            initTitle(mGroupName, cache.count);
            if (cache.hasPhoto && null != cache.bitmap && !cache.bitmap.isRecycled()) {
                ContactsUtils.setApplyMaskBitmapToImageView(mAppContext, mPhotoView, cache.bitmap);
            }
            else {
                ContactsUtils.setApplyMaskBitmapToImageView(mAppContext, mPhotoView, com.htc.R.drawable.common_icon_default_group);
            }
        }
        else {
            ContactsUtils.setApplyMaskBitmapToImageView(mAppContext, mPhotoView, com.htc.R.drawable.common_icon_default_group);
        }
    }

    private void setGroupInfo() {
        mGroupName = getIntent().getStringExtra(EXTRA_GROUP_NAME);
        Log.i(TAG, "group name: " + mGroupName);
    }

    /**
     * A null name or a name the provider treats as a default group counts as a system group, which
     * hides the delete-group item.
     */
    private boolean isHTCSystemGroup() {
        return (mGroupName == null || ContactsContract.Groups.isDefaultGroupName(mGroupName));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD_GROUP_MEMBER, Menu.NONE, R.string.htc_MenuAddMember).setIcon(com.htc.R.drawable.icon_menu_add);
        menu.add(Menu.NONE, MENU_DELETE_GROUP_MEMBER, Menu.NONE, R.string.htc_MenuDeleteMember).setIcon(
                com.htc.R.drawable.icon_menu_delete);

        menu.add(Menu.NONE, MENU_EDIT_GROUP, Menu.NONE, R.string.GroupMenuEditGroup).setIcon(com.htc.R.drawable.icon_menu_edit);
        menu.add(Menu.NONE, MENU_DELETE_GROUP, Menu.NONE, R.string.GroupMenuDeleteGroup).setIcon(com.htc.R.drawable.icon_menu_delete);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem del = menu.findItem(MENU_DELETE_GROUP);
        MenuItem remove = menu.findItem(MENU_DELETE_GROUP_MEMBER);
        if (null != del) {
            del.setVisible((mGroupSystemId == null && !isHTCSystemGroup()));
        }
        if (null != remove) {
            remove.setVisible(getParentCacheCount() > 0);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case MENU_EDIT_GROUP:
                doOpenGroup(mGroupId, mGroupName);
                handled = true;
                break;

            case MENU_DELETE_GROUP:
                doDeleteGroup(mGroupId, mGroupName);
                handled = true;
                break;

            case MENU_ADD_GROUP_MEMBER:
                doAddMember();
                handled = true;
                break;

            case MENU_DELETE_GROUP_MEMBER:
                doRemoveMember();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (null != mContactListContextMenuAdapter) {
            mContactListContextMenuAdapter.onCreateContextMenu(menu, v, menuInfo);
            final HtcAdapterView.AdapterContextMenuInfo menuInfoIn;
            try {
                menuInfoIn = (HtcAdapterView.AdapterContextMenuInfo) menuInfo;
            } catch (ClassCastException e) {
                Log.e(TAG, "bad menuInfoIn", e);
                return;
            }
            final int itemPosition = menuInfoIn.position;
            Object obj = getListView().getAdapter().getItem(itemPosition);
            if (obj instanceof Cursor) {
                Cursor contactCursor = (Cursor)obj;
                if (contactCursor != null) {
                    long contactId = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
                    Cursor primaryCursor = PhoneUtils.getPrimaryPhoneCursor(contactId, getContentResolver());
                    if (primaryCursor != null) {
                        final HtcUnionContact.SimpleContactInfo info = PhoneUtils.generateContactInfoWithNumber(contactCursor, primaryCursor);
                        if (ContactsUtils.isChina() && getIpDialItemCount() > 0 && !TextUtils.isEmpty(info.number)) {
                            menu.add(0, CONTEXT_MENU_ITEM_IP_DIAL, CONTEXT_MENU_ITEM_IP_DIAL, R.string.htc_ip_dial);
                        }
                        primaryCursor.close();
                    }
                }
            }
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        if (null != mContactListContextMenuAdapter) {
            if (item.getItemId() == CONTEXT_MENU_ITEM_IP_DIAL) {
                final HtcAdapterView.AdapterContextMenuInfo menuInfo;
                try {
                    menuInfo = (HtcAdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                } catch (ClassCastException e) {
                    Log.e(TAG, "bad menuInfoIn", e);
                    return false;
                }
                
                final int itemPosition = menuInfo.position;
                Object obj = getListView().getAdapter().getItem(itemPosition);
                if (obj instanceof Cursor) {
                    final Cursor contactCursor = (Cursor)obj;
                    if (contactCursor != null) {
                        long contactId = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
                        final Cursor primaryCursor = PhoneUtils.getPrimaryPhoneCursor(contactId, getContentResolver());
                        if (primaryCursor != null) {
                            final HtcUnionContact.SimpleContactInfo info = PhoneUtils.generateContactInfoWithNumber(contactCursor, primaryCursor);
                            if (!TextUtils.isEmpty(info.number)) {
                                editNumberWithIpDialPrefix(info.number);
                            }
                            primaryCursor.close();
                        }
                    }
                }
                handled = true;
            } else {
                handled = mContactListContextMenuAdapter.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        final Object item = mInsertListAdapter.getItem(position);
        if (item instanceof Cursor) {
            final Cursor c = (Cursor) item;
            final Uri uri = mAdapter.getContactUri(c);
            startActivity(ContactsUtils.getOpenContactDetailIntent(uri));
        } else if (v.isClickable()) {
            v.performClick();
        }

        if (position == 0) {
            doAddMember();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (KeyEvent.KEYCODE_CALL == keyCode && !event.isCanceled() && handleCallKey(getListView()
                .getSelectedItemPosition())) ? true : super.onKeyUp(keyCode, event);
    }

    /**
     * Resolves the selected row's primary phone number and places a privileged call in a new task.
     * Each failure, such as no selection (position -1), a non-Cursor item, no primary phone cursor
     * or an empty number, leaves dialIntent null and returns false. The primary phone cursor is
     * closed on every path that opens one.
     */
    protected boolean handleCallKey(int itemPosition) {
        final Intent dialIntent;// get DialIntent for the current position from the adapter
        if (itemPosition >= 0) {
            Object obj = getListView().getAdapter().getItem(itemPosition);
            if (obj instanceof Cursor) {
                Cursor contactCursor = (Cursor)obj;
                if (contactCursor != null) {
                    long contactId = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
                    Cursor primaryCursor = PhoneUtils.getPrimaryPhoneCursor(contactId, getContentResolver());
                    if (primaryCursor != null) {
                        final HtcUnionContact.SimpleContactInfo info = PhoneUtils.generateContactInfoWithNumber(contactCursor, primaryCursor);
                        if (!TextUtils.isEmpty(info.number)) {
                            dialIntent = new Intent(Intent.ACTION_CALL_PRIVILEGED, DialUtils.makeDialUri(info.number));
                            dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            DialUtils.copyDialExtra(dialIntent, info);
                        } else {
                            dialIntent = null;
                        }
                        primaryCursor.close();
                    }
                    else {
                        dialIntent = null;
                    }
                }
                else {
                    dialIntent = null;
                }
            } else {
                dialIntent = null;
            }
        } else {
            dialIntent = null;
        }

        return null == dialIntent ? false : DialUtils.callDirectly(dialIntent);
    }

    /**
     * Starts the candidate picker for this group, sending "" when the name is null. Its result is
     * an Integer list under "SELECTED_ID", handled as RESULT_ADD_MEMBER_PICKED.
     */
    protected void doAddMember() {
        Intent intent = new Intent("com.android.htccontacts.ACTION_GROUP_CANDIDATE");
        intent.putExtra("group_name", null == mGroupName ? "" : mGroupName);
        this.startActivityForResult(intent, RESULT_ADD_MEMBER_PICKED);
    }

    /**
     * Same picker pattern for removal, with DELETE_CONTACT set. The result is handled as
     * RESULT_REMOVE_MEMBER_PICKED.
     */
    protected void doRemoveMember() {
        Intent intent = new Intent("com.android.htccontacts.ACTION_REMOVE_GROUP_MEMBER_CANDIDATE");
        intent.putExtra("group_name", null == mGroupName ? "" : mGroupName);
        intent.putExtra("DELETE_CONTACT", true);
        startActivityForResult(intent, RESULT_REMOVE_MEMBER_PICKED);
    }

    /**
     * Opens the group editor on this group. On success the editor may return a new name in the
     * "title" extra, which onActivityResult applies.
     */
    private void doOpenGroup(long groupId, String groupName) {
        Intent intent = new Intent().setClassName(mAppContext, GroupEditActivity.class.getName());
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_GROUP_NAME, groupName);
        this.startActivityForResult(intent, REQUEST_EDIT_GROUP);
    }

    /**
     * Opens the editor in insert mode for a new group, using the same request code as editing.
     */
    protected void doOpenGroup() {
        Intent intent = new Intent().setClassName(mAppContext, GroupEditActivity.class.getName());
        intent.setAction(Intent.ACTION_INSERT);
        this.startActivityForResult(intent, REQUEST_EDIT_GROUP);
    }

    /**
     * Asks for confirmation first. The positive button deletes by group name through
     * removeGroups(String), and the negative button only closes the dialog.
     */
    protected void doDeleteGroup(final long groupId, final String groupName) {
        new HtcAlertDialog.Builder(this).setTitle(R.string.GroupRemoveDialogTitle).setMessage(R.string.GroupRemoveDialogText)
                .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.GroupRemoveDialogOkLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeGroups(groupName);
                    }
                }).setNegativeButton(R.string.GroupRemoveDialogCancelLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Synchronous delete by row id on the calling thread. Sync groups go through the standard
     * Groups URI, and other groups through the provider's DELETE_CONTENT_URI.
     */
    private void removeGroups(long id, boolean isSyncGroup) {
        Uri deleteUri;
        if (isSyncGroup) {
            deleteUri = Uri.withAppendedPath(android.provider.ContactsContract.Groups.CONTENT_URI, Long.toString(id));
        } else {
            deleteUri = Uri.withAppendedPath(HtcContactsContract.Groups.DELETE_CONTENT_URI, Long.toString(id));
        }
        mResolver.delete(deleteUri, null, null);
    }

    /**
     * Any pending name query is cancelled so only the newest result updates the header. The group
     * name is appended as a path segment of the summary URI. Nothing runs when the name is empty.
     */
    private void startQueryName() {
        if (!TextUtils.isEmpty(mGroupName)) {
            mQueryHandler.cancelOperation(QUERY_TOKEN_NAME);
            Uri.Builder builder = HtcContactsContract.Groups.CONTENT_NAME_SUMMARY_URI.buildUpon();
            builder.appendPath(mGroupName);
            Uri uri = builder.build();
            mQueryHandler.startQuery(QUERY_TOKEN_NAME, null, uri, null, null, null, null);
        }
    }

    /**
     * Queries the "photo" column of the groups_raw table under the contacts authority, matching
     * rows by title. onQueryComplete uses the first row with a non-empty blob.
     */
    protected void startQueryGroupPhoto() {
        Log.v(TAG, "startQueryGroupPhoto");
        if (!TextUtils.isEmpty(mGroupName)) {
            mQueryHandler.cancelOperation(TOKEN_QUERY_PHOTO);
            Uri uri = Uri.withAppendedPath(android.provider.ContactsContract.AUTHORITY_URI, "groups_raw");
            String selection = ContactsUtils.getEqualWhereString("title", mGroupName);
            mQueryHandler.startQuery(TOKEN_QUERY_PHOTO, null, uri,
                    new String[] {
                        "photo"
                    }, selection, null, null);
        }
    }

    /**
     * Shows an indeterminate, non-cancellable progress dialog and deletes every group row with
     * this title asynchronously. onDeleteComplete then dismisses the dialog and finishes with
     * RESULT_OK. The change broadcast is sent right away, before the delete completes.
     */
    protected void removeGroups(final String title) {
        final CharSequence message = getText(R.string.deleteGroup);
        if (mRunningProgress != null && mRunningProgress.isShowing()) {
            mRunningProgress.dismiss();
        }
        mRunningProgress = ProgressDialog.show(this, null, message, true, false);
        String selection = ContactsUtils.getEqualWhereString("title", title);
        mQueryHandler.startDelete(DELETE_TOKEN, null, android.provider.ContactsContract.Groups.CONTENT_URI, selection, null);

        ContactsUtils.broadcastFavoriteChangeIntent(mAppContext, "", title);
    }

    /**
     * Lists members through contacts/group_with_favorite/<group name>. When sort-key ordering is
     * enabled, rows are ordered by sort_key with localized collation; otherwise the order string
     * is empty and the provider's default applies.
     */
    protected void startQuery() {
        mQueryHandler.cancelOperation(QUERY_TOKEN_LIST);
        Uri.Builder groupMemberBuilder = Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_URI,
                "group_with_favorite").buildUpon()
                .appendPath(mGroupName);
        Uri query_uri = groupMemberBuilder.build();
        String orderby = "";
        if (sOrderBySortKey) {
            orderby = "sort_key COLLATE LOCALIZED ASC";
        }
        mQueryHandler.startQuery(QUERY_TOKEN_LIST, null, query_uri, MemberProjection, null, null, orderby);
    }

    /**
     * The first result builds the adapter, wraps it in an InsertNewListAdapter that puts the
     * add-member row at position 0, and sets it as the scroll listener. Later results only swap
     * the cursor, and the adapter's changeCursor closes the previous one.
     */
    public void setAdapter() {
        if (mAdapter == null) {
            mAdapter = new ContactsItemListAdapter(this, mCursor);
            mInsertListAdapter = new InsertNewListAdapter(mAdapter, true);
            setListAdapter(mInsertListAdapter);
            getListView().setOnScrollListener(mAdapter);
            getListView().setFastScrollEnabled(true);
        } else {
            mAdapter.changeCursor(mCursor);
        }
    }

    /**
     * Builds "<display name> (<count>)", for example "Family (3)". The raw title is mapped through
     * getDisplayGroupName first. Before onCreate has found the title views, the call does nothing.
     */
    public void initTitle(String title, int count) {
        if (mTitleView != null && mTitleShadowView != null) {
            String s = ContactsUtility.getDisplayGroupName(mAppContext, title) + " (" + count + ")";
            mTitleView.setText(s);
            mTitleShadowView.setText(s);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mRunningProgress != null && mRunningProgress.isShowing()) {
            mRunningProgress.dismiss();
            mRunningProgress = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            ArrayList<Long> addedList = new ArrayList<Long>();
            ArrayList<Long> removedList =  new ArrayList<Long>();

            if (REQUEST_EDIT_GROUP == requestCode) {
                if (data != null) {
                    String name = data.getStringExtra("title");
                    if (name != null) {
                        if (!name.equals(mGroupName)) {
                            mIsDirty = true;
                            Activity activity = this.getParent();
                            mGroupName = name;
                            if (activity instanceof GroupDetailTabActivity) {
                                Log.v(TAG, "reset cache title: " + name);
                                ((GroupDetailTabActivity)activity).mGroupName = name;
                            }
                        }
                    }
                }
            }
            else if (RESULT_ADD_MEMBER_PICKED == requestCode) {
                ArrayList<Integer> result = data.getIntegerArrayListExtra("SELECTED_ID");
                mGroupId = this.getIntent().getLongExtra(EXTRA_GROUP_ID, 0);
                if (result != null) {
                    mIsDirty = true;
                    for (Integer id : result) {
                        addedList.add(Long.valueOf(id));
                    }
                    UpdateFavoriteTask task = new UpdateFavoriteTask(this);
                    GroupDataPack pack = new GroupDataPack();
                    pack.addedList = addedList;
                    pack.removeList = removedList;
                    pack.targetName = mGroupName;
                    task.execute(pack);
                }
            } else if (RESULT_REMOVE_MEMBER_PICKED == requestCode) {
                ArrayList<Integer> result = data.getIntegerArrayListExtra("SELECTED_ID");
                mGroupId = this.getIntent().getLongExtra(EXTRA_GROUP_ID, 0);
                if (result != null) {
                    mIsDirty = true;
                    for (Integer id : result) {
                        removedList.add(Long.valueOf(id));
                    }

                    UpdateFavoriteTask task = new UpdateFavoriteTask(this);
                    GroupDataPack pack = new GroupDataPack();
                    pack.addedList = addedList;
                    pack.removeList = removedList;
                    pack.targetName = mGroupName;
                    task.execute(pack);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Reads the parent's current group name, which onResume prefers over the local copy when it is
     * non-empty.
     */
    private String getParentCacheTitle() {
        GroupDetailTabActivity parent = (GroupDetailTabActivity) getParent();
        return parent.mGroupName;
    }

    /**
     * Callers treat a negative value as having no cached count, and onPrepareOptionsMenu treats 0
     * as an empty group.
     */
    private int getParentCacheCount() {
        GroupDetailTabActivity parent = (GroupDetailTabActivity) getParent();
        return parent.mCacheCount;
    }

    /**
     * Replaces any showing dialog with a new cancellable one, not yet shown, and records it in
     * mRunningProgress. The caller gets only a weak reference, so the task does not keep the
     * dialog reachable.
     */
    private WeakReference<Dialog> obtainProgressDialog(CharSequence msg) {
        if (mRunningProgress != null && mRunningProgress.isShowing()) {
            mRunningProgress.dismiss();
        }
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(msg);
        dialog.setCancelable(true);
        mRunningProgress = dialog;
        return new WeakReference<Dialog>(mRunningProgress);
    }

    /**
     * Carries the added ids, the removed ids and the group name from onActivityResult into the
     * background task.
     */
    private static class GroupDataPack {
        ArrayList<Long> addedList;
        ArrayList<Long> removeList;
        String targetName;
    }

    /**
     * Holds the activity weakly; each callback receives the target as a parameter. onPreExecute
     * shows the progress dialog, doInBackground writes the membership change, and onPostExecute
     * broadcasts the change and dismisses the dialog.
     */
    private static class UpdateFavoriteTask extends WeakAsyncTask<GroupDataPack, Void, Integer, GroupPeopleView> {

        WeakReference<Dialog> progressDialogRef = null;

        public UpdateFavoriteTask(GroupPeopleView target) {
            super(target);
        }

        @Override
        protected void onPreExecute(GroupPeopleView target) {
            super.onPreExecute(target);
            progressDialogRef = target.obtainProgressDialog(target.getText(R.string.msg_progress_dialog_msg));
            Dialog d = progressDialogRef.get();
            if (null != d) {
                d.show();
            }
        }

        @Override
        protected Integer doInBackground(GroupPeopleView target, GroupDataPack... params) {
            GroupDataPack pack = params[0];
            ArrayList<Long> addedList = pack.addedList;
            ArrayList<Long> removeList = pack.removeList;
            String targetName = pack.targetName;
            boolean isFavorite = false;
            if (targetName != null && targetName.equals("Favorite_8656150684447252476_6727701920173350445")) {
                isFavorite = true;
            }

            if (isFavorite) {
                GroupEntity.updateFavorite(target.mAppContext, addedList, removeList, null, false);
            } else {
                GroupEntity.updateGroup(target.mAppContext, addedList, removeList, targetName, targetName);
            }
            return 1;
        }

        @Override
        protected void onPostExecute(GroupPeopleView target, Integer result) {
            super.onPostExecute(target, result);
            ContactsUtils.broadcastFavoriteChangeIntent(target.mAppContext, target.mGroupName);
            if (target.isFinishing()) {
                return;
            }
            Dialog d = progressDialogRef.get();
            if (null != d && d.isShowing()) {
                d.dismiss();
            }
        }
    }

    /**
     * A static class holding the activity weakly, so queries still in flight do not keep a closed
     * activity in memory.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<GroupPeopleView> mActivity;

        public QueryHandler(GroupPeopleView activity) {
            super(activity.getContentResolver());
            mActivity = new WeakReference<GroupPeopleView>(activity);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            GroupPeopleView activity = mActivity.get();
            if (null != activity && !activity.isFinishing()) {
                switch (token) {
                    case DELETE_TOKEN:
                        if (activity.mRunningProgress != null && activity.mRunningProgress.isShowing()) {
                            activity.mRunningProgress.dismiss();
                        }
                        activity.setResult(RESULT_OK);
                        activity.finish();
                        break;
                }
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            GroupPeopleView activity = mActivity.get();
            if (null == activity || activity.isFinishing()) {
                if (null != cursor) {
                    if (null != activity) {
                        activity.mWorkerHandler.closeCursor(cursor);
                    } else {
                        cursor.close();
                    }
                }
                return;
            }
            switch (token) {
                // Decodes the first non-empty photo blob and stops scanning. The old bitmap is
                // recycled only after the view has been given the new one. With no usable blob the
                // default icon is shown. Indicators start only when the activity is in the
                // foreground.
                case TOKEN_QUERY_PHOTO: {
                    boolean hasPhoto = false;
                    if (null != cursor) {
                        while (cursor.moveToNext()) {
                            byte[] data = cursor.getBlob(0);
                            if (data != null && data.length > 0) {
                                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                                ContactsUtils.setApplyMaskBitmapToImageView(activity.mAppContext, activity.mPhotoView, bm);
                                if (null != activity.mGroupPhotoBitmap && !activity.mGroupPhotoBitmap.isRecycled()) {
                                    activity.mGroupPhotoBitmap.recycle();
                                }
                                activity.mGroupPhotoBitmap = bm;
                                hasPhoto = true;
                                break;
                            }
                        }
                        cursor.close();
                    }
                    if (!hasPhoto) {
                        activity.mGroupPhotoBitmap = null;
                        ContactsUtils.setApplyMaskBitmapToImageView(activity.mAppContext, activity.mPhotoView, com.htc.R.drawable.common_icon_default_group);
                    }
                    if (activity.mIsForegroundActivity) {
                        activity.startIndicator();
                    }
                    break;
                }

                // Reads the first summary row. The "summ_count" and "system_id" columns feed the
                // title and the delete-item rule, and the parent's cache is refreshed so the next
                // launch can show them without a query. getColumnIndexOrThrow can throw on a
                // missing column, so the finally block closes the cursor either way.
                case QUERY_TOKEN_NAME: {
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                String name = activity.mGroupName;
                                if (TextUtils.isEmpty(name)) {
                                    name = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                                }
                                int count = cursor.getInt(cursor.getColumnIndexOrThrow("summ_count"));
                                activity.mGroupSystemId = cursor.getString(cursor.getColumnIndexOrThrow("system_id"));
                                activity.initTitle(activity.mGroupName, count);
                                activity.mCountView.setText((CharSequence) null);
                                activity.mCountShadowView.setText((CharSequence) null);
                                if (count == 0) {
                                    activity.mEmptyTextView.setText(R.string.htc_GroupEmptyMessage);
                                }
                                Bitmap photo = activity.mGroupPhotoBitmap;
                                GroupDetailTabActivity parent = (GroupDetailTabActivity) activity.getParent();
                                parent.setCache((photo != null), photo, activity.mGroupName, count, null);

                            }
                        } finally {
                            activity.mWorkerHandler.closeCursor(cursor);
                        }
                    }
                    break;
                }

                // The dirty flag is cleared before the swap. The previous cursor is closed here
                // unless the adapter swap has already closed it.
                case QUERY_TOKEN_LIST: {
                    activity.mIsDirty = false; // Query done, set this flag.
                    Cursor temp = activity.mCursor;
                    activity.mCursor = cursor;
                    activity.setAdapter();
                    if (temp != null) {
                        if (!temp.isClosed()) {
                            temp.close();
                            temp = null;
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * View holder stored as each row's tag. It also receives that row's indicator results and
     * decides whether a separator is drawn between this row and the next.
     */
    protected class ContactListItemCache implements IndicatorResultListener, HtcListItemSeparable {

        public CharArrayBuffer primaryBuffer;
        public CharArrayBuffer sourceBuffer;
        public CharArrayBuffer secondaryBuffer;
        public QuickContactBadge photoView;
        public TextView indicatorTextView;
        public long contactId;
        public TextView primaryTextView;
        public TextView secondaryTextView;

        public PersonIndicatorRequest indicatorRequest;
        public CharSequence groupingKey;

        /**
         * Initial buffer capacities for the name, source and secondary text copied out of the
         * cursor.
         */
        public ContactListItemCache() {
            this.primaryBuffer = new CharArrayBuffer(128);
            this.sourceBuffer = new CharArrayBuffer(32);
            this.secondaryBuffer = new CharArrayBuffer(128);
        }

        @Override
        public void onIndicatorResult(final IndicatorResult result) {
            Bundle bundle = result.getBundle();
            if (bundle != null) {
                long id = bundle.getLong("contactId");
                if (id == this.contactId) {
                    final int totalCount = result.getTotalCount();
                    final String status = result.getStatusInfo().mStatusMessage;
                    Log.i(TAG, contactId + ") '" + primaryTextView.getText() + "' " + result.toString());
                    mHandler.postDelayed(new Runnable() {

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
                    }, 0);
                    mAdapter.putStatusArray(contactId, status);
                    mAdapter.putIndicatorArray(contactId, totalCount);
                }
            }
        }

        /**
         * Published partial results are ignored; only final results reach the row.
         */
        public void onPublishResult(IndicatorResult result) {
        }

        public void setIndicatorViewVisiblity(int visibility) {
            indicatorTextView.setVisibility(visibility);
        }

        /**
         * Caps the badge text; for example, 0 hides it, 7 shows "7" and 150 shows "99+".
         */
        public void setIndicatorCount(int count) {
            if (count > 0) {
                if (count > 99) {
                    indicatorTextView.setText("99+");
                    indicatorTextView.setVisibility(View.VISIBLE);
                } else {
                    indicatorTextView.setText("" + count);
                    indicatorTextView.setVisibility(View.VISIBLE);
                }
            } else {
                indicatorTextView.setVisibility(View.GONE);
            }
        }

        public boolean shouldDrawOnThis() {
            return true;
        }

        /**
         * Returns true when a separator belongs between this row and the next. A null or foreign
         * next item always separates. Two rows without a text view or without text are kept
         * together, and a row with text next to one without always separates. Otherwise the first
         * characters are compared ignoring case: "alice" and "Adam" stay together, while "Bob" and
         * "Adam" separate. With sort-key grouping the first characters of the groupingKey values
         * are compared instead, and rows where only one key is empty always separate.
         */
        public boolean shouldSeparate(Object listitem) {
            boolean handled;
            if (listitem == null) {
                handled = true;
            } else if (!(listitem instanceof ContactListItemCache)) {
                handled = true;
            } else {
                ContactListItemCache nextTag = (ContactListItemCache) listitem;
                if (primaryTextView == null && nextTag.primaryTextView == null) {
                    // do not layout separate
                    handled = false;
                } else if ((primaryTextView == null && nextTag.primaryTextView != null)
                        || (primaryTextView != null && nextTag.primaryTextView == null)) {
                    // must mLayout separate since one is not null
                    handled = true;
                } else {
                    final CharSequence listItemText = nextTag.primaryTextView.getText();
                    final CharSequence thisText = primaryTextView.getText();
                    if (TextUtils.isEmpty(listItemText) && TextUtils.isEmpty(thisText)) {
                        // do not layout separate
                        handled = false;
                    } else if ((TextUtils.isEmpty(listItemText) && !TextUtils.isEmpty(thisText))
                            || (!TextUtils.isEmpty(listItemText) && TextUtils.isEmpty(thisText))) {
                        // must layout separate since one is null
                        handled = true;
                    } else {
                        char listItemChar = listItemText.charAt(0);
                        char thisChar = thisText.charAt(0);
                        if (sGroupBySortKey) {
                            if ((TextUtils.isEmpty(nextTag.groupingKey) && !TextUtils.isEmpty(groupingKey))
                                    || (!TextUtils.isEmpty(nextTag.groupingKey) && TextUtils.isEmpty(groupingKey))) {
                                return true;
                            } else if (TextUtils.isEmpty(nextTag.groupingKey) && TextUtils.isEmpty(groupingKey)) {
                                return false;
                            }
                            if (null != nextTag.groupingKey && null != groupingKey) {
                                listItemChar = nextTag.groupingKey.charAt(0);
                                thisChar = groupingKey.charAt(0);
                            }
                        }
                        handled = Character.toLowerCase(listItemChar) != Character.toLowerCase(thisChar);
                    }
                }
            }
            return handled;
        }

        /**
         * Resizes the primary text to the full item height when the secondary line is hidden, and
         * to the shorter two-line height when it is shown, so both lines fit the row.
         */
        public void set2ndaryVisibility(int visibility) {
            if (visibility == View.GONE) {
                primaryTextView.getLayoutParams().height = (int)primaryTextView.getResources().getDimension(com.htc.R.dimen.htc_list_item_height);
            } else {
                primaryTextView.getLayoutParams().height = (int)primaryTextView.getResources().getDimension(com.htc.R.dimen.htc_list_item_layout_exclude_image_ball_height);
            }
            secondaryTextView.setVisibility(visibility);
        }
    }

    /**
     * Binds member rows from the list cursor. It also supplies the add-member row, pauses and
     * resumes indicator work on scroll, and gives the fast scroller an alphabet index.
     */
    protected class ContactsItemListAdapter extends PhotoPeopleCursorAdapter implements InsertNewListAdapterInterface,
            HtcAbsListView.OnScrollListener, SectionIndexer {

        /**
         * Column indexes filled by updateIndex whenever the cursor changes. mIdxSortKey is -1 when
         * the cursor has no sort_key column.
         */
        private int mIdxID;
        private int mIdxDisplayName;
        private int mIdxLookupKey;
        private int mIdxStatusUpdateId;
        private int mIdxAccountType;
        protected int mIdxSortKey;
        private AlphabetIndexer mIndexer;
        private int mSortIndexerColumnIdex;
        private int mGroupingColumnIndex;
        private String mAlphabet;
        private LayoutInflater mInflater;
        private int mIdxContactPresence;
        /**
         * Gates whether bindView updates row ids and queues indicator requests. It is false while
         * scrolling or paused.
         */
        protected boolean mDoAddIndicatorRequest = true;
        /**
         * Statuses and indicator counts stored by contact id, written by onIndicatorResult and
         * read by bindView and bindStatus.
         */
        protected SparseLongArray<String> mStatusArray;
        protected SparseLongArray<Integer> mIndicatorArray;

        /**
         * updateIndex must run before updateIndexer because the indexer column comes from the
         * indexes it fills. The index letters come from the platform's fast-scroll alphabet
         * string.
         */
        public ContactsItemListAdapter(Context context, Cursor cursor) {
            super(context, com.htc.R.layout.htc_list_item_image_ball_2text_2stamp_flatten, cursor, false);
            this.setPhotoUtils(mPhotoUtility);
            this.setActivity(GroupPeopleView.this);
            this.updateIndex(cursor);
           
            mStatusArray = new SparseLongArray<String>();
            mIndicatorArray = new SparseLongArray<Integer>();
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAlphabet = context.getString(com.android.internal.R.string.fast_scroll_alphabet);
            if (cursor != null) {
                updateIndexer(cursor);
            }
        }

        public void putStatusArray(long key, String value) {
            mStatusArray.put(key, value);
        }

        public void putIndicatorArray(long key, int value) {
            mIndicatorArray.put(key, value);
        }

        /**
         * Removing the idle handler before adding it keeps at most one registration pending. It
         * goes on the calling thread's queue (Looper.myQueue()), and from onResume that is the
         * main thread. It runs once, because queueIdle returns false.
         */
        public void updateIndicator() {
            GroupPeopleView.this.getMainLooper();
            Looper.myQueue().removeIdleHandler(mRestartIndicatorIdleHandler);
            GroupPeopleView.this.getMainLooper();
            Looper.myQueue().addIdleHandler(mRestartIndicatorIdleHandler);
        }

        @Override
        protected void onContentChanged() {
            super.onContentChanged();
            mIsDirty = true;
            if (mIsForegroundActivity) {
                mQueryHandler.cancelOperation(QUERY_TOKEN_NAME);
                mQueryHandler.cancelOperation(QUERY_TOKEN_LIST);
                mQueryHandler.cancelOperation(TOKEN_QUERY_PHOTO);

                String title = getParentCacheTitle();
                if (!TextUtils.isEmpty(title)) {
                    mGroupName = title;
                }
                pauseIndicator();
                startQueryName();
                startQuery();
                startQueryGroupPhoto();
            }
        }

        /**
         * Builds the contact's lookup URI from the row's id and lookup key, so the cursor must
         * already be positioned on that row.
         */
        public Uri getContactUri(Cursor cursor) {
            final String lookupKey = cursor.getString(this.mIdxLookupKey);
            final long contactId = cursor.getLong(this.mIdxID);
            return android.provider.ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
        }

        /**
         * Returns 0 for a null or closed cursor, and bindView skips indicator setup when the id is
         * not positive.
         */
        public long getContactId(Cursor cursor) {
            return (null != cursor && !cursor.isClosed()) ? cursor.getLong(this.mIdxID) : 0;
        }

        /**
         * Inflates the add-member row once and reuses the recycled view afterwards.
         */
        public View getInsertView(View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_add_new, parent, false);
                final TextView textView = (TextView) convertView.findViewById(com.htc.R.id.txt_1x1);
                textView.setText(R.string.htc_ListItemAddMember);
            }
            return convertView;
        }

        public void onInsertViewClick(View v) {
            doAddMember();
        }

        /**
         * Returning true reports the long click and the touch on the insert row as handled, so
         * neither goes further.
         */
        public boolean onInsertViewLongClick(View v) {
            return true;
        }

        public boolean onInsertViewTouch(View v, MotionEvent mv) {
            return true;
        }

        /**
         * Required columns are found by name. If one is missing, the exception is logged and the
         * remaining indexes keep their previous values. sort_key is optional and yields -1. The
         * photo id and photo URL indexes belong to the base adapter, which uses them when binding
         * photos.
         */
        protected void updateIndex(Cursor cursor) {
            try {
                this.mIdxID = cursor.getColumnIndexOrThrow("_id");
                this.mIdxDisplayName = cursor.getColumnIndexOrThrow("display_name");
                this.mIdxPhotoId = cursor.getColumnIndexOrThrow("photo_id");
                this.mIdxLookupKey = cursor.getColumnIndexOrThrow("lookup");
                this.mIdxAccountType = cursor.getColumnIndexOrThrow("ext_account_Type");
                this.mIdxPhotoUrl = cursor.getColumnIndexOrThrow("ext_photo_url");
                this.mIdxStatusUpdateId = cursor.getColumnIndexOrThrow("status_update_id");
                this.mIdxSortKey = cursor.getColumnIndex("sort_key");
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "Failed to get column index for cursor !!", ex);
            }
        }

        /**
         * The indexer is rebuilt only when its column changes; otherwise it is pointed at the new
         * cursor. The grouping column is refreshed on every call.
         */
        private void updateIndexer(Cursor cursor) {
            int newIndex = getIndexerColumnIndex();
            if (mIndexer == null) {
                mIndexer = new HtcAlphabetIndexer(cursor, newIndex, mAlphabet);
            } else if (newIndex != mSortIndexerColumnIdex) {
                mIndexer = new HtcAlphabetIndexer(cursor, newIndex, mAlphabet);
            } else {
                mIndexer.setCursor(cursor);
            }
            mSortIndexerColumnIdex = newIndex;
            mGroupingColumnIndex = getGroupingColumnIndex();
        }

        /**
         * Uses sort_key when sort-key ordering is on and the column exists, and otherwise
         * display_name (index 1 in MemberProjection). The index therefore follows the query's
         * order.
         */
        private int getIndexerColumnIndex() {
            int index = mIdxDisplayName;
            if (sOrderBySortKey && mIdxSortKey >= 0) {
                index = mIdxSortKey;
            }
            return index;
        }

        /**
         * Chooses the grouping column the same way, but from the grouping flag. bindView copies
         * that column into each row's groupingKey.
         */
        private int getGroupingColumnIndex() {
            int index = mIdxDisplayName;
            if (sGroupBySortKey && mIdxSortKey >= 0) {
                index = mIdxSortKey;
            }
            return index;
        }

        /**
         * Passing the current cursor does nothing. Otherwise the old cursor's observers are
         * removed and the cursor is closed through the worker handler. The new cursor gets both
         * observers and fresh column indexes before observers are notified; a null cursor marks
         * the data invalid instead.
         */
        public void changeCursor(Cursor cursor) {
            if (cursor != mCursor) {
                if (null != mCursor) {
                    final Cursor tmpCursor = mCursor;
                    tmpCursor.unregisterContentObserver(mChangeObserver);
                    tmpCursor.unregisterDataSetObserver(mDataSetObserver);
                    mWorkerHandler.closeCursor(tmpCursor);
                }
                mCursor = cursor;
                if (null != cursor) {
                    cursor.registerContentObserver(mChangeObserver);
                    cursor.registerDataSetObserver(mDataSetObserver);
                    this.updateIndex(cursor);
                    updateIndexer(cursor);
                    mDataValid = true;
                    notifyDataSetChanged();
                } else {
                    mRowIDColumn = -1;
                    mDataValid = false;
                    // notify the observers about the lack of a data set
                    notifyDataSetInvalidated();
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);
            final ContactListItemCache cache = new ContactListItemCache();
            cache.primaryTextView = (TextView) view.findViewById(com.htc.R.id.txt_1x1);
            cache.secondaryTextView = (TextView) view.findViewById(com.htc.R.id.txt_2x1);
            cache.photoView = (QuickContactBadge) view.findViewById(com.htc.R.id.photo);
            cache.indicatorTextView = (TextView) view.findViewById(com.htc.R.id.ball);
            view.setTag(cache);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ContactListItemCache cache = (ContactListItemCache) view.getTag();

            if (isIndicatorEnabled()) {
                int indiCount = mIndicatorArray.get(cursor.getLong(mIdxID), 0);
                cache.setIndicatorCount(indiCount);

                if (mDoAddIndicatorRequest) {
                    cache.contactId = cursor.getLong(mIdxID);
                    Log.w(TAG, "contactId: " + cache.contactId);
                    Bundle b = new Bundle();
                    b.putLong("contactId", cache.contactId);
                    if (cache.contactId > 0) {
                        if (cache.indicatorRequest == null) {
                            PersonIndicatorRequest indicatorRequest = new PersonIndicatorRequest(context, cache, b, cache.contactId);
                            mIndicatorReqList.add(indicatorRequest);
                            cache.indicatorRequest = indicatorRequest;
                        } else {
                            cache.indicatorRequest.changePersonId(b, cache.contactId);
                        }
                        
                        if (-1 != mIdxStatusUpdateId) {
                            Log.w(TAG, "statusUpdateId: " + cursor.getLong(mIdxStatusUpdateId));
                            cache.indicatorRequest.changeStatusId(cursor.getLong(mIdxStatusUpdateId));
                        }
                    }

                    addIndicatorRequest(cache.indicatorRequest);
                }
            }

            // Set the name
            cursor.copyStringToBuffer(mIdxDisplayName, cache.primaryBuffer);
            int size = cache.primaryBuffer.sizeCopied;
            if (size != 0) {
                cache.primaryTextView.setText(cache.primaryBuffer.data, 0, size);
            } else {
                cache.primaryTextView.setText(R.string.people_unnamed);
            }
            cache.set2ndaryVisibility(View.GONE);
            final String accountType = cursor.getString(mIdxAccountType);
            cache.set2ndaryVisibility(View.GONE);
            super.bindPhoto(mAppContext, cursor, cache.photoView, accountType);
            cache.photoView.assignContactUri(android.provider.ContactsContract.Contacts.getLookupUri(cursor.getLong(mIdxID), cursor.getString(mIdxLookupKey)));
            bindStatus(view, context, cursor, cache, accountType);

            // The grouping key is stored for shouldSeparate to compare with the neighbouring row.
            if (mGroupingColumnIndex > 0) {
                final CharSequence groupingKey = cursor.getString(mGroupingColumnIndex);
                cache.groupingKey = groupingKey;
            }
        }

        /**
         * Restores the stored status text for this contact and shows the second line only when
         * that text is non-empty.
         */
        protected void bindStatus(View view, Context context, Cursor cursor, ContactListItemCache cache, String accountType) {
            String status = mStatusArray.get(cursor.getLong(mIdxID));
            if (TextUtils.isEmpty(status)) {
                cache.set2ndaryVisibility(View.GONE);
                cache.secondaryTextView.setText("");
            } else {
                cache.set2ndaryVisibility(View.VISIBLE);
                cache.secondaryTextView.setText(status);
            }
        }

        /**
         * Does what onScrollStateChanged does when scrolling stops: restarts processing and queues
         * a request for every visible member row. The IndexOutOfBoundsException is caught because
         * the list can change between reading its position and reading its children.
         */
        private MessageQueue.IdleHandler mRestartIndicatorIdleHandler = new MessageQueue.IdleHandler() {

            public boolean queueIdle() {
                Log.i("GroupPeopleView.Adapter", "RestartIndicator triggered by IdleHandler");
                try {
                    startIndicator();
                    mDoAddIndicatorRequest = true;
                    int firstVisibleItem = mList.getFirstVisiblePosition();
                    for (int i = 0; i < mList.getChildCount(); i++) {
                        View v = mList.getChildAt(i);
                        Object listItem = mList.getItemAtPosition(firstVisibleItem + i);
                        Object tagObj = v.getTag();
                        if (listItem instanceof Cursor) {
                            Cursor cursor = (Cursor) listItem;
                            if (tagObj != null && tagObj instanceof ContactListItemCache) {
                                ContactListItemCache cache = (ContactListItemCache) tagObj;
                                long contactId = getContactId(cursor);
                                cache.contactId = contactId;
                                Bundle b = new Bundle();
                                b.putLong("contactId", contactId);
                                if (cache.indicatorRequest == null) {
                                    PersonIndicatorRequest request = new PersonIndicatorRequest(mAppContext, cache, b, contactId);
                                    mIndicatorReqList.add(request);
                                    cache.indicatorRequest = request;
                                } else {
                                    cache.indicatorRequest.changePersonId(b, contactId);
                                }

                                if (-1 != mIdxStatusUpdateId) {
                                    cache.indicatorRequest.changeStatusId(cursor.getLong(mIdxStatusUpdateId));
                                }
                                addIndicatorRequest(cache.indicatorRequest);
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException ex) {
                    Log.w(TAG, "Failed to start indicator requery, but it's ok since listview has became invalid.");
                }
                return false;
            }
        };

        /**
         * Per-frame scroll positions are not needed; only state changes matter.
         */
        public void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        /**
         * State 0 is the idle state. Any other state pauses indicator work. On idle, visible child
         * i is matched to adapter position first visible + i. The insert row is not a Cursor item
         * and is skipped, and each member row gets its id refreshed and its request queued again.
         */
        public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);

            if (scrollState != 0) { // not idle
                pauseIndicator();
                mDoAddIndicatorRequest = false;
            } else {
                try {
                    startIndicator();
                    mDoAddIndicatorRequest = true;
                    int firstVisibleItem = mList.getFirstVisiblePosition();
                    for (int i = 0; i < mList.getChildCount(); i++) {
                        View v = mList.getChildAt(i);
                        Object listItem = mList.getItemAtPosition(firstVisibleItem + i);
                        Object tagObj = v.getTag();
                        if (listItem instanceof Cursor) {
                            Cursor cursor = (Cursor) listItem;
                            if (tagObj != null && tagObj instanceof ContactListItemCache) {
                                ContactListItemCache cache = (ContactListItemCache) tagObj;
                                long contactId = getContactId(cursor);
                                cache.contactId = contactId;
                                Bundle b = new Bundle();
                                b.putLong("contactId", contactId);
                                if (cache.indicatorRequest == null) {
                                    PersonIndicatorRequest request = new PersonIndicatorRequest(mAppContext, cache, b, contactId);
                                    mIndicatorReqList.add(request);
                                    cache.indicatorRequest = request;
                                } else {
                                    cache.indicatorRequest.changePersonId(b, contactId);
                                }

                                if (-1 != mIdxStatusUpdateId) {
                                    cache.indicatorRequest.changeStatusId(cursor.getLong(mIdxStatusUpdateId));
                                }
                                addIndicatorRequest(cache.indicatorRequest);
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException ex) {
                    Log.w(TAG, "Failed to start indicator requery, but it's ok since listview has became invalid.");
                }
            }
        }

        /**
         * Section titles come straight from the alphabet indexer built from the cursor.
         */
        public Object[] getSections() {
            return mIndexer.getSections();
        }

        /**
         * Builds the indexer lazily from the current cursor when needed, and returns 0 when no
         * open cursor is available.
         */
        public int getPositionForSection(int sectionIndex) {
            if (mIndexer == null) {
                Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    updateIndexer(cursor);
                } else {
                    return 0;
                }
            }
            return mIndexer.getPositionForSection(sectionIndex);
        }

        /**
         * Always reports section 0.
         */
        public int getSectionForPosition(int position) {
            return 0;
        }

        public final int getAccountTypeIndex() {
            return mIdxAccountType;
        }

        public void setDoAddIndicatorRequest(boolean state) {
            this.mDoAddIndicatorRequest = state;
        }

    }

    /**
     * Non-static inner handler for the IP-dial prefix query. A result that arrives while finishing
     * is closed. Otherwise it is handed to startManagingCursor so the activity manages its
     * lifecycle, and it is stored for the dial helpers.
     */
    private final class QueryIPDialHandler extends AsyncQueryHandler {

        public QueryIPDialHandler(final Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            if (isFinishing()) {
                if (null != cursor) {
                    cursor.close();
                }
                return;
            }
            switch (token) {
                case IP_DIAL_QUERY_TOKEN:
                    if (null != cursor) {
                        startManagingCursor(cursor);
                        mIpDialCursor = cursor;
                    }
                    break;
            }
        }
    }
}
