/*
 * Makes sure a list exists with room for the given count; the capacity only reserves space and
 * leaves the size unchanged.
 */
package app.zalvovex;

import java.util.ArrayList;

public class ListUtils {

    /**
     * The list itself, or a new one when it is null, able to hold the given number of items.
     */
    public static ArrayList ensureCapacity(ArrayList list, int capacity) {
        if (list == null) {
            return new ArrayList(capacity);
        }
        list.ensureCapacity(capacity);
        return list;
    }
}
