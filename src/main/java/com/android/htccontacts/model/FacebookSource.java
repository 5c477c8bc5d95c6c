/*
 * Describes a read-only contact source for one account type: which data kinds its contacts carry
 * and how each is shown and edited. inflate builds the kinds in a fixed order, mostly through the
 * inherited builders, then records the level reached. Phone and IM are built here; event and
 * website reuse the inherited kind but limit it to one entry.
 */
package com.android.htccontacts.model;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.inputmethod.EditorInfo;

import com.android.htccontacts.R;
import com.google.android.collect.Lists;

public class FacebookSource extends FallbackSource {

    public static final String ACCOUNT_TYPE = "com.htc.socialnetwork.facebook";
    public static final String ACCOUNT_NAME = "facebook";

    /**
     * The package name supplies resources for both the kinds and the summaries, and the source is
     * flagged read-only.
     */
    public FacebookSource(String packageName) {
        accountType = ACCOUNT_TYPE;
        resPackageName = packageName;
        summaryResPackageName = packageName;
        readOnly = true;
    }
    
    @Override
    protected void inflate(Context context, int inflateLevel) {      
        inflateStructuredName(context, inflateLevel);
        inflatePhone(context, inflateLevel);
        inflateEmail(context, inflateLevel);
        inflateStructuredPostal(context, inflateLevel);
        inflateIm(context, inflateLevel);
        inflatePhoto(context, inflateLevel);
        inflateWebsite(context, inflateLevel);
        inflateEvent(context, inflateLevel);

        // The level is recorded only after all eight kinds are built.
        setInflatedLevel(inflateLevel);
    }

	@Override
	protected DataKind inflateIm(Context context, int inflateLevel) {
		
		DataKind kind = getKindForMimetype(Im.CONTENT_ITEM_TYPE);
		
		// A kind already registered for this MIME type is reused, so a later call at a higher
		// level adds detail to it rather than creating a second IM kind.
		if (kind == null) {
			kind = addKind(new DataKind(Im.CONTENT_ITEM_TYPE,
				R.string.imLabelsGroup, android.R.drawable.sym_action_chat, 20, true));
			
			kind.actionHeader = new ImActionInflater();
			kind.actionBody = new SimpleInflater(Im.DATA);
			kind.isDefaultShowForNewContact = false;
		}
    	
    	// At level 3 or above, the defaults and field list are replaced with fresh objects on each
    	// call, so repeating inflation never duplicates edit fields. New entries default to the
    	// other type.
    	if (inflateLevel >= 3) {
    		kind.defaultValues = new ContentValues();
    		kind.defaultValues.put(Im.TYPE, Im.TYPE_OTHER);
    		
    		kind.fieldList = Lists.newArrayList();
    		kind.fieldList.add(new EditField(Im.DATA, R.string.imLabelsGroup,
    				EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
		}        
        
        return kind;

	}

	@Override
	protected DataKind inflatePhone(Context context, int inflateLevel) {
		DataKind kind = getKindForMimetype(Phone.CONTENT_ITEM_TYPE);
		
		if (kind == null) {
			kind = addKind(new DataKind(Phone.CONTENT_ITEM_TYPE,
				R.string.phoneLabelsGroup, android.R.drawable.sym_action_call, 10, true));
			
			kind.iconAltRes = R.drawable.sym_action_sms;
			kind.actionHeader = new PhoneActionInflater();
			kind.actionAltHeader = new PhoneActionAltInflater();
			kind.actionBody = new SimpleInflater(Phone.NUMBER);
			// The overall limit of two is set only on creation and matches the two types added
			// below, which allow one each.
			kind.typeOverallMax = 2;
		}
        
        if (inflateLevel >= 3) {
            kind.typeColumn = Phone.TYPE;
            kind.typeList = Lists.newArrayList();
            kind.typeList.add(buildPhoneType(Phone.TYPE_MOBILE).setSpecificMax(1));
            kind.typeList.add(buildPhoneType(Phone.TYPE_HOME).setSpecificMax(1));

            kind.fieldList = Lists.newArrayList();
            kind.fieldList.add(new EditField(Phone.NUMBER, R.string.phoneLabelsGroup, EditorInfo.TYPE_CLASS_PHONE));
        }
        
        return kind;
	}
	
	@Override
	protected DataKind inflateEvent(Context context, int inflateLevel) {
    	final DataKind kind = super.inflateEvent(context, inflateLevel);
        // The inherited event kind is kept but its overall limit drops to one.
        kind.typeOverallMax = 1;
        
        return kind;
	}
	
	@Override
	protected DataKind inflateStructuredPostal(Context context, int inflateLevel) {

    	final DataKind kind = super.inflateStructuredPostal(context, inflateLevel);
        return kind;
	}
	
	@Override
	protected DataKind inflateWebsite(Context context, int inflateLevel) {
    	final DataKind kind = super.inflateWebsite(context, inflateLevel);
        kind.typeOverallMax = 1;
        
        return kind;
	}
}
