/*
 * Receives a display string that arrives later; this base version ignores it.
 */
package com.android.htccontacts.ui.widget;

class DelayStringCallback {
    public void callBack(String str){
        
    }
}
