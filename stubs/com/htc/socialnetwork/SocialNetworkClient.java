// Stand-in for the phone's social network client library (com.htc.socialnetwork): the client of one
// network (facebook, flickr). The servers and the sign-in are not rebuilt: the client answers from
// the social network program's local store and needs an account of type
// com.htc.socialnetwork.<name> on the phone.
package com.htc.socialnetwork;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class SocialNetworkClient {
    private static final String CACHE_PREFIX = "sn_";
    private static final AtomicLong sNextDownloadId = new AtomicLong(1);

    private final String mName;
    private final Context mContext;
    private final SocialNetworkDataHelper mDataHelper;
    private final ExecutorService mDownloader = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SocialNetworkClient-download");
            t.setDaemon(true);
            return t;
        }
    });
    private final HashMap<Long, Future<?>> mDownloads = new HashMap<Long, Future<?>>();

    private String mCacheDir;
    private long mCacheMaxBytes;
    private boolean mCacheAutoClean;
    private int mDisplayWidth;
    private int mDisplayHeight;

    SocialNetworkClient(String name, Context context) {
        mName = name;
        mContext = context;
        mDataHelper = new SocialNetworkDataHelper(context.getContentResolver(), name);
        mCacheDir = context.getCacheDir().getAbsolutePath();
    }

    private String accountType() {
        return "com.htc.socialnetwork." + mName;
    }

    private Account account() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(accountType());
        return accounts.length > 0 ? accounts[0] : null;
    }

    public SocialNetworkDataHelper getDataHelper() throws SocialNetworkException {
        return mDataHelper;
    }

    /**
     * The albums of the user with the network's user id, as the program's store holds them.
     */
    public List<Album> getAlbums(String userId) throws SocialNetworkException, AuthenticationException {
        if (account() == null) {
            throw new AuthenticationException("no " + accountType() + " account");
        }
        long sid = mDataHelper.getServiceRowId();
        Uri uri = SocialNetworkDataHelper.RAW_QUERY_CONTENT_URI.buildUpon()
                .appendPath("SELECT album.* FROM album, user WHERE album.uid=user._id"
                        + " AND user.user_id=? AND user.sid=? ORDER BY album.update_time DESC")
                .build();
        Cursor c = mContext.getContentResolver().query(uri, null, null,
                new String[] { userId, String.valueOf(sid) }, null);
        if (c == null) {
            throw new SocialNetworkException(2000, "social network store not reachable");
        }
        List<Album> albums = new ArrayList<Album>();
        try {
            while (c.moveToNext()) {
                albums.add(new Album(c));
            }
        } finally {
            c.close();
        }
        return albums;
    }

    /**
     * Turns a page of the network into a link that opens it signed in, with the account's token;
     * without a token the page is returned as it is.
     */
    public String deepLink(String url) throws SocialNetworkException {
        Account account = account();
        if (account == null) {
            throw new SocialNetworkException(2000, "no " + accountType() + " account");
        }
        String token = AccountManager.get(mContext).peekAuthToken(account, accountType());
        if (token == null) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter("session_key", token).build().toString();
    }

    private Intent addAccountIntent() {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { accountType() });
        return intent;
    }

    public void launchAccountManager(Activity activity) {
        activity.startActivity(addAccountIntent());
    }

    public void launchAccountManager() {
        mContext.startActivity(addAccountIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void setDisplaySize(int width, int height) {
        mDisplayWidth = width;
        mDisplayHeight = height;
    }

    public void setPhotoCache(String dir, long maxBytes, boolean autoClean) {
        mCacheDir = dir;
        mCacheMaxBytes = maxBytes;
        mCacheAutoClean = autoClean;
    }

    /**
     * Fetches the photo in the background into the photo cache, scaled to the display size, and
     * reports the file's name in the cache directory. A photo already in the cache is not fetched
     * again. Returns the id that stopDownloadPhoto takes.
     */
    public long downloadPhotoByUrl(final URL url, final PhotoCallback callback, final Bundle cookies) {
        final long id = sNextDownloadId.getAndIncrement();
        Runnable job = new Runnable() {
            public void run() {
                try {
                    String name = CACHE_PREFIX + Integer.toHexString(url.toString().hashCode()) + ".jpg";
                    File file = new File(mCacheDir, name);
                    if (!file.exists()) {
                        fetch(url, file);
                    }
                    if (!Thread.currentThread().isInterrupted()) {
                        callback.onDownloadFinished(new Photo(url.toString()), name, cookies);
                    }
                } catch (Exception e) {
                    if (!Thread.currentThread().isInterrupted()) {
                        callback.onError(e, cookies);
                    }
                } finally {
                    synchronized (mDownloads) {
                        mDownloads.remove(id);
                    }
                }
            }
        };
        synchronized (mDownloads) {
            mDownloads.put(id, mDownloader.submit(job));
        }
        return id;
    }

    public void stopDownloadPhoto(Long id) {
        Future<?> download;
        synchronized (mDownloads) {
            download = mDownloads.remove(id);
        }
        if (download != null) {
            download.cancel(true);
        }
    }

    private void fetch(URL url, File file) throws IOException {
        Bitmap bitmap;
        InputStream in = url.openStream();
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + url);
        }
        if (mDisplayWidth > 0 && mDisplayHeight > 0
                && (bitmap.getWidth() > mDisplayWidth || bitmap.getHeight() > mDisplayHeight)) {
            float scale = Math.min((float) mDisplayWidth / bitmap.getWidth(),
                    (float) mDisplayHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        if (mCacheAutoClean && mCacheMaxBytes > 0) {
            trimCache();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /** Deletes the oldest cached photos while the cache holds more than its limit. */
    private void trimCache() {
        File[] files = new File(mCacheDir).listFiles();
        if (files == null) {
            return;
        }
        List<File> photos = new ArrayList<File>();
        long total = 0;
        for (File f : files) {
            if (f.getName().startsWith(CACHE_PREFIX)) {
                photos.add(f);
                total += f.length();
            }
        }
        File[] sorted = photos.toArray(new File[photos.size()]);
        Arrays.sort(sorted, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < sorted.length && total > mCacheMaxBytes; i++) {
            total -= sorted[i].length();
            sorted[i].delete();
        }
    }
}
