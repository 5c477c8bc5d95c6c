/*
 * Describes a SIM card's contacts with only two kinds built directly, without a parent's kinds: a
 * display name and a phone number. inflate adds each kind only when it is not yet registered, so
 * repeated calls reuse the same kinds. At LEVEL_CONSTRAINTS it fills in their edit fields and a
 * default phone type, then records the level reached.
 */
package com.android.htccontacts.model;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.android.htccontacts.R;
import com.google.android.collect.Lists;

/**
 * Contacts on the SIM card: a record holds one name and two numbers, without types.
 */
public class SIMSource extends ContactsSource {

    public static final String ACCOUNT_TYPE = "com.anddroid.contacts.sim";

    public SIMSource(String packageName) {
        accountType = ACCOUNT_TYPE;
        resPackageName = packageName;
        summaryResPackageName = packageName;
        titleRes = R.string.contact_type_sim;
    }

    @Override
    protected void inflate(Context context, int inflateLevel) {
        // A kind that getKindForMimetype already finds was built by an earlier call; only the
        // constraint fields below are set on it again.
        DataKind name = getKindForMimetype(StructuredName.CONTENT_ITEM_TYPE);
        if (name == null) {
            name = addKind(new DataKind(StructuredName.CONTENT_ITEM_TYPE,
                    R.string.nameLabelsGroup, -1, -1, true));
            name.actionBody = new FallbackSource.SimpleInflater(StructuredName.DISPLAY_NAME);
            name.typeOverallMax = 1;
        }

        DataKind phone = getKindForMimetype(Phone.CONTENT_ITEM_TYPE);
        if (phone == null) {
            phone = addKind(new DataKind(Phone.CONTENT_ITEM_TYPE, R.string.phoneLabelsGroup,
                    android.R.drawable.sym_action_call, 10, true));
            phone.iconAltRes = R.drawable.sym_action_sms;
            phone.actionHeader = new FallbackSource.PhoneActionInflater();
            phone.actionAltHeader = new FallbackSource.PhoneActionAltInflater();
            phone.actionBody = new FallbackSource.SimpleInflater(Phone.NUMBER);
            // No typeList is set, so numbers are edited without a type; the defaultValues below
            // carry TYPE_MOBILE as the type column's value.
            phone.typeOverallMax = 2;
        }

        // The field lists are replaced on each call at this level rather than appended to, so
        // repeated inflation leaves one field per kind.
        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            name.fieldList = Lists.newArrayList();
            name.fieldList.add(new EditField(StructuredName.DISPLAY_NAME,
                    R.string.nameLabelsGroup, FallbackSource.FLAGS_PERSON_NAME));

            phone.defaultValues = new ContentValues();
            phone.defaultValues.put(Phone.TYPE, Phone.TYPE_MOBILE);
            phone.fieldList = Lists.newArrayList();
            phone.fieldList.add(new EditField(Phone.NUMBER, R.string.phoneLabelsGroup,
                    FallbackSource.FLAGS_PHONE));
        }

        // This call comes last, so the level is recorded only after both kinds carry what that
        // level needs.
        setInflatedLevel(inflateLevel);
    }
}
