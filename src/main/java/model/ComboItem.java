/*
 * Source of a combo's rows and key prefix, implemented by filter groups and POIs.
 */
package model;

import java.util.List;

/**
 * What a combo shows: its entries (the one with id 0 stands for no selection) and the prefix of
 * the keys it selects.
 */
public interface ComboItem {
    String getPrefix();

    List<ComboEntry> getEntries();
}
