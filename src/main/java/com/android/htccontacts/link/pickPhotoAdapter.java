/*
 * Turns a cursor of contact rows into list items that show a photo and an account-type label, and
 * also builds standalone rows for album, camera and remove-photo choices. The constructor resolves
 * the photo-id column index and the album and camera labels before any row is created. newView
 * inflates a row and stores its views in a ContactLinkActivity.ListItemCache tag with type 2.
 * bindView reads that tag back to fill the row. Static rows carry type 4, 5 or 6 in the same kind
 * of tag, so code reading the tag can tell the row kinds apart.
 */
package com.android.htccontacts.link;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.LinkUtils;
import com.android.htccontacts.widget.PhotoPeopleCursorAdapter;
import com.htc.R;

public class pickPhotoAdapter extends PhotoPeopleCursorAdapter
{
    private static final String TAG = "pickNameAdapter";

    private final LayoutInflater mInflater;

    private ImageView mPhotoIcon;

    private TextView mTypeView;

    String mPhotosText, mCameraText;

    public pickPhotoAdapter(Context context, Cursor c)
    {
        super(context, c);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Resolves the photo-id column from the initial cursor; a null cursor leaves mIdxPhotoId
        // unchanged.
        updateIndex(c);
        obtainAlbumAndCameraTitle();
    }

    /*
     * call by framework in view recycle
     * 
     * @see
     * android.widget.CursorAdapter#bindView(android.view.View,
     * android.content.Context, android.database.Cursor)
     */
    public void bindView(final View view, final Context context, final Cursor cursor)
    {

        // The cast holds only for views made by newView, which always tags the row with a
        // ListItemCache.
        final ContactLinkActivity.ListItemCache cache =(ContactLinkActivity.ListItemCache) view.getTag();
        // The raw ACCOUNT_TYPE value is mapped to a display label, which becomes the row text and
        // is also handed to bindPhoto.
        String accountType = LinkUtils.getAccoutType(mContext, cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE)));
        cache.mTypeView.setText(accountType);

        super.bindPhoto(context, cursor, cache.mPhotoIcon, accountType);
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {

        View v = mInflater.inflate(R.layout.htc_list_item_image_text, parent, false);
        // These fields are overwritten on every inflate, so they point only at the latest row;
        // per-row references live in the cache.
        mPhotoIcon = (ImageView) v.findViewById(R.id.img_1x1);
        mTypeView = (TextView) v.findViewById(R.id.txt_1x1);

        final ContactLinkActivity.ListItemCache cache = new ContactLinkActivity.ListItemCache("photo");
        cache.mPhotoIcon = mPhotoIcon;
        cache.mTypeView = mTypeView;
        // Type 2 marks cursor-backed rows, as opposed to the static types 4, 5 and 6.
        cache.mType = 2;
        v.setTag(cache);

        return v;
    }

    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }
    
    public View newStaticView(final Context context, int StaticType)
    {

        // Inflated without a parent because the static row is not created inside a list container
        // here.
        View v = mInflater.inflate(R.layout.htc_list_item_image_text, null, false);

        final ContactLinkActivity.ListItemCache cache = new ContactLinkActivity.ListItemCache("photo");
        cache.mPhotoIcon = (ImageView) v.findViewById(R.id.img_1x1);
        cache.mTypeView = (TextView) v.findViewById(R.id.txt_1x1);
        
        // 4: album, 5: camera, 6: remove photo
        if (StaticType == 4)
        {
            cache.mTypeView.setText(mPhotosText);
            cache.mPhotoIcon.setImageResource(R.drawable.common_icon_default_album);
            cache.mType = 4;
        }
        else if (StaticType == 5)
        {
            cache.mTypeView.setText(mCameraText);
            cache.mPhotoIcon.setImageResource(R.drawable.common_icon_default_camera);
            cache.mType = 5;
        }
        else if (StaticType == 6)
        {
            cache.mTypeView.setText(com.android.htccontacts.R.string.remove_photo);
            cache.mPhotoIcon.setImageResource(R.drawable.common_icon_default_remove);
            cache.mType = 6;
        }

        // Any StaticType other than 4, 5 or 6 leaves the text, the icon and mType untouched.
        v.setTag(cache);

        return v;
    }

    private void obtainAlbumAndCameraTitle()
    {
        // get album title and camera title here. because add more two static
        // view so , need to get the two string
        Intent i = new Intent("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS");
        i.setType("image/*");
        // A null bundle, a missing "labelRes" key or an empty label all fall back to the app's own
        // string resources below.
        Bundle bundle = ContactsUtils.obtainActivityTitleRes(mContext, i);
        Intent i2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Bundle bundle2 = ContactsUtils.obtainActivityTitleRes(mContext, i2);
        String albumClass = null;
        String cameraClass = null;
        if (bundle != null && bundle.containsKey("labelRes"))
        {
            albumClass = bundle.getString("labelRes");
        }
        if (TextUtils.isEmpty(albumClass))
        {
            albumClass = mContext.getString(com.android.htccontacts.R.string.pics_videos);
        }
        if (bundle2 != null && bundle2.containsKey("labelRes"))
        {
            cameraClass = bundle2.getString("labelRes");
        }
        if (TextUtils.isEmpty(cameraClass))
        {
            cameraClass = mContext.getString(com.android.htccontacts.R.string.pick_photo_camera);
        }
        // These fields are set only here, during construction, so the labels are ready before
        // newStaticView uses them.
        mPhotosText = albumClass;
        mCameraText = cameraClass;
    }

    @Override
    protected void updateIndex(Cursor cursor)
    {
        if (cursor != null)
        {
            try
            {
                // getColumnIndexOrThrow throws when PHOTO_ID is absent; the catch only logs, so
                // mIdxPhotoId keeps its earlier value.
                mIdxPhotoId = cursor.getColumnIndexOrThrow(Contacts.PHOTO_ID);
            }
            catch (IllegalArgumentException e)
            {
                 Log
                 .e(TAG, "Failed to get column index for cursor !!",e);
            }
        }
    }
}
