/*
 * Lists the activities installed to handle ACTION_MAIN with the online-directory category, each
 * with a label and an icon. Each onResume cancels any load still running and starts a new
 * OnlineDirectoryLoadingTask. Its background step checks for an Exchange-type account and builds a
 * label-sorted set of items. Its onPostExecute then copies that set into the shared
 * OnlineDirectoryAdapter on the UI thread. That adapter also supplies a fixed company-directory
 * view, and the whole list is wrapped once in an insert-list adapter. A click at position 0
 * launches one of two fixed components; a click on a plugin row launches that plugin's stored
 * intent.
 */
package com.android.htccontacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.widget.TabObserver;
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.HtcListView;
import com.htc.widget.InsertNewListAdapter;
import com.htc.widget.InsertNewListAdapterInterface;
import com.htc.widget.Title1;

import java.util.List;
import java.util.TreeSet;

public class BrowseOnlineDirectoriesActivity extends BaseListActivity implements TabObserver {
    private static final String TAG = "BrowseOnlineDirectoriesActivity";

    /**
     * Stays null until the first onPostExecute creates it. Later passes use that null check to
     * decide between installing an adapter and only notifying the existing one.
     */
    protected InsertNewListAdapter mInsertListAdapter;
    /**
     * Created lazily by the first task's constructor and reused by every later task.
     * Notify-on-change is turned off, so the clear and add calls in onPostExecute do not each
     * refresh the list.
     */
    protected OnlineDirectoryAdapter mOnlineDirectoryAdapter;
    /**
     * Used for plugins whose activity and application both lack an icon, and for the
     * company-directory view.
     */
    protected Drawable mDefaultCompanyDrawable;

    private OnlineDirectoryLoadingTask mOnlineDirectoryLoadingTask;
    /**
     * Starts empty and is rewritten by checkExchangeReady, which runs on the task's background
     * thread.
     */
    private String mExchangeAccountName = "";
    /**
     * Copied from the task's result in onPostExecute. It picks which component a click at position
     * 0 launches.
     */
    private boolean mIsExchange;

    private boolean isDirty = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.common_browse_list);
        // The layout may lack the title view, so the title is only set when the view is found.
        Title1 title1 = (Title1)findViewById(com.htc.R.id.title_1);
        if (title1 != null)
            title1.setTitle1(R.string.browse_title_online_directories);

        mDefaultCompanyDrawable = getResources().getDrawable(com.htc.R.drawable.common_icon_default_companydirectory);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancels a load that is still running, so two tasks do not both fill the shared adapter.
        // A cancelled AsyncTask does not run onPostExecute.
        if (null != mOnlineDirectoryLoadingTask && AsyncTask.Status.RUNNING == mOnlineDirectoryLoadingTask.getStatus())
            mOnlineDirectoryLoadingTask.cancel(true);

        // An AsyncTask instance can run only once, so every resume creates a new one. As a result,
        // plugins installed while the activity was away appear on return.
        mOnlineDirectoryLoadingTask = new OnlineDirectoryLoadingTask();
        mOnlineDirectoryLoadingTask.execute();
    }

    public void onTabControlPressed(int currentTabIndex, String currentTabTag) {
        if (currentTabTag.equals(ContactsTabActivity.TAB_TAG_ONLINE_DIRECTORY)) {
        }
    }

    public void onTabControlReleased(int currentTabIndex, String currentTabTag) {
        // Do nothing
    }

    public void onTabSwitched(int prevTabIndex, int nowTabIndex, java.lang.String prevTabTag, java.lang.String nowTabTag) {
        if ((prevTabIndex == nowTabIndex)
                && nowTabTag.equals(ContactsTabActivity.TAB_TAG_ONLINE_DIRECTORY)) {
        }
    }

    public void onListItemClick(HtcListView l, View v, int position, long id) {
        // Position 0 always starts an activity. With an Exchange account it opens the picker in
        // this package; without one it opens the other explicit component. The method then carries
        // on with the checks below for the same position.
        if(position == 0) {
            if(mIsExchange) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClassName("com.android.htccontacts", "com.android.htccontacts.HtcCompanyDirectoryPicker");
                startActivity(i);
            } else {
                Intent i=new Intent(Intent.ACTION_MAIN);
                i.setClassName("com.htc.android.mail", "com.htc.android.mail.easclient.EASClient");
                startActivity(i);
            }
        }


        // The item at a position is either a plugin entry, handled by launching its intent, or a
        // View, which is clicked if it is clickable.
        Object o = getListView().getItemAtPosition(position);

        if ((null != o) && o instanceof OnlineDirectoryItem) {
            OnlineDirectoryItem odi = (OnlineDirectoryItem)o;
            startActivity(odi.intent);
        }

        if (null == o)
            return;
        if (o instanceof View) {
            View oview = (View)o;
            if (oview.isClickable())
                oview.performClick();
        }
    }

    /**
     * Loads plugin entries off the UI thread. Each instance owns its own TreeSet, so a cancelled
     * run never shares its results with the next run.
     */
    private class OnlineDirectoryLoadingTask extends AsyncTask<Void, Void, Void> {
        private final PackageManager mPackageManager;
        private final Intent mFilterIntent;
        private TreeSet<OnlineDirectoryItem> onlineDirectoryItemList;
        private boolean mExchangeReady;

        /**
         * Runs on the thread that calls execute, which is the UI thread in onResume. This is where
         * the shared adapter is created the first time.
         */
        public OnlineDirectoryLoadingTask() {
            mPackageManager = getPackageManager();

            mFilterIntent = new Intent(Intent.ACTION_MAIN);
            mFilterIntent.addCategory("com.htc.intent.category.ONLINE_DIRECTORY");

            if (null == mOnlineDirectoryAdapter) {
                mOnlineDirectoryAdapter = new OnlineDirectoryAdapter(mAppContext,
                    com.htc.R.layout.htc_list_item_image_text,
                    com.htc.R.id.txt_1x1);

                mOnlineDirectoryAdapter.setNotifyOnChange(false);
            }

            onlineDirectoryItemList = new TreeSet<OnlineDirectoryItem>();
        }

        protected Void doInBackground(Void... params) {
            // Runs on the background thread; the result is handed to the click handler's field on
            // the UI thread in onPostExecute.
            mExchangeReady = checkExchangeReady();


            Log.i(TAG, "Looking for online directory plugins...");

            // The fallback label is looked up once per run, not once per plugin.
            final String kDEFAULT_ONLINE_DIRECTORY_NAME = getString(R.string.unnamed_online_directory);

            // The TreeSet is sorted by label, and plugins with the same label are ordered by their
            // component so each one is kept.
            onlineDirectoryItemList.clear();

            // Flags of 0 mean activities match on the action and category alone, without also
            // needing the default category.
            final List<ResolveInfo> resolveInfoList = mPackageManager.queryIntentActivities(mFilterIntent, 0);

            for (ResolveInfo rinfo : resolveInfoList) {
                OnlineDirectoryItem odi = new OnlineDirectoryItem();
                // Get a label
                odi.label = mPackageManager.getText(rinfo.activityInfo.packageName, rinfo.activityInfo.labelRes, rinfo.activityInfo.applicationInfo);

                // Label fallback order: the activity's label, then the application's label, then
                // the unnamed-directory string. This means an item never keeps the empty label set
                // by its constructor.
                if (TextUtils.isEmpty(odi.label)) {
                    odi.label = mPackageManager.getText(rinfo.activityInfo.packageName,
                            rinfo.activityInfo.applicationInfo.labelRes, rinfo.activityInfo.applicationInfo);

                    if (TextUtils.isEmpty(odi.label))
                        odi.label = kDEFAULT_ONLINE_DIRECTORY_NAME;
                }

                // Get an icon (use the one specified for the activity for priority)
                odi.icon = mPackageManager.getDrawable(rinfo.activityInfo.packageName, rinfo.activityInfo.icon, rinfo.activityInfo.applicationInfo);

                 // Fall back on the one specified for the application
                if (odi.icon == null)
                    odi.icon = mPackageManager.getDrawable(rinfo.activityInfo.packageName, rinfo.activityInfo.applicationInfo.icon, rinfo.activityInfo.applicationInfo);

                // Create an intent that launches the online directory
                odi.intent = new Intent(Intent.ACTION_MAIN);

                // Set the explicit component name
                odi.intent.setClassName(rinfo.activityInfo.packageName, rinfo.activityInfo.name);

                // NEW_TASK makes the plugin activity start in its own task.
                odi.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The component is always set just above, so the TreeSet drops a plugin only when
                // both its label and its flattened component equal those of an entry already in
                // the set.
                onlineDirectoryItemList.add(odi);
                Log.i(TAG, "Online directory plugin found ... " +
                        "<Name: " + rinfo.activityInfo.name + ", " +
                        "PackageName: " + rinfo.activityInfo.packageName + ", " +
                        "labelRes: " + rinfo.activityInfo.labelRes + ", " +
                        "icon: " + rinfo.activityInfo.icon + ">");
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so mIsExchange and the adapter are only changed from that
            // thread.
            mIsExchange = mExchangeReady;
            mOnlineDirectoryAdapter.clear();

            // A TreeSet iterates in ascending order, so rows keep the case-sensitive label order.
            // For example, "Zeta" comes before "alpha", because upper-case letters sort below
            // lower-case ones in String.compareTo.
            for (OnlineDirectoryItem odi : onlineDirectoryItemList)
                mOnlineDirectoryAdapter.add(odi);

            // The first pass installs the wrapped adapter, which makes the list read the data.
            // Later passes only call notifyDataSetChanged, because notify-on-change is off.
            if (null == mInsertListAdapter) {
                mInsertListAdapter = new OnlineInsertNewListAdapter(mOnlineDirectoryAdapter);
                setListAdapter(mInsertListAdapter);
            } else
                mOnlineDirectoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Class that holds information about a single online directory plug-in
     */
    private static final class OnlineDirectoryItem implements Comparable<OnlineDirectoryItem> {
        public CharSequence label;
        public Drawable icon;

        public Intent intent;

        public OnlineDirectoryItem() {
            label = "";
            icon = null;

            intent = null;
        }

        public String toString() { return label.toString(); }

        /**
         * Compares labels through toString, which is case-sensitive. A tie is broken by the
         * flattened component names, but only when both intents have components. For example, two
         * plugins both labelled "Directory" from packages a and b sort as "a/…" before "b/…".
         * Without both components, equal labels compare as 0.
         */
        public int compareTo(OnlineDirectoryItem t) {
            int c = label.toString().compareTo(t.toString());
            if (c == 0 && intent != null && t.intent != null
                    && intent.getComponent() != null && t.intent.getComponent() != null)
                c = intent.getComponent().flattenToString().compareTo(t.intent.getComponent().flattenToString());
            return c;
        }
    }

    /**
     * ArrayAdapter writes each item's toString, which is its label, into txt_1x1. This subclass
     * adds the icon and the fixed company-directory view.
     */
    protected class OnlineDirectoryAdapter extends ArrayAdapter<OnlineDirectoryItem> implements InsertNewListAdapterInterface {
        private LayoutInflater mLayoutInflater;

        public OnlineDirectoryAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            // Uses the enclosing activity's inflater to build the company-directory view.
            mLayoutInflater = getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or reuses the row and sets its text. Only the icon is set
            // here.
            View row = super.getView(position, convertView, parent);

            ImageView iv = (ImageView)row.findViewById(com.htc.R.id.img_1x1);
            Drawable icon = getItem(position).icon;

            // Rows from a layout without img_1x1 keep their text only, with no icon set.
            if (iv != null) {
                if (icon != null)
                    iv.setImageDrawable(icon);
                else
                    iv.setImageDrawable(mDefaultCompanyDrawable);
            }

            return row;
        }

        @Override
        public View getInsertView(View convertView, ViewGroup parent) {
            // The view is built only when none is passed in. A view passed in is returned as it
            // is, on the assumption that an earlier call already filled it in.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(com.htc.R.layout.htc_list_item_image_text, parent, false);

                ((TextView)convertView.findViewById(com.htc.R.id.txt_1x1)).setText(R.string.htc_company_directory);

                ImageView ivDirectoryIcon = (ImageView)convertView.findViewById(com.htc.R.id.img_1x1);
                ivDirectoryIcon.setImageDrawable(mDefaultCompanyDrawable);
                ivDirectoryIcon.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        @Override
        public boolean onInsertViewTouch(View v, MotionEvent event) {
            // Returning true marks the touch on this view as handled.
            return true;
        }

        @Override
        public void onInsertViewClick(View v) {
            // None
        }

        @Override
        public boolean onInsertViewLongClick(View v) {
            // Returning true marks the long click as handled, so nothing else responds to it.
            return true;
        }
    }

    private class OnlineInsertNewListAdapter extends InsertNewListAdapter {
        public OnlineInsertNewListAdapter(InsertNewListAdapterInterface adapter) {
            super(adapter);
        }

        @Override
        protected HtcListItemSeparable getInsertViewTag() {
            // No tag object is supplied for the company-directory view.
            return null;
        }
    }

    /**
     * Returns true when at least one account of the Exchange type exists, and records the first
     * account's name. With no such account it returns false. It is called from doInBackground, so
     * its field writes happen off the UI thread.
     */
    public boolean checkExchangeReady() {
        //Compare whether the exchange account has changed or not.
        AccountManager accountManager = AccountManager.get(mAppContext);
        Account[] accounts = accountManager.getAccountsByType("com.htc.android.mail.eas");
        boolean result = false;

        if (accounts.length >= 1) {
            // The stored name is replaced only when it differs by more than letter case. For
            // example, "USER@x" with "user@x" stored keeps "user@x".
            if (!accounts[0].name.equalsIgnoreCase(mExchangeAccountName)) {
                mExchangeAccountName = accounts[0].name;
            }
            result = true;
        } else {
            if(!mExchangeAccountName.equals(getString(R.string.htc_company_login))) {
                isDirty = true;
                result = false;
            }

        }

        return result;
    }
}
