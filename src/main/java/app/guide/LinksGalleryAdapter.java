/*
 * Supplies one page view per LinkGroup to a RecyclingAdapter gallery, reusing any view passed back
 * in. A single click listener serves every page: it finds the page by the position stored in the
 * view's tag and forwards the link to the AdapterBinder. After release() the list and listener are
 * gone and the count is zero.
 */
package app.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.intro.AdapterBinder;
import app.widget.RecyclingAdapter;
import catalog.LinkGroup;
import com.meldetec.rutando.visitaTarazona.R;

import java.util.List;

/**
 * Pages of the links gallery, one link each; a tap reports the link to the item click listener.
 */
public class LinksGalleryAdapter extends RecyclingAdapter {
    private List links;
    private AdapterBinder clickListener;

    private final View.OnClickListener pageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is rewritten on each getView, so a reused view reports the position it shows
            // now, not the one it was made for.
            int position = (Integer) view.getTag();
            // Clicks after release() are ignored because links is then null.
            if (clickListener != null && links != null) {
                clickListener.onItemClick(LinksGalleryAdapter.this, links.get(position), position);
            }
        }
    };

    public LinksGalleryAdapter(List links) {
        this.links = links;
    }

    public void setOnItemClickListener(AdapterBinder listener) {
        clickListener = listener;
    }

    public void release() {
        clickListener = null;
        links = null;
    }

    @Override
    public int getCount() {
        return links != null ? links.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_link_page, parent, false);
            // The listener is set only when the view is inflated, because reused views already
            // have it.
            view.setOnClickListener(pageListener);
        }
        view.setTag(position);
        ((TextView) view.findViewById(R.id.linkTitle)).setText(((LinkGroup) links.get(position)).getTitle());
        return view;
    }
}
