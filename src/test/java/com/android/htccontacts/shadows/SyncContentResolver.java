package com.android.htccontacts.shadows;

import android.content.ContentResolver;
import android.content.SyncInfo;
import android.content.SyncStatusObserver;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * What the platform asks its sync service for, which Robolectric lacks: the current sync comes from
 * Robolectric's own list of current syncs, and no sync status changes while nothing syncs.
 */
@Implements(ContentResolver.class)
public class SyncContentResolver extends ShadowContentResolver {

    @Implementation
    protected static SyncInfo getCurrentSync() {
        List<SyncInfo> syncs = ContentResolver.getCurrentSyncs();
        return syncs.isEmpty() ? null : syncs.get(0);
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
    }
}
