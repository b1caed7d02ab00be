// Stand-in for the sticky-header grid library's StickyHeaderGridAdapter (com.codewaves.stickyheadergrid):
// a RecyclerView adapter over sections, each shown as a header followed by its items; positions
// are flattened as [header 0, items of 0..., header 1, items of 1...]. Subclasses give the counts
// and create / bind header and item holders. Own code, written from the app's DatetimeAdapter;
// not the library's source. Java without nullability annotations, so Kotlin overrides may declare
// the parameters nullable.
package com.codewaves.stickyheadergrid;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StickyHeaderGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int TYPE_HEADER = 0;
    static final int TYPE_ITEM = 1;

    /** Adapter position of each section's header, plus the total count at the end. */
    private int[] sectionStarts;

    public abstract static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract int getSectionCount();

    public abstract int getSectionItemCount(int section);

    /** headerType is always 0: one kind of header. */
    public abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType);

    /** itemType is always 0: one kind of item. */
    public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType);

    public abstract void onBindHeaderViewHolder(HeaderViewHolder holder, int section);

    /** position is the item's index within its section. */
    public abstract void onBindItemViewHolder(ItemViewHolder holder, int section, int position);

    /** Counts the sections again and redraws everything. */
    public void notifyAllSectionsDataSetChanged() {
        sectionStarts = null;
        notifyDataSetChanged();
    }

    private int[] sectionStarts() {
        if (sectionStarts == null) {
            int count = getSectionCount();
            int[] starts = new int[count + 1];
            for (int section = 0; section < count; section++) {
                starts[section + 1] = starts[section] + 1 + getSectionItemCount(section);
            }
            sectionStarts = starts;
        }
        return sectionStarts;
    }

    /** The section holding the given adapter position. */
    private int sectionOf(int position) {
        int[] starts = sectionStarts();
        for (int section = 0; section < starts.length - 1; section++) {
            if (position < starts[section + 1]) return section;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + getItemCount());
    }

    boolean isHeader(int position) {
        return position == sectionStarts()[sectionOf(position)];
    }

    @Override
    public int getItemCount() {
        int[] starts = sectionStarts();
        return starts[starts.length - 1];
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_HEADER ? onCreateHeaderViewHolder(parent, 0) : onCreateItemViewHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int section = sectionOf(position);
        int header = sectionStarts()[section];
        if (position == header) onBindHeaderViewHolder((HeaderViewHolder) holder, section);
        else onBindItemViewHolder((ItemViewHolder) holder, section, position - header - 1);
    }
}
