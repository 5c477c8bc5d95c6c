/*
 * Reports how many adapters an implementing adapter wraps.
 */
package com.android.htccontacts.widget;

public interface IWrapperAdapter {
	public int getWrappedAdapterCount();
}
