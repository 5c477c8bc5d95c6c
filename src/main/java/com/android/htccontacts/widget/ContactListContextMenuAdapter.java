/*
 * Builds and handles the long-press context menu for rows of a contacts list view.
 * onCreateContextMenu reads the cursor row at the pressed position. A row whose account type is
 * "DeviceOnly" gets the my-contact-card menu; any other row gets call, edit, delete and share
 * entries, chosen by its primary number and account type. queryPrimaryNumberInfo stores the
 * primary number and its type label in two fields. onContextItemSelected reads those fields later,
 * so the call and SMS actions depend on the menu having just been built for the same row. Each
 * action re-reads the row by position through getItemOfPositionExcludeHerader, then starts an
 * activity or shows a delete dialog.
 */
package com.android.htccontacts.widget;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.PhoneUtils;
import com.htc.R;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

/**
 * Wraps a single list view. Each menu-item id below is also passed to menu.add as the order value,
 * so entries are sorted by id. Ids 6 and 7 are added only in the header menu.
 */
public class ContactListContextMenuAdapter {

    static final int CONTEXT_MENU_ITEM_CALL_DEFAULT = 1;

    static final int CONTEXT_MENU_ITEM_SEND_SMS = 2;

    static final int CONTEXT_MENU_EDIT_CONTACT = 3;
    
    static final int CONTEXT_MENU_DELETE_CONTACT = 4;
    
    static final int CONTEXT_MENU_SHARE_CONTACT_VIA_SMS = 5;

    /**
     * Primary number of the contact whose menu was built last. Reset to null on each
     * queryPrimaryNumberInfo run and read later by the call and SMS actions.
     */
    private String mTempNumber;
    
    /**
     * Localized label for the type of that primary number; null when no primary number was found.
     */
    private String mTempPhoneType;
    
    static final int CONTEXT_MENU_EDIT_MY_CONTACT_CARD = 6;
    
    static final int CONTEXT_MENU_SEND_MY_CONTACT_CARD = 7;
    
    private HtcListView mListView;

    private Context mContext;
    
    /**
     * Log tag: the one-argument constructor uses the class name, while the two-argument form lets
     * the host pass its own.
     */
    private String TAG;
    
    public ContactListContextMenuAdapter(HtcListView listView) {
        mListView = listView;
        // The list's context serves resource and string lookups, the content resolver and starting
        // activities.
        mContext = mListView.getContext();
        TAG = "ContactListContextMenuAdapter";
    }
    
    public ContactListContextMenuAdapter(HtcListView listView, String tag) {
        mListView = listView;
        mContext = mListView.getContext();
        TAG = tag;
    }
    
    /**
     * Returns without adding items when the list has no adapter, the menu info is not an
     * adapter-view info, or the item at the position is not a Cursor.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        ListAdapter adapter = mListView.getAdapter();
        if (adapter == null) {
            return;
        }

        HtcAdapterView.AdapterContextMenuInfo info;
        try {
            // Casting menuInfo to an HtcAdapterView.AdapterContextMenuInfo
            info = (HtcAdapterView.AdapterContextMenuInfo) menuInfo;
            
           // When the long-pressed view is itself a list, its divider is reset to the shared list
           // divider drawable.
           if (info.targetView instanceof HtcListView) {
				((HtcListView) info.targetView).setDivider( mContext.getResources().getDrawable(R.drawable.list_divider));
			}
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }

        int position = info.position;
        Object selectedItem = adapter.getItem(position);
        if (!(selectedItem instanceof Cursor)) {
            // filter the mess that I can't handle
            return;
        }

        Cursor cursor = (Cursor) selectedItem;
        if (cursor == null) {
            return;
        }

        String accountType = cursor.getString(cursor.getColumnIndex("ext_account_Type"));
        // If the header context menu 
        if ("DeviceOnly".equals(accountType)) {
            // Rows with the "DeviceOnly" account type stand for the user's own card and get only
            // the header menu.
            setupContextMenuForHeader(menu, position);
            return;
        }

        String displayName = cursor.getString(cursor
                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        // Must run before the title and call entry are chosen, because both read the number and
        // type fields this call refills.
        queryPrimaryNumberInfo(cursor);
        // set header
        if (!TextUtils.isEmpty(displayName)) {
            // display name
            menu.setHeaderTitle(displayName);
        } else {
            // The title falls back from display name to primary number to the unknown string; a
            // contact with no name but number 555-0100 is titled "555-0100".
            if (!TextUtils.isEmpty(mTempNumber)) {
                menu.setHeaderTitle(mTempNumber);
            } else {
                menu.setHeaderTitle(com.android.htccontacts.R.string.unknown);
            }
        }

        // add context menu items
        if (!TextUtils.isEmpty(mTempNumber)) {
            // Label is the call text, a space, then the type label, giving e.g. "Call Mobile";
            // with a null type label the trailing space stays.
            StringBuilder sb = new StringBuilder();
            String callStrTmp = mContext.getString(com.android.htccontacts.R.string.menu_call);
            sb.append(callStrTmp);
            sb.append(" ");
            if (mTempPhoneType != null) {
                sb.append(mTempPhoneType);
            }

            menu.add(ContextMenu.NONE, CONTEXT_MENU_ITEM_CALL_DEFAULT,
                    CONTEXT_MENU_ITEM_CALL_DEFAULT,
                    sb.toString());
        }
        cursor.getLong(cursor.getColumnIndex(Contacts._ID));
        // One editability check decides both the edit and delete entries.
        boolean isEditableContact = ContactsUtils.isEditableContact(mContext, accountType);
        // Edit if editable only
        if (isEditableContact) {
            menu.add(ContextMenu.NONE, CONTEXT_MENU_EDIT_CONTACT,
                    CONTEXT_MENU_EDIT_CONTACT, com.android.htccontacts.R.string.menu_popup_editContact);
        }

        if (isEditableContact) {
            menu.add(ContextMenu.NONE, CONTEXT_MENU_DELETE_CONTACT,
                    CONTEXT_MENU_DELETE_CONTACT,
                    com.android.htccontacts.R.string.menu_popup_deleteContact);
        }
        // Facebook contacts can't be sent as vCard
        if (!"com.htc.socialnetwork.facebook".equals(accountType)) {
            // The share entry is added for every account type except the one compared here.
            menu.add(ContextMenu.NONE, CONTEXT_MENU_SHARE_CONTACT_VIA_SMS,
                    CONTEXT_MENU_SHARE_CONTACT_VIA_SMS,
                    com.android.htccontacts.R.string.menu_sendContactAsVcard);
        }
    }
    
    /**
     * Returns false only when the menu info cast fails; any other id, unknown ones included,
     * returns true.
     */
    public boolean onContextItemSelected(MenuItem item) {
        HtcAdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (HtcAdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfoIn", e);
            return false;
        }

        int mSelectedPosition = menuInfo.position;


        switch (item.getItemId()) {
            case CONTEXT_MENU_ITEM_CALL_DEFAULT: {

                // The number comes from the fields set when the menu was built, while name, id and
                // photo flag are read fresh from the row at the selected position.
                if (mTempNumber != null) {
                    Cursor cursor = getItemOfPositionExcludeHerader(mSelectedPosition);
                    // A privileged call action with a tel: URI; the extras pass the name, the
                    // contact id as a string, the number and its type label.
                    Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel",
                            mTempNumber.toString(), null));
                    // add photo_id check
                    int photoCol = cursor.getColumnIndex(ContactsContract.Data.PHOTO_ID);
                    long photoId = cursor.getLong(photoCol);
                    // The hasPhoto extra is set only for a positive photo id, so a row with photo
                    // id 0 leaves it absent.
                    if (photoId > 0) {
                        intent.putExtra("hasPhoto", true);
                    }

                    int nameCol = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
                    String localName = cursor.getString(nameCol);

                    int idCol = cursor.getColumnIndex(Contacts._ID);
                    String localPersonId = String.valueOf(cursor.getLong(idCol));
                    intent.putExtra("personId", localPersonId);

                    intent.putExtra("name", localName);
                    intent.putExtra("number", mTempNumber);
                    intent.putExtra("numberType", mTempPhoneType);

                    mContext.startActivity(intent);
                }

                break;
            }
            case CONTEXT_MENU_ITEM_SEND_SMS: {

                if (mTempNumber != null) {
                    ContactsUtils.initiateSms(mContext, mTempNumber);
                }
                break;
            }

            case CONTEXT_MENU_EDIT_CONTACT: {
                Intent intent = getEditIntent(mSelectedPosition);
                if (intent != null) {
                    mContext.startActivity(intent);
                }
                break;
            }
            case CONTEXT_MENU_DELETE_CONTACT: {
                // The builder may be null, in which case nothing is shown.
                HtcAlertDialog.Builder dialog = getDeleteConfirmDialog(mSelectedPosition);
                if (dialog != null) {
                    dialog.show();
                }

                break;
            }
            
            case CONTEXT_MENU_SHARE_CONTACT_VIA_SMS: {
                Intent vcardIntent = new Intent("com.android.htccontacts.ACTION_SEND_CONTACT");
                Cursor cursor = getItemOfPositionExcludeHerader(mSelectedPosition);
                int columnIndex = cursor.getColumnIndex(Contacts._ID);
                long contactId = cursor.getLong(columnIndex);
                Uri pickUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
                vcardIntent.setDataAndType(pickUri, "text/x-vCard");
                mContext.startActivity(vcardIntent);
                break;
            }
            // Header-menu actions treat the row's id as the user's own contact.
            case CONTEXT_MENU_EDIT_MY_CONTACT_CARD:
                Cursor cursor = getItemOfPositionExcludeHerader(mSelectedPosition);
              long lMyContactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
                editMyContactCard(lMyContactId);  
                break;
            case CONTEXT_MENU_SEND_MY_CONTACT_CARD:
                Cursor myCursor = getItemOfPositionExcludeHerader(mSelectedPosition);
                long MyContactId = myCursor.getLong(myCursor.getColumnIndex(Contacts._ID));
                Uri pickUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, MyContactId);
                Intent myVcardIntent = new Intent("com.android.htccontacts.ACTION_SEND_CONTACT");
                myVcardIntent.setDataAndType(pickUri, "text/x-vCard");
                // This extra marks the share as the user's own card, unlike the ordinary share
                // under id 5.
                myVcardIntent.putExtra("isMyContactCard", true);
                mContext.startActivity(myVcardIntent);
                break;
        }

        return true;
    }
    
    /**
     * Returns null when there is no row at the position, such as a negative position or a null
     * item, so the caller starts nothing.
     */
    protected Intent getEditIntent(int position) {
        Cursor cursor = getItemOfPositionExcludeHerader(position);
        Intent intent = null;
        if (null != cursor) {
            long contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
            Uri pickUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

            intent = new Intent(Intent.ACTION_EDIT, pickUri);
        }
        return intent;
    }
    
    /**
     * The header menu always gets the same two entries, edit and send, ordered by their ids 6 and
     * 7.
     */
    private void setupContextMenuForHeader(ContextMenu menu, int position) {
        menu.setHeaderTitle(com.android.htccontacts.R.string.htc_me_my_contact_card);
        menu.add(ContextMenu.NONE, CONTEXT_MENU_EDIT_MY_CONTACT_CARD,
                CONTEXT_MENU_EDIT_MY_CONTACT_CARD,
                com.android.htccontacts.R.string.menu_editMyContactCard);
        // enable share my contact card feature
        menu.add(ContextMenu.NONE, CONTEXT_MENU_SEND_MY_CONTACT_CARD,
                CONTEXT_MENU_SEND_MY_CONTACT_CARD,
                com.android.htccontacts.R.string.menu_sendMyContactCard);
      }


  private void editMyContactCard(long lMyContactId) {
      // The edit intent carries the contact URI, not a bare id, matching the ordinary edit path in
      // getEditIntent.
      Uri pickUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, lMyContactId);
      // Use Uri instead of Id to set the Contact lookup when edit my contact card as special selected contact.
      mContext.startActivity(new Intent(Intent.ACTION_EDIT, pickUri));
  }
    
    /**
     * Clears both fields first, so a contact with no primary number cannot inherit the previous
     * contact's number or label. The returned cursor is read without being moved, so it is
     * expected to already sit on its row, and it is closed after reading.
     */
    private void queryPrimaryNumberInfo (Cursor cursor) {
        mTempNumber = null;
        mTempPhoneType = null;
        
        long contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
        Cursor numberCursor = PhoneUtils.getPrimaryPhoneCursor(contactId, 
                mContext.getContentResolver());
        
        if (numberCursor != null) {
            mTempNumber = numberCursor.getString(numberCursor.getColumnIndex(Phone.NUMBER));
            int type = numberCursor.getInt(numberCursor.getColumnIndex(Phone.TYPE));
            // Maps the type code to a string resource, so the mobile type code yields the
            // localized mobile label.
            mTempPhoneType = mContext.getString(Phone.getTypeLabelResource(type));
            numberCursor.close();
        }
    }

    /**
     * Any exception while reading the row falls back to a dialog built with the non-SIM flag and a
     * null URI.
     */
    private HtcAlertDialog.Builder getDeleteConfirmDialog(int position) {
        HtcAlertDialog.Builder builder = null;
        Log.e("BriwseCibtactsAllActivity", "getDeleteConfirmDialog");
        try {
            Cursor cursor = getItemOfPositionExcludeHerader(position);
            int columnIndex = cursor.getColumnIndex("ext_account_Type");
            String accountType = cursor.getString(columnIndex);
            columnIndex = cursor.getColumnIndex(Contacts._ID);
            long contactId = cursor.getLong(columnIndex);
            Uri pickUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            
            // This flag tells the shared dialog helper whether the contact belongs to the SIM
            // account type named here.
            boolean mIsSIM = "com.anddroid.contacts.sim".equals(accountType);
            builder = ContactsUtils.getDeleteConfirmDialog(mContext, mContext.getContentResolver(),
                    mIsSIM, pickUri, null);
        } catch (Exception ex) {
            Log.e(TAG, "get delete confirm dialog exception: " + ex);
            builder = ContactsUtils.getDeleteConfirmDialog(mContext, mContext.getContentResolver(),
                    false, null, null);
        }

        return builder;
    }

    /**
     * For a negative position, returns null without touching the adapter. Otherwise it casts the
     * adapter's item to Cursor, which throws if the item is some other type. The position goes to
     * the list's adapter unchanged.
     */
    protected Cursor getItemOfPositionExcludeHerader(int position) {
        Cursor retval = null;

        Log.i(TAG,"getItemOfPositionExcludeHerader, position "+position);
        if (position >= 0) {
            ListAdapter headerViewsAdapter = mListView.getAdapter();
            retval = (Cursor) headerViewsAdapter.getItem(position);
        }

        // A null result is only logged; getEditIntent checks for it before use.
        if(retval==null){
            Log.i(TAG,"result = null");
        }
        return retval;
    }
}
