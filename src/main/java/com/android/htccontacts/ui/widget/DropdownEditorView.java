/*
 * Shows one or more data rows of a kind as a single text button. setValues collects the given
 * entry, or every entry of the kind's MIME type when the entry is null. It then builds the button
 * text from a supplied EditorItemDisplay, whose delayed result arrives through a weakly held
 * callback, or by joining the non-null field values. Empty text falls back to a default string
 * resource, and isEmpty reports on the collected rows.
 */
package com.android.htccontacts.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.ContactsSource.DataKind;
import com.android.htccontacts.model.ContactsSource.EditField;
import com.android.htccontacts.model.Editor;
import com.android.htccontacts.model.EntityDelta;
import com.android.htccontacts.model.EntityDelta.ValuesDelta;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DropdownEditorView extends RelativeLayout implements
     Editor ,  View.OnClickListener, EditorElement{
    private TextView mButton;
    protected  EntityDelta.ValuesDelta mEntry;
    protected ContactsSource.DataKind mKind;
    protected EntityDelta mState;
    protected EditorItemDisplay mDisplayer;
    protected ContactsSource.EditType mType;
    DropDownDelayStringCallback mCallback;
    /**
     * Resource shown when the text is empty; 0 shows an empty string instead.
     */
    private int mDefaultTextRes = R.string.htc_none;

    private ContactsSource.EditType mPendingType;
    
    /**
     * Value returned by getElementType; it starts as the group type.
     */
    int type = EditorElement.TYPE_GROUP;
    /**
     * Rows behind the button, cleared and refilled on each setValues call and read by isEmpty.
     */
    protected ArrayList<ValuesDelta> mEntryList = new ArrayList<EntityDelta.ValuesDelta>();
    
    public DropdownEditorView(Context context) {
        super(context);
    }
    public DropdownEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public int getElementType() {
        return type;
    }
    
    @Override
    protected void onFinishInflate() {
        mButton = (TextView) findViewById(R.id.data);
        mButton.setOnClickListener(this);
    }

    @Override
    public void setEditorListener(EditorListener listener) {

    }

    @Override
    public void onFieldChanged(String column, String value) {
    }
    
    /**
     * Takes effect the next time resetButton runs.
     */
    public void setDefaultDisplay(int res){
        mDefaultTextRes = res;
    }

    @Override
    public void setValues(DataKind kind, ValuesDelta entry, EntityDelta state) {
        mKind = kind;
        mEntry = entry;
        mState = state;
        mEntryList.clear();
        
        if(mEntry == null) {
            if(mState.hasMimeEntries(mKind.mimeType)){
                for(ValuesDelta e : mState.getMimeEntries(mKind.mimeType)){
                    mEntryList.add(e);
                }
            }
            if(mEntryList.isEmpty()) resetButton();
        }else {
            mEntryList.add(mEntry);
        }
        

        if (entry != null) {
            if (!entry.isVisible()) {
                // Hide views for entries not visible
                setVisibility(View.GONE);
                return;
            }else{
                setVisibility(View.VISIBLE);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.toString();
        String buttonText = "";
       
        // With a displayer, the returned string is shown now and the callback may replace it
        // later; the same callback instance is reused across calls.
        if (mDisplayer != null) {
            //delayable
            if (mCallback == null) {
                mCallback = new DropDownDelayStringCallback(this);
            }
            buttonText = mDisplayer.obtainDisplayStringDelayed(kind, entry,
                    state, mCallback);
        } else { 
                  // Without a displayer, each non-null field value of every row is followed by ",
                  // ", so two rows holding A and B give "A, B, ".
                  for (ValuesDelta valueEntry : mEntryList) {
                    for (EditField field : kind.fieldList) {
                        String column = field.column;
                        String value = valueEntry.getAsString(column);
                        if (value != null) {
                            sb.append(value);
                            sb.append(", ");
                        }
                    }
                }
                buttonText = sb.toString();
        }

        setButtonText(buttonText);

        // A read-only state disables the button.
        if (state.isReadyOnly()) {
            mButton.setEnabled(false);
        }
    }
    
    /**
     * Holds the view weakly and posts the new text to a Handler created on the calling thread's
     * Looper, so callBack must run on a thread that has one. The text is applied only if the view
     * is still shown, which is checked both before posting and when the runnable runs.
     */
    private static class DropDownDelayStringCallback extends
            DelayStringCallback {
        WeakReference<DropdownEditorView> viewRef;

        public DropDownDelayStringCallback(DropdownEditorView view) {
            super();
            viewRef = new WeakReference<DropdownEditorView>(view);
        }

        @Override
        public void callBack(String str) {
            final DropdownEditorView view = viewRef.get();
            if (view == null || !view.isShown())
                return;
            final String newText = str;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (view.isShown()) {
                        view.setButtonText(newText);
                    }
                }
            };
            Handler handler = new Handler();
            handler.post(r);
        }

    };

    /**
     * Null or empty text shows the default through resetButton instead of a blank button.
     */
    private void setButtonText(String buttonText) {
        TextView v = (TextView) findViewById(R.id.data);
        if (TextUtils.isEmpty(buttonText)) {
            resetButton();
        } else {
            v.setText(buttonText);
        }
    }
    
    @Override
    public void setDeletable(boolean deletable) {

    }

    public void setOnActionListener(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    public void setDisplayText(CharSequence text) {
        mButton.setText(text);
    }
    
    /**
     * Puts the new text after the current button text, separated by ", ".
     */
    public void appendDisplayText(String text) {
        CharSequence old = mButton.getText();
        if(old != null){
            text = old + ", " + text;
        }
        mButton.setText(text);
    }
    
    private void resetButton(){
        if (mDefaultTextRes != 0){
            mButton.setText(mDefaultTextRes);
        }else{
            mButton.setText("");
        }
    }
    public CharSequence getDisplayText() {
        return mButton.getText();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        }
    }

    /**
     * With isSave true, the rows count as empty when none of them is visible; otherwise they count
     * as empty only when no rows were collected.
     */
    public boolean isEmpty(boolean isSave){
        if(isSave){
            boolean isNoneVisible = true;
            for(ValuesDelta d : mEntryList){
                if(d.isVisible()){
                    isNoneVisible = false;
                    break;
                }
            }
            return isNoneVisible;
        }else{
            return mEntryList.isEmpty();
        }
    }

    @Override
    public void setEditorDispaly(EditorItemDisplay buttonText) {
        mDisplayer = buttonText;
    }
    
    @Override
    public void requestFocusEditableView() {
        if(mButton != null) mButton.requestFocus();
    }

    @Override
    public void setEditorMonitor(EditorMonitor monitor) {
        
    }
}
