package com.android.htccontacts.shadows;

import android.content.ContentResolver;
import android.content.SyncInfo;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The platform's getCurrentSync() (the first of the current syncs, or null) asks the sync service,
 * which Robolectric lacks; it answers from Robolectric's own list of current syncs.
 */
@Implements(ContentResolver.class)
public class CurrentSyncContentResolver extends ShadowContentResolver {

    @Implementation
    protected static SyncInfo getCurrentSync() {
        List<SyncInfo> syncs = ContentResolver.getCurrentSyncs();
        return syncs.isEmpty() ? null : syncs.get(0);
    }
}
