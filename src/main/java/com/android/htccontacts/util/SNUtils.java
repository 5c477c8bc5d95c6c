/*
 * Keeps one shared object that holds the social network clients and a cache of image file paths
 * for friend photos and album covers. initUtils builds that object once from the application
 * context. It creates a client and data helper for each enabled service, opens a private SQLite
 * cache database with two tables of the same shape, and reads the OpenSense setting. Path lookups
 * check an in-memory map first and then the database, and writes go to both. Other static helpers
 * build browser and album intents with deep-linked URLs, map error codes to strings, strip tagged
 * blocks from note text and compute an event cutoff time. The path and update-flag methods use the
 * instance without creating it, so initUtils must have run before any of them is called.
 */
package com.android.htccontacts.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.htccontacts.R;
import com.htc.socialnetwork.Album;
import com.htc.socialnetwork.Photo;
import com.htc.socialnetwork.ProfileUpdate;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.User;
import com.htc.util.contacts.BuildUtils;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Has a private constructor and a static mInstance, so callers reach its state only through the
 * static methods, and every caller shares the same maps and cache database.
 */
public final class SNUtils {
    private static final String TAG = SNUtils.class.getName();
    private static final boolean DEBUG = true;

    /**
     * Service names used as keys in mSNClients and mSNDataHelpers and passed to
     * SocialNetworkFactory; callers pass these same strings to getSocialNetworkClient and
     * getSocialNetworkDataHelper.
     */
    public static final String SN_SERVICE_FACEBOOK = "facebook";
    public static final String SN_SERVICE_FLICKR = "flickr";

    public static final String FACEBOOK_ACCOUNT_TYPE = "com.htc.socialnetwork.facebook";
    public static final String FLICKR_ACCOUNT_TYPE = "com.htc.socialnetwork.flickr";

    /**
     * Format string that takes one argument; getFacebookProfileUrlString puts the raw id into its
     * %s slot.
     */
    private static final String FACEBOOK_PROFILE_LINK = "http://touch.facebook.com/profile.php?id=%s";
    /**
     * Start and end marker pairs that extractNoteText removes, together with everything between
     * them, from note text.
     */
    public static final String LINK_DATA_STARTING_TOKEN = "<sn>";
    public static final String LINK_DATA_ENDING_TOKEN = "</sn>";
    public static final String HTC_DATA_STARTING_TOKEN = "<HTCData>";
    public static final String HTC_DATA_ENDING_TOKEN = "</HTCData>";
    public static final String FDMID_STARTING_TOKEN = "<FDMID>";
    public static final String FDMID_ENDING_TOKEN = "</FDMID>";

    /**
     * Copied from the "people_opensense" system setting during init, where a missing setting reads
     * as 0; nonzero counts as enabled in isOpenSenseEnabled.
     */
    private int mOpenSenseState;
    private static boolean OpenSenseTest = false;

    // singleton instance
    private static SNUtils mInstance = null;

    private boolean hasSNSyncFailed;

    /**
     * Filled once in init, holding only the services that are enabled and for which the factory
     * returned a client, so a lookup returns null for a disabled or unknown service.
     */
    private HashMap<String, SocialNetworkClient> mSNClients = null;
    /**
     * Holds the data helper of each client in mSNClients under the same key, so both maps always
     * have the same set of keys.
     */
    private HashMap<String, SocialNetworkDataHelper> mSNDataHelpers = null;

    /**
     * In-memory copy of cache_image rows, keyed by user row id; entries are added by the load,
     * insert and lookup paths, and a lookup that finds nothing stores an entry with a null path.
     */
    private HashMap<Long, CacheInfo> mUserPhotoFilepathCache = null;
    /**
     * In-memory copy of cache_album rows keyed by album row id; it is filled only by
     * insertAlbumCache, addUserAlbumFilepath and getUserAlbumFilepath, never by the startup load.
     */
    private HashMap<Long, CacheInfo> mUserAlbumFilepathCache = null;
    /**
     * Exists only in memory and is not written to the cache database, so its values last only as
     * long as the process and are emptied by dropCache.
     */
    private HashMap<Long, Long> mAlbumUpdateTimeCache = null;
    /**
     * Created and opened in init; every path, flag and icon-time query in the outer class goes
     * through this object.
     */
    public SocailNetworkImageCacheManager mImageCacheManager;
    /**
     * Absolute path of the app cache directory, which getUserAlbumFilepath puts in front of the
     * relative album path it returns.
     */
    private String mAppCacheDir;
    private Context mAppContext = null;

    /**
     * Holds the four columns of one cache row: the row id, the relative file path, the need_update
     * flag (positive means outdated) and the last icon time.
     */
    static public class CacheInfo {
        public long _id;
        public String photo_path;
        public int update;
        public long icon_time;

        public CacheInfo(long my_id, String path, int my_update, long my_icon_time) {
            _id = my_id;
            photo_path = path;
            update = my_update;
            icon_time = my_icon_time;
        }
    }

    /**
     * Owns the cache database, which has two tables with the same four columns, one for friend
     * photos and one for album covers. Each public Friend/Album method pair calls one private
     * helper with the table name. Every method returns a default (null, 0 or false) or does
     * nothing when mDatabase is null, for example after loadDatabase failed or close ran.
     */
    static public class SocailNetworkImageCacheManager {
        /**
         * Name of the private database file; loadDatabase deletes the file under this name when
         * creating the tables fails.
         */
        final String database_name = "sn_info_cache.db";
        final String cachetable_name = "cache_image";
        final String albumTable_name = "cache_album";

        /**
         * Column names in the order they are created; loadCacheInfoToCacheMap reads the columns by
         * position 0 to 3 and relies on this order.
         */
        String id = "_id";
        String path = "path";
        String need_update= "need_update";
        String last_icon_time = "last_icon_time";

        SQLiteDatabase mDatabase;
        Context mContext;

        public SocailNetworkImageCacheManager(Context context) {
            mContext = context;
        }

        /**
         * Copies every cache_image row into the outer photo map; album rows are not loaded. It
         * writes through the static mInstance, so it needs the singleton to exist already.
         */
        public void loadCacheInfoToCacheMap() {
            if(mDatabase == null)
                return;

            StringBuffer buffer = new StringBuffer();
            buffer.append("select * from " + cachetable_name);
            Cursor cursor = mDatabase.rawQuery(buffer.toString(), null);

            if (cursor == null)
                return;

            while(cursor.moveToNext()){
                // Column positions follow the CREATE TABLE order: 0 _id, 1 path, 2 need_update, 3
                // last_icon_time.
                long rowId = cursor.getLong(0);
                String photo_path = cursor.getString(1);
                int update =  cursor.getInt(2);
                long icon_time = cursor.getLong(3);
                // A row already in the map is replaced by the database values, including its
                // update flag.
                mInstance.mUserPhotoFilepathCache.put(rowId, new CacheInfo(rowId, photo_path, update ,icon_time));
            }
            cursor.close();
        }

        // this call will create the database
        public boolean loadDatabase() {
            try{
                // create DB -> create DB and two tables in the beginning.
                mDatabase = mContext.openOrCreateDatabase(database_name, Context.MODE_PRIVATE, null);
                // Both statements use IF NOT EXISTS, so reopening an existing database keeps its
                // rows and only creates tables that are missing.
                mDatabase.execSQL( "CREATE TABLE IF NOT EXISTS "
                        + cachetable_name + " (" + id + " INTEGER PRIMARY KEY,"
                        + path + " String , "
                        + need_update + " INTEGER DEFAULT 0 ,"
                        + last_icon_time + " INTEGER DEFAULT 0 );");
                mDatabase.execSQL( "CREATE TABLE IF NOT EXISTS "
                        + albumTable_name + " (" + id + " INTEGER PRIMARY KEY,"
                        + path + " String , "
                        + need_update + " INTEGER DEFAULT 0 ,"
                        + last_icon_time + " INTEGER DEFAULT 0 );");
            }
            catch(Exception e){
                // drop the broken database
                try{
                    // Any failure, whether in opening the file or in either CREATE, ends here; the
                    // handle is closed and cleared so the method reports failure.
                    if(mDatabase!=null){
                        mDatabase.close();
                        mDatabase = null;
                    }
                    // Deletes the database file so the next loadDatabase starts from an empty
                    // database; any error while deleting is ignored.
                    mContext.deleteDatabase(database_name);
                }
                catch(Exception e0){
                }
            }
            // True only when the file opened and both tables exist; on false every later query
            // returns its default value.
            return mDatabase != null;
        }

        boolean isLoadtoCacheMap = false;
        /**
         * The first call loads the rows on the calling thread and starts a minimum-priority
         * background thread that loads them a second time. The flag makes later calls return at
         * once. The flag is set without locking.
         */
        public void loadCacheDBonThread() {

            if(isLoadtoCacheMap == true)
                return;

            loadCacheInfoToCacheMap();
            Thread t = new Thread(){
                public void run(){
                    loadCacheInfoToCacheMap();
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            isLoadtoCacheMap = true;
        }

        /**
         * Returns the relative path stored for a user row id, or null when there is no row, no
         * database or the disk is full.
         */
        public String getFriendCachePath(long userid) {
            return getPath(userid, cachetable_name);
        }

        public String getAlbumCachePath(long album_row_id) {
            return getPath(album_row_id, albumTable_name);
        }

        /**
         * The row id is a long and is added to the SQL text directly, while the table name comes
         * from the two fixed table fields; only the first matching row is read.
         */
        private String getPath(long rowid, String table) {
            if(mDatabase == null)
                return null;

            try{
                StringBuffer buffer = new StringBuffer();

                String path = null;
                buffer.append("select path from " + table + " where _id = " +rowid );
                Cursor cursor = mDatabase.rawQuery(buffer.toString(), null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                    cursor.close();
                }
                return path;
            } catch (SQLiteFullException e) {
                Log.w(TAG, "getLastUpdateIconTime: " + e.toString(), e);
            }
            return null;
        }

        /**
         * Returns the last_icon_time stored for the row; 0 means either no row, no database, a
         * full disk or a stored 0, which callers cannot tell apart.
         */
        public long getLastUpdateFriendIconTime(long userid) {
            return getLastUpdateIconTime(userid, cachetable_name);
        }

        public long getLastUpdateAlbumIconTime(long userid) {
            return getLastUpdateIconTime(userid, albumTable_name);
        }

        /**
         * Same query pattern as getPath, but it reads last_icon_time and returns 0 when no row is
         * found.
         */
        private long getLastUpdateIconTime(long rowid, String table) {
            if(mDatabase == null)
                return 0;

            try{
                StringBuffer buffer = new StringBuffer();

                long time = 0 ;
                buffer.append("select last_icon_time from " + table + " where _id = " +rowid );
                Cursor cursor = mDatabase.rawQuery(buffer.toString(), null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        time = cursor.getLong(0);
                    }
                    cursor.close();
                }
                return time;
            } catch (SQLiteFullException e) {
                Log.w(TAG, "getLastUpdateIconTime: " + e.toString(), e);
            }

            return 0;
        }

        private boolean isNeedFriendUpdate(long rowid){
            return isNeedUpdate(rowid, cachetable_name);
        }
        private boolean isNeedAlbumUpdate(long rowid){
            return isNeedUpdate(rowid, albumTable_name);
        }

        /**
         * Only a positive need_update counts as outdated. A missing row returns false, so an image
         * with no cache row is not reported as needing an update here.
         */
        private boolean isNeedUpdate(long rowid, String table) {

            if(mDatabase == null)
                return false;

            try{
                StringBuffer buffer = new StringBuffer();

                boolean needUpdate = false;
                buffer.append("select need_update from " + table + " where _id = " +rowid );
                Cursor cursor = mDatabase.rawQuery(buffer.toString(), null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int update = cursor.getInt(0);
                        if( update > 0)
                            needUpdate = true;
                    }
                    cursor.close();
                }
                return needUpdate;
            } catch (SQLiteFullException e) {
                Log.w(TAG, "isNeedUpdate: " + e.toString(), e);
            }

            return false;
        }

        /**
         * Tells whether cache_image already has a row for the id; insert and setHasUpdate use this
         * to choose between UPDATE and INSERT or to skip the write.
         */
        public boolean hasFriendRowId(long userid) {

            return hasRowId( userid , cachetable_name);
        }

        public boolean hasAlbumRowId(long userid) {
            return hasRowId( userid , albumTable_name);
        }


        /**
         * Returns true as soon as the cursor has one row; the selected _id value itself is not
         * read.
         */
        private boolean hasRowId( long userid , String table) {
            if(mDatabase == null)
                return false;

            try{
                StringBuffer buffer = new StringBuffer();

                boolean hasRowId = false;
                buffer.append("select _id from " + table+ " where _id = " +userid );
                Cursor cursor = mDatabase.rawQuery(buffer.toString(), null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        hasRowId = true;
                    }
                    cursor.close();
                }
                return hasRowId;
            } catch (SQLiteFullException e) {
                Log.w(TAG, "hasRowId: " + e.toString(), e);
            }
            return false;
        }

        /**
         * Stores a friend photo path in memory and in the database. The icon time is the user's
         * profile_update_time from the social network User provider, or the current time when that
         * query returns no cursor or no row. Returns insert's result, which is false for an id of
         * 0 or below and for SQL errors.
         */
        public boolean insertFriendCache(long userid, String path) {

            if(mDatabase == null)
                return false;

            try{
                boolean hasRow = false;
                {

                    // The user row id is used as the provider _id, so it must be the same id space
                    // as the one used in the User table.
                    Cursor userCursor  = mContext.getContentResolver().query(User.CONTENT_URI,
                                                                           null,
                                                                           "_id=" + userid,
                                                                           null,
                                                                           null);
                    long icon_time;
                    // Default used when the provider has no matching user; for example, a user id
                    // missing from the provider is stored with the time of this call.
                    icon_time = System.currentTimeMillis();

                    if (userCursor != null) {
                        // getColumnIndexOrThrow throws IllegalArgumentException when the column is
                        // absent; that exception is not one of those caught in this method.
                        int idxSNLastCheckIconTime = userCursor.getColumnIndexOrThrow("profile_update_time");
                        if (userCursor.moveToFirst()) {
                            icon_time = userCursor.getLong(idxSNLastCheckIconTime);
                        }
                        userCursor.close();
                    }
                    // The memory entry is replaced before the database write, always with update
                    // 0, so the memory copy changes even when insert then fails.
                    mInstance.mUserPhotoFilepathCache.put(userid, new CacheInfo(userid, path, 0, icon_time));

                    // insert keeps the row's existing need_update value when the row already
                    // exists, so the database flag and the memory flag set above can differ.
                    hasRow = insert(userid, cachetable_name, path, icon_time);
                }
                if(hasRow){
                    return true;
                }
                else{
                    return false;
                }

            } catch (SQLiteFullException e){
            }
            return false;
        }

        /**
         * Same steps as insertFriendCache, but it uses the Album provider's update_time column and
         * writes to the album map and cache_album.
         */
        public boolean insertAlbumCache(long userid, String path) {

            if(mDatabase == null)
                return false;

            try{
                boolean hasRow = false;
                {

                    Cursor userCursor  = mContext.getContentResolver().query(Album.CONTENT_URI,
                                                                           null,
                                                                           "_id=" +userid,
                                                                           null,
                                                                           null);
                    long icon_time;
                    icon_time = System.currentTimeMillis();

                    if (userCursor != null) {
                        // An album row id missing from the provider leaves icon_time at the
                        // current time.
                        int idxSNLastCheckIconTime = userCursor.getColumnIndexOrThrow("update_time");
                        if (userCursor.moveToFirst()) {
                            icon_time = userCursor.getLong(idxSNLastCheckIconTime);
                        }
                        userCursor.close();
                    }
                    // As in the friend case, the album memory entry gets update 0 whatever the
                    // database row holds.
                    mInstance.mUserAlbumFilepathCache.put(userid, new CacheInfo(userid, path, 0, icon_time));

                    hasRow = insert(userid, albumTable_name, path, icon_time);
                }

                if(hasRow){
                    return true;
                }
                else{
                    return false;
                }

            } catch (SQLiteFullException e){
            }

            return false;
        }

        /**
         * Writes path and time for one row. Ids of 0 or below are refused, so a row id must be
         * positive to be cached. SQLException covers SQLiteFullException, so any SQL failure is
         * logged and reported as false.
         */
        private boolean insert(long userid , String table , String path, long time) {
            if ( userid <= 0 || mDatabase == null)
                return false;
            try {
                // The check and the write are separate statements with no transaction around them.
                boolean exists = hasRowId(userid , table);
                if (exists) {
                    // An existing row keeps its need_update value; only path and last_icon_time
                    // change.
                    mDatabase.execSQL( "UPDATE " + table
                            + " SET path=? ,  last_icon_time= ? "
                            + " WHERE _id = ?; ",
                            new Object[]{path, time, userid});
                } else {
                    // A new row always starts with need_update 0, that is, not outdated.
                    mDatabase.execSQL("INSERT INTO " + table + " (_id, path, need_update, last_icon_time)"
                            + " VALUES(?, ? , 0 , ?)",
                            new Object[]{userid, path, time});
                }
            } catch (SQLException e) {
                Log.v("SocailNetworkImageCacheManager", "insert: " + e.toString());
                return false;
            }
            return true;
        }

        /**
         * Sets or clears the outdated flag of a friend photo row; nothing is written when the row
         * does not exist yet.
         */
        public void setFriendHasUpdate(long userid, boolean isupdate) {
            setHasUpdate(userid, cachetable_name, isupdate);
        }

        public void setAlbumHasUpdate(long userid, boolean isupdate) {
            setHasUpdate(userid, albumTable_name, isupdate);
        }
        /**
         * Ids of 0 or below and a missing database make this a no-op, as does a missing row, so
         * the flag can only be set after the path was inserted.
         */
        private void setHasUpdate(long userid, String table, boolean isupdate) {
            if( userid <= 0 || mDatabase == null)
                return;

            // Stored as an integer; for example, true is written as 1, which isNeedUpdate later
            // reads as outdated because 1 > 0.
            int i = isupdate? 1:0;
            try{
                boolean exists = hasRowId(userid, table);
                if (exists) {
                    mDatabase.execSQL( "UPDATE " + table
                            + " SET need_update = ? WHERE _id = ?; ",
                            new Object[]{i, userid});
                    // keep the in-memory cache of the same table in sync
                    HashMap<Long, CacheInfo> cache = albumTable_name.equals(table)
                            ? mInstance.mUserAlbumFilepathCache : mInstance.mUserPhotoFilepathCache;
                    CacheInfo tmp = cache.get(userid);
                    if (tmp != null)
                        tmp.update = i;
                }
            } catch (SQLiteFullException e){
                Log.w(TAG, "setHasUpdate: " + e.toString());
            }
        }

        /**
         * Empties both tables but keeps the file and the open handle; the outer memory maps are
         * not touched here, which is why dropCache clears them itself.
         */
        public void clearAll() {
            if(mDatabase == null)
                return;
            mDatabase.delete(cachetable_name, null, null);
            mDatabase.delete(albumTable_name, null, null);
        }

        /**
         * Removes one row from cache_image only; album rows and the memory maps stay as they are.
         */
        public void delete(int index) {
            if(mDatabase != null){
                mDatabase.delete(cachetable_name,  id+ " = " + index, null);
            }
        }

        /**
         * After this, mDatabase is null and every query of this manager returns its default value
         * until loadDatabase runs again.
         */
        public void close(){
            if(mDatabase != null){
                mDatabase.close();
            }
            mDatabase = null;
        }

        /**
         * Closes the handle if close was never called before the manager is garbage collected.
         */
        @Override
        public void finalize() {
            if(mDatabase != null){
                mDatabase.close();
            }

        }
    }

    /**
     * An Activity is swapped for its Application, so the shared instance does not keep an activity
     * alive; any other context is used as it is.
     */
    private SNUtils(Context context) {
        if (context instanceof Activity) {
            mAppContext = ((Activity) context).getApplication();
        } else {
            mAppContext = context;
            Log.e("SNUtils", "application context");
        }
        init(mAppContext);
    }

    /**
     * The null check on mSNClients makes the whole setup run at most once per instance.
     */
    private void init(Context appContext) {
        if (null == mSNClients) {
            SocialNetworkClient tmpSNClient = null;

            mSNClients = new HashMap<String, SocialNetworkClient>();
            mSNDataHelpers = new HashMap<String, SocialNetworkDataHelper>();
            mUserPhotoFilepathCache = new HashMap<Long, CacheInfo>();
            mUserAlbumFilepathCache = new HashMap<Long, CacheInfo>();
            mAlbumUpdateTimeCache = new HashMap<Long, Long>();
            // Both this directory and the clients' photo cache use the app cache directory.
            mAppCacheDir = appContext.getCacheDir().getAbsolutePath();
            mImageCacheManager = new SocailNetworkImageCacheManager(appContext);
            // The result is not checked; when the database cannot be created, the cache manager
            // answers every query with its default value.
            mImageCacheManager.loadDatabase();

            // Display size passed to both clients, taken in pixels from the sn_photo_width and
            // sn_photo_height dimension resources.
            final int REQUEST_WIDTH = appContext.getResources().getDimensionPixelSize(R.dimen.sn_photo_width);
            final int REQUEST_HEIGHT = appContext.getResources().getDimensionPixelSize(R.dimen.sn_photo_height);

            // Both services share one try block, so a SocialNetworkException while setting up
            // Facebook also skips the Flickr setup, leaving the maps with whatever was added
            // before the exception.
            try {
                if (BuildUtils.SocialNetwork.isFacebookEnabled()) {
                    tmpSNClient = SocialNetworkFactory.getSNClientByName(SN_SERVICE_FACEBOOK, appContext);
                }
                if (null != tmpSNClient) {
                    tmpSNClient.setPhotoCache(appContext.getCacheDir().getAbsolutePath(), 2500000L, true);
                    tmpSNClient.setDisplaySize(REQUEST_WIDTH, REQUEST_HEIGHT);
                    mSNClients.put(SN_SERVICE_FACEBOOK, tmpSNClient);
                    mSNDataHelpers.put(SN_SERVICE_FACEBOOK, tmpSNClient.getDataHelper());
                }

                // Reset so a Facebook client is not registered again as Flickr when Flickr is
                // disabled.
                tmpSNClient = null;
                if (BuildUtils.SocialNetwork.isFlickrEnabled()) {
                    tmpSNClient = SocialNetworkFactory.getSNClientByName(SN_SERVICE_FLICKR, appContext);
                }
                if (null != tmpSNClient) {
                    tmpSNClient.setPhotoCache(appContext.getCacheDir().getAbsolutePath(), 2500000L, true);
                    tmpSNClient.setDisplaySize(REQUEST_WIDTH, REQUEST_HEIGHT);
                    mSNClients.put(SN_SERVICE_FLICKR, tmpSNClient);
                    mSNDataHelpers.put(SN_SERVICE_FLICKR, tmpSNClient.getDataHelper());
                }
            } catch (SocialNetworkException e) {
                if (DEBUG) Log.e(TAG, "getSocialNetworkClients(): " + e.toString(), e);
            }

            // Read once here; a later change to the system setting is not picked up by
            // mOpenSenseState.
            mOpenSenseState = Settings.System
            .getInt(appContext.getContentResolver(), "people_opensense", 0);
        }
    }

    /**
     * Synchronized so two threads calling it at the same time cannot both create an instance; the
     * context is used only when the instance does not exist yet.
     */
    public static synchronized void initUtils(Context context) {
        if (null == mInstance) {
            mInstance = new SNUtils(context);
        }
    }

    /**
     * Creates the instance on demand, then returns the client for the name, or null for a disabled
     * or unknown service.
     */
    public static SocialNetworkClient getSocialNetworkClient(Context context, String socialNetworkName) {
        if (null == mInstance) {
            initUtils(context);
        }
        return mInstance.mSNClients.get(socialNetworkName);
    }

    /**
     * Passes the activity to the client's account manager; the Context overload below calls the
     * version without arguments instead.
     */
    public static void launchAccountManager(Activity activity, String socialNetworkName) {
        SocialNetworkClient snClient = SNUtils.getSocialNetworkClient(activity, socialNetworkName);
        if (null != snClient) {
            snClient.launchAccountManager(activity);
        }
    }

    /**
     * Forgets every cached friend photo and album cover: the cache database and the in-memory
     * maps.
     */
    public static void dropCache(Context context) {
        // After the instance is created on demand, the two cache tables are emptied and all three
        // memory maps are cleared, so later path lookups return null until paths are added again.
        if (null == mInstance) {
            initUtils(context);
        }
        mInstance.mImageCacheManager.clearAll();
        mInstance.mUserPhotoFilepathCache.clear();
        mInstance.mUserAlbumFilepathCache.clear();
        mInstance.mAlbumUpdateTimeCache.clear();
    }

    /**
     * Does nothing when the instance does not exist yet; values are kept only in memory.
     */
    public static void addUserAlbumUpdateTime(long rowid, long updateTime) {
        if (null == mInstance) {
            return;
        }
        mInstance.mAlbumUpdateTimeCache.put(rowid, updateTime);
    }

    /**
     * Returns 0 both when there is no instance and when no time was stored for the row.
     */
    public static long getUserAlbumUpdateTime(long rowid) {
        if (null == mInstance) {
            return 0;
        }
        Long updateTime = mInstance.mAlbumUpdateTimeCache.get(rowid);
        return updateTime == null ? 0 : updateTime.longValue();
    }

    /**
     * Explicit component with the extra FROM set to 1; no action or data is set.
     */
    public static Intent getFacebookUpdateStatusIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.htc.htcnew", "com.htc.htcnew.UpdateStatusPage");
        intent.putExtra("FROM", 1);
        return intent;
    }

    /**
     * Creates no instance and needs no Activity context; the flag below is what allows starting
     * from a service or application context.
     */
    public static void showSNAlertDialog(final Context context, final int errorCode) {
        // Error code 2015 is skipped. For any other code the error dialog is started in a new task.
        if (2015 != errorCode) {
            Intent activityIntent = new Intent();
            activityIntent.setClassName("com.android.htccontacts", "com.android.htccontacts.HtcSnAlertDialog");
            activityIntent.putExtra("error", errorCode);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
            // Android, and the callers here pass whatever context they hold.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);

            if( DEBUG )
                traceDebug("showSNAlertDialog");
        }
    }

    /**
     * Builds an exception only to read the current call stack, then logs each frame at verbose
     * level between START and END markers.
     */
    private static void traceDebug(String desc){
        Log.v(TAG, "################## traceDebug START: " + desc);
        // print stack trace
        try{
            throw new RuntimeException(desc);
        } catch ( RuntimeException ex ){
            StackTraceElement[] stacks = ex.getStackTrace();
            if( null != stacks ){
                for(StackTraceElement el : stacks) {
                    Log.v(TAG, el.toString());
                }
            }
        }
        Log.v(TAG, "################## traceDebug END");
    }

    /**
     * Returns a string resource id: codes 2000 through 2018 each have their own string, and any
     * other code, for example 1999 or 2019, gets SocialNetworkErrorUnknown.
     */
    public static int getErrorText(int errCode) {
        int errText;
        switch(errCode) {
            case 2000:
                errText = R.string.SocialNetworkError2000;
                break;
            case 2001:
                errText = R.string.SocialNetworkError2001;
                break;
            case 2002:
                errText = R.string.SocialNetworkError2002;
                break;
            case 2003:
                errText = R.string.SocialNetworkError2003;
                break;
            case 2004:
                errText = R.string.SocialNetworkError2004;
                break;
            case 2005:
                errText = R.string.SocialNetworkError2005;
                break;
            case 2006:
                errText = R.string.SocialNetworkError2006;
                break;
            case 2007:
                errText = R.string.SocialNetworkError2007;
                break;
            case 2008:
                errText = R.string.SocialNetworkError2008;
                break;
            case 2009:
                errText = R.string.SocialNetworkError2009;
                break;
            case 2010:
                errText = R.string.SocialNetworkError2010;
                break;
            case 2011:
                errText = R.string.SocialNetworkError2011;
                break;
            case 2012:
                errText = R.string.SocialNetworkError2012;
                break;
            case 2013:
                errText = R.string.SocialNetworkError2013;
                break;
            case 2014:
                errText = R.string.SocialNetworkError2014;
                break;
            case 2015:
                errText = R.string.SocialNetworkError2015;
                break;
            case 2016:
                errText = R.string.SocialNetworkError2016;
                break;
            case 2017:
                errText = R.string.SocialNetworkError2017;
                break;
            case 2018:
                errText = R.string.SocialNetworkError2018;
                break;
            default:
                errText = R.string.SocialNetworkErrorUnknown;
                break;
        }
        return errText;
    }

    /**
     * Returns "0" for a null context or empty name, for a service without a data helper, and when
     * the helper throws; in the last case the error dialog is shown as well.
     */
    public static String getActiveUserId(Context context, String socialNetworkName) {
        if (null == context || TextUtils.isEmpty(socialNetworkName)) {
            return "0";
        }
        String activeUserId = "0";
        SocialNetworkDataHelper dataHelper = getSocialNetworkDataHelper(context, socialNetworkName);
        if (null != dataHelper) {
            try {
                // The helper's value is returned as it is, so it may be null.
                activeUserId = dataHelper.getActiveUserId();
            } catch (SocialNetworkException e) {
                if (DEBUG) Log.e(TAG, "getActiveUserData(" + socialNetworkName + "): " + e.toString());

                showSNAlertDialog(context, e.getErrorCode());
            }
        }
        return activeUserId;
    }

    /**
     * Returns null when the service has no client or the call fails; a failure also shows the
     * error dialog for its code.
     */
    public static String getActiveUserName(Context context, String socialNetworkName) {
        SocialNetworkClient snClient = getSocialNetworkClient(context, socialNetworkName);
        if (null == snClient) {
            return null;
        }
        try {
            SocialNetworkDataHelper dataHelper = snClient.getDataHelper();
            String s = dataHelper.getActiveUserName();

            return s;
        } catch (SocialNetworkException e) {
            if (DEBUG) Log.e(TAG, "getActiveUserName(" + socialNetworkName + "): " + e.toString());

            showSNAlertDialog(context, e.getErrorCode());
        }
        return null;
    }

    /**
     * Returns null for a null or empty uri; otherwise an explicit browser intent with the parsed
     * uri.
     */
    public static Intent getWatchFlickrStatusIntent(String uri) {
        Intent intent = null;
        if(!TextUtils.isEmpty(uri)){
            intent = new Intent(Intent.ACTION_VIEW);

            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            Uri myUri = Uri.parse(uri);
            intent.setData(myUri);

            // The later calls add to the flags already set, so all three flags stay set.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    /**
     * Never returns null: a missing helper or a failure gives a new empty map, and a failure also
     * shows the error dialog.
     */
    public static HashMap<String, String> getActiveUserData(Context context, String socialNetworkName) {
        SocialNetworkDataHelper dataHelper = getSocialNetworkDataHelper(context, socialNetworkName);
        if (null == dataHelper) {
            return new HashMap<String, String>();
        }
        try {
            HashMap<String, String> s = dataHelper.getActiveUserData();

            return s;
        } catch (SocialNetworkException e) {
            if (DEBUG) Log.e(TAG, "getActiveUserData(" + socialNetworkName + "): " + e.toString());

            showSNAlertDialog(context, e.getErrorCode());
        }
        return new HashMap<String, String>();
    }


    /**
     * Creates the instance on demand; returns null for services that are disabled or had no
     * client.
     */
    public static SocialNetworkDataHelper getSocialNetworkDataHelper(Context context, String socialNetworkName) {
        if (null == mInstance) {
            initUtils(context);
        }
        return mInstance.mSNDataHelpers.get(socialNetworkName);
    }

    /**
     * For a null client, which is the case for a disabled service, nothing happens.
     */
    public static void launchAccountManager(Context context, String theType) {
        SocialNetworkClient tmpClient = getSocialNetworkClient(context, theType);
        if (null != tmpClient) {
            tmpClient.launchAccountManager();
        }
    }

    /**
     * Returns null for an empty id. For example, id "42" gives the profile URL with 42 in the id
     * parameter, and then the Facebook client's deepLink result when an instance and a Facebook
     * client exist. On a SocialNetworkException the plain formatted URL is kept. This method does
     * not create the instance.
     */
    public static String getFacebookProfileUrlString(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        String url = String.format(FACEBOOK_PROFILE_LINK, id);
        try {
            if (mInstance != null) {
                SocialNetworkClient client = mInstance.mSNClients.get(SN_SERVICE_FACEBOOK);
                if (client != null) {
                    url = client.deepLink(url);
                }
            }
        } catch (SocialNetworkException e) {
            if (DEBUG) Log.d(TAG, "SocialNetworkException - url: " + url + "\n" + e.toString());
        }

        return url;
    }

    /**
     * Null in, null out: an empty id gives no URL and therefore no Uri.
     */
    public static Uri getFacebookProfileUri(String id) {
        final String url = getFacebookProfileUrlString(id);
        return (null == url) ? null : Uri.parse(url);
    }

    /**
     * Starts nothing when the id is empty or no Uri could be built.
     */
    public static void OpenBrowser2FacebookProfile(Context context, String id) {
        final Intent intent = getOpenBrowser2FacebookProfileIntent(context, id);
        if (null != intent) {
                context.startActivity(intent);
        }
    }

    /**
     * Creates the instance before building the URL so the deep link can be applied; returns null
     * for an empty id.
     */
    public static Intent getOpenBrowser2FacebookProfileIntent(Context context, String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        if (null == mInstance || mInstance.mSNClients.size() == 0) {
            initUtils(context);
        }
        Uri uri = getFacebookProfileUri(id);
        if (null == uri) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * Returns false while the static OpenSenseTest is false; only then does it read the state
     * copied from the setting.
     */
    public static boolean isOpenSenseEnabled(Context context){
        if(!OpenSenseTest){
            return false;
        }

        if (null == mInstance) {
            initUtils(context);
        }
        return !(0 == mInstance.mOpenSenseState);
    }

    /**
     * Writes 1 or 0 to the "people_opensense" system setting; both branches set the cached state
     * to 0.
     */
    public static void setOpenSenseEnabled(Context context, boolean enable){
        if (null == mInstance) {
            initUtils(context);
        }
        if(true == enable){
            Settings.System.putInt(context.getContentResolver(), "people_opensense", 1);
            mInstance.mOpenSenseState = 0;
        }
        else{
            Settings.System.putInt(context.getContentResolver(), "people_opensense", 0);
            mInstance.mOpenSenseState = 0;
        }
    }

    /**
     * Needs initUtils to have run, because mInstance is used without a null check. The memory
     * entry with icon time 0 is replaced inside insertFriendCache with one that carries the
     * provider time.
     */
    public static void addUserPhotoFilepath(long rowid, String fileapth) {
        mInstance.mUserPhotoFilepathCache.put(rowid, new CacheInfo(rowid, fileapth, 0, 0));
        mInstance.mImageCacheManager.insertFriendCache(rowid, fileapth);
    }

    /**
     * Needs initUtils to have run. Looks in memory first, then in the database, and stores
     * whatever the database returned, even null, in memory with update 0. A stored null path sends
     * the next lookup to the database again.
     */
    public static String getUserPhotoFilepath(long rowid) {
        String path  = null;
        if (mInstance.mUserPhotoFilepathCache.containsKey(rowid)) {
            CacheInfo tmp = mInstance.mUserPhotoFilepathCache.get(rowid);
            if (tmp != null)
                path = tmp.photo_path;
        }
        if( DEBUG ) {
            Log.v(TAG, "\n-----------------------------");
            Log.v(TAG, "getUserPhotoFilepath (memory): rowId " + rowid + " path: " + path);
        }

        if (path == null) {
            path = mInstance.mImageCacheManager.getFriendCachePath(rowid);
            mInstance.mUserPhotoFilepathCache.put(rowid, new CacheInfo(rowid, path, 0, 0));
        }

        if( DEBUG )
            Log.v(TAG, "getUserPhotoFilepath (database): rowId " + rowid + " path: " + path);

        // A missing path yields null.
        return path == null ? null : "/data/data/com.android.htccontacts/cache/" + path;
    }

    /**
     * Needs initUtils to have run; like addUserPhotoFilepath, the entry written here is replaced
     * in memory by insertAlbumCache.
     */
    public static void addUserAlbumFilepath(long rowid, String fileapth) {
        mInstance.mUserAlbumFilepathCache.put(rowid, new CacheInfo(rowid, fileapth, 0, 0));
        mInstance.mImageCacheManager.insertAlbumCache(rowid, fileapth);
    }

    /**
     * Needs initUtils to have run; same memory-then-database lookup as getUserPhotoFilepath, and
     * the database result is stored in memory with update 0.
     */
    public static String getUserAlbumFilepath(long rowid) {
        String path  = null;
        if (mInstance.mUserAlbumFilepathCache.containsKey(rowid)) {
            CacheInfo tmp = mInstance.mUserAlbumFilepathCache.get(rowid);
            if (tmp != null)
                path = tmp.photo_path;
        }

        if( DEBUG ) {
            Log.v(TAG, "\n-----------------------------");
            Log.v(TAG, "getUserAlbumFilepath (memory): rowId " + rowid + " path: " + path);
        }

        if (path == null) {
            path = mInstance.mImageCacheManager.getAlbumCachePath(rowid);
            mInstance.mUserAlbumFilepathCache.put(rowid, new CacheInfo(rowid, path, 0, 0));
        }

        if( DEBUG )
            Log.v(TAG, "getUserAlbumFilepath (database): rowId " + rowid + " path: " + path);

        // The stored path is relative to the app's cache directory, where onDownloadFinished of
        // ContactDetailAlbumActivity finds the file too.
        return path == null ? null : mInstance.mAppCacheDir + "/" + path;
    }

    // Marks the cached image as outdated (or up to date)
    public static void setUpdateFriendCache(long  userid, boolean update) {
        mInstance.mImageCacheManager.setFriendHasUpdate(userid, update);
    }
    /**
     * Only an existing cache_album row is changed; the memory entry for the album gets the same
     * flag.
     */
    public static void setUpdateAlbumCache(long  albumid, boolean update) {
        mInstance.mImageCacheManager.setAlbumHasUpdate(albumid, update);
    }

    /**
     * For albums a cached entry wins over the database, and entries added by getUserAlbumFilepath
     * carry update 0, so they report no update needed. For friends a cached entry without the
     * update flag defers to the database.
     */
    public static boolean isSNFriendNeedUpdate(long  userid){
        // A positive memory flag answers at once; any other case, including no entry, asks
        // cache_image, where a missing row gives false.
        CacheInfo tmp = mInstance.mUserPhotoFilepathCache.get(userid);

        boolean is_need_update = true;
        if (tmp != null && tmp.update > 0)
            is_need_update = true;
        else
            is_need_update = mInstance.mImageCacheManager.isNeedFriendUpdate(userid);
        return is_need_update;
    }

    /**
     * With an entry in memory the database is not read; for example, after getUserAlbumFilepath
     * stores an entry with update 0, this returns false even if the row's need_update is 1.
     */
    public static boolean isSNAlbumNeedUpdate(long  albumid){
        CacheInfo tmp = mInstance.mUserAlbumFilepathCache.get(albumid);

        boolean is_need_update = true;
        if (tmp != null)
            is_need_update = tmp.update > 0;
        else
            is_need_update = mInstance.mImageCacheManager.isNeedAlbumUpdate(albumid);
        return is_need_update;
    }

    /**
     * Needs initUtils to have run; returns 0 when the row or the database is missing.
     */
    public static long getLastFriendUpdateCacheIconTime(long rowid) {
        return mInstance.mImageCacheManager.getLastUpdateFriendIconTime(rowid);
    }

    public static long getLastAlbunUpdateCacheIconTime(long rowid) {
        return mInstance.mImageCacheManager.getLastUpdateAlbumIconTime(rowid);
    }

    /**
     * Fixed mobile Facebook page URLs used by the OpenBrowser2Facebook methods below; the friend
     * request and group invite entries hold the same URL.
     */
    private static class DeepLink{
        static final String facebookMyMessages = "http://m.facebook.com/inbox";
        static final String facebookFriendRequest = "http://m.facebook.com/reqs.php";
        static final String facebookEventInvite = "http://m.facebook.com/eventhome.php";
        static final String facebookNewFriend = "http://m.facebook.com/friends.php";
        static final String facebookGroupInvite = "http://m.facebook.com/reqs.php";
        static final String facebookWallUpdate = "http://m.facebook.com/notifications.php";
        static final String facebookUnreadPoke = "http://m.facebook.com/home.php?sap";
    }

    /**
     * The link is passed through the Facebook client's deepLink only when an instance already
     * exists; this method does not create one. A SocialNetworkException keeps the plain link. The
     * browser is then started with a new-task intent.
     */
    public static void OpenBrowser2FacebookMyMessages(Context context) {
        String strDeepLink = DeepLink.facebookMyMessages;
        try {
            if (mInstance != null) {
                SocialNetworkClient client = mInstance.mSNClients.get(SN_SERVICE_FACEBOOK);
                // Keeps the plain link when Facebook is disabled and no client is registered.
                if (client != null)
                    strDeepLink = client.deepLink(strDeepLink);
            }
        } catch (SocialNetworkException e) {
            if (DEBUG) Log.d(TAG, "SocialNetworkException - url: " + strDeepLink + "\n" + e.toString());
        }
        Uri uri = Uri.parse(strDeepLink);
        Intent intent = createABrowserIntentWithUri(uri);
        context.startActivity(intent);
    }

    /**
     * Same pattern as OpenBrowser2FacebookMyMessages, using the friend request page.
     */
    public static void OpenBrowser2FacebookMyFriendInvite(Context context) {
        String strDeepLink = DeepLink.facebookFriendRequest;
        try {
            if (mInstance != null) {
                SocialNetworkClient client = mInstance.mSNClients.get(SN_SERVICE_FACEBOOK);
                if (client != null)
                    strDeepLink = client.deepLink(strDeepLink);
            }
        } catch (SocialNetworkException e) {
            if (DEBUG) Log.d(TAG, "SocialNetworkException - url: " + strDeepLink + "\n" + e.toString());
        }
        Uri uri = Uri.parse(strDeepLink);
        Intent intent = createABrowserIntentWithUri(uri);
        context.startActivity(intent);
    }

    /**
     * Same pattern as OpenBrowser2FacebookMyMessages, using the event page.
     */
    public static void OpenBrowser2FacebookMyEventInvite(Context context) {
        String strDeepLink = DeepLink.facebookEventInvite;
        try {
            if (mInstance != null) {
                SocialNetworkClient client = mInstance.mSNClients.get(SN_SERVICE_FACEBOOK);
                if (client != null)
                    strDeepLink = client.deepLink(strDeepLink);
            }
        } catch (SocialNetworkException e) {
            if (DEBUG) Log.d(TAG, "SocialNetworkException - url: " + strDeepLink + "\n" + e.toString());
        }
        Uri uri = Uri.parse(strDeepLink);
        Intent intent = createABrowserIntentWithUri(uri);
        context.startActivity(intent);
    }

    /**
     * Same pattern as OpenBrowser2FacebookMyMessages, using the friends page.
     */
    public static void OpenBrowser2FacebookMyNewFriend(Context context) {
        String strDeepLink = DeepLink.facebookNewFriend;
        try {
            if (mInstance != null) {
                SocialNetworkClient client = mInstance.mSNClients.get(SN_SERVICE_FACEBOOK);
                if (client != null)
                    strDeepLink = client.deepLink(strDeepLink);
            }
        } catch (SocialNetworkException e) {
            if (DEBUG) Log.d(TAG, "SocialNetworkException - url: " + strDeepLink + "\n" + e.toString());
        }
        Uri uri = Uri.parse(strDeepLink);
        Intent intent = createABrowserIntentWithUri(uri);
        context.startActivity(intent);
    }

    /**
     * Same pattern as OpenBrowser2FacebookMyMessages; the link equals the friend request one, so
     * both open the same page.
     */
    public static void OpenBrowser2FacebookMyGroupInvite(Context context) {
        String strDeepLink = DeepLink.facebookGroupInvite;
        try {
            if (mInstance != null) {
                SocialNetworkClient client = mInstance.mSNClients.get(SN_SERVICE_FACEBOOK);
                if (client != null)
                    strDeepLink = client.deepLink(strDeepLink);
            }
        } catch (SocialNetworkException e) {
            if (DEBUG) Log.d(TAG, "SocialNetworkException - url: " + strDeepLink + "\n" + e.toString());
        }
        Uri uri = Uri.parse(strDeepLink);
        Intent intent = createABrowserIntentWithUri(uri);
        context.startActivity(intent);
    }

    /**
     * Same pattern as OpenBrowser2FacebookMyMessages, using the notifications page.
     */
    public static void OpenBrowser2FacebookMyWallUpdate(Context context) {
        String strDeepLink = DeepLink.facebookWallUpdate;
        try {
            if (mInstance != null) {
                SocialNetworkClient client = mInstance.mSNClients.get(SN_SERVICE_FACEBOOK);
                if (client != null)
                    strDeepLink = client.deepLink(strDeepLink);
            }
        } catch (SocialNetworkException e) {
            if (DEBUG) Log.d(TAG, "SocialNetworkException - url: " + strDeepLink + "\n" + e.toString());
        }
        Uri uri = Uri.parse(strDeepLink);
        Intent intent = createABrowserIntentWithUri(uri);
        context.startActivity(intent);
    }

    /**
     * Same pattern as OpenBrowser2FacebookMyMessages, using the home page link.
     */
    public static void OpenBrowser2FacebookMyUnreadPoke(Context context) {
        String strDeepLink = DeepLink.facebookUnreadPoke;
        try {
            if (mInstance != null) {
                SocialNetworkClient client = mInstance.mSNClients.get(SN_SERVICE_FACEBOOK);
                if (client != null)
                    strDeepLink = client.deepLink(strDeepLink);
            }
        } catch (SocialNetworkException e) {
            if (DEBUG) Log.d(TAG, "SocialNetworkException - url: " + strDeepLink + "\n" + e.toString());
        }
        Uri uri = Uri.parse(strDeepLink);
        Intent intent = createABrowserIntentWithUri(uri);
        context.startActivity(intent);
    }

    /**
     * As above, all three flags stay set after these calls.
     */
    public static Intent createABrowserIntentWithUri(Uri uri) {
        // NEW_TASK is part of the flags, so the intent can be started from a non-Activity context,
        // as the callers above do.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Explicit intent to the album app's main activity with a fixed album id extra; the service
     * type and item id are passed through unchanged.
     */
    public static Intent getSocialNetworkOnlineAlbumIntent(String serviceType, String value) {
        Intent intent_t = new Intent("com.htc.HTCAlbum.ONLINE_ALBUM");
        intent_t.putExtra("albumId", "com.htc.album.recent_photos");
        intent_t.putExtra("servicetype", serviceType);
        intent_t.putExtra("itemId", value);
        intent_t.setClassName("com.htc.album", "com.htc.album.MainActivity");
        return intent_t;
    }

    /**
     * Marks the single profile update row whose _id equals the id as read.
     */
    public static void setSNProfileUpdateStatusRead(Context context, long id) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        context.getContentResolver().update(ProfileUpdate.CONTENT_URI, values, "_id=" + id, null);
    }

    /**
     * The id matches the aid column, so every photo row with that aid is marked as read, not just
     * one row.
     */
    public static void setSNPhotoUpdateStatusRead(Context context, long id) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        context.getContentResolver().update(Photo.CONTENT_URI, values, "aid=" + id, null);
    }

    /**
     * Same as the two-argument form with no collecting string.
     */
    public static String extractNoteText(final String rawData){
        return extractNoteText(rawData, null);
    }

    /**
     * Null or empty input is returned unchanged. Otherwise HTCData, FDMID and sn blocks are
     * removed in that order. For example, "hi<HTCData>z</HTCData><sn>q</sn>" becomes "hi".
     */
    public static String extractNoteText(final String rawData, String tagValueToken){
        String s = rawData;

        if(TextUtils.isEmpty(s)){
            return s;
        }

        s = removeTagString(s, HTC_DATA_STARTING_TOKEN, HTC_DATA_ENDING_TOKEN, tagValueToken);
        s = removeTagString(s, FDMID_STARTING_TOKEN, FDMID_ENDING_TOKEN, tagValueToken);
        s = removeTagString(s, LINK_DATA_STARTING_TOKEN, LINK_DATA_ENDING_TOKEN, tagValueToken);
        return s;
    }

    /**
     * Returns the input unchanged when it or either token is empty; otherwise removes each
     * complete start-to-end block.
     */
    public static String removeTagString(String org, String startingToken, String endingToken, String tagValueToken){
        String result = org;
        if(TextUtils.isEmpty(org) || TextUtils.isEmpty(startingToken) || TextUtils.isEmpty(endingToken)){
            return result;
        }

        StringBuilder sbText = new StringBuilder(org);
        int startingIndex = 0;
        int endingIndex = 0;

        // Loops while a starting token remains, and each pass pairs the first starting token with
        // the first ending token after it, so an ending token placed before the starting token is
        // skipped. Example: "a<sn>x</sn>b" becomes "ab".
        while(-1 != sbText.indexOf(startingToken)){

            // The search always starts from the beginning, because the previous pass deleted the
            // block found before and the text has moved.
            startingIndex = sbText.indexOf(startingToken);
            // An unmatched start stops the loop and keeps the rest of the text; for example,
            // "a<sn>x</sn>b<sn>y" becomes "ab<sn>y".
            endingIndex = sbText.indexOf(endingToken, startingIndex);

            if(-1 == endingIndex){
                break;
            }
            // The length of the endingToken need adding to make delete method work properly
            endingIndex +=  endingToken.length();

            // Stops on a malformed pair (start >= end). Without this check delete could throw or
            // remove the wrong range.
            if(endingIndex > sbText.length() || -1==startingIndex || -1==endingIndex || startingIndex >= endingIndex){
                break;
            }

            // The removed block, tokens included, is appended to the local tagValueToken only when
            // one was passed in.
            if( null != tagValueToken ){
                String tagValue =sbText.substring(startingIndex, endingIndex);
                tagValueToken += tagValue;
            }

            // delete's end index is exclusive, which is why endingIndex was moved past the ending
            // token; "<sn>x</sn>" at index 1 gives the range 1 to 11.
            sbText.delete(startingIndex, endingIndex);
        }

        result = sbText.toString();
        return result;
    }

    /**
     *  Get time for filtering event where start day is earlier than this time based on Sense's
     *   event settings, where value "show_events_within_days" is defined
     */
    private boolean mIsEventDisplaySettingsDirty = true;
    /**
     * Used until the setting has been read; it is also the default passed to the read, so a
     * missing setting keeps 3.
     */
    private int mEventDisplaySettingsDays = 3; // Default as 3 days.

    /**
     * Returns the last millisecond of the local calendar day that lies the configured number of
     * days after baseTime; the setting is read again only after setEventDaysTimeSettingsDirty.
     */
    public static long getEventDaysTimeBySettings(final Context context, final long baseTime) {
        if (null == mInstance) {
            initUtils(context);
        }
        // The setting is read only when the dirty flag is set; it starts set, and the read clears
        // it.
        if (true == mInstance.mIsEventDisplaySettingsDirty) {
           mInstance.mEventDisplaySettingsDays = Settings.System.getInt(context.getContentResolver(),
                    "show_events_within_days", mInstance.mEventDisplaySettingsDays);
           mInstance.mIsEventDisplaySettingsDirty = false;
        }

        // add the configured number of days to the base time
        long targetTime = baseTime + 86400000L * mInstance.mEventDisplaySettingsDays;
        // Example: with 3 days, a baseTime of Monday 10:00 gives Thursday 10:00 (3 × 86400000 ms
        // added), which is then moved to Thursday 23:59:59.999 in the default time zone.
        long lastEventTime = targetTime;
        // Calendar uses the default time zone and locale, so the end of the day is computed in
        // local time, not UTC.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastEventTime);

        // Move to the end of that day
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        lastEventTime = calendar.getTimeInMillis();

        return lastEventTime;
    }

    /**
     * Creates the instance on demand, then makes the next getEventDaysTimeBySettings call read
     * "show_events_within_days" again.
     */
    public static void setEventDaysTimeSettingsDirty(final Context context) {
        if (null == mInstance) {
            initUtils(context);
        }
        mInstance.mIsEventDisplaySettingsDirty = true;
    }

}
