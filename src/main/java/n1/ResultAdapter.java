/*
 * Binds malware entries to list rows showing app name and package name. Count and item lookup read
 * this adapter's own list reference, not the list ArrayAdapter keeps from the constructor.
 */
package n1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnelor.noslink.R;

import f1.MalwareEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the caller's list itself, so entries the screen removes from it drop out on the next
 * notifyDataSetChanged.
 */
public class ResultAdapter extends ArrayAdapter<MalwareEntry> {
    private final int rowLayout;
    /**
     * Not final because setItems and release swap it, while the superclass still keeps the
     * constructor's list.
     */
    private List<MalwareEntry> items;

    public ResultAdapter(Context context, int rowLayout, List<MalwareEntry> items) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
        this.items = items;
    }

    public void setItems(List<MalwareEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Swaps in a new empty list, so the view shows no rows and stops reading the caller's entries.
     */
    public void release() {
        items = new ArrayList<MalwareEntry>();
        notifyDataSetChanged();
    }

    /**
     * Inherited members that are not overridden here, such as getPosition, still use the
     * constructor's list after setItems or release.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MalwareEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // convertView is a recycled row, so inflation happens only for new rows; attachToRoot
        // false leaves attaching the row to the list.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        }
        MalwareEntry entry = getItem(position);
        ((TextView) row.findViewById(R.id.row_app_name)).setText(entry.getAppName());
        ((TextView) row.findViewById(R.id.row_package_name)).setText(entry.getPackageName());
        return row;
    }
}
