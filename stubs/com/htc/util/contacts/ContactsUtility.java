// Stand-in for the vendor framework's contacts helpers (com.htc.util.contacts.ContactsUtility).
package com.htc.util.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.htc.socialnetwork.Photo;
import com.htc.socialnetwork.ProfileUpdate;
import com.htc.socialnetwork.User;

import java.util.ArrayList;
import java.util.Calendar;

public class ContactsUtility {
    private static final String TAG = "ContactsUtility";

    /** Stored titles of the groups every phone has, which are shown in the user's language. */
    private static final String FAVORITE_GROUP = "Favorite_8656150684447252476_6727701920173350445";
    private static final String FAMILY_GROUP = "System Group: Family";
    private static final String FRIENDS_GROUP = "System Group: Friends";
    private static final String COWORKERS_GROUP = "System Group: Coworkers";

    /** The raw contact of the phone owner's own card. */
    private static final String MY_CARD_SELECTION = RawContacts.ACCOUNT_NAME + "=? AND "
            + RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.SOURCE_ID + "=?";
    private static final String[] MY_CARD_ARGS = new String[] { "HTC", "DeviceOnly", "HTC_01" };

    /** Keeps the raw contacts of both contacts together as one contact. */
    public static void JoinContactsManually(Context context, long contactId, long joinedContactId) {
        ContentResolver resolver = context.getContentResolver();
        long[] rawIds = getRawContactIds(resolver, contactId);
        long[] joinedRawIds = getRawContactIds(resolver, joinedContactId);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (long rawId : rawIds) {
            for (long joinedRawId : joinedRawIds) {
                ops.add(ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
                        .withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
                        .withValue(AggregationExceptions.RAW_CONTACT_ID1, rawId)
                        .withValue(AggregationExceptions.RAW_CONTACT_ID2, joinedRawId)
                        .build());
            }
        }
        if (ops.isEmpty()) {
            return;
        }
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e(TAG, "joining contacts " + contactId + " and " + joinedContactId + " failed", e);
        }
    }

    private static long[] getRawContactIds(ContentResolver resolver, long contactId) {
        Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
        if (c == null) {
            return new long[0];
        }
        try {
            long[] ids = new long[c.getCount()];
            int i = 0;
            while (c.moveToNext()) {
                ids[i++] = c.getLong(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    /** Saves the number into a new contact or one the user picks. */
    public static Intent getAddToContactIntent(String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        return intent;
    }

    /**
     * The ids of the phone owner's card: its raw contact id under "_id" and its contact id under
     * "contact_id"; an empty bundle while the card does not exist.
     */
    public static Bundle getCacheMyContactIds(ContentResolver resolver) {
        Bundle ids = new Bundle();
        Cursor c = resolver.query(RawContacts.CONTENT_URI,
                new String[] { RawContacts._ID, RawContacts.CONTACT_ID },
                MY_CARD_SELECTION, MY_CARD_ARGS, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    ids.putLong(RawContacts._ID, c.getLong(0));
                    ids.putLong(RawContacts.CONTACT_ID, c.getLong(1));
                }
            } finally {
                c.close();
            }
        }
        return ids;
    }

    /** The title to show for a stored group title: the phone's own groups in the user's language. */
    public static String getDisplayGroupName(Context context, String groupName) {
        if (FAVORITE_GROUP.equals(groupName)) {
            return context.getString(com.htc.R.string.favorite_group);
        } else if (FAMILY_GROUP.equals(groupName)) {
            return context.getString(com.htc.R.string.family_group);
        } else if (FRIENDS_GROUP.equals(groupName)) {
            return context.getString(com.htc.R.string.friends_group);
        } else if (COWORKERS_GROUP.equals(groupName)) {
            return context.getString(com.htc.R.string.coworkers_group);
        }
        return groupName;
    }

    public static String getFavoriteGroupDisplayName(Context context) {
        return getDisplayGroupName(context, FAVORITE_GROUP);
    }

    /**
     * How long ago (or ahead) day is from now, in days: "Today", "Yesterday", "3 days ago"; past a
     * week its date, with what the DateUtils format flags given add (1, FORMAT_SHOW_TIME: the time).
     */
    public static String getRelativeDayString(long day, long now, int flags) {
        return DateUtils.getRelativeTimeSpanString(day, now, DateUtils.DAY_IN_MILLIS,
                flags | DateUtils.FORMAT_SHOW_DATE).toString();
    }

    /**
     * Sets the date of a contact's event into calendar, leaving its other fields: "yyyy-MM-dd"
     * (optionally followed by a time, as RFC 3339 writes it, which is ignored), "yyyyMMdd", or
     * "--MM-dd" for a date without year.
     */
    public static void parseEventUsingCalendar(String date, Calendar calendar) {
        String value = date.trim();
        try {
            if (value.startsWith("--")) {
                int month = Integer.parseInt(value.substring(2, 4));
                int dayOfMonth = Integer.parseInt(value.substring(5, 7));
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            } else if (value.length() >= 10 && value.charAt(4) == '-') {
                int year = Integer.parseInt(value.substring(0, 4));
                int month = Integer.parseInt(value.substring(5, 7));
                int dayOfMonth = Integer.parseInt(value.substring(8, 10));
                calendar.set(year, month - 1, dayOfMonth);
            } else {
                int year = Integer.parseInt(value.substring(0, 4));
                int month = Integer.parseInt(value.substring(4, 6));
                int dayOfMonth = Integer.parseInt(value.substring(6, 8));
                calendar.set(year, month - 1, dayOfMonth);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "not an event date: " + date);
        }
    }

    /**
     * Marks the social network updates of the contact as read. The contacts provider works out
     * its event occurrences anew on each query, with nothing to mark.
     */
    public static void setContactUpdatesAndEventsRead(Context context, Uri contactUri) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = contactUri;
        if (!TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            uri = Contacts.lookupContact(resolver, uri);
            if (uri == null) {
                return;
            }
        }
        long contactId = ContentUris.parseId(uri);
        Cursor users = resolver.query(User.CONTENT_URI, new String[] { "_id" }, "contact_id=?",
                new String[] { String.valueOf(contactId) }, null);
        if (users == null) {
            return;
        }
        ContentValues read = new ContentValues();
        read.put("is_read", 1);
        try {
            while (users.moveToNext()) {
                String[] uid = new String[] { String.valueOf(users.getLong(0)) };
                resolver.update(ProfileUpdate.CONTENT_URI, read, "uid=? AND is_read=0", uid);
                resolver.update(Photo.CONTENT_URI, read, "uid=? AND is_read=0", uid);
            }
        } finally {
            users.close();
        }
    }

    /**
     * Splits a display name written "Given Middle Family" into its parts, under the
     * StructuredName column names; a single word is the given name.
     */
    public static Bundle spliteDisplayName(String displayName) {
        Bundle parts = new Bundle();
        String[] words = displayName.trim().split("\\s+");
        if (words.length == 0 || words[0].length() == 0) {
            return parts;
        }
        parts.putString(StructuredName.GIVEN_NAME, words[0]);
        if (words.length > 1) {
            parts.putString(StructuredName.FAMILY_NAME, words[words.length - 1]);
        }
        if (words.length > 2) {
            parts.putString(StructuredName.MIDDLE_NAME,
                    TextUtils.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length - 1)));
        }
        return parts;
    }
}
