/*
 * Keeps a section's header and item layout ids fixed for its whole life and leaves to each
 * subclass the item count, the creation of header and item view holders from an inflated view, and
 * their binding.
 */
package fr.welmevio.solemwf.custom_views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * One section of a SectionedRecyclerViewAdapter: a header row followed by its items, each inflated
 * from the layout given to the constructor.
 */
public abstract class StatelessSection {

    /**
     * Both ids are final, set once by the constructor and only read back through the getters.
     */
    private final int headerResourceId;
    private final int itemResourceId;

    public StatelessSection(int headerResourceId, int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.itemResourceId = itemResourceId;
    }

    public int getHeaderResourceId() {
        return headerResourceId;
    }

    public int getItemResourceId() {
        return itemResourceId;
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public abstract RecyclerView.ViewHolder getHeaderViewHolder(View view);

    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder);
}
