package id.go.norsaren.sambara.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.go.norsaren.sambara.R;
import id.go.norsaren.sambara.model.ScheduleItem;

import java.util.List;

/**
 * RecyclerView adapter for schedule entries; each row shows an icon and a name and reports clicks
 * with its ScheduleItem.
 */
public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {
    public interface OnScheduleClickListener {
        void onScheduleClick(ScheduleItem schedule);
    }

    private Activity activity;
    private List<ScheduleItem> items;
    private OnScheduleClickListener listener;

    public ScheduleAdapter(Activity activity, List<ScheduleItem> items, OnScheduleClickListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class ScheduleViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;

        public ScheduleViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text);
            iconView = view.findViewById(R.id.image);
        }

        public void bind(final ScheduleItem schedule, final OnScheduleClickListener listener) {
            // The icon id is used directly as a drawable resource id, so it must be a valid
            // resource.
            iconView.setImageResource(schedule.getIconResId());
            titleView.setText(schedule.getName());

            // Rebinding replaces the click listener so recycled views never report a previous
            // schedule entry.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onScheduleClick(schedule);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(ScheduleViewHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }

    @Override
    public ScheduleViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.item_jadwal_list, viewGroup, false);
        return new ScheduleViewHolder(view);
    }
}
