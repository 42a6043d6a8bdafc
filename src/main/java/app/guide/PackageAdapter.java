/*
 * Shows packages as rows and keeps one selected position. Taps and setSelection both go through
 * select(), which moves the mark by rebinding the old and new rows and then reports the package to
 * the RecyclerBinder. release() nulls the list and the listener, so the count drops to zero.
 */
package app.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.intro.RecyclerBinder;
import catalog.GuidePackage;
import com.meldetec.rutando.visitaTarazona.R;

import java.util.ArrayList;

/**
 * Package strip. The selected package is marked, and every selection, by tap or by setSelection,
 * is reported to the item click listener.
 */
public class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList packages;
    private RecyclerBinder clickListener;
    /**
     * -1 means nothing is selected yet.
     */
    private int selection = -1;

    public PackageAdapter(ArrayList packages) {
        this.packages = packages;
    }

    /**
     * Position of the package with that id, or -1.
     */
    public int findPosition(int packageId) {
        // Linear search by GuidePackage id; if ids repeat, the first match wins.
        for (int i = 0; i < getItemCount(); i++) {
            if (((GuidePackage) packages.get(i)).getId() == packageId) {
                return i;
            }
        }
        return -1;
    }

    public void setOnItemClickListener(RecyclerBinder listener) {
        clickListener = listener;
    }

    public void setSelection(int position) {
        // A selection made in code has no holder, so the listener receives null.
        select(null, position);
    }

    private void select(RecyclerView.ViewHolder holder, int position) {
        // Rejects NO_POSITION (-1) from a tap on a row being removed, and any call after
        // release(), when the count is zero.
        if (position < 0 || position >= getItemCount()) return;

        // Example: with selection 2, a tap on 5 rebinds rows 2 and 5, so 2 loses the mark and 5
        // gains it. Tapping 5 again rebinds nothing but still reports it.
        if (selection != position) {
            int previous = selection;
            selection = position;
            if (previous >= 0) notifyItemChanged(previous);
            notifyItemChanged(position);
        }
        if (clickListener != null) {
            clickListener.onItemClick(holder, packages.get(position), position);
        }
    }

    public void release() {
        clickListener = null;
        packages = null;
    }

    @Override
    public int getItemCount() {
        return packages != null ? packages.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_package_item, parent, false);
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {};
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(holder, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GuidePackage pack = (GuidePackage) packages.get(position);
        ((TextView) holder.itemView.findViewById(R.id.packageTitle)).setText(pack.getName());
        // The mark comes only from selection, so rows rebound by notifyItemChanged pick it up.
        holder.itemView.setSelected(position == selection);
    }
}
