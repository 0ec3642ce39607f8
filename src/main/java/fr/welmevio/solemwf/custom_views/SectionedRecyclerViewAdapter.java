/*
 * Flattens the sections into one position list by walking them in map order: each takes one header
 * slot plus getContentItemsTotal item slots. getItemViewType and onBindViewHolder both subtract
 * whole sections from the position until it falls inside one, and onCreateViewHolder turns the
 * view type back into the section and its header or item layout.
 */
package fr.welmevio.solemwf.custom_views;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * RecyclerView adapter that lists its sections in the order they were added, each as its header
 * then its items. View type 2n is the header of section n, 2n + 1 its items.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * LinkedHashMap keeps insertion order, and putting an existing tag again keeps that section's
     * original place.
     */
    private final LinkedHashMap<String, StatelessSection> sections = new LinkedHashMap<>();

    /**
     * A section added under an existing tag replaces it.
     */
    public void addSection(String tag, StatelessSection section) {
        sections.put(tag, section);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSection section : sections.values()) {
            // An empty section still counts its header; for example sections of 2 and 3 items give
            // 3 + 4 = 7 positions.
            count += 1 + section.getContentItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int index = 0;
        for (StatelessSection section : sections.values()) {
            int size = 1 + section.getContentItemsTotal();
            if (position < size) {
                // With those sections, position 4 skips the first section's 3 slots, becomes 1 in
                // section 1 and gets type 2 × 1 + 1 = 3.
                return 2 * index + (position == 0 ? 0 : 1);
            }
            position -= size;
            index++;
        }
        throw new IndexOutOfBoundsException("Invalid position");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType / 2 is the section index; the values are copied into a list to index them.
        StatelessSection section = new ArrayList<>(sections.values()).get(viewType / 2);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType % 2 == 0) {
            View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.getItemResourceId(), parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (StatelessSection section : sections.values()) {
            int size = 1 + section.getContentItemsTotal();
            if (position < size) {
                if (position == 0) {
                    section.onBindHeaderViewHolder(holder);
                } else {
                    // Item positions handed to a section start at 0 just after its header.
                    section.onBindItemViewHolder(holder, position - 1);
                }
                return;
            }
            position -= size;
        }
    }
}
