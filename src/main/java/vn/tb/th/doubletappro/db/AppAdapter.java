/*
 * Binds AppItem rows for a ListView. Count, item and id are read straight from the list it was
 * given. Each row view is inflated once and then refilled with icon and label on every bind.
 * Callers change the list's contents and then call notifyDataSetChanged to redraw.
 */
package vn.tb.th.doubletappro.db;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.common.Utils;

/**
 * Shows each app of the list as a row with its icon and label. The list is shared with the
 * activity, which rewrites it while filtering.
 */
public class AppAdapter extends BaseAdapter {
    protected final Context mContext;
    protected final ArrayList<AppItem> list;

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public AppAdapter(Context context, ArrayList<AppItem> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public AppItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the item rather than from its position, so an id follows the app
        // and not the row it sits in.
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no row to reuse; a recycled row is refilled below, so
        // every shown field must be set on each call.
        if (convertView == null) {
            // Passing false lets the parent supply layout params while ListView attaches the row
            // itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_app, parent, false);
        }
        AppItem item = list.get(position);
        ((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(Utils.getAppIcon(mContext, item));
        ((TextView) convertView.findViewById(R.id.app_label)).setText(item.getAppLabel());
        return convertView;
    }
}
