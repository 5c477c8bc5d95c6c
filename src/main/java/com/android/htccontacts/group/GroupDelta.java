/*
 * Builds a snapshot of one contacts group from an Entity. fromEntity copies the account, source,
 * system ID, notes, row ID and deleted flag from the entity's main values, and collects one raw
 * contact ID from the data1 column of each sub-row. mBitmap is not set here.
 */
package com.android.htccontacts.group;

import android.content.ContentValues;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.graphics.Bitmap;
import android.provider.ContactsContract.Groups;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class GroupDelta {
    public String mAccountName;
    public String mAccountType;
    public String mSourceId;
    public String mSystemId;
    public String mNotes;
    public int mIsDeleted;
    public long mId;
    /**
     * Starts empty, so a group whose entity has no sub-rows gives an empty list; IDs are added in
     * sub-value order.
     */
    public ArrayList<Long> mRawContactList = new ArrayList<Long>();
    public Bitmap mBitmap;

    public static GroupDelta fromEntity(Entity entity) {
        GroupDelta delta = new GroupDelta();
        ContentValues entityValues = entity.getEntityValues();
        delta.mAccountName = entityValues.getAsString(Groups.ACCOUNT_NAME);
        delta.mAccountType = entityValues.getAsString(Groups.ACCOUNT_TYPE);
        delta.mSourceId = entityValues.getAsString(Groups.SOURCE_ID);
        delta.mSystemId = entityValues.getAsString(Groups.SYSTEM_ID);
        delta.mNotes = entityValues.getAsString(Groups.NOTES);
        // Both of these values are unboxed, so the entity must carry _ID and DELETED, or a null
        // unboxing throws.
        delta.mId = entityValues.getAsLong(Groups._ID);
        delta.mIsDeleted = entityValues.getAsInteger(Groups.DELETED);
        for (NamedContentValues subValue : entity.getSubValues()) {
            ContentValues subValues = subValue.values;
            // Sub-rows with no values are skipped; any other sub-row must hold a numeric data1,
            // because Long.parseLong throws on null or non-numeric text.
            if (subValues != null) {
                String id = subValues.getAsString("data1");
                delta.mRawContactList.add(Long.parseLong(id));
            }
        }
        return delta;
    }
}
