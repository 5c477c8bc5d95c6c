/*
 * Describes how Exchange contacts are edited by starting from the fallback source's kinds and
 * narrowing them. Each inflate method first builds the parent's kind, then, at LEVEL_CONSTRAINTS
 * or above, replaces its type list or field list, and sets counts. The constructor fixes the
 * account type and the resource package that titles and labels resolve against.
 * getDispalyAccountName hands the account name back unchanged.
 */
package com.android.htccontacts.model;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.android.htccontacts.R;
import com.google.android.collect.Lists;

/**
 * Exchange accounts: the plain kinds within the slots an Exchange contact has, such as two home
 * and two work numbers, three untyped email and IM addresses, and one address of each kind.
 */
public class HtcExchangeSource extends FallbackSource {

    public static final String ACCOUNT_TYPE = "com.htc.android.mail.eas";

    /** Whether the account's contacts sync with a server. */
    public boolean canSync = true;

    /**
     * The resource package and the summary resource package are both the given package, which is
     * the one titleRes resolves against.
     */
    public HtcExchangeSource(String packageName) {
        accountType = ACCOUNT_TYPE;
        resPackageName = packageName;
        summaryResPackageName = packageName;
        titleRes = R.string.contact_type_exchange;
    }

    /**
     * The name an account is shown with.
     */
    public CharSequence getDispalyAccountName(Context context, String accountName) {
        return accountName;
    }

    @Override
    protected DataKind inflatePhone(Context context, int inflateLevel) {
        final DataKind kind = super.inflatePhone(context, inflateLevel);
        // Below LEVEL_CONSTRAINTS the parent's kind is returned as built. At or above it, the type
        // list is rebuilt from scratch, so exactly these eleven phone types are offered, each with
        // its own cap.
        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            kind.typeList = Lists.newArrayList();
            kind.typeList.add(buildPhoneType(Phone.TYPE_MOBILE).setSpecificMax(1));
            kind.typeList.add(buildPhoneType(Phone.TYPE_HOME).setSpecificMax(2));
            kind.typeList.add(buildPhoneType(Phone.TYPE_WORK).setSpecificMax(2));
            kind.typeList.add(buildPhoneType(Phone.TYPE_FAX_WORK).setSpecificMax(1));
            kind.typeList.add(buildPhoneType(Phone.TYPE_FAX_HOME).setSpecificMax(1));
            kind.typeList.add(buildPhoneType(Phone.TYPE_PAGER).setSpecificMax(1));
            kind.typeList.add(buildPhoneType(Phone.TYPE_CAR).setSpecificMax(1));
            kind.typeList.add(buildPhoneType(Phone.TYPE_COMPANY_MAIN).setSpecificMax(1));
            kind.typeList.add(buildPhoneType(Phone.TYPE_MMS).setSpecificMax(1));
            kind.typeList.add(buildPhoneType(Phone.TYPE_RADIO).setSpecificMax(1));
            kind.typeList.add(buildPhoneType(Phone.TYPE_ASSISTANT).setSpecificMax(1));
        }
        return kind;
    }

    @Override
    protected DataKind inflateEmail(Context context, int inflateLevel) {
        final DataKind kind = super.inflateEmail(context, inflateLevel);
        // The cap of three is set at every inflate level, unlike the field changes below, so a
        // kind inflated only for a summary still carries it.
        kind.typeOverallMax = 3;
        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            // With the type column and type list set to null, an address has no type, and the
            // single field edits Email.DATA, the address itself.
            kind.typeColumn = null;
            kind.typeList = null;
            kind.fieldList = Lists.newArrayList();
            kind.fieldList.add(new EditField(Email.DATA, R.string.emailLabelsGroup, FLAGS_EMAIL));
        }
        return kind;
    }

    @Override
    protected DataKind inflateIm(Context context, int inflateLevel) {
        final DataKind kind = super.inflateIm(context, inflateLevel);
        // IM is built the same way as email: three untyped entries, with FLAGS_EMAIL reused as the
        // input flags of its one field.
        kind.typeOverallMax = 3;
        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            kind.typeColumn = null;
            kind.typeList = null;
            kind.fieldList = Lists.newArrayList();
            kind.fieldList.add(new EditField(Im.DATA, R.string.imLabelsGroup, FLAGS_EMAIL));
        }
        return kind;
    }

    @Override
    protected DataKind inflateStructuredPostal(Context context, int inflateLevel) {
        final DataKind kind = super.inflateStructuredPostal(context, inflateLevel);
        // Only the work, home and other postal types are offered, one of each; the parent's other
        // settings for the kind are kept.
        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            kind.typeList = Lists.newArrayList();
            kind.typeList.add(buildPostalType(StructuredPostal.TYPE_WORK).setSpecificMax(1));
            kind.typeList.add(buildPostalType(StructuredPostal.TYPE_HOME).setSpecificMax(1));
            kind.typeList.add(buildPostalType(StructuredPostal.TYPE_OTHER).setSpecificMax(1));
        }
        return kind;
    }

    @Override
    protected DataKind inflateOrganization(Context context, int inflateLevel) {
        final DataKind kind = super.inflateOrganization(context, inflateLevel);
        // Organization, and website below, are limited to one entry at every level; their types
        // and fields stay as the parent builds them.
        kind.typeOverallMax = 1;
        return kind;
    }

    @Override
    protected DataKind inflateWebsite(Context context, int inflateLevel) {
        final DataKind kind = super.inflateWebsite(context, inflateLevel);
        kind.typeOverallMax = 1;
        return kind;
    }

    @Override
    protected DataKind inflateEvent(Context context, int inflateLevel) {
        final DataKind kind = super.inflateEvent(context, inflateLevel);
        // Only birthday and anniversary are offered, and each can appear once.
        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            kind.typeList = Lists.newArrayList();
            kind.typeList.add(buildEventType(Event.TYPE_BIRTHDAY).setSpecificMax(1));
            kind.typeList.add(buildEventType(Event.TYPE_ANNIVERSARY).setSpecificMax(1));
        }
        return kind;
    }
}
