/*
 * Keeps the full POI list and the subset the list view shows, which findMatches recomputes from
 * the search text, the filter key and the location settings. Searches arrive through getFilter,
 * whose results also store the text, so later changes to the key or location rerun the same search
 * through refresh. setLocation writes each item's distance before the list is rebuilt, and reset
 * returns to the full list in its first order.
 */
package poiadapter;

import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import geo.GeoLocation;
import guide.ItemData;

/**
 * The POIs a list shows: those whose name holds the search text or whose id (number) starts with
 * it, and that carry the selected filter key; nearest first while the location is enabled and
 * known.
 */
public abstract class PoiAdapter extends BaseAdapter implements Filterable {

    public interface SelectionListener {
        void onSelected(PoiAdapter adapter, ItemData item);
    }

    private final List<ItemData> items;
    /**
     * Starts as the full list itself; findMatches replaces it with a new list.
     */
    private List<ItemData> shown;
    private String text = "";
    private String key;
    private boolean locationEnabled;
    private GeoLocation location;
    private SelectionListener selectionListener;

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.values = findMatches(constraint != null ? constraint.toString() : "");
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            text = constraint != null ? constraint.toString() : "";
            shown = (List<ItemData>) results.values;
            notifyDataSetChanged();
        }
    };

    protected PoiAdapter(List items) {
        this.items = items;
        this.shown = items;
    }

    /**
     * Decomposes accented letters, strips the marks and lowercases, so "Ángel" folds to "angel"
     * and matches a search for "ANGEL".
     */
    private static String fold(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    private List<ItemData> findMatches(String query) {
        String wanted = fold(query.trim());
        ArrayList<ItemData> result = new ArrayList<>();
        for (ItemData item : items) {
            // An empty or blank search matches every item. The id test uses the folded search text
            // against the unfolded id, which makes no difference for numeric ids.
            boolean matches = wanted.isEmpty()
                    || fold(item.getName()).contains(wanted) || item.getId().startsWith(wanted);
            if (matches && (key == null || key.isEmpty() || item.hasTag(key)))
                result.add(item);
        }
        if (isShowingDistance()) {
            // Sorting happens only while distances are shown; items are ordered by comparePrimary
            // with argument 1, and ties are broken by name.
            Collections.sort(result, (a, b) -> {
                int order = a.comparePrimary(b, 1);
                return order != 0 ? order : a.getName().compareTo(b.getName());
            });
        }
        return result;
    }

    private void refresh() {
        shown = findMatches(text);
        notifyDataSetChanged();
    }

    /**
     * Whether rows show the distance: the location is enabled and known.
     */
    protected boolean isShowingDistance() {
        return locationEnabled && location != null;
    }

    protected void select(ItemData item) {
        if (selectionListener != null)
            selectionListener.onSelected(this, item);
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Keeps only the POIs tagged key; null or "" keeps all.
     */
    public void filterByKey(String key) {
        this.key = key;
        refresh();
    }

    public void setLocationEnabled(boolean enabled) {
        // Setting the value it already has does not rebuild the list.
        if (locationEnabled != enabled) {
            locationEnabled = enabled;
            refresh();
        }
    }

    public void setLocation(GeoLocation location) {
        this.location = location;
        for (ItemData item : items)
            item.setDistance(location != null ? location.getPoint().distanceTo(item.getLocation()) : -1);
        refresh();
    }

    /**
     * Back to all POIs in their first order, without location.
     */
    public void reset() {
        text = "";
        key = null;
        locationEnabled = false;
        location = null;
        // Unlike refresh, this skips findMatches and shows the original list in its original
        // order.
        shown = items;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public ItemData getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the shown list, so they change whenever the list is refiltered.
        return position;
    }
}
