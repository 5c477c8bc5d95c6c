package com.android.htccontacts.shadows;

import android.app.Activity;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** A child activity of an ActivityGroup (a tab) sees its host through getParent() and closes through it, as on a phone. */
@Implements(Activity.class)
public class EmbeddedActivity extends ShadowActivity {

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        if (parent != null) {
            return parent;
        }
        try {
            // Activity's own field (a subclass may have a field of the same name)
            Field field = Activity.class.getDeclaredField("mParent");
            field.setAccessible(true);
            return (Activity) field.get(realActivity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As on a phone, a child's finish() goes to its host, which closes (Robolectric only marks the child). */
    @Implementation
    @Override
    protected void finish() {
        Activity parent = getParent();
        if (parent != null) {
            parent.finishFromChild(realActivity);
        } else {
            super.finish();
        }
    }
}
