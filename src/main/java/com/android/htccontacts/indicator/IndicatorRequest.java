/*
 * Runs a request as a queue of query steps against one shared IndicatorResult, handing each step's
 * output to a listener that is held only weakly. query() takes steps from the queue while the
 * processor reports isRunning and applies each one to mResult. Steps marked for publishing send an
 * interim result. Once the loop ends, the final result goes out. If validateRequest() fails at any
 * check, the request calls reQueueAll() and hands itself back to the processor instead of
 * reporting. Subclasses add steps through reQueueQuery or reQueueOnce, and can follow execution
 * through onExecutingStatusChanged.
 */
package com.android.htccontacts.indicator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

public abstract class IndicatorRequest {
	protected boolean mShouldQuery = true;
	protected IndicatorResult mResult;
	protected IndicatorProcessor mProcessor;
	protected Queue<QueryRunner> mQueryQueue;
	/**
	 * Because the listener is held weakly, this request does not keep it alive; once it has been
	 * collected, every publish and final result is silently skipped.
	 */
	protected WeakReference<IndicatorResultListener> mListener;
	protected Context mContext;
	protected boolean mIsExecuting;
	
	protected interface QueryRunner {
		public IndicatorResult query(IndicatorResult source);
		public boolean toPublishResult();
	}

	public IndicatorRequest(Context context, IndicatorResultListener listener, 
			Bundle bundle) {
		mContext = context;
		mListener = new WeakReference<IndicatorResultListener>(listener);
		mShouldQuery = true;
		mQueryQueue = new LinkedList<QueryRunner>();
		mResult = new IndicatorResult(bundle);
		mIsExecuting = false;
	}
	
	public void setProcessor(IndicatorProcessor processor) {
		mProcessor = processor;
	}
	
	public IndicatorProcessor getProcessor() {
		return mProcessor;
	}
	
	public void setShouldQuery(boolean b) {
		mShouldQuery = b;
	}
	
	public boolean shouldQuery() {
		return mShouldQuery;
	}
	
	protected boolean validateRequest() {
		return true;
	}
	
	protected void onExecutingStatusChanged(boolean isExecuting) {		
	}
	
	private void changeExecutingStatus(boolean isExecuting) {
		mIsExecuting = isExecuting;
		onExecutingStatusChanged(mIsExecuting);
	}
	
	/**
	 * With an empty queue nothing happens and the executing status is left unchanged. If the
	 * processor stops running, the loop exits and any steps not yet run stay queued.
	 */
	public void query() {
		if (!mQueryQueue.isEmpty()) {
			changeExecutingStatus(true);
			try {
				while (getProcessor().isRunning) {
				    //Running query method
					QueryRunner qr = mQueryQueue.poll();
					if (qr == null)
						break;
					// The return value is ignored, so a step must update the passed result in
					// place.
					qr.query(mResult);
					// Validity is checked after every step. On failure the method returns early,
					// so the listener never gets a final result for this run.
					if (!validateRequest()) {
						changeExecutingStatus(false);
						Log.w("IndicatorRequest", "The running request " + toString() + " is no longer valid... requeue it!");
						reQueueAll();
						getProcessor().addRequest(this);
						return;
					} else if (qr.toPublishResult()) {
						IndicatorResultListener listener = mListener.get();
						if (listener != null)
							listener.onPublishResult(getResult());
					}
				}
			} catch (NoSuchElementException e) {
				//Do nothing.
			}
			// The final result is validated again before delivery, but only when the listener is
			// still reachable.
			IndicatorResultListener listener = mListener.get();
			if (listener != null) {
				if (validateRequest())
					listener.onIndicatorResult(getResult());
				else {
					Log.w("IndicatorRequest", "The running request " + toString() + " is no longer valid... requeue it!");
					reQueueAll();
					getProcessor().addRequest(this);
				}
			}
			changeExecutingStatus(false);
		}
	}
	
	public IndicatorResult getResult() {
		return mResult;
	}
	
	public abstract void close();
	
	@Override
	public String toString() {
		return "";
	}
	
	public void changeBundle(Bundle bundle) {
		mResult.setBundle(bundle);
	}
	
	public void reQueueAll() {		
	}
	
	/**
	 * Returns true only when a processor is set, the runner is not already queued, and the offer
	 * succeeds. A duplicate runner returns false and does not re-add the request.
	 */
	protected boolean reQueueQuery(QueryRunner query) {
		boolean ret = false;
		if (mProcessor == null)  return ret;
		if (!mQueryQueue.contains(query))
			if (mQueryQueue.offer(query)) {
				mProcessor.addRequest(this);
				ret = true;
			}
		return ret;
	}

	/**
	 * Queues the runner once: through reQueueQuery when a processor runs this request, else straight into the queue.
	 */
	protected void reQueueOnce(QueryRunner query) {
		if (mProcessor != null)
			reQueueQuery(query);
		else if (!mQueryQueue.contains(query))
			mQueryQueue.offer(query);
	}
}
