package com.android.htccontacts.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * A custom {@link AsyncTask} that holds a {@link WeakReference} to the given
 * target. This way, if the parent {@link Activity} or {@link Context} shuts
 * down before the background task finishes, the reference can be collected
 * and the task doesn't hold up that memory.
 */
public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends
        AsyncTask<Params, Progress, Result> {
  protected WeakReference<WeakTarget> mTarget;

  /**
   * Only a weak reference to the target is kept, so the task never keeps the target alive.
   */
  public WeakAsyncTask(WeakTarget target) {
    mTarget = new WeakReference<WeakTarget>(target);
  }

  /**
  	 * @see android.os.AsyncTask#onPreExecute()
  	 */
  @Override
  final protected void onPreExecute() {
    // Each phase checks the target again, because it can be collected between the background
    // thread and the UI thread. When the target is gone, the subclass hook is skipped.
    final WeakTarget target = mTarget.get();
    if (target != null) {
      this.onPreExecute(target);
    }
  }

  /**
   * @see #onPreExecute()
   */
  protected void onPreExecute(WeakTarget target) {
    // Default empty implementation
  }

  /**
   * @see android.os.AsyncTask#doInBackground(Params...)
   */
  @Override
  final protected Result doInBackground(Params... params) {
    final WeakTarget target = mTarget.get();
    if (target != null) {
      return this.doInBackground(target, params);
    } else {
      // A collected target produces a null result, and onPostExecute then skips the callback as
      // well.
      return null;
    }
  }

  /**
   * @see #doInBackground(Params...)
   */
  protected abstract Result doInBackground(WeakTarget target, Params... params);

  /**
   * @see android.os.AsyncTask#onPostExecute(Object)
   */
  @Override
  final protected void onPostExecute(Result result) {
    final WeakTarget target = mTarget.get();
    if (target != null) {
      this.onPostExecute(target, result);
    }
  }

  /**
   * @see #onPostExecute(Object)
   */
  protected void onPostExecute(WeakTarget target, Result result) {
    // Default empty implementation
  }
}
