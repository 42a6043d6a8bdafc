/*
 * A singleton that gives the system display density and device checks. It also defines two LRU
 * image caches whose size is counted in bitmap bytes. ImageCache is keyed by index and keeps
 * pinned entries through removeUnpinned. MemoryCache is keyed by name and takes its budget from a
 * BitmapPool.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.util.LruCache;

import java.util.Map;

import app.zalvovex.BitmapPool;

/**
 * Device traits used for layout and rotation, and the image caches sized by CacheManager.
 */
public class AutoRotation {

    private static AutoRotation instance;

    private final float scale;

    private AutoRotation() {
        // Read once, at the first getInstance, from the system resources.
        scale = Resources.getSystem().getDisplayMetrics().density;
    }

    public static synchronized AutoRotation getInstance() {
        if (instance == null) {
            instance = new AutoRotation();
        }
        return instance;
    }

    public boolean isTablet(Context context) {
        // A smallest screen width of 600 dp or more counts as a tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Whether the user lets the screen rotate with the device.
     */
    public boolean isEnabled(Context context) {
        // Reads 0 when the setting is missing, which reports rotation as off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /**
     * Pixels per layout unit (dp).
     */
    public float getScale() {
        return scale;
    }

    public int scaleX(float x) {
        // Rounds to the nearest pixel: 10 dp at a scale of 2.625 is 26.25, which gives 26.
        return Math.round(x * scale);
    }

    public int scaleY(float y) {
        return Math.round(y * scale);
    }

    /**
     * A decoded image. A pinned one stays in its ImageCache when the cache is restarted.
     */
    public static class ImageDrawable extends BitmapDrawable {

        private boolean pinned;

        public ImageDrawable(Resources resources, Bitmap bitmap) {
            super(resources, bitmap);
        }

        public void setPinned(boolean pinned) {
            this.pinned = pinned;
        }

        boolean isPinned() {
            return pinned;
        }

        int getByteCount() {
            // A drawable without a bitmap counts as 0 bytes, so it never uses up the cache budget.
            return getBitmap() != null ? getBitmap().getByteCount() : 0;
        }
    }

    /**
     * Images by index, least recently used dropped first past the byte budget.
     */
    public static class ImageCache {

        private final LruCache<Integer, ImageDrawable> images;

        public ImageCache(int maxBytes) {
            // LruCache rejects a maximum of 0 or less, so a budget of 0 becomes 1 byte.
            images = new LruCache<Integer, ImageDrawable>(Math.max(1, maxBytes)) {
                @Override
                protected int sizeOf(Integer key, ImageDrawable value) {
                    return value.getByteCount();
                }
            };
        }

        public ImageDrawable get(int index) {
            return images.get(index);
        }

        public void put(int index, ImageDrawable image) {
            images.put(index, image);
        }

        /**
         * The bytes held now.
         */
        public int getSize() {
            // LruCache sums sizeOf, so this is a byte count, not a number of images.
            return images.size();
        }

        /**
         * Drops every image that is not pinned.
         */
        public void removeUnpinned() {
            // Iterates over a snapshot, so removing entries does not disturb the loop.
            for (Map.Entry<Integer, ImageDrawable> entry : images.snapshot().entrySet()) {
                if (!entry.getValue().isPinned()) {
                    images.remove(entry.getKey());
                }
            }
        }

        public void clear() {
            // Unlike removeUnpinned, this also drops pinned images.
            images.evictAll();
        }
    }

    /**
     * Images by name within the budget of a pool.
     */
    public static class MemoryCache {

        private final LruCache<String, ImageDrawable> images;

        public MemoryCache(BitmapPool pool) {
            // The pool's maximum size becomes this cache's byte budget.
            images = new LruCache<String, ImageDrawable>(Math.max(1, pool.getMaxSize())) {
                @Override
                protected int sizeOf(String key, ImageDrawable value) {
                    return value.getByteCount();
                }
            };
        }

        public ImageDrawable get(String name) {
            return images.get(name);
        }

        public void put(String name, ImageDrawable image) {
            images.put(name, image);
        }

        /**
         * The bytes held now.
         */
        public int getSize() {
            return images.size();
        }

        public void trim() {
            images.evictAll();
        }
    }
}
