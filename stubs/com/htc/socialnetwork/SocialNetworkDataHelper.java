// Stand-in for the phone's social network client library (com.htc.socialnetwork): reads and writes
// one network's part of the social network program's store (SocialNetworkProvider).
package com.htc.socialnetwork;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

public class SocialNetworkDataHelper {
    public static final Uri RAW_QUERY_CONTENT_URI =
            Uri.withAppendedPath(SocialNetworkProvider.AUTHORITY_URI, SocialNetworkProvider.RAW_QUERY);

    private static final Uri SERVICE_URI = Uri.withAppendedPath(SocialNetworkProvider.AUTHORITY_URI, "service");

    private final ContentResolver mResolver;
    private final String mServiceName;

    SocialNetworkDataHelper(ContentResolver resolver, String serviceName) {
        mResolver = resolver;
        mServiceName = serviceName;
    }

    /** Row id of this network in the service table, or -1. */
    long getServiceRowId() throws SocialNetworkException {
        Cursor c = mResolver.query(SERVICE_URI, new String[] { "_id" }, "service_name=?",
                new String[] { mServiceName }, null);
        if (c == null) {
            throw new SocialNetworkException(2000, "social network store not reachable");
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** The signed-in user's row of this network as column name to text, or null. */
    private HashMap<String, String> activeUser() throws SocialNetworkException {
        long sid = getServiceRowId();
        Cursor c = mResolver.query(User.CONTENT_URI, null, "sid=? AND active_account='Y'",
                new String[] { String.valueOf(sid) }, null);
        if (c == null) {
            throw new SocialNetworkException(2000, "social network store not reachable");
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            HashMap<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.put(c.getColumnName(i), c.getString(i));
            }
            return row;
        } finally {
            c.close();
        }
    }

    public String getActiveUserId() throws SocialNetworkException {
        HashMap<String, String> user = activeUser();
        return user == null ? null : user.get("user_id");
    }

    public String getActiveUserName() throws SocialNetworkException {
        HashMap<String, String> user = activeUser();
        return user == null ? null : user.get("user_name");
    }

    public HashMap<String, String> getActiveUserData() throws SocialNetworkException {
        HashMap<String, String> user = activeUser();
        return user == null ? new HashMap<String, String>() : user;
    }

    /** Deletes the albums of the user with the given row id. */
    public void deleteAlbums(String userRowId) {
        mResolver.delete(Album.CONTENT_URI, "uid=?", new String[] { userRowId });
    }

    public void insertAlbum(ContentValues values) {
        mResolver.insert(Album.CONTENT_URI, values);
    }
}
