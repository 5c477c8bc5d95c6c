/*
 * Wraps the row, match-other and match-friend views produced by SNBaseListAdapter and gives each
 * untagged view a SimpleHtcListItemSeparable built from the separator type supplied at
 * construction. Views that already carry a tag, such as ones set by the parent class, keep it
 * unchanged.
 */
package com.android.htccontacts.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class RosieSNBaseListAdapter extends SNBaseListAdapter {
    protected String mSeparaterType = null;

    public RosieSNBaseListAdapter(Context context, ISNBaseListAdapter parent, String tab, String separaterType) {
        super(context, parent, tab);
        mSeparaterType = separaterType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = super.getView(position, convertView, parent);

        // The separator tag is attached only when no tag exists, so a recycled view keeps its
        // first tag and a tag set by the parent class is never overwritten.
        Object tag = result.getTag();

        if (tag == null) {
        	result.setTag(new SimpleHtcListItemSeparable(mSeparaterType));
        }

        return result;
    }

    @Override
    protected View getMatchOtherView(View convertView, ViewGroup parent) {
        View result =  super.getMatchOtherView(convertView, parent);

        Object tag = result.getTag();

        if (tag == null) {
            result.setTag(new SimpleHtcListItemSeparable(mSeparaterType));
        }

        return result;
    }

    @Override
    protected View getMatchFriendView(int position, View convertView, ViewGroup parent) {
        View result =  super.getMatchFriendView(position, convertView, parent);

        Object tag = result.getTag();

        if (tag == null) {
            result.setTag(new SimpleHtcListItemSeparable(mSeparaterType));
        }

        return result;
    }
}
