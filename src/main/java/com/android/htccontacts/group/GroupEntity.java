/*
 * Builds and applies provider batches that create a group, rename it, and change its members and
 * photo, with the group identified by its title. Members are given as contact ids.
 * queryRawContacts turns them into raw contacts with their accounts, and each account gets one
 * group row, matched through accountKey. A group row created in the same batch is reached through
 * a back reference to the index of its insert, while existing rows are used by their ids.
 * Favorites are handled apart from this: updateFavorite writes the starred flag and the group
 * photo through dedicated update URIs and adds no membership rows.
 */
package com.android.htccontacts.group;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.android.htccontacts.util.Constants;
import com.android.htccontacts.util.ContactsUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes a group to the contacts provider. A group is known by its title: it has one row in each
 * account that holds members of it (a row without account while it has none), and the members are
 * GroupMembership rows of their raw contacts. The Favorites group is kept through starring.
 */
public class GroupEntity {

    private static final String TAG = "GroupEntity";

    /**
     * A raw contact together with the account that decides which group row its membership goes
     * into.
     */
    private static class RawContact {
        long id;
        String accountName;
        String accountType;
    }

    /**
     * Creates the group with its photo and members. Returns false when the provider refuses the
     * writes.
     */
    public static boolean insertNewGroup(Context context, ArrayList<Long> contactIds, String title,
            Bitmap photo) {
        ContentResolver resolver = context.getContentResolver();
        // Raw contacts are read before any write, so the batch holds only inserts.
        ArrayList<RawContact> rawContacts = queryRawContacts(resolver, contactIds);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        byte[] photoData = toJpeg(photo);
        // Maps each account key to the index of that account's group insert within ops.
        HashMap<String, Integer> groupOps = new HashMap<String, Integer>();
        for (RawContact raw : rawContacts) {
            String key = accountKey(raw.accountName, raw.accountType);
            Integer groupOp = groupOps.get(key);
            // The first raw contact of an account adds that account's group row, and later ones of
            // the same account reuse its index. The group insert is added before the membership,
            // so the back reference always points to an earlier operation.
            if (groupOp == null) {
                groupOp = ops.size();
                ops.add(newGroupInsert(title, raw.accountName, raw.accountType, photoData));
                groupOps.put(key, groupOp);
            }
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, raw.id)
                    .withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                    .withValueBackReference(GroupMembership.GROUP_ROW_ID, groupOp)
                    .build());
        }
        // With no raw contacts, for example a null or empty id list, a single group row without an
        // account is created so the group still exists.
        if (ops.isEmpty()) {
            ops.add(newGroupInsert(title, null, null, photoData));
        }
        return applyBatch(resolver, ops);
    }

    /**
     * Renames the group from oldTitle to newTitle and adds and removes the given contacts; the
     * photo is left as it is.
     */
    public static void updateGroup(Context context, ArrayList<Long> addedIds,
            ArrayList<Long> removedIds, String oldTitle, String newTitle) {
        // setPhoto false keeps the current photo. That photo is read only so that any group rows
        // this update creates get it too.
        updateGroup(context, addedIds, removedIds, oldTitle, newTitle, false, null);
    }

    /**
     * As above, and sets the group photo; a null photo removes it.
     */
    public static void updateGroup(Context context, ArrayList<Long> addedIds,
            ArrayList<Long> removedIds, String oldTitle, String newTitle, Bitmap photo) {
        updateGroup(context, addedIds, removedIds, oldTitle, newTitle, true, photo);
    }

    private static void updateGroup(Context context, ArrayList<Long> addedIds,
            ArrayList<Long> removedIds, String oldTitle, String newTitle, boolean setPhoto,
            Bitmap photo) {
        ContentResolver resolver = context.getContentResolver();
        // An empty oldTitle means the group is looked up by newTitle.
        if (TextUtils.isEmpty(oldTitle)) {
            oldTitle = newTitle;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Only rows not marked deleted count as the group.
        String titleWhere = Groups.TITLE + "=? AND " + Groups.DELETED + "=0";

        // Rows of the group by account, with the photo that new rows of it take over.
        HashMap<String, Long> groupIds = new HashMap<String, Long>();
        byte[] photoData = null;
        Cursor c = resolver.query(Groups.CONTENT_URI, new String[] {
                Groups._ID, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE
        }, titleWhere, new String[] { oldTitle }, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // One entry per account holding the old title, so a title with rows in two
                    // accounts gives two entries.
                    groupIds.put(accountKey(c.getString(1), c.getString(2)), c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        // A new photo is compressed once. Otherwise the stored photo is copied so that new rows
        // match the existing ones.
        if (setPhoto) {
            photoData = toJpeg(photo);
        } else {
            photoData = queryPhoto(resolver, oldTitle);
        }

        // The rename updates every non-deleted row of the old title in one operation.
        if (!oldTitle.equals(newTitle)) {
            ops.add(ContentProviderOperation.newUpdate(Groups.CONTENT_URI)
                    .withSelection(titleWhere, new String[] { oldTitle })
                    .withValue(Groups.TITLE, newTitle)
                    .build());
        }
        // This selects by newTitle, so it relies on the rename coming earlier in the same batch;
        // without a rename the two titles are equal. A null photoData clears the photo.
        if (setPhoto) {
            ops.add(ContentProviderOperation.newUpdate(Groups.CONTENT_URI)
                    .withSelection(titleWhere, new String[] { newTitle })
                    .withValue("photo", photoData)
                    .build());
        }

        HashMap<String, Integer> groupOps = new HashMap<String, Integer>();
        for (RawContact raw : queryRawContacts(resolver, addedIds)) {
            String key = accountKey(raw.accountName, raw.accountType);
            ContentProviderOperation.Builder member = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, raw.id)
                    .withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            // An account that already has a row gets the member by its id. Any other account gets
            // one new row, inserted before its first member and reused by later members through
            // groupOps.
            Long groupId = groupIds.get(key);
            if (groupId != null) {
                member.withValue(GroupMembership.GROUP_ROW_ID, groupId);
            } else {
                Integer groupOp = groupOps.get(key);
                if (groupOp == null) {
                    groupOp = ops.size();
                    // New rows take newTitle and the photo chosen above.
                    ops.add(newGroupInsert(newTitle, raw.accountName, raw.accountType, photoData));
                    groupOps.put(key, groupOp);
                }
                member.withValueBackReference(GroupMembership.GROUP_ROW_ID, groupOp);
            }
            ops.add(member.build());
        }

        ArrayList<RawContact> removed = queryRawContacts(resolver, removedIds);
        // Removal only searches rows that existed before this update; rows inserted in this batch
        // are not included.
        if (!removed.isEmpty() && !groupIds.isEmpty()) {
            // Arguments must follow the placeholders in order: the mime type, then each removed
            // raw contact id, then each existing group id.
            ArrayList<String> args = new ArrayList<String>();
            args.add(GroupMembership.CONTENT_ITEM_TYPE);
            for (RawContact raw : removed) {
                args.add(String.valueOf(raw.id));
            }
            for (Long groupId : groupIds.values()) {
                args.add(String.valueOf(groupId));
            }
            // One delete covers every pair. Two removed raw contacts and three group rows give one
            // mime type argument followed by five ids.
            String where = Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + " IN ("
                    + ContactsUtils.placeholders(removed.size()) + ") AND " + GroupMembership.GROUP_ROW_ID
                    + " IN (" + ContactsUtils.placeholders(groupIds.size()) + ")";
            ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                    .withSelection(where, args.toArray(new String[args.size()]))
                    .build());
        }

        // The batch result is not returned; applyBatch only logs a failure.
        if (!ops.isEmpty()) {
            applyBatch(resolver, ops);
        }
    }

    /**
     * Stars the added contacts and unstars the removed ones, which is how the Favorites group
     * holds them; sets its photo when photoChanged (a null photo removes it).
     */
    public static void updateFavorite(Context context, ArrayList<Long> addedIds,
            ArrayList<Long> removedIds, Bitmap photo, boolean photoChanged) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        // A null or empty list skips its update.
        if (addedIds != null && !addedIds.isEmpty()) {
            values.put(ContactsContract.Contacts.STARRED, 1);
            // Starring is written through the favorite update URI, with the contact ids as the IN
            // list.
            resolver.update(com.htc.provider.ContactsContract.Contacts.UPDATE_FAVORITE_URI, values,
                    idWhere(addedIds), ContactsUtils.idArgs(addedIds));
        }
        if (removedIds != null && !removedIds.isEmpty()) {
            // The same ContentValues is reused, so putting STARRED again overwrites the earlier 1
            // with 0.
            values.put(ContactsContract.Contacts.STARRED, 0);
            resolver.update(com.htc.provider.ContactsContract.Contacts.UPDATE_FAVORITE_URI, values,
                    idWhere(removedIds), ContactsUtils.idArgs(removedIds));
        }
        if (photoChanged) {
            // Cleared so the starred flag is not sent along with the photo. A null or recycled
            // bitmap stores a null photo.
            values.clear();
            values.put("photo", toJpeg(photo));
            resolver.update(com.htc.provider.ContactsContract.Groups.Favorite.UPDATE_FAVORITE_GROUP_PHOTO_URI,
                    values, null, null);
        }
    }

    private static ContentProviderOperation newGroupInsert(String title, String accountName,
            String accountType, byte[] photoData) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Groups.CONTENT_URI)
                .withValue(Groups.TITLE, title)
                .withValue(Groups.ACCOUNT_NAME, accountName)
                .withValue(Groups.ACCOUNT_TYPE, accountType)
                .withValue(Groups.SHOULD_SYNC, 1);
        // When there is no photo, the photo column is left out rather than set to null.
        if (photoData != null) {
            b.withValue("photo", photoData);
        }
        return b.build();
    }

    private static ArrayList<RawContact> queryRawContacts(ContentResolver resolver,
            ArrayList<Long> contactIds) {
        ArrayList<RawContact> result = new ArrayList<RawContact>();
        // Null or empty ids return an empty list without a query, which also avoids an empty IN
        // clause.
        if (contactIds == null || contactIds.isEmpty()) {
            return result;
        }
        Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] {
                RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE
        }, RawContacts.DELETED + "=0 AND " + RawContacts.CONTACT_ID + " IN ("
                + ContactsUtils.placeholders(contactIds.size()) + ")", ContactsUtils.idArgs(contactIds), null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    RawContact raw = new RawContact();
                    raw.id = c.getLong(0);
                    raw.accountName = c.getString(1);
                    raw.accountType = c.getString(2);
                    result.add(raw);
                }
            } finally {
                c.close();
            }
        }
        return result;
    }

    private static byte[] queryPhoto(ContentResolver resolver, String title) {
        byte[] photoData = null;
        Cursor c = resolver.query(Groups.CONTENT_URI, new String[] { "photo" },
                Groups.TITLE + "=? AND " + Groups.DELETED + "=0", new String[] { title }, null);
        if (c != null) {
            try {
                // The first row with a non-null photo wins. The result is null when no row has a
                // photo or the title has no rows.
                while (photoData == null && c.moveToNext()) {
                    photoData = c.getBlob(0);
                }
            } finally {
                c.close();
            }
        }
        return photoData;
    }

    private static byte[] toJpeg(Bitmap photo) {
        // A null or recycled bitmap gives null; callers either leave the photo out or clear it
        // with that value.
        if (photo == null || photo.isRecycled()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses to JPEG at the shared quality constant from Constants.
        photo.compress(Bitmap.CompressFormat.JPEG, Constants.COMPESS_QUALITY, out);
        return out.toByteArray();
    }

    private static boolean applyBatch(ContentResolver resolver, ArrayList<ContentProviderOperation> ops) {
        try {
            // Returns true only when the provider applied the batch without throwing. Both checked
            // exceptions are logged and give false.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "applyBatch failed", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "applyBatch failed", e);
        }
        return false;
    }

    private static String accountKey(String accountName, String accountType) {
        // Type comes first, then name. A null part becomes the text null, so rows without an
        // account all share the key null/null; type t and name n give t/n.
        return accountType + "/" + accountName;
    }

    private static String idWhere(ArrayList<Long> ids) {
        // The IN list over contact ids is sized to ids, and callers pass idArgs of the same list
        // as its arguments.
        return ContactsContract.Contacts._ID + " IN (" + ContactsUtils.placeholders(ids.size()) + ")";
    }
}
