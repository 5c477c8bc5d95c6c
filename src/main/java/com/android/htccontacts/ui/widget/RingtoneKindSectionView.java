/*
 * Lists one editor per visible entry of a single data kind in an EntityDelta, under a title and a
 * header that adds entries. setState stores the kind and state, then rebuilds the editors,
 * refreshes whether the header can add, and hides the editor container when it is empty; clicking
 * the header inserts a child entry and repeats those three steps. Editors report deletions back
 * through onDeleted.
 */
package com.android.htccontacts.ui.widget;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.Editor;
import com.android.htccontacts.model.EntityDelta;
import com.android.htccontacts.model.EntityModifier;

public class RingtoneKindSectionView extends LinearLayout implements View.OnClickListener,
    Editor.EditorListener {
    private static final String TAG = "KindSectionView";


    private LayoutInflater mInflater;

    private ContactsSource.DataKind mKind;
    private EntityDelta mState;
    
    
    private TextView mTitle;
    private ViewGroup mEditors;
    private View mAdd;

    public RingtoneKindSectionView(Context context) {
        super(context);
    }

    public RingtoneKindSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** {@inheritDoc} */
    @Override
    protected void onFinishInflate() {
        mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.setDrawingCacheEnabled(true);
        this.setAlwaysDrawnWithCacheEnabled(true);
        mEditors = (ViewGroup) findViewById(R.id.kind_editors);
        mAdd = findViewById(R.id.kind_header);
        mAdd.setOnClickListener(this);        
        mTitle = (TextView)findViewById(R.id.kind_title);
    }
    
    /** {@inheritDoc} */
    public void onDeleted(Editor editor) {
        updateAddEnabled();
        updateEditorsVisible();
    }

    /** {@inheritDoc} */
    public void onRequest(int request) {
    }

    /**
     * Needs the views found in onFinishInflate, so it must come after inflation.
     */
    public void setState(ContactsSource.DataKind kind, EntityDelta state) {
        mKind = kind;
        mState = state;
        mTitle.setText(kind.titleRes);
        rebuildFromState();
        updateAddEnabled();
        updateEditorsVisible();
    }

    /**
     * Rebuild all editors to match incoming {@link EntityDelta}.
     */
    public void rebuildFromState() {
        // Rebuilt from scratch each time, so entries inserted since the last call get editors.
        mEditors.removeAllViews();
        
        // Group-membership entries get no editors here even when present.
        if (mState.hasMimeEntries(mKind.mimeType) && (mKind.mimeType != GroupMembership.CONTENT_ITEM_TYPE)) {
            for (EntityDelta.ValuesDelta entry : mState.getMimeEntries(mKind.mimeType)) {
                // Entries whose isVisible is false get no editor.
                if (!entry.isVisible()) continue;
                EditorElement editorView = getEditorElement();
                editorView.setValues(mKind, entry, mState);
                editorView.setEditorListener(this);
                if (editorView instanceof View) {
                    View editor = (View) editorView;
                    // Each editor view takes the view id of its entry.
                    editor.setId(entry.getViewId());
                    mEditors.addView(editor);
                }
            }
        }
    }

    /**
     * Both branches inflate the same generic editor layout without attaching it; mEditors serves
     * only for its layout parameters.
     */
    protected EditorElement getEditorElement() {
        EditorElement editorView = null;
        if (mKind.mimeType == GroupMembership.CONTENT_ITEM_TYPE) {
            editorView = (GenericEditorView) mInflater.inflate(R.layout.item_generic_editor, mEditors, false);
        }else {
            editorView = (GenericEditorView) mInflater.inflate(R.layout.item_generic_editor, mEditors, false);
        }
        return editorView;
    }
    
    protected void updateEditorsVisible() {
        // The container is hidden when no editors were added, e.g. when every entry is invisible.
        boolean editorsVisible = mEditors.getChildCount() > 0;
        mEditors.setVisibility(editorsVisible ? VISIBLE : GONE);
    }

    protected void updateAddEnabled() {
        // The header is enabled only while EntityModifier allows another entry of this kind.
        boolean canInsert = EntityModifier.canInsert(mState, mKind);
        mAdd.setEnabled(canInsert);
    }
    
    public void onClick(View v) {
        // Inserts first, then rebuilds fully so the new entry gets its own editor.
        EntityModifier.insertChild(mState, mKind);
        rebuildFromState();
        updateAddEnabled();
        updateEditorsVisible();
    }
}
