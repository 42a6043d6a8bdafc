/*
 * Image view bound to one ContentItem at a time. setItem moves its single IMAGE listener from the
 * old item to the new one and shows the shared placeholder, so a reused view never keeps the
 * previous picture. Each later IMAGE change on the bound item swaps in that item's current
 * drawable.
 */
package app.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.meldetec.rutando.visitaTarazona.R;

import app.observer.ItemBinder;

import app.zalvovex.ViewUtils;
import app.content.ContentItem;

public class GalleryItemView extends ImageView {

    /**
     * Loaded once, from the context of the first view built, then shared by every instance.
     */
    private static Drawable placeholder;

    private ContentItem item;

    private final ItemBinder itemListener = new ItemBinder() {
        @Override
        public void onChanged(Object source, int part) {
            GalleryItemView.this.setImageDrawable(((ContentItem)source).getImageDrawable());
        }
    };

    public GalleryItemView( Context context ) {
        super(context);

        this.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if( placeholder == null ) {
            placeholder = ViewUtils.getDrawable(context, R.color.gallery_p1);
        }

        this.setImageDrawable( placeholder );
    }

    public ContentItem getItem() {
        return this.item;
    }

    public void setItem( ContentItem item ) {
        if( this.item != null )
            this.item.removeListener(ContentItem.IMAGE, this.itemListener);

        this.item = item;
        this.setImageDrawable( placeholder );

        if( this.item != null )
            this.item.addListener(ContentItem.IMAGE, this.itemListener);
    }

}
