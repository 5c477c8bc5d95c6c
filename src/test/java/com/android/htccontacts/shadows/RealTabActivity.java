package com.android.htccontacts.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Lets the platform's TabActivity run as it is. */
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
