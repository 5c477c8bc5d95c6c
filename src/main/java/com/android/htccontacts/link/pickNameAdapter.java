/*
 * Shows a cursor of candidate names, one row per name, with the account type label under it, for
 * picking a contact's display name. newView inflates a two-line row and tags it with a
 * ListItemCache, and bindView fills that cache from the display_name and account_type columns.
 */
package com.android.htccontacts.link;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.htccontacts.link.ContactLinkActivity.ListItemCache;
import com.android.htccontacts.util.LinkUtils;
import com.htc.R;

public class pickNameAdapter extends CursorAdapter {   
    private final LayoutInflater mInflater;
    private static final String TAG = "pickNameAdapter";    
    /**
     * These fields are overwritten by every newView call, so they refer only to the latest row;
     * binding uses the row's tag.
     */
    private TextView mTypeView;
    private TextView mNameView;     
    
    public pickNameAdapter(Context context, Cursor c) {
        super(context,c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }  

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        
        ListItemCache viewCache = (ListItemCache)view.getTag();
        viewCache.mNameView.setText(cursor.getString(cursor.getColumnIndex("display_name")));
        // The raw account_type value is mapped to display text by LinkUtils.
        String typeStr = LinkUtils.getAccoutType(context, cursor.getString(cursor.getColumnIndex("account_type")));
        viewCache.mTypeView.setText(typeStr);      
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.htc_list_item_2text_2stamp, parent, false);
       
        mNameView = (TextView) view.findViewById(R.id.txt_1x1);
        mTypeView = (TextView) view.findViewById(R.id.txt_2x1);
        ListItemCache viewCache = new ListItemCache("name");
        viewCache.mNameView = mNameView;
        viewCache.mTypeView = mTypeView;
        // Row kind 2 marks a name row in ListItemCache.
        viewCache.mType = 2;
        view.setTag(viewCache);

       return view;
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }  

}
