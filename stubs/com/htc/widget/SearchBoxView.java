// Stand-in for the vendor framework's com.htc.widget.SearchBoxView: a search box around one text field.
package com.htc.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/** Its only child is a RelativeLayout holding the text field. */
public class SearchBoxView extends LinearLayout {
    private final EditText mTextField;

    public SearchBoxView(Context context) {
        this(context, null);
    }

    public SearchBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RelativeLayout box = new RelativeLayout(context);
        mTextField = new EditText(context);
        mTextField.setSingleLine(true);
        mTextField.setInputType(InputType.TYPE_CLASS_TEXT);
        box.addView(mTextField, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(box, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public EditText getTextField() {
        return mTextField;
    }
}
