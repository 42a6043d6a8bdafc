/*
 * Serves ContentItem objects to a RecyclingAdapter as GalleryItemView image views. The constructor
 * copies the given list, so later changes to the caller's list are not seen here. getView reuses
 * the passed-in view or builds a new one, then binds the item. recycleView binds null, which
 * detaches the view's image listener from its item. releaseItems releases the image loader of
 * every item that has one.
 */
package app.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.content.ContentItem;
import app.widget.RecyclingAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class GalleryAdapter extends RecyclingAdapter {

    private ArrayList items;
    private Context context;

    public GalleryAdapter(ArrayList items, Context context ){
        this.items = new ArrayList(items);
        this.context = context;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled( int position ) {
        // Positions at or past the end give false instead of throwing. Availability is checked
        // against the moment of each call, so the same position can change from enabled to
        // disabled as time passes.
        return (this.items.size() > position) && ((ContentItem) this.items.get(position)).isAvailableAt(new Date());
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((Integer) ((ContentItem) items.get(position)).getId()).intValue();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
         GalleryItemView galleryItem;

        // A recycled view is cast straight to GalleryItemView. This holds because getViewTypeCount
        // reports one view type and this adapter only creates that class.
        if (view != null) {
            galleryItem = (GalleryItemView) view;
        } else {
            galleryItem = new GalleryItemView(this.context);
        }

        ContentItem item =  (ContentItem) this.items.get(position);
        galleryItem.setItem(item);

        return galleryItem;
    }

    @Override
    public void recycleView(View itemView, int position) {
        if( itemView != null ) {
            ((GalleryItemView) itemView).setItem(null);
        }
    }

    public void releaseItems() {
        Iterator it = this.items.iterator();
        ContentItem item;

        while( it.hasNext() ) {
            item = ((ContentItem) it.next());

            if( item.hasImageLoader() )
                item.getImageLoader().release();
        }
    }
}
