/*
 * Shows a read-only, filterable list of packages. The list is read from the app database under
 * flag 1, or, if that is empty, built by loadPackages(true) and then stored under the same flag.
 * The filter box works as in the storage tab: text changes go to adapter.filter. Checkboxes are
 * hidden, long-press does nothing and selection changes are ignored, so the list offers no
 * actions.
 */
package vn.tormeto.app.uninstall.tabview;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;

import unnamed.AppDatabase;
import unnamed.AppInfo;
import unnamed.AppListAdapter;
import unnamed.BaseListAdapter;

import vn.tormeto.app.uninstall.R;

public class SystemAppTabView extends AbstractTabView implements TextWatcher,
        AppListAdapter.OnSelectionListener {
    public SystemAppTabView(Activity activity) {
        super(activity);
        startLoading();
    }

    @Override
    protected final void showLoading() {
        hideHeaderView();
    }

    @Override
    protected final ArrayList<AppInfo> queryPackages() {
        ArrayList<AppInfo> list = AppDatabase.getInstance(activity).getAllByFlag(1);
        // A null or empty result from the database counts as not stored yet, and the packages are
        // loaded fresh.
        if (list == null || list.isEmpty()) {
            list = loadPackages(true);
            // The loaded list is saved under flag 1 so that later loads read it from the database.
            // If the loaded list is empty, loading happens again the next time.
            AppDatabase.getInstance(activity).insertAll(list, 1);
        }
        return list;
    }

    @Override
    protected final void showPackages(ArrayList<AppInfo> list) {
        super.showPackages(list);
        View recycleView = activity.getLayoutInflater().inflate(R.layout.layout_recycleview, this, false);
        recyclerView = (RecyclerView) recycleView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        adapter = new AppListAdapter(activity, R.layout.recycle_item, list);
        adapter.setSelectionListener(this);
        // A no-op listener is installed in place of any long-press handling.
        adapter.setLongClickListener(new BaseListAdapter.ItemLongClickListener() {
            @Override
            public final void onItemLongClick(int position) {
                // disable item long click
            }
        });
        adapter.hideCheckbox();
        adapter.sortByDate(false);
        adapter.backupItems();
        recyclerView.setAdapter(adapter);
        setGravity(Gravity.TOP);
        addView(recycleView);

        Window window = activity.getWindow();
        if (window != null) {
            window.findViewById(R.id.header_view).setVisibility(View.VISIBLE);
            final EditText filterEdit = (EditText) window.findViewById(R.id.edit_filter);
            ((ImageView) window.findViewById(R.id.image_clear)).setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    filterEdit.setText("");
                }
            });
            filterEdit.addTextChangedListener(this);
        }
    }

    @Override
    public final void onSelectionChanged(boolean selected) {
        // Read-only tab: a selection offers no uninstall here.
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // adapter is null until showPackages runs, so text typed before the list exists is not
        // used for filtering.
        if (s != null && adapter != null) {
            adapter.filter(s.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
}
