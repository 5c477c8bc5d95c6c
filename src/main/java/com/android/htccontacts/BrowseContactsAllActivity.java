/*
 * Shows every contact in one list inside the contacts tab host, and handles taps, context menus,
 * option menus, import/export and hardware-key search for that list. Long-running deletes and
 * phone-to-SIM copies run as WeakAsyncTask instances stored in mWeakAsyncTaskManage by task id.
 * Their progress dialogs are cached in mManagedDialog, so onStart can attach a fresh dialog to a
 * delete task that is still running. The context menu and the chosen item share state:
 * queryPrimaryNumberInfo fills the mTemp* fields when the menu is built, and onContextItemSelected
 * reads them later. After a requery, a Handler post followed by a one-shot idle handler refreshes
 * the my-contact-card row and starts the indicator. An async query loads IP dial prefixes that the
 * context menu can put in front of a number.
 */
package com.android.htccontacts;

import android.accounts.Account;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.provider.HtcContactsContract;
import android.provider.HtcUnionContact;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.htccontacts.app.ContactsListActivity;
import com.android.htccontacts.indicator.IndicatorResult;
import com.android.htccontacts.model.Sources;
import com.android.htccontacts.util.AccountSelectionUtil;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.PhoneUtils;
import com.android.htccontacts.util.WeakAsyncTask;
import com.android.htccontacts.widget.AllPeopleListWrapperAdapter;
import com.android.htccontacts.widget.TabObserver;
import com.android.internal.telephony.IccContract;
import com.htc.app.HtcProgressDialog;
import com.htc.util.contacts.BuildUtils;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.phone.DialUtils;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.InsertNewListAdapterInterface;
import com.htc.widget.Title1;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class BrowseContactsAllActivity extends ContactsListActivity implements TabObserver {
    private static final String TAG = "BrowseContactsAllActivity";
    /**
     * Keys into mManagedDialog. createProgressDialog reuses one progress dialog per key instead of
     * building a new one each time a task starts or is reattached.
     */
    private static final int ID_DELETE_CONTACT_PROGRESS_DIALOG = 100;
    private static final int ID_SAVE_CONTACT_PROGRESS_DIALOG = 101;

    private AllPeopleListWrapperAdapter mWrapperAdapter;
    private AllContactsItemListAdapter mAdapter;

    /**
     * Request codes for startActivityForResult.
     */
    private static final int REQUEST_BASE = 0xf000;
    /**
     * Each request code is REQUEST_BASE plus a small offset. onActivityResult switches on these
     * codes and passes any other code to the superclass.
     */
    private static final int REQUEST_DELETE_CONTACTS = REQUEST_BASE + 1;
    private static final int REQUEST_VIEW_CONTACTS_OPTION = REQUEST_BASE + 2;
    private static final int REQUEST_SAVE_CONTACTS_SIM_TO_SIM = REQUEST_BASE + 3;
    private static final int REQUEST_SAVE_CONTACTS_PHONE_TO_SIM = REQUEST_BASE + 4;

    /**
     * Task id
     */
    private static final int TASK_BASE = 0xf0;
    /**
     * Keys into mWeakAsyncTaskManage. runAyncTask will not start a second task under the same key
     * while the stored one is PENDING or RUNNING.
     */
    private static final int TASK_DELETE_CONTACTS = TASK_BASE + 1;
    private static final int TASK_SAVE_CONTACTS_PHONE_TO_SIM = TASK_BASE + 2;

    /**
     * Dialogs by id. createProgressDialog fills this map, and onDestroy dismisses any dialog in it
     * that is still showing.
     */
    private HashMap<Integer, Dialog> mManagedDialog = new HashMap<Integer, Dialog>();
    /**
     * Latest task started for each TASK_* id. onStart reads it to find a running delete task, and
     * onDestroy empties it.
     */
    private HashMap<Integer, WeakAsyncTask> mWeakAsyncTaskManage = new HashMap<Integer, WeakAsyncTask>();

    /**
     * Built on the activity's thread during construction. The indicator runner posted through it
     * therefore runs on the UI thread, even when onIndicatorResult is called from elsewhere.
     */
    private Handler mHandler = new Handler();
    /**
     * The one toast that createToast hands out. The save task changes its text for each error
     * instead of making new toasts.
     */
    private Toast mToast = null;

    static final String SIGNAL_PAUSE = "com.htc.content.Intent.ACTION_SOCIAL_PAUSE";

    static final String SIGNAL_GO = "com.htc.content.Intent.ACTION_SOCIAL_GO";

    /**
     * Each context menu id is also passed as the item's order, so items sort by these values. IP
     * dial, at 9, always comes last.
     */
    static final int CONTEXT_MENU_ITEM_CALL_DEFAULT = 1;

    static final int CONTEXT_MENU_ITEM_SEND_SMS = 2;

    static final int CONTEXT_MENU_EDIT_CONTACT = 3;

    static final int CONTEXT_MENU_DELETE_CONTACT = 4;

    static final int CONTEXT_MENU_SHARE_CONTACT_VIA_SMS = 5;

    static final int CONTEXT_MENU_EDIT_MY_CONTACT_CARD = 6;

    static final int CONTEXT_MENU_SEND_MY_CONTACT_CARD = 7;

    static final int CONTEXT_MENU_ADD_AS_BLACKLIST = 8;

    static final int CONTEXT_MENU_IP_DIAL = 9;

    /**
     * Option menu ids. onCreateOptionsMenu adds MENU_ADD_CONTACT through MENU_COMPANY_DIRECTORY,
     * and onOptionsItemSelected dispatches on the same ids.
     */
    private static final int MENU_HOME = Menu.FIRST;
    private static final int MENU_ADD_CONTACT = Menu.FIRST + 1;
    private static final int MENU_DISPLAY_OPTION = Menu.FIRST + 2;
    private static final int MENU_DELETE_CONTACT = Menu.FIRST + 3;

    private static final int MENU_IMPORT_EXPORT = Menu.FIRST + 4;
    private static final int MENU_COMPANY_DIRECTORY = Menu.FIRST + 5;

    private static final int MENU_VZW_BACKUP_ASSISTANT = Menu.FIRST + 6;

    private static final int MENU_SAVE_CONTACTS_SIM_TO_SIM = Menu.FIRST + 7;
    
    /**
     * Primary number, its type label and its numeric type for the contact whose context menu was
     * opened last. queryPrimaryNumberInfo sets them and onContextItemSelected reads them, so they
     * hold only that one contact.
     */
    private String mTempNumber;
    private String mTempPhoneTypeString;
    private int mTempPhoneNumberType;
    
    /**
     * Outcomes returned by saveToSim. SIM_FULL and SIM_ERROR stop SaveContactsPhoneToSIMTask.
     * getSaveToSimResultString turns each code except OK into a message.
     */
    private static final int SAVE_TO_SIM_RESULT_CODE_OK = 1;
    private static final int SAVE_TO_SIM_RESULT_CODE_EXISTED = 2;
    private static final int SAVE_TO_SIM_RESULT_CODE_SIM_FULL = 3;
    private static final int SAVE_TO_SIM_RESULT_CODE_SIM_ERROR = 4;

    /**
     * Fallback SIM name length for when ContactsUtils.getSIMMaxAlphaTagLength returns zero or
     * less. mMaxAlphaTagLength is static, so every instance shares it, and onCreate sets it before
     * trimSIMName uses it.
     */
    private static final int sDefaultMaxAlphaTagLength = 15;
    private static int mMaxAlphaTagLength = -1;
    /**
     * Token that onQueryComplete matches to spot the IP dial query. Column 1 of the projection,
     * "number", is the prefix read in editNumberWithIpDialPrefix.
     */
    private static final int IP_DIAL_QUERY_TOKEN = 2010;
    public static final String[] IP_DIAL_COLUMNS_PROJECTION = new String[] {
        "_id",
        "number"
    };
    /**
     * Cursor of IP dial prefixes. It stays null until QueryIPDialHandler delivers a result, and
     * getIpDialItemCount treats null as zero prefixes.
     */
    Cursor mIpDialCursor;
    QueryIPDialHandler mQueryIPDialHandler;
    
    @Override
    public void onCreate(Bundle icicle) {
        // The superclass onCreate runs first, so the list view and mAppContext exist before the
        // context menu and the wake lock are set up here.
        super.onCreate(icicle);
        
        final Title1 title = (Title1)findViewById(com.htc.R.id.title_1);
        if (null != title)
            title.setTitle1(R.string.browse_title_all);

        registerForContextMenu(getListView());        
        createWakeLock(mAppContext);
        // A result of zero or less from the SIM query falls back to 15 characters, so trimSIMName
        // always has a positive limit.
        mMaxAlphaTagLength = ContactsUtils.getSIMMaxAlphaTagLength();
        if (mMaxAlphaTagLength <= 0) {
            mMaxAlphaTagLength = sDefaultMaxAlphaTagLength;
        }
        
        // The prefix query starts only when the IP dial customization is on. Otherwise
        // mIpDialCursor stays null and the IP dial menu item is never added.
        if (BuildUtils.Customization.isIpDialEnable()) {
            queryIpDialCursor();
        }    
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        // Registers for tab events only when the parent is ContactsTabActivity. A standalone
        // launch therefore never gets onTabControlPressed or onTabSwitched.
        if (getParent() instanceof ContactsTabActivity) {
            ((ContactsTabActivity) getParent()).registerTabObserver(this);
        }

        // When a resume requery is pending, the card refresh is left to
        // DelayedStartQueryMyContactAndIndicator, which runs after the query finishes. Otherwise
        // it is done right away.
        if (!mIsResumeRequery && null != mWrapperAdapter) {
            mWrapperAdapter.refreshMyContactCard();
        }

        // Sends the pause broadcast while this list is in front. onPause sends the matching go
        // broadcast, so each resume pairs with one pause.
        pauseSocialNetworkSync();
    }

    @Override
    public void onPause() {
        super.onPause();

        resumeSocialNetworkSync();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A delete task can outlive a stop/start cycle. If it is still RUNNING,
        // reInitProgressDialog shows a progress dialog again, restored to the progress counted so
        // far.
        WeakAsyncTask deleteContactsTask = mWeakAsyncTaskManage.get(TASK_DELETE_CONTACTS);
        if (null != deleteContactsTask
                && deleteContactsTask instanceof DeleteContactsTask) {
            AsyncTask.Status status = deleteContactsTask.getStatus();
            if (AsyncTask.Status.RUNNING == status) {
                Log.i("blah", "Delete contacts task status: running");
                ((DeleteContactsTask) deleteContactsTask).reInitProgressDialog(this);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        cleanManagedDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the task references. The tasks themselves keep running, but they hold the activity
        // only weakly.
        mWeakAsyncTaskManage.clear();
        for (Dialog d : mManagedDialog.values()) {
            if (d != null &&
                    d.isShowing()) {
                d.dismiss();
            }
        }
        unregisterForContextMenu(getListView());
        
		// Removes the idle handler if one was queued, so it cannot run for a destroyed activity.
		if (null != delayedStartQueryMyContactAndIndicator)
			Looper.myQueue().removeIdleHandler(
					delayedStartQueryMyContactAndIndicator);
    }

    @Override
    protected void doOnResumeWithourRequery() {
        // On a resume without a requery, the rows are kept and only the indicator data is updated.
        if (null != mAdapter) {
            mAdapter.updateIndicator();
        }
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.common_browse_list;
    }

    @Override
    protected View getPreContentView() {        
        // Returns a layout the app built ahead of time, or null when PeopleApp has no instance
        // yet.
        final PeopleApp app = PeopleApp.getInstance();
        return (null == app) ? null : app.getPreInflatedAllContactLayout();
    }

    @Override
    protected boolean isIndicatorEnabled() {
        return true;
    }

    @Override
    protected boolean isFastScrollerEnabled() {
        return true;
    }

    @Override
    public void onTabControlPressed(int tabIndex, String tabTag) {
        // Pressing the All People tab control pauses the indicator. onTabSwitched does the same
        // when that tab is selected again while already showing.
        if (tabTag.equals(ContactsTabActivity.TAB_TAG_ALL_PEOPLE)) {
            pauseIndicator();
        }
    }

    @Override
    public void onTabControlReleased(int tabIndex, String tabTag) {
    }

    @Override
    public void onTabSwitched(int fromTab, int toTab, String fromTabTag, String toTabTag) {
        if (fromTab == toTab && toTabTag.equals(ContactsTabActivity.TAB_TAG_ALL_PEOPLE)) {
            pauseIndicator();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menus are built once here. onPrepareOptionsMenu changes nothing, so these five items
        // always show.
        menu.add(0, MENU_ADD_CONTACT, 0,
                R.string.htc_ListItemAddPerson).setIcon(com.htc.R.drawable.icon_menu_add);
        menu.add(0, MENU_DISPLAY_OPTION, 0,
                R.string.menu_view_display_option).setIcon(com.htc.R.drawable.icon_menu_view);

        menu.add(0, MENU_DELETE_CONTACT, 0,
                R.string.menu_deleteContact).setIcon(com.htc.R.drawable.icon_menu_delete);
        menu.add(0, MENU_IMPORT_EXPORT, 0,
                R.string.menu_import_export).setIcon(R.drawable.icon_menu_import_contacts);
        menu.add(0, MENU_COMPANY_DIRECTORY, 0,
                R.string.htc_company_directory).setIcon(R.drawable.icon_menu_company);
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {        
        return true;
    }
    
    /**
     * Shows or hides the item with menuId. It does nothing if the menu or the item is null.
     */
    private void setMenuItemEnable(Menu menu, int menuId, boolean enable) {
        if (null != menu) {
            final MenuItem item = menu.findItem(menuId);
            if (null != item)
                item.setVisible(enable);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_ADD_CONTACT: {
                doAddContact();
                break;
            }

            case MENU_DISPLAY_OPTION: {
                doViewDisplayOption();
                break;
            }

            case MENU_DELETE_CONTACT: {
                deleteContacts();
                break;
            }
            
            case MENU_IMPORT_EXPORT: {
                displayImportExportDialog();
                break;
            }
            
            case MENU_COMPANY_DIRECTORY: {
                // When ContactsUtils.checkExchangeReady reports true, the company directory picker
                // opens. Otherwise the mail client component named below is launched instead.
                boolean hasExchange = ContactsUtils.checkExchangeReady(BrowseContactsAllActivity.this);
                if (hasExchange) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClassName("com.android.htccontacts", "com.android.htccontacts.HtcCompanyDirectoryPicker");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClassName("com.htc.android.mail", "com.htc.android.mail.easclient.EASClient");
                    startActivity(intent);
                }
                
                break;
            }
            // MENU_SAVE_CONTACTS_SIM_TO_SIM is handled here but is not added in
            // onCreateOptionsMenu.
            case MENU_SAVE_CONTACTS_SIM_TO_SIM: {
                saveContactsSIMToSIM();
                break;
            }
            
            // Ids not handled here go to the superclass, and its return value is passed back.
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }    

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        final HtcAdapterView.AdapterContextMenuInfo menuInfoIn;
        try {
            // A menuInfo of any other type throws ClassCastException and no menu is built. The
            // list view's divider is reset to the standard list divider before the menu opens.
            menuInfoIn = (HtcAdapterView.AdapterContextMenuInfo) menuInfo;
            if (menuInfoIn.targetView instanceof HtcListView) {
                 ((HtcListView)menuInfoIn.targetView).setDivider(getResources().getDrawable(com.htc.R.drawable.list_divider));
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }

        final int itemPos = menuInfoIn.position;
        // The wrapper adapter may return a Cursor positioned at the row, or some other object.
        // Only Cursor items get a menu here.
        final Object obj = getListAdapter().getItem(itemPos);           
        
        if(obj instanceof Cursor){
            final Cursor cursor = (Cursor)obj;
            if(null != cursor){                
                final String accountType = cursor.getString(cursor.getColumnIndex("ext_account_Type"));        
                // Rows whose account type is "DeviceOnly" get the my-contact-card menu from
                // setupContextMenuForHeader instead of the contact actions.
                if("DeviceOnly".equals(accountType)){
                    setupContextMenuForHeader(menu, itemPos);
                }
                else{
                    String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                    
                    //need to query CommonDataKinds.Phone
                    queryPrimaryNumberInfo(cursor);
                    
                    // Title fallback order: the display name, then the primary number, then the
                    // unknown string. For example, a contact with no name and number 5551234 gets
                    // "5551234" as its title.
                    if (!TextUtils.isEmpty(displayName)) {
                        menu.setHeaderTitle(displayName);
                    }
                    else if (!TextUtils.isEmpty(mTempNumber)) {
                        menu.setHeaderTitle(mTempNumber);
                    }
                    else{
                        menu.setHeaderTitle(R.string.unknown);
                    }
                    
                    // The call item appears only when the contact has a primary number. For
                    // non-SIM contacts, its label is "Call" plus a space plus the type label, such
                    // as "Call Mobile". SIM contacts show "Call" alone.
                    if (!TextUtils.isEmpty(mTempNumber)) {
                        StringBuilder contextMenuItemCallDefault = new StringBuilder();
                        contextMenuItemCallDefault.append(getString(R.string.menu_call)); 
                        
                        boolean isSIMContact = mAdapter.isSimContactItem(cursor);
                        if (!isSIMContact) {
                            contextMenuItemCallDefault.append(" "); 
                            if (mTempPhoneTypeString != null) {
                                contextMenuItemCallDefault.append(mTempPhoneTypeString);  
                            }
                        }
                        menu.add(0, CONTEXT_MENU_ITEM_CALL_DEFAULT, 
                             CONTEXT_MENU_ITEM_CALL_DEFAULT,
                             contextMenuItemCallDefault.toString());
                    }
                    
                    final long personId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
                    // ContactsUtils.isEditableContact decides from the account type alone whether
                    // both edit and delete are offered.
                    final boolean isEditable = ContactsUtils.isEditableContact(mAppContext, accountType);                
                    
                        
                    if (isEditable) {
                        menu.add(0, CONTEXT_MENU_EDIT_CONTACT, CONTEXT_MENU_EDIT_CONTACT, R.string.menu_popup_editContact);
                    }
                    
                    if (isEditable) {
                        menu.add(0, CONTEXT_MENU_DELETE_CONTACT, CONTEXT_MENU_DELETE_CONTACT,
                                R.string.menu_popup_deleteContact);
                    }    
                    
                    // Sharing as a vCard is offered for every account type except the one social
                    // network type named here.
                    if (!"com.htc.socialnetwork.facebook".equals(accountType)) {
                        menu.add(0, CONTEXT_MENU_SHARE_CONTACT_VIA_SMS, CONTEXT_MENU_SHARE_CONTACT_VIA_SMS,
                                R.string.menu_sendContactAsVcard);
                    }
                    
                    // All three conditions are needed: the feature is on, at least one prefix has
                    // loaded, and the contact has a number to prefix.
                    if (BuildUtils.Customization.isIpDialEnable() && getIpDialItemCount() > 0
                            && !TextUtils.isEmpty(mTempNumber)) {
                        // Add ip dial as the last menu item.
                        menu.add(0, CONTEXT_MENU_IP_DIAL, CONTEXT_MENU_IP_DIAL,
                                R.string.htc_ip_dial);
                    }
                }
            }        
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final HtcAdapterView.AdapterContextMenuInfo menuInfo;
        try {
            // Only AdapterContextMenuInfo carries a list position. Any other type ends handling
            // and returns false.
            menuInfo = (HtcAdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfoIn", e);
            return false;
        }

        final int itemPos = menuInfo.position;

        Dialog dialog = null;
        Intent it = null;
        Cursor cursor = null;
        Uri uri = null;
        switch (item .getItemId()) {
            case CONTEXT_MENU_ITEM_CALL_DEFAULT:
                // mTempNumber was filled when the menu was built, so the call goes to the primary
                // number shown in the menu label. The extras pass the photo flag, the contact id
                // as a string, the name, the number and the numeric type.
                if(mTempNumber != null){
                    final Cursor itemCursor = getItemOfPositionExcludeHeader(itemPos);
                    
                    final Intent callIntent = new Intent(Intent.ACTION_CALL_PRIVILEGED,DialUtils.makeDialUri(mTempNumber));
                    final long photoId = itemCursor.getLong(itemCursor.getColumnIndex(Contacts.PHOTO_ID));
                    // hasPhoto is set only when the row has a positive photo id.
                    if(photoId > 0){
                        callIntent.putExtra("hasPhoto", true);
                    }
                    String name = itemCursor.getString(itemCursor.getColumnIndex(Contacts.DISPLAY_NAME));
                    callIntent.putExtra("personId", String.valueOf(itemCursor.getLong(itemCursor.getColumnIndex(Contacts._ID))));
                    callIntent.putExtra("name", name);
                    callIntent.putExtra("number", mTempNumber);
                    callIntent.putExtra("numberType", mTempPhoneNumberType);
                    startActivity(callIntent);
                }               
                break;
            case CONTEXT_MENU_ITEM_SEND_SMS:
                if(mTempNumber != null){
                  ContactsUtils.initiateSms(this, mTempNumber);
                }
                break;
            case CONTEXT_MENU_EDIT_CONTACT:
                // getEditIntent returns null when getItemOfPositionExcludeHeader finds no cursor.
                final Intent editIntent = getEditIntent(itemPos);
                startActivity(editIntent);
                break;
            case CONTEXT_MENU_DELETE_CONTACT:
                // The builder from ContactsUtils is shown and its dialog handed to manageDialog.
                // If the builder is null, nothing happens.
                final HtcAlertDialog.Builder confirm = getDeleteConfirmDialog(itemPos);
                if (null != confirm) {
                    dialog = confirm.show();
                    manageDialog(dialog);
                }
                break;
            case CONTEXT_MENU_SHARE_CONTACT_VIA_SMS:
                it = new Intent("com.android.htccontacts.ACTION_SEND_CONTACT");
                cursor = getItemOfPositionExcludeHeader(itemPos);
                // The contact URI from the adapter is typed as text/x-vCard, so the send-contact
                // activity gets both the contact and the format.
                uri = mAdapter.getContactUri(cursor);
                it.setDataAndType(uri, "text/x-vCard");
                startActivity(it);
                break;
            case CONTEXT_MENU_EDIT_MY_CONTACT_CARD:
                cursor = getItemOfPositionExcludeHeader(itemPos);
                final long lMyContactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
                editMyContactCard(lMyContactId);
                break;
            case CONTEXT_MENU_ADD_AS_BLACKLIST:
                cursor = getItemOfPositionExcludeHeader(itemPos);
                addContactToBlacklist(cursor);
                break;
            case CONTEXT_MENU_IP_DIAL:
                // Uses the number saved when the menu was built, not a fresh query.
                editNumberWithIpDialPrefix(mTempNumber);
                break;
            default:
                break;
        }
        return true;
    }
        
    private void queryIpDialCursor() {
        // The query runs asynchronously through AsyncQueryHandler. Its result reaches
        // mIpDialCursor only through QueryIPDialHandler.onQueryComplete.
        mQueryIPDialHandler = new QueryIPDialHandler(this);
        mQueryIPDialHandler.startQuery(IP_DIAL_QUERY_TOKEN, null,
                Uri.parse("content://com.android.contacts/ip_dial"), IP_DIAL_COLUMNS_PROJECTION, null, null, null);
    }
    
    /**
     * Opens the dialer in edit mode with the number prefilled, so the user can check it before
     * calling. An empty or null number opens nothing.
     */
    void editNumberBeforeCall(String number) {
        Log.e(TAG, "edit number before call");
        if (!TextUtils.isEmpty(number)) {
            Intent dialerEditor = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
            dialerEditor.putExtra("edit_mode", true);
            startActivity(dialerEditor);
        } 
    }
    
    /**
     * With exactly one prefix, it is used straight away. With any other count, a list dialog of
     * the "number" column lets the user choose. For example, prefix "100" and number "5551234"
     * give "1005551234" in the dialer. If the cursor is null, nothing happens.
     */
    private void editNumberWithIpDialPrefix(final String number) {
        Log.e(TAG, "editNumberWithIpDialPrefix");
        if (null != mIpDialCursor) {
            if (mIpDialCursor.getCount() == 1) {
                mIpDialCursor.moveToFirst();
                final String prefix = mIpDialCursor.getString(1);
                final String ipDialNumber = prefix + number;
                editNumberBeforeCall(ipDialNumber);
            } else {
                DialogInterface.OnClickListener OnClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the chosen row; column 1 of that row is the selected prefix.
                        mIpDialCursor.moveToPosition(which);
                        final String prefix = mIpDialCursor.getString(1);
                        final String ipDialNumber = prefix + number;
                        editNumberBeforeCall(ipDialNumber);
                    }
                };
                getResources();
                Resources res = getResources();
                CharSequence title = res.getString(R.string.htc_select_ip_dial_dialog_title);
                new HtcAlertDialog.Builder(this).setTitle(title)
                        .setCursor(mIpDialCursor, OnClickListener, "number")
                        .setCancelable(true).show();
            }
        }
    }

    private int getIpDialItemCount() {
        return null != mIpDialCursor ?  mIpDialCursor.getCount() : 0;
    }

    /**
     * Menu for the my-contact-card row: an edit item and a send item under the card's title.
     */
    private void setupContextMenuForHeader(ContextMenu menu, int itemPos){        
        menu.setHeaderTitle(R.string.htc_me_my_contact_card);
        menu.add(0, CONTEXT_MENU_EDIT_MY_CONTACT_CARD, CONTEXT_MENU_EDIT_MY_CONTACT_CARD, R.string.menu_editMyContactCard);
        menu.add(0, CONTEXT_MENU_SEND_MY_CONTACT_CARD, CONTEXT_MENU_SEND_MY_CONTACT_CARD, R.string.menu_sendMyContactCard);
    }
    
    /**
     * Runs off the main thread and looks for the user's own contact id in the cached ids from
     * ContactsUtility. onPostExecute then opens the editor when the id is positive, and the card
     * viewer otherwise.
     */
    private static class viewEditMyContactCardTask extends WeakAsyncTask<Void, Void, Long, BrowseContactsAllActivity> {

        public viewEditMyContactCardTask(BrowseContactsAllActivity target) {
            super(target);
        }

        @Override
        protected Long doInBackground(BrowseContactsAllActivity target, Void... params) {
            // Stays 0 unless the bundle has a positive raw contact id under "_id" and the Data
            // query for that raw contact returns no rows. In that case the bundle's contact id is
            // used.
            long lMyContactId = 0;
            Context context = target;
            Bundle bundleId = ContactsUtility.getCacheMyContactIds(((BrowseContactsAllActivity)context).getContentResolver());
            if(null != bundleId){
                if(bundleId.containsKey("_id")){
                    final long lMyRawContactId = bundleId.getLong("_id");
                    if (0 < lMyRawContactId) {
                        // Only Data._ID is needed, because the query checks whether the raw
                        // contact has any data rows at all.
                        final Cursor cursorData = ((BrowseContactsAllActivity)context).getContentResolver().query(Data.CONTENT_URI, new String[] {Data._ID},
                                Data.RAW_CONTACT_ID + " = " + lMyRawContactId, null, null);
                        
                        if(null != cursorData){
                            if( cursorData.moveToNext() ){
                                if (cursorData.getCount() == 0)
                                    lMyContactId = bundleId.getLong(RawContacts.CONTACT_ID);
                            } else {
                                lMyContactId = bundleId.getLong(RawContacts.CONTACT_ID);
                            }
                            // Closed on both paths through the moveToNext branch.
                            cursorData.close();
                        }
                    } 
                } 
            }
            return lMyContactId;
        }

        @Override
        protected void onPostExecute(BrowseContactsAllActivity target, Long result) {
            long lMyContactId = result;
            // A result of 0 means no editable id was found, so the card viewer opens instead of
            // the editor.
            if (0 < lMyContactId) {
                target.editMyContactCard(lMyContactId);
            } else {
                target.veiwMyContactCard();
            }
        }
    }
    
    /**
     * Reads the id and the account type on the calling thread, because the cursor may move before
     * the worker runs. The success dialog is shown straight away, without waiting for the worker
     * thread.
     */
    private void addContactToBlacklist(final Cursor cursor) {
        final long personId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
        final String accountType = cursor.getString(cursor.getColumnIndex("ext_account_Type"));

        Thread thread = new Thread() {

            @Override
            public void run() {
                // insert into blacklist
                final Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, personId);
                final ContentValues cValues = new ContentValues();
                // Setting SEND_TO_VOICEMAIL to 1 on the aggregate contact is how the contact is
                // blocked.
                cValues.put(Contacts.SEND_TO_VOICEMAIL, 1);
                getContentResolver().update(uri, cValues, null, null);

                // SIM contacts also get an empty insert into the blocked-SIM URI, with the contact
                // id appended.
                if (TextUtils.equals("com.anddroid.contacts.sim",
                        accountType)) {
                    final Uri simContactUri = ContentUris.withAppendedId(
                            HtcContactsContract.BLOCKED_SIM.CONTENT_URI, personId);
                    cValues.clear();
                    getContentResolver().insert(simContactUri, cValues);
                }
            }

        };
        thread.start();

        HtcAlertDialog.Builder b = new HtcAlertDialog.Builder(BrowseContactsAllActivity.this);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setTitle(R.string.htc_title_black_list);
        b.setMessage(getResources().getString(R.string.htc_toast_add_to_blacklist_success));
        b.setPositiveButton(R.string.ok, null);
        Dialog d = b.show();
        manageDialog(d);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog ids here are string resource ids. handleImportRequest and handleExportRequest
        // call showDialog with the chosen item's resource id, and that id arrives here.
        switch (id) {
            case R.string.import_from_sim:
            case R.string.import_from_sdcard:
                // The import choices leave out SIM accounts, matching the account list in
                // handleImportRequest. The export choice uses the full account list.
                dialog = AccountSelectionUtil.getSelectAccountDialogWithoutSim(this, id);
                return dialog;

            case R.string.export_to_sdcard:
                dialog = AccountSelectionUtil.getSelectAccountDialog(this, id);
                return dialog;

            default:
                break;
        }
        
        return super.onCreateDialog(id);
    }

    @Override
    public void onListItemClick(HtcListView l, View v, int position, long id) {
        // Positions are in wrapper-adapter space, so rows the wrapper adds, such as the insert
        // row, are handled by the branches below.
        Object item = mWrapperAdapter.getItem(position);        
        
        if (item instanceof Cursor) {
            Cursor c = (Cursor)item;            
            
            // The user's own card starts viewEditMyContactCardTask, which decides off the main
            // thread whether to edit or only view it.
            if (mAdapter.isMyContactItem(c)) {
                new viewEditMyContactCardTask(BrowseContactsAllActivity.this).execute();
            } else {
                if (mAdapter.isSimContactItem(c)) {
                    Uri uri = mAdapter.getContactUri(c);                    
                    // SIM contacts get account_type appended as a query parameter, so the detail
                    // screen knows the contact comes from the SIM.
                    startActivity(ContactsUtils.getOpenContactDetailIntent(Uri.parse(uri + "?account_type=" + "com.anddroid.contacts.sim")));
                }else{
                    Uri uri = mAdapter.getContactUri(c);
                    startActivity(ContactsUtils.getOpenContactDetailIntent(uri));
                }
            }
        } else if ("MyContact".equals(item.toString())) {
            new viewEditMyContactCardTask(BrowseContactsAllActivity.this).execute();

        } else if (v.isClickable()) {
            v.performClick();
        } else if(position == 0){
            doAddContact();
        }        
    }
    
    private void veiwMyContactCard() {
        startActivity(ContactsUtils.getMyContactCardIntent());
    }
    
    private void editMyContactCard(long lMyContactId) {
        // Despite the name rawContactUri, the id is appended to Contacts.CONTENT_URI, so the
        // editor receives an aggregate contact URI.
        final Uri rawContactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, lMyContactId);
        final Intent editIntent = new Intent(Intent.ACTION_EDIT, rawContactUri);        
        startActivity(editIntent);
    }

    private void doAddContact() {
    	Intent intent = ContactsUtils.getAddContactIntent();
		startActivity(intent);
    }

    private void doViewDisplayOption() {
        // The display options screen reports in onActivityResult whether the view changed. If it
        // did, mIsDirty is set.
        startActivityForResult(ContactsUtils.getDisplayOptionIntent(getApplication()), REQUEST_VIEW_CONTACTS_OPTION);
    }

    private void deleteContacts() {
        // The picker returns the selected ids and SIM flags. onActivityResult hands them to
        // handleDeleteContactList.
        startActivityForResult(ContactsUtils.getDeleteContactsIntent(), REQUEST_DELETE_CONTACTS);
    }

    private void saveContactsPhoneToSIM() {
        // Opens the multiple-pick screen over Contacts.CONTENT_URI with filter_account_mode 4. The
        // picked ids come back under REQUEST_SAVE_CONTACTS_PHONE_TO_SIM.
        Intent intent = new Intent("com.android.htccontacts.ACTION_PICK_MULTIPLE"); 
        intent.putExtra("filter_account_mode", 4);
        intent.setData(Contacts.CONTENT_URI);
        startActivityForResult(intent, REQUEST_SAVE_CONTACTS_PHONE_TO_SIM);
    }

    private void saveContactsSIMToSIM() {
        // ImportSIMActivity is started with the SIM account name and type. An error message it
        // returns is shown as a toast in onActivityResult.
        Intent importIntent = new Intent(this, ImportSIMActivity.class);
        importIntent.putExtra("account_name", "SIM");
        importIntent.putExtra("account_type", "com.anddroid.contacts.sim");

        startActivityForResult(importIntent, REQUEST_SAVE_CONTACTS_SIM_TO_SIM);
    }

    /**
     * Both handlers pass the id list and the matching SIM flags to runAyncTask. That call returns
     * false, and starts nothing, while a task of the same kind is pending or running.
     */
    private void handleDeleteContactList(ArrayList<Integer> list, boolean[] isSimArray) {
        runAyncTask(TASK_DELETE_CONTACTS, list, isSimArray);
    }
    
    private void handleSaveContactListPhoneToSIM(ArrayList<Integer> list, boolean[] isSimArray) {
        runAyncTask(TASK_SAVE_CONTACTS_PHONE_TO_SIM, list, isSimArray);
    }
    
    /**
     * Copies picked phone contacts to the SIM. Each raw contact yields one SIM entry per phone
     * number, or one per number-and-email pair when emails exist. The whole run stops at the first
     * SIM-full or SIM-error result, which is also shown in a toast.
     */
    static class SaveContactsPhoneToSIMTask extends WeakAsyncTask<Object, Void, Integer, BrowseContactsAllActivity> {
        /**
         * Weak references keep the task from holding the dialog and the toast beyond their own
         * lifetime.
         */
        WeakReference<HtcProgressDialog> progressRef = null;
        WeakReference<Toast> toastRef = null;
        /**
         * The number of picked contact ids, used as the progress maximum.
         */
        int saveNum = 0;

        public SaveContactsPhoneToSIMTask(BrowseContactsAllActivity activity, int size) {
            super(activity);          
            saveNum = size;
        }

        @Override
        protected void onPreExecute(BrowseContactsAllActivity target) {
            // The dialog comes from target's cache under ID_SAVE_CONTACT_PROGRESS_DIALOG, so
            // repeated runs reuse the same dialog.
            progressRef = new WeakReference<HtcProgressDialog>(
                target.createProgressDialog(
                ID_SAVE_CONTACT_PROGRESS_DIALOG,
                R.string.htc_saving_contacts_phone_to_sim_title,
                R.string.htc_saving_contacts_phone_to_sim_message));

            toastRef = new WeakReference<Toast>(target.createToast());            

            final HtcProgressDialog d = progressRef.get();
            
            d.setMax(saveNum);
            if (null != d && !d.isShowing()) {
                d.show();
            }
        }

        @Override
        protected Integer doInBackground(BrowseContactsAllActivity target, Object... params) {
            // params[0] is the id list and params[1] the SIM flag array from runAyncTask. This
            // task reads only the id list.
            final ArrayList<Integer> contactIdList = (ArrayList)params[0];
            final int size = contactIdList.size();

            if (null == contactIdList || size == 0)
                return 0;

            // The partial wake lock keeps the CPU running through the SIM writes. It is released
            // after the loop, before returning 1.
            target.acquireWakeLock();
            final ContentResolver resolver = target.getContentResolver();
          
            // Builds a quoted IN clause. For example, ids [3, 7] give "contact_id IN ('3','7')".
            String where = RawContactsEntity.CONTACT_ID +" IN ("; 
            for(int index = 0; index < size; index++){
                final int contactId = contactIdList.get(index);
                
                if(index == (size - 1)){
                    where += "'" + contactId + "'";
                }else{
                    where += "'" + contactId + "',";
                }
            }
               
            where +=")";        
                
            // RawContactsEntity returns one row per data item. The iterator regroups those rows
            // into one Entity for each raw contact of the listed contacts.
            final Cursor rawCursor = resolver.query(RawContactsEntity.CONTENT_URI, null, where, null, null);
            EntityIterator iterator = RawContacts.newEntityIterator(rawCursor);                    
                
            // Holds the latest non-OK result within the current entity's numbers. It is tested
            // after each entity to decide whether to stop the whole run.
            int last_result = SAVE_TO_SIM_RESULT_CODE_OK;

            entityLoop: while(iterator.hasNext()){
                final Entity entity = iterator.next();
                final ContentValues entValues = entity.getEntityValues();
                final String contactId = entValues.getAsString(RawContactsEntity.CONTACT_ID);
                
                String name = null;
                Vector<String> Numbers = new Vector<String>();
                Vector<String> Emails = new Vector<String>();
                
                // Walks the data items. The structured name's display name becomes the SIM name,
                // and every phone number and email address is collected.
                for (Entity.NamedContentValues namedContentValues : entity.getSubValues()) {
                    ContentValues contentValues = namedContentValues.values;
                    String key = contentValues.getAsString(Data.MIMETYPE);
                    
                    if (key != null) {
                        if (StructuredName.CONTENT_ITEM_TYPE.equals(key)) {
                            name = contentValues.getAsString(StructuredName.DISPLAY_NAME);
                        } else if (Phone.CONTENT_ITEM_TYPE.equals(key)) {
                            Numbers.add(contentValues.getAsString(Phone.NUMBER));
                        }
                        if (Email.CONTENT_ITEM_TYPE.equals(key)) {
                            Emails.add(contentValues.getAsString(Email.DATA));
                        }
                    }
                }
                
                if (Numbers.size() > 0) {
                    final String[] numbers = Numbers.toArray(new String[Numbers.size()]);
                    int result = SAVE_TO_SIM_RESULT_CODE_OK;
                    
                    // Each number is saved with every email in turn. For example, two numbers and
                    // two emails give four saveToSim calls. A full SIM or a SIM error breaks out
                    // of the email loop.
                    for (String number : numbers) {
                        if (Emails.size() > 0) {
                            String[] emails = Emails.toArray(new String[Emails.size()]);

                            for (String email : emails) {
                                result = target.saveToSim(number, null, null, email, name);
                                if (result == SAVE_TO_SIM_RESULT_CODE_OK) {
                                    continue;
                                } else {
                                    last_result = result;
                                    if (result == SAVE_TO_SIM_RESULT_CODE_SIM_FULL
                                            || result == SAVE_TO_SIM_RESULT_CODE_SIM_ERROR) {
                                        break;
                                    }
                                }   
                            }
                        } else {
                            // A contact without emails gets one SIM entry per number, with no
                            // email.
                            result = target.saveToSim(number, null, null, null, name);
                        }
                        if(result == SAVE_TO_SIM_RESULT_CODE_OK) {
                            continue;
                        }else{
                            last_result = result;
                            String error_msg = target.getSaveToSimResultString(result);
                            Log.d(TAG, error_msg);

                            // Other failures, such as EXISTED, are logged and the next number is
                            // tried. Only FULL or ERROR stops the number loop.
                            if((result == SAVE_TO_SIM_RESULT_CODE_SIM_FULL) || (result == SAVE_TO_SIM_RESULT_CODE_SIM_ERROR)){
                                break;
                            }
                        }
                    }//number for loop                    
                }//if number
                
                // A full SIM or a SIM error ends all entity processing. The toast explains why the
                // copy stopped early.
                if((last_result == SAVE_TO_SIM_RESULT_CODE_SIM_FULL)
                        || last_result == SAVE_TO_SIM_RESULT_CODE_SIM_ERROR){
                    final Toast toast = toastRef.get();                        
                   
                    if(null != toast){
                        toast.setText(target.getSaveToSimResultString(last_result));
                        toast.show();                        
                    }   
                    
                    break entityLoop;
                }
            
                // Advances the progress dialog by one for each processed raw contact.
                publishProgress(); 
            }//loop while
                                 
            if (iterator != null) {
                iterator.close();
            }  
            target.releaseWakeLock();            
            return 1;
        }

        @Override
        protected void onPostExecute(BrowseContactsAllActivity target, Integer result) {
            // The dialog may already be gone if the activity was destroyed, so it is dismissed
            // only when it still exists and is showing.
            Dialog d = progressRef.get();
            if (null != d && d.isShowing()) {
                d.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // onProgressUpdate runs on the UI thread, so the dialog can be updated directly.
            HtcProgressDialog d = progressRef.get();
            
            if(null != d){
                d.incrementProgressBy(1);
            }
        }
    }
    
    /**
     * Deletes picked contacts. SIM contacts are deleted through the ICC phonebook URI, and phone
     * contacts are grouped into applyBatch calls of a size that depends on how many were picked.
     * progressCount tracks how far the run has gone, so a dialog rebuilt by reInitProgressDialog
     * can resume at the right point.
     */
    static class DeleteContactsTask extends
            WeakAsyncTask<Object, Integer, Integer, BrowseContactsAllActivity> {
        /**
         * Set again in doInBackground from the list size. The value 8 here applies only until
         * then.
         */
        int APPLY_BATCH_SIZE = 8;
        /**
         * Contact ids waiting for the next applyBatch call. flushApplyBatchList empties it.
         */
        private ArrayList<Long> applyBatchList = new ArrayList<Long>();
        WeakReference<HtcProgressDialog> progressRef = null;
        int deleteNum = 0;
        int progressCount = 0;

        public DeleteContactsTask(BrowseContactsAllActivity activity, int size) {
            super(activity);
            deleteNum = size;
        }

        /**
         * Flushes when force is true or when at least APPLY_BATCH_SIZE ids are waiting. An empty
         * list never triggers a call. It returns the reported count, or 0 when there is no flush.
         */
        private int tryToFlushApplyBatchList(ContentResolver resolver, boolean force) {
            int counts = 0;

            final int size = applyBatchList.size();
            if (size > 0 && (force || size >= APPLY_BATCH_SIZE)) {
                counts = flushApplyBatchList(resolver);
            }
            return counts;
        }

        /**
         * The operations are built before the list is cleared. A RemoteException or
         * OperationApplicationException is printed, the ids are still dropped, and the count
         * returned is whatever was summed before the failure.
         */
        private int flushApplyBatchList(ContentResolver resolver) {
            int counts = 0;
            final ArrayList<ContentProviderOperation> operations = createOperation();
            applyBatchList.clear();

            try {
                final ContentProviderResult[] results = resolver.applyBatch(
                        ContactsContract.AUTHORITY, operations);

                if (results != null) {
                    for (ContentProviderResult result : results) {
                        // The result is the sum of the counts the provider reports for each delete
                        // operation.
                        counts += result.count;
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }

            return counts;
        }

        private ArrayList<ContentProviderOperation> createOperation() {
            final Uri baseUri = ContactsContract.Contacts.CONTENT_URI;
            final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

            for (long contactId : applyBatchList) {
                // Each id becomes a delete of Contacts.CONTENT_URI with that id appended, the
                // aggregate contact URI.
                final Uri deletionUri = ContentUris.appendId(baseUri.buildUpon(), contactId).build();
                ContentProviderOperation.Builder operationBuilder = ContentProviderOperation
                        .newDelete(deletionUri);
                operationList.add(operationBuilder.build());
            }

            return operationList;
        }

        /**
         * Called from onPreExecute and again from onStart after a stop. It resets the progress to
         * 0, and then, only when the dialog was not already showing, shows it and adds back
         * progressCount. For example, with 30 picked and 12 counted, the dialog comes back at 12
         * of 30.
         */
        public void reInitProgressDialog(BrowseContactsAllActivity target) {
            progressRef = new WeakReference<HtcProgressDialog>(
                    target.createProgressDialog(ID_DELETE_CONTACT_PROGRESS_DIALOG,
                            R.string.htc_deleting_contacts_title,
                            R.string.htc_deleting_contacts_message));

            final HtcProgressDialog d = progressRef.get();
            Log.i("blah", "Progress Info - count: " + progressCount + ", total: " + deleteNum);
            d.setMax(deleteNum);
            d.setProgress(0);
            if (null != d && !d.isShowing()) {
                d.show();
                target.manageDialog(d);
                d.incrementProgressBy(progressCount);
            }
        }

        @Override
        protected void onPreExecute(BrowseContactsAllActivity target) {
            // A new run starts counting from zero, so the dialog is not restored with a previous
            // run's count.
            progressCount = 0;
            reInitProgressDialog(target);
        }

        @Override
        protected Integer doInBackground(BrowseContactsAllActivity target, Object... params) {
            final ArrayList<Integer> contactIdList = (ArrayList) params[0];
            final boolean[] isSimArray = (boolean[]) params[1];
            final int size = contactIdList.size();

            // An empty list returns 0 before the wake lock is taken.
            if (null == contactIdList || size == 0)
                return 0;

            target.acquireWakeLock();

            long startTime = System.currentTimeMillis();
            final Uri uri = Contacts.CONTENT_URI;
            final ContentResolver resolver = target.getContentResolver();
            boolean isSimInContacts = false;

            // Batch size grows with the size of the selection: 7 contacts give batches of 3, 15
            // give 5, 30 give 8. For 7 phone contacts, flushes happen at indexes 2 and 5, and the
            // last one is forced at index 6.
            if (size <= 10) {
                APPLY_BATCH_SIZE = 3;
            } else if (size <= 20) {
                APPLY_BATCH_SIZE = 5;
            } else {
                APPLY_BATCH_SIZE = 8;
            }

            for (int index = 0; index < size; index++) {
                int deleteCount = 0;
                final int contactId = contactIdList.get(index);
                final Uri deleteUri;
                // isSimArray is parallel to the id list, so index i flags whether id i is a SIM
                // contact, whose delete URI comes from the ICC phonebook.
                if (isSimArray[index]) {
                    deleteUri = com.htc.provider.IccContract.getDeleteIccPhonebookUri(contactId, resolver);
                    isSimInContacts = true;
                } else {
                    deleteUri = ContentUris.withAppendedId(uri, contactId);
                }

                // isSimInContacts stays true once any SIM id is seen. From then on, every later
                // id, SIM or not, is deleted one at a time with resolver.delete, and progress
                // advances by 1 per id.
                if (isSimInContacts) {
                    final int deleteCounts = resolver.delete(deleteUri, null, null);
                    deleteCount++;
                } else {
                    if (APPLY_BATCH_SIZE > 1) {
                        applyBatchList.add((long) contactId);
                        deleteCount += tryToFlushApplyBatchList(resolver, false);
                    } else {
                        final int deleteCounts = resolver.delete(deleteUri, null, null);
                        deleteCount += deleteCounts;
                    }
                }

                // After the last id, any leftover ids are flushed even when fewer than
                // APPLY_BATCH_SIZE are waiting.
                if (index == (size - 1)) {
                    deleteCount += tryToFlushApplyBatchList(resolver, true);
                }

                // Published for every index. For batched ids the value is 0 until a flush, and
                // then the batch's summed count.
                publishProgress(deleteCount);
            }

            // broadcast the favorite change for the deleted contacts
            ContactsUtils.broadcastFavoriteChangeIntentWithDeltedContactList(target, contactIdList, isSimInContacts);
            target.releaseWakeLock();
            return 1;
        }

        @Override
        protected void onPostExecute(BrowseContactsAllActivity target, Integer result) {
            Dialog d = progressRef.get();
            if (null != d && d.isShowing()) {
                d.dismiss();
            }
            // After the dialog closes, ContactsUtils.triggerExchangeSyc is called so the change is
            // synced.
            ContactsUtils.triggerExchangeSyc(target);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            HtcProgressDialog d = progressRef.get();
            
            // A missing or null value counts as 1. A 0 from a batched index adds nothing, while
            // progressCount keeps the running total for reInitProgressDialog.
            int progress = 1;
            if (values.length > 0) {
                final Integer obj = values[0];
                progress = obj != null ? obj : 1;
                
                progressCount += progress;
            }
            if(null != d){
                d.incrementProgressBy(progress);
            }
        }
    }

    /**
     * Runnable that only calls Sources.getInstance with the given context. prepareSourceInstance
     * posts it to a background worker.
     */
    private static class ObtainSourcesInstanceRun implements Runnable{
        public Context context;

        public ObtainSourcesInstanceRun(Context c){
            context = c;
        }

        @Override
        public void run() {
            Sources.getInstance(context);
        }
    };
    

    /**
     * Row view holder that adds the indicator count view. Indicator results are handed to the UI
     * thread through mHandler.
     */
    protected class AllContactsItemCache extends ContactsListActivity.ContactListItemCache {
        public TextView indicatorTextView;

        @Override
        public void onIndicatorResult(IndicatorResult result) {
            super.onIndicatorResult(result);

            // Applying the result is left to PeopleIndicatorUpdateRunner on mHandler's thread,
            // after the superclass has handled it.
            mHandler.post(new PeopleIndicatorUpdateRunner(this, result));
        }

        @Override
        public void setIndicatorViewVisiblity(int visiblity) {
            indicatorTextView.setVisibility(visiblity);
        }

        @Override
        public void setIndicatorCount(int count) {
            // Counts above 99 show "99+", 1 to 99 show the number, and 0 or less hides the view.
            // For example, 150 shows "99+" and 5 shows "5".
            if (count > 0) {
                if (count > 99) {
                    indicatorTextView.setText("99+");
                    indicatorTextView.setVisibility(View.VISIBLE);
                } else {
                    indicatorTextView.setText(count + "");
                    indicatorTextView.setVisibility(View.VISIBLE);
                }
            } else {
                indicatorTextView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Applies one indicator result to a row on the UI thread and records the count and status in
     * the adapter.
     */
    private final class PeopleIndicatorUpdateRunner implements Runnable {
        private AllContactsItemCache cache;
        private IndicatorResult result;

        public PeopleIndicatorUpdateRunner(AllContactsItemCache cache, IndicatorResult result) {
            this.cache = cache;
            this.result = result;
        }

        @Override
        public void run() {
            Bundle bundle = result.getBundle();
            if (bundle != null) {
                long contactId = bundle.getLong("contactId");
                // Row views are reused, so the result is applied only if the cache still holds the
                // contact the result was computed for.
                if (contactId == cache.contactId) {
                    final int indicatorCount = result.getTotalCount();
                    final String status = result.getStatusInfo().mStatusMessage; 
                    
                    cache.setIndicatorCount(indicatorCount);

                    // A non-empty status message shows as secondary text. An empty one hides that
                    // line and clears its text.
                    if(!TextUtils.isEmpty(status)){
                        cache.set2ndaryVisibility(View.VISIBLE);
                        cache.secondaryTextView.setText(status);
                        
                    }else{
                        cache.set2ndaryVisibility(View.GONE);
                        cache.secondaryTextView.setText("");
                    }

                    // Stores the values in the adapter by contact id, so they can be used again
                    // when the row is bound later.
                    mAdapter.putStatusArray(cache.contactId, status);  
                    mAdapter.putIndicatorArray(cache.contactId, indicatorCount);                    
                }
            }
        }
    }

    /**
     * Row adapter for the contact list. It also serves the add-contact insert row and is the
     * list's scroll listener.
     */
    protected class AllContactsItemListAdapter extends ContactsListActivity.ContactsItemListAdapter
            implements HtcAbsListView.OnScrollListener, InsertNewListAdapterInterface {
        private LayoutInflater mInflater = getLayoutInflater();

        public AllContactsItemListAdapter(Context context, Cursor c) {
            super(context, com.htc.R.layout.htc_list_item_image_ball_2text_2stamp_flatten, c);
        }

        @Override
        protected ContactListItemCache newCache() {
            return new AllContactsItemCache();
        }

        @Override
        public View getInsertView(View convertView, ViewGroup parent) {
            // The insert row is inflated once and reused through convertView, with its text set to
            // the add-contact prompt.
            if (null == convertView) {
                convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_add_new, parent, false);
                ((TextView) convertView.findViewById(com.htc.R.id.txt_1x1)).setText(R.string.prompt_add_contact);
            }

            return convertView;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);

            // The superclass newView sets an AllContactsItemCache as the tag, because newCache
            // returns one. The indicator view is looked up once and kept on the cache.
            AllContactsItemCache cache = (AllContactsItemCache) view.getTag();
            cache.indicatorTextView = (TextView) view.findViewById(com.htc.R.id.ball);

            return view;
        }

        /**
         * A tap on the insert row starts add-contact. Touch and long-click return true, so those
         * events are consumed there.
         */
        public void onInsertViewClick(View v) {
            doAddContact();
        }

        public boolean onInsertViewTouch(View v, MotionEvent mv) {
            return true;
        }

        public boolean onInsertViewLongClick(View v) {
            return true;
        }
    }

    @Override
    public void setContactsItemListAdapterCursor(Cursor cursor) {
        // The first cursor creates the adapter, the wrapper and the scroll listener. Later cursors
        // only replace the adapter's cursor.
        if (null == mAdapter) {
            mAdapter = new AllContactsItemListAdapter(this, cursor);
            mWrapperAdapter = new AllPeopleListWrapperAdapter(this, mAdapter);
            setListAdapter(mWrapperAdapter);
            getListView().setOnScrollListener(mAdapter);
        } else {
            mAdapter.changeCursor(cursor);
        }
        
        // After the first query has completed, the title text is set on both the normal text view
        // and the shadow text view.
        if(true == mHasFirstQueryCompleted){
            final Title1 title = (Title1)findViewById(com.htc.R.id.title_1);
            if (null != title) {         
                final String text = getString(R.string.browse_title_all);

                TextView titleTxt = (TextView)findViewById(com.htc.R.id.title_1_txt_1x1);
                titleTxt.setText(text);
                
                TextView titelShadowTxt = (TextView)findViewById(com.htc.R.id.title_1_txt_1x1_shadow);
                titelShadowTxt.setText(text);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_DELETE_CONTACTS:
                // Needs RESULT_OK and data. The id list and its parallel SIM flags go to
                // handleDeleteContactList.
                if (resultCode == RESULT_OK && data != null) {
                    final ArrayList<Integer> idList = data.getIntegerArrayListExtra("SELECTED_ID");
                    final boolean[] isSimArray = data.getBooleanArrayExtra("SELECT_CONTACT_IS_SIM");
                    handleDeleteContactList(idList, isSimArray);
                }
                break;
            case REQUEST_VIEW_CONTACTS_OPTION: {
                if (resultCode == RESULT_OK && data != null) {
                    boolean viewOptionFlag = data.getBooleanExtra("DISPLAY_VIEW_OPTION_FLAG",
                            false);
                    // Only sets mIsDirty. What happens next depends on how the superclass uses
                    // that flag.
                    if (viewOptionFlag) {
                        mIsDirty = true;
                    }
                }
                break;
            }
            case REQUEST_SAVE_CONTACTS_SIM_TO_SIM:
                // Checked whatever the result code. An error flag with a non-null message shows
                // that message as a long toast.
                if (data != null) {
                    boolean result = data.getBooleanExtra("error", false);
                    if (result) {
                        String error_msg = data.getStringExtra("error_msg");
                        if (error_msg != null) {
                            Toast.makeText(mAppContext, error_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case REQUEST_SAVE_CONTACTS_PHONE_TO_SIM:
                if(resultCode == RESULT_OK && data != null){
                    final ArrayList<Integer> idList = data.getIntegerArrayListExtra("SELECTED_ID");
                    final boolean[] isSimArray = data.getBooleanArrayExtra("SELECT_CONTACT_IS_SIM");
                    handleSaveContactListPhoneToSIM(idList, isSimArray);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @SuppressWarnings("unchecked")
	protected boolean runAyncTask(int request, Object... params) {
        boolean result = false;

        // Returns false without starting anything when a task with this id is pending or running.
        // A finished task is replaced by the new one.
        WeakAsyncTask task = mWeakAsyncTaskManage.get(request);
        if (null != task) {
            // Do not start the task again while a previous one is still pending or running.
            if (task.getStatus() == AsyncTask.Status.RUNNING
                    || task.getStatus() == AsyncTask.Status.PENDING) {
                return result;
            }
        }

        switch (request) {
            case TASK_DELETE_CONTACTS:
                // params must start with an ArrayList of ids, followed by the boolean SIM array.
                // Otherwise nothing starts and false is returned.
                if(null != params && params.length != 0 && params[0] instanceof ArrayList<?>){                    
                    final boolean[] isSimArray = (boolean[])params[1];
                    final ArrayList<Integer> list = (ArrayList<Integer>)params[0];
                    // The task is stored before execute so onStart and later calls here can find
                    // it. The list size sets the progress maximum.
                    DeleteContactsTask deleteTask = new DeleteContactsTask(this, list.size());
                    mWeakAsyncTaskManage.put(TASK_DELETE_CONTACTS, deleteTask);
                    deleteTask.execute(list, isSimArray);
                    result = true;
                }
                break;
             case TASK_SAVE_CONTACTS_PHONE_TO_SIM:
                if(null != params && params.length != 0 && params[0] instanceof ArrayList<?>){
                    final boolean[] isSimArray = (boolean[])params[1];
                    final ArrayList<Integer> list = (ArrayList<Integer>)params[0];
                    SaveContactsPhoneToSIMTask saveTask = new SaveContactsPhoneToSIMTask(this, list.size());
                    mWeakAsyncTaskManage.put(TASK_SAVE_CONTACTS_PHONE_TO_SIM, saveTask);
                    saveTask.execute(list, isSimArray);
                    result = true;                    
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Records the id in mManagedDialog with a null dialog and returns null.
     */
    Dialog createDialog(int id) {
        Dialog dialog = null;
        mManagedDialog.put(id, dialog);
        return dialog;
    }

    HtcProgressDialog createProgressDialog(int id, int titleresID, int msgresID) {
        // Returns the dialog cached under id, or builds one with ContactsUtils.getDeleteDialog
        // from the title and message strings and caches it. A cached entry must be an
        // HtcProgressDialog for the cast to succeed.
        Dialog d = mManagedDialog.get(id);
        HtcProgressDialog dialog;
        if (null == d) {
            dialog = ContactsUtils.getDeleteDialog(this, getString(titleresID), getString(msgresID), 20);
            mManagedDialog.put(id, dialog);
        } else {
            dialog = (HtcProgressDialog) d;
        }

        return dialog;
    }

    Toast createToast() {
        // Built once with empty text and LENGTH_LONG, then reused for every later message.
        if(mToast == null){
            mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        }        

        return mToast;
    }

    private void displayImportExportDialog() {
        // The themed context is used only for the row inflater and for the config resources
        // checked below.
        final Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
        Resources res = dialogContext.getResources();
        final LayoutInflater dialogInflater =
                (LayoutInflater)dialogContext.getSystemService(LAYOUT_INFLATER_SERVICE);

        // Wrap our context to inflate list items using correct theme
        final ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this,
                android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = dialogInflater.inflate(android.R.layout.simple_list_item_1,
                            parent, false);
                }
                final int resId = this.getItem(position);
                ((TextView) convertView).setText(resId);
                return convertView;
            }
        };

        // SIM import is offered only when TelephonyManager reports a SIM card present. The SD card
        // items depend on config booleans.
        if (TelephonyManager.getDefault().hasIccCard()) {
            adapter.add(R.string.import_from_sim);
        }

        if (res.getBoolean(R.bool.config_allow_import_from_sdcard)) {
            adapter.add(R.string.import_from_sdcard);
        }

        if (res.getBoolean(R.bool.config_allow_export_to_sdcard)) {
            adapter.add(R.string.export_to_sdcard);
        }

        final DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Dismisses first, then acts on the chosen resource id. Ids not listed only
                    // log their resource entry name.
                    dialog.dismiss();
                    final int resId = adapter.getItem(which);
                    switch (resId) {
                        case R.string.import_from_sim:
                        case R.string.import_from_sdcard:
                            handleImportRequest(resId);
                            break;
                        // Export to SIM is handled here, but no item with this id is added to the
                        // adapter above.
                        case R.string.export_to_sim:
                            saveContactsPhoneToSIM();
                            break;
                        case R.string.export_to_sdcard:
                            handleExportRequest(resId);
                            break;
                        default:
                            {
                                Log.e(TAG, "Unexpected resource: "
                                        + getResources().getResourceEntryName(resId));
                            }
                    }
                }
        };

        Dialog d = new HtcAlertDialog.Builder(this)
                .setTitle(R.string.dialog_import_export)
                .setNegativeButton(android.R.string.cancel, null)
                .setSingleChoiceItems(adapter, -1, clickListener)
                .show();
        manageDialog(d);
    }
    
    private void handleImportRequest(int resId) {
        final Sources sources = Sources.getInstance(this);
        // More than one account opens the selection dialog through showDialog and onCreateDialog.
        // One account imports into it directly, and none imports with a null account.
        final List<Account> accountList = sources.getAccountsWithoutSim(true);

        final int size = accountList.size();
        if (size > 1) {
            showDialog(resId);
        } else {
            // At most one account, so import directly without asking.
            AccountSelectionUtil.doImport(this, resId, size == 1 ? accountList.get(0) : null);
        }
    }

    private void handleExportRequest(int resId) {
        final Sources sources = Sources.getInstance(this);
        // Counts all accounts, SIM included, unlike import. One account or none exports directly.
        final List<Account> accountList = sources.getAccounts(true);

        final int size = accountList.size();
        if (size > 1) {
            showDialog(resId);
        } else {
            // Jump straight to export, since there is only a single option.
            AccountSelectionUtil.doExport(this, resId, size == 1 ? accountList.get(0) : null);
        }
    }
    
    protected Intent getEditIntent(int itemPos) {
        Intent it = null;
        final Cursor cursor = getItemOfPositionExcludeHeader(itemPos);
        if (null != cursor) {
            final long contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
            // Builds the contact URI by hand from AUTHORITY_URI plus "/contacts/" plus the id. It
            // returns null if the row cannot be found.
            final Uri rawContactUri = Uri.parse(ContactsContract.AUTHORITY_URI + "/contacts/" + contactId);
            it = new Intent(Intent.ACTION_EDIT, rawContactUri);
        }
        return it;
    }
    
    private HtcAlertDialog.Builder getDeleteConfirmDialog(int itemPos) {
        Uri uri = null;
        final Cursor cursor = getItemOfPositionExcludeHeader(itemPos);
        // SIM contacts are told apart by account type, so ContactsUtils can build the right
        // confirm dialog for the URI.
        final String accountType = cursor.getString(mAdapter.getAccountTypeIndex());
        final boolean isSIM = "com.anddroid.contacts.sim".equals(accountType);
        uri = mAdapter.getContactUri(cursor);
        return ContactsUtils.getDeleteConfirmDialog(this, getContentResolver(), isSIM, uri, null);
    }

    private void queryPrimaryNumberInfo(Cursor cursor){
        // Cleared first, so a contact without a primary phone does not inherit the previous
        // contact's number or label.
        mTempNumber = null;
        mTempPhoneTypeString = null;
        mTempPhoneNumberType = -1;
        
        // Column 0 of the row cursor is passed as the contact id. DATA1 of the result is the
        // number and DATA2 its numeric type, which picks the label resource.
        final Cursor phonesCursor = PhoneUtils.getPrimaryPhoneCursor(cursor.getLong(0), getContentResolver());
        if(null != phonesCursor){
            mTempNumber = phonesCursor.getString(phonesCursor.getColumnIndex(Data.DATA1));
            mTempPhoneNumberType = phonesCursor.getInt(phonesCursor.getColumnIndex(Data.DATA2));
            mTempPhoneTypeString = getString(
                    Phone.getTypeLabelResource(mTempPhoneNumberType));
            
            phonesCursor.close();
        }
    }
    
    private void prepareSourceInstance(){
        // Obtain the Sources instance in background once the query is completed.
        final ObtainSourcesInstanceRun runnable = new ObtainSourcesInstanceRun(getApplicationContext());
        // Sources.getInstance runs on a background worker 3000 ms after the query finishes, away
        // from the main thread.
        new BackgroundWorkerHandler(mAppContext.getContentResolver())
            .postInBackgroundDelay(runnable, 3000);
    } 
    
    @Override
    protected void onQueryAndAdapterFinish(){
        if(isFastScrollerEnabled()){
            getListView().setFastScrollEnabled(true);
        }
        
        // A resume requery schedules the card refresh and the indicator start 100 ms later,
        // through an idle handler.
        if(true == mIsResumeRequery){
            mHandler.postDelayed(delayedStartQueryMyContactAndIndicatorRunnable, 100);
        }
        
        prepareSourceInstance();
    }
    
    @Override
    protected void onFilterComplete(Cursor cursor){
        // A finished filter during a resume requery takes the same delayed path as a finished
        // query.
        if(true == mIsResumeRequery){
        	mHandler.postDelayed(delayedStartQueryMyContactAndIndicatorRunnable, 100);
        }
    }
    
    private PowerManager.WakeLock mPartialWakeLock;
    public void createWakeLock(Context context) {
        final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        
        // A lock that is still held is released before a new partial lock replaces it.
        if((mPartialWakeLock != null) && (mPartialWakeLock.isHeld() == true))
            releaseWakeLock();

        mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);        
    }

    /**
     * Each acquire in a task's doInBackground is paired with releaseWakeLock at the end of that
     * method.
     */
    public void acquireWakeLock() {
        mPartialWakeLock.acquire();
    }

    public void releaseWakeLock() {
        // Releases only while held, so calling this twice does not fail.
        synchronized (mPartialWakeLock) {
            if ((mPartialWakeLock != null) && (mPartialWakeLock.isHeld() == true)) {
                mPartialWakeLock.release();
            }
        }        
    }    
    
    @Override
    protected void finalize() {
        // A lock still held at finalization is logged and released, so it does not outlive the
        // activity.
        if (mPartialWakeLock != null) {
            if (mPartialWakeLock.isHeld() == true) {                
                Log.e(TAG, "UNEXPECTED; mPartialWakeLock is held when finalizing." );                    
            }
                    
            releaseWakeLock();
        }
       
        try {
           super.finalize();
        } catch (Throwable e) {
            Log.e(TAG,e.toString(),e);
        }
    }

    public void pauseSocialNetworkSync() {
        // notify social network to pause data synchronization from now on

        Intent intent = new Intent(SIGNAL_PAUSE);
        sendBroadcast(intent);
    }

    public void resumeSocialNetworkSync() {
        // notify social network to resume data synchronization
        Intent intent = new Intent(SIGNAL_GO);
        sendBroadcast(intent);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn = false;
        
        // Letters, shift, alt, space, period, comma and key code 105 open search. All other keys
        // go to the superclass.
        if(isAcceptable(keyCode)){
            doSearchingPeople(keyCode);
            bReturn = true;
        }else{
            bReturn = super.onKeyDown(keyCode, event);
        }
        
        return bReturn;
    }
    
    private boolean isAcceptable(int keyCode) {
        return ((keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) || 
                keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT || 
                keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT || 
                keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_PERIOD || keyCode == KeyEvent.KEYCODE_COMMA||
                keyCode == 105);
    }
    
    private void doSearchingPeople(int keyCode){
        // Sends the pressed key code in a bundle under keyCodeBundle, so the search screen can
        // start with that key. SINGLE_TOP reuses an existing search activity at the top of the
        // stack.
        Intent intent = new Intent(Intent.ACTION_SEARCH);

        Bundle bundle = new Bundle();
        bundle.putInt("keyCode", keyCode);
        intent.putExtra("keyCodeBundle", bundle);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(Contacts.CONTENT_URI);
        startActivity(intent);
    }
    
    private boolean parseEventUsingCalendar(final String timeInRfc3339, Calendar calendar) {
        // An empty or null string throws IllegalArgumentException. A string that splits into any
        // count other than 3 or 4 leaves the calendar unchanged and returns false.
        if (TextUtils.isEmpty(timeInRfc3339)) {
            throw new IllegalArgumentException("Illegal RFC3339 format");
        }

        boolean hasYearInfo = false;

        // check T is in timeStr
        int indexOfT = timeInRfc3339.indexOf("T");
        String processStr = null;
        // Anything from the T on is dropped, so only the date part is split.
        if (indexOfT > 0) {
            processStr = timeInRfc3339.substring(0, indexOfT);
        } else {
            processStr = timeInRfc3339;
        }

        // "2010-03-16" splits into 3 parts: year 2010, month index 2, day 16 at noon. "--03-16"
        // splits into 4 parts, with two empty ones first: month and day at index 2 and 3, and year
        // 1970.
        String[] splitStr = processStr.split("-");
        int numOfItem = splitStr.length;

        if (numOfItem == 3) {
            // Assume that the format of timeInRfc3339 is
            // "{yyyy}-{mm}-{dd}T"
            // or
            // "{yyyy}-{mm}-{dd}"
            calendar.set(Integer.parseInt(splitStr[0]), // year
                    Integer.parseInt(splitStr[1]) - 1, // month
                    Integer.parseInt(splitStr[2]), // day
                    12, 0, 0); // Remove time related information.
            calendar.set(Calendar.MILLISECOND, 0);
            hasYearInfo = true;
        }

        else if (numOfItem == 4) {
            // Assume that the format of timeInRfc3339 is
            // "--{mm}-{dd}T"
            // or
            // "--{mm}-{dd}"
            calendar.set(
                    1970, // year
                    Integer.parseInt(splitStr[2]) - 1, // month
                    Integer.parseInt(splitStr[3]), // day
                    12, 0, 0); // Remove time related information.
            calendar.set(Calendar.MILLISECOND, 0);
            hasYearInfo = false;
        }
        return hasYearInfo;
    }

    /**
     * Parses a fixed date in UTC and logs whether it lies before, after or on the current day,
     * comparing Julian day numbers with offset 0.
     */
    private void doTimeTest() {
        final String timeStr1 = "2010-03-16";
        String output = "";

        TimeZone.getAvailableIDs();

        final long currentTime = System.currentTimeMillis();

        Calendar c1 = Calendar.getInstance();
        c1.setTimeZone(TimeZone.getTimeZone("UTC"));
        parseEventUsingCalendar(timeStr1, c1);
        int julianDay1 = Time.getJulianDay(c1.getTimeInMillis(), 0);
        int julianDay2 = Time.getJulianDay(currentTime, 0);

        // For example, with the date 5 Julian days after today, the log reads "(2010-03-16 5 days
        // after)".
        if (julianDay1 - julianDay2 > 0) {
            int diff = julianDay1 - julianDay2;
            String tmpStr = "(";
            tmpStr = tmpStr + timeStr1;
            tmpStr = tmpStr + " " + diff + " days after)";

            output = output + tmpStr;
        } else if (julianDay1 - julianDay2 < 0) {
            int diff = julianDay2 - julianDay1;
            String tmpStr = "(";
            tmpStr = tmpStr + timeStr1;
            tmpStr = tmpStr + " " + diff + " days ago)";

            output = output + tmpStr;
        } else {
            String tmpStr = "(";
            tmpStr = tmpStr + timeStr1;
            tmpStr = tmpStr + " is today)";

            output = output + tmpStr;
        }

        Log.i("Time", "" + output);
    }
    
    private int saveToSim(String number, String number1, String number2, String email, String name){     
        int resultCode = SAVE_TO_SIM_RESULT_CODE_OK;
        String newName;  
        
        // Spaces are removed from the number. An empty name falls back to that cleaned number, for
        // example "555 123" with no name saves as name "555123".
        number = number.replace(" ", "");
        
        if (TextUtils.isEmpty(name)) {
            newName = number;
        } else {
            newName = name;
        }
        
        // trimSIMName keeps the name within the SIM's alpha tag limit.
        String adjustName = trimSIMName(newName);
        name = adjustName.equals(newName) ? newName : adjustName;
        
        if (resultCode == SAVE_TO_SIM_RESULT_CODE_OK) {
            final ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("number", number);
            values.put("number1", number1);
            values.put("number2", number2);
            values.put("emails", email);
            // The provider signals its outcome through the returned URI: ADN_FULL_URI means full,
            // and ERROR_URI leads to the number-only retry below.
            final Uri resultUri = getContentResolver().insert(IccContract.IccPhonebook.CONTENT_URI,
                    values);

            if (resultUri.equals(HtcUnionContact.SimContacts.ADN_FULL_URI)) {
                resultCode = SAVE_TO_SIM_RESULT_CODE_SIM_FULL;
            } else {
                if (resultUri.equals(HtcUnionContact.SimContacts.ERROR_URI)) {
                    // Retry with the number only.
                    resultCode = saveToSim(number);
                }
            }
        }
        
        return resultCode;
    }    
    /**
     * Number-only fallback. The number is also used as the name, and the extra number and email
     * fields are empty. Its result can be SIM_ERROR, which stops the save task.
     */
    private int saveToSim(String number){     
        int resultCode = SAVE_TO_SIM_RESULT_CODE_OK;

        final ContentValues values = new ContentValues();
        values.put("name", number);
        values.put("number", number);
        values.put("number1", "");
        values.put("number2", "");
        values.put("emails", "");
        final Uri resultUri = getContentResolver().insert(IccContract.IccPhonebook.CONTENT_URI,
                values);

        if(resultUri.equals(HtcUnionContact.SimContacts.ADN_FULL_URI)){
            resultCode = SAVE_TO_SIM_RESULT_CODE_SIM_FULL;
        } else if (resultUri.equals(HtcUnionContact.SimContacts.ERROR_URI)) {
            resultCode = SAVE_TO_SIM_RESULT_CODE_SIM_ERROR;
        }

        return resultCode;
    }      
    /**
     * Maps a result code to its message string. OK and unknown codes give null.
     */
    private String getSaveToSimResultString(int saveToSimResultCode){
        int resId = -1;
        
        switch (saveToSimResultCode) {
            case SAVE_TO_SIM_RESULT_CODE_OK:                
            break;
            
            case SAVE_TO_SIM_RESULT_CODE_EXISTED:
                resId = R.string.htc_save_to_sim_number_existed;
            break;
            
            case SAVE_TO_SIM_RESULT_CODE_SIM_FULL:
                resId = R.string.htc_save_to_sim_sim_full;
            break;
            
            case SAVE_TO_SIM_RESULT_CODE_SIM_ERROR:
                resId = R.string.htc_save_to_sim_sim_error;
            break;
        }
        
        return (resId != -1) ? getString(resId) : null;
    }    
        
    /**
     * Returns -1 when the UTF-8 byte count equals the character count. Otherwise it returns the
     * byte offset of the first byte with its high bit set, found by masking with 0x7f and
     * comparing. For example, "Bo" followed by a two-byte character gives 2.
     */
    private int isContainDoubleByteChars(String name) {
        byte[] utf8Bytes;
        try {
            utf8Bytes = name.getBytes("UTF-8");
            int utf8Length = utf8Bytes.length;
            int originalLength = name.length();
            if(originalLength == utf8Length) return -1;
            
            for(int i=0; i<utf8Length; i++){
                byte check = utf8Bytes[i];
                check &= 0x7f;
                if(check != utf8Bytes[i]) return i;
            }
        } catch (UnsupportedEncodingException e) {}
        return -1;
    }

    private String trimSIMName(String name){
        String rtn = "";
        int firstDoubleByte = isContainDoubleByteChars(name);
        if(firstDoubleByte != -1) {
            // With the limit at 15, the cut points are (15 - 1) / 2 = 7 and 15 - 1 = 14. A first
            // non-ASCII byte at offset 2 keeps 7 characters, one at offset 9 keeps 9, and one at
            // 14 or beyond keeps 14.
            if(firstDoubleByte < (mMaxAlphaTagLength - 1) / 2) {
                rtn = name.substring(0, name.length()<((mMaxAlphaTagLength - 1) / 2) ? name.length() : ((mMaxAlphaTagLength - 1) / 2));
            } else if(firstDoubleByte < mMaxAlphaTagLength - 1) {
                rtn = name.substring(0, name.length()<firstDoubleByte ? name.length() : firstDoubleByte);
            } else {
                rtn = name.substring(0, name.length()< mMaxAlphaTagLength - 1 ? name.length() : mMaxAlphaTagLength - 1);
            }
        } else {
            // Names that encode to one byte per character are cut to the full limit. For example,
            // a 20-character ASCII name keeps its first 15 characters.
            if(name.length() > mMaxAlphaTagLength) {
                rtn = name.substring(0, mMaxAlphaTagLength);
            } else {
                rtn = name;
            }
        }
        // Trimmed at the end, so a cut that ends on a space does not leave trailing whitespace.
        return rtn.trim();
    }

    /**
     * One-shot idle handler. Once the looper goes idle, it refreshes the card row, starts the
     * indicator with 400, and clears mIsResumeRequery. The weak reference lets a destroyed
     * activity be collected.
     */
    protected static class DelayedStartQueryMyContactAndIndicator implements
			MessageQueue.IdleHandler {
		WeakReference<BrowseContactsAllActivity> ref;

		public DelayedStartQueryMyContactAndIndicator(
				BrowseContactsAllActivity activity) {
			ref = new WeakReference<BrowseContactsAllActivity>(activity);
		}

		@Override
		public boolean queueIdle() {

			BrowseContactsAllActivity activity = ref.get();
			// Does nothing if the activity is gone, finishing, or no longer waiting on a resume
			// requery.
			if (null != activity && !activity.isFinishing()
					&& activity.mIsResumeRequery) {
				if (null != activity.mWrapperAdapter) {
					activity.mWrapperAdapter.refreshMyContactCard();
				}
				activity.startIndicator(400);
				activity.mIsResumeRequery = false;
			}

			// Returning false removes this handler from the queue after one run.
			return false;
		}

	}

    protected MessageQueue.IdleHandler delayedStartQueryMyContactAndIndicator = null;
    /**
     * Posted with a delay after a query or filter finishes. It reuses one handler instance and
     * removes it before adding it back, so at most one registration is queued.
     */
    protected Runnable delayedStartQueryMyContactAndIndicatorRunnable = new Runnable() {
        public void run() {
            if (null == delayedStartQueryMyContactAndIndicator) {
                delayedStartQueryMyContactAndIndicator = new DelayedStartQueryMyContactAndIndicator(
                        BrowseContactsAllActivity.this);
            } else {
                Looper.myQueue()
                        .removeIdleHandler(delayedStartQueryMyContactAndIndicator);
        	}

            Looper.myQueue().addIdleHandler(delayedStartQueryMyContactAndIndicator);
        }
    };    

    private final class QueryIPDialHandler extends AsyncQueryHandler {

        public QueryIPDialHandler(Context context) {
            super(context.getContentResolver());

        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Log.e(TAG, "on query complete");
            // A result that arrives after the activity is finishing is closed.
            if (isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            switch (token) {
                case IP_DIAL_QUERY_TOKEN:
                    if (null != cursor) {
                        // startManagingCursor ties the prefix cursor to the activity lifecycle. It
                        // is then kept for getIpDialItemCount and editNumberWithIpDialPrefix.
                        startManagingCursor(cursor);
                        mIpDialCursor = cursor;
                    }
                    break;
            }
        }

    }

}
