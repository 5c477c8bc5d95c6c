/*
 * Wraps a contacts list adapter so the list shows an optional insert row, then a fixed "my
 * contact" card, then the wrapped adapter's rows. Every position-based method first steps past the
 * insert row when mIsInsertNewViewShown is set, then past the card, and passes the remaining index
 * to mAdapter. With the insert row shown, position 2 is wrapped item 0. The card view is inflated
 * once with placeholder text. refreshMyContactCard posts a delayed message whose handler starts
 * MyContactAsyncQuery, which reads the card's name, photo id and lookup key off the main thread
 * and then writes them into the card view.
 */
package com.android.htccontacts.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.PhotoUtils;
import com.htc.R;
import com.htc.util.contacts.BuildUtils;
import com.htc.util.contacts.ContactsUtility;
import com.htc.widget.HtcListItemSeparableType;
import com.htc.widget.InsertNewListAdapter;
import com.htc.widget.InsertNewListAdapterInterface;

import java.lang.ref.WeakReference;

public class AllPeopleListWrapperAdapter extends InsertNewListAdapter {
  private static final String TAG = "AllPeopleListWrapperAdapter";
  private static final int MSG_REFRESH_MY_CONTACT = 1;

  /**
   * Held weakly and passed on to every MyContactAsyncQuery, which does nothing once the activity
   * has been collected.
   */
  private WeakReference<BaseListActivity> mRefListActivity;

  /**
   * Stays -1 until getItemViewType first meets the card row and hands it the next internal type
   * number.
   */
  protected int mMyContactViewType = -1;
  protected View mMyContactView = null;
  // Handler to refresh my contact card
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Each refresh message starts a new query task, and messages are not merged, so two refresh
      // calls within the delay run two queries.
      switch (msg.what) {
        case MSG_REFRESH_MY_CONTACT: {
          new MyContactAsyncQuery(mRefListActivity, mMyContactView).execute();
          break;
        }
      }
    }
  };


  public AllPeopleListWrapperAdapter(BaseListActivity activity, InsertNewListAdapterInterface adapter) {
    super(adapter,true);
    mRefListActivity = new WeakReference<BaseListActivity>(activity);
    
    // Builds the card from the two-line list item layout and, unless the Espresso customization is
    // active, tags it so the list treats it as a separable item.
    if (mMyContactView == null) {
      LayoutInflater inflater = 
        (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mMyContactView = 
        inflater.inflate(R.layout.htc_list_item_image_ball_2text_2stamp, null);
      initMyContactView(mMyContactView);
      if(!BuildUtils.Customization.isEspresso())
      	mMyContactView.setTag(new SimpleHtcListItemSeparable("MyContactEntry"));
    }
  }

  /**
   * Sets placeholder content (the "me" label, the card subtitle and the default avatar) that stays
   * visible until a query result replaces it.
   */
  private static void initMyContactView(View myContactView) {
    if (myContactView != null) {
      TextView primary = (TextView)myContactView.findViewById(R.id.txt_1x1);
      TextView content = (TextView)myContactView.findViewById(R.id.txt_1x2);
      TextView secondary = (TextView)myContactView.findViewById(R.id.txt_2x1);
      ImageView photo = (ImageView)myContactView.findViewById(R.id.photo);
      primary.setText(com.android.htccontacts.R.string.label_me);
      content.setVisibility(View.GONE);
      secondary.setText(com.android.htccontacts.R.string.label_my_contact_card);
      photo.setImageResource(R.drawable.common_icon_default_avatar);
    }
  }

  public void refreshMyContactCard() {
    // Uses a default delay of 200 ms.
    refreshMyContactCard(200);
  }

  public void refreshMyContactCard(long delay) {
    Message msg = mHandler.obtainMessage(MSG_REFRESH_MY_CONTACT);
    mHandler.sendMessageDelayed(msg, delay);
  }

  public int getCount() {
    // Adds one row for the card to the count super reports.
    return super.getCount() + 1;
  }

  public Object getItem(int position) {
    if (mIsInsertNewViewShown && position == 0) {
      return super.getItem(0);
    }
    // With the insert row shown, position 3 becomes 2 here, then 1 after the card check, so
    // wrapped item 1 is returned.
    if(mIsInsertNewViewShown) {
    	position --;
    }
    if (position == 0) {
      // The card row has no data object, so a marker string is returned in its place.
      return new String("MyContact");
    }
    --position;
    if (position >= 0 && position < mAdapterItemCount) {
      return mAdapter.getItem(position);
    }
    return null;
  }

  public long getItemId(int position) {
  	if(mIsInsertNewViewShown && position == 0) {
  		// The insert row reports id 0, the card id 1, and wrapped rows keep their own ids.
  		return 0;
  	}
  	
  	if(mIsInsertNewViewShown) {
  		position --;
  	}
    if (position == 0) {
      return 1;
    }
    --position;
    if (position >= 0 && position < mAdapterItemCount) {
      return mAdapter.getItemId(position);
    }
    return 0;
  }
  
  public int getItemViewType(int position) {
  	if(mIsInsertNewViewShown && position == 0) {
  		// Internal type numbers are handed out lazily from the shared counter. If it starts at 0
  		// and the insert row is asked for first, the insert row gets 0 and the card gets 1.
  		if(mInsertViewType == -1) {
  			mInsertViewType = mInternalViewTypeCount ++;
  		}
  		return mInsertViewType;
  	}
  	
  	if(mIsInsertNewViewShown) {
  		position --;
  	}
  	if (position == 0) {
  		if(mMyContactViewType == -1) {
  			mMyContactViewType = mInternalViewTypeCount ++;
  		}
  		return mMyContactViewType;
  	}
  	position --;
  	// Positions past the wrapped items report type 0.
  	if( position < 0 || position >= mAdapterItemCount) {
  		return 0;
  	}
  	int type = mAdapter.getItemViewType(position);
  	// Each view type of the wrapped adapter is mapped once to its own internal number, so it never
  	// collides with the insert or card types. For example, wrapped type 5 seen after those two
  	// would become 2.
  	if(mAdaptersViewTypeMap.containsKey(type)) {
  		return mAdaptersViewTypeMap.get(type);
  	} else {
  		int internalType = mInternalViewTypeCount ++;
  		mAdaptersViewTypeMap.put(type, internalType);
  		return internalType;
  	}
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (mIsInsertNewViewShown && position == 0) {
      // On first use the insert view is built and its click goes to button_1x1 if the layout has
      // one, or else to the whole row. Later calls rebuild it from convertView.
      if (mInsertView == null) {
        mInsertView = mAdapter.getInsertView(convertView, parent);
        View buttonAdd = mInsertView.findViewById(R.id.button_1x1);
        if (buttonAdd != null) {
          buttonAdd.setOnClickListener(this);
        } else {
          mInsertView.setOnClickListener(this);
        }
        if(!BuildUtils.Customization.isEspresso())
        	mInsertView.setTag(new HtcListItemSeparableType(true,true));        
      } else {
      	if(convertView == null) {
      		Log.w(TAG, "get view : get insert view : convertview is null");
      	}
        mInsertView = mAdapter.getInsertView(convertView, parent);
        // A view that already has a click listener is clickable, so the listener is attached again
        // only when the rebuilt row is not clickable.
        if(!mInsertView.isClickable()) {
          View buttonAdd = mInsertView.findViewById(R.id.button_1x1);
          if (buttonAdd != null) {
            buttonAdd.setOnClickListener(this);
          } else {
            mInsertView.setOnClickListener(this);
          }
        }
		// A recycled view may already carry a tag, and only an untagged one gets a new separable
		// tag.
		if (mInsertView.getTag() == null &&!BuildUtils.Customization.isEspresso())
		{
			mInsertView.setTag(new HtcListItemSeparableType(true, true));
		}
      }
      return mInsertView;
    }
    if(mIsInsertNewViewShown) {
    	position --;
    }
    if(position == 0) {
    	if(mMyContactView == null)
    		mMyContactView.setOnClickListener(this);
    	if(!BuildUtils.Customization.isEspresso())
    	{
    		// When more than two rows exist the card is tagged with its second flag true,
    		// otherwise false.
    		if(getCount() > 2)
    			mMyContactView.setTag(new HtcListItemSeparableType(true,true));
    		else
    			mMyContactView.setTag(new HtcListItemSeparableType(true,false));
    	}
    	return mMyContactView;
    }
    --position;
    View v = null;
    if (position >= 0 && position < mAdapterItemCount) {
        // A failure in the wrapped adapter is logged, and null is returned for that row.
        try{
            v = mAdapter.getView(position, convertView, parent);
        }
        catch(Exception e) {
            Log.e(TAG, "exception: " + e.toString(), e);
        }
    } else {
        // Positions past the wrapped items get convertView back unchanged.
        v = convertView;
    }
    return v;
  }

  @Override
  public int getViewTypeCount() {
    // Counts two extra types for the insert and card rows on top of the wrapped adapter's types.
    return (mAdapter == null ? 2 : mAdapter.getViewTypeCount() + 2);
  }
  @Override
  public boolean isEmpty() {
    // The card row is always present, so the list never reports itself empty.
    return false;
  }
  @Override
  public boolean areAllItemsEnabled() {
    return mAdapter.areAllItemsEnabled();
  }
  @Override
  public boolean isEnabled(int position) {
  	// The insert row, the card and out-of-range positions are always enabled, and the rest are
  	// decided by the wrapped adapter.
  	if(mIsInsertNewViewShown && position == 0) 
  		return true;
  	
  	if(mIsInsertNewViewShown) {
  		position --;
  	}
  	if(position == 0)
  		return true;
  	position -- ;
  	if( position < 0 || position >= mAdapterItemCount) {
  		return true;
  	}
  	
    return (mAdapter == null ? false : mAdapter.isEnabled(position));
  }

  /**
   * The defaults of empty strings and a zero photo id stand for "nothing found". onPostExecute
   * turns them into the "me" label and the default avatar.
   */
  private static class MyContactData {
    public String displayName = "";
    public long photoId = 0;
    public String lookup = "";
  }

  private static class MyContactAsyncQuery extends AsyncTask<Void, Void, MyContactData> {
    WeakReference<BaseListActivity> mRefListActivity = null;
    WeakReference<View> mRefMyContactView = null;
    /**
     * These ids are static and shared by every query. They are looked up again only while either
     * one is still 0.
     */
    static long mMyContactRawId = 0;
    static long mMyContactId = 0;

    public MyContactAsyncQuery(WeakReference<BaseListActivity> refListActivity, View myContactView) {
      mRefListActivity = refListActivity;
      mRefMyContactView = new WeakReference<View>(myContactView);
    }

    @Override
    protected MyContactData doInBackground(Void... params) {
      MyContactData myContactData = new MyContactData();
      // If the activity has been collected, the empty defaults are returned and no query runs.
      if (mRefListActivity != null) {
        BaseListActivity listActivity = mRefListActivity.get();
        if (listActivity != null) {
          if (mMyContactRawId == 0 || mMyContactId == 0) {
            Bundle idBundle = ContactsUtility.getCacheMyContactIds(listActivity.getContentResolver());
            mMyContactRawId = idBundle.getLong(ContactsContract.CommonDataKinds.Phone._ID);
            mMyContactId = idBundle.getLong(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
          }
          ContentResolver resolver = listActivity.getContentResolver();
          // Selects the one contact whose _ID equals the cached contact id. Only the first row is
          // read, and the cursor is closed in finally even if a column lookup throws.
          Cursor c = resolver.query(
                      HtcContactsContract.Contacts.SIMPLE_CONTENT_URI,
                      new String[] {
                      		ContactsContract.Contacts.DISPLAY_NAME,
                      		ContactsContract.Contacts.PHOTO_ID,
                      		ContactsContract.Contacts.LOOKUP_KEY },
                      ContactsContract.Contacts._ID+"=" + mMyContactId,
                      null,
                      null
                      );
          try {
            if (c != null && c.moveToFirst()) {
              myContactData.displayName = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
              myContactData.photoId = c.getLong(c.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_ID));
              myContactData.lookup = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
            }
          } finally {
            if(null != c) c.close();
          }
        }
      }
      return myContactData;
    }

    @Override
    protected void onPostExecute(MyContactData result) {
      // Runs on the main thread. It touches the card only if both the activity and the card view
      // are still reachable.
      if (mRefListActivity != null) {
        BaseListActivity listActivity = mRefListActivity.get();
        View convertView = mRefMyContactView.get();
        if (listActivity != null && convertView != null && result != null) {
        	TextView primary = (TextView)convertView.findViewById(R.id.txt_1x1);
        	ImageView photo = (ImageView)convertView.findViewById(R.id.photo);
        	
        	if (TextUtils.isEmpty(result.displayName)) {
        		primary.setText(com.android.htccontacts.R.string.label_me);
        	} else {
        		primary.setText(result.displayName);
        	}
        	Bitmap thumb = null;
        	// A thumbnail is loaded only for a positive photo id. A zero id or a null bitmap
        	// leaves the default avatar.
        	if (result.photoId > 0) {
        		thumb = PhotoUtils.loadThumbnail(result.photoId);
        	}

        	if (thumb == null) {
        		photo.setImageResource(R.drawable.common_icon_default_avatar);
        	} else {
        		photo.setImageBitmap(thumb);
        	}
        }
      }
    }
  }
}
