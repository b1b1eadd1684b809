/*
 * Keeps one process-wide cache of decoded bitmaps keyed by file path, with a separate usage count
 * per path. getImage serves a bitmap from a soft reference or decodes it again through
 * ImageUtils.loadScaledBitmap. Callers pair increaseRefs with decreaseRefs, and when a count
 * reaches zero the bitmap is recycled and dropped. cleanup recycles everything and clears both
 * maps.
 */
package cn.talsarel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageCache {
    /**
     * Created eagerly when the class loads, so get() never returns null.
     */
    private static ImageCache sInstance = new ImageCache();

    public static ImageCache get() {
        return sInstance;
    }

    /**
     * Soft references let the garbage collector reclaim bitmaps under memory pressure, and
     * getImage then reloads them.
     */
    private final HashMap<String, SoftReference<Bitmap>> mImageCache = new HashMap<String, SoftReference<Bitmap>>();
    /**
     * Counts are kept apart from the cache, so a path can be counted without a cached bitmap, or
     * cached with no count.
     */
    private final Map<String, Integer> mUsedPicCounts = new HashMap<String, Integer>();

    private ImageCache() {
    }

    public void cleanup() {
        for (SoftReference<Bitmap> srcb : mImageCache.values()) {
            Bitmap bmp = srcb.get();
            if (bmp != null) {
                bmp.recycle();
            }
        }
        mImageCache.clear();
        mUsedPicCounts.clear();
    }

    public void decreaseRefs(String picPath) {
        if (Config.isDebuging()) {
            Log.d("NeoBaby:Mem", "decreaseRefs() for '" + picPath + "'");
        }

        // A path that was never counted is ignored. A count of 2 becomes 1 and is stored, while a
        // count of 1 falls to 0 and both the bitmap and the count are removed.
        Integer count = mUsedPicCounts.get(picPath);
        if (count != null) {
            count = count - 1;
            if (count > 0) {
                mUsedPicCounts.put(picPath, count);
            } else {
                // Only remove from the cache when it's no longer being used.
                removeImage(picPath);
                mUsedPicCounts.remove(picPath);
            }
        }
    }

    /**
     * Null or empty paths give null. A cleared reference is treated as a miss, and a failed decode
     * is not cached, so the next call tries again. This method never changes the usage counts.
     */
    public Bitmap getImage(Context context, String picPath) {
        if (TextUtils.isEmpty(picPath)) {
            return null;
        }

        Bitmap result = null;

        SoftReference<Bitmap> ref = mImageCache.get(picPath);
        if (ref != null) {
            result = ref.get();
        }
        if (result == null) {
            // Get the bitmap from the picPath and add it to the cache.
            result = ImageUtils.loadScaledBitmap(context, picPath);
            if (result != null) {
                mImageCache.put(picPath, new SoftReference<Bitmap>(result));
            }
        }

        return result;
    }

    /**
     * Recycling makes the bitmap unusable for anyone still holding it, which is why decreaseRefs
     * calls this only once the count reaches zero.
     */
    private void removeImage(String picPath) {
        SoftReference<Bitmap> ref = mImageCache.get(picPath);
        if (ref != null) {
        	Bitmap bmp = ref.get();
        	if (bmp != null){
        		bmp.recycle();
        	}
        	mImageCache.remove(picPath);
        }
    }

    public void increaseRefs(String picPath) {
        if (Config.isDebuging()) {
            Log.d("NeoBaby:Mem", "increaseRefs() for '" + picPath + "'");
        }

        Integer count = mUsedPicCounts.get(picPath);
        if (count == null) {
            // The first use of a path starts from zero, so its stored count becomes 1.
            count = 0;
        }
        mUsedPicCounts.put(picPath, count + 1);
    }

    public String getDebugInfo(Context context, String title) {
        StringBuilder sb = new StringBuilder();
        sb.append("┌──────────────────────\n");
        sb.append(title).append("：\n");
        sb.append(Utils.getHeapInfo(context));
        sb.append("\n");

        List<String> cachedInfo = listCachedInfo();
        sb.append("size: ").append(cachedInfo.size()).append("\n");
        for (String info : cachedInfo) {
            sb.append("    ").append(info).append("\n");
        }
        sb.append("└──────────────────────\n");
        return sb.toString();
    }

    /**
     * Lists entries from the count map, not the bitmap map, formatted as "count: path", for
     * example "2: path".
     */
    private List<String> listCachedInfo() {
        List<String> infos = new ArrayList<String>();
        Set<String> picPaths = mUsedPicCounts.keySet();
        for (String path : picPaths) {
            infos.add(String.valueOf(mUsedPicCounts.get(path)) + ": " + path);
        }
        return infos;
    }
}
