package com.android.htccontacts.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The photo of a contact in its editor. This editor shows the photo in the name header
 * (PhoneNameEditableHeaderView), so a ContactEditorView holds none of these.
 */
public class PhotoEditorView extends ImageView {
    public PhotoEditorView(Context context) {
        super(context);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
