package com.android.htccontacts.util;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.EntityIterator;
import android.database.Cursor;

import java.lang.ref.WeakReference;

/**
 * An AsyncQueryHandler that hands its results to a listener held weakly, so a pending query
 * does not keep a finished activity alive. A result that arrives when the listener is gone is
 * closed.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {
    private final WeakReference<AsyncQueryListener> mListener;

    /**
     * Receives the results of the queries started through this handler.
     */
    public interface AsyncQueryListener {
        void onQueryEntitiesComplete(int token, Object cookie, EntityIterator iterator);

        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    public NotifyingAsyncQueryHandler(Context context, AsyncQueryListener listener) {
        super(context.getContentResolver());
        mListener = new WeakReference<AsyncQueryListener>(listener);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        final AsyncQueryListener listener = mListener.get();
        if (listener != null) {
            listener.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
