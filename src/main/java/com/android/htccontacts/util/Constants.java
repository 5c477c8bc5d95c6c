/*
 * Holds the shared constants of the contacts app: intent action and extra names, account type and
 * name strings, content URIs, URI schemes, photo size and JPEG quality, a length limit for SIM
 * numbers, and keys for completion notices. LinkUtils reads the account types to label accounts
 * and to pick out the social-network ones. It also reads the JPEG quality when it compresses
 * contact photos. The one method, isSocialNetworkEnabled, has no condition and returns true on
 * every call.
 */
package com.android.htccontacts.util;

import android.net.Uri;

import com.htc.util.contacts.PhotoUtils;

public class Constants {

    /**
     * MIME type string for an SMS address item, in the same vnd.android.cursor.item form that
     * contacts data rows use.
     */
    public static final String MIME_SMS_ADDRESS = "vnd.android.cursor.item/sms-address";

    /**
     * Action to view recent calls log. Should be listened in accordance to
     * Telecom Intent: com.android.phone.action.RECENT_CALLS.
     */
    public static final String ACTION_VIEW_RECENT_CALLS = "com.android.phone.action.RECENT_CALLS";

    /**
     * Action to remove give contact from contacts database.
     */
    public static final String ACTION_DELET_CONTACT = "com.android.htccontacts.ACTION_DELETE_CONTACT";

    /**
     * Custom intent action strings in the app's own package namespace; an intent matches them only
     * on the exact string.
     */
    public static final String ACTION_SEND_CONTACT = "com.android.htccontacts.ACTION_SEND_CONTACT";
    public static final String ACTION_GET_VCARD = "com.android.htccontacts.ACTION_GET_VCARD";

    public static final String ACTION_SELECT_DEFAULT_ACTION = "com.android.htccontacts.ACTION_SELECT_DEFAULT_ACTION";
    
    public static final String ACTION_GROUP_MEMBER_CANDIDATE = "com.android.htccontacts.ACTION_GROUP_CANDIDATE";
    public static final String ACTION_REMOVE_GROUP_MEMBER_CANDIDATE = "com.android.htccontacts.ACTION_REMOVE_GROUP_MEMBER_CANDIDATE";

    /**
     * Action to request given account's contact list.
     */
    public static final String ACTION_PICK_BY_ACCOUNT = "com.android.htccontacts.ACTION_PICK_BY_ACCOUNT";

    /**
     * Extra to specify external account type, such as ACCOUNT_TYPE_GOOGLE.
     */
    public static final String EXTRA_REQUEST_OPEN_ACCOUNT_TYPE = "requestAccountType";

    /**
     * Action to select contact to add to "favorites" group list.
     */
    public static final String ACTION_PICK_FAVORITE_CANDIDATE = "com.android.htccontacts.ACTION_PICK_FAVORITE_CANDIDATE";

    public static final String ACTION_PICK_MULTIPLE = "com.android.htccontacts.ACTION_PICK_MULTIPLE";

    /**
     * Unlike the actions around it, this one lies outside the app's own namespace and names an
     * external photo item picker action.
     */
    public static final String ACTION_PICK_PHOTO_ITEM = "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS";

    public static final String ACTION_PICK_SIM_CONTACTS = "com.android.htccontacts.ACTION_PICK_SIM_CONTACTS";

    /**
     * action for selecting members when edit/create joint contact
     */
    public static final String ACTION_PICK_JOINT_MEMBERS = "com.android.htccontacts.ACTION_PICK_JOINT_MEMBERS";
    public static final String ACTION_SAVE_DATA_TO_EXIST_CONTACT = "com.android.htccontacts.ACTION_SAVE_DATA_TO_EXIST_CONTACT";

    /**
     * Extra keys that carry the result of a pick: a selected id, a contact lookup URI, and whether
     * the picked contact is a SIM contact.
     */
    public static final String EXTRA_OUT_SELECTED_ID = "SELECTED_ID";
    public static final String EXTRA_OUT_SELECTED_CONTACT_LOOKUP_URI = "SELECTED_CONTACT_LOOKUP_URI";
    public static final String EXTRA_OUT_SELECTED_CONTACT_IS_SIM = "SELECT_CONTACT_IS_SIM";

    /**
     * Account type strings that LinkUtils.getAccoutType and isSNContacts compare with exact,
     * case-sensitive equals. Changing a value changes which label an account gets or whether it
     * counts as a social network.
     */
    public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    public static final String ACCOUNT_TYPE_EXCHANGE_HTC = "com.htc.android.mail.eas";
    public static final String EXCHANGE_HTC_AUTHORITY = "htceas";
    public static final String ACCOUNT_TYPE_FACEBOOK = "com.htc.socialnetwork.facebook";
    public static final String ACCOUNT_TYPE_PLURK = "com.htc.socialnetwork.plurk";
    public static final String ACCOUNT_TYPE_SIM = "com.anddroid.contacts.sim";

    /**
     * Name, type and source id that describe the device-only account.
     */
    public static final String ACCOUNT_NAME_MY_CONTACT = "HTC";
    public static final String ACCOUNT_TYPE_MY_CONTACT = "DeviceOnly";
    public static final String SOURCE_ID_MY_CONTACT = "HTC_01";
    public static final String ACCOUNT_NAME_MYPHONEBOOK = "myphonebook";
    public static final String ACCOUNT_TYPE_MYPHONEBOOK = "com.htc.android.myphonebook";
    public static final String ACCOUNT_NAME_FACEBOOK = "facebook";
    public static final String ACCOUNT_NAME_FLICKR = "flickr";
    public static final String ACCOUNT_NAME_NAB = "tmobile";

    public static final String ACCOUNT_TYPE_FLICKR = "com.htc.socialnetwork.flickr";

    public static final String ACCOUNT_TYPE_NAB = "com.tmobile.nab";
    public static final String ACCOUNT_TYPE_TWITTER = "com.htc.htctwitter";
    /**
     * LinkUtils.getAccoutType maps this type to the default contact label.
     */
    @SuppressWarnings("unused")
    public static final String ACCOUNT_TYPE_PC = "com.htc.android.pcsc";

    /**
     * Provider URIs, built once at class load with Uri.parse.
     */
    public static final Uri MAIL_CONTENT_URI = Uri.parse("content://mail/allmessages_with_account");

    // Urls for compatibility with the Messages application.
    public static final Uri MESSAGES_CONTENT_URI = Uri.parse("content://mms-sms/contact/messages");

    /**
     * Scheme names without the trailing colon. For example, Uri.fromParts with tel and 123 gives
     * tel:123.
     */
    public static final String SCHEME_TEL = "tel";
    public static final String SCHEME_SMSTO = "smsto";
    public static final String SCHEME_IMTO = "imto";
    public static final String SCHEME_MAILTO = "mailto";

    /**
     * Contact photo size in pixels: 300 by 300, or 90000 pixels.
     */
    public static final int CONTACT_PHOTO_WIDTH = 300;    
    public static final int CONTACT_PHOTO_HEIGHT = 300;
    /**
     * JPEG quality on the 0 to 100 scale of Bitmap.compress, taken from PhotoUtils; LinkUtils
     * passes it when it encodes photos.
     */
    public static final int COMPESS_QUALITY = PhotoUtils.JPEG_QUALITY;

    /**
     * Upper bound of 40 characters for a number stored on a SIM.
     */
    public static final int SIM_NUMBER_MAX_LENGTH = 40;

    // Notify mechanism
    public static final String ENTITY_QUERY_COMPLETED = "ENTITY_QUERY_COMPLETED";
    /**
     * Keys for completion notices; each key's value is the same text as its name.
     */
    public static final String CONTACT_INFO_COMPLETED = "CONTACT_INFO_COMPLETED";
    public static final String SUGGESTION_COMPLETED = "SUGGESTION_COMPLETED";
    
    /**
     * Always returns true, so any check on it leaves social-network features on.
     */
    public static final boolean isSocialNetworkEnabled(){
        return true;
    }
}
