/*
 * Holds an insert flag and an insert time, both cleared on construction.
 */
package com.android.htccontacts.ui.widget;

public class ItemDataViewTag {
    boolean isInsert = false;
    long mNewInsertTime = 0;
    public ItemDataViewTag(){
        isInsert = false;
        mNewInsertTime = 0;
    }
}
