package com.android.htccontacts.ui.widget;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.TextKeyListener;

/**
 * Key listener that also filters out every text input.
 */
public class HtcDisableTextKeyListener extends TextKeyListener  implements InputFilter
{
    protected HtcDisableTextKeyListener(Capitalize cap, boolean autotext) {
        super(cap, autotext);
    }

    /**
     * Returns a new or existing instance with auto-text
     * and no auto-capitalization.
     */
    public static TextKeyListener getInstance()
    {
        if (sInstance != null)
            return sInstance;

        // Built lazily without synchronization, so two threads calling first can each create an
        // instance.
        sInstance = new HtcDisableTextKeyListener(Capitalize.NONE, true);
        return sInstance;
    }

    /**
     * No input type, so no soft keyboard is requested.
     */
    public int getInputType()
    {
        // Zero means no input type, so no soft keyboard is requested.
        return 0;
    }

    /**
     * @return an empty string, so any inserted text is dropped.
     */
    public CharSequence filter(CharSequence source, int start,
            int end, Spanned dest, int dstart, int dend) {
        return "";
    }

    private static TextKeyListener sInstance = null;
}
