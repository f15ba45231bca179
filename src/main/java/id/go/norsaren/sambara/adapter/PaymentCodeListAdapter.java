/*
 * Shows an ArrayList of PaymentItem rows using the same item_kode_bayar layout as the selectable
 * payment list, but with no selection, flag styling or background changes. getView reuses rows
 * through a holder stored in the tag and copies five text fields from the item at that position.
 */
package id.go.norsaren.sambara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import id.go.norsaren.sambara.R;
import id.go.norsaren.sambara.model.PaymentItem;

import java.util.ArrayList;

public class PaymentCodeListAdapter extends BaseAdapter {
    /**
     * Taken once from the constructor's context and used for every row.
     */
    private final LayoutInflater inflater;
    private final ArrayList<PaymentItem> items;

    public PaymentCodeListAdapter(Context context, ArrayList<PaymentItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    private static class PaymentCodeListViewHolder {
        public TextView plateNumberView;
        public TextView paymentCodeView;
        public TextView plateColorView;
        public TextView bankNameView;
        public TextView paidDateView;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list asks getView for none. getItem and getView
        // index the list without that check.
        return items == null ? 0 : items.size();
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
    public View getView(int position, View v, ViewGroup parent) {
        PaymentCodeListViewHolder holder;

        if (v == null) {
            // Inflated against the parent without attaching, so the parent's layout params apply.
            // The holder is then stored in the tag for reuse.
            v = inflater.inflate(R.layout.item_kode_bayar, parent, false);
            holder = new PaymentCodeListViewHolder();

            holder.plateNumberView = v.findViewById(R.id.tv_no_polisi);
            holder.paymentCodeView = v.findViewById(R.id.tv_kode_bayar);
            holder.plateColorView = v.findViewById(R.id.tv_no_plat);
            holder.bankNameView = v.findViewById(R.id.tv_nama_bank);
            holder.paidDateView = v.findViewById(R.id.tv_tgl_bayar);

            v.setTag(holder);
        }
        else {
            holder = (PaymentCodeListViewHolder) v.getTag();
        }

        String policeNumber = items.get(position).getPoliceNumberLabel();
        String paymentCode = items.get(position).getPaymentCode();
        String plateColor = items.get(position).getPlateColor();
        String bankName = items.get(position).getBankName();
        String paidDate = items.get(position).getPaymentDate();

        holder.plateNumberView.setText(policeNumber);
        holder.paymentCodeView.setText(paymentCode);
        holder.plateColorView.setText(plateColor);
        holder.bankNameView.setText(bankName);

        // getPaymentDate must not be null. An empty date gives a blank line. A value d gives "Tgl
        // Bayar: " followed by d, with no space before the colon. The date view's visibility is
        // never changed here.
        String date = paidDate.equals("") ? "" : "Tgl Bayar: " + paidDate;
        holder.paidDateView.setText(date);

        return v;
    }
}
