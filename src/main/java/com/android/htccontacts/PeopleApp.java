/*
 * Application object that keeps a static reference to itself and, once the main looper first goes
 * idle after onCreate, starts an asynchronous query for the visible contacts so a list screen can
 * take a ready cursor. While this class holds the cursor, a content observer is attached; each
 * change schedules an idle-time requery on a background thread that shares the app's monitor with
 * getAllPeopleCursor and onTerminate. getAllPeopleCursor hands the cursor over once and clears the
 * field, and onTerminate closes a cursor that was never taken. The pre-inflation methods have
 * empty bodies or return null.
 */
package com.android.htccontacts;

import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.preference.PreferenceManager;
import android.provider.HtcContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.android.htccontacts.app.ContactsListActivity;

import java.lang.ref.WeakReference;

public class PeopleApp extends Application{
    private static final String TAG = "PeopleApp";
    private static final boolean DEBUG = true;

    private static final boolean ENALBE_PREINFLATE = false;

    private static final int TOKEN_QUERY_ALL_PEOPLE_CURSOR = 1;
    /**
     * Set in the constructor, so getInstance returns the most recently constructed application
     * object.
     */
    private static PeopleApp sMe;
    private boolean mIsTerminating;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    private QueryHandler mQueryHandler;
    private AllPeopleChangeObserver mAllPeopleChangeObserver;
    private Cursor mAllPeopleCursor;

    private PrepareHandler mHandler;
    private static final int MSG_PRE_INFLATE = 0x101;
    private View mPreInflatedTabLayoutView;
    private View mPreInflatedAllContactListView;
    private boolean isObtainingAllContactPreView;
    private boolean isObtainingTabPreView;
    private boolean preInflatedViewValid;

    private Configuration mCurrentConfiguration;

    public PeopleApp() {
        Log.v(TAG, "PeopleApp constructed: " + this.toString());
        sMe = this;
    }

    public static PeopleApp getInstance() {
        return sMe;
    }

    /**
     * Hands the preloaded cursor over at most once: the observer is removed so this class stops
     * requerying it, and later calls return null because the preload query runs only once. It is
     * synchronized on the same monitor as the requery thread, so a handoff cannot overlap a
     * requery.
     */
    public synchronized Cursor getAllPeopleCursor() {
        final Cursor cursor = mAllPeopleCursor;

        if(cursor != null) {
            if(DEBUG) Log.v(TAG, "Use preloaded all people cursor - " + cursor.getCount() + " contacts");
            cursor.unregisterContentObserver(mAllPeopleChangeObserver);
        }

        mAllPeopleCursor = null; // the caller takes over the preloaded cursor
        return cursor;
    }

    /**
     * An exception at any step is logged and the later steps are skipped; if it happens before the
     * idle handler is added, no preload takes place.
     */
    public void onCreate() {
        super.onCreate();
        mIsTerminating = false;
        try {
            mContext = createPackageContext("com.android.htccontacts", CONTEXT_INCLUDE_CODE);
            mLayoutInflater = LayoutInflater.from(mContext);
            // Runs once, after the main queue first has nothing to do, because queueIdle returns
            // false.
            Looper.myQueue().addIdleHandler(mQueryAllPeople);
            mHandler = new PrepareHandler(this);

            Resources resource = getResources();

            if(resource != null){
                mCurrentConfiguration = resource.getConfiguration();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    public synchronized void onTerminate() {
        // The flag is set first so that query results and idle handlers arriving afterwards do
        // nothing.
        mIsTerminating = true;
        super.onTerminate();
        if((mAllPeopleCursor != null) && !mAllPeopleCursor.isClosed()) {
            mAllPeopleCursor.close();
        }
        Log.v(TAG, "PeopleApp Terminated!");
    }

    public boolean isTerminating() {
        return mIsTerminating;
    }

    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            // Results that arrive after onTerminate are ignored.
            if(true == mIsTerminating) return;
            if(token == TOKEN_QUERY_ALL_PEOPLE_CURSOR) {
                if(c != null) {
                    mAllPeopleCursor = c;
                    mAllPeopleChangeObserver = new AllPeopleChangeObserver();
                    mAllPeopleCursor.registerContentObserver(mAllPeopleChangeObserver);

                    Log.i(TAG, "AllPeopleCursor preload completed - " + mAllPeopleCursor.getCount() + " contacts preloaded!");
                } else {
                    Log.e(TAG, "AllPeopleCursor preload failed, cursor is null");
                }
            }
        }
    }

    /**
     * The Handler is created on the thread that builds the observer, which is the thread
     * delivering onQueryComplete, so onChange runs there and adds its idle handler to that
     * thread's queue.
     */
    private class AllPeopleChangeObserver extends ContentObserver {
        public AllPeopleChangeObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onAllPeopleContentChanged();
        }
    }

    /**
     * Schedules a requery only while this class still holds an open cursor; a cursor already
     * handed off has had its observer removed.
     */
    protected void onAllPeopleContentChanged() {
        if(mAllPeopleCursor != null && !mAllPeopleCursor.isClosed()){
            Looper.myQueue().addIdleHandler(mReQueryAllPeople);
        }
    }

    /**
     * Captures the current cursor, then on a new thread checks again, under the app lock, that the
     * same cursor is still held and open before requerying. This drops the work if
     * getAllPeopleCursor handed the cursor off or onTerminate closed it in between. It returns
     * false, so each change adds and runs the handler once.
     */
    protected MessageQueue.IdleHandler mReQueryAllPeople = new MessageQueue.IdleHandler() {
        public boolean queueIdle() {
            if(!mIsTerminating && (mAllPeopleCursor != null) && !mAllPeopleCursor.isClosed()) {
                final Cursor cursor = mAllPeopleCursor;
                new Thread(new Runnable(){
                    public void run(){
                        try {
                            synchronized (PeopleApp.this) {
                                if(mAllPeopleCursor != cursor || cursor.isClosed()) return;
                                cursor.requery();
                                final int count = cursor.getCount();
                                Log.d(TAG, "Auto requerying AllPeopleCursor due to update - " + count + " contacts");
                            }
                        } catch(Exception e) {
                            Log.e(TAG, e.toString(), e);
                        }
                    }
                }).start();
            }
            return false;
        }
    };

    /**
     * Builds the selection from the visible-only clause; when the preference is true, the clause
     * is wrapped and ANDed with has_phone_number=1, giving " (<visible clause>)  AND
     * has_phone_number=1". Rows are sorted by phonetic_name, then display_name, both with
     * localized collation.
     */
    protected MessageQueue.IdleHandler mQueryAllPeople = new MessageQueue.IdleHandler() {
        public boolean queueIdle() {
            if(true == mIsTerminating) return false;
            if(mContext == null) {
                Log.e(TAG, "Unable to preload all people cursor without a valid context");
            } else {
                final SharedPreferences prefSP = PreferenceManager.getDefaultSharedPreferences(PeopleApp.sMe);
                final boolean displayOnlyPhones = prefSP.getBoolean("Only contacts with phone number", false);
                String where = "";
                where = HtcContactsContract.Contacts.addClauseOnlyVisible(where);
                if(displayOnlyPhones) {
                    where = " (" + where + ") ";
                        where += " AND " + "has_phone_number" + "=1";
                }

                boolean bIsEnableYomiganaPorting = true;

                String orderBy =null;

                if(bIsEnableYomiganaPorting) {
                    orderBy = "phonetic_name" + " COLLATE LOCALIZED ASC, " +
                        "display_name" + " COLLATE LOCALIZED ASC";
                } else {
                    orderBy = "display_name" + " COLLATE LOCALIZED ASC";
                }

                Log.i(TAG, "Preload all people cursor with - displayOnlyPhones: " + displayOnlyPhones);
                // Created lazily from the package context's resolver; the query result arrives in
                // onQueryComplete with token 1.
                if(mQueryHandler == null) mQueryHandler = new QueryHandler(mContext.getContentResolver());

                mQueryHandler.startQuery(TOKEN_QUERY_ALL_PEOPLE_CURSOR, null, HtcContactsContract.Contacts.SIMPLE_CONTENT_URI,
                    ContactsListActivity.CONTACTS_SUMMARY_PROJECTION, where, null, orderBy);

                preInflateTabLayout();
            }
            return false;
        }
    };

    private void preInflateTabLayout(){
    }

    public View getPreInflatedTabLayout(){
        return null;
    }

    public View getPreInflatedAllContactLayout(){
        return null;
    }

    /**
     * Holds the app only through a weak reference so a queued message does not keep it alive, and
     * it ignores messages once the app is gone or terminating.
     */
    private static class PrepareHandler extends Handler{
        WeakReference<PeopleApp> appRef;

        public PrepareHandler(final PeopleApp app){
            appRef = new WeakReference<PeopleApp>(app);
        }

        @Override
        public void handleMessage(Message msg) {
            PeopleApp fromApp = appRef.get();
            if(fromApp == null || fromApp.isTerminating()){
                return;
            }else{
                switch(msg.what) {
                    case MSG_PRE_INFLATE:
                        // Re-inflation runs only when both pre-inflated views already exist.
                        if(fromApp.mPreInflatedTabLayoutView != null && fromApp.mPreInflatedAllContactListView != null){
                            fromApp.preInflateTabLayout();
                            System.gc();
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
}
