/*
 * Builds a command bar of one or two buttons inside a RelativeLayout, from a style string read
 * from the HtcButtonFrameLayout styleable at construction or passed later to rebuildButtons. The
 * style sets mButtonNum, one for cancel and done and two for the rest, and buildButtons clears the
 * children, inflates the one- or two-button layout and sets the button text for that style.
 * Callers get the buttons by id through getButton1View and getButton2View, which read the views
 * currently attached.
 */
package com.android.htccontacts.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.htccontacts.R;

/**
 * A command bar showing one or two buttons, chosen by button style.
 */
public class HtcButtonFrameLayout extends RelativeLayout {

    /**
     * One of the style constants below; init and rebuildButtons set it before buildButtons reads
     * it.
     */
    protected String mButtonStyle;
    /**
     * 1 for CANCEL and DONE, 2 for every other style; picks the layout to inflate and whether
     * getButton2View searches.
     */
    protected int mButtonNum;
    public static final String CANCEL = "cancel";
    public static final String DONE = "done";
    public static final String OK_CANCEL = "ok_cancel";
    public static final String SAVE_CANCEL = "save_cancel";
    public static final String DONE_CANCEL = "done_cancel";
    public static final String NEXT_CANCEL = "next_cancel";
    public static final String SEND_CANCEL = "send_cancel";

    public HtcButtonFrameLayout(Context ctx) {
        this(ctx, null,0);
    }

    public HtcButtonFrameLayout(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public HtcButtonFrameLayout(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs){
        try{
            // If the attribute is absent, getString returns null and the style falls back to
            // OK_CANCEL; a missing resource also falls back to OK_CANCEL.
            TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.HtcButtonFrameLayout);
            // Index 0 is the first attribute of the HtcButtonFrameLayout styleable.
            mButtonStyle = a.getString(0);
            a.recycle();
            if(mButtonStyle == null){
                mButtonStyle = OK_CANCEL;
            }
            if(mButtonStyle.equals(CANCEL) || mButtonStyle.equals(DONE)){
                mButtonNum = 1;
            }else {
                mButtonNum = 2;
            }
        } catch(Resources.NotFoundException e){
            mButtonStyle = OK_CANCEL;
            mButtonNum = 2;
            Log.e("HtcButtonFrameLayout", "attr resources not defiend, used the default button layout");
        }
        Log.i("HtcButtonFrameLayout", "ButtonStyle: " + mButtonStyle);
        buildButtons();
    }

    /**
     * True only for the seven style constants; null and any other string give false.
     */
    private boolean checkStyle(String style){
        if(style == null){
            return false;
        }

        return (CANCEL.equals(style) || DONE.equals(style) ||
                OK_CANCEL.equals(style) || SAVE_CANCEL.equals(style) ||
                DONE_CANCEL.equals(style) || 
                NEXT_CANCEL.equals(style) || SEND_CANCEL.equals(style));
    }

    /**
     * A null or unknown style is ignored and the current bar stays as it is.
     */
    public void rebuildButtons(String style){
        if(checkStyle(style)){
            mButtonStyle = style;
            if(mButtonStyle.equals(CANCEL) || mButtonStyle.equals(DONE)){
                mButtonNum = 1;
            }else {
                mButtonNum = 2;
            }
            buildButtons();
        }
    }
    
    private void buildButtons(){
        setBackgroundResource(com.htc.R.drawable.common_main_panel_navbar);
        Button button1 = null;
        Button button2 = null;
        Context ctx = getContext();
        LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Old children are removed first, so rebuilding replaces the bar instead of stacking a
        // second one.
        removeAllViews();

        if(mButtonNum == 1){
            // Inflated without attaching, then added below with MATCH_PARENT in both directions.
            View view=vi.inflate(com.htc.R.layout.cmd_bar_1, this, false);
            button1 = (Button)view.findViewById(com.htc.R.id.cmd_bar_btn_1);

            if(mButtonStyle.equals(CANCEL)){
                button1.setText(ctx.getString(R.string.noButton));
            }else if(mButtonStyle.equals(DONE)){
                button1.setText(ctx.getString(R.string.htc_done));
            } else {
                button1.setText(ctx.getString(R.string.noButton));
            }
            addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }else{
            View view=vi.inflate(com.htc.R.layout.cmd_bar_2, this, false);
            button1 = (Button)view.findViewById(com.htc.R.id.cmd_bar_btn_1);
            button2 = (Button)view.findViewById(com.htc.R.id.cmd_bar_btn_2);

            if(mButtonStyle.equals(OK_CANCEL)){
                button1.setText(ctx.getString(R.string.yesButton));
                button2.setText(ctx.getString(R.string.noButton));
            }else if(mButtonStyle.equals(SAVE_CANCEL)){
                button1.setText(ctx.getString(R.string.button_save));
                button2.setText(ctx.getString(R.string.noButton));
            }else if (mButtonStyle.equals(NEXT_CANCEL)) {
                button1.setText(ctx.getString(R.string.nextButton));
                button2.setText(ctx.getString(R.string.noButton));
            }else if (mButtonStyle.equals(DONE_CANCEL)) {
                button1.setText(ctx.getString(R.string.doneButton));
                button2.setText(ctx.getString(R.string.noButton));
            }else if (mButtonStyle.equals(SEND_CANCEL)) {
                button1.setText(ctx.getString(R.string.sendButton));
                button2.setText(ctx.getString(R.string.noButton));
            } else {
                button1.setText(ctx.getString(R.string.button_save));
                button2.setText(ctx.getString(R.string.noButton));
            }

            addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    public View getButton1View(){
        return findViewById(com.htc.R.id.cmd_bar_btn_1);
    }

    public View getButton2View(){
        // For one-button styles no lookup is made and null is returned.
        if(mButtonNum == 1){
            return null;
        }else{
            return findViewById(com.htc.R.id.cmd_bar_btn_2);
        }
    }
}
