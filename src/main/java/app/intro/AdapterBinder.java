package app.intro;

import android.widget.Adapter;

/**
 * Receives an item and its position for an element of an adapter.
 */
public interface AdapterBinder {
    /**
     * The item is passed untyped as datos, together with its position in the adapter.
     */
    void onItemClick(Adapter adapter, Object datos, int position);
}
