/*
 * Binds contact rows from a cursor and puts a photo or a default avatar into each row's image
 * view. bindPhoto reads the photo id and URL through configurable column indexes and loads the
 * thumbnail synchronously, recycling the bitmap the view showed before. The deprecated setPhoto
 * path looks in a soft-reference cache first. On a miss it shows a default photo, remembers the
 * view, and posts a fetch message to the handler unless the list is flinging. The scroll listener
 * drops queued fetches on fling and re-posts them for every waiting view once the list leaves that
 * state. The handler loads each thumbnail only while the activity is alive, caches it, and sets it
 * only if the view still belongs to the same contact.
 */
package com.android.htccontacts.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.HtcContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;

import com.android.htccontacts.util.PhotoUtils;
import com.htc.R;
import com.htc.widget.HtcAbsListView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;

public class PhotoPeopleCursorAdapter extends ResourceCursorAdapter
        implements HtcAbsListView.OnScrollListener {

    /**
     * The message code used for image fetch requests posted to mHandler and removed by
     * clearImageFetching.
     */
    protected static final int FETCH_IMAGE_MSG = 1;

    private static final String TAG = "PhotoPeopleCursorAdapter";
    private static final boolean DEBUG = true;

    /**
     * Integer.MAX_VALUE means that no column is mapped; in that case getLong returns 0 and
     * getString returns null.
     */
    protected int mIdxPhotoId = Integer.MAX_VALUE;

    protected int mIdxPhotoUrl = Integer.MAX_VALUE;

    /**
     * Holds the latest list scroll state; the value 2 is treated as fling, which suppresses new
     * fetch requests.
     */
    private int mScrollState;

    /**
     * The handler is created on the thread that constructs the adapter, so fetches run and views
     * are updated on that thread.
     */
    protected ImageFetchHandler mHandler = new ImageFetchHandler();

    /**
     * Bitmaps are keyed by contact id. Soft references let the runtime reclaim them under memory
     * pressure, and cleared entries are removed when a lookup finds them.
     */
    private HashMap<Long, SoftReference<Bitmap>> mBitmapCache = new HashMap<Long, SoftReference<Bitmap>>();

    /**
     * Views currently showing a default photo while waiting for a fetch. A view is removed only
     * after the handler sets its real image.
     */
    private HashSet<ImageView> mItemsMissingImages = new HashSet<ImageView>();

    /**
     * Held weakly so the adapter does not keep the activity alive; while it is unset or cleared,
     * fetch messages are ignored.
     */
    private WeakReference<Activity> mActivityRef;
    private PhotoUtils mPhotoUtils;

    public PhotoPeopleCursorAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
        super(context, layout, c, autoRequery);
    }

    public PhotoPeopleCursorAdapter(Context context, Cursor c) {
        // Uses the default two-text list item layout with automatic requery enabled.
        this(context, R.layout.htc_list_item_image_ball_2text_2stamp, c, true);
    }

    protected void updateIndex(Cursor cursor) {
    }

    protected void setPhotoUtils(PhotoUtils utils) {
        this.mPhotoUtils = utils;
    }
    
    public void setActivity(Activity activity) {
        if(activity == null) {
            this.mActivityRef = null;
        } else {
            this.mActivityRef = new WeakReference<Activity>(activity);            
        }
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    public void setScrollState(int scrollState) {
        this.mScrollState = scrollState;
    }

    @Override
    public void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
        this.mScrollState = scrollState;
        // 2: fling
        if (scrollState == 2) {
            this.clearImageFetching();
        } else {
            this.processMissingImageItems(view);
        }
    }

    private void processMissingImageItems(HtcAbsListView view) {
        for (ImageView iv : this.mItemsMissingImages) {
            sendFetchImageMessage(iv);
        }
    }

    public void clearImageFetching() {
        this.mHandler.clearImageFecthing();
    }

    private class ImageFetchHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            if (mActivityRef != null) {
                Activity activity = mActivityRef.get();
                // Skipping finishing activities avoids querying the content resolver after the
                // screen is closing.
                if (activity != null && !activity.isFinishing()) {
                    switch (message.what) {
                        case FETCH_IMAGE_MSG:
                            Object obj = message.obj;
                            if (obj != null) {
                                ImageView iv = (ImageView)obj;
                                PhotoInfo info = (PhotoInfo) iv.getTag();
                                if (info != null) {
                                    long key = info.contactId;
                                    if (key != 0) {
                                        Bitmap bitmap = null;
                                        try {
                                            // If loading runs out of memory, the bitmap stays null
                                            // and the view keeps its default photo.
                                            bitmap = PhotoUtils.loadContactThumbnail(key, activity.getContentResolver());
                                        } catch (OutOfMemoryError oom) {
                                            // keep the default photo
                                        }
                                        if (bitmap != null) {
                                            mBitmapCache.put(key, new SoftReference<Bitmap>(bitmap));
                                            // The view may have been rebound to another row since
                                            // the message was posted, so its tag is read again,
                                            // and the image is applied only if it still refers to
                                            // the same contact id.
                                            synchronized (iv) {
                                                info = (PhotoInfo) iv.getTag();
                                                long key2 = info.contactId;
                                                if (key2 == key) {
                                                    iv.setImageBitmap(bitmap);
                                                    mItemsMissingImages.remove(iv);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        public void clearImageFecthing() {
            removeMessages(FETCH_IMAGE_MSG);
        }
    }

    public static final class PhotoInfo {
        public int position;

        @Deprecated
        public long contactId;

        public long photoId;

        public String photoUrl;

        public Bitmap bitmap;

        @Deprecated
        public PhotoInfo(int position, long contactId) {
            this.position = position;
            this.contactId = contactId;
        }

        public PhotoInfo(int position, String photoUri) {
            this.position = position;
            this.photoUrl = photoUri;
        }

        public PhotoInfo(int position, long photoId, String photoUrl) {
            this.position = position;
            this.photoId = photoId;
            this.photoUrl = photoUrl;
        }
    }

    protected void bindPhoto(Context context, Cursor cursor, ImageView quickContactBadge, String accountType) {

            // An account of this type always gets the SIM default photo, without any lookup.
            if (android.text.TextUtils.equals("com.anddroid.contacts.sim", accountType)) {
                this.setDefaultPhoto(quickContactBadge, true);
            } else{
                final long photoId = getLong(cursor, this.mIdxPhotoId);
                final int pos = cursor.getPosition();
                final String photoUri = getString(cursor, this.mIdxPhotoUrl);
                PhotoInfo oldInfo = (PhotoInfo) quickContactBadge.getTag();
                PhotoInfo info = new PhotoInfo(pos, photoId, photoUri);
                quickContactBadge.setTag(info);
    
                // A photo id of 0 with an empty URI shows the default avatar. A photo id of 0 with
                // a non-empty URI leaves the current image untouched here.
                if (photoId == 0) {
                    if (TextUtils.isEmpty(photoUri)) {
                        this.setDefaultPhoto(quickContactBadge, false);
                    }
    
                } else{
                    Bitmap oldBitmap = oldInfo == null ? null : oldInfo.bitmap;
                    Bitmap bitmap = HtcContactsContract.ThumbnailsSequence.loadThumbnail(photoId, null);
                    if (bitmap != null) {
                        quickContactBadge.setImageBitmap(bitmap);
                        info.bitmap = bitmap;

                    } else {
                        if (DEBUG) Log.w(TAG, "bindPhoto. find no thumbnail for: " + photoId);
                        this.setDefaultPhoto(quickContactBadge, false);
                    }
                    // The previous bitmap is recycled only after the view has been given its
                    // replacement, so the view never draws a recycled bitmap.
                    if (oldBitmap != null) {
                        oldBitmap.recycle();
                    }
                }
            }
    }


    private long getLong(Cursor cursor, int idx) {
        long value = 0;

        if ((idx != Integer.MAX_VALUE) && !cursor.isNull(idx)) {
            value = cursor.getLong(idx);
        }

        return value;
    }

    private String getString(Cursor cursor, int idx) {
        String value = null;

        if ((idx != Integer.MAX_VALUE) && !cursor.isNull(idx)) {
            value = cursor.getString(idx);
        }

        return value;
    }

    /**
     * Returns the cached bitmap for the URI, or null. An entry whose soft reference was cleared is
     * removed so the map does not keep dead keys.
     */
    private Bitmap getPhotoAndUpdate(String photoUri,
            HashMap<String, SoftReference<Bitmap>> bitmaps) {
        Bitmap bitmap = null;

        SoftReference<Bitmap> ref = bitmaps.get(photoUri);
        if (ref != null) {
            bitmap = ref.get();
            if (bitmap == null) {
                bitmaps.remove(photoUri);
            }
        }

        return bitmap;
    }

    private Bitmap getPhotoAndUpdate(long photoId, HashMap<Long, SoftReference<Bitmap>> bitmaps) {
        Bitmap bitmap = null;

        SoftReference<Bitmap> ref = bitmaps.get(photoId);
        if (ref != null) {
            bitmap = ref.get();
            if (bitmap == null) {
                bitmaps.remove(photoId);
            }
        }

        return bitmap;
    }

    @Deprecated
    protected void setPhoto(Cursor cursor, int idx, ImageView iv, boolean bSIM) {
        long id = 0;

        if (!cursor.isNull(idx)) {
            id = cursor.getLong(idx);
        }

        int position = cursor.getPosition();

        iv.setTag(new PhotoInfo(position, id));

        // Ids of zero or below, including a null column (read as 0), always get the default photo
        // with no fetch.
        if (id <= 0) {
            this.setDefaultPhoto(iv, bSIM);
        } else {
            Bitmap photo = null;

            // Look up the cached photo first.
            SoftReference<Bitmap> ref = this.mBitmapCache.get(id);
            if (ref != null) {
                photo = ref.get();
                if (photo == null) {
                    this.mBitmapCache.remove(id);
                }
            }

            if (photo != null) {
                iv.setImageBitmap(photo);
            } else {
                this.setDefaultPhoto(iv, bSIM);
                this.mItemsMissingImages.add(iv);

                // 2: fling
                if (this.mScrollState != 2) {
                    this.sendFetchImageMessage(iv);
                }
            }
        }
    }

    /**
     * When PhotoUtils is set, it chooses the drawable (type 1 for SIM, 0 otherwise); without it,
     * the built-in SIM or avatar icon is used.
     */
    private void setDefaultPhoto(ImageView iv, boolean bSIM) {
        if(bSIM) {
            if (mPhotoUtils != null) {
                mPhotoUtils.setPhotoDrawableByType(iv, 1);
            } else {
                iv.setImageResource(R.drawable.common_icon_default_sim);
            }
        }else{
            if (mPhotoUtils != null) {
                mPhotoUtils.setPhotoDrawableByType(iv, 0);
            } else {
                iv.setImageResource(R.drawable.common_icon_default_avatar);
            }
        }
    }

    private void sendFetchImageMessage(ImageView iv) {
        // The message carries the view itself, not the id, so the handler reads whatever PhotoInfo
        // the view holds when the message is handled.
        Message msg = new Message();

        msg.what = FETCH_IMAGE_MSG;
        msg.obj = iv;

        this.mHandler.sendMessage(msg);
    }
}
