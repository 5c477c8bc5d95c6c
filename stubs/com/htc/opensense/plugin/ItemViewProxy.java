// Stand-in for the vendor's plug-in framework (com.htc.opensense.plugin): what a plug-in tells the
// host about the view of one item: its layout, the texts of the layout's views and flags.
package com.htc.opensense.plugin;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class ItemViewProxy {
    private int mLayoutId;
    private final SparseArray<CharSequence> mTexts = new SparseArray<CharSequence>();
    private final Bundle mFlags = new Bundle();

    public ItemViewProxy(int layoutId) {
        mLayoutId = layoutId;
    }

    public void setText(int viewId, CharSequence text) {
        mTexts.put(viewId, text);
    }

    public void setBoolean(String key, boolean value) {
        mFlags.putBoolean(key, value);
    }

    public int getItemLayoutId() {
        return mLayoutId;
    }

    public boolean getBoolean(String key) {
        return mFlags.getBoolean(key);
    }

    /** Puts the texts into the views of an item view that was inflated from the layout. */
    public void apply(View view, HostListAdapter.ViewHolder holder) {
        for (int i = 0; i < mTexts.size(); i++) {
            View child = view.findViewById(mTexts.keyAt(i));
            if (child instanceof TextView) {
                ((TextView) child).setText(mTexts.valueAt(i));
            }
        }
    }

    /** The host is done with the proxy. */
    public void recycle() {
        mTexts.clear();
        mFlags.clear();
        mLayoutId = 0;
    }
}
