package com.android.htccontacts.shadows;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The platform's rule for binding a service by an implicit intent: refused from targetSdkVersion 21
 * on, allowed (with a warning) before, as for this app. Robolectric refuses it always.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ServiceIntentContextImpl extends ShadowContextImpl {
    @RealObject
    private Context realContext;

    @Implementation
    protected void validateServiceIntent(Intent service) {
        if (realContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
