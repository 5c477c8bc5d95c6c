// Stand-in for the vendor framework's sync holding (com.htc.util.contacts.SyncControl): a program
// holds back the syncs of some authorities while its screens are in front.
package com.htc.util.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class SyncControl {
    private static final String TAG = "SyncControl";

    private static final HashMap<String, SyncControl> sControls = new HashMap<String, SyncControl>();

    private final String mName;
    /** Account types whose syncs are never held. */
    private final HashSet<String> mExceptionAccountTypes = new HashSet<String>();
    /** Authorities held until removeAutoCancel. */
    private final HashSet<String> mCancelled = new HashSet<String>();
    /** Syncs stopped while held, requested again by startPendingSync. */
    private final LinkedHashSet<PendingSync> mPending = new LinkedHashSet<PendingSync>();

    private SyncControl(String name) {
        mName = name;
    }

    /** The control of the given holder name; the same object for the same name. */
    public static SyncControl getSyncControl(String name) {
        synchronized (sControls) {
            SyncControl control = sControls.get(name);
            if (control == null) {
                control = new SyncControl(name);
                sControls.put(name, control);
            }
            return control;
        }
    }

    public synchronized void addExceptionAccountType(String accountType) {
        mExceptionAccountTypes.add(accountType);
    }

    /**
     * With cancel, holds the authority's syncs: those running now are stopped and kept to be run
     * again by startPendingSync. Without, the authority is no longer held.
     */
    public synchronized void setCancel(String authority, boolean cancel) {
        if (!cancel) {
            mCancelled.remove(authority);
            return;
        }
        mCancelled.add(authority);
        List<SyncInfo> running = ContentResolver.getCurrentSyncs();
        if (running == null) {
            return;
        }
        for (SyncInfo sync : new ArrayList<SyncInfo>(running)) {
            if (authority.equals(sync.authority) && sync.account != null
                    && !mExceptionAccountTypes.contains(sync.account.type)) {
                Log.d(TAG, mName + " holds the sync of " + authority + " for " + sync.account.name);
                ContentResolver.cancelSync(sync.account, authority);
                mPending.add(new PendingSync(sync.account, authority));
            }
        }
    }

    /** Ends the holding of every authority. */
    public synchronized void removeAutoCancel() {
        mCancelled.clear();
    }

    /** Requests again the syncs stopped while they were held, except of authorities still held. */
    public synchronized void startPendingSync() {
        ArrayList<PendingSync> started = new ArrayList<PendingSync>();
        for (PendingSync sync : mPending) {
            if (!mCancelled.contains(sync.authority)) {
                ContentResolver.requestSync(sync.account, sync.authority, new Bundle());
                started.add(sync);
            }
        }
        mPending.removeAll(started);
    }

    private static final class PendingSync {
        final Account account;
        final String authority;

        PendingSync(Account account, String authority) {
            this.account = account;
            this.authority = authority;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PendingSync)) {
                return false;
            }
            PendingSync other = (PendingSync) o;
            return account.equals(other.account) && authority.equals(other.authority);
        }

        @Override
        public int hashCode() {
            return account.hashCode() * 31 + authority.hashCode();
        }
    }
}
