/*
 * Builds the blacklist screen as a two-tab switcher. init inflates the tab layout through the HTC
 * resource context and adds one tab for HtcContactBlackListActivity and one for
 * HtcCallLogBlackListActivity. onCreate runs init, then stores a window manager handle in a static
 * field. Other activities use that field through the static checkNeedProtection to decide whether
 * to open the password screen. onNewIntent moves back to the first tab and sets mResetPosition.
 */
package com.android.htccontacts.blacklist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.IWindowManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.htc.R;
import com.htc.res.HtcResources;
import com.htc.widget.TabSwitchActivity;
import com.htc.widget.TabSwitchHost;

public class HtcBlackListActivity extends TabSwitchActivity {
    private static final String LOG_TAG = "HtcBlackListActivity";
    private static final boolean DEBUG = true;
    
    private static final int TAB_BLACKLIST_VIEW = 0;
    private static final int TAB_CALL_LOG_VIEW = 1;
 
    /**
     * Static so the static checkNeedProtection can reach it; it stays null until some instance's
     * onCreate has run.
     */
    private static IWindowManager mWM;
    
    public boolean mResetPosition = false;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // init calls requestWindowFeature before setContentView, an order Android requires, so it
        // runs right after super.onCreate and before anything else touches the window.
        init();
        mWM = IWindowManager.Stub.asInterface(ServiceManager
                .getService(Context.WINDOW_SERVICE));
    }

    @Override 
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // Every new intent goes back to the first tab; mResetPosition records that this happened.
        setCurrentTab(newIntent);
        mResetPosition = true;
    }
    
    private void setCurrentTab(Intent intent) {
        int currentView = TAB_BLACKLIST_VIEW;

        // the extra and the MIME type are read, but the first tab is always selected
        intent.getStringExtra("type");
        intent.getType();
        
        getTabHost().setCurrentTab(currentView);
    }
    
    public void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context mContext = null;
        try{
            // com.htc resource IDs such as R.layout.tab_switch are inflated through the context
            // HtcResources returns; a lookup failure is only logged and leaves mContext null.
            mContext = HtcResources.getContext(this);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.toString() );
        }
        View v = LayoutInflater.from(mContext).inflate(R.layout.tab_switch, null, false);
        // A view can have only one parent, so any parent is detached before the view becomes the
        // content view.
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent != null) {
            parent.removeView(v);
        }
        setContentView(v);

        TabSwitchHost mPanelHost = getTabHost();
        Resources res = getResources();
        
        // Tab: All
        Intent listIntent = new Intent().setClassName(this, HtcContactBlackListActivity.class.getName());
        // Tab order fixes the indices: this first tab is index 0, which matches
        // TAB_BLACKLIST_VIEW, the tab setCurrentTab selects.
        mPanelHost.addTab(mPanelHost.newTabSpec(getString(com.android.htccontacts.R.string.htc_tab_label_all))
        .setIndicator(getString(com.android.htccontacts.R.string.htc_tab_label_all),
                              res.getDrawable(com.android.htccontacts.R.drawable.phone_block_rest),
                              res.getDrawable(com.android.htccontacts.R.drawable.phone_block_on),
                              res.getDrawable(com.android.htccontacts.R.drawable.overlay_block))
        .setContent(listIntent));
                
        
        // Tab: Call History
        Intent callHistoryIntent = new Intent().setClassName(this, HtcCallLogBlackListActivity.class.getName());
        // Second tab, index 1 (TAB_CALL_LOG_VIEW), which hosts the blocked-call history activity.
        mPanelHost.addTab(mPanelHost.newTabSpec(getString(com.android.htccontacts.R.string.htc_tab_lable_call_history))
        .setIndicator(getString(com.android.htccontacts.R.string.htc_tab_lable_call_history),
                              res.getDrawable(com.android.htccontacts.R.drawable.phone_block_history_rest),
                              res.getDrawable(com.android.htccontacts.R.drawable.phone_block_history_on),
                              res.getDrawable(com.android.htccontacts.R.drawable.overlay_block_history))
        .setContent(callHistoryIntent));
        
    }
    
    /**
     * Only an Activity context can start the password screen here; for any other context nothing
     * happens. The password activity receives the "go_back" extra set to true.
     */
    private static void enterPasswordIfNeed(final Context ctx) {
        if ( ctx instanceof Activity) {
            Intent intent = new Intent(ctx, HtcEnterBlacklistPwActivity.class);
            intent.putExtra("go_back", true);
            ((Activity) ctx).startActivity(intent);
        }
    }
    /**
     * Asks the window manager whether the keyguard is locked and, if so, opens the password
     * screen. A RemoteException is logged and treated as not locked. Relies on mWM having been set
     * by an HtcBlackListActivity onCreate.
     */
    public static void checkNeedProtection(Context ctx) {
        boolean NeedProtection = false;
        try {
            NeedProtection = mWM.isKeyguardLocked();
        } catch (RemoteException ex) {
            Log.e(LOG_TAG, "RemoteException: " + ex.getMessage());
        }
        if (NeedProtection) {
            Log.d(LOG_TAG, "------------enterPasswordIfNeed: ");
            enterPasswordIfNeed(ctx);
        }
    }

}
