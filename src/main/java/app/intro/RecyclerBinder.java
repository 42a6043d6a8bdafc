package app.intro;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Receives an item and its position for an element of a RecyclerView.
 */
public interface RecyclerBinder {
    /**
     * The item is passed untyped as datos, together with the holder and its position.
     */
    void onItemClick(RecyclerView.ViewHolder holder, Object datos, int position);
}
