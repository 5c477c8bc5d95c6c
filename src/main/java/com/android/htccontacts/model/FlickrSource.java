/*
 * Declares a read-only contact source whose contacts carry only a structured name and a photo. It
 * inherits both kinds from FallbackSource and records the inflation level after building them.
 */
package com.android.htccontacts.model;

import android.content.Context;

public class FlickrSource extends FallbackSource {

    public static final String ACCOUNT_TYPE = "com.htc.socialnetwork.flickr";
    public static final String ACCOUNT_NAME = "flickr";

    public FlickrSource(String packageName) {
        accountType = ACCOUNT_TYPE;
        resPackageName = packageName;
        summaryResPackageName = packageName;
        readOnly = true;
    }
    
    /**
     * The only kinds are name and photo, so other data kinds never appear for this account type.
     */
    @Override
    protected void inflate(Context context, int inflateLevel) {      
        inflateStructuredName(context, inflateLevel);
        inflatePhoto(context, inflateLevel);

        setInflatedLevel(inflateLevel);
    }
}
