package com.android.htccontacts.indicator;

import android.os.Process;

import java.util.LinkedList;

/**
 * Works queued requests off one background thread, oldest first. A request is queued once: adding
 * it again while it waits keeps its place. Closed requests are dropped when their turn comes.
 * pauseProcess stops the work (a running request stops after its current query), startProcess
 * resumes it, destroyProcess ends the thread.
 */
public class IndicatorProcessor {
	/**
	 * Read by a running request after each of its queries.
	 */
	public volatile boolean isRunning;

	protected final LinkedList<IndicatorRequest> mQueue = new LinkedList<IndicatorRequest>();
	private Thread mThread;
	private boolean mDestroyed;

	public void addRequest(IndicatorRequest request) {
		if (request == null)
			return;
		synchronized (this) {
			if (mDestroyed)
				return;
			request.setProcessor(this);
			queueRequest(request);
			notifyAll();
		}
	}

	/**
	 * Called with the processor locked.
	 */
	protected void queueRequest(IndicatorRequest request) {
		if (!mQueue.contains(request))
			mQueue.addLast(request);
	}

	/**
	 * Called with the processor locked and the queue not empty.
	 */
	protected IndicatorRequest nextRequest() {
		return mQueue.removeFirst();
	}

	public synchronized void startProcess() {
		if (mDestroyed)
			return;
		isRunning = true;
		if (mThread == null) {
			mThread = new Thread(mWorker, "IndicatorProcessor");
			mThread.start();
		}
		notifyAll();
	}

	public synchronized void pauseProcess() {
		isRunning = false;
	}

	public synchronized void clearQueue() {
		mQueue.clear();
	}

	public synchronized void destroyProcess() {
		mDestroyed = true;
		isRunning = false;
		mQueue.clear();
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
		notifyAll();
	}

	private final Runnable mWorker = new Runnable() {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {
				IndicatorRequest request;
				synchronized (IndicatorProcessor.this) {
					while (!mDestroyed && (!isRunning || mQueue.isEmpty())) {
						try {
							IndicatorProcessor.this.wait();
						} catch (InterruptedException e) {
							// destroyProcess interrupts; the loop condition decides.
						}
					}
					if (mDestroyed)
						return;
					request = nextRequest();
				}
				if (!request.shouldQuery())
					continue;
				request.query();
			}
		}
	};
}
