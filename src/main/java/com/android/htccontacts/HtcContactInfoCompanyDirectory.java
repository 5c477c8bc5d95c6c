/*
 * Turns one EASGalElement from a directory lookup into a contact-info object; the constructor
 * fills every field at once through buildAllInfo. Phone values that are null or equal to "N/A" in
 * any case are dropped. When DisplayName is empty, the name falls back to the mobile, then work,
 * then home number. Numbers that are kept become mNumberList entries in mobile, work, home order,
 * and getDefaultPhoneNumber prefers the mobile number.
 */
package com.android.htccontacts;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.htc.android.pim.eas.EASGalElement;

class HtcContactInfoCompanyDirectory  extends HtcContactInfoBase{
    
    private static final String TAG= "HtcContactInfoCompanyDirectory";
    public String mDisplayName;
    public String mWorkPhone;
    public String mHomePhone;
    public String mMobilePhone;
    public String mEmailAddress;
    public String mOffice;
    public String mTitle;
    public String mCompany;
    public String mAlias;
    public String mFirstName;
    public String mLastName;
    public String mNumber;
    
    /**
     * Phone texts treated as no number; isInvalid compares them ignoring case.
     */
    private final String[] invalidNumberText = new String[]{"N/A"};
    
    public EASGalElement mElement;
    public HtcContactInfoCompanyDirectory(EASGalElement obj,Context context) {
        super(context);
        this.mElement =obj;
        // All fields come from the element here, so later changes to mElement are not reflected.
        buildAllInfo();
    }
    

    void buildAllInfo() {
        mDisplayName = mElement.DisplayName;
        // For example, Phone "n/a" matches "N/A" ignoring case, so mWorkPhone stays null.
        if (!isInvalid(mElement.Phone)) {
            mWorkPhone = mElement.Phone;
        }
        mOffice=mElement.Office;
        mTitle=mElement.Title;
        mCompany=mElement.Company;
        mAlias=mElement.Alias;
        mFirstName=mElement.FirstName;
        mLastName=mElement.LastName;
        if (!isInvalid(mElement.HomePhone)) {
            mHomePhone = mElement.HomePhone;
        }
        if (!isInvalid(mElement.MobilePhone)) {
            mMobilePhone = mElement.MobilePhone;
        }
        mEmailAddress = mElement.EmailAddress;
        // mNumber mirrors the mobile number only, so it is null when the mobile number was
        // dropped.
        mNumber = mMobilePhone;
        fullName = mDisplayName;
        // Name fallback: with an empty DisplayName, no mobile and work "555", both names become
        // "555"; if all are missing, fullName keeps the empty DisplayName and sDisplayName stays
        // unset.
        if (!TextUtils.isEmpty(mDisplayName)) {
            sDisplayName = mDisplayName;
        } else if (!TextUtils.isEmpty(mNumber)){
            fullName = mMobilePhone;
            sDisplayName = fullName;
        } else if (!TextUtils.isEmpty(mWorkPhone)){
            fullName = mWorkPhone;
            sDisplayName = fullName;
        } else if (!TextUtils.isEmpty(mHomePhone)){
            fullName = mHomePhone;
            sDisplayName = fullName;
        } 

        mContactType = CONTACT_TYPE_COMPANY_DIRECTORY;

        // The order of these blocks fixes the list order, which decides the fallback in
        // getDefaultPhoneNumber.
        if (!TextUtils.isEmpty(mMobilePhone)) {
            HtcContactInfo.ContactInfoEntry numbers = new HtcContactInfo.ContactInfoEntry();
            numbers.mType = Phone.TYPE_MOBILE;
            numbers.mData = mNumber;
            mNumberList.add(numbers);
        }
        if (!TextUtils.isEmpty(mWorkPhone)) {
            HtcContactInfo.ContactInfoEntry numbers = new HtcContactInfo.ContactInfoEntry();
            numbers.mType = Phone.TYPE_WORK;
            numbers.mData = mWorkPhone;
            mNumberList.add(numbers);
        }
        if (!TextUtils.isEmpty(mHomePhone)) {
            HtcContactInfo.ContactInfoEntry numbers = new HtcContactInfo.ContactInfoEntry();
            numbers.mType = Phone.TYPE_HOME;
            numbers.mData = mHomePhone;
            mNumberList.add(numbers);
        }

    
    
        
    }
    /**
     * Null counts as invalid, so missing fields are skipped as well.
     */
    private boolean isInvalid(String testNumber) {
        if (testNumber != null) {
            boolean isInvalidNumber = false;
            for (String invalidNumber : invalidNumberText) {
                isInvalidNumber = invalidNumber .equalsIgnoreCase (testNumber);
                if (isInvalidNumber) {
                    break;
                }
            }
            return isInvalidNumber;
        } else {
            return true;
        }
    }

    void closeAllCursors() {

        
    }
    /**
     * Returns the mobile number if set, otherwise the first list entry (work, then home),
     * otherwise null.
     */
    public String getDefaultPhoneNumber() {
        if(mNumber!=null){
            return mNumber;
        } else
        if (mNumberList.size() != 0) {
            return mNumberList.get(0).mData;
        } else
            return null;
    }
    
    private String getVoiceMailNumber()
    {
        String voiceMailNumber=null;        
        TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        voiceMailNumber=telManager.getVoiceMailNumber();
        return voiceMailNumber;
    }


}
