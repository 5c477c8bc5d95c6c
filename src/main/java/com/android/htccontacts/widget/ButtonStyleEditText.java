/*
 * An EditText that switches between normal editing and a button-like mode. enableButtonType saves
 * the key listener and then removes it, hides the cursor and consumes long presses. enableEditType
 * puts all three back. The mButtonType flag also drives getDefaultEditable,
 * getDefaultMovementMethod and isInputMethodTarget, so while in button mode the view is not
 * editable, has no movement method and is not an input method target.
 */
package com.android.htccontacts.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.KeyListener;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class ButtonStyleEditText extends EditText {
	boolean mButtonType;
	KeyListener mOriginalKeyListener;

	public ButtonStyleEditText(Context context) {
		this(context, null);
	}

	public ButtonStyleEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ButtonStyleEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void enableButtonType() {
		// The listener is saved only on the first switch into button mode. A second call would
		// otherwise save the null set below and lose the original.
		if (mButtonType == false) {
			mOriginalKeyListener = getKeyListener();
		}
		mButtonType = true;
		this.setKeyListener(null);
		this.setCursorVisible(false);
		this.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the view gives no text-selection
				// response to it.
				return true;
			}
		});
	}

	/**
	 * Puts back the key listener that was saved. If button mode was never entered, the current
	 * listener is kept.
	 */
	public void enableEditType() {
		if (mButtonType) {
			this.setKeyListener(mOriginalKeyListener);
		}
		mButtonType = false;
		this.setCursorVisible(true);
		this.setOnLongClickListener(null);
	}

	public boolean isEditable() {
		return !mButtonType;
	}

	@Override
	protected boolean getDefaultEditable() {
		return !mButtonType;
	}

	@Override
	protected MovementMethod getDefaultMovementMethod() {
		if (mButtonType == false) {
			return ArrowKeyMovementMethod.getInstance();
		} else {
			return null;
		}
	}

	@Override
	public Editable getText() {
		return super.getText();
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Every text is stored as an editable buffer whatever type is asked for, so getText and
		// the Selection helpers below always work on an Editable.
		super.setText(text, TextView.BufferType.EDITABLE);
	}

	public void setSelection(int start, int stop) {
		Selection.setSelection(getText(), start, stop);
	}

	public void setSelection(int index) {
		Selection.setSelection(getText(), index);
	}

	public void selectAll() {
		Selection.selectAll(getText());
	}

	public void extendSelection(int index) {
		Selection.extendSelection(getText(), index);
	}

	@Override
	public void setEllipsize(TextUtils.TruncateAt ellipsis) {
		// Marquee scrolling is rejected, and every other ellipsize mode passes through to the base
		// view.
		if (ellipsis == TextUtils.TruncateAt.MARQUEE) {
			throw new IllegalArgumentException("EditText cannot use the ellipsize mode "
					+ "TextUtils.TruncateAt.MARQUEE");
		}
		super.setEllipsize(ellipsis);
	}

	@Override
	public boolean isInputMethodTarget() {
		// In button mode the view never reports itself as the input method's target.
		return mButtonType ? false : super.isInputMethodTarget();
	}

	@Override
	public boolean onCheckIsTextEditor() {
        return super.onCheckIsTextEditor();
	}

}
