/*
 * Joins an ordered list of child BaseAdapters into one adapter whose positions run through each
 * child's items in turn. The List methods edit the child list and keep a per-child view type map
 * and observer registration in step with it. The adapter methods walk the children, subtracting
 * each child's count from the position until it falls inside one child, then call that child with
 * the local position. View types are remapped so each child gets its own block, offset by the
 * summed getViewTypeCount of earlier children. Child data changes reach this adapter's observers
 * through one shared observer.
 */
package com.android.htccontacts.widget;

import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class GroupListAdapter extends BaseAdapter implements List<BaseAdapter> {
    private static final String TAG = "GroupListAdapter";
    private static final boolean LOG_ENABLE = true;

    /**
     * Returned by getItemId when the position lies past every child's items.
     */
    public static final int INVALID_ITEM_ID = -1;
    /**
     * Returned by getItemViewType for a position past every child; the types this adapter builds
     * are sums of counts and map sizes, so they are far from Integer.MIN_VALUE.
     */
    public static final int UNKNOWN_VIEW_TYPE = Integer.MIN_VALUE;

    /**
     * One map per child, kept index-aligned with mAdapterList, from a child's view type to its
     * index among that child's types. Every insert or remove in mAdapterList needs the matching change
     * here, or getItemViewType reads another child's map.
     */
    protected LinkedList<HashMap<Integer, Integer>> mAdaptersViewTypeMap = new LinkedList<HashMap<Integer, Integer>>();
    /**
     * Number of view type pairs seen so far; it only grows, and clear() does not reset it.
     */
    protected int mInternalViewTypeCount = 0;

    
    /**
     * Children in display order; item positions are the children's items concatenated in this
     * order.
     */
    protected LinkedList<BaseAdapter> mAdapterList;
    
    /**
     * One instance is registered on every child, so unregistering must pass this same object; each
     * child change is forwarded as a change of this whole adapter.
     */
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

    /**
     * mAdaptersViewTypeMap starts empty too, so the two lists begin aligned.
     */
    public GroupListAdapter(){
        mAdapterList = new LinkedList<BaseAdapter>();
    }
    
    /**
     * Children passed here are registered with mObserver, so their changes reach this adapter's
     * observers, and a map is created for each.
     */
    public GroupListAdapter(Collection<? extends BaseAdapter> collection) {
        mAdapterList = new LinkedList<BaseAdapter>(collection);
        
        // One map per element, so the map list has the same size as mAdapterList.
        for (int i = 0; i < collection.size(); ++i) {
            mAdaptersViewTypeMap.add(new HashMap<Integer, Integer>());
        }
        for (BaseAdapter adapter : mAdapterList) {
            adapter.registerDataSetObserver(mObserver);
        }
    }

    /**
     * Method of List
     * @{
     */
    @Override
    public boolean add(BaseAdapter adapter) {
        // LinkedList.add returns true, so in practice every added child is registered and gets a
        // map.
        boolean b = mAdapterList.add(adapter);
        if (b) {
            adapter.registerDataSetObserver(mObserver);
            mAdaptersViewTypeMap.add(new HashMap<Integer, Integer>());
        }
        
        return b;
    }
    @Override
    public void add(int location, BaseAdapter adapter) {
        // The list insert runs first, so a bad location throws before any registration or map
        // insert.
        mAdapterList.add(location, adapter);
        adapter.registerDataSetObserver(mObserver);
        mAdaptersViewTypeMap.add(location, new HashMap<Integer, Integer>());
    }
    @Override
    public boolean addAll(Collection<? extends BaseAdapter> adapterList) {
        // Children added here get maps and observer registration.
        boolean b = mAdapterList.addAll(adapterList);
        if (b) {
            for (BaseAdapter adapter : adapterList) {
                adapter.registerDataSetObserver(mObserver);
            }
            // Maps are appended at the end, matching the children appended to mAdapterList.
            for (int i = 0; i < adapterList.size(); ++i) {
                mAdaptersViewTypeMap.add(new HashMap<Integer, Integer>());
            }
        }
        return b;
    }
    @Override
    public boolean addAll(int location, Collection<? extends BaseAdapter> adapterList) {
        boolean b = mAdapterList.addAll(location, adapterList);
        if (b) {
            for (BaseAdapter adapter : adapterList) {
                adapter.registerDataSetObserver(mObserver);
            }
            // Maps are inserted at the same indices as the new children, shifting later children's
            // maps along with them.
            for (int i = location; i < location + adapterList.size(); ++i) {
                mAdaptersViewTypeMap.add(i, new HashMap<Integer, Integer>());
            }
        }
        return b;
    }
    @Override
    public void clear() {
        // Children are unregistered before the clear, since afterwards they can no longer be
        // reached.
        for (BaseAdapter adapter : mAdapterList) {
            adapter.unregisterDataSetObserver(mObserver);
        }
        mAdapterList.clear();
        
        mAdaptersViewTypeMap.clear();
    }
    @Override
    public boolean contains(Object object) {
        return mAdapterList.contains(object);
    }
    @Override
    public boolean containsAll(Collection<?> collection) {
        return mAdapterList.containsAll(collection);
    }
    @Override
    public boolean equals(Object object) {
        // Equality and hash depend only on the child sequence.
        return mAdapterList.equals(object);
    }
    @Override
    public BaseAdapter get(int location) {
        return mAdapterList.get(location);
    }
    @Override
    public int hashCode() {
        return mAdapterList.hashCode();
    }
    @Override
    public int indexOf(Object object) {
        return mAdapterList.indexOf(object);
    }
    @Override
    public Iterator<BaseAdapter> iterator() {
        // These iterators and the subList view act on mAdapterList directly, so changes made
        // through them get no map or observer upkeep.
        return mAdapterList.iterator();
    }
    @Override
    public int lastIndexOf(Object object) {
        return mAdapterList.lastIndexOf(object);
    }
    @Override
    public ListIterator<BaseAdapter> listIterator() {
        return mAdapterList.listIterator();
    }
    @Override
    public ListIterator<BaseAdapter> listIterator(int location) {
        return mAdapterList.listIterator(location);
    }
    @Override
    public BaseAdapter remove(int location) {
        // LinkedList.remove throws on a bad location before either list is changed.
        mAdaptersViewTypeMap.remove(location);
        BaseAdapter adapter = mAdapterList.remove(location);
        adapter.unregisterDataSetObserver(mObserver);
        return adapter;
    }
    @Override
    public boolean remove(Object object) {
        // If the object is absent, location is -1 and nothing is removed.
        int location = mAdapterList.indexOf(object);
        if (location < 0) {
            return false;
        }
        get(location).unregisterDataSetObserver(mObserver);
        // indexOf and remove(Object) both act on the first equal element, so the map removed is
        // the one for the child removed.
        mAdaptersViewTypeMap.remove(location);
        return mAdapterList.remove(object);
    }
    @Override
    public boolean removeAll(Collection<?> collection) {
        // These bulk removals go through remove(int), so the view type maps and observer
        // registrations stay in line with mAdapterList.
        boolean b = false;
        // Walking from the end means removing index i never shifts an index still to be visited.
        for (int i = mAdapterList.size() - 1; i >= 0; --i) {
            if (collection.contains(mAdapterList.get(i))) {
                remove(i);
                b = true;
            }
        }
        return b;
    }
    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean b = false;
        for (int i = mAdapterList.size() - 1; i >= 0; --i) {
            if (!collection.contains(mAdapterList.get(i))) {
                remove(i);
                b = true;
            }
        }
        return b;
    }
    @Override
    public BaseAdapter set(int location, BaseAdapter adapter) {
        // The old child is unregistered and the new one registered; its map is replaced, so types
        // learned for the old child are not reused for the new one.
        BaseAdapter adapterOld = mAdapterList.get(location);
        // The get above throws on a bad location before the map or registrations change.
        mAdaptersViewTypeMap.set(location, new HashMap<Integer, Integer>());
        adapterOld.unregisterDataSetObserver(mObserver);
        adapter.registerDataSetObserver(mObserver);
        return mAdapterList.set(location, adapter);
    }
    @Override
    public int size() {
        return mAdapterList.size();
    }
    @Override
    public List<BaseAdapter> subList(int start, int end) {
        return mAdapterList.subList(start, end);
    }
    @Override
    public Object[] toArray() {
        return mAdapterList.toArray();
    }
    @Override
    public <T> T[] toArray(T[] array) {
        return mAdapterList.toArray(array);
    }
    /* @} */
    
    /**
     * Method of BaseAdapter
     * @{
     */ 
    
    @Override
    public int getCount() {
        // Sum of all children's counts; with children of 3 and 5 items this is 8.
        int totalCount = 0;

        for (BaseAdapter adapter : mAdapterList) {
            totalCount += adapter.getCount();
        }
                
        return totalCount;
    }

    @Override
    public Object getItem(int position) {
        // With children of 3 and 5 items, position 4 fails 4 - 3 < 0, becomes 1, and returns the
        // second child's item 1.
        for (BaseAdapter adapter : mAdapterList) {
            int count = adapter.getCount();
            
            if (position - count < 0) {
                return adapter.getItem(position);
            }
            
            position -= count;
        }
        // The logged position is what remains after subtracting every count, e.g. 1 for position 9
        // with 8 items in total.
        if (LOG_ENABLE) {
            Log.v(TAG, "getItem(" + position + ") position exceed the total item count");
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        for (BaseAdapter adapter : mAdapterList) {
            int count = adapter.getCount();
            
            if (position - count < 0) {
                return adapter.getItemId(position);
            }
            
            position -= count;
        }
        if (LOG_ENABLE) {
            Log.v(TAG, "getItemId(" + position + ") position exceed the total item count");
        }
        return INVALID_ITEM_ID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (BaseAdapter adapter : mAdapterList) {
            int count = adapter.getCount();
            
            if (position - count < 0) {
                return adapter.getView(position, convertView, parent);
            }
            
            position -= count;
        }
        if (LOG_ENABLE) {
            Log.v(TAG, "getView(" + position + ") position exceed the total item count");
        }
        // Past the end no child builds a view, so the recycled view comes back unchanged.
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // i ends as the index of the child holding the position, and offset as the summed
        // getViewTypeCount of the children before it.
        int innerType = UNKNOWN_VIEW_TYPE;
        int i = 0;
        int totalCount = 0;
        int offset = 0;
        for (BaseAdapter adapter : mAdapterList) {
            int count = adapter.getCount();
            
            if (position - count < 0) {
                innerType = adapter.getItemViewType(position);
                break;
            }
            totalCount += count;
            offset += adapter.getViewTypeCount();
            position -= count;
            i++;
        }

        // Map each inner adapter's view type to a unique type of this adapter
        int actualType = UNKNOWN_VIEW_TYPE;
        // With no matching child i equals the child count, so the map list must not be read.
        if (innerType == UNKNOWN_VIEW_TYPE) {
            actualType = UNKNOWN_VIEW_TYPE;
        } else if (mAdaptersViewTypeMap.get(i).containsKey(innerType)) {
            actualType = offset + mAdaptersViewTypeMap.get(i).get(innerType);
        } else {
            // A type not seen before gets the next index in this child's block. Example: children
            // A (3 items, 2 types) and B (5 items, 1 type); position 4 gives offset 2, and B's
            // first type seen maps to 2 + 0 = 2, stored as 0, so later calls also return 2.
            actualType = offset + mAdaptersViewTypeMap.get(i).size();
            ++mInternalViewTypeCount;
            mAdaptersViewTypeMap.get(i).put(innerType, actualType - offset);
        }
        
        return actualType;
    }

    @Override
    public int getViewTypeCount() {
        // Blocks stay inside this total only while each child yields no more distinct types than
        // its own getViewTypeCount.
        int total = 0;
        for (BaseAdapter adapter : mAdapterList) {
            total += adapter.getViewTypeCount();
        }
        
        return total;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from each child on its own, so two children can report the same id.
        return false;
    }

    @Override
    public boolean isEmpty() {
        // With no children this returns true.
        for (BaseAdapter adapter : mAdapterList) {
            if (!adapter.isEmpty()) {
                return false;
            }
        }
    
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }
    
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }
    /* @} */
    
    /**
     * Method of ListAdapter
     * @{
     */
    @Override
    public boolean areAllItemsEnabled() {
        // With no children this returns true.
        for (BaseAdapter adapter : mAdapterList) {
            if (!adapter.areAllItemsEnabled()) {
                return false;
            }
        }
        
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Same position walk as getItem; a position past all children is reported as disabled.
        for (BaseAdapter adapter : mAdapterList) {
            int count = adapter.getCount();
            
            if (position - count < 0) {
                return adapter.isEnabled(position);
            }
            
            position -= count;
        }
        if (LOG_ENABLE) {
            Log.v(TAG, "isEnabled(" + position + ") position exceed the total item count");
        }
        return false;
    }
    /* @} */
    
    public boolean areAllItemsEnabledAt(int listIndex) {
    	// These methods take a child's index in the list, not an item position.
    	return mAdapterList.get(listIndex).areAllItemsEnabled();
    }
    
    public void registerDataSetObserverAt(int listIndex, DataSetObserver observer) {
    	// The observer goes on that child alone, so it hears only that child's changes and not
    	// this adapter's.
    	mAdapterList.get(listIndex).registerDataSetObserver(observer);
    }
    
    public void unregisterDataSetObserverAt(int listIndex, DataSetObserver observer) {
    	mAdapterList.get(listIndex).unregisterDataSetObserver(observer);
    }
}
