/*
 * Presents a list of DropdownItem objects in a Spinner, showing each item's label. The closed
 * spinner shows a row inflated from the spinner_dropdown layout, with a drop-down arrow drawn at
 * its right. The open list uses plain TextViews built in code. Neither view method reuses
 * convertView, so each call makes a new view. Item ids are the positions.
 */
package id.go.norsaren.sambara.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import id.go.norsaren.sambara.R;
import id.go.norsaren.sambara.model.DropdownItem;

import java.util.ArrayList;

public class DropdownAdapter extends BaseAdapter implements SpinnerAdapter {

    LayoutInflater inflater;
    private final Context context;
    /**
     * The caller's list object itself is kept, so later changes to it show up once the adapter is
     * notified.
     */
    private ArrayList<DropdownItem> items;

    public DropdownAdapter(Context context, ArrayList<DropdownItem> items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = new TextView(this.context);
        // setPadding takes pixels and setTextSize takes sp, so the padding does not scale with
        // screen density while the text does.
        view.setPadding(14, 25, 14, 25);
        view.setTextSize(20);
        view.setGravity(Gravity.LEFT);
        view.setText(items.get(position).getLabel());
        view.setTextColor(Color.BLACK);
        return view;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View rowView = inflater.inflate(R.layout.spinner_dropdown, parent,false);
        TextView itemText = rowView.findViewById(R.id.dropdown_txt);
        itemText.setGravity(Gravity.LEFT);
        itemText.setPadding(14, 25, 14, 25);
        itemText.setTextSize(18);
        itemText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0);
        itemText.setText(items.get(position).getLabel());
        itemText.setTextColor(Color.BLACK);
        return rowView;
    }
}
