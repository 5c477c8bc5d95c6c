// Stand-in for the vendor framework's build flags of the phone (com.htc.util.contacts.BuildUtils).
package com.htc.util.contacts;

/**
 * Each flag is a setting of the phone's build, read from a system property; unset, it is the one
 * of a plain phone of its time: GSM, user build, no carrier variant, no IP dial, social networks
 * on, OpenSense plug-ins off.
 */
public class BuildUtils {

    static boolean flag(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static boolean isDebug() {
        return flag("contacts.build.debug", false);
    }

    public static boolean isCdma() {
        return flag("contacts.build.cdma", false);
    }

    /** Carrier and product variants of the build. */
    public static class Customization {
        public static boolean isEspresso() {
            return flag("contacts.customization.espresso", false);
        }

        public static boolean isIpDialEnable() {
            return flag("contacts.customization.ipdial", false);
        }

        public static boolean isSense1_5_1() {
            return flag("contacts.customization.sense_1_5_1", false);
        }
    }

    /** Whether the build loads OpenSense plug-ins (extra tabs and lists of other programs). */
    public static class OpenSense {
        public static boolean isOpenSenseEnabled() {
            return flag("contacts.opensense", false);
        }
    }

    /** The social networks the build ships with. */
    public static class SocialNetwork {
        public static boolean isSocialNetworkEnabled() {
            return flag("contacts.socialnetwork", true);
        }

        public static boolean isFacebookEnabled() {
            return isSocialNetworkEnabled() && flag("contacts.socialnetwork.facebook", true);
        }

        public static boolean isFlickrEnabled() {
            return isSocialNetworkEnabled() && flag("contacts.socialnetwork.flickr", true);
        }
    }
}
