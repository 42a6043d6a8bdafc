/*
 * Feeds a gallery view from a list of card images and recycles ImageViews: getView binds a view to
 * one image and its click handler, and recycleView undoes that binding. The item size from
 * setItemSize is read on every getView, so it applies to items bound after it is set. Slide show
 * timing comes from each image's own duration.
 */
package gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldetec.rutando.visitaTarazona.R;

import java.util.ArrayList;

import app.intro.AdapterBinder;
import app.widget.RecyclingAdapter;
import cards.CardImage;

/**
 * Gallery adapter over a card's images. Each item is an image view decoded at the item size; a
 * tap on it goes to the item listener when the adapter is clickable.
 */
public class ImageGalleryAdapter extends RecyclingAdapter {

    private final Context context;
    private final ArrayList<CardImage> images;
    private final boolean clickable;
    private AdapterBinder itemListener;
    private int itemWidth, itemHeight;

    public ImageGalleryAdapter(Context context, ArrayList<CardImage> images, boolean clickable) {
        this.context = context;
        // A null list acts as an empty one, so getCount is 0 and getItem always returns null.
        this.images = images != null ? images : new ArrayList<>();
        this.clickable = clickable;
    }

    public void setOnItemSelectedListener(AdapterBinder listener) {
        this.itemListener = listener;
    }

    /**
     * The size the images are decoded for.
     */
    public void setItemSize(int width, int height) {
        itemWidth = width;
        itemHeight = height;
    }

    /**
     * Position of the image with that name (any case), or -1.
     */
    public int findPosition(String name) {
        for (int i = 0; i < images.size(); i++) {
            // When names repeat, the first match wins; a null argument matches nothing.
            if (images.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    /**
     * Null outside the list.
     */
    @Override
    public Object getItem(int position) {
        return position >= 0 && position < images.size() ? images.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public long getItemDuration(int position) {
        // The position must lie within the list, because unlike getItem it is not checked here.
        return images.get(position).getDuration();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = (ImageView) convertView;
        if (view == null) {
            view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setBackgroundResource(R.color.gallery_p1);
        }
        CardImage image = images.get(position);
        // A size of 0 is raised to 1, so decode never receives 0 before setItemSize is called.
        view.setImageBitmap(image.decode(Math.max(itemWidth, 1), Math.max(itemHeight, 1)));
        view.setContentDescription(image.getTitle());
        if (clickable) {
            // The handler captures this image and position, and itemListener is read at click
            // time, so a listener set later still applies.
            view.setOnClickListener(v -> {
                if (itemListener != null) {
                    itemListener.onItemClick(this, image, position);
                }
            });
        }
        return view;
    }

    @Override
    public void recycleView(View view, int viewType) {
        // Clears the bitmap and the click handler, so a reused view shows nothing old and no
        // longer reports its previous position.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
            view.setOnClickListener(null);
        }
    }
}
