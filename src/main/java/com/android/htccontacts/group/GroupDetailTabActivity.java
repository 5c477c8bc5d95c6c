/*
 * Hosts a two-tab screen for one contacts group. onCreate reads the group ID, name and cached
 * member count from the launching intent, then setTabs inflates the tab layout through a context
 * from HtcResources.getContext and adds a member tab running GroupPeopleView and an actions tab
 * running GroupDetailView. resolveIntent has to run before setTabs, because both tab intents copy
 * mGroupId and mGroupName. Callers can store and read group details through setCache and getCache,
 * and onDestroy recycles the cached bitmap.
 */
package com.android.htccontacts.group;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.htc.R;
import com.htc.res.HtcResources;
import com.htc.widget.TabSwitchActivity;
import com.htc.widget.TabSwitchHost;

import java.util.ArrayList;

/**
 * Tab activity to display group information. First page displays the group
 * member list and second page displays the group actions.
 */
public class GroupDetailTabActivity extends TabSwitchActivity {

    private static final String TAG = "GroupDetailTabActivty";

    /**
     * Extra keys for the launching intent; resolveIntent and setTabs use the literal strings that
     * match them.
     */
    public static final String EXTRA_GROUP_ID = "GROUP_ID";
    public static final String EXTRA_GROUP_NAME = "GROUP_NAME";

    private Context mAppContext;
    private Context mHtcContext = null;
    // The group id for the details view
    protected long mGroupId;

    // The group name for the details view
    String mGroupName;
    /**
     * Stays -1 when the intent has no summ_count extra; setCache overwrites it with the latest
     * member count.
     */
    int mCacheCount = -1;

    // Group detail cache
    GroupInfoCache mInfoCache = new GroupInfoCache();

    /**
     * Holds values written only by setCache; memberlist and bitmap are stored as given, not
     * copied.
     */
    public static class GroupInfoCache {
        Bitmap bitmap;
        boolean hasPhoto;
        String title;
        int count;
        ArrayList<Integer> memberlist;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mAppContext = getApplication();
        // The window feature request must come before setContentView, which runs later inside
        // setTabs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        resolveIntent();
        setTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache holds the bitmap passed to setCache, so it is recycled here once; the
        // isRecycled check stops a second recycle of a bitmap that is already recycled.
        if (mInfoCache != null) {
            if (mInfoCache.bitmap != null
                    && !mInfoCache.bitmap.isRecycled()) {
                mInfoCache.bitmap.recycle();
            }
        }
    }

    private void resolveIntent() {
        Intent intent = getIntent();
        // With no GROUP_ID extra the ID defaults to 0.
        mGroupId = intent.getLongExtra("GROUP_ID", 0);
        mGroupName = intent.getStringExtra(EXTRA_GROUP_NAME);
        // The starred list uses the native favorite group name
        if ("com.android.contacts.action.LIST_STARRED".equals(intent.getAction())) {
            // For the starred-list action, any name passed in the intent is replaced with this
            // fixed name string.
            mGroupName = "Favorite_8656150684447252476_6727701920173350445";
        }
        mCacheCount = intent.getIntExtra("summ_count", -1);
    }

    private void setTabs() {
        try {
            // If the lookup throws, the error is only logged and mHtcContext keeps its earlier
            // value.
            mHtcContext = HtcResources.getContext(mAppContext);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString(), e);
        }
        View vw = LayoutInflater.from(mHtcContext)
                .inflate(R.layout.tab_switch, null, false);
        setContentView(vw);
        TabSwitchHost mPanelHost = getTabHost();
        // Tab labels come from the application's strings, while the indicator drawables use the
        // imported R IDs resolved through this activity's resources.
        Resources r = getResources();
        String tabSendGroup = r
                .getString(com.android.htccontacts.R.string.GroupDetailSendGroupLabel);
        String tabMemberView = r
                .getString(com.android.htccontacts.R.string.GroupDetailMemberViewLabel);

        Intent intent = new Intent().setClassName(mAppContext,
                GroupPeopleView.class.getName());
        // Both tabs get the same ID and name extras; the order of the addTab calls puts the member
        // tab first and the actions tab second.
        intent.putExtra("GROUP_ID", mGroupId);
        intent.putExtra("GROUP_NAME", mGroupName);
        mPanelHost.addTab(mPanelHost.newTabSpec(tabMemberView)
                .setIndicator(tabMemberView,
                        r.getDrawable(R.drawable.common_icon_group_member_view_rest),
                        r.getDrawable(R.drawable.common_icon_group_member_view_on),
                        r.getDrawable(R.drawable.common_icon_overlay_group_member_view))
                .setContent(intent));

        intent = new Intent().setClassName(mAppContext,
                GroupDetailView.class.getName());
        intent.putExtra("GROUP_ID", mGroupId);
        intent.putExtra("GROUP_NAME", mGroupName);
        mPanelHost.addTab(mPanelHost.newTabSpec(tabSendGroup)
                .setIndicator(tabSendGroup,
                        r.getDrawable(R.drawable.common_icon_group_action_rest),
                        r.getDrawable(R.drawable.common_icon_group_action_on),
                        r.getDrawable(R.drawable.common_icon_overlay_group_action))
                .setContent(intent));
    }

    /**
     * Sets group detail cached.
     *
     * @param hasPhoto
     *            The flag of has photo.
     * @param b
     *            The group photo.
     * @param title
     *            The group title.
     * @param count
     *            The members count.
     * @param ml
     *            The member id list.
     */
    public void setCache(boolean hasPhoto, Bitmap b, String title, int count,
            ArrayList<Integer> ml) {
        if (mInfoCache == null) {
            mInfoCache = new GroupInfoCache();
        }
        mInfoCache.hasPhoto = hasPhoto;
        mInfoCache.bitmap = b;
        mInfoCache.title = title;
        mInfoCache.count = count;
        // Also updates mCacheCount and mGroupName, so later reads of these fields match the most
        // recent setCache call.
        mCacheCount = count;
        mGroupName = title;
        mInfoCache.memberlist = ml;
    }

    /**
     * Gets group detail cached.
     *
     * @return The group info cache.
     */
    public GroupInfoCache getCache() {
        // Returns the live cache object, so callers see later setCache updates and any change they
        // make to its fields.
        return mInfoCache;
    }
}
