/*
 * Lists PaymentItem rows in a BaseAdapter and keeps a set of selected row positions beside the
 * items. removeItem, clearSelection and setSelected each call notifyDataSetChanged, so the list
 * redraws after every change. getView reuses rows through a holder stored in the view's tag. It
 * styles the plate number and the paid-date line from the payment flag, fills the texts and gives
 * selected positions a gray background.
 */
package id.go.norsaren.sambara.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.go.norsaren.sambara.Marker;
import id.go.norsaren.sambara.R;
import id.go.norsaren.sambara.model.PaymentItem;
import id.go.norsaren.sambara.callback.StoragePaths;

import java.util.List;

public class PaymentCodeAdapter extends BaseAdapter implements StoragePaths {
    private Activity activity;
    /**
     * Obtained lazily on the first getView call and kept for later rows.
     */
    private LayoutInflater inflater;
    private List<PaymentItem> items;
    /**
     * Keyed by list position, and only true values are stored, because deselecting deletes the
     * key. size() therefore equals the number of selected rows.
     */
    private SparseBooleanArray selectedItems;

    public PaymentCodeAdapter(Activity activity, List<PaymentItem> items, Marker marker) {
        this.activity = activity;
        this.items = items;
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Returns the live array, not a copy. After clearSelection replaces it, a reference taken
     * earlier no longer tracks the selection.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void removeItem(int position) {
        // List.remove(int) shifts every later item down by one position.
        items.remove(position);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // A fresh array replaces the old one rather than being cleared in place.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setSelected(int position, boolean selected) {
        if (selected) {
            selectedItems.put(position, selected);
        }
        else {
            selectedItems.delete(position);
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // An absent key reads as false, so toggling position 5 when nothing is selected selects
        // it, and toggling again deletes it.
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
        if (inflater == null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        PaymentCodeViewHolder holder;

        if (v == null) {
            // Inflated and given a holder only when no recycled view is offered. A recycled row
            // gets its holder back from the tag.
            v = inflater.inflate(R.layout.item_kode_bayar, null);
            holder = new PaymentCodeViewHolder();

            holder.plateNumberView = v.findViewById(R.id.tv_no_polisi);
            holder.paymentCodeView = v.findViewById(R.id.tv_kode_bayar);
            holder.paidDateView = v.findViewById(R.id.tv_tgl_bayar);
            holder.bankNameView = v.findViewById(R.id.tv_nama_bank);
            holder.plateColorView = v.findViewById(R.id.tv_no_plat);

            holder.container = v.findViewById(R.id.rel_container);

            v.setTag(holder);
        }
        else {
            holder = (PaymentCodeViewHolder) v.getTag();
        }

        PaymentItem item = items.get(position);

        // Flag 2 gives normal type with the date shown, flag 1 gives bold type with the date
        // shown, and any other flag gives normal type with the date hidden. Every branch sets both
        // typeface and visibility so a recycled row keeps nothing from its last item. INVISIBLE
        // still reserves the line's space.
        if (item.getPaymentFlag() == 2) {
            holder.plateNumberView.setTypeface(null, Typeface.NORMAL);
            holder.paidDateView.setVisibility(View.VISIBLE);
        }
        else if (item.getPaymentFlag() == 1) {
            holder.plateNumberView.setTypeface(null, Typeface.BOLD);
            holder.paidDateView.setVisibility(View.VISIBLE);
        }
        else {
            holder.plateNumberView.setTypeface(null, Typeface.NORMAL);
            holder.paidDateView.setVisibility(View.INVISIBLE);
        }

        // getPaymentDate must not be null. An empty date leaves the line blank, and a non-empty
        // value d becomes "Tgl Bayar : " followed by d.
        String paidDate = "";
        if (!item.getPaymentDate().equals(""))
            paidDate = "Tgl Bayar : " + item.getPaymentDate();

        // String.valueOf shows a null label as the text "null".
        holder.plateNumberView.setText(String.valueOf(item.getPoliceNumberLabel()));
        holder.paymentCodeView.setText(String.valueOf(item.getPaymentCode()));
        holder.paidDateView.setText(paidDate);
        holder.bankNameView.setText(item.getBankName());
        holder.plateColorView.setText(item.getPlateColor());

        // Both branches set the background, so a recycled row loses a highlight from its earlier
        // position.
        if (selectedItems.get(position)) {
            holder.container.setBackgroundResource(R.color.lightgray);
        }
        else {
            holder.container.setBackgroundResource(R.color.trans_white);
        }

        return v;
    }

    /**
     * Holds the row's views so getView skips repeated findViewById lookups on recycled rows.
     */
    static class PaymentCodeViewHolder {
        public TextView plateNumberView;
        public TextView paymentCodeView;
        public TextView plateColorView;
        public TextView bankNameView;
        public TextView paidDateView;
        public RelativeLayout container;
    }
}
