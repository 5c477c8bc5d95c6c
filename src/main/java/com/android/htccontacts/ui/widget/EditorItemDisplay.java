/*
 * Supplies an editor's display text, either returned at once or together with a
 * DelayStringCallback that can receive text later.
 */
package com.android.htccontacts.ui.widget;

import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.EntityDelta;

public interface EditorItemDisplay {
    public String obtainDisplayString(ContactsSource.DataKind kind, EntityDelta.ValuesDelta contact, EntityDelta state);
    public String obtainDisplayStringDelayed(ContactsSource.DataKind kind, EntityDelta.ValuesDelta contact, 
            EntityDelta state, DelayStringCallback callback);
}
