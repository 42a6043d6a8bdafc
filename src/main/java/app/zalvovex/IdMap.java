/*
 * Maps long ids to boxed ints in a LongSparseArray; put replaces the value of an id already
 * present.
 */
package app.zalvovex;

import android.util.LongSparseArray;

/**
 * Int values by long id.
 */
public class IdMap {

    private final LongSparseArray<Integer> values;

    public IdMap(int capacity) {
        values = new LongSparseArray<>(capacity);
    }

    public void put(long id, int value) {
        values.put(id, value);
    }

    /**
     * Null when the id is absent.
     */
    public Integer get(long id) {
        return values.get(id);
    }
}
