/*
 * Flattens grouped data from an IIndexableListAdapter into one list for a ListView, putting one
 * index header row before the items of each group whose IndexItemInfo has isShow set. Each
 * position method walks the group infos to decide whether a flattened position lands on a header
 * or an item, then forwards the call to the wrapped adapter's index or item methods. View types
 * from headers and items are remapped into one shared numbering. Changes in the wrapped adapter
 * reach this adapter's observers through mObserver, and clear() detaches it.
 */
package com.android.htccontacts.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;

import java.util.HashMap;

public class IndexListAdapter extends BaseAdapter {
    private static final String TAG = "IndexListAdapter";
    
    private static final boolean LOG_ENABLE = false;
    
    public static final int UNKNOWN_VIEW_TYPE = Integer.MIN_VALUE;
    private static final int TYPE_INDEX = 0;
    private static final int TYPE_ADAPTER = 1;
    
    private int mInternalViewTypeCount = 0;
    /**
     * Index TYPE_INDEX maps header view types and index TYPE_ADAPTER maps item view types, each to
     * the number this adapter reports, so equal raw numbers from the two sources stay distinct.
     */
    private HashMap<Integer, Integer> mAdaptersViewTypeMap[];

    protected Context mContext;
    protected IIndexableListAdapter mIndexableAdapter;
    /**
     * Forwards change and invalidation from the wrapped adapter, so the list rebuilds whenever the
     * wrapped data changes.
     */
    protected DataSetObserver mObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            IndexListAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            IndexListAdapter.this.notifyDataSetInvalidated();
        }
    };
    
    private static final int NOTIFY_CHANGE = 1;
    /**
     * Created with no looper argument, so it is bound to the thread that builds the adapter; a
     * NOTIFY_CHANGE message sends the change notice on that thread.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case NOTIFY_CHANGE:
                notifyDataSetChanged();
                break;
            }
        }
    };
    /**
     * While false, getCount reports 0, which shows an empty list without touching the group infos.
     */
    protected boolean mbReadyToUpdate = true;

    
    public IndexListAdapter(Context context, IIndexableListAdapter adapter) {
        mContext = context;
        mIndexableAdapter = adapter;
        adapter.registerDataSetObserver(mObserver);
        
        mAdaptersViewTypeMap = new HashMap[2];
        mAdaptersViewTypeMap[TYPE_INDEX] = new HashMap<Integer, Integer>();
        mAdaptersViewTypeMap[TYPE_ADAPTER] = new HashMap<Integer, Integer>();
    }
    
    /**
     * Unregisters the observer before dropping the adapter reference, so the wrapped adapter keeps
     * no link back to this one; after this, getCount and getViewTypeCount return 0.
     */
    public void clear() {
        if (LOG_ENABLE)
            Log.v(TAG, "clear enter");
        
        mIndexableAdapter.unregisterDataSetObserver(mObserver);
        mIndexableAdapter = null;
        mAdaptersViewTypeMap = null;
        mObserver = null;
    }
    
    @Override
    public int getCount() {
    	// Each shown group adds one header row plus its count, so groups of 2 and 3 items give
    	// 1+2+1+3 = 7 rows; hidden groups add nothing.
    	int nCount = 0;
        if (!mbReadyToUpdate) {
            return 0;
        }
        if (mIndexableAdapter == null) {
            return 0;
        }
        IIndexable.IndexItemInfo[] infos = mIndexableAdapter.getIndexItemInfo();
        for (int i = 0; i < infos.length; ++i) {
            if (infos[i].isShow) {
                nCount++;
                nCount += infos[i].count;
            }
        }
        return nCount;
    }
    
    public void setReadyToUpdate(boolean b) {
        mbReadyToUpdate = b;
        // getCount depends on this flag, so the change notice is sent inside this call.
        notifyDataSetChanged();
    }
    
    public boolean isReadyToUpdate() {
        return mbReadyToUpdate;
    }

    @Override
    public boolean isEnabled(int position) {
        // vPosition tracks the offset inside the flattened list, while position loses one for each
        // header passed, so it ends as the item position in the wrapped adapter. With groups of 2
        // and 3, position 4 passes header 0 (vPosition 3), skips two items (vPosition 1), passes
        // header 1 (vPosition 0, position 2), and lands on wrapped item 2.
        int vPosition = position;
        IIndexable.IndexItemInfo[] infos = mIndexableAdapter.getIndexItemInfo();
        for (int i = 0; i < infos.length; ++i) {
            if (infos[i].isShow) {
                if (vPosition == 0) {
                    return mIndexableAdapter.isIndexEnabled(i);
                } else {
                    --vPosition;
                    --position;
                }
                if (infos[i].count > 0) {
                    if (vPosition - infos[i].count < 0) {
                        return mIndexableAdapter.isEnabled(position);
                    } else {
                        vPosition -= infos[i].count;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Object getItem(int position) {
        int vPosition = position;
        IIndexable.IndexItemInfo[] infos = mIndexableAdapter.getIndexItemInfo();
        for (int i = 0; i < infos.length; ++i) {
            if (infos[i].isShow) {
                if (vPosition == 0) {
                    return mIndexableAdapter.getIndexAt(i);
                } else {
                    --vPosition;
                    --position;
                }
                if (infos[i].count > 0) {
                    if (vPosition - infos[i].count < 0) {
                        return mIndexableAdapter.getItem(position);
                    } else {
                        vPosition -= infos[i].count;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        int vPosition = position;
        IIndexable.IndexItemInfo[] infos = mIndexableAdapter.getIndexItemInfo();
        for (int i = 0; i < infos.length; ++i) {
            if (infos[i].isShow) {
                if (vPosition == 0) {
                    // Header rows have no row id.
                    return -1;
                } else {
                    --vPosition;
                    --position;
                }
                if (infos[i].count > 0) {
                    if (vPosition - infos[i].count < 0) {
                        // Item ids come from the wrapped adapter only when it is a CursorAdapter;
                        // any other adapter yields -1.
                        return mIndexableAdapter instanceof CursorAdapter ? 
                               ((CursorAdapter) mIndexableAdapter).getItemId(position) : -1; 
                    } else {
                        vPosition -= infos[i].count;
                    }
                }
            }
        }
        return -1;
    }
    
    @Override
    public int getViewTypeCount() {
        // Sum of both sources' declared type counts, which bounds the numbers getItemViewType
        // hands out while each source returns only its declared types.
        return (mIndexableAdapter == null) ? 0 :
                mIndexableAdapter.getViewTypeCount() + mIndexableAdapter.getIndexViewTypeCount();
    }
    
    @Override
    public int getItemViewType(int position) {
        int vPosition = position;
        int type     = UNKNOWN_VIEW_TYPE;
        int index = 0;
        int nCount = 0;
        
        IIndexable.IndexItemInfo[] infos = mIndexableAdapter.getIndexItemInfo(); 
        
        for (int i = 0; i < infos.length; ++i) {
            if (infos[i].isShow) {
                if (vPosition == 0) {
                    type = mIndexableAdapter.getIndexViewTypeAt(i);
                    index = TYPE_INDEX;
                    break;
                } else {
                    --vPosition;
                    --position;
                }
                if (infos[i].count > 0) {
                    if (vPosition - infos[i].count < 0) {
                        type = mIndexableAdapter.getItemViewType(position);
                        index = TYPE_ADAPTER;
                        break;
                    } else {
                        vPosition -= infos[i].count;
                        nCount += infos[i].count;
                    }
                }
            }
        }

        // A position beyond every group keeps UNKNOWN_VIEW_TYPE and skips the remapping.
        if (type == UNKNOWN_VIEW_TYPE) {
            type = UNKNOWN_VIEW_TYPE;
        } else {
            if (mAdaptersViewTypeMap[index] == null) {
                Log.e(TAG, "getItemViewType - mAdaptersViewTypeMap[" + index + "] is null");
            }
            
            if (mAdaptersViewTypeMap[index].containsKey(type)) {
                type = mAdaptersViewTypeMap[index].get(type);            
            } else {
                // New pairs get the next free number in order of first use, so the first header
                // type seen becomes 0 and the first item type seen next becomes 1.
                int newTypeValue = mInternalViewTypeCount++;
                mAdaptersViewTypeMap[index].put(type, newTypeValue);
                type = newTypeValue;
            }
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int org_position = position;
        int vPosition = position;
        
        IIndexable.IndexItemInfo[] infos = mIndexableAdapter.getIndexItemInfo();
        for (int i = 0; i < infos.length; ++i) {
            if (infos[i].isShow) {
                if (vPosition == 0) {
                    // Header rows are built by the wrapped adapter's index view method with the
                    // header's group number, not its list position.
                    return mIndexableAdapter.getIndexViewAt(i, convertView, parent);
                } else {
                    --vPosition;
                    --position;
                }
                if (infos[i].count > 0) {
                    if (vPosition - infos[i].count < 0) {
                        return mIndexableAdapter.getView(position, convertView, parent);
                    } else {
                        vPosition -= infos[i].count;
                    }
                }
            }
        }
        
        int nCount = 0;
        for (int i = 0; i < infos.length; ++i) {
            nCount += infos[i].count;
        }
        
        if (org_position == 2) {
        for (int i = 0; i < infos.length; ++i) {
            Log.i(TAG, "items[" + i + "].isShow: " + infos[i].isShow + ", count: " + infos[i].count);
        }
        }

        // A position that matches no group falls through to here and hands back the recycled view
        // unchanged.
        return convertView;
    }
}
