package com.android.htccontacts.model;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.google.android.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One raw contact and its data rows, as first read and as edited: rows added, changed and marked
 * deleted. buildDiff turns the difference into the operations that save it.
 */
public class EntityDelta implements Parcelable {
    /** The raw contact's own row. */
    private ValuesDelta mValues;

    /** The data rows by MIME type, in the order they were read or added. */
    private HashMap<String, ArrayList<ValuesDelta>> mEntries =
            new LinkedHashMap<String, ArrayList<ValuesDelta>>();

    public EntityDelta() {
    }

    public EntityDelta(ValuesDelta values) {
        mValues = values;
    }

    /**
     * The delta of a raw contact as read, with no edits yet.
     */
    public static EntityDelta fromBefore(Entity before) {
        final EntityDelta entity = new EntityDelta();
        entity.mValues = ValuesDelta.fromBefore(before.getEntityValues());
        for (NamedContentValues child : before.getSubValues()) {
            entity.addEntry(ValuesDelta.fromBefore(child.values));
        }
        return entity;
    }

    public ValuesDelta getValues() {
        return mValues;
    }

    /**
     * Whether the raw contact belongs to an account type whose contacts can't be changed.
     */
    public boolean isReadyOnly() {
        return Sources.isReadOnlyType(mValues.getAsString(RawContacts.ACCOUNT_TYPE));
    }

    /**
     * Adds a data row under its MIME type.
     */
    public ValuesDelta addEntry(ValuesDelta entry) {
        final String mimeType = entry.getMimetype();
        ArrayList<ValuesDelta> list = mEntries.get(mimeType);
        if (list == null) {
            list = Lists.newArrayList();
            mEntries.put(mimeType, list);
        }
        list.add(entry);
        return entry;
    }

    /**
     * The rows of the MIME type, deleted ones included; null when there are none.
     */
    public ArrayList<ValuesDelta> getMimeEntries(String mimeType) {
        return mEntries.get(mimeType);
    }

    public boolean hasMimeEntries(String mimeType) {
        return mEntries.containsKey(mimeType);
    }

    /**
     * The visible row of the MIME type marked primary, else its first visible row; null when it
     * has none.
     */
    public ValuesDelta getPrimaryEntry(String mimeType) {
        final ArrayList<ValuesDelta> list = mEntries.get(mimeType);
        if (list == null) return null;
        ValuesDelta first = null;
        for (ValuesDelta entry : list) {
            if (!entry.isVisible()) continue;
            if (entry.isPrimary()) return entry;
            if (first == null) first = entry;
        }
        return first;
    }

    /**
     * Appends the operations that save this delta: the raw contact's insert, update or delete,
     * then each data row's. Rows of a new raw contact refer back to its insert.
     */
    public void buildDiff(ArrayList<ContentProviderOperation> diff) {
        final int firstIndex = diff.size();
        final boolean isContactInsert = mValues.isInsert();
        final Long rawContactId = mValues.getId();

        if (mValues.isDelete()) {
            if (rawContactId != null) {
                diff.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId)).build());
            }
            return;
        }

        if (isContactInsert) {
            diff.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValues(mValues.getAfter()).build());
        } else if (mValues.isUpdate()) {
            diff.add(ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId))
                    .withValues(mValues.getChanges()).build());
        }

        for (ArrayList<ValuesDelta> list : mEntries.values()) {
            for (ValuesDelta child : list) {
                final Long id = child.getId();
                if (child.isInsert()) {
                    final ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(Data.CONTENT_URI).withValues(child.getAfter());
                    if (isContactInsert) {
                        builder.withValueBackReference(Data.RAW_CONTACT_ID, firstIndex);
                    } else {
                        builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
                    }
                    diff.add(builder.build());
                } else if (child.isDelete()) {
                    if (id != null) {
                        diff.add(ContentProviderOperation.newDelete(
                                ContentUris.withAppendedId(Data.CONTENT_URI, id)).build());
                    }
                } else if (child.isUpdate()) {
                    diff.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(Data.CONTENT_URI, id))
                            .withValues(child.getChanges()).build());
                }
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        mValues.writeToParcel(dest, flags);
        int size = 0;
        for (ArrayList<ValuesDelta> list : mEntries.values()) {
            size += list.size();
        }
        dest.writeInt(size);
        for (ArrayList<ValuesDelta> list : mEntries.values()) {
            for (ValuesDelta child : list) {
                child.writeToParcel(dest, flags);
            }
        }
    }

    public static final Parcelable.Creator<EntityDelta> CREATOR = new Parcelable.Creator<EntityDelta>() {
        public EntityDelta createFromParcel(Parcel in) {
            final EntityDelta state = new EntityDelta(ValuesDelta.CREATOR.createFromParcel(in));
            final int size = in.readInt();
            for (int i = 0; i < size; i++) {
                state.addEntry(ValuesDelta.CREATOR.createFromParcel(in));
            }
            return state;
        }

        public EntityDelta[] newArray(int size) {
            return new EntityDelta[size];
        }
    };

    /**
     * One row as first read (before) and its edits (after). A row read from the provider starts
     * with no edits; a new row has no before; a row marked deleted has no after.
     */
    public static class ValuesDelta implements Parcelable {
        private static int sNextViewId = -2;

        protected ContentValues mBefore;
        protected ContentValues mAfter;
        /** The editor view id of a new row, which has no row id yet. */
        private int mInsertViewId;

        protected ValuesDelta() {
        }

        /**
         * A row as read from the provider.
         */
        public static ValuesDelta fromBefore(ContentValues before) {
            final ValuesDelta entry = new ValuesDelta();
            entry.mBefore = before;
            entry.mAfter = new ContentValues();
            return entry;
        }

        /**
         * A row to be inserted.
         */
        public static ValuesDelta fromAfter(ContentValues after) {
            final ValuesDelta entry = new ValuesDelta();
            entry.mBefore = null;
            entry.mAfter = after;
            synchronized (ValuesDelta.class) {
                entry.mInsertViewId = sNextViewId--;
            }
            return entry;
        }

        /**
         * The edits so far: the whole row of a new row, the changed columns of a read one, null
         * once marked deleted.
         */
        public ContentValues getAfter() {
            return mAfter;
        }

        public String getAsString(String key) {
            if (mAfter != null && mAfter.containsKey(key)) {
                return mAfter.getAsString(key);
            } else if (mBefore != null && mBefore.containsKey(key)) {
                return mBefore.getAsString(key);
            }
            return null;
        }

        public byte[] getAsByteArray(String key) {
            if (mAfter != null && mAfter.containsKey(key)) {
                return mAfter.getAsByteArray(key);
            } else if (mBefore != null && mBefore.containsKey(key)) {
                return mBefore.getAsByteArray(key);
            }
            return null;
        }

        public Long getAsLong(String key) {
            if (mAfter != null && mAfter.containsKey(key)) {
                return mAfter.getAsLong(key);
            } else if (mBefore != null && mBefore.containsKey(key)) {
                return mBefore.getAsLong(key);
            }
            return null;
        }

        public Integer getAsInteger(String key) {
            return getAsInteger(key, null);
        }

        public Integer getAsInteger(String key, Integer defaultValue) {
            Integer value = null;
            if (mAfter != null && mAfter.containsKey(key)) {
                value = mAfter.getAsInteger(key);
            } else if (mBefore != null && mBefore.containsKey(key)) {
                value = mBefore.getAsInteger(key);
            }
            return value == null ? defaultValue : value;
        }

        public String getMimetype() {
            return getAsString(Data.MIMETYPE);
        }

        /**
         * The row's id; null for a new row.
         */
        public Long getId() {
            return mBefore == null ? null : mBefore.getAsLong(BaseColumns._ID);
        }

        /**
         * An id for the row's editor view that stays the same while the row lives.
         */
        public int getViewId() {
            final Long id = getId();
            return id != null ? id.intValue() : mInsertViewId;
        }

        public boolean isPrimary() {
            final Integer primary = getAsInteger(Data.IS_PRIMARY);
            return primary != null && primary != 0;
        }

        public boolean isInsert() {
            return mBefore == null && mAfter != null;
        }

        public boolean isDelete() {
            return mAfter == null;
        }

        public boolean isVisible() {
            return mAfter != null;
        }

        /**
         * Whether a read row has edits that differ from what was read.
         */
        public boolean isUpdate() {
            return mBefore != null && mAfter != null && getChanges().size() > 0;
        }

        /**
         * The edited columns whose value differs from what was read.
         */
        ContentValues getChanges() {
            final ContentValues changes = new ContentValues();
            for (Map.Entry<String, Object> entry : mAfter.valueSet()) {
                final String key = entry.getKey();
                final Object after = entry.getValue();
                final Object before = mBefore.get(key);
                final boolean same;
                if (before instanceof byte[] && after instanceof byte[]) {
                    same = Arrays.equals((byte[]) before, (byte[]) after);
                } else if (before == null || after == null) {
                    same = before == after;
                } else {
                    same = before.toString().equals(after.toString());
                }
                if (!same) {
                    putObject(changes, key, after);
                }
            }
            return changes;
        }

        /**
         * Marks the row deleted; a new row then is simply dropped.
         */
        public void markDeleted() {
            mAfter = null;
        }

        private void ensureEdits() {
            if (mAfter == null) {
                mAfter = new ContentValues();
            }
        }

        public void put(String key, String value) {
            ensureEdits();
            mAfter.put(key, value);
        }

        public void put(String key, int value) {
            ensureEdits();
            mAfter.put(key, value);
        }

        public void put(String key, long value) {
            ensureEdits();
            mAfter.put(key, value);
        }

        public void put(String key, byte[] value) {
            ensureEdits();
            mAfter.put(key, value);
        }

        private static void putObject(ContentValues values, String key, Object value) {
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof byte[]) {
                values.put(key, (byte[]) value);
            } else {
                values.put(key, value.toString());
            }
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mBefore, flags);
            dest.writeParcelable(mAfter, flags);
            dest.writeInt(mInsertViewId);
        }

        public static final Parcelable.Creator<ValuesDelta> CREATOR = new Parcelable.Creator<ValuesDelta>() {
            public ValuesDelta createFromParcel(Parcel in) {
                final ClassLoader loader = ContentValues.class.getClassLoader();
                final ValuesDelta values = new ValuesDelta();
                values.mBefore = in.readParcelable(loader);
                values.mAfter = in.readParcelable(loader);
                values.mInsertViewId = in.readInt();
                return values;
            }

            public ValuesDelta[] newArray(int size) {
                return new ValuesDelta[size];
            }
        };
    }
}
