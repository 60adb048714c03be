// Stand-in for zhukic's sectioned-recyclerview SectionedRecyclerViewAdapter (not served here): items in collapsible sections, each under a sub-header.
package com.zhukic.sectionedrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Item positions are positions in the app's item list; adapter positions count the sub-headers
 * and leave out the items of collapsed sections. Sections are computed when the adapter is
 * attached to a RecyclerView.
 */
public abstract class SectionedRecyclerViewAdapter<SH extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = -1;
    private static final int TYPE_ITEM = 0;

    /** First item position of each section. */
    private final List<Integer> sectionStarts = new ArrayList<>();
    private final List<Integer> sectionSizes = new ArrayList<>();
    private final List<Boolean> sectionExpanded = new ArrayList<>();

    /** Whether a sub-header goes between the items at itemPosition and itemPosition + 1. */
    public abstract boolean onPlaceSubheaderBetweenItems(int itemPosition);

    public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract SH onCreateSubheaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemViewHolder(VH holder, int itemPosition);

    /** @param nextItemPosition item position of the first item in the sub-header's section. */
    public abstract void onBindSubheaderViewHolder(SH subheaderHolder, int nextItemPosition);

    public abstract int getItemSize();

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Sections are built only here, so items added or removed after the adapter is attached
        // are not picked up. This stub has none of the library's calls that rebuild the sections
        // and refresh the list, such as notifyDataChanged.
        initSections();
    }

    private void initSections() {
        sectionStarts.clear();
        sectionSizes.clear();
        sectionExpanded.clear();
        int itemSize = getItemSize();
        int start = 0;
        for (int i = 0; i < itemSize; i++) {
            if (i == itemSize - 1 || onPlaceSubheaderBetweenItems(i)) {
                sectionStarts.add(start);
                sectionSizes.add(i + 1 - start);
                sectionExpanded.add(true);
                start = i + 1;
            }
        }
    }

    private int shownSize(int sectionIndex) {
        return sectionExpanded.get(sectionIndex) ? sectionSizes.get(sectionIndex) : 0;
    }

    private int subheaderPosition(int sectionIndex) {
        int position = 0;
        for (int i = 0; i < sectionIndex; i++) position += 1 + shownSize(i);
        return position;
    }

    private boolean isSubheader(int adapterPosition) {
        int position = 0;
        for (int i = 0; i < sectionStarts.size() && position <= adapterPosition; i++) {
            if (position == adapterPosition) return true;
            position += 1 + shownSize(i);
        }
        return false;
    }

    private void checkSectionIndex(int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= sectionStarts.size()) {
            throw new IndexOutOfBoundsException("sectionIndex: " + sectionIndex + ", sectionCount: " + sectionStarts.size());
        }
    }

    @Override
    public final int getItemViewType(int position) {
        return isSubheader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_HEADER
                ? onCreateSubheaderViewHolder(parent, viewType)
                : onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int sectionIndex = getSectionIndex(position);
        int offset = position - subheaderPosition(sectionIndex);
        if (offset == 0) {
            onBindSubheaderViewHolder((SH) holder, sectionStarts.get(sectionIndex));
        } else {
            onBindItemViewHolder((VH) holder, sectionStarts.get(sectionIndex) + offset - 1);
        }
    }

    @Override
    public final int getItemCount() {
        return subheaderPosition(sectionStarts.size());
    }

    /** Sub-headers take the whole row of the grid. */
    public final void setGridLayoutManager(final GridLayoutManager gridLayoutManager) {
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isSubheader(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
    }

    /** The index of the section holding the sub-header or item at adapterPosition. */
    public final int getSectionIndex(int adapterPosition) {
        if (adapterPosition < 0 || adapterPosition >= getItemCount()) {
            throw new IndexOutOfBoundsException("adapterPosition: " + adapterPosition + ", itemCount: " + getItemCount());
        }
        int position = 0;
        int sectionIndex = 0;
        while (position + 1 + shownSize(sectionIndex) <= adapterPosition) {
            position += 1 + shownSize(sectionIndex);
            sectionIndex++;
        }
        return sectionIndex;
    }

    /** The item position of the item at adapterPosition. */
    public final int getItemPositionForViewHolder(int viewHolderPosition) {
        int sectionIndex = getSectionIndex(viewHolderPosition);
        return sectionStarts.get(sectionIndex) + viewHolderPosition - subheaderPosition(sectionIndex) - 1;
    }

    /** Rebinds the item at itemPosition if its section is expanded; a collapsed one binds it when expanded. */
    public final void notifyItemChangedAtPosition(int itemPosition) {
        for (int i = 0; i < sectionStarts.size(); i++) {
            int offset = itemPosition - sectionStarts.get(i);
            if (offset >= 0 && offset < sectionSizes.get(i)) {
                if (sectionExpanded.get(i)) notifyItemChanged(subheaderPosition(i) + 1 + offset);
                return;
            }
        }
    }

    public final boolean isSectionExpanded(int sectionIndex) {
        checkSectionIndex(sectionIndex);
        return sectionExpanded.get(sectionIndex);
    }

    public final void expandSection(int sectionIndex) {
        checkSectionIndex(sectionIndex);
        if (sectionExpanded.get(sectionIndex)) return;
        sectionExpanded.set(sectionIndex, true);
        int subheader = subheaderPosition(sectionIndex);
        notifyItemChanged(subheader);
        notifyItemRangeInserted(subheader + 1, sectionSizes.get(sectionIndex));
    }

    public final void collapseSection(int sectionIndex) {
        checkSectionIndex(sectionIndex);
        if (!sectionExpanded.get(sectionIndex)) return;
        sectionExpanded.set(sectionIndex, false);
        int subheader = subheaderPosition(sectionIndex);
        notifyItemChanged(subheader);
        notifyItemRangeRemoved(subheader + 1, sectionSizes.get(sectionIndex));
    }
}
