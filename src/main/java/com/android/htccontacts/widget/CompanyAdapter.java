package com.android.htccontacts.widget;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The company directory results of the picker: one row per map, the value of each key shown in
 * the text view given for it (several keys may share a view; a row shows the one it holds). The
 * row's check box shows the picker's checked state for its position, and the caller's
 * AppendDataAfterBindView finishes each bound row.
 */
public class CompanyAdapter extends BaseAdapter {

    public interface AppendDataAfterBindView {
        public void appendData(View v);
    }

    private List<? extends Map> mData;
    private int mResource;
    private String[] mFrom;
    private int[] mTo;
    private AppendDataAfterBindView mAppendData;
    private SparseBooleanArray mCheckedStates;
    private LayoutInflater mInflater;

    public CompanyAdapter(Context context, List<? extends Map> data, int resource, String[] from, int[] to,
            AppendDataAfterBindView appendData, SparseBooleanArray checkedStates) {
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mAppendData = appendData;
        mCheckedStates = checkedStates;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : mInflater.inflate(mResource, parent, false);
        Map data = mData.get(position);
        // A recycled row is cleared first, so a view shared by several keys keeps the one value
        // this row holds.
        for (int i = 0; i < mTo.length; i++) {
            ((TextView) v.findViewById(mTo[i])).setText("");
        }
        for (int i = 0; i < mFrom.length; i++) {
            Object value = data.get(mFrom[i]);
            if (value != null) {
                ((TextView) v.findViewById(mTo[i])).setText(value.toString());
            }
        }
        CheckBox check = (CheckBox) v.findViewById(com.htc.R.id.chk_1x1);
        if (check != null) {
            check.setChecked(mCheckedStates.get(position));
        }
        if (mAppendData != null) {
            mAppendData.appendData(v);
        }
        return v;
    }
}
