/*
 * Recycles bitmaps. release keeps a bitmap while the total bytes held stay within maxBytes. obtain
 * hands back a kept bitmap of exactly the asked width and height, or else creates a new ARGB_8888
 * one. All methods synchronize on the pool.
 */
package app.zalvovex;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Released bitmaps kept for reuse, up to a byte budget.
 */
public class BitmapPool {

    private final int maxBytes;
    private final ArrayList<Bitmap> free = new ArrayList<>();
    /**
     * Bytes of the bitmaps in free; obtain, release and clear keep it equal to their sum.
     */
    private int size;

    public BitmapPool(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    public int getMaxSize() {
        return maxBytes;
    }

    /**
     * A released bitmap of that size when there is one, otherwise a new one.
     */
    public synchronized Bitmap obtain(int width, int height) {
        for (int i = 0; i < free.size(); i++) {
            Bitmap bitmap = free.get(i);
            if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                free.remove(i);
                size -= bitmap.getByteCount();
                // Cleared to transparent so pixels from its previous use do not show.
                bitmap.eraseColor(0);
                return bitmap;
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Keeps the bitmap for reuse while it fits the budget. The caller must not use it again.
     */
    public synchronized void release(Bitmap bitmap) {
        // With maxBytes 100000 and 80000 held, a 40000-byte bitmap is not kept.
        if (bitmap != null && bitmap.isMutable() && !bitmap.isRecycled()
                && size + bitmap.getByteCount() <= maxBytes) {
            free.add(bitmap);
            size += bitmap.getByteCount();
        }
    }

    /**
     * Drops the kept bitmaps and returns the bytes they held.
     */
    public synchronized int clear() {
        int freed = size;
        free.clear();
        size = 0;
        return freed;
    }
}
