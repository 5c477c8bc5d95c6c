/*
 * Lets the user pick which contact accounts appear in the contact list, then saves that choice to
 * shared preferences and to the contacts provider. onCreate starts two queries through
 * QueryHandler. The settings query builds the list: a fixed "only with phone number" row comes
 * first, then one row per account type, with a dependent sub-row placed right after the Google
 * row. It also records each account's starting visibility in shared maps, while the groups query
 * notes which account types own groups. onResume requests per-account contact counts, which
 * updateViewOptionCounts appends to the labels using the adapter and count map the settings query
 * built. Row clicks update each row's check state and the final-visibility map; Save writes
 * preferences and turns every final value that differs from its initial one into a batch of
 * provider updates, applied by UpdateDBTask before the activity finishes.
 */
package com.android.htccontacts.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.Sources;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.WeakAsyncTask;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.android.htccontacts.widget.SimpleHtcListItemSeparable;
import com.htc.util.contacts.BuildUtils;
import com.htc.widget.HtcListView;
import com.htc.widget.Title1;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The list rows, the visibility maps and the static flags below are kept in step by
 * onQueryComplete, the click handlers and confirmUpdate; row 0 is always the phone-number filter,
 * which is why several loops start at position 1.
 */
public class DisplayViewContactsOptionActivity extends BaseListActivity {
    /**
     * Mutable state of one list row; the click handlers change mChecked and mEnabled in place and
     * then ask the adapter to redraw.
     */
    protected static final class ViewContactListItemInfo {
        public ViewContactListItemInfo(String itemName, String itemCount, String accountType, int ischecked,
                boolean isEnabled) {
            mItemNameView = itemName;
            mItemCount = itemCount;
            mChecked = ischecked;
            mEnabled = isEnabled;
            mAccountType = accountType;
        }

        /**
         * Key into the visibility and count maps; besides real account types it can hold the
         * filter row's or the sub-option's own type string.
         */
        public String mAccountType;
        /**
         * 1 means checked; any other value is treated as unchecked by the adapter,
         * getCheckedNumber and confirmUpdate.
         */
        public int mChecked;
        /**
         * A disabled row is drawn unchecked whatever mChecked holds, and getCheckedNumber does not
         * count it.
         */
        public boolean mEnabled;
        /**
         * Suffix appended after the name, such as " (12)"; it starts empty and is filled in by
         * updateViewOptionCounts.
         */
        public String mItemCount;
        public String mItemNameView;
    }

    /**
     * Draws each ViewContactListItemInfo into the given layout, which must contain a
     * ViewOptionName text view and a selectedIcon check box.
     */
    protected class ViewContactsOptionListItemAdapter extends ArrayAdapter<ViewContactListItemInfo> {
        private LayoutInflater mInflater;
        protected int mLayoutRes;

        public ViewContactsOptionListItemAdapter(Context context, int layoutRes) {
            super(context, layoutRes);
            mLayoutRes = layoutRes;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View parent_view;
            if (convertView == null) {
                parent_view = mInflater.inflate(mLayoutRes, parent, false);
            } else {
                parent_view = convertView;
            }
            // The tag's separate id puts the phone-number filter row in its own group and every
            // other row in "Option". Because a recycled view can change groups, an existing tag is
            // re-pointed here instead of being kept.
            if (parent_view.getTag() == null) {
                if (getItem(position).mItemNameView.equals(getResources().getText(R.string.show_filter_phones)
                        .toString())) {
                    parent_view.setTag(new SimpleHtcListItemSeparable(getResources()
                            .getText(R.string.show_filter_phones).toString()));
                } else {
                    parent_view.setTag(new SimpleHtcListItemSeparable("Option"));
                }
            } else {
                SimpleHtcListItemSeparable tag = (SimpleHtcListItemSeparable) parent_view.getTag();
                if (getItem(position).mItemNameView.equals(getResources().getText(R.string.show_filter_phones)
                        .toString())) {
                    tag.setSeparateID(getResources().getText(R.string.show_filter_phones).toString());
                } else {
                    tag.setSeparateID("Option");
                }
            }
            // The label is the name followed by the count suffix, e.g. "Phone" plus " (12)" gives
            // "Phone (12)".
            TextView GetTextView = (TextView) parent_view.findViewById(R.id.ViewOptionName);
            GetTextView.setText(getItem(position).mItemNameView);
            GetTextView.append(getItem(position).mItemCount);
            // The Google sub-option row is centred; every other label is only centred vertically.
            GetTextView.setGravity(GetTextView
                    .getText()
                    .toString()
                    .contains(getResources().getText(R.string.DisplayViewContactsSubOptionGoogle).toString()) ? Gravity.CENTER
                    : Gravity.CENTER_VERTICAL);
            if (getItem(position).mEnabled) {
                GetTextView.setEnabled(true);
            } else {
                GetTextView.setEnabled(false);
                // Clearing the pressed state stops a disabled row from keeping a touch highlight.
                GetTextView.setPressed(false);
            }
            CheckBox GetCheckBox = (CheckBox) parent_view.findViewById(R.id.selectedIcon);
            // Shown as checked only when the row is both checked and enabled, so a disabled Google
            // sub-row looks unchecked while its stored mChecked is left untouched.
            GetCheckBox.setChecked(getItem(position).mChecked == 1 && getItem(position).mEnabled);
            if (getItem(position).mEnabled) {
                GetCheckBox.setEnabled(true);
            } else {
                GetCheckBox.setEnabled(false);
                GetCheckBox.setPressed(false);
            }
            if (getItem(position).mEnabled) {
                parent_view.setEnabled(true);
            } else {
                parent_view.setEnabled(false);
                parent_view.setPressed(false);
            }
            return parent_view;
        }
    }

    /**
     * Applies the batch that updateToDB builds, on a background thread, behind a progress dialog.
     * It holds the activity through WeakAsyncTask's target.
     */
    private static class UpdateDBTask extends
            WeakAsyncTask<ArrayList<ContentProviderOperation>, Void, Integer, DisplayViewContactsOptionActivity> {
        /**
         * Weak reference only; the strong reference to the dialog is kept in the activity's
         * mManagedDialog list.
         */
        WeakReference<Dialog> progressDialogRef = null;

        public UpdateDBTask(DisplayViewContactsOptionActivity target) {
            super(target);
        }

        @Override
        protected Integer doInBackground(DisplayViewContactsOptionActivity target,
                ArrayList<ContentProviderOperation>... mOperations_list) {
            // Only the first list passed to execute is used; updateToDB passes exactly one.
            ArrayList<ContentProviderOperation> mOperations = mOperations_list[0];
            // The whole list goes to the provider in one applyBatch call under the contacts
            // authority.
            try {
                // Apply all changes together once we've built the
                // "final" set
                // of actions
                target.resolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
            } catch (RemoteException e) {
                // A provider or operation failure is rethrown unchecked, so the task does not
                // return normally after a failed batch.
                throw new IllegalStateException("Problem update visible group ", e);

            } catch (OperationApplicationException e) {
                throw new IllegalStateException("Problem update visible group ", e);

            } finally {
                // The list is emptied whether or not the batch succeeded; it is the same instance
                // that updateToDB created for this run.
                mOperations.clear();
            }
            // The result is always null; onPostExecute does not read it.
            return null;

        }

        @Override
        protected void onPreExecute(DisplayViewContactsOptionActivity target) {
            super.onPreExecute(target);
            // Shows a dialog from obtainProgressDialog, which also registers it in mManagedDialog
            // so onDestroy can dismiss it. This is separate from the DIALOG_PROGRESS dialog that
            // confirmUpdate shows.
            progressDialogRef = target.obtainProgressDialog(target.getText(R.string.msg_progress_dialog_msg));
            Dialog progressDialog = progressDialogRef.get();
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(DisplayViewContactsOptionActivity target, Integer result) {
            super.onPostExecute(target, result);
            // If the activity is still alive, closing is posted with a 300 ms delay to mUIHandler,
            // which dismisses DIALOG_PROGRESS, sets the result and finishes.
            if (!target.isFinishing()) {
                target.mUIHandler.sendEmptyMessageDelayed(MSG_FINISH_VIEW_SETTING, 300);
            }
        }
    }

    /**
     * Shared-preference keys and their defaults. Google rows start visible unless the stored
     * preference says otherwise; the phone-number filter and the Google sub-option start off.
     */
    public interface Prefs {
        public final static String DISPLAY_ONLY_PHONE_NUMBER = "Only contacts with phone number";
        public final static String DISPLAY_ONLY_GOOGLE = "Google";
        public final static String DISPLAY_ONLY_GOOGLE_ADD_CONTACT = "Google ADD Contact";
        public final static boolean DISPLAY_ONLY_PHONE_NUMBER_DEFAULT = false;
        public final static boolean DISPLAY_ONLY_GOOGLE_DEFAULT = true;
        public final static boolean DISPLAY_ONLY_GOOGLE_ADD_CONTACT_DEFAULT = false;
    }

    /**
     * Receives the three query results on the main thread and tells them apart by token.
     */
    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
            case QUERY_SETTINGS_TOKEN: {
                // Each settings result builds a fresh adapter, so a repeated query replaces the
                // rows instead of adding to them.
                mAdapter = new ViewContactsOptionListItemAdapter(mAppContext,
                        R.layout.display_view_contacts_option_list_item);

                // The current flag and the initial flag both start from the stored preference;
                // setResultExtra later reports a change only if Save stored a different value.
                isOnlyPhone = mPrefs.getBoolean(Prefs.DISPLAY_ONLY_PHONE_NUMBER,
                        Prefs.DISPLAY_ONLY_PHONE_NUMBER_DEFAULT) ? 1 : 0;
                initIsOnlyPhone = isOnlyPhone;
                // Row 0 is the phone-number filter. Its type is never passed to insertOptionParam,
                // so it is never written to the provider, only to preferences.
                mAdapter.add(new ViewContactListItemInfo(getResources().getText(R.string.show_filter_phones)
                        .toString(), "", ONLY_CONTACTS_WITH_PHONE_NUMBER_ACCOUNT_TYPE, mPrefs.getBoolean(
                        Prefs.DISPLAY_ONLY_PHONE_NUMBER, Prefs.DISPLAY_ONLY_PHONE_NUMBER_DEFAULT) ? 1 : 0, true));

                Sources sources = Sources.getInstance(mAppContext);

                // Column 0 is the account type and column 1 is used as the account's initial 0/1
                // visibility; a null or empty cursor leaves only the filter row.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        CharSequence displayName = "";

                        do {
                            String accountType = cursor.getString(0);

                            // Rows with a null account type add no list row and are not registered
                            // in any map.
                            if (accountType != null) {
                                displayName = null;
                                // The label comes from the account source's summary when one is
                                // found; each branch below falls back to its own string when it is
                                // not.
                                final ContactsSource source = sources.getInflatedSource(accountType,
                                        ContactsSource.LEVEL_SUMMARY);

                                if (source != null) {
                                    displayName = source.getDisplayLabel(mAppContext);
                                }

                                if (accountType.equals(PHONE_ACCOUNT_TYPE)) {
                                    if (displayName == null) {
                                        displayName = getResources().getText(R.string.DisplayViewContactsOptionPhone);
                                    }

                                    insertOptionParam(cursor.getString(0), cursor.getInt(1));
                                    mAdapter.add(new ViewContactListItemInfo(displayName.toString(), "", accountType,
                                            cursor.getInt(1), true));
                                } else if (accountType.equals(GOOGLE_ACCOUNT_TYPE)) {
                                    if (displayName == null) {
                                        displayName = getResources().getText(R.string.DisplayViewContactsOptionGoogle);
                                    }

                                    // The Google row's check state and initial visibility come
                                    // from the DISPLAY_ONLY_GOOGLE preference, not from cursor
                                    // column 1.
                                    GoogleVisibleFlag = mPrefs.getBoolean(Prefs.DISPLAY_ONLY_GOOGLE,
                                            Prefs.DISPLAY_ONLY_GOOGLE_DEFAULT) ? 1 : 0;
                                    insertOptionParam(cursor.getString(0), GoogleVisibleFlag);
                                    mAdapter.add(new ViewContactListItemInfo(displayName.toString(), "", accountType,
                                            GoogleVisibleFlag, true));
                                    GoogleAddContactVisibleFlag = mPrefs.getBoolean(Prefs.DISPLAY_ONLY_GOOGLE_ADD_CONTACT,
                                            Prefs.DISPLAY_ONLY_GOOGLE_ADD_CONTACT_DEFAULT) ? 1 : 0;
                                    // The sub-option is registered under its own key with the
                                    // Google row's column 1 value as its initial visibility, while
                                    // its row's check state comes from the
                                    // DISPLAY_ONLY_GOOGLE_ADD_CONTACT preference.
                                    insertOptionParam(GMAIL_ADD_ACCOUNT_TYPE, cursor.getInt(1));
                                    // The sub-row goes directly after the Google row, since
                                    // updateGoogleOption and updateViewOptionChecked reach it at
                                    // position + 1. It is enabled only while the Google row is
                                    // checked.
                                    mAdapter.add(new ViewContactListItemInfo(getResources()
                                            .getText(R.string.DisplayViewContactsSubOptionGoogle).toString(), "",
                                            GMAIL_ADD_ACCOUNT_TYPE, GoogleAddContactVisibleFlag,
                                            GoogleVisibleFlag == 1));

                                } else if (accountType.equals(EXCHANGE_ACCOUNT_TYPE)
                                        || cursor.getString(0).equals(EXCHANGE_AOSP_ACCOUNT_TYPE)) {
                                    // Both Exchange account types share this branch and the same
                                    // fallback label, but each keeps its own map entry under its
                                    // own type string.
                                    if (displayName == null) {
                                        displayName = getResources().getText(R.string.DisplayViewContactsOptionExchange);
                                    }

                                    insertOptionParam(cursor.getString(0), cursor.getInt(1));
                                    mAdapter.add(new ViewContactListItemInfo(displayName.toString(), "", accountType,
                                            cursor.getInt(1), true));
                                } else if (accountType.equals(SIM_ACCOUNT_TYPE)) {
                                    // On CDMA builds SIM rows are skipped entirely, so the SIM
                                    // type is never registered and updateToDB never sees it.
                                    if (!BuildUtils.isCdma()) {
                                        // The SIM label always comes from this string, even when
                                        // the source provides a label.
                                        displayName = getResources().getText(R.string.contact_type_sim);

                                        insertOptionParam(cursor.getString(0), cursor.getInt(1));

                                        // A SIM row is still listed when the SIM is not ready, but
                                        // it is disabled, so it is drawn unchecked and
                                        // getCheckedNumber does not count it.
                                        if (isSIMReady) {
                                            mAdapter.add(new ViewContactListItemInfo(displayName.toString(), "",
                                                    accountType, cursor.getInt(1), true));
                                        } else {
                                            mAdapter.add(new ViewContactListItemInfo(displayName.toString(), "",
                                                    accountType, cursor.getInt(1), false));
                                        }
                                    }
                                } else if (accountType.equals(FACEBOOK_ACCOUNT_TYPE)) {
                                    if (displayName == null) {
                                        displayName = getResources().getText(R.string.DisplayViewContactsOptionFACEBOOK);
                                    }

                                    insertOptionParam(cursor.getString(0), cursor.getInt(1));
                                    mAdapter.add(new ViewContactListItemInfo(displayName.toString(), "", accountType,
                                            cursor.getInt(1), true));
                                } else if (accountType.equals(MYPHONEBOOK_ACCOUNT_TYPE)) {
                                    if (displayName == null) {
                                        displayName = getResources().getText(R.string.DisplayViewContactsOptionFACEBOOK);
                                    }

                                    insertOptionParam(cursor.getString(0), cursor.getInt(1));
                                    mAdapter.add(new ViewContactListItemInfo(displayName.toString(), "", accountType,
                                            cursor.getInt(1), true));
                                } else {
                                    // Unknown account types without a source label show the raw
                                    // account type string.
                                    if (displayName == null) {
                                        displayName = cursor.getString(0);
                                    }

                                    insertOptionParam(cursor.getString(0), cursor.getInt(1));
                                    mAdapter.add(new ViewContactListItemInfo(displayName.toString(), "", accountType,
                                            cursor.getInt(1), true));
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                }
                // The Save button state can only be computed after the adapter is attached,
                // because getCheckedNumber reads the list's count.
                setListAdapter(mAdapter);
                setSaveButtonStatus();
                break;
            }
            case QUERY_GROUPS_TOKEN: {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Only the keys matter: updateToDB checks whether an account type has
                            // groups before adding a groups update. The value 0 is never read.
                            mViewOptionInGroupList.put(cursor.getString(0), 0);
                        } while (cursor.moveToNext());
                    }
                }
                break;
            }
            case QUERY_CONTACT_COUNT_TOKEN: {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Counts are kept only for types already registered by
                            // insertOptionParam; other account types in the result are ignored. A
                            // count of 5 becomes " (5)".
                            if (mViewOptionCountMap.containsKey(cursor.getString(0))) {
                                mViewOptionCountMap.remove(cursor.getString(0));
                                String mCount = " (" + cursor.getInt(1) + ")";
                                mViewOptionCountMap.put(cursor.getString(0), mCount);
                            }
                        } while (cursor.moveToNext());
                    }
                }
                // Labels are refreshed once, after the whole count result has been read.
                updateViewOptionCounts();

                break;
            }
            }
            // Every result cursor is closed here, whatever its token was.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Pseudo account type for the phone-number filter row; it exists only in the adapter and the
     * final-visibility map.
     */
    protected static final String ONLY_CONTACTS_WITH_PHONE_NUMBER_ACCOUNT_TYPE = "com.htc.only.phone.number";

    protected static final String PHONE_ACCOUNT_TYPE = "com.htc.android.pcsc";
    protected static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * Pseudo account type for the Google sub-option row; it keys the maps but never appears in a
     * provider selection.
     */
    protected static final String GMAIL_ADD_ACCOUNT_TYPE = "com.htc.google.gmail.add";
    protected static final String FACEBOOK_ACCOUNT_TYPE = "com.htc.socialnetwork.facebook";
    protected static final String MYPHONEBOOK_ACCOUNT_TYPE = "com.htc.android.myphonebook";
    protected static final String EXCHANGE_ACCOUNT_TYPE = "com.android.exchange";
    protected static final String EXCHANGE_AOSP_ACCOUNT_TYPE = "com.htc.android.mail.eas";
    protected static final String SIM_ACCOUNT_TYPE = "com.anddroid.contacts.sim";

    /**
     * Fixed selections for the settings table. The Exchange selection matches both Exchange
     * account types at once.
     */
    protected static final String SETTINGS_SELECTION_PHONE = "account_type = 'com.htc.android.pcsc'";
    protected static final String SETTINGS_SELECTION_GOOGLE = "account_type = 'com.google'";
    protected static final String SETTINGS_SELECTION_FACEBOOK = "account_type = 'com.htc.socialnetwork.facebook'";
    protected static final String SETTINGS_SELECTION_EXCHANGE = "account_type = 'com.android.exchange' OR account_type = 'com.htc.android.mail.eas'";
    protected static final String SETTINGS_SELECTION_SIM = "account_type = 'com.anddroid.contacts.sim'";

    /**
     * The same selections, used against the groups table.
     */
    protected static final String GROUPS_SELECTION_PHONE = "account_type = 'com.htc.android.pcsc'";
    protected static final String GROUPS_SELECTION_GOOGLE = "account_type = 'com.google'";
    protected static final String GROUPS_SELECTION_FACEBOOK = "account_type = 'com.htc.socialnetwork.facebook'";
    protected static final String GROUPS_SELECTION_EXCHANGE = "account_type = 'com.android.exchange' OR account_type = 'com.htc.android.mail.eas'";
    protected static final String GROUPS_SELECTION_SIM = "account_type = 'com.anddroid.contacts.sim'";

    /**
     * Static, so these flags are shared by every instance of the activity. The init* values are
     * captured when the settings query completes, and the others reflect the user's current
     * choice.
     */
    protected static int initIsOnlyPhone = 1;
    protected static int initGoogleVisibleFlag = 1;
    protected static int initGoogleAddContactVisibleFlag = 0;
    protected static int isOnlyPhone = 1;
    protected static int GoogleVisibleFlag = 1;
    protected static int GoogleAddContactVisibleFlag = 0;

    protected static boolean isPhoneExist = true;
    protected static boolean isSIMExist = false;
    protected static boolean isGoogleExist = false;
    protected static boolean isExchangeExist = false;
    protected static boolean isFacebookExist = false;
    protected static boolean isSIMReady = false;

    /**
     * Tokens passed to startQuery that let onQueryComplete tell the results apart.
     */
    protected static final int QUERY_CONTACT_COUNT_TOKEN = 1100;
    protected static final int QUERY_SETTINGS_TOKEN = 1200;
    protected static final int UPDATE_VISIBLE_TOKEN = 1300;
    protected static final int QUERY_GROUPS_TOKEN = 1400;
    protected static int UPDATE_FINISHED_TOKEN = 0;

    /**
     * Message mUIHandler acts on after a successful batch update.
     */
    static final int MSG_FINISH_VIEW_SETTING = 9999;

    protected static int GOOGLE_SETTINGS_VISIBLE = 1;

    protected String PhoneCount = "";
    protected String GoogleCount = "";
    protected String GoogleAutoAddCount = "";
    protected String ExchangeCount = "";
    protected String FacebookCount = "";
    protected String SIMCount = "";

    protected Button mSaveButton;
    protected Button mCancelButton;
    protected ArrayAdapter<ViewContactListItemInfo> mAdapter;
    protected HtcListView mListView;
    protected Title1 mTitleView;
    protected QueryHandler mQueryHandler;
    protected ContentResolver resolver;
    /**
     * Account type to count suffix. Each registered type starts as "" until the count query fills
     * it.
     */
    protected HashMap<String, String> mViewOptionCountMap;
    /**
     * Visibility captured when the settings query completes; updateToDB compares it with the final
     * map.
     */
    protected HashMap<String, Integer> mViewOptionInitVisibleMap;
    /**
     * Visibility as edited by the user; it starts equal to the initial map and is changed through
     * updateVisibleMap.
     */
    protected HashMap<String, Integer> mViewOptionFinalVisibleMap;
    /**
     * Account types in the order they were registered, one entry per insertOptionParam call;
     * updateToDB walks this list.
     */
    protected ArrayList<String> mViewOptionType;
    /**
     * Account types that own at least one group, filled by the groups query.
     */
    protected HashMap<String, Integer> mViewOptionInGroupList;

    /**
     * Id of the managed progress dialog that confirmUpdate shows and that the close paths dismiss.
     */
    static final int DIALOG_PROGRESS = 8888;

    private SharedPreferences mPrefs;
    /**
     * Dialogs created by obtainProgressDialog, held strongly so onDestroy can dismiss any still
     * showing.
     */
    private ArrayList<Dialog> mManagedDialog = new ArrayList<Dialog>();
    private static final String TAG = "DisplayViewContactsOptionActivity";
    /**
     * Finishing step after the batch task: dismiss the progress dialog, set the result intent,
     * then close the activity.
     */
    Handler mUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FINISH_VIEW_SETTING) {
                dismissDialog(DIALOG_PROGRESS);
                setResultExtra();
                finish();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The maps must exist before setAdapter starts the queries, because onQueryComplete fills
     * them; findViews must run before setListeners and before the title is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_view_contacts_option_list);

        mViewOptionCountMap = new HashMap<String, String>();
        mViewOptionInitVisibleMap = new HashMap<String, Integer>();
        mViewOptionFinalVisibleMap = new HashMap<String, Integer>();
        mViewOptionType = new ArrayList<String>();
        mViewOptionInGroupList = new HashMap<String, Integer>();

        // SIM readiness is read once here; it decides whether SIM rows are enabled and whether SIM
        // changes are saved.
        isSIMReady = ContactsUtils.isSimReady(this);
        resolver = getContentResolver();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        findViews();
        setListeners();

        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mTitleView.setTitle1(R.string.DisplayViewContactsOptionLable);
        mQueryHandler = new QueryHandler(this);
        setAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Counts are queried again on every resume, so labels reflect the provider each time the
        // screen comes back.
        Uri queryUri = Uri.parse("content://com.android.contacts/rawcontact/counts");
        mQueryHandler.startQuery(QUERY_CONTACT_COUNT_TOKEN, null, queryUri, null, null, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any tracked dialog still on screen before the activity is torn down.
        for (Dialog dialog : mManagedDialog) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        super.onDestroy();
    }

    protected void findViews() {
        mListView = getListView();
        // Save is the layout's first button and Cancel its second.
        mTitleView = (Title1) findViewById(com.htc.R.id.title_1);
        HtcButtonFrameLayout ButtonLayout = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
        mSaveButton = (Button) ButtonLayout.getButton1View();
        mCancelButton = (Button) ButtonLayout.getButton2View();

    }

    protected void setListeners() {
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmUpdate();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes without calling setResult, so no result intent is set.
                finish();
            }
        });
    }

    /**
     * Counts rows that are checked and enabled, starting at position 1 to skip the filter row. For
     * example, rows [filter, Phone checked, Google unchecked, sub-option checked but disabled]
     * give 1.
     */
    protected int getCheckedNumber() {
        int mCount = 0;
        for (int count = 1; count < mListView.getCount(); count++) {
            if (mAdapter.getItem(count).mChecked == 1 && mAdapter.getItem(count).mEnabled) {
                mCount++;
            }
        }
        return mCount;
    }

    protected void setSaveButtonStatus() {
        int count = getCheckedNumber();

        // Save is usable only while at least one account row is checked and enabled.
        mSaveButton.setEnabled(count > 0);
        mSaveButton.setFocusable(count > 0);
    }

    /**
     * Only the Google sub-row checks mEnabled before toggling; other rows, including the filter
     * row and a disabled SIM row, are toggled directly. After any click, the Save state is
     * recomputed.
     */
    @Override
    public void onListItemClick(HtcListView l, View v, int position, long id) {
        if (mAdapter != null) {
            if (mAdapter.getItem(position).mAccountType.equals(GMAIL_ADD_ACCOUNT_TYPE)) {
                updateGoogleSubOption(position);
            } else {
                updateViewOptionChecked(position, mAdapter.getItem(position).mChecked == 1 ? 0 : 1);
                if (mAdapter.getItem(position).mAccountType.equals(GOOGLE_ACCOUNT_TYPE)) {
                    updateGoogleOption(position);
                }
            }
            setSaveButtonStatus();
        }
    }

    /**
     * Enables or disables the sub-row after the Google row to match the Google row's new check
     * state.
     */
    public void updateGoogleOption(int position) {
        if (mAdapter != null) {
            mAdapter.getItem(position + 1).mEnabled = mAdapter.getItem(position).mChecked == 1;
        }
    }

    /**
     * A disabled sub-row ignores clicks, so it cannot be changed while Google is unchecked.
     */
    public void updateGoogleSubOption(int position) {
        if (mAdapter != null && mAdapter.getItem(position).mEnabled == true) {
            updateViewOptionChecked(position, mAdapter.getItem(position).mChecked == 1 ? 0 : 1);
        }
    }

    /**
     * Writes the three preferences first, then refreshes isOnlyPhone from the stored value for
     * setResultExtra. The dialog is shown before updateToDB, because updateToDB may dismiss it
     * straight away when nothing changed.
     */
    private void confirmUpdate() {
        if (mAdapter != null) {
            updatePrefs(Prefs.DISPLAY_ONLY_PHONE_NUMBER, mAdapter.getItem(0).mChecked == 1);
            for (String btGoogle : mViewOptionType) {
                if (btGoogle.equals(GOOGLE_ACCOUNT_TYPE)) {
                    // The Google preference is written only when a Google account was registered,
                    // using its final visibility from the map.
                    updatePrefs(Prefs.DISPLAY_ONLY_GOOGLE, mViewOptionFinalVisibleMap.get(GOOGLE_ACCOUNT_TYPE) == 1);
                    break;
                }
            }
            for (int count = 1; count < mListView.getCount(); count++) {
                if (mAdapter.getItem(count).mAccountType.equals(GMAIL_ADD_ACCOUNT_TYPE)) {
                    // Only the first sub-option row found is used for the preference.
                    updatePrefs(Prefs.DISPLAY_ONLY_GOOGLE_ADD_CONTACT, mAdapter.getItem(count).mChecked == 1);
                    break;
                }
            }

            isOnlyPhone = mPrefs.getBoolean(Prefs.DISPLAY_ONLY_PHONE_NUMBER, false) ? 1 : 0;

            showDialog(DIALOG_PROGRESS);
            updateToDB();
        }
    }

    /**
     * commit writes synchronously, so the stored value can be read back straight after, as
     * confirmUpdate does.
     */
    private void updatePrefs(String prefsName, boolean mBoolean) {
        SharedPreferences.Editor ed = mPrefs.edit();

        ed.putBoolean(prefsName, mBoolean);
        ed.commit();
    }

    /**
     * Walks the registered account types and adds an update only where final visibility differs
     * from initial. Settings rows get ungrouped_visible, and types with groups also get
     * group_visible. If nothing changed, the activity closes at once; otherwise UpdateDBTask
     * applies the batch.
     */
    private void updateToDB() {
        Uri updateSettingsUri = Uri.parse("content://com.android.contacts/settings");
        Uri updateGroupsUri = Uri.parse("content://com.android.contacts/groups");
        ContentValues values = new ContentValues();
        boolean noOptionChange = true;
        ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

        for (String viewOption : mViewOptionType) {

            if (viewOption.equals(PHONE_ACCOUNT_TYPE)) {
                // The phone account sets ungrouped_visible in settings and, when it owns groups,
                // group_visible in groups, both to the final value.
                if (mViewOptionFinalVisibleMap.get(PHONE_ACCOUNT_TYPE) != mViewOptionInitVisibleMap
                        .get(PHONE_ACCOUNT_TYPE)) {
                    noOptionChange = false;
                    values = new ContentValues();
                    values.put("ungrouped_visible", mViewOptionFinalVisibleMap.get(PHONE_ACCOUNT_TYPE));
                    ContentProviderOperation update = ContentProviderOperation
                            .newUpdate(updateSettingsUri).withSelection(SETTINGS_SELECTION_PHONE, null)
                            .withValues(values).build();
                    mOperations.add(update);

                    if (mViewOptionInGroupList.containsKey("com.htc.android.pcsc")) {

                        values = new ContentValues();
                        values.put("group_visible", mViewOptionFinalVisibleMap.get(PHONE_ACCOUNT_TYPE));

                        update = ContentProviderOperation.newUpdate(updateGroupsUri)
                                .withSelection(GROUPS_SELECTION_PHONE, null).withValues(values).build();
                        mOperations.add(update);
                    }

                }
            } else if (viewOption.equals(SIM_ACCOUNT_TYPE)) {
                // SIM changes are saved only when the SIM was ready at onCreate; otherwise the SIM
                // entry adds nothing.
                if (isSIMReady == true) {
                    if (mViewOptionFinalVisibleMap.get(SIM_ACCOUNT_TYPE) != mViewOptionInitVisibleMap
                            .get(SIM_ACCOUNT_TYPE)) {
                        noOptionChange = false;
                        values = new ContentValues();
                        values.put("ungrouped_visible", mViewOptionFinalVisibleMap.get(SIM_ACCOUNT_TYPE));
                        ContentProviderOperation update = ContentProviderOperation
                                .newUpdate(updateSettingsUri).withSelection(SETTINGS_SELECTION_SIM, null)
                                .withValues(values).build();
                        mOperations.add(update);
                    }
                }
            } else if (viewOption.equals(FACEBOOK_ACCOUNT_TYPE)) {
                if (mViewOptionFinalVisibleMap.get(FACEBOOK_ACCOUNT_TYPE) != mViewOptionInitVisibleMap
                        .get(FACEBOOK_ACCOUNT_TYPE)) {
                    noOptionChange = false;
                    values = new ContentValues();
                    values.put("ungrouped_visible", mViewOptionFinalVisibleMap.get(FACEBOOK_ACCOUNT_TYPE));
                    ContentProviderOperation update = ContentProviderOperation
                            .newUpdate(updateSettingsUri).withSelection(SETTINGS_SELECTION_FACEBOOK, null)
                            .withValues(values).build();
                    mOperations.add(update);
                }
            } else if (viewOption.equals(EXCHANGE_ACCOUNT_TYPE) || viewOption.equals(EXCHANGE_AOSP_ACCOUNT_TYPE)) {
                // The plain Exchange type is checked first; the other Exchange type is compared
                // only when the first shows no change. Either path uses the selection that matches
                // both Exchange types.
                if (mViewOptionFinalVisibleMap.get(EXCHANGE_ACCOUNT_TYPE) != mViewOptionInitVisibleMap
                        .get(EXCHANGE_ACCOUNT_TYPE)) {
                    noOptionChange = false;
                    values = new ContentValues();
                    values.put("ungrouped_visible", mViewOptionFinalVisibleMap.get(EXCHANGE_ACCOUNT_TYPE));
                    ContentProviderOperation update = ContentProviderOperation
                            .newUpdate(updateSettingsUri).withSelection(SETTINGS_SELECTION_EXCHANGE, null)
                            .withValues(values).build();
                    mOperations.add(update);
                    if (mViewOptionInGroupList.containsKey("com.android.exchange")) {
                        values = new ContentValues();
                        values.put("group_visible", mViewOptionFinalVisibleMap.get(EXCHANGE_ACCOUNT_TYPE));
                        update = ContentProviderOperation.newUpdate(updateGroupsUri)
                                .withSelection(GROUPS_SELECTION_EXCHANGE, null).withValues(values).build();
                        mOperations.add(update);
                    }

                } else if (mViewOptionFinalVisibleMap.get(EXCHANGE_AOSP_ACCOUNT_TYPE) != mViewOptionInitVisibleMap
                        .get(EXCHANGE_AOSP_ACCOUNT_TYPE)) {
                    noOptionChange = false;
                    values = new ContentValues();
                    values.put("ungrouped_visible", mViewOptionFinalVisibleMap.get(EXCHANGE_AOSP_ACCOUNT_TYPE));
                    ContentProviderOperation update = ContentProviderOperation
                            .newUpdate(updateSettingsUri).withSelection(SETTINGS_SELECTION_EXCHANGE, null)
                            .withValues(values).build();
                    mOperations.add(update);
                    if (mViewOptionInGroupList.containsKey("com.htc.android.mail.eas")) {
                        values = new ContentValues();
                        values.put("group_visible", mViewOptionFinalVisibleMap.get(EXCHANGE_AOSP_ACCOUNT_TYPE));
                        update = ContentProviderOperation.newUpdate(updateGroupsUri)
                                .withSelection(GROUPS_SELECTION_EXCHANGE, null).withValues(values).build();
                        mOperations.add(update);
                    }

                }
            } else if (viewOption.equals(GOOGLE_ACCOUNT_TYPE)) {
                // A Google update is needed when the Google row changed, or when Google ends
                // visible and the sub-option changed. Only the four cases below add operations;
                // other combinations add none, though noOptionChange is still cleared.
                if (mViewOptionInitVisibleMap.get(GOOGLE_ACCOUNT_TYPE) != mViewOptionFinalVisibleMap
                        .get(GOOGLE_ACCOUNT_TYPE)
                        || (mViewOptionFinalVisibleMap.get(GOOGLE_ACCOUNT_TYPE) == 1 && mViewOptionFinalVisibleMap
                                .get(GMAIL_ADD_ACCOUNT_TYPE) != mViewOptionInitVisibleMap.get(GMAIL_ADD_ACCOUNT_TYPE))) {
                    noOptionChange = false;
                    // Google and sub-option both went from 1 to 0: hide ungrouped Google contacts
                    // in settings and all Google groups.
                    if (mViewOptionFinalVisibleMap.get(GOOGLE_ACCOUNT_TYPE) == 0
                            && mViewOptionInitVisibleMap.get(GOOGLE_ACCOUNT_TYPE) == 1
                            && mViewOptionFinalVisibleMap.get(GMAIL_ADD_ACCOUNT_TYPE) == 0
                            && mViewOptionInitVisibleMap.get(GMAIL_ADD_ACCOUNT_TYPE) == 1) {

                        ContentValues size0 = new ContentValues();
                        size0.put("ungrouped_visible", 0);
                        ContentProviderOperation update = ContentProviderOperation
                                .newUpdate(updateSettingsUri).withSelection(SETTINGS_SELECTION_GOOGLE, null)
                                .withValues(size0).build();
                        mOperations.add(update);

                        ContentValues size1 = new ContentValues();
                        size1.put("group_visible", 0);
                        size1.put("account_type", GOOGLE_ACCOUNT_TYPE);
                        update = ContentProviderOperation.newUpdate(updateGroupsUri)
                                .withSelection(GROUPS_SELECTION_GOOGLE, null).withValues(size1).build();
                        mOperations.add(update);

                    } else if (mViewOptionFinalVisibleMap.get(GOOGLE_ACCOUNT_TYPE) == 1
                            && mViewOptionInitVisibleMap.get(GOOGLE_ACCOUNT_TYPE) == 0
                            && mViewOptionFinalVisibleMap.get(GMAIL_ADD_ACCOUNT_TYPE) == 1
                            && mViewOptionInitVisibleMap.get(GMAIL_ADD_ACCOUNT_TYPE) == 0) {
                        ContentValues size0 = new ContentValues();
                        size0.put("ungrouped_visible", 1);
                        ContentProviderOperation update = ContentProviderOperation
                                .newUpdate(updateSettingsUri).withSelection(SETTINGS_SELECTION_GOOGLE, null)
                                .withValues(size0).build();
                        mOperations.add(update);

                        ContentValues size1 = new ContentValues();
                        size1.put("group_visible", 1);
                        size1.put("account_type", GOOGLE_ACCOUNT_TYPE);
                        update = ContentProviderOperation.newUpdate(updateGroupsUri)
                                .withSelection(GROUPS_SELECTION_GOOGLE, null).withValues(size1).build();
                        mOperations.add(update);
                    } else if (mViewOptionFinalVisibleMap.get(GOOGLE_ACCOUNT_TYPE) != mViewOptionInitVisibleMap
                            .get(GOOGLE_ACCOUNT_TYPE)
                            && mViewOptionFinalVisibleMap.get(GMAIL_ADD_ACCOUNT_TYPE) == 0
                            && mViewOptionInitVisibleMap.get(GMAIL_ADD_ACCOUNT_TYPE) == 0) {
                        ContentValues size0 = new ContentValues();
                        size0.put("group_visible", mViewOptionFinalVisibleMap.get(GOOGLE_ACCOUNT_TYPE));
                        size0.put("account_type", GOOGLE_ACCOUNT_TYPE);
                        ContentProviderOperation update = ContentProviderOperation
                                .newUpdate(updateGroupsUri).withSelection(GROUPS_SELECTION_GOOGLE, null)
                                .withValues(size0).build();
                        mOperations.add(update);
                    } else if (mViewOptionFinalVisibleMap.get(GOOGLE_ACCOUNT_TYPE) == 1
                            && mViewOptionInitVisibleMap.get(GOOGLE_ACCOUNT_TYPE) == 1
                            && mViewOptionFinalVisibleMap.get(GMAIL_ADD_ACCOUNT_TYPE) != mViewOptionInitVisibleMap
                                    .get(GMAIL_ADD_ACCOUNT_TYPE)) {
                        ContentValues size0 = new ContentValues();
                        size0.put("ungrouped_visible", mViewOptionFinalVisibleMap.get(GMAIL_ADD_ACCOUNT_TYPE));
                        ContentProviderOperation update = ContentProviderOperation
                                .newUpdate(updateSettingsUri).withSelection(SETTINGS_SELECTION_GOOGLE, null)
                                .withValues(size0).build();
                        mOperations.add(update);
                    }
                }
            } else if (mViewOptionFinalVisibleMap.get(viewOption) != mViewOptionInitVisibleMap.get(viewOption)) {
                noOptionChange = false;
                values = new ContentValues();
                values.put("ungrouped_visible", mViewOptionFinalVisibleMap.get(viewOption));
                ContentProviderOperation update = ContentProviderOperation
                        .newUpdate(updateSettingsUri)
                        .withSelection("account_type = ?", new String[] { viewOption }).withValues(values).build();
                mOperations.add(update);
                if (mViewOptionInGroupList.containsKey(viewOption)) {
                    values = new ContentValues();
                    values.put("group_visible", mViewOptionFinalVisibleMap.get(viewOption));
                    update = ContentProviderOperation.newUpdate(updateGroupsUri)
                            .withSelection("account_type = ?", new String[] { viewOption }).withValues(values)
                            .build();
                    mOperations.add(update);

                }
            }
        }
        // No differences found: close straight away with the result, with no background work.
        if (noOptionChange == true) {
            dismissDialog(DIALOG_PROGRESS);
            setResultExtra();
            finish();
        } else {
            UpdateDBTask mTask = new UpdateDBTask(this);
            mTask.execute(mOperations);
        }
    }

    /**
     * Always RESULT_OK. The flag is true when the phone-number filter preference ended different
     * from its value at load; for example, 0 at load and 1 after Save gives true.
     */
    protected void setResultExtra() {
        Intent outIntent = new Intent();
        outIntent.putExtra("DISPLAY_VIEW_OPTION_FLAG", initIsOnlyPhone != isOnlyPhone);
        setResult(RESULT_OK, outIntent);
    }

    /**
     * Starts the settings query before the groups query; each result arrives separately in
     * onQueryComplete.
     */
    protected void setAdapter() {
        Uri querySettingUri = Uri.parse("content://com.android.contacts/settings/accounts");
        Uri queryGroupUri = Uri.parse("content://com.android.contacts/groups_visible/accounts");
        mQueryHandler.startQuery(QUERY_SETTINGS_TOKEN, null, querySettingUri, null, null, null, null);
        mQueryHandler.startQuery(QUERY_GROUPS_TOKEN, null, queryGroupUri, null, null, null, null);

    }

    /**
     * Stores the row's new state and records it in the final map. For the Google row the
     * sub-option's final value follows as well: 0 when Google is unchecked, otherwise the
     * sub-row's own check state, e.g. Google checked with sub-row 1 gives 1.
     */
    protected void updateViewOptionChecked(int position, int checked) {
        mAdapter.getItem(position).mChecked = checked;
        mAdapter.notifyDataSetChanged();
        updateVisibleMap(mAdapter.getItem(position).mAccountType, checked);

        if (mAdapter.getItem(position).mAccountType.equals(GOOGLE_ACCOUNT_TYPE)) {
            if (checked == 0) {
                updateVisibleMap(GMAIL_ADD_ACCOUNT_TYPE, 0);
            } else {
                updateVisibleMap(GMAIL_ADD_ACCOUNT_TYPE, mAdapter.getItem(position + 1).mChecked);
            }
        }

        mAdapter.notifyDataSetChanged();

    }

    /**
     * Skips row 0 and the Google sub-row. An empty count, meaning no count row arrived for that
     * type, shows as " (0)".
     */
    protected void updateViewOptionCounts() {
        for (int count = 1; count < mListView.getCount(); count++) {
            if (!mAdapter.getItem(count).mAccountType.equals(GMAIL_ADD_ACCOUNT_TYPE)) {
                mAdapter.getItem(count).mItemCount = mViewOptionCountMap.get(mAdapter.getItem(count).mAccountType)
                        .equals("") ? " (0)" : mViewOptionCountMap.get(mAdapter.getItem(count).mAccountType);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Also creates the key when absent, so toggling the filter row adds its pseudo type to the
     * final map, where updateToDB never reads it.
     */
    protected void updateVisibleMap(String accountType, int mVisible) {
        mViewOptionFinalVisibleMap.remove(accountType);
        mViewOptionFinalVisibleMap.put(accountType, mVisible);

    }

    /**
     * Registers a type for saving: initial and final visibility start equal, so it produces no
     * update until the user changes it, and its count starts empty.
     */
    protected void insertOptionParam(String accountType, int mVisible) {

        mViewOptionType.add(accountType);
        mViewOptionInitVisibleMap.put(accountType, mVisible);
        mViewOptionFinalVisibleMap.put(accountType, mVisible);
        mViewOptionCountMap.put(accountType, "");

    }

    /**
     * The managed progress dialog cannot be cancelled, so the user cannot leave it while the save
     * is in progress; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog mDialog = null;

        switch (id) {
        case DIALOG_PROGRESS:

            String displayStr = getString(R.string.msg_progress_dialog_msg);

            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(displayStr);
            progressDialog.setCancelable(false);
            mDialog = progressDialog;

            break;
        default:
            mDialog = super.onCreateDialog(id);
            break;
        }

        return mDialog;

    }

    /**
     * Keeps a strong reference in mManagedDialog for onDestroy and hands the caller only a weak
     * one. The dialog cannot be cancelled by the user.
     */
    private WeakReference<Dialog> obtainProgressDialog(CharSequence msg) {
        Dialog dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(msg);

        dialog.setCancelable(false);
        WeakReference<Dialog> dialogRef = new WeakReference<Dialog>(dialog);
        mManagedDialog.add(dialog);
        return dialogRef;
    }
}
