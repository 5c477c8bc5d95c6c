package com.android.htccontacts.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service doing nothing
 *
 */
public class EmptyService extends Service {
    /**
     * Binding is not supported; returning null makes bindService give no connection.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null; // not support
    }
}
