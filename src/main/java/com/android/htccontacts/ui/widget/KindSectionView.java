package com.android.htccontacts.ui.widget;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.model.ContactsSource.DataKind;
import com.android.htccontacts.model.Editor;
import com.android.htccontacts.model.EntityDelta;
import com.android.htccontacts.model.EntityDelta.ValuesDelta;
import com.android.htccontacts.model.EntityModifier;

/**
 * Section for one data kind: a header that adds a row, and one editor per visible row (a date
 * editor for events, a text editor for the rest). Group membership is one dropdown row summing
 * up all the contact's groups, with the id of its MIME type's hash.
 */
public class KindSectionView extends LinearLayout implements View.OnClickListener,
        Editor.EditorListener {
    private LayoutInflater mInflater;

    private DataKind mKind;
    private EntityDelta mState;

    private TextView mTitle;
    private ViewGroup mEditors;
    private View mAdd;

    private EditorItemDisplay mDisplay;
    private EditorMonitor mMonitor;
    private View mLastInserted;

    public KindSectionView(Context context) {
        super(context);
    }

    public KindSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mEditors = (ViewGroup) findViewById(R.id.kind_editors);
        mAdd = findViewById(R.id.kind_header);
        mAdd.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.kind_title);
    }

    public void setEditorItemDisplay(EditorItemDisplay display) {
        mDisplay = display;
    }

    public void setEditorMonitor(EditorMonitor monitor) {
        mMonitor = monitor;
    }

    /**
     * The editor of the row the user added last in this section; null when none was added.
     */
    public View getLastInsertedElement() {
        return mLastInserted;
    }

    public void setState(DataKind kind, EntityDelta state) {
        mKind = kind;
        mState = state;
        mLastInserted = null;
        mTitle.setText(kind.titleRes);
        rebuildFromState();
        updateAddEnabled();
        updateEditorsVisible();
    }

    private boolean isGroupKind() {
        return GroupMembership.CONTENT_ITEM_TYPE.equals(mKind.mimeType);
    }

    /**
     * Rebuilds all editors from the state.
     */
    public void rebuildFromState() {
        mEditors.removeAllViews();

        if (isGroupKind()) {
            final DropdownEditorView editor = (DropdownEditorView) mInflater.inflate(
                    R.layout.item_dropdown_editor, mEditors, false);
            editor.setEditorDispaly(mDisplay);
            editor.setValues(mKind, null, mState);
            editor.setId(mKind.mimeType.hashCode());
            mEditors.addView(editor);
            return;
        }

        if (!mState.hasMimeEntries(mKind.mimeType)) return;
        for (ValuesDelta entry : mState.getMimeEntries(mKind.mimeType)) {
            if (!entry.isVisible()) continue;
            final EditorElement element = getEditorElement();
            element.setEditorMonitor(mMonitor);
            element.setEditorDispaly(mDisplay);
            element.setValues(mKind, entry, mState);
            element.setEditorListener(this);
            element.setDeletable(true);
            final View editor = (View) element;
            editor.setId(entry.getViewId());
            mEditors.addView(editor);
        }
    }

    private EditorElement getEditorElement() {
        final int layout = Event.CONTENT_ITEM_TYPE.equals(mKind.mimeType)
                ? R.layout.item_date_editor : R.layout.item_generic_editor;
        return (EditorElement) mInflater.inflate(layout, mEditors, false);
    }

    private void updateEditorsVisible() {
        mEditors.setVisibility(mEditors.getChildCount() > 0 ? VISIBLE : GONE);
    }

    /**
     * The header adds rows only while the kind has room and the contact can be changed; the
     * group row is picked through its own action.
     */
    private void updateAddEnabled() {
        final boolean canInsert = !isGroupKind() && !mState.isReadyOnly()
                && EntityModifier.canInsert(mState, mKind);
        mAdd.setEnabled(canInsert);
    }

    public void onDeleted(Editor editor) {
        if (editor == mLastInserted) {
            mLastInserted = null;
        }
        updateAddEnabled();
        updateEditorsVisible();
    }

    public void onRequest(int request) {
    }

    /**
     * Adds an empty row and focuses its editor.
     */
    public void onClick(View v) {
        final ValuesDelta entry = EntityModifier.insertChild(mState, mKind);
        if (entry == null) return;
        rebuildFromState();
        updateAddEnabled();
        updateEditorsVisible();

        final View editor = mEditors.findViewById(entry.getViewId());
        if (editor != null) {
            final ItemDataViewTag tag = new ItemDataViewTag();
            tag.isInsert = true;
            tag.mNewInsertTime = System.currentTimeMillis();
            editor.setTag(tag);
            mLastInserted = editor;
            ((EditorElement) editor).requestFocusEditableView();
        }
    }
}
