/*
 * Contact-linking helpers over the ContactsContract provider. Some methods only queue
 * ContentProviderOperations into a caller's list, for the display name, the naming raw contact
 * with verified flags, and the photo id, and leave the caller to apply the batch. Others query or
 * write through the content resolver at once: they find a raw contact's photo row, replace a
 * contact's photo across its raw contacts and resolve a lookup URI. The rest map account types to
 * labels, test for social-network types, fill a title bar's name button and photo, and build a
 * join-suggestion URI.
 */
package com.android.htccontacts.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;

import com.android.htccontacts.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class LinkUtils {
    public static final int NOTIFICATION_FOUND_SUGGEST_ID = 1;
    private static final String TAG = "LinkUtils";

    /**
     * Returns a localized label for known account types and a fixed literal for one type. Any
     * other string comes back unchanged, so a null input gives null. Two exchange type strings
     * share one label. For example, ACCOUNT_TYPE_GOOGLE gives contact_type_google, while
     * com.example comes back as com.example.
     */
    public static String getAccoutType(Context context, String accountType) {
        if (Constants.ACCOUNT_TYPE_GOOGLE.equals(accountType)) {
            return context.getResources().getString(R.string.contact_type_google);
        } else if (Constants.ACCOUNT_TYPE_EXCHANGE_HTC.equals(accountType)
            || "com.android.exchange".equals(accountType)) {
            return context.getResources().getString(R.string.contact_type_exchange);
        }  else if (Constants.ACCOUNT_TYPE_PC.equals(accountType)) {
            return context.getResources().getString(R.string.contact_type_default);
        } else if (Constants.ACCOUNT_TYPE_FACEBOOK.equals(accountType)) {
            return context.getResources().getString(R.string.contact_type_facebook);
        } else if (Constants.ACCOUNT_TYPE_FLICKR.equals(accountType)) {
            return context.getResources().getString(R.string.contact_type_flickr);
        } else if (Constants.ACCOUNT_TYPE_TWITTER.equals(accountType)) {
            return context.getResources().getString(R.string.contact_type_twitter);
        } else if (Constants.ACCOUNT_TYPE_PLURK.equals(accountType)) {
            return context.getResources().getString(R.string.contact_type_plurk);
        }else if (Constants.ACCOUNT_TYPE_NAB.equals(accountType)) {
            return "TMobile";
        } else if (Constants.ACCOUNT_TYPE_MYPHONEBOOK.equals(accountType)) {
            return context.getResources().getString(R.string.contact_type_myphonebook);
        }
        return accountType;
    }

    /**
     * Whether the account type belongs to a social network.
     * 
     * @param accountType
     */
    public static boolean isSNContacts(String accountType) {
        // A null type returns false before equals is called. Otherwise the result is true only for
        // the four social-network types that replaceContactPhotoForContact also skips.
        if (accountType == null) {
            return false;
        }
        return accountType.equals(Constants.ACCOUNT_TYPE_FACEBOOK) ||
               accountType.equals(Constants.ACCOUNT_TYPE_FLICKR) ||
               accountType.equals(Constants.ACCOUNT_TYPE_TWITTER) ||
               accountType.equals(Constants.ACCOUNT_TYPE_PLURK);
    }

    /**
     * Does nothing for a null activity, and skips the name button or the photo view if either is
     * not found. With a null bitmap, the default avatar drawable is masked into the photo view
     * instead.
     */
    public static final void updateLinkContactTitle(Activity context, String nameText,
            Bitmap bitmap, boolean contactNameEnable, boolean photoEditable) {

        if (context != null) {
            Button nameBtn = (Button)context.findViewById(com.htc.R.id.edit_name);
            if (nameBtn != null) {
                nameBtn.setText(nameText);
                nameBtn.setEnabled(contactNameEnable);
            }

            ImageView photoImg = (ImageView)context.findViewById(com.htc.R.id.photo);

            if (photoImg != null) {
                if (bitmap != null) {
                    ContactsUtils.setApplyMaskBitmapToImageViewForSelectionPhoto(
                            context.getApplication(), photoImg, bitmap);
                } else {
                    ContactsUtils.setApplyMaskBitmapToImageViewForSelectionPhoto(
                            context.getApplication(), photoImg,
                            com.htc.R.drawable.common_icon_default_avatar);
                }
                photoImg.setEnabled(photoEditable);
            }
        }
    }

    public static Uri getJoinSuggestionsUri(String filter, long Id) {
        Uri.Builder uriBuilder = ContactsContract.Contacts.CONTENT_URI.buildUpon();
        uriBuilder.appendEncodedPath(String.valueOf(Id));
        uriBuilder.appendEncodedPath("suggest_filter");
        if (!TextUtils.isEmpty(filter)) {
            uriBuilder.appendEncodedPath(Uri.encode(filter));
        }
        return uriBuilder.build();
    }

    /**
     * Adds an operation updating the display name of the given contact.
     */
    public static void updateContactName(Context context, String newName, long contact_id,
            ArrayList<ContentProviderOperation> mOperations) {
        Uri contactsAttachUri = Uri
                .withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "contacts_info");
        Uri contactUri = ContentUris.withAppendedId(contactsAttachUri, contact_id);
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(contactUri);
        builder.withValue(ContactsContract.Contacts.DISPLAY_NAME, newName);

        mOperations.add(builder.build());
    }

    /**
     * Queues the contact update first, then queries the contact's raw contacts at once. For each
     * raw contact id above 0 it queues an update that sets name_verified to 1 for newNameId and 0
     * for the rest. For example, raw contacts 5 and 7 with newNameId 7 give 5 → 0 and 7 → 1.
     * newNameId is unboxed in that comparison, so it must not be null if any raw contact is found.
     * A null cursor queues only the contact update.
     */
    public static void updateContactName(Context context, String newName, Long newNameId,
            long contact_id,
            ArrayList<ContentProviderOperation> mOperations) {
        Uri contactsAttachUri = Uri
                .withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "contacts_info");
        Uri contactUri = ContentUris.withAppendedId(contactsAttachUri, contact_id);
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(contactUri);
        builder.withValue("name_raw_contact_id", newNameId);
        builder.withValue(ContactsContract.Contacts.DISPLAY_NAME, newName);

        mOperations.add(builder.build());

        // update all names unverified
        String[] projection = new String[] {
            ContactsContract.RawContacts._ID
        };
        String whereClause = new StringBuilder()
                .append(ContactsContract.RawContacts.CONTACT_ID)
                .append(" = ")
                .append(contact_id)
                .toString();
        final Cursor c = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI, projection, whereClause, null,
                null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    if (id > 0) {
                        Uri dataUri = ContentUris.withAppendedId(
                                ContactsContract.RawContacts.CONTENT_URI, id);

                        builder = ContentProviderOperation.newUpdate(dataUri);
                        builder.withValue("name_verified",
                                (id == newNameId.longValue()) ? 1 : 0);
                        mOperations.add(builder.build());
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if building an operation throws.
                c.close();
            }
        }

    }

    /**
     * Queues a PHOTO_ID update; Contacts.PHOTO_ID holds a data row id, such as the one
     * getRawContactsPhotoId returns.
     */
    public static void updateContactPhoto(Context context, long photo_id, long contact_id,
            ArrayList<ContentProviderOperation> mOperations) {
        Uri contactsAttachUri = Uri
                .withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "contacts_info");
        Uri contactUri = ContentUris.withAppendedId(contactsAttachUri, contact_id);

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(contactUri);
        builder.withValue(ContactsContract.Contacts.PHOTO_ID, photo_id);

        mOperations.add(builder.build());
    }

    /**
     * Returns the _ID of the first photo data row of the raw contact. It returns -1 when there is
     * no such row or the query gives a null cursor, and the cursor is closed in both cases.
     */
    public static long getRawContactsPhotoId(Context context, long raw_contact_id) {
        String selectionString = new StringBuilder().append(Data.RAW_CONTACT_ID).append(" = ")
                .append(raw_contact_id)
                .append(" AND ")
                .append(Data.MIMETYPE).append(" = '")
                .append(Photo.CONTENT_ITEM_TYPE).append('\'')
                .toString();
        final Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] {
                Data._ID
        }, selectionString, null, null);

        if (c != null) {
            try {
                if (c.moveToNext()) {
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
        }

        return -1;
    }

    /**
     * Writes the photo to every raw contact of the contact except those of the four social-network
     * account types, then points the contact's PHOTO_ID at one of the written rows. Photo rows
     * that already exist are collected for one batch update. Raw contacts with no photo row are
     * collected for inserts. Both lists skip duplicates.
     */
    public static void replaceContactPhotoForContact(Context context, Bitmap photo, long contact_id) {
        List<Long> mNeedUpdateIds = new ArrayList<Long>();
        List<Long> mNeedCreateIds = new ArrayList<Long>();
        // Raw contacts are read through the raw_contacts/raw path of the contacts authority, and
        // the SQL excludes the social-network types.
        Uri mContentUri = Uri.parse("content://com.android.contacts/raw_contacts/raw");
        String whereClause = new StringBuilder()
                .append(RawContacts.CONTACT_ID).append(" = ").append(contact_id)
                .append(" AND (")
                .append(RawContacts.ACCOUNT_TYPE).append(" <> '").append(Constants.ACCOUNT_TYPE_FACEBOOK).append("'")
                .append(" AND ")
                .append(RawContacts.ACCOUNT_TYPE).append(" <> '").append(Constants.ACCOUNT_TYPE_FLICKR).append("'")
                .append(" AND ")
                .append(RawContacts.ACCOUNT_TYPE).append(" <> '").append(Constants.ACCOUNT_TYPE_TWITTER).append("'")
                .append(" AND ")
                .append(RawContacts.ACCOUNT_TYPE).append(" <> '").append(Constants.ACCOUNT_TYPE_PLURK).append("'")
                .append(" ) ")
                .toString();
        Cursor c = context.getContentResolver()
                .query(mContentUri, new String[] {
                        RawContacts._ID
                }, whereClause, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                whereClause = new StringBuilder().append(Data.RAW_CONTACT_ID).append(" = ")
                        .append(id)
                        .append(" AND ")
                        .append(Data.MIMETYPE).append(" = '")
                        .append(Photo.CONTENT_ITEM_TYPE).append("'")
                        .toString();
                Cursor cd = context.getContentResolver()
                        .query(Data.CONTENT_URI, new String[] {
                                Data._ID
                        }, whereClause, null, null);

                // A null data cursor is handled like a raw contact with no photo row, so that raw
                // contact gets an insert.
                if (cd != null) {                    
                    if (cd.getCount() > 0) {
                        while (cd.moveToNext()) {
                            long data_id = cd.getLong(0);
                            if (!mNeedUpdateIds.contains(data_id)) {
                                mNeedUpdateIds.add(data_id);
                            }
                        }
                    } else {
                        if (!mNeedCreateIds.contains(id)) {
                            mNeedCreateIds.add(id);
                        }
                    }
                    cd.close();
                } else {
                    if (!mNeedCreateIds.contains(id)) {
                        mNeedCreateIds.add(id);
                    }
                }
            }

            c.close();
        }

        // Despite its name, raw_contact_id later receives a data row id, which is the value
        // written to PHOTO_ID.
        long raw_contact_id, data_id = 0;

        // replace the existing photo rows in one update
        int count = 0;
        StringBuilder dataids = new StringBuilder();
        if (mNeedUpdateIds.size() > 0) {
            dataids.append(Data._ID);
            dataids.append(" IN(");
            for (long dataId : mNeedUpdateIds) {
                dataids.append(dataId);
                dataids.append(',');
            }
            // Drops the trailing comma; for example, ids 100 and 101 give _id IN(100,101).
            dataids.setLength(dataids.length() - 1);
            dataids.append(")");

            ContentValues values = new ContentValues(2);
            // A null photo or a failed encode puts null into the photo column.
            values.put(Photo.PHOTO, getPhotoByteArray(photo));

            count = context.getContentResolver().update(Data.CONTENT_URI, values,
                    dataids.toString(), null);
        }

        // Each insert encodes the photo again, and data_id keeps only the id of the first inserted
        // row.
        for (long id : mNeedCreateIds) {
            ContentValues values = new ContentValues(3);
            values.put(Data.RAW_CONTACT_ID, id);
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            values.put(Photo.PHOTO, getPhotoByteArray(photo));
            Uri mUri = context.getContentResolver().insert(Data.CONTENT_URI, values);
            if (data_id <= 0) {
                data_id = ContentUris.parseId(mUri);
            }
        }

        // Picks the PHOTO_ID: the first updated row if the update changed any rows, else the first
        // inserted row, else 0, which skips the final write. For example, take raw contact 10 with
        // photo row 100 and raw contact 11 with none. Row 100 is updated, a row is inserted for
        // 11, and PHOTO_ID becomes 100.
        if (mNeedUpdateIds.size() > 0 && count > 0) {
            raw_contact_id = mNeedUpdateIds.get(0);
        } else if (mNeedCreateIds.size() > 0 && data_id > 0) {
            raw_contact_id = data_id;
        } else {
            raw_contact_id = 0;
        }

        // update the photoid of contact
        if (raw_contact_id > 0) {
            Uri.Builder uriBuilder = ContactsContract.Contacts.CONTENT_URI.buildUpon();
            uriBuilder.appendEncodedPath("contacts_info");

            ContentValues values = new ContentValues(1);
            values.put(Contacts.PHOTO_ID, raw_contact_id);
            Uri uri = ContentUris.withAppendedId(uriBuilder.build(), contact_id);
            context.getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * Encodes the bitmap as JPEG at Constants.COMPESS_QUALITY. A null bitmap gives null, and an
     * IOException is logged and also gives null. The buffer's initial capacity is 4 bytes per
     * pixel, for example 360000 bytes for a 300 by 300 photo, and the stream still grows if
     * needed.
     */
    private static final byte[] getPhotoByteArray(Bitmap photo) {
        final byte[] bytes;

        if (photo == null) {
            bytes = null;
        } else {
            final int size = photo.getWidth() * photo.getHeight() * 4;
            final ByteArrayOutputStream out = new ByteArrayOutputStream(size);
            try {
                photo.compress(Bitmap.CompressFormat.JPEG, Constants.COMPESS_QUALITY, out);
                out.flush();
                out.close();
                bytes = out.toByteArray();
            } catch (IOException e) {
                Log.w(TAG, "Unable to serialize photo: " + e.toString());
                return null;
            }
        }

        return bytes;
    }

    /**
     * Resolves in two steps: Contacts.getLookupUri turns the given contact URI into a lookup URI,
     * then Contacts.lookupContact turns that back into a current contact content URI. Returns null
     * for a null input or when the first step finds nothing, and logs each step at debug level.
     */
    public static Uri getContactUriFromLookUp(Context context, Uri mLookupUri) {
        if (mLookupUri != null) {
            Log.d(TAG, " 1 mLookupUri: " + mLookupUri);
            Uri mLookupContactUri = Contacts.getLookupUri(context
                    .getContentResolver(), mLookupUri);
            Log.d(TAG, " 2 mLookupUri: " + mLookupContactUri);

            if (mLookupContactUri != null) {
                Uri mUri = Contacts.lookupContact(context
                        .getContentResolver(), mLookupContactUri);
                Log.d(TAG, " mUri: " + mUri);
                return mUri;
            }
            return null;
        }

        return null;
    }
}
