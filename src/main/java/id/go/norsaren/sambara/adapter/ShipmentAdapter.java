/*
 * Lists ShipmentRecord rows in a BaseAdapter, with the same position-keyed selection handling as
 * the payment-code adapter. Each selection or removal call triggers notifyDataSetChanged. getView
 * reuses rows through a holder kept in the tag and fills plate, expedition, payment code and
 * receipt texts. It always blanks the plate-code and package-name fields and gives selected
 * positions a gray background.
 */
package id.go.norsaren.sambara.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.go.norsaren.sambara.R;
import id.go.norsaren.sambara.model.ShipmentRecord;
import id.go.norsaren.sambara.callback.StoragePaths;

import java.util.List;

public class ShipmentAdapter extends BaseAdapter implements StoragePaths {
    private Activity activity;
    private LayoutInflater inflater;
    private List<ShipmentRecord> items;
    /**
     * Keyed by list position, holding only true values, so size() counts the selected rows.
     */
    private SparseBooleanArray selectedItems;

    public ShipmentAdapter(Activity activity, List<ShipmentRecord> items) {
        this.activity = activity;
        this.items = items;
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Returns the live array. clearSelection swaps in a new instance, so a reference taken earlier
     * goes stale.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void removeItem(int position) {
        // List.remove(int) moves every later record up one position.
        items.remove(position);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Replaced instead of cleared, so earlier references keep their entries.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setSelected(int position, boolean selected) {
        if (selected) {
            // A false value deletes the key, which keeps the invariant that only selected
            // positions are stored.
            selectedItems.put(position, selected);
        }
        else {
            selectedItems.delete(position);
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // A missing key reads as false, so the first toggle selects the row and the second
        // deselects it.
        boolean selected = selectedItems.get(position);
        setSelected(position, !selected);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Obtained lazily on the first row request and then reused.
        if (inflater == null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        ShipmentViewHolder holder;

        if (v == null) {
            // Inflated with a new holder only when nothing is recycled. Otherwise the holder comes
            // from the tag.
            v = inflater.inflate(R.layout.item_pengiriman_skkp, null);
            holder = new ShipmentViewHolder();

            holder.plateView = v.findViewById(R.id.tv_no_polisi);
            holder.expeditionView = v.findViewById(R.id.tv_ekspedisi);
            holder.plateCodeView = v.findViewById(R.id.tv_kd_plat);
            holder.packageNameView = v.findViewById(R.id.tv_nm_paket);
            holder.paymentCodeView = v.findViewById(R.id.tv_kd_bayar_pengiriman);
            holder.receiptView = v.findViewById(R.id.tv_no_resi);

            holder.container = v.findViewById(R.id.rel_container);

            v.setTag(holder);
        }
        else {
            holder = (ShipmentViewHolder) v.getTag();
        }

        ShipmentRecord record = items.get(position);

        // String.valueOf turns a null police number into the text "null".
        holder.plateView.setText(String.valueOf(record.getPoliceNumber()));
        holder.expeditionView.setText(record.getExpeditionCode());
        // Both fields are set to empty on every bind, which clears anything a recycled row still
        // showed.
        holder.plateCodeView.setText("");
        holder.packageNameView.setText("");
        holder.paymentCodeView.setText(record.getExpeditionPaymentCode());
        holder.receiptView.setText(record.getReceiptNumber());

        // The background is set in both cases, so a highlight never carries over to another
        // position.
        if (selectedItems.get(position)) {
            holder.container.setBackgroundResource(R.color.lightgray);
        }
        else {
            holder.container.setBackgroundResource(R.color.trans_white);
        }

        return v;
    }

    static class ShipmentViewHolder {
        public TextView plateView;
        public TextView expeditionView;
        public TextView plateCodeView;
        public TextView packageNameView;
        public TextView paymentCodeView;
        public TextView receiptView;
        public RelativeLayout container;
    }
}
