// Stand-in for the phone's social network client library (com.htc.socialnetwork): the new photos
// of the users' albums, and a photo the client has downloaded.
package com.htc.socialnetwork;

import android.net.Uri;

public class Photo {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(SocialNetworkProvider.AUTHORITY_URI, "photo_update");

    final String mUrl;

    Photo(String url) {
        mUrl = url;
    }
}
