/*
 * Backs a RecyclerView with a list of AppInfo rows. Subclasses create the row holders, and the
 * fixed listeners receive the clicked position. The list is the caller's own object, stored
 * without a copy, so changes made through either side show in both. The add, remove and clear
 * methods do not notify the view; callers must call notifyChanged afterwards, or rows and their
 * captured positions go stale.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * RecyclerView adapter over a list of AppInfo rows, with the list operations and the click
 * listeners that subclasses bind to each row.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor stores this reference directly, with no copy made.
     */
    protected ArrayList<AppInfo> items;
    protected ItemClickListener itemClickListener;
    protected ItemLongClickListener itemLongClickListener;

    public BaseListAdapter(ArrayList<AppInfo> items) {
        this.items = items;
    }

    public abstract RecyclerView.ViewHolder createHolder(ViewGroup parent);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because every row uses the same holder kind.
        return createHolder(parent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns null for a position outside the list.
     */
    public final AppInfo getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void addItem(AppInfo item) {
        items.add(item);
    }

    public void removeItem(int position) {
        // An out-of-range position is ignored rather than throwing.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
        }
    }

    public final void clear() {
        items.clear();
    }

    public final void addAll(ArrayList<AppInfo> list) {
        items.addAll(list);
    }

    public final boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Rebinds every row, so the positions captured by the row listeners follow the list again.
     */
    public final void notifyChanged() {
        notifyDataSetChanged();
    }

    public final void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public final void setLongClickListener(ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public interface ItemClickListener {

        void onItemClick(int position);
    }

    public interface ItemLongClickListener {

        void onItemLongClick(int position);
    }
}
