/*
 * Lists suggested contacts to link with one parent contact and adds a header row for that parent.
 * Each suggestion row is inflated in newView with a ListItemCache tag marked checked and keyed by
 * the parent's id. bindView fills the tag's name, account label and photo from the suggestion
 * cursor. The header, built in getInsertView, shows the parent's name with the suggestion count,
 * its thumbnail or a default icon, and its account label. Both rows and header use one rule for
 * the label: a lookup key containing "." is shown as merged, and anything else as the account type
 * from the ext_account_Type column.
 */
package com.android.htccontacts.link;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.customize.CustomizeResource;
import com.android.htccontacts.util.LinkUtils;
import com.android.htccontacts.util.PhotoUtils;
import com.android.htccontacts.widget.PhotoPeopleCursorAdapter;
import com.htc.widget.InsertNewListAdapterInterface;

public class DisplaySuggestListAdapter extends PhotoPeopleCursorAdapter implements InsertNewListAdapterInterface {
	private static final String TAG = "LinkSuggestListAdapter";

	private final LayoutInflater mInflater;
	private ImageView mPhotoIcon,mCheck,mPhotoIcon1;
	private TextView mNameView, mTypeView,mNameView1, mTypeView1;
	private int parent_position;
	private Cursor mParent;
	/**
	 * Stays -1 if the parent cursor has no row at the given position. It is then stored as both
	 * the cache key string and mType of every row.
	 */
	private int parent_id = -1;

	public DisplaySuggestListAdapter(Context context, Cursor c,Cursor parent, int position) {
		super(context, c);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mParent = parent;
		parent_position = position;
		// The parent cursor must be non-null; its id is read once here and not refreshed later.
		if (mParent.moveToPosition(parent_position)) {
			//_ID is column 0
			parent_id = (int)mParent.getLong(0);
		}
		// Photo column lookup is done on the suggestion cursor, not the parent cursor.
		updateIndex(c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Assumes the view came from newView, which always sets a ListItemCache tag.
		ContactLinkActivity.ListItemCache cache = (ContactLinkActivity.ListItemCache) view.getTag();
		cache.mNameView.setText(cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME)));
		String lookup = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
		String account = "";
		//merged contacts have a compound lookup key
		if (lookup != null && lookup.contains(".")) {
			account = mContext.getResources().getString(R.string.contact_type_merged);
		} else
			account = LinkUtils.getAccoutType(mContext, cursor.getString(cursor.getColumnIndex("ext_account_Type")));
		cache.mTypeView.setText(account);
		// The account label string is passed along with the row, so the photo binding can depend
		// on it.
		super.bindPhoto(context, cursor, cache.mPhotoIcon, account);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.link_suggest_child_list_item, parent, false);
		// These fields are overwritten on each inflation and point only at the latest row; each
		// row keeps its own references through the cache tag.
		mPhotoIcon = (ImageView) view.findViewById(R.id.photo);
		mTypeView = (TextView) view.findViewById(R.id.Type);
		mNameView = (TextView) view.findViewById(R.id.Name);
		mCheck = (ImageView) view.findViewById(R.id.Check);
		mCheck.setImageResource(CustomizeResource.getContactLinkedButtonResourceId(context));
		ContactLinkActivity.ListItemCache cache = new ContactLinkActivity.ListItemCache(Integer.toString(parent_id));
		cache.mPhotoIcon = mPhotoIcon;
		cache.mTypeView = mTypeView;
		cache.mNameView = mNameView;
		cache.mCheck = mCheck;
		// Every suggestion starts checked, as its mark shows.
		cache.isChecked = true;
		cache.mType = parent_id;
		// The position is recorded only when the view is created; bindView does not update it when
		// a view is reused.
		cache.mPos = cursor.getPosition();
		view.setTag(cache);
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	protected void updateIndex(Cursor cursor) {
		try {
			// If the column is missing, the error is logged and mIdxPhotoId keeps its previous
			// value.
			mIdxPhotoId = cursor.getColumnIndexOrThrow(Contacts.PHOTO_ID);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Failed to get column index for cursor !!", e);
		}
	}

	@Override
	public View getInsertView(View convertView, ViewGroup parent) {
		// A reused header view relies on the fields captured when a header was last inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.link_suggest_parent_list_item, parent, false);
			mPhotoIcon1 = (ImageView) convertView.findViewById(R.id.photo1);
			mTypeView1 = (TextView) convertView.findViewById(R.id.Type1);
			mNameView1 = (TextView) convertView.findViewById(R.id.Name1);
		}
		if (mParent.moveToPosition(parent_position)) {
			// For a parent named Ann and a suggestion cursor of 3 rows, the text is "Ann (3) ".
			String NameText = mParent.getString(mParent.getColumnIndex(Contacts.DISPLAY_NAME)) + " ("+ mCursor.getCount() + ") ";
			mNameView1.setText(NameText);
			Bitmap bitmap = PhotoUtils.loadContactThumbnail(mParent.getLong(mParent.getColumnIndex(Contacts._ID)),mContext.getContentResolver());
			if (bitmap != null) {
				mPhotoIcon1.setImageBitmap(bitmap);
			} else {
				// Falls back to a shared default icon when the parent has no thumbnail.
				mPhotoIcon1.setImageBitmap(DisplaySuggestionActvity.defaultIcon);
			}
			String account = ""; 
			String lookup = mParent.getString(mParent.getColumnIndex(Contacts.LOOKUP_KEY));
			if (lookup != null && lookup.contains("."))
				account = mContext.getResources().getString(R.string.contact_type_merged);
			else
				account = LinkUtils.getAccoutType(mContext, mParent.getString(mParent.getColumnIndex("ext_account_Type")));
			mTypeView1.setText(account);
		}
		return convertView;
	}

	@Override
	public void onInsertViewClick(View v) {
	}

	@Override
	public boolean onInsertViewLongClick(View v) {
		return false;
	}

	@Override
	public boolean onInsertViewTouch(View v, MotionEvent e) {
		return false;
	}
}
