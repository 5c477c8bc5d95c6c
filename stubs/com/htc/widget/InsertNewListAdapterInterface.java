// Stand-in for the vendor framework's com.htc.widget.InsertNewListAdapterInterface: an adapter that also supplies the "add new" row InsertNewListAdapter puts first.
package com.htc.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface InsertNewListAdapterInterface extends ListAdapter {
    View getInsertView(View convertView, ViewGroup parent);

    void onInsertViewClick(View v);

    boolean onInsertViewLongClick(View v);

    boolean onInsertViewTouch(View v, MotionEvent event);
}
