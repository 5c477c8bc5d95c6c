/*
 * Runs work on one background thread that every instance shares. The first constructor call starts
 * a looper thread and stores it in a static field, and each instance then builds its own handler
 * on that looper. Callers queue cursor closes, delayed sync-start requests, sync cancels and plain
 * runnables. The worker thread handles all of them in queue order. Messages go through
 * WorkerHandler.handleMessage, while posted runnables run on the same thread without passing
 * through it.
 */
package com.android.htccontacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class BackgroundWorkerHandler {
    private static final String TAG = "BackgroundWorkerHandler";
    private static final boolean DEBUG = true;

    static final int EVENT_CLOSE_CURSOR = 1;// To close any defunct cursor
    static final int EVENT_START_SYNC_MSG = 2;
    static final int EVENT_CANCEL_SYNC_MSG = 3;
    static final int EVENT_INSERT_RUNNABLE = 4;

    private static Looper sLooper = null;
    private Handler mWorkerThreadHandler;
    /**
     * Held weakly so pending messages do not keep the resolver alive; once it is collected,
     * handleMessage drops every message except cursor closes.
     */
    final WeakReference<ContentResolver> mResolver;

    public BackgroundWorkerHandler(ContentResolver cr) {
        mResolver = new WeakReference< ContentResolver >(cr);
        // The class lock stops two instances built at once on different threads from each starting
        // a worker thread; every later instance reuses sLooper.
        synchronized (BackgroundWorkerHandler.class) {
            if (sLooper == null) {
                HandlerThread thread = new HandlerThread("BackgroundWorkerThread");
                thread.start();
                sLooper = thread.getLooper();
            }
        }
        mWorkerThreadHandler = createHandler(sLooper);
    }

    /**
     * Called from the constructor, so an override in a subclass runs before that subclass's field
     * initializers have run.
     */
    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }

    /**
     * The cursor is closed later on the worker thread, not on the caller's thread; this message
     * type is handled even after the resolver has been collected.
     */
    public void closeCursor(Cursor cursor) {
        Message msg = mWorkerThreadHandler.obtainMessage(EVENT_CLOSE_CURSOR, cursor);
        mWorkerThreadHandler.sendMessage(msg);
    }

    public void startSyncIfNeeded() {
        Log.d(TAG, "start sync if needed");
        // Removing the pending request first collapses repeated calls into one message, sent
        // 10,000 ms after the last call; three calls one second apart yield one message about ten
        // seconds after the third.
        mWorkerThreadHandler.removeMessages(EVENT_START_SYNC_MSG);
        mWorkerThreadHandler.sendEmptyMessageDelayed(EVENT_START_SYNC_MSG, 10000);
    }

    public void cancelSyncIfNeeded() {
        Log.d(TAG, "cancel sync if needed");
        // Drops any pending start so that a start queued before this cancel cannot arrive after
        // it.
        mWorkerThreadHandler.removeMessages(EVENT_START_SYNC_MSG);
        mWorkerThreadHandler.sendEmptyMessage(EVENT_CANCEL_SYNC_MSG);
    }

    /**
     * A posted runnable is the message's callback, so the Handler runs it directly and it skips
     * handleMessage and its resolver check.
     */
    public final void postInBackground(Runnable r) {
        mWorkerThreadHandler.post(r);
    }

    public final void postInBackgroundDelay(Runnable r, int delay) {
        mWorkerThreadHandler.postDelayed(r, delay);
    }

    protected class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ContentResolver resolver = mResolver.get();
            // Only a cursor close goes ahead without a live resolver, so cursors still get closed
            // after the resolver is gone.
            if (resolver == null && msg.what != EVENT_CLOSE_CURSOR) return;
            switch (msg.what) {
                case EVENT_CLOSE_CURSOR:
                    if (DEBUG) Log.d(TAG, "EVENT_CLOSE_CURSOR");
                    if (msg.obj != null) {
                        Cursor c = (Cursor) msg.obj;
                        if(!c.isClosed()){
                            c.close();
                        }
                    }
                    break;
                case EVENT_INSERT_RUNNABLE:
                    break;
                default:
                    if (DEBUG) Log.d(TAG, "do nothing");
                    break;
            }
        }
    }
}
