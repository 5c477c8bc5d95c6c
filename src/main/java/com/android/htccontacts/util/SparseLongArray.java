package com.android.htccontacts.util;

import android.util.LongSparseArray;

/**
 * Maps long keys (contact ids) to values; the platform's LongSparseArray does the work.
 */
public class SparseLongArray<E> extends LongSparseArray<E> {

    public SparseLongArray() {
        super();
    }
}
