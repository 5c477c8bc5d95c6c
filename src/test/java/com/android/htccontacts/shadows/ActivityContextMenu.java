package com.android.htccontacts.shadows;

import android.content.Context;
import android.view.Window;

import com.android.internal.policy.DecorContext;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A window's context menu as on the phone the app was written for: built on the activity, which starts
 * an item's intent (MenuItem.setIntent). This host builds it on the window's decor context over the
 * application context, from which such a start is refused without FLAG_ACTIVITY_NEW_TASK.
 */
@Implements(value = ContextMenuBuilder.class, isInAndroidSdk = false)
public class ActivityContextMenu {
    @RealObject
    private ContextMenuBuilder realMenu;

    @Implementation
    protected void __constructor__(Context context) {
        Shadow.invokeConstructor(ContextMenuBuilder.class, realMenu, ClassParameter.from(Context.class, context));
        if (context instanceof DecorContext) {
            Window window = ReflectionHelpers.getField(context, "mPhoneWindow");
            ReflectionHelpers.setField(MenuBuilder.class, realMenu, "mContext", window.getContext());
        }
    }
}
