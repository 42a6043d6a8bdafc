/*
 * A singleton that hands out heap-based byte budgets and BitmapPools. It keeps every pool it
 * creates and every registered CacheListener, so trimMemory and clear can reach them all. Pools
 * stay for the life of the manager, while listeners go only through removeListener. All of this
 * runs under the manager's lock.
 */
package app.core;

import java.util.ArrayList;

import app.zalvovex.BitmapPool;

/**
 * Memory budgets for the image caches and pools, and the screens that hold caches, so memory
 * can be given back when the system asks for it.
 */
public class CacheManager {

    /**
     * A holder of cached images. trimCache drops the images it can spare and returns the bytes
     * freed; clearCache does the same, ignoring the amount.
     */
    public interface CacheListener {
        long trimCache(long now);

        void clearCache();
    }

    private static CacheManager instance;

    private final ArrayList<CacheListener> listeners = new ArrayList<>();
    private final ArrayList<BitmapPool> pools = new ArrayList<>();

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * The byte budget for a cache: the given fraction of the heap, at most maxBytes.
     */
    public int createCache(float fraction, int maxBytes) {
        // With a 256 MiB heap, a fraction of 0.125 gives 32 MiB, so a maxBytes of 16,777,216 caps
        // the budget at 16,777,216.
        return (int) Math.min(getMaxMemory() * fraction, maxBytes);
    }

    /**
     * A pool whose budget is the given fraction of the heap, at most maxBytes.
     */
    public synchronized BitmapPool createPool(float fraction, int maxBytes) {
        BitmapPool pool = new BitmapPool(createCache(fraction, maxBytes));
        pools.add(pool);
        return pool;
    }

    public synchronized void addListener(CacheListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(CacheListener listener) {
        listeners.remove(listener);
    }

    /**
     * Empties the caches of the listeners and the pools. Returns the bytes given back.
     */
    public synchronized long trimMemory() {
        long freed = 0;
        for (CacheListener listener : listeners) {
            // Each listener gets the time in milliseconds at the moment its turn comes.
            freed += listener.trimCache(System.currentTimeMillis());
        }
        for (BitmapPool pool : pools) {
            // Whatever each pool's clear returns is added to the count.
            freed += pool.clear();
        }
        return freed;
    }

    /**
     * Runs in the same order as trimMemory, but ignores the results.
     */
    public synchronized void clear() {
        for (CacheListener listener : listeners) {
            listener.clearCache();
        }
        for (BitmapPool pool : pools) {
            pool.clear();
        }
    }
}
