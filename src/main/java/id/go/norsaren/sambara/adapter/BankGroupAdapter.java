/*
 * Adapts a list of BankGroup entries and a map of child strings for an expandable list. Each group
 * row shows the group's logo, and each child row shows one string. getChild and getChildrenCount
 * both take the group position to the BankGroup at that index, then its getId(), then the list in
 * the children map, so groups and map must agree on ids. Row views are inflated only when the list
 * offers no recycled view, then their content is replaced on every call.
 */
package id.go.norsaren.sambara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import id.go.norsaren.sambara.R;
import id.go.norsaren.sambara.model.BankGroup;
import id.go.norsaren.sambara.callback.StoragePaths;

import java.util.HashMap;
import java.util.List;

public class BankGroupAdapter extends BaseExpandableListAdapter implements StoragePaths  {
    private Context context;
    private List<BankGroup> groups;
    /**
     * Keyed by BankGroup id, not by group position. Each group's id needs an entry here, because
     * getChild and getChildrenCount call get and size directly on the looked-up list.
     */
    private HashMap<Integer, List<String>> children;

    public BankGroupAdapter(Context context, List<BankGroup> groups, HashMap<Integer, List<String>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A group at position 0 whose BankGroup id is 7 resolves to
        // children.get(7).get(childPosition).
        return this.children.get(this.groups.get(groupPosition).getId()).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        final String childText = (String) getChild(groupPosition, childPosition);

        // A recycled row keeps its inflated layout, and only its text is replaced below.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_exp_item, null);
        }

        TextView childTextView = view.findViewById(R.id.expandedListItem);
        childTextView.setText(childText);

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.children.get(this.groups.get(groupPosition).getId()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        // The cast holds because getGroup returns an element of the BankGroup list.
        BankGroup group = (BankGroup) getGroup(groupPosition);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_exp_group, null);
        }

        ImageView logoView = view.findViewById(R.id.imgListBank);

        String imageUrl = group.getImageUrl();
        // The logo is loaded from the image URL into the view asynchronously through the Picasso
        // loader.
        Picasso.with(context).load(imageUrl).into(logoView);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        // False tells the list that the position-based ids do not follow an item when the data
        // changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows accept taps, so the list's child-click callbacks fire for them.
        return true;
    }
}
