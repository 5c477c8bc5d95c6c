package com.android.htccontacts.model;

import android.content.ContentValues;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents.Insert;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.android.htccontacts.model.ContactsSource.DataKind;
import com.android.htccontacts.model.ContactsSource.EditField;
import com.android.htccontacts.model.ContactsSource.EditType;
import com.android.htccontacts.model.EntityDelta.ValuesDelta;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits an {@link EntityDelta} within the limits its {@link ContactsSource} sets: how many rows of
 * a kind and of each type a contact may hold.
 */
public class EntityModifier {
    /** Extras the company directory puts in an insert intent. */
    private static final String EXTRA_INSERT_MOBILE_PHONE = "EXTRA_INSERT_MOBILE_PHONE";
    private static final String EXTRA_INSERT_WORK_PHONE = "EXTRA_INSERT_WORK_PHONE";
    private static final String EXTRA_INSERT_HOME_PHONE = "EXTRA_INSERT_HONE_PHONE";
    private static final String EXTRA_INSERT_COMPANY = "EXTRA_INSERT_COMPANY";
    private static final String EXTRA_INSERT_TITLE = "EXTRA_INSERT_TITLE";

    public static boolean hasEditTypes(DataKind kind) {
        return kind.typeList != null && kind.typeList.size() > 0;
    }

    /**
     * Whether one more row of the kind fits: below the kind's overall limit, and with a type left
     * that is below its own limit.
     */
    public static boolean canInsert(EntityDelta state, DataKind kind) {
        final int visible = countVisible(state, kind.mimeType);
        final boolean belowOverall = kind.typeOverallMax < 0 || visible < kind.typeOverallMax;
        final boolean typeLeft = !hasEditTypes(kind) || getValidTypes(state, kind, null).size() > 0;
        return belowOverall && typeLeft;
    }

    /**
     * The kind's types that one more row could take, in the kind's order; forceInclude is kept
     * even when its limit is reached, so a row's own type stays on offer.
     */
    public static List<EditType> getValidTypes(EntityDelta state, DataKind kind,
            EditType forceInclude) {
        final ArrayList<EditType> valid = new ArrayList<EditType>();
        if (!hasEditTypes(kind)) return valid;

        final SparseIntArray counts = getTypeCounts(state, kind);
        for (EditType type : kind.typeList) {
            final boolean forced = forceInclude != null && forceInclude.rawValue == type.rawValue;
            if (forced || type.specificMax < 0 || counts.get(type.rawValue) < type.specificMax) {
                valid.add(type);
            }
        }
        return valid;
    }

    /**
     * The type the row holds now; null when the kind has no types or the row's type is not one
     * of them.
     */
    public static EditType getCurrentType(ValuesDelta entry, DataKind kind) {
        if (kind.typeColumn == null) return null;
        return getType(kind, entry.getAsInteger(kind.typeColumn));
    }

    public static EditType getType(DataKind kind, Integer rawValue) {
        if (rawValue == null || kind.typeList == null) return null;
        for (EditType type : kind.typeList) {
            if (type.rawValue == rawValue) return type;
        }
        return null;
    }

    /**
     * Adds an empty row of the kind with its default values and the best type left; nothing when
     * the kind is full.
     */
    public static ValuesDelta insertChild(EntityDelta state, DataKind kind) {
        if (!canInsert(state, kind)) return null;

        final ContentValues after = new ContentValues();
        after.put(Data.MIMETYPE, kind.mimeType);
        if (kind.defaultValues != null) {
            after.putAll(kind.defaultValues);
        }
        final EditType best = getBestValidType(state, kind);
        if (kind.typeColumn != null && best != null) {
            after.put(kind.typeColumn, best.rawValue);
        }
        return state.addEntry(ValuesDelta.fromAfter(after));
    }

    /**
     * Gives the kind one row to edit when the contact has no visible row of it and the source
     * holds the kind.
     */
    public static void ensureKindExists(EntityDelta state, ContactsSource source, String mimeType) {
        final DataKind kind = source.getKindForMimetype(mimeType);
        if (kind != null && countVisible(state, mimeType) == 0) {
            insertChild(state, kind);
        }
    }

    /**
     * Marks deleted every row whose fields are all empty; a new contact left without any row is
     * dropped as a whole.
     */
    public static void trimEmpty(EntityDelta state, ContactsSource source) {
        boolean hasValues = false;
        for (DataKind kind : source.getSortedDataKinds()) {
            final ArrayList<ValuesDelta> entries = state.getMimeEntries(kind.mimeType);
            if (entries == null) continue;
            for (ValuesDelta entry : entries) {
                if (!entry.isVisible()) continue;
                if (isEmpty(entry, kind)) {
                    entry.markDeleted();
                } else {
                    hasValues = true;
                }
            }
        }
        final ValuesDelta values = state.getValues();
        if (!hasValues && values.isInsert()) {
            values.markDeleted();
        }
    }

    /**
     * Whether a row has no text in any of the kind's fields; a kind without fields never counts
     * as empty.
     */
    private static boolean isEmpty(ValuesDelta entry, DataKind kind) {
        if (kind.fieldList == null) return false;
        for (EditField field : kind.fieldList) {
            if (!TextUtils.isEmpty(entry.getAsString(field.column))) return false;
        }
        return true;
    }

    /**
     * The type a new row should take: of the types left, the least used one, in the kind's order;
     * the custom type only when no other is left.
     */
    private static EditType getBestValidType(EntityDelta state, DataKind kind) {
        final SparseIntArray counts = getTypeCounts(state, kind);
        EditType best = null;
        for (EditType type : getValidTypes(state, kind, null)) {
            if (best == null) {
                best = type;
            } else if ((best.customColumn != null) != (type.customColumn != null)) {
                if (best.customColumn != null) best = type;
            } else if (counts.get(type.rawValue) < counts.get(best.rawValue)) {
                best = type;
            }
        }
        return best;
    }

    private static SparseIntArray getTypeCounts(EntityDelta state, DataKind kind) {
        final SparseIntArray counts = new SparseIntArray();
        final ArrayList<ValuesDelta> entries = state.getMimeEntries(kind.mimeType);
        if (entries == null || kind.typeColumn == null) return counts;
        for (ValuesDelta entry : entries) {
            if (!entry.isVisible()) continue;
            final Integer type = entry.getAsInteger(kind.typeColumn);
            if (type != null) {
                counts.put(type, counts.get(type) + 1);
            }
        }
        return counts;
    }

    private static int countVisible(EntityDelta state, String mimeType) {
        final ArrayList<ValuesDelta> entries = state.getMimeEntries(mimeType);
        int count = 0;
        if (entries != null) {
            for (ValuesDelta entry : entries) {
                if (entry.isVisible()) count++;
            }
        }
        return count;
    }

    /**
     * Adds the values an insert intent carries (name, phones, emails, IM, address, company, title,
     * note) as rows of the new contact, as far as the source's limits allow.
     */
    public static void parseExtras(ContactsSource source, EntityDelta state, Bundle extras) {
        if (extras == null || extras.size() == 0) return;

        final DataKind name = source.getKindForMimetype(StructuredName.CONTENT_ITEM_TYPE);
        final String displayName = extras.getString(Insert.NAME);
        final String phoneticName = extras.getString(Insert.PHONETIC_NAME);
        if (name != null && (!TextUtils.isEmpty(displayName) || !TextUtils.isEmpty(phoneticName))) {
            ensureKindExists(state, source, StructuredName.CONTENT_ITEM_TYPE);
            final ValuesDelta child = state.getPrimaryEntry(StructuredName.CONTENT_ITEM_TYPE);
            if (!TextUtils.isEmpty(displayName)) {
                child.put(StructuredName.DISPLAY_NAME, displayName);
            }
            if (!TextUtils.isEmpty(phoneticName)) {
                child.put(StructuredName.PHONETIC_GIVEN_NAME, phoneticName);
            }
        }

        final DataKind phone = source.getKindForMimetype(Phone.CONTENT_ITEM_TYPE);
        parseExtra(state, phone, extras, Insert.PHONE_TYPE, Insert.PHONE, Phone.NUMBER);
        parseExtra(state, phone, extras, Insert.SECONDARY_PHONE_TYPE, Insert.SECONDARY_PHONE,
                Phone.NUMBER);
        parseExtra(state, phone, extras, Insert.TERTIARY_PHONE_TYPE, Insert.TERTIARY_PHONE,
                Phone.NUMBER);
        parseFixedType(state, phone, extras, Phone.TYPE_MOBILE, EXTRA_INSERT_MOBILE_PHONE,
                Phone.NUMBER);
        parseFixedType(state, phone, extras, Phone.TYPE_WORK, EXTRA_INSERT_WORK_PHONE,
                Phone.NUMBER);
        parseFixedType(state, phone, extras, Phone.TYPE_HOME, EXTRA_INSERT_HOME_PHONE,
                Phone.NUMBER);

        final DataKind email = source.getKindForMimetype(Email.CONTENT_ITEM_TYPE);
        parseExtra(state, email, extras, Insert.EMAIL_TYPE, Insert.EMAIL, Email.DATA);
        parseExtra(state, email, extras, Insert.SECONDARY_EMAIL_TYPE, Insert.SECONDARY_EMAIL,
                Email.DATA);
        parseExtra(state, email, extras, Insert.TERTIARY_EMAIL_TYPE, Insert.TERTIARY_EMAIL,
                Email.DATA);

        parseExtra(state, source.getKindForMimetype(Im.CONTENT_ITEM_TYPE), extras,
                Insert.IM_PROTOCOL, Insert.IM_HANDLE, Im.DATA);
        parseExtra(state, source.getKindForMimetype(StructuredPostal.CONTENT_ITEM_TYPE), extras,
                Insert.POSTAL_TYPE, Insert.POSTAL, StructuredPostal.STREET);
        parseExtra(state, source.getKindForMimetype(Note.CONTENT_ITEM_TYPE), extras, null,
                Insert.NOTES, Note.NOTE);

        final DataKind organization = source.getKindForMimetype(Organization.CONTENT_ITEM_TYPE);
        final String company = firstNonEmpty(extras, Insert.COMPANY, EXTRA_INSERT_COMPANY);
        final String title = firstNonEmpty(extras, Insert.JOB_TITLE, EXTRA_INSERT_TITLE);
        if (organization != null && (company != null || title != null)
                && canInsert(state, organization)) {
            final ValuesDelta child = insertChild(state, organization);
            if (company != null) child.put(Organization.COMPANY, company);
            if (title != null) child.put(Organization.TITLE, title);
        }
    }

    private static String firstNonEmpty(Bundle extras, String key, String otherKey) {
        final String value = extras.getString(key);
        if (!TextUtils.isEmpty(value)) return value;
        final String other = extras.getString(otherKey);
        return TextUtils.isEmpty(other) ? null : other;
    }

    /**
     * One value extra with its type extra, which holds either a type or a custom label.
     */
    private static void parseExtra(EntityDelta state, DataKind kind, Bundle extras,
            String typeExtra, String valueExtra, String valueColumn) {
        final String value = extras.getString(valueExtra);
        if (kind == null || TextUtils.isEmpty(value) || !canInsert(state, kind)) return;

        final ValuesDelta child = insertChild(state, kind);
        child.put(valueColumn, value);

        final Object type = typeExtra == null ? null : extras.get(typeExtra);
        if (type instanceof Integer && kind.typeColumn != null) {
            final EditType editType = getType(kind, (Integer) type);
            if (editType != null) {
                child.put(kind.typeColumn, editType.rawValue);
            }
        } else if (type instanceof CharSequence && kind.typeColumn != null && hasEditTypes(kind)) {
            // A label in place of a type asks for the custom type.
            for (EditType editType : kind.typeList) {
                if (editType.customColumn != null) {
                    child.put(kind.typeColumn, editType.rawValue);
                    child.put(editType.customColumn, type.toString());
                    break;
                }
            }
        }
    }

    private static void parseFixedType(EntityDelta state, DataKind kind, Bundle extras,
            int type, String valueExtra, String valueColumn) {
        final String value = extras.getString(valueExtra);
        if (kind == null || TextUtils.isEmpty(value) || !canInsert(state, kind)) return;

        final ValuesDelta child = insertChild(state, kind);
        child.put(valueColumn, value);
        if (kind.typeColumn != null && getType(kind, type) != null) {
            child.put(kind.typeColumn, type);
        }
    }
}
