/*
 * Lets a POI serve as a combo: its id is the key prefix, and its rows come from its filter group.
 */
package model;

import app.db.DbCursor;
import app.db.DbFile;

import guide.ItemData;

import java.util.Collections;
import java.util.List;

import r1.FilterGroup;

/**
 * A POI that can also head a combo: its entries are the filter group named after its id, so the
 * keys it selects are its id followed by an entry id.
 */
public class Poi extends ItemData implements ComboItem {

    private FilterGroup group;

    public Poi(DbFile source, DbCursor cursor) {
        super(source, cursor);
    }

    public void setGroup(FilterGroup group) {
        this.group = group;
    }

    @Override
    public String getPrefix() {
        return getId();
    }

    @Override
    public List<ComboEntry> getEntries() {
        // Without a group the combo gets a single row, id 0 with the POI's name, which is the
        // no-selection entry. This one-row list cannot be changed.
        return group != null ? group.getEntries() : Collections.singletonList(new ComboEntry(0, getName()));
    }
}
