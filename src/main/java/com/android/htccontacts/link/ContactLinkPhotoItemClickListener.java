/*
 * Handles taps in the photo-choice dialog of the contact link screen. Depending on the tapped
 * item's cache type, it does one of four things: takes the photo of a linked raw contact, starts a
 * gallery pick, starts a camera capture, or removes the photo. After any tagged item it closes the
 * dialog and enables the save button.
 */
package com.android.htccontacts.link;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.htc.widget.HtcAlertDialog;

class ContactLinkPhotoItemClickListener implements
		AdapterView.OnItemClickListener {
	final ContactLinkActivity activity;
	final boolean showHeaderView;
	final Cursor cursor;
	final HtcAlertDialog photoDialog;

	ContactLinkPhotoItemClickListener(ContactLinkActivity activity,boolean showHeaderView, Cursor cursor, HtcAlertDialog photoDialog) {
		this.activity = activity;
		this.showHeaderView = showHeaderView;
		this.cursor = cursor;
		this.photoDialog = photoDialog;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Taps on views without a ListItemCache tag are ignored entirely, and the dialog stays
		// open.
		if (view.getTag() instanceof ContactLinkActivity.ListItemCache) {
			ContactLinkActivity.ListItemCache cache = (ContactLinkActivity.ListItemCache) view.getTag();
			switch (cache.mType) {
			case 2:
				// photo of a linked raw contact
				int pos = position;
				if (showHeaderView) {
					// With the header shown, the first two list rows are not cursor rows, so list
					// position 3 maps to cursor row 1.
					pos = position - 2;
				}
				if (cursor.moveToPosition(pos)) {
					// Clearing the static mCreateIcon and refreshing the adapter happens only when
					// an icon was set.
					if (ContactLinkActivity.mCreateIcon != null) {
						ContactLinkActivity.mCreateIcon = null;
						activity.mAdapter_link.notifyDataSetChanged();
					}
					// Column 0 of the cursor is read as the raw contact id whose photo is used.
					long id_ = cursor.getLong(0);
					activity.mPeople.updatePhotoByRawContact(id_);
					activity.updateHeader();
				}
				break;
			case 4:
				activity.doPickPhotoAction();
				break;
			case 5:
				activity.doPickPhotoCamera();
				break;
			case 6:
				if (ContactLinkActivity.mCreateIcon != null) {
					ContactLinkActivity.mCreateIcon = null;
					activity.mAdapter_link.notifyDataSetChanged();
				}
				activity.doRemovePhotoAction();
				break;
			}
			// This runs for any tagged item, including types that match no case.
			photoDialog.dismiss();
			activity.mSaveButton.setEnabled(true);
			activity.mSaveButton.setFocusable(true);
		}
	}
	
}
