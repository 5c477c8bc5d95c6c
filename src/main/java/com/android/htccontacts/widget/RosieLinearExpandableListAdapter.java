package com.android.htccontacts.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * The growing list of one social-network section: the section's rows up to its limit, then the
 * toggle row. Rows left without a tag get a separator tag of the section's type, and a click on
 * the toggle row refreshes the list with the section's new limit.
 */
public class RosieLinearExpandableListAdapter extends LinearExpandableListAdapter {
    protected String mSeparaterType = null;

    public RosieLinearExpandableListAdapter(SNBaseListAdapter adapter, String separaterType) {
        super(adapter);
        mSeparaterType = separaterType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = super.getView(position, convertView, parent);

        if (result.getTag() == null) {
            result.setTag(new SimpleHtcListItemSeparable(mSeparaterType));
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        notifyDataSetChanged();
    }
}
