package com.android.htccontacts.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.HtcUnionContact;

import com.android.htccontacts.HtcContactInfo;
import com.htc.util.phone.DialUtils;

/**
 * Static helpers for a contact's phone data rows and for call intents.
 */
public class PhoneUtils {
		private PhoneUtils() {
		}

		/**
		 * Query all phone numbers for a contact.
		 * 
		 * @param personId
		 * @param resolver
		 * @return the cursor positioned on the first number, or null if there is none
		 */
		static public Cursor queryPhoneNumbers(long personId, ContentResolver resolver) {
			Uri uri = Contacts.CONTENT_URI;
			uri = ContentUris.withAppendedId(uri, personId);
			uri = Uri.withAppendedPath(uri, Contacts.Data.CONTENT_DIRECTORY);
			// Selects only data rows of the phone item type. The projected columns are the ones
			// the methods below read. The caller owns the returned cursor and must close it.
			Cursor phonesCursor = resolver.query(uri, new String[] { Contacts.Data._ID, CommonDataKinds.Phone.NUMBER,
					CommonDataKinds.Phone.IS_SUPER_PRIMARY, CommonDataKinds.Phone.TYPE },
					Contacts.Data.MIMETYPE + "=?", new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);
			if (phonesCursor != null) {
				if (phonesCursor.moveToFirst()) {
					return phonesCursor;
				} else {
					// An empty result is closed here so callers get null rather than an open empty
					// cursor.
					phonesCursor.close();
				}
			}
			return null;
		}

		/**
		 * Get "primary phone" cursor for a contact.
		 * 
		 * @param personId
		 * @param resolver
		 * @return the cursor positioned on the primary number, or null if there is none
		 */
		static public Cursor getPrimaryPhoneCursor(long personId, ContentResolver resolver) {
			Cursor primaryPhoneCursor = null;
			Cursor phonesCursor = queryPhoneNumbers(personId, resolver);
			if (phonesCursor != null) {
				int count = phonesCursor.getCount();
				// A single number counts as primary even without the super-primary flag. With
				// several numbers, the first flagged row is returned; if none is flagged, the
				// result is null.
				if (1 == count) {
					if (phonesCursor.moveToFirst())
						primaryPhoneCursor = phonesCursor;
				} else if (count != 0) {
					// Rewinds because queryPhoneNumbers left the cursor on the first row, and
					// moveToNext from there would skip that row.
					phonesCursor.moveToPosition(-1);
					while (phonesCursor.moveToNext()) {
						int index = phonesCursor.getColumnIndex(CommonDataKinds.Phone.IS_SUPER_PRIMARY);
						if (0 != phonesCursor.getInt(index)) {
							primaryPhoneCursor = phonesCursor;
							break;
						}
					}
				}
			}

			// Closes the cursor whenever no primary row is found. A returned cursor passes to the
			// caller.
			if (null == primaryPhoneCursor && phonesCursor != null) {
				phonesCursor.close();
			}

			return primaryPhoneCursor;
		}

		/**
		 * Generate contact info base on phone cursor.
		 * 
		 * @param contactCursor
		 * @param phoneCursor
		 */
		public static HtcUnionContact.SimpleContactInfo generateContactInfoWithNumber(Cursor contactCursor, Cursor phoneCursor) {
			// Reads the current row of both cursors, so each must be positioned on a row.
			// bHasPhoto is set only for a photo id above zero.
			HtcUnionContact.SimpleContactInfo contactInfo = new HtcUnionContact.SimpleContactInfo();
			long photoId = contactCursor.getLong(contactCursor.getColumnIndex(Contacts.PHOTO_ID));
			if (Long.valueOf(0) < photoId)
				contactInfo.bHasPhoto = true;
			contactInfo.name = contactCursor.getString(contactCursor.getColumnIndex(Contacts.DISPLAY_NAME));
			contactInfo.personId = contactCursor.getLong(contactCursor.getColumnIndex(Contacts._ID));
			contactInfo.number = phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
			contactInfo.numberType = phoneCursor.getInt(phoneCursor.getColumnIndex(CommonDataKinds.Phone.TYPE));
			return contactInfo;
		}

		/**
		 * Add "personId", "hasPhoto", "name" and "isVTCall" intent extras to an intent.
		 * 
		 * @param callIntent
		 * @param contactInfo
		 */
		public static void attachExtra(final Intent callIntent, HtcContactInfo contactInfo) {
			attachExtra(callIntent, false, contactInfo);
		}

		/**
		 * Add "personId", "hasPhoto", "name" and "isVTCall" intent extras to an intent.
		 * 
		 * @param callIntent
		 * @param isVTCall
		 * @param contactInfo
		 */
		public static void attachExtra(final Intent callIntent, boolean isVTCall, HtcContactInfo contactInfo) {
			if (contactInfo != null){
				// The id goes in as a String, so receivers must read it with getStringExtra.
				callIntent.putExtra("personId", String.valueOf(contactInfo.id)); 
				callIntent.putExtra("hasPhoto", contactInfo.hasPhoto());
				callIntent.putExtra("name", contactInfo.fullName);
			}
			// Added even when contactInfo is null.
			callIntent.putExtra("isVTCall", isVTCall);
		}

		public static Intent callIntent(final String number) {
			return callIntent(number, false);
		}

		public static Intent callIntent(final String number, boolean isVTCall) {
			Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, DialUtils.makeDialUri(number));
			// NEW_TASK lets the intent be started from a non-Activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("isVTCall", isVTCall);
			return intent;
		}
}
