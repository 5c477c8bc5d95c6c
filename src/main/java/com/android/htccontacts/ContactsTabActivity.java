/*
 * Hosts the People tabs. On creation it either answers a create-shortcut request and ends, or sets
 * up sync control and may start a SIM import into MyPhonebook. The tab overrides build the tab
 * list from the OpenSense, Espresso, Sense 1.5.1 and social network build checks, and choose the
 * current tab from an incoming intent. onNewIntent feeds each new intent into that choice.
 * onResume and finish both use the SyncControl that onCreate obtains only on its non-shortcut
 * path.
 */
package com.android.htccontacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.htccontacts.app.BaseTabActivity;
import com.android.htccontacts.customize.CustomizeResource;
import com.android.htccontacts.util.SNUtils;
import com.android.htccontacts.util.TMOClient;
import com.htc.util.contacts.BuildUtils;
import com.htc.util.contacts.SyncControl;
import com.htc.widget.TabSwitchHost;

import java.util.LinkedList;

/**
 * Root activity hosting the main tabs in People module
 */
public class ContactsTabActivity extends BaseTabActivity {

    private static final String TAG = "People_ContactsTabActivity";
    private static final boolean DEBUG = BuildUtils.isDebug();

    /**
     * setCurrentTab selects tabs by these strings, so each tag must match the one passed to
     * newTabSpec in the matching add*Tab method.
     */
    public static final String TAB_TAG_CALL_HISTORY = "PEOPLE_CALL_HISTORY";
    public static final String TAB_TAG_ONLINE_DIRECTORY = "PEOPLE_ONLINE_DIRECTORY";
    public static final String TAB_TAG_ALL_PEOPLE = "PEOPLE_ALL_PEOPLE";
    public static final String TAB_TAG_GROUP = "PEOPLE_GROUP";
    public static final String TAB_TAG_UPDATES_N_EVENTS = "PEOPLE_UPDATES_N_EVENTS";
    public static final String TAB_TAG_CUSTOM_FAVES = "PEOPLE_FAVES";


    /**
     * Value returned by the getPluginFeature override.
     */
    public static final String PLUGIN_FEATURE = "AddBrowseLayerTab";

    /**
     * setCurrentTab compares this class name with the incoming intent's component. A match that is
     * not this activity's own class opens the call history tab.
     */
    private static final String CALLHISTORY_ENTRY_COMPONENT = "com.android.htccontacts.ViewCallHistory";

    /**
     * Set in onCreate only when the intent is not a create-shortcut request. onResume and finish
     * dereference it.
     */
    private SyncControl mSyncControl;

    /**
     * Each tab has three drawable ids: rest, on and overlay. The add*Tab methods pass them to
     * setIndicator in that order.
     */
    private static int DRAWABLE_RES_ALL_PEOPLE_ON;
    private static int DRAWABLE_RES_ALL_PEOPLE_REST;
    private static int DRAWABLE_RES_ALL_PEOPLE_OVERLAY;
    private static int DRAWABLE_RES_GROUP_ON;
    private static int DRAWABLE_RES_GROUP_REST;
    private static int DRAWABLE_RES_GROUP_OVERLAY;
    private static int DRAWABLE_RES_FAVE_ON;
    private static int DRAWABLE_RES_FAVE_REST;
    private static int DRAWABLE_RES_FAVE_OVERLAY;
    private static int DRAWABLE_RES_UPDATES_AND_EVENTS_ON;
    private static int DRAWABLE_RES_UPDATES_AND_EVENTS_REST;
    private static int DRAWABLE_RES_UPDATES_AND_EVENTS_OVERLAY;
    private static int DRAWABLE_RES_CALL_HISTORY_ON;
    private static int DRAWABLE_RES_CALL_HISTORY_REST;
    private static int DRAWABLE_RES_CALL_HISTORY_OVERLAY;
    static {
        // Both branches assign identical ids, so the resulting drawables do not depend on the
        // isEspresso result.
        if (BuildUtils.Customization.isEspresso()) {
            DRAWABLE_RES_ALL_PEOPLE_ON = com.htc.R.drawable.common_icon_all_people_on;
            DRAWABLE_RES_ALL_PEOPLE_REST = com.htc.R.drawable.common_icon_all_people_rest;
            DRAWABLE_RES_ALL_PEOPLE_OVERLAY = com.htc.R.drawable.common_icon_overlay_people_all;
            DRAWABLE_RES_GROUP_ON = com.htc.R.drawable.common_icon_group_on;
            DRAWABLE_RES_GROUP_REST = com.htc.R.drawable.common_icon_group_rest;
            DRAWABLE_RES_GROUP_OVERLAY = com.htc.R.drawable.common_icon_overlay_people_group;
            DRAWABLE_RES_FAVE_ON = com.htc.R.drawable.common_icon_favorites_on;
            DRAWABLE_RES_FAVE_REST = com.htc.R.drawable.common_icon_favorites_rest;
            DRAWABLE_RES_FAVE_OVERLAY = com.htc.R.drawable.common_icon_overlay_favorites;
            DRAWABLE_RES_UPDATES_AND_EVENTS_ON = com.htc.R.drawable.common_icon_update_on;
            DRAWABLE_RES_UPDATES_AND_EVENTS_REST = com.htc.R.drawable.common_icon_update_rest;
            DRAWABLE_RES_UPDATES_AND_EVENTS_OVERLAY = com.htc.R.drawable.common_icon_overlay_update;
            DRAWABLE_RES_CALL_HISTORY_ON = com.htc.R.drawable.common_icon_call_history_on;
            DRAWABLE_RES_CALL_HISTORY_REST = com.htc.R.drawable.common_icon_call_history_rest;
            DRAWABLE_RES_CALL_HISTORY_OVERLAY = com.htc.R.drawable.common_icon_overlay_call_history;
        } else {
            DRAWABLE_RES_ALL_PEOPLE_ON = com.htc.R.drawable.common_icon_all_people_on;
            DRAWABLE_RES_ALL_PEOPLE_REST = com.htc.R.drawable.common_icon_all_people_rest;
            DRAWABLE_RES_ALL_PEOPLE_OVERLAY = com.htc.R.drawable.common_icon_overlay_people_all;
            DRAWABLE_RES_GROUP_ON = com.htc.R.drawable.common_icon_group_on;
            DRAWABLE_RES_GROUP_REST = com.htc.R.drawable.common_icon_group_rest;
            DRAWABLE_RES_GROUP_OVERLAY = com.htc.R.drawable.common_icon_overlay_people_group;
            DRAWABLE_RES_FAVE_ON = com.htc.R.drawable.common_icon_favorites_on;
            DRAWABLE_RES_FAVE_REST = com.htc.R.drawable.common_icon_favorites_rest;
            DRAWABLE_RES_FAVE_OVERLAY = com.htc.R.drawable.common_icon_overlay_favorites;
            DRAWABLE_RES_UPDATES_AND_EVENTS_ON = com.htc.R.drawable.common_icon_update_on;
            DRAWABLE_RES_UPDATES_AND_EVENTS_REST = com.htc.R.drawable.common_icon_update_rest;
            DRAWABLE_RES_UPDATES_AND_EVENTS_OVERLAY = com.htc.R.drawable.common_icon_overlay_update;
            DRAWABLE_RES_CALL_HISTORY_ON = com.htc.R.drawable.common_icon_call_history_on;
            DRAWABLE_RES_CALL_HISTORY_REST = com.htc.R.drawable.common_icon_call_history_rest;
            DRAWABLE_RES_CALL_HISTORY_OVERLAY = com.htc.R.drawable.common_icon_overlay_call_history;
        }
    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        //if created because of shortcut intent
        final Intent intent = getIntent();
        final String action = intent.getAction();
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            setupShortcut();
            // super.finish is used because this class's finish override only moves the task to the
            // back. The shortcut activity has to actually end after setting its result.
            super.finish();
        } else {
            // The customized resource cache is cleared on every non-shortcut creation.
            CustomizeResource.clearAllResourceCache();

            // The sync control is named "People". The Facebook and Flickr account types are
            // registered through addExceptionAccountType, and SyncControl decides what that
            // exception means.
            mSyncControl = SyncControl.getSyncControl("People");
            mSyncControl.addExceptionAccountType("com.htc.socialnetwork.facebook");
            mSyncControl.addExceptionAccountType("com.htc.socialnetwork.flickr");

            if (TMOClient.isMyPhonebookEnabled()) {
                // start MyPhonebook SIM import
                Intent importIntent = new Intent("android.intent.action.IMPORT_SIM_TO_MYPHONEBOOK");
                // The intent carries only an action. If no activity handles it, startActivity
                // throws ActivityNotFoundException.
                startActivity(importIntent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // OpenSense unloading/loading plugins
        if (BuildUtils.OpenSense.isOpenSenseEnabled() || SNUtils.isOpenSenseEnabled(this)) {
            // Either the build-level check or the SNUtils setting check is enough to trigger the
            // plugin reload on each resume.
            LoadPlugins();
        }
        // Runs on every resume and needs mSyncControl from onCreate's non-shortcut path.
        mSyncControl.setCancel("com.android.contacts", true);
    }

    @Override
    public void onNewIntent(Intent intent){
        // The new intent is stored first, so later getIntent calls return it, and only then is the
        // tab chosen from it.
        setIntent(intent);
        setCurrentTab(intent);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void finish(){
        // keep the activity alive in the background instead of finishing it
        moveTaskToBack(true);

        // Each time the user leaves, auto-cancel is removed and pending syncs are started. The
        // activity stays alive in the background.
        mSyncControl.removeAutoCancel();
        mSyncControl.startPendingSync();

    }

    @Override
    protected String getPluginFeature() {
        return PLUGIN_FEATURE;
    }

    private boolean isChina() {
        // Always returns false, so every branch guarded by isChina takes the non-China path.
        return false;
    }

    @Override
    protected void setCurrentTab(Intent intent) {

        // Picks the tab from the intent. A call-history entry component goes straight to call
        // history. Any other intent first shows All People, then may switch to call history based
        // on the MIME type, or to Updates and Events based on the Uri's tab parameter.
        TabSwitchHost tabHost = getTabHost();
        Intent targetIntent = intent;
        // Requires an intent with an explicit component. If getComponent() is null, this line
        // throws NullPointerException.
        String targetComponentName = targetIntent.getComponent().getClassName();

        // For example, an intent whose component is com.android.htccontacts.ViewCallHistory,
        // rather than this activity, opens call history directly.
        if (!getClass().getName().equals(targetComponentName)
                && CALLHISTORY_ENTRY_COMPONENT.equals(targetComponentName)) {//launched through call history entry
            tabHost.setCurrentTabByTag(TAB_TAG_CALL_HISTORY);
        } else{
            String targetTabTag = TAB_TAG_ALL_PEOPLE;

            tabHost.setCurrentTabByTag(targetTabTag); //set All people be default tab before checking uri of intent

            Uri intentData = intent.getData();
            intent.getStringExtra("type");

            String typeQueryParameter = null;
            String extractedType = null;
            // The provider's type for the data Uri takes precedence. The intent's own type is used
            // only when there is no data or the resolver returns null.
            if(intentData != null){
                ContentResolver resolver = getContentResolver();
                extractedType = resolver.getType(intentData);
                typeQueryParameter = intentData.getQueryParameter("tab");
            }
            if (extractedType == null) {
                extractedType = intent.getType();
            }
            // For example, a Uri whose provider type is vnd.android.cursor.dir/calls selects call
            // history.
            if(extractedType != null && extractedType.equals("vnd.android.cursor.dir/calls")){
                targetTabTag = TAB_TAG_CALL_HISTORY;
            }

            // The tab parameter is checked after the type. A Uri with a calls type and ?tab=UnE
            // therefore ends on Updates and Events, not call history.
            if(typeQueryParameter != null && typeQueryParameter.equals("UnE")){
                targetTabTag = TAB_TAG_UPDATES_N_EVENTS;

                // Only the jump to Updates and Events sends this broadcast, with TYPE set to UnE.
                Intent displayLoadingIntent = new Intent("android.intent.action.PEOPLE_NOTIFICATION_REMOVE");
                displayLoadingIntent.putExtra("TYPE", "UnE");
                sendBroadcast(displayLoadingIntent);

            }
            // When neither check matched, this selects All People again.
            tabHost.setCurrentTabByTag(targetTabTag);
        }
    }

    private void setupShortcut() {
        // The shortcut launches this same class through ACTION_MAIN and is labeled with the
        // allPeople string.
        final Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(getApplication(), getClass().getName());
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.allPeople));
        // If building the icon resource throws, the exception is logged and the result is still
        // returned, just without an icon extra.
        try {
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplication(),
                    R.drawable.people));
        } catch (Exception e) {
            Log.e(TAG, "loadContactPhoto: exception", e);
        }
        // The result is set here, and onCreate then ends the activity through super.finish.
        setResult(RESULT_OK, intent);
    }

    /**
     * Appends one TabSpec whose content is an explicit intent for the All People browse activity.
     * Each add*Tab method follows this pattern with its own tag, label and drawables.
     */
    private void addAllPeopleTab(LinkedList<TabSwitchHost.TabSpec> tabs, TabSwitchHost tabHost, Resources r){
        Intent tabIntent = new Intent().setClassName(this, BrowseContactsAllActivity.class.getName());
        tabs.add(tabHost.newTabSpec(TAB_TAG_ALL_PEOPLE).setIndicator(getString(R.string.browse_tab_label_all),
                r.getDrawable(DRAWABLE_RES_ALL_PEOPLE_REST),
                r.getDrawable(DRAWABLE_RES_ALL_PEOPLE_ON),
                r.getDrawable(DRAWABLE_RES_ALL_PEOPLE_OVERLAY)).setContent(tabIntent));
    }

    private void addGroupTab(LinkedList<TabSwitchHost.TabSpec> tabs, TabSwitchHost tabHost, Resources r){
        Intent tabIntent = new Intent().setClassName(this, BrowseGroupsActivity.class.getName());
        tabs.add(tabHost.newTabSpec(TAB_TAG_GROUP).setIndicator(getString(R.string.browse_tab_label_groups),
                r.getDrawable(DRAWABLE_RES_GROUP_REST),
                r.getDrawable(DRAWABLE_RES_GROUP_ON),
                r.getDrawable(DRAWABLE_RES_GROUP_OVERLAY)).setContent(tabIntent));
    }

    /**
     * Both branches open the online directories activity. The non-Espresso branch uses the
     * online-contact icons, while the Espresso branch reuses the Updates and Events drawables.
     */
    private void addOnlineDirectoryTab(LinkedList<TabSwitchHost.TabSpec> tabs, TabSwitchHost tabHost, Resources r){
        if (!BuildUtils.Customization.isEspresso()) {
            Intent tabIntent = new Intent().setClassName(this, BrowseOnlineDirectoriesActivity.class.getName());
            tabs.add(tabHost.newTabSpec(TAB_TAG_ONLINE_DIRECTORY).setIndicator(getString(R.string.browse_tab_label_online_directories),
                    r.getDrawable(com.htc.R.drawable.common_icon_online_contact_rest),
                    r.getDrawable(com.htc.R.drawable.common_icon_online_contact_on),
                    r.getDrawable(com.htc.R.drawable.common_icon_overlay_online_contact)).setContent(tabIntent));
        }
        else {
            Intent tabIntent = new Intent().setClassName(this, BrowseOnlineDirectoriesActivity.class.getName());
            tabs.add(tabHost.newTabSpec(TAB_TAG_ONLINE_DIRECTORY).setIndicator(getString(R.string.browse_tab_label_online_directories),
                    r.getDrawable(DRAWABLE_RES_UPDATES_AND_EVENTS_REST),
                    r.getDrawable(DRAWABLE_RES_UPDATES_AND_EVENTS_ON),
                    r.getDrawable(DRAWABLE_RES_UPDATES_AND_EVENTS_OVERLAY)).setContent(tabIntent));
        }
    }

    private void addCallHistoryTab(LinkedList<TabSwitchHost.TabSpec> tabs, TabSwitchHost tabHost, Resources r){
        Intent tabIntent = new Intent().setClassName(this, BrowseCallHistoryActivity.class.getName());
        tabs.add(tabHost.newTabSpec(TAB_TAG_CALL_HISTORY).setIndicator(getString(R.string.browse_tab_label_call_history),
                r.getDrawable(DRAWABLE_RES_CALL_HISTORY_REST),
                r.getDrawable(DRAWABLE_RES_CALL_HISTORY_ON),
                r.getDrawable(DRAWABLE_RES_CALL_HISTORY_OVERLAY)).setContent(tabIntent));
    }

    private void addUpdatesAndEventsTab(LinkedList<TabSwitchHost.TabSpec> tabs, TabSwitchHost tabHost, Resources r){
        Intent tabIntent = new Intent().setClassName(this, BrowseUpdateAndEventActivity.class.getName());
        tabs.add(tabHost.newTabSpec(TAB_TAG_UPDATES_N_EVENTS).setIndicator(getString(R.string.contact_label_updatesAndEvents),
                r.getDrawable(DRAWABLE_RES_UPDATES_AND_EVENTS_REST),
                r.getDrawable(DRAWABLE_RES_UPDATES_AND_EVENTS_ON),
                r.getDrawable(DRAWABLE_RES_UPDATES_AND_EVENTS_OVERLAY)).setContent(tabIntent));
    }

    private void addFavesTab(LinkedList<TabSwitchHost.TabSpec> tabs, TabSwitchHost tabHost, Resources r){
        // The faves tab opens the partial contacts browse activity.
        Intent tabIntent = new Intent().setClassName(this, BrowseContactsPartialActivity.class.getName());
        tabs.add(tabHost.newTabSpec(TAB_TAG_CUSTOM_FAVES).setIndicator(getString(R.string.browse_tab_label_faves),
                r.getDrawable(DRAWABLE_RES_FAVE_REST),
                r.getDrawable(DRAWABLE_RES_FAVE_ON),
                r.getDrawable(DRAWABLE_RES_FAVE_OVERLAY)).setContent(tabIntent));
    }

    @Override
    protected LinkedList<TabSwitchHost.TabSpec> getLocalTabSpec(TabSwitchHost tabHost) {
        // Tabs are returned in display order. Without OpenSense the order is All People, then
        // Faves or Groups, then an optional social tab, then call history. With OpenSense it is
        // All People, Faves or Groups, Online Directory, then call history.
        Resources r = getResources();

        LinkedList<TabSwitchHost.TabSpec> tabs = new LinkedList <TabSwitchHost.TabSpec>();

        // OpenSense counts as on when either the build flag or the SNUtils setting reports it.
        // Only when both are off is the social-network-gated layout used.
        if (!BuildUtils.OpenSense.isOpenSenseEnabled() && !SNUtils.isOpenSenseEnabled(ContactsTabActivity.this)) {
            addAllPeopleTab(tabs, tabHost, r);
            // Espresso builds show Faves in place of Groups in both layouts.
            if(BuildUtils.Customization.isEspresso()){
            	addFavesTab(tabs, tabHost, r);
            } else {
                addGroupTab(tabs, tabHost, r);
            }

            // if CSC enabled social network and not CHINA version
            if (BuildUtils.Customization.isSense1_5_1()) {

                // Since isChina is false, only the social network flag decides here. For example,
                // Sense 1.5.1 with social network on adds Online Directory, giving All People,
                // Groups, Online Directory, Call History on a non-Espresso build.
                if (isChina() || !BuildUtils.SocialNetwork.isSocialNetworkEnabled()) {
                    //Nothing
                } else {
                    addOnlineDirectoryTab(tabs, tabHost, r);
                }
            } else {
                // On builds that are not Sense 1.5.1, an enabled social network adds Updates and
                // Events instead of Online Directory.
                if (isChina() || !BuildUtils.SocialNetwork.isSocialNetworkEnabled()) {
                    //Nothing
                } else {
                    addUpdatesAndEventsTab(tabs, tabHost, r);
                }
            }
            addCallHistoryTab(tabs, tabHost, r);

        } else {
            addAllPeopleTab(tabs, tabHost, r);
            if(BuildUtils.Customization.isEspresso()){
            	addFavesTab(tabs, tabHost, r);
            } else {
                addGroupTab(tabs, tabHost, r);
            }
            // if not CHINA version
            if (isChina()) {
                //Nothing
            } else {
                // With OpenSense on, Online Directory is added whatever the social network flag
                // says.
                addOnlineDirectoryTab(tabs, tabHost, r);
            }
            addCallHistoryTab(tabs, tabHost, r);
        }
        return tabs;
    }
}
