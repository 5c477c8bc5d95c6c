// Stand-in for the vendor's plug-in framework (com.htc.opensense.plugin): a plug-in activity shown
// as a tab. Its label is the tab's name; its meta-data TAB_ICON_NORMAL, TAB_ICON_PRESSED and
// TAB_ICON_SELECTED name the drawables of the tab's three states.
package com.htc.opensense.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class TabPluginWrapper {
    public static final String TAB_ICON_NORMAL = "com.htc.opensense.plugin.TAB_ICON_NORMAL";
    public static final String TAB_ICON_PRESSED = "com.htc.opensense.plugin.TAB_ICON_PRESSED";
    public static final String TAB_ICON_SELECTED = "com.htc.opensense.plugin.TAB_ICON_SELECTED";

    private final PackageManager mPackageManager;
    private final ComponentName mComponent;
    private final ActivityInfo mInfo;

    public TabPluginWrapper(Context context, ComponentName component) throws PackageManager.NameNotFoundException {
        mPackageManager = context.getPackageManager();
        mComponent = component;
        mInfo = mPackageManager.getActivityInfo(component, PackageManager.GET_META_DATA);
    }

    public String getTabName() {
        CharSequence label = mInfo.loadLabel(mPackageManager);
        return label == null ? null : label.toString();
    }

    /** The drawables of the states normal, pressed and selected that the plug-in declares. */
    public Drawable[] getDrawableSet() {
        List<Drawable> drawables = new ArrayList<Drawable>();
        if (mInfo.metaData != null) {
            for (String key : new String[] { TAB_ICON_NORMAL, TAB_ICON_PRESSED, TAB_ICON_SELECTED }) {
                int resId = mInfo.metaData.getInt(key);
                Drawable d = resId == 0 ? null
                        : mPackageManager.getDrawable(mComponent.getPackageName(), resId, mInfo.applicationInfo);
                if (d != null) {
                    drawables.add(d);
                }
            }
        }
        return drawables.toArray(new Drawable[drawables.size()]);
    }

    public Intent getActivityIntent() {
        return new Intent(Intent.ACTION_MAIN).setComponent(mComponent);
    }
}
