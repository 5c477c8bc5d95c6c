// Stand-in for the vendor framework's com.htc.widget.HtcListItemSeparableType: a row tag marking where its group starts and ends.
package com.htc.widget;

public class HtcListItemSeparableType implements HtcListItemSeparable {
    private boolean mTopRound;
    private boolean mBottomRound;

    /**
     * @param topRound the row starts a group
     * @param bottomRound the row ends a group
     */
    public HtcListItemSeparableType(boolean topRound, boolean bottomRound) {
        mTopRound = topRound;
        mBottomRound = bottomRound;
    }

    public void setTopRound(boolean topRound) {
        mTopRound = topRound;
    }

    public void setBottomRound(boolean bottomRound) {
        mBottomRound = bottomRound;
    }

    public boolean shouldDrawOnThis() {
        return true;
    }

    /** A row is separated from the next one when it ends a group or the next one starts one. */
    public boolean shouldSeparate(Object listitem) {
        return mBottomRound
                || (listitem instanceof HtcListItemSeparableType && ((HtcListItemSeparableType) listitem).mTopRound);
    }
}
