/*
 * Holds one process-wide Volley request queue and image loader, each created on first use, and
 * stores cached images in the app's ImageCache. init must run first, since it stores the
 * application context used to create the queue and the screen bound used to decode images.
 * requestImage serves an image from the cache under a key that includes the target size; otherwise
 * it downloads the image, resizes it and caches the result before calling back.
 */
package com.galvaza.lovelydate.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.galvaza.lovelydate.utils.ImageCache;
import com.galvaza.lovelydate.utils.ImageUtils;
import com.galvaza.lovelydate.utils.SystemUtils;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class VolleyController {
    private static final String TAG = VolleyController.class.getSimpleName();

    // smaller screen dimension, used as the decode bound for network images
    private static int sMaxWidth;
    /**
     * Created eagerly; its context and cache stay null until init runs.
     */
    private static final VolleyController sInstance = new VolleyController();

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private Context mContext;
    private ImageCache mImageCache;

    public static void init(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity.
        sInstance.mContext = context.getApplicationContext();
        sInstance.mImageCache = ImageCache.getInstance();
        Rect rect = SystemUtils.getScreenSize(context);
        sMaxWidth = Math.min(rect.width(), rect.height());
    }

    public static VolleyController getInstance() {
        return sInstance;
    }

    /**
     * Created on first call from the context stored by init, so init must have run before any
     * request or image call.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }

        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        // Makes sure mRequestQueue exists before the loader is built on it.
        getRequestQueue();
        if (mImageLoader == null) {
            // The loader's memory cache stores bitmaps in the same ImageCache that requestImage
            // uses, so both share one pool of cached images.
            mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {

                @Override
                public Bitmap getBitmap(String key) {
                    CacheableBitmapDrawable bd = mImageCache.get(key);
                    return bd != null ? bd.getBitmap() : null;
                }

                @Override
                public void putBitmap(String key, Bitmap bitmap) {
                    mImageCache.put(key, bitmap);
                }

            });
        }
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if the queue was never created, since there is then nothing to cancel.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public interface OnImageLoaded {
        void OnLoaded(String url, Bitmap bitmap);
    }

    /**
     * The cache key puts the size before the URL; for example, w 100 and h 50 give #100#50
     * followed by the URL, so each requested size is cached separately. On a miss, the image is
     * downloaded and decoded within sMaxWidth on each side, scaled by ImageUtils.resize to the w
     * by h box, cached, and read back from the cache for the callback. Errors are only logged, so
     * onLoaded is not called on failure.
     */
    public void requestImage(final String url, final OnImageLoaded onLoaded, final int w,
            final int h) {
        final ImageCache cache = ImageCache.getInstance();
        final String key = "#" + w + "#" + h + url;
        if (cache.contains(key)) {
            if (onLoaded != null) {
                CacheableBitmapDrawable cbd = cache.get(key);
                // On a cache hit, the callback runs on the caller's thread before requestImage
                // returns.
                onLoaded.OnLoaded(url, cbd.getBitmap());
            }
        } else {
            VolleyController.getInstance().addToRequestQueue(
                    new ImageRequest(url,
                            new Response.Listener<Bitmap>() {

                                @Override
                                public void onResponse(Bitmap bitmap) {
                                    Bitmap compressedBitmap = ImageUtils.resize(mContext
                                            .getResources(), bitmap, ImageUtils.ResizeType.Ratio,
                                            new Rect(0, 0, w, h));
                                    cache.put(key, compressedBitmap);
                                    if (onLoaded != null) {
                                        onLoaded.OnLoaded(url, cache.get(key).getBitmap());
                                    }
                                }
                            }, sMaxWidth, sMaxWidth,
                            Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "get network image errors:" + url, error);
                        }
                    }));
        }
    }

}
