/*
 * Shows saved apps, reusing AppListAdapter's list handling, filtering, sorting and row clicks. It
 * inflates recycle_item_save into a holder that adds a quick-menu button. Its bind shows the app
 * name without the version and labels the date with the "created" format. It sets up no checkbox
 * and no thumbnail action, and sends quick-menu taps to an OnQuickMenuListener with the tapped
 * view and the bound position.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import vn.tormeto.app.uninstall.R;

public final class SavedAppListAdapter extends AppListAdapter {

    private OnQuickMenuListener quickMenuListener;

    public SavedAppListAdapter(Context context, ArrayList<AppInfo> listItems) {
        super(context, R.layout.recycle_item_save, listItems);
        // Overwrites the label that super set; the value shown is still the item's last update
        // time.
        this.installedFormat = context.getString(R.string.text_created_title);
    }

    @Override
    public RecyclerView.ViewHolder createHolder(ViewGroup parent) {
        return new SavedAppViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (position >= 0 && position < items.size()) {
            AppInfo info = items.get(position);
            if (holder == null || info == null) {
                return;
            }

            final SavedAppViewHolder savedAppHolder = (SavedAppViewHolder) holder;
            savedAppHolder.rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });

            savedAppHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (itemLongClickListener != null) {
                        itemLongClickListener.onItemLongClick(position);
                    }
                    return true;
                }
            });

            savedAppHolder.subtitleView.setText(String.format(sizeFormat, AppActions.formatSize(info.getSizeOrCompute()))
                    + String.format(installedFormat, AppActions.formatDate(info.getLastUpdateTime())));
            savedAppHolder.titleView.setText(info.getAppName());
            savedAppHolder.thumbnailView.setImageDrawable(info.getIcon());
            // As with the row listeners, the position is captured at bind time.
            savedAppHolder.quickMenuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (quickMenuListener != null) {
                        quickMenuListener.onQuickMenuClick(v, position);
                    }
                }
            });
        }
    }

    public final void setQuickMenuListener(OnQuickMenuListener listener) {
        this.quickMenuListener = listener;
    }

    public interface OnQuickMenuListener {

        void onQuickMenuClick(View view, int position);
    }

    /**
     * Extends AppViewHolder, so the inherited title, subtitle and thumbnail fields are filled by
     * the same ViewFinder lookups.
     */
    static final class SavedAppViewHolder extends AppViewHolder {

        public final ImageView quickMenuButton;

        public SavedAppViewHolder(View itemView) {
            super(itemView);
            quickMenuButton = ViewFinder.findView(itemView, R.id.img_quick_menu);
        }
    }
}
