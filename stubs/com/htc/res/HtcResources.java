// Stand-in for the vendor framework's access to its resource package (com.htc.R, package "com.htc",
// id 0x02), which the phone loads into every program's resources.
package com.htc.res;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.SparseArray;

public class HtcResources {
    private static final String PACKAGE = "com.htc";

    /** A context whose resources hold the vendor package, to inflate and read com.htc.R with. */
    public static Context getContext(Context context) throws NameNotFoundException {
        SparseArray<String> packages = context.getResources().getAssets().getAssignedPackageIdentifiers();
        for (int i = 0; i < packages.size(); i++) {
            if (PACKAGE.equals(packages.valueAt(i))) {
                return context;
            }
        }
        throw new NameNotFoundException(PACKAGE);
    }
}
