// Stand-in for the vendor framework's caller location text (com.htc.util.phone.CityIdInfo).
package com.htc.util.phone;

import android.text.TextPaint;
import android.text.TextUtils;

public class CityIdInfo {
    /**
     * Fits "place, region" into width: the part before the first separator is shortened with an
     * ellipsis so the rest stays whole; with no separator the end of the text is cut.
     */
    public static String ellipsizeStringBeforeSeparator(TextPaint paint, String text, int width, String separator) {
        if (paint.measureText(text) <= width) {
            return text;
        }
        int index = text.indexOf(separator);
        if (index < 0) {
            return TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END).toString();
        }
        String tail = text.substring(index);
        float room = Math.max(0, width - paint.measureText(tail));
        return TextUtils.ellipsize(text.substring(0, index), paint, room, TextUtils.TruncateAt.END) + tail;
    }
}
