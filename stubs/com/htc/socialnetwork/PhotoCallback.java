// Stand-in for the phone's social network client library (com.htc.socialnetwork): the listener of
// a photo download.
package com.htc.socialnetwork;

import android.os.Bundle;

public interface PhotoCallback {
    /** path is relative to the client's photo cache directory. */
    void onDownloadFinished(Photo photo, String path, Bundle cookies);

    void onError(Exception e, Bundle cookies);
}
