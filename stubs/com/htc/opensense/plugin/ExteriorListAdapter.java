// Stand-in for the vendor's plug-in framework (com.htc.opensense.plugin): the list adapter that a
// plug-in program supplies to a host's list. A plug-in subclasses it with a public
// (Context host, Context plugin) constructor; the host shows its items through ItemViewProxy.
package com.htc.opensense.plugin;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.htc.widget.HtcAdapterView;

public abstract class ExteriorListAdapter {
    /** A context menu item that a plug-in offers for one of its items. */
    public static class ExteriorContextMenuItem {
    }

    private final DataSetObservable mObservable = new DataSetObservable();
    protected final Context mHostContext;
    protected final Context mPluginContext;
    protected Bundle mDataBundle;

    public ExteriorListAdapter(Context hostContext, Context pluginContext) {
        mHostContext = hostContext;
        mPluginContext = pluginContext;
    }

    public abstract int getCount();

    public abstract Object getItem(int position);

    /** How the host fills the view of the item at position. */
    public abstract ItemViewProxy getItemViewProxy(int position);

    public long getItemId(int position) {
        return position;
    }

    /** Items with equal keys belong to one section of the host's list. */
    public Object getItemSeparationKey(int position) {
        return null;
    }

    /** True when the items come in the order the host shows its sections. */
    public boolean isSorted() {
        return false;
    }

    public String getDescription() {
        return getClass().getName();
    }

    public Context getPluginContext() {
        return mPluginContext;
    }

    /** Inflates the plug-in's own layouts. */
    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(mPluginContext);
    }

    /** What the host asks the plug-in to show (e.g. the accounts of one contact). */
    public void setDataBundle(Bundle bundle) {
        mDataBundle = bundle;
    }

    /** Called by the host before it shows the items; a plug-in starts loading them here. */
    public void loadData() {
    }

    /** Called by the host when it no longer shows the items. */
    public void unloadData() {
    }

    public void onItemClick(int position) {
    }

    public boolean onContextItemSelected(int itemId, HtcAdapterView.AdapterContextMenuInfo info) {
        return false;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    /** A plug-in calls this when its items changed, so the host list follows. */
    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }
}
