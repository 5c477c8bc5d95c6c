/*
 * Binds contact rows to list items with a photo, name, account type and check image. A row shows
 * as ticked unless its contact id is in the id list given to the constructor. newView and bindView
 * both apply this rule and store the state in a ListItemCache tag that click handlers read.
 */
package com.android.htccontacts.link;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.htccontacts.customize.CustomizeResource;
import com.android.htccontacts.link.ContactLinkActivity.ListItemCache;
import com.android.htccontacts.util.LinkUtils;
import com.android.htccontacts.widget.PhotoPeopleCursorAdapter;
import com.htc.R;

import java.util.ArrayList;

public class LinkContactListAdapter extends PhotoPeopleCursorAdapter {
    private static final String TAG = "LinkContactListAdapter";
    private Context mContext;
    private final LayoutInflater mInflater;

    private ImageView mPhotoIcon;
    private TextView mTypeView;
    private TextView mNameView;
    private ImageView mCheck;

    /**
     * These ids are shown unticked, and null means every row is ticked. The reference is stored as
     * given, so the caller's later changes take effect on the next bind.
     */
    private ArrayList<Long> mDeleteIds;

    public LinkContactListAdapter(Context context, Cursor cursor, ArrayList<Long> mArrayIds){
            super(context, cursor);
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mDeleteIds = mArrayIds;
            // Reads the photo column index from the first cursor.
            updateIndex(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ListItemCache cache = (ListItemCache) view.getTag();

        cache.mPos = cursor.getPosition();
        if(mDeleteIds==null || !mDeleteIds.contains(cursor.getLong(cursor.getColumnIndex(Contacts._ID)))){
            cache.mCheck.setImageResource(CustomizeResource.getContactLinkedButtonResourceId(context));
            cache.isChecked = true;
        }else{
            cache.mCheck.setImageResource(CustomizeResource.getContactUnlinkedButtonResourceId(context));
            cache.isChecked = false;
        }

        String sTitle = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
        cache.mNameView.setText(sTitle);

        String accountType = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
        String sAccountType = LinkUtils.getAccoutType(context,accountType);
        cache.mTypeView.setText(sAccountType);

        // Rows that LinkUtils.isSNContacts does not match show mCreateIcon while it is set. Other
        // rows load their photo through bindPhoto.
        if(ContactLinkActivity.mCreateIcon != null
                && !LinkUtils.isSNContacts(cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE)))){
            cache.mPhotoIcon.setImageBitmap(ContactLinkActivity.mCreateIcon);
        }else{
            super.bindPhoto(context, cursor, cache.mPhotoIcon, sAccountType);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Every newView call overwrites these view fields, which only carry the new view's
        // children into its cache; later binds use the cache.
        View v = mInflater.inflate(R.layout.htc_list_item_image_2text_2stamp_image, parent, false);
        mPhotoIcon = (ImageView) v.findViewById(R.id.img_1x1);
        mTypeView = (TextView) v.findViewById(R.id.txt_2x1);
        mNameView = (TextView) v.findViewById(R.id.txt_1x1);
        mCheck = (ImageView) v.findViewById(R.id.img_1x2);
        ListItemCache cache = new ListItemCache("link");
        cache.mPhotoIcon = mPhotoIcon;
        cache.mTypeView = mTypeView;
        cache.mNameView = mNameView;
        cache.mCheck = mCheck;
        // The value 2 equals DisplaySuggestionActvity.TYPE_CHILD.
        cache.mType = 2;
        // Check state and position are set when the view is created and set again in bindView
        // each time the view is bound to a row.
        cache.mPos = cursor.getPosition();
        if(mDeleteIds==null || !mDeleteIds.contains(cursor.getLong(cursor.getColumnIndex(Contacts._ID)))){
            mCheck.setImageResource(CustomizeResource.getContactLinkedButtonResourceId(context));
            cache.isChecked = true;
        }else{
            mCheck.setImageResource(CustomizeResource.getContactUnlinkedButtonResourceId(context));
            cache.isChecked = false;
        }
        v.setTag(cache);
        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Left empty, so content-change notifications from the cursor trigger nothing in this adapter.
     */
    @Override
    protected void onContentChanged() {
    }

    /**
     * Only the photo id column is looked up. If the cursor lacks it, the error is logged and
     * mIdxPhotoId keeps its previous value.
     */
    @Override
    protected void updateIndex(Cursor c) {
        try {
            mIdxPhotoId = c.getColumnIndexOrThrow(Contacts.PHOTO_ID);
        } catch (IllegalArgumentException IAEe) {
            Log.e(TAG, "Failed to get column index for cursor !!", IAEe);
        }
    }
}
