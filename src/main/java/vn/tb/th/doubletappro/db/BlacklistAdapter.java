package vn.tb.th.doubletappro.db;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.activity.BlacklistActivity;

/**
 * App rows with a check box. Checks are kept by item id, the position in the full list, so they
 * hold while the list is filtered; apps already stored come checked.
 */
public class BlacklistAdapter extends AppAdapter {
    private final SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    public BlacklistAdapter(BlacklistActivity activity, ArrayList<AppItem> list) {
        super(activity, list);
        for (AppItem item : list) {
            if (activity.isLockedApp(item)) {
                mSelectedItemsIds.put(item.getId(), true);
            }
        }
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    public void toggleSelection(int id) {
        mSelectedItemsIds.put(id, !mSelectedItemsIds.get(id));
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        CheckBox check = view.findViewById(R.id.app_check);
        check.setVisibility(View.VISIBLE);
        check.setChecked(mSelectedItemsIds.get(getItem(position).getId()));
        return view;
    }
}
