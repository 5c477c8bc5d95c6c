// Stand-in for the vendor framework's com.htc.widget.InsertNewListAdapter: wraps an adapter and puts its "add new" row at the top of the list.
package com.htc.widget;

import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;

/**
 * Position 0 is the insert row while it is shown; the wrapped adapter's rows follow. Clicks, long
 * clicks and touches on the insert row (or on its button_1x1, when it has one) go to the wrapped
 * adapter's onInsertView* methods.
 */
public class InsertNewListAdapter extends BaseAdapter implements View.OnClickListener {
    protected InsertNewListAdapterInterface mAdapter;
    protected int mAdapterItemCount;
    /** Wrapped adapter's view types mapped to this adapter's, handed out as rows are seen. */
    protected HashMap<Integer, Integer> mAdaptersViewTypeMap = new HashMap<Integer, Integer>();
    protected View mInsertView;
    protected int mInsertViewType = -1;
    protected int mInternalViewTypeCount;
    protected boolean mIsInsertNewViewShown;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mAdapterItemCount = mAdapter.getCount();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mAdapterItemCount = mAdapter.getCount();
            notifyDataSetInvalidated();
        }
    };

    private final View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            return mAdapter.onInsertViewLongClick(v);
        }
    };

    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // The row's own click handling still runs after the adapter has seen the touch.
            mAdapter.onInsertViewTouch(v, event);
            return false;
        }
    };

    public InsertNewListAdapter(InsertNewListAdapterInterface adapter) {
        this(adapter, true);
    }

    /**
     * @param showInsertView whether the insert row is shown from the start
     */
    public InsertNewListAdapter(InsertNewListAdapterInterface adapter, boolean showInsertView) {
        mAdapter = adapter;
        mIsInsertNewViewShown = showInsertView;
        mAdapterItemCount = adapter.getCount();
        adapter.registerDataSetObserver(mObserver);
    }

    public void setInsertViewShow(boolean show) {
        if (mIsInsertNewViewShown != show) {
            mIsInsertNewViewShown = show;
            notifyDataSetChanged();
        }
    }

    /** Stops following the wrapped adapter and lets go of the insert row. */
    public void close() {
        mAdapter.unregisterDataSetObserver(mObserver);
        mInsertView = null;
    }

    /** Tag set on the insert row when it has none; null leaves it untagged. */
    protected HtcListItemSeparable getInsertViewTag() {
        return new HtcListItemSeparableType(true, true);
    }

    public void onClick(View v) {
        mAdapter.onInsertViewClick(v);
    }

    public int getCount() {
        mAdapterItemCount = mAdapter.getCount();
        return mIsInsertNewViewShown ? mAdapterItemCount + 1 : mAdapterItemCount;
    }

    public Object getItem(int position) {
        if (mIsInsertNewViewShown) {
            if (position == 0) {
                return null;
            }
            position--;
        }
        return mAdapter.getItem(position);
    }

    public long getItemId(int position) {
        if (mIsInsertNewViewShown) {
            if (position == 0) {
                return 0;
            }
            position--;
        }
        return mAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (mIsInsertNewViewShown) {
            if (position == 0) {
                if (mInsertViewType == -1) {
                    mInsertViewType = mInternalViewTypeCount++;
                }
                return mInsertViewType;
            }
            position--;
        }
        int type = mAdapter.getItemViewType(position);
        if (type < 0) {
            return type;
        }
        Integer internalType = mAdaptersViewTypeMap.get(type);
        if (internalType == null) {
            internalType = mInternalViewTypeCount++;
            mAdaptersViewTypeMap.put(type, internalType);
        }
        return internalType;
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount() + 1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (mIsInsertNewViewShown) {
            if (position == 0) {
                mInsertView = mAdapter.getInsertView(convertView, parent);
                View target = mInsertView.findViewById(com.htc.R.id.button_1x1);
                if (target == null) {
                    target = mInsertView;
                }
                target.setOnClickListener(this);
                target.setOnLongClickListener(mLongClickListener);
                target.setOnTouchListener(mTouchListener);
                if (mInsertView.getTag() == null) {
                    mInsertView.setTag(getInsertViewTag());
                }
                return mInsertView;
            }
            position--;
        }
        return mAdapter.getView(position, convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        if (mIsInsertNewViewShown) {
            if (position == 0) {
                return true;
            }
            position--;
        }
        return mAdapter.isEnabled(position);
    }
}
