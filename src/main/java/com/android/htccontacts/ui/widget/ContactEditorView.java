/*
 * Builds and manages a contact editing form. After inflation, onFinishInflate looks up the section
 * containers, separators and the add-more row, and setState later rebuilds the general section
 * with one KindSectionView per editable data kind of the given ContactsSource. Group membership
 * gets its own section whose text comes from GroupEditorItemDisplay, which turns the contact's
 * group rows into a sorted, comma-joined list of titles, using an id-to-title cache kept on this
 * view and optionally deferring the work to a QueryHandler. A change-account row can be inserted,
 * relabeled and removed, and setState keeps it first in the general section. setState must run
 * after inflation, and the group and ringtone setters act only on sections created by the latest
 * setState.
 */
package com.android.htccontacts.ui.widget;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.ContactsSource.DataKind;
import com.android.htccontacts.model.EntityDelta;
import com.android.htccontacts.model.EntityDelta.ValuesDelta;
import com.android.htccontacts.model.EntityModifier;
import com.android.htccontacts.model.SIMSource;
import com.android.htccontacts.util.ContactsUtils;
import com.htc.util.contacts.BuildUtils;
import com.htc.util.contacts.ContactsUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class ContactEditorView extends RelativeLayout implements View.OnClickListener {
    private static String TAG = "ContactEditorView";
    /**
     * What-code used for the Message obtained from the QueryHandler when some group titles are not
     * yet cached.
     */
    private static final int INNER_QUERY = 0xFF01;

    private boolean mHasPhotoEditor = false;

    private LayoutInflater mInflater;

    /**
     * Monitors keyed by MIME type; setState attaches the matching one to each generic section it
     * creates, so entries must be put here before setState runs to take effect.
     */
    public HashMap<String, EditorMonitor> mEditorMonitorMap = new HashMap<String, EditorMonitor>();

    private TextView mReadOnly;

    /** Root view of the general section */
    private ViewGroup mGeneral;
    /** Root view of the "add more" section */
    private ViewGroup mAddMore;
    /** Root view of the other section */
    private ViewGroup mOther;

    /** Root view of the secondary section */
    private ViewGroup mSecondary;
    private TextView mSecondaryHeader;
    private Drawable mSecondaryOpen;
    private Drawable mSecondaryClosed;

    /** mapping between mimetype and kindsectionview. */
    private HashMap<String, KindSectionView> mKindViewMap = new HashMap<String, KindSectionView>();

    public ContactEditorView(Context context) {
        super(context);
    }

    public ContactEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** {@inheritDoc} */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflater is needed by setState to build sections; enableChangeAccountItem fetches it
        // again if it is still null.
        mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final Resources res = getResources();
        res.getDimensionPixelSize(R.dimen.edit_photo_size);

        mReadOnly = (TextView)findViewById(R.id.edit_read_only);
        mGeneral = (ViewGroup)findViewById(R.id.sect_general);
        mAddMore = (ViewGroup)findViewById(R.id.sect_others);
        mOther = (ViewGroup)findViewById(R.id.sect_others_container);
        mSecondary = (ViewGroup)findViewById(R.id.sect_secondary);
        mSecondaryHeader = (TextView)findViewById(R.id.head_secondary);
        // Clicks on the header are routed to onClick, which passes the inverse of the secondary
        // section's current visibility to setSecondaryVisible.
        mSecondaryHeader.setOnClickListener(this);

        mSecondaryOpen = res.getDrawable(com.android.internal.R.drawable.expander_ic_maximized);
        mSecondaryClosed = res.getDrawable(com.android.internal.R.drawable.expander_ic_minimized);
        View separatorOther = findViewById(R.id.separator_others);
        separatorOther.setBackgroundResource(com.htc.R.drawable.section_divider_middle);
        if(separatorOther != null) {
            // The separator layout holds a text view with id txt_1x1 that carries the section
            // label.
            TextView separatorText = (TextView)(separatorOther.findViewById(com.htc.R.id.txt_1x1));
            separatorText.setText(R.string.htc_listSeparator_others);
            // When the BuildUtils customization check is true, the divider background is swapped
            // and 8 px of left and right padding are added.
            if (BuildUtils.Customization.isEspresso()) {
                separatorOther.setBackgroundResource(R.drawable.list_margin_middle);
                separatorOther.setPadding(8, 0, 8, 0);
            }
        }

        View separatorInfo = findViewById(R.id.separator_info);
        separatorInfo.setBackgroundResource(com.htc.R.drawable.section_divider_top);
        if(separatorInfo != null) {
            TextView separatorText = (TextView)(separatorInfo.findViewById(com.htc.R.id.txt_1x1));
            separatorText.setText(R.string.listSeperatorInfoLabel);
            if (BuildUtils.Customization.isEspresso()) {
                separatorInfo.setBackgroundResource(R.drawable.list_margin_top);
                separatorInfo.setPadding(8, 0, 8, 0);
            }
        }

        // Fills the add-more row's labels once, then starts with the secondary section hidden.
        initAddMoreItem();
        setSecondaryVisible(false);
    }

    /**
     * Set a bitmap to be used when rendering the photo editor
     */
    public void setPhotoBitmap(Bitmap bitmap) {
    }

    /**
     * Return whether the contact contains a photo editor
     */
    public boolean hasPhotoEditor() {
        return false;
    }

    /**
     * Returns whether the user explicitly chose a value for the photo
     */
    public boolean hasSetPhoto() {
        return false;
    }

    /**
     * Return the photo editor included in this editor
     */
    public PhotoEditorView getPhotoEditor() {
        return null;
    }

    /** {@inheritDoc} */
    public void onClick(View view) {
        // We just bounced up from a click on mSecondaryHeader, so swap the
        // shown state of the secondary section.
        setSecondaryVisible(mSecondary.getVisibility() != View.VISIBLE);
    }

   private void setSecondaryVisible(boolean make_visible) {
        mSecondary.setVisibility(View.GONE);
        mSecondaryHeader.setVisibility(View.GONE);
        // The flag picks the expander icon placed at the left of the header: the open drawable
        // when true, the closed one when false.
        mSecondaryHeader.setCompoundDrawablesWithIntrinsicBounds(
                make_visible ? mSecondaryOpen : mSecondaryClosed, null, null, null);
    }

    /**
     * Prepare this editor using the given {@link EntityDelta} for data source
     * and the requested {@link ContactsSource}.
     */
    public void setState(EntityDelta state, ContactsSource source) {
        // Remove any existing sections
        mGeneral.removeAllViews();
        mSecondary.removeAllViews();
        // The cached section references are cleared so the ringtone and group setters never act on
        // views left over from a previous state.
        this.mRingtoneKindSectionView = null;
        this.mGroupMemberKindSectionView = null;
        mKindViewMap.clear();

        // Bail if invalid state or source
        if (state == null || source == null) return;

        // Make sure the basic kinds have at least one entry to edit
        EntityModifier.ensureKindExists(state, source, StructuredName.CONTENT_ITEM_TYPE);
        EntityModifier.ensureKindExists(state, source, Photo.CONTENT_ITEM_TYPE);
        EntityModifier.ensureKindExists(state, source, Phone.CONTENT_ITEM_TYPE);
        EntityModifier.ensureKindExists(state, source, Email.CONTENT_ITEM_TYPE);
        EntityModifier.ensureKindExists(state, source, Event.CONTENT_ITEM_TYPE);
        EntityModifier.ensureKindExists(state, source, GroupMembership.CONTENT_ITEM_TYPE);

        // Records whether the source defines a photo kind at all, independent of whether an entry
        // exists.
        mHasPhotoEditor = source.getKindForMimetype(Photo.CONTENT_ITEM_TYPE) != null;

        mReadOnly.setVisibility(View.GONE);

        final ViewGroup parent = mGeneral;
        // Sections are added in the source's sorted order, so that order is the visual order in
        // the general section; kinds that are not editable are skipped.
        for (DataKind kind : source.getSortedDataKinds()) {
            if(!kind.editable) {
                continue;
            }
            String mimeType = kind.mimeType;
            Log.v(TAG, "editorView setState " +  kind.mimeType);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // No section is built for the name and photo kinds in this loop; only their
                // primary entry is looked up.
                state.getPrimaryEntry(mimeType);
            } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                state.getPrimaryEntry(mimeType);
            } else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // Inflated without attaching to the parent so it can be configured and given an id
                // before addView.
                mGroupMemberKindSectionView = (KindSectionView)mInflater.inflate(
                        R.layout.item_kind_section, parent, false);
                mGroupMemberKindSectionView.setEditorItemDisplay(new GroupEditorItemDisplay(this));
                mGroupMemberKindSectionView.setState(kind, state);
                // Each section's view id is its kind's weight.
                mGroupMemberKindSectionView.setId(kind.weight);
                parent.addView(mGroupMemberKindSectionView);
                // Also kept in mGroupMemberKindSectionView so setGroupMemberAction and
                // setGroupMemberState can reach the group dropdown.
                this.mKindViewMap.put(GroupMembership.CONTENT_ITEM_TYPE, mGroupMemberKindSectionView);
            } else if ("custom_minetype".equals(mimeType)) {
                // custom kinds get no section here
            } else {
                // A generic kind gets a section only if it has fields and either shows by default
                // for a new contact or already has rows in the state; for example, a kind with
                // fields, not shown by default and with no rows, is skipped.
                if (kind.fieldList != null && (kind.isDefaultShowForNewContact || state.hasMimeEntries(kind.mimeType))) {
                    KindSectionView section = (KindSectionView)mInflater.inflate(
                            R.layout.item_kind_section, parent, false);
                    mKindViewMap.put(kind.mimeType, section);
                    EditorMonitor monitor = null;
                    // The monitor is looked up and assigned in one step; sections without a
                    // registered monitor get none.
                    if ((monitor = mEditorMonitorMap.get(kind.mimeType)) != null) {
                        section.setEditorMonitor(monitor);
                    }
                    section.setState(kind, state);
                    section.setId(kind.weight);
                    parent.addView(section);
                }
            }
        }

        // SIM sources hide both the add-more row and the other-section container; all other
        // sources show them.
        enableAddMoreItem(source);

        // For read-only state the add_more button is disabled, while the row itself keeps the
        // visibility chosen just above.
        if (state.isReadyOnly()) {
            View v = mAddMore.findViewById(R.id.add_more);
            if(v != null) {
                v.setEnabled(false);//ensure add_more button can not click.
            }
        }
        // Show change_account item and make sure it is at top
        if (mChangeAccountView != null) {
            if (mGeneral.getChildAt(0) == mChangeAccountView) {
                // Detach and then re-attach at first position
                mGeneral.removeView(mChangeAccountView);
            }
            // Inserted at index 0 after all kind sections have been added, so the change-account
            // row always ends up above them.
            mGeneral.addView(mChangeAccountView, 0);
        }

        // The group section is hidden rather than skipped, so the group setters still find it.
        if (BuildUtils.Customization.isEspresso() &&
            null != mGroupMemberKindSectionView) {
            // Group section is hidden on Espresso
            mGroupMemberKindSectionView.setVisibility(View.GONE);
        }
    }

    private KindSectionView mRingtoneKindSectionView;
    private KindSectionView mGroupMemberKindSectionView;

    /**
     * Acts only when a ringtone section reference is set; the dropdown is looked up by a view id
     * equal to the hash code of the literal MIME string.
     */
    public void setRingtoneUri(String ringtoneUri) {
        if (mRingtoneKindSectionView != null) {
            View view = mRingtoneKindSectionView.findViewById("custom_minetype".hashCode());
            if (view instanceof DropdownEditorView) {
                DropdownEditorView dropview = (DropdownEditorView)view;
                String des = getRingtoneName(ringtoneUri);
                dropview.setDisplayText(des);
            }
        }
    }
    private String getRingtoneName(String ringtoneUri) {
        return null;
    }

    public void setGroupMemberAction(OnClickListener c) {
        if (mGroupMemberKindSectionView != null) {
            // The dropdown is found only if its view id equals the hash code of the group MIME
            // type string; any other view under that id is ignored.
            View view = mGroupMemberKindSectionView.findViewById(GroupMembership.CONTENT_ITEM_TYPE.hashCode());
            if (view instanceof DropdownEditorView) {
                DropdownEditorView dropview = (DropdownEditorView)view;
                dropview.setOnActionListener(c);
            }
        }
    }

    public void setGroupMemberState(DataKind kind, EntityDelta state) {
        if (mGroupMemberKindSectionView != null) {
            View view = mGroupMemberKindSectionView.findViewById(GroupMembership.CONTENT_ITEM_TYPE.hashCode());
            if (view instanceof DropdownEditorView) {
                DropdownEditorView dropview = (DropdownEditorView)view;
                // Refreshes the dropdown's shown values from the given kind and state, passing no
                // single entry.
                dropview.setValues(kind, null, state);
            }
        }
    }

    /**
     * Created lazily by enableChangeAccountItem and dropped by disableChangeAccountItem, so it is
     * non-null exactly while the row is enabled.
     */
    private View mChangeAccountView = null;
    public void setChangeAccountItemText(String text) {
        if(null != mChangeAccountView) {
            // The label is set on the row's data view; when the row has not been enabled the call
            // does nothing.
            TextView textView = (TextView) mChangeAccountView.findViewById(R.id.data);
            textView.setText(text);
        }
    }
    public void enableChangeAccountItem(OnClickListener c) {
        // The row is inflated only once, so the listener from the first call stays; later calls
        // with another listener do not replace it.
        if(mChangeAccountView == null) {
            if(mInflater == null) {
                mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            // Inflated with no parent, so the row gets its layout params when it is added to
            // mGeneral.
            mChangeAccountView = mInflater.inflate(R.layout.item_change_account_editor, null);
            View buttonVIew = mChangeAccountView.findViewById(R.id.data);
            if (null != buttonVIew) {
                buttonVIew.setOnClickListener(c);
            }
        }
        // Detach and then re-attach at first position
        mGeneral.removeView(mChangeAccountView);
        mGeneral.addView(mChangeAccountView, 0);
    }

    public void disableChangeAccountItem() {
        // Clears the button's listener, removes the row and forgets it, so the next
        // enableChangeAccountItem inflates a fresh row with a new listener.
        if (null != mChangeAccountView) {
            View buttonVIew = mChangeAccountView.findViewById(R.id.data);
            if (null != buttonVIew) {
                buttonVIew.setOnClickListener(null);
            }
            mGeneral.removeView(mChangeAccountView);
            mChangeAccountView = null;
        }
    }
    private void initAddMoreItem() {
        TextView label = (TextView) mAddMore.findViewById(R.id.label);
        TextView expand = (TextView)mAddMore.findViewById(R.id.expand);


        label.setText(R.string.htc_add);
        expand.setText(R.string.ContactEntryAddDesc);
    }

    /**
     * Scans the general section's KindSectionViews and focuses the editable view of the element
     * with the largest tag.mNewInsertTime; with inserts at 100 and 250, the 250 one wins. Untagged
     * elements and times of 0 or less are never chosen, and on a tie the first one found is kept.
     */
    public void requestRequestLastInsertItem() {
        ViewGroup viewGroup = (ViewGroup)this.findViewById(R.id.sect_general);
        int len = viewGroup.getChildCount();
        EditorElement latestView = null;
        // maxTime and i are declared together, so i is a long and is cast back to int for
        // getChildAt.
        for (long maxTime = 0, i = 0; i < len; ++i) {
            View view = viewGroup.getChildAt((int)i);
            if (view instanceof KindSectionView) {
                KindSectionView kindview = (KindSectionView)view;
                View inserItem =  kindview.getLastInsertedElement();
                if (null != inserItem) {
                    ItemDataViewTag tag = (ItemDataViewTag) inserItem.getTag();
                    if (null == tag) {
                        continue;
                    }
                    // Only elements that are EditorElement can be focused, so other inserted views
                    // are passed over even when newer.
                    if (tag.mNewInsertTime > maxTime && inserItem instanceof EditorElement) {
                        maxTime = tag.mNewInsertTime;
                        latestView = (EditorElement)inserItem;
                    }
                }
            }
        }
        if(latestView != null) {
            latestView.requestFocusEditableView();
        }
    }
    private void enableAddMoreItem(ContactsSource source) {
        if (null != mAddMore) {
            if(source instanceof SIMSource) {
                mAddMore.setVisibility(View.GONE);
                mOther.setVisibility(View.GONE);
            } else {
                mAddMore.setVisibility(View.VISIBLE);
                mOther.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * An asynchronous query handler holding a weak reference to its editor view.
     */
    private static class QueryHandler extends AsyncQueryHandler {
        /**
         * The weak reference keeps pending handler work from holding the editor view in memory.
         */
        WeakReference<ContactEditorView> viewRef;

        public QueryHandler(ContactEditorView ref) {
            super(ref.getContext().getContentResolver());
            viewRef = new WeakReference<ContactEditorView>(ref);
        }
    }

    /**
     * Created on the first deferred group-title request and reused afterwards.
     */
    private QueryHandler mQueryHandler;

    private static class GroupEditorItemDisplay implements EditorItemDisplay {
        /**
         * Weak so the display helper does not keep the view alive; when the view is gone the
         * methods return null.
         */
        WeakReference<ContactEditorView> viewRef;
        ContentResolver resolver;
        public GroupEditorItemDisplay(ContactEditorView v) {
            viewRef = new WeakReference<ContactEditorView>(v);
            resolver = v.getContext().getContentResolver();
        }
        /**
         * Synchronous form: with no callback the titles are fetched in place and the text is
         * returned directly.
         */
        public String obtainDisplayString(DataKind kind, ValuesDelta entry, EntityDelta state) {
            return obtainDisplayStringDelayed(kind, entry, state, null);
        }
        /**
         * Collects titles of the contact's non-deleted group rows, whose data1 column holds the
         * group id: cached titles go straight into the set, uncached positive ids are gathered for
         * lookup. The set is then sorted and joined with commas, or, with a callback and uncached
         * ids, the work is posted to the handler and null is returned at once.
         */
        public String obtainDisplayStringDelayed(final DataKind kind, final ValuesDelta entry, final EntityDelta state, final DelayStringCallback callback) {
            ContactEditorView view = viewRef.get();
            String text = null;
            if (null == view) {
                return text;
            }

            HashSet<String> itemCopy = new HashSet<String>();
            String to = "data1";
            StringBuffer buffer = new StringBuffer();
            ArrayList<Long> idList = new ArrayList<Long>();
            boolean containCache = false;
            ArrayList<ValuesDelta> groupEntry = state.getMimeEntries(kind.mimeType);
            if (null != groupEntry) {
                String myText = null;
                long groupId = 0;
                for (ValuesDelta e:groupEntry) {
                    if (!e.isDelete()) {
                        myText = e.getAsString(to);
                        groupId = -1;
                        try {
                            // A data1 that fails to parse leaves the id at -1, which is never
                            // queried and only yields a title if -1 is cached.
                            groupId = Long.parseLong(myText);
                        } catch(Exception ex) {

                        }
                        myText = view.mGroupTitleCacheMap.get(groupId);
                        if (null == myText) {
                            // Title not cached yet, it has to be queried
                            if (groupId > 0) {
                                idList.add(groupId);
                                containCache = true;
                            }
                        } else {
                            itemCopy.add(myText);
                        }

                    }
                }
            }
            ArrayList<ContentValues> cv = null;
            if (null != callback && containCache) {
                DelayStringCallback aCall = callback;
                if (null == view.mQueryHandler) {
                    view.mQueryHandler = new QueryHandler(view);
                }

                QueryHandler handler = view.mQueryHandler;
                Message msg = handler.obtainMessage(INNER_QUERY);
                Bundle bundle = new Bundle();
                int len = idList.size();
                long[] idArray = new long[len];
                for (int index = 0; index < len; ++index) {
                    // Copies the boxed ids into the primitive array stored under the data key.
                    idArray[index] = (long)idList.get(index);
                }
                bundle.putLongArray("data", idArray);
                msg.setData(bundle);
                msg.obj = callback;

                DataKind aKind = kind;
                ValuesDelta aDelta = entry;
                EntityDelta aState = state;
                // Build the string later on the handler's thread and hand it to the callback
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        String string = obtainDisplayString(aKind, aDelta, aState);
                        aCall.callBack(string);
                    }
                };
                // The runnable reruns the synchronous path on the handler's thread and hands the
                // result to the callback; this call itself returns null because text is still
                // unset.
                handler.post(runnable);
            } else {
                if (containCache) {
                    // Without a callback, uncached titles are fetched synchronously for all
                    // gathered ids.
                    cv = ContactsUtils.getGroupDataByIdList(resolver, idList);
                }
                if (null != cv) {
                    for (ContentValues val : cv) {
                        Integer sort_order = val.getAsInteger("sortorder");
                        // Rows with a negative sortorder are skipped; rows without a sortorder are
                        // kept.
                        if (null != sort_order && sort_order < 0) {
                            continue;
                        }
                        String title = val.getAsString("title");
                        long id = val.getAsLong("_id");
                        if (!TextUtils.isEmpty(title)) {
                            itemCopy.add(title);
                            // Caching by group _id lets later calls skip the query for that id.
                            view.mGroupTitleCacheMap.put(id, title);
                        }
                    }
                }
                ValuesDelta values = state.getValues();
                // A starred contact adds a fixed marker string to the title set, which is later
                // passed through getDisplayGroupName like every other title.
                boolean starred = values.getAsInteger(Contacts.STARRED, 0) > 0;
                if (starred) {
                    if (buffer.length() > 0) {
                        ;
                    }
                    text = "Favorite_8656150684447252476_6727701920173350445";
                    if (null != text) {
                        itemCopy.add(text.toString());
                    }
                }
                // Case-insensitive order, so "b" and "A" sort as "A", "b".
                Comparator<String> comparator = new Comparator<String>() {

                    @Override
                    public int compare(String object1, String object2) {
                        return object1.compareToIgnoreCase(object2);
                    }

                };
                // Append titles of newly created groups
                itemCopy.addAll(view.mAppendedNewGroupTitle);

                ArrayList<String> nameList = new ArrayList<String>();
                // The HashSet removes duplicates first, so a title both cached and in the appended
                // list is shown once.
                nameList.addAll(itemCopy);
                Collections.sort(nameList, comparator);

                for (String item : nameList) {
                    // Each title is mapped to its display form before being joined.
                    String name = ContactsUtility.getDisplayGroupName(
                            (viewRef.get()).getContext(), item);
                    buffer.append(name);
                    buffer.append(",");
                }
                int length = buffer.length();
                // Drops the trailing comma, so "A,B," becomes "A,B"; with no titles the result is
                // an empty string.
                if (length > 0) {
                   buffer.deleteCharAt(length - 1);
                }
                text = buffer.toString();
            }
            return text;
        }
    }


    /**
     * Titles of newly created groups, set by setAppendedNewGroupTitleList and read when the group
     * text is built; the list is stored as given.
     */
    private ArrayList<String> mAppendedNewGroupTitle;
    /**
     * Group id to title cache filled by the synchronous lookup; setState does not clear it, so
     * titles persist across rebuilds of this view.
     */
    private HashMap<Long, String> mGroupTitleCacheMap = new HashMap<Long, String>();
    // Titles of newly created groups to be appended to the group display text.
    public void setAppendedNewGroupTitleList(ArrayList<String> list) {
        this.mAppendedNewGroupTitle = list;
    }
}
