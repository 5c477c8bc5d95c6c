package com.android.htccontacts.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.collect.Lists;
import com.google.android.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * What one account type's contacts hold: the data kinds (MIME types) in the order they are shown,
 * their types and labels, the fields an editor shows and how a row turns into text. A source is
 * filled in levels, so screens that only show data don't pay for the editor's constraints.
 */
public abstract class ContactsSource {
    /** Nothing inflated yet. */
    public static final int LEVEL_NONE = 0;
    /** Title and icon of the account type. */
    public static final int LEVEL_SUMMARY = 1;
    /** The kinds with their display and action data. */
    public static final int LEVEL_MIMETYPES = 2;
    /** Also the edit types, fields and defaults an editor needs. */
    public static final int LEVEL_CONSTRAINTS = 3;

    public String accountType = null;
    public String resPackageName;
    public String summaryResPackageName;
    public int titleRes = -1;
    public int iconRes = -1;
    public boolean readOnly;

    private ArrayList<DataKind> mKinds = Lists.newArrayList();
    private HashMap<String, DataKind> mMimeKinds = Maps.newHashMap();
    private int mInflatedLevel = LEVEL_NONE;

    public synchronized boolean isInflated(int inflateLevel) {
        return mInflatedLevel >= inflateLevel;
    }

    public void setInflatedLevel(int inflateLevel) {
        mInflatedLevel = inflateLevel;
    }

    /**
     * Inflates to the given level unless that level was reached before.
     */
    public synchronized void ensureInflated(Context context, int inflateLevel) {
        if (!isInflated(inflateLevel)) {
            inflate(context, inflateLevel);
        }
    }

    /**
     * Adds or completes this source's kinds up to the given level, then records the level.
     */
    protected abstract void inflate(Context context, int inflateLevel);

    /**
     * The account type's title, read from summaryResPackageName when that is another package;
     * null when the source has no title.
     */
    public CharSequence getDisplayLabel(Context context) {
        if (titleRes == -1) {
            return null;
        }
        if (summaryResPackageName != null && !summaryResPackageName.equals(context.getPackageName())) {
            final PackageManager pm = context.getPackageManager();
            return pm.getText(summaryResPackageName, titleRes, null);
        }
        return context.getText(titleRes);
    }

    /**
     * The kinds sorted by weight, lightest first.
     */
    public ArrayList<DataKind> getSortedDataKinds() {
        final ArrayList<DataKind> sorted = new ArrayList<DataKind>(mKinds);
        Collections.sort(sorted, new Comparator<DataKind>() {
            public int compare(DataKind object1, DataKind object2) {
                return object1.weight - object2.weight;
            }
        });
        return sorted;
    }

    /**
     * The kind of the given MIME type, or null when this source does not hold it.
     */
    public DataKind getKindForMimetype(String mimeType) {
        return mMimeKinds.get(mimeType);
    }

    public DataKind addKind(DataKind kind) {
        mKinds.add(kind);
        mMimeKinds.put(kind.mimeType, kind);
        return kind;
    }

    /**
     * One MIME type as this source holds it.
     */
    public static class DataKind {
        public String mimeType;
        public int titleRes;
        public int iconRes;
        public int iconAltRes = -1;
        public int weight;
        public boolean editable;
        /** Whether a new contact's editor shows this kind before it has any row. */
        public boolean isDefaultShowForNewContact = true;

        public StringInflater actionHeader;
        public StringInflater actionAltHeader;
        public StringInflater actionBody;

        /** Column holding the row's type, and the types offered; null when the kind has none. */
        public String typeColumn;
        public ArrayList<EditType> typeList;
        /** Most rows of this kind one contact may hold; -1 for no limit. */
        public int typeOverallMax = -1;

        public ArrayList<EditField> fieldList;
        /** Values a new row of this kind starts with. */
        public ContentValues defaultValues;

        public DataKind(String mimeType, int titleRes, int iconRes, int weight, boolean editable) {
            this.mimeType = mimeType;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.weight = weight;
            this.editable = editable;
        }
    }

    /**
     * One type a row of a kind may take, such as a home phone.
     */
    public static class EditType {
        public int rawValue;
        public int labelRes;
        /** Most rows of this type one contact may hold; -1 for no limit. */
        public int specificMax = -1;
        /** Column holding the user's own label when this is the custom type. */
        public String customColumn;

        public EditType(int rawValue, int labelRes) {
            this.rawValue = rawValue;
            this.labelRes = labelRes;
        }

        public EditType setSpecificMax(int specificMax) {
            this.specificMax = specificMax;
            return this;
        }

        public EditType setCustomColumn(String customColumn) {
            this.customColumn = customColumn;
            return this;
        }
    }

    /**
     * One column an editor shows for a kind.
     */
    public static class EditField {
        public String column;
        public int titleRes;
        public int inputType;

        public EditField(String column, int titleRes, int inputType) {
            this.column = column;
            this.titleRes = titleRes;
            this.inputType = inputType;
        }
    }

    /**
     * Turns a data row into text, such as a label or the value shown.
     */
    public interface StringInflater {
        public CharSequence inflateUsing(Context context, ContentValues values);
    }
}
