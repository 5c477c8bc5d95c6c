package com.android.htccontacts.widget;

import android.util.Log;

import com.htc.widget.HtcAbsListView;

/**
 * An implementation of HtcAbsListView.OnScrollListener.
 * 
 */
public class HtcAbsListViewOnScroll implements HtcAbsListView.OnScrollListener {

	/**
	 * Wraps an optional scroll listener and turns scroll state changes into fling start and end
	 * calls.
	 */
	private static final String TAG = "HtcAbsListViewOnScroll";

	private HtcAbsListViewOnFlingListener mHtcAbsListViewOnFlingListener;
	// It used to keep track of listView is flinging or not.
	private boolean mbListViewFling;
	private HtcAbsListView.OnScrollListener mOnScrollListener;

	/**
	 * Constructor without OnScrollListener
	 * 
	 * @param absListViewOnFlingListener   HtcAbsListViewOnFlingListener used to notify fling start and end. 
	 */
    public HtcAbsListViewOnScroll(HtcAbsListViewOnFlingListener absListViewOnFlingListener){
    	
    	mHtcAbsListViewOnFlingListener = absListViewOnFlingListener;
    }
    
	/**
	 * Constructor with OnScrollListener
	 * 
	 * @param onScrollListener   OnScrollListener used to handle the onScroll() 
	 */
    public HtcAbsListViewOnScroll(HtcAbsListViewOnFlingListener absListViewOnFlingListener, HtcAbsListView.OnScrollListener onScrollListener){
    	
    	mHtcAbsListViewOnFlingListener = absListViewOnFlingListener;
    	mOnScrollListener = onScrollListener;
    }
	
	@Override
	public void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(mOnScrollListener != null){
			
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
	 	Log.d(TAG,"onScrollStateChanged scrollState: " + scrollState);
	 	switch (scrollState) {
		    // 0 and 2 are the idle and fling scroll states. Touch scrolling, state 1, neither
		    // starts nor ends a fling.
		    case 0: // idle
		    	// End is sent only after a start was seen, so idle without a fling stays silent.
		    	if(mbListViewFling){
		    		mbListViewFling = false;
		    		if(mHtcAbsListViewOnFlingListener != null){
						mHtcAbsListViewOnFlingListener.onFlingEnd(view);
		    		}
		    	}
		    	break;
		    	
		    case 2: // fling
		    	mbListViewFling = true;
		    	if(mHtcAbsListViewOnFlingListener != null){
					mHtcAbsListViewOnFlingListener.onFlingStart(view);
		    	}
		        break;

	    	default:
	    	    break;
	    }

		// The wrapped listener always sees the state after the fling callbacks have run.
		if(mOnScrollListener != null){
			
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
		
	/**
	 * A method used outside to get if listView is fling or not.
	 */
	public boolean isFling() {
		return mbListViewFling;
	}
}
