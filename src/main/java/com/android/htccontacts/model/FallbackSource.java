/*
 * Describes the contact data kinds a source offers, from name and phone to events and groups, as
 * DataKind entries with their types, fields and display text. inflate calls one method per kind in
 * a fixed order. Each method first looks the kind up by mimetype and creates it with its title,
 * icon and action inflaters only if absent. At LEVEL_CONSTRAINTS or above it also sets the type
 * column, type list, default values and edit fields that EntityModifier enforces. Because lookup
 * comes before creation, a later call at a higher level extends the same kinds instead of adding
 * copies. The nested inflaters turn a row's ContentValues into the header and body text shown for
 * it, choosing a label resource by the row's type.
 */
package com.android.htccontacts.model;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.BaseTypes;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.InputType;
import android.text.TextUtils;

import com.android.htccontacts.R;
import com.google.android.collect.Lists;

/**
 * The kinds of a plain account, which every account type without a source of its own gets, and
 * the base of the sources that keep or narrow them.
 */
public class FallbackSource extends ContactsSource {
    /** Event rows the vendor provider keeps beside each event, with its date split up. */
    static final String MIMETYPE_HTC_EVENT = "vnd.android.cursor.item/htc_event_v2";

    /**
     * Keyboard hints for the edit fields below; each ORs one TYPE_CLASS value with variation and
     * flag bits, which InputType keeps in separate bit ranges so the combination loses none of
     * them.
     */
    protected static final int FLAGS_PHONE = InputType.TYPE_CLASS_PHONE;
    protected static final int FLAGS_EMAIL = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    protected static final int FLAGS_PERSON_NAME = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
    protected static final int FLAGS_PHONETIC = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PHONETIC;
    protected static final int FLAGS_GENERIC_NAME = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
    protected static final int FLAGS_NOTE = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    protected static final int FLAGS_WEBSITE = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_URI;
    protected static final int FLAGS_POSTAL = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
    /**
     * A date-only datetime input, used for the event START_DATE field.
     */
    protected static final int FLAGS_EVENT = InputType.TYPE_CLASS_DATETIME
            | InputType.TYPE_DATETIME_VARIATION_DATE;

    /**
     * With a null account type this source names no account type of its own.
     */
    public FallbackSource() {
        this.accountType = null;
    }

    /**
     * The order of the calls is the order in which kinds are added. The inflated level is recorded
     * only after every kind below has been created or extended, so it is never set while a kind
     * still lacks the parts of that level.
     */
    @Override
    protected void inflate(Context context, int inflateLevel) {
        inflateStructuredName(context, inflateLevel);
        inflatePhoto(context, inflateLevel);
        inflatePhone(context, inflateLevel);
        inflateEmail(context, inflateLevel);
        inflateIm(context, inflateLevel);
        inflateStructuredPostal(context, inflateLevel);
        inflateOrganization(context, inflateLevel);
        inflateNote(context, inflateLevel);
        inflateNickname(context, inflateLevel);
        inflateWebsite(context, inflateLevel);
        inflateSipAddress(context, inflateLevel);
        inflateEvent(context, inflateLevel);
        inflateHtcEvent(context, inflateLevel);
        inflateGroupMembership(context, inflateLevel);

        setInflatedLevel(inflateLevel);
    }

    /**
     * Pairs a phone type with the platform's label; only TYPE_CUSTOM gets a custom column,
     * Phone.LABEL. That column makes EntityModifier rank the type last for new rows and lets
     * parseExtra store a free-text label in it.
     */
    protected EditType buildPhoneType(int type) {
        final EditType editType = new EditType(type, Phone.getTypeLabelResource(type));
        if (type == Phone.TYPE_CUSTOM) {
            editType.setCustomColumn(Phone.LABEL);
        }
        return editType;
    }

    /**
     * Same as buildPhoneType for email types, with Email.LABEL holding the custom label.
     */
    protected EditType buildEmailType(int type) {
        final EditType editType = new EditType(type, Email.getTypeLabelResource(type));
        if (type == Email.TYPE_CUSTOM) {
            editType.setCustomColumn(Email.LABEL);
        }
        return editType;
    }

    /**
     * Same pattern for postal types, with StructuredPostal.LABEL as the custom column.
     */
    protected EditType buildPostalType(int type) {
        final EditType editType = new EditType(type, StructuredPostal.getTypeLabelResource(type));
        if (type == StructuredPostal.TYPE_CUSTOM) {
            editType.setCustomColumn(StructuredPostal.LABEL);
        }
        return editType;
    }

    /**
     * IM rows are typed by protocol, so the value here is a protocol, and a custom protocol's name
     * goes in Im.CUSTOM_PROTOCOL.
     */
    protected EditType buildImType(int protocol) {
        final EditType editType = new EditType(protocol, Im.getProtocolLabelResource(protocol));
        if (protocol == Im.PROTOCOL_CUSTOM) {
            editType.setCustomColumn(Im.CUSTOM_PROTOCOL);
        }
        return editType;
    }

    /**
     * Birthday and anniversary take this app's own labels. Custom takes the platform label and
     * keeps its text in Event.LABEL. Any other value, Event.TYPE_OTHER included, falls to the
     * default and gets other_event.
     */
    protected EditType buildEventType(int type) {
        switch (type) {
            case Event.TYPE_BIRTHDAY:
                return new EditType(type, R.string.birthday);
            case Event.TYPE_ANNIVERSARY:
                return new EditType(type, R.string.anniversary);
            case Event.TYPE_CUSTOM:
                return new EditType(type, Event.getTypeResource(type)).setCustomColumn(Event.LABEL);
            default:
                return new EditType(type, R.string.other_event);
        }
    }

    /**
     * Every inflater below follows this shape. The kind and its display parts are made only when
     * getKindForMimetype finds none. The constraint block runs on each call at LEVEL_CONSTRAINTS
     * or above and replaces the field list with a fresh one.
     */
    protected DataKind inflateStructuredName(Context context, int inflateLevel) {
        DataKind kind = getKindForMimetype(StructuredName.CONTENT_ITEM_TYPE);
        if (kind == null) {
            kind = addKind(new DataKind(StructuredName.CONTENT_ITEM_TYPE,
                    R.string.nameLabelsGroup, -1, -1, true));
            kind.actionBody = new SimpleInflater(StructuredName.DISPLAY_NAME);
            // One name row per contact: once a visible row exists, EntityModifier.canInsert
            // refuses another, so parseExtras writes the name into the existing row through
            // getPrimaryEntry rather than adding one.
            kind.typeOverallMax = 1;
        }

        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            // trimEmpty marks a name row deleted only when all eight of these columns are empty;
            // parseExtras fills DISPLAY_NAME and PHONETIC_GIVEN_NAME from the insert intent.
            kind.fieldList = Lists.newArrayList();
            kind.fieldList.add(new EditField(StructuredName.DISPLAY_NAME, R.string.htc_dispalyName,
                    FLAGS_PERSON_NAME));
            kind.fieldList.add(new EditField(StructuredName.PREFIX, R.string.name_prefix,
                    FLAGS_PERSON_NAME));
            kind.fieldList.add(new EditField(StructuredName.GIVEN_NAME, R.string.name_given,
                    FLAGS_PERSON_NAME));
            kind.fieldList.add(new EditField(StructuredName.MIDDLE_NAME, R.string.name_middle,
                    FLAGS_PERSON_NAME));
            kind.fieldList.add(new EditField(StructuredName.FAMILY_NAME, R.string.name_family,
                    FLAGS_PERSON_NAME));
            kind.fieldList.add(new EditField(StructuredName.SUFFIX, R.string.name_suffix,
                    FLAGS_PERSON_NAME));
            kind.fieldList.add(new EditField(StructuredName.PHONETIC_GIVEN_NAME,
                    R.string.name_phonetic_given, FLAGS_PHONETIC));
            kind.fieldList.add(new EditField(StructuredName.PHONETIC_FAMILY_NAME,
                    R.string.name_phonetic_family, FLAGS_PHONETIC));
        }
        return kind;
    }

    protected DataKind inflatePhoto(Context context, int inflateLevel) {
        DataKind kind = getKindForMimetype(Photo.CONTENT_ITEM_TYPE);
        if (kind == null) {
            kind = addKind(new DataKind(Photo.CONTENT_ITEM_TYPE, -1, -1, -1, true));
            // One photo per contact, enforced by canInsert against this overall limit.
            kind.typeOverallMax = 1;
        }

        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            kind.fieldList = Lists.newArrayList();
            kind.fieldList.add(new EditField(Photo.PHOTO, -1, -1));
        }
        return kind;
    }

    protected DataKind inflatePhone(Context context, int inflateLevel) {
        DataKind kind = getKindForMimetype(Phone.CONTENT_ITEM_TYPE);
        if (kind == null) {
            kind = addKind(new DataKind(Phone.CONTENT_ITEM_TYPE, R.string.phoneLabelsGroup,
                    android.R.drawable.sym_action_call, 10, true));
            // The alternate icon and header give each number a second action beside the call,
            // labelled by PhoneActionAltInflater from the same type.
            kind.iconAltRes = R.drawable.sym_action_sms;
            kind.actionHeader = new PhoneActionInflater();
            kind.actionAltHeader = new PhoneActionAltInflater();
            kind.actionBody = new SimpleInflater(Phone.NUMBER);
        }

        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            // Order matters here. With every type open, getBestValidType takes the least used
            // type, ties going to the earliest, and passes over TYPE_CUSTOM while any other type
            // is left. With no numbers, the first new row is mobile. After one mobile, home wins
            // because its count of 0 is below mobile's 1, and work, also at 0, does not beat it.
            kind.typeColumn = Phone.TYPE;
            kind.typeList = Lists.newArrayList();
            kind.typeList.add(buildPhoneType(Phone.TYPE_MOBILE));
            kind.typeList.add(buildPhoneType(Phone.TYPE_HOME));
            kind.typeList.add(buildPhoneType(Phone.TYPE_WORK));
            kind.typeList.add(buildPhoneType(Phone.TYPE_FAX_WORK));
            kind.typeList.add(buildPhoneType(Phone.TYPE_FAX_HOME));
            kind.typeList.add(buildPhoneType(Phone.TYPE_PAGER));
            kind.typeList.add(buildPhoneType(Phone.TYPE_OTHER));
            kind.typeList.add(buildPhoneType(Phone.TYPE_CUSTOM));
            kind.typeList.add(buildPhoneType(Phone.TYPE_CALLBACK));
            kind.typeList.add(buildPhoneType(Phone.TYPE_CAR));
            kind.typeList.add(buildPhoneType(Phone.TYPE_COMPANY_MAIN));
            kind.typeList.add(buildPhoneType(Phone.TYPE_ISDN));
            kind.typeList.add(buildPhoneType(Phone.TYPE_MAIN));
            kind.typeList.add(buildPhoneType(Phone.TYPE_OTHER_FAX));
            kind.typeList.add(buildPhoneType(Phone.TYPE_RADIO));
            kind.typeList.add(buildPhoneType(Phone.TYPE_TELEX));
            kind.typeList.add(buildPhoneType(Phone.TYPE_TTY_TDD));
            kind.typeList.add(buildPhoneType(Phone.TYPE_WORK_MOBILE));
            kind.typeList.add(buildPhoneType(Phone.TYPE_WORK_PAGER));
            kind.typeList.add(buildPhoneType(Phone.TYPE_ASSISTANT));
            kind.typeList.add(buildPhoneType(Phone.TYPE_MMS));

            kind.fieldList = Lists.newArrayList();
            // The single number field decides emptiness: trimEmpty marks a phone row with no
            // NUMBER text deleted.
            kind.fieldList.add(new EditField(Phone.NUMBER, R.string.phoneLabelsGroup, FLAGS_PHONE));
        }
        return kind;
    }

    protected DataKind inflateEmail(Context context, int inflateLevel) {
        DataKind kind = getKindForMimetype(Email.CONTENT_ITEM_TYPE);
        if (kind == null) {
            kind = addKind(new DataKind(Email.CONTENT_ITEM_TYPE, R.string.emailLabelsGroup,
                    android.R.drawable.sym_action_email, 15, true));
            kind.actionHeader = new EmailActionInflater();
            kind.actionBody = new SimpleInflater(Email.DATA);
        }

        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            // By the same least-used rule, a contact's first new email is typed home and the
            // second work.
            kind.typeColumn = Email.TYPE;
            kind.typeList = Lists.newArrayList();
            kind.typeList.add(buildEmailType(Email.TYPE_HOME));
            kind.typeList.add(buildEmailType(Email.TYPE_WORK));
            kind.typeList.add(buildEmailType(Email.TYPE_OTHER));
            kind.typeList.add(buildEmailType(Email.TYPE_MOBILE));
            kind.typeList.add(buildEmailType(Email.TYPE_CUSTOM));

            kind.fieldList = Lists.newArrayList();
            kind.fieldList.add(new EditField(Email.DATA, R.string.emailLabelsGroup, FLAGS_EMAIL));
        }
        return kind;
    }

    protected DataKind inflateIm(Context context, int inflateLevel) {
        DataKind kind = getKindForMimetype(Im.CONTENT_ITEM_TYPE);
        if (kind == null) {
            kind = addKind(new DataKind(Im.CONTENT_ITEM_TYPE, R.string.imLabelsGroup,
                    android.R.drawable.sym_action_chat, 20, true));
            kind.actionHeader = new ImActionInflater();
            kind.actionBody = new SimpleInflater(Im.DATA);
            kind.isDefaultShowForNewContact = false;
        }

        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            // The protocol is the type offered; the row's own type column stays "other".
            kind.defaultValues = new ContentValues();
            kind.defaultValues.put(Im.TYPE, Im.TYPE_OTHER);

            // The protocol column stands in as the type column, so type counts, valid types and
            // the IM_PROTOCOL extra in parseExtra all work on protocols; a first new IM row gets
            // AIM.
            kind.typeColumn = Im.PROTOCOL;
            kind.typeList = Lists.newArrayList();
            kind.typeList.add(buildImType(Im.PROTOCOL_AIM));
            kind.typeList.add(buildImType(Im.PROTOCOL_MSN));
            kind.typeList.add(buildImType(Im.PROTOCOL_YAHOO));
            kind.typeList.add(buildImType(Im.PROTOCOL_SKYPE));
            kind.typeList.add(buildImType(Im.PROTOCOL_QQ));
            kind.typeList.add(buildImType(Im.PROTOCOL_GOOGLE_TALK));
            kind.typeList.add(buildImType(Im.PROTOCOL_ICQ));
            kind.typeList.add(buildImType(Im.PROTOCOL_JABBER));
            kind.typeList.add(buildImType(Im.PROTOCOL_CUSTOM));

            kind.fieldList = Lists.newArrayList();
            // The handle field uses the email keyboard flags.
            kind.fieldList.add(new EditField(Im.DATA, R.string.imLabelsGroup, FLAGS_EMAIL));
        }
        return kind;
    }

    protected DataKind inflateStructuredPostal(Context context, int inflateLevel) {
        DataKind kind = getKindForMimetype(StructuredPostal.CONTENT_ITEM_TYPE);
        if (kind == null) {
            kind = addKind(new DataKind(StructuredPostal.CONTENT_ITEM_TYPE,
                    R.string.postalLabelsGroup, R.drawable.sym_action_map, 25, true));
            kind.actionHeader = new PostalActionInflater();
            // The body shows the formatted address, while the editor works on the separate parts
            // listed below.
            kind.actionBody = new SimpleInflater(StructuredPostal.FORMATTED_ADDRESS);
        }

        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            kind.typeColumn = StructuredPostal.TYPE;
            kind.typeList = Lists.newArrayList();
            kind.typeList.add(buildPostalType(StructuredPostal.TYPE_HOME));
            kind.typeList.add(buildPostalType(StructuredPostal.TYPE_WORK));
            kind.typeList.add(buildPostalType(StructuredPostal.TYPE_OTHER));
            kind.typeList.add(buildPostalType(StructuredPostal.TYPE_CUSTOM));

            kind.fieldList = Lists.newArrayList();
            // STREET is also the column parseExtra fills from the POSTAL extra; the row stays
            // non-empty for trimEmpty if any of the seven parts holds text.
            kind.fieldList.add(new EditField(StructuredPostal.STREET, R.string.postal_street,
                    FLAGS_POSTAL));
            kind.fieldList.add(new EditField(StructuredPostal.POBOX, R.string.postal_pobox,
                    FLAGS_POSTAL));
            kind.fieldList.add(new EditField(StructuredPostal.NEIGHBORHOOD,
                    R.string.postal_neighborhood, FLAGS_POSTAL));
            kind.fieldList.add(new EditField(StructuredPostal.CITY, R.string.postal_city,
                    FLAGS_POSTAL));
            kind.fieldList.add(new EditField(StructuredPostal.REGION, R.string.postal_region,
                    FLAGS_POSTAL));
            kind.fieldList.add(new EditField(StructuredPostal.POSTCODE, R.string.postal_postcode,
                    FLAGS_POSTAL));
            kind.fieldList.add(new EditField(StructuredPostal.COUNTRY, R.string.postal_country,
                    FLAGS_POSTAL));
        }
        return kind;
    }

    protected DataKind inflateOrganization(Context context, int inflateLevel) {
        DataKind kind = getKindForMimetype(Organization.CONTENT_ITEM_TYPE);
        if (kind == null) {
            kind = addKind(new DataKind(Organization.CONTENT_ITEM_TYPE,
                    R.string.organizationLabelsGroup, R.drawable.sym_action_organization, 30, true));
            // Header and body show company and title, the two columns parseExtras fills from the
            // company and job-title extras.
            kind.actionHeader = new SimpleInflater(Organization.COMPANY);
            kind.actionBody = new SimpleInflater(Organization.TITLE);
            kind.isDefaultShowForNewContact = false;
        }

        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            // With no type list, insertChild sets no type from getBestValidType, so this default
            // types every new organization row as work.
            kind.defaultValues = new ContentValues();
            kind.defaultValues.put(Organization.TYPE, Organization.TYPE_WORK);

            kind.fieldList = Lists.newArrayList();
            kind.fieldList.add(new EditField(Organization.COMPANY, R.string.label_company,
                    FLAGS_GENERIC_NAME));
            kind.fieldList.add(new EditField(Organization.TITLE, R.string.label_title,
                    FLAGS_GENERIC_NAME));
        }
        return kind;
    }

    protected DataKind inflateNote(Context context, int inflateLevel) {
        DataKind kind = getKindForMimetype(Note.CONTENT_ITEM_TYPE);
        if (kind == null) {
            kind = addKind(new DataKind(Note.CONTENT_ITEM_TYPE, R.string.label_notes,
                    R.drawable.sym_note, 110, true));
            kind.actionHeader = new SimpleInflater(R.string.label_notes);
            kind.actionBody = new SimpleInflater(Note.NOTE);
            // A single note: once one is visible, canInsert is false and parseExtra skips the
            // NOTES extra.
            kind.typeOverallMax = 1;
            kind.isDefaultShowForNewContact = false;
        }

        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            kind.fieldList = Lists.newArrayList();
            kind.fieldList.add(new EditField(Note.NOTE, R.string.label_notes, FLAGS_NOTE));
        }
        return kind;
    }

    protected DataKind inflateNickname(Context context, int inflateLevel) {
        DataKind kind = getKindForMimetype(Nickname.CONTENT_ITEM_TYPE);
        if (kind == null) {
            kind = addKind(new DataKind(Nickname.CONTENT_ITEM_TYPE,
                    R.string.nicknameLabelsGroup, -1, 115, true));
            kind.actionHeader = new SimpleInflater(R.string.nicknameLabelsGroup);
            kind.actionBody = new SimpleInflater(Nickname.NAME);
            kind.typeOverallMax = 1;
            kind.isDefaultShowForNewContact = false;
        }

        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            kind.defaultValues = new ContentValues();
            // Nickname has no type list either, so each new row keeps the default type set here.
            kind.defaultValues.put(Nickname.TYPE, Nickname.TYPE_DEFAULT);

            kind.fieldList = Lists.newArrayList();
            kind.fieldList.add(new EditField(Nickname.NAME, R.string.nicknameLabelsGroup,
                    FLAGS_PERSON_NAME));
        }
        return kind;
    }

    protected DataKind inflateWebsite(Context context, int inflateLevel) {
        DataKind kind = getKindForMimetype(Website.CONTENT_ITEM_TYPE);
        if (kind == null) {
            kind = addKind(new DataKind(Website.CONTENT_ITEM_TYPE,
                    R.string.websiteLabelsGroup, -1, 120, true));
            kind.actionHeader = new SimpleInflater(R.string.websiteLabelsGroup);
            kind.actionBody = new SimpleInflater(Website.URL);
            kind.isDefaultShowForNewContact = false;
        }

        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            kind.defaultValues = new ContentValues();
            // This default types every new website row as other, since no type list is offered.
            kind.defaultValues.put(Website.TYPE, Website.TYPE_OTHER);

            kind.fieldList = Lists.newArrayList();
            kind.fieldList.add(new EditField(Website.URL, R.string.websiteLabelsGroup,
                    FLAGS_WEBSITE));
        }
        return kind;
    }

    /**
     * Shown on the detail screens; the editor offers no field for it.
     */
    protected DataKind inflateSipAddress(Context context, int inflateLevel) {
        // No constraint block runs here, so this kind gets no types, fields or default values. If
        // its field list stays null, EntityModifier.isEmpty never reports one of its rows as
        // empty.
        DataKind kind = getKindForMimetype(SipAddress.CONTENT_ITEM_TYPE);
        if (kind == null) {
            kind = addKind(new DataKind(SipAddress.CONTENT_ITEM_TYPE,
                    R.string.label_sip_address, -1, 125, false));
            kind.actionBody = new SimpleInflater(SipAddress.SIP_ADDRESS);
            kind.isDefaultShowForNewContact = false;
        }
        return kind;
    }

    protected DataKind inflateEvent(Context context, int inflateLevel) {
        DataKind kind = getKindForMimetype(Event.CONTENT_ITEM_TYPE);
        if (kind == null) {
            kind = addKind(new DataKind(Event.CONTENT_ITEM_TYPE, R.string.events, -1, 150, true));
            kind.actionHeader = new EventActionInflater();
            kind.actionBody = new SimpleInflater(Event.START_DATE);
        }

        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            kind.typeColumn = Event.TYPE;
            kind.typeList = Lists.newArrayList();
            // At most one birthday, and with no events the first new one is typed birthday. Once a
            // visible birthday row exists, getValidTypes drops the type for new rows but still
            // offers it to that row through forceInclude. A second new event is then typed
            // anniversary, the least used type left ahead of custom.
            kind.typeList.add(buildEventType(Event.TYPE_BIRTHDAY).setSpecificMax(1));
            kind.typeList.add(buildEventType(Event.TYPE_ANNIVERSARY));
            kind.typeList.add(buildEventType(Event.TYPE_OTHER));
            kind.typeList.add(buildEventType(Event.TYPE_CUSTOM));

            kind.fieldList = Lists.newArrayList();
            // The date is edited as START_DATE text, the same column the body shows.
            kind.fieldList.add(new EditField(Event.START_DATE, R.string.events, FLAGS_EVENT));
        }
        return kind;
    }

    /**
     * The vendor's copy of each event with its date split into parts; read only, it follows the
     * event it points to.
     */
    protected DataKind inflateHtcEvent(Context context, int inflateLevel) {
        DataKind kind = getKindForMimetype(MIMETYPE_HTC_EVENT);
        if (kind == null) {
            // Created with no body and no constraint block; its header reads Event.TYPE and
            // Event.LABEL from the row just as an event's does.
            kind = addKind(new DataKind(MIMETYPE_HTC_EVENT, R.string.events, -1, 155, false));
            kind.actionHeader = new EventActionInflater();
            kind.isDefaultShowForNewContact = false;
        }
        return kind;
    }

    protected DataKind inflateGroupMembership(Context context, int inflateLevel) {
        DataKind kind = getKindForMimetype(GroupMembership.CONTENT_ITEM_TYPE);
        if (kind == null) {
            kind = addKind(new DataKind(GroupMembership.CONTENT_ITEM_TYPE, R.string.label_groups,
                    -1, 999, true));
            // The body shows the group's row id as text, for example "5", not a group name.
            kind.actionBody = new SimpleInflater(GroupMembership.GROUP_ROW_ID);
        }

        if (inflateLevel >= LEVEL_CONSTRAINTS) {
            kind.fieldList = Lists.newArrayList();
            // GROUP_ROW_ID is the only field, so trimEmpty deletes a membership row that has no
            // group id.
            kind.fieldList.add(new EditField(GroupMembership.GROUP_ROW_ID, R.string.label_groups, -1));
        }
        return kind;
    }

    /**
     * The text of one column, or a fixed label.
     */
    public static class SimpleInflater implements StringInflater {
        /**
         * Exactly one of the two is set. A null column name means the fixed label resource is
         * used, and the -1 resource of the column form is never read.
         */
        private final int mStringRes;
        private final String mColumnName;

        public SimpleInflater(int stringRes) {
            mStringRes = stringRes;
            mColumnName = null;
        }

        public SimpleInflater(String columnName) {
            mStringRes = -1;
            mColumnName = columnName;
        }

        /**
         * A missing or null column gives null rather than the word "null"; any other value becomes
         * its toString, so a long GROUP_ROW_ID of 5 shows as "5".
         */
        public CharSequence inflateUsing(Context context, ContentValues values) {
            if (mColumnName == null) {
                return context.getText(mStringRes);
            }
            final Object value = values.get(mColumnName);
            return value == null ? null : value.toString();
        }
    }

    /**
     * A label chosen by the row's type; a custom type shows the row's own label.
     */
    protected static abstract class CommonInflater implements StringInflater {
        /** The label of a type; null stands for a row without a known type. */
        protected abstract int getTypeLabelResource(Integer type);

        /**
         * Phone's column names serve as defaults. The platform maps TYPE and LABEL of the email
         * and postal kinds to the same data columns, so those inflaters read their rows without
         * overriding these.
         */
        protected String getTypeColumn() {
            return Phone.TYPE;
        }

        protected String getLabelColumn() {
            return Phone.LABEL;
        }

        /**
         * BaseTypes.TYPE_CUSTOM is the custom value the kinds' type columns share, so one check
         * serves each subclass; a null type is never custom.
         */
        protected boolean isCustom(Integer type) {
            return type != null && type == BaseTypes.TYPE_CUSTOM;
        }

        /**
         * A custom type with a label formats that label into the type's resource, so a phone typed
         * custom and labelled "Boat" yields call_custom filled with "Boat". A custom type with no
         * label takes the resource for a null type, call_other for a phone. Every other type, null
         * included, gets its resource text as is.
         */
        public CharSequence inflateUsing(Context context, ContentValues values) {
            final Integer type = values.getAsInteger(getTypeColumn());
            final String label = values.getAsString(getLabelColumn());
            if (isCustom(type)) {
                return TextUtils.isEmpty(label) ? context.getText(getTypeLabelResource(null))
                        : context.getString(getTypeLabelResource(type), label);
            }
            return context.getText(getTypeLabelResource(type));
        }
    }

    /** "Call" plus the number's type. */
    public static class PhoneActionInflater extends CommonInflater {
        @Override
        protected int getTypeLabelResource(Integer type) {
            // Null and unlisted types both map to call_other, which is also the text of a custom
            // number with no label.
            if (type == null) return R.string.call_other;
            switch (type) {
                case Phone.TYPE_HOME: return R.string.call_home;
                case Phone.TYPE_MOBILE: return R.string.call_mobile;
                case Phone.TYPE_WORK: return R.string.call_work;
                case Phone.TYPE_FAX_WORK: return R.string.call_fax_work;
                case Phone.TYPE_FAX_HOME: return R.string.call_fax_home;
                case Phone.TYPE_PAGER: return R.string.call_pager;
                case Phone.TYPE_CUSTOM: return R.string.call_custom;
                case Phone.TYPE_CALLBACK: return R.string.call_callback;
                case Phone.TYPE_CAR: return R.string.call_car;
                case Phone.TYPE_COMPANY_MAIN: return R.string.call_company_main;
                case Phone.TYPE_ISDN: return R.string.call_isdn;
                case Phone.TYPE_MAIN: return R.string.call_main;
                case Phone.TYPE_OTHER_FAX: return R.string.call_other_fax;
                case Phone.TYPE_RADIO: return R.string.call_radio;
                case Phone.TYPE_TELEX: return R.string.call_telex;
                case Phone.TYPE_TTY_TDD: return R.string.call_tty_tdd;
                case Phone.TYPE_WORK_MOBILE: return R.string.call_work_mobile;
                case Phone.TYPE_WORK_PAGER: return R.string.call_work_pager;
                case Phone.TYPE_ASSISTANT: return R.string.call_assistant;
                case Phone.TYPE_MMS: return R.string.call_mms;
                default: return R.string.call_other;
            }
        }
    }

    /** "Text" plus the number's type. */
    public static class PhoneActionAltInflater extends CommonInflater {
        @Override
        protected int getTypeLabelResource(Integer type) {
            // Mirrors PhoneActionInflater with the sms resources, so both actions of a number are
            // labelled by the same type; sms_other covers null and unlisted types.
            if (type == null) return R.string.sms_other;
            switch (type) {
                case Phone.TYPE_HOME: return R.string.sms_home;
                case Phone.TYPE_MOBILE: return R.string.sms_mobile;
                case Phone.TYPE_WORK: return R.string.sms_work;
                case Phone.TYPE_FAX_WORK: return R.string.sms_fax_work;
                case Phone.TYPE_FAX_HOME: return R.string.sms_fax_home;
                case Phone.TYPE_PAGER: return R.string.sms_pager;
                case Phone.TYPE_CUSTOM: return R.string.sms_custom;
                case Phone.TYPE_CALLBACK: return R.string.sms_callback;
                case Phone.TYPE_CAR: return R.string.sms_car;
                case Phone.TYPE_COMPANY_MAIN: return R.string.sms_company_main;
                case Phone.TYPE_ISDN: return R.string.sms_isdn;
                case Phone.TYPE_MAIN: return R.string.sms_main;
                case Phone.TYPE_OTHER_FAX: return R.string.sms_other_fax;
                case Phone.TYPE_RADIO: return R.string.sms_radio;
                case Phone.TYPE_TELEX: return R.string.sms_telex;
                case Phone.TYPE_TTY_TDD: return R.string.sms_tty_tdd;
                case Phone.TYPE_WORK_MOBILE: return R.string.sms_work_mobile;
                case Phone.TYPE_WORK_PAGER: return R.string.sms_work_pager;
                case Phone.TYPE_ASSISTANT: return R.string.sms_assistant;
                case Phone.TYPE_MMS: return R.string.sms_mms;
                default: return R.string.sms_other;
            }
        }
    }

    /** "Email" plus the address's type. */
    protected static class EmailActionInflater extends CommonInflater {
        @Override
        protected int getTypeLabelResource(Integer type) {
            // A null or unlisted type gets the plain email label, which is also the text of a
            // custom address with no label.
            if (type == null) return R.string.email;
            switch (type) {
                case Email.TYPE_HOME: return R.string.email_home;
                case Email.TYPE_WORK: return R.string.email_work;
                case Email.TYPE_OTHER: return R.string.email_other;
                case Email.TYPE_MOBILE: return R.string.email_mobile;
                case Email.TYPE_CUSTOM: return R.string.email_custom;
                default: return R.string.email;
            }
        }
    }

    /** "View" plus the address's type. */
    protected static class PostalActionInflater extends CommonInflater {
        @Override
        protected int getTypeLabelResource(Integer type) {
            // TYPE_OTHER has no case of its own and reaches map_other through the default, as do
            // null and unknown types.
            if (type == null) return R.string.map_other;
            switch (type) {
                case StructuredPostal.TYPE_HOME: return R.string.map_home;
                case StructuredPostal.TYPE_WORK: return R.string.map_work;
                case StructuredPostal.TYPE_CUSTOM: return R.string.map_custom;
                default: return R.string.map_other;
            }
        }
    }

    /** "Chat using" plus the protocol. */
    public static class ImActionInflater extends CommonInflater {
        /**
         * IM rows are labelled by protocol, so the protocol column is read in place of the type.
         */
        @Override
        protected String getTypeColumn() {
            return Im.PROTOCOL;
        }

        @Override
        protected String getLabelColumn() {
            return Im.CUSTOM_PROTOCOL;
        }

        /**
         * Returning false sends every row, PROTOCOL_CUSTOM included, down the plain branch of
         * inflateUsing. The CUSTOM_PROTOCOL column is read but not shown, and a custom protocol
         * takes the chat label from the default case.
         */
        @Override
        protected boolean isCustom(Integer type) {
            return false;
        }

        @Override
        protected int getTypeLabelResource(Integer type) {
            if (type == null) return R.string.chat;
            switch (type) {
                case Im.PROTOCOL_AIM: return R.string.chat_aim;
                case Im.PROTOCOL_MSN: return R.string.chat_msn;
                case Im.PROTOCOL_YAHOO: return R.string.chat_yahoo;
                case Im.PROTOCOL_SKYPE: return R.string.chat_skype;
                case Im.PROTOCOL_QQ: return R.string.chat_qq;
                case Im.PROTOCOL_GOOGLE_TALK: return R.string.chat_gtalk;
                case Im.PROTOCOL_ICQ: return R.string.chat_icq;
                case Im.PROTOCOL_JABBER: return R.string.chat_jabber;
                default: return R.string.chat;
            }
        }
    }

    /** The event's type, or its own label when the type is custom. */
    protected static class EventActionInflater extends CommonInflater {
        /**
         * Unlike the base class, a custom event with a label shows the label itself rather than
         * formatting it into a resource; a custom event without one shows other_event, as
         * TYPE_OTHER does.
         */
        @Override
        public CharSequence inflateUsing(Context context, ContentValues values) {
            final Integer type = values.getAsInteger(Event.TYPE);
            final String label = values.getAsString(Event.LABEL);
            if (isCustom(type) && !TextUtils.isEmpty(label)) {
                return label;
            }
            return context.getText(getTypeLabelResource(type));
        }

        @Override
        protected int getTypeLabelResource(Integer type) {
            // Null and every type but birthday and anniversary map to other_event, custom
            // included.
            if (type == null) return R.string.other_event;
            switch (type) {
                case Event.TYPE_BIRTHDAY: return R.string.birthday;
                case Event.TYPE_ANNIVERSARY: return R.string.anniversary;
                default: return R.string.other_event;
            }
        }
    }
}
