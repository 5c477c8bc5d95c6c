/*
 * Maps a small set of icon selector constants to drawable resource IDs and keeps each resolved ID
 * in a static field. getCustomizeResourceId switches on the selector and hands off to one getter
 * per icon. Each getter fills its field on the first call, while the field is zero or negative,
 * and returns the stored value after that. clearAllResourceCache puts all six fields back to -1,
 * so the next getter call reads the resource constant again. The first four icons come from the
 * imported R class and the two small link icons from the application's own R class.
 */
package com.android.htccontacts.customize;

import android.content.Context;

import com.htc.R;

public class CustomizeResource {
    /**
     * Selector values accepted by getCustomizeResourceId, numbered 1 through 6, with one getter
     * per value.
     */
    public final static int CHECKBOX_DELETION_ICON              = 1;
    public final static int BUTTON_DROPDWON_ICON                = 2;
    public final static int CONTACT_LINKED_BUTTON_ICON          = 3;
    public final static int CONTACT_UNLINKED_BUTTON_ICON        = 4;
    public final static int CONTACT_LINK_BUTTON_ICON_SMALL      = 5;
    public final static int CONTACT_UNLINK_BUTTON_ICON_SMALL    = 6;

    /**
     * -1 marks an ID not yet resolved; the getters treat any value of zero or below as unset and
     * resolve it again.
     */
    private static int HtcDeletionCheckBoxResId = -1;
    private static int HtcDropdwonButtonResId = -1;
    private static int HtcContactLinkedButtonResId = -1;
    private static int HtcContactUnlinkedButtonResId = -1;
    private static int HtcContactLinkedButtonSmallResId = -1;
    private static int HtcContactUnlinkedButtonSmallResId = -1;

    public static int getCustomizeResourceId(Context context, int buttonIconId) {
        // A selector outside 1 to 6, such as 0 or 7, matches no case and the method returns this
        // -1.
        int resourceId = -1;

        switch(buttonIconId) {
            case CHECKBOX_DELETION_ICON: {
                resourceId = getDeletionCheckBoxResoureceId(context);
                break;
            }
            case BUTTON_DROPDWON_ICON: {
                resourceId = getDrapdownButtonResoureceId(context);
                break;
            }
            case CONTACT_LINKED_BUTTON_ICON: {
                resourceId = getContactLinkedButtonResourceId(context);
                break;
            }
            case CONTACT_UNLINKED_BUTTON_ICON: {
                resourceId = getContactUnlinkedButtonResourceId(context);
                break;
            }
            case CONTACT_LINK_BUTTON_ICON_SMALL: {
                resourceId = getContactLinkedButtonSmallResourceId(context);
                break;
            }
            case CONTACT_UNLINK_BUTTON_ICON_SMALL: {
                resourceId = getContactUnlinkedButtonSmallResourceId(context);
                break;
            }
        }
        return resourceId;
    }

    /**
     * After this call each field is -1, so every getter reassigns its field on its next call.
     */
    public static void clearAllResourceCache() {
        HtcDeletionCheckBoxResId = -1;
        HtcDropdwonButtonResId = -1;
        HtcContactLinkedButtonResId = -1;
        HtcContactUnlinkedButtonResId = -1;
        HtcContactLinkedButtonSmallResId = -1;
        HtcContactUnlinkedButtonSmallResId = -1;
    }

    /**
     * Example: the first call sees -1, stores R.drawable.common_delete and returns it; a later
     * call finds a positive value and returns it without reassigning.
     */
    public static int getDeletionCheckBoxResoureceId(Context context) {
        if(HtcDeletionCheckBoxResId <= 0) {
            HtcDeletionCheckBoxResId = R.drawable.common_delete;
        }
        return HtcDeletionCheckBoxResId;
    }

    public static int getDrapdownButtonResoureceId(Context context) {
        if(HtcDropdwonButtonResId <= 0) {
            HtcDropdwonButtonResId = R.drawable.common_pulldown;
        }
        return HtcDropdwonButtonResId;
    }

    public static int getContactLinkedButtonResourceId(Context context) {
        if(HtcContactLinkedButtonResId <= 0) {
            HtcContactLinkedButtonResId = R.drawable.common_btn_linked;
        }
        return HtcContactLinkedButtonResId;
    }

    public static int getContactUnlinkedButtonResourceId(Context context) {
        if(HtcContactUnlinkedButtonResId <= 0) {
            HtcContactUnlinkedButtonResId = R.drawable.common_btn_unlinked;
        }
        return HtcContactUnlinkedButtonResId;
    }

    public static int getContactLinkedButtonSmallResourceId(Context context) {
        if(HtcContactLinkedButtonSmallResId <= 0) {
            // This ID is taken from the application package's R class, not the imported one used
            // by the four getters above.
            HtcContactLinkedButtonSmallResId = com.android.htccontacts.R.drawable.common_small_linked;
        }
        return HtcContactLinkedButtonSmallResId;
    }

    public static int getContactUnlinkedButtonSmallResourceId(Context context) {
        if(HtcContactUnlinkedButtonSmallResId <= 0) {
            HtcContactUnlinkedButtonSmallResId = com.android.htccontacts.R.drawable.common_small_unlinked;
        }
        return HtcContactUnlinkedButtonSmallResId;
    }

}
