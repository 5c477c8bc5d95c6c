// Stand-in for the vendor's plug-in framework (com.htc.opensense.plugin): a host list adapter that
// shows the items of its plug-in adapters one adapter after another, and loads the plug-in
// adapters of features.
package com.htc.opensense.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.widget.HtcListView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AmortizedHostAdapter extends HostListAdapter {
    private static final String TAG = "AmortizedHostAdapter";

    /** Tag of an item view, with the layout it was inflated from. */
    private static class LayoutHolder extends ViewHolder {
        int layoutId;
    }

    private final List<ExteriorAdapterObserver> mAdapters = new ArrayList<ExteriorAdapterObserver>();

    public AmortizedHostAdapter(Context context) {
        super(context);
    }

    /**
     * Creates the plug-in adapters of the features: each plug-in's class is loaded from its
     * program and built with (host context, plug-in context). A plug-in that fails is skipped.
     */
    public List<ExteriorListAdapter> loadExteriorAdaptersFromFeatures(Context context, String[] features) {
        List<ExteriorListAdapter> adapters = new ArrayList<ExteriorListAdapter>();
        for (String feature : features) {
            for (ComponentName component : PluginRegistryHelper.getPluginComponents(context, feature)) {
                try {
                    Context pluginContext = context.createPackageContext(component.getPackageName(),
                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                    Class<? extends ExteriorListAdapter> cls = pluginContext.getClassLoader()
                            .loadClass(component.getClassName()).asSubclass(ExteriorListAdapter.class);
                    Constructor<? extends ExteriorListAdapter> ctor = cls.getConstructor(Context.class, Context.class);
                    adapters.add(ctor.newInstance(context, pluginContext));
                } catch (Exception e) {
                    Log.e(TAG, "plug-in " + component + " could not be loaded", e);
                }
            }
        }
        return adapters;
    }

    public void addExteriorAdapter(ExteriorListAdapter adapter) {
        ExteriorAdapterObserver observer = new ExteriorAdapterObserver(this, adapter);
        observer.registerDataSetObserver();
        mAdapters.add(observer);
        notifyDataSetChanged();
    }

    public void removeExteriorAdapter(ExteriorListAdapter adapter) {
        Iterator<ExteriorAdapterObserver> iter = mAdapters.iterator();
        while (iter.hasNext()) {
            ExteriorAdapterObserver observer = iter.next();
            if (observer.adapter == adapter) {
                observer.unregisterDataSetObserver();
                iter.remove();
            }
        }
        notifyDataSetChanged();
    }

    /** The adapter that shows the item at position, with the item's position in it in [0]. */
    private ExteriorListAdapter adapterAt(int position, int[] local) {
        if (position < 0) {
            return null;
        }
        for (ExteriorAdapterObserver observer : mAdapters) {
            int count = observer.adapter.getCount();
            if (position < count) {
                local[0] = position;
                return observer.adapter;
            }
            position -= count;
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ExteriorAdapterObserver observer : mAdapters) {
            count += observer.adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] local = new int[1];
        ExteriorListAdapter adapter = adapterAt(position, local);
        return adapter == null ? null : adapter.getItem(local[0]);
    }

    @Override
    public long getItemId(int position) {
        int[] local = new int[1];
        ExteriorListAdapter adapter = adapterAt(position, local);
        return adapter == null ? -1 : adapter.getItemId(local[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = new int[1];
        ExteriorListAdapter adapter = adapterAt(position, local);
        if (adapter == null) {
            return null;
        }
        ItemViewProxy proxy = adapter.getItemViewProxy(local[0]);
        int layoutId = proxy.getItemLayoutId();
        View view = convertView;
        if (view == null || !(view.getTag() instanceof LayoutHolder)
                || ((LayoutHolder) view.getTag()).layoutId != layoutId) {
            // common layouts come from the host, the others from the plug-in's program
            LayoutInflater inflater = HtcCommonResourceManager.isSupported(layoutId)
                    ? LayoutInflater.from(mContext) : adapter.getLayoutInflater();
            view = inflater.inflate(layoutId, parent, false);
            LayoutHolder tag = new LayoutHolder();
            tag.layoutId = layoutId;
            view.setTag(tag);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.mSeparationKey = adapter.getItemSeparationKey(local[0]);
        proxy.apply(view, holder);
        proxy.recycle();
        return view;
    }

    public void onListItemClick(HtcListView l, View v, int position, long id) {
        int[] local = new int[1];
        ExteriorListAdapter adapter = adapterAt(position, local);
        if (adapter != null) {
            adapter.onItemClick(local[0]);
        }
    }
}
