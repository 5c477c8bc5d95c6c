/*
 * Fills the pictures-and-videos tab of a contact detail screen with list adapters from plugins
 * that carry this app's signature. onCreate reads the contact info from the parent tab activity,
 * registers mHandler for change messages, and starts ExteriorAdapterLoadingTask. That task
 * instantiates each plugin adapter in the background and adds it to the PartitionedHostAdapter as
 * soon as it is built. When loading ends, the list is set to an IndexListAdapter over them. Change
 * messages and mIsDirty decide when onResume or the handler refreshes the card title and link.
 * onDestroy unregisters the handler.
 */
package com.android.htccontacts;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.widget.IndexListAdapter;
import com.android.htccontacts.widget.PartitionedHostAdapter;
import com.android.htccontacts.widget.TabObserver;
import com.htc.opensense.plugin.ExteriorListAdapter;
import com.htc.opensense.plugin.PluginRegistryHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactDetailPluginAlbumActivity extends BaseListActivity implements TabObserver {
    private static String TAG = "ContactDetailPluginAlbumActivity";

    /**
     * Created in onCreate before the task starts, so onProgressUpdate always has a host to add to.
     */
    protected PartitionedHostAdapter mAlbumAdapters;
    protected HtcContactInfo mContactInfo;
    protected ContactDetailTabActivity mParent;
    /**
     * Starts true, so the first onResume refreshes the title and link.
     */
    private boolean mIsDirty = true;
    /**
     * Filled on the background thread, one entry per plugin that loads.
     */
    protected List<ExteriorListAdapter> mExteriorListAdapters;
    private final static int CONTACTS_CHANGED_MESSAGE = 1000;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView( R.layout.common_contact_detail_list );

        mList.setTopBorderHeight(0);
        ((TextView)findViewById(R.id.emptyText)).setText(R.string.htc_SNEmptyAlbumMsg);

        // The parent must be a ContactDetailTabActivity or this cast throws. Its info may be null,
        // which is why the registration below is guarded.
        mParent = (ContactDetailTabActivity)getParent();
        mContactInfo = (HtcContactInfo)mParent.mInfo;
        if(mContactInfo != null)
            mContactInfo.registerForChangedNotification(mHandler, CONTACTS_CHANGED_MESSAGE, null);

        mAlbumAdapters = new PartitionedHostAdapter(this);
        mExteriorListAdapters = new ArrayList<ExteriorListAdapter>();
        new ExteriorAdapterLoadingTask().execute();
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, so the handler gets no change messages after
        // destroy.
        if(mContactInfo != null)
            mContactInfo.unregisterForChangedNotification(mHandler);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared only once the parent reports that contact info has loaded. Until
        // then, each resume refreshes the title and link again.
        if (mIsDirty) {
            if (mParent.isContactInfoLoaded()) {
                mIsDirty = false;
            }
            ContactsUtils.updateContactCardTitle(this, mContactInfo, getString(R.string.pics_videos));
            ContactsUtils.updateContactCardLink(this, mContactInfo);
            // The parsed id is discarded; without contact info nothing is parsed.
            if (mContactInfo != null)
                ContentUris.parseId(mContactInfo.mContactUri);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data)
    {
        // Only RESULT_OK is handled, and super.onActivityResult is called only in that case.
        if(resultCode == RESULT_OK){
            // 753 is the contact link request
            if(753 == requestCode)
            {
            	Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT");
                // For request 753 the result intent is read without a null check. If either flag
                // is true and it carries a URI, the contact info is switched to that URI.
                final boolean bPureFlickr = data.getBooleanExtra(
                        "pure_flickr", false);
            	Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT bPureFlickr: "+bPureFlickr);
                final boolean bShouldRollBack = data.getBooleanExtra(
                        "rollback_contact", false);
            	Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT bShouldRollBack: "+bShouldRollBack);
                
                if (bPureFlickr == true || bShouldRollBack == true) {
                    final Uri uriFixed = data.getData();
                    if(uriFixed != null){
                    	Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT change uriFixed: "+uriFixed);
                        mContactInfo.forceContactChange(uriFixed);
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onTabControlPressed(final int currentTabIndex, final String currentTabTag) {
    }

    public void onTabControlReleased(final int currentTabIndex, final String currentTabTag) {
    }

    public void onTabSwitched(final int prevTabIndex, final int nowTabIndex, final java.lang.String prevTabTag,
            final java.lang.String nowTabTag) {
    }

    /**
     * Every change message marks the view dirty first. It is cleared only when the activity is in
     * the foreground and the result is a String. For example, "SUGGESTION_COMPLETED" in the
     * foreground refreshes the link and clears the flag; in the background the flag stays set, so
     * the next onResume refreshes the card.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CONTACTS_CHANGED_MESSAGE: {
                mIsDirty = true;
                if(mIsForegroundActivity){
                    AsyncResult ar = (AsyncResult)msg.obj;

                    if(null != ar && ar.result instanceof String){

                        // Both completion messages refresh the title; only the suggestion message
                        // below refreshes the link.
                        if ("ENTITY_QUERY_COMPLETED".equals(ar.result)
                            || "CONTACT_INFO_COMPLETED".equals(ar.result)) {
                            ContactsUtils.updateContactCardTitle(ContactDetailPluginAlbumActivity.this,
                                mContactInfo, getString(R.string.pics_videos));
                        }
                        if ("CONTACT_INFO_COMPLETED".equals(ar.result)) {
                        }
                        if ("SUGGESTION_COMPLETED".equals(ar.result)) {
                            ContactsUtils.updateContactCardLink(ContactDetailPluginAlbumActivity.this, mContactInfo);
                        }
                        mIsDirty = false;
                    }
                }
            }
            break;
            }
        }
    };

    /**
     * The progress type is ExteriorListAdapter, so each adapter is passed to the UI thread as soon
     * as it is built rather than all at the end.
     */
    private class ExteriorAdapterLoadingTask extends AsyncTask<Void, ExteriorListAdapter, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            List<ComponentName> componentNames = new ArrayList<ComponentName>();
            componentNames.addAll(Arrays.asList(PluginRegistryHelper.getPluginComponents(mAppContext, "AddFriendStreamStatusesAdapter")));

            for (ComponentName componentName : componentNames) {
                try {
                    Context pluginContext = null;

                    // A plugin whose package signature does not match this app's is logged and
                    // skipped. Its code is never loaded.
                    if (mAppContext.getPackageManager().checkSignatures(mAppContext.getPackageName(),
                            componentName.getPackageName()) != PackageManager.SIGNATURE_MATCH) {
                        Log.e(TAG, String.format("ExteriorListAdapter %s %s is not signed with the application's certificate.",
                                componentName.getPackageName(), componentName.getClassName()));
                        continue;
                    }

                    // CONTEXT_INCLUDE_CODE gives this context a class loader that can load the
                    // plugin package's classes.
                    pluginContext = mAppContext.createPackageContext(componentName.getPackageName(), Context.CONTEXT_INCLUDE_CODE| Context.CONTEXT_IGNORE_SECURITY);
                    ClassLoader pluginClassLoader = pluginContext.getClassLoader();

                    Class<? extends ExteriorListAdapter> cAdapter = (Class<? extends ExteriorListAdapter>)pluginClassLoader.loadClass(componentName.getClassName());
                    // The plugin class needs a public constructor taking the host context and then
                    // the plugin context. A class without one, or one whose instance is not an
                    // ExteriorListAdapter, fails here and is caught by the general handler below.
                    Constructor<? extends ExteriorListAdapter> adapterCtor = cAdapter.getConstructor(Context.class, Context.class);
                    ExteriorListAdapter exteriorListAdapter = adapterCtor.newInstance(mAppContext, pluginContext);
                    mExteriorListAdapters.add(exteriorListAdapter);
                    // Passes the entry just appended, so each progress update carries exactly one
                    // adapter.
                    publishProgress(mExteriorListAdapters.get(mExteriorListAdapters.size() - 1));
                } catch (PackageManager.NameNotFoundException e) {

                    // Each failure is logged with the package and class name, and the loop moves
                    // on to the next component.
                    Log.e(TAG, String.format("ExteriorListAdapter %s %s could not be instantiated.",
                                    componentName.getPackageName(), componentName.getClassName()), e);
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, String.format("ExteriorListAdapter %s %s could not be instantiated.",
                            componentName.getPackageName(), componentName.getClassName()), e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, String.format("ExteriorListAdapter %s %s could not be instantiated.",
                            componentName.getPackageName(), componentName.getClassName()), e);
                } catch (Exception e) {
                    Log.e(TAG, String.format("ExteriorListAdapter %s %s could not be instantiated.",
                            componentName.getPackageName(), componentName.getClassName()), e);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ExteriorListAdapter... exteriorAdapters) {
            // Runs on the UI thread; each publishProgress call passes a single adapter, so only
            // the first element is read.
            mAlbumAdapters.addExteriorAdapter(exteriorAdapters[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after every component has been tried. If no plugin loaded, the list still gets
            // an IndexListAdapter, wrapping a host with no exterior adapters.
            setListAdapter(new IndexListAdapter(mAppContext, mAlbumAdapters));
        }
    }
}
