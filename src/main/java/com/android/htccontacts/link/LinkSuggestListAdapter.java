/*
 * Shows a contact's link suggestions as a list of checkable rows, with an extra footer row that
 * clears the suggestions. newView inflates a row and stores its views in a ListItemCache tag, and
 * bindView fills that cache from the current cursor row. A row is marked linked when its _id is in
 * the id list passed to the constructor. The adapter's context must be a ContactLinkActivity,
 * because a tap on the footer row calls back into it.
 */
package com.android.htccontacts.link;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.customize.CustomizeResource;
import com.android.htccontacts.link.ContactLinkActivity.ListItemCache;
import com.android.htccontacts.util.LinkUtils;
import com.android.htccontacts.widget.ILinearExpandableListAdapter;
import com.android.htccontacts.widget.PhotoPeopleCursorAdapter;

import java.util.ArrayList;

public class LinkSuggestListAdapter extends PhotoPeopleCursorAdapter implements ILinearExpandableListAdapter{
    
    /**
     * Gets the LayoutInflater service from the constructor's context and uses it to inflate the
     * rows and the footer row.
     */
    private final LayoutInflater mInflater;
    private static final String TAG = "LinkSuggestListAdapter";
    /**
     * These four fields are overwritten each time newView runs, so they only hold the views of the
     * most recently inflated row; binding always goes through the row's tag instead.
     */
    private ImageView mPhotoIcon;
    private TextView mTypeView;
    private TextView mNameView;  
    private ImageView mCheck;      
    /**
     * Contact ids to be shown as linked, held by reference: bindView looks up this list when it
     * runs, so it reflects the list's contents at that time; null means no row is checked.
     */
    private ArrayList<Long> mAddIds;
    
    public LinkSuggestListAdapter(Context context, Cursor c, ArrayList<Long> mArrayIds) {
        super(context,c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAddIds = mArrayIds;
        // Runs after the super constructor so the photo column index is resolved for the initial
        // cursor.
        updateIndex(c);
    }  

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        
        ListItemCache viewCache = (ListItemCache)view.getTag();
        viewCache.mNameView.setText(cursor.getString(cursor.getColumnIndex("display_name")));
        String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
        String typeStr;
        // A lookup key containing "." belongs to a merged contact
        if((lookupKey != null) && lookupKey.contains(".")){
            typeStr = mContext.getResources().getString(R.string.contact_type_merged);
        }else{
            // Non-merged contacts are labelled by their account type, which LinkUtils maps to
            // display text from the ext_account_Type column.
            typeStr = LinkUtils.getAccoutType(mContext, cursor.getString(cursor.getColumnIndex("ext_account_Type")));        
        }
        viewCache.mTypeView.setText(typeStr);
        // Recorded on every bind because recycled views move between cursor positions.
        viewCache.mPos = cursor.getPosition();
        // Computed again on each bind so a recycled row never keeps the check state of the contact
        // it showed before.
        if (mAddIds != null && mAddIds.contains(cursor.getLong(cursor.getColumnIndex("_id")))) {
            viewCache.mCheck.setImageResource(CustomizeResource.getContactLinkedButtonResourceId(context));
            viewCache.isChecked = true;
        } else {
            viewCache.mCheck.setImageResource(CustomizeResource.getContactUnlinkedButtonResourceId(context));
            viewCache.isChecked = false;
        }
        // The type label is passed along with the photo view, so the photo binding can depend on
        // the account type.
        super.bindPhoto(context, cursor, viewCache.mPhotoIcon,typeStr);        
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        
        // The check state is set here when the row is inflated and is set again in bindView
        // each time the row is bound.
        View view = mInflater.inflate(com.htc.R.layout.htc_list_item_image_2text_2stamp_image, parent, false);
        
        mPhotoIcon = (ImageView) view.findViewById(com.htc.R.id.img_1x1);
        mTypeView = (TextView) view.findViewById(com.htc.R.id.txt_2x1);
        mNameView = (TextView) view.findViewById(com.htc.R.id.txt_1x1);
        mCheck = (ImageView)  view.findViewById(com.htc.R.id.img_1x2);
        
        ListItemCache viewCache = new ListItemCache("suggest");
        viewCache.mPhotoIcon = mPhotoIcon;
        viewCache.mTypeView = mTypeView;
        viewCache.mNameView = mNameView;
        viewCache.mCheck = mCheck;
        // Row kind tag read from ListItemCache: 1 marks a suggestion row, while the other adapters
        // use 2 for name rows, 3 for type rows and 4 for the footer row.
        viewCache.mType = 1;
        viewCache.mPos = cursor.getPosition();
        
        if (mAddIds != null && mAddIds.contains(cursor.getLong(cursor.getColumnIndex("_id")))) {
            mCheck.setImageResource(CustomizeResource.getContactLinkedButtonResourceId(context));
            viewCache.isChecked = true;
        } else {
            mCheck.setImageResource(CustomizeResource.getContactUnlinkedButtonResourceId(context));
            viewCache.isChecked = false;
        }
        view.setTag(viewCache);
        
       return view;
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    
    /**
     * Left empty, so content-change notifications from the cursor do not refresh this adapter
     * through this hook.
     */
    @Override
    protected void onContentChanged() {
    }
    
    @Override
    protected void updateIndex(Cursor cursor) {
        // If the cursor lacks a photo_id column, the exception is logged and mIdxPhotoId keeps its
        // previous value.
        try {
            mIdxPhotoId = cursor.getColumnIndexOrThrow("photo_id");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to get column index for cursor !!", e);
        }
    }    

    @Override
    public int getMaxShowingEntries() {
       // Every cursor row is shown, with no collapsed limit; with no cursor the count is 0.
       return (mCursor != null ? mCursor.getCount() : 0);
    }

    @Override
    public View getToggleView(View convertView, ViewGroup parent) {
        // The footer row is inflated and tagged only once and then reused; its text is set again
        // on every call.
        if (convertView == null) {
            convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_1text_center, parent, false);
            ListItemCache viewCache = new ListItemCache("suggest");
            viewCache.mNameView = (TextView) convertView.findViewById(com.htc.R.id.txt_1x1);
            viewCache.mType = 4;
            convertView.setTag(viewCache);
        }
           
        ListItemCache viewCache = (ListItemCache) convertView.getTag();
        viewCache.mNameView.setText(R.string.htc_clear_suggestion_notify);
        return convertView;
    }

    @Override
    public boolean isToggleViewAvailable() {
        return true;
    }

    /**
     * Casting mContext assumes the adapter was built with a ContactLinkActivity context, and it
     * throws ClassCastException otherwise.
     */
    @Override
    public void onToggleViewClick(View v) {
        ((ContactLinkActivity) mContext).clearSuggestionListener();
    }

    /**
     * Returning false leaves long-clicks and touches on the footer row unhandled.
     */
    @Override
    public boolean onToggleViewLongClick(View v) {
        return false;
    }

    @Override
    public boolean onToggleViewTouch(View v, MotionEvent mv) {
        return false;
    }    
    
}
