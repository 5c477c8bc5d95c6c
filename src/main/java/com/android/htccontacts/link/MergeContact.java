/*
 * Keeps the name and photo chosen for a merged contact while the user edits them, and can roll
 * each one back to the values loaded at construction. The update methods record where the choice
 * came from: a raw contact, a new bitmap, or a removal. updateDBForName and updateDBForPhoto then
 * turn the recorded choices into contact database writes, mostly appended to a caller-owned
 * operation list. updateUI shows the current name and photo through LinkUtils and needs an
 * Activity context.
 */
package com.android.htccontacts.link;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.android.htccontacts.util.LinkUtils;
import com.android.htccontacts.util.PhotoUtils;

import java.util.ArrayList;

public class MergeContact {
      
    private Context mContext;
    private long mContactId;
    private String mName;
    private long mPhotoId;
    private Bitmap mPhoto;
    /**
     * Raw contact id that supplies the display name.
     */
    private long isNameModify;
    /**
     * Photo source: -1 means unchanged since construction or the last rollback, 0 means a new
     * bitmap or a removal, and a positive value is the raw contact that supplies the photo.
     */
    private long isPhotoModify;
    private boolean isPhotoRemove;
    private long mRemovePhotoId;
    
    /**
     * Snapshot taken in the constructor; the rollBack methods restore from it.
     */
    private String originalName;
    private long originalNameRawId;
    private long originalPhotoId;
    private Bitmap originalPhoto;   
    
    MergeContact(Context context, long contact_id, String name, long name_id , long photo_id){
        mContext = context;
        mContactId = contact_id;
        mName = name;
        isNameModify = name_id;
        mPhotoId = photo_id;
        isPhotoModify = -1;
        mRemovePhotoId = 0;
        isPhotoRemove = false;
        mPhoto = PhotoUtils.loadContactThumbnail(mContactId,  mContext.getContentResolver());        
        originalName = mName;
        originalNameRawId = isNameModify;
        originalPhotoId = mPhotoId;
        originalPhoto = mPhoto;        
    }
     
    public long getContactId() {
        return mContactId;
    }
    
    public void updateContactId(long newId) {
        mContactId = newId;
    }

    public void updateName(String newName, long raw_id) {
        mName = newName;
        isNameModify = raw_id;
    }
    
    public void updatePhotoNewBitmap(Bitmap bitmap) {
        mPhoto = bitmap;
        mPhotoId = 0;
        isPhotoModify = 0;
        isPhotoRemove = false;
        mRemovePhotoId = 0 ;
    }
    
    public void updatePhotoByRawContact(long raw_id) {
        // A positive id means the raw contact has a stored photo row to load; otherwise the
        // contact is left with no photo.
        mPhotoId = PhotoUtils.getRawContactThumbnailId(raw_id, mContext.getContentResolver());
        if(mPhotoId > 0){
            mPhoto = PhotoUtils.loadThumbnail(mPhotoId);
        }else{
            mPhoto = null;
        }
        isPhotoModify = raw_id;
        isPhotoRemove = false;
        mRemovePhotoId = 0;
    }
    
    public void updatePhotoNull(long photo_id){
        isPhotoRemove = true;
        isPhotoModify = 0;
        mRemovePhotoId = photo_id;
        mPhotoId = 0;
        mPhoto = null;
    }
    
    public void rollBackName(){
        mName = originalName;
        isNameModify = originalNameRawId;
    }
        
    public void rollBackPhoto() {
        mPhotoId = originalPhotoId;
        mPhoto = originalPhoto;
        isPhotoModify = -1;
        isPhotoRemove = false;
        mRemovePhotoId = 0;
    }
    
    public long getCurrentNameRawId(){
        return isNameModify;
    }
    
    public long getCurrentPhotoRawId(){
        return isPhotoModify;
    }
    
    public long getContactPhotoId(){
        return mPhotoId;
    }
    
    public boolean isPhotoExisted(){
        return mPhoto == null ? false : true;
    }

    public void updateUI(boolean NameEditable, boolean PhotoEditable) {
        LinkUtils.updateLinkContactTitle((Activity)mContext, mName, mPhoto, NameEditable, PhotoEditable);
    }
    
    public boolean isDisplayInfoModify(){
        // Only photo changes count here; a name change alone still returns false.
        return isPhotoModify == -1 ? false : true;
    }
    
    public void updateDBForName(ArrayList<ContentProviderOperation> mOperations, boolean isSplit){
        // In split mode the name is written only when its source raw contact differs from the
        // original one; otherwise it is always written.
        if(!isSplit || (isNameModify != originalNameRawId)){
            LinkUtils.updateContactName(mContext, mName, isNameModify, mContactId, mOperations);
        }
    }
    
    public void updateDBForPhoto(ArrayList<ContentProviderOperation> mOperations, boolean isSplit){
        // A removal adds a delete of the old photo data row to the batch, and only when that row
        // id is positive.
        if(isPhotoRemove && (mRemovePhotoId > 0)){
            Uri dataUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, mRemovePhotoId);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(dataUri);
            mOperations.add(builder.build());
        }

        // A positive photo id points the contact at an existing photo row, which in split mode
        // happens only if the photo was changed. A bitmap with no id is written through a call
        // that does not take the operation list. No photo at all results in photo id 0.
        if(mPhotoId > 0){
            if(!isSplit || (isPhotoModify != -1)){
                LinkUtils.updateContactPhoto(mContext, mPhotoId, mContactId, mOperations);
            }
        }else if(mPhoto != null){
            LinkUtils.replaceContactPhotoForContact(mContext, mPhoto, mContactId);
        }else if (mPhoto == null){
            LinkUtils.updateContactPhoto(mContext, 0, mContactId, mOperations);
        }
    }
    
    /**
     * Reads the photo id and thumbnail from the contacts table again after a merge; if the contact
     * row is not found, the cached values are left unchanged.
     */
    public void updatePhotoAfterContactMerge(){
        Cursor c = mContext.getContentResolver().query(
                  ContactsContract.Contacts.CONTENT_URI,
                  new String[] { ContactsContract.Contacts.PHOTO_ID },
                  ContactsContract.Contacts._ID + " = " + mContactId, null, null);
        
        if(c != null){
            if(c.moveToNext()){
                mPhotoId = c.getLong(0);
                mPhoto = PhotoUtils.loadContactThumbnail(mContactId, mContext.getContentResolver());
            }
            c.close();
        }  
    }
    
    /**
     * Recycles both the current and the original bitmap, so rollBackPhoto must not be used
     * afterwards.
     */
    public void recycleBitmap(){
        if((mPhoto != null) && !mPhoto.isRecycled()){
            mPhoto.recycle();
        }
        
        if((originalPhoto != null) && !originalPhoto.isRecycled()){
            originalPhoto.recycle();
        }
    }
    
}
