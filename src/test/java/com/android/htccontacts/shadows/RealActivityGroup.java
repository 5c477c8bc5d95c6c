package com.android.htccontacts.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Lets the platform's ActivityGroup run its LocalActivityManager (children created, resumed, ended). */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends EmbeddedActivity {
}
