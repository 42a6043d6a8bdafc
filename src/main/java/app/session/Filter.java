/*
 * Parses the account's package selection once into an ordered list of code/time pairs and compares
 * it with another list by value and order. matches relies on FilterEntry's equals.
 */
package app.session;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's selection of news packages, as the server sends it: "code:time,code:time" (time
 * in seconds, optional). Each entry names a package code and the time it was chosen.
 */
public class Filter {

    private final ArrayList<FilterEntry> entries = new ArrayList<>();

    public Filter(String text) {
        for (String part : text.split(",")) {
            String[] values = part.trim().split(":");

            try {
                // For example, "12:1700, 7, x:3" gives (12,1700) and (7,0); "x" fails to parse and
                // its part is skipped, as is any part whose time is not a number.
                if (!values[0].isEmpty()) {
                    entries.add(new FilterEntry(Long.parseLong(values[0].trim()),
                            values.length > 1 ? Long.parseLong(values[1].trim()) : 0L));
                }
            } catch (NumberFormatException e) {
                // not an entry
            }
        }
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public List<FilterEntry> getEntries() {
        return entries;
    }

    /**
     * True when the other entries are the same, in the same order.
     */
    public boolean matches(List others) {
        // A list holding other types never equals a non-empty filter; an empty filter matches any
        // empty list.
        return entries.equals(others);
    }

    public static class FilterEntry {

        private final long key;
        private final long time;

        FilterEntry(long key, long time) {
            this.key = key;
            this.time = time;
        }

        public long getKey() {
            return key;
        }

        public long getTime() {
            return time;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FilterEntry && ((FilterEntry) o).key == key && ((FilterEntry) o).time == time;
        }

        @Override
        public int hashCode() {
            return (int) (key * 31 + time);
        }
    }
}
