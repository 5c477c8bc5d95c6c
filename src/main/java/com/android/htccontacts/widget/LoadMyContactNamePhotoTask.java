/*
 * Background task that finds the device's own contact and loads its id, display name and thumbnail
 * for an activity. If no positive id is passed, it first looks up a fixed raw contact by account
 * name, account type and source id to get one. Results travel in a Bundle under the keys
 * contact_id, display_name and photo, and onPostExecute hands each present key to the matching
 * update method on the activity. The activity is held through WeakAsyncTask, so both steps accept
 * a null activity.
 */
package com.android.htccontacts.widget;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.android.htccontacts.app.BaseActivity;
import com.android.htccontacts.util.PhotoUtils;
import com.android.htccontacts.util.WeakAsyncTask;

public class LoadMyContactNamePhotoTask extends WeakAsyncTask<Long, Void, Bundle, BaseActivity> {
    
    public LoadMyContactNamePhotoTask(BaseActivity activity) {
        super(activity);
    }
    
    @Override
    protected Bundle doInBackground(BaseActivity activity, Long... aParams) {
        // The activity may already be gone.
        if (activity != null) {
            final ContentResolver resolver = ((Activity) activity).getContentResolver();
            if (resolver != null) {
                Bundle bnd = new Bundle();
                // Reads the first argument without checking the array length, so the task must be
                // run with one Long; a null Long ends the task with no result.
                Long contactIdParam = aParams[0];
                if (contactIdParam == null) {
                    return null;
                }
                long nContactId = contactIdParam;
                
                // No id given: look up the device-only "my contact" card.
                if (0 >= nContactId) {
                    StringBuilder selection = new StringBuilder();
                    selection.append(RawContacts.ACCOUNT_NAME).append("=? AND ");
                    selection.append(RawContacts.ACCOUNT_TYPE).append("=? AND ");
                    selection.append(RawContacts.SOURCE_ID).append("=?");
                    String[] selectionArgs = new String[] {"HTC", "DeviceOnly", "HTC_01"};
                    // Only the first matching raw contact is used; with no match nContactId stays
                    // at or below zero and the empty bundle is returned, so onPostExecute updates
                    // nothing.
                    Cursor cursor = resolver.query(RawContacts.CONTENT_URI,
                            RawContactQuery.COLUMNS, selection.toString(), selectionArgs, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            nContactId = cursor.getLong(RawContactQuery.CONTACT_ID);
                        }
                        cursor.close();
                    }
                }
                
                if (0 < nContactId) {
                    bnd.putLong("contact_id", nContactId);
                    Cursor cursor = resolver.query(ContentUris.withAppendedId(
                            Contacts.CONTENT_URI, nContactId),
                            ContactsQuery.COLUMNS, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            String sMyName = cursor.getString(ContactsQuery.DISPLAY_NAME);
                            // An empty name is not stored, so the activity keeps whatever name it
                            // already shows.
                            if (!TextUtils.isEmpty(sMyName)) {
                                bnd.putString("display_name", sMyName);
                            }
                        }
                        cursor.close();
                    }
                    
                    Bitmap photo = PhotoUtils.loadContactThumbnail(nContactId, resolver);
                    // The key is put whatever loadContactThumbnail returns, so
                    // updateMyContactPhoto is called whenever a contact id was found.
                    bnd.putParcelable("photo", photo);
                }
                
                return bnd;
            }
        }
        
        return null;
    }
    
    @Override
    protected void onPostExecute(BaseActivity activity, Bundle bnd) {
        // A null bundle (activity gone, no resolver, or null id) or an activity without
        // IUpdateMyContactNamePhoto makes this a no-op.
        if (bnd != null && activity instanceof IUpdateMyContactNamePhoto) {
            if (bnd.containsKey("contact_id")) {
                activity.setMyContactId(bnd.getLong("contact_id"));
            }
            if (bnd.containsKey("display_name")) {
                activity.updateMyContactName(bnd.getString("display_name"));
            }
            if (bnd.containsKey("photo")) {
                activity.updateMyContactPhoto((Bitmap)bnd.getParcelable("photo"));
            }
        }
    }
    
    /**
     * The index constants must follow the order of COLUMNS, since the cursor reads columns by
     * position.
     */
    private interface RawContactQuery {
        String[] COLUMNS = new String[] {
                RawContacts._ID,
                RawContacts.CONTACT_ID
        };

        int _ID = 0;
        int CONTACT_ID = 1;
    }

    /**
     * Only DISPLAY_NAME is read from this projection; the thumbnail is fetched separately by
     * contact id.
     */
    private interface ContactsQuery {
        String[] COLUMNS = new String[] {
                Contacts._ID,
                Contacts.DISPLAY_NAME,
                Contacts.PHOTO_ID
        };

        int _ID = 0;
        int DISPLAY_NAME = 1;
        int PHOTO_ID = 2;
    }
}
