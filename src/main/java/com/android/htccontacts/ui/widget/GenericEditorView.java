/*
 * Edits one data row of a kind. setValues builds one EditText per field of the kind from the row's
 * values, and every edit is written back into the row through onFieldChanged and reported to the
 * monitor. When the kind has types, a label shows the row's type; tapping it opens a list of valid
 * types. Picking a custom one opens a second dialog for its text, with the picked type held in
 * mPendingType until that text is confirmed. The delete button marks the row deleted, removes this
 * view and tells the monitor and listener.
 */
package com.android.htccontacts.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.model.ContactsSource.DataKind;
import com.android.htccontacts.model.ContactsSource.EditField;
import com.android.htccontacts.model.ContactsSource.EditType;
import com.android.htccontacts.model.Editor;
import com.android.htccontacts.model.EntityDelta;
import com.android.htccontacts.model.EntityDelta.ValuesDelta;
import com.android.htccontacts.model.EntityModifier;
import com.htc.widget.HtcAlertDialog;

import java.util.List;

/**
 * Editor for one row of a kind: a type label that opens the type dialog, one text field per
 * field of the kind, and a delete button.
 */
public class GenericEditorView extends RelativeLayout implements Editor, View.OnClickListener,
        EditorElement {
    /**
     * Used by the custom-label dialog: plain text with each word's first letter capitalized.
     */
    private static final int INPUT_TYPE_CUSTOM = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
    private static final int RES_FIELD = R.layout.item_editor_field;
    private static final int RES_LABEL_ITEM = com.htc.R.layout.select_dialog_item;

    private LayoutInflater mInflater;

    private TextView mLabel;
    private ViewGroup mFields;
    private View mDelete;

    /**
     * mKind, mEntry and mState are set by setValues; onFieldChanged, the dialogs and onClick read
     * them, so setValues must run before any of those.
     */
    private DataKind mKind;
    private ValuesDelta mEntry;
    private EntityDelta mState;
    private EditType mType;
    /**
     * Custom type picked in the list dialog but not yet applied; it becomes mType only once the
     * custom dialog's OK gets non-blank text.
     */
    private EditType mPendingType;

    private Editor.EditorListener mListener;
    private EditorMonitor mMonitor;

    public GenericEditorView(Context context) {
        super(context);
    }

    public GenericEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are looked up here, not in the constructors, so setValues and setDeletable
        // need a view inflated from a layout with these ids.
        mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        mLabel = (TextView) findViewById(R.id.edit_label);
        mLabel.setOnClickListener(this);

        mFields = (ViewGroup) findViewById(R.id.edit_fields);

        mDelete = findViewById(R.id.edit_delete);
        mDelete.setOnClickListener(this);
    }

    public int getElementType() {
        return TYPE_GENERL;
    }

    public void setEditorListener(Editor.EditorListener listener) {
        mListener = listener;
    }

    public void setEditorMonitor(EditorMonitor monitor) {
        mMonitor = monitor;
    }

    public void setEditorDispaly(EditorItemDisplay displayer) {
        // The fields show the row's own text.
    }

    public void setDeletable(boolean deletable) {
        // INVISIBLE rather than GONE keeps the button's space, so the row's layout does not shift.
        mDelete.setVisibility(deletable ? View.VISIBLE : View.INVISIBLE);
    }

    public void requestFocusEditableView() {
        // A kind with no fields gets no focus change.
        if (mFields.getChildCount() > 0) {
            mFields.getChildAt(0).requestFocus();
        }
    }

    public void onFieldChanged(String column, String value) {
        // Each edit goes straight into the row, so the delta holds the latest text with no
        // separate save step.
        mEntry.put(column, value);
        if (mMonitor != null) {
            mMonitor.onFieldChanged(mKind.mimeType, column, value);
        }
    }

    public void setValues(DataKind kind, ValuesDelta entry, EntityDelta state) {
        mKind = kind;
        mEntry = entry;
        mState = state;
        // Old field views are cleared before the visibility check, so a hidden row keeps none from
        // an earlier bind.
        mFields.removeAllViews();

        if (!entry.isVisible()) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        final boolean readOnly = state.isReadyOnly();
        final boolean hasTypes = EntityModifier.hasEditTypes(kind);
        // The label is shown only for kinds with edit types; when read-only it is still shown but
        // cannot be tapped.
        mLabel.setVisibility(hasTypes ? View.VISIBLE : View.GONE);
        mLabel.setEnabled(!readOnly);
        if (hasTypes) {
            mType = EntityModifier.getCurrentType(entry, kind);
            rebuildLabel();
        }

        for (EditField field : kind.fieldList) {
            final EditText fieldView = (EditText) mInflater.inflate(RES_FIELD, mFields, false);
            final String column = field.column;
            if (field.titleRes > 0) {
                fieldView.setHint(field.titleRes);
            }
            // An inputType of 0 keeps the layout's own input type. A set type is made single-line
            // unless it carries the multi-line flag, so TYPE_CLASS_TEXT stays on one line while
            // TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE may wrap.
            if (field.inputType > 0) {
                fieldView.setInputType(field.inputType);
                if ((field.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
                    fieldView.setSingleLine(true);
                }
            }
            // The text is filled in before the watcher is added, so loading the row's value does
            // not write it back or notify the monitor.
            fieldView.setText(entry.getAsString(column));
            fieldView.addTextChangedListener(new TextWatcher() {
                // Text as it was before the current change, captured in beforeTextChanged and
                // handed to the monitor with the new text.
                private String mBefore;

                public void afterTextChanged(Editable s) {
                    onFieldChanged(column, s.toString());
                    if (mMonitor != null) {
                        mMonitor.onTextWatchChanged(mKind.mimeType, mBefore, s);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    mBefore = s.toString();
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            fieldView.setEnabled(!readOnly);
            mFields.addView(fieldView);
        }
        mDelete.setEnabled(!readOnly);
    }

    /**
     * The user's own label when the type has one, else the type's label.
     */
    private void rebuildLabel() {
        if (mType == null) {
            mLabel.setText(R.string.unknown);
            return;
        }
        // A type with a custom column shows the stored custom text when there is one, and falls
        // back to the type's label when that column is null.
        if (mType.customColumn != null) {
            final String customText = mEntry.getAsString(mType.customColumn);
            if (customText != null) {
                mLabel.setText(customText);
                return;
            }
        }
        mLabel.setText(mType.labelRes);
    }

    /**
     * The types the row may take; the custom type asks for its text next.
     */
    private Dialog createLabelDialog() {
        final Context context = getContext();
        final List<EditType> types = EntityModifier.getValidTypes(mState, mKind, mType);
        final ListAdapter adapter = new ArrayAdapter<EditType>(context, RES_LABEL_ITEM, types) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused and set from labelRes, since ArrayAdapter's default
                // view would show each EditType's toString.
                TextView view = (TextView) convertView;
                if (view == null) {
                    view = (TextView) mInflater.inflate(RES_LABEL_ITEM, parent, false);
                }
                view.setText(getItem(position).labelRes);
                return view;
            }
        };
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The list closes first; a custom type is only held as pending and opens the text
                // dialog, while any other type is written to the type column and shown at once.
                dialog.dismiss();
                final EditType picked = types.get(which);
                if (picked.customColumn != null) {
                    mPendingType = picked;
                    createCustomDialog().show();
                } else {
                    mType = picked;
                    mEntry.put(mKind.typeColumn, mType.rawValue);
                    rebuildLabel();
                }
            }
        };
        // The current type is pre-checked by its index; if it isn't in the list, indexOf gives -1
        // and nothing is checked.
        return new HtcAlertDialog.Builder(context)
                .setTitle(R.string.selectLabel)
                .setSingleChoiceItems(adapter, types.indexOf(mType), listener)
                .create();
    }

    private Dialog createCustomDialog() {
        final Context context = getContext();
        final EditText customType = new EditText(context);
        customType.setInputType(INPUT_TYPE_CUSTOM);
        return new HtcAlertDialog.Builder(context)
                .setTitle(R.string.customLabelPickerTitle)
                .setView(customType)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Blank or whitespace-only text changes nothing: the type, the row and the
                        // label stay as they were.
                        final String customText = customType.getText().toString().trim();
                        if (!TextUtils.isEmpty(customText)) {
                            mType = mPendingType;
                            mPendingType = null;
                            // Type and custom text are written together, so the row's custom
                            // column matches the type now in its type column, and rebuildLabel
                            // then shows that text.
                            mEntry.put(mKind.typeColumn, mType.rawValue);
                            mEntry.put(mType.customColumn, customText);
                            rebuildLabel();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_label:
                createLabelDialog().show();
                break;
            case R.id.edit_delete: {
                // Marking comes first, so the monitor and listener called below see the row
                // already marked.
                mEntry.markDeleted();
                final ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(this);
                }
                if (mMonitor != null) {
                    final Long id = mEntry.getId();
                    // A row with no id is reported with -1.
                    mMonitor.onEditorDeleted(mKind.mimeType, id == null ? -1 : id);
                }
                if (mListener != null) {
                    mListener.onDeleted(this);
                }
                break;
            }
        }
    }
}
