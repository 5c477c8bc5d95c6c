/*
 * Base activity for a contact detail screen that shows the contact's data as a list of ViewEntry
 * rows. Static factory methods turn each piece of data (phone, email, SIP, postal, IM, group,
 * organization, notes, event, section label, edit item) into a ViewEntry with a kind, texts, icons
 * and an intent. The DeDuplicate methods then drop repeated rows. ViewAdapter picks a layout per
 * row from its entry_type and kind and binds the texts and icons. Subclasses supply buildEntries,
 * dataChanged and getEditIntent. A tap on the edit row (kind 16) starts getEditIntent, and the
 * options menu opens the contacts tab and finishes this screen.
 */
package com.android.htccontacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.widget.SimpleHtcListItemSeparable;
import com.htc.util.contacts.BuildUtils;
import com.htc.util.mail.MailUtils;
import com.htc.util.phone.DialUtils;
import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class HtcViewContactDetail extends BaseListActivity{
    
    /**
     * Rows backing the list, in display order. onDestroy clears this list and sets it to null, so
     * code that can run late must null-check it, as setDefaultItemIfNeeded does.
     */
    protected ArrayList<ViewEntry> mSections = new ArrayList<ViewEntry>();
    protected ViewAdapter mAdapter;
    protected static final boolean DEBUG = true;
    private static final String TAG = "HtcViewContactDetail";
    /**
     * Static, so every instance of every subclass shares the last values read from resources in
     * onCreate.
     */
    protected static int mMarginLeftWithPhoto = 0;
    protected static int mMarginLeftWithoutPhoto = 0;
    /**
     * Data URI of the contact shown; getAddSpeedDialIntent puts it on the intents it builds.
     */
    protected Uri mUri;
    protected View mSeparatorHeader; 
    protected static final int MENU_EDIT = Menu.FIRST;
    protected static final int MENU_ALL_PEOPLE = Menu.FIRST + 1;
    
    /**
     * SubActivity should override this method for go to his own edit activity.
     */
    protected abstract Intent getEditIntent();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logs only while DEBUG is true.
        if(DEBUG)dLog("onCreate()...");
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws an
        // AndroidRuntimeException if content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_contact_detail_list);
        // Converted to pixels for the current screen density and stored in the shared static
        // fields.
        mMarginLeftWithPhoto = getResources().getDimensionPixelSize(R.dimen.text_margin_left_photo);
        mMarginLeftWithoutPhoto = getResources().getDimensionPixelSize(R.dimen.text_margin_left_no_photo);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
        
    /**
     * Should be override by subActivity for release resource.
     * Clean up mAdapter and mSections.
     */
    @Override
    protected void onDestroy() {
        // The adapter and row list are only dropped after the superclass has torn down, and
        // nothing heavier is done here.
        super.onDestroy();
        if (mAdapter != null){//do not add any heavy operation
            mAdapter = null;
        }
        
        if (mSections != null){
            mSections.clear();
            mSections = null;
        }
    }
    
    /**
     * Defined menu item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Only MENU_ALL_PEOPLE is added here; its icon comes from the com.htc resources rather
        // than this package.
        menu.add(0, MENU_ALL_PEOPLE, 0, R.string.menu_allPeople).setIcon(com.htc.R.drawable.icon_menu_open_contacts);
        return true;
    }
    
    /**
     * Defined menu click behavior.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown item ids fall through to the superclass so subclass or system items still work.
        switch (item.getItemId()) {
            case MENU_ALL_PEOPLE:
            	launchAllPeopleAndFinish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Defined each single item click response.
     */
    @Override
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        try {
            // Only the edit row (kind 16) starts an activity here, using a fresh getEditIntent
            // rather than the intent stored in the entry. Any exception, for example from a
            // position the adapter cannot resolve, is caught and the click is ignored.
            ViewEntry viewentry = (ViewEntry)mAdapter.getItem(position);
            Intent intent = null;
            // 16: the "edit contact" entry
            if (16 == viewentry.kind) {
                intent = getEditIntent();
            }
            // getEditIntent may return null, in which case the tap does nothing.
            if (intent != null) {
                startActivity(intent);
            }
        } catch(Exception e) {
        }
    }
    protected abstract void buildEntries();
    protected void launchAllPeopleAndFinish(){
    	// Targets the contacts tab activity by explicit package and class name, with the extra
    	// "type" set to "contact".
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setClassName("com.android.htccontacts", "com.android.htccontacts.ContactsTabActivity");
    	intent.putExtra("type", "contact");
    	startActivity(intent);
    	// Finishing removes this detail screen so Back does not return to it.
    	finish();
    }
    /**
     * Adapter over ViewEntry rows. getItemViewType and newView both classify a row as label, edit,
     * information or communication. getView reuses a recycled view only when its tag matches the
     * entry's entry_type. bindView fills the view and records it in entry.view.
     */
    protected static final class ViewAdapter extends HtcContactDetailAdapter<ViewEntry> {
        
        /**
         * One layout-params object, created per adapter, that pins the right icon to the top-right
         * corner. bindRightIconView applies it only for the facebook indicator.
         */
        RelativeLayout.LayoutParams topRightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ViewAdapter(Context context,ArrayList<ViewEntry> viewEntries) {
           super(context,viewEntries);
           // Margins are left 0, top 2, right 3, bottom 0, in pixels.
           topRightParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
           topRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
           topRightParams.setMargins(0, 2, 3, 0);
        }
        
        @Override
        public int getViewTypeCount() {
            // Matches the four ViewEntry.VIEW_TYPE_ constants, 0 through 3, that getItemViewType
            // returns.
            return 4;
        }

        @Override
        protected View newView(int position, ViewGroup parent) {
            final ViewEntry entry = (ViewEntry)this.getItem(position);
            View view = null;
            // Label rows are recognised by separate ID, not by object identity. They get the
            // separator layout, and the tag set here is what getView compares and bindLabelView
            // reads back.
            if (entry.entry_type != null && entry.entry_type.getSeparateID().equals(ViewEntry.ENTRY_TYPE_LABEL.getSeparateID())){
                view = mInflater.inflate(com.htc.R.layout.htc_list_item_separator, parent, false);
                // The section divider background is applied unless
                // BuildUtils.Customization.isEspresso() is true.
                if(!BuildUtils.Customization.isEspresso()){
                    view.setBackgroundResource(com.htc.R.drawable.section_divider_middle);
                }
                view.setTag(ViewEntry.ENTRY_TYPE_LABEL);
            }
            else if (entry.kind == 16) {
                view = mInflater.inflate(com.htc.R.layout.htc_list_item_add_new, parent, false);
                view.setTag(ViewEntry.ENTRY_TYPE_EDIT);
            } else {
                // Every other row is tagged ENTRY_TYPE_INFORMATION, whether its layout is the
                // information or the communication one.
                int viewId = getInflateViewIdByKind(entry.kind);
                view = mInflater.inflate(viewId, parent, false);
                view.setTag(ViewEntry.ENTRY_TYPE_INFORMATION);
                // With isEspresso() true, the left_layout background is cleared if the layout has
                // that view.
                if(BuildUtils.Customization.isEspresso()){
                    View layout = view.findViewById(R.id.left_layout);
                    if (layout != null) {
                        layout.setBackgroundResource(0);
                    }
                }
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            final ViewEntry entry = (ViewEntry)this.getItem(position);
            // A null entry is treated as a label so the list still gets a valid view type.
            if (entry == null){
                return ViewEntry.VIEW_TYPE_LABEL;
            }
            //header
            if (entry.entry_type != null && entry.entry_type.getSeparateID().equals(ViewEntry.ENTRY_TYPE_LABEL.getSeparateID())){
                return ViewEntry.VIEW_TYPE_LABEL;// Have to return type_label which will different with type_add_new
            }
            //edit
            else if (entry.kind == 16){
                return ViewEntry.VIEW_TYPE_EDIT;
            }
            
            // Reached only for rows that are neither labels nor kind 16; it yields
            // VIEW_TYPE_INFORMATION or VIEW_TYPE_COMMUNICATION.
            return getViewTypeByKind(entry.kind);
           
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View newView = null;
            final ViewEntry entry = (ViewEntry)this.getItem(position);
            // With no recycled view a new one is inflated. Otherwise the recycled view is reused
            // only if its tag is the same object as entry.entry_type. This works because tags and
            // entry types both come from the three static ENTRY_TYPE_ constants. Example: a label
            // entry offered a view tagged ENTRY_TYPE_INFORMATION gets a newly inflated separator.
            if (convertView == null) {
                newView = newView(position,parent);
            } else {
                if (entry.entry_type == convertView.getTag()) {
                    newView = convertView;
                } else {
                    newView = newView(position,parent);
                }
            }
            // Binding runs for both new and reused views, so every field bindView touches is
            // rewritten each time.
            bindView(newView, entry);
            return newView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are enabled only when entry.enabled is true. An exception while fetching the
            // entry leaves the row disabled.
            boolean enabled = false;
            try {
                final ViewEntry entry = (ViewEntry)this.getItem(position);
                enabled = entry.enabled;
            } catch (Exception e) {
            }
            return enabled;
        }
        
        /**
         * bindView()
         * When override bindView, we must set entry.view.  
         * ViewEntry will hold view instance if it binded to this adapter.
         */
        @Override
        protected void bindView(View view, ViewEntry entry) {
            // Set first so the entry always points at the view currently showing it, even for
            // label and edit rows that return early.
            entry.view = view;
            // Labels are detected from the view's tag and edit rows from kind 16. Everything else
            // is split by getViewTypeByKind into information or communication binding.
            if (bindLabelView(view, entry)){
                return;
            }
            if (bindEditView(view, entry)){
                return;
            }
            
            if (getViewTypeByKind(entry.kind) == ViewEntry.VIEW_TYPE_INFORMATION){
                bindInformationView(view, entry);
            }
            else{
                bindCommunicationView(view, entry);
            }
            
        }
        
        int getInflateViewIdByKind(int kind){
            // Information kinds use contact_item_base_information; all others use
            // htc_contact_item_base. This must agree with the bind method bindView chooses, or
            // bindCommunicationView will look up views the layout may not have.
            return getViewTypeByKind(kind) == ViewEntry.VIEW_TYPE_INFORMATION 
            ? R.layout.contact_item_base_information : R.layout.htc_contact_item_base;
        }
        /**
         * Kinds shown as plain information rows; all others are communication rows.
         */
        int getViewTypeByKind(int kind){
            // Traced against the factories below: newImEntry (10), newGroupEntry (18),
            // newNotesEntry (19) and newHtcEventEntry (6) give information rows. newPhoneEntry
            // (5), newEmailEntry (1), newFindPostalEntry (7) and newOrganizationEntry (4) are not
            // listed, so they give communication rows.
            if(kind == 10
                    || kind == 17
                    || kind == 18
                    || kind == 19
                    || kind == 20
                    || kind == 6
                    || kind == 22
                    || kind == 23
                    || kind == 21
                    || kind == 24
                    || kind == 25
                    || kind == 99
                    || kind == 26){
                return ViewEntry.VIEW_TYPE_INFORMATION;
            }
            else{
                return ViewEntry.VIEW_TYPE_COMMUNICATION;
            }
        }
        boolean bindEditView(View view, ViewEntry entry){
            boolean isEdit = false;
            // Returns true for kind 16 even if binding is skipped, so bindView stops here for
            // every edit row.
            if (entry.kind == 16) {
                isEdit = true;
                if (view != null && entry != null){
                    View leftIcon = view.findViewById(R.id.Icon);
                        if (leftIcon != null)
                        {
                            // INVISIBLE rather than GONE keeps the icon's space, so the text stays
                            // aligned when no icon id is set.
                            if (entry.leftIconId > 0){
                                leftIcon.setVisibility(View.VISIBLE);
                            }else{
                                leftIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    TextView text1 = (TextView)view.findViewById(com.htc.R.id.txt_1x1);
                    if (text1 != null) {
                        text1.setText(entry.text1);
                    }
                }
            }
            return isEdit;
        }
        boolean bindLabelView(View view, ViewEntry entry){
            boolean isLabel = false; 
            // Only a SimpleHtcListItemSeparable tag with the label separate ID counts. The
            // separator layout only has txt_1x1, so only text1 is shown.
            Object ViewTag = view.getTag();
            if (ViewTag != null && ViewTag instanceof SimpleHtcListItemSeparable){
                SimpleHtcListItemSeparable tagItemType = (SimpleHtcListItemSeparable) ViewTag;
                if (tagItemType.getSeparateID().equals(ViewEntry.ENTRY_TYPE_LABEL.getSeparateID())){
                    isLabel = true;
                    if (DEBUG) Log.d(TAG, "bind label");
                    TextView text1 = (TextView)view.findViewById(com.htc.R.id.txt_1x1);
                    if (text1 != null) {
                        text1.setText(entry.text1);
                    }
                }
            }
            return isLabel;
        }
        
        private void bindCenterTextView(View view, ViewEntry entry){
            // The whole centre block is hidden when all four texts are null, which avoids an empty
            // gap in the row.
            if (entry.text1 == null && entry.text2 == null && entry.text3 == null && entry.text4 == null)
                view.findViewById(R.id.center_layout).setVisibility(View.GONE);
            else
                view.findViewById(R.id.center_layout).setVisibility(View.VISIBLE);
            
            // text1 and text2 are always set, so a null value clears text left from a recycled
            // row. text3 and text4 are hidden instead when null.
            TextView text1 = (TextView)view.findViewById(R.id.text1);
            text1.setText(entry.text1);
            TextView text2 = (TextView)view.findViewById(R.id.text2);
            text2.setText(entry.text2);
            TextView text3 = (TextView)view.findViewById(R.id.text3);
            if (entry.text3 == null){
                text3.setVisibility(View.GONE);
            }
            else{
                text3.setVisibility(View.VISIBLE);
                text3.setText(entry.text3);
            }
            TextView text4 = (TextView)view.findViewById(R.id.text4);
            if (entry.text4 == null){
                text4.setVisibility(View.GONE);
            }
            else{
                text4.setVisibility(View.VISIBLE);
                text4.setText(entry.text4);
            }
        }
        private void bindRightIconView(View view, ViewEntry entry){
            // A rightIconId of -1 hides the right block; any other value is used as a drawable
            // resource id.
            if (-1 == entry.rightIconId){
                view.findViewById(R.id.right_layout).setVisibility(View.GONE);
            }
            else{
                view.findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
                // Only the facebook indicator is moved to the top-right via topRightParams; other
                // icons keep the layout's own params.
                if(entry.rightIconId == com.htc.R.drawable.common_icon_indicator_facebook) {
                    view.findViewById(R.id.right_icon).setLayoutParams(topRightParams);
                } 
                ((ImageView)view.findViewById(R.id.right_icon)).setImageResource(entry.rightIconId);
            }
            
        }
        boolean bindInformationView(View view, ViewEntry entry){
            // Information rows have no left icon handling, only texts and the right icon.
            bindCenterTextView(view, entry);
            bindRightIconView(view, entry);
            return true;
            
        }
        boolean bindCommunicationView(View view, ViewEntry entry){
            // A leftIconId of -1 hides the left image, as newSipAddressEntry and the 3-argument
            // newNotesEntry set it.
            if (-1 == entry.leftIconId){
                ((ImageView)view.findViewById(R.id.left_layout)).setVisibility(View.GONE);
            }
            else{
                ImageView leftIconView = (ImageView)view.findViewById(R.id.left_layout);
                leftIconView.setVisibility(View.VISIBLE);
                leftIconView.setImageResource(entry.leftIconId);
            }
            
            bindCenterTextView(view, entry);
            bindRightIconView(view, entry);
            return true;
            
            
        }
    }
    
    protected boolean callDefaultNumber() {
        return false;
    }
    
    protected void setDefaultItemIfNeeded() {
        // Adds the edit row only when the list exists but is empty, so a contact with no data
        // still shows something to tap.
        if (mSections != null && mSections.size() == 0) {
            mSections.add(newEditContactEntry(getResources()));
        }
    }
    
    /** Log callback */
    protected static void dLog(String msg) {
        // Debug log gated by DEBUG; eLog below does the same at error level.
        if (DEBUG) Log.d(TAG, msg);
    }
    
    /** Error callback */
    protected void error(String msg) {
        // Always logs, whatever DEBUG is, and closes the activity.
        Log.e(TAG, msg);
        finish();
    }
    /** Error callback */
    protected static void eLog(String msg) {
        if (DEBUG) Log.e(TAG, msg);
    }
    
    protected abstract void dataChanged();
    
    protected Intent getAddSpeedDialIntent(String data1){
        return getAddSpeedDialIntent(0,-1,data1);
    }
    protected Intent getAddSpeedDialIntent(long id, int dataType, String data1){  
        // Builds an intent with the default category and mUri as its data. Callers add the action
        // or target they need.
        Intent finalIntent = new Intent();
        finalIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finalIntent.setData(mUri);
        
        return finalIntent;
    }
    
    protected void addSeparatorHeader(int labelRes){
        
        LayoutInflater mInflater = LayoutInflater.from(this.mAppContext);
        // Inflated against mList without attaching, tagged as a label like the adapter's
        // separators, then added as a header that cannot be selected.
        mSeparatorHeader = mInflater.inflate(com.htc.R.layout.htc_list_item_separator, this.mList, false);
        mSeparatorHeader.setTag(ViewEntry.ENTRY_TYPE_LABEL);
        TextView mSeparaterTextView = (TextView) mSeparatorHeader.findViewById(com.htc.R.id.txt_1x1);
        mSeparaterTextView.setText(labelRes);
        
        try
        {
            // addHeaderView can throw IllegalStateException; it is caught and logged, and the
            // screen then shows no header.
            mList.addHeaderView(mSeparatorHeader, null, false);
        }
        catch (IllegalStateException ise)
        {
            Log.w(TAG, "addSeparatorHeader addHeaderView failed", ise);
        }
    }
    
    protected static class ViewEntry extends HtcContactDetailAdapter.Entry 
    {      
        /**
         * Values returned by getItemViewType; they must stay in 0..getViewTypeCount()-1 for
         * ListView recycling.
         */
        static final int VIEW_TYPE_LABEL = 0;
        static final int VIEW_TYPE_EDIT = 1;
        static final int VIEW_TYPE_COMMUNICATION = 2;
        static final int VIEW_TYPE_INFORMATION = 3;
        /**
         * Shared tag objects used both as an entry's entry_type and as view tags; getView relies
         * on their identity.
         */
        static final SimpleHtcListItemSeparable ENTRY_TYPE_INFORMATION = new SimpleHtcListItemSeparable("information", true);
        static final SimpleHtcListItemSeparable ENTRY_TYPE_EDIT = new SimpleHtcListItemSeparable("edit", true);
        static final SimpleHtcListItemSeparable ENTRY_TYPE_LABEL = new SimpleHtcListItemSeparable("label", false);
        /**
         * New entries default to information; label and edit factories overwrite this.
         */
        SimpleHtcListItemSeparable entry_type = ENTRY_TYPE_INFORMATION; 

        Intent intent;
        View view;
        Intent auxIntent = null;
        Intent iconIntent = null;
        Intent phoneIntent = null;
        
        /**
         * Returns null for a null or empty label, so callers must check before adding. Label rows
         * are disabled so taps and focus skip them.
         */
        static ViewEntry getLabelEntry(String label){
            if (TextUtils.isEmpty(label))
                return null;
            ViewEntry entry = new ViewEntry();
            entry.entry_type = ENTRY_TYPE_LABEL;
            entry.text1 = label;
            entry.enabled = false;
            return entry;
        }
    }
    
    static ViewEntry newPhoneEntry(Context context, String label, String number, long id, Uri uri,
            int type, boolean isSuperPrimary, long fakeId){
        // Returns null without a context, like the 7-argument form it forwards to.
        if (context == null) return null;
        return newPhoneEntry(context, label, number, id, uri, type, isSuperPrimary);
    }
    
    static ViewEntry newPhoneEntry(Context context, String label, String number, long id, Uri uri,
            int type, boolean isSuperPrimary)
    {
        // The context is needed for the default-indicator string when isSuperPrimary is true.
        if (context == null) return null;
        
        ViewEntry entry = new ViewEntry();
        
        entry.text1 = label;
        entry.text2 = number;
        entry.id = id;
        entry.uri = uri;
        
        // Unknown phone types fall back to the mobile icon (see getDrawableIdOfPhoneType).
        entry.leftIconId = getDrawableIdOfPhoneType(type);
        
        entry.kind = 5;
        // text4 carries the default indicator and is hidden by bindCenterTextView when null.
        entry.text4 = isSuperPrimary ?
                context.getResources().getString(R.string.phone_default_indicator) : null;
        entry.typeOfPhoneType = type;
        // The URI is built from the number by DialUtils.makeDialUri and called with
        // ACTION_CALL_PRIVILEGED. The phone type travels in the "type_phone_type" extra.
        Uri tmpUri = DialUtils.makeDialUri(number);
        entry.intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, tmpUri);
        
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context.
        entry.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        entry.intent.putExtra("type_phone_type", entry.typeOfPhoneType);
        entry.isPrimary = isSuperPrimary;
        return entry;
    }
    
    static int getDrawableIdOfPhoneType(int type){
        // Maps phone types to icons: home and home fax share one, the work types share another,
        // and other and assistant share the assistant icon.
        switch(type){
            case Phone.TYPE_HOME:
            case Phone.TYPE_FAX_HOME:
                return R.drawable.__common_icon_action_home;

            case Phone.TYPE_WORK:
            case Phone.TYPE_FAX_WORK:
            case Phone.TYPE_WORK_MOBILE:
            case Phone.TYPE_WORK_PAGER:
                return R.drawable.__common_icon_action_work;
                
            case Phone.TYPE_MOBILE:                                           
                return R.drawable.__common_icon_action_mobile;

            // Where default sits among the cases does not matter; any type not listed, including
            // custom types, gets the mobile icon.
            default:                                                          
                return R.drawable.__common_icon_action_mobile;

            case Phone.TYPE_CAR:
                return R.drawable.__common_icon_action_car;
            case Phone.TYPE_RADIO:
                return R.drawable.__common_icon_action_radio;
            case Phone.TYPE_PAGER:
                return R.drawable.__common_icon_action_pager;
            case Phone.TYPE_OTHER:
            case Phone.TYPE_ASSISTANT:
                return R.drawable.__common_icon_action_assistant;
        }
    }
    
    static ViewEntry newEmailEntry(Context context, Uri uri, long id, int leftIcon,
            String text1, String text2, int type){
        return newEmailEntry(context, uri, id, leftIcon, text1, text2, type, false);
    }
    static ViewEntry newEmailEntry(Context context, Uri uri, long id, int leftIcon,
            String text1, String text2, int type, boolean isSuperPrimary)
    {
        final ViewEntry entry = new ViewEntry();
        // Example: uri ".../people/7" with id 3 becomes ".../people/7/contact_methods/3". With a
        // null uri, entry.uri is left unset.
        if (uri != null){
            uri = Uri.withAppendedPath(uri, "contact_methods");
            uri = ContentUris.withAppendedId(uri, id);
            entry.uri = uri;
        }
        
        entry.leftIconId = R.drawable.__common_icon_action_email;
        // The display label for the email type is computed every time but only used when text1 is
        // empty.
        StringBuffer strLabelText1 = new StringBuffer(Contacts.ContactMethods
                .getDisplayLabel
                (
                        context, 
                        Contacts.KIND_EMAIL,
                        type,
                        text1));
        // A caller-given label wins over the type's display label.
        text1 = TextUtils.isEmpty(text1) ? strLabelText1.toString() : text1;
        entry.text1 = text1;
        entry.text2 = text2;
        entry.text4 = isSuperPrimary
            ? context.getResources().getString(R.string.phone_default_indicator)
            : null;
        entry.id = id;
        entry.kind = 1;
        entry.isPrimary = isSuperPrimary;

        // Tapping composes mail to text2 via ContactsUtils.getIntentSendEmail.
        final Intent intent = ContactsUtils.getIntentSendEmail(text2);
        entry.intent = intent;
        return entry;
    }
    
    static ViewEntry newEmailEntry(Context context, String text1, String text2, boolean isSupPrimary, long tagId, String AggregatedName)
    {
        final ViewEntry entry = new ViewEntry();
        
        entry.leftIconId = R.drawable.__common_icon_action_email;
        entry.text1 = text1;
        entry.text2 = text2;
        entry.text4 = isSupPrimary? context.getResources().getString(R.string.phone_default_indicator) : null;
        entry.kind = 1;
        entry.isPrimary = isSupPrimary;
        entry.id = tagId;
        
        // With an aggregated name the recipient becomes "mailto:" plus
        // MailUtils.getWellFormedEmailAddress(name, address), so the name travels with the
        // address. Otherwise only text2 is used.
        final Intent intent = TextUtils.isEmpty(AggregatedName) ?
                ContactsUtils.getIntentSendEmail(text2) : ContactsUtils.getIntentSendEmail("mailto:" + MailUtils.getWellFormedEmailAddress(AggregatedName, text2));
        entry.intent = intent;
        return entry;
    }

    static ViewEntry newSipAddressEntry(Context context, String label, String address, long id, Uri uri,
            int type, boolean isSuperPrimary)
    {
        // The caller passes the fixed SIP label; a tap calls the address over SIP.
        final ViewEntry entry = new ViewEntry();
        entry.text1 = label;
        entry.text2 = address;
        entry.id = id;
        entry.uri = uri;
        // -1 makes bindCommunicationView hide the left icon. kind is not set here.
        entry.leftIconId = -1;
        entry.isPrimary = isSuperPrimary;
        // Uri.fromParts("sip", address, null) encodes the address as the scheme-specific part.
        entry.intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("sip", address, null));
        return entry;
    }

    static ViewEntry newFindPostalEntry(Uri uri, long id, int leftIcon, String text1, String text2, int type){
        final ViewEntry entry = new ViewEntry();
        // The given uri serves both as the view intent's data and as entry.uri; kind 7 makes it a
        // communication row.
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        entry.intent = intent;
        entry.uri = uri;
        entry.leftIconId = leftIcon;
        entry.text1 = text1;
        entry.text2 = text2;
        entry.kind = 7;
        return entry;
    }
    
    static Intent getFindGoogleMap(Uri baseUri, long id){
        Intent intent = null;
        // Returns null unless baseUri is non-null and id is positive. The URI is built from the
        // StructuredPostal content URI and id; baseUri itself is only checked, not used.
        if (baseUri != null && id > 0){
            intent = new Intent(
                    Intent.ACTION_VIEW, 
                    ContentUris.withAppendedId(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, id));
        }
        return intent;
    }
    
    static Intent getFindGoogleMapBrowser(String mailaddress){
        Intent mIntent = null;
        if (TextUtils.isEmpty(mailaddress)) {
            return mIntent;
        }
        StringBuffer strbufUrlString = new StringBuffer();
        // The address is URL-encoded before it is appended, so spaces and symbols stay inside
        // the query.
        strbufUrlString.append("http://maps.google.com/maps?q=").append(Uri.encode(mailaddress));
        // Example: "1 Main St" is appended as "1%20Main%20St".
        Uri uriBrowser = Uri.parse(strbufUrlString.toString());
        mIntent = new Intent();
        // Opens the stock browser by explicit class, in a new task that may coexist with other
        // browser tasks.
        mIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        mIntent.setData(uriBrowser).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                .setAction(Intent.ACTION_VIEW);
        return mIntent;
    }
    
    static int getPostalDrawableById(int type){
        return R.drawable.__common_icon_action_location;
    }
    
    static String getFindPostalLabel(Context context, int type, String label){
        StringBuilder sb = new StringBuilder();
        // The result is the localized "find" word, a space, then the label, or the postal type's
        // display label when the label is empty. Example: label "Home" gives the find word
        // followed by " Home".
        sb.append(context.getString(R.string.htc_find)).append(" ");
        if (TextUtils.isEmpty(label)){
            sb.append(Contacts.ContactMethods.getDisplayLabel
            (
                    context, 
                    Contacts.KIND_POSTAL,
                    type,
                    label));
        }
        else{
            sb.append(label);
        }
        return sb.toString();
    }
    
    static ViewEntry newImEntry(Context context, Uri baseUri, long aux_id, String label, String data, int protocol){
        ViewEntry entry = new ViewEntry();
        
        entry.text1 = label;
        entry.text2 = data;
        // Same URI scheme as newEmailEntry: baseUri + "contact_methods" + aux_id, left unset when
        // baseUri is null.
        if (baseUri != null){
            baseUri = Uri.withAppendedPath(baseUri, "contact_methods");
            entry.uri = ContentUris.withAppendedId(baseUri, aux_id);
        }
        // Kind 10 shows as a disabled information row, so taps do nothing.
        entry.kind = 10;
        entry.enabled = false;
        return entry;
    }

    
    static int getImDrawableByProtocol(int protocol){
        return R.drawable.__common_icon_action_im;

    }
    
    static ViewEntry newGroupEntry(Context context, String label){
        // Returns null for an empty group name. The fixed "group" string is the caption and the
        // name is the value.
        if (TextUtils.isEmpty(label)){
            return null;
        }
        
        ViewEntry entry = new ViewEntry();
        entry.text1 = context.getResources().getString(R.string.group);
        entry.text2 = label;
        entry.enabled = false;
        entry.kind = 18;
        return entry;
    }

    static ViewEntry newOrganizationEntry(Context context, String title, int cpa_label, String company_name, long contacts_id){
        return new ViewEntry();
    }
    static ViewEntry newOrganizationEntry(Context context, String label, int type, String company_name, String title, Uri baseUri, long aux_id){
        ViewEntry entry = new ViewEntry();
        // Example: company "Sales", title "Manager" gives "Sales Manager". With only title
        // "Manager" it gives "Manager", and with both empty it gives the company value as passed.
        entry.text1 = label;
        // Company and title are joined with a space; a missing part is left out.
        entry.text2 = TextUtils.isEmpty(title) ? company_name
                : (TextUtils.isEmpty(company_name) ? title : company_name + " " + title);
        entry.id = aux_id;
        entry.kind = 4;
        entry.uri = baseUri;
        entry.enabled = false;
        return entry;
    }
    
    static ViewEntry newNotesEntry(Context context, String data, Uri baseUri, int id){
        // Always creates an entry, even when data is null or empty; the 3-argument form below
        // returns null instead.
        ViewEntry entry = new ViewEntry();
        entry.text1 = context.getResources().getString(R.string.label_notes);
        entry.text2 = data;
        entry.uri = baseUri;
        entry.id = id;
        entry.kind = 19;
        entry.enabled = false;
        return entry;
    }
    
    static ViewEntry newNotesEntry(Context context, String notes_info, Uri uri_call)
    {
        ViewEntry entry = null;
        // An empty note yields null, so no notes row is added. leftIconId -1 hides the left icon.
        if (!TextUtils.isEmpty(notes_info))
        {
            entry = new ViewEntry();
            entry.text1 = context.getResources().getString(R.string.label_notes);
            entry.text2 = notes_info;
            entry.uri = uri_call;
            entry.leftIconId = -1;
            entry.enabled=false;
            entry.kind = 19;
        }
        return entry;
    }
    
    static ViewEntry newLabelEntry(String string) {
        // Returns null for empty text and otherwise delegates to ViewEntry.getLabelEntry.
        if (TextUtils.isEmpty(string))
            return null;
        Log.d(TAG, "new label entry");
        return ViewEntry.getLabelEntry(string);
    }
    
    /**
     * HtcEvent to birthday entry.
     */
    static ViewEntry newHtcEventEntry(Context context, String text1, ContentValues cv, boolean ifBirthdayShowFacebookIcon)
    {
        // Returns null when there are no values or no displayable date. The date string never
        // includes the year or weekday.
        if (cv == null)
            return null;
        
        String text2WithoutYear = null;
        Calendar calDate = Calendar.getInstance();
        // data12/data13/data14: year/month/day, data4: event date in millis
        if ((cv.containsKey("data13") && cv.containsKey("data14")) || !cv.containsKey("data4"))
        {
            // A missing year becomes 1971 and years before 1971 are raised to 1971 (1972 for
            // 29 February), so a year-less birthday still builds a valid Calendar.
            int year = cv.containsKey("data12") ? cv.getAsInteger("data12") : 1971;
            // If data4 is absent and data13 or data14 is also absent, getAsInteger returns null
            // and no entry is built.
            Integer month = cv.getAsInteger("data13");
            Integer day = cv.getAsInteger("data14");
            if (month != null && day != null)
            {
                // Example: data12=1950, data13=1 (February, as months are zero-based in Calendar),
                // data14=29. The year becomes 1971, then 1972 because 1971 has no 29 February.
                int normalizedYear = (year < 1971) ? 1971 : year;
                if (normalizedYear == 1971 && month == Calendar.FEBRUARY && day == 29)
                {
                    normalizedYear = 1972;
                }
                // month is passed straight to Calendar.set, so it must already be zero-based (0 =
                // January).
                calDate.set(normalizedYear, month, day);
                text2WithoutYear = ContactsUtils.getDateStringWithoutWeekday(context, calDate.getTimeInMillis());
            }
        }
        else
        {
            // Used only when data4 exists and data13 or data14 is missing; data4 is read as
            // milliseconds since the epoch.
            Long day = cv.getAsLong("data4");
            if (day!=null)
            {
                calDate.setTimeInMillis(day);
                text2WithoutYear = ContactsUtils.getDateStringWithoutWeekday(context, calDate.getTimeInMillis());
            }
        }
        
        // An empty date string means neither branch produced a date, so no row is shown.
        if (TextUtils.isEmpty(text2WithoutYear))
        {
            return null;
        }
        
        ViewEntry retEntry = new ViewEntry();
        retEntry.text1 = text1;
        retEntry.text2 = text2WithoutYear;
        retEntry.enabled = false;
        retEntry.kind = 6;
        
        // The facebook indicator is placed top-right by bindRightIconView.
        if(ifBirthdayShowFacebookIcon)
        {
            retEntry.rightIconId = com.htc.R.drawable.common_icon_indicator_facebook;
        }        
        
        return retEntry;
    }
    
    static ViewEntry newHtcEventEntry(Context context, String text1, String text2, boolean ifBirthdayShowFacebookIcon)
    {
        // Empty text2 yields null. Otherwise text2 must be a decimal millisecond value; anything
        // else is logged and yields null.
        if (!TextUtils.isEmpty(text2))
        {
            long lText2 = 0L;
            try
            {
                lText2 = Long.valueOf(text2);
            }
            catch (NumberFormatException nfe)
            {
                Log.w(TAG, "newHtcEventEntry", nfe);
                return null;
            }
            // The millis are formatted without weekday and replace text2 as the displayed value.
            text2 = ContactsUtils.getDateStringWithoutWeekday(context, lText2);
                
            ViewEntry retEntry = new ViewEntry();
            retEntry.text1 = text1;
            retEntry.text2 = text2;
            retEntry.enabled = false;
            retEntry.kind = 6;
            
            if(ifBirthdayShowFacebookIcon){
                retEntry.rightIconId = com.htc.R.drawable.common_icon_indicator_facebook;
            }
            
            return retEntry;
        }
        
        return null;
    }
    
    protected ViewEntry newEditContactEntry(Resources res){
        // Returns null without resources. Otherwise builds the edit row that onListItemClick and
        // the adapter recognise by kind 16.
        if (res == null)
            return null;
        
        ViewEntry editEntry = new ViewEntry();
        editEntry.kind = 16;
        editEntry.entry_type = ViewEntry.ENTRY_TYPE_EDIT;
        editEntry.text1 = res.getString(R.string.htc_empyt_contact_default_item_string);
        // getEditIntent is abstract, so this calls into the subclass.
        editEntry.intent = getEditIntent();
        
        return editEntry;
    }
    
    static void DeDuplicateEntries(ArrayList<ViewEntry> entites) {
        ViewEntry entry1, entry2 ;

        // Removes duplicates in place, comparing each entry with every later one. When the earlier
        // entry is removed, i is decremented and the inner loop broken, so the entry that moved
        // into slot i is checked next. When the later one is removed, j is decremented.
        for (int i = 0; i < entites.size(); i++) {
            entry1 = entites.get(i);
            
            for (int j = i + 1; j < entites.size(); j++) {
                entry2 = entites.get(j);
                if (1 == entry1.kind && 1 == entry2.kind)
                {
                	if (TextUtils.equals(entry1.text1, entry2.text1) && !TextUtils.isEmpty(entry1.text2) && !TextUtils.isEmpty(entry2.text2))
                    {
                        String strEntry1 = entry1.text2, strEntry2 = entry2.text2;
                        if (strEntry1.equalsIgnoreCase(strEntry2))
                        {
                        	// If the earlier entry is not primary it is dropped; otherwise the
                        	// later one is. Two primaries keep the earlier one.
                        	if (entry1.isPrimary == false)//keep the one with primary
                            {
                        		entites.remove(i);
                                i--;
                                break;
                            }
                            else 
                            {
                        		entites.remove(j);
                                j--;
                            }
                        }
                    }
                }
                else if (TextUtils.equals(entry1.text1, entry2.text1) && TextUtils.equals(entry1.text2, entry2.text2)) {
                    // Other pairs must match label and text2 exactly, including case, with the
                    // same keep-the-primary rule.
                    if (entry1.isPrimary == false)
                    {
                        entites.remove(i);
                        i--;
                        break;
                    }
                    else 
                    {
                        entites.remove(j);
                        j--;
                    }
                }
            }
        }
    }

    // note: j-- & i-- do not reverse the loop, they just correct the index after removing an entry.
    static void DeDuplicatePhoneEntries(Context context, ArrayList<ViewEntry> viewEntries) {

       ViewEntry entry1, entry2;

       // Removes phone rows without a number, then collapses rows with the same label whose
       // numbers PhoneNumberUtils.compare treats as equal. The i--/j-- steps re-examine the slot
       // that shifted after a removal.
       for(int i = 0; i < viewEntries.size(); i++) {
           entry1 = viewEntries.get(i);
           // A null number can't be compared or shown, so the row is dropped and i stepped back so
           // the next entry is not skipped.
           if (entry1 != null && entry1.text2 == null) {
               viewEntries.remove(i);
               i--;
               continue;
           }

           for(int j = i + 1; j < viewEntries.size(); j++) {
               entry2 = viewEntries.get(j);
               // Only rows with the same label are compared; the same number under different
               // labels is kept.
               if(!(TextUtils.equals(entry1.text1, entry2.text1))) continue;

               // PhoneNumberUtils.compare matches numbers loosely, ignoring formatting characters.
               if (PhoneNumberUtils.compare(entry1.text2, entry2.text2)) {
                   if ((entry1.isPrimary && entry2.isPrimary) ||
                           (!entry1.isPrimary && !entry2.isPrimary))
                   {
                       // When both or neither are primary, the longer string is kept. Example:
                       // "555-1234" (8 chars) before "5551234" (7) removes the later one. Equal
                       // lengths also keep the earlier entry.
                       if(entry1.text2.length() < entry2.text2.length())
                       {
                           viewEntries.remove(i);
                           i--;
                           break;
                       }
                       else
                       {
                           viewEntries.remove(j);
                           j--;
                       }
                   }
                   else {
                       // When exactly one is primary, the primary row survives.
                       if (entry1.isPrimary == false)//keep the one with primary
                       {
                           viewEntries.remove(i);
                           i--;
                           break;
                       }
                       else
                       {
                           viewEntries.remove(j);
                           j--;
                       }
                   }
               }
           }
       }
   }
    
    static void DeDuplicateHtcEventEntries(ArrayList<ViewEntry> viewEntries) {

        ViewEntry entry1, entry2;

        // Events with the same label and date string are duplicates. If the earlier one has a
        // right icon (rightIconId not -1) it is removed; otherwise the later one is.
        for(int i = 0; i < viewEntries.size(); i++) {
            entry1 = viewEntries.get(i);
            
            for(int j = i + 1; j < viewEntries.size(); j++) {
                entry2 = viewEntries.get(j);
                if(!(TextUtils.equals(entry1.text1, entry2.text1))) continue;
                
                if(TextUtils.equals(entry1.text2, entry2.text2)) {
                    // Example: a facebook-marked birthday followed by a plain one with the same
                    // date leaves only the plain one. With both marked, the earlier is removed and
                    // the later stays in the scan.
                    if(-1 != entry1.rightIconId) { 
                        viewEntries.remove(i);
                        i--;
                        break;
                    } else { 
                        viewEntries.remove(j);
                        j--;
                    }
                }
            }
        }
    }
    
}
