package com.android.htccontacts.indicator;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;

import com.android.htccontacts.util.ContactsUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A contact row's counts (new missed calls, unread messages) and its status line. One request
 * serves one row: changePersonId points it at the contact the recycled row now shows, and a
 * result worked out for a contact the row no longer shows is not delivered; the request is run
 * again instead.
 */
public class PersonIndicatorRequest extends IndicatorRequest {
	static final Uri ALL_MESSAGES_URI = Uri.parse("content://allmessages/allmessages");

	private volatile long mPersonId;
	private volatile long mStatusId;
	// The ids the running queries work for, taken when the request starts executing.
	private long mQueryingPersonId;
	private long mQueryingStatusId;

	private final QueryRunner mCountRunner = new QueryRunner() {
		@Override
		public IndicatorResult query(IndicatorResult source) {
			queryCounts(mContext.getContentResolver(), new String[] { String.valueOf(mQueryingPersonId) }, source);
			return source;
		}

		@Override
		public boolean toPublishResult() {
			return false;
		}
	};

	private final QueryRunner mStatusRunner = new QueryRunner() {
		@Override
		public IndicatorResult query(IndicatorResult source) {
			String status = null;
			if (mQueryingStatusId > 0) {
				Cursor c = mContext.getContentResolver().query(StatusUpdates.CONTENT_URI,
						new String[] { StatusUpdates.STATUS }, StatusUpdates.DATA_ID + "=?",
						new String[] { String.valueOf(mQueryingStatusId) }, null);
				if (c != null) {
					try {
						if (c.moveToFirst())
							status = c.getString(0);
					} finally {
						c.close();
					}
				}
			}
			source.getStatusInfo().mStatusMessage = status;
			return source;
		}

		@Override
		public boolean toPublishResult() {
			return false;
		}
	};

	public PersonIndicatorRequest(Context context, IndicatorResultListener listener, Bundle bundle, long personId) {
		super(context, listener, bundle);
		mQueryQueue = new ConcurrentLinkedQueue<QueryRunner>();
		mPersonId = personId;
		mQueryQueue.offer(mCountRunner);
		mQueryQueue.offer(mStatusRunner);
	}

	/**
	 * Points the request at another contact (or the same one again): a fresh result and every
	 * query queued.
	 */
	public void changePersonId(Bundle bundle, long personId) {
		mPersonId = personId;
		mResult = new IndicatorResult(bundle);
		reQueueAll();
	}

	/**
	 * The data id of the contact's latest status update, as the contacts row holds it.
	 */
	public void changeStatusId(long statusId) {
		mStatusId = statusId;
		reQueueOnce(mStatusRunner);
	}

	@Override
	public void close() {
		setShouldQuery(false);
		mQueryQueue.clear();
		mListener.clear();
	}

	@Override
	protected void onExecutingStatusChanged(boolean isExecuting) {
		if (isExecuting) {
			mQueryingPersonId = mPersonId;
			mQueryingStatusId = mStatusId;
		}
	}

	@Override
	protected boolean validateRequest() {
		return mQueryingPersonId == mPersonId && mQueryingStatusId == mStatusId;
	}

	@Override
	public void reQueueAll() {
		if (!shouldQuery())
			return;
		reQueueOnce(mCountRunner);
		reQueueOnce(mStatusRunner);
	}

	@Override
	public String toString() {
		return "person " + mPersonId;
	}

	/**
	 * Counts for the given contacts together: the new missed calls of their raw contacts (the
	 * calls that viewing a contact's call history marks as seen) and the unread messages from their
	 * numbers and addresses (the rows of a contact's messages tab).
	 */
	static void queryCounts(ContentResolver resolver, String[] contactIds, IndicatorResult result) {
		result.setCount(IndicatorResult.COUNT_MISSED_CALLS, countMissedCalls(resolver, contactIds));
		result.setCount(IndicatorResult.COUNT_UNREAD_MESSAGES, countUnreadMessages(resolver, contactIds));
	}

	private static int countMissedCalls(ContentResolver resolver, String[] contactIds) {
		if (contactIds.length == 0)
			return 0;
		ArrayList<String> rawIds = new ArrayList<String>();
		Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				inList(RawContacts.CONTACT_ID, contactIds.length), contactIds, null);
		if (c != null) {
			try {
				while (c.moveToNext())
					rawIds.add(c.getString(0));
			} finally {
				c.close();
			}
		}
		if (rawIds.isEmpty())
			return 0;
		String selection = Calls.TYPE + "=" + Calls.MISSED_TYPE + " AND " + Calls.NEW + "=1 AND "
				+ inList("raw_contact_id", rawIds.size());
		return count(resolver, Calls.CONTENT_URI, selection, rawIds.toArray(new String[rawIds.size()]));
	}

	private static int countUnreadMessages(ContentResolver resolver, String[] contactIds) {
		if (contactIds.length == 0)
			return 0;
		ArrayList<String> numbers = new ArrayList<String>();
		ArrayList<String> emails = new ArrayList<String>();
		String[] args = new String[contactIds.length + 2];
		System.arraycopy(contactIds, 0, args, 0, contactIds.length);
		args[contactIds.length] = Phone.CONTENT_ITEM_TYPE;
		args[contactIds.length + 1] = Email.CONTENT_ITEM_TYPE;
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1 },
				inList(Data.CONTACT_ID, contactIds.length) + " AND " + inList(Data.MIMETYPE, 2), args, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String data = c.getString(1);
					if (data == null || data.length() == 0)
						continue;
					if (Phone.CONTENT_ITEM_TYPE.equals(c.getString(0)))
						numbers.add(data);
					else
						emails.add(data);
				}
			} finally {
				c.close();
			}
		}
		if (numbers.isEmpty() && emails.isEmpty())
			return 0;
		StringBuilder match = new StringBuilder();
		for (int i = 0; i < numbers.size(); i++) {
			if (i > 0)
				match.append(" OR ");
			match.append("PHONE_NUMBERS_EQUAL(address, ?)");
		}
		if (!emails.isEmpty()) {
			if (match.length() > 0)
				match.append(" OR ");
			match.append("(").append(inList("address", emails.size())).append(" AND msg_type=0)");
		}
		ArrayList<String> matchArgs = new ArrayList<String>(numbers);
		matchArgs.addAll(emails);
		return count(resolver, ALL_MESSAGES_URI, "read=0 AND (" + match + ")",
				matchArgs.toArray(new String[matchArgs.size()]));
	}

	private static int count(ContentResolver resolver, Uri uri, String selection, String[] args) {
		Cursor c = resolver.query(uri, new String[] { "_id" }, selection, args, null);
		if (c == null)
			return 0;
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * "column IN (?,?,?)" for n values.
	 */
	static String inList(String column, int n) {
		return column + " IN (" + ContactsUtils.placeholders(n) + ")";
	}
}
