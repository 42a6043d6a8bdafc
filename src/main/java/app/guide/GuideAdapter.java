/*
 * Feeds a RecyclerView with guide tiles followed by link tiles, from lists that setData can swap.
 * Positions below the guide count are guides, and the rest index the link list after subtracting
 * that count. Tile events from GuideHolder go through one shared holder listener to the
 * GuideItemListener. Bound guide holders are tracked so release() can detach them all.
 */
package app.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.ServerManager;
import app.guides.GuideItem;
import catalog.LinkGroup;
import com.meldetec.rutando.visitaTarazona.R;
import guideview.GuideHolderListener;
import holders.GuideHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Guide grid: the package's guides, one tile per row, followed by the link tiles.
 */
public class GuideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList guides;
    private List links;
    private ServerManager server;
    private GuideItemListener listener;
    /**
     * Guide holders that currently have a guide set; onBindViewHolder adds them and onViewRecycled
     * removes them.
     */
    private final HashSet<GuideHolder> boundHolders = new HashSet<>();

    private final GuideHolderListener holderListener = new GuideHolderListener() {
        @Override
        public void onGuideClick(GuideHolder holder) {
            // A tile opens only a guide that has content.
            int state = holder.getGuide().getState();
            // Installed guides (4, or 5 when a newer version is offered) are reported as button 3;
            // in any other state a plain tile click sends nothing.
            if (state == 4 || state == 5) {
                onStateChanged(holder, 3);
            }
        }

        @Override
        public void onGuideSelected(GuideHolder holder, boolean selected) {
            if (listener != null) {
                // Passes the adapter position, which is NO_POSITION when the holder is not bound.
                listener.onFocusChanged(GuideAdapter.this, holder.getAdapterPosition(), selected);
            }
        }

        @Override
        public void onStateChanged(GuideHolder holder, int state) {
            if (listener != null) {
                listener.onGuideAction(GuideAdapter.this, holder.getGuide(), state);
            }
        }
    };

    private class LinkHolder extends RecyclerView.ViewHolder {
        LinkHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // NO_POSITION means the row is being removed or rebound, so the click is
                    // dropped rather than indexing the list with -1.
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        // Example: with 4 guides, the tile at position 5 is link index 1.
                        listener.onLinkClicked(GuideAdapter.this, (LinkGroup) links.get(position - guideCount()), position);
                    }
                }
            });
        }
    }

    public GuideAdapter(ArrayList guides, List links, ServerManager server) {
        this.guides = guides;
        this.links = links;
        this.server = server;
    }

    public void setData(ArrayList guides, List links, ServerManager server) {
        this.guides = guides;
        this.links = links;
        this.server = server;
        notifyDataSetChanged();
    }

    public void setListener(GuideItemListener listener) {
        this.listener = listener;
    }

    /**
     * Detaches the tiles still bound from their guides.
     */
    public void release() {
        for (GuideHolder holder : boundHolders) {
            // Each holder drops its guide before the lists are nulled; afterwards the adapter
            // reports zero items.
            holder.setGuide(null);
        }
        boundHolders.clear();
        listener = null;
        guides = null;
        links = null;
    }

    private int guideCount() {
        return guides != null ? guides.size() : 0;
    }

    @Override
    public int getItemCount() {
        return guideCount() + (links != null ? links.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a guide tile and type 1 a link tile; onCreateViewHolder and onBindViewHolder
        // branch on the same split.
        return position < guideCount() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            GuideHolder holder = new GuideHolder(inflater.inflate(R.layout.jgview_02_guide_item, parent, false), server);
            // Each guide holder is wired to the shared holder listener once, at creation, not on
            // every bind.
            holder.setListener(holderListener);
            return holder;
        }
        return new LinkHolder(inflater.inflate(R.layout.jgview_02_link_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GuideHolder) {
            ((GuideHolder) holder).setGuide((GuideItem) guides.get(position));
            // Because this is a HashSet, rebinding the same holder does not add it twice.
            boundHolders.add((GuideHolder) holder);
        } else {
            LinkGroup link = (LinkGroup) links.get(position - guideCount());
            ((TextView) holder.itemView.findViewById(R.id.linkTitle)).setText(link.getTitle());
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof GuideHolder) {
            ((GuideHolder) holder).setGuide(null);
            boundHolders.remove(holder);
        }
    }
}
