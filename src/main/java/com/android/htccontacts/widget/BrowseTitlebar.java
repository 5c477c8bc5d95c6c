/*
 * A RelativeLayout title bar whose setText writes the same string resource into a title TextView
 * and its title_shadow twin. Either child is skipped if the layout lacks it, so the two copies
 * show the same text.
 */
package com.android.htccontacts.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.htccontacts.R;

public class BrowseTitlebar extends RelativeLayout {
	public BrowseTitlebar(Context context) {
		super(context);
	}

	public BrowseTitlebar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BrowseTitlebar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setText(int resId) {
		TextView title = (TextView) findViewById(R.id.title);
		if (title != null) {
			title.setText(resId);
		}

		TextView titleShadow = (TextView) findViewById(R.id.title_shadow);
		if (titleShadow != null) {
			titleShadow.setText(resId);
		}
	}
}
