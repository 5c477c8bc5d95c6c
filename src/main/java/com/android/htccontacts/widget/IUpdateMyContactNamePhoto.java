/*
 * Takes the user's own contact id and updates to its name and photo.
 */
package com.android.htccontacts.widget;

import android.graphics.Bitmap;

public interface IUpdateMyContactNamePhoto {
	void setMyContactId(long myContactId);
	void updateMyContactName(String name);
	void updateMyContactPhoto(Bitmap bitmap);
}
