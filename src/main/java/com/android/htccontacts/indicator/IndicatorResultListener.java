package com.android.htccontacts.indicator;

/**
 * Receives a request's results. Both calls come from the processor's worker thread, so a row
 * posts its view changes to the UI thread itself.
 */
public interface IndicatorResultListener {
	/**
	 * The request's final result, after all its queued queries ran.
	 */
	public void onIndicatorResult(IndicatorResult result);

	/**
	 * A partial result, after a query that publishes what it found.
	 */
	public void onPublishResult(IndicatorResult result);
}
