package com.android.htccontacts.indicator;

import android.os.Bundle;

import java.util.HashMap;

/**
 * What a request found for one row: a count per kind (missed calls, unread messages), the status
 * line, and values published on the way. The bundle names the row's person or group.
 */
public class IndicatorResult {
	public static final String COUNT_MISSED_CALLS = "missed_calls";
	public static final String COUNT_UNREAD_MESSAGES = "unread_messages";

	public static class StatusInfo {
		public String mStatusMessage;
	}

	private Bundle mBundle;
	private final HashMap<String, Integer> mCounts = new HashMap<String, Integer>();
	private final HashMap<String, Object> mPublishResults = new HashMap<String, Object>();
	private final StatusInfo mStatusInfo = new StatusInfo();

	public IndicatorResult(Bundle bundle) {
		mBundle = bundle;
	}

	public synchronized Bundle getBundle() {
		return mBundle;
	}

	public synchronized void setBundle(Bundle bundle) {
		mBundle = bundle;
	}

	public synchronized void setCount(String kind, int count) {
		mCounts.put(kind, count);
	}

	/**
	 * The sum of every kind's count.
	 */
	public synchronized int getTotalCount() {
		int total = 0;
		for (Integer count : mCounts.values()) {
			total += count;
		}
		return total;
	}

	public synchronized void setPublishResult(String key, Object value) {
		mPublishResults.put(key, value);
	}

	public synchronized Object getPublishResult(String key) {
		return mPublishResults.get(key);
	}

	public StatusInfo getStatusInfo() {
		return mStatusInfo;
	}

	@Override
	public synchronized String toString() {
		return "counts=" + mCounts + " status=" + mStatusInfo.mStatusMessage;
	}
}
