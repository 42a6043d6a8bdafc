/*
 * Backs a list view with ARItem rows. setItems swaps the list and notifies the view, getView
 * reuses PanoItemView rows and binds each one to its item, and each row passes a tap on its
 * current item to the listener. Every row ever created is tracked so that release can unbind them
 * all.
 */
package app.pano;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldetec.library.extensions.ar.ARItem;

import java.util.ArrayList;

import guide.ItemData;
import ui.pano.PanoItemView;

/**
 * List of panorama items shown as PanoItemView rows; a tapped row goes to the listener.
 */
public class ArItemAdapter extends BaseAdapter {

    public interface Listener {
        void onItemClick(ArItemAdapter adapter, ARItem item);
    }

    private final Context context;
    private ArrayList<ARItem> items = new ArrayList<>();
    /**
     * Each row view is added once, when created; reused rows are not added again.
     */
    private final ArrayList<PanoItemView> views = new ArrayList<>();
    private Listener listener;

    public ArItemAdapter(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<ARItem> items) {
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    public ArrayList<ARItem> getItems() {
        return items;
    }

    /**
     * Position of the item of the POI, or -1.
     */
    public int indexOf(String poiId) {
        for (int i = 0; i < items.size(); i++) {
            // Each item's data is cast to ItemData; items whose data is null are skipped.
            ItemData data = (ItemData) items.get(i).getData();
            if (data != null && data.getId().equals(poiId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PanoItemView view = (PanoItemView) convertView;
        if (view == null) {
            view = new PanoItemView(context);
            views.add(view);
            final PanoItemView row = view;
            // The handler reads the row's item at tap time, so a reused row reports what it shows
            // then, and an unbound row reports nothing.
            view.setOnClickListener(v -> {
                if (listener != null && row.getItem() != null) {
                    listener.onItemClick(this, row.getItem());
                }
            });
        }
        view.setItem(items.get(position));
        return view;
    }

    /**
     * Unbinds the rows from their items.
     */
    public void release() {
        for (PanoItemView view : views) {
            view.setItem(null);
        }
        views.clear();
        // The list is replaced rather than cleared, so a list handed to setItems is left intact.
        items = new ArrayList<>();
    }
}
