package com.galvaza.lovelydate.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class ImageCache {
    private BitmapLruCache mCache;

    private static final String CACHE_PATH = "cache";

    private static final ImageCache sInstance = new ImageCache();

    public static ImageCache getInstance() {
        return sInstance;
    }

    /**
     * Must be called before put, which throws IllegalStateException if the cache is missing.
     */
    public static void init(Context context) {
        // We'll create our desired cache location first
        final File cacheLocation;
        // The disk cache goes under a "cache" folder on external storage when it is mounted, and
        // otherwise under app-private files.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // If the external Storage is mounted, we'll store the disk cache
            // on there
            cacheLocation = new File(Environment.getExternalStorageDirectory(), CACHE_PATH);
        } else {
            // Otherwise, we'll store it locally
            cacheLocation = new File(context.getFilesDir(), CACHE_PATH);
        }
        cacheLocation.mkdirs();

        final BitmapLruCache.Builder builder = new BitmapLruCache.Builder(context);

        // Here we enable the memory cache, sized from the available heap
        builder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize();

        // No file cache: the cache is read and filled on the main thread, which BitmapLruCache's
        // disk cache refuses
        builder.setDiskCacheEnabled(false).setDiskCacheLocation(cacheLocation);

        // Calling init again replaces the cache held by the shared instance.
        sInstance.mCache = builder.build();
    }

    private void checkIfInitialized() {
        if (mCache == null) {
            throw new IllegalStateException("Please call init(Context) before use ImageCache");
        }
    }

    public CacheableBitmapDrawable put(String key, Bitmap value) {
        checkIfInitialized();
        return mCache.put(key, value);
    }

    public boolean contains(String key) {
        return mCache.contains(key);
    }

    public CacheableBitmapDrawable get(String key) {
        return mCache.get(key);
    }

}
