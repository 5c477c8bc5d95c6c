// Stand-in for the vendor framework's com.htc.widget.Title1: a screen's title bar, its text drawn over a shadow copy.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Holds two text views: com.htc.R.id.title_1_txt_1x1_shadow, one pixel down and right, and
 * com.htc.R.id.title_1_txt_1x1 over it.
 */
public class Title1 extends FrameLayout {
    private final TextView mText;
    private final TextView mShadow;

    public Title1(Context context) {
        this(context, null);
    }

    public Title1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Title1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mShadow = newText(context, com.htc.R.id.title_1_txt_1x1_shadow, 0xFF000000);
        mShadow.setTranslationX(1);
        mShadow.setTranslationY(1);
        mText = newText(context, com.htc.R.id.title_1_txt_1x1, 0xFFFFFFFF);
        addView(mShadow);
        addView(mText);
        if (getBackground() == null) {
            setBackgroundColor(0xFF2D4A66);
        }
    }

    private static TextView newText(Context context, int id, int color) {
        TextView text = new TextView(context);
        text.setId(id);
        text.setSingleLine(true);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        text.setTextColor(color);
        text.setGravity(Gravity.CENTER_VERTICAL);
        return text;
    }

    public void setTitle1(int resId) {
        mText.setText(resId);
        mShadow.setText(resId);
    }
}
