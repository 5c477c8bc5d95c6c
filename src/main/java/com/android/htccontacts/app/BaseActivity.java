/*
 * Base activity for the contacts screens. It hides the title bar at creation. Between onResume and
 * onPause it cancels several syncs, then lets them go again, unless a subclass's isSyncEnabled
 * returns true. After every resume it posts a delayed message to its own handler, and that message
 * calls the handleStuffAfterOnResume hook. Dialogs passed to manageDialog are held through weak
 * references and dismissed in onDestroy. The search key opens a search over the contacts content
 * URI.
 */
package com.android.htccontacts.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.widget.IUpdateMyContactNamePhoto;
import com.htc.util.contacts.SyncControl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class BaseActivity extends Activity implements IUpdateMyContactNamePhoto {

    protected static final boolean DEBUG = true;
    protected Context mAppContext;
    protected InputMethodManager mInputManager;
    /**
     * True from onResume until the next onPause, so subclasses can check whether the activity is
     * in front.
     */
    protected boolean mIsForegroundActivity = false;

    /**
     * Weak references mean registering a dialog does not keep it alive. Entries whose dialog has
     * been collected return null and are skipped when the list is cleaned.
     */
    protected ArrayList<WeakReference<Dialog>> mManagedDialogWeakRefList = new ArrayList<WeakReference<Dialog>>();
    private static final int MSG_DELAY_ON_RESUME = 5001;
    /**
     * Delay in milliseconds before handleStuffAfterOnResume runs. It is 0 until a subclass sets
     * it, so by default the hook runs as soon as the main thread's queue reaches the message.
     */
    private int mHandleStuffOnResumeDelay;

    /**
     * Cancels syncs while this activity is in the foreground and resumes them when it is paused.
     */
    private SyncControl mSyncControl;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // requestFeature must run before any content is set, so subclasses must call
        // super.onCreate before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mAppContext = getApplication();
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mSyncControl = SyncControl.getSyncControl("People");
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsForegroundActivity = true;

        // Both onResume and onPause test the same flag, so each cancel here is undone in onPause
        // only while isSyncEnabled keeps returning false.
        if (!isSyncEnabled()) {
            mSyncControl.setCancel("com.android.contacts", true);
            mSyncControl.setCancel("gmail-ls", true);
            mSyncControl.setCancel("calendar", true);
            ContactsUtils.pauseEASSync(mAppContext);
        }
        
        // Queues one message per resume. mBaseHandler dispatches it on the main thread to
        // handleStuffAfterOnResume.
        mBaseHandler.sendEmptyMessageDelayed(MSG_DELAY_ON_RESUME, mHandleStuffOnResumeDelay);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsForegroundActivity = false;

        if (!isSyncEnabled()) {
            // Undoes the onResume step: drops the automatic cancel, starts syncs that were held
            // back, and resumes the sync paused through ContactsUtils.
            mSyncControl.removeAutoCancel();
            mSyncControl.startPendingSync();
            ContactsUtils.resumeEASSync(mAppContext);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any tracked dialog that is still showing, so none outlives the window.
        cleanManagedDialog();
    }

    /**
     * The delay time for HandleStuffAfterOnResume().
     * 
     * @param delayMs the delay time (milliseconds) for HandleStuffAfterOnResume() after onResume().
     */
    protected void setDelayForHandleStuffAfterOnResume(int delayMs) {
        mHandleStuffOnResumeDelay = delayMs;
    }

    /**
     * inherited the subclass to execute your needs stuffs which must be executed after onResume.
     */
    protected void handleStuffAfterOnResume() {
    }

    protected boolean isSyncEnabled() {
        return false;
    }

    @Override
    public boolean onSearchRequested() {
        // A false result from handleSearch falls back to the framework's own search request.
        if (!handleSearch())
            return super.onSearchRequested();

        return true;
    }

    /**
     * return false indicate the event is not handled.
     */
    protected boolean handleSearch() {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        // SINGLE_TOP with CLEAR_TOP reuses a search activity already in the task and clears the
        // activities above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(ContactsContract.Contacts.CONTENT_URI);
        startActivity(intent);

        // Always true, so the default search UI appears only if a subclass overrides this to
        // return false.
        return true;
    }

    protected void manageDialog(Dialog dialog) {
        if (dialog != null) {
            // Null dialogs are ignored. Additions are made under the list's lock.
            synchronized (mManagedDialogWeakRefList) {
                WeakReference<Dialog> dialogRef = new WeakReference<Dialog>(dialog);
                mManagedDialogWeakRefList.add(dialogRef);
            }
        }
    }

    protected void cleanManagedDialog() {
        for (WeakReference<Dialog> wr : mManagedDialogWeakRefList) {
            Dialog d = wr.get();
            if (d != null) {
                if (d.isShowing()) {
                    d.dismiss();
                }
            }
        }
        // Emptying the list drops every reference, including ones whose dialog was already gone.
        mManagedDialogWeakRefList.clear();
    }

    private Handler mBaseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only MSG_DELAY_ON_RESUME has an action; any other message is ignored.
            switch (msg.what) {
                case MSG_DELAY_ON_RESUME: {
                    handleStuffAfterOnResume();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Empty implementations of the IUpdateMyContactNamePhoto callbacks, so subclasses override
     * only the ones they need.
     */
    @Override
    public void updateMyContactName(String name) {
    }

    @Override
    public void updateMyContactPhoto(Bitmap bmp) {
    }

    @Override
    public void setMyContactId(long lContactId) {
    }
}
