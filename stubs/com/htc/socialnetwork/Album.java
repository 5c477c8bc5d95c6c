// Stand-in for the phone's social network client library (com.htc.socialnetwork): an album of a
// user, and the albums table.
package com.htc.socialnetwork;

import android.database.Cursor;
import android.net.Uri;

public class Album {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(SocialNetworkProvider.AUTHORITY_URI, "album");

    private final String mId;
    private final String mName;
    private final int mVisibleType;
    private final int mPhotoAmount;
    private final String mCoverUrl;
    private final long mUpdateTime;

    /** Reads the album at the cursor's row of the albums table. */
    Album(Cursor c) {
        mId = c.getString(c.getColumnIndexOrThrow("album_id"));
        mName = c.getString(c.getColumnIndexOrThrow("album_name"));
        mVisibleType = c.getInt(c.getColumnIndexOrThrow("visible"));
        mPhotoAmount = c.getInt(c.getColumnIndexOrThrow("photo_count"));
        mCoverUrl = c.getString(c.getColumnIndexOrThrow("cover_url"));
        mUpdateTime = c.getLong(c.getColumnIndexOrThrow("update_time"));
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getVisibleType() {
        return mVisibleType;
    }

    public int getPhotoAmount() {
        return mPhotoAmount;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }
}
