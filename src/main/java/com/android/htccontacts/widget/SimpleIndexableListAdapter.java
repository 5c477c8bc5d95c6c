/*
 * Combines several child adapters into one list and builds an index for it: first a fixed set of
 * header rows, then one labelled separator row per child adapter. Index positions count every
 * header, shown or not, so position headerCount + k stands for child adapter k and its label in
 * mLabelRes. The add, insert and remove overrides keep mLabelRes the same length and order as the
 * inherited adapter list, using a placeholder label when none is given. Header visibility is held
 * on each HeaderView and copied into mShowStatus. Separator views are inflated on demand and show
 * per-adapter status text set through setStatus.
 */
package com.android.htccontacts.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.htc.R;
import com.htc.util.contacts.BuildUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SimpleIndexableListAdapter extends GroupListAdapter implements IIndexableListAdapter {
    private static final String TAG = "SimpleIndexableListAdapter";
    
    /**
     * Holds one string resource id per child adapter, in adapter order; entry k labels the
     * separator at index position headerCount + k.
     */
    protected ArrayList<Integer> mLabelRes = new ArrayList<Integer>();
    /**
     * Number of headers with isShow set, recomputed on each getIndexCount call.
     */
    protected int mShowingHeaderCount = 0;
    protected HashMap<Integer, Integer> mHeaderViewTypeMap = new HashMap<Integer, Integer>();
    protected ArrayList<HeaderView> mHeaderView = new ArrayList<HeaderView>();
    /**
     * Parallel to mHeaderView: entry i mirrors header i's isShow, and is written by
     * addListHeaderView, setListHeaderVisibility and getIndexCount.
     */
    protected ArrayList<Boolean> mShowStatus = new ArrayList<Boolean>();
    /**
     * Separator views keyed by index position, recorded each time getIndexViewAt inflates one.
     */
    protected HashMap<Integer, View> mIndexViewMap = new HashMap<Integer, View>();
    //for other list status text
    protected HashMap<Integer, Integer> mIndexStatusMap = new HashMap<Integer, Integer>();

    /**
     * Cached result of getIndexItemInfo, reused between calls and reallocated only when the header
     * or adapter count changes.
     */
    IIndexable.IndexItemInfo[] mItems = null;

    protected LayoutInflater mInflater;
    
    /**
     * Describes one header row of the index; two headers are equal when their ids match, whatever
     * their other fields hold.
     */
    public static final class HeaderView {
        public long id;
        public boolean isShow;
        public boolean isEnabled;
        public View view;
        public String name;

        /**
         * This overload is chosen only when the argument's static type is HeaderView; a null
         * argument throws NullPointerException.
         */
        public boolean equals(HeaderView headerView) {
            return headerView.id == this.id;
        }
        
        @Override
        public String toString() {
            return "HeaderView - id: " + this.id + ", name: " + this.name + " isShow: " + this.isShow + ", isEnabled: " + isEnabled + ", address: " + this.view;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof HeaderView) {
                HeaderView headerView = (HeaderView) obj;
                if (headerView.id == this.id) {
                    return true;
                }
            }
            return false;
        }
    }

    public SimpleIndexableListAdapter(Context context) {
        // The inflater is kept for building separator rows in getIndexViewAt.
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        for (BaseAdapter adapter : mAdapterList) {
            if (adapter instanceof IWrapperAdapter) {
                int count = ((IWrapperAdapter) adapter).getWrappedAdapterCount();
                if (count != 0)
                    return super.getCount();
            } else {
                return super.getCount();
            }
        }
        return 0;
    }

    /**
     * mode is a header index counted over all headers; the header's own flag and mShowStatus are
     * both updated before listeners are told to refresh.
     */
    public void setListHeaderVisibility(int mode, boolean shown) {
        mHeaderView.get(mode).isShow = shown;
        mShowStatus.set(mode, shown);
        notifyDataSetChanged();
    }

    public int getShowingHeaderViewCount() {
        int result = 0;
        for (HeaderView view : mHeaderView) {
            if (view.isShow)
                result++;
        }
        return result;
    }

    public void addListHeaderView(HeaderView view) {
        this.mHeaderView.add(view);
        this.mShowStatus.add(view.isShow);
    }

    /**
     * This call also refreshes mShowingHeaderCount. For example,
     * 2 shown headers and 3 labels give 5. With no shown header, the result is 0 unless some
     * adapter has content.
     */
    @Override
    public int getIndexCount() {
        mShowingHeaderCount = getShowingHeaderViewCount();
        // Copies each header's isShow into mShowStatus, so flags set directly on a HeaderView are
        // picked up here.
        for (int i=0; i<mHeaderView.size(); i++) {
            mShowStatus.set(i, mHeaderView.get(i).isShow);
        }
        if (mShowingHeaderCount > 0) {
            return mLabelRes.size() + mShowingHeaderCount;
        }
        // With no shown header, the same emptiness test as getCount applies, so an index over only
        // empty wrappers has no rows.
        for (BaseAdapter adapter : mAdapterList) {
            if (adapter instanceof IWrapperAdapter) {
                int count = ((IWrapperAdapter) adapter).getWrappedAdapterCount();
                if (count != 0)
                    return mLabelRes.size() + mShowingHeaderCount;
            } else {
                return mLabelRes.size() + mShowingHeaderCount;
            }
        }
        return 0;
    }

    @Override
    public int getIndexViewTypeCount() {
        // Each header has its own view type and all separators share one more; with 2 headers,
        // types 0 and 1 are the headers and type 2 is every separator.
        return mHeaderView.size() + 1;
    }

    public boolean add(BaseAdapter adapter, int labelRes) {
        boolean result = super.add(adapter);
        // The label is stored only when the parent accepted the adapter, so labels stay aligned
        // with adapters.
        if (result == true) {
            this.mLabelRes.add(labelRes);
        }
        return result;
    }
    
    public int getLabelRes(int index) {
        return this.mLabelRes.get(index); 
    }
    
    public int removeLabelRes(int index) {
        return this.mLabelRes.get(index);
    }

    @Override
    public int getIndexViewTypeAt(int position) {
        return position < mHeaderView.size() ? position : mHeaderView.size();
    }

    @Override
    public Object getIndexAt(int position) {
        // Header positions return the HeaderView itself; separator positions return null.
        return position < mHeaderView.size() ? mHeaderView.get(position) : null;
    }

    /**
     * pos is the adapter number, not the index position, because getIndexViewAt looks it up as
     * position minus the header count; text is a string resource id, and 0 blanks the status.
     */
    public void setStatus(int pos, int text) {
        mIndexStatusMap.put(pos, text);
        notifyDataSetChanged();
    }
    
    @Override
    public View getIndexViewAt(int position, View convertView, ViewGroup parent) {
        View view = null;
        int headerCount = mHeaderView.size();
        // Header rows return the view stored on the header and ignore convertView.
        if (position < headerCount) {
            view = mHeaderView.get(position).view;
        } else {
            if (null == convertView) {
                // A new separator is tagged and recorded in mIndexViewMap under its index
                // position.
                convertView = mInflater.inflate(R.layout.htc_list_item_separator, parent, false);
                convertView.setTag(new SimpleHtcListItemSeparable("index", false));
                mIndexViewMap.put(position, convertView);
            }
            TextView label = (TextView) convertView.findViewById(R.id.txt_1x1);
            TextView status = (TextView) convertView.findViewById(R.id.txt_1x2);
            if (label != null && status != null) {
                // Outside the Espresso customization, index position 0 gets the top divider and
                // every other separator gets the middle one.
                if (!BuildUtils.Customization.isEspresso()) {
                    if (position == 0) {
                        convertView.setBackgroundResource(R.drawable.section_divider_top);
                    } else {
                        convertView.setBackgroundResource(R.drawable.section_divider_middle);
                    }
                } 
                // Label k belongs to the separator at position headerCount + k; with 2 headers,
                // position 3 shows label 1. Positions past the last label hide the text but keep
                // its space.
                if (position - headerCount < mLabelRes.size()) {
                    label.setText(mLabelRes.get(position - headerCount));
                    label.setVisibility(View.VISIBLE);
                        // A social-network label at index position 2 gets the top divider instead
                        // of the middle one set above.
                        if (mLabelRes.get(position - headerCount) == com.android.htccontacts.R.string.SocialNetworkEventLabel&&position == 2){
                            convertView.setBackgroundResource(R.drawable.section_divider_top);   
                        }
                } else {
                    label.setVisibility(View.INVISIBLE);
                }
                
                //set other list status text
                Integer resID = mIndexStatusMap.get(position - headerCount);
                // With no entry, the reused view keeps whatever status text it already had; only
                // an entry of 0 blanks it.
                if (resID != null) {
                     if (resID != 0) {
                        status.setText(resID);
                     } else {
                        //reset status text
                        status.setText("");
                     }
                }
                view = convertView;
            } else {
                // When either text view is missing, a fresh separator is inflated and returned
                // with no label or status set.
                convertView = mInflater.inflate(R.layout.htc_list_item_separator, parent, false);
                convertView.setTag(new SimpleHtcListItemSeparable("index", false));
                mIndexViewMap.put(position, convertView);
                TextView pnlHeader_label = (TextView)convertView.findViewById(R.id.txt_1x1);
                TextView pnlHeader_status = (TextView)convertView.findViewById(R.id.txt_1x2);
                view = convertView;
            } 
        }
        return view;
    }

    /**
     * position counts all headers, shown or not, as in getIndexViewAt. A header row gives its own
     * enabled flag and separator rows are never enabled. For example, position 1 returns the
     * enabled flag of the second header.
     */
    @Override
    public boolean isIndexEnabled(int position) {
        return position < mHeaderView.size() && mHeaderView.get(position).isEnabled;
    }

    @Override
    public boolean add(BaseAdapter adapter) {
        boolean result = super.add(adapter);
        if (result == true) {
            // Adapters added without a label get the placeholder htc_undefined.
            this.mLabelRes.add(com.android.htccontacts.R.string.htc_undefined);
        }
        return result;
    }
    
    @Override
    public void add(int index, BaseAdapter adapter) {
        super.add(index, adapter);
        // The parent's insert returns nothing, so the placeholder label is always inserted at the
        // same index.
        this.mLabelRes.add(index, com.android.htccontacts.R.string.htc_undefined);
    }
    
    @Override
    public boolean addAll(Collection<? extends BaseAdapter> collection) {
        // One placeholder label per incoming adapter, counted before the parent call.
        List<Integer> l = new ArrayList<Integer>(Collections.nCopies(collection.size(), com.android.htccontacts.R.string.htc_undefined));
        Collections.fill(l, com.android.htccontacts.R.string.htc_undefined);
        boolean result = super.addAll(collection);
        // Labels are appended only when the parent reports a change.
        if (result == true) {
            this.mLabelRes.addAll(l);
        }
        return result;
    }
    
    @Override
    public boolean addAll(int index, Collection<? extends BaseAdapter> collection) {
        List<Integer> l = new ArrayList<Integer>(Collections.nCopies(collection.size(), com.android.htccontacts.R.string.htc_undefined));
        Collections.fill(l, com.android.htccontacts.R.string.htc_undefined);
        boolean result = super.addAll(index, collection);
        if (result == true) {
            // Placeholders go in at the same index as the adapters, keeping both lists aligned.
            this.mLabelRes.addAll(index, l);
        }
        return result;
    }

    @Override
    public void clear() {
        // Headers and their show flags are dropped along with adapters and labels, so headers must
        // be added again after clear; the status and view maps are kept.
        super.clear();
        this.mLabelRes.clear();
        this.mHeaderView.clear();
        this.mShowStatus.clear();
    }

    @Override
    public BaseAdapter remove(int index) {
        // The label is removed first; an index out of range throws here, before the adapter list
        // is touched.
        this.mLabelRes.remove(index);
        return super.remove(index);
    }
    
    @Override
    public boolean remove(Object object) {
        // The index is read before removal, because the object can't be found afterwards; when it
        // is absent the parent returns false and no label is removed.
        int index = super.indexOf(object);
        boolean result = super.remove(object);
        if (result == true) {
            this.mLabelRes.remove(index);
        }
        return result;
    }
    
    @Override
    public boolean removeAll(Collection<?> collection) {
        // Removes nothing and reports no change, so adapters and labels stay as they were.
        return false;
    }
    
    @Override
    public int getIndexItemCountAt(int position) {
        // Subtracts all headers, shown or not, as the separator labels do.
        int headerCount = mHeaderView.size();
        // With 2 headers, position 3 returns the item count of child adapter 1, and header
        // positions give 0.
        return position < headerCount ? 0 : get(position - headerCount).getCount();
    }
    
    @Override
    public IIndexable.IndexItemInfo[] getIndexItemInfo() {
        int headerCount = mHeaderView.size();
        // The array and its entries are reused across calls, so callers get the same objects back,
        // refreshed in place.
        if (null == mItems)
            mItems = new IIndexable.IndexItemInfo[size() + headerCount];
        else if (mItems.length != (size() + headerCount)) {
            mItems = null;        
            mItems = new IIndexable.IndexItemInfo[size() + headerCount];
        }
        
        for (int i = 0; i < mItems.length; i++) {       
            if (null == mItems[i])
                mItems[i] = new IIndexable.IndexItemInfo();
            
            // With 2 headers and 3 adapters there are 5 entries: entries 0 and 1 copy the headers'
            // isShow with count 0, and entries 2 to 4 take each adapter's count and show only when
            // it is above 0.
            if (i < headerCount) {
                mItems[i].count = 0;
                mItems[i].isShow = mHeaderView.get(i).isShow; 
            } else {
                BaseAdapter adapter = get(i - headerCount);
                int count = adapter.getCount();
                mItems[i].count = count;
                mItems[i].isShow = count > 0 ? true : false;
            }
        }       
        
        return mItems;
    }
}
