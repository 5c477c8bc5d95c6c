// Stand-in for the vendor framework's com.htc.widget.HtcHeaderViewListAdapter: the adapter HtcListView wraps around its headers and footers.
package com.htc.widget;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class HtcHeaderViewListAdapter extends HeaderViewListAdapter {
    public HtcHeaderViewListAdapter(ArrayList<ListView.FixedViewInfo> headerViewInfos,
            ArrayList<ListView.FixedViewInfo> footerViewInfos, ListAdapter adapter) {
        super(headerViewInfos, footerViewInfos, adapter);
    }
}
