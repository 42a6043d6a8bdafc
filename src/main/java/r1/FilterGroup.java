/*
 * Collects the rows of one filter group in the order addEntry receives them and offers them to
 * combos with the group's prefix. getEntries returns the stored list itself, so later additions
 * show up in it.
 */
package r1;

import java.util.ArrayList;
import java.util.List;

import model.ComboEntry;
import model.ComboItem;

/**
 * A group of the guide's `filtros` table: its rows are the entries, the one with id 0 naming the
 * group; a POI tagged prefix + id belongs to the entry id.
 */
public class FilterGroup implements ComboItem {

    private final String prefix;
    private final List<ComboEntry> entries = new ArrayList<>();

    public FilterGroup(String prefix) {
        this.prefix = prefix;
    }

    public void addEntry(ComboEntry entry) {
        entries.add(entry);
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public List<ComboEntry> getEntries() {
        return entries;
    }
}
