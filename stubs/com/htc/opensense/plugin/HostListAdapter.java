// Stand-in for the vendor's plug-in framework (com.htc.opensense.plugin): base of a host's list
// adapter that shows the items of plug-ins' ExteriorListAdapters.
package com.htc.opensense.plugin;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;

public abstract class HostListAdapter extends BaseAdapter {
    protected Context mContext;

    public HostListAdapter(Context context) {
        mContext = context;
    }

    /** Follows one plug-in adapter and refreshes the host when its items change. */
    public static class ExteriorAdapterObserver {
        public final ExteriorListAdapter adapter;
        private final DataSetObserver mObserver;

        public ExteriorAdapterObserver(final HostListAdapter host, ExteriorListAdapter adapter) {
            this.adapter = adapter;
            mObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    host.notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    host.notifyDataSetInvalidated();
                }
            };
        }

        public void registerDataSetObserver() {
            adapter.registerDataSetObserver(mObserver);
        }

        public void unregisterDataSetObserver() {
            adapter.unregisterDataSetObserver(mObserver);
        }
    }

    /** Tag of an item view made from a plug-in's item. */
    public static class ViewHolder {
        public Object mSeparationKey;

        public ViewHolder() {
        }
    }
}
