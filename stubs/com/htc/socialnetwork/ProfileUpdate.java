// Stand-in for the phone's social network client library (com.htc.socialnetwork): the profile
// and status updates of the users.
package com.htc.socialnetwork;

import android.net.Uri;

public class ProfileUpdate {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(SocialNetworkProvider.AUTHORITY_URI, "profile_update");
}
