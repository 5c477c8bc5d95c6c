// Stand-in for the phone's social network client library (com.htc.socialnetwork): hands out the
// client of a network by its name.
package com.htc.socialnetwork;

import android.content.Context;

public class SocialNetworkFactory {
    public static SocialNetworkClient getSNClientByName(String name, Context context)
            throws SocialNetworkException {
        if (!"facebook".equals(name) && !"flickr".equals(name)) {
            throw new SocialNetworkException(2000, "unknown social network: " + name);
        }
        return new SocialNetworkClient(name, context.getApplicationContext());
    }
}
