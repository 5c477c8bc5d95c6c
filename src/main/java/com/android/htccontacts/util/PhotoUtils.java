/*
 * Keeps a named, reference-counted cache of contact photo drawables keyed by number, plus stock
 * avatar, call-type and action drawables loaded from resources. Callers get an instance through
 * getUtility, call acquireContactPhotoCache before use, and call releaseontactPhotoCache when
 * done; the last release recycles the cached bitmaps still held and drops the instance from the
 * static registry. On a miss, getContactPhoto loads a thumbnail file through the
 * ThumbnailsSequence helpers and stores it under a pooled Key. Each hit or add raises the entry's
 * count. releaseContactPhoto, also driven by the list recycler listener when rows are scrapped,
 * lowers the count, recycles the bitmap at zero and returns the key to the pool. Decoding shares
 * one static BitmapFactory.Options, and lookups hand back one reused CacheResult per instance.
 */
package com.android.htccontacts.util;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.HtcContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.htc.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Final with a private constructor, so instances come only from getUtility; each instance has its
 * own cache, drawables and key pool.
 */
public final class PhotoUtils {
    /**
     * Initial map capacity, initial size of the free-key array, and the step by which that array
     * grows.
     */
    private static final int CACHE_INCREASE_SIZE = 50;

    /**
     * Once the map holds this many entries, newly loaded photos are returned without being cached.
     */
    private static final int CACHE_SIZE_MAX = 200;

    public static final boolean DEBUG = false;

    public static final int DEBUG_DEV = 1;

    public static final int DEBUG_LEVEL = 2;

    public static final int DEBUG_NEVER = 4;

    public static final int DEBUG_QA = 2;

    public static final int DEBUG_SHIP = 3;

    public static final boolean ERROR_DEBUG = true;

    /**
     * Created once by getBitmapOpts and shared by every instance and every static loader.
     */
    private static BitmapFactory.Options mOptions;

    /**
     * Photo, icon and action codes share one numbering from 0 to 7, so each code is distinct
     * across the three set...ByType methods.
     */
    public static final int PHOTO_TYPE_DEFAULT = 0;

    public static final int PHOTO_TYPE_SIM = PHOTO_TYPE_DEFAULT + 1;

    public static final int PHOTO_TYPE_CONTACT = PHOTO_TYPE_DEFAULT + 2;

    public static final int ICON_TYPE_INCOMING = PHOTO_TYPE_DEFAULT + 3;

    public static final int ICON_TYPE_OUTGOING = PHOTO_TYPE_DEFAULT + 4;

    public static final int ICON_TYPE_MISSED = PHOTO_TYPE_DEFAULT + 5;

    public static final int ICON_ACTION_VIEW = PHOTO_TYPE_DEFAULT + 6;

    public static final int ICON_ACTION_ADD = PHOTO_TYPE_DEFAULT + 7;

    public static final int NON_DEFINE = -1;

    /**
     * Positions of "_id" and "photo" in the projection below.
     */
    private static final int PEOPLE_THUMBNAIL_ID_COLUMN = 0;

    private static final int PEOPLE_THUMBNAIL_THUMBNAIL_COLUMN = 1;

    private static final String[] PeopleThumbnailTable = new String[] {
            "_id", "photo"
    };

    /**
     * Searched by getUtility(String) and pruned by removeFromInstances.
     */
    private static ArrayList<PhotoUtils> mInstances = new ArrayList<PhotoUtils>(1);

    /**
     * Created lazily and also added to the registry on creation.
     */
    private static PhotoUtils mDefaultInstance;

    private static final String TAG = "PhotoUtility";

    /**
     * One result object per instance; every lookup overwrites its fields, so a caller must read it
     * before the next lookup on the same instance.
     */
    private CacheResult mCacheResultInstance;

    private Drawable mActionAddDrawable;

    private Drawable mActionViewDrawable;

    /**
     * Empty array used only as the monitor held while cleanPhotoCache recycles bitmaps.
     */
    private int[] mBitmapLock = new int[0];

    /**
     * Values are soft references, so the collector may clear them under memory pressure; lookups
     * then treat the entry as missing.
     */
    private HashMap<Key, SoftReference<BitmapValue>> mContactPhotoCache;

    private Drawable mDefaultTypePhotoDrawable;

    private Drawable mIncomingIconDrawable;

    private Drawable mMissedIconDrawable;

    private String mName;

    /**
     * Number of acquire calls minus release calls; the cache is torn down when it reaches zero.
     */
    private int mPhotoCacheUserCount;

    private BroadcastReceiver mUpdateReceiver;

    private Drawable mOutgoingIconDrawable;

    /**
     * Stack of released keys for reuse; mFreeKeyIndex points at the top, and -1 means empty.
     */
    private Key[] mFreeKeys;

    private int mFreeKeyIndex = -1;

    private Drawable mSimTypePhotoDrawable;

    /**
     * Set by each acquire with a non-null context; drawables built with it get the display
     * density.
     */
    private Resources mRes;

    /**
     * Created once and shared by every list view passed to delicateRecyclerListener.
     */
    private MyRecyclerListener mRecyclerListener;

    private PhotoUtils(String name) {
        mName = name;
    }

    public static PhotoUtils getUtility() {
        if (null == mDefaultInstance) {
            mDefaultInstance = new PhotoUtils("default");
            mInstances.add(mDefaultInstance);
        }
        return mDefaultInstance;
    }

    /**
     * Names match case-insensitively, so "Dialer" and "dialer" get the same instance, and any
     * spelling of "default" goes to getUtility(). An unknown name creates and registers a new
     * instance.
     */
    public static PhotoUtils getUtility(String name) {
        PhotoUtils result;
        if (!name.equalsIgnoreCase("default")) {
            for (Iterator<PhotoUtils> iterator = mInstances.iterator(); iterator.hasNext();) {
                result = iterator.next();
                if (result != null && result.mName.equalsIgnoreCase(name)) {
                    return result;
                }
            }
        } else {
            return getUtility();
        }
        result = new PhotoUtils(name);
        mInstances.add(result);
        return result;
    }

    String getnName() {
        return mName;
    }

    /**
     * The listener releases the cached photo of each row the list moves to its scrap heap.
     */
    public void delicateRecyclerListener(AbsListView listView) {
        if (listView != null) {
            if (mRecyclerListener == null) {
                mRecyclerListener = new MyRecyclerListener();
            }
            listView.setRecyclerListener(mRecyclerListener);
        }
    }

    /**
     * The first call creates the map and a 50-slot key pool; every call raises the user count.
     * Drawables are loaded only where still null, so repeated calls reuse them.
     */
    public synchronized void acquireContactPhotoCache(Context context) {
        if (context != null) {
            mRes = context.getResources();
        }
        if (mContactPhotoCache == null) {
            mContactPhotoCache = new HashMap<Key, SoftReference<BitmapValue>>(
                    CACHE_INCREASE_SIZE);
            mFreeKeys = new Key[CACHE_INCREASE_SIZE];
            mFreeKeyIndex = -1;
        }
        mPhotoCacheUserCount++;
        if (context != null) {
            Resources resources = context.getResources();
            initResourceDrawables(resources);
        }

    }

    /**
     * Each call lowers the user count; when it is zero or below, the cache, pooled keys and
     * drawables are dropped.
     */
    public synchronized void releaseontactPhotoCache(Context context) {
        mPhotoCacheUserCount--;

        if (mPhotoCacheUserCount <= 0) {
            cleanPhotoCache();
        }
    }

    /**
     * Each drawable is loaded only when null. cleanPhotoCache nulls five of them, so a later
     * acquire reloads those five but keeps the two action drawables.
     */
    private void initResourceDrawables(Resources resources) {
        if (resources != null) {
            if (mDefaultTypePhotoDrawable == null) {
                mDefaultTypePhotoDrawable = resources
                        .getDrawable(R.drawable.common_icon_default_avatar);
            }
            if (mSimTypePhotoDrawable == null) {
                mSimTypePhotoDrawable = resources.getDrawable(R.drawable.common_icon_default_sim);
            }

            if (mIncomingIconDrawable == null) {
                mIncomingIconDrawable = resources
                        .getDrawable(R.drawable.people_browse_callhistory_incoming);
            }
            if (mOutgoingIconDrawable == null) {
                mOutgoingIconDrawable = resources
                        .getDrawable(R.drawable.people_browse_callhistory_outgoing);
            }
            if (mMissedIconDrawable == null) {
                mMissedIconDrawable = resources
                        .getDrawable(R.drawable.people_browse_callhistory_misscall);
            }

            if (mActionViewDrawable == null) {
                mActionViewDrawable = resources.getDrawable(R.drawable.phone_icon_contactcard);
            }

            if (mActionAddDrawable == null) {
                mActionAddDrawable = resources.getDrawable(R.drawable.phone_icon_addcontact);
            }

        }
    }

    private void dropAll() {

        mContactPhotoCache.clear();
    }

    private void unregisterUpdateReceiver(Context context) {

        if (mUpdateReceiver != null) {
            context.unregisterReceiver(mUpdateReceiver);
            mUpdateReceiver = null;
        }

    }

    /**
     * Pops a pooled key and overwrites its number, e.g. with index 2 it takes mFreeKeys[2],
     * empties that slot and leaves index 1. With no pool or an empty one, a new Key is made.
     */
    public Key getKey(long number) {
        Key key = null;
        if (mFreeKeys != null && mFreeKeyIndex >= 0) {
            key = mFreeKeys[mFreeKeyIndex];
            mFreeKeys[mFreeKeyIndex--] = null;
        }
        if (key == null) {
            return new Key(number);
        }
        key.value1 = number;
        return key;
    }

    /**
     * Pushes onto the pool, growing it when full: with 50 slots and index 49, a 100-slot array
     * receives the old keys and the key goes in slot 50.
     */
    private void returnKey(Key key) {
        if (null != key) {
            final int freeKeySize = mFreeKeys.length;
            if (mFreeKeyIndex == freeKeySize - 1) {
                Key[] newFreeKeys = new Key[freeKeySize + CACHE_INCREASE_SIZE];
                System.arraycopy(mFreeKeys, 0, newFreeKeys, 0, freeKeySize);
                cleanArray(mFreeKeys);
                mFreeKeys = newFreeKeys;
            }
            ++mFreeKeyIndex;
            mFreeKeys[mFreeKeyIndex] = key;
        }
    }

    /**
     * Lookup uses Key equality, so any Key with the same number matches. A hit raises refCont, and
     * the caller owes a matching releaseContactPhoto. It returns null with no cache, no entry, or
     * a cleared soft reference.
     */
    public BitmapDrawable getContactPhoto(Object id) {

        BitmapDrawable bd = null;

        if (mContactPhotoCache != null) {
            SoftReference<BitmapValue> ref = mContactPhotoCache.get(id);
            if (ref != null) {
                BitmapValue value = ref.get();
                if (value != null) {
                    value.refCont++;
                    bd = value.image;

                }
            }
        }
        return bd;
    }

    /**
     * Returns null when photo is null or when no cache is acquired. If the key has no entry, the
     * entry's soft reference was cleared, or its bitmap is missing or recycled, a new value with
     * refCont 1 is stored for the key.
     */
    public BitmapDrawable addContactPhoto(Key key, Bitmap photo) {
        BitmapDrawable bd = null;
        if (photo == null) {
            return null;
        }
        if (mContactPhotoCache != null) {
            SoftReference<BitmapValue> ref = mContactPhotoCache.get(key);
            BitmapValue value = ref != null ? ref.get() : null;
            Bitmap cached = (value != null && value.image != null) ? value.image.getBitmap() : null;
            // A live cached bitmap wins: the passed photo is neither wrapped nor stored, and the
            // existing drawable is returned with its count raised.
            if (cached != null && !cached.isRecycled()) {
                value.refCont++;
            } else {
                // The new value replaces any stale entry for the key, so the old value's count is
                // not carried over.
                value = new BitmapValue();
                value.refCont++;
                if (mRes != null) {
                    value.image = new BitmapDrawable(mRes, photo);
                } else {
                    value.image = new BitmapDrawable(photo);
                }
                putIntoCache(key, value);
            }
            bd = value.image;
        }
        return bd;
    }

    /**
     * Synchronized on the instance, the same monitor as acquire and release.
     */
    private synchronized void putIntoCache(Key key, BitmapValue value) {
        if (key != null && value != null) {
            mContactPhotoCache.put(key, new SoftReference<BitmapValue>(value));
        }
    }

    /**
     * The entry is removed from the map on every call. Its count is lowered, and the bitmap is
     * recycled only when the count drops to zero or below; e.g. a count of 2 becomes 1 and the
     * bitmap stays. The key then goes to the free pool, so the caller must not use it again.
     */
    public void releaseContactPhoto(Key id) {
        SoftReference<BitmapValue> ref = mContactPhotoCache.remove(id);
        if (ref != null) {
            BitmapValue value = ref.get();
            if (value != null) {
                Bitmap bitmap;
                BitmapDrawable drawable;
                value.refCont--;
                drawable = value.image;
                if (value.refCont <= 0 && drawable != null) {
                    bitmap = drawable.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                }
            }
        }
        returnKey(id);
    }

    /**
     * The map field is nulled first, so lookups during teardown see no cache. Cleared references
     * are skipped, live bitmaps are recycled, and null or already recycled ones are logged.
     */
    private void cleanPhotoCache() {
        HashMap<Key, SoftReference<BitmapValue>> cache = mContactPhotoCache;
        mContactPhotoCache = null;
        if (cache != null) {
            Bitmap bitmap = null;
            BitmapDrawable image = null;
            SoftReference<BitmapValue> ref = null;
            synchronized (mBitmapLock) {
                Set<Map.Entry<Key, SoftReference<BitmapValue>>> ss = cache.entrySet();
                Iterator<Map.Entry<Key, SoftReference<BitmapValue>>> iterator = ss.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Key, SoftReference<BitmapValue>> entry = iterator.next();
                    ref = entry.getValue();
                    if (ref != null) {
                        final BitmapValue value = ref.get();
                        // the soft reference may already have been cleared
                        if (value == null) {
                            continue;
                        }
                        image = value.image;
                        bitmap = image.getBitmap();
                        if (bitmap != null && !bitmap.isRecycled())
                            bitmap.recycle();
                        else
                            Log.e(TAG, "bitmap is null or recycled!!!");
                    }
                }
                cache.clear();
            }
        }
        // Drops pooled keys, the five resource drawables, and this name's registry entry.
        cleanArray(mFreeKeys);
        setNullResourceDrawables();
        removeFromInstances(mName);
    }

    /**
     * An empty name is treated as "default"; only the first entry whose name is exactly equal is
     * removed.
     */
    private void removeFromInstances(String name) {
        if (TextUtils.isEmpty(name)) {
            name = "default";
        }
        int size = mInstances.size();
        PhotoUtils tmp = null;
        int tmpIndex = -1;
        for (int i = 0; i < size; ++i) {
            tmp = mInstances.get(i);
            if (tmp != null && name.equals(tmp.mName)) {
                tmpIndex = i;
                break;
            }
        }
        if (-1 != tmpIndex) {
            mInstances.remove(tmpIndex);
        }
    }

    private void setNullResourceDrawables() {
        mDefaultTypePhotoDrawable = null;
        mSimTypePhotoDrawable = null;
        mIncomingIconDrawable = null;
        mOutgoingIconDrawable = null;
        mMissedIconDrawable = null;
    }

    /**
     * Sets every slot to null.
     */
    private void cleanArray(Object[] array) {
        Object obj = null;
        for (int i = 0; i < array.length; i++) {
            obj = array[i];
            if (obj != null) {
                array[i] = null;
            } else {
                array[i] = null;
            }

        }
    }

    /**
     * id is the cache key, while thumbnailId picks the file, e.g. 42 gives a path ending
     * "thumbnail_photo_42".
     */
    public CacheResult getContactPhoto(long id, long thumbnailId) {

        String imagepath = "/data/data/com.android.providers.contacts/files/thumbnail_photo_"
                + thumbnailId;
        return getContactPhoto(id, imagepath);
    }

    /**
     * The key comes from getKey, which reuses a released key when one is free. A cached drawable
     * whose bitmap is missing or recycled is loaded again from the file.
     */
    public CacheResult getContactPhoto(long id, String imagepath) {

        Key key = getKey(id);
        // A hit raises the entry's refCont here, so each call that returns a drawable needs one
        // releaseContactPhoto.
        BitmapDrawable bitmapDrawable = getContactPhoto(key);
        if (bitmapDrawable == null) {
            // if there is no image in cache
            return addContactPhoto(key, imagepath);
        } else {
            // if there is image in cache, but it is recycled.

            if (bitmapDrawable.getBitmap() == null || bitmapDrawable.getBitmap().isRecycled()) {
                // reload
                return addContactPhoto(key, imagepath);

            } else {
                // if there is image in cache, and it is not recycled.
                return getCacheResult(true, bitmapDrawable);
            }
        }
    }

    /**
     * Returns -1 when no cache is acquired, which tells that case apart from an empty cache's 0.
     */
    public int getCacheSize() {
        return mContactPhotoCache != null ? mContactPhotoCache.size() : -1;
    }

    /**
     * A null key, an empty path or a failed load gives isCached false with a null drawable.
     * Reading the map size requires an acquired cache.
     */
    private CacheResult addContactPhoto(Key key, String imagepath) {
        CacheResult cacheResult = null;
        if (key != null && !TextUtils.isEmpty(imagepath)) {
            Bitmap bitmap = HtcContactsContract.ThumbnailsSequence.loadImageFromFile(imagepath,
                    getBitmapOpts());
            if (null != bitmap) {
                // With 199 entries the photo is cached, bringing the map to 200. At 200 it is
                // wrapped uncached and reported with isCached false.
                if (mContactPhotoCache.size() < CACHE_SIZE_MAX) {
                    BitmapDrawable bitmapDrawable = addContactPhoto(key, bitmap);
                    cacheResult = getCacheResult(true, bitmapDrawable);
                } else {
                    if (mRes != null) {
                        cacheResult = getCacheResult(false, new BitmapDrawable(mRes, bitmap));
                    } else {
                        cacheResult = getCacheResult(false, new BitmapDrawable(bitmap));
                    }
                }
            }
        }

        if (cacheResult == null) {
            cacheResult = getCacheResult(false, null);
        }
        return cacheResult;
    }

    /**
     * Delegates with the shared options; the result is not cached.
     */
    public static Bitmap loadContactThumbnail(long contactId, ContentResolver cr) {
        return HtcContactsContract.ThumbnailsSequence.loadContactThumbnail(contactId,
                PhotoUtils.getBitmapOpts(), cr);
    }

    /**
     * Delegates with the shared options; the result is not cached.
     */
    public static Bitmap loadRawContactThumbnail(long rawContactId, ContentResolver cr) {
        return HtcContactsContract.ThumbnailsSequence.loadRawContactThumbnail(rawContactId,
                PhotoUtils.getBitmapOpts(), cr);
    }

    public static long getRawContactThumbnailId(long rawContactId, ContentResolver cr) {
        return HtcContactsContract.ThumbnailsSequence.loadRawContactThumbnailId(rawContactId, cr);
    }

    /**
     * Delegates with the shared options; the result is not cached.
     */
    public static final Bitmap loadThumbnail(long thumbnailId) {
        return HtcContactsContract.ThumbnailsSequence.loadThumbnail(thumbnailId,
                PhotoUtils.getBitmapOpts());
    }

    public static final Bitmap loadImageFromFile(String path) {
        return HtcContactsContract.ThumbnailsSequence.loadImageFromFile(path,
                PhotoUtils.getBitmapOpts());
    }

    /**
     * PHOTO_TYPE_CONTACT and any unlisted code resolve to null, which clears the view's image.
     */
    public void setPhotoDrawableByType(ImageView imageview, int PhotoType) {
        if (imageview != null) {
            Drawable drawable = getPhotoDrawableByType(PhotoType);
            imageview.setImageDrawable(drawable);
            // To avoid to hold the old callback which will refer to the old acitivty's ref
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
    }

    private Drawable getPhotoDrawableByType(int PhotoType) {
        Drawable result = null;
        if (PhotoType == PHOTO_TYPE_DEFAULT) {
            result = mDefaultTypePhotoDrawable;
        } else if (PHOTO_TYPE_SIM == PhotoType) {
            result = mSimTypePhotoDrawable;
        } else if (PHOTO_TYPE_CONTACT == PhotoType) {
            result = null;
        }
        return result;
    }

    /**
     * Codes other than the three call types resolve to null and clear the view.
     */
    public void setIconDrawableByType(ImageView imageview, int IconType) {
        if (imageview != null) {
            Drawable drawable = getIconDrawableByType(IconType);
            imageview.setImageDrawable(drawable);
            // To avoid to hold the old callback which will refer to the old acitivty's ref
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
    }

    private Drawable getIconDrawableByType(int IconType) {
        Drawable result = null;
        if (ICON_TYPE_INCOMING == IconType) {
            result = mIncomingIconDrawable;
        } else if (ICON_TYPE_OUTGOING == IconType) {
            result = mOutgoingIconDrawable;
        } else if (ICON_TYPE_MISSED == IconType) {
            result = mMissedIconDrawable;
        }
        return result;
    }

    public void setActionDrawableByType(ImageView imageView, int ActionTpye) {
        if (imageView != null) {
            Drawable drawable = getActionDrawableByType(ActionTpye);
            imageView.setImageDrawable(drawable);
            // To avoid to hold the old callback which will refer to the old acitivty's ref
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
    }

    /**
     * Any code other than ICON_ACTION_VIEW, photo and icon codes included, yields the add
     * drawable.
     */
    private Drawable getActionDrawableByType(int ActionTpye) {
        Drawable result = null;
        if (ICON_ACTION_VIEW == ActionTpye) {
            result = mActionViewDrawable;
        } else {
            result = mActionAddDrawable;
        }
        return result;
    }

    /**
     * Reuses the instance's single result object rather than allocating one per lookup.
     */
    private CacheResult getCacheResult(boolean isCached, BitmapDrawable bitmapDrawable) {
        if (mCacheResultInstance == null) {
            mCacheResultInstance = new CacheResult(isCached, bitmapDrawable);
        } else {
            mCacheResultInstance.isCached = isCached;
            mCacheResultInstance.bitmapDrawable = bitmapDrawable;
        }
        return mCacheResultInstance;
    }

    /**
     * Lazily builds options with a 32 * 1024 = 32768-byte scratch buffer for decoding.
     */
    private static BitmapFactory.Options getBitmapOpts() {
        if (mOptions == null) {
            mOptions = new BitmapFactory.Options();
            mOptions.inTempStorage = new byte[32 * 1024];
        }

        return mOptions;
    }

    /**
     * A non-static inner class, so each key is tied to the instance that made it; identity in the
     * map rests on value1 alone.
     */
    public class Key implements Comparable<Key> {

        public long value1;

        public Key(long value) {
            this.value1 = value;
        }

        /**
         * Returns 0 for the same object, otherwise the difference narrowed to int, e.g. 10 against
         * 7 gives 3.
         */
        public int compareTo(Key key) {
            long l = 0L;
            if (key == this) {
                l = 0L;
            } else {
                l = this.value1 - key.value1;
            }
            return (int) l;
        }

        /**
         * Keys with equal value1 are equal, so new Key(5) finds an entry stored under a pooled key
         * that holds 5.
         */
        public boolean equals(Object object) {
            boolean result = false;
            if (!(object instanceof Key)) {
                result = false;
            } else if (this == object) {
                result = true;
            } else if (this.value1 == ((Key) object).value1) {
                result = true;
            }

            return result;
        }

        /**
         * Uses the low 32 bits of value1; equal keys always hash alike, as HashMap needs.
         */
        public int hashCode() {
            return (int) this.value1;
        }
    }

    /**
     * isCached is true only when the drawable came from the cache or was placed into it.
     */
    public static class CacheResult {
        public CacheResult(boolean cached, BitmapDrawable image) {
            this.isCached = cached;
            this.bitmapDrawable = image;
        }

        public boolean isCached;
        public BitmapDrawable bitmapDrawable;
    }

    /**
     * refCont counts hits and adds not yet released; the private constructor leaves creation to
     * the outer class.
     */
    public class BitmapValue {
        public BitmapDrawable image;

        public int refCont;

        private BitmapValue() {

        }

    }

    /**
     * Supplies the number under which a row's photo was cached, so the recycler listener can
     * release it.
     */
    public interface Numbered {
        abstract long getNumber();
    }

    private class MyRecyclerListener implements AbsListView.RecyclerListener {
        /**
         * The check is made on the view, but the number is read from the view's tag, so any such
         * view must carry a tag that implements Numbered.
         */
        public void onMovedToScrapHeap(View view) {
            if (view instanceof PhotoUtils.Numbered) {
                Object obj = view.getTag();
                PhotoUtils.Numbered entry = (PhotoUtils.Numbered) obj;
                // The key matches the cached entry by value, and releaseContactPhoto then returns
                // it to the pool.
                PhotoUtils.Key key = PhotoUtils.this.getKey(entry.getNumber());
                PhotoUtils.this.releaseContactPhoto(key);
            }
        }
    }

}
