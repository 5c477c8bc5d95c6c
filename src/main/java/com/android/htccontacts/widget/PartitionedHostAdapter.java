/*
 * Merges the rows of several sorted plugin list adapters into one list, with each plugin's rows
 * forming one contiguous block in the order the plugins were added. getRemoteAdapterPosition turns
 * a list position into the owning observer plus a position local to that plugin, and getItem,
 * getView, item clicks and context menu handling all route through it. Each plugin also becomes
 * one index entry: getIndexItemInfo reports its row count, and getIndexViewAt builds a separator
 * titled with the plugin application's label. Adding or removing plugins registers or unregisters
 * their data set observers and then notifies the list, so counts and positions are recomputed on
 * the next layout.
 */
package com.android.htccontacts.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.R;
import com.htc.opensense.plugin.ExteriorListAdapter;
import com.htc.opensense.plugin.HostListAdapter;
import com.htc.opensense.plugin.HtcCommonResourceManager;
import com.htc.opensense.plugin.ItemViewProxy;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PartitionedHostAdapter extends HostListAdapter implements IIndexableListAdapter {
    private static final String TAG = "PartitionedHostAdapter";

    /**
     * One observer per accepted plugin, kept in insertion order; that order decides both block
     * order in the list and index numbering.
     */
    private final List<ExteriorAdapterObserver> mRemoteAdapters;

    /**
     * Index info cached between calls to getIndexItemInfo and reallocated only when the number of
     * plugins changes.
     */
    private IIndexable.IndexItemInfo[] mItems = null;
    /**
     * Instance field initializers run after super(context) returns, so mContext is read only once
     * the superclass constructor has finished.
     */
    private LayoutInflater mInflater = 
            (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public PartitionedHostAdapter(Context context) {
        super(context);
        mRemoteAdapters = new ArrayList<ExteriorAdapterObserver>();
    }

    /**
     * Returns null for out-of-range positions as well as when no plugin owns the position.
     */
    public ExteriorListAdapter getExteriorAdapterAtPosition(int position) {
        final AdapterPosition ap = getRemoteAdapterPosition(position);
        return (ap != null && ap.observer != null) ? ap.observer.adapter : null;
    }

    public void addExteriorAdapter(ExteriorListAdapter adapter) {
        // Null and unsorted adapters are ignored without notifying. Adding the same adapter twice
        // creates two observers, so its rows appear twice.
        if (adapter != null && adapter.isSorted()) {
            ExteriorAdapterObserver new_adapter = new ExteriorAdapterObserver(this, adapter);
            new_adapter.registerDataSetObserver();
            mRemoteAdapters.add(new_adapter);

            notifyDataSetChanged();
        }
    }

    public void removeExteriorAdapter(ExteriorListAdapter adapter) {
        if (adapter != null && adapter.isSorted()) {
            boolean adapterRemoved = false;
            // Every observer whose adapter equals the argument is removed, not just the first one,
            // and each is unregistered before it is dropped from the list.
            Iterator<ExteriorAdapterObserver> iter = mRemoteAdapters.iterator();
            while (iter.hasNext()) {
                ExteriorAdapterObserver ob = iter.next();
                if(ob.adapter.equals(adapter)) {
                    adapterRemoved = true;
                    ob.unregisterDataSetObserver();
                    iter.remove();
                }
            }
            if(adapterRemoved) {
                notifyDataSetChanged();
            }
        }
    }

    public void removeExteriorAdapters() {
        // Unregisters each observer so plugins stop calling back into this adapter. It notifies
        // even when the list was already empty.
        Iterator<ExteriorAdapterObserver> iter = mRemoteAdapters.iterator();
        while (iter.hasNext()) {
            ExteriorAdapterObserver ob = iter.next();
            ob.unregisterDataSetObserver();
            iter.remove();
        }

        notifyDataSetChanged();
    }


    /**
     * Walks the blocks, subtracting each block's size until the position falls inside one.
     * Example: with plugin counts 3 and 5, position 4 gives 4-3=1 (not negative), so position
     * becomes 1; then 1-5<0, so the result is local position 1 of the second plugin. Positions
     * outside 0..getCount()-1 yield null.
     */
    private AdapterPosition getRemoteAdapterPosition(int position) {
        if (position >= 0 && position < getCount()) {
            for(ExteriorAdapterObserver observer : mRemoteAdapters) {
                int count = observer.adapter.getCount();

                if (position - count < 0) {
                    AdapterPosition ap = new AdapterPosition();

                    ap.position = position;
                    ap.observer = observer;

                    return ap;
                }

                position -= count;
            }

            return null;
        }

        return null;
    }

    @Override
    public int getCount() {
        // The total is the sum of all plugin counts and is recomputed on every call, so it follows
        // the plugins' current data.
        int actual_count = 0;

        for(ExteriorAdapterObserver ob : mRemoteAdapters) {
            actual_count += ob.adapter.getCount();
        }

        return actual_count;
    }

    @Override
    public Object getItem(int position) {
        Object result = null;
        final AdapterPosition ap = getRemoteAdapterPosition(position);

        if (ap != null) {
            result = ap.observer.adapter.getItem(ap.position);
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        // The id is the merged list position, not the plugin's own item id.
        return position;
    }

    public List<ExteriorListAdapter.ExteriorContextMenuItem> getExteriorContextMenuItems(int position) {
        return null;
    }

    public boolean onContextItemSelected(MenuItem item) {
        // The menu info holds merged-list coordinates. Before delegating, they are rewritten to
        // the plugin's local position and the plugin's own item id.
        HtcAdapterView.AdapterContextMenuInfo info = (HtcAdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        AdapterPosition ap = getRemoteAdapterPosition(info.position);
        int oldPosition = info.position;
        long oldId = info.id;

        info.position = ap.position;
        info.id = ap.observer.adapter.getItemId(info.position);

        if (ap.observer.adapter.onContextItemSelected(item.getItemId(), info)) {
            return true;
        } else {
            // restore the original menu info when the plugin did not handle it
            info.position = oldPosition;
            info.id = oldId;
        }

        return false;
    }

    public void onListItemClick(HtcListView l, View v, int position, long id) {
        // The click is forwarded with the plugin-local position. The view and id arguments are not
        // used.
        final AdapterPosition ap = getRemoteAdapterPosition(position);
        final int adapterPosition = ap.position;

        ap.observer.adapter.onItemClick(adapterPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        final AdapterPosition ap = getRemoteAdapterPosition(position);

        if (ap == null || ap.observer == null || ap.observer.adapter == null) {
            return result;
        }

        // A recycled view brings back the holder stored in its tag; a new view gets a fresh holder
        // that is attached to it after binding.
        ViewHolder holder = null;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
        }

        // The separation key is refreshed on every call because a recycled holder may still carry
        // the key of a different row.
        holder.mSeparationKey = ap.observer.adapter.getItemSeparationKey(ap.position);
        final ItemViewProxy proxy = ap.observer.adapter.getItemViewProxy(ap.position);
        // inflate view only when necessary
        if (convertView == null) {
            // There are three inflation paths: host-supported layouts use the host inflater;
            // plugins flagged "backdoor" that supply an inflater use it only when
            // "inflateExterior" is set, and otherwise use the host inflater; all other cases fall
            // back to the host default.
            if (HtcCommonResourceManager.isSupported(proxy.getItemLayoutId())) {
                Log.d(TAG, String.format("Inflating supported layout %d: %d",
                        getItemViewType(position), proxy.getItemLayoutId()));
                convertView = mInflater.inflate(proxy.getItemLayoutId(), parent, false);
            } else {
                LayoutInflater ex_inflater;

                if (proxy.getBoolean("backdoor")
                        && (ex_inflater = ap.observer.adapter.getLayoutInflater()) != null) {
                    if (proxy.getBoolean("inflateExterior")) {
                        // inflate plugin's own layout.
                        Log.d(TAG, String.format("Inflating backdoor exterior layout %d: %d",
                                getItemViewType(position), proxy.getItemLayoutId()));
                        convertView = ex_inflater.inflate(proxy.getItemLayoutId(), parent, false);
                    } else {
                        // inflate host's layout using backdoor
                        Log.d(TAG, String.format("Inflating backdoor layout %d: %d",
                                getItemViewType(position), proxy.getItemLayoutId()));
                        convertView = mInflater.inflate(proxy.getItemLayoutId(), parent, false);
                    }
                } else {
                    // can't inflate plugin's layout, fall back to the host's default layout.
                    Log.e(TAG, String.format("Inflating default layout %d: %d",
                            getItemViewType(position), proxy.getItemLayoutId()));

                    convertView = mInflater.inflate(-1, parent, false);
                }
            }
        }

        if (convertView != null) {
            // The proxy binds the row's data into the view and holder, and the holder is stored so
            // a later reuse of this view can find it.
            proxy.apply(convertView, holder);
            convertView.setTag(holder); 
        }

        // The proxy is recycled after every call, including when no view was produced, so it must
        // not be used past this point.
        proxy.recycle();

        result = convertView;

        return result;
    }


    @Override
    public int getIndexCount() {
        // There is one index entry per plugin, including plugins that currently have no rows.
        return mRemoteAdapters.size();
    }

    @Override
    public IIndexable.IndexItemInfo[] getIndexItemInfo() {
        final int size = mRemoteAdapters.size();
        if (mItems == null) {
            mItems = new IIndexable.IndexItemInfo[size];
        } else if (mItems.length != size) {
            mItems = null;
            mItems = new IIndexable.IndexItemInfo[size];
        }

        // Entries are created lazily and refreshed each time. Example: plugin counts 3 and 0 give
        // {count 3, isShow true} and {count 0, isShow false}, so empty plugins are hidden in the
        // index.
        for (int i = 0; i < mItems.length; i++) {
            if (mItems[i] == null) {
                mItems[i] = new IIndexable.IndexItemInfo();
            }

            int count = mRemoteAdapters.get(i).adapter.getCount();

            mItems[i].count = count;
            mItems[i].isShow = count > 0;
        }

        return mItems;
    }

    @Override
    public int getIndexItemCountAt(int index) {
        if (index >= 0 && index < mRemoteAdapters.size()) {
            ExteriorAdapterObserver ob = mRemoteAdapters.get(index);
            return ob.adapter.getCount();
        }

        return 0;
    }

    @Override
    public int getIndexViewTypeCount() {
        return 1;
    }

    @Override
    public int getIndexViewTypeAt(int index) {
        return 0;
    }

    @Override
    public Object getIndexAt(int index) {
        return null;
    }

    @Override
    public View getIndexViewAt(int index, View convertView, ViewGroup parent) {
        if (index >= 0 && index < mRemoteAdapters.size()) {
            // The separator is inflated only for a new view and tagged once; a recycled view keeps
            // its layout and tag, and only its title is rewritten.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.htc_list_item_separator, parent, false);                
                convertView.setTag(new SimpleHtcListItemSeparable("index", false));
            }

            TextView txt = (TextView) convertView.findViewById(R.id.txt_1x1);
            if (txt != null) {
                ExteriorAdapterObserver ob = mRemoteAdapters.get(index);
                String title = "";
                // A positive labelRes is resolved through the package manager against the plugin's
                // own package and application info, so the label comes from the plugin's resources
                // and not the host's.
                final int resId = ob.adapter.getPluginContext().getApplicationInfo().labelRes;

                if (resId > 0) {
                    title = mContext.getPackageManager().getText(
                            ob.adapter.getPluginContext().getPackageName(), 
                            resId, 
                            ob.adapter.getPluginContext().getApplicationInfo()).toString();
                }

                // The package name is used only when both the label and the non-localized label
                // are empty; otherwise the non-localized label is shown.
                if (TextUtils.isEmpty(title)) {
                    if (TextUtils.isEmpty(ob.adapter.getPluginContext()
                            .getApplicationInfo().nonLocalizedLabel)) {
                        title = ob.adapter.getPluginContext().getPackageName(); 
                        txt.setText(title);
                    } else {
                        txt.setText(ob.adapter.getPluginContext().getApplicationInfo().nonLocalizedLabel);
                    }                        
                } else {
                    txt.setText(title);
                }
            }
            return convertView;
        }

        // Out-of-range indexes produce no view.
        return null;
    }

    @Override
    public boolean isIndexEnabled(int position) {
        return false;
    }

    /**
     * Result of the position lookup: the owning observer plus the row position within that
     * plugin's adapter.
     */
    private static class AdapterPosition {
        public int position;
        public ExteriorAdapterObserver observer;

    }
}
