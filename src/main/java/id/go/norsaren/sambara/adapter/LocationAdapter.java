/*
 * Binds ServiceLocation entries to rows inflated from item_lokasi_list. Each bind builds the phone
 * and distance strings from the location, fills the four text views and registers a click
 * listener. The listener hands that location to the shared OnLocationClickListener.
 */
package id.go.norsaren.sambara.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.go.norsaren.sambara.R;
import id.go.norsaren.sambara.model.ServiceLocation;

import java.util.List;

/**
 * RecyclerView adapter for ServiceLocation rows showing location, address, phone and distance.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    /**
     * The implementer receives the ServiceLocation of the tapped row.
     */
    public interface OnLocationClickListener {
        void onLocationClick(ServiceLocation location);
    }

    private Activity activity;
    private List<ServiceLocation> items;
    private OnLocationClickListener listener;

    public LocationAdapter(Activity activity, List<ServiceLocation> items, OnLocationClickListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView locationView;
        private TextView addressView;
        private TextView phoneView;
        private TextView distanceView;

        public LocationViewHolder(View view) {
            super(view);
            // The four views are looked up once per holder and reused on every bind of that
            // holder.
            locationView = view.findViewById(R.id.tv_lokasi);
            addressView = view.findViewById(R.id.tv_alamat);
            phoneView = view.findViewById(R.id.tv_tlp);
            distanceView = view.findViewById(R.id.tv_jarak);
        }

        public void bind(final ServiceLocation location, final OnLocationClickListener listener) {
            // The phone line is built from getPhone; an empty value still yields "Telp. " with
            // nothing after it.
            String tlp = "";
            // getPhone must not be null, since equals is called on it. A phone value of 123 gives
            // "Telp. 123".
            if (!location.getPhone().equals("")) {
                tlp = "Telp. " + location.getPhone();
            }
            else {
                tlp = "Telp. ";
            }

            // A distance of "3.2" becomes "Jarak : 3.2 km".
            String jarak = "Jarak : " + location.getDistance() + " km";

            locationView.setText(location.getName());
            addressView.setText(location.getAddress());
            phoneView.setText(tlp);
            distanceView.setText(jarak);

            // The listener is replaced on each bind, so a recycled row never reports a location it
            // showed earlier.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onLocationClick(location);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {
        // The position indexes straight into items, so the list must not change without notifying
        // the adapter.
        holder.bind(items.get(position), listener);
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The row is not attached here, because RecyclerView attaches it when the row is laid out.
        View view = inflater.inflate(R.layout.item_lokasi_list, viewGroup, false);
        return new LocationViewHolder(view);
    }
}
