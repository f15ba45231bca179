/*
 * Fills a ListView with ExpeditionOption rows, each showing its name and package name plus its
 * tariff as a formatted price. getView follows the view-holder pattern, and a null tariff list
 * counts as zero rows.
 */
package id.go.norsaren.sambara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import id.go.norsaren.sambara.R;
import id.go.norsaren.sambara.model.ExpeditionOption;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * ListView adapter showing expedition tariffs as "name package" with a formatted rupiah price.
 */
public class TariffAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<ExpeditionOption> tariffs;

    public TariffAdapter(Context context, ArrayList<ExpeditionOption> tariffs) {
        this.inflater = LayoutInflater.from(context);
        this.tariffs = tariffs;
    }

    @Override
    public int getCount() {
        return null == tariffs ? 0 : tariffs.size();
    }

    @Override
    public Object getItem(int pos) {
        return tariffs.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        TariffHolder holder;
        // Only a new row is inflated and has its two text views looked up; the holder is stored in
        // the tag so recycled rows skip findViewById.
        if (null == view) {
            view = inflater.inflate(R.layout.item_tarif_ekspedisi, parent, false);

            holder = new TariffHolder();
            holder.nameView = view.findViewById(R.id.tv_nama_paket);
            holder.valueView = view.findViewById(R.id.tv_tarif);
            view.setTag(holder);
        } else {
            holder = (TariffHolder) view.getTag();
        }
        String name = tariffs.get(pos).getName(),
                packageName = tariffs.get(pos).getPackageName();
        double price = tariffs.get(pos).getTariff();

        // The pattern groups digits and keeps up to two fraction digits, dropping trailing zeros,
        // with the default locale's symbols: in an English locale 15000.5 gives 15,000.5 and
        // 12000.0 gives 12,000.
        DecimalFormat df = new DecimalFormat("###,###,###.##");
        String priceField = df.format(price);
        holder.nameView.setText(name + " " + packageName);
        holder.valueView.setText("Rp. " + priceField);

        return view;
    }

    private static class TariffHolder {
        public TextView nameView;
        public TextView valueView;
    }
}
