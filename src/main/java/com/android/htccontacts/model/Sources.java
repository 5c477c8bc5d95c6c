package com.android.htccontacts.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;

import com.android.htccontacts.R;
import com.google.android.collect.Lists;
import com.google.android.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The contacts sources by account type: the app's own sources for the account types it knows, a
 * plain source for any other account type whose contacts sync, and the fallback for the rest.
 */
public class Sources {
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    private static Sources sInstance;

    private final Context mContext;
    private final ContactsSource mFallbackSource;
    private final HashMap<String, ContactsSource> mSources = Maps.newHashMap();

    /**
     * The registry of the application's context; made again only when that context changes.
     */
    public static synchronized Sources getInstance(Context context) {
        final Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new Sources(appContext);
        }
        return sInstance;
    }

    private Sources(Context context) {
        mContext = context;
        final String packageName = context.getPackageName();
        mFallbackSource = new FallbackSource();

        final FallbackSource google = new FallbackSource();
        google.accountType = ACCOUNT_TYPE_GOOGLE;
        google.titleRes = R.string.contact_type_google;
        addSource(google);
        addSource(new HtcExchangeSource(packageName));
        addSource(PCAccount.getInstance(context).getOutlookSource(context));
        addSource(new SIMSource(packageName));
        addSource(new MyPhonebookSource(packageName));
        addSource(new FacebookSource(packageName));
        addSource(new FlickrSource(packageName));
    }

    private void addSource(ContactsSource source) {
        mSources.put(source.accountType, source);
    }

    /**
     * Whether the source of this account type lets nothing be changed; false while no registry
     * exists or the type is unknown.
     */
    static synchronized boolean isReadOnlyType(String accountType) {
        if (sInstance == null || accountType == null) {
            return false;
        }
        final ContactsSource source = sInstance.findSource(accountType);
        return source != null && source.readOnly;
    }

    /**
     * The source registered for the account type; an unknown type whose contacts sync through an
     * adapter gets a plain source, read only when the adapter uploads nothing.
     */
    private synchronized ContactsSource findSource(String accountType) {
        ContactsSource source = mSources.get(accountType);
        final SyncAdapterType[] syncs = source == null && accountType != null
                ? ContentResolver.getSyncAdapterTypes() : null;
        if (syncs != null) {
            for (SyncAdapterType sync : syncs) {
                if (ContactsContract.AUTHORITY.equals(sync.authority)
                        && accountType.equals(sync.accountType)) {
                    source = new FallbackSource();
                    source.accountType = accountType;
                    source.readOnly = !sync.supportsUploading();
                    addSource(source);
                    break;
                }
            }
        }
        return source;
    }

    /**
     * The source of the account type, or the fallback for an unknown type, inflated at least to
     * the given level.
     */
    public ContactsSource getInflatedSource(String accountType, int inflateLevel) {
        ContactsSource source = findSource(accountType);
        if (source == null) {
            source = mFallbackSource;
        }
        source.ensureInflated(mContext, inflateLevel);
        return source;
    }

    /**
     * The kind of the account type's source, or else the fallback's kind; null when neither holds
     * the MIME type.
     */
    public ContactsSource.DataKind getKindOrFallback(String accountType, String mimeType,
            Context context, int inflateLevel) {
        ContactsSource.DataKind kind = null;
        final ContactsSource source = findSource(accountType);
        if (source != null) {
            source.ensureInflated(context, inflateLevel);
            kind = source.getKindForMimetype(mimeType);
        }
        if (kind == null) {
            mFallbackSource.ensureInflated(context, inflateLevel);
            kind = mFallbackSource.getKindForMimetype(mimeType);
        }
        return kind;
    }

    /**
     * The device's accounts that hold contacts, in the account manager's order; with
     * writableOnly, only those whose contacts can be changed.
     */
    public ArrayList<Account> getAccounts(boolean writableOnly) {
        final Account[] accounts = AccountManager.get(mContext).getAccounts();
        final ArrayList<Account> matching = Lists.newArrayList();
        for (Account account : accounts) {
            final ContactsSource source = findSource(account.type);
            if (source != null && (!writableOnly || !source.readOnly)) {
                matching.add(account);
            }
        }
        return matching;
    }

    /**
     * As getAccounts, without the SIM card's account.
     */
    public ArrayList<Account> getAccountsWithoutSim(boolean writableOnly) {
        final ArrayList<Account> accounts = getAccounts(writableOnly);
        final ArrayList<Account> result = Lists.newArrayList();
        for (Account account : accounts) {
            if (!SIMSource.ACCOUNT_TYPE.equals(account.type)) {
                result.add(account);
            }
        }
        return result;
    }
}
