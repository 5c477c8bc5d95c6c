/*
 * Represents a phone number with no matching contact. buildAllInfo must be called separately, and
 * mNumber must be non-null. It labels "-1" as unknown, "-2" as private and the voicemail number as
 * voicemail, otherwise it shows the number itself. It then adds one mobile entry, sets mNumberType
 * through PhoneUtils and posts CONTACT_INFO_COMPLETED at once.
 */
package com.android.htccontacts;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import com.htc.util.contacts.PhoneUtils;

class HtcContactInfoUnknown  extends HtcContactInfoBase{
    
    private static final String TAG= "HtcContactInfoUnknown";
    public String mNumber;
    public HtcContactInfoUnknown(String number,Context context) {
        super(context);
        this.mNumber =number;
        mContactType =CONTACT_TYPE_UNKNOWN;
    }
    void buildAllInfo() {
        if (mNumber.equals("-1"))
            fullName = mContext.getString(R.string.unknown);
        else if (mNumber.equals("-2"))
            fullName = mContext.getString(R.string.private_num);
        else if (mNumber.equals(getVoiceMailNumber()))
            fullName = mContext.getString(R.string.voicemail);
        else
            fullName = mNumber;
        sDisplayName = fullName;
       
        mContactType = CONTACT_TYPE_UNKNOWN;

        HtcContactInfo.ContactInfoEntry numbers = new HtcContactInfo.ContactInfoEntry();
        numbers.mType = Phone.TYPE_MOBILE;
        numbers.mData = mNumber;
        
        // Classifies the number against the voicemail number and the emergency numbers that
        // PhoneUtils reports.
        updateNumberType();

        mNumberList.add(numbers);
        
        // Zero delay, so registrants are told as soon as the handler runs.
        notifyChanges("CONTACT_INFO_COMPLETED",0);
        
    }

    void closeAllCursors() {

        
    }
    public String getDefaultPhoneNumber() {
        return mNumber;
    }
    
    private String getVoiceMailNumber()
    {
        String voiceMailNumber=null;        
        TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        voiceMailNumber=telManager.getVoiceMailNumber();
        return voiceMailNumber;
    }
    
    private void updateNumberType() {
        String[] emergencyNumbers = PhoneUtils.getEmergencyNumbers();
        String voiceMailNumber = getVoiceMailNumber();
        // Asks TelephonyManager for the voicemail number again rather than reusing the value from
        // buildAllInfo.
        mNumberType = PhoneUtils.getType(mNumber, voiceMailNumber,emergencyNumbers);
    }


}
