package com.android.htccontacts.model;

/**
 * Common interface for an editor of a {@link Editor}. Allows updating
 * of fields and relaying edit requests back to parent.
 */
public interface Editor {
    /**
     * Set the internal state for this view, given a current
     * {@link EntityDelta} state and the {@link DataKind} that
     * parented this declared this editor.
     * <p>
     * Some editors can have more than one {@link DataKind} embedded,
     * such as {@link StructuredNameEditorView} showing
     * {@link StructuredName#DISPLAY_NAME} and
     * {@link StructuredName#PHONETIC_FAMILY_NAME}. In cases like this,
     * to continue using a single-purpose editor, the parent
     * {@link DataKind} must be passed down.
     */
    public void setValues(ContactsSource.DataKind kind, EntityDelta.ValuesDelta values, EntityDelta state);

    /**
     * Callback when a {@link ContactsSource.DataKind#editableAsSingle} field has
     * changed. Usually this is done to synchronize multiple
     * {@link ContactsSource.DataKind#actionBody} together.
     */
    public void onFieldChanged(String column, String value);

    /**
     * Register a listener to handle editing requests from this view.
     */
    public void setEditorListener(EditorListener listener);

    /**
     * Interface for listening to events from {@link Editor}.
     */
    public interface EditorListener {
        /**
         * Request codes passed to onRequest; a listener tells requests apart by these values.
         */
        public static final int REQUEST_PICK_PHOTO = 1;

        /**
         * Sent to report an edited field rather than to ask for a picker.
         */
        public static final int FIELD_CHANGED = 2;

        /**
         * Event triggered when this editor requests its container to
         * become deleted. Usually only called when a
         * {@link ContactsSource.DataKind#editableAsSingle} field has
         * been has all fields cleared to trigger an
         * {@link ValuesDelta#markDeleted()}.
         */
        public void onDeleted(Editor editor);

        /**
         * Event triggered when this editor requests its parent
         * perform some action to a specific value, such as
         * trigger a photo pick action.
         */
        public void onRequest(int request);
    }
}
