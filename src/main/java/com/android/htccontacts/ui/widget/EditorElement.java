package com.android.htccontacts.ui.widget;

import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.Editor;
import com.android.htccontacts.model.EntityDelta;

/**
 * Element type codes returned by getElementType, together with the editor setup calls.
 */
public interface EditorElement {
	int TYPE_GENERL = 0;
	int TYPE_GROUP = 1;
	int TYPE_POPUP = 2;
	int TYPE_BIRTHDAY_AND_ANNIVERDARY = 3;
	int TYPE_ORGANIZATION = 4;
	int TYPE_NOTES = 5;
	int TYPE_CHECKBOX = 6;
	
	int getElementType();

    /**
     * Prepare this editor with the given {@link ContactsSource.DataKind} for defining
     * structure and an {@link EntityDelta.ValuesDelta} describing the content to edit.
     */
    public void setValues(ContactsSource.DataKind kind, EntityDelta.ValuesDelta entry, EntityDelta state);
    public void setDeletable(boolean deletable);
    public void setEditorListener(Editor.EditorListener listener);
    public void setEditorDispaly(EditorItemDisplay displayer);
    public void requestFocusEditableView();
    void setEditorMonitor(EditorMonitor mEditorMonitor);
}
