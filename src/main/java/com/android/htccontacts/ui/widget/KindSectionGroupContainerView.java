/*
 * A vertical LinearLayout that draws its children and then paints rounded-edge strips over the top
 * of the first visible child and the bottom of the last one. enableRoundEdge, called from both
 * constructors, chooses the look. Under the Espresso customization it sets a four-corner
 * background resource, and dispatchDraw paints no strips. Otherwise it loads the top and bottom
 * drawables that drawTopRound and drawBottomRound paint. drawRemainSpace is separate: it fills the
 * space below the last visible child with a near-black rectangle.
 */
package com.android.htccontacts.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.android.htccontacts.R;
import com.htc.util.contacts.BuildUtils;

public class KindSectionGroupContainerView extends LinearLayout {
    /**
     * Read by dispatchDraw on every frame; change it through enableRoundEdge so the drawables stay
     * in step.
     */
    protected boolean bRoundAtTopAndBottom = true;
    protected Drawable mTopRound;
    protected Drawable mBottomRound;

    /**
     * Strip height in raw pixels, not scaled by screen density.
     */
    protected int mRoundHeight = 10;
    public KindSectionGroupContainerView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        enableRoundEdge(true);
    }

    public KindSectionGroupContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        enableRoundEdge(true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the strips land on top of them.
        super.dispatchDraw(canvas);

        // Espresso builds already got their rounded look from the background set in
        // enableRoundEdge.
        if(bRoundAtTopAndBottom && !BuildUtils.Customization.isEspresso()) {
            drawTopRound(canvas);
            drawBottomRound(canvas);
        }
    }

    public void enableRoundEdge(boolean b) {
        bRoundAtTopAndBottom = b;
        if(b) {
            Context context = getContext();
            // This branch leaves the strip drawables as they were, because dispatchDraw never
            // paints them on Espresso.
            if (BuildUtils.Customization.isEspresso()) {
                setBackgroundResource(R.drawable.list_item_4round);
            } else {
                mTopRound = context.getResources().getDrawable(com.htc.R.drawable.trans_topround);
                mBottomRound = context.getResources().getDrawable(com.htc.R.drawable.trans_bottomround);
            }
        } else {
            // With the drawables cleared, drawTopRound and drawBottomRound paint nothing even when
            // called directly.
            mTopRound = null;
            mBottomRound = null;
        }
    }

    public void drawTopRound( Canvas canvas ) {
        if(mTopRound != null) {
            final int size = this.getChildCount();
            View btnShown = null;
            // Finds the first child that is VISIBLE; INVISIBLE and GONE children are skipped.
            for (int i = 0; i < size; i++) {
                final View v = this.getChildAt(i);
                int visibility = v.getVisibility();
                if (visibility == View.VISIBLE) {
                    btnShown = v;
                    break;
                }
            }
            // With no visible child, nothing is drawn.
            if (btnShown != null) {
                int top = btnShown.getTop();
                int right = this.getMeasuredWidth();
                // Example: a first visible child with top 40 gives a strip from 40 to 50 across
                // the full measured width.
                mTopRound.setBounds(0, top, right, top + mRoundHeight);
                mTopRound.draw(canvas);
            }
        }
    }

    public void drawBottomRound( Canvas canvas ) {
        if(mBottomRound != null) {
            final int size = this.getChildCount();
            View btnShown = null;
            // Scans backwards to find the last visible child.
            for (int i = size - 1; i >= 0; i--) {
                final View v = this.getChildAt(i);
                int visibility = v.getVisibility();
                if (visibility == View.VISIBLE) {
                    btnShown = v;
                    break;
                }
            }
            if (btnShown != null) {
                int bottom = btnShown.getBottom();
                int right = this.getMeasuredWidth();
                // Example: a last visible child with bottom 200 gives a strip from 190 to 200.
                mBottomRound.setBounds(0, bottom - mRoundHeight, right, bottom);
                mBottomRound.draw(canvas);
            }
        }
    }
    /**
     * Unlike the strip methods, this ignores the round-edge flag and the drawables.
     */
    public void drawRemainSpace(Canvas canvas ){
        final int size = this.getChildCount();
        View btnShown = null;
        for (int i = size - 1; i >= 0; i--) {
            final View v = this.getChildAt(i);
            int visibility = v.getVisibility();
            if (visibility == View.VISIBLE) {
                btnShown = v;
                break;
            }
        }
        int right = 0;
        int top = 0;
        // With no visible child, top stays 0, so the whole view height is filled.
        if (btnShown != null) {
            top = btnShown.getBottom();
            right = this.getMeasuredWidth();
        }
        Rect rect = new Rect();
        rect.left = 0;
        rect.right = this.getMeasuredWidth();
        rect.top = top;
        rect.bottom = this.getMeasuredHeight();
        //make sure there's a valid space to fill.
        if(top < rect.bottom ){
            Paint p = new Paint();
            p.setColor(0xFF010101);
            canvas.drawRect(rect, p);
        }
    }
}
