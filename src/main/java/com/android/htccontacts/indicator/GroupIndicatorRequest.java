package com.android.htccontacts.indicator;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A group row's counts: the new missed calls and unread messages of all its members together.
 * The member count is published first ("MEMBER_COUNT"). Like a person request, one request serves
 * one row and follows it with changePersonId.
 */
public class GroupIndicatorRequest extends IndicatorRequest {
	private static final String MEMBER_COUNT = "MEMBER_COUNT";

	private volatile String mGroupName;
	private String mQueryingGroupName;
	private String[] mMemberIds = new String[0];

	private final QueryRunner mMemberRunner = new QueryRunner() {
		@Override
		public IndicatorResult query(IndicatorResult source) {
			String[] ids = new String[0];
			if (mQueryingGroupName != null) {
				// The member list of the group screen.
				Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI, "group_with_favorite").buildUpon()
						.appendPath(mQueryingGroupName).build();
				Cursor c = mContext.getContentResolver().query(uri, new String[] { Contacts._ID }, null, null, null);
				if (c != null) {
					try {
						ids = new String[c.getCount()];
						int i = 0;
						while (c.moveToNext())
							ids[i++] = c.getString(0);
					} finally {
						c.close();
					}
				}
			}
			mMemberIds = ids;
			source.setPublishResult(MEMBER_COUNT, Integer.valueOf(ids.length));
			return source;
		}

		@Override
		public boolean toPublishResult() {
			return true;
		}
	};

	private final QueryRunner mCountRunner = new QueryRunner() {
		@Override
		public IndicatorResult query(IndicatorResult source) {
			PersonIndicatorRequest.queryCounts(mContext.getContentResolver(), mMemberIds, source);
			return source;
		}

		@Override
		public boolean toPublishResult() {
			return false;
		}
	};

	public GroupIndicatorRequest(Context context, IndicatorResultListener listener, Bundle bundle, String groupName) {
		super(context, listener, bundle);
		mQueryQueue = new ConcurrentLinkedQueue<QueryRunner>();
		mGroupName = groupName;
		mQueryQueue.offer(mMemberRunner);
		mQueryQueue.offer(mCountRunner);
	}

	/**
	 * Points the request at another group, with a fresh result, or at the same one again, keeping
	 * the result a running query may still be filling; every query is queued.
	 */
	public void changePersonId(Bundle bundle, String groupName) {
		if (groupName != null && groupName.equals(mGroupName)) {
			changeBundle(bundle);
		} else {
			mGroupName = groupName;
			mResult = new IndicatorResult(bundle);
		}
		reQueueAll();
	}

	@Override
	public void close() {
		setShouldQuery(false);
		mQueryQueue.clear();
		mListener.clear();
	}

	@Override
	protected void onExecutingStatusChanged(boolean isExecuting) {
		if (isExecuting)
			mQueryingGroupName = mGroupName;
	}

	@Override
	protected boolean validateRequest() {
		String current = mGroupName;
		return current == null ? mQueryingGroupName == null : current.equals(mQueryingGroupName);
	}

	@Override
	public void reQueueAll() {
		if (!shouldQuery())
			return;
		reQueueOnce(mMemberRunner);
		reQueueOnce(mCountRunner);
	}

	@Override
	public String toString() {
		return "group " + mGroupName;
	}
}
