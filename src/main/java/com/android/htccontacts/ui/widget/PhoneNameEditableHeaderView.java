/*
 * Shows and edits a contact's name and photo in one header, writing changes into the first
 * structured-name and photo ValuesDelta entries of the EntityDelta passed to setState. setState
 * picks those entries, fills the name field and photo button from them, and attaches a text
 * watcher; from then on each edit flows through onNameChanged back into the name entry. Photo
 * changes arrive through setPhotoBitmap as JPEG bytes. The shown Bitmap is kept in mBitmap and
 * recycled whenever it is replaced or the view detaches. For sources with the account type tested
 * in setState, the name length is capped by a limit held statically and shared by all instances.
 */
package com.android.htccontacts.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.ContactsSource.DataKind;
import com.android.htccontacts.model.EntityDelta;
import com.android.htccontacts.model.EntityDelta.ValuesDelta;
import com.android.htccontacts.model.EntityModifier;
import com.android.htccontacts.util.Constants;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.widget.ButtonStyleEditText;
import com.android.internal.telephony.IIccPhoneBook;
import com.htc.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Header view that edits the contact's name and photo.
 */
public class PhoneNameEditableHeaderView extends LinearLayout{

    /**
     * Gates the verbose logs in the two exchange-editor methods.
     */
    private static boolean DEBUG = true;
    private static final String TAG = "PhoneNameEditableHeaderView";
    /**
     * Subtracted from the first element returned by getAdnRecordsSize to get the name length cap,
     * e.g. 30 - 14 = 16 characters; a negative result such as 10 - 14 is clamped to 0.
     */
    private static final int FOOTER_SIZE_BYTES = 14;
    private LayoutInflater mInflater;

    private String mDisplayName;
    /**
     * Static, so the last setState call on any instance decides whether every instance's watcher
     * trims names.
     */
    private static boolean mIsNameTextLengthLimited = false;

    /**
     * First structured-name entry of the state; all name edits are written into it, and the name
     * methods do nothing while it is null.
     */
    protected ValuesDelta mStructuredNameEntry;
    /**
     * First photo entry of the state; the photo setters do nothing while it is null.
     */
    protected ValuesDelta mPhotoEntry;

    private ButtonStyleEditText mNameView;
    
    private ImageButton mPhotoButton;//The photo button in the header

    /**
     * Cached name parts that onNameChanged writes back into the entry after each change, so they
     * can override values already stored there.
     */
    private String mGivenName;
    private String mFamilyName;
    private String mNickName;
    /**
     * True only while a decoded or user-set bitmap is displayed; resetDefault clears it.
     */
    private boolean mHasSetPhoto = false;

    private EntityDelta mState;

    private TextWatcher mNameTextWatcher;
    
    /**
     * Saved by setButtonNameClickListener so enableExchangeNameEditor can reattach it after
     * disableExchangeNameEditor has removed the click listener.
     */
    private View.OnClickListener mOriginalListener;
    
    /**
     * -1 means unknown; static and written by CheckThread from its own thread, so one value serves
     * every instance.
     */
    private static int mMaxAlphaTagLength = -1;
    private InputFilter[] mDefaultFilters;
    
    /**
     * Set once the SIM name length check has been started.
     */
    private boolean isCheckingThreadRunning;

    /**
     * Bitmap currently on the photo button; this view recycles it when it is replaced, in
     * resetDefault and on detach, so a bitmap handed to setPhotoBitmap must not be reused by the
     * caller afterwards.
     */
    private Bitmap mBitmap;

    /**
     * Posted by CheckThread to its handler once the limit is known, and applies the limit only if
     * the current source is length-limited.
     */
    private final Runnable mHandleADNAlphaTadLimit = new Runnable() {

        @Override
        public void run() {
            if (mIsNameTextLengthLimited) {
                limitNameTextLength(mMaxAlphaTagLength);
            }
        }
    };

    public PhoneNameEditableHeaderView(Context context) {
        super(context);
    }

    public PhoneNameEditableHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        mInflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.title_6, this, true);
        this.setDrawingCacheEnabled(true);
        this.setAlwaysDrawnWithCacheEnabled(true);
        mPhotoButton = (ImageButton)findViewById(R.id.title_6_btn_1x1);
        mNameView = (ButtonStyleEditText)findViewById(R.id.title_6_inputfield_1x1);
        mNameView.setHint(com.android.htccontacts.R.string.name);
        mDefaultFilters = mNameView.getFilters();
    }

    /**
     * Both entry fields are cleared before rebuildFromState so buildData re-picks the first
     * entries of the new state. On the first call the watcher is attached only after the field is
     * filled, so that initial setText does not route back through onNameChanged.
     */
    public void setState(EntityDelta state, ContactsSource source) {
        mState = state;
        mPhotoEntry = null;
        mStructuredNameEntry = null;
        EntityModifier.ensureKindExists(state, source, StructuredName.CONTENT_ITEM_TYPE);
        EntityModifier.ensureKindExists(state, source, Photo.CONTENT_ITEM_TYPE);
        rebuildFromState();
        updateEditorsVisible();
        // Only this account type gets the name length cap; any other type, or a null one, leaves
        // names unlimited.
        mIsNameTextLengthLimited = (source.accountType != null)
                && "com.anddroid.contacts.sim".equals(source.accountType);
        // A known limit is applied at once; an unknown one (-1) is fetched by
        // doCheckingSIMADNNameLimit instead.
        if (mIsNameTextLengthLimited && mMaxAlphaTagLength != -1) {
            limitNameTextLength(mMaxAlphaTagLength);
        }
        if (mMaxAlphaTagLength == -1) {
            doCheckingSIMADNNameLimit();
        }
        // The photo button is usable only when the source defines a photo kind.
        DataKind kind = source.getKindForMimetype(Photo.CONTENT_ITEM_TYPE);
        if (kind == null) {
            mPhotoButton.setEnabled(false);
            mPhotoButton.setFocusable(false);
        } else {
        	mPhotoButton.setEnabled(true);
			mPhotoButton.setFocusable(true);
        }
        // Added once per instance; onDetachedFromWindow removes it and nulls the field, so a later
        // setState attaches a new one.
        if (mNameTextWatcher == null) {
            mNameTextWatcher = new NameTextWatcher(this);
            mNameView.addTextChangedListener(mNameTextWatcher);
        }
    }
    
    /**
     * Holds the header only through a WeakReference, so the watcher does not keep the view
     * reachable; once the view is collected, edits are ignored.
     */
    private static class NameTextWatcher implements TextWatcher{

        WeakReference <PhoneNameEditableHeaderView> viewRef;
        
        public NameTextWatcher(PhoneNameEditableHeaderView v) {
            viewRef = new WeakReference<PhoneNameEditableHeaderView>(v);
        }
        
        public void afterTextChanged(Editable s) {
            final PhoneNameEditableHeaderView self = viewRef.get();
            if (self!=null) {
                // When the limit applies, the editable is trimmed in place before its text is
                // stored, so the entry receives the cut text.
                if (mIsNameTextLengthLimited
                        && mMaxAlphaTagLength != -1) {
                    ContactsUtils.trimSIMCharEditable(s, mMaxAlphaTagLength);
                }
                // Passes the text only as the display name; onNameChanged decides whether it also
                // becomes the given name.
                self.onNameChanged(null,null,s.toString());
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Re-build all editors to match incoming {@link EntityDelta}.
     */
    public void rebuildFromState() {
        clearUI();
        buildData();
    }

    public void clearUI() {
    }

    /**
     * Entries already chosen are kept; with no photo entries in the state the placeholder is shown
     * instead.
     */
    private void buildData() {
        ArrayList<ValuesDelta> array = mState.getMimeEntries(StructuredName.CONTENT_ITEM_TYPE);
        if (mStructuredNameEntry == null && array != null && array.size() > 0) {
            mStructuredNameEntry = array.get(0);
        }
        
        array = mState.getMimeEntries(Photo.CONTENT_ITEM_TYPE);
        
        if (mPhotoEntry == null) {
            if (array!=null && array.size()>0) {
                mPhotoEntry = array.get(0);
            } else {
                resetDefault();
            }
        }
        
        // Name parts are cached here so onNameChanged can write them back later.
        if (mStructuredNameEntry != null) {
            mGivenName = mStructuredNameEntry.getAsString(StructuredName.GIVEN_NAME);
            mFamilyName = mStructuredNameEntry.getAsString(StructuredName.FAMILY_NAME);
            mDisplayName = mStructuredNameEntry.getAsString(StructuredName.DISPLAY_NAME); 
            updateNameUI();
        }
        
        if (mPhotoEntry != null) {
            loadPhotoEntry();
        }

        // Read-only state disables both controls after they have been filled.
        if (mState.isReadyOnly()) {
            mNameView.setEnabled(false);
            mPhotoButton.setEnabled(false);
        }
    }
    
    /**
     * Shows the display name, else the given name, else the family name; e.g. display "" and given
     * "Ann" shows "Ann", and all empty clears the field. While the watcher is attached, this
     * setText also runs onNameChanged.
     */
    private void updateNameUI() {
        String displayName = mStructuredNameEntry.getAsString(StructuredName.DISPLAY_NAME);
        String givenName = mStructuredNameEntry.getAsString(StructuredName.GIVEN_NAME);
        String familyName = mStructuredNameEntry.getAsString(StructuredName.FAMILY_NAME);
        String name = null;
        if (!TextUtils.isEmpty(displayName)) {
            name = displayName;
        } else if (!TextUtils.isEmpty(givenName)) {
            name = givenName;
        } else if (!TextUtils.isEmpty(familyName)) {
            name = familyName;
        }
        mNameView.setText(name);
    }
    
    private void loadPhotoEntry() {
        byte[] photoBytes = mPhotoEntry.getAsByteArray(Photo.PHOTO);
        // Missing photo bytes fall back to the placeholder.
        if (photoBytes != null) {
            Bitmap photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            mPhotoButton.setScaleType(ScaleType.CENTER_CROP);
            setRoundCornerBitmapToPhotoButton(mPhotoButton, photo);
            mHasSetPhoto = true;
            // The previous bitmap is recycled only after the new one has been put on the button.
            if (mBitmap !=null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = photo;
        } else {
            resetDefault();
        }
    }

    protected void updateEditorsVisible() {
        setVisibility(VISIBLE);
    }

    /**
     * Called when any of the name fields have changed.
     */
    private void onNameChanged(String givename, String familyname, String displayname) {
        if (mStructuredNameEntry != null) {
            if (givename != null) {
                mGivenName = givename;
                mStructuredNameEntry.put(StructuredName.GIVEN_NAME, givename);
			} else if (displayname != null) {
				// Store the display name as given name when no name parts exist yet.
				String local = mStructuredNameEntry.getAsString(StructuredName.GIVEN_NAME);
				String localfamily = mStructuredNameEntry.getAsString(StructuredName.FAMILY_NAME);
				// Only when the entry has no name parts and no family name was passed; otherwise
				// typing updates just the display name.
				if (TextUtils.isEmpty(local) && TextUtils.isEmpty(localfamily) && TextUtils.isEmpty(familyname)) {
					mGivenName = displayname;
					mStructuredNameEntry.put(StructuredName.GIVEN_NAME, displayname);
				}
            }
            
            if (familyname != null) {
                mFamilyName = familyname;
                mStructuredNameEntry.put(StructuredName.FAMILY_NAME, familyname);
            }
            
            if (displayname != null) {
                mStructuredNameEntry.put(StructuredName.DISPLAY_NAME, displayname);
            }
            
            // Write-back of the cached parts: the given name is rewritten only when a cached
            // family name exists, and the family name only when a cached given name exists.
            if (mFamilyName != null) {
                mStructuredNameEntry.put(StructuredName.GIVEN_NAME, mGivenName);
            }
            if (mGivenName != null) {
                mStructuredNameEntry.put(StructuredName.FAMILY_NAME, mFamilyName);
            }
           
        }
    }

    /**
     * Updates the name entry without refreshing the name view.
     */
    public void setNameBySelf(String givename, String familyname, String displayname) {
       onNameChanged(givename,familyname,displayname);
    }
    
    
    /**
     * Writes the parts and then refreshes the field; with the watcher attached, that refresh runs
     * onNameChanged again with the shown text as the display name.
     */
    public void setName(String givename, String familyname, String displayname) {
        onNameChanged(givename, familyname, displayname);
        updateNameUI();
    }
    
    /**
     * Returns null without a name entry; the extras use the StructuredName column names, which
     * setNameDataByIntent reads back.
     */
    public Intent getNameDataIntent() {
        if (mStructuredNameEntry == null) {
            return null;
        }
        
        Intent intent = new Intent();
        String given = mStructuredNameEntry.getAsString(StructuredName.GIVEN_NAME);
        String family = mStructuredNameEntry.getAsString(StructuredName.FAMILY_NAME);
        String display = mStructuredNameEntry.getAsString(StructuredName.DISPLAY_NAME);
        intent.putExtra(StructuredName.GIVEN_NAME, given);
        intent.putExtra(StructuredName.FAMILY_NAME, family);
        intent.putExtra(StructuredName.DISPLAY_NAME, display);
        return intent;
    }
    
    /**
     * Missing extras arrive as null and leave those parts unchanged in onNameChanged, apart from
     * the cached write-back.
     */
    public void setNameDataByIntent(Intent intent) {
        String given = intent.getStringExtra(StructuredName.GIVEN_NAME);
        String family = intent.getStringExtra(StructuredName.FAMILY_NAME);
        String display = intent.getStringExtra(StructuredName.DISPLAY_NAME);
        setName(given,family,display);
    }


    /**
     * A null argument leaves that phonetic field unchanged.
     */
    private void onYomiganaNameChanged(String yomigana_givenname, String yomigana_familyname) {
        if (mStructuredNameEntry != null) {
            if (yomigana_givenname != null) {
                mStructuredNameEntry.put(StructuredName.PHONETIC_GIVEN_NAME, yomigana_givenname);
            }

            if (yomigana_familyname != null) {
                mStructuredNameEntry.put(StructuredName.PHONETIC_FAMILY_NAME, yomigana_familyname);
            }
        }
    }
    
    /**
     * Does nothing without a photo entry; a null photo clears the stored bytes, sets "data7" to 0
     * and shows the placeholder.
     */
    public void setPhotoBitmap(Bitmap photo) {
        if (mPhotoEntry != null) {
            if (mPhotoEntry != null && photo == null) {
                mPhotoEntry.put(Photo.PHOTO, (byte[])null);
                mPhotoEntry.put("data7", 0L);
                resetDefault();
            } else {
                // Initial buffer capacity of 4 bytes per pixel, e.g. 96x96 gives 36864 bytes; the
                // stream grows if the JPEG needs more.
                final int size = photo.getWidth() * photo.getHeight() * 4;
                final ByteArrayOutputStream out = new ByteArrayOutputStream(size);
            
                try {
                    photo.compress(CompressFormat.JPEG, Constants.COMPESS_QUALITY, out);
                    out.flush();
                    out.close();
                    // If serializing throws before this point, the entry, button and mBitmap stay
                    // unchanged and only a warning is logged.
                    mPhotoEntry.put(Photo.PHOTO, out.toByteArray());
                    mPhotoEntry.put("data7", 0L);
                    mPhotoButton.setScaleType(ScaleType.CENTER_CROP);
                    setRoundCornerBitmapToPhotoButton(mPhotoButton, photo);
                    mHasSetPhoto = true;
                    // The old bitmap is recycled and the new photo is now held and later recycled
                    // by this view.
                    if (mBitmap != null && !mBitmap.isRecycled()) {
                        mBitmap.recycle();
                    }
                    mBitmap = photo;
                } catch (IOException ioe) {
                    Log.w(TAG, "Unable to serialize photo: " + ioe.toString());
                }
            }
        }
    }
    
    /**
     * Stores lType in "data7"; the overlay is stored only when lType is 1 and overlay data is
     * given, otherwise any earlier overlay value stays.
     */
    public void setPhotoBitmapType(long lType, byte[] dataOverlay){
        if(mPhotoEntry != null){
            mPhotoEntry.put("data7", lType);
            if( (1 == lType) && (dataOverlay != null) ){
                mPhotoEntry.put("overlay_icon", dataOverlay);
            }
        }
    }

    @SuppressWarnings("unused")
    private void rebuildData() {
        buildData();
    }

    /**
     * The placeholder is centered rather than cropped; the held bitmap is recycled and dropped.
     */
    protected void resetDefault() {
        mPhotoButton.setScaleType(ScaleType.CENTER);
        mPhotoButton.setImageResource(R.drawable.edit_icon_addphoto);
        mHasSetPhoto = false;
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
       
        mBitmap = null;
    }


    /**
     * Return the name EditView.
     *
     * @return The name EditView.
     */
    public ButtonStyleEditText getNameView() {
        return mNameView;
    }

    /**
     * Set the photo OnClickListener
     *
     * @param listener The photo OnClickListener
     */
    public void setPhotoClickListener(OnClickListener listener) {
        mPhotoButton.setOnClickListener(listener);
    }

    /**
     * Set the name OnClickListener
     *
     * @param listener The name OnClickListener
     */
    public void setNameClickListener(OnClickListener listener) {
        mNameView.setOnClickListener(listener);
    }

    /**
     * Return whether the PhotoEditView is present
     *
     * @return true if the PhotoEditView is present
     */
    public boolean hasPhotoEditor() {
        return true;
    }

    /**
     * Return whether the user sets the photo
     *
     * @return true if the user sets the photo. Otherwise return false.
     */
    public boolean hasSetPhoto() {
        return mHasSetPhoto;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the bitmap, listeners and watcher; mOriginalListener is cleared too, so
        // enableExchangeNameEditor reattaches nothing until setButtonNameClickListener is called
        // again.
        super.onDetachedFromWindow();
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
        if (mNameView != null) {
            mNameView.setOnClickListener(null);
        }
        if (mPhotoButton != null) {
            mPhotoButton.setOnClickListener(null);
        }
        mOriginalListener = null;
        if (mNameTextWatcher!=null) {
            mNameView.removeTextChangedListener(mNameTextWatcher);
            mNameTextWatcher = null;
        }
    }
    
    /**
     * Rebuilds the display name from the stored parts, in family-first order when the default
     * locale uses it (isFL false) and given-first otherwise; the parts themselves are written back
     * unchanged.
     */
    public void resetDisplayName() {
        if (mStructuredNameEntry != null) {
            String given = mStructuredNameEntry.getAsString(StructuredName.GIVEN_NAME);
            String family = mStructuredNameEntry.getAsString(StructuredName.FAMILY_NAME);
            Locale locale = Locale.getDefault();
            boolean isFL = true;
            if (ContactsUtils.isFamilyNamePersonaltNameOrder(locale)) {
                isFL = false;
            }
            String name = ContactsUtils.conjectFirstLastName(given, family, isFL);
            mStructuredNameEntry.put(StructuredName.DISPLAY_NAME, name);
            if (given != null) {
                mStructuredNameEntry.put(StructuredName.GIVEN_NAME, given);
            }
            if (family != null) {
                mStructuredNameEntry.put(StructuredName.FAMILY_NAME, family);
            }
        }
    }
    
    public void setButtonNameClickListener(OnClickListener listener) {
        mOriginalListener = listener;
        mNameView.setOnClickListener(listener);
    }    
    
    public void setNameFocusChangeListener(OnFocusChangeListener listener) {
        mNameView.setOnFocusChangeListener(listener);
    }

    /**
     * Turns the name field into a button that opens the separate name editor.
     */
    public void enableExchangeNameEditor() {
        
        if (DEBUG) {
            Log.v(TAG, "enableExchangeNameEditor " + mNameView.isEditable());
        }
 
        String name = mNameView.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            mGivenName = name;
            mFamilyName = "";
        }
        mNameView.enableButtonType();
        mNameView.setInputType(InputType.TYPE_NULL);
        mNameView.setKeyListener(HtcDisableTextKeyListener.getInstance());
        mNameView.setFocusableInTouchMode(false);
        if (mOriginalListener != null) {
            mNameView.setOnClickListener(mOriginalListener);
        }
    }
    
    /**
     * Restores free text entry with words capitalized and removes the click listener;
     * mOriginalListener is kept for the next enable.
     */
    public void disableExchangeNameEditor() {
        
        if (DEBUG) {
            Log.v(TAG, "disableExchangeNameEditor: " + mNameView.isEditable());
        }
        mNameView.enableEditType();
        mNameView.setOnClickListener(null);
        mNameView.setKeyListener(TextKeyListener.getInstance());
        mNameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mNameView.setFocusableInTouchMode(true);
    }

    public void enableNameEditor(boolean enable){
        mNameView.setEnabled(enable);
    }

    public void setNameEditorFocusabe(boolean focusable){
        mNameView.setFocusable(focusable);
    }

    public boolean requestFocusNameEditor(){
        return mNameView.requestFocusFromTouch();
    }
    
    /**
     * Shows a center-cropped, masked copy of the bitmap on the given view.
     */
    private final void setRoundCornerBitmapToPhotoButton(ImageView imageView,Bitmap bmSrc) {
        Bitmap bmCenterCropThumbnail = ContactsUtils.getCenterCropThumbnailBitmap(bmSrc);
        Bitmap bmCenterCropThumbnailWithMask = ContactsUtils.getApplyMaskBitmap(getResources(), bmCenterCropThumbnail, R.drawable.people_detail_photo_mask);
        imageView.setImageBitmap(bmCenterCropThumbnailWithMask);
        if (bmCenterCropThumbnail != null) {
            bmCenterCropThumbnail.recycle();
        }
    }
        

    /**
     * When run on its own thread, asks the SIM phonebook service for the record size, stores the
     * derived limit statically and posts the apply runnable to the handler; it clears the view's
     * checking flag only when both the handler and the view are still there.
     */
    static class CheckThread extends Thread {

        WeakReference<PhoneNameEditableHeaderView> contextRef;
        Handler handler;

        public CheckThread(PhoneNameEditableHeaderView context, Handler h) {
            contextRef = new WeakReference<PhoneNameEditableHeaderView>(context);
            this.handler = h;
        }

        public void run() {

            try {
                IIccPhoneBook simPhoneBook =
                        IIccPhoneBook.Stub.asInterface(ServiceManager.getService("simphonebook"));
                // Without the service nothing changes and the limit keeps its old value.
                if (simPhoneBook != null) {
                    // 28474 is the ADN elementary file id
                    int[] size = simPhoneBook.getAdnRecordsSize(28474);
                    // Only a three-element result is used; any other length leaves the limit and
                    // the checking flag unchanged.
                    if (size.length == 3) {
                        mMaxAlphaTagLength = size[0] - FOOTER_SIZE_BYTES;
                        mMaxAlphaTagLength = mMaxAlphaTagLength < 0 ? 0 : mMaxAlphaTagLength;
                        
                        PhoneNameEditableHeaderView context = contextRef.get();
                        if (handler != null&&context!=null) {
                            handler.post(context.mHandleADNAlphaTadLimit);
                            context.isCheckingThreadRunning = false;
                        }
                    }
                }
            } catch (android.os.RemoteException ex) {
                Log.e(TAG, " get max  length:   ", ex);
            }
        }
    }

    /**
     * A length of 0 or less does nothing; e.g. length 16 keeps the first 16 of 20 characters. This
     * setText runs the watcher, so the entry gets the cut text, and the field is then restrained
     * from growing past the length.
     */
    private void limitNameTextLength(int length) {
        if (length > 0) {
            Editable editable = mNameView.getText();
            if (editable != null) {
                int len = editable.length();
                String data = editable.toString();
                if (len > length) {
                    data = data.substring(0, length);
                }
                mNameView.setText(data);
            }
            ContactsUtils.restrainTextViewLength(mNameView, length);
        }
    }
    
    /**
     * Reads the limit synchronously and sets the flag, which in this class only CheckThread
     * clears; so if the result is still -1, later setState calls do not retry.
     */
    private void doCheckingSIMADNNameLimit() {
        if(!isCheckingThreadRunning){
            mMaxAlphaTagLength = ContactsUtils.getSIMMaxAlphaTagLength();
            isCheckingThreadRunning = true;
          }
    }
    
    /**
     * Sources with several editable name fields get the button-style name field; others get free
     * text entry.
     */
    public void changeNameEditAttribute(ContactsSource source) {
        if (ContactsUtils.isMultipleEditableNameSource(source)){
            enableExchangeNameEditor();
        }else{
            disableExchangeNameEditor();
        }
    }    

}
