package com.android.htccontacts.indicator;

/**
 * Works the newest request first: the rows bound last are the ones on screen. A request added
 * again while it waits moves to the top.
 */
public class IndicatorStackProcessor extends IndicatorProcessor {

	public IndicatorStackProcessor() {
		super();
	}

	@Override
	protected void queueRequest(IndicatorRequest request) {
		mQueue.remove(request);
		mQueue.addLast(request);
	}

	@Override
	protected IndicatorRequest nextRequest() {
		return mQueue.removeLast();
	}
}
