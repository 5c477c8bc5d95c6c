/*
 * List-screen base on top of BaseActivity that binds to an HtcListView with id android.R.id.list
 * and an optional empty view. That empty view can hold a loading layout, a progress bar and an
 * empty-text label. onContentChanged looks these views up each time content is set. setListLoading
 * and setListEmpty install a shared zero-item adapter, keep the real adapter in mOldAdapter, and
 * switch the empty view between its loading and empty-text states. restoreList puts the kept
 * adapter back. Every adapter change goes through setListAdapter, which also ends the loading
 * state when a non-null adapter arrives.
 */
package com.android.htccontacts.app;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.util.PhotoUtils;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcListView;

public abstract class BaseListActivity extends BaseActivity {

    /**
     * Shared photo helper, taken in onCreate, which also acquires the contact photo cache for the
     * application context.
     */
    protected PhotoUtils mPhotoUtility;
    protected HtcListView mList;
    protected ListAdapter mAdapter;
    /**
     * Holds the real adapter while the placeholder is installed. Null means nothing is being held.
     */
    protected ListAdapter mOldAdapter;
    /**
     * Set to the Application in onCreate. It hides BaseActivity's field of the same name, which
     * BaseActivity.onCreate sets to the same object.
     */
    protected Context mAppContext;
    /**
     * Static because it has no state, so one instance serves every list screen.
     */
    private static EmptyAdapter mEmptyAdapter = new EmptyAdapter();

    protected void onListItemClick(HtcListView l, View v, int position, long id) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Binds the list before the framework restores saved state, so the restored state has a
        // list view to go to.
        ensureList();
        super.onRestoreInstanceState(state);
    }

    private View mEmptyView;
    private TextView mEmptyTextView;
    private TextView mLoadingTextView;
    private View mLoadingLayout;
    private ProgressBar mProgress;

    /**
     * This method will be called when the list or its content changes.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // The empty-view children are optional. Any that are missing stay null, and the loading
        // and empty helpers then do nothing.
        mEmptyView = findViewById(android.R.id.empty);
        if (mEmptyView != null) {
            mEmptyTextView = (TextView) mEmptyView.findViewById(R.id.emptyText);
            mLoadingTextView = (TextView) mEmptyView.findViewById(R.id.loadingText);
            mLoadingLayout = mEmptyView.findViewById(R.id.loadingLayout);
            mProgress = (ProgressBar) mEmptyView.findViewById(android.R.id.progress);
        }
        if (mProgress != null) {
            mProgress.setIndeterminate(true);
        }

        mList = (HtcListView) findViewById(android.R.id.list);
        // A list view is required; without one this throws instead of leaving mList null.
        if (mList == null) {
            throw new RuntimeException("Your content must have a HtcListView whose id attribute is "
                    + "'android.R.id.list'");
        }
        if (mEmptyView != null) {
            mList.setEmptyView(mEmptyView);
            // No adapter yet, so the empty view starts in its loading state (progress and loading
            // layout shown, empty text hidden) until setListAdapter supplies data.
            if ((mAdapter == null) && (mLoadingLayout != null) && (mEmptyTextView != null)) {
                if (mProgress != null)
                    mProgress.setVisibility(View.VISIBLE);
                mLoadingLayout.setVisibility(View.VISIBLE);
                mEmptyTextView.setVisibility(View.GONE);
            }
        }

        // Clicks are forwarded through mOnClickListener to onListItemClick, which subclasses
        // override.
        mList.setOnItemClickListener(mOnClickListener);

        if (mLoadingLayout != null && mEmptyTextView != null) {
            Log.i("BaseListActivity", "visibility" + " - mEmptyLayout: "
                    + mEmptyView.getVisibility() + ", mLoadingLayout: "
                    + mLoadingLayout.getVisibility() + ", mEmptyTextView: "
                    + mEmptyTextView.getVisibility());
        }
    }

    private HtcAdapterView.OnItemClickListener mOnClickListener = new HtcAdapterView.OnItemClickListener() {
        public void onItemClick(HtcAdapterView parent, View v, int position, long id) {
            // The parent is cast to HtcListView, since this listener is only set on mList.
            BaseListActivity.this.onListItemClick((HtcListView) parent, v, position, id);
        }
    };

    /**
     * Does nothing until onContentChanged has found the empty-text view.
     */
    public void setEmptyText(CharSequence chars) {
        if (mEmptyTextView != null && mEmptyTextView != null) {
            mEmptyTextView.setText(chars);
        }
    }

    public void setEmptyText(int resid) {
        if (mEmptyTextView != null && mEmptyTextView != null) {
            mEmptyTextView.setText(resid);
        }
    }

    public void setLoadingText(CharSequence chars) {
        if (mLoadingTextView != null && mLoadingTextView != null) {
            mLoadingTextView.setText(chars);
        }
    }

    public void setLoadingText(int resid) {
        if (mLoadingTextView != null && mLoadingTextView != null) {
            mLoadingTextView.setText(resid);
        }
    }

    public void setListLoading() {
        if (mList != null
                && mEmptyView != null
                && mLoadingLayout != null
                && mEmptyTextView != null) {

            // Stores the adapter only if nothing is held yet. Example: with adapter A set,
            // setListLoading holds A. A later setListEmpty keeps A rather than the placeholder, so
            // restoreList still returns to A.
            if (mOldAdapter == null)
                mOldAdapter = mAdapter;

            // setListAdapter with the non-null placeholder first switches to the empty-text state.
            // The lines after it must follow the call so that the loading state wins.
            this.setListAdapter(mEmptyAdapter);

            if (mProgress != null)
                mProgress.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.VISIBLE);
            mEmptyTextView.setVisibility(View.GONE);
        }
    }

    public void setListEmpty() {
        if (mList != null
                && mEmptyView != null
                && mLoadingLayout != null
                && mEmptyTextView != null) {

            if (mOldAdapter == null)
                mOldAdapter = mAdapter;

            this.setListAdapter(mEmptyAdapter);

            // The loading views are hidden after setListAdapter, so this method ends with only the
            // empty text showing.
            mLoadingLayout.setVisibility(View.GONE);
            if (mProgress != null)
                mProgress.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.VISIBLE);
        }
    }

    public void restoreList() {
        // Does nothing unless an adapter was held by setListLoading or setListEmpty.
        if (mList != null
                && mEmptyView != null
                && mOldAdapter != null) {

            mLoadingLayout.setVisibility(View.GONE);
            if (mProgress != null)
                mProgress.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.VISIBLE);

            this.setListAdapter(mOldAdapter);

            // Clearing the held adapter lets the next setListLoading or setListEmpty store
            // whatever adapter is current then.
            mOldAdapter = null;
        }
    }

    /**
     * Lock that keeps the mList lookup, the mAdapter field and the list's adapter changing
     * together.
     */
    private Object mObjectLock = new Object();

    public void setListAdapter(ListAdapter adapter) {
        // A non-null adapter ends the loading state: the progress views are hidden and the empty
        // text is shown. The list displays that text only when it has no items. A null adapter
        // leaves visibility as it was.
        if (adapter != null && mLoadingLayout != null && mEmptyTextView != null) {
            mLoadingLayout.setVisibility(View.GONE);
            if (mProgress != null)
                mProgress.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.VISIBLE);
        }
        synchronized (mObjectLock) {
            // ensureList may call setContentView, which runs onContentChanged and assigns mList
            // before it is used here.
            ensureList();
            mAdapter = adapter;
            mList.setAdapter(adapter);
        }
        if (mLoadingLayout != null && mEmptyTextView != null) {
            Log.i("BaseListActivity", "visibility" + " - mEmptyLayout: "
                    + mEmptyView.getVisibility() + ", mLoadingLayout: "
                    + mLoadingLayout.getVisibility() + ", mEmptyTextView: "
                    + mEmptyTextView.getVisibility());
        }
    }

    /**
     * Set the currently selected list item to the specified position with the adapter's data
     * 
     * @param position
     */
    public void setSelection(int position) {
        // Unlike getListView, this does not call ensureList, so the list must already be bound.
        mList.setSelection(position);
    }

    /**
     * Get the position of the currently selected list item.
     */
    public int getSelectedItemPosition() {
        return mList.getSelectedItemPosition();
    }

    /**
     * Get the cursor row ID of the currently selected list item.
     */
    public long getSelectedItemId() {
        return mList.getSelectedItemId();
    }

    /**
     * Get the activity's list view widget.
     */
    public HtcListView getListView() {
        ensureList();
        return mList;
    }

    /**
     * Get the ListAdapter associated with this activity's ListView.
     */
    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    protected void ensureList() {
        // Once a list is bound, no layout is set again.
        if (mList != null)
            return;
        // framework list layout resource
        setContentView(17367099);
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mAppContext = getApplication();
        initPhotoUtility();
    }

    private void initPhotoUtility() {
        mPhotoUtility = PhotoUtils.getUtility();
        mPhotoUtility.acquireContactPhotoCache(mAppContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the listeners drops the list's references to this activity's callbacks.
        if (mList != null) {
            mList.setOnItemClickListener(null);
            mList.setOnScrollListener(null);
        }
    }

    /**
     * Reports zero items and isEmpty true, so the list shows its empty view. getView is never
     * reached because the count is 0.
     */
    private static class EmptyAdapter extends BaseAdapter {
        public int getCount() {
            return 0;
        }
    
        public Object getItem(int position) {
            return null;
        }
    
        public long getItemId(int position) {
            return 0;
        }
    
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    
        @Override
        public boolean isEmpty() {
            return true;
        }
    
        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
