/*
 * Lets the user tick user-created contact groups in a multiple-choice list and delete them in one
 * batch. onResume starts an asynchronous groups query through QueryHandler whenever isDirty is
 * set. onQueryComplete swaps the new cursor into GroupListItemAdapter and records the column
 * indexes, and bindView then maps each checked list position to its group title in mItemMap. The
 * delete button opens a confirmation dialog, after which doUpdate collects the checked titles and
 * removeGroup issues a single OR-joined delete behind a progress dialog. onDeleteComplete
 * dismisses that dialog, broadcasts the change and posts a delayed finish through mHandler.
 */
package com.android.htccontacts.group;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.htccontacts.BackgroundWorkerHandler;
import com.android.htccontacts.R;
import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.Title1;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupRemoveActivity extends BaseListActivity {
    private static final String TAG = "GroupRemoveActivity";
    /**
     * Identifies the groups query, so startQuery can cancel a pending query before it starts
     * another.
     */
    protected static final int QUERY_TOKEN = 0;
    /**
     * Delete tokens passed to startDelete; onDeleteComplete matches them to set the corresponding
     * return flag.
     */
    protected static final int DELETE_TOKEN_1 = 1;
    protected static final int DELETE_TOKEN_2 = 2;

    protected static final int DIALOG_PROGRESS = 10;
    /**
     * Posted to mHandler 500 ms after a delete completes, so the activity finishes shortly after
     * the progress dialog closes.
     */
    protected static final int MSG_FINISH_SELF = 0x0101;

    protected Button mSaveButton;
    protected Button mCancelButton;

    /**
     * Both flags are set true in QueryHandler's constructor and again when the matching delete
     * returns; the sync is triggered only while both are true.
     */
    protected boolean isDeleteToken1Return;
    protected boolean isDeleteToken2Return;

    protected GroupListItemAdapter mCursorAdapter;
    protected ContentResolver mResolver;

    protected HtcListView mListView;
    /**
     * List position to group title. Entries come only from bindView, which adds checked rows and
     * removes unchecked ones, so doUpdate can delete a checked position only after its row has
     * been bound while checked.
     */
    protected HashMap<Integer, String> mItemMap = new HashMap<Integer, String>();
    protected QueryHandler mQueryHandler;
    protected Cursor mCursor;
    // Set when the list content changes so the groups are queried again on resume
    protected boolean isDirty = true;

    protected View mHeaderView;

    /**
     * Column indexes resolved from the cursor in onQueryComplete and read by bindView for every
     * row.
     */
    protected int mGroupIDIdx;
    protected int mGroupNameIdx;
    protected int mGroupMemberCountIdx;
    protected int mGroupSyncIDIdx;
    protected int mGroupPhotoIdx;

    private BackgroundWorkerHandler mWorkerHandler;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Indeterminate and not cancelable, so the user can't dismiss it while the delete runs;
        // onDeleteComplete dismisses it.
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.htc_group_remove_activity);
        findViews();
        setListeners();

        // Multiple-choice mode is what lets getCheckedItemPositions report several ticked rows at
        // once.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        Title1 title = (Title1) (Object) findViewById(com.htc.R.id.title_1);
        if (title != null) {
            title.setTitle1(R.string.GroupRemoveLabel);
        }
        // The query handler must exist here, because onResume, which runs after onCreate, calls
        // startQuery on it.
        mResolver = getContentResolver();
        mQueryHandler = new QueryHandler(this);
        mWorkerHandler = new BackgroundWorkerHandler(getContentResolver());

        setEmptyText(R.string.htc_company_directory_empty);
    }

    @Override
    public void onResume() {
        super.onResume();
        // isDirty starts true, so the first resume always queries; onQueryComplete clears it and
        // the adapter's onContentChanged sets it again, so later resumes re-query only after the
        // data has changed.
        if (isDirty)
            startQuery();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onListItemClick(HtcListView l, View v, int position, long id) {
        // Enables the delete button only while at least one row is ticked: ticking one row gives 1
        // and enables it, unticking that row gives 0 and disables it again.
        int selection = getCheckedNumber();
        if (selection > 0) {
            mSaveButton.setEnabled(true);
            mSaveButton.setFocusable(true);
        } else {
            mSaveButton.setEnabled(false);
            mSaveButton.setFocusable(false);
        }
    }

    protected void findViews() {
        mListView = getListView();

        HtcButtonFrameLayout buttonsPanel = (HtcButtonFrameLayout)findViewById(R.id.ButtonLayout);

        mSaveButton = (Button) buttonsPanel.getButton1View();
        // Starts disabled because no row is checked yet; onListItemClick enables it.
        mSaveButton.setEnabled(false);
        mSaveButton.setFocusable(false);
        mSaveButton.setTextColor(getResources().getColorStateList(R.color.common_panel_navbar_button_text));
        mCancelButton = (Button) buttonsPanel.getButton2View();

        if (mSaveButton != null) {
            mSaveButton.setText(R.string.menu_deleteContact);
        }
    }

    protected void setListeners() {
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmUpdate();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Only the positive button leads to doUpdate; the negative button and cancelling the dialog
     * both leave the selection as it is.
     */
    protected void confirmUpdate() {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.htc_remove_group);
        builder.setMessage(R.string.htc_remove_group_msg);
        builder.setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doUpdate();
            }
        });
        builder.setNegativeButton(R.string.noButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });

        builder.create().show();
    }

    protected void doUpdate() {
        // Keys are list positions and values say whether each is still checked, because positions
        // that were unticked can stay in the array with a false value.
        SparseBooleanArray checkedList = mListView.getCheckedItemPositions();
        int count = checkedList.size();
        ArrayList<String> deletelist = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            if (checkedList.valueAt(i)) { // means this item has been checked
                int index = checkedList.keyAt(i);
                String groupName = mItemMap.get(index);
                if (groupName != null) {
                    deletelist.add(groupName);
                }
            }
        }

        // removeGroup is skipped when the list is empty, since an empty where string matches every group.
        if (!deletelist.isEmpty()) {
            removeGroup(deletelist);
        }

        for (String groupName : deletelist) {
            // Runs once per collected title right after the asynchronous delete is started, not
            // when it completes.
            ContactsUtils.broadcastFavoriteChangeIntent(mAppContext, "", groupName);
        }
    }

    protected void startQuery() {
        // Cancels any query still in flight, so only the latest query's cursor reaches
        // onQueryComplete.
        mQueryHandler.cancelOperation(QUERY_TOKEN);

        // Load only non-system, non-deleted groups
        String select = "system_id IS NULL AND deleted = 0 ";
        // Adds the title exclusions, so the default groups never show up in the list and therefore
        // can't be ticked for deletion.
        select = select + " AND " + getExcludeDefaultGroupSelection();
        mQueryHandler.startQuery(QUERY_TOKEN, null, HtcContactsContract.Groups.CONTENT_NAME_SUMMARY_URI, null, select, null, null);
    }

    /**
     * Builds a parenthesised AND of title <> comparisons. Each literal goes through
     * sqlEscapeString, which wraps it in single quotes and doubles any quote inside it.
     */
    private static final String getExcludeDefaultGroupSelection() {
        String select = " ( "
                + "title"
                + "  <> "
                + DatabaseUtils.sqlEscapeString("Favorite_8656150684447252476_6727701920173350445")
                + "   AND "
                + "title"
                + "  <> "
                + DatabaseUtils.sqlEscapeString("VIP")
                + "   AND "
                + "title"
                + "  <> "
                + DatabaseUtils.sqlEscapeString("System Group: Family")
                + "   AND "
                + "title"
                + "  <> "
                + DatabaseUtils.sqlEscapeString("System Group: Friends")
                + "   AND "
                + "title"
                + "  <> "
                + DatabaseUtils.sqlEscapeString("System Group: Coworkers") + " ) ";
        return select;
    }

    @Deprecated
    protected void removeGroup(String title) {
        // Deletes a single group by exact title through the standard Groups URI.
        String whereClause = ContactsUtils.getEqualWhereString("title", title);
        mQueryHandler.startDelete(DELETE_TOKEN_1, null, ContactsContract.Groups.CONTENT_URI, whereClause, null);
    }

    protected void removeGroup(ArrayList<String> group) {
        // Batch deletes go to this group_with_favorite URI rather than to the standard Groups URI.
        Uri itemUri = Uri.parse("content://com.android.contacts/group_with_favorite");

        StringBuffer where = new StringBuffer();

        // Joins one equality clause per title with OR between neighbours only; for titles A and B
        // the result is the clause for A, then "  OR ", then the clause for B.
        int size = group.size();
        for (int i = 0; i < size; i++) {
            String title = group.get(i);
            String whereClause = ContactsUtils.getEqualWhereString("title", title);
            where.append(whereClause);

            if (i < size -1) {
                where.append("  OR ");
            }
        }

        // The progress dialog is shown before the delete starts and is dismissed in
        // onDeleteComplete.
        showDialog(DIALOG_PROGRESS);
        mQueryHandler.startDelete(DELETE_TOKEN_1, null, itemUri, where.toString(), null);
    }

    @Deprecated
    protected void removeGroups(int id, boolean isSync){
        boolean isSyncGroup = isSync;
        //if isSyncGroup=false, means group is not Sync group.
        Uri deleteUri;
        // Sync groups are deleted by id through the standard Groups URI, and all other groups
        // through the delete URI in HtcContactsContract.
        if(isSyncGroup)
            deleteUri = Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, Integer.toString(id));
        else{
            // Delete the non-sync group
            deleteUri = Uri.withAppendedPath(HtcContactsContract.Groups.DELETE_CONTENT_URI, Integer.toString(id));
        }
        mQueryHandler.startDelete(DELETE_TOKEN_1, null, deleteUri, null, null);
    }

    protected void setAdapter() {
        // The first call creates the adapter and attaches it to the list; later calls only hand it
        // the new cursor through changeCursor.
        if (mCursorAdapter == null) {
            mCursorAdapter = new GroupListItemAdapter(mAppContext,
                    com.htc.R.layout.htc_list_item_image_ball_2text_2stamp_checkbox, mCursor);

            setListAdapter(mCursorAdapter);
        } else {
            mCursorAdapter.changeCursor(mCursor);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the cursor when the activity is destroyed, because the adapter was created with
        // autoRequery off and nothing else here closes the final cursor.
        if(mCursor != null && !mCursor.isClosed()){
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Counts only entries whose value is true, because the array also keeps unticked positions
     * with a false value.
     */
    protected int getCheckedNumber() {
        int n = 0;
        SparseBooleanArray checkedList = mListView.getCheckedItemPositions();
        int count = checkedList.size();
        for (int i = 0; i < count; i++) {
            if (checkedList.valueAt(i) == true) {
                n++;
            }
        }

        return n;
    }

    /**
     * Closes the previous cursor, unless it is already closed, before storing the new one from
     * onQueryComplete.
     */
    private void setCursor(Cursor newCursor) {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = newCursor;
    }

    protected class GroupListItemAdapter extends ResourceCursorAdapter {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        public GroupListItemAdapter(Context context, int layout, Cursor c) {
            // Passes autoRequery false; content changes reach onContentChanged, which marks the
            // list dirty for the next resume.
            super(context, layout, c, false);

            // Gives every decode in generateBitmap the same scratch buffer, so a buffer isn't
            // allocated per row.
            opts.inTempStorage = new byte[1024];
        }

        @Override
        protected void onContentChanged() {
            super.onContentChanged();
            isDirty = true;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Sets each row up as a single line: the primary text gets full height and weight 1,
            // the secondary line and the extra text views are hidden, and the checkbox shows the
            // delete drawable. The holder is stored as the view's tag for bindView.
            final View rootView = super.newView(context, cursor, parent);
            GroupListItemCache cache = new GroupListItemCache();

            cache.primaryTextView = (TextView)rootView.findViewById(com.htc.R.id.txt_1x1);
            cache.primaryLayout = (LinearLayout)rootView.findViewById(com.htc.R.id.layout_1x1);
            cache.secondaryLayout = (LinearLayout)rootView.findViewById(com.htc.R.id.layout_2x1);


            LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) cache.primaryLayout.getLayoutParams();
            cache.primaryTextView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.weight = 1.0f;
            cache.secondaryLayout.setVisibility(View.GONE);

            cache.photoView = (ImageView)rootView.findViewById(com.htc.R.id.photo);
            cache.checkbox = (CheckBox) rootView.findViewById(com.htc.R.id.chk_1x1);
            cache.checkbox.setButtonDrawable(com.htc.R.drawable.common_delete);
            cache.checkbox.setVisibility(View.VISIBLE);
            rootView.findViewById(com.htc.R.id.txt_1x2).setVisibility(View.GONE);
            rootView.findViewById(com.htc.R.id.txt_2x1).setVisibility(View.GONE);
            rootView.findViewById(com.htc.R.id.txt_2x2).setVisibility(View.GONE);

            rootView.setTag(cache);
            return rootView;
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            final GroupListItemCache cache = (GroupListItemCache)view.getTag();

            // set text
            String name = c.getString(mGroupNameIdx);
            int count = c.getInt(mGroupMemberCountIdx);
            int pos = c.getPosition();

            // Mirrors the list's checked state onto the row's checkbox and keeps mItemMap in step,
            // which is where doUpdate gets the titles to delete.
            if (mListView.isItemChecked(pos)) {
                cache.checkbox.setChecked(true);
                mItemMap.put(pos, name);
            } else {
                cache.checkbox.setChecked(false);
                mItemMap.remove(pos);
            }

            // Rows are reused, so the bitmap decoded for the row's previous group is recycled
            // before a new one is decoded.
            if(cache.bitmapPhoto != null){
                cache.bitmapPhoto.recycle();
                cache.bitmapPhoto = null;
            }

            byte[] photo = c.getBlob(mGroupPhotoIdx);
            cache.bitmapPhoto = generateBitmap(photo, opts);

            if(cache.bitmapPhoto != null){
                cache.photoView.setImageBitmap(cache.bitmapPhoto);
            } else{
                cache.photoView.setImageResource(com.htc.R.drawable.common_icon_default_group);
            }

            // Shows the title with its member count; for example, name "Team" with count 5 is
            // displayed as "Team (5)".
            StringBuffer sb = new StringBuffer(name);
            sb.append(' ');
            sb.append('(');
            sb.append(count);
            sb.append(')');

            cache.primaryTextView.setText(sb.toString());

        }

        /**
         * Returns null for a null or empty blob, so bindView falls back to the default group icon.
         */
        private Bitmap generateBitmap(byte[] data, BitmapFactory.Options option) {
            Bitmap bitmap = null;
            if (data != null && data.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
            }

            return bitmap;
        }

    }

    /**
     * Per-row view holder created in newView and read back through the view tag in bindView, so
     * the child views are looked up once per row view.
     */
    protected final static class GroupListItemCache {
        public CharArrayBuffer primaryBuffer = new CharArrayBuffer(128);
        public TextView primaryTextView;
        public ImageView photoView;
        public LinearLayout primaryLayout;
        public LinearLayout secondaryLayout;
        public CheckBox checkbox;

        public Bitmap bitmapPhoto;

        /**
         * GONE gives the primary text full height and weight 1; any other visibility gives it
         * wrap-content height and weight 0.
         */
        public void set2ndaryVisibility(int visibility) {
            LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams)primaryLayout.getLayoutParams();
            if (visibility == View.GONE) {
                primaryTextView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.weight = 1.0f;
            } else {
                primaryTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.weight = 0.0f;
            }
            secondaryLayout.setVisibility(visibility);
        }
    }

    /**
     * Holds the activity through a WeakReference, so a pending operation doesn't keep the activity
     * alive; callbacks skip their work once the activity is gone.
     */
    protected static class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<GroupRemoveActivity> mActivityRef;

        public QueryHandler(GroupRemoveActivity activity) {
            super(activity.getContentResolver());
            mActivityRef = new WeakReference<GroupRemoveActivity>(activity);

            // Resets the title map and sets both delete flags true as soon as the handler is built
            // in onCreate.
            GroupRemoveActivity deleteGroup = mActivityRef.get();
            deleteGroup.mItemMap.clear();

            if (null != deleteGroup) {
                deleteGroup.isDeleteToken1Return = true;
                deleteGroup.isDeleteToken2Return = true;
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final GroupRemoveActivity activity = mActivityRef.get();
            if (activity != null) {
                // Clears isDirty, so onResume won't query again until the adapter reports a
                // content change.
                activity.isDirty = false;
            }
            if (activity != null && !activity.isFinishing()) {
                // The cursor is stored before setAdapter, which reads mCursor.
                activity.setCursor(cursor);
                activity.setAdapter();
                if (cursor != null) {
                    try {
                        activity.mGroupIDIdx =
                        cursor.getColumnIndexOrThrow("_id");
                        activity.mGroupNameIdx =
                        cursor.getColumnIndexOrThrow("title");
                        activity.mGroupMemberCountIdx =
                        cursor.getColumnIndexOrThrow("summ_count");
                        activity.mGroupPhotoIdx = cursor.getColumnIndexOrThrow("photo");

                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "onQueryComplete - Database column not found: " + e.toString(), e);
                    }
                    //for debug
                    while(cursor.moveToNext()){
                        String groupName = cursor.getString(activity.mGroupNameIdx);
                        Log.v(TAG, "dump cursor when queryComplete:  " + groupName);
                    }
                }

            } else {
                // When the activity is finishing, the new cursor isn't shown and is closed through
                // the background worker instead.
                if (cursor != null && activity != null) {
                    activity.mWorkerHandler.closeCursor(cursor);
                }
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result)
        {
            final GroupRemoveActivity activity = mActivityRef.get();
            if (activity != null && !activity.isFinishing()) {
                switch(token) {
                case DELETE_TOKEN_1:
                    activity.isDeleteToken1Return = true;
                    break;
                case DELETE_TOKEN_2:
                    activity.isDeleteToken2Return = true;
                    break;
                }

                // The Exchange sync is triggered only when both delete flags are true.
                if (activity.isDeleteToken1Return && activity.isDeleteToken2Return) {
                    ContactsUtils.triggerExchangeSyc(activity);
                }

                activity.dismissDialog(DIALOG_PROGRESS);
                // Finishes the activity 500 ms after the delete has completed.
                activity.mHandler.sendEmptyMessageDelayed(MSG_FINISH_SELF, 500);

                // Send a broadcast to announce that group changes happen.
                Intent broadcast = new Intent("anddroid.intent.action.GROUP_MODIFICATION");
                activity.sendBroadcast(broadcast);
            }
        }
    }

    /**
     * Handles MSG_FINISH_SELF by finishing the activity; any other message goes to the default
     * Handler behaviour.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            if (what == MSG_FINISH_SELF) {
                finish();
            } else {
                super.handleMessage(msg);
            }
        }
    };
}
