package com.android.htccontacts.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the platform's TabHost run as it is (Robolectric's own shadow starts no tab content). */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
