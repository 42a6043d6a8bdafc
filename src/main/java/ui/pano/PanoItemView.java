/*
 * Binds a row view to one ARItem at a time. setItem drops the previous binding, starts loading the
 * item's two images, and fills in title and distance, while a listener keeps the icon in step with
 * the item's selected state. Listener callbacks are posted to the icon view and checked against
 * the item bound at that moment, so a late event for a replaced item is ignored. The distance
 * pattern is a static string shared by all rows.
 */
package ui.pano;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.zalvovex.ZalvoVexManager;
import app.zalvovex.ViewUtils;

import com.meldetec.library.extensions.ar.ARItem;
import com.meldetec.rutando.visitaTarazona.R;

import guide.ItemData;
import guide.ItemImage;

/**
 * Row view for one ARItem: shows its icon, title and distance, and swaps between the primary and
 * secondary image as the item's visibility state changes.
 */
public class PanoItemView extends RelativeLayout {

    /**
     * Localized pattern fetched on the first initViews and shared by all views. While the text
     * lookup returns null, distances show unformatted and each new view retries.
     */
    private static String distanceFormat;

    // Fields
    private ItemImage primaryImage;
    /**
     * Image 3 of the item data, shown while the item is selected; primaryImage holds image 2.
     */
    private ItemImage secondaryImage;
    private ARItem item;
    private ImageView iconView;
    private TextView titleView;
    private TextView distanceView;

    private ARItem.ArItemListener itemListener = new ARItem.ArItemAdapter() {

        // The post runs later, so the source is compared with the item bound when it runs.
        private void applySecondary(ARItem source, boolean secondary) {
            if (source == item && iconView != null) {
                updateIcon(secondary);
            }
        }

        @Override
        public void onProgress(ARItem source, float pos) {

        }

        @Override
        public void onSelectedChanged(ARItem source, boolean secondary) {
            if (iconView != null) {
                // Posting moves the update onto the view's UI thread; without an icon view nothing
                // is queued.
                iconView.post(() -> {
                    applySecondary(source, secondary);
                });
            }
        }
    };

    /**
     * Costructor
     *
     * @param context Application context.
     */
    public PanoItemView(Context context) {
        super(context);
        this.initViews(context);
    }

    /**
     * Releases both images and unhooks the listener so the old item no longer updates this row;
     * the icon is cleared only if an item was bound.
     */
    private void release() {
        if (primaryImage != null) {
            primaryImage.release(2);

            primaryImage = null;
        }
        if (secondaryImage != null) {
            secondaryImage.release(2);

            secondaryImage = null;
        }
        if (item != null) {
            item.removeListener(itemListener);
            item = null;
            if (iconView != null) {
                iconView.setImageDrawable(null);
            }
        }
    }

    private static String formatDistance(float distance) {
        return applyDistanceFormat(ZalvoVexManager.getInstance().formatDistanceWithUnit(distance));
    }

    /**
     * If the pattern has no format specifier the value is dropped, since String.format ignores
     * extra arguments.
     */
    private static String applyDistanceFormat(String value) {
        return distanceFormat != null ? String.format(distanceFormat, value) : value;
    }

    private void initViews(Context context) {
        inflate(context, R.layout.jgview_05_pano_item_view, this);

        iconView = findViewById(R.id.imgIcon);
        titleView = findViewById(R.id.descripTitle);
        distanceView = findViewById(R.id.distanceLabel);
        // A layout that hides the label gets no distance view.
        if (distanceView.getVisibility() == GONE) {
            distanceView = null;
        }
        if (distanceFormat == null) {
            distanceFormat = ZalvoVexManager.getInstance().getText("view_05_gps_list_distance");
        }
    }

    /**
     * With no image for the chosen state, the icon keeps its current drawable.
     */
    private void updateIcon(boolean secondary) {
        ItemImage loader = secondary ? secondaryImage : primaryImage;

        if (loader != null) {
            iconView.setImageDrawable(loader.getBitmapDrawable());
        }
    }

    /**
     * Finalize view when it's no longer used.
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        this.release();
        super.finalize();
    }

    /**
     * Gets the AR Item object currently bound to the view.
     *
     * @return An AR item or null.
     */
    public ARItem getItem() {
        return item;
    }

    /**
     * Binds the view to a new AR Item. If the view was already bound to another one,
     * it will unbind and bind the new one.
     *
     * @param newItem The new AR item to bind.
     */
    public void setItem(ARItem newItem) {
        // Binding the same item again does nothing, so its images are not reloaded.
        if (item != newItem) {
            this.release();

            item = newItem;
            if (item != null) {
                // The listener is attached even when the item has no data; in that case title,
                // icon and distance are left as they were.
                item.addListener(itemListener);

                ItemData data = (ItemData) item.getData();

                if (data != null) {
                    primaryImage = data.getImage(2);
                    if (primaryImage != null) {
                        primaryImage.load(2);
                    }

                    secondaryImage = data.getImage(3);
                    if (secondaryImage != null) {
                        secondaryImage.load(2);
                    }

                    // The first icon matches the current selection; later changes arrive through
                    // itemListener.
                    updateIcon(item.isSelected());

                    ViewUtils.setText(titleView, data.getTitle());

                    if (item.hasDistance()) {
                        ViewUtils.setText(distanceView, formatDistance(item.getDistance()));
                        ViewUtils.setVisibility(distanceView, VISIBLE);
                    } else {
                        ViewUtils.setVisibility(distanceView, GONE);
                    }
                }
            }
        }
    }
}
