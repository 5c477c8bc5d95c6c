package com.android.htccontacts.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the platform's TabSpec keep its indicator and content strategies. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
