/*
 * Flattens a two-level grouped data set into one RecyclerView list: each group gives a header row,
 * then its child rows, then an optional footer row. Subclasses supply the shape and the binding
 * through the abstract callbacks. refresh asks them for the shape, sizes four parallel arrays and
 * fills them. The RecyclerView callbacks then read those arrays to pick a view type and to bind.
 * refresh runs on attach, from the registered observer's onChanged and onItemRangeChanged, and on
 * demand when a lookup finds the arrays unbuilt.
 */
package adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class ExpandableGroupAdapter<H extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Per flat position: owning group, child offset, and whether it is a group header or a footer
    private int[] groupIndexes = null;
    private int[] childIndexes = null;
    private boolean[] groupFlags = null;
    private boolean[] footerFlags = null;
    /**
     * Cached number of flat rows, set by refresh; getItemCount returns 0 until the first refresh.
     */
    private int itemCount = 0;

    /**
     * The default view types are -1 for headers, -2 for footers and -3 for children. Overriding
     * one of these needs a matching isHeaderType or isFooterType, because onCreateViewHolder sorts
     * holders by those checks alone.
     */
    protected int getHeaderType(int groupPosition) {
        return -1;
    }

    protected int getFooterType(int groupPosition) {
        return -2;
    }

    protected int getOtherType(int groupPosition, int childPosition) {
        return -3;
    }

    protected boolean isHeaderType(int viewType) {
        return viewType == -1;
    }

    protected boolean isFooterType(int viewType) {
        return viewType == -2;
    }

    protected abstract int getGroupCount();

    protected abstract int getChildCount(int groupPosition);

    protected abstract boolean hasFooter(int groupPosition);

    protected abstract void bindHeader(H holder, int groupPosition);

    protected abstract void bindFooter(F holder, int groupPosition);

    protected abstract void bindChild(VH holder, int groupPosition, int childPosition);

    protected abstract H createHeaderHolder(ViewGroup parent, int viewType);

    protected abstract F createFooterHolder(ViewGroup parent, int viewType);

    protected abstract VH createChildHolder(ViewGroup parent, int viewType);

    /**
     * With the observer registered, notifyDataSetChanged and notifyItemRangeChanged on this
     * adapter rebuild the flat tables.
     */
    public ExpandableGroupAdapter() {
        GroupDataObserver observer = new GroupDataObserver();
        registerAdapterDataObserver(observer);
    }

    /**
     * Only the whole-change and range-change callbacks are overridden, so insert, remove and move
     * notifications leave the tables as they were.
     */
    class GroupDataObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            refresh();
        }
    }

    /**
     * Example: child counts 2 and 0, with a footer only on group 1, give header g0, child 0, child
     * 1, header g1, footer g1. Header and footer entries store child position 0.
     */
    private void buildLayout() {
        int index = 0;
        int groupNumber = getGroupCount();
        for (int groupPosition = 0; groupPosition < groupNumber; groupPosition++) {
            setEntry(index, true, false, groupPosition, 0);
            index++;
            for (int offset = 0; offset < getChildCount(groupPosition); offset++) {
                setEntry(index, false, false, groupPosition, offset);
                index++;
            }
            if (hasFooter(groupPosition)) {
                setEntry(index, false, true, groupPosition, 0);
                index++;
            }
        }
    }

    private void setEntry(int index, boolean isGroup, boolean isFooter, int groupPosition, int childPosition) {
        groupFlags[index] = isGroup;
        footerFlags[index] = isFooter;
        groupIndexes[index] = groupPosition;
        childIndexes[index] = childPosition;
    }

    /**
     * The count sizes the arrays and buildLayout then writes into them. getGroupCount,
     * getChildCount and hasFooter must therefore return the same values in both passes, or the
     * writes no longer match the array size.
     */
    private void refresh() {
        itemCount = countFlatItems();
        allocateArrays(itemCount);
        buildLayout();
    }

    private void allocateArrays(int size) {
        groupIndexes = new int[size];
        childIndexes = new int[size];
        groupFlags = new boolean[size];
        footerFlags = new boolean[size];
    }

    /**
     * The buildLayout example gives (2+1+0) + (0+1+1) = 5 rows.
     */
    private int countFlatItems() {
        int count = 0;
        int groupNumber = getGroupCount();
        for (int groupPosition = 0; groupPosition < groupNumber; groupPosition++) {
            count += getChildCount(groupPosition) + 1 + (hasFooter(groupPosition) ? 1 : 0);
        }
        return count;
    }

    public boolean isGroup(int index) {
        if (groupFlags == null) {
            refresh();
        }
        return groupFlags[index];
    }

    public boolean isFooter(int index) {
        if (footerFlags == null) {
            refresh();
        }
        return footerFlags[index];
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Header is checked before footer; every other row is a child whose type comes from
     * getOtherType.
     */
    @Override
    public int getItemViewType(int index) {
        if (groupIndexes == null) {
            refresh();
        }
        int groupPosition = groupIndexes[index];
        int childPosition = childIndexes[index];
        if (isGroup(index)) {
            return getHeaderType(groupPosition);
        } else if (isFooter(index)) {
            return getFooterType(groupPosition);
        } else {
            return getOtherType(groupPosition, childPosition);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        refresh();
    }

    /**
     * Reads the arrays with no null check, so it relies on an earlier refresh. The unchecked casts
     * hold only if onCreateViewHolder made a header holder for header types, a footer holder for
     * footer types and a child holder otherwise.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        int groupPosition = groupIndexes[index];
        int childPosition = childIndexes[index];
        if (isGroup(index)) {
            bindHeader((H) viewHolder, groupPosition);
        } else if (isFooter(index)) {
            bindFooter((F) viewHolder, groupPosition);
        } else {
            bindChild((VH) viewHolder, groupPosition, childPosition);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (isHeaderType(viewType)) {
            return createHeaderHolder(parent, viewType);
        } else if (isFooterType(viewType)) {
            return createFooterHolder(parent, viewType);
        } else {
            return createChildHolder(parent, viewType);
        }
    }

}
