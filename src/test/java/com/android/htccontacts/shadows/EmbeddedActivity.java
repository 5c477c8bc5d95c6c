package com.android.htccontacts.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** A child activity of an ActivityGroup (a tab) sees its host through getParent(), as on a phone. */
@Implements(Activity.class)
public class EmbeddedActivity extends ShadowActivity {

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
    }
}
