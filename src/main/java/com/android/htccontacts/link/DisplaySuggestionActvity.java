/*
 * Shows groups of suggested contacts to link, lets the user tick or untick each suggestion, and on
 * OK or Dismiss writes the outcome to the contacts provider in one batch. Groups come from an
 * intent extra read in processIntent. onResume queries the parent contacts, queryChild starts one
 * child query per returned parent, and QueryHandler builds one adapter section for each parent
 * that still has rows. Taps toggle ids in each group's ticked list. Either button starts a
 * background thread that turns the groups into ContentProviderOperations in mOperations, applies
 * them with applyBatch, and then dismisses the progress dialog on the UI thread.
 */
package com.android.htccontacts.link;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.RawContacts;
import android.provider.HtcContactsContract;
import android.provider.HtcContactsContract.Contacts;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.htccontacts.BackgroundWorkerHandler;
import com.android.htccontacts.R;
import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.customize.CustomizeResource;
import com.android.htccontacts.link.ContactLinkActivity.ListItemCache;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.android.htccontacts.widget.SimpleIndexableListAdapter;
import com.google.android.collect.Lists;
import com.htc.widget.HtcListView;
import com.htc.widget.Title1;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DisplaySuggestionActvity extends BaseListActivity {
    private static final String TAG = "DisplaySuggestionActvity";
    /**
     * These tokens tell QueryHandler.onQueryComplete whether a result is the parent list or one
     * group's children.
     */
    private static final int QUERY_TOKEN_PARENT = 0;
    private static final int QUERY_TOKEN_CHILD = 1;

    public static final int TYPE_PARENT = 1;
    public static final int TYPE_CHILD = 2;

    private QueryHandler mQueryHandler;
    protected ContentResolver mResolver;
    protected Button mSaveButton;
    protected Button mCancelButton;
    /**
     * Static and decoded in onCreate; onDestroy recycles it and sets it to null, so it is usable
     * only while an instance is alive.
     */
    public static Bitmap defaultIcon;
    /**
     * Holds one ContactsInfo per parent contact, in intent order. Entries are removed during
     * loading when a parent or its children return no rows.
     */
    private ArrayList<ContactsInfo> mSuggestId = new ArrayList<ContactsInfo>();
    /**
     * Kept open after the parent query so that child adapters can read it; it is closed in
     * onDestroy.
     */
    private Cursor mParentCursor;
    protected SimpleIndexableListAdapter mAdapter;
    private BackgroundWorkerHandler mWorkerHandler;
    private ProgressDialog mSaveProgressDialog;
    /**
     * linkSelectedSuggest or removeAllSuggest collects operations here, and doSaveProcess applies
     * them together in one batch.
     */
    final ArrayList<ContentProviderOperation> mOperations = Lists.newArrayList();

    /**
     * Becomes false when any child query returns rows, and decides between setting the adapter and
     * showing the empty state.
     */
    private boolean isListEmpty = true;
    /**
     * Set by the button pressed: true links the ticked suggestions, and false records every
     * candidate as dismissed.
     */
    private boolean isOK = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "-----------onCreate:"+getPackageName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.link_suggest_contact_list);
        mResolver = getContentResolver();
        mQueryHandler = new QueryHandler(this);
        Title1 title = (Title1) findViewById(com.htc.R.id.title_1);
        if (title != null) {
            title.setTitle1(R.string.htc_found_suggestion_title);
        }
        initListView();
        setListeners();
        processIntent();
        mWorkerHandler = new BackgroundWorkerHandler(
                getContentResolver());
        defaultIcon = BitmapFactory.decodeResource(getResources(),
                com.htc.R.drawable.common_icon_default_avatar);

        mOperations.clear();
    }

    // The extra holds groups separated by 0; the first id of a group is the parent, the rest are its suggestions.
    private void processIntent(){
        // Example: [10, 11, 12, 0, 20, 21] gives parent 10 with children 11 and 12, and parent 20
        // with child 21. A null extra leaves the list empty, so nothing is queried later.
        ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra("contacts_has_suggest");
        mSuggestId.clear();
        if(ids!=null){
            ContactsInfo contact = null;
            boolean isStart = true;
            for(int id:ids){
                Log.d(TAG, "-----------id:"+id);
                if(id == 0){
                    isStart = true;
                    contact = null;
                    continue;
                }
                // contact is never null in the else branch, because isStart is false only after a
                // group has been started.
                if(isStart){
                    contact = new ContactsInfo(id);
                    mSuggestId.add(contact);
                }else{
                    // ContactsInfo.add ignores duplicates and any child after the fifth.
                    contact.add(id);
                }
                isStart = false;
            }
        }
    }

    private void initListView(){
        mList.setTopBorderHeight(0);
        mList.setFillEmpty(false);
        setEmptyText(R.string.htc_company_directory_empty);
    }
    protected void setListeners() {
        final HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
        mSaveButton = (Button) buttonLayout.getButton1View();
        mSaveButton.setTextColor(getResources().getColorStateList(R.color.common_panel_navbar_button_text));
        mSaveButton.setText(R.string.ok);
        mCancelButton = (Button) buttonLayout.getButton2View();
        mCancelButton.setText(R.string.Dismiss_all_options);
        // finish runs right after the save thread starts, without waiting for the thread to end.
        mSaveButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                isOK = true;
                doSaveAction();
                finish();
            }});
        mCancelButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                isOK = false;
                doSaveAction();
                finish();
            }});
    }

    /**
     * Groups with no ticked child are skipped. For the rest, contact ids are mapped to raw contact
     * ids, because aggregation exceptions are set between raw contacts.
     */
    private void linkSelectedSuggest() {
        ArrayList<Long> parentIds = new ArrayList<Long>();
        ArrayList<Long> childIds = new ArrayList<Long>();
        Cursor parentC = null;
        Cursor childC = null;
        for(ContactsInfo c:mSuggestId){
            parentIds.clear();
            childIds.clear();
            if(c.mChildIdNeedAdd.size()>0){
                // Collects every raw contact of the parent contact, without duplicates.
                parentC = mResolver.query(RawContacts.CONTENT_URI,new String[]{RawContacts._ID}, " contact_id = "+c.parent_id, null, null);
                if(parentC!=null){
                    while(parentC.moveToNext()){
                        if(!parentIds.contains(parentC.getLong(0))){
                            parentIds.add(parentC.getLong(0));
                        }
                    }
                    parentC.close();
                }
                // Builds contact_id IN (a,b,...) from the ticked ids, and setLength drops the
                // trailing comma; ticked 11 and 12 give "contact_id IN (11,12) ".
                StringBuilder sb = new StringBuilder();
                sb.append("contact_id");
                sb.append(" IN (");
                for (int chld:c.mChildIdNeedAdd) {
                    sb.append(chld);
                    sb.append(",");
                }
                sb.setLength(sb.length() - 1);
                sb.append(")");
                sb.append(' ');
                childC = mResolver.query(RawContacts.CONTENT_URI,new String[]{RawContacts._ID}, sb.toString(), null, null);
                if(childC!=null){
                    while(childC.moveToNext()){
                        if(!childIds.contains(childC.getLong(0))){
                            childIds.add(childC.getLong(0));
                        }
                    }
                    childC.close();
                }
                joinSuggestIds(parentIds,childIds);
            }
        }
    }

    /**
     * Pairs every parent raw contact with every child raw contact, so 2 parent and 3 child raw
     * contacts give 6 operations. Nothing is queued if either list is empty.
     */
    private void joinSuggestIds(ArrayList<Long> parentIds,ArrayList<Long> childIds) {
        if(parentIds.size()>0 && childIds.size()>0){
            for(long pid:parentIds){
                for(long cid:childIds){
                    setAggregationException(pid, cid,
                            AggregationExceptions.TYPE_KEEP_TOGETHER,1);
                }
            }
        }
    }

    /**
     * Only queues the update; it is not applied here. The update goes to the
     * aggregation_exceptions_manual path with method_id appended as the row id, and carries the
     * type and both raw contact ids.
     */
    protected void setAggregationException(long pid,long cid, int type,
            long method_id) {
            Uri uri = Uri.withAppendedPath(HtcContactsContract.AUTHORITY_URI,"aggregation_exceptions_manual");
            Uri result = ContentUris.withAppendedId(uri,method_id);
            Builder builder = ContentProviderOperation.newUpdate(result);
            builder.withValue(AggregationExceptions.TYPE, type);
            builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, pid);
            builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, cid);
            mOperations.add(builder.build());
    }
    /**
     * Records every candidate, ticked or not, as a suggest exception from the parent to that
     * child. A child id equal to the parent id is skipped.
     */
    private void removeAllSuggest(){
        for(ContactsInfo c:mSuggestId){
            for(int id : c.mChildId){
                long chid = id;
                if(c.parent_id != chid){
                    Uri uri = HtcContactsContract.SuggestException.CONTENT_URI;
                    Builder builder = ContentProviderOperation.newInsert(uri);
                    builder.withValue("source_id", c.parent_id);
                    builder.withValue("target_id", chid);
                    mOperations.add(builder.build());
                }
            }
        }
    }

    @Override
    public void onListItemClick(HtcListView l, View v, int position, long id) {
        Log.d(TAG, "------------onListItemClick:position"+position);
        // Only rows tagged with a ListItemCache are handled. The group is found by comparing its
        // parent id to the cache's mType, and the child id by reading the group's child adapter at
        // the cache's mPos. The check image and the group's ticked list are then flipped together.
        if(v.getTag() instanceof ListItemCache){
            for(ContactsInfo c : mSuggestId){
                if(c.parent_id == ((ListItemCache)v.getTag()).mType){
                    int CHILD_ID = c.getId(((ListItemCache)v.getTag()).mPos);
                    Log.d(TAG, "onListItemClick:CHILD_ID:"+CHILD_ID);
                    ImageView check =((ListItemCache)v.getTag()).mCheck;
                    if(((ListItemCache)v.getTag()).isChecked){
                        ((ListItemCache)v.getTag()).isChecked =false;
                        check.setImageResource(CustomizeResource.getContactUnlinkedButtonResourceId(this));
                        c.removeId(CHILD_ID);
                    }else{
                        ((ListItemCache)v.getTag()).isChecked =true;
                        check.setImageResource(CustomizeResource.getContactLinkedButtonResourceId(this));
                        c.addId(CHILD_ID);
                    }
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is cancelled on every resume.
        notificationManager.cancel(1);
        // This runs on every resume, so the adapter and all queries are rebuilt each time the
        // activity comes back.
        startAsyncQurey();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (defaultIcon != null) {
            defaultIcon.recycle();
            defaultIcon = null;
        }
        if (mParentCursor != null) {
            mParentCursor.close();
        }
        // changeCursor(null) on each child adapter closes the cursor it held.
        if (mSuggestId != null && mSuggestId.size() > 0) {
            for (ContactsInfo contact : mSuggestId) {
                if (contact.mChildAdapter != null) {
                    contact.mChildAdapter.changeCursor(null);
                }
            }
        }
    }

    /**
     * Builds "_id IN ( p1,p2 )" from the parent ids and starts the parent query sorted by display
     * name. With no groups, nothing is queried and no adapter is set.
     */
    private void startAsyncQurey() {
        mAdapter = null;
        mAdapter = new SimpleIndexableListAdapter(this);
        StringBuilder sb = new StringBuilder();
        if (mSuggestId.size() > 0) {
            Log.d(TAG, "2.query parent list");
            sb.append("_id");
            sb.append(" IN ( ");
            for (ContactsInfo contact : mSuggestId) {
                sb.append(contact.parent_id);
                sb.append(",");
            }
            sb.setLength(sb.length() - 1);
            sb.append(" )");

            mQueryHandler.startQuery(QUERY_TOKEN_PARENT, null, Contacts.SIMPLE_CONTENT_URI,
                    ContactLinkActivity.CONTACTS_SUMMARY_PROJECTION, sb.toString(), null,
                    "display_name" + " COLLATE LOCALIZED ASC");
        }
    }

    /**
     * Finds the group for parent_id, builds its child selection, and records the parent's row
     * position in the parent cursor. It then starts the child query with that position as the
     * cookie.
     */
    private void queryChild(long parent_id,int position) {
        Log.d(TAG, "4.query child list");
        StringBuilder sb = new StringBuilder();
        ContactsInfo mContact = null;
        for (ContactsInfo contact : mSuggestId) {
            if (contact.parent_id == parent_id) {
                if (contact.mChildId.size() > 0) {
                    sb.append("_id");
                    sb.append(" IN ( ");
                    for (int id : contact.mChildId) {
                        sb.append(id);
                        sb.append(",");
                    }
                    sb.setLength(sb.length() - 1);
                    sb.append(" )");
                } else {
                    sb.append("_id");
                    sb.append(" = -1 ");
                }
                mContact = contact;
                break;
            }
        }
        if (mContact != null) {
            // parent_position later links the child result back to this group. loadComplete marks
            // that the parent was returned by the parent query.
            mContact.parent_position = position;
            mContact.loadComplete = true;
            // The rows this query builds all start ticked, and so do their ids.
            mContact.mChildIdNeedAdd.clear();
            mContact.mChildIdNeedAdd.addAll(mContact.mChildId);
            mQueryHandler.loadParentComplete = false;
            mQueryHandler.startQuery(QUERY_TOKEN_CHILD, Integer.toString(position),
                    Contacts.SIMPLE_CONTENT_URI, ContactLinkActivity.CONTACTS_SUMMARY_PROJECTION,
                    sb.toString(), null, "display_name" + " COLLATE LOCALIZED ASC");
        }
    }
    /**
     * Posted to the UI thread at the end of a save. It dismisses the dialog and, when its flag is
     * set, finishes the activity.
     */
    class DismissProgressRunner implements Runnable {
        boolean isFinish = false;
        public DismissProgressRunner(boolean finish) {
            isFinish = finish;
        }
        public void run() {
            dismissSaveyProgress();
            if(isFinish)
                finish();
        }
    }
    /**
     * Runs on SaveProcessThread and builds the operations according to isOK. It applies them in
     * one batch to the contacts authority, then posts the dismiss runner. result stays true on
     * every path, so the runner also calls finish.
     */
    private void doSaveProcess() {
        runOnUiThread(showProgressRunner);
        boolean result = true;
        try {
            if(isOK)
                linkSelectedSuggest();
            else
                removeAllSuggest();
            if (mOperations != null && !mOperations.isEmpty()) {
                mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
            }
        }  catch (SQLiteFullException e) {
            // This runs off the UI thread, so the toast is posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(DisplaySuggestionActvity.this, R.string.contactSavedErrorToast, Toast.LENGTH_LONG).show();
                }
            });
        } catch (SQLiteDiskIOException e) {
            Log.e(TAG, e.toString());
        } catch (SQLiteException e) {
            Log.e(TAG, e.toString());
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        DismissProgressRunner dismissProgressRunner = new DismissProgressRunner(result);
        runOnUiThread(dismissProgressRunner);
    }
    private class SaveProcessThread extends Thread {
        @Override
        public void run() {
            Log.v(TAG, "doSaveProcess start");
            doSaveProcess();
        }
    }

    Runnable showProgressRunner = new Runnable() {
        public void run() {
            showSaveProgress();
        }
    };

    /**
     * Does nothing once the activity is finishing. Otherwise it creates the indeterminate,
     * cancelable dialog the first time and shows it again on later calls.
     */
    protected void showSaveProgress() {
        if (isFinishing()) {
            return;
        }
        if (mSaveProgressDialog == null) {
            String displayStr = getString(R.string.msg_progress_dialog_msg);
            mSaveProgressDialog = ProgressDialog.show(this,null, displayStr, true, true);
        } else if (!mSaveProgressDialog.isShowing()) {
            mSaveProgressDialog.show();
        }
    }

    protected void dismissSaveyProgress() {
        if(mSaveProgressDialog != null && mSaveProgressDialog.isShowing()) {
            mSaveProgressDialog.dismiss();
        }
    }
    /**
     * The save runs on a new thread, which keeps the provider queries and the batch off the UI
     * thread.
     */
    private void doSaveAction() {
        SaveProcessThread savingThread = new SaveProcessThread();
        savingThread.start();
    }
    /**
     * Holds the activity weakly and drops results once the activity is gone or finishing. Results
     * arrive on the thread that created the handler, here the UI thread in onCreate, so callbacks
     * never overlap.
     */
    protected class QueryHandler extends AsyncQueryHandler {
        protected final WeakReference<DisplaySuggestionActvity> mActivity;

        public boolean loadParentComplete = false;
        public boolean loadChildComplete = false;
        public Context mContext;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mActivity = new WeakReference<DisplaySuggestionActvity>(
                    (DisplaySuggestionActvity) context);
            mContext = context;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final DisplaySuggestionActvity activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                if (token == QUERY_TOKEN_PARENT) {
                    // The loop below only starts child queries. The groups the parent query did
                    // not return are therefore removed before any child result is handled.
                    mParentCursor = cursor;
                    if (mParentCursor != null && mParentCursor.getCount() > 0) {
                        loadParentComplete = true;
                        while (mParentCursor.moveToNext()) {
                            Log.d(TAG, "3.query parent's child");
                            long parent_id = mParentCursor.getLong(0);
                            queryChild(parent_id, mParentCursor.getPosition());
                        }
                        // Iterates over a copy so that entries can be removed from mSuggestId
                        // during the loop.
                        ArrayList<ContactsInfo> mIds = ((ArrayList<ContactsInfo>) mSuggestId
                                .clone());
                        for (ContactsInfo contact : mIds) {
                            if (contact.loadComplete == false) {
                                mSuggestId.remove(contact);
                            }
                        }
                    }
                } else if (token == QUERY_TOKEN_CHILD) {
                    // The cookie is the parent's cursor position, which is matched against
                    // parent_position to find the group.
                    int position = Integer.parseInt(cookie.toString());
                    ContactsInfo mContact = null;
                    for (ContactsInfo contact : mSuggestId) {
                        if (contact.parent_position == position) {
                            mContact = contact;
                            break;
                        }
                    }
                    if (mContact != null) {
                        // A group whose child query returns no rows is removed. Otherwise its
                        // adapter becomes one tagged section of mAdapter, labelled with the parent
                        // id.
                        if (cursor != null && cursor.getCount() > 0) {
                            isListEmpty = false;
                            mContact.mChildAdapter = new DisplaySuggestListAdapter(mContext,
                                    cursor, mParentCursor,position);
                            mAdapter.add(new InsertNewTagListAdapter(mContact.mChildAdapter, true,Integer.toString(mContact.parent_id)));
                        } else {
                            mSuggestId.remove(mContact);
                        }
                    }
                    // Loading counts as complete only when no remaining group still has
                    // parent_position -1. The list or the empty state is then shown.
                    loadChildComplete = true;
                    for (ContactsInfo contact : mSuggestId) {
                        if (contact.parent_position == -1) {
                            loadChildComplete = false;
                            break;
                        }
                    }
                    if (loadChildComplete) {
                        Log.d(TAG, "5.loadChildComplete");

                        if (!isListEmpty) {
                            setListAdapter(mAdapter);
                        } else {
                            setListEmpty();
                        }
                    }
                } else {
                    // Results with any other token are only closed, through the worker handler.
                    if (cursor != null) {
                        mWorkerHandler.closeCursor(cursor);
                    }
                }
            }
        }
    }

    /**
     * mChildId holds the candidates and mChildIdNeedAdd the ticked ones among them, which queryChild
     * sets to all of them; toggles in the UI leave the candidate list as it is.
     */
    private class ContactsInfo {
        /**
         * Stays -1 until queryChild stores the parent's position in the parent cursor.
         */
        public int parent_position = -1;
        private int parent_id;
        private ArrayList<Integer> mChildId = new ArrayList<Integer>();
        private ArrayList<Integer> mChildIdNeedAdd = new ArrayList<Integer>();
        public boolean loadComplete = false;
        public DisplaySuggestListAdapter mChildAdapter;

        ContactsInfo(int id) {
            parent_id = id;
        }
        /**
         * Ignores duplicates and keeps at most five candidates per parent.
         */
        public void add(int child) {
            if (!mChildId.contains(child)&& mChildId.size()< 5)
                mChildId.add(child);
        }

        /**
         * Removes through indexOf, because remove with an int argument would treat the id as a
         * list index.
         */
        public void removeId(int id){
            if(mChildIdNeedAdd.contains(id))
                mChildIdNeedAdd.remove(mChildIdNeedAdd.indexOf(id));
        }
        public void addId(int id){
            if(!mChildIdNeedAdd.contains(id))
                mChildIdNeedAdd.add(id);
        }
        /**
         * Reads column 0 of the child row at position and casts it to int. Returns -1 when the
         * adapter item is not a Cursor.
         */
        public int getId(int position){
            Object obj = mChildAdapter.getItem(position);
            if(obj instanceof Cursor){
                return (int) ((Cursor)obj).getLong(0);
            }else{
                return -1;
            }
        }
    }
}
