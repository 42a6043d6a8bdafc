/*
 * Extends a list adapter with hooks a gallery calls: a per-item slide show time, views it stops
 * showing, and the attach and detach of its views. All of them do nothing by default.
 */
package app.widget;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * Adapter of a gallery view: besides the list adapter calls it gives each item's display time and
 * takes back the views the gallery no longer shows.
 */
public abstract class RecyclingAdapter extends BaseAdapter {

    /**
     * Time in ms the item is shown in a slide show; 0 or less uses the gallery's interval.
     */
    public long getItemDuration(int position) {
        // Returning 0 makes every item use the gallery's interval.
        return 0;
    }

    /**
     * Called with a view the gallery stops showing, and the view type it was created for.
     */
    public void recycleView(View view, int viewType) {
    }

    public void onViewsAttached() {
    }

    public void onViewsDetached() {
    }
}
