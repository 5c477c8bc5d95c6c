// Stand-in for the vendor framework's com.htc.widget.HtcAdapterView (base of its list views), built on the platform's ListView.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

public abstract class HtcAdapterView<T extends Adapter> extends ListView {

    public HtcAdapterView(Context context) {
        super(context);
    }

    public HtcAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtcAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Context menus of the list carry this view's own AdapterContextMenuInfo (row position, id and
     * row view).
     */
    @Override
    protected ContextMenuInfo getContextMenuInfo() {
        ContextMenuInfo info = super.getContextMenuInfo();
        if (info instanceof AdapterView.AdapterContextMenuInfo && !(info instanceof AdapterContextMenuInfo)) {
            AdapterView.AdapterContextMenuInfo platformInfo = (AdapterView.AdapterContextMenuInfo) info;
            return new AdapterContextMenuInfo(platformInfo.targetView, platformInfo.position, platformInfo.id);
        }
        return info;
    }

    public static class AdapterContextMenuInfo extends AdapterView.AdapterContextMenuInfo {
        public AdapterContextMenuInfo(View targetView, int position, long id) {
            super(targetView, position, id);
        }
    }

    /**
     * Item click listener taking the vendor view; the platform's callback is passed on to it.
     */
    public interface OnItemClickListener extends AdapterView.OnItemClickListener {
        void onItemClick(HtcAdapterView<?> parent, View view, int position, long id);

        @Override
        default void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onItemClick((HtcAdapterView<?>) parent, view, position, id);
        }
    }
}
