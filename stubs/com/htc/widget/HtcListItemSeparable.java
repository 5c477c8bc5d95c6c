// Stand-in for the vendor framework's com.htc.widget.HtcListItemSeparable: a row tag telling HtcListView where to draw separators.
package com.htc.widget;

public interface HtcListItemSeparable {
    /** Whether a separator may be drawn at the bottom of the row carrying this tag. */
    boolean shouldDrawOnThis();

    /** Whether this row is separated from the next row, whose tag is given (null if none). */
    boolean shouldSeparate(Object listitem);
}
