/*
 * Shows one contact's details as a tab inside ContactDetailTabActivity, using the HtcContactInfo
 * that the parent tab holds. buildEntries turns each data row of the contact's raw-contact
 * entities into list rows, and the activity acts on taps, context menus, the options menu and the
 * call key. The shared contact is registered to post change messages to mHandler, which marks the
 * view dirty and rebuilds through dataChanged while this tab is in front; onResume rebuilds
 * whatever went stale meanwhile. Default number, ringtone and send-to-voicemail changes are
 * written to the contacts provider, the last two through the asynchronous UpdateHandler, which
 * rebuilds the list when rows change. Numbers can be copied to the SIM phonebook one at a time or,
 * through a multi-choice picker, in a background task with a progress dialog and a summary. When
 * ContactsUtils.isChina() is true, IP-dial prefixes are queried at start and offered as a prefix
 * before dialing.
 */
package com.android.htccontacts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.HtcUnionContact;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.htccontacts.link.ContactLinkActivity;
import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.Sources;
import com.android.htccontacts.util.AsyncTaskUtils;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.PhoneUtils;
import com.android.htccontacts.util.SNUtils;
import com.android.htccontacts.util.WeakAsyncTask;
import com.android.internal.telephony.IccContract;
import com.htc.util.contacts.BuildUtils;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.phone.DialUtils;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses fields and helpers it does not declare here, such as mList, mSections, mAdapter, mUri,
 * mAppContext and mIsForegroundActivity. As a ContactsUtils.DeleteListener it is passed as the
 * listener to ContactsUtils.getDeleteConfirmDialog.
 */
public class HtcViewContactDetailActivity extends HtcViewContactDetail implements ContactsUtils.DeleteListener
{
  private static final String TAG = "";
  private static final boolean DEBUG = true;

  /**
   * Options-menu item ids, matched in onOptionsItemSelected and onPrepareOptionsMenu; they only
   * need to be distinct within the options menu.
   */
  private static final int MENU_EDIT = 1;
  private static final int MENU_SENDCONTACT_BY_MMS = 5;
  private static final int MENU_SAVE_TO_SIM = 6;
  private static final int MENU_ADD_SPEED_DIAL = 7;
  private static final int MENU_SET_WIDGET_ACTION = 8;
  private static final int MENU_DELETE = 3;
  private static final int MENU_LINK = 4;
  /**
   * Request codes for startActivityForResult; onActivityResult dispatches on them to tell an edit
   * result, a ringtone-picker result and a link result apart.
   */
  private static final int REQUEST_EDITED_RAW_CONTACT = 500;
  private static final int RINGTONE_PICKED = 501;
  private static final int REQUEST_LINK = 753;

  /**
   * Context-menu item ids. Each is also passed as the item's order, so the menu lists items in
   * ascending id order whatever order they are added in.
   */
  private static final int CONTEXT_MENU_VT_CALL = 1;
  private static final int CONTEXT_MENU_ACTION = 2;
  private static final int CONTEXT_MENU_SEND_MESSAGE = 3;
  private static final int CONTEXT_MENU_SET_DEFAULT = 4;
  private static final int CONTEXT_MENU_ADD_SPEED_DIAL = 5;
  private static final int CONTEXT_MENU_SAVE_TO_SIM = 6;
  private static final int CONTEXT_MENU_IP_DIAL = 7;

  /**
   * Status codes produced by the saveToSim overloads and SaveToSIMContactsTask and turned into
   * text by getSaveToSimResultString; OK maps to no extra message.
   */
  private static final int SAVE_TO_SIM_RESULT_CODE_OK = 1; // okay to save to SIM
  private static final int SAVE_TO_SIM_RESULT_CODE_EXISTED = 2; // number has existed
  private static final int SAVE_TO_SIM_RESULT_CODE_SIM_FULL = 3; // insert sim full
  private static final int SAVE_TO_SIM_RESULT_CODE_SIM_ERROR = 4; //insert sim encounter error
  /**
   * The what value for change notifications registered on HtcContactInfo in onCreate and handled
   * by mHandler.
   */
  private static final int CONTACTS_CHANGED_MESSAGE = 1;
  /**
   * QueryIPDialHandler keeps the cursor only when the completed query carries this token.
   */
  private static final int IP_DIAL_QUERY_TOKEN = 2010;
  private static final int SIM_NAME_LIMIT = 14;
  /**
   * Fallback SIM name length used by trimSIMName when ContactsUtils.getSIMMaxAlphaTagLength
   * reports zero or less.
   */
  private static final int sDefaultMaxAlphaTagLength = 15;
  /**
   * Id of the managed send-to-voicemail dialog created in onCreateDialog and refreshed in
   * onPrepareDialog.
   */
  private static final int DIALOG_SEND_TO_VOICEMAIL = 4096;

  private static final Uri SIM_NAME_NUMBER_CONTENT_URI = Uri.parse("content://contacts/simsearch");
  /**
   * Static, so it is shared by every instance. It stays -1 until the first onCreate replaces it
   * with the SIM limit or 15, so trimSIMName must not run before that.
   */
  private static int mMaxAlphaTagLength = -1;
  private Cursor mGroupCursor;
  /**
   * The tab host that owns this activity and the contact data; set in onCreate from getParent and
   * cleared in onDestroy.
   */
  private ContactDetailTabActivity mParent;
  /**
   * Contact data shared with the parent tab; its number, email and entity lists feed buildEntries,
   * the menus and the SIM save paths.
   */
  private HtcContactInfo mContactInfo;
  private UpdateHandler mUpdateHandler;
  /**
   * Weak handle to the progress dialog of a running multi-number SIM save, so the activity does
   * not keep the dialog alive. showSaveToSimContactProgress sets it and
   * dismissSaveToSimContactProgress clears it.
   */
  private WeakReference<ProgressDialog> saveToSimContactProgress;
  private final int UPDATE_TOKEN_RINGTONE = 1;
  private final int UPDATE_TOKEN_SEND_VOICEMAIL = 1;
  /**
   * Set by buildEntries when any phone, send-message or email row was added.
   */
  private boolean mbCanAddToFavorite;
  /**
   * True while the list may not match the contact data. It starts true so the first onResume
   * builds the list, and onPrepareOptionsMenu keeps the menu closed while it is set.
   */
  public boolean mIsDirty = true;
  /**
   * Whether buildEntries built a groups row; it gates the set-widget-action item, so it reflects
   * the contact only after a list build.
   */
  private boolean mbInGroup = false;
  /**
   * Runs the IP-dial prefix query; created only when ContactsUtils.isChina() is true.
   */
  QueryIPDialHandler mQueryIPDialHandler;
  /**
   * Prefix rows from the IP-dial provider. It is null until the asynchronous query completes, so
   * IP dial stays unavailable until then.
   */
  Cursor mIpDialCursor;
  
  /**
   * Column 1, number, holds the prefix that editNumberWithIpDialPrefix puts before the dialed
   * number.
   */
  public static final String[] IP_DIAL_COLUMNS_PROJECTION = new String[] {
      "_id",
      "number",
  };

  /**
   * Receives HtcContactInfo change notifications on the main thread. Every message marks the view
   * dirty. The flag is cleared only when this tab is in front and the AsyncResult holds a String.
   * An entity-query completion rebuilds the list and updates the card title and link, a
   * contact-info completion updates only the title, and a suggestion completion updates only the
   * link.
   */
  private Handler mHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
      case CONTACTS_CHANGED_MESSAGE:
      {
        Log.d(TAG, "CONTACTS_CHANGED_MESSAGE mIsForegroundActivity: " + mIsForegroundActivity);
        mIsDirty = true;

        if (mIsForegroundActivity)
        {
          // The completion kind arrives as a String in AsyncResult.result; a null result or a
          // non-String result leaves mIsDirty true for the next onResume.
          AsyncResult result = (AsyncResult) msg.obj;
          if (result != null && result.result instanceof String)
          {
            if ("ENTITY_QUERY_COMPLETED".equals(result.result))
            {
              dataChanged();
              ContactsUtils.updateContactCardTitle(HtcViewContactDetailActivity.this, mContactInfo,
                  getString(R.string.contact_label_information));
              ContactsUtils.updateContactCardLink(HtcViewContactDetailActivity.this, mContactInfo);
            }
            if ("CONTACT_INFO_COMPLETED".equals(result.result))
            {
              ContactsUtils.updateContactCardTitle(HtcViewContactDetailActivity.this, mContactInfo,
                  getString(R.string.contact_label_information));
            }
            if ("SUGGESTION_COMPLETED".equals(result.result))
            {
              ContactsUtils.updateContactCardLink(HtcViewContactDetailActivity.this, mContactInfo);
            }
            // Cleared after any String result, including one that matched none of the three kinds.
            mIsDirty = false;
          }
        }
      }
        break;

      default:
        break;
      }
    }
  };
  
  /**
   * Starts an asynchronous query of all IP-dial prefix rows, with no selection or sort order;
   * QueryIPDialHandler.onQueryComplete stores the result in mIpDialCursor.
   */
  private void queryIpDialCursor()
  {
    mQueryIPDialHandler = new QueryIPDialHandler(this);
    mQueryIPDialHandler.startQuery(IP_DIAL_QUERY_TOKEN, null, Uri.parse("content://com.android.contacts/ip_dial"),
        IP_DIAL_COLUMNS_PROJECTION, null, null, null);
  }

  /**
   * Opens the dialer prefilled with the number and an edit_mode extra instead of placing the call;
   * an empty or null number starts nothing.
   */
  void editNumberBeforeCall(String number)
  {
    Intent dialerEditor = null;

    if (!TextUtils.isEmpty(number))
    {
      dialerEditor = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
      dialerEditor.putExtra("edit_mode", true);
      startActivity(dialerEditor);
    }
  }

  /**
   * Puts an IP-dial prefix in front of the number and hands the result to editNumberBeforeCall.
   * With one prefix row that row is used directly: prefix 99 and number 5551234 give 995551234.
   * With more rows a dialog lists the number column and uses the picked row. The context menu
   * offers this only when getIpDialItemCount is above zero, so the zero-row case is not reached
   * from there.
   */
  private void editNumberWithIpDialPrefix(final String number)
  {
    // Nothing happens before the prefix query has completed.
    if (mIpDialCursor != null)
    {
      if (mIpDialCursor.getCount() == 1)
      {
        mIpDialCursor.moveToFirst();

        String prefix = mIpDialCursor.getString(1);
        String ipDialNumber = prefix + number;

        editNumberBeforeCall(ipDialNumber);
      }
      else
      {
        // Reads column 1, "number" in IP_DIAL_COLUMNS_PROJECTION, at the clicked row.
        DialogInterface.OnClickListener OnClickListener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // which is the clicked position, and it matches the cursor row because the dialog
            // lists that same cursor.
            mIpDialCursor.moveToPosition(which);
            String prefix = mIpDialCursor.getString(1);
            String ipDialNumber = prefix + number;

            editNumberBeforeCall(ipDialNumber);
          }
        };

        String title = getResources().getString(
            R.string.htc_select_ip_dial_dialog_title);
        new HtcAlertDialog.Builder(this).setTitle(title)
            .setCursor(mIpDialCursor, OnClickListener, "number")
            .setCancelable(true).show();
      }
    }
  }
  
  /**
   * Number of prefix rows, or 0 while the query has not completed; decides whether the IP-dial
   * context item appears.
   */
  private int getIpDialItemCount()
  {
    if (mIpDialCursor != null)
    {
      return mIpDialCursor.getCount();
    }

    return 0;
  } 
    
  /**
   * Starts a service in another package through an explicit component and an action, to request a
   * contact sync.
   */
  private void syncEASContacts() {
    final String className = "com.htc.android.mail.eassvc.EASAppSvc";
    final String pkgName = "com.htc.android.mail";
    final String action = "com.htc.android.eas.syncContacts";
    Intent intent = new Intent(action);
    intent.setClassName(pkgName, className);
    startService(intent);
  }

  /**
  The system calls this only when creating the activity, before onResume() and onStart().
  */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    dLog("onCreate()...");

    super.onCreate(savedInstanceState);
    mList.setTopBorderHeight(0);

    // The contact data lives in the parent tab activity, so this activity works only when hosted
    // inside ContactDetailTabActivity.
    mParent = (ContactDetailTabActivity) getParent();

    if (mParent == null)
    {
      error("no parent");
    }

    // Shares the parent's contact object rather than loading its own; onDestroy later destroys it
    // through beforeDelete.
    mContactInfo = (HtcContactInfo) mParent.mInfo;
    // Long presses on list rows then reach onCreateContextMenu.
    registerForContextMenu(getListView());
    // From here on the contact's change messages reach mHandler; onDestroy unregisters before the
    // object is destroyed.
    mContactInfo.registerForChangedNotification(mHandler, CONTACTS_CHANGED_MESSAGE, null);
    // Ringtone and voicemail updates go through this handler, so the provider write runs off the
    // main thread.
    mUpdateHandler = new UpdateHandler(getContentResolver(), this);

    // Keeps the empty-list view hidden.
    findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
    
    // Reads the SIM's maximum name length into the static field used by trimSIMName. Zero or a
    // negative value means the limit is unknown, so the default of 15 is used.
    mMaxAlphaTagLength = ContactsUtils.getSIMMaxAlphaTagLength();
    if (mMaxAlphaTagLength <= 0) 
    {
      mMaxAlphaTagLength = sDefaultMaxAlphaTagLength;
    }

    // The IP-dial prefix feature is set up only when ContactsUtils.isChina() is true; otherwise
    // mIpDialCursor stays null.
    if (ContactsUtils.isChina())
    {
      queryIpDialCursor();
    }
  }

  /**
   * Refreshes the card title and link whenever the view is dirty. It rebuilds the list and clears
   * mIsDirty only once the parent reports the contact info loaded; otherwise mIsDirty stays set
   * and the options menu stays closed until a later rebuild.
   */
  @Override
  protected void onResume()
  {
    Log.d(TAG, "onResume");
    super.onResume();

    if (mContactInfo == null)
    {
      error("no contact information");
      super.onResume();
    }
    else
    {
      // mUri, used by the ringtone, voicemail, speed-dial and delete paths, is refreshed from the
      // contact on every resume.
      mUri = mContactInfo.mContactUri;

      Log.d(TAG, "onResume mIsDirty: " + mIsDirty);

      if (mIsDirty)
      {
        if (mParent.isContactInfoLoaded())
        {
          dataChanged();
          mIsDirty = false;
        }
        ContactsUtils.updateContactCardTitle(this, mContactInfo, getString(R.string.contact_label_information));
        ContactsUtils.updateContactCardLink(this, mContactInfo);
      }
    }
  }

  @Override
  /**
  Any time the activity moves to the "paused" state, it calls onPause()
  */
  protected void onPause()
  {
    // Asks the shared contact object to mark all of its data stale when this tab is paused.
    super.onPause();
    mContactInfo.setAllInfoDirty();
  }

  /**
   * Tears down in this order: stop change notifications, destroy the shared contact through
   * beforeDelete, drop the references, clear queued messages, then dismiss any SIM-save progress
   * dialog.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();

    unregisterForContextMenu(getListView());

    if (mContactInfo != null)
    {
      // Unregistering before destroying keeps the contact from posting to mHandler once it is torn
      // down.
      mContactInfo.unregisterForChangedNotification(mHandler);
      beforeDelete();
      mContactInfo = null;
      mParent = null;
    }

    try
    {
      // Drops pending change messages so handleMessage does not run against the cleared
      // mContactInfo.
      mHandler.removeCallbacksAndMessages(null);
    }
    catch (Exception e)
    {
      Log.e("ContactDetailTabActivity", e.toString(), e);
    }

    // Closes any progress dialog still showing from a SIM save so it is not left attached to the
    // finished window.
    dismissSaveToSimContactProgress();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Adds each item once; onPrepareOptionsMenu decides per contact which items are visible. The
    // send-by-message item is left out entirely when mContactInfo.isOnlyOneFacebookAccountType()
    // returns true.
    super.onCreateOptionsMenu(menu);

    menu.add(Menu.NONE, MENU_EDIT, 0, R.string.menu_editContact).setIcon(com.htc.R.drawable.icon_menu_edit);
    menu.add(Menu.NONE, MENU_DELETE, 0, R.string.menu_deleteContact).setIcon(com.htc.R.drawable.icon_menu_delete);
    menu.add(Menu.NONE, MENU_LINK, 0, R.string.button_link).setIcon(R.drawable.icon_menu_link);
    if (!mContactInfo.isOnlyOneFacebookAccountType())                  
      menu.add(Menu.NONE, MENU_SENDCONTACT_BY_MMS, 0, R.string.htc_menu_send_contact_by_message).setIcon(com.htc.R.drawable.icon_menu_send);
    menu.add(Menu.NONE, MENU_SAVE_TO_SIM, 0, R.string.htc_menu_save_to_sim).setIcon(R.drawable.icon_menu_save_to_sim);
    menu.add(Menu.NONE, MENU_ADD_SPEED_DIAL, 0, R.string.menu_add_speed_dial).setIcon(com.htc.R.drawable.icon_menu_speed_dial);
    menu.add(Menu.NONE, MENU_SET_WIDGET_ACTION, 0, R.string.menu_setWidgetAction).setIcon(com.htc.R.drawable.icon_menu_edit_default_action);

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Returning false while the list is stale keeps the menu from opening, because the visibility
    // rules below depend on state that buildEntries sets, such as mbInGroup.
    if (mIsDirty)
    {
      Log.d(TAG, "onPrepareOptionsMenu mIsDirty return false");
      return false;
    }

    if (mContactInfo == null)
    {
      return super.onPrepareOptionsMenu(menu);
    }

    MenuItem menuItem = menu.findItem(MENU_ADD_SPEED_DIAL);
    if (menuItem != null)
    {
      menuItem.setVisible(hasPhoneNumber());
    }

    // Save-to-SIM needs at least one number and okToSaveSim to pass: the SIM is ready, the contact
    // is not already a SIM contact, and the build is not CDMA.
    menuItem = menu.findItem(MENU_SAVE_TO_SIM);
    if (menuItem != null)
    {
      boolean hasNumber = false;
      if(mContactInfo.mNumberList != null && mContactInfo.mNumberList.size() > 0)
        hasNumber = true;
      
      menuItem.setVisible(okToSaveSim() && hasNumber);
    }

    // Edit and delete are hidden when isAllSocialNetworkAccountTyupe reports that every raw
    // contact comes from a social-network account.
    boolean bEditable = true;

    if (mContactInfo != null)
    {
      bEditable = !mContactInfo.isAllSocialNetworkAccountTyupe();
    }

    menuItem = menu.findItem(MENU_EDIT);
    if (menuItem != null)
    {
      menuItem.setVisible(bEditable);
    }

    menuItem = menu.findItem(MENU_DELETE);
    if (menuItem != null)
    {
      menuItem.setVisible(bEditable);
    }

    // An id of zero or less also hides the link item.
    menuItem = menu.findItem(MENU_LINK);
    if (menuItem != null)
    {
      //disable link feature for SIM contacts
      if(mContactInfo.id > 0 && !mContactInfo.isSimType())
        menuItem.setVisible(true);
      else
        menuItem.setVisible(false);    
    }
    
    // Set-widget-action follows mbInGroup. A starred contact also counts, because
    // buildGroupsEntries lists it under the favorite group.
    menuItem = menu.findItem(MENU_SET_WIDGET_ACTION);
    if (menuItem != null)
    {
    	if (mbInGroup)
    	{
    		menuItem.setVisible(true);
    	}
    	else
    		menuItem.setVisible(false);
    }

    return true;
  }

  /**
   * Only the send-to-voicemail dialog is known; any other id returns null.
   */
  public Dialog onCreateDialog(int dialogId)
  {
    Dialog dialog = null;

    switch (dialogId)
    {
    case DIALOG_SEND_TO_VOICEMAIL:
      dialog = createSetDialog();
      break;

    default:
      break;
    }

    return dialog;
  }

  /**
   * Managed dialogs are created once and reused, so the message is reset from the current flag
   * each time the dialog is shown.
   */
  public void onPrepareDialog(int dialogId, Dialog dialog)
  {
    switch (dialogId)
    {
    case DIALOG_SEND_TO_VOICEMAIL:
      boolean isEnable = mContactInfo.mIsSendToVoiceMail;
      HtcAlertDialog htcDialog = (HtcAlertDialog) dialog;
      htcDialog.setMessage(getString(isEnable ? R.string.message_turn_off_function : R.string.message_turn_on_function));
      break;
    }
  }

  /**
   * Only RESULT_OK results are handled; a cancelled picker, edit or link screen changes nothing.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (Activity.RESULT_OK == resultCode)
    {
      if (requestCode == REQUEST_EDITED_RAW_CONTACT)
      {
        // The returned raw-contact URI is opened in a new edit screen.
        Uri raw_contact_uri = data.getData();
        Intent intent = new Intent(Intent.ACTION_EDIT, raw_contact_uri);
        startActivity(intent);
      }
      else if (RINGTONE_PICKED == requestCode)
      {
        Log.v(TAG, " " + data);

        // The picked ringtone URI comes back as a parcelable extra; a missing data intent or a
        // null URI leaves the ringtone unchanged.
        if (data != null)
        {
          Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
          Log.v(TAG, " data.getParcelable   " + uri);
          if (uri != null)
          {
            updateRingTone(uri);
          }
        }
      }
      else if(REQUEST_LINK == requestCode)
      {
        // result of the link flow
        Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT");
        // When the link screen reports pure_flickr or rollback_contact, forceContactChange
        // switches the shared contact to the URI in the result data; without a URI nothing
        // changes.
        boolean bPureFlickr = data.getBooleanExtra("pure_flickr", false);
        Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT bPureFlickr: " + bPureFlickr);
        boolean bShouldRollBack = data.getBooleanExtra("rollback_contact", false);
        Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT bShouldRollBack: " + bShouldRollBack);
        if(true == bPureFlickr || true == bShouldRollBack)
        {
          Uri uriFixed = data.getData();
          if(uriFixed != null)
          {
            Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT change uriFixed: " + uriFixed);
            mContactInfo.forceContactChange(uriFixed);
          }
        }
      }
    }
  }

  /**
   * Edits the first raw contact of the aggregate; a contact with no raw contact ids gets an empty
   * Intent with no action or component.
   */
  protected Intent getEditIntent()
  {
    Intent intent = null;
    ArrayList<Long> rawContactIds = mContactInfo.getRawContactIds();

    if (rawContactIds != null && rawContactIds.size() > 0)
    {
      Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactIds.get(0));
      intent = new Intent(Intent.ACTION_EDIT, rawContactUri);
    }
    else
    {
      intent = new Intent();
    }
    return intent;
  }

  /**
   * True when the contact has at least one number; a null contact or a null number list counts as
   * none.
   */
  private boolean hasPhoneNumber()
  {
    if (mContactInfo != null)
    {
      List<HtcContactInfo.ContactInfoEntry> phoneList = mContactInfo.mNumberList;

      if (phoneList != null && phoneList.size() > 0)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Queries the contact's own row with STARRED=1 as the selection, so exactly one returned row
   * means starred and zero rows means not starred. The cursor is closed in finally.
   */
  private boolean isFavorite()
  {
    boolean result = false;

    if (mContactInfo != null)
    {
      Cursor c = null;

      Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactInfo.id);
      StringBuilder selectionString = new StringBuilder();
      selectionString.append(ContactsContract.Contacts.STARRED).append("=").append(1);

      try
      {
        c = getContentResolver().query(uri, new String[] { ContactsContract.Contacts.STARRED }, selectionString.toString(), null, null);
        if (c != null && 1 == c.getCount())
        {
          result = true;
        }
      }
      finally
      {
        if (c != null)
        {
          c.close();
        }
      }
    }
    return result;
  }

  /**
   * True when there is any number or any email; getSendMethodList uses it to decide whether to
   * build the list at all.
   */
  private boolean haveContactMethods()
  {
    if (hasPhoneNumber() || mContactInfo.mEmailList.size() != 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Each handled item sets bRet to true; unknown ids fall through to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean bRet = false;
    switch (item.getItemId())
    {
    case MENU_EDIT:
    {
      Intent intent = getEditIntent();
      startActivity(intent);
      bRet = true;
    }
      break;

    case MENU_SENDCONTACT_BY_MMS:
    {
      // Sends the whole contact as a vCard through an app-specific action, with the contact URI as
      // the data.
      Intent intent = new Intent("com.android.htccontacts.ACTION_SEND_CONTACT");
      intent.setDataAndType(mContactInfo.mContactUri, "text/x-vCard");
      startActivity(intent);
      bRet = true;
    }
      break;

    case MENU_DELETE:
    {
      // The confirm dialog gets this activity as the delete listener. A null builder shows
      // nothing, but the item still counts as handled.
      HtcAlertDialog.Builder confirm = ContactsUtils.getDeleteConfirmDialog(this, getContentResolver(), mContactInfo.isSimType(), mUri, this, this);
      if (confirm != null)
      {
        Dialog d = confirm.show();
        manageDialog(d);
      }
      bRet = true;
    }
      break;

    case MENU_LINK:
    {
      // The link screen gets both the contact id extra and the contact URI; its result comes back
      // in onActivityResult under REQUEST_LINK.
      Intent intent = new Intent();
      intent.setClass(this, ContactLinkActivity.class); 
      intent.putExtra("contact_id", mContactInfo.id);
      intent.setData(mContactInfo.getContactUri());
      startActivityForResult(intent, REQUEST_LINK);
      bRet = true;
    }
      break;

    case MENU_SAVE_TO_SIM:
    {
      // One number gets a yes/no confirmation and several numbers get the multi-choice picker; an
      // empty or null list does nothing.
      final ArrayList<HtcContactInfo.ContactInfoEntry> list = mContactInfo.mNumberList;

      if (list != null)
      {
        final int size = list.size();

        if (size == 0)
        {
          bRet = true;
          break;
        }
        else if (size == 1)
        {
          Dialog d = new HtcAlertDialog.Builder(this).setTitle(R.string.htc_menu_save_to_sim).setMessage(R.string.htc_save_to_sim_confirm)
              .setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  dialog.dismiss();

                  // Saves the only number with its type and label; the summary shows a count of 1
                  // on success and 0 otherwise.
                  HtcContactInfo.ContactInfoEntry info = list.get(0);
                  int resultCode = saveToSim(info.mData, info.mType, info.mLabel);
                  boolean bSucceeded = (resultCode == SAVE_TO_SIM_RESULT_CODE_OK);
                  showSaveToSIMInformationDialog(resultCode, bSucceeded ? 1 : 0); // just 1 here since it is only one number
                }
              }).setNegativeButton(R.string.noButton, null).show();
          manageDialog(d);
        }
        else if (size > 1)
        {
          // createPickPhonesDialog returns null when the entities hold fewer than two phone rows,
          // and then nothing is shown.
          Dialog d = createPickPhonesDialog();
          if (d != null)
          {
            d.show();
            manageDialog(d);
          }
        }
      }
    }
    bRet = true;
    break;

    case MENU_ADD_SPEED_DIAL:
    {
      Intent intentSpeedDial = getAddSpeedDialIntent();
      startActivity(intentSpeedDial);
      bRet = true;
    }
      break;

    case MENU_SET_WIDGET_ACTION:
    {
      // Opens the default-action chooser for the contact. getIntentToAddFavorite returns null for
      // an id of zero or less, and then nothing starts.
      Intent intentFavorites = getIntentToAddFavorite(mContactInfo.id, mContactInfo.mContactType);
      if (intentFavorites != null)
      {
        startActivity(intentFavorites);
      }
    }
      bRet = true;
      break;
    default:
      bRet = super.onOptionsItemSelected(item);
    }
    return bRet;
  }

  private void sendContactVcard()
  {
  }

  /**
   * Targets ContactGlanceSelectDefaultActionActivity with the current mUri as the data; the second
   * class call sets the same component by package name and class name.
   */
  private Intent getIntentToAddFavorite(long userId, int type)
  {
    Intent intent = null;

    if (userId > 0)
    {
      intent = new Intent();

      intent.setClass(this, ContactGlanceSelectDefaultActionActivity.class);
      intent.setClassName("com.android.htccontacts", "com.android.htccontacts.ContactGlanceSelectDefaultActionActivity");
      intent.setData(mUri);
    }

    return intent;
  }

  /**
   * Opens speed-dial editing with -1 as number_id.
   */
  private Intent getAddSpeedDialIntent()
  {
    return getAddSpeedDialIntent(-1, -1);
  }

  /**
   * Builds the speed-dial editor intent. The data is the SIM-tagged URI when createUriForSim
   * returns one and mUri otherwise, and the extras carry the display name and the chosen phone
   * data id.
   */
  private Intent getAddSpeedDialIntent(long defaultNumberId, int defaultNumberType)
  {
    Intent intent = new Intent();
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    Uri simUri = createUriForSim();
    if (simUri != null) 
    {
      intent.setData(simUri);
    }
    else
    {
      intent.setData(mUri);
    }

    intent.setAction("com.android.htccontacts.action.EDIT_SPEED_DIAL");
    intent.putExtra("name", mContactInfo.fullName);
    intent.putExtra("number_id", defaultNumberId);

    return intent;
  }

  /**
   * For a SIM contact whose URI has no account_type query parameter, returns the URI with a fixed
   * account_type appended. In every other case it returns null, so the caller falls back to mUri.
   */
  private Uri createUriForSim() 
  {
    Uri result = null;
    if (mContactInfo.isSimType()) {
      String accountParameter = mUri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
      if (TextUtils.isEmpty(accountParameter)) {
        result = Uri.parse(mUri + "?account_type=com.anddroid.contacts.sim");
      }
    }
    return result;
  }


  /**
   * The save-to-SIM overloads funnel into the five-argument form, with empty extra numbers and an
   * empty email.
   */
  private int saveToSim(String number, int type)
  {
    return saveToSim(number, type, null);
  }

  /**
   * 
   * @param number
   * @param type
   * @param label can be null
   * @return
   */
  private int saveToSim(String number, int type, String label)
  {
    // A null label is replaced by an empty string, so the first attempt in the five-argument form
    // sees a non-null label and can fall back to a retry without it.
    return saveToSim(number, label == null ? "" : label);
  }

  /**
   * Unlike the typed overload, this passes a null label straight through; SaveToSIMContactsTask
   * calls it with null when there are fewer labels than numbers.
   */
  private int saveToSim(String number, String label)
  {
    return saveToSim(number, "", "", "", label);
  }

  /**
   * Inserts one entry into the SIM phonebook. The name is the display name, or the number when
   * there is none, plus "/label" when the label is non-empty. If trimSIMName would shorten that,
   * the label is dropped and the display name is used, trimmed if needed, or else the number. With
   * the default limit 15, "Alice Smith" plus "Mobile" gives "Alice Smith/Mobile", 18 characters,
   * so the saved name becomes "Alice Smith".
   */
  private int saveToSim(String number, String number1, String number2, String email, String label)
  {
    int status = SAVE_TO_SIM_RESULT_CODE_OK;
    // Only spaces are removed; other separators such as dashes stay in the stored number.
    String normalizedNumber = number.replace(" ", "");
    if (mContactInfo != null)
    {
      {
        String name = mContactInfo.sDisplayName;
        if (TextUtils.isEmpty(name))
        {
          // it may be odd that some numbers don't have names, but they do exist. Let's creat one at any rate.
          name = normalizedNumber;
        }
        // An empty label adds nothing, so a label of "" gives the same name as no label.
        if (label != null && label.length() > 0) 
        {
          name += "/" + label;
        }

        // If the trimmed name differs from the original, the SIM would cut the name. The fallback
        // below keeps the display name whole where it fits, rather than cutting through the label.
        String trimedName = trimSIMName(name);
        if (!trimedName.equals(name))
        {
          // different name, check which name can be shortened
          if (mContactInfo == null)
          {
            Log.w(TAG, "saveToSim mContactInfo null!!");
            return SAVE_TO_SIM_RESULT_CODE_SIM_ERROR;
          }
          String dListName = mContactInfo.sDisplayName;
          if (TextUtils.isEmpty(dListName))
          {
            Log.d(TAG, "SIM name " + name + " is too long, shorter name to " + normalizedNumber);
            name = normalizedNumber;
          }
          else
          {
            String tmpName = trimSIMName(dListName);
            if (!tmpName.equals(dListName))
            {
              Log.d(TAG, "SIM name " + name + " is too long, shorter name to " + tmpName);
              name = tmpName;
            }
            else
            {
              Log.d(TAG, "SIM name " + name + " is too long, shorter name to " + mContactInfo.sDisplayName);
              name = dListName;
            }
          }
        }

        Log.v(TAG, "save to sim : " + name + " ,  " + normalizedNumber + " , " + number1 + " , " + number2 + " ,  " + email);

        if (status == SAVE_TO_SIM_RESULT_CODE_OK)
        {
          // Every caller shown passes empty strings for number1, number2 and email.
          ContentValues values = new ContentValues();
          values.put("name", name);
          values.put("number", normalizedNumber);
          values.put("number1", number1);
          values.put("number2", number2);
          values.put("emails", email);
          // The provider reports the outcome through the returned URI: null means SIM error,
          // ADN_FULL_URI means SIM full, ERROR_URI triggers a retry, and any other URI counts as
          // OK.
          Uri resultUri = getContentResolver().insert(IccContract.IccPhonebook.CONTENT_URI, values);
          if (resultUri == null)
          {
            status = SAVE_TO_SIM_RESULT_CODE_SIM_ERROR;
          }
          else if (resultUri.equals(HtcUnionContact.SimContacts.ADN_FULL_URI)) 
          {
            status = SAVE_TO_SIM_RESULT_CODE_SIM_FULL;
          } 
          else if (resultUri.equals(HtcUnionContact.SimContacts.ERROR_URI)) 
          {
            // First, an attempt with a label, even an empty one, is retried once with a null
            // label. A second ERROR_URI then falls to saveToSim(number), which uses the bare
            // number as the name, so one save can issue up to three inserts.
            if (label != null)
            {
              // retry without the label
              status = saveToSim(normalizedNumber, number1, number2, email, null);
            }
            else 
            {
              status = saveToSim(normalizedNumber);
            }
          }
        }
      }
    }
    else
    {
      Log.w(TAG, "saveToSim mContactInfo null!!");
      status = SAVE_TO_SIM_RESULT_CODE_SIM_ERROR;
    }

    return status;
  }


  /**
   * Last-resort insert that uses the number as the name; here ERROR_URI is final and maps to SIM
   * error instead of another retry.
   */
  private int saveToSim(String number)
  {
    int status = SAVE_TO_SIM_RESULT_CODE_OK;
    String name = number;
    ContentValues values = new ContentValues();
    values.put("name", name);
    values.put("number", number);
    values.put("number1", "");
    values.put("number2", "");
    values.put("emails", "");
    Uri resultUri = getContentResolver().insert(IccContract.IccPhonebook.CONTENT_URI, values);

    if (resultUri == null || resultUri.equals(HtcUnionContact.SimContacts.ERROR_URI)) 
    {
      status = SAVE_TO_SIM_RESULT_CODE_SIM_ERROR;
    } 
    else if (resultUri.equals(HtcUnionContact.SimContacts.ADN_FULL_URI)) 
    {
      status = SAVE_TO_SIM_RESULT_CODE_SIM_FULL;
    }

    return status;
  }

  /**
   * Rebuilds the list from scratch. It removes the old separator header, because buildEntries may
   * add a new one, and detaches the adapter before the rebuild. It then attaches the same adapter
   * with the new sections, or creates the adapter on first use.
   */
  protected void dataChanged()
  {
    if (mSeparatorHeader != null)
    {
      mList.removeHeaderView(mSeparatorHeader);
    }

    mList.setAdapter(null);

    // build entries
    buildEntries();

    if (mAdapter == null)
    {
      mAdapter = new ViewAdapter(mAppContext, mSections);
    }
    else
    {
      mAdapter.setSections(mSections);
    }

    setListAdapter(mAdapter);
    getListView().invalidate();

  }

  /**
   * Turns every data row of every raw-contact entity into ViewEntry rows in mSections. A
   * communication group comes first: phones, one send-message row per phone, emails, SIP addresses
   * and postal addresses. An info group follows: IM, notes, organization, nickname, website,
   * events, groups, social profile, ringtone, send to voicemail and edit. Rows with a null
   * mimetype or no DataKind from Sources are skipped.
   */
  protected void buildEntries()
  {
    // Starts from an empty list each time, so repeated calls after change messages never stack
    // entries.
    mSections.clear();
    mbCanAddToFavorite = false;

    // All Phones entries
    ArrayList<ViewEntry> phoneEntries = new ArrayList<ViewEntry>();
    ArrayList<ViewEntry> messageEntries = new ArrayList<ViewEntry>();
    ArrayList<ViewEntry> mailEntries = new ArrayList<ViewEntry>();
    ArrayList<ViewEntry> findPostalEntries = new ArrayList<ViewEntry>();
    ArrayList<ViewEntry> sipAddressEntries = new ArrayList<ViewEntry>();
    ArrayList<ViewEntry> instantMessagingEntries = new ArrayList<ViewEntry>();
    // The ringtone and voicemail rows are built whenever mContactInfo is set, so whenever the
    // build completes the info group is added, even for a contact with no other details.
    ViewEntry rode = buildRingToneEntry();
    ViewEntry vm = buildSendToVoiceMailEntry();
    ArrayList<ViewEntry> noteEntries = new ArrayList<ViewEntry>();
    ArrayList<ViewEntry> organizationEntries = new ArrayList<ViewEntry>();
    ArrayList<ViewEntry> nicknameEntries = new ArrayList<ViewEntry>();
    ArrayList<ViewEntry> websiteEntries = new ArrayList<ViewEntry>();
    ArrayList<ViewEntry> eventEntries = new ArrayList<ViewEntry>();
    // Groups are built up front, which also lets mbInGroup be set below before the menu is next
    // prepared.
    ArrayList<ViewEntry> groupEntries = buildGroupsEntries();
    ArrayList<ViewEntry> facebookPorfileEntries = new ArrayList<ViewEntry>();
    ViewEntry entryEdit = null;
    ArrayList<ViewEntry> yomiganaNameEntries = new ArrayList<ViewEntry>();

    boolean bEditable = true;
    if (mContactInfo != null)
    {
      bEditable = !mContactInfo.isAllSocialNetworkAccountTyupe();
    }

    // A contact whose raw contacts all come from social-network accounts gets no edit row, which
    // matches the hidden edit menu item.
    if (bEditable)
    {
      entryEdit = buildEditEntry();
    }

    if (groupEntries != null && groupEntries.size() > 0)
    {
      mbInGroup = true;
    }
    else
      mbInGroup = false;

    ArrayList<Entity> entities = mContactInfo.getEntities();
    if (entities != null)
    {
      for (Entity entity : entities)
      {
        ContentValues entValues = entity.getEntityValues();
        String accounttype = entValues.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE);  // account type
        long rawcontactId = entValues.getAsLong(ContactsContract.RawContacts._ID); // raw contact id

        for (Entity.NamedContentValues subValue : entity.getSubValues())
        {
          ContentValues values = subValue.values;
          values.put(ContactsContract.Data.RAW_CONTACT_ID, rawcontactId);

          String mimetype = values.getAsString(ContactsContract.Data.MIMETYPE);
          if (mimetype == null) // only for mimetype
          {
            continue;
          }
          
          Log.d(TAG, "buildEntries mimetype: " + mimetype);

          //get kind
          Sources sources = Sources.getInstance(mAppContext);
          // Looks up how this account type shows this mimetype, with a fallback kind; the label
          // and data strings below come from the kind's action header and body templates.
          ContactsSource.DataKind kind = sources.getKindOrFallback(accounttype, mimetype, mAppContext, 2);
          if (kind != null)
          {
            long dataId = values.getAsLong(ContactsContract.Data._ID);
            Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);

            //judge weather this is primary         
            boolean bPrimary = false;
            // A non-zero is_super_primary marks the row as the contact's default. The phone or
            // email row carries this flag, and the context menu uses it to hide the set-default
            // item.
            int super_primary = values.getAsInteger("is_super_primary");
            if (0 != super_primary)
            {
              bPrimary = true;
            }

            Log.d(TAG, "buildEntries isSuperPrimary: " + bPrimary);

            String sLabel = buildActionString(kind, values, false);
            String sData = buildDataString(kind, values);

            Log.d(TAG, "buildEntries sLabel: " + sLabel + "\n" + "buildEntries sData: " + sData);

            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype))
            {
              ViewEntry phoneViewEntry = null;

              int nType = -1;

              // get phone type
              String contenttype = "data2";
              // data2 holds Phone.TYPE; a missing or unreadable type stays -1.
              if (values.containsKey(contenttype))
              {
                Log.d(TAG, "buildEntries CommonDataKinds.Phone.TYPE: " + contenttype);
                try
                {
                  nType = values.getAsInteger(contenttype);
                }
                catch (Exception e)
                {
                  Log.e(TAG, "buildEntries e: ", e);
                  nType = -1;
                }
                Log.d(TAG, "buildEntries nType: " + nType);
              }

              // Phone rows carry the contact id, and addInfoIntoPhoneIntent adds caller extras to
              // their call intent.
              phoneViewEntry = newPhoneEntry(mAppContext, sLabel, sData, dataId, uri, nType, bPrimary, mContactInfo.id);
              addInfoIntoPhoneIntent(phoneViewEntry.intent, sData, nType);
              phoneViewEntry.mimetype = mimetype;
              if(phoneViewEntry != null)
              {
                phoneEntries.add(phoneViewEntry);
              }
            }
            else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype))
            {
              ViewEntry methodViewEntry = null;
              // The display name goes to the email row only when it is non-empty; otherwise null
              // is passed.
              if(mContactInfo != null && !TextUtils.isEmpty(mContactInfo.sDisplayName))
              {
                methodViewEntry = newEmailEntry(mAppContext, getString(R.string.send_email), sData, bPrimary, dataId, mContactInfo.sDisplayName);
              }
              else
                methodViewEntry = newEmailEntry(mAppContext, getString(R.string.send_email), sData, bPrimary, dataId, null);

              if(methodViewEntry != null)
              {
                mailEntries.add(methodViewEntry);
              }
            }
            else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) //postAddress
            {
              ViewEntry methodViewEntry = null;
              methodViewEntry = newFindPostalEntry(uri, dataId, R.drawable.__common_icon_action_location, sLabel, sData, -1);
              if (methodViewEntry != null)
              {
                // A postal row is enabled only when ContactsUtils.isSupport reports that its
                // intent can be handled.
                methodViewEntry.enabled = ContactsUtils.isSupport(mAppContext, methodViewEntry.intent);
                findPostalEntries.add(methodViewEntry);
              }
            }
            else if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimetype))
            {
              // -2 stands for "no protocol" and cannot collide with Im.PROTOCOL_CUSTOM, which is
              // -1; with no protocol the kind's action label stays.
              int nProtocolType = -2; // -2: no protocol
              String sInputLabel = sLabel;

              // get protocol type
              String contenttype = ContactsContract.CommonDataKinds.Im.PROTOCOL;
              if (values.containsKey(contenttype))
              {
                Log.d(TAG, "buildViewEntries CommonDataKinds.Im.PROTOCOL: " + contenttype);

                try
                {
                  nProtocolType = values.getAsInteger(contenttype);
                }
                catch (Exception e)
                {
                  Log.e(TAG, "buildphoneEntries e: ", e);
                  nProtocolType = -2; //some error
                }
                Log.d(TAG, "buildViewEntries nProtocolType: " + nProtocolType);
              }

              // get label when ProtocolType is custom
              if (-2 != nProtocolType)
              {
                // A custom protocol shows its own CUSTOM_PROTOCOL text as the label; any other
                // protocol shows the platform's localized protocol name.
                if (ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM == nProtocolType)
                {
                  sInputLabel = values.getAsString(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL);
                }
                else
                {
                  sInputLabel = (String) ContactsContract.CommonDataKinds.Im.getProtocolLabel(mAppContext
                      .getResources(), nProtocolType, null);
                }
                Log.d(TAG, "buildViewEntries new sLabel for Email: " + sInputLabel);
              }
              ViewEntry instantMessagingViewEntry = newImEntry(mAppContext, uri, dataId, sInputLabel, sData, 0);

              if (instantMessagingViewEntry != null)
              {
                instantMessagingEntries.add(instantMessagingViewEntry);
              }
            }
            else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype))
            {
              // get the proper data
              String filterText = SNUtils.extractNoteText(sData);

              // Notes that SNUtils.extractNoteText reduces to nothing or to a single newline get
              // no row.
              if (!TextUtils.isEmpty(filterText) 
                  && !(filterText.length() == 1 && filterText.charAt(0) == '\n'))    // we do not care about the string containing only '\n'
              {
                ViewEntry notesViewEntry = newNotesEntry(mAppContext, filterText, uri);
                if (notesViewEntry != null)
                {
                  noteEntries.add(notesViewEntry);
                }
              }
            }
            else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype))
            {
              // Shows the label and the data joined by a space, so label Acme and data Engineer
              // show as "Acme Engineer"; a row with both empty is skipped.
              if (!(TextUtils.isEmpty(sLabel) && TextUtils.isEmpty(sData)))
              {
                ViewEntry organizationViewEntry = new ViewEntry();
                organizationViewEntry.text1 = getString(R.string.ContactEntryOrgLabel);
                StringBuilder org = new StringBuilder();
                if (!TextUtils.isEmpty(sLabel))
                {
                  org.append(sLabel);
                  org.append(" ");
                }
                if (!TextUtils.isEmpty(sData))
                {
                  org.append(sData);
                }
                organizationViewEntry.text2 = org.toString();
                organizationViewEntry.enabled = false;
                organizationViewEntry.kind = KIND_ORGANIZATION;
                if (organizationViewEntry != null)
                {
                  organizationEntries.add(organizationViewEntry);
                }
              }
            }
            else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimetype))
            {
              // Nicknames with empty data are skipped, while website rows below are added even
              // when empty.
              if(!TextUtils.isEmpty(sData))
              {
                ViewEntry nicknameViewEntry = new ViewEntry();
                nicknameViewEntry.text1 = sLabel;
                nicknameViewEntry.text2 = sData;
                nicknameViewEntry.enabled = false;
                nicknameViewEntry.kind = KIND_NICKNAME;
                if (nicknameViewEntry != null)
                {
                  nicknameEntries.add(nicknameViewEntry);
                }
              }
            }
            else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimetype))
            {
              ViewEntry websiteViewEntry = new ViewEntry();
              websiteViewEntry.text1 = sLabel;
              websiteViewEntry.text2 = sData;
              websiteViewEntry.enabled = false;
              websiteViewEntry.kind = KIND_WEBSITE;
              if (websiteViewEntry != null)
              {
                websiteEntries.add(websiteViewEntry);
              }
            }
            else if (ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE.equals(mimetype))
            {
              // data2 is SipAddress.TYPE and a missing type becomes -1; the label is always the
              // fixed SIP-address string rather than the kind's label.
              Integer typeInteger = values.getAsInteger("data2");
              int type = (typeInteger != null) ? typeInteger : -1;
              sLabel = getString(R.string.label_sip_address);
              ViewEntry sipentry = newSipAddressEntry(mAppContext, sLabel, sData, dataId, uri, type, bPrimary); 
              if (sipAddressEntries != null)
              {
                sipAddressEntries.add(sipentry);
              }
            }
            else if ("vnd.android.cursor.item/htc_event_v2".equals(mimetype))
            {
              // The flag passed to newHtcEventEntry is true only for rows from the fixed
              // social-network account type string.
              boolean bFacebookBirthday = "com.htc.socialnetwork.facebook".equals(accounttype);
              ViewEntry eventViewEntry = newHtcEventEntry(mAppContext, sLabel, values, bFacebookBirthday);
              if (eventViewEntry != null)
              {
                eventEntries.add(eventViewEntry);
              }
            }
            else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype))
            {
              String sSourceId = entValues.getAsString(ContactsContract.RawContacts.SOURCE_ID);

              // A structured-name row from that same account type, with both a source id and a
              // name, becomes a profile row. Its source id is kept in data for onListItemClick,
              // which opens it through OpenFriendStreamProfileTask.
              if (!TextUtils.isEmpty(sSourceId) && !TextUtils.isEmpty(sData) && "com.htc.socialnetwork.facebook".equals(accounttype))
              {
                ViewEntry facebookEntry = new ViewEntry();
                if (facebookEntry != null)
                {
                  facebookEntry.text1 = getString(R.string.view_contact_Facebook_profile);
                  facebookEntry.text2 = sData;
                  facebookEntry.intent = SNUtils.getOpenBrowser2FacebookProfileIntent(this, sSourceId);
                  facebookEntry.kind = KIND_FACEBOOK_PROFILE;
                  facebookEntry.data = sSourceId;
                  facebookPorfileEntries.add(facebookEntry);
                }
              }
            }

          }
        }
      }
      //add and sort phone entries only if any
      if (phoneEntries != null && !phoneEntries.isEmpty())
      {
        // Duplicates are removed before the send-message rows are derived from the phone list, so
        // each remaining number gets exactly one message row.
        DeDuplicatePhoneEntries(mAppContext, phoneEntries);
        mbCanAddToFavorite = true;
        // Add phone entries
        for (ViewEntry phone : phoneEntries) 
        {
          mSections.add(phone);
        }
      }
      // build send mesage entries o phone entries
      messageEntries = buildSendMessageEntries(phoneEntries);
      if (messageEntries != null && !messageEntries.isEmpty())
      {
        DeDuplicateEntries(messageEntries);
        mbCanAddToFavorite = true;
        // Add  send mesage entries
        for (ViewEntry entry : messageEntries) 
        {
          mSections.add(entry);
        }
      }
      // add and sort mail entries only if any
      if (mailEntries != null && !mailEntries.isEmpty())
      {
        DeDuplicateEntries(mailEntries);
        mbCanAddToFavorite = true;
        // Add email entries
        for (ViewEntry entry : mailEntries)
        {
          mSections.add(entry);
        }
      }

      if (sipAddressEntries != null && !sipAddressEntries.isEmpty())
      {
        for (ViewEntry entry : sipAddressEntries) 
        {
          mSections.add(entry);
        }

      }
      if (findPostalEntries != null && !findPostalEntries.isEmpty())
      {
        DeDuplicateEntries(findPostalEntries);
        for (ViewEntry entry : findPostalEntries)
        {
          mSections.add(entry);
        }
      }

      // Every row added so far is a communication row, so a non-empty list means the communication
      // header is needed.
      boolean haveCommunicationItem = mSections.size() > 0;

      // Only one header view is used. When the communication header takes it, the info group below
      // uses a label row inside the list instead.
      if (haveCommunicationItem)
      {
        addSeparatorHeader(R.string.htc_listSeparatorCommunication);
      }

      // Event rows are de-duplicated here, while group and profile rows are added as built.
      DeDuplicateHtcEventEntries(eventEntries);

      if (rode != null || vm != null || (noteEntries != null && !noteEntries.isEmpty()) 
          || (organizationEntries != null && !organizationEntries.isEmpty()) 
          || (nicknameEntries != null && !nicknameEntries.isEmpty()) 
          || (websiteEntries != null && !websiteEntries.isEmpty()) 
          || (eventEntries != null && !eventEntries.isEmpty()) 
          || (groupEntries != null && !groupEntries.isEmpty()) 
          || (facebookPorfileEntries != null && !facebookPorfileEntries.isEmpty())
          || (entryEdit != null) || (yomiganaNameEntries != null && !yomiganaNameEntries.isEmpty())
          || (instantMessagingEntries != null && !instantMessagingEntries.isEmpty())
          )
      {
        // With communication rows present, the info separator is a label entry in mSections;
        // otherwise it becomes the single header view.
        if (haveCommunicationItem)
        {
          mSections.add(newLabelEntry(getString(R.string.listSeperatorInfoLabel)));
        }
        else
        {
          addSeparatorHeader(R.string.listSeperatorInfoLabel);
        }

        if((instantMessagingEntries != null && !instantMessagingEntries.isEmpty()))
        {
          DeDuplicateEntries(instantMessagingEntries);
          for(ViewEntry entry : instantMessagingEntries)
          {
            mSections.add(entry);
          }
        }
        
        if((noteEntries != null && !noteEntries.isEmpty()))
        {
          DeDuplicateEntries(noteEntries);
          for (ViewEntry entry : noteEntries)
          {
            mSections.add(entry);
          }
        }

        if (organizationEntries != null && !organizationEntries.isEmpty())
        {
          DeDuplicateEntries(organizationEntries);
          for (ViewEntry entry : organizationEntries)
          {
            mSections.add(entry);
          }
        }

        if (nicknameEntries != null && !nicknameEntries.isEmpty())
        {
          DeDuplicateEntries(nicknameEntries);
          for (ViewEntry entry : nicknameEntries)
          {
            mSections.add(entry);
          }
        }

        if (websiteEntries != null && !websiteEntries.isEmpty())
        {
          DeDuplicateEntries(websiteEntries);
          for (ViewEntry entry : websiteEntries)
          {
            mSections.add(entry);
          }
        }

        if ((eventEntries != null && !eventEntries.isEmpty()))
        {
          for (ViewEntry entry : eventEntries)
          {
            mSections.add(entry);
          }
        }

        if(groupEntries != null && !groupEntries.isEmpty())
        {
          for(ViewEntry entry:groupEntries)
          {
            mSections.add(entry);
          }
        }
        if(facebookPorfileEntries != null && !facebookPorfileEntries.isEmpty())
        {
          for(ViewEntry entry:facebookPorfileEntries)
          {
            mSections.add(entry);
          }
        }
        
        if (rode != null)
        {
          mSections.add(rode);
        }
        if (vm != null)
        {
          mSections.add(vm);
        }
        if (entryEdit != null)
        {
          mSections.add(entryEdit);
        }
      }

      setDefaultItemIfNeeded();
    }
  }

  /**
   * Guesses the name order from the display name. An empty display name, or one equal to the
   * given-first join, means given-first; one equal to the family-first join means family-first.
   * Otherwise names without Chinese characters default to given-first and names with them to
   * family-first.
   */
  private boolean decideYomiganaDisplayOrder(String givenName,String familyName, String displayName)
  {
    boolean isGivenNameFirst = true;
    if (TextUtils.isEmpty(displayName))
    {
      isGivenNameFirst = true;
    }
    else
    {
      String strGivenNameFist =  ContactsUtils.conjectFirstLastName(givenName, familyName, true);
      String strFamilyNameFist =  ContactsUtils.conjectFirstLastName(givenName, familyName, false);
      if (TextUtils.equals(strGivenNameFist, displayName))
      {
        isGivenNameFirst = true;
      }
      else if(TextUtils.equals(strFamilyNameFist, displayName))
      {
        isGivenNameFirst = false;
      }
      else if(!(ContactsUtils.isContainChineseWord(givenName) || ContactsUtils.isContainChineseWord(familyName)))
      {
        isGivenNameFirst = true;
      }
      else
      {
        isGivenNameFirst = false;
      }
    }
    return isGivenNameFirst;
  }
  /**
   * Joins the reading names with one space in the chosen order. If only one part is non-empty it
   * is returned alone, and if both are empty the result is null. Taro and Yamada with
   * isGivenNameFirst false give "Yamada Taro".
   */
  private String buildYomiganaName(String yomiFirstName,String yomiLastName,boolean isGivenNameFirst)
  {
    String diliem = " ";
    String name = null;
    if(!TextUtils.isEmpty(yomiFirstName) && !TextUtils.isEmpty(yomiLastName))
    {
      if(isGivenNameFirst)
      {
        name = yomiFirstName + diliem + yomiLastName;
      }
      else
      {
        name =yomiLastName + diliem + yomiFirstName;
      }
    }
    else if(TextUtils.isEmpty(yomiFirstName) && !TextUtils.isEmpty(yomiLastName))
    {
      name = yomiLastName;
    }
    else if(!TextUtils.isEmpty(yomiFirstName) && TextUtils.isEmpty(yomiLastName))
    {
      name = yomiFirstName;
    }
    
    return name;
  }
  
  /**
   * True when any entry already shows this reading as text2, in either order, for this name as
   * text1, in either order.
   */
  private boolean IsDuplicateYomiganaEntries(ArrayList<ViewEntry> entities, String yomiFirstName,String yomiLastName,String firstName,String lastName)
  {
    boolean isDuplicated = false;
    String strYomiGivenNameFist =  ContactsUtils.conjectFirstLastName(yomiFirstName, yomiLastName, true);
    String strYomiFamilyNameFist =  ContactsUtils.conjectFirstLastName(yomiFirstName, yomiLastName, false);
    String strGivenNameFist =  ContactsUtils.conjectFirstLastName(firstName, lastName, true);
    String strFamilyNameFist =  ContactsUtils.conjectFirstLastName(firstName, lastName, false);
    for(int i = 0; i<entities.size(); ++i)
    {
      ViewEntry entry = entities.get(i);
      if((TextUtils.equals(entry.text2, strYomiGivenNameFist)  || TextUtils.equals(entry.text2, strYomiFamilyNameFist) )
          && (TextUtils.equals(entry.text1,strGivenNameFist ) ||  TextUtils.equals(entry.text1,strFamilyNameFist) ))
      {
        isDuplicated = true;
        break;
        
      }
    }
    return isDuplicated;
  }
    

  /**
   * Null only when there is no contact; otherwise there is always a ringtone row.
   */
  private ViewEntry buildRingToneEntry()
  {
    ViewEntry ringtone = null;
    if (mContactInfo != null)
    {
      ringtone = newRingToneEntry(mContactInfo.mRingtonePath, mUri);
    }
    return ringtone;
  }

  /**
   * Shows the ringtone's title, or the default-ringtone string when no custom path is stored; if
   * RingtoneManager cannot resolve the path, text2 is left unset. The row's intent is a ringtone
   * picker, but the click handler builds its own picker from mContactInfo.
   */
  private ViewEntry newRingToneEntry(String ringtoneStr, Uri uri)
  {
    ViewEntry entry = new ViewEntry();

    if (TextUtils.isEmpty(ringtoneStr))
    {
      entry.text2 = getString(R.string.default_ringtone);
    }
    else
    {
      Uri ringtoneUri = Uri.parse(ringtoneStr);
      if (ringtoneUri != null)
      {
        Ringtone ringtone = RingtoneManager.getRingtone(mAppContext, ringtoneUri);
        if (ringtone != null)
        {
          entry.text2 = ringtone.getTitle(mAppContext);
          ringtone.stop();
        }
      }
    }

    entry.text1 = getString(R.string.label_ringtone);
    entry.uri = uri;
    entry.leftIconId = -1;
    entry.rightIconId = com.htc.R.drawable.common_more_rest;
    entry.enabled = true;
    entry.kind = VIEW_RINGTONE;
    entry.intent = getPickRingtoneIntent(entry.uri);
    return entry;
  }

  private ViewEntry buildSendToVoiceMailEntry()
  {
    ViewEntry voicemail = null;
    if (mContactInfo != null)
    {
      voicemail = newSendToVoiceMailEntry(mContactInfo.mIsSendToVoiceMail, mUri);
    }
    return voicemail;
  }

  /**
   * Shows On or Off from the flag; tapping the row opens DIALOG_SEND_TO_VOICEMAIL, which flips the
   * flag.
   */
  private ViewEntry newSendToVoiceMailEntry(boolean isEnable, Uri uri)
  {
    ViewEntry entry = new ViewEntry();

    entry.text1 = getString(R.string.label_send_to_voicemail);
    entry.text2 = isEnable ? getString(R.string.htc_state_on) : getString(R.string.htc_state_off);

    entry.uri = uri;
    entry.leftIconId = -1;
    entry.rightIconId = com.htc.R.drawable.common_more_rest;
    entry.enabled = true;
    entry.kind = VIEW_SEND_TO_VOICEMAIL;

    return entry;
  }

  /**
   * Builds an organization row with the legacy Contacts API: an empty label is replaced by the
   * display label for the type, and company and title go on two lines. The kind ends as
   * KIND_COMPANY because the later assignment wins.
   */
  private ViewEntry newCompanyEntry(int type, String label, String companename, String title, long id, Uri uri)
  {
    ViewEntry entry = new ViewEntry();
    String s = label;
    if (TextUtils.isEmpty(s))
    {
      s = Contacts.Organizations.getDisplayLabel(mAppContext, type, label).toString();
    }
    entry.text1 = getString(R.string.ContactEntryOrgLabel) + ": " + s;
    StringBuilder org = new StringBuilder();
    if (companename != null)
    {
      org.append(companename);
    }
    if (title != null)
    {
      org.append("\n");
      org.append(title);
    }
    entry.text2 = org.toString();

    entry.id = id;
    entry.uri = uri;
    entry.leftIconId = -1;
    entry.kind = 4;
    entry.enabled = false;
    entry.kind = KIND_COMPANY;
    return entry;
  }

  /**
   * A URI counts as valid only when it is non-null and its string form is non-empty.
   */
  private boolean valid(Uri uri)
  {
    if (uri == null || TextUtils.isEmpty(uri.toString()))
    {
      return false;
    }
    return true;
  }

  /**
   * An event row keeps its time in data and is not clickable.
   */
  private ViewEntry buildEvent(String title, Uri uri, long time, int iconId)
  {
    ViewEntry event = new ViewEntry();
    event.text1 = title;
    event.uri = uri;
    event.leftIconId = -1;
    event.kind = VIEW_EVENT;
    event.data = time;
    event.enabled = false;
    return event;
  }

  /**
   * Row kinds compared in the click, context-menu and key handlers; they must stay distinct from
   * one another, because every handler branches on equality.
   */
  private static final int KIND_EMAIL = 1;
  private static final int KIND_PHONE = 5;
  private static final int VIEW_EVENT = 6;
  private static final int VIEW_RINGTONE = 17;
  private static final int KIND_GROUP = 18;
  private static final int KIND_COMPANY = 20;
  private static final int KIND_ORGANIZATION = 22;
  private static final int KIND_WEBSITE = 23;
  private static final int KIND_NICKNAME = 26;
  private static final int VIEW_EDIT = 24;
  private static final int KIND_FACEBOOK_PROFILE = 25;
  private static final int VIEW_SEND_TO_VOICEMAIL = 21;

  /**
   * Builds context items only for phone and email rows; other rows get no items.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    HtcAdapterView.AdapterContextMenuInfo info;
    try
    {
      info = (HtcAdapterView.AdapterContextMenuInfo) menuInfo;
    }
    catch (ClassCastException e)
    {
      Log.e("", "bad menuInfo", e);
      return;
    }

    // Adapter positions include header views, so they are subtracted; a long press on a header
    // gives a negative position and no menu.
    int itemPos = info.position - getListView().getHeaderViewsCount();
    if (itemPos < 0)
      return;

    ViewEntry entry = ViewAdapter.getEntry(mSections, itemPos);
    if (entry == null)
      return;

    if (entry.kind == KIND_PHONE)
    {
      menu.setHeaderTitle(R.string.htc_listSeparatorCommunication);

      {
        menu.add(Menu.NONE, CONTEXT_MENU_ACTION, CONTEXT_MENU_ACTION, R.string.menu_call);
        menu.add(Menu.NONE, CONTEXT_MENU_SEND_MESSAGE, CONTEXT_MENU_SEND_MESSAGE, R.string.menu_sendMessage);
        // Set-default is offered only for a row that is not already the default.
        if (!entry.isPrimary)
        {
          menu.add(Menu.NONE, CONTEXT_MENU_SET_DEFAULT, CONTEXT_MENU_SET_DEFAULT, R.string.menu_makeDefaultNumber);
        }
        menu.add(Menu.NONE, CONTEXT_MENU_ADD_SPEED_DIAL, CONTEXT_MENU_ADD_SPEED_DIAL, R.string.menu_add_speed_dial);
        if (okToSaveSim()) 
        {
          menu.add(Menu.NONE, CONTEXT_MENU_SAVE_TO_SIM, CONTEXT_MENU_SAVE_TO_SIM, R.string.htc_menu_save_to_sim);

        }

        // IP dial appears only when the prefix query has returned at least one row.
        if (ContactsUtils.isChina() && getIpDialItemCount() > 0)
        {
          menu.add(Menu.NONE, CONTEXT_MENU_IP_DIAL, CONTEXT_MENU_IP_DIAL, R.string.htc_ip_dial);
        }
      }
    }
    else if (entry.kind == KIND_EMAIL)
    {
      // Email rows get an item only when they are not the default; for the default email nothing
      // is added.
      if (!entry.isPrimary)
      {
        menu.setHeaderTitle(R.string.htc_listSeparatorCommunication);

        menu.add(Menu.NONE, CONTEXT_MENU_SET_DEFAULT, CONTEXT_MENU_SET_DEFAULT, R.string.menu_makeDefaultAddress);
      }
    }
  }

  /**
   * Finds the row the same way as onCreateContextMenu and acts on the chosen item; unhandled ids
   * and rows return false.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    HtcAdapterView.AdapterContextMenuInfo menuInfo;
    try
    {
      menuInfo = (HtcAdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    }
    catch (ClassCastException e)
    {
      Log.e(TAG, "bad menuInfo", e);
      return false;
    }

    int itemPos = menuInfo.position - getListView().getHeaderViewsCount();
    if (itemPos < 0)
      return false;

    ViewEntry entry = ViewAdapter.getEntry(mSections, itemPos);
    if (entry == null)
      return false;

    if (entry.kind == KIND_PHONE)
    {
      // For phone rows, text2 is the number as shown.
      final String number = entry.text2;

      switch (item.getItemId())
      {
      case CONTEXT_MENU_VT_CALL:
      {
        try
        {
          // Exceptions from the video-call path are logged and swallowed, while the plain call
          // path below lets them through.
          makeCall(entry.intent, true);
        }
        catch (Exception e)
        {
          Log.e("HtcViewContactDetailActivity", e.toString(), e);
        }
        return true;
      }
      case CONTEXT_MENU_ACTION:
      {
        makeCall(entry.intent, false);
        return true;
      }

      case CONTEXT_MENU_IP_DIAL:
      {
        // Breaks out of the switch, so after opening the dialer the method reaches the final
        // return false.
        editNumberWithIpDialPrefix(number);
      }
      break;
      
      case CONTEXT_MENU_SEND_MESSAGE:
      {
        if (number != null)
        {
          Intent intent = new Intent(Intent.ACTION_SENDTO,
              Uri.fromParts("sms", number, null));
          startActivity(intent);
        }
        return true;
      }

      // Writes IS_SUPER_PRIMARY=1 to this row in the Data table, keyed by the row's data id, which
      // makes it the contact's default. The list is then rebuilt and the contact object is told
      // the new primary number.
      case CONTEXT_MENU_SET_DEFAULT:
      {
        long rawContactId = mContactInfo.id;
        long dataId = entry.id;
        ContentValues values = new ContentValues(1);
        values.put(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY, 1);
        getContentResolver().update(
            ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, entry.id), values,
            null, null); 
        dataChanged();
        mContactInfo.setPrimaryPhoneNumber(number); 

        return true;
      }

      case CONTEXT_MENU_ADD_SPEED_DIAL:
      {
        Intent intent = getAddSpeedDialIntent(entry.id, entry.type);
        startActivity(intent);
        return true;
      }

      case CONTEXT_MENU_SAVE_TO_SIM:
      {
        String label = null;
        String temp = entry.text1;
        // The label is whatever follows the first space in text1, so "Call Mobile" gives "Mobile";
        // no space, or a space as the last character, leaves the label null.
        int index = temp.indexOf(" ");
        if (index >= 0 && index != temp.length() - 1)
        {
          label = temp.substring(index + 1);
        }
        int resultCode = saveToSim(number, entry.type, label);
        boolean bSucceeded = (resultCode == SAVE_TO_SIM_RESULT_CODE_OK);
        showSaveToSIMInformationDialog(resultCode, bSucceeded ? 1 : 0); // just 1 here since it is only one number
      }
      return true;

      }
    }
    else if (entry.kind == KIND_EMAIL)
    {
      switch (item.getItemId())
      {
      case CONTEXT_MENU_ACTION:
      {
        if (entry.intent != null)
          startActivity(entry.intent);
      }
      return true;

      // Phone.IS_SUPER_PRIMARY names the shared Data.IS_SUPER_PRIMARY column, so the same write
      // sets the default for email rows too.
      case CONTEXT_MENU_SET_DEFAULT:
      {
        long rawContactId = mContactInfo.id;
        long dataId = entry.id;
        ContentValues values = new ContentValues(1);
        values.put(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY, 1);
        getContentResolver().update( ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, entry.id), values, null, null); 
            
        dataChanged();
        return true;
      }

      }
    }

    return false;
  }

  /**
   * Subtracts the header views from the position, then acts on the row. Phones are called
   * directly, the edit row gets a fresh edit intent, ringtone opens the picker for a result,
   * voicemail shows its dialog, and the profile row opens through a task. Any other row starts its
   * own intent, and a missing target activity is logged rather than crashing.
   */
  @Override
  protected void onListItemClick(HtcListView l, View v, int position, long id)
  {
    int heraderViewCount = l.getHeaderViewsCount();
    position -= heraderViewCount;

    if (position >= 0)
    {
      ViewEntry entry = ViewAdapter.getEntry(mSections, position);

      if (entry == null)
        return;

      try
      {
        Intent intent = entry.intent;
        if (KIND_PHONE == entry.kind)
        {
          DialUtils.callDirectly(intent);
        }
        else if (ViewEntry.ENTRY_TYPE_EDIT == entry.entry_type)
        {
          intent = getEditIntent();
          startActivity(intent);
        }
        else if (VIEW_RINGTONE == entry.kind)
        {

          // Builds the picker here instead of reusing entry.intent. The existing selection is the
          // contact's stored ringtone, or the default ringtone when none is stored, and silent is
          // not offered.
          intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
          
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
          Uri ringtoneUri = null;
          if (mContactInfo.mRingtonePath != null)
          {
            ringtoneUri = Uri.parse(mContactInfo.mRingtonePath);
          }
          else
          {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
          }
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
          startActivityForResult(intent, RINGTONE_PICKED);
        }
        else if (VIEW_SEND_TO_VOICEMAIL == entry.kind)
        {
          showDialog(DIALOG_SEND_TO_VOICEMAIL);
        }
        else if(KIND_FACEBOOK_PROFILE == entry.kind)
        {
          // data holds the source id that buildEntries stored.
          String sourceId = (String) entry.data;
          new AsyncTaskUtils.OpenFriendStreamProfileTask(this).execute("facebook", sourceId);
        }
        else if (null != intent)
        {
          startActivity(intent);
        }
        else
        {
          Log.w(TAG, "onListItemClick. null intent. pos:" + position);
        }

      }
      catch (ActivityNotFoundException anfe)
      {
        Log.w(TAG, "onListItemClick ActivityNotFoundException", anfe);
      }
    }
  }

  /**
   * Joins the group names in column 1 of mGroupCursor with commas, skipping the system starred
   * group. A null cursor, an empty cursor or a cursor with only that group gives null.
   */
  private ViewEntry buildGroupEntries()
  {
    StringBuilder sb = null;

    if (mGroupCursor != null && mGroupCursor.moveToFirst())
    {
      sb = new StringBuilder();
      do
      {
        String gname = mGroupCursor.getString(1);
        if (!"Starred in Android".equals(gname))
        {
          sb.append(gname);
          if (!mGroupCursor.isLast())
          {
            sb.append(", ");
          }
        }
      }
      while (mGroupCursor.moveToNext());
    }

    if (!TextUtils.isEmpty(sb))
    {
      ViewEntry groupEntry = newGroupEntry(mAppContext, sb.toString());
      if (groupEntry != null)
      {
        return groupEntry;
      }
    }
    return null;
  }
  /**
   * Handles the call key on release. A selected phone row is dialed through its phoneIntent, or
   * without one through ACTION_CALL_PRIVILEGED on its URI, and any other selected row calls the
   * default number. If nothing was dialed, the plain dialer opens; a cancelled key event goes to
   * the superclass.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
    case KeyEvent.KEYCODE_CALL: {
      boolean handled = false;
      if (event.isCanceled()) {
        return super.onKeyUp(keyCode, event);
      }
      final int pos = getSelectedItemPosition();
      // Only a selection beyond position 0 is considered; with no selection, or the top row
      // selected, the dialer opens.
      if (pos > 0) {
        final int index = pos - getListView().getHeaderViewsCount();
        if (index >= 0) {
          ViewEntry entry = mSections.get(index);
          if (entry.kind == KIND_PHONE) {
            Intent phoneIntent = entry.phoneIntent;
            if (phoneIntent != null) {
              DialUtils.callDirectly(phoneIntent);
              handled = true;
            } else {
              final Uri numberUri = entry.uri;
              if (numberUri != null) {
                final Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, numberUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                handled = true;
              }
            }
          } else {
            handled = callDefaultNumber();
          }
        }
      }
      if (!handled) {
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent); // We don't care about the return value here
      }
      return true;
    }
    default:
      break;
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Consumes the call key on press, so the framework's own call-key handling does not run and
   * onKeyUp decides what happens.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
    case KeyEvent.KEYCODE_CALL: {
      return true;
    }
    default:
      break;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Calls the first number in mNumberList. It looks up a legacy People phones row with that number
   * under the contact id and calls that row's URI, with the number as an extra. Without a match it
   * calls the entry's own URI. It returns false when there is no number or no URI to call.
   */
  @Override
  public boolean callDefaultNumber() {
    ArrayList<HtcContactInfo.ContactInfoEntry> numberList = mContactInfo.mNumberList;
    if (numberList.size() >0 )
    {

      HtcContactInfo.ContactInfoEntry defaultPhoneEntry = numberList.get(0);

      String number = defaultPhoneEntry.mData;
      if (number != null) {
        Uri uri = null;
        final String selectionString;
        final String[] selectionArgs;
        selectionString = "number" + "=?";
        selectionArgs = new String[] { number };
        // The legacy URI has the form people/<id>/phones, and the query matches on its number
        // column.
        final Uri phoneUrl = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, mContactInfo.id), "phones");
        final Cursor c = getContentResolver().query(phoneUrl, new String[]{"_id"},
            selectionString, selectionArgs, null);

        if (c != null) {
          if (c.moveToFirst()) {
            uri = ContentUris.withAppendedId(phoneUrl, c.getLong(0));
          }
          c.close();
        }

        if (uri != null) {
          Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, uri);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
          intent.putExtra("number", number);
          startActivity(intent);
          return true;
        }
      }

      Uri numberUri = defaultPhoneEntry.mUri;
      if (numberUri != null) {
        Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, numberUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        return true;
      }


    }
    return false;
  }

  /**
   * Builds the labels for a send-contact chooser: SMS first when there are numbers, then email
   * when there are emails. The email slot is phoneIndex + 1, so without numbers it is 0. Only
   * emails give a one-item array with the email label, both kinds give SMS then email, and neither
   * gives null.
   */
  public CharSequence[] getSendMethodList()
  {
    CharSequence[] actionMenu = null;

    if (!haveContactMethods())
    {
      return null;
    }

    int index = 0;
    int phoneIndex = mContactInfo.mNumberList.size() > 0 ? 0 : -1;

    if (-1 != phoneIndex)
    {
      ++index;
    }

    int emailIndex = mContactInfo.mEmailList.size() > 0 ? phoneIndex + 1 : -1;
    if (-1 != emailIndex)
    {
      ++index;
    }

    if (index > 0)
    {
      actionMenu = new CharSequence[index];

      if (-1 != phoneIndex)
      {
        actionMenu[phoneIndex] = getString(R.string.send_sms);
      }

      if (-1 != emailIndex)
      {
        actionMenu[emailIndex] = getString(R.string.send_email);
      }
    }
    return actionMenu;
  }

  /**
   * Null when there is nothing to offer; otherwise a titled builder listing the methods, not yet
   * shown.
   */
  private HtcAlertDialog.Builder getSendMethodDialog()
  {
    CharSequence[] actionMenu = getSendMethodList();

    HtcAlertDialog.Builder dialog = null;

    if (actionMenu == null || actionMenu.length == 0)
    {
      return null;
    }

    dialog = new HtcAlertDialog.Builder(this);
    dialog.setTitle(R.string.menu_sendContact);
    SendContactMethodOnClickListener onClickListener = new SendContactMethodOnClickListener(actionMenu);
    dialog.setItems(actionMenu, onClickListener);
    return dialog;
  }

  /**
   * Holds the labels the dialog listed, indexed the same way as the dialog's which argument.
   */
  private class SendContactMethodOnClickListener implements DialogInterface.OnClickListener
  {
    CharSequence[] mActions;

    public SendContactMethodOnClickListener(CharSequence[] actions)
    {
      mActions = actions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

    }
  }

  /**
   * A new handler is created per call, so the cached pickerdialog and the collected lists never
   * carry over between menu uses.
   */
  private Dialog createPickPhonesDialog()
  {
    MultiChoosePickerDialogHandler dialog_handler = new MultiChoosePickerDialogHandler();
    return dialog_handler.create();
  }

  /**
   * OK and unknown codes return null, so the summary then shows only the count sentence.
   */
  private String getSaveToSimResultString(int saveToSimResultCode)
  {
    int resId = -1;
    switch (saveToSimResultCode)
    {
    case SAVE_TO_SIM_RESULT_CODE_EXISTED:
      resId = R.string.htc_save_to_sim_number_existed;
      break;
    case SAVE_TO_SIM_RESULT_CODE_SIM_FULL:
      resId = R.string.htc_save_to_sim_sim_full;
      break;
    case SAVE_TO_SIM_RESULT_CODE_SIM_ERROR:
      resId = R.string.htc_save_to_sim_sim_error;
      break;

    default:
      break;
    }

    return (resId != -1) ? getString(resId) : null;
  }

  /**
   * The summary is the status message, if any, followed by a count sentence: more than one saved
   * uses the formatted plural with the count, and one and zero have their own strings. A SIM-full
   * result after 2 saves shows the full message and then the two-numbers text.
   */
  private void showSaveToSIMInformationDialog(int saveToSimResultCode, int count)
  {
    HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
    builder.setTitle(R.string.htc_menu_save_to_sim);
    StringBuilder str = new StringBuilder();
    String result = getSaveToSimResultString(saveToSimResultCode);
    if (!TextUtils.isEmpty(result))
    {
      str.append(result);
      str.append(" ");
    }

    if (count > 1)
    {
      String temp = getString(R.string.htc_picker_dailog_save_new_numbers);
      str.append(String.format(temp, count));
    }
    else if (count == 1)
    {
      str.append(getString(R.string.htc_picker_dailog_save_one_number));
    }
    else
    {
      str.append(getString(R.string.htc_picker_dailog_save_no_number));
    }

    builder.setMessage(str.toString());
    builder.setPositiveButton(R.string.yesButton, null);
    builder.create().show();
  }

  /**
   * Builds a multi-choice list of all phone rows with a select-all row on top and runs
   * SaveToSIMContactsTask on the checked numbers. numbers, labels and phonesIds are parallel
   * lists: index i of each belongs to dialog row i + 1.
   */
  private class MultiChoosePickerDialogHandler
  {
    HtcAlertDialog pickerdialog;
    final ArrayList<CharSequence> numbers = new ArrayList<CharSequence>();
    final ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
    final ArrayList<Integer> phonesIds = new ArrayList<Integer>();

    /**
     * Collects phone rows from the entities in order and remembers the index of the super-primary
     * one so it can be pre-checked. Returns the cached dialog on a second call, and null when
     * there are no entities or fewer than two phone rows.
     */
    public Dialog create()
    {
      if (pickerdialog != null)
      {
        return pickerdialog;
      }
      int count = 0;
      int primary_index = -1;
      ArrayList<Entity> entities = mContactInfo.getEntities();
      if (entities == null)
      {
        return null;
      }
      for (Entity entity : entities) {
        ContentValues entValues = entity.getEntityValues();
        String accounttype = entValues.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE);  // account type
        long rawcontactId = entValues.getAsLong(ContactsContract.RawContacts._ID); // raw contact id

        for (Entity.NamedContentValues subValue : entity.getSubValues())
        {
          ContentValues values = subValue.values;
          values.put(ContactsContract.Data.RAW_CONTACT_ID, rawcontactId);

          String mimetype = values.getAsString(ContactsContract.Data.MIMETYPE);
          if (mimetype == null) // only for mimetype
          {
            continue;
          }
          //get kind
          Sources sources = Sources.getInstance(mAppContext);
          ContactsSource.DataKind kind = sources.getKindOrFallback(accounttype, mimetype, mAppContext, 2);
          if (kind != null)
          {
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype))
            {
              // get data   
              String data = values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER);
              // get id
              int id = values.getAsInteger(ContactsContract.CommonDataKinds.Phone._ID);
              // is_super_primary
              int primary_value = values.getAsInteger("is_super_primary");
              // get type
              int type = values.getAsInteger("data2");
              String label = values.getAsString(ContactsContract.CommonDataKinds.Phone.LABEL);

              numbers.add(data);
              // Turns the type and any custom label into display text through the platform's
              // Phone.getTypeLabel.
              label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, label).toString();
              labels.add(label);
              phonesIds.add(id);
              // If several rows are super-primary, the last one wins.
              if (primary_value > 0)
              {
                primary_index = count;
              }
              count++;
            }
          }
        }
      }

      if (count < 2)
      {
        return null;    // not nessacery to build the dialog
      }
      int size = numbers.size();
      CharSequence[] items = new CharSequence[size+1];
      final boolean[] checkedItems = new boolean[size+1];
      // Row 0 is select-all, so row i shows labels[i-1] : numbers[i-1], for example "Mobile :
      // 5551234".
      items[0] = getString(R.string.htc_picker_dailog_select_all_number);
      checkedItems[0] = false;
      int len = size+1;
      for (int i = 1; i < len; i++)
      {
        CharSequence str = String.valueOf(labels.get(i - 1)) + " : " + String.valueOf(numbers.get(i - 1));
        items[i] = str;
        checkedItems[i] = false;
      }

      // Pre-checks the default number's row. When no row is super-primary, primary_index is -1 and
      // this checks row 0, select-all, instead.
      checkedItems[primary_index + 1] = true;

      HtcAlertDialog.Builder phonePickerBuilder = new HtcAlertDialog.Builder(HtcViewContactDetailActivity.this);
      DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked)
        {
          Log.v(TAG, "phonePickerBuilder OnMultiChoice: " + which + "   " + isChecked);
          // Checking row 0 sets every flag in checkedItems; unchecking it clears nothing.
          if (which == 0 && isChecked)
          {
            setBooleanArray(checkedItems, true);
          }
        }
      };
      DialogInterface.OnClickListener oklistener = new DialogInterface.OnClickListener()
      {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          ArrayList<String> checkNumbers = new ArrayList<String>();
          ArrayList<String> checkLabels = new ArrayList<String>();
          SaveToSIMDataPackage pack = new SaveToSIMDataPackage();
          // Skips index 0, the select-all row, and maps row i back to list index i-1; the chosen
          // numbers and labels go to the background task in list order.
          for (int i = 1, len=checkedItems.length; i < len; i++)    // the first item is selectallitem
          {
            if (checkedItems[i]) 
            {
              checkNumbers.add(numbers.get(i - 1).toString());
              checkLabels.add(labels.get(i - 1).toString());
            }
          }
          pack.phones = checkNumbers;
          pack.labels = checkLabels;
          SaveToSIMContactsTask task = new SaveToSIMContactsTask(HtcViewContactDetailActivity.this);
          task.execute(pack);
        }
      };
      DialogInterface.OnClickListener cancellistener = new DialogInterface.OnClickListener()
      {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Cancel only clears the collected lists; no task is started.
          numbers.clear();
          labels.clear();
          phonesIds.clear();
        }
      };
      phonePickerBuilder.setTitle(R.string.select_number);
      phonePickerBuilder.setMultiChoiceItems(items, checkedItems, listener);
      phonePickerBuilder.setPositiveButton(R.string.yesButton, oklistener);
      phonePickerBuilder.setNegativeButton(R.string.noButton, cancellistener);
      pickerdialog = phonePickerBuilder.create();
      return pickerdialog;
    }

    private void setBooleanArray(boolean[] array, boolean value)
    {
      for (int i = 0; i < array.length; i++)
      {
        array[i] = value;
      }
    }
  }

  /**
   * Saves the picked numbers on a background thread through the activity's saveToSim and holds the
   * activity weakly through WeakAsyncTask. A progress dialog shows while it runs, and a summary
   * with the success count follows if the activity is still in front.
   */
  static class SaveToSIMContactsTask extends WeakAsyncTask<SaveToSIMDataPackage, Void, Integer, HtcViewContactDetailActivity> 
  {
    WeakReference<ProgressDialog> progress;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work completes.
     */
    int successCount = 0;

    public SaveToSIMContactsTask(HtcViewContactDetailActivity target) 
    {
      super(target);
    }

    @Override
    protected void onPostExecute(HtcViewContactDetailActivity target, Integer result) 
    {
      super.onPostExecute(target, result);

      // The progress dialog is dismissed unless the activity is finishing, in which case onDestroy
      // dismisses it instead. The result dialog is only shown while the activity is in front and
      // not finishing, because showing a dialog on a finishing window can throw.
      if (!target.isFinishing())
      {
        target.dismissSaveToSimContactProgress();
      }

      if (!target.isFinishing() && target.mIsForegroundActivity) 
      {
        target.showSaveToSIMInformationDialog(result, successCount);
      }
    }

    @Override
    protected void onPreExecute(HtcViewContactDetailActivity target) {
      super.onPreExecute(target);
      // The progress dialog cannot be cancelled, so the user waits for the whole batch.
      ProgressDialog dialog = new ProgressDialog(target); 
      dialog.setIndeterminate(false); 
      dialog.setCancelable(false); 
      progress = new WeakReference<ProgressDialog>(dialog);

      // need to manage the progress dialog
      if (target != null)
      {
        // The activity shows the dialog and keeps the weak handle, so onDestroy can dismiss it.
        target.showSaveToSimContactProgress(progress);
      }
    }

    /**
     * Returns the status of the last save, adjusted by these rules. SIM full stops the loop at
     * once. An already-existing number sets a flag that turns the final status into EXISTED unless
     * a later SIM full or error clears it. successCount counts OK results, so OK, OK and then SIM
     * full returns SIM full with successCount 2.
     */
    @Override
    protected Integer doInBackground(HtcViewContactDetailActivity target, SaveToSIMDataPackage... params) 
    {
      SaveToSIMDataPackage data = params[0];
      ArrayList<String> phones = data.phones;
      ArrayList<String> labels = data.labels;
      int resultCode = 0;
      final int size = phones.size();
      int labelsize = 0;

      if (labels != null) 
      {
        labelsize = labels.size();
      }
      int saveCounts = 0;
      boolean needNotifyExisted = false;
      for (int i = 0; i < size; i++) 
      {
        String number = phones.get(i);
        String label = null;
        // Labels pair with numbers by index; numbers past the end of the label list are saved
        // without a label.
        if ( i < labelsize)
        {
          label = labels.get(i);
        }
        // Runs off the main thread, so saveToSim's provider inserts do not block the UI.
        resultCode = target.saveToSim(number, label);

        // handle the special result
        if (resultCode == SAVE_TO_SIM_RESULT_CODE_OK)
        {
          saveCounts++;
        }
        else if (resultCode == SAVE_TO_SIM_RESULT_CODE_EXISTED)
        {
          if (!needNotifyExisted)
          {
            needNotifyExisted = true; 
          }
        }
        else if (resultCode == SAVE_TO_SIM_RESULT_CODE_SIM_FULL)
        {
          if (needNotifyExisted)
          {
            needNotifyExisted = false;
          }
          break;
        }
        else if (resultCode == SAVE_TO_SIM_RESULT_CODE_SIM_ERROR)
        {
          if (needNotifyExisted)
          {
            needNotifyExisted = false;
          }
        }
      }

      if (needNotifyExisted)
      {
        resultCode = SAVE_TO_SIM_RESULT_CODE_EXISTED;
      }

      successCount = saveCounts;
      return resultCode;
    }
  }


  /**
   * Dismisses any earlier progress dialog before taking the new one, so at most one is tracked;
   * the new one is shown only if it is not already showing.
   */
  void showSaveToSimContactProgress(WeakReference<ProgressDialog> progress) 
  {
    dismissSaveToSimContactProgress();

    saveToSimContactProgress = progress;

    if (saveToSimContactProgress != null) 
    {
      ProgressDialog pd = saveToSimContactProgress.get();

      if (pd != null && !pd.isShowing()) 
      {
        pd.show();
      }
    }
  }

  /**
   * Dismisses the tracked dialog if it still exists and forgets the handle; a second call finds
   * null and does nothing.
   */
  void dismissSaveToSimContactProgress() 
  {
    if (saveToSimContactProgress != null) 
    {
      ProgressDialog pd = saveToSimContactProgress.get();

      if (pd != null) 
      {
        pd.dismiss();
      }
    }

    saveToSimContactProgress = null;
  }


  /**
   * Parallel lists handed to the task: phones[i] is saved with labels[i] when that label exists.
   */
  private static class SaveToSIMDataPackage
  {
    ArrayList<String> phones;
    ArrayList<String> labels;
  }

  /**
   * Inflates the kind's action header template with this row's values, optionally lower-cased;
   * null when the kind has no header or the template inflates to null.
   */
  String buildActionString(ContactsSource.DataKind kind, ContentValues values, boolean lowerCase)
  {
    if (kind.actionHeader == null)
    {
      return null;
    }

    CharSequence actionHeader = kind.actionHeader.inflateUsing(getApplication(), values);
    if (actionHeader == null)
    {
      return null;
    }
    return lowerCase ? actionHeader.toString().toLowerCase() : actionHeader.toString();
  }

  /**
   * Inflates the kind's action body the same way; the result becomes the row's data text, or null.
   */
  String buildDataString(ContactsSource.DataKind kind, ContentValues values)
  {
    if (kind.actionBody == null)
    {
      return null;
    }

    CharSequence actionBody = kind.actionBody.inflateUsing(getApplication(), values);
    return actionBody == null ? null : actionBody.toString();
  }

  /**
   * Makes one send-message row per phone row, with an smsto: intent on the shown number and
   * NEW_TASK set; buildEntries calls it after the phones are de-duplicated.
   */
  private ArrayList<ViewEntry> buildSendMessageEntries(ArrayList<ViewEntry> phoneEntries)
  {
    ArrayList<ViewEntry> result = new ArrayList<ViewEntry>();
    int nCount = phoneEntries.size();

    for (int i = 0; i < nCount; ++i)
    {
      String sNumber = phoneEntries.get(i).text2;
      ViewEntry entry = new ViewEntry();
      entry.leftIconId = R.drawable.__common_icon_action_sms;
      entry.text1 = getString(R.string.send_message);
      entry.text2 = sNumber;

      entry.intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", sNumber, null));

      entry.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (entry != null)
      {
        result.add(entry);
      }
    }

    return result;

  }
  /**
   * Adds caller extras to a phone row's intent: the contact id as a string, the number, the
   * display name, a photo flag only when a photo exists, and the number type; fromDialer is always
   * true. A null intent is skipped.
   */
  private void addInfoIntoPhoneIntent(Intent intent, String number, int numType)
  {
    if (intent != null)
    {
      intent.putExtra("personId", String.valueOf(mContactInfo.id));
      intent.putExtra("number", number);
      intent.putExtra("name", mContactInfo.sDisplayName);
      if (mContactInfo.hasPhoto()) {
        intent.putExtra("hasPhoto", true);
      }
      intent.putExtra("numberType", numType);
      
      intent.putExtra("fromDialer", true);
    }
  }

  /**
   * Returns at most one row listing the contact's group titles. The favorite name comes first when
   * the contact is starred. Each GroupMembership row's data, the group id, is looked up in
   * mGroupIdTitle, the system starred group is renamed to the favorite name, and duplicates are
   * dropped. A starred contact in Work and the starred group shows the favorite name, then Work.
   */
  private ArrayList<ViewEntry> buildGroupsEntries()
  {
    ArrayList<ViewEntry> result = new ArrayList<ViewEntry>();
    ArrayList<Entity> entities = mContactInfo.getEntities();

    if (entities != null)
    {
      String sGroupLabel= null;
      String sTitle;
      ArrayList<String> groupNames = new ArrayList<String>();
    
      // a favorite contact is listed in the favorite group
      if(mContactInfo.mIsFavorite)
      {
        groupNames.add(ContactsUtility.getFavoriteGroupDisplayName(mAppContext));
      }
      
      for (Entity entity : entities) 
      {
        ContentValues entValues = entity.getEntityValues();
        String accounttype = entValues.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE);
        long rawcontactId = entValues.getAsLong(ContactsContract.RawContacts._ID);

        for (Entity.NamedContentValues subValue : entity.getSubValues())
        {
          ContentValues values = subValue.values;
          values.put(ContactsContract.Data.RAW_CONTACT_ID, rawcontactId);

          String mimetype = values.getAsString(ContactsContract.Data.MIMETYPE);
          if (mimetype == null) // only for mimetype
          {
            continue;
          }
          Sources sources = Sources.getInstance(mAppContext);
          ContactsSource.DataKind kind = sources.getKindOrFallback(accounttype, mimetype, mAppContext, 2);
          if (kind != null)
          {
            if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype))
            {
              String sLabel = buildActionString(kind, values, false);
              String sData = buildDataString(kind, values);
              Log.d(TAG, "buildGroupsEntries sLabel: " + sLabel);
              Log.d(TAG, "buildGroupsEntries sData: " + sData);
              // The row label is taken from the last membership row seen.
              sGroupLabel = sLabel;
              if (mContactInfo.mGroupIdTitle != null && mContactInfo.mGroupIdTitle.size() > 0)
              {
                if (mContactInfo.mGroupIdTitle.containsKey(sData))
                {
                  sTitle = mContactInfo.mGroupIdTitle.get(sData);

                  if (!TextUtils.isEmpty(sTitle))
                  {
                    Log.d(TAG, "buildGroupsEntries sTitle: " + sTitle);

                    if (sTitle.equals("Starred in Android"))
                    {
                      sTitle = ContactsUtility.getFavoriteGroupDisplayName(mAppContext);
                      Log.d(TAG, "buildGroupsEntries sTitle: " + sTitle);
                    }
                    boolean bDuplicate = false;
                    final int nCurrentCount = groupNames.size();
                    for (int i = 0; i < nCurrentCount; ++i)
                    {
                      if (sTitle.equals(groupNames.get(i)))
                      {
                        bDuplicate = true;
                        break;
                      }
                    }

                    if (!bDuplicate)
                    {
                      groupNames.add(sTitle);
                    }
                  }
                }
              }
            }
          }
        }
      }

      StringBuilder sbGroups = new StringBuilder();
      
      final int nGroupNameSize = groupNames.size();
      if (nGroupNameSize > 0)
      {
        for (int i=0; i<nGroupNameSize; ++i)
        {
          sbGroups.append(groupNames.get(i));
          sbGroups.append(", ");
        }
      }
      if (sbGroups.length() > 0)
      {
        // Removes the trailing separator left by the join loop.
        sbGroups.delete(sbGroups.lastIndexOf(", "), sbGroups.length());
        // A starred contact with no membership label still needs a title, so a fixed group label
        // is used.
        if (TextUtils.isEmpty(sGroupLabel) && (mContactInfo.mIsFavorite))
        {
          sGroupLabel = getString(R.string.ContactEntryGroupPickLabel);
        }
        
        ViewEntry groups = new ViewEntry();
        groups.text1 = sGroupLabel;
        groups.text2 = sbGroups.toString();
        groups.kind = KIND_GROUP;
        groups.enabled = false;
        
        if (groups != null)
          result.add(groups);
      }
      
    }

    return result;
  }

  /**
   * Clickable row whose intent opens the editor for the first raw contact.
   */
  private ViewEntry buildEditEntry() {
    ViewEntry entryEdit = new ViewEntry();
    entryEdit.text1 = getString(R.string.menu_editContact);
    entryEdit.text2 = getString(R.string.editContactDescription);
    entryEdit.kind = VIEW_EDIT;
    entryEdit.enabled = true;
    entryEdit.intent = this.getEditIntent();
    return entryEdit;
  }


  /**
   * Ringtone picker intent with the default entry shown and silent hidden; a null existing URI
   * becomes the default ringtone URI.
   */
  private Intent getPickRingtoneIntent(Uri default_uri)
  {
    final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, default_uri == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) : default_uri);

    return intent;
  }

  /**
   * Completes the ringtone and voicemail writes off the main thread and holds the activity weakly,
   * so a pending update does not keep a closed activity alive. A finished or finishing activity is
   * ignored; otherwise the list is rebuilt only when at least one row changed.
   */
  public static class UpdateHandler extends AsyncQueryHandler
  {
    WeakReference<HtcViewContactDetailActivity> activityRef;

    public UpdateHandler(ContentResolver cr, HtcViewContactDetailActivity activity)
    {
      super(cr);

      activityRef = new WeakReference<HtcViewContactDetailActivity>(activity);
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result)
    {
      HtcViewContactDetailActivity activity = activityRef.get();

      if (activity == null || activity.isFinishing())
      {
        return;
      }

      if (result > 0)
      {
        activity.dataChanged();
      }
    }
  }

  /**
   * Writes the picked URI into the contact's CUSTOM_RINGTONE column asynchronously; with no mUri
   * nothing is written.
   */
  private void updateRingTone(Uri pick_uri)
  {
    Log.v(TAG, "updateRingTone:  " + pick_uri + "   " + mUri);
    if (mUri != null)
    {
      ContentValues values = new ContentValues();
      values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, pick_uri.toString());

      // Store the update in the database
      mUpdateHandler.startUpdate(UPDATE_TOKEN_RINGTONE, null, mUri, values, null, null);
    }
  }

  /**
   * Writes the opposite of the current flag, so On writes 0 and Off writes 1.
   */
  private void updateSendVoicemail()
  {
    int isSendVoicemail = mContactInfo.mIsSendToVoiceMail ? 0 : 1;
    Log.v(TAG, "updateSendVoicemail:  " + isSendVoicemail + "   " + mUri);
    if (mUri != null)
    {
      ContentValues values = new ContentValues();
      values.put(ContactsContract.Contacts.SEND_TO_VOICEMAIL, isSendVoicemail);

      // Store the update in the database
      mUpdateHandler.startUpdate(UPDATE_TOKEN_SEND_VOICEMAIL, null, mUri, values, null, null);
    }
  }

  /**
   * Built once as a managed dialog, and onPrepareDialog replaces the message on later showings. OK
   * toggles the flag through updateSendVoicemail, and the back key does not dismiss the dialog.
   */
  private Dialog createSetDialog()
  {
    boolean isEnable = mContactInfo.mIsSendToVoiceMail;
    HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
    builder.setTitle(getString(R.string.label_send_to_voicemail));
    builder.setIcon(android.R.drawable.ic_dialog_alert);
    if (isEnable)
    {
      builder.setMessage(getString(R.string.message_turn_off_function));
    }
    else
    {
      builder.setMessage(getString(R.string.message_turn_on_function));
    }

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        updateSendVoicemail();
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.setCancelable(false);
    return builder.create();
  }

  /**
   * SIM saving is offered only when the SIM is ready, the contact is not itself a SIM contact, and
   * the build is not CDMA.
   */
  private boolean okToSaveSim()
  {
    if (ContactsUtils.isSimReady(this) && !mContactInfo.isSimType() && !BuildUtils.isCdma())
    {
      return true;
    }
    return false;
  }

  @Override
  public void afterDelete(int deleteCount)
  {
  }

  /**
   * Destroys the shared contact object; onDestroy also calls this, so mContactInfo must not be
   * used after either path.
   */
  @Override
  public void beforeDelete()
  {
    mContactInfo.destroy();
  }

  /* 
   * code for invalid name (start)
   */
  private int isContainDoubleByteChars(String name) {
      // Returns the byte offset, in UTF-8, of the first byte with the high bit set, or -1 for a
      // pure-ASCII name. Equal char and byte counts mean every char is one byte, so the loop is
      // skipped. Every char before that byte is one byte long, so the offset equals the char index
      // of the first non-ASCII character: "ab" plus an accented e encodes to 4 bytes and returns
      // 2.
      String encoding = "UTF-8";
      int inputLen = name.length();
      try {
         byte[] byteArray = name.getBytes(encoding);
         int byteLen = byteArray.length;
         if (inputLen != byteLen) {
            byte check;
            for (int i = 0; i < byteLen; i++ ) {
                check = byteArray[i];
                // Masking with 0x7F leaves ASCII bytes unchanged, so the first byte that differs
                // starts a multi-byte sequence.
                check &= 0x7F;
                if (check != byteArray[i]) {
                   return i;
                }
            }
         }
        } catch(UnsupportedEncodingException e) {
          Log.d(TAG, "UnsupportedEncodingException", e);          
        } return -1;
    }

    /**
     * Shortens a name for the SIM and trims surrounding whitespace. A pure-ASCII name is cut to L
     * = mMaxAlphaTagLength characters. With a non-ASCII character at index f: f < (L-1)/2 cuts the
     * name to (L-1)/2 characters, f < L-1 cuts it just before that character, and otherwise to L-1
     * characters. With L = 15, a non-ASCII character at 3 keeps 7 characters, one at 10 keeps 10,
     * and a 20-character ASCII name keeps 15.
     */
    private String trimSIMName(String name) {
      String rtn;
      int firstDoubleByte = isContainDoubleByteChars(name);
      if (firstDoubleByte != -1) {
          int end;
          if (firstDoubleByte < (mMaxAlphaTagLength-1)/2) {
            if (name.length() < (mMaxAlphaTagLength-1)/2) {
                end = name.length();
            } else {
               end = (mMaxAlphaTagLength-1)/2;
            } rtn = name.substring(0, end);
          } else if (firstDoubleByte < mMaxAlphaTagLength-1) {
              if(name.length() < firstDoubleByte) {
                 end = name.length();
              } else {
                 end = firstDoubleByte;
              } rtn = name.substring(0, end);
          } else {
              rtn = name.substring(0, name.length() < mMaxAlphaTagLength-1 ? name.length() :mMaxAlphaTagLength-1);
          }
      } else {
           rtn = (name.length() > mMaxAlphaTagLength) ? name.substring(0, mMaxAlphaTagLength) : name;
      } return rtn.trim();
    }

  /*
   * code for invalid name (end)
   */

  private void makeCall(Intent callIntent, boolean isVTCall) 
  {
    if(callIntent == null) 
    {
      throw new IllegalArgumentException("makeCall. call intent is null");
    }

    // Attaches call extras for this contact, including the video-call flag, before dialing
    // directly.
    PhoneUtils.attachExtra(callIntent, isVTCall, mContactInfo);
    DialUtils.callDirectly(callIntent);
  }

  /**
   * Results that arrive while finishing are closed. Otherwise the activity manages the cursor and
   * it becomes the prefix source. A null cursor leaves IP dial unavailable.
   */
  private final class QueryIPDialHandler extends AsyncQueryHandler
  {
    public QueryIPDialHandler(Context context)
    {
      super(context.getContentResolver());
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor)
    {
      if (!isFinishing() && (IP_DIAL_QUERY_TOKEN == token) && cursor != null)
      {
        // A managed cursor follows the activity lifecycle, so onDestroy does not close it by hand.
        startManagingCursor(cursor);
        mIpDialCursor = cursor;
      }
      else if (cursor != null)
      {
        cursor.close();
      }
    }
  }
}
