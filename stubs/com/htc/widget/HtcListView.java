// Stand-in for the vendor framework's com.htc.widget.HtcListView, built on the platform's ListView.
package com.htc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A list whose row separators follow the rows' tags: the divider is drawn over the bottom of a
 * row, except where the row's HtcListItemSeparable tag says the next row is not separated from it.
 */
public class HtcListView extends HtcAbsListView {
    private Drawable mSeparator;
    private int mSeparatorHeight;
    private boolean mFillEmpty;

    public HtcListView(Context context) {
        super(context);
        mFillEmpty = true;
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFillEmpty = true;
    }

    public HtcListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFillEmpty = true;
    }

    /** Height of the space above the first row. */
    public void setTopBorderHeight(int height) {
        setPadding(getPaddingLeft(), height, getPaddingRight(), getPaddingBottom());
    }

    /** Whether separators go on below the last row, through the empty part of the list. */
    public void setFillEmpty(boolean fillEmpty) {
        mFillEmpty = fillEmpty;
        invalidate();
    }

    @Override
    public void setDivider(Drawable divider) {
        // Rows touch; the separator is drawn over them in dispatchDraw.
        mSeparator = divider;
        mSeparatorHeight = divider == null ? 0 : Math.max(divider.getIntrinsicHeight(), 1);
        super.setDivider(null);
    }

    @Override
    public Drawable getDivider() {
        return mSeparator;
    }

    @Override
    public void setDividerHeight(int height) {
        mSeparatorHeight = height;
        invalidate();
    }

    @Override
    protected HeaderViewListAdapter wrapHeaderListAdapterInternal(ArrayList<FixedViewInfo> headerViewInfos,
            ArrayList<FixedViewInfo> footerViewInfos, ListAdapter adapter) {
        return new HtcHeaderViewListAdapter(headerViewInfos, footerViewInfos, adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSeparator == null || mSeparatorHeight <= 0) {
            return;
        }
        final int childCount = getChildCount();
        final int first = getFirstVisiblePosition();
        final int itemCount = getCount();
        final int left = getPaddingLeft();
        final int right = getWidth() - getPaddingRight();
        int bottom = 0;
        int rowHeight = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            bottom = child.getBottom();
            rowHeight = child.getHeight();
            if (first + i >= itemCount - 1) {
                break;
            }
            final Object tag = child.getTag();
            if (tag instanceof HtcListItemSeparable) {
                final Object next = i + 1 < childCount ? getChildAt(i + 1).getTag() : null;
                final HtcListItemSeparable separable = (HtcListItemSeparable) tag;
                if (!separable.shouldDrawOnThis() || !separable.shouldSeparate(next)) {
                    continue;
                }
            }
            drawSeparator(canvas, left, right, bottom);
        }
        if (mFillEmpty && childCount > 0 && first + childCount >= itemCount && rowHeight > 0) {
            final int end = getHeight() - getPaddingBottom();
            for (int y = bottom; y <= end; y += rowHeight) {
                drawSeparator(canvas, left, right, y);
            }
        }
    }

    private void drawSeparator(Canvas canvas, int left, int right, int bottom) {
        mSeparator.setBounds(left, bottom - mSeparatorHeight, right, bottom);
        mSeparator.draw(canvas);
    }
}
