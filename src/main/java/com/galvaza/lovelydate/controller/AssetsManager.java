/*
 * Process-wide singleton that serves sticker and greeting-card assets packed in the app's assets
 * folder. init must run once with a Context before any other call. It lists the stickers folder,
 * parses one JSON descriptor per sticker set into StickerSet and Sticker objects, collects card
 * names from the PNG files in the cards folder, and reads icon widths. getImage resolves an image
 * path to a scaled drawable through the shared ImageCache, keyed by path plus width. Remote URIs
 * are fetched with Volley in the background, and the default sticker is returned until the result
 * is cached. The byte-array getters read raw card, sticker and raw-resource files, and all but
 * getImageData memoize them in one in-memory map.
 */
package com.galvaza.lovelydate.controller;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.utils.ImageCache;
import com.galvaza.lovelydate.utils.ImageUtils;
import com.galvaza.lovelydate.utils.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class AssetsManager {

    /**
     * Each constant carries the string resource id of its own lock message; parseBlock maps
     * descriptor names onto these constants by exact, case-sensitive name.
     */
    public enum Block {
        Facebook(R.string.s_lock_message_1), GroupInvitation(R.string.s_lock_message_2);

        private final int mStringId;

        private Block(int stringId) {
            mStringId = stringId;
        }

        public int getStringResId() {
            return mStringId;
        }
    }

    /**
     * Parsed from one set's JSON descriptor; stickers maps each locale key of the descriptor's
     * "data" object to that locale's sticker list.
     */
    public static class StickerSet {
        public final String id;
        public final String version;
        public final String defaultLocale;
        public final String cover;
        public final Block[] blocks;

        private final Map<String, List<Sticker>> stickers;
        private final String coverPath;

        /**
         * optString yields an empty string for a missing key, so these fields are never null. The
         * cover value is a file name without extension, so coverPath becomes id/cover.png inside
         * the stickers folder.
         */
        public StickerSet(String id, JSONObject json) throws JSONException {
            this.stickers = new HashMap<String, List<Sticker>>();
            this.id = id;

            this.version = json.optString("version");
            this.defaultLocale = json.optString("default");
            this.cover = json.optString("cover");
            this.blocks = parseBlock(json.optString("block"));

            coverPath = id + File.separator + cover + PNG;

            // Expected shape: data maps each locale key to an object whose keys are sticker ids
            // and whose values are titles. A missing data object leaves the set with no sticker
            // lists.
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                JSONArray locales = data.names();
                int count = locales.length();
                for (int i = 0; i < count; i++) {
                    String locale = locales.getString(i);
                    if (LogHelper.DEBUG)
                        Log.d(TAG, "sticker locale=" + locale);
                    stickers.put(locale, parseStickers(data.getJSONObject(locale)));
                }
            }
        }

        public List<Sticker> getStickers() {
            return getStickers(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        }

        /**
         * Lookup order is the bare language, then "language-region", then the set's default
         * locale. For "zh","TW" a "zh" entry wins over "zh-TW", and when neither exists the
         * default key's list is returned, which is null if that key is absent too.
         */
        public List<Sticker> getStickers(String language, String region) {
            if (LogHelper.DEBUG)
                Log.d(TAG, "getStickers=" + language + "," + region);
            if (stickers.containsKey(language)) {
                return stickers.get(language);
            }

            String locale = language + "-" + region;
            if (stickers.containsKey(locale)) {
                return stickers.get(locale);
            }

            return stickers.get(defaultLocale);
        }

        /**
         * Depends on init having stored sStickerSetIconWidth and the AssetManager.
         */
        public CacheableBitmapDrawable getImage() {
            return sInstance.getImage(coverPath, sStickerSetIconWidth);
        }

        /**
         * The set id becomes each sticker's folder, so sticker "s1" in set "Set1" gets image path
         * Set1/s1.png.
         */
        private List<Sticker> parseStickers(JSONObject data) throws JSONException {
            JSONArray names = data.names();
            int count = names.length();
            List<Sticker> result = new ArrayList<Sticker>(count);
            for (int i = 0; i < count; i++) {
                String id = names.getString(i);
                result.add(new Sticker(this.id, id, data.getString(id)));
            }
            return result;
        }

        /**
         * Accepts a comma-separated list of Block names; blank entries are skipped, and unknown
         * names are logged and dropped. E.g. "Facebook, Foo," yields just [Facebook].
         */
        private Block[] parseBlock(String block) {
            List<Block> list = new ArrayList<Block>();
            if (block != null) {
                String[] strs = block.split(",");
                for (String str : strs) {
                    str = str.trim();
                    if (str.length() > 0) {
                        try {
                            list.add(Block.valueOf(str));
                        } catch (IllegalArgumentException ex) {
                            Log.e(TAG, "invalidate blocker: " + str, ex);
                        }
                    }
                }
            }

            return list.toArray(new Block[0]);
        }

        /**
         * Searches only the list picked for the device locale and returns null when the id is not
         * in it.
         */
        public Sticker getSticker(String stickerId) {
            for (Sticker s : getStickers()) {
                if (s.id.equals(stickerId)) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * Paths are relative to the stickers folder; the still PNG and the animated GIF use the same
     * id as file name.
     */
    public static class Sticker {
        public final String id;
        public final String title;
        public final String imagePath;
        public final String animatedImagePath;

        public Sticker(String path, String id, String title) {
            this.id = id;
            this.title = title;
            this.imagePath = path + File.separator + id + PNG;
            this.animatedImagePath = path + File.separator + id + GIF;
        }

        public String getImagePath() {
            return getImagePath(false);
        }

        public String getImagePath(boolean animated) {
            return animated ? animatedImagePath : imagePath;
        }

        /**
         * Uses sStickerIconWidth, which init sets.
         */
        public CacheableBitmapDrawable getImage() {
            return sInstance.getImage(imagePath, sStickerIconWidth);
        }
    }

    private static final String TAG = AssetsManager.class.getName();

    private static final String STICKERS_PATH = "stickers";

    private static final String CARDS_PATH = "cards";

    /**
     * Pixel widths read by init from dimension resources; 0 until init runs.
     */
    private static int sStickerSetIconWidth;

    private static int sStickerIconWidth;

    private static final String GIF = ".gif";

    private static final String PNG = ".png";

    public static final String BIRTHDAY_STICKER_SET = "p006";

    /**
     * Cache-key stem for the fallback bitmap; no asset with this name is opened.
     */
    private static final String DEFAULT_STICKER = "__defaultSticker__";

    /**
     * Application context kept by init; getImage, getDefaultSticker and getAnimImageData read
     * resources through it.
     */
    private static Context sContext;

    private static final AssetsManager sInstance = new AssetsManager();

    /**
     * Set by init; every asset read goes through it, so init must come first.
     */
    private AssetManager mAssetsManager;

    private final List<StickerSet> mStickerSet = new ArrayList<StickerSet>();

    /**
     * Raw bytes keyed by card file name with extension, sticker path, or resource id. Nothing in
     * this class removes entries, so they stay for the life of the process.
     */
    private final Map<String, byte[]> mAnimCache = new HashMap<String, byte[]>();

    /**
     * Card names with the .png extension stripped.
     */
    private final List<String> mCards = new ArrayList<String>();

    public static AssetsManager getInstance() {
        return sInstance;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        sInstance.mAssetsManager = context.getAssets();
        try {
            // Each child of the stickers folder is loaded as one set; an exception from any set
            // ends this loop, so sets listed after it are not loaded.
            String[] list = sInstance.mAssetsManager.list(STICKERS_PATH);
            for (String path : list) {
                sInstance.loadStickerSet(path);
            }
        } catch (IOException ex) {
            Log.e(TAG, "Cannot get stickets assets", ex);
        } catch (JSONException ex) {
            Log.e("test", "Cannot get stickets assets", ex);
        }

        try {
            String[] list = sInstance.mAssetsManager.list(CARDS_PATH);
            int plen = PNG.length();
            // Only PNG entries name a card: "heart.png" is stored as "heart" and "heart.gif" is
            // skipped. getCard and getAnimatedCard add the extension back.
            for (String path : list) {
                if (path.endsWith(PNG)) {
                    sInstance.mCards.add(path.substring(0, path.length() - plen));
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "Cannot get cards assets", ex);
        }

        Resources res = context.getResources();
        sStickerSetIconWidth = res.getDimensionPixelSize(R.dimen.sticker_set_icon_width);
        sStickerIconWidth = res.getDimensionPixelSize(R.dimen.sticker_icon_width);

        if (LogHelper.DEBUG)
            Log.d(TAG, "defaultLocale=" + Locale.getDefault() + "," + Locale.getDefault().getLanguage() + ","
                    + Locale.getDefault().getCountry());
    }

    /**
     * Returns the internal list itself, so callers see and share the same instance.
     */
    public List<String> getCardList() {
        return mCards;
    }

    /**
     * Reads cards/<name>.gif once and serves later calls from mAnimCache. Returns null for a null
     * name or a read error; a failed read is not cached, so the next call tries again.
     */
    public byte[] getAnimatedCard(String name) {
        if (name == null) {
            return null;
        }

        final String cacheKey = name + GIF;
        byte[] data = mAnimCache.get(cacheKey);
        if (data == null) {
            ByteArrayOutputStream out = null;
            InputStream in = null;
            try {
                out = new ByteArrayOutputStream();
                in = mAssetsManager.open(CARDS_PATH + File.separator + cacheKey);
                IOUtils.copy(in, out);
                data = out.toByteArray();
                mAnimCache.put(cacheKey, data);
            } catch (IOException ex) {
                return null;
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }

        return data;
    }

    public byte[] getCard(String name) {
        if (name == null) {
            return null;
        }

        // Shares mAnimCache with the GIF cards; the extension in the key keeps the PNG and GIF of
        // one name apart.
        final String cacheKey = name + PNG;
        byte[] data = mAnimCache.get(cacheKey);
        if (data == null) {
            ByteArrayOutputStream out = null;
            InputStream in = null;
            try {
                out = new ByteArrayOutputStream();
                in = mAssetsManager.open(CARDS_PATH + File.separator + cacheKey);
                IOUtils.copy(in, out);
                data = out.toByteArray();
                mAnimCache.put(cacheKey, data);
            } catch (IOException ex) {
                return null;
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }

        return data;
    }

    private void loadStickerSet(String path) throws IOException, JSONException {
        // The descriptor lives in the set's folder and is named after the folder in lower case:
        // folder "Set1" gives stickers/Set1/set1.json. The stream is closed even when reading
        // fails, and exceptions reach init.
        String json = path.toLowerCase() + ".json";
        String location = STICKERS_PATH + File.separator + path + File.separator + json;
        InputStream in = mAssetsManager.open(location);
        JSONObject data;
        try {
            data = new JSONObject(IOUtils.toString(in, "UTF8"));
        } finally {
            IOUtils.closeQuietly(in);
        }
        mStickerSet.add(new StickerSet(path, data));
    }

    /**
     * ("Set1/s1.png", 96) gives "Set1/s1.png.96", so each width of one image is cached separately.
     */
    private static String getKey(String uri, int width) {
        return uri + "." + width;
    }

    /**
     * A null uri gets the default sticker; a cached key is returned at once. A remote uri is
     * fetched in the background; any other uri is decoded synchronously from the stickers folder.
     */
    public CacheableBitmapDrawable getImage(final String uri, final int width) {
        if (uri == null) {
            return getDefaultSticker(width);
        }

        final String key = getKey(uri, width);
        final ImageCache cache = ImageCache.getInstance();
        if (cache.contains(key)) {
            return cache.get(key);
        }

        if (ImageUtils.isRemoteImage(uri)) {
            // The request is bounded to width by width, and its bitmap is stored under the same
            // key, so a later call with the same uri and width hits the cache. Until then, and
            // after a network error, the default sticker is returned, and each such call enqueues
            // another request.
            VolleyController.getInstance().addToRequestQueue(new ImageRequest(uri, new Response.Listener<Bitmap>() {

                @Override
                public void onResponse(Bitmap bitmap) {
                    cache.put(key, bitmap);
                }
            }, width, width, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "get network image errors:" + uri, error);
                }
            }));
            return getDefaultSticker(width);
        }

        InputStream in = null;
        try {
            in = mAssetsManager.open(STICKERS_PATH + File.separator + uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            Bitmap resizeBitmap = ImageUtils.resize(sContext.getResources(), bitmap, ImageUtils.ResizeType.Scale,
                    new Rect(0, 0, width, width));
            CacheableBitmapDrawable drawable = cache.put(key, resizeBitmap);
            // If the cache put yields no drawable, or the asset cannot be opened, the default
            // sticker is returned below.
            if (drawable != null) {
                return drawable;
            }
        } catch (IOException ex) {
            // missing asset: fall back to the default sticker
        } finally {
            IOUtils.closeQuietly(in);
        }

        return getDefaultSticker(width);

    }

    /**
     * Decoded from a drawable resource once per width and then served from the cache; it uses
     * Ratio resizing, where asset images use Scale.
     */
    private CacheableBitmapDrawable getDefaultSticker(int width) {
        final String key = getKey(DEFAULT_STICKER, width);
        final ImageCache cache = ImageCache.getInstance();
        if (cache.contains(key)) {
            return cache.get(key);
        }

        Bitmap bitmap = BitmapFactory.decodeResource(sContext.getResources(), R.drawable.fb_icon_4);
        Bitmap resizeBitmap = ImageUtils.resize(sContext.getResources(), bitmap, ImageUtils.ResizeType.Ratio,
                new Rect(0, 0, width, width));
        return cache.put(key, resizeBitmap);
    }

    public List<StickerSet> getStickerSets() {
        return mStickerSet;
    }

    /**
     * Reads stickers/<path> afresh on every call with no caching; returns null for a null path or
     * a read error.
     */
    public byte[] getImageData(String path) {
        if (path == null) {
            return null;
        }

        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            in = mAssetsManager.open(STICKERS_PATH + File.separator + path);
            IOUtils.copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }

        return null;
    }

    /**
     * The key is the decimal resource id. The raw resource is opened through the resources of the
     * context kept by init and cached like the asset files.
     */
    public byte[] getAnimImageData(Context context, int resId) {
        final String cacheKey = Integer.toString(resId);
        byte[] data = mAnimCache.get(cacheKey);
        if (data == null) {
            ByteArrayOutputStream out = null;
            InputStream in = null;
            try {
                out = new ByteArrayOutputStream();
                in = sContext.getResources().openRawResource(resId);
                IOUtils.copy(in, out);
                data = out.toByteArray();
                mAnimCache.put(cacheKey, data);
            } catch (IOException ex) {
                return null;
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }

        return data;
    }

    public byte[] getAnimImageData(String path) {
        if (path == null) {
            return null;
        }
        // The cache key is the path as passed, but the file read is its GIF sibling: "Set1/s1.png"
        // reads stickers/Set1/s1.gif and caches it under "Set1/s1.png". Paths not ending in .png
        // are read as given.
        final String cacheKey = path;
        byte[] data = mAnimCache.get(cacheKey);
        if (data == null) {
            if (path.endsWith(PNG)) {
                path = path.substring(0, path.length() - PNG.length()) + GIF;
            }

            ByteArrayOutputStream out = null;
            InputStream in = null;
            try {
                out = new ByteArrayOutputStream();
                in = mAssetsManager.open(STICKERS_PATH + File.separator + path);
                IOUtils.copy(in, out);
                data = out.toByteArray();
                mAnimCache.put(cacheKey, data);
            } catch (IOException ex) {
                return null;
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }

        return data;
    }

    /**
     * Linear search by set id; null when no set matches.
     */
    public StickerSet getStickerSets(String id) {
        for (StickerSet ss : mStickerSet) {
            if (ss.id.equals(id)) {
                return ss;
            }
        }
        return null;
    }
}
