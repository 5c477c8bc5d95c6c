package com.android.htccontacts.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.htccontacts.HtcContactInfoBase;
import com.android.htccontacts.R;
import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.Sources;
import com.android.internal.telephony.IIccPhoneBook;
import com.htc.app.HtcProgressDialog;
import com.htc.provider.IccContract;
import com.htc.util.contacts.SyncControl;
import com.htc.widget.HtcAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's shared helpers: intents to its own screens, the delete dialogs, favorite-change
 * broadcasts, Exchange sync control, where-strings, date strings, name order, photo masks and
 * device checks.
 */
public final class ContactsUtils {
    private static final String TAG = "ContactsUtils";

    private static final String PACKAGE = "com.android.htccontacts";
    private static final String CLASS_CONTACT_CARD = PACKAGE + ".ContactDetailTabActivity";
    private static final String CLASS_MY_CONTACT_CARD = PACKAGE + ".HtcViewMyContactCardActivity";
    private static final String CLASS_EDIT_CONTACT = PACKAGE + ".ui.EditContactActivity";
    private static final String CLASS_MULTI_PICKER = PACKAGE + ".ContactListPicker";
    private static final String CLASS_DISPLAY_OPTION = PACKAGE + ".ui.DisplayViewContactsOptionActivity";
    private static final String CLASS_CONTACT_LINK = PACKAGE + ".link.ContactLinkActivity";

    private static final String ACTION_PICK_MULTIPLE = "com.android.htccontacts.ACTION_PICK_MULTIPLE";
    private static final String ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";

    /**
     * Action of the favorite-change broadcast, spelled as its receivers (BrowseUpdateAndEventActivity
     * among them) listen for it.
     */
    static final String ACTION_FAVORITE_CHANGE = "anddroid.intent.action.FAVORITE_CHANGE";
    static final String EXTRA_CONTACT_ID = "contact_id";
    static final String EXTRA_GROUP_NAME = "group_name";
    static final String EXTRA_OLD_GROUP_NAME = "old_group_name";
    static final String EXTRA_DELETED_CONTACT_IDS = "deleted_contact_ids";
    static final String EXTRA_SIM_CONTACT = "sim_contact";
    static final String EXTRA_LINK_CHANGE = "link_change";

    private static final String ACCOUNT_TYPE_SIM = "com.anddroid.contacts.sim";
    private static final String ACCOUNT_TYPE_EXCHANGE = "com.htc.android.mail.eas";
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    /** Sync authority of the Exchange client. */
    private static final String EXCHANGE_AUTHORITY = "htceas";
    private static final String SYNC_CONTROL_EAS = "EAS";
    private static final String GROUP_STARRED_IN_ANDROID = "Starred in Android";

    /** Request code the card's tabs read the link result with. */
    private static final int REQUEST_LINK = 753;

    /** Elementary file of the SIM's abbreviated dialling numbers, and its record's fixed bytes. */
    private static final int EF_ADN = 0x6F3A;
    private static final int ADN_FOOTER_SIZE_BYTES = 14;

    /** Edge in pixels of a contact thumbnail. */
    private static final int THUMBNAIL_SIZE = 96;

    private static final Pattern DATE_WITH_YEAR = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(T.*)?");
    private static final Pattern DATE_WITHOUT_YEAR = Pattern.compile("--(\\d{1,2})-(\\d{1,2})");

    private ContactsUtils() {
    }

    /**
     * Told by the delete confirm dialog before the contact is deleted and after, with the number
     * of rows deleted.
     */
    public interface DeleteListener {
        void beforeDelete();

        void afterDelete(int deleteCount);
    }

    /**
     * A phone number whose equality follows the telephony comparison, so that "+1 555 0100" and
     * "5550100" count as one number in a set.
     */
    public static class PhoneNumber {
        private final String mNumber;
        private final String mKey;

        public PhoneNumber(String number) {
            mNumber = number;
            String stripped = PhoneNumberUtils.stripSeparators(number);
            if (stripped == null) {
                stripped = "";
            }
            // Numbers that compare equal share their last digits, so those make the hash.
            mKey = stripped.length() > 7 ? stripped.substring(stripped.length() - 7) : stripped;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PhoneNumber)) {
                return false;
            }
            return PhoneNumberUtils.compare(mNumber, ((PhoneNumber) o).mNumber);
        }

        @Override
        public int hashCode() {
            return mKey.hashCode();
        }

        @Override
        public String toString() {
            return mNumber;
        }
    }

    // ---------------------------------------------------------------- intents to the app's screens

    /** The contact card (the tabbed ContactDetailTabActivity) of a contact or lookup URI. */
    public static Intent getOpenContactDetailIntent(Uri contactUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
        intent.setClassName(PACKAGE, CLASS_CONTACT_CARD);
        return intent;
    }

    /** The card of a contact given by id, through its lookup URI when the provider knows it. */
    public static Intent getViewContactCardIntent(ContentResolver resolver, long contactId) {
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Uri lookupUri = Contacts.getLookupUri(resolver, uri);
        return getOpenContactDetailIntent(lookupUri != null ? lookupUri : uri);
    }

    public static Intent getAddContactIntent() {
        Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
        intent.setClassName(PACKAGE, CLASS_EDIT_CONTACT);
        return intent;
    }

    public static Intent getMyContactCardIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(PACKAGE, CLASS_MY_CONTACT_CARD);
        return intent;
    }

    /**
     * The multi-select picker in delete mode; it returns SELECTED_ID and SELECT_CONTACT_IS_SIM.
     */
    public static Intent getDeleteContactsIntent() {
        Intent intent = new Intent(ACTION_PICK_MULTIPLE, Contacts.CONTENT_URI);
        intent.setClassName(PACKAGE, CLASS_MULTI_PICKER);
        intent.putExtra("DELETE_CONTACT", true);
        return intent;
    }

    public static Intent getDisplayOptionIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, CLASS_DISPLAY_OPTION);
        return intent;
    }

    // ---------------------------------------------------------------- delete dialogs

    public static HtcAlertDialog.Builder getDeleteConfirmDialog(Context context,
            ContentResolver resolver, boolean isSim, Uri contactUri, DeleteListener listener) {
        return getDeleteConfirmDialog(context, resolver, isSim, contactUri, listener, null);
    }

    /**
     * Asks to delete the contact. On OK the listener hears beforeDelete, the contact (or, for a
     * SIM contact, its SIM phonebook record) is deleted, the listener hears afterDelete with the
     * count, and the activity showing the contact, if given, finishes.
     */
    public static HtcAlertDialog.Builder getDeleteConfirmDialog(final Context context,
            final ContentResolver resolver, final boolean isSim, final Uri contactUri,
            final DeleteListener listener, final Activity activityToFinish) {
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.beforeDelete();
                }
                int count = 0;
                if (contactUri != null) {
                    long contactId = ContentUris.parseId(contactUri);
                    Uri deleteUri = isSim
                            ? IccContract.getDeleteIccPhonebookUri((int) contactId, resolver)
                            : contactUri;
                    if (deleteUri != null) {
                        count = resolver.delete(deleteUri, null, null);
                    }
                    if (isSim) {
                        broadcastFavoriteSIMContactChangeIntent(context, contactId);
                    } else {
                        broadcastFavoriteChangeIntent(context, contactId);
                        triggerExchangeSyc(context);
                    }
                }
                if (listener != null) {
                    listener.afterDelete(count);
                }
                if (activityToFinish != null) {
                    activityToFinish.finish();
                }
            }
        };
        return new HtcAlertDialog.Builder(context)
                .setTitle(R.string.deleteConfirmation_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.deleteConfirmation)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, onOk);
    }

    /**
     * The progress dialog of a multiple delete, a bar of max steps that the back key does not
     * cancel.
     */
    public static HtcProgressDialog getDeleteDialog(Context context, String title, String message,
            int max) {
        HtcProgressDialog dialog = new HtcProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(max);
        dialog.setCancelable(false);
        return dialog;
    }

    // ---------------------------------------------------------------- event action dialog

    public static Dialog createEventActionDialog(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.event_dialog_layout, null);
        final HtcAlertDialog dialog = new HtcAlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .create();
        view.findViewById(R.id.ButtonCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Fills the event dialog for one event: the contact's name and the event's date, Call and
     * Send message when the contact has a number, and View contact when asked for.
     */
    public static void prepareEventActionDialog(final Context context, final Dialog dialog,
            final long contactId, final String lookupKey, long eventTime, boolean hasNumber,
            final boolean hasPhoto, boolean showOpenContact, final String displayName, String title) {
        dialog.setTitle(title);
        TextView name = (TextView) dialog.findViewById(R.id.Name);
        name.setText(TextUtils.isEmpty(displayName)
                ? context.getString(R.string.people_unnamed) : displayName);
        ((TextView) dialog.findViewById(R.id.EventDate)).setText(getDateString(context, eventTime));

        View call = showEventButton(dialog, R.id.Stub_Call, R.id.LayoutCall, hasNumber, R.string.call);
        if (call != null) {
            call.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    String[] number = queryDefaultNumber(context, contactId);
                    if (number != null) {
                        Intent intent = new Intent(ACTION_CALL_PRIVILEGED,
                                Uri.fromParts("tel", number[0], null));
                        if (hasPhoto) {
                            intent.putExtra("hasPhoto", true);
                        }
                        intent.putExtra("personId", String.valueOf(contactId));
                        intent.putExtra("name", displayName);
                        intent.putExtra("number", number[0]);
                        intent.putExtra("numberType", number[1]);
                        startActivity(context, intent);
                    }
                }
            });
        }
        View message = showEventButton(dialog, R.id.Stub_SendMessage, R.id.LayoutSendMessage,
                hasNumber, R.string.send_message);
        if (message != null) {
            message.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    String[] number = queryDefaultNumber(context, contactId);
                    if (number != null) {
                        initiateSms(context, number[0]);
                    }
                }
            });
        }
        View open = showEventButton(dialog, R.id.Stub_OpenContact, R.id.LayoutOpenContact,
                showOpenContact, R.string.menu_viewContact);
        if (open != null) {
            open.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    startActivity(context,
                            getOpenContactDetailIntent(Contacts.getLookupUri(contactId, lookupKey)));
                }
            });
        }
    }

    /**
     * Shows (inflating its stub the first time) or hides one button row of the event dialog;
     * returns the row's button when shown.
     */
    private static View showEventButton(Dialog dialog, int stubId, int layoutId, boolean show,
            int labelRes) {
        View layout = dialog.findViewById(layoutId);
        if (layout == null) {
            if (!show) {
                return null;
            }
            layout = ((ViewStub) dialog.findViewById(stubId)).inflate();
        }
        layout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            return null;
        }
        Button button = (Button) layout.findViewById(R.id.Button);
        button.setText(labelRes);
        return button;
    }

    /** Number and type of the contact's default phone, the super-primary one first. */
    private static String[] queryDefaultNumber(Context context, long contactId) {
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.NUMBER, Phone.TYPE }, Phone.CONTACT_ID + "=?",
                new String[] { String.valueOf(contactId) }, Phone.IS_SUPER_PRIMARY + " DESC");
        if (c == null) {
            return null;
        }
        try {
            if (c.moveToFirst()) {
                return new String[] { c.getString(0), c.getString(1) };
            }
            return null;
        } finally {
            c.close();
        }
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------- contact card title

    /**
     * Shows the contact's photo, name and the tab's label in the card's title (the vendor
     * title_5 bar of the tab's layout).
     */
    public static void updateContactCardTitle(Context context, HtcContactInfoBase info, String label) {
        if (!(context instanceof Activity) || info == null) {
            return;
        }
        Activity activity = (Activity) context;
        TextView nameView = (TextView) activity.findViewById(com.htc.R.id.title_5_txt_1x1);
        if (nameView != null) {
            String name = info.sDisplayName;
            if (TextUtils.isEmpty(name)) {
                name = info.fullName;
            }
            if (TextUtils.isEmpty(name)) {
                name = context.getString(R.string.people_unnamed);
            }
            nameView.setText(name);
        }
        TextView labelView = (TextView) activity.findViewById(com.htc.R.id.title_5_txt_1x2);
        if (labelView != null) {
            labelView.setText(label);
        }
        ImageView photoView = (ImageView) activity.findViewById(com.htc.R.id.title_5_img_1x1);
        if (photoView != null) {
            if (info.bmRawPhoto != null && !info.bmRawPhoto.isRecycled()) {
                setApplyMaskBitmapToImageView(context, photoView, info.bmRawPhoto);
            } else {
                setApplyMaskBitmapToImageView(context, photoView,
                        com.htc.R.drawable.common_icon_default_avatar);
            }
        }
    }

    /**
     * Sets the link button of the card's title: shown for a stored contact, with the number of
     * link suggestions; it opens the link screen, whose result (request 753) the tab reads.
     */
    public static void updateContactCardLink(final Context context, final HtcContactInfoBase info) {
        if (!(context instanceof Activity) || info == null) {
            return;
        }
        final Activity activity = (Activity) context;
        TextView button = (TextView) activity.findViewById(com.htc.R.id.title_5_btn_1x1);
        if (button == null) {
            return;
        }
        if (info.id <= 0) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(info.mSuggestCount > 0 ? String.valueOf(info.mSuggestCount) : "");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClassName(activity, CLASS_CONTACT_LINK);
                intent.putExtra("contact_id", info.id);
                intent.setData(info.getContactUri());
                activity.startActivityForResult(intent, REQUEST_LINK);
            }
        });
    }

    // ---------------------------------------------------------------- broadcasts

    public static void broadcastFavoriteChangeIntent(Context context, long contactId) {
        Intent intent = new Intent(ACTION_FAVORITE_CHANGE);
        intent.putExtra(EXTRA_CONTACT_ID, contactId);
        context.sendBroadcast(intent);
    }

    public static void broadcastFavoriteChangeIntent(Context context, String groupName) {
        Intent intent = new Intent(ACTION_FAVORITE_CHANGE);
        intent.putExtra(EXTRA_GROUP_NAME, groupName);
        context.sendBroadcast(intent);
    }

    /** A group renamed from oldGroupName, or removed when groupName is empty. */
    public static void broadcastFavoriteChangeIntent(Context context, String groupName,
            String oldGroupName) {
        Intent intent = new Intent(ACTION_FAVORITE_CHANGE);
        intent.putExtra(EXTRA_GROUP_NAME, groupName);
        intent.putExtra(EXTRA_OLD_GROUP_NAME, oldGroupName);
        context.sendBroadcast(intent);
    }

    public static void broadcastFavoriteChangeIntent(Context context, String groupName, long contactId) {
        Intent intent = new Intent(ACTION_FAVORITE_CHANGE);
        intent.putExtra(EXTRA_GROUP_NAME, groupName);
        intent.putExtra(EXTRA_CONTACT_ID, contactId);
        context.sendBroadcast(intent);
    }

    public static void broadcastFavoriteChangeIntentWithDeltedContactList(Context context,
            ArrayList<Integer> contactIds, boolean hasSimContact) {
        Intent intent = new Intent(ACTION_FAVORITE_CHANGE);
        intent.putIntegerArrayListExtra(EXTRA_DELETED_CONTACT_IDS, contactIds);
        intent.putExtra(EXTRA_SIM_CONTACT, hasSimContact);
        context.sendBroadcast(intent);
    }

    public static void broadcastFavoriteSIMContactChangeIntent(Context context, long contactId) {
        Intent intent = new Intent(ACTION_FAVORITE_CHANGE);
        intent.putExtra(EXTRA_CONTACT_ID, contactId);
        intent.putExtra(EXTRA_SIM_CONTACT, true);
        context.sendBroadcast(intent);
    }

    public static void broadcastFavoriteLinkChangeIntent(Context context) {
        Intent intent = new Intent(ACTION_FAVORITE_CHANGE);
        intent.putExtra(EXTRA_LINK_CHANGE, true);
        context.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------- Exchange sync

    /** Holds back the Exchange client's sync while a People screen is in front. */
    public static void pauseEASSync(Context context) {
        SyncControl.getSyncControl(SYNC_CONTROL_EAS).setCancel(EXCHANGE_AUTHORITY, true);
    }

    /** Lifts pauseEASSync and runs the syncs held back meanwhile. */
    public static void resumeEASSync(Context context) {
        SyncControl control = SyncControl.getSyncControl(SYNC_CONTROL_EAS);
        control.removeAutoCancel();
        control.startPendingSync();
    }

    /** Asks every Exchange account to upload the contacts changed here. */
    public static void triggerExchangeSyc(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE_EXCHANGE);
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        for (Account account : accounts) {
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
        }
    }

    public static boolean checkExchangeReady(Context context) {
        return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE_EXCHANGE).length > 0;
    }

    // ---------------------------------------------------------------- messages, mail, support

    public static void initiateSms(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        try {
            startActivity(context, intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no messaging app for " + intent, e);
        }
    }

    /** A mail to the address, given plain or already as a mailto: URI. */
    public static Intent getIntentSendEmail(String address) {
        Uri uri;
        if (address != null && address.startsWith("mailto:")) {
            uri = Uri.parse(address);
        } else {
            uri = Uri.fromParts("mailto", address, null);
        }
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    public static boolean isSupport(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** Whether the messaging app's compose screen, which group messages go to, is installed. */
    public static boolean isSupportComposeMessage(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
        return isSupport(context, intent);
    }

    public static boolean isSupportSendEmail(Context context) {
        return isSupport(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
    }

    /**
     * The label of the activity that handles the intent, under "labelRes", and its class under
     * "className"; null when no activity handles it.
     */
    public static Bundle obtainActivityTitleRes(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        CharSequence label = info.loadLabel(pm);
        if (label != null) {
            bundle.putString("labelRes", label.toString());
        }
        bundle.putString("className", info.activityInfo.name);
        return bundle;
    }

    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void handleSQLiteFullException(Activity activity, SQLiteFullException e) {
        Log.e(TAG, "database full", e);
        Toast.makeText(activity, R.string.contactSavedErrorToast, Toast.LENGTH_LONG).show();
    }

    // ---------------------------------------------------------------- where-strings

    /** column = 'value', the value quoted for SQL; IS NULL for a null value. */
    public static String getEqualWhereString(String column, String value) {
        if (value == null) {
            return column + " IS NULL";
        }
        return column + " = " + DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * The rows whose column has a word starting with the filter, ignoring case; a filter that
     * starts with a Chinese character matches anywhere, as such names have no spaces. Null for an
     * empty filter.
     */
    public static String getFilterWhereStirng(String column, String filter) {
        if (TextUtils.isEmpty(filter)) {
            return null;
        }
        String escaped = filter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        StringBuilder where = new StringBuilder();
        where.append('(');
        appendLike(where, column, escaped + "%");
        where.append(" OR ");
        appendLike(where, column, "% " + escaped + "%");
        if (isIdeograph(filter.codePointAt(0))) {
            where.append(" OR ");
            appendLike(where, column, "%" + escaped + "%");
        }
        where.append(')');
        return where.toString();
    }

    private static void appendLike(StringBuilder where, String column, String pattern) {
        where.append(column).append(" LIKE ").append(DatabaseUtils.sqlEscapeString(pattern))
                .append(" ESCAPE '\\'");
    }

    private static boolean isIdeograph(int codePoint) {
        return Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN;
    }

    /**
     * Marks the first place where the key starts a word of the text (a Chinese character starts
     * a word of its own), ignoring case; null when the key starts no word.
     */
    public static SpannableString generateMarkedCharSequence(String text, String key,
            BackgroundColorSpan background, ForegroundColorSpan foreground) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(key)) {
            return null;
        }
        final int keyLength = key.length();
        for (int i = 0; i + keyLength <= text.length(); i++) {
            boolean wordStart = i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1))
                    || isIdeograph(text.codePointAt(i));
            if (wordStart && text.regionMatches(true, i, key, 0, keyLength)) {
                SpannableString marked = new SpannableString(text);
                marked.setSpan(background, i, i + keyLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                marked.setSpan(foreground, i, i + keyLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return marked;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- dates

    /** The date with its weekday, e.g. "Mon, May 12, 1980". */
    public static String getDateString(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** The date without weekday, e.g. "May 12, 1980". */
    public static String getDateStringWithoutWeekday(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** The date in full words, e.g. "Monday, May 12, 1980". */
    public static String getDateCompleteString(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    /**
     * "Today" or "Yesterday" for those days; other days as the date, in the system's date
     * format, or formatted with the DateUtils flags when flags are given.
     */
    public static String getRelativeDayStringUsingSystemFormat(Context context, long time, long now,
            int flags) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        if (isSameDay(day, today)) {
            return context.getString(R.string.Today);
        }
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, today)) {
            return context.getString(R.string.yesterday);
        }
        if (flags != 0) {
            return DateUtils.formatDateTime(context, time, flags);
        }
        return DateFormat.getDateFormat(context).format(day.getTime());
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Reads an event date as the provider stores it: "yyyy-MM-dd" (optionally followed by a
     * time) or "--MM-dd" without year, which falls in the current year. The day is local midnight;
     * null when the text is no such date.
     */
    public static Calendar parseDate(String date) {
        if (date == null) {
            return null;
        }
        date = date.trim();
        int year;
        int month;
        int day;
        Matcher m = DATE_WITH_YEAR.matcher(date);
        if (m.matches()) {
            year = Integer.parseInt(m.group(1));
            month = Integer.parseInt(m.group(2));
            day = Integer.parseInt(m.group(3));
        } else {
            m = DATE_WITHOUT_YEAR.matcher(date);
            if (!m.matches()) {
                return null;
            }
            year = Calendar.getInstance().get(Calendar.YEAR);
            month = Integer.parseInt(m.group(1));
            day = Integer.parseInt(m.group(2));
        }
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setLenient(false);
        cal.set(year, month - 1, day);
        try {
            cal.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return null;
        }
        return cal;
    }

    // ---------------------------------------------------------------- names

    /**
     * Joins the given and family names in the asked order: with a space, but without one for
     * Chinese and Korean names. Empty parts are left out.
     */
    public static String conjectFirstLastName(String givenName, String familyName,
            boolean givenNameFirst) {
        int style = NameUtil.getAdjustedFullNameStyle(
                NameUtil.guessFullNameStyle(givenName, familyName, null));
        String separator = (style == NameUtil.FullNameStyle.CHINESE
                || style == NameUtil.FullNameStyle.CJK
                || style == NameUtil.FullNameStyle.KOREAN) ? "" : " ";
        String first = givenNameFirst ? givenName : familyName;
        String second = givenNameFirst ? familyName : givenName;
        if (TextUtils.isEmpty(first)) {
            return TextUtils.isEmpty(second) ? "" : second;
        }
        if (TextUtils.isEmpty(second)) {
            return first;
        }
        return first + separator + second;
    }

    /** Whether names are written family name first in the locale (Chinese, Japanese, Korean). */
    public static boolean isFamilyNamePersonaltNameOrder(Locale locale) {
        String language = locale.getLanguage();
        return "zh".equals(language) || "ja".equals(language) || "ko".equals(language);
    }

    public static boolean isContainChineseWord(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (isIdeograph(codePoint)) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    /** Lists are ordered by the phonetic sort key in Chinese, Japanese and Korean. */
    public static boolean isEnableOrderBySortKey() {
        String language = Locale.getDefault().getLanguage();
        return "zh".equals(language) || "ja".equals(language) || "ko".equals(language);
    }

    /**
     * Lists are sectioned by the sort key's first letter in Chinese and Japanese, where it
     * differs from the name's first character.
     */
    public static boolean isEnableGroupBySortKey() {
        String language = Locale.getDefault().getLanguage();
        return "zh".equals(language) || "ja".equals(language);
    }

    /** Exchange names have given and family name edited apart. */
    public static boolean isMultipleEditableNameSource(ContactsSource source) {
        return source != null && ACCOUNT_TYPE_EXCHANGE.equals(source.accountType);
    }

    public static boolean isEditableContact(Context context, String accountType) {
        ContactsSource source = Sources.getInstance(context).getInflatedSource(accountType,
                ContactsSource.LEVEL_SUMMARY);
        return source == null || !source.readOnly;
    }

    // ---------------------------------------------------------------- data of a contact

    /** The label of a phone or email type as the account's source names it. */
    public static String getDisplayTypeLabel(Context context, String accountType, String mimeType,
            int type, String label) {
        ContactsSource.DataKind kind = Sources.getInstance(context).getKindOrFallback(accountType,
                mimeType, context, ContactsSource.LEVEL_CONSTRAINTS);
        if (kind == null || kind.typeList == null) {
            return null;
        }
        for (ContactsSource.EditType editType : kind.typeList) {
            if (editType.rawValue == type) {
                if (editType.customColumn != null && !TextUtils.isEmpty(label)) {
                    return label;
                }
                return editType.labelRes > 0 ? context.getString(editType.labelRes) : null;
            }
        }
        return null;
    }

    /** The kind's action header for the row, lower-cased when asked. */
    public static String buildActionString(Context context, ContactsSource.DataKind kind,
            ContentValues values, boolean lowerCase) {
        if (kind.actionHeader == null) {
            return null;
        }
        CharSequence header = kind.actionHeader.inflateUsing(context, values);
        if (header == null) {
            return null;
        }
        return lowerCase ? header.toString().toLowerCase() : header.toString();
    }

    public static String buildDataString(Context context, ContactsSource.DataKind kind,
            ContentValues values) {
        if (kind.actionBody == null) {
            return null;
        }
        CharSequence body = kind.actionBody.inflateUsing(context, values);
        return body == null ? null : body.toString();
    }

    public static ArrayList<Entity> readEntities(EntityIterator iterator) {
        ArrayList<Entity> entities = new ArrayList<Entity>();
        if (iterator != null) {
            while (iterator.hasNext()) {
                entities.add(iterator.next());
            }
        }
        return entities;
    }

    /** "?,?,?": one bound argument for each of count values, as "IN (...)" takes them. */
    public static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /** The ids as bound arguments, in their order. */
    public static String[] idArgs(ArrayList<Long> ids) {
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        return args;
    }

    /** The group rows of the ids, all their columns; null when the provider gives no cursor. */
    public static ArrayList<ContentValues> getGroupDataByIdList(ContentResolver resolver,
            ArrayList<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<ContentValues>();
        }
        String where = Groups._ID + " IN (" + placeholders(ids.size()) + ")";
        Cursor c = resolver.query(Groups.CONTENT_URI, null, where, idArgs(ids), null);
        if (c == null) {
            return null;
        }
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        try {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                rows.add(values);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /**
     * Makes sure the Google account has the "Starred in Android" group that the favorites sync
     * into.
     */
    public static void getOrCreateStarredInAndroidGroupIfNeed(ContentResolver resolver,
            String accountName) {
        String[] args = new String[] { accountName, ACCOUNT_TYPE_GOOGLE, GROUP_STARRED_IN_ANDROID };
        Cursor c = resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID },
                Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=? AND " + Groups.TITLE
                        + "=? AND " + Groups.DELETED + "=0", args, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return;
                }
            } finally {
                c.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(Groups.ACCOUNT_NAME, accountName);
        values.put(Groups.ACCOUNT_TYPE, ACCOUNT_TYPE_GOOGLE);
        values.put(Groups.TITLE, GROUP_STARRED_IN_ANDROID);
        values.put(Groups.GROUP_VISIBLE, 1);
        resolver.insert(Groups.CONTENT_URI, values);
    }

    // ---------------------------------------------------------------- SIM

    public static boolean isSimReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** Characters a SIM entry's name may hold, from the SIM's ADN record size; -1 if unknown. */
    public static int getSIMMaxAlphaTagLength() {
        try {
            IIccPhoneBook phoneBook = IIccPhoneBook.Stub.asInterface(
                    ServiceManager.getService("simphonebook"));
            if (phoneBook != null) {
                int[] size = phoneBook.getAdnRecordsSize(EF_ADN);
                if (size != null && size.length == 3) {
                    return Math.max(size[0] - ADN_FOOTER_SIZE_BYTES, 0);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getSIMMaxAlphaTagLength", e);
        }
        return -1;
    }

    /**
     * Cuts the text to what a SIM name holds: maxLength characters, or (maxLength - 1) / 2 when
     * a character outside ASCII makes the SIM store it as UCS-2.
     */
    public static void trimSIMCharEditable(Editable text, int maxLength) {
        int limit = maxLength;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0x7F) {
                limit = (maxLength - 1) / 2;
                break;
            }
        }
        if (limit >= 0 && text.length() > limit) {
            text.delete(limit, text.length());
        }
    }

    /** Caps what can be typed into the view at length characters, keeping its other filters. */
    public static void restrainTextViewLength(TextView view, int length) {
        ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
        for (InputFilter filter : view.getFilters()) {
            if (!(filter instanceof InputFilter.LengthFilter)) {
                filters.add(filter);
            }
        }
        filters.add(new InputFilter.LengthFilter(length));
        view.setFilters(filters.toArray(new InputFilter[filters.size()]));
    }

    // ---------------------------------------------------------------- device

    /** Whether the phone is a China build (the IP dial prefixes are offered there). */
    public static boolean isChina() {
        String region = SystemProperties.get("ro.product.locale.region");
        if (TextUtils.isEmpty(region)) {
            String locale = SystemProperties.get("ro.product.locale");
            int dash = locale.indexOf('-');
            region = dash >= 0 ? locale.substring(dash + 1) : "";
        }
        return "CN".equalsIgnoreCase(region);
    }

    public static boolean isHardwareKeypadSupport() {
        return Resources.getSystem().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    // ---------------------------------------------------------------- bitmaps

    /**
     * The largest centred square of the bitmap, scaled to size x size; always a new bitmap, so
     * the caller may recycle the source.
     */
    public static Bitmap getCenterCropBitmap(Bitmap source, int size) {
        if (source == null || size <= 0) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int edge = Math.min(width, height);
        int left = (width - edge) / 2;
        int top = (height - edge) / 2;
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, new Rect(left, top, left + edge, top + edge),
                new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    public static Bitmap getCenterCropThumbnailBitmap(Bitmap source) {
        return getCenterCropBitmap(source, THUMBNAIL_SIZE);
    }

    /**
     * The bitmap cut to the shape of the mask drawable (its opaque part); a new bitmap.
     */
    public static Bitmap getApplyMaskBitmap(Resources res, Bitmap source, int maskResId) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Drawable mask = res.getDrawable(maskResId);
        mask.setBounds(0, 0, width, height);
        mask.draw(canvas);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, null, new Rect(0, 0, width, height), paint);
        return result;
    }

    /** Shows the photo in the view cut to the contact photo mask. */
    public static void setApplyMaskBitmapToImageView(Context context, ImageView view, Bitmap photo) {
        if (view == null || photo == null) {
            return;
        }
        view.setImageBitmap(getApplyMaskBitmap(context.getResources(), photo,
                com.htc.R.drawable.people_detail_photo_mask));
    }

    /** Shows the drawable (a default avatar or group icon) cut to the contact photo mask. */
    public static void setApplyMaskBitmapToImageView(Context context, ImageView view, int drawableId) {
        if (view == null) {
            return;
        }
        Bitmap bitmap = drawableToBitmap(context, view, drawableId);
        view.setImageBitmap(getApplyMaskBitmap(context.getResources(), bitmap,
                com.htc.R.drawable.people_detail_photo_mask));
        bitmap.recycle();
    }

    /** A photo offered for selection: cropped to a square thumbnail, then masked. */
    public static void setApplyMaskBitmapToImageViewForSelectionPhoto(Context context,
            ImageView view, Bitmap photo) {
        if (view == null || photo == null) {
            return;
        }
        Bitmap square = getCenterCropThumbnailBitmap(photo);
        view.setImageBitmap(getApplyMaskBitmap(context.getResources(), square,
                com.htc.R.drawable.people_detail_photo_mask));
        square.recycle();
    }

    public static void setApplyMaskBitmapToImageViewForSelectionPhoto(Context context,
            ImageView view, int drawableId) {
        if (view == null) {
            return;
        }
        Bitmap bitmap = drawableToBitmap(context, view, drawableId);
        setApplyMaskBitmapToImageViewForSelectionPhoto(context, view, bitmap);
        bitmap.recycle();
    }

    /** The drawable drawn at the view's size, or its own size, or a thumbnail's. */
    private static Bitmap drawableToBitmap(Context context, ImageView view, int drawableId) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        int width = view.getWidth() > 0 ? view.getWidth() : drawable.getIntrinsicWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            width = THUMBNAIL_SIZE;
            height = THUMBNAIL_SIZE;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
