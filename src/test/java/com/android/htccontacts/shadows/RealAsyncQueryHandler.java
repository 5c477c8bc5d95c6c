package com.android.htccontacts.shadows;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

/**
 * Lets the platform's AsyncQueryHandler run as on a phone: the query on its worker thread, the
 * result later on the caller's looper (Robolectric's own shadow answers before startQuery returns).
 */
@Implements(AsyncQueryHandler.class)
public class RealAsyncQueryHandler {
}
