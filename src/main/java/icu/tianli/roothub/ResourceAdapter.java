/*
 * Feeds a ListView from its own list of ResourceItem objects and fills each row_resource row with
 * the item's icon text, name, description, meta line and badge. Rows are recycled through
 * convertView, and every field is set on each call so a reused row shows no leftover data.
 */
package icu.tianli.roothub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 资源列表通用适配器。 */
public class ResourceAdapter extends BaseAdapter {

    /**
     * setItems copies entries into this list, so later changes to the caller's list are not shown
     * until setItems is called again.
     */
    private final List<ResourceItem> items = new ArrayList<ResourceItem>();
    private final LayoutInflater inflater;

    public ResourceAdapter(Context ctx) {
        this.inflater = LayoutInflater.from(ctx);
    }

    /**
     * Passing null clears the list, and notifyDataSetChanged makes the ListView redraw in both
     * cases.
     */
    public void setItems(List<ResourceItem> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @Override public int getCount() { return items.size(); }
    @Override public ResourceItem getItem(int position) { return items.get(position); }
    /**
     * The server-side resource id becomes the row id that the ListView reports on clicks.
     */
    @Override public long getItemId(int position) { return items.get(position).id; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_resource, parent, false);
        }
        ResourceItem it = items.get(position);
        TextView icon = (TextView) convertView.findViewById(R.id.icon);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView desc = (TextView) convertView.findViewById(R.id.desc);
        TextView meta = (TextView) convertView.findViewById(R.id.meta);
        TextView badge = (TextView) convertView.findViewById(R.id.badge);

        icon.setText(it.initial());
        name.setText(it.name);
        // Null and empty descriptions both hide the view with GONE rather than leaving a blank
        // line.
        if (it.description != null && it.description.length() != 0) {
            desc.setVisibility(View.VISIBLE);
            desc.setText(it.description);
        } else {
            desc.setVisibility(View.GONE);
        }
        // Example: category "Tools", sizeText "2 MB" and featured true give "Tools · 2 MB · 热门".
        StringBuilder sb = new StringBuilder();
        sb.append(it.category == null ? "" : it.category);
        if (it.hasFile()) sb.append(" · ").append(it.sizeText);
        if (it.featured) sb.append(" · 热门");
        meta.setText(sb.toString());
        // A flashable file takes priority over featured, so an item with both shows "可刷入".
        if (it.hasFile()) {
            badge.setText("可刷入");
            badge.setTextColor(0xFF00FF9D);
        } else if (it.featured) {
            badge.setText("热门");
            badge.setTextColor(0xFFFFB454);
        } else {
            badge.setText("");
        }
        return convertView;
    }
}
