/*
 * Lists the account sources a contact can be linked from: each list item is an Integer index from
 * 0 to 4 that picks one of five icons and five labels. The constructor decodes the bitmaps and
 * loads the strings into two parallel lists. getView maps the item to an index in those lists.
 * recycleBitmap frees the decoded bitmaps once the list is no longer shown.
 */
package com.android.htccontacts.link;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.htccontacts.link.ContactLinkActivity.ListItemCache;
import com.htc.R;

import java.util.ArrayList;

public class LinkTypeListAdapter extends ArrayAdapter{    
    private static final String TAG = "LinkTypeListItem";
    private LayoutInflater mInflater;
    ImageView mPhotoIcon;
    TextView mNameView;    
    TextView mTypeView;
    private Context mContext;
    private Bitmap mIcon1;
    private Bitmap mIcon2;
    private Bitmap mIcon3;
    private Bitmap mIcon4;
    private Bitmap mIcon5;
    private String mType1;
    private String mType2;
    private String mType3;
    private String mType4;
    private String mType5;    
    private String mTypeOther;  
 
    /**
     * Labels in index order: 0 is the view-all entry, then Facebook, Twitter, Flickr and Plurk,
     * matching the positions of the icons in mDrawable.
     */
    ArrayList<String> mTypes = new ArrayList<String>();
    ArrayList<Bitmap> mDrawable = new ArrayList<Bitmap>();
 
    public int mPosition;
   
    
    /**
     * Each entry of availableAccount must be between 0 and 4, since it indexes mTypes and
     * mDrawable; a larger value makes get throw IndexOutOfBoundsException.
     */
    public LinkTypeListAdapter(Context context, ArrayList<Integer> availableAccount) {
        // The layout given to the superclass is never used, because getView inflates its own row
        // layout.
        super(context, android.R.layout.simple_list_item_2, availableAccount);        
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mIcon1 = BitmapFactory.decodeResource(context.getResources(), com.htc.R.drawable.common_icon_default_avatar);
        mIcon2 = BitmapFactory.decodeResource(context.getResources(), com.htc.R.drawable.common_icon_default_facebook);
        mIcon3 = BitmapFactory.decodeResource(context.getResources(), com.htc.R.drawable.common_icon_default_twitter);
        mIcon4 = BitmapFactory.decodeResource(context.getResources(), com.htc.R.drawable.common_icon_default_flickr);
        mIcon5 = BitmapFactory.decodeResource(context.getResources(), com.htc.R.drawable.common_icon_default_plurk);        
        mDrawable.add(mIcon1);
        mDrawable.add(mIcon2);
        mDrawable.add(mIcon3);
        mDrawable.add(mIcon4);
        mDrawable.add(mIcon5);
        mType1 = context.getResources().getString(com.android.htccontacts.R.string.viewAll);
        mType2 = context.getResources().getString(com.android.htccontacts.R.string.contact_type_facebook);
        mType3 = context.getResources().getString(com.android.htccontacts.R.string.contact_type_twitter);
        mType4 = context.getResources().getString(com.android.htccontacts.R.string.contact_type_flickr);
        mType5 = context.getResources().getString(com.android.htccontacts.R.string.contact_type_plurk);
        mTypeOther = context.getResources().getString(com.android.htccontacts.R.string.msg_menu_item_other);
        mTypes.add(mType1);
        mTypes.add(mType2);
        mTypes.add(mType3);
        mTypes.add(mType4);
        mTypes.add(mType5);        

    }

    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int tempPos;
        if (convertView == null) {
            // The header and tag are set up only when a new row is inflated; recycled rows reuse
            // the cached views.
            convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_image_3text, parent, false);

            mPhotoIcon = (ImageView) convertView.findViewById(com.htc.R.id.img_1x1);
            mTypeView = (TextView) convertView.findViewById(com.htc.R.id.txt_2x1);
            mNameView = (TextView) convertView.findViewById(com.htc.R.id.txt_1x1);           
        
            ListItemCache viewCache = new ListItemCache("type");
            viewCache.mPhotoIcon = mPhotoIcon;
            viewCache.mTypeView = mTypeView;
            viewCache.mNameView = mNameView;
            viewCache.mType = 3;
            convertView.setTag(viewCache);
        }
           
        ListItemCache viewCache = (ListItemCache) convertView.getTag();    
        // The item value, not the list position, selects the entry: item 2 at list position 0
        // still shows the Twitter icon and label.
        tempPos = (Integer) getItem(position);
        viewCache.mPos = tempPos;
           
        viewCache.mPhotoIcon.setImageBitmap(mDrawable.get(tempPos));        
        viewCache.mNameView.setText(mTypes.get(tempPos));        
        // Index 0 is the view-all entry, so its subtitle uses the "other" label instead of its own
        // name.
        if(tempPos == 0){
            viewCache.mTypeView.setText(mContext.getResources().getString(com.android.htccontacts.R.string.htc_select_link_source, mTypeOther)); 
        }else{
            viewCache.mTypeView.setText(mContext.getResources().getString(com.android.htccontacts.R.string.htc_select_link_source, mTypes.get(tempPos))); 
        }
        return convertView;
    }
   
    /**
     * The bitmaps are recycled and the list is dropped, so getView must not be called on this
     * adapter afterwards.
     */
    public void recycleBitmap(){
        if(mDrawable != null){
            for(Bitmap bp: mDrawable){
                bp.recycle();
            }
            mDrawable =null;
        }
    }
}
