/*
 * Base RecyclerView view holder that wraps an item view and requires subclasses to implement bind.
 */
package app.template;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {


    public abstract void bind();

    protected BaseViewHolder(View itemView) {
        super(itemView);
    }
}
