// Stand-in for the phone's social network client library (com.htc.socialnetwork): the users table.
package com.htc.socialnetwork;

import android.net.Uri;

public class User {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(SocialNetworkProvider.AUTHORITY_URI, "user");
}
