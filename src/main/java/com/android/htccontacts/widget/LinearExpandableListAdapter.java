/*
 * Wraps an ILinearExpandableListAdapter so a list shows at most getMaxShowingEntries() of its
 * rows, plus, when the wrapped adapter offers one, a single toggle row at the position just past
 * that limit. Row data and views come from the wrapped adapter; the toggle row is built by
 * getToggleView and its clicks are sent back through onToggleViewClick. Wrapped view types are
 * renumbered into a compact range of this wrapper's own numbers. Data changes are relayed through
 * a registered observer, and close() must be the last call made on the wrapper.
 */
package com.android.htccontacts.widget;

import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;

/**
 * [TOOL] The wrapper adapter of ListView for LinearExpandableListView <br>
 */
public class LinearExpandableListAdapter extends BaseAdapter implements
        View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, IWrapperAdapter {

    private static final String TAG = LinearExpandableListAdapter.class.getName();

    protected ILinearExpandableListAdapter mAdapter;
    
    /**
     * Each wrapped view type gets a wrapper number, assigned in the order types are first
     * requested.
     */
    protected HashMap<Integer, Integer> mAdaptersViewTypeMap = new HashMap<Integer, Integer>();
    
    /**
     * Stays -1 until the toggle row's type is first requested.
     */
    protected int mToggleViewType = -1;
    
    /**
     * Next free wrapper view type number, shared by wrapped types and the toggle type.
     */
    protected int mInternalViewTypeCount = 0;    

    /**
     * Constructor
     * 
     * @param adapter
     *            The adapter to wrap.
     */
    public LinearExpandableListAdapter(ILinearExpandableListAdapter adapter) {
        mAdapter = adapter;
        // mObserver is a field initializer, so it already exists here even though it is declared
        // further down; it relays the wrapped adapter's changes to this adapter's observers.
        mAdapter.registerDataSetObserver(mObserver);
    }

    public void close() {
        // After this the wrapper holds no adapter, so every other method that reads mAdapter would
        // throw.
        mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = null;
        mAdaptersViewTypeMap.clear();
        mAdaptersViewTypeMap = null;
        mObserver = null;
    }

    public ILinearExpandableListAdapter getAdapter() {
        return mAdapter;
    }
    
    @Override
    public int getWrappedAdapterCount() {
        // Nested wrappers report their own inner count; otherwise this is the full wrapped count,
        // with no limit applied.
        return mAdapter instanceof IWrapperAdapter ? ((IWrapperAdapter) mAdapter).getWrappedAdapterCount() : mAdapter.getCount();
    }
    
    @Override
    public int getCount() {
        int count = mAdapter.getCount();
        int allowedCount = mAdapter.getMaxShowingEntries();
        
        // Example: 10 wrapped rows, limit 3, toggle available gives 4 rows, 0 to 2 from the
        // wrapped adapter and 3 as the toggle.
        if (count >= allowedCount) {
            return mAdapter.isToggleViewAvailable() ? allowedCount + 1 : allowedCount;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int allowedCount = mAdapter.getMaxShowingEntries();
        // The toggle position and anything past it have no item.
        if (position >= allowedCount) {
            return null;
        }
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        
        int allowedCount = mAdapter.getMaxShowingEntries();
        if (position >= allowedCount) {
            return -1;
        }
        return mAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        int returnType = 0;
        int allowedCount = mAdapter.getMaxShowingEntries();
        if (position >= allowedCount) {
            if (mAdapter.isToggleViewAvailable() && position == allowedCount) {
                
                // Example: wrapped types 5 and then 2 are requested first and become 0 and 1; the
                // toggle then gets 2.
                if (mToggleViewType < 0) {
                    mToggleViewType = mInternalViewTypeCount;
                    mInternalViewTypeCount++;
                }
                returnType = mToggleViewType;
            }
        }
        else {
            int type = mAdapter.getItemViewType(position);
            if (mAdaptersViewTypeMap.containsKey(type)) {
                returnType = mAdaptersViewTypeMap.get(Integer.valueOf(type));
            }
            else {
                // An unseen wrapped type takes the next free number. Numbers stay below
                // getViewTypeCount() only while the wrapped adapter uses no more distinct types
                // than it reports.
                returnType = mInternalViewTypeCount;
                mInternalViewTypeCount++;
                mAdaptersViewTypeMap.put(type, returnType);
            }
        }
        return returnType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View v = convertView;
        
        int allowedCount = mAdapter.getMaxShowingEntries();
        if (position >= allowedCount) {
            if (mAdapter.isToggleViewAvailable() && position == allowedCount) {
                v = mAdapter.getToggleView(convertView, parent);
                // Routes clicks on the toggle row to onClick.
                v.setOnClickListener(this);
            }
        }
        else {
            v = mAdapter.getView(position, convertView, parent);
        }
        
        return v;
    }

    @Override
    public int getViewTypeCount() {
        // The extra slot is reserved for the toggle row's type.
        return mAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        
        int allowedCount = mAdapter.getMaxShowingEntries();
        if (position >= allowedCount) {
            // Only the toggle row is enabled past the limit.
            return (mAdapter.isToggleViewAvailable() && position == allowedCount);
        }

        return mAdapter.isEnabled(position);
    }

    @Override
    public void onClick(View v) {
        mAdapter.onToggleViewClick(v);
    }
    
    protected DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent mv) {
        return false;
    }
}
