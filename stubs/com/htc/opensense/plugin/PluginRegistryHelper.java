// Stand-in for the vendor's plug-in framework (com.htc.opensense.plugin): finds the installed
// plug-ins of a feature. A plug-in program declares each plug-in in its manifest as an activity
// with an intent filter of action ACTION_PLUGIN and the feature's name as category.
package com.htc.opensense.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PluginRegistryHelper {
    public static final String ACTION_PLUGIN = "com.htc.opensense.intent.action.PLUGIN";

    public static ComponentName[] getPluginComponents(Context context, String feature) {
        Intent intent = new Intent(ACTION_PLUGIN).addCategory(feature);
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        ComponentName[] components = new ComponentName[found.size()];
        for (int i = 0; i < components.length; i++) {
            ActivityInfo info = found.get(i).activityInfo;
            components[i] = new ComponentName(info.packageName, info.name);
        }
        return components;
    }
}
