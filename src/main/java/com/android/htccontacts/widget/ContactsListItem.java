/*
 * Shows one contact's phone number or e-mail address as a list row with a name, a type label line,
 * an optional data line, a photo and a checkbox. Code inflating the row calls the one-argument
 * constructor, while XML inflation reaches init through onFinishInflate. Either way, init must run
 * before bindForData, which needs the child views it finds. bindForData reads one cursor row and
 * takes the checkbox state from one of two caller-owned SparseBooleanArray maps keyed by the row's
 * id column. After binding, isPhoneOrMail tells the caller which map the row belongs to.
 */
package com.android.htccontacts.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.PhotoUtils;
import com.htc.R;

public class ContactsListItem extends LinearLayout {
    /** 0 for a phone number, 1 for an e-mail address, -1 before binding */
    private int mPhoneOrMail = -1;
    private boolean mIsSIM = false;

    public ContactsListItem(Context context) {
        super(context);
        LayoutInflater mInflater = LayoutInflater.from(context);
        // The layout is inflated with this row as its parent, so its child views are found by id
        // in init below.
        mInflater.inflate(R.layout.htc_list_item_image_ball_2text_2stamp_checkbox_flatten, this);

        init();
        // A ContactsListItem has an id that is the same as
        // ContactsListItem.class.hashCode().
        int hashCodeId = ContactsListItem.class.hashCode();
        // Every row built through this constructor gets the same id, so the id marks the row as
        // this type but does not single out one row.
        setId(hashCodeId);
    }

    public ContactsListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    /**
     * The two text lines and the data line are required by bindForData, which reads them without
     * null checks. The checkbox is made not clickable, so its state changes only through
     * setChecked.
     */
    private void init() {
        mName = (TextView) findViewById(R.id.txt_1x1);
        mType = (TextView) findViewById(R.id.txt_2x1);
        mEmailAddress = (TextView) findViewById(R.id.txt_2x2);
        mCheck = (CheckBox) findViewById(R.id.chk_1x1);
        mPhoto = (ImageView) findViewById(R.id.photo);
        if (mCheck != null) {
            mCheck.setClickable(false);
        }
    }

    /**
     * The cursor columns are read by position: 0 name, 3 account type, 4 id, 5 mimetype, 6 data, 7
     * type, 8 label. The cursor must already be moved to the row to show.
     */
    public final void bindForData(Cursor c, PhotoUtils photoUtility, SparseBooleanArray seSparseBoolean, SparseBooleanArray phoneNumberSparseBoolean) {
        String _data;

        String _name = c.getString(0);
        
        String _label = c.getString(8);
        
        // an empty name is shown as unknown
        if (_name != null && _name.length() == 0)
            _name = null;

        int _id;
        // A null id becomes -1, and a SparseBooleanArray lookup of -1 returns false unless the
        // caller has stored that key.
        if (c.isNull(4)) {
            _id = -1;
        } else {
            _id = c.getInt(4);
        }

        int _type;
        if (c.isNull(7)) {
            _type = -1;
        } else {
            _type = c.getInt(7);
        }

        if (_name != null) {
            mName.setText(_name);
        } else {
            mName.setText(getContext().getText(com.android.htccontacts.R.string.unknown).toString());
        }
        
        mPhoneOrMail = 0;
        String mimetype = c.getString(5);
        // Only the e-mail mimetype gives 1; any other mimetype, null included, is treated as a
        // phone number.
        if ("vnd.android.cursor.item/email_v2".equals(mimetype)) {
            mPhoneOrMail = 1;
        } else {
            mPhoneOrMail = 0;
        }
        
        _data = c.getString(6);
        
        mIsSIM = false;
        
        String accountType = c.getString(3); 

        // If the layout has the separate data view, the data goes there. Otherwise it is appended
        // to the type line further down.
        if (mEmailAddress != null) {
            mEmailAddress.setText(_data);
        }
        StringBuffer cSbuff = new StringBuffer();
        
        if (mPhoneOrMail == 1) {
            CharSequence email = ContactsUtils.getDisplayTypeLabel(getContext(), 
                    accountType, 
                    mimetype, 
                    _type, 
                    _label);
            
            // If we do not have a label, show basic one (Email)
            if (email == null) {
                email = getContext().getString(com.android.htccontacts.R.string.emailLabelsGroup);
            }
            
            if (email != null) {
                cSbuff.append(email);
            }

            cSbuff.append(":");
        } else if (mPhoneOrMail == 0) {
            // A phone row with no type column falls back to type 2 before the label is looked up.
            if (_type < 0) {
                _type = 2;
            }

            CharSequence phone = ContactsUtils.getDisplayTypeLabel(getContext(),accountType, mimetype, _type, _label);
            
            if (phone == null) {
                phone = getContext().getString(com.android.htccontacts.R.string.phoneNumber);
            }
            
            cSbuff.append(phone);

            cSbuff.append(":");
        }

        // With no separate data view the line becomes the label, a colon, a space and the data,
        // for example "Mobile: " followed by the number. If the data is null, it ends after the
        // space.
        if (mEmailAddress == null) {
            cSbuff.append(' ');
            if (_data != null)
                cSbuff.append(_data);
        }

        mType.setText(cSbuff.toString());

        boolean checked = false;
        // Phone rows read the phone-number map and e-mail rows read the other map, so the same id
        // can be checked in one map and not in the other.
        switch (mPhoneOrMail) {
            case 0:
                checked = phoneNumberSparseBoolean.get(_id);
                break;
            case 1:
                checked = seSparseBoolean.get(_id);
                break;
            default:
                checked = seSparseBoolean.get(_id);
        }
        mCheck.setChecked(checked);
    }
    
    private TextView mType;
    public TextView mName;
    private TextView mEmailAddress;
    public CheckBox mCheck;
    public ImageView mPhoto;
    private Bitmap mBitmap;
    public Drawable mDeviceDrawable;
    public Drawable mSIMDrawable;

    /**
     * The image is cleared before the bitmap is recycled, so the view never draws a recycled
     * bitmap. Then the SIM drawable is shown, or the default SIM icon if none is set.
     */
    @Deprecated
    private void loadSimIcon() {
        if (mPhoto != null) {
            mPhoto.setImageDrawable(null);
        }

        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mPhoto != null) {
            if (mSIMDrawable != null) {
                mPhoto.setImageDrawable(mSIMDrawable);
            } else {
                mPhoto.setImageResource(R.drawable.common_icon_default_sim);
            }
        }
    }

    @Deprecated
    private void loadPhoto(final Cursor c, final PhotoUtils photoUtility) {
    }
    
    public int isPhoneOrMail() {
        return mPhoneOrMail;
    }
    
    /**
     * bindForData resets this flag to false on each bind.
     */
    public boolean isSIMData() {
        return mIsSIM;
    }
}
