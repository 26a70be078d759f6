/*
 * Drives a RecyclerView of AppInfo rows with checkbox selection, filtering by name and sorting.
 * The visible rows are the inherited items list, and backupList holds the full set; addItem,
 * removeItem and backupItems keep the two in step, so filter can rebuild the visible rows from the
 * backup. Each bind sends row clicks to the base listeners, opens the app's details screen from
 * the thumbnail, and ties the checkbox to the item's selected flag, reporting each change to an
 * OnSelectionListener. Sorting reorders only the visible rows.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import vn.tormeto.app.uninstall.R;

public class AppListAdapter extends BaseListAdapter {

    protected Context context;
    protected int layoutId;
    /**
     * The full, unfiltered set that filter searches. It starts empty, so backupItems must run
     * after the list is first loaded, or a filter will find nothing.
     */
    protected ArrayList<AppInfo> backupList;
    protected boolean checkboxHidden;
    /**
     * Each format string takes one value; onBindViewHolder fills both and joins them into the
     * subtitle. SavedAppListAdapter replaces installedFormat.
     */
    protected String sizeFormat;
    protected String installedFormat;
    private OnSelectionListener selectionListener;

    public AppListAdapter(Context context, int layoutId, ArrayList<AppInfo> listItems) {
        super(listItems);
        this.context = context;
        this.layoutId = layoutId;
        this.backupList = new ArrayList<>();
        this.sizeFormat = context.getString(R.string.text_size_title);
        this.installedFormat = context.getString(R.string.text_installed_title);
    }

    @Override
    public RecyclerView.ViewHolder createHolder(ViewGroup parent) {
        return new AppViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A position outside the list is ignored instead of throwing.
        if (position >= 0 && position < items.size()) {
            final AppInfo info = items.get(position);
            if (holder == null || info == null) {
                return;
            }

            final AppViewHolder appHolder = (AppViewHolder) holder;
            // The listeners capture the position at bind time, so a row that moves without being
            // rebound still reports its old position.
            appHolder.rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });

            appHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (itemLongClickListener != null) {
                        itemLongClickListener.onItemLongClick(position);
                    }
                    return true;
                }
            });

            appHolder.titleView.setText(info.getAppName() + " " + info.getVersionName());

            // getSizeOrCompute may read the file's length during binding when no size is stored,
            // and then keeps the result on the item.
            appHolder.subtitleView.setText(String.format(sizeFormat, AppActions.formatSize(info.getSizeOrCompute()))
                    + String.format(installedFormat, AppActions.formatDate(info.getLastUpdateTime())));
            appHolder.thumbnailView.setImageDrawable(info.getIcon());
            appHolder.thumbnailView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppActions.openAppDetails(context, info.getPackageName());
                }
            });

            // Set on every bind because holders are recycled; otherwise a reused row would keep
            // the previous row's visibility and checked state.
            appHolder.checkBox.setVisibility(checkboxHidden ? View.GONE : View.VISIBLE);
            appHolder.checkBox.setChecked(info.isSelected());
            appHolder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Copies the checkbox state into the item, then scans every visible item so
                    // the listener learns whether any selection remains.
                    info.setSelected(appHolder.checkBox.isChecked());
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(hasSelection());
                    }
                }
            });
        }
    }

    public final void hideCheckbox() {
        checkboxHidden = true;
    }

    /**
     * Appends instead of replacing, so a second call puts every row into the backup twice, and
     * later filter results repeat them.
     */
    public final void backupItems() {
        if (backupList != null) {
            backupList.addAll(items);
        }
    }

    /**
     * Also added to the backup, so the row stays through a filter.
     */
    @Override
    public void addItem(AppInfo item) {
        super.addItem(item);
        backupList.add(item);
    }

    /**
     * Also removed from the backup, so a filter does not bring the row back.
     */
    @Override
    public void removeItem(int position) {
        // Must run before super.removeItem, because getItem(position) needs the row still in
        // place. ArrayList.remove(Object) drops only the first matching entry.
        backupList.remove(getItem(position));
        super.removeItem(position);
    }

    /**
     * Searches only the visible rows, so a package hidden by the current filter gives -1.
     * packageName must be non-null.
     */
    public final int indexOfPackage(String packageName) {
        for (int i = 0; i < items.size(); i++) {
            AppInfo info = items.get(i);
            if (info != null && packageName.equals(info.getPackageName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches a case-insensitive substring of the app name, lowercased with the default locale:
     * the query "Cam" matches both "Camera" and "Webcam". Each match has its selection cleared,
     * and when nothing matches the visible list is left empty.
     */
    public final void filter(String constraint) {
        // With no query and an empty list, the full backup list is restored.
        if ((constraint == null || TextUtils.isEmpty(constraint)) && getItemCount() == 0) {
            clear();
            addAll(backupList);
            notifyDataSetChanged();
        } else {
            // An empty or null query while items are showing lands here; every name contains "",
            // so the whole backup is shown again with selections cleared.
            String query = constraint == null ? "" : constraint.toLowerCase(Locale.getDefault());
            ArrayList<AppInfo> newList = new ArrayList<>();
            for (AppInfo info : backupList) {
                if (info != null &&
                        info.getAppName().toLowerCase(Locale.getDefault())
                                .contains(query)) {
                    info.setSelected(false);
                    newList.add(info);
                }
            }
            if (!newList.isEmpty()) {
                clear();
                addAll(newList);
                newList.clear();
            } else {
                clear();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns true at the first selected visible row; selected rows hidden by a filter do not
     * count.
     */
    public final boolean hasSelection() {
        for (AppInfo info : items) {
            if (info != null && info.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts items in place and leaves the backup order unchanged. The comparators read each
     * entry, so entries must be non-null.
     */
    public final void sortByDate(final boolean ascending) {
        Collections.sort(items, new Comparator<AppInfo>() {

            @Override
            public int compare(AppInfo item1, AppInfo item2) {
                // Boxing to Long allows compareTo; descending order just swaps the operands.
                Long time1 = item1.getLastUpdateTime();
                Long time2 = item2.getLastUpdateTime();
                return ascending ? time1.compareTo(time2) : time2.compareTo(time1);
            }
        });
        notifyDataSetChanged();
    }

    /**
     * String.compareTo compares UTF-16 code units and is case-sensitive, so in ascending order
     * "Zoo" comes before "apple".
     */
    public final void sortByName(final boolean ascending) {
        Collections.sort(items, new Comparator<AppInfo>() {

            @Override
            public int compare(AppInfo item1, AppInfo item2) {
                String name1 = item1.getAppName();
                String name2 = item2.getAppName();
                return ascending ? name1.compareTo(name2) : name2.compareTo(name1);
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Each comparison may read a file's length for an item with no stored size; the first read is
     * kept on that item.
     */
    public final void sortBySize(final boolean ascending) {
        Collections.sort(items, new Comparator<AppInfo>() {

            @Override
            public int compare(AppInfo item1, AppInfo item2) {
                Long size1 = item1.getSizeOrCompute();
                Long size2 = item2.getSizeOrCompute();
                return ascending ? size1.compareTo(size2) : size2.compareTo(size1);
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Changes only the visible rows, so rows hidden by a filter keep their state. It does not
     * notify the selection listener.
     */
    public final void selectAll(boolean isSelected) {
        for (AppInfo info : items) {
            if (info != null) {
                info.setSelected(isSelected);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a new list of the selected visible rows in display order; the list is empty when
     * none are selected.
     */
    public final ArrayList<AppInfo> getSelectedItems() {
        ArrayList<AppInfo> selectedItems = new ArrayList<>();
        for (AppInfo info : items) {
            if (info != null && info.isSelected()) {
                selectedItems.add(info);
            }
        }
        return selectedItems;
    }

    public final void setSelectionListener(OnSelectionListener listener) {
        this.selectionListener = listener;
    }

    public interface OnSelectionListener {

        void onSelectionChanged(boolean hasSelection);
    }

    /**
     * Each lookup goes through ViewFinder, which caches the found views in the item view's tag.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public final ImageView thumbnailView;
        public final TextView titleView;
        public final TextView subtitleView;
        public final CheckBox checkBox;

        public AppViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            thumbnailView = ViewFinder.findView(itemView, R.id.imgThumbnail);
            titleView = ViewFinder.findView(itemView, R.id.textTitle);
            subtitleView = ViewFinder.findView(itemView, R.id.textSubTitle);
            checkBox = ViewFinder.findView(itemView, R.id.checkbox);
        }
    }
}
