/*
 * Base class of no-op callbacks for editor field changes, editor deletions and text-watch changes.
 */
package com.android.htccontacts.ui.widget;

import android.text.Editable;

public class EditorMonitor {

    public void onFieldChanged(String mimetype, String column, String value){}
    public void onEditorDeleted(String mimetype, long dataId){}
    public void onTextWatchChanged(String mimetype, CharSequence before, Editable after){}

}
