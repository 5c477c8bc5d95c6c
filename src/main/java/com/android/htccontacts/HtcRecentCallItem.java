/*
 * A LinearLayout row that carries the data for one call-log entry: the number, person id, record
 * number, bitmap and a SIM flag. Callers set these through the setters, and the class adds no
 * drawing or layout logic of its own.
 */
package com.android.htccontacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class HtcRecentCallItem extends LinearLayout {
    String mNumber;
    long mPersonId;
    Bitmap mBitmap;
    long mRecordNumber;
    
    /**
     * False until setSim is called, so a row is treated as non-SIM by default.
     */
    private boolean mbSim=false;
    
    public boolean isSim() {
        return mbSim;
    }
    public void setSim(boolean mbSim) {
        this.mbSim = mbSim;
    }
    public HtcRecentCallItem(Context context) {
        super(context);
    }    
    
    public HtcRecentCallItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
    
    protected void setPersonId(long personId) {
        this.mPersonId = personId;
    }
    
    protected void setNumber(String number) {
        this.mNumber = number;
    }
    
    protected void setRecordNumber(long number) {
        this.mRecordNumber = number;    
    }
}
