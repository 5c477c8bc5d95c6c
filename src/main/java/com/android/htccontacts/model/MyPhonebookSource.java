/*
 * Registers a writable contact source under its own account type, inheriting every data kind
 * unchanged from FallbackSource.
 */
package com.android.htccontacts.model;

public class MyPhonebookSource extends FallbackSource {

    public static final String ACCOUNT_TYPE = "com.htc.android.myphonebook";
    public static final String ACCOUNT_NAME = "myphonebook";

    public MyPhonebookSource(String packageName) {
        accountType = ACCOUNT_TYPE;
        resPackageName = packageName;
        summaryResPackageName = packageName;
        readOnly = false;
    }
}
