// Stand-in for the vendor's plug-in framework (com.htc.opensense.plugin): tells which layouts
// host and plug-ins share, those of the vendor framework's common resources.
package com.htc.opensense.plugin;

public class HtcCommonResourceManager {
    /** Package id of the vendor framework's resources (com.htc.R). */
    private static final int COMMON_PACKAGE_ID = 0x02;

    public static boolean isSupported(int layoutId) {
        return (layoutId >>> 24) == COMMON_PACKAGE_ID;
    }
}
