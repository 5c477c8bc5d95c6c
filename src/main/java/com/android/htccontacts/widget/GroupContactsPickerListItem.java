/*
 * Shows one group as a list row with a name, an icon decoded from the cursor's "photo" blob, and a
 * checkbox. The icon can be decoded at once on the calling thread with loadBitmap, or later with
 * delayLoadBitmap. The later path decodes on the given handler's thread and posts the result back
 * to the main looper. The field mIconLoadToken connects the two paths: each new load, and each
 * release, replaces it, so a decode that finishes late sees a different token and drops its
 * bitmap. The row owns the bitmap it shows and recycles it on release or on the next load.
 */
package com.android.htccontacts.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.R;

public class GroupContactsPickerListItem extends LinearLayout {

    private TextView mName;

    private ImageView mIconView;
    
    private CheckBox mCheck;

    private Bitmap mIconBitmap;
    
    private Cursor mCursor;
    
    private final int mDefault_Group_Icon_ResId = R.drawable.common_icon_default_group;
    
    /**
     * This token tags every query this row posts, so one call can cancel all of them.
     */
    private final Object mGroupIcon_Query_Token = new Object();

    private Object mIconLoadToken;
    
    public GroupContactsPickerListItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.htc_list_item_image_ball_2text_2stamp_checkbox_flatten, this);
        init();
    }
    
    public GroupContactsPickerListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private void init() {
        mName = (TextView) findViewById(R.id.txt_1x1);
        mIconView = (ImageView) findViewById(R.id.photo);
        mCheck = (CheckBox) findViewById(R.id.chk_1x1);
        View v;
        v = findViewById(R.id.txt_2x1);
        if(v != null) {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.txt_2x2);
        if(v != null) {
            v.setVisibility(View.GONE);
        }
        
        // The second text line and the data line are hidden, and the name line is given a full
        // list-item height.
        mName.getLayoutParams().height = (int) getResources().getDimension(R.dimen.htc_list_item_height);
    }
    
    public final void bind(Cursor c) {
        mCursor = c;
        
        loadBitmap();
        
        boolean isChecked = false;
        // Binding always leaves the row unchecked; the caller sets the real state with toogle.
        mCheck.setChecked(isChecked);
    }
    
    public void toogle(boolean isCheck) {
        if(mCheck != null) {
            mCheck.setChecked(isCheck);
        }
    }
    
    public void loadBitmap() {
        // Clearing the token makes any pending delayed load drop its result instead of replacing
        // this synchronous one.
        mIconLoadToken = null;
        if(mIconBitmap != null) {
            release();
        }
        
        if(mIconView != null) {
            getIconBitmap();
            
            if(mIconBitmap != null) {
                mIconView.setImageBitmap(mIconBitmap);
            } else {
                mIconView.setImageResource(mDefault_Group_Icon_ResId);
            }
        }
    }
    
    public void delayLoadBitmap(Handler queryhandler) {
        if(mIconBitmap != null) {
            release();
        }
        
        // Cancels queries from earlier calls on this row that have not run yet, so they do not
        // decode with an older blob.
        queryhandler.removeCallbacksAndMessages(mGroupIcon_Query_Token);
        
        if(mIconView != null) {
            mIconView.setImageResource(mDefault_Group_Icon_ResId);
        }
        
        // The blob is read now, on the calling thread, from the cursor bound at this moment,
        // because the cursor may be moved or rebound before the query runs.
        final byte[] iconBlob = getIconBlob();
        final Object loadToken = new Object();
        mIconLoadToken = loadToken;
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        // A one-element array carries the decoded bitmap from the query runnable to the UI
        // runnable, since the captured locals must be final.
        final Bitmap[] decoded = new Bitmap[1];
        
        final Runnable setBitampToViewRunnable = new Runnable() {
            @Override
            public void run() {
                // If another load or release has run since this one started, the token no longer
                // matches, and the bitmap is recycled rather than shown.
                if(loadToken != mIconLoadToken) {
                    if(decoded[0] != null) {
                        decoded[0].recycle();
                    }
                    return;
                }
                mIconBitmap = decoded[0];
                if(mIconView != null) {
                    mIconView.setImageBitmap(mIconBitmap);
                }
            }
        };
        
        Runnable queryRun = new Runnable() {

            @Override
            public void run() {
                decoded[0] = decodeIconBitmap(iconBlob);
                
                // The decoded bitmap is set on the UI thread through a handler on the main looper.
                uiHandler.post(setBitampToViewRunnable);
            }
        };
        
        // The query is scheduled 10 ms after now on the uptime clock and tagged with the shared
        // token so it can be cancelled.
        queryhandler.postAtTime(queryRun, mGroupIcon_Query_Token, SystemClock.uptimeMillis() + 10);
    }

    private void getIconBitmap() {
        mIconBitmap = obtainIconBitmap();
    }
    
    private Bitmap obtainIconBitmap() {
        return decodeIconBitmap(getIconBlob());
    }
    
    /**
     * The column is looked up by name; a missing column or a null cursor gives null, which leads
     * to the default icon.
     */
    private byte[] getIconBlob() {
        if(mCursor != null) {
            int index = mCursor.getColumnIndex("photo");
            if(index >= 0) {
                return mCursor.getBlob(index);
            }
        }
        return null;
    }
    
    /**
     * A null or empty array gives null without calling the decoder. BitmapFactory also returns
     * null for bytes it cannot decode.
     */
    private static Bitmap decodeIconBitmap(byte[] b_array) {
        if(b_array != null && b_array.length > 0) {
            return BitmapFactory.decodeByteArray(b_array, 0, b_array.length);
        }
        return null;
    }
    
    /**
     * The view is cleared before the bitmap is recycled, so it never draws a recycled bitmap.
     * Clearing the token cancels the effect of any pending delayed load.
     */
    public void release() {
        mIconLoadToken = null;
        if(mIconView != null) {
            mIconView.setImageDrawable(null);
            mIconView.setBackgroundDrawable(null);
        }
        if(mIconBitmap != null) {
            mIconBitmap.recycle();
            mIconBitmap = null;
        }
    }

}
