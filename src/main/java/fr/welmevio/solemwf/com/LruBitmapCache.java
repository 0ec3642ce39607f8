/*
 * Sizes both the limit and each entry in kilobytes: for 256 MiB of maximum heap the limit is
 * 262144 / 8 = 32768 KB, and a 1000 × 1000 ARGB_8888 bitmap counts 3906 KB.
 */
package fr.welmevio.solemwf.com;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

import fr.welmevio.solemwf.App;

/**
 * Memory cache of the ImageLoader's bitmaps, sized to an eighth of the memory the application may
 * use.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(App app) {
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Same unit as the limit; integer division counts a bitmap under 1024 bytes as 0.
        return value.getByteCount() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    /**
     * The key ImageLoader.get(url, listener) files the bitmap under: no maximum size, CENTER_INSIDE.
     */
    public String getCachedKey(String url) {
        // Rebuilds the key format ImageLoader uses internally, so a bitmap it cached can be looked
        // up directly with getCachedBitmap.
        return "#W0#H0#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal() + url;
    }

    public Bitmap getCachedBitmap(String key) {
        return get(key);
    }
}
