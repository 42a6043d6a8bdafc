/*
 * Gives every item a bottom gap and splits the horizontal gap among the columns of the shared
 * rows. The first fullRows items get no side offsets.
 */
package base;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing of a grid whose first items take a full row each and whose other items share rows of
 * the given number of spans.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int horizontal;
    private final int vertical;
    private final int fullRows;
    private final int spans;

    public SpacingDecoration(int horizontal, int vertical, int fullRows, int spans) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.fullRows = fullRows;
        this.spans = spans;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views with no adapter position keep the offsets they were given.
        if (position == RecyclerView.NO_POSITION) return;

        outRect.bottom = vertical;
        if (position >= fullRows) {
            // The gap between columns is split so every column keeps the same width.
            int column = (position - fullRows) % spans;
            // With horizontal 12 and spans 3, columns 0, 1 and 2 get left 0, 4, 8 and right 8, 4,
            // 0, so each column loses 8 px.
            outRect.left = column * horizontal / spans;
            outRect.right = horizontal - (column + 1) * horizontal / spans;
        }
    }
}
