// Stand-in for the platform's hidden com.android.internal.telephony.CallerInfo with the vendor's SIM lookup.
package com.android.internal.telephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CallerInfo {
    public String name;
    public String phoneNumber;
    public int numberType;
    /** The SIM phonebook record that matched, 0 when none. */
    public int recordNumber;

    public CallerInfo() {
    }

    /** Looks the number up in the SIM phonebook; contactUri is a SIM phone filter URI. */
    public static CallerInfo getSIMCallerInfo(Context context, Uri contactUri) {
        CallerInfo info = new CallerInfo();
        Cursor c = context.getContentResolver().query(contactUri, null, null, null, null);
        if (c == null) {
            return info;
        }
        try {
            if (c.moveToFirst()) {
                int index = c.getColumnIndex("name");
                if (index >= 0) {
                    info.name = c.getString(index);
                }
                index = c.getColumnIndex("number");
                if (index >= 0) {
                    info.phoneNumber = c.getString(index);
                }
                index = c.getColumnIndex("type");
                if (index >= 0) {
                    info.numberType = c.getInt(index);
                }
                index = c.getColumnIndex("record_number");
                if (index >= 0) {
                    info.recordNumber = c.getInt(index);
                }
            }
        } finally {
            c.close();
        }
        return info;
    }
}
